import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Runs the game screens on one Canvas. Nearly all state is static, so it is shared by every
 * instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] sideLevels = new int[2];
    private static int[] firstSideTracks = {5, 6, 4, 1, 3, 2, 13, 14, 12, 9, 0, 11, 7, 10, 21, 8, 22, 19, 15, 17, 18, 22, 20, 16, 23};
    private static int[] secondSideTracks = {29, 30, 28, 25, 27, 26, 37, 38, 36, 33, 24, 35, 31, 34, 45, 32, 46, 43, 39, 41, 42, 46,
            44, 40, 47};
    private static int[] scoreTargets = {160712, 183467, 260492, 194158, 214575, 169250, 184642, 226133};
    private static int[][] layoutTables;
    private static int[] offsetTable;
    private static int[] variantSpriteStarts;
    private static int[] portraitPositions;
    private static int currentMenu;
    private static int selectedIndex;
    private static int[][] menus;
    private static int[][] menuHistory;
    private static Graphics graphics;
    private static boolean stateFlag;
    private static int gameState;
    private static boolean extraFlag;
    private static int frameCounter;
    private static long lastTime;
    private static boolean campaignMode;
    private static boolean redrawNeeded;
    private static byte[][] stageData;
    private static Entity[] entities;
    private BitmapFont backgroundSprite;
    static int scrollSpeed;
    private BitmapFont secondarySprite;
    private BitmapFont headerSprite;
    private int timer;
    private Image splashImage;
    private int counter;
    private String message;
    private static int scrollOffset;
    private static int displayMode;
    private byte[] fontData;
    private BitmapFont[] characterSprites;
    private BitmapFont frameSprite;
    private BitmapFont menuFont;
    private Image arrowImage;
    private static int menuFirstRow;
    private static int rowCount;
    private static int creditsLine;
    private static int creditsScrollY;
    private static int pendingSide;
    private static int[] portraitFrames;
    static int currentSide;
    private static int noteCursor;
    private static int selectedCharacter;
    private static BitmapFont hudSprite;
    static BitmapFont[] sprites;
    private int[] hitCounters;
    private int[] noteBuffer;
    private int[] noteTimes;
    private byte[] noteKinds;
    private byte[] noteKindsInitial;
    private int[] noteValues;
    private int noteCount;
    private static int achievementMask;
    private static int[] cursorOffsetX;
    private static int[] cursorOffsetY;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private int tickCount;
    private static int[][] cursorTables;
    private int hitLineY;
    private int scale;
    private byte[][] laneBuffers = new byte[8][];
    private int[] eventTimes;
    private byte[] laneActive;
    private byte[] laneHit;
    private byte[] laneHeld;
    private byte[] laneGlow;
    private byte[] laneFlash;
    private byte[] laneMiss;
    private int[] laneTimers;
    private int beatInterval;
    private static int collectibleTotal;
    private static int collectedCount;
    private static int[] timingTable;
    private static int cachedHitLine;
    private static boolean firstGoalMet;
    private static boolean secondGoalMet;
    private static int cursorPos;
    private static int selectedSet;
    private static int selectedTrack;
    private static int defaultCharacter;
    private static int selectedVariant;
    private static int[][] levelScores;
    private static int[] stageProgress;
    private static boolean showCursor;

    /**
     * Draws the blinking marker beside the first row of menu 0 whose entry is 48. It is drawn only
     * when displayMode is neither 1 nor 2.
     */
    private void drawHighlight() {
        if (!showCursor) {
            return;
        }
        if (currentMenu == 0 && displayMode != 2 && displayMode != 1) {
            int slot = -1;
            // Rows are pairs of entries starting at index 3, so a menu of length 21 has (21 - 3)
            // >> 1 = 9 rows. No more than nine rows are scanned.
            for (int row = menuFirstRow; row < menus[currentMenu].length - 3 >> 1 && row < 9; row++) {
                if (menus[currentMenu][3 + (row << 1)] == 48) {
                    slot = row;
                    break;
                }
            }
            if (slot < 0) {
                return;
            }
            int y = slot * (sprites[1].getHeight() + (sprites[1].glyphWidth() << 1) - 2 + 2) + headerSprite.glyphHeight(0) + 20 + 1;
            // The phase flips every 5 frames. On odd phases the arrow is shown; on even phases the
            // arrow area is painted over, in a different color for the selected row.
            if (showCursor && frameCounter / 5 % 2 != 0) {
                graphics.setColor(16711680);
                graphics.drawImage(arrowImage, 238, y + menuFont.glyphHeight(0) / 2, 10);
                return;
            }
            if (slot == selectedIndex) {
                graphics.setColor(10616832);
            } else {
                graphics.setColor(16777215);
            }
            graphics.fillRect(240 - arrowImage.getWidth() - 2, y, arrowImage.getWidth() + 2, menuFont.glyphHeight(0) - 1);
            return;
        }
    }

    /**
     * Scrolls credit strings up to 467 inside the band from y 70 to 295. Positions are fixed point
     * with 8 fraction bits, so bx >> 8 is the pixel row.
     */
    private void drawScrollingText() {
        int bx = creditsScrollY;
        int row = creditsLine;
        graphics.setClip(0, 70, 240, 225);
        drawBackdrop();
        for (int i = row; i < 468; i++) {
            String line = getString(0, i);
            int hasIcon = 0;
            int iconPos = line.indexOf("#i");
            int fontPos = line.indexOf("#f");
            int fontIndex = 0;
            // A line marked "#i" is drawn on a menu-item plate. "#f" followed by a digit picks a
            // font; a second digit is skipped, and a non-digit leaves font 0.
            if (iconPos != -1) {
                hasIcon = 1;
                iconPos += 2;
            } else {
                iconPos = 0;
            }
            if (fontPos != -1) {
                iconPos += 2;
                if ((fontIndex = line.charAt(iconPos) - '0') >= 0 && fontIndex < 9) {
                    iconPos++;
                    int digit;
                    if ((digit = line.charAt(iconPos) - '0') >= 0 && digit < 9) {
                        iconPos++;
                    }
                } else {
                    fontIndex = 0;
                }
            }
            String text = line.substring(iconPos);
            // Line 391 keeps its text up to the first '%' and appends the MIDlet-Version property.
            if (i == 391) {
                String head = text.substring(0, text.indexOf('%'));
                text = new StringBuffer().append(head).append(((MIDlet) GloftGRT2.instance).getAppProperty("MIDlet-Version"))
                        .toString();
            }
            if (hasIcon != 0) {
                if ((bx >> 8) + menuFont.glyphHeight(0) >= 70) {
                    drawMenuItem(0, bx >> 8, 0, 0);
                    getFontSprite(fontIndex).setPalette(2);
                    getFontSprite(fontIndex).drawString(text, 120, (bx >> 8) + menuFont.glyphHeight(0) / 2, 3);
                }
                // Plate lines advance by the glyph height plus 5 pixels (1280 = 5 << 8). Wrapped
                // text advances by its height plus 8 pixels (2048 = 8 << 8).
                bx += (menuFont.glyphHeight(0) << 8) + 1280;
            } else {
                short[] widths = getFontSprite(fontIndex).layout(text, 240);
                int lineHeight = getFontSprite(fontIndex).getImageHeight(widths[0]);
                if ((bx >> 8) + lineHeight >= 70) {
                    getFontSprite(fontIndex).setPalette(0);
                    getFontSprite(fontIndex).drawWrapped(text, widths, 120, (bx >> 8) + lineHeight / 2, 0, -1, 3);
                }
                bx += (lineHeight << 8) + 2048;
            }
            // Lines that have scrolled above the visible area become the new starting point
            if (bx >> 8 < 70) {
                // After the last line the scroll restarts at line 385 from y 295 (75520 >> 8), the
                // bottom of the band.
                if (i == 467) {
                    creditsLine = 385;
                    creditsScrollY = 75520;
                } else {
                    creditsScrollY = bx;
                    creditsLine = i + 1;
                }
            }
            // Stops once a line starts below the band, since nothing further can be visible.
            if (bx >> 8 > 295) {
                break;
            }
        }
    }

    /**
     * Returns sprites[0] whatever the index, so every "#f" font digit draws with the same sprite.
     */
    private static BitmapFont getFontSprite(int index) {
        Object placeholder = null;
        BitmapFont font;
        return font = sprites[0];
    }

    /**
     * Moves along the cursor table of pendingSide during state 6, otherwise of currentSide,
     * clamped to 0 through length - 1. Forward keys are checked first, so they win when both
     * directions are pressed.
     */
    private static void moveCursor() {
        int table = gameState == 6 ? pendingSide : currentSide;
        if (!wasPressed(8256) && !wasPressed(64)) {
            if (wasPressed(4112) || wasPressed(16)) {
                if (--cursorPos < 0) {
                    cursorPos = 0;
                }
                redrawNeeded = true;
            }
            return;
        }
        if (++cursorPos >= cursorTables[table].length) {
            cursorPos = cursorTables[table].length - 1;
        }
        redrawNeeded = true;
    }

    /**
     * Only measures the text with sprites[1], and only when displayMode is neither 1 nor 2. The
     * second argument is ignored.
     */
    private void showMessage(String text, int unused) {
        if (displayMode != 2 && displayMode != 1) {
            measureText(text, sprites[1]);
            return;
        }
    }

    /**
     * Shows both sides, with the selected one blinking on the same 5-frame phase as the menu
     * marker. A character of -1 falls back to 1.
     */
    private void drawProgressScreen() {
        if (selectedCharacter == -1) {
            selectedCharacter = 1;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        for (int i = 0; i < 2; i++) {
            if (i == selectedIndex) {
                characterSprites[1].setPalette(0);
                sprites[4].setPalette(frameCounter / 5 % 2);
            } else {
                characterSprites[1].setPalette(0);
                sprites[4].setPalette(1);
            }
            sprites[4].draw(i + 1, 120, 160, 0);
            graphics.setClip(0, 12 + i * 145, 240, 145);
            characterSprites[selectedCharacter].draw(portraitFrames[i], portraitPositions[i << 1], portraitPositions[(i << 1) + 1], 0);
            graphics.setClip(0, 0, 240, 320);
        }
        sprites[4].draw(3, 120, 160, 0);
        drawMenuItem(0, 22, 0, 0);
        drawBoxedText(2, sprites[0], getString(0, menus[currentMenu][1]), 4, 22 + menuFont.glyphHeight(0) / 2, 6);
        frameSprite.draw(0, 120, 0, 0);
        int spriteIndex = selectedIndex == 0 ? 18 : 22;
        sprites[3].draw(spriteIndex, 120 - sprites[3].getWidth(spriteIndex) / 2, 180 - sprites[3].glyphHeight(spriteIndex) / 2, 0);
        int player = selectedIndex;
        int count = 0;
        // Completion counts levels scoring above 0 out of the side's levels (six table entries per
        // level), truncated; 7 of 25 gives 28.
        for (int i = 0; i < getCellTable(player).length / 6; i++) {
            if (levelScores[player][i] > 0) {
                count++;
            }
        }
        int percent = count * 100 / (getCellTable(player).length / 6);
        // The percentage badge is drawn only in campaign mode: on the left for side 0, on the
        // right for side 1.
        if (campaignMode) {
            graphics.setColor(16777215);
            if (selectedIndex == 0) {
                graphics.fillRoundRect(-10, 80, 50, 13, 5, 5);
                drawBoxedText(1, sprites[0], new StringBuffer().append(percent).append("%").toString(), 20, 85, 3);
                return;
            }
            graphics.fillRoundRect(200, 130, 50, 13, 5, 5);
            drawBoxedText(1, sprites[0], new StringBuffer().append(percent).append("%").toString(), 220, 135, 3);
        }
    }

    /**
     * Counts bits 0 to 16 of achievementMask; 5 bits set give 500 / 17 = 29.
     */
    private static int getAchievementPercent() {
        int count = 0;
        for (int i = 0; i < 17; i++) {
            if ((achievementMask >> i & 1) != 0) {
                count++;
            }
        }
        return count * 100 / 17;
    }

    /**
     * Tests one achievement. When its condition holds, it sets the bit, saves and returns id;
     * otherwise it returns -1. The save runs every time the condition holds, even if the bit was
     * already set.
     */
    private static int unlockAchievement(int id) {
        boolean unlocked = false;
        switch (id) {
            case 0:
                if (collectedCount >= 25) {
                    unlocked = true;
                }
                break;
            case 1:
                if (collectedCount >= 50) {
                    unlocked = true;
                }
                break;
            case 2:
                if (collectedCount >= 100) {
                    unlocked = true;
                }
                break;
            case 3:
                if (collectedCount == collectibleTotal) {
                    unlocked = true;
                }
                break;
            case 4:
                if (firstGoalMet) {
                    unlocked = true;
                }
                break;
            case 5:
                if (secondGoalMet) {
                    unlocked = true;
                }
                break;
            case 6:
                if (campaignMode) {
                    for (int p = 0; p < 2; p++) {
                        if (stageProgress[p] > 1) {
                            unlocked = true;
                            break;
                        }
                    }
                }
                break;
            case 7:
                if (campaignMode) {
                    for (int p = 0; p < 2; p++) {
                        if (stageProgress[p] >= 1) {
                            int k;
                            // Every level from 0 through entry 4 of the side's grid steps must
                            // score at least 90. The scan stops at the first lower score, so
                            // reaching the end plus one means all passed.
                            for (k = 0; k <= getGridSteps(p)[4] && levelScores[p][k] >= 90; k++) {
                                continue;
                            }
                            if (k == getGridSteps(p)[4] + 1) {
                                unlocked = true;
                            }
                        }
                    }
                }
                break;
            case 8:
                if (campaignMode) {
                    for (int p = 0; p < 2; p++) {
                        if (stageProgress[p] > 3) {
                            unlocked = true;
                            break;
                        }
                    }
                }
                break;
            case 9:
                // Cases 9 and 11 do not require campaignMode, unlike cases 6, 7, 8 and 10.
                for (int p = 0; p < 2; p++) {
                    if (stageProgress[p] >= 3) {
                        int k;
                        for (k = getGridSteps(p)[6]; k <= getGridSteps(p)[10] && levelScores[p][k] >= 90; k++) {
                            continue;
                        }
                        if (k == getGridSteps(p)[10] + 1) {
                            unlocked = true;
                        }
                    }
                }
                break;
            case 10:
                if (campaignMode) {
                    for (int p = 0; p < 2; p++) {
                        if (stageProgress[p] == 4 && levelScores[p][getGridSteps(p)[13]] > 0) {
                            unlocked = true;
                            break;
                        }
                    }
                }
                break;
            case 11:
                for (int p = 0; p < 2; p++) {
                    if (stageProgress[p] >= 4) {
                        int k;
                        for (k = getGridSteps(p)[12]; k <= getGridSteps(p)[13] && levelScores[p][k] >= 90; k++) {
                            continue;
                        }
                        if (k == getGridSteps(p)[13] + 1) {
                            unlocked = true;
                        }
                    }
                }
                break;
            case 12:
                for (int p = 0; p < 2; p++) {
                    if (levelScores[p][21] >= 90) {
                        unlocked = true;
                    }
                }
                break;
            case 13:
                for (int p = 0; p < 2; p++) {
                    if (levelScores[p][20] >= 90) {
                        unlocked = true;
                    }
                }
                break;
            case 14:
                for (int p = 0; p < 2; p++) {
                    if (levelScores[p][19] >= 90) {
                        unlocked = true;
                    }
                }
                break;
            case 15:
                for (int p = 0; p < 2; p++) {
                    if (levelScores[p][17] >= 90) {
                        unlocked = true;
                    }
                }
                break;
            case 16:
                for (int p = 0; p < 2; p++) {
                    // Counts only while selectedCharacter is 0.
                    if (levelScores[p][24] >= 90 && selectedCharacter == 0) {
                        unlocked = true;
                    }
                }
                break;
            default:
                break;
        }
        if (unlocked) {
            achievementMask |= 1 << id;
            saveGame();
            return id;
        }
        return -1;
    }

    /**
     * Runs one loading step per call and returns the next step number, so loading can be spread
     * across frames. Step numbers not listed only advance the counter. Step 52 returns 52 again,
     * so the sequence stops there.
     */
    private int loadResources(int step) {
        switch (step) {
            case 0:
                (backGraphics = (backBuffer = Image.createImage(240, 320)).getGraphics()).setColor(0);
                backGraphics.fillRect(0, 0, 240, 320);
                releaseAll();
                sprites[4] = null;
                break;
            case 1: {
                if (campaignMode) {
                    loadSound(getCellTable(currentSide)[sideLevels[currentSide] * 6]);
                    playTrack(getCellTable(currentSide)[sideLevels[currentSide] * 6]);
                } else {
                    loadSound(selectedTrack);
                    playTrack(selectedTrack);
                }
                String path = "/d2";
                loadResource("/d2", -1L);
                backgroundSprite = new BitmapFont();
                backgroundSprite.load(takeTrackData(0 + currentSide), 0);
                BitmapFont.setTarget(graphics);
                // The background is drawn once straight to the screen graphics. It is then loaded
                // again below and kept for step 30, which draws it into the back buffer.
                backgroundSprite.draw(0, 120, -230, 0);
                backgroundSprite = null;
                clearResource();
                drawKeyIcon(graphics, 228, -260, 10, 80);
                String path2 = "/d2";
                loadResource("/d2", -1L);
                backgroundSprite = new BitmapFont();
                backgroundSprite.load(takeTrackData(0 + currentSide), 0);
                noteCursor = 0;
                byte[] raw;
                timingTable = new int[(raw = takeTrackData(4)).length / 2];
                for (int i = 0; i < raw.length / 2; i++) {
                    // Entries are signed 16-bit, low byte first. The first entry is then forced to
                    // 200.
                    timingTable[i] = (short) (raw[i * 2] & 0xff | (raw[i * 2 + 1] & 0xff) << 8);
                }
                timingTable[0] = 200;
                int rawVariant;
                // Any nonzero variant selects the second set.
                int variant = (rawVariant = campaignMode ? getCellTable(currentSide)[sideLevels[currentSide] * 6 + 3] : selectedVariant) == 0 ? 0 : 1;
                sprites[17] = new BitmapFont();
                sprites[17].load(takeTrackData(variant + 7), 0);
                BitmapFont.setTarget(backGraphics);
                sprites[17].draw(0, 0, 0, 0);
                sprites[17] = null;
                hudSprite = new BitmapFont();
                hudSprite.load(takeTrackData(0), 0);
                clearResource();
                break;
            }
            case 2: {
                GameCanvas game = this;
                String path = "/d4";
                loadResource("/d4", -1L);
                int index;
                if (campaignMode) {
                    index = currentSide == 0 ? firstSideTracks[sideLevels[currentSide]] : secondSideTracks[sideLevels[currentSide]];
                } else {
                    // Outside campaign mode tracks are numbered 8 per set and 24 per side. For
                    // example, track 3 of set 1 on side 1 is 3 + 8 + 24 = 35. The campaign tables
                    // follow the same split: each secondSideTracks entry is the firstSideTracks
                    // entry plus 24.
                    index = selectedTrack + (selectedSet << 3) + (currentSide == 0 ? 0 : 24);
                }
                int pos = 1;
                int start = index;
                int cursor = 0;
                byte[] raw;
                byte[] raw2 = raw = takeTrackData(start);
                cursor++;
                int count = raw2[0] & 0xff;
                cursor++;
                int total;
                int[] values = new int[total = count | (raw[1] & 0xff) << 8];
                // Values are 7-bit variable-length encoded; every third one is stored as a delta
                for (int n = 0; n < total; n++) {
                    int v;
                    if (((v = raw[cursor++] & 0xff) & 0x80) != 0) {
                        v &= 0x7f;
                        int part;
                        do {
                            part = raw[cursor++] & 0xff;
                            v = (v << 7) + (part & 0x7f);
                        } while ((part & 0x80) != 0);
                    }
                    // Values come in triples of time, kind and value. Each time after the first is
                    // added to the previous triple's time, so stored times 100 and 50 become 100
                    // and 150.
                    if (n > 0 && n % 3 == 0) {
                        values[n] = v + values[n - 3];
                    } else {
                        values[n] = v;
                    }
                }
                game.noteBuffer = values;
                game.noteCount = game.noteBuffer.length / 3;
                game.noteTimes = new int[game.noteCount];
                game.noteKinds = new byte[game.noteCount];
                game.noteKindsInitial = new byte[game.noteCount];
                game.noteValues = new int[game.noteCount];
                for (int n = 0; n < game.noteCount; n++) {
                    game.noteTimes[n] = game.noteBuffer[n * 3];
                    game.noteKinds[n] = (byte) game.noteBuffer[n * 3 + 1];
                    game.noteValues[n] = game.noteBuffer[n * 3 + 2];
                }
                // noteKindsInitial keeps the kinds exactly as loaded, so noteKinds can be changed
                // during play without losing them.
                System.arraycopy(game.noteKinds, 0, game.noteKindsInitial, 0, game.noteCount);
                game.noteBuffer = null;
                clearResource();
                String path2 = "/d0";
                loadResource("/d0", -1L);
                sprites[1] = new BitmapFont();
                fontData = takeTrackData(0);
                sprites[1].load(takeTrackData(2), 0);
                BitmapFont.setCharMap(fontData);
                clearResource();
                break;
            }
            case 3: {
                String path = "/d1";
                loadResource("/d1", -1L);
                break;
            }
            case 4:
                sprites[5] = new BitmapFont();
                sprites[5].load(takeTrackData(0), 0);
                break;
            case 5:
                sprites[7] = new BitmapFont();
                sprites[7].load(takeTrackData(2), 0);
                break;
            case 6:
                sprites[6] = new BitmapFont();
                sprites[6].load(takeTrackData(3), 0);
                break;
            case 9:
                sprites[1].setPhase(2);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // Steps 10 to 16 each process one seventh of the pages. With 14 pages, step 10
                // covers pages 0 and 1. The integer bounds meet exactly, so no page is skipped or
                // repeated. The last two pages get their own cell setup.
                for (int i = sprites[5].pageCount * (step - 10) / 7; i < sprites[5].pageCount * (step - 9) / 7; i++) {
                    if (i == sprites[5].pageCount - 2) {
                        sprites[5].setCell(i, 4, 4, -1);
                    } else if (i != sprites[5].pageCount - 1) {
                        sprites[5].setCell(i, 0, 11, -1);
                        sprites[5].setCell(i, 0, 2, -1);
                        sprites[5].setCell(i, 12, 14, -1);
                        sprites[5].setCell(i, 15, -1, -1);
                    } else if (i == sprites[5].pageCount - 1) {
                        sprites[5].setCell(i, 2, 11, -1);
                    }
                }
                break;
            case 17:
                sprites[5].release();
                break;
            case 18:
            case 19:
            case 20:
                // Same split as above across steps 18 to 20. Only pages below 5 take cursor
                // offsets, so cursorOffsetX and cursorOffsetY need an entry for each of those
                // pages.
                for (int i = sprites[6].pageCount * (step - 18) / 3; i < sprites[6].pageCount * (step - 17) / 3; i++) {
                    if (i < 5) {
                        sprites[6].setCell(i, cursorOffsetX[i], cursorOffsetY[i], -1);
                    } else {
                        sprites[6].setCell(i, 0, -1, -1);
                    }
                }
                break;
            case 21:
                sprites[6].release();
                break;
            case 23:
                hitCounters = new int[4];
                break;
            case 25:
                if (campaignMode && selectedCharacter < 0) {
                    selectedCharacter = 1;
                }
                break;
            case 27:
                sprites[11] = new BitmapFont();
                sprites[11].load(takeTrackData(9 + (campaignMode ? selectedCharacter : defaultCharacter)), 0);
                break;
            case 28:
                sprites[11].setCell(0, 0, -1, -1);
                sprites[11].release();
                break;
            case 29:
                sprites[9] = new BitmapFont();
                sprites[9].load(takeTrackData(4), 0);
                break;
            case 30:
                BitmapFont.setTarget(backGraphics);
                sprites[9].draw(0, 120, 210, 0);
                sprites[9] = null;
                BitmapFont.setTarget(backGraphics);
                sprites[7].draw(0, 0, 0, 0);
                BitmapFont.setTarget(backGraphics);
                backgroundSprite.draw(0, 120, 320, 0);
                backgroundSprite = null;
                break;
            case 31:
                sprites[10] = new BitmapFont();
                sprites[10].load(takeTrackData(5), 0);
                break;
            case 32:
                sprites[10].setCell(0, 0, -1, -1);
                sprites[10].release();
                break;
            case 33:
                sprites[13] = new BitmapFont();
                sprites[13].load(takeTrackData(7), 0);
                sprites[14] = new BitmapFont();
                sprites[14].load(takeTrackData(12), 0);
                break;
            case 34:
                sprites[13].setCell(0, 0, -1, -1);
                sprites[13].release();
                if (sprites[14] == null) {
                }
                break;
            case 37:
                sprites[15] = new BitmapFont();
                sprites[15].load(takeTrackData(8), 0);
                sprites[15].setCell(0, 0, -1, -1);
                sprites[15].release();
                break;
            case 38:
                clearResource();
                break;
            case 39: {
                String path = "/d6";
                loadResource("/d6", -1L);
                break;
            }
            case 40: {
                int rawVariant;
                // Unlike steps 1 and 42, this step keeps campaign variants as they are and maps
                // the free-play choice to 0 or 2. Both branches load the same entry.
                int variant = rawVariant = campaignMode ? getCellTable(currentSide)[sideLevels[currentSide] * 6 + 3] : (selectedVariant == 0 ? 0 : 2);
                if (rawVariant != 0 && rawVariant != 2) {
                    for (int repeat = 0; repeat < 1; repeat++) {
                        stageData[0] = takeTrackData(variant);
                    }
                } else {
                    stageData[0] = takeTrackData(variant);
                }
                clearResource();
                break;
            }
            case 41: {
                String path = "/d3";
                loadResource("/d3", -1L);
                break;
            }
            case 42:
            case 43:
            case 44: {
                int firstSlot = 0;
                int lastSlot = 0;
                int rawVariant;
                int variant = (rawVariant = campaignMode ? getCellTable(currentSide)[sideLevels[currentSide] * 6 + 3] : selectedVariant)
                        == 0 ? 0 : 1;
                int rangeStart = variantSpriteStarts[variant];
                // The last variant's range ends at resource 10.
                int rangeEnd = variant < variantSpriteStarts.length - 1 ? variantSpriteStarts[variant + 1] : 10;
                // Each of the three steps loads one third of the variant's sprites
                for (int res = rangeStart + (rangeEnd - rangeStart) * (step - 42) / 3; res < rangeStart + (rangeEnd - rangeStart) * (step - 41) / 3; res++) {
                    // Sprites of the chosen variant land in slots from 16 upward; for example,
                    // rangeStart 4 puts resource 6 in slot 18.
                    int slot = res + 16 - rangeStart;
                    sprites[slot] = new BitmapFont();
                    sprites[slot].load(takeTrackData(res), 0);
                    sprites[slot].setCell(0, 0, -1, -1);
                    sprites[slot].release();
                }
                break;
            }
            case 45:
                clearResource();
                break;
            case 50: {
                GameCanvas game = this;
                for (int i = 0; i < 8; i++) {
                    game.laneBuffers[i] = new byte[160];
                }
                game.eventTimes = new int[10];
                game.laneActive = new byte[5];
                game.laneTimers = new int[5];
                game.laneHit = new byte[5];
                game.laneHeld = new byte[5];
                game.laneGlow = new byte[5];
                game.laneFlash = new byte[5];
                game.laneMiss = new byte[5];
                game.hitCounters = new int[10];
                // Entry 5 of the level's six-entry row is the divisor here and for scrollSpeed. A
                // value of 120 gives beatInterval 500 and scrollSpeed about (2048000 / 120) / 256
                // = 66.7. A zero entry throws ArithmeticException.
                game.beatInterval = 60000 / getCellTable(currentSide)[sideLevels[currentSide] * 6 + 5];
                GameCanvas game1 = game;
                int barHeight = 140;
                // Fixed point with 8 fraction bits: (140 << 8) / 152 = 235, about 0.92.
                game.scale = (140 << 8) / 152;
                game.initGame();
                // Computed only while cachedHitLine is -1, then reused on later loads. 138 * 235 /
                // 256 is about 126.7, so the line sits near 297 after the 170 offset.
                if (cachedHitLine == -1) {
                    game.hitLineY = roundDiv256(138 * game.scale);
                    game.hitLineY += 170;
                    cachedHitLine = game.hitLineY;
                }
                GameCanvas game2 = game;
                int limit = 8000;
                scrollSpeed = roundDiv256((8000 << 8) / getCellTable(currentSide)[sideLevels[currentSide] * 6 + 5]);
                System.currentTimeMillis();
                break;
            }
            case 52:
                // Cancels the increment below, so the returned step stays 52.
                step--;
                break;
            default:
                break;
        }
        step++;
        return step;
    }
}
