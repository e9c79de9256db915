import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Nearly all state is static and is shared by every instance of this canvas.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private static int[] cursorIndex   = new int[2];
    private static int[] spriteOrder   = { 29, 30, 28, 25, 27, 26, 37, 38, 36, 33, 24, 35, 31, 34, 45, 32, 46, 43, 39, 41, 42, 46, 44, 40, 47 };
    private static int[] menuPositions = new int[2];
    private static int[] rangeTable    = { 0, 4, 26, 5, 9, 27, 10, 14, 28, 15, 19, 29, 20, 24, 30 };
    private static int[] checksums     = { 160712, 183467, 260492, 194158, 214575, 169250, 184642, 226133 };
    private static int frameRate;
    private static int[][] laneKeys;
    private static int[] speedTable;
    private static int[] delayTable;
    private static int frameIndex;
    private static int[][] actionTable;
    private static int[][] buttonBoundsB;
    private static int[] laneXOffsets;
    private static int[] laneYOffsets;
    private static Graphics graphics;
    private static boolean gameOver;
    private static int menuState;
    private static boolean musicEnabled;
    private static boolean running;
    private static int hitEffect;
    private static long lastTick2;
    static long frameDelta;
    private static boolean continueEnabled;
    private String titleText;
    private String hintTitle;
    private static int pendingAction;
    private byte[] resourceData;
    private BitmapFont titleFont;
    private static int menuTimer;
    private static int menuScroll;
    private static int optionIndex;
    private static int optionCount;
    private static int pageCount;
    private static int itemCount;
    private static int tickCounter;
    private static int scrollDelay;
    private static int blinkTimer;
    private static int loadStep;
    private static int loadTotal;
    private int offsetX;
    private int offsetY;
    static int currentSlot;
    private static int pauseSelection;
    static BitmapFont[] sprites;
    private int baseTop;
    private int score;
    private int bounceDirection;
    private int animFrame;
    private long nextActionTime;
    private int frameIndex2;
    private int[] bulletXs;
    private static boolean gameStarted;
    private int[] boardCells;
    private byte[] cellTypes;
    private byte[] cellStates;
    private int[] cellHealth;
    private int cellCount;
    static int subState;
    static int fadeAlpha;
    static int lastInput;
    private int bottomMargin;
    private int activeLane;
    private String hintText;
    private int baseY;
    private int dragStart;
    private int hitCount2;
    private int cmdIndex;
    private int elapsedSteps;
    private int animStep;
    private static long gameClock;
    private static long deadline;
    private boolean introDone;
    static boolean debugMode;
    private int cellValue;
    private byte[][] board = new byte[8][];
    private int[] channelNotes;
    private byte[] channelVolumes;
    private byte[] channelPans;
    private byte[] channelFlags;
    private byte[] alphaBytes;
    private byte[] bonusFlags;
    private byte[] channelStates;
    private int[] channelPeriods;
    private int beatInterval;
    private int animStep2;
    private int animOffset;
    private static int collectCount;
    private int coinsA;
    private int coinsB;
    private int bonusHits;
    private int ammoCount;
    private int alertCount;
    private static int livingCount;
    private static int errorCount;
    private int comboLevel = 0;
    private int bulletDamage;
    private int armor;
    private int bonusLevel;
    static int bonusLevel2;
    private int meterValue;
    private int bonusValue;
    private int bonusTimer;
    private static int countdown;
    private int pauseTimer;
    private long lastEventTime;
    private static int lastIndex;
    private int posCount;
    private static boolean soundPlaying;
    private static int bitShift;
    private int bonusLaneActive;
    private static int[] angleTable;
    private int bestLevel;
    private int barStep;
    static boolean beatChanged;
    static int levelType;
    private static int labelY;
    private static int missStreak;
    private int[] laneScales = new int[5];
    private int dropCount;
    private static boolean allowHold;
    private static boolean flashing;
    private static boolean bonusActive;
    private static int bonusEnd;
    private static int bonusStart;
    private boolean wasHit;
    private int resultTimer;
    private int comboTimer;
    private int killStreak;
    private static int resultDelay;
    private boolean blinking;
    private static int speedSetting;
    private static int currentLevel;
    private static int difficulty;
    private static int bombCount;
    private static int eventIndex;

    /**
     * Draws the lane markers and their labels.
     */
    private void drawLaneMarkers() {
        for (int offset = -2; offset <= 2; ++offset) {
            int lane = offset + 2;
            int frame = offset + 2 + 44;
            // In slot 1 only lanes 1 and 3 are drawn, using frames 54 and 55 instead of 44 plus
            // lane.
            if (currentSlot == 1) {
                if (lane == 1) {
                    frame = 54;
                } else {
                    if (lane != 3) {
                        continue;
                    }

                    frame = 55;
                }
            }

            baseY = 120;
            // While the outer lanes are inactive they show the second-to-last frame.
            if (bonusLaneActive == 0 && (offset == -2 || offset == 2)) {
                sprites[5].setFrame(sprites[5].frameCount - 2);
                sprites[5].drawFrame(frame, baseY, 400, 0);
            } else {
                sprites[5].setFrame(offset + 2);
                sprites[5].drawFrame(frame, baseY, 400, 0);
                int labelOffset = 0;
                if (currentSlot == 0) {
                    labelOffset = laneXOffsets[lane];
                } else {
                    labelOffset = laneYOffsets[lane];
                    if (lane != 1 && lane != 3) {
                        return;
                    }
                }

                // The label string id is 528 plus lane.
                drawBoxedText(2, sprites[1], getString(0, 523 + (offset + 2) + 5), baseY + labelOffset, labelY - 4, 3);
            }
        }
    }
    
    private void drawHints() {
        if (continueEnabled) {
            // Hint strings pair a title id at 352 plus n with body text at 10 ids further on.
            hintTitle = getString(0, getCellTable(currentSlot)[cursorIndex[currentSlot] * 6] + 352);
            hintText = getString(0, getCellTable(currentSlot)[cursorIndex[currentSlot] * 6] + 352 + 10);
        } else {
            hintTitle = getString(0, 352 + currentLevel);
            hintText = getString(0, 352 + currentLevel + 10);
        }

        if (menuState == 10) {
            hintTitle = getString(0, 357);
            hintText = getString(0, 357 + 10);
        }

        // Clips and clears the 60-pixel strip below y 240 so old hint text does not show through.
        graphics.setClip(0, 240, 240, 60);
        graphics.setColor(0);
        graphics.fillRect(0, 240, 240, 60);
        drawBoxedText(0, sprites[1], hintTitle, 15, 255, 0);
        drawBoxedText(1, sprites[0], hintText, 10, 275, 0);
    }
    
    private void startLevel() {
        resetKeys();
        initGame();
        // The previous player is stopped and closed before playTrack opens the next one. The
        // rewind after it starts playback from the top.
        stopPlayback();
        closePlayer();
        if (continueEnabled) {
            playTrack(getCellTable(currentSlot)[cursorIndex[currentSlot] * 6]);
        } else {
            playTrack(currentLevel);
        }

        rewindPlayer(0L);
        bitShift = 1;
        eventIndex = 0;
        setVolume(126);
        frameIndex = 4;
    }

    private void advanceState() {
        // && binds tighter than ||. Already being in the result state, or being in state 4 with
        // fadeAlpha 6, leaves everything unchanged.
        if (subState == 3 || subState == 4 && fadeAlpha == 6) {
            return;
        }

        resultTimer = 0;
        subState = 3;
        frameIndex = 0;
        resetKeys();
        resultDelay = 0;
        // Snapshot of bombCount taken as the result screen begins.
        baseTop = bombCount;
        stopPlayback();
    }

    private void computeLane(int lane, int depth) {
        dragStart = roundDiv256(depth * (elapsedSteps - (137 - depth + 1)));
        // dragStart*150/150 equals dragStart, so this is 100 plus dragStart.
        hitCount2 = 100 + dragStart * 150 / 150;
        // Converts the 8.8 lane slope back to pixels, then shifts by whole lane gaps from lane 2
        // around x 120.
        baseY = roundDiv256(dragStart * laneScales[lane]) + (lane - 2) * dropCount;
        baseY += 120;
        cmdIndex = 13 - roundDiv256(((210 - hitCount2) * 13 << 8) / 110);
        // Only the upper bound is clamped. A hitCount2 above 210 would otherwise push cmdIndex
        // past 13.
        cmdIndex = cmdIndex > 13 ? 13 : cmdIndex;
        // Added after baseY is computed, so the offset only affects later readers of dragStart.
        dragStart += 170;
    }

    private void initGame() {
        introDone = false;
        debugMode = false;
        gameStarted = false;
        soundPlaying = true;
        animStep2 = 0;
        nextActionTime = 0L;
        frameIndex2 = -20;
        bounceDirection = -10;
        animFrame = 0;
        collectCount = 0;
        coinsA = 0;
        coinsB = 0;
        bonusHits = 0;
        ammoCount = 0;
        alertCount = 0;
        errorCount = 0;
        comboLevel = 0;
        bulletDamage = 1;
        bonusLevel = 1;
        score = 0;
        bonusValue = 0;
        countdown = 0;
        pauseTimer = 0;
        comboTimer = 0;
        killStreak = 0;
        subState = 1;
        activeLane = currentSlot == 0 ? 0 : 1;
        bottomMargin = 0;
        resetFlags();
        // << binds tighter than &, so this tests bit activeLane of difficulty. activeLane is only
        // 0 or 1.
        if ((difficulty & 1 << activeLane & 255) == 0) {
            lastInput = 1;
        } else {
            lastInput = 2;
        }

        // The clock starts negative, giving a 2500-unit lead-in before chart time zero.
        gameClock = -2500L;
        animStep = 0;
        lastEventTime = 0L;
        // Entries in the cell table are six ints per item. Field 5 picks posCount: 100 or less
        // gives 125, 130–300 gives 75, and 101–129 or above 300 gives 100.
        if (getCellTable(currentSlot)[cursorIndex[currentSlot] * 6 + 5] <= 100) {
            posCount = 125;
        } else if (getCellTable(currentSlot)[cursorIndex[currentSlot] * 6 + 5] > 129 && getCellTable(currentSlot)[cursorIndex[currentSlot] * 6 + 5] <= 300) {
            posCount = 75;
        } else {
            posCount = 100;
        }

        bonusLaneActive = 0;
        livingCount = 0;

        int index;
        for (index = 0; index < cellCount; ++index) {
            // Any type 3 or 4 cell fills outer lanes 0 or 4. That enables those lanes for input
            // and for marker drawing.
            if (cellTypes[index] == 3 || cellTypes[index] == 4) {
                bonusLaneActive = 1;
            }

            // Types 5, 6 and 7 are not counted as living cells.
            if (cellTypes[index] != 5 && cellTypes[index] != 6 && cellTypes[index] != 7) {
                ++livingCount;
            }
        }

        cellStates = null;
        // This is a fresh copy of cellTypes each level, so markCellDone changes never touch the
        // loaded types.
        cellStates = new byte[cellCount];
        System.arraycopy(cellTypes, 0, cellStates, 0, cellCount);
        bonusLevel2 = angleTable[1];
        meterValue = 0;
        bestLevel = 0;
        deadline = -1L;
        if (laneScales == null) {
            laneScales = new int[5];
        }

        dropCount = 0;
        int[][] bounds;
        if (currentSlot == 0) {
            bounds = actionTable;
        } else {
            bounds = buttonBoundsB;
        }

        // Slope of each lane in 8.8 fixed point
        for (index = 0; index < laneScales.length; ++index) {
            int width = bounds[index][2] - bounds[index][0];
            int height = bounds[index][3] - bounds[index][1];
            int slope = 0;
            // A lane with zero height gets slope 0 instead of dividing by zero. Width 40 over
            // height 160 gives (40<<8)/160 = 64, which is 0.25.
            if (height != 0) {
                int span = width;
                slope = (width << 8) / height;
            }

            laneScales[index] = slope;
        }

        // This is the horizontal gap between lanes 1 and 2. computeLane uses it to spread lanes
        // out from the centre lane.
        dropCount = bounds[2][0] - bounds[1][0];
        lastIndex = -1;
        loadFrames();
        rewindPlayer(0L);
        // Integer division happens before the multiply. With angleTable[5] of 40, 256/36 gives 7
        // per pixel of width beyond 160. angleTable[5] must not be 4.
        barStep = (1 << 8) / (angleTable[5] - 4) * (sprites[7].getFrameWidth(0) - 160);
        clearCellGrid();

        for (index = 0; index < 10; index += 2) {
            bulletXs[index] = -1;
            bulletXs[index + 1] = 0;
        }

        missStreak = 0;
        armor = 1;
        beatChanged = false;
        levelType = 6;
        clearLaneFlags();
    }
    
    /**
     * Clears the cell state grid.
     */
    private void clearCellGrid() {
        // Every board column must hold at least 160 rows.
        for (int row = 159; row >= 0; --row) {
            for (int column = 0; column < 8; ++column) {
                board[column][row] = 0;
            }
        }

    }

    private void updateMeter(boolean hit) {
        meterValue += angleTable[3];
        if (!hit) {
            ++missStreak;
            // The change depends on the streak length. Streaks of 1, 2, 4 and 6 change bonusLevel2
            // by +1, 0, -1 and -2.
            bonusLevel2 -= (missStreak >> 1) - 1;
        } else {
            missStreak = 0;
            if (!debugMode) {
                meterValue += angleTable[2];
            } else {
                // Filling the meter makes the threshold check below fire at once. A hit in
                // debugMode therefore raises bonusLevel2 by two.
                meterValue = angleTable[4];
                ++bonusLevel2;
            }
        }

        if (meterValue >= angleTable[4]) {
            meterValue = 0;
            bestLevel = 0;
            ++bonusLevel2;
            if (bonusLevel2 >= angleTable[5]) {
                bonusLevel2 = angleTable[5];
            }

            updateSpeedLevel();
        } else if (-meterValue >= angleTable[4]) {
            meterValue = 0;
            bestLevel = 0;
            --bonusLevel2;
            updateSpeedLevel();
            if (bonusLevel2 < 0) {
                bonusLevel2 = 0;
                // deadline stays -1 until the first time the level drops below 0, so endGame runs
                // only once. Its exceptions are swallowed so the meter update still finishes.
                if (deadline == -1L) {
                    deadline = gameClock;

                    try {
                        this.endGame();
                    } catch (Exception e) {
                        ;
                    }
                }
            }
        }

        // This is a hard cap of 40, applied after the angleTable[5] cap.
        if (bonusLevel2 > 40) {
            bonusLevel2 = 40;
        }

    }

    private void updateSpeedLevel() {
        // Tiers only make sense when angleTable[7] is at least angleTable[6].
        if (bonusLevel2 >= angleTable[7]) {
            bulletDamage = 3;
        } else if (bonusLevel2 >= angleTable[6]) {
            bulletDamage = 2;
        } else {
            bulletDamage = 1;
        }

    }

    private void adjustHealth(int amount) {
        if (debugMode) {
            return;
        }
        // While blinking, only gains apply.
        if (blinking && amount < 0) {
            return;
        }
        // Once bonusValue reaches exactly 6000 it is frozen, even against losses. That full value
        // is what lets key 257 switch on debugMode in updateCells.
        if (bonusValue != 6000) {
            bonusValue += amount;
            if (bonusValue < 0) {
                bonusValue = 0;
                return;
            }

            if (bonusValue > 6000) {
                bonusValue = 6000;
            }
        }

    }

    private void releaseBuffers() {
        boardCells = null;
        cellTypes = null;
        cellHealth = null;
        cellStates = null;
        bulletXs = null;

        for (int column = 0; column < 8; ++column) {
            board[column] = null;
        }

        channelStates = null;
        alphaBytes = null;
        bonusFlags = null;
        channelNotes = null;
        channelVolumes = null;
        channelPeriods = null;
        channelFlags = null;
        angleTable = null;
    }

    private static void setSoundPlaying(boolean playing) {
        // The flag only changes while a track is playing, the game has started and the value
        // differs.
        if (!isTrackPlaying() || soundPlaying == playing || !gameStarted) {
            return;
        }

        try {
            soundPlaying = playing;
        } catch (Exception e) {
            ;
        }
    }

    private void tickSlotTimers() {
        // bulletXs holds five pairs of sequence and frame, one pair per lane. A sequence of -1
        // means the slot is idle.
        for (int slot = 0; slot < 10; slot += 2) {
            if (bulletXs[slot] != -1) {
                ++bulletXs[slot + 1];
                // Sequence 0 plays once and then frees the slot. Other sequences loop from frame
                // 0.
                if (bulletXs[slot + 1] >= sprites[5].getSequenceLength(bulletXs[slot])) {
                    if (bulletXs[slot] == 0) {
                        bulletXs[slot] = -1;
                    }

                    bulletXs[slot + 1] = 0;
                }
            } else {
                bulletXs[slot + 1] = 0;
            }
        }

    }

    private void updateSlotFlag(int lane) {
        int run = 0;
        // The scan window is uneven around hit row 137. With angleTable[0] of 120 and frameRate of
        // 10 it runs from row 147 down to row 121. frameRate must not be zero.
        int row = 137 + ((angleTable[0] >> 1) + angleTable[0] / 3) / frameRate;

        // Walks the rows around the hit line for a run of 1-cells closed by a 2- or 3-cell
        int runLength;
        while (true) {
            if (row < 137 - (angleTable[0] + angleTable[0] / 3) / frameRate) {
                runLength = 0;
                break;
            }
            this.cellValue = this.board[lane][row];
            if (this.cellValue == 1) {
                ++run;
            } else if (run > 0) {
                // A run of 1-cells only counts if a 2- or 3-cell closes it. Any other closing
                // value, or reaching the bottom of the window, gives 0.
                runLength = this.cellValue != 2 && this.cellValue != 3 ? 0 : run;
                break;
            }

            --row;
        }

        // Slot animation 1 plays for a closed run or a 2-cell on the hit row, and 0 otherwise.
        // Either way it restarts from frame 0.
        if (runLength <= 0 && board[lane][137] != 2) {
            bulletXs[lane << 1] = 0;
        } else {
            bulletXs[lane << 1] = 1;
        }

        bulletXs[(lane << 1) + 1] = 0;
    }

    private void markCellDone(int lane) {
        int channel = 0;
        if (lane == 0 || lane == 4) {
            if (lane == 0) {
                channel = 3;
            } else if (lane == 4) {
                channel = lane;
            }
        } else {
            channel = lane - 1;
        }

        // markCellDone maps lane to channel as 0→3, 4→4 and 1–3→0–2. channelPeriods holds a cell
        // index. State 7 matches none of the lane cases in setCellValue, so a non-type-6 cell
        // marked here writes nothing further to the board.
        if (cellHealth[channelPeriods[channel]] <= 75) {
            cellStates[channelPeriods[channel]] = 7;
        }

    }
    
    private void recordHit(int lane) {
        ++collectCount;
        if (lane == 0 || lane == 4) {
            ++alertCount;
        }

        this.updateCombo(true, lane);
        // errorCount keeps the highest comboLevel reached.
        if (errorCount < comboLevel) {
            errorCount = comboLevel;
        }

    }

    private void updateCells() {
        for (int index = 0; index < 5; ++index) {
            int lane;
            if (index != 0 && index != 4 || bonusLaneActive != 0) {
                lane = index;
                if (isHeld(laneKeys[currentSlot][lane])) {
                    // Hold scoring runs every frame the key stays down. It needs an earlier hit
                    // (channelVolumes above 0) and a cell or tap flag still on the lane.
                    if (channelVolumes[lane] > 0 && (board[lane][137] != 0 || alphaBytes[lane] != 0)) {
                        int points = 0;
                        if (continueEnabled) {
                            points = 10 * armor * bonusLevel / getCellTable(currentSlot)[cursorIndex[currentSlot] * 6 + 1];
                        } else {
                            byte divisor = 1;
                            if (speedSetting == 0) {
                                divisor = 10;
                            } else if (speedSetting == 1) {
                                divisor = 5;
                            }

                            // Integer division truncates. With armor and bonusLevel at 1 and
                            // divisor 10, a hold frame scores 1, and tap values of 20, 18 and 15
                            // score 2, 1 and 1.
                            points = 10 * armor * bonusLevel / divisor;
                        }

                        score += points;
                        adjustHealth(10);
                    } else {
                        channelVolumes[lane] = 0;
                    }
                }

                lane = index;
                // A channelFlags value of 5 blocks re-scoring on this lane for as long as it stays
                // 5.
                if (wasPressed(laneKeys[currentSlot][lane]) && channelFlags[lane] != 5) {
                    int points;
                    int divisor;
                    if (alphaBytes[lane] == 1) {
                        markCellDone(lane);
                        setSoundPlaying(true);
                        channelVolumes[lane] = 1;
                        channelPans[lane] = 1;
                        updateSlotFlag(lane);
                        points = 0;
                        if (continueEnabled) {
                            points = 20 * armor * bonusLevel / getCellTable(currentSlot)[cursorIndex[currentSlot] * 6 + 1];
                        } else {
                            divisor = 1;
                            if (speedSetting == 0) {
                                divisor = 10;
                            } else if (speedSetting == 1) {
                                divisor = 5;
                            }

                            points = 20 * armor * bonusLevel / divisor;
                        }

                        score += points;
                        adjustHealth(20);
                        ++coinsA;
                        recordHit(lane);
                        channelFlags[lane] = 5;
                    } else if (alphaBytes[lane] == 3) {
                        markCellDone(lane);
                        setSoundPlaying(true);
                        channelVolumes[lane] = 3;
                        channelPans[lane] = 1;
                        updateSlotFlag(lane);
                        points = 0;
                        if (continueEnabled) {
                            points = 18 * armor * bonusLevel / getCellTable(currentSlot)[cursorIndex[currentSlot] * 6 + 1];
                        } else {
                            divisor = 1;
                            if (speedSetting == 0) {
                                divisor = 10;
                            } else if (speedSetting == 1) {
                                divisor = 5;
                            }

                            points = 18 * armor * bonusLevel / divisor;
                        }

                        score += points;
                        adjustHealth(18);
                        ++coinsB;
                        recordHit(lane);
                        channelFlags[lane] = 5;
                    } else if (alphaBytes[lane] == 2) {
                        markCellDone(lane);
                        setSoundPlaying(true);
                        channelVolumes[lane] = 2;
                        channelPans[lane] = 1;
                        updateSlotFlag(lane);
                        points = 0;
                        if (continueEnabled) {
                            points = 15 * armor * bonusLevel / getCellTable(currentSlot)[cursorIndex[currentSlot] * 6 + 1];
                        } else {
                            divisor = 1;
                            if (speedSetting == 0) {
                                divisor = 10;
                            } else if (speedSetting == 1) {
                                divisor = 5;
                            }

                            points = 15 * armor * bonusLevel / divisor;
                        }

                        score += points;
                        adjustHealth(15);
                        ++bonusHits;
                        recordHit(lane);
                        channelFlags[lane] = 5;
                    } else if (subState == 2) {
                        channelVolumes[lane] = 0;
                        hitEffect = 0;
                        // The 500-unit window is only restarted once it has passed, so repeated
                        // misses do not keep extending it.
                        if (nextActionTime < System.currentTimeMillis()) {
                            nextActionTime = System.currentTimeMillis() + 500L;
                        }

                        frameIndex2 = 2;
                        bounceDirection = lane + 1;
                        comboLevel = 0;
                        armor = 1;
                        updateMeter(false);
                        wasHit = false;
                        if (bonusActive) {
                            resetFlags();
                        }
                    }
                }

                // This check sits inside the lane loop, so it is evaluated for every enabled lane
                // each frame.
                if (wasPressed(257) && bonusValue == 6000 && subState == 2) {
                    debugMode = true;
                    bonusLevel = 1;
                    bonusTimer = 10000;
                    comboTimer = 60;
                    killStreak = 707;
                    countdown = 40;
                }

                lane = index;
                if (wasReleased(laneKeys[currentSlot][lane])) {
                    // Releasing on a 2-cell stops the lane's slot animation. Releasing on a 3-cell
                    // scores the hold end.
                    if (board[lane][137] == 2) {
                        bulletXs[lane << 1] = -1;
                        allowHold = true;
                    }

                    if (board[lane][137] == 3) {
                        int points = 0;
                        if (continueEnabled) {
                            points = 10 * armor * bonusLevel / getCellTable(currentSlot)[cursorIndex[currentSlot] * 6 + 1];
                        } else {
                            int divisor = 1;
                            if (speedSetting == 0) {
                                divisor = 10;
                            } else if (speedSetting == 1) {
                                divisor = 5;
                            }

                            points = 10 * armor * bonusLevel / divisor;
                        }

                        score += points;
                    }

                    channelVolumes[lane] = 0;
                }
            }
        }

    }
    
    private static void resetFlags() {
        if (flashing) {
            flashing = false;
            bonusEnd = 0;
            bonusStart = 0;
            bonusActive = false;
        }

    }
    
    private void setCellValue(int cell, int row, int value) {
        // Cell states 0–4 map to board lanes 1, 2, 3, 0 and 4. The outer lanes 0 and 4 come from
        // states 3 and 4.
        if (cellStates[cell] == 0) {
            board[1][row] = (byte)value;
        } else if (cellStates[cell] == 1) {
            board[2][row] = (byte)value;
        } else if (cellStates[cell] == 2) {
            board[3][row] = (byte)value;
        } else if (cellStates[cell] == 3) {
            board[0][row] = (byte)value;
        } else if (cellStates[cell] == 4) {
            board[4][row] = (byte)value;
        } else if (cellTypes[cell] == 6) {
            board[6][row] = (byte)value;
            if (value == 1) {
                // A bonus start near the top of the board begins a new flash and clears the old
                // bounds. The span becomes active once its end reaches hit row 137.
                if (row <= 2) {
                    flashing = true;
                    bonusEnd = 0;
                    bonusStart = 0;
                }

                bonusEnd = row;
                if (row >= 137) {
                    bonusActive = true;
                }
            }

            if (value == 3) {
                bonusStart = row + 10;
            }
        }

    }

    private void checkTimeout() {
        gameClock += frameDelta;
        int limit;
        if (continueEnabled) {
            limit = getCellTable(currentSlot)[cursorIndex[currentSlot] * 6 + 2] + 2000;
        } else {
            limit = checksums[currentLevel] + 2000;
        }

        // The level ends 2000 units after its listed length. Field 2 of the cell table gives that
        // length, or checksums when continue is off, so currentLevel must be 0–7.
        if (gameClock > (long)limit && subState != 4) {
            endGame();
        }
    }
    
    /**
     * Snaps the clock down to the last beat and flags when a new beat starts.
     */
    private void updateBeat() {
        animOffset = 0;
        beatChanged = false;

        // Finds the largest multiple of beatInterval not above gameClock. With beatInterval 500
        // and gameClock 1234 the loop stops at 1500 and the subtraction leaves 1000. beatInterval
        // must be positive or this loop never ends once gameClock is at least 0.
        while (animOffset <= gameClock) {
            animOffset += beatInterval;
        }

        // While gameClock is still negative the loop never runs, so animOffset becomes
        // -beatInterval.
        animOffset -= this.beatInterval;
        if (animStep2 != animOffset) {
            animStep2 = animOffset;
            beatChanged = true;
        }
    }
}
