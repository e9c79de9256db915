import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
    private static String[] MIME_TYPES = {"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
    private static int[] MUSIC_LOOP = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    private static int[] selectedLevel = new int[2];
    private static int[] LEVEL_JUMP = {5, 6, 4, 1, 3, 2, 13, 14, 12, 9, 0, 11, 7, 10, 21, 8, 22, 19, 15, 17, 18, 22, 20, 16, 23};
    private static int[] MENU_JUMP = {29, 30, 28, 25, 27, 26, 37, 38, 36, 33, 24, 35, 31, 34, 45, 32, 46, 43, 39, 41, 42, 46, 44, 40, 47};
    private static int[] selectedChapter = new int[2];
    private static int[] bestScores = {160712, 183467, 260492, 194158, 214575, 169250, 184642, 226133};
    private static int[] newScores;
    private static int[] gameModes;
    private static int[] currentLevels;
    private static int selectedIndex;
    private static int[] bonusCounters;
    private static int[] gameLevels;
    private static Graphics graphics;
    private static boolean markerTrapCounter;
    private static boolean musicVolume;
    private static int frameCount;
    private static long lastUpdate;
    private static boolean startGame;
    private static boolean gameReady;
    private static boolean needsRedraw;
    private static FrameSpec[] frames;
    private BitmapFont imagefont;
    private Image testImg;
    private String checkvalue;
    private byte[] tempBytes;
    private BitmapFont imagefont3;
    private BitmapFont imagefont2;
    private BitmapFont checkfont;
    private static int basepos;
    private static int offset;
    private static int keySel;
    private static int storyId;
    private static StringBuffer textBuffer;
    static int selectedMode;
    static BitmapFont[] imgFonts;
    private static int unlockedFlags;
    private int _selectedIndex;
    private int pcount;
    private int pcount2;
    private int delay;
    private int dlwidth;
    private int cycle;
    private int saveSel;
    private int checkSum;
    private int cy;
    private int musicLoop;
    private int intScore;
    private static int score;
    private static boolean clipping;
    private static int[][] levelScores;
    private static String tempd;
    private static int entryCount;
    private static byte[][] packEntries;
    private static byte[][] stringData;
    private static short[][] stringOffsets;
    private static int heldKeys;
    private static int lastPointerY;
    private static int dragX;
    private static int dragY;
    private static int dragDistance;
    private long frameTime;
    private int textX;
    private int textWidth;
    private static int menuState;
    private static boolean soundEnabled;
    private static boolean soundPending;
    private static int pendingSound;
    private static int pendingRate;
    private static int volume;
    private static Player player;
    private static int currentSound;
    private static ByteArrayInputStream[] bais;

    // Loads a resource pack; only the entries whose bit is set in mask are kept.
    private static void loadString(String str, long longValue) {
        // A substring match on the last loaded name is enough to skip the reload, so a name
        // contained in the previous one counts as already loaded.
        if (tempd != null && tempd.indexOf(str) != -1) {
            return;
        }
        clearString();
        tempd = str;
        try {
            InputStream inputstream = "a".getClass().getResourceAsStream(str);
            // The header is a 2-byte little-endian entry count. For example, bytes 03 00 give 3
            // entries.
            entryCount = inputstream.read() & 255;
            entryCount += (inputstream.read() & 255) << 8;
            int[] offsets = new int[entryCount];
            // Each offset is 4 bytes, little-endian. Entry i spans offsets[i] to offsets[i+1], so
            // the last offset only marks the end and yields no entry.
            for (int i = 0; i < entryCount; i++) {
                offsets[i] = inputstream.read() & 255;
                offsets[i] += (inputstream.read() & 255) << 8;
                offsets[i] += (inputstream.read() & 255) << 16;
                offsets[i] += (inputstream.read() & 255) << 24;
            }

            packEntries = new byte[entryCount][];
            for (int i = 0; i < entryCount - 1; i++) {
                int j = offsets[i + 1] - offsets[i];
                if (j > 0) {
                    // Java masks a long shift distance to 6 bits, so entry 64 and above reuse bit
                    // i % 64 of the mask. A mask of -1L keeps every entry.
                    if ((longValue & 1L << i) != 0L) {
                        packEntries[i] = new byte[j];
                        inputstream.read(packEntries[i]);
                    } else {
                        inputstream.skip(j);
                    }
                }
            }

            inputstream.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Resetting tempd makes the next loadString reload, even for the same name.
     */
    private static void clearString() {
        tempd = null;
        packEntries = null;
        entryCount = 0;
    }

    private static byte[] getStrings(int i) {
        // The slot is nulled as the bytes are handed out, so the pack stops holding them. A second
        // call for the same index returns null.
        byte[] data = null;
        data = packEntries[i];
        packEntries[i] = null;
        return data;
    }

    private static void getStringTable(int i, byte[] text, byte[] offsets) {
        stringData[0] = text;
        if (offsets != null) {
            // The table is a 2-byte little-endian count followed by that many 2-byte little-endian
            // offsets. Like the scanned offsets below, each one must point one past its string's
            // end, because getString subtracts 1.
            int j = offsets[0] & 255 | (offsets[1] & 255) << 8;
            stringOffsets[0] = new short[j];
            int k = 2;
            for (int l = 0; l < j; l++) {
                // Java evaluates the operands left to right, so the first k++ reads the low byte.
                stringOffsets[0][l] = (short) ((offsets[k++] & 255) + ((offsets[k++] & 255) << 8));
            }

        } else {
            // Strings are zero-terminated; each offset points just past a terminator.
            int j = 0;
            for (int k = 0; k < stringData[0].length; k++) {
                if (stringData[0][k] == 0) {
                    j++;
                }
            }

            stringOffsets[0] = new short[j];
            j = 0;
            for (int l = 0; l < stringData[0].length; l++) {
                if (stringData[0][l] == 0) {
                    // Example: "ab\0c\0" gives offsets {3, 5}.
                    stringOffsets[0][j++] = (short) (l + 1);
                }
            }

        }
    }

    /**
     * Only the first "%s0" is replaced. With flag set it becomes the number j; otherwise it
     * becomes string j. Example: "Level %s0" with j = 4 and flag set gives "Level 4".
     */
    private static String getString(int i, int j, boolean flag) {
        int k = 0;
        String s = null;
        s = getString(0, i);
        if ((k = s.indexOf("%s0")) != -1) {
            String s1 = s.substring(k + 3, s.length());
            String s2 = s.substring(0, k);
            if (flag) {
                s = (new StringBuffer()).append(s2)
                        .append(j)
                        .append(s1).toString();
            } else {
                s = (new StringBuffer()).append(s2)
                        .append(getString(0, j))
                        .append(s1).toString();
            }
        }
        return s;
    }

    private static String getString(int selBook, int num) {
        int i = 0;
        int j = 0;
        String s = null;
        // Offsets are stored as short and read back with & 0xffff, so positions up to 65535 are
        // valid. String 0 always starts at 0.
        i = num == 0 ? 0 : stringOffsets[0][num - 1] & 0xffff;
        // The -1 drops the zero terminator. With offsets {3, 5}, string 1 starts at 3 and has
        // length 5 - 3 - 1 = 1.
        j = (stringOffsets[0][num] & 0xffff) - i - 1;
        try {
            s = new String(stringData[0], i, j, "utf-8");
        } catch (UnsupportedEncodingException _ex) {
            s = "";
        }
        return s;
    }

    /**
     * Clears all five key masks so no press or release carries into the next screen.
     */
    private static void clearKey() {
        heldKeys = 0;
        lastPointerY = 0;
        dragX = 0;
        dragY = 0;
        dragDistance = 0;
    }

    protected final void keyPressed(int j) {
        // Pressed bits accumulate in dragY, and released bits accumulate in dragDistance.
        dragY |= keyCode1(j);
        // Codes -6 and -7 are also recorded as released in the same call.
        if (j == -6 || j == -7) {
            keyReleased(j);
        }
    }

    protected final void keyReleased(int j) {
        dragDistance |= keyCode1(j);
    }

    // Maps a key code to its bit in the key masks.
    private static int keyCode1(int i) {
        // Negative codes are folded to positive, so -1 and 1 map to the same bit.
        if (i < 0) {
            i = -i;
        }
        switch (i) {
            // Digit keys '0' to '9' (codes 48 to 57) take bits 0 to 9, codes 1 to 8 take bits 10
            // to 17, '*' takes bit 18 and '#' takes bit 19. Unknown codes give 0 and set nothing.
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 1:
                return 1024;
            case 2:
                return 2048;
            case 3:
                return 4096;
            case 4:
                return 8192;
            case 5:
                return 16384;
            case 7:
                return 32768;
            case 6:
                return 65536;
            case 8:
                return 131072;
            case 42:
                return 262144;
            case 35:
                return 524288;
            case -110:
                return 2097152;
            case -100:
                return 1048576;
            default:
                return 0;
        }
    }

    private static boolean checkKey(int i) {
        if ((lastPointerY & i) != 0) {
            return true;
        }
        return false;
    }

    private static boolean checkKey2(int i) {
        if ((dragX & i) != 0) {
            return true;
        }
        return false;
    }

    private static boolean receiveKeys(int i) {
        if ((heldKeys & i) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Thresholds are 90, 80, 50 and 30. Any other non-zero value, including a negative one, gives
     * 1 star, and only 0 gives none.
     */
    private static int calculateStars(int stars) {
        if (stars >= 90) {
            return 5;
        }
        if (stars >= 80) {
            return 4;
        }
        if (stars >= 50) {
            return 3;
        }
        if (stars >= 30) {
            return 2;
        }
        if (stars != 0) {
            return 1;
        }
        return 0;
    }

    private void drawMenuBackground() {
        clearScreen();
        // The background frame is drawn at the centre of the 240x320 screen.
        imgFonts[4].drawFrame(0, 240 / 2, 320 / 2, 0);
    }

    private void getLevelList() {
        frameTime = 0;
        // The ticker text starts at screen centre. Its width is taken from BitmapFont.maxWidth
        // after setText.
        textX = 240 / 2;
        if (selectedIndex >= 0) {
            imgFonts[0].setText(getString(0, 310 + selectedIndex));
            textWidth = BitmapFont.maxWidth;
        }
    }

    private void levelList() {
        if (!gameReady && !needsRedraw) {
            return;
        }
        if (needsRedraw && !gameReady) {
            // The background redraw is clipped to below the header, whose height is imagefont3
            // frame 0, so the header is kept.
            graphics.setClip(0, imagefont3.glyphHeight(0), (240), (320) - imagefont3.glyphHeight(0));
            drawMenuBackground();
            imagefont3.drawFrame(0, 240 / 2, 0, 0);
            graphics.setClip(0, 0, (240), (320));
        }
        drawBoxedText(2, imgFonts[0], getString(0, 24), 45, 22 + imagefont2.glyphHeight(0) / 2, (0x4) | (0x2));
        drawBoxedText(0, imgFonts[0], getString(0, 219), 140 / 2, 90 / 2
                + imgFonts[3].glyphHeight(7) / 2,
                (0x2) | (0x1));
        stateOfLevel();
        graphics.setColor(0xffffff);
        graphics.fillRoundRect(-5, 128 / 2, (300) / 2, 24 / 2, 12 / 2, 12 / 2);
        drawCoords(0, getString(0, 261), 24 / 2, 140 / 2, (0x4) | (0x2));
        drawCoords(0, (new StringBuffer()).append(getLevel()).append("%").toString(), (224) / 2, 140 / 2,
                (0x4) | (0x2));
        int rowHeight = imagefont2.glyphHeight(0) + 56 / 2;
        int category1 = 0;
        // Three rows are shown from basepos. Row n sits at y = 106 + n * rowHeight + 10.
        for (int i1 = basepos; i1 < basepos + 3; i1++) {
            int cd = 212 / 2 + rowHeight * category1 + 20 / 2;
            if (i1 == selectedIndex) {
                drawMenuFrame(0, cd, (0xf), 0, 2);
            } else {
                drawMenuFrame(0, cd, (0x0), 1);
            }
            drawBoxedText(0, imgFonts[0], getString(0, i1 + 291), 132 / 2, cd + imagefont2.glyphHeight(0) / 2 - 2 / 2,
                    (0x4) | (0x2));
            // Bit i1 of unlockedFlags picks the check frame. A cleared bit also draws the lock
            // icon at the right edge.
            if ((unlockedFlags >> i1 & 1) != 0) {
                checkfont.drawFrame(1, 50 / 2, cd + (imagefont2.glyphHeight(0) - checkfont.glyphHeight(1)) / 2, 0);
            } else {
                checkfont.drawFrame(0, 50 / 2, cd + (imagefont2.glyphHeight(0) - checkfont.glyphHeight(0)) / 2, 0);
                imgFonts[3].drawFrame(13, (240) - imgFonts[3].cacheKeys(13) - 4 / 2,
                        cd + imagefont2.glyphHeight(0) - imgFonts[3].glyphHeight(13), 0);
            }
            if (i1 == selectedIndex) {
                checkfont.drawFrame(2, 50 / 2,
                        cd + (imagefont2.glyphHeight(0) - checkfont.glyphHeight(0)) / 2, 0);
            }
            ++category1;
        }

        imgFonts[3].drawFrame(7, 280 / 2, 90 / 2, 0);
        imgFonts[3].drawFrame(9, 0, 90 / 2, 0);
    }

    private void levelMapList() {
        if (menuState != 1) {
            needsRedraw = true;
        }
        // With neither flag set, only the header ticker is repainted.
        if (!gameReady && !needsRedraw) {
            // Scrolling title ticker in the header.
            graphics.setClip(0, 44 / 2, imagefont2.cacheKeys(0) / 2, 15);
            clipping = true;
            drawMenuFrame(0, 44 / 2, (0x0), 0);
            // x = 240 - frameCount % (panel width + text width), so the text moves left one pixel
            // per frame. It restarts once it has fully left the panel.
            drawBoxedText(2, imgFonts[0], getString(0, getLevelInfoList(selectedMode)[selectedChapter[selectedMode] * 3 + 2]), (240) - frameCount
                    % (imagefont2.cacheKeys(0) + getWidth(getString(0, getLevelInfoList(selectedMode)[selectedChapter[selectedMode] * 3 + 2]), imgFonts[0])), 44 / 2 + imagefont2.glyphHeight(0) / 3,
                    (0x4) | (0x2));
            graphics.setClip(0, 0, (240), (320));
            clipping = false;
        } else {
            if (needsRedraw && !gameReady) {
                graphics.setClip(0, imagefont3.glyphHeight(0), (240), 5 * (imagefont2.glyphHeight(0) + imagefont2.glyphHeight(1) + 10 / 2));
                drawMenuBackground();
                if (menuState == 1) {
                    graphics.setClip(0, 0, (240), (320));
                }
            }
            int category = 0;
            // The level info list holds three values per chapter: first level, last level and
            // title string index.
            int level = getLevelInfoList(selectedMode)[selectedChapter[selectedMode] * 3] + basepos;
            int cd = imagefont3.glyphHeight(0);
            // At most five levels are listed per screen, starting basepos levels into the chapter.
            for (; level <= getLevelInfoList(selectedMode)[selectedChapter[selectedMode] * 3 + 1]
                    && category < 5; ++category) {
                // In state 7 only the selected level is drawn, so the other rows just advance cd
                // by their height.
                if (menuState == 7 && level != selectedLevel[selectedMode]) {
                    cd += imgFonts[0].baseHeight() + imgFonts[0].glyphWidth() + imgFonts[3].glyphHeight(11);
                } else {
                    boolean flag;
                    if (level == selectedLevel[selectedMode]
                            && (menuState != 7 || (frameCount & 2) != 0)) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                    int nextlevelscores;
                    if (menuState == 0x4 && level == 0) {
                        nextlevelscores = calculateStars(0);
                        if (keySel != 0) {
                            // This gives -1, which leaves every star slot empty.
                            --nextlevelscores;
                        }
                    } else {
                        nextlevelscores = calculateStars(levelScores[selectedMode][level]);
                    }
                    int ul = getSectionValue(selectedChapter[selectedMode], selectedMode);
                    if (level == selectedLevel[selectedMode]) {
                        drawMenuFrame((240) - bonusCounters[0], cd, (0x0), 2);
                        if (ul >= 1) {
                            imgFonts[3].drawFrame(61, 12 / 2, cd + imagefont2.glyphHeight(0) / 2,
                                    0);
                        }
                    } else {
                        drawMenuFrame((240) - bonusCounters[0], cd, (0x0), 1);
                    }
                    // Rows up to the section value are drawn plainly. Later rows get a lock icon,
                    // and their text is shifted right by the icon's width.
                    if (basepos + category <= ul) {
                        // Each level has 6 values in getAllLevelsInfo. The first is the name's
                        // string index minus 352.
                        drawBoxedText(flag ? 1 : 0, imgFonts[0], getString(0, getAllLevelsInfo(selectedMode)[level * 6] + 352), (240) - bonusCounters[0] + 30 / 2,
                                cd + imagefont2.glyphHeight(0) / 2,
                                (0x4) | (0x2));
                    } else {
                        drawBoxedText(flag ? 1 : 0, imgFonts[0], getString(0, getAllLevelsInfo(selectedMode)[level * 6] + 352), (240) - bonusCounters[0] + 30 / 2 + imgFonts[3].cacheKeys(13) + 2 / 2,
                                cd + imagefont2.glyphHeight(0) / 2,
                                (0x4) | (0x2));
                        imgFonts[3].drawFrame(13, (240) - bonusCounters[0] + 30 / 2,
                                cd + imagefont2.glyphHeight(0) / 2 - imgFonts[3].glyphHeight(13) / 2, 0);
                    }
                    cd += imagefont2.glyphHeight(0);
                    drawMenuFrame((240) - bonusCounters[6], cd, (0x3), 0);
                    int xStart = (240) -
                            bonusCounters[6] + 30 / 2;
                    int startY = cd + (imagefont2.glyphHeight(3) - imgFonts[3].glyphHeight(11)) / 2;
                    int temp8 = nextlevelscores;
                    int index = 2 + 3;
                    int x = xStart;
                    int y = startY;
                    // Five star slots: empty frame 12, filled frame 11.
                    for (int count = -2; count <= 2; count++) {
                        imgFonts[3].drawFrame(12, x + (count + 2) * imgFonts[3].cacheKeys(11),
                                y, 0);
                        // Slot n (0 to 4) is filled when the star count is at least n + 1.
                        if (temp8 >= count + 2 + 1) {
                            imgFonts[3].drawFrame(11, x + (count + 2) * imgFonts[3].cacheKeys(11),
                                    y, 0);
                        }
                    }

                    cd += imagefont2.glyphHeight(3) + 10 / 2;
                }
                ++level;
            }

            drawBoxedText(0, imgFonts[0], (new StringBuffer()).append("CHAPTER ").append(selectedChapter[selectedMode] + 1).toString(),
                    140 / 2, 90 / 2
                            + imgFonts[3].glyphHeight(7) / 2,
                    (0x2) | (0x1));
            stateOfLevel();
            imgFonts[3].drawFrame(7, 280 / 2, 90 / 2, 0);
            imgFonts[3].drawFrame(9, 0, 90 / 2, 0);
        }
    }

    private static void initLevelMapList() {
        selectedLevel[selectedMode] = getLevelInfoList(selectedMode)[selectedChapter[selectedMode] * 3];
        // State 2 keeps the current selectedIndex.
        if (menuState != 0x2) {
            selectedIndex = 0;
        }
        offset = 0;
        basepos = 0;
    }

    private static void stateOfLevel() {
        if (menuState == 0x7) {
            // In state 7 a full redraw is requested only while storyId is 0.
            if (storyId == 0) {
                needsRedraw = true;
            } else {
                needsRedraw = false;
            }
        }
    }

    private static void preLoadMidiInfo(int id) {
        // Sound bytes are cached per id, so each "/snd" resource is read once until removeMidi
        // clears it.
        if (bais[id] != null) {
            return;
        }
        String filename = "";
        filename = (new StringBuffer()).append("/snd").append(id).toString();
        // Mask -1L keeps every entry, and entry 0 is the sound data. clearString afterwards so the
        // pack is not kept alongside the cached copy.
        loadString(filename, -1L);
        byte[] soundData = getStrings(0);
        clearString();
        try {
            bais[id] = new ByteArrayInputStream(soundData);
        } catch (Exception _ex) {
        }
        setRate(100);
        System.gc();
    }

    private static void MidiPlay(int i) {
        if (!soundEnabled) {
            return;
        }
        // Only one Player exists at a time, so the previous one is closed first.
        if (player != null) {
            player.close();
        }
        player = getMusicData(i);
        currentSound = i;
    }

    private static void destroyMidi() {
        // Sound ids 0 to 8 are cleared.
        for (int i = 0; i < 9; i++) {
            removeMidi(i);

        }

    }

    private static void removeMidi(int id) {
        if (id < 0) {
            return;
        }

        if (bais != null) {
            bais[id] = null;
        }

        // The player is closed only when it belongs to the sound being removed.
        if (id == currentSound) {
            currentSound = -1;

            if (player != null) {
                player.close();
            }

            player = null;
        }

    }

    private static boolean isPlaying() {
        final int i = currentSound;

        if (i >= 0) {
            try {
                // 400 is Player.STARTED.
                if ((player == null) || (player.getState() != 400)) {
                    return false;
                }

            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    private static void playMidi(final int rate, final int soundId) {
        if (soundId < 0 || soundEnabled == false) {
            return;
        }
        // While a request is pending, later requests are dropped, so the first one wins.
        if (soundPending == true) {
            if (pendingSound != -1) {
                return;
            }
        }
        pendingSound = soundId;
        pendingRate = rate;
        soundPending = true;
    }

    private static Player getMusicData(int i) {
        Player player1 = null;
        try {
            if (bais[i] == null) {
                preLoadMidiInfo(i);
            }
            // The stream is rewound so the cached bytes play from the start on every new Player.
            bais[i].reset();
            player1 = Manager
                    .createPlayer(bais[i],
                            MIME_TYPES[MUSIC_LOOP[i]]);
            player1.realize();
            Thread.yield();
            // 100 is Player.UNREALIZED and 200 is Player.REALIZED. These second calls advance a
            // player whose state did not move yet.
            if (player1.getState() == 100) {
                player1.realize();
            }

            Thread.yield();
            if (player1.getState() == 200) {
                player1.prefetch();
            }

            Thread.yield();
        } catch (Exception exception) {
        }
        // This is null if createPlayer throws.
        return player1;
    }

    private static void stopMidi() {
        final int i = currentSound;

        if (i >= 0) {
            try {
                final Player p = player;

                if (p != null) {
                    // Only the stored value is reset here. The player's VolumeControl is not
                    // touched.
                    volume = 100;
                    p.stop();
                    // Rewinding makes the next start play from the beginning.
                    p.setMediaTime(0L);
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void stopLog() {
        if (soundEnabled == false) {
            return;
        }

        if (player != null) {
            player.close();
        }

        player = null;
        currentSound = -1;
    }

    private static void setRate(final int rate) {
        try {
            // volume is stored even when there is no player. A missing VolumeControl ends in the
            // caught exception.
            volume = rate;
            final Controllable controllable = player;

            if (controllable != null) {
                final VolumeControl vc = (VolumeControl) controllable
                        .getControl("VolumeControl");
                vc.setLevel(rate);
            }
        } catch (final Exception e) {
        }
    }

    private static void refrush(final long mediaTime) {
        final int i = currentSound;
        if (i < 0) {
            return;
        }
        try {
            final Player p = player;
            if (p == null) {
                return;
            }

            // This always rewinds to 0.
            p.setMediaTime(0L);
        } catch (Exception e) {
            return;
        }
    }

    private static void destroy() {
        // Players are closed before bais is dropped, since removeMidi only touches bais while it
        // is non-null.
        destroyMidi();
        player = null;
        bais = null;
    }
}
