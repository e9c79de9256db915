import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] cursorIndex = new int[2];
    private static int[] spriteFrames = {5, 6, 4, 1, 3, 2, 13, 14, 12, 9, 0, 11, 7, 10, 21, 8, 22, 19, 15, 17, 18, 22, 20, 16, 23};
    private static int[] spriteFramesShifted = {29, 30, 28, 25, 27, 26, 37, 38, 36, 33, 24, 35, 31, 34, 45, 32, 46, 43, 39, 41, 42, 46,
            44, 40, 47};
    private static int[] songLengths = {160712, 183467, 260492, 194158, 214575, 169250, 184642, 226133};
    private static int frameRate;
    private static int[] animSequence;
    private static int menuScroll;
    private static int[] optionLabels;
    private static Graphics graphics;
    private static int screenState;
    private static boolean stateFlag;
    private static int hitStreak;
    private static long frameStart;
    static long timeBase;
    private static boolean continueAllowed;
    private static boolean running;
    private BitmapFont font;
    private String statusText;
    private static int tickCount;
    private BitmapFont panelSprite;
    private BitmapFont iconSprite;
    private static int bestStage;
    private int offsetX;
    private int offsetY;
    static int currentSlot;
    private static int menuIndex;
    private static int menuCount;
    static BitmapFont[] sprites;
    private int stageValue;
    private int score;
    private int stageTimer;
    private int frameTick;
    private int stageIndex;
    private int[] laneStates;
    private static boolean gameStarted;
    private int[] noteTimes;
    private byte[] noteLanes;
    private byte[] noteKinds;
    private int[] noteLengths;
    private int noteCount;
    static int subState;
    static int screenMode;
    private static int[][] tipTexts;
    private int clipTop;
    private int trackSpeed;
    private int firstNote;
    private static long gameClock;
    // -1 once the song has been played to the end
    private static long failedAt;
    private byte[][] board = new byte[8][];
    private int[] trailRows;
    private byte[] holdFlags;
    private byte[] laneHits;
    private byte[] laneStatus;
    private byte[] hitFlags;
    private byte[] pressFlags;
    private byte[] releaseFlags;
    private int[] laneNote;
    private static int accuracyHits;
    private int secondStat;
    private int missCount;
    private static int accuracyTotal;
    private static int lastTick;
    private static int thirdStat;
    private int combo = 0;
    private int scoreFactor;
    private int comboLevel;
    static int speedLevel;
    private static int bonusTimer;
    private long nextAnimTime;
    private static int animIndex;
    private int animSpeed;
    private static int trailState;
    private static int[] hitWindows;
    private int blinkCounter;
    static int levelType;
    private static int clipBottom;
    private static long bonusTime;
    private static boolean effectActive;
    private static boolean effectQueued;
    private static boolean keepTrail;
    private static boolean flashing;
    private static boolean bonusActive;
    private static int bonusEnd;
    private static int bonusStart;
    private static int lastCheckRow;
    private boolean inSpecial;
    private static int specialHits;
    private static int specialClears;
    private int selectedOption;
    private static int dialogType;
    private static int resultCursor;
    private static int[] perfectLabels;
    private static int[] resultLabels;
    private static int unlockMask;
    private static int tipPage;
    private boolean comboLocked;
    private static int freeDifficulty;
    private static int freeSong;
    private static int freeAnimMode;

    private void updateGame() {
        long currentTime = System.currentTimeMillis();

        // Advance the background animation
        if (this.nextAnimTime <= currentTime) {
            // The stage record has six values per entry: song at 0, difficulty at 1, length at 2
            // and animation mode at 3.
            int state = continueAllowed
                    ? getStageData(currentSlot)[(cursorIndex[currentSlot] * 6) + 3]
                    : freeAnimMode;
            if (state == 0 || (state == 2 && animIndex != 0)) {
                animIndex = 0;
                // Doubling a millisecond timestamp puts the next change far past the current time.
                // The animation then freezes on frame 0, so state 2 plays the sequence only once.
                this.nextAnimTime <<= 1;
            } else {
                animIndex = animIndex + 2;
                if (animIndex >= animSequence.length) {
                    animIndex = 0;
                }
                // animSequence holds pairs of frame value and duration, scaled by animSpeed as a
                // percentage: duration 200 at animSpeed 50 waits 100. The length must be even or
                // reading animIndex + 1 runs past the end.
                this.nextAnimTime = currentTime + animSequence[animIndex + 1] * this.animSpeed / 100;
                loadFrames();
            }
        }

        checkTimeout();

        // Runs once, when the count-in clock first reaches zero. gameStarted stops the track being
        // queued again.
        if (!gameStarted && gameClock >= 0L) {
            subState = 2;

            if (levelType == 6) {
                levelType = 0;
            }

            if (continueAllowed) {
                queueTrack(0, getStageData(currentSlot)[cursorIndex[currentSlot] * 6]);
            } else {
                queueTrack(0, freeSong);
            }

            gameStarted = true;
            // Rebasing to zero keeps the timeline starting exactly at the song start, even if the
            // first frame overshot.
            gameClock = 0L;

            // reset
            effectActive = false;
            effectQueued = false;
            bonusTime = 0L;
            specialHits = 0;
            specialClears = 0;
            lastTick = 0;
        }

        // Rows run from 159 at the bottom up to 0, each covering frameRate of song time. Row 159
        // starts 23 frames behind the clock and hitTime grows by frameRate per row, so row 137 is
        // one frame behind. With frameRate 20, row 159 is 460 behind and row 0 is 2720 ahead.
        long hitTime = gameClock - 23 * frameRate;

        // Skip notes that have completely scrolled past
        for (int note = this.firstNote; note < this.noteCount && hitTime > this.noteTimes[note] + this.noteLengths[note]; note++) {
            this.firstNote++;
        }

        long lookahead = gameClock + frameRate * 137;

        clearLaneFlags();
        for (int row = 159; row >= 0; row--) {
            for (int lane = 0; lane < 8; lane++) {
                this.board[lane][row] = 0;
            }

            for (int note = this.firstNote; note < this.noteCount && lookahead > this.noteTimes[note]; note++) {
                // Notes longer than 75 are holds. Value 2 fills the body rows and value 3 marks
                // the tail within half a row of its end.
                if (this.noteLengths[note] > 75) {
                    if (this.noteTimes[note] < hitTime && this.noteTimes[note] + this.noteLengths[note] > hitTime) {
                        setRowData(note, row, 2);
                    }

                    if (this.noteTimes[note] + this.noteLengths[note] > hitTime - (frameRate >> 1)
                            && this.noteTimes[note] + this.noteLengths[note] <= hitTime + (frameRate >> 1)) {
                        setRowData(note, row, 3);
                    }
                }

                if (this.noteTimes[note] > hitTime - (frameRate >> 1) && this.noteTimes[note] <= hitTime + (frameRate >> 1)) {
                    if (currentSlot == 1) {
                        // On slot 1, two non-special notes less than 10 apart count as a chord.
                        // Both heads are drawn with value 100, the earlier one on the row where
                        // its head was last placed.
                        if (note > 1 && this.noteKinds[note] < 5 && this.noteKinds[note - 1] < 5
                                && this.noteTimes[note] - this.noteTimes[note - 1] < 10) {
                            setRowData(note, row, 100);
                            setRowData(note - 1, lastCheckRow, 100);
                        } else {
                            setRowData(note, row, 1);
                        }
                    } else {
                        setRowData(note, row, 1);
                    }

                    lastCheckRow = row;
                }

                // Row 137 is the hit line
                if (row == 137) {
                    int hitWindow = hitWindows[0];
                    // A following note in the same lane that is due soon gets a fixed window of
                    // 100. This keeps the two notes' judgement windows from overlapping.
                    if (note < this.noteTimes.length - 1 && this.noteLanes[note + 1] == this.noteLanes[note]
                            && this.noteTimes[note + 1] - gameClock < 900L
                            && this.noteTimes[note + 1] - this.noteTimes[note] < 800) {
                        hitWindow = 100;
                    }

                    // Three bands around the clock for window w. Within w/2 either side scores 1.
                    // Up to 2w late scores 3, and up to w early scores 2. With w = 100: on time is
                    // within 50, late reaches 200 behind, early reaches 100 ahead. An early note
                    // does not mark a press.
                    if (this.noteTimes[note] > gameClock - (hitWindow >> 1) && this.noteTimes[note] < gameClock + (hitWindow >> 1)) {
                        if (this.noteLanes[note] < 5) {
                            this.laneNote[this.noteLanes[note]] = note;
                        }

                        setLaneFlag(note, 1, this.hitFlags, true);
                        markLaneFlag(note, 1, this.pressFlags);
                    } else if (this.noteTimes[note] <= gameClock - (hitWindow >> 1) && this.noteTimes[note] >= gameClock - (hitWindow << 1)) {
                        if (this.noteLanes[note] < 5) {
                            this.laneNote[this.noteLanes[note]] = note;
                        }

                        setLaneFlag(note, 3, this.hitFlags, true);
                        markLaneFlag(note, 1, this.pressFlags);
                    } else if (this.noteTimes[note] > gameClock + (hitWindow >> 1) && this.noteTimes[note] <= gameClock + hitWindow) {
                        if (this.noteLanes[note] < 5) {
                            this.laneNote[this.noteLanes[note]] = note;
                        }

                        setLaneFlag(note, 2, this.hitFlags, true);
                    }

                    // The press flag always uses the base window, even when the judgement window
                    // above was replaced.
                    if (this.noteTimes[note] > gameClock - hitWindows[0] && this.noteTimes[note] <= gameClock + hitWindows[0]) {
                        markLaneFlag(note, 1, this.pressFlags);
                    }

                    // Hold tails accept an end exactly on the lower bound, while taps need it
                    // strictly inside.
                    if (this.noteLengths[note] > 75) {
                        if (this.noteTimes[note] + this.noteLengths[note] >= gameClock - (hitWindows[0] >> 1)
                                && this.noteTimes[note] + this.noteLengths[note] <= gameClock + (hitWindows[0] >> 1)) {
                            setLaneFlag(note, 1, this.releaseFlags, false);
                        }
                    } else if (this.noteTimes[note] + this.noteLengths[note] > gameClock - (hitWindows[0] >> 1)
                            && this.noteTimes[note] + this.noteLengths[note] <= gameClock + (hitWindows[0] >> 1)) {
                        setLaneFlag(note, 1, this.releaseFlags, false);
                    }
                }
            }

            hitTime += (long) frameRate;
        }

        endUpdate();
        // frameTick cycles 0 to 3 and drives the two-frame trail animation.
        this.frameTick = this.frameTick + 1 & 3;
        if (speedLevel <= 3) {
            this.blinkCounter++;
            // Shift binds looser than +, so the limit is (speedLevel + 1) * 2. At speedLevel 3 the
            // counter wraps after passing 8.
            if (this.blinkCounter > speedLevel + 1 << 1) {
                this.blinkCounter = 0;
            }
        }
    }

    private void clearLaneFlags() {
        int i = 0;
        while (i < 5) {
            this.hitFlags[i] = 0;
            this.pressFlags[i] = 0;
            this.releaseFlags[i] = 0;
            i++;
        }
    }

    private void markLaneFlag(int note, int value, byte[] targetFlags) {
        if (this.noteKinds[note] == 3 || this.noteKinds[note] == 4 || this.noteKinds[note] == 5 || this.noteKinds[note] == 6 || this.noteKinds[note] == 7) {
            // Same kind-to-lane mapping as setLaneFlag. Kinds 5 to 7 mark nothing.
            if (this.noteKinds[note] == 3) {
                targetFlags[0] = 1;
            } else if (this.noteKinds[note] == 4) {
                targetFlags[this.noteKinds[note]] = 1;
            }
        } else {
            targetFlags[this.noteKinds[note] + 1] = 1;
        }
    }

    private void setLaneFlag(int note, int value, byte[] targetFlags, boolean emitEvent) {
        // Lane mapping: kind 3 goes to lane 0, kind 4 to lane 4, and kinds 0 to 2 to lanes 1 to 3.
        // A status of 4 marks a note waiting to be hit, unless the lane is already at 5.
        if (this.noteKinds[note] == 3 || this.noteKinds[note] == 4 || this.noteKinds[note] == 5 || this.noteKinds[note] == 6 || this.noteKinds[note] == 7) {
            if (this.noteKinds[note] != 4 && this.noteKinds[note] != 5 && this.noteKinds[note] != 6 && this.noteKinds[note] != 7) {
                targetFlags[0] = (byte) value;
                if (emitEvent && value != 0 && this.laneStatus[0] != 5) {
                    this.laneStatus[0] = 4;
                }
            } else if (this.noteKinds[note] == 5 || this.noteKinds[note] == 6 || this.noteKinds[note] == 7) {
                // Kinds 5 to 7 in lane 6 touch no lane flags. A head starts the special. The
                // release call that follows, made without an event, ends it, adds 1500 health and
                // counts a clear.
                if (this.noteLanes[note] == 6) {
                    if (emitEvent) {
                        this.inSpecial = true;
                        specialHits++;
                    } else if (this.inSpecial) {
                        this.inSpecial = false;
                        resetFlags();
                        adjustHealth(1500);
                        specialClears++;
                    }
                }
            } else {
                targetFlags[this.noteKinds[note]] = (byte) value;
                if (emitEvent && value != 0 && this.laneStatus[this.noteKinds[note]] != 5) {
                    this.laneStatus[this.noteKinds[note]] = 4;
                }
            }
        } else {
            targetFlags[this.noteKinds[note] + 1] = (byte) value;
            if (emitEvent && value != 0 && this.laneStatus[this.noteKinds[note] + 1] != 5) {
                this.laneStatus[this.noteKinds[note] + 1] = 4;
            }
        }
    }

    private void updateCombo(boolean bonus, int amount) {
        // A locked combo ignores misses but still counts hits.
        if (this.comboLocked && !bonus) {
            return;
        }
        updateMeter(bonus);
        if (bonus) {
            this.combo++;
            // Every eighth hit in a row raises the combo level
            if (this.combo - ((this.combo / 8) << 3) == 0) {
                if (this.combo != 0) {
                    this.comboLevel = Math.min((this.combo >> 3) + 1, 4);
                }
                this.score += this.scoreFactor * 20 << 1;
                adjustHealth((this.combo / 8 + 1) * 20);
                bonusTimer = 40;
            }
        } else {
            this.combo = 0;
            this.comboLevel = 1;
        }
    }

    private static boolean isInBonusRange(int index) {
        if (!flashing) {
            return false;
        }
        // Both ends are inclusive, and only while flashing is set.
        if (index < bonusStart || index > bonusEnd) {
            return false;
        }
        return true;
    }

    private void updateLanes(boolean vibrate) {
        for (int lane = 0; lane < 5; lane++) {
            if (this.hitFlags[lane] == 0) {
                if (this.laneStates[lane << 1] == 1 && this.board[lane][137] == 0) {
                    this.laneStates[lane << 1] = -1;
                }
                // A note that reached the hit line without being hit counts as a miss
                if (this.laneStatus[lane] == 4 && failedAt == -1L) {
                    updateCombo(false, -1);
                    setSoundPlaying(false);
                    hitStreak = 0;
                    this.missCount++;
                    this.inSpecial = false;
                    if (bonusActive) {
                        bonusActive = false;
                        flashing = false;
                    }
                    this.laneHits[lane] = 0;
                    this.holdFlags[lane] = 0;
                }
                this.laneStatus[lane] = 0;
            }
        }
        for (int i = 0; i < 10; i += 2) {
            // trailRows holds a pair per lane, where -1 means unset. Entry i + 1 gives the top
            // edge and entry i the bottom edge.
            if ((this.trailRows[i] != -1 || vibrate) && this.trailRows[i + 1] != -1) {
                int frame = i + this.frameTick % 2;
                int overlay;
                // Frame 6 overlays the whole trail if either end lies in the bonus range.
                if (!isInBonusRange(this.trailRows[i + 1]) && !isInBonusRange(this.trailRows[i])) {
                    overlay = i >> 1;
                } else {
                    overlay = 6;
                }
                // Board rows map to screen y through the track perspective, offset by 170. A row's
                // scale shrinks by one step for each row above the hit line.
                this.clipTop = roundDiv256(this.trailRows[i + 1] * (this.trackSpeed - (137 - this.trailRows[i + 1] + 1)));
                this.clipTop += 170;
                int top = this.clipTop;
                int bottom;
                if (vibrate && this.trailRows[i] == -1) {
                    bottom = clipBottom;
                } else {
                    this.clipTop = roundDiv256(this.trailRows[i] * (this.trackSpeed - (137 - this.trailRows[i] + 1)));
                    this.clipTop += 170;
                    bottom = this.clipTop;
                }
                if (this.trailRows[i] >= 137 || this.trailRows[i] == -1) {
                    // A held lane stretches its trail down to clipBottom and uses frames i + 10
                    // and i + 11.
                    if (this.holdFlags[i >> 1] > 0) {
                        frame = i + 10 + (this.frameTick > 1 ? 0 : 1);
                        bottom = clipBottom;
                        trailState = trailState != 2 ? 1 : 2;
                    } else if (this.board[i >> 1][159] != 0 && this.releaseFlags[i >> 1] == 0) {
                        if (!keepTrail && (this.laneStatus[i >> 1] == 5 || this.hitFlags[i >> 1] != 0)) {
                            // Skipping here also skips the reset at the end of the loop, so this
                            // lane's trail rows stay set and are checked again next frame.
                            continue;
                        }
                        overlay = sprites[6].pageCount - 2;
                        trailState = 2;
                        this.laneStates[i] = -1;
                        if (this.hitFlags[i >> 1] == 0) {
                            keepTrail = false;
                        }
                    } else {
                        bottom = clipBottom;
                    }
                }
                // Nothing is drawn when the band is empty or inverted.
                if (bottom - top > 0) {
                    graphics.setClip(0, top, 240, bottom - top);
                    sprites[6].selectFrame(overlay);
                    sprites[6].drawFrame(frame, 120, 170, 0);
                }
                // Pairs are cleared after drawing, so each must be set again every frame to stay
                // visible.
                this.trailRows[i] = -1;
                this.trailRows[i + 1] = -1;
            }
        }
    }

    private static void drawKeyIcon(Graphics g, int x, int y, int w, int h) {
        // The box is centred on x + 5, 20 by 16, filled and then outlined in a second colour.
        g.setColor(1597648);
        g.fillRoundRect((x + 5) - 10, y + 80 + 4, 20, 16, 7, 7);
        g.setColor(16316664);
        g.drawRoundRect((x + 5) - 10, y + 80 + 4, 20, 16, 7, 7);
    }

    private static void drawGradientBar(Graphics g, int x, int y, int h, int w, int rgb1, int rgb2, int fadeLength, int direction, boolean vertical) {
        int stepY = 0;
        int r1 = (rgb1 >> 16) & 255;
        int g1 = (rgb1 >> 8) & 255;
        int b1 = rgb1 & 255;
        int r2 = (rgb2 >> 16) & 255;
        int g2 = (rgb2 >> 8) & 255;
        int b2 = rgb2 & 255;
        // Colour steps in 8.8 fixed point
        int stepR = ((r2 - r1) << 8) / (fadeLength >> direction);
        int stepG = ((g2 - g1) << 8) / (fadeLength >> direction);
        int stepB = ((b2 - b1) << 8) / (fadeLength >> direction);
        if (vertical) {
            // Each band is stepY / 256 tall. The extra pixel in fillRect stops rounding from
            // leaving gaps between bands.
            stepY = (h << 8) / fadeLength;
        }
        for (int i = 0; i < fadeLength; i++) {
            int mod = i % (fadeLength >> direction);
            int rgb;
            if (i < (fadeLength >> direction)) {
                // Masking with 255 keeps rounding drift from carrying into the next channel.
                rgb = ((r1 + roundDiv256(stepR * mod)) & 255) << 16
                        | ((g1 + roundDiv256(stepG * mod)) & 255) << 8
                        | ((b1 + roundDiv256(stepB * mod)) & 255);
            } else {
                rgb = ((r2 - roundDiv256(stepR * mod)) & 255) << 16
                        | ((g2 - roundDiv256(stepG * mod)) & 255) << 8
                        | ((b2 - roundDiv256(stepB * mod)) & 255);
            }
            g.setColor(rgb);
            if (vertical) {
                g.fillRect(x, y + roundDiv256(i * stepY), w, roundDiv256(stepY) + 1);
            } else {
                // The horizontal form draws one column per step, so the bar is fadeLength wide.
                g.drawLine(x + i, y, x + i, y + h);
            }
        }
    }

    private void drawResultPanel() {
        resetLayout();
        int textId;
        int textX;
        int textY;
        int anchor;
        switch (dialogType) {
            case 1:
                // Dialog 1 centres its text at x 120. The others left-align at x 30, vertically
                // centred in the first row.
                drawMenuItem(0, 60, 16, 1);
                textId = 544;
                textX = 120;
                textY = 67;
                anchor = 3;
                drawMenuItem(0, 75, 15, 2);
                break;
            case 5:
                drawMenuItem(0, 80, 2, 0);
                textId = 509;
                textX = 30;
                textY = 80 + this.panelSprite.getAdvance(0) / 2;
                drawMenuItem(0, 80 + this.panelSprite.getAdvance(2), 4, 1);
                anchor = 6;
                break;
            default:
                drawMenuItem(0, 94, 2, 0);
                textId = 613;
                textX = 30;
                textY = 94 + this.panelSprite.getAdvance(0) / 2;
                drawMenuItem(0, 94 + this.panelSprite.getAdvance(2), 7, 1);
                anchor = 6;
                break;
        }
        drawBoxedText(2, sprites[1], getString(0, textId), textX, textY, anchor);
    }

    private void drawOptionList() {
        // Dialogs 1 and 5 show no option list.
        if (dialogType != 1 && dialogType != 5) {
            drawResultPanel();
            int rowY = 113;
            for (int option = 0; option < 5; option++) {
                int selected = 0;
                if (this.selectedOption == option) {
                    selected = 1;
                    drawMenuItem(0, rowY, 0, 2);
                    sprites[3].drawFrame(61, 20, rowY + this.panelSprite.getAdvance(0) / 2, 0);
                }
                // optionLabels has two entries per option, and the even ones are string ids.
                drawBoxedText(selected, sprites[1], getString(0, optionLabels[option << 1]), 30, rowY + this.panelSprite.getAdvance(1) / 2, 6);
                rowY += this.panelSprite.getAdvance(0);
            }
        }
    }

    private void drawClearStats() {
        if (screenMode == 5 && subState == 4) {
            // Index of the lowest set bit of the unlock mask
            int rank = 0;
            // When the mask is zero, rank ends at 17, which selects the last of the 18 strings in
            // each block from 577 and from 595. A mask of 4 gives rank 2.
            for (int bit = 0; bit < 17 && (unlockMask >> bit & 1) == 0; bit++) {
                rank++;
            }
            drawMenuItem(0, 69, 17, 1);
            drawBoxedText(0, sprites[1], getString(0, 573), 120, 69 + this.panelSprite.getAdvance(17) / 3 + 2, 3);
            int y = 69 + (this.panelSprite.getAdvance(17) + 20);
            drawMenuItem(0, y, 18, 1);
            drawMenuItem(0, y, 17, 0);
            drawBoxedText(2, sprites[0], getString(0, rank + 577), 120, y + this.panelSprite.getAdvance(17) / 4, 3);
            this.iconSprite.drawFrame(1, 2, y + (this.panelSprite.getAdvance(17) - this.iconSprite.getAdvance(1)) / 2 - 10, 0);
            this.iconSprite.drawFrame(2, 2, y + (this.panelSprite.getAdvance(17) - this.iconSprite.getAdvance(1)) / 2 - 10, 0);
            drawBoxedText(0, sprites[0], getString(0, rank + 595), 120, y + (this.panelSprite.getAdvance(17) + this.panelSprite.getAdvance(18)) / 2 + 5, 3);
            int y2 = y + (this.panelSprite.getAdvance(18) + 20);
            drawMenuItem(0, y2, 17, 2);
            drawBoxedText(0, sprites[1], getString(0, 536), 120, y2 + this.panelSprite.getAdvance(17) / 3 + 2, 3);
        }
    }

    private void drawScoreSummary() {
        if (screenMode == 6 && subState == 4) {
            menuScroll = 0;
            int lineHeight1 = sprites[0].getHeight() + sprites[0].getLeading();
            int lineHeight2 = sprites[1].getHeight() + sprites[1].getLeading();
            String title;
            if (continueAllowed) {
                title = getString(0, getStageData(currentSlot)[cursorIndex[currentSlot] * 6] + 352);
            } else {
                title = getString(0, 352 + freeSong);
            }
            drawMenuItem(0, 50, 11, 1);
            drawBoxedText(0, sprites[1], title, 10, 54, 0);
            if (failedAt == -1L) {
                int difficulty = continueAllowed
                        ? getStageData(currentSlot)[cursorIndex[currentSlot] * 6 + 1]
                        : freeDifficulty == 0 ? 10 : freeDifficulty == 1 ? 5 : 1;
                int labelId;
                switch (difficulty) {
                    case 1:
                        labelId = 731;
                        break;
                    case 5:
                        labelId = 730;
                        break;
                    case 10:
                        labelId = 729;
                        break;
                    default:
                        labelId = 729;
                        break;
                }
                drawBoxedText(0, sprites[0], formatString(728, labelId, false), 10, lineHeight2 + 50 + 6, 0);
            } else {
                drawBoxedText(0, sprites[0], getString(0, 733), 10, lineHeight2 + 50 + 6, 0);
            }
            int statsTop = 50 + this.panelSprite.getAdvance(11);
            int rowY = statsTop + 4;
            drawMenuItem(0, statsTop, 12, 0);
            drawBoxedText(2, sprites[0], getString(0, 732), 10, rowY, 0);
            if (failedAt == -1L) {
                drawBoxedText(2, sprites[0], "100%", 230, rowY, 24);
            } else if (continueAllowed) {
                // Progress is the fail point over the song length, truncated. Failing at 80356 of
                // a 160712 song shows 50%.
                drawBoxedText(2, sprites[0], "" + (failedAt * 100L / getStageData(currentSlot)[cursorIndex[currentSlot] * 6 + 2]) + "%", 230, rowY, 24);
            } else {
                drawBoxedText(2, sprites[0], "" + (failedAt * 100L / songLengths[freeSong]) + "%", 230, rowY, 24);
            }
            int y = lineHeight1 + 0;
            drawBoxedText(2, sprites[0], getString(0, 617), 10, rowY + y, 0);
            // accuracyTotal must be non-zero here or the division throws.
            drawBoxedText(2, sprites[0], "" + (accuracyHits * 100 / accuracyTotal) + "%", 230, rowY + y, 24);
            int y2 = y + lineHeight1;
            drawBoxedText(2, sprites[0], getString(0, 618), 10, rowY + y2, 0);
            drawBoxedText(2, sprites[0], "" + this.secondStat, 230, rowY + y2, 24);
            int y3 = y2 + lineHeight1;
            drawBoxedText(2, sprites[0], getString(0, 619), 10, rowY + y3, 0);
            drawBoxedText(2, sprites[0], "" + thirdStat, 230, rowY + y3, 24);
            // Double spacing sets the score line apart from the stats.
            int y4 = y3 + (lineHeight1 << 1);
            drawBoxedText(2, sprites[1], getString(0, 506), 10, rowY + y4, 0);
            drawBoxedText(2, sprites[1], "" + this.score, 230, rowY + y4, 24);
            int listTop = statsTop + (this.panelSprite.getAdvance(12) + 3);
            int cursorY = listTop + resultCursor * this.panelSprite.getAdvance(2);
            int itemCount;
            // A cleared stage in continue mode offers two choices from perfectLabels. Every other
            // outcome offers three from resultLabels.
            if (failedAt == -1L && continueAllowed) {
                itemCount = 2;
                drawMenuItem(0, listTop, 13, 1);
            } else {
                itemCount = 3;
                drawMenuItem(0, listTop, 14, 1);
            }
            drawMenuItemWithLabel(0, cursorY, 15, 2, 2);
            for (int i = 0; i < itemCount; i++) {
                int labelId;
                if (failedAt == -1L && continueAllowed) {
                    labelId = perfectLabels[i];
                } else {
                    labelId = resultLabels[i];
                }
                int itemY = listTop + i * this.panelSprite.getAdvance(2);
                drawBoxedText(0, sprites[0], getString(0, labelId), 25, itemY + this.panelSprite.getAdvance(2) / 2 - 1, 6);
            }
        }
    }

    private void drawPageNav() {
        if (!running) {
            return;
        }
        // Screen state 6 shows tips for bestStage instead of the current slot.
        int slot = screenState == 6 ? bestStage : currentSlot;
        drawWrappedText(0, getString(0, tipTexts[slot][tipPage]), 120, 75 + this.panelSprite.getAdvance(15) / 2, 236, 0, 3);
        int pageY = 75 + this.panelSprite.getAdvance(15) + 7;
        drawBoxedText(0, sprites[0], (tipPage + 1) + "/" + tipTexts[slot].length, 120, pageY, 3);
        int page = tipPage + 1;
        int pageTotal = tipTexts[slot].length;
        // Arrows appear only when there is a previous or next page.
        if (page > 1) {
            sprites[3].drawFrame(9, 100 - sprites[3].getWidth(9), pageY - (sprites[3].getAdvance(9) >> 1), 0);
        }
        if (page < pageTotal) {
            sprites[3].drawFrame(7, 140, pageY - (sprites[3].getAdvance(7) >> 1), 0);
        }
    }
}
