import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] levelSettings = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    private static int[] cursorIndex = new int[2];
    /**
     * Each entry of frameMapShifted is the matching frameMap entry plus 24, so 5 becomes 29 and 0
     * becomes 24.
     */
    private static int[] frameMap = {5, 6, 4, 1, 3, 2, 13, 14, 12, 9, 0, 11, 7, 10, 21, 8, 22, 19, 15, 17, 18, 22, 20, 16, 23};
    private static int[] frameMapShifted = {29, 30, 28, 25, 27, 26, 37, 38, 36, 33, 24, 35, 31, 34, 45, 32, 46, 43, 39, 41, 42, 46,
            44, 40, 47};
    private static int[] chapterIndex2 = new int[2];
    /**
     * This is read in groups of three; length / 3 gives 5 groups.
     */
    private static int[] altOrder = {0, 4, 26, 5, 9, 27, 10, 14, 28, 15, 19, 29, 20, 24, 30};
    private static int[][] colorTables;
    private static int[] valueBuffer;
    private static int menuOffset;
    private static int[][] scoreTable;
    private static int[] laneXOffsets;
    private static int[] laneYOffsets;
    private static Graphics graphics;
    private static boolean needsRepaint;
    private static boolean keyLocked;
    private static boolean soundOn;
    private static int bitShift;
    private static long lastTick2;
    static long frameDelta;
    private static boolean continueAllowed;
    private static int scrollY;
    private static FrameSpec[] sprites2;
    private static int sequenceCount;
    static int lastPage;
    private BitmapFont titleFont;
    private String statusText;
    private static int bonusCount;
    private int menuIndex;
    private static int blinkPhase;
    private int animState;
    private byte[] recordData;
    private BitmapFont menuFont;
    private static int levelProgress;
    private static int comboCount;
    private static int difficulty;
    private static int difficulty2;
    private static int elapsedMs;
    private int noteIndex;
    private int noteTime;
    static int currentSlot;
    private static int reserveCount;
    static BitmapFont[] sprites;
    private int roundRepeatCount;
    private int score;
    private int bounceDirection;
    private int animFrame;
    private int shakeOffset;
    private int[] bulletXs;
    private static boolean running;
    static int subState;
    private int missileCount;
    private int doneLane;
    private static int achievementBits;
    private static Image backgroundImage;
    static int fadeAlpha;
    private int bossHp;
    private static boolean levelUnlocked;
    static int lastInput;
    private int activeLane;
    private static boolean hintsVisible;
    private int bulletSpeed;
    private int dragStart;
    private int cmdIndex;
    private static long deadline;
    static boolean debugMode;
    private int cellValue;
    private byte[][] board = new byte[8][];
    private int[] channelNotes;
    private byte[] channelFlags;
    private int trackLength;
    private int trackPosition;
    private static int collectCount;
    private static int livingCount;
    private static int lastTick;
    private int armor;
    static int bonusLevel2;
    private int bonusValue;
    private static int countdown;
    private static int lastIndex;
    private static int bonusState;
    private int bonusLaneActive;
    private static int[] angleTable;
    private int bestLevel;
    private int barStep;
    static boolean beatChanged;
    static int levelType;
    private static int baseY;
    private static boolean flashing;
    private static int bonusEnd;
    private static int bonusStart;
    private int comboTimer;
    private int killStreak;
    private int countdownSeconds;
    private static int cursorIndex2;
    private static int bossPhase;
    private static int chapterIndex;
    private static int currentLevel;
    private static int[][] cellStates2;
    private static int[] completedCounts;
    private static int completedMask;
    private static int lastResult;
    private static boolean hardMode;
    private static boolean canAdvance;
    private static int keyRepeatCount;

    private void drawScene() {
        graphics.setClip(0, 0, 240, 320);
        // A shakeOffset of -20 means no shake; the translate here must be undone by the matching
        // check before the HUD is drawn.
        if (this.shakeOffset != -20) {
            graphics.translate(this.shakeOffset, 0);
        }

        graphics.drawImage(backgroundImage, 0, 0, 0);
        if (subState != 3) {
            // advance the animated sprites
            for (int index = 0; index < sequenceCount; ++index) {
                FrameSpec spec = sprites2[index];
                if (spec.frame != null && spec.mode >= 0 && spec.offsetX != -1) {
                    // A non-negative mode is an elapsed-time counter in milliseconds for the
                    // current frame; a negative mode marks a sprite that is drawn but never
                    // advanced.
                    spec.mode += (int) frameDelta;
                    // Sprites of kind 2 and frame ids 9, 10 and 13 only step on a frame where
                    // beatChanged is set, so they stay in time with the music. Kind 3 is frozen
                    // while subState 1 has lastInput 1 or 4, or while subState 2 shows animation
                    // 6.
                    if (spec.mode >= lastPage
                            && (spec.kind != 2 || beatChanged)
                            && (spec.frameId != 9 || beatChanged)
                            && (spec.frameId != 10 || beatChanged)
                            && (spec.frameId != 13 || beatChanged)
                            && (spec.kind != 3
                            || (subState != 1 || lastInput != 4) && (subState != 1 || lastInput != 1) && (subState != 2 || spec.offsetX != 6))) {
                        // On the last frame a sprite loops only when lastPage is positive. Two
                        // kind-3 cases take over the wrap: in subState 4 they move fadeAlpha from
                        // 3 to 4, and in subState 1 they jump ahead.
                        if (spec.offsetY >= spec.frame.getFrameCount(spec.offsetX) - 1) {
                            if (lastPage > 0) {
                                if (spec.kind == 3 && subState == 4 && (spec.offsetX % 9 == 7 || spec.offsetX % 9 == 8)) {
                                    if (fadeAlpha == 3 && subState == 4 && fadeAlpha < 4) {
                                        fadeAlpha = 4;
                                    }
                                } else if (spec.kind == 3 && subState == 1) {
                                    if (lastInput == 3) {
                                        // This jumps to frame 13 and sets lastInput to 4, which
                                        // the gate above then uses to hold the sprite there while
                                        // in subState 1.
                                        spec.offsetY = 13;
                                        spec.mode = 0;
                                        lastInput = 4;
                                    }
                                } else {
                                    spec.offsetY = 0;
                                    spec.mode = 0;
                                }
                            }
                        } else {
                            ++spec.offsetY;
                            spec.mode = 0;
                        }
                    }
                }

                // The angleTable[7] threshold is tested before angleTable[6], so a level that
                // reaches both gets variant 1.
                int variant;
                switch (spec.kind) {
                    case 2:
                        if (debugMode) {
                            variant = 0;
                        } else if (bonusLevel2 >= angleTable[7]) {
                            variant = 1;
                        } else if (bonusLevel2 >= angleTable[6]) {
                            variant = 2;
                        } else {
                            variant = 3;
                        }

                        spec.setIndex(spec.paddedX + variant);
                        break;
                    case 3:
                        spec.setIndex(spec.paddedX + levelType);
                        break;
                    case 4:
                        variant = 0;
                        if (debugMode) {
                            variant = 1;
                        }

                        spec.setIndex(spec.paddedX + variant);
                        break;
                    default:
                        break;
                }
            }
        }

        // Drawing is a separate pass, so every sprite is advanced before any is drawn. Which call
        // is used depends on the fields: mode >= 0 draws one frame of an animation, offsetX >= 0
        // plays a whole animation, offsetY >= 0 draws a single frame.
        for (int index = 0; index < sequenceCount; ++index) {
            FrameSpec spec = sprites2[index];
            int drawX = spec.originX;
            int drawY = spec.originY;
            if (spec.frame != null) {
                if (spec.mode >= 0) {
                    spec.frame.drawAnimFrame(spec.offsetX, spec.offsetY, drawX, drawY, spec.speed);
                } else if (spec.offsetX >= 0) {
                    spec.frame.drawAnimation(spec.offsetX, drawX, drawY, spec.speed);
                } else if (spec.offsetY >= 0) {
                    spec.frame.drawFrame(spec.offsetY, drawX, drawY, spec.speed);
                }
            }
        }

        // bonusState is cleared each frame. After the lane pass, 1 starts sound, 2 stops it and
        // any other value leaves it as it is.
        bonusState = 0;

        // channelNotes holds two slots per lane for lanes 0 to 4. Slot 2*lane is a start row and
        // slot 2*lane+1 is an end row; -1 means none this frame.
        for (int slot = 0; slot < 10; ++slot) {
            this.channelNotes[slot] = -1;
        }

        for (int lane = 0; lane < 5; ++lane) {
            if (this.board[lane][0] == 2) {
                this.channelNotes[(lane << 1) + 1] = 0;
            }
        }

        // This reads rows 0 to 159 of lanes 0 to 4, so each of those board rows must hold at least
        // 160 cells.
        for (int row = 0; row < 160; ++row) {
            for (int lane = 0; lane < 5; ++lane) {
                this.cellValue = this.board[lane][row];
                if (this.cellValue == 1) {
                    // A start row is recorded only at row 0 or where the cell above is non-zero. A
                    // later match in the same lane overwrites an earlier one.
                    if (row <= 0 || this.board[lane][row - 1] != 0) {
                        this.channelNotes[lane << 1] = row;
                        if (this.channelNotes[(lane << 1) + 1] == -1) {
                            this.channelNotes[(lane << 1) + 1] = 0;
                        }
                    }

                    this.updateLanes(false);
                }

                if (this.cellValue == 3) {
                    this.channelNotes[(lane << 1) + 1] = row;
                    this.updateLanes(false);
                }
            }
        }

        this.updateLanes(true);
        if (bonusState == 1) {
            setSoundPlaying(true);
        } else if (bonusState == 2) {
            setSoundPlaying(false);
        }

        graphics.setClip(0, 0, 240, 320);
        if (subState != 1) {
            // Lane -2..2 maps to column 0..4, with base frames 44 to 48 and lit frames 49 to 53
            // (lane -2 uses 44 and 49). In slot 1 only columns 1 and 3 are drawn, using frames
            // 54/56 and 55/57.
            for (int lane = -2; lane <= 2; ++lane) {
                int baseFrame = lane + 2 + 44;
                int litFrame = lane + 2 + 49;
                if (currentSlot == 1) {
                    int column;
                    if ((column = lane + 2) == 1) {
                        baseFrame = 54;
                        litFrame = 56;
                    } else {
                        if (column != 3) {
                            continue;
                        }
                        baseFrame = 55;
                        litFrame = 57;
                    }
                }

                // A bounce lasts two frames. When bounceDirection equals lane+3, the lane is drawn
                // 5 px left and the sign is flipped. The next frame draws it 5 px right and sets
                // -10, which no lane+3 (1 to 5) can match, so the bounce ends.
                this.bulletSpeed = 120;
                if (this.bounceDirection == lane + 3) {
                    this.bulletSpeed -= 5;
                    this.bounceDirection = -this.bounceDirection;
                } else if (this.bounceDirection == -(lane + 3)) {
                    this.bulletSpeed += 5;
                    this.bounceDirection = -10;
                }

                // While bonusLaneActive is 0, the outer lanes use the page two from the end.
                if (this.bonusLaneActive == 0 && (lane == -2 || lane == 2)) {
                    sprites[5].setPage(sprites[5].pageCount - 2);
                } else {
                    sprites[5].setPage(lane + 2);
                }

                sprites[5].drawFrame(baseFrame, 120, 400, 0);
                // The lit overlay follows the key held for that column, except in subStates 3 and
                // 4.
                if (subState != 4 && subState != 3 && isHeld(colorTables[0][lane + 2])) {
                    sprites[5].drawFrame(litFrame, 120, 400, 0);
                }
            }
        } else if (lastInput == 4) {
            for (int lane = -2; lane <= 2; ++lane) {
                int baseFrame = lane + 2 + 44;
                int litFrame = lane + 2 + 49;
                if (currentSlot == 1) {
                    int column;
                    if ((column = lane + 2) == 1) {
                        baseFrame = 54;
                        litFrame = 56;
                    } else {
                        if (column != 3) {
                            continue;
                        }
                        baseFrame = 55;
                        litFrame = 57;
                    }
                }

                if (this.bonusLaneActive != 0 || lane != -2 && lane != 2) {
                    this.bulletSpeed = 120;
                    sprites[5].setPage(lane + 2);
                    sprites[5].drawFrame(baseFrame, this.bulletSpeed, 400, 0);
                    // Columns up to missileCount are lit, so a missileCount of 2 lights columns 0,
                    // 1 and 2.
                    if (this.missileCount >= lane + 2) {
                        this.bulletSpeed = 120;
                        sprites[5].setPage(lane + 2);
                        sprites[5].drawFrame(litFrame, 120, 400, 0);
                    } else if (this.doneLane == -1) {
                        this.bulletSpeed = 120;
                        sprites[5].setPage(lane + 2);
                        sprites[5].drawFrame(baseFrame, this.bulletSpeed, 400, 0);
                    }
                }
            }
        } else {
            for (int lane = -2; lane <= 2; ++lane) {
                int baseFrame = lane + 2 + 44;
                if (currentSlot == 1) {
                    int column;
                    if ((column = lane + 2) == 1) {
                        baseFrame = 54;
                    } else {
                        if (column != 3) {
                            continue;
                        }
                        baseFrame = 55;
                    }
                }

                if (this.bonusLaneActive != 0 || lane != -2 && lane != 2) {
                    this.bulletSpeed = 120;
                    sprites[5].setPage(lane + 2);
                    sprites[5].drawFrame(baseFrame, this.bulletSpeed, 400, 0);
                }
            }
        }

        for (int row = 0; row < 160; ++row) {
            for (int lane = 0; lane < 5; ++lane) {
                // Cells holding 1 or 100 are drawn as notes. Rows from 137 down are shown only
                // when channelFlags for that lane is 4.
                if ((this.board[lane][row] == 1 || this.board[lane][row] == 100) && (row < 137 || row >= 137 && this.channelFlags[lane] == 4)) {
                    this.computeLane(lane, row);
                    // Rows inside bonusStart..bonusEnd use the last page and frame 58 as an
                    // overlay while flashing is set. This takes priority over the page for 100
                    // cells.
                    if (row <= bonusEnd && row >= bonusStart && flashing) {
                        sprites[5].setPage(sprites[5].pageCount - 1);
                    } else if (this.board[lane][row] == 100) {
                        sprites[5].setPage(2);
                    } else {
                        sprites[5].setPage(lane);
                    }

                    // In debugMode, once animFrame is above 1, the frame id is moved up by 30.
                    if (debugMode && this.animFrame > 1) {
                        this.cmdIndex += 30;
                    }

                    sprites[5].drawFrame(this.cmdIndex, this.bulletSpeed, this.dragStart, 0);
                    if (row <= bonusEnd && row >= bonusStart && flashing) {
                        sprites[5].drawFrame(58, this.bulletSpeed, this.dragStart, 0);
                    }
                }
            }
        }

        for (int lane = -2; lane <= 2; ++lane) {
            if (this.bonusLaneActive == 0 && (lane == -2 || lane == 2)) {
                sprites[5].setPage(sprites[5].pageCount - 2);
            } else {
                sprites[5].setPage(lane + 2);
            }

            // bulletXs holds an (animation, frame) pair per column at 2*column; -1 in the first
            // slot means nothing to draw.
            if (this.bulletXs[lane + 2 << 1] != -1 && subState == 2) {
                int laneOffset;
                if (currentSlot == 0) {
                    laneOffset = laneXOffsets[lane + 2];
                } else {
                    laneOffset = laneYOffsets[lane + 2];
                }

                sprites[5].drawAnimFrame(this.bulletXs[lane + 2 << 1], this.bulletXs[(lane + 2 << 1) + 1], laneOffset + 120, baseY + 3, 0);
            }
        }

        if (this.shakeOffset != -20) {
            graphics.translate(-this.shakeOffset, 0);
        }

        // This runs for five frames after bitShift is reset, drawing frames min(bitShift/2, 2): 0,
        // 0, 1, 1, 2.
        if (bitShift < 5) {
            int half;
            int frame = (half = bitShift >> 1) < 2 ? half : 2;
            sprites[15].drawAnimFrame(0, frame, 120, 64, 0);
            ++bitShift;
        }

        // The elapsed count is 40 - countdown. In debugMode the lanes appear one per tick while it
        // is under 5 (countdown 38 shows lane 2). From 5 on only lane 2 is drawn, and nothing is
        // drawn once countdown reaches 30.
        if (subState != 3 && countdown > 0) {
            int frame = countdown % sprites[5].getFrameCount(2);
            if (debugMode) {
                for (int lane = 0; lane < 5; ++lane) {
                    if ((currentSlot == 1 || this.bonusLaneActive != 0 || lane != 0 && lane != 4) && (currentSlot != 1 || lane != 0 && lane != 2 && lane != 4)
                            && (40 - countdown < 5 || lane == 2) && (40 - countdown == lane || 40 - countdown >= 5) && countdown > 30) {
                        this.computeLane(lane, 137);
                        sprites[5].setPage(lane);
                        sprites[5].drawAnimFrame(2, frame, this.bulletSpeed, baseY, 0);
                    }
                }
            }

            --countdown;
        }

        // vertical bonus gauge on the left edge
        int fillHeight = this.bonusValue * 80 / 6000;
        graphics.setClip(2, 219 - fillHeight, 10, fillHeight);
        fillGradient(graphics, 2, 140, 80, 10, 15758090, 16777215, 10, 1, false);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawRect(2, 140, 10, 80);
        graphics.setColor(0);
        graphics.drawRect(3, 141, 8, 78);
        sprites[1].applyColor(3);

        for (int mark = 0; mark < 3; ++mark) {
            // Dividers at y 161, 180 and 199 split the gauge into quarters.
            graphics.drawLine(3, 142 + (mark + 1) * 19, 11, 142 + (mark + 1) * 19);
        }

        if (subState == 2) {
            // When the gauge fills, the message shows for 30 frames (60 counted down by 2), then
            // an empty string is drawn. Resetting to -1 below lets the next fill show it again.
            if (this.bonusValue == 6000) {
                if (this.countdownSeconds == -1) {
                    this.countdownSeconds = 60;
                }

                String message = "";
                if (this.countdownSeconds > 0) {
                    this.countdownSeconds -= 2;
                    message = getString(0, 700);
                }

                this.drawTextBlock(sprites[1], 0, message, 120, 100, 120, 0, 3);
            } else {
                this.countdownSeconds = -1;
            }

            if (this.armor > 1 || debugMode) {
                drawHighlight(graphics, 5, 140, 10, 80);
                // In debugMode the displayed multiplier is double the stored armor.
                drawText(0, sprites[0], "X" + (debugMode ? this.armor << 1 : this.armor), 10, 232, 3);
            }
        }

        for (int lane = -2; lane <= 2; ++lane) {
            if (hintsVisible && running && (this.bonusLaneActive != 0 || lane != -2 && lane != 2)) {
                int column = lane + 2;
                int laneOffset;
                if (currentSlot == 0) {
                    laneOffset = laneXOffsets[column];
                } else {
                    laneOffset = laneYOffsets[column];
                    if (column != 1 && column != 3) {
                        continue;
                    }
                }

                drawText(2, sprites[1], getString(0, column + 523 + 5), laneOffset + 120, baseY - 3, 3);
            }
        }

        if (currentSlot == 1 && hintsVisible && running) {
            drawText(2, sprites[0], getString(0, 530), 119, 300, 3);
        }

        if (subState != 3 && this.comboTimer > 0) {
            this.computeLane(2, 137);
            // The combo text rises as comboTimer drops by 2 per frame; at 30 it sits at the base
            // height.
            drawText(0, sprites[1], getString(0, this.killStreak), this.bulletSpeed,
                    this.dragStart - (sprites[1].getHeight() + (sprites[1].getLineGap() << 1) - 2) - (30 - this.comboTimer), 3);
            this.comboTimer -= 2;
        }

        sprites[7].drawFrame(0, 0, 0, 0);
        drawText(0, sprites[1], "" + this.score, 105, 15, 20);
        if (bonusLevel2 <= 3 && this.bestLevel > bonusLevel2) {
            graphics.setColor(16711680);
        }

        // The bar starts 76 px into the centred frame 0. Past level 3, the marker moves one
        // barStep per level; up to level 3 it moves a quarter step per level. It is clamped at x
        // 154.
        int barX = (240 - sprites[7].getFrameWidth(0) >> 1) + 76;
        int markerX;
        if (bonusLevel2 > 3) {
            markerX = barX + roundDiv256(this.barStep * (bonusLevel2 - 3));
        } else {
            markerX = barX + roundDiv256(this.barStep * bonusLevel2 / 4);
        }

        if (markerX > 154) {
            markerX = 154;
        }

        int lift = this.animFrame > 1 ? 0 : 1;
        sprites[7].drawFrame(1, markerX - lift, 0, 0);
        if (bonusLevel2 <= 3 && this.bestLevel > bonusLevel2) {
            graphics.setColor(16711680);
            graphics.drawRect(0, 0, 239, 319);
        }

        if (lastInput == 3 && subState != 3) {
            this.drawHints();
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Alternates the shake sign and shrinks its size by one on each positive swing until it ends
     * on the -20 sentinel. Starting at 3, successive calls give -3, 2, -2, 1, -1, then -20.
     */
    private void shakeScreen() {
        if (this.shakeOffset != -20) {
            this.shakeOffset = -this.shakeOffset;
            if (this.shakeOffset > 0) {
                --this.shakeOffset;
            }

            if (this.shakeOffset == 0) {
                this.shakeOffset = -20;
            }
        }

    }

    /**
     * fadeAlpha 1 starts the end-of-round sequence in updateState. With no deadline, the lane bit
     * is added to completedMask and saved before anything else.
     */
    private void startRound() {
        subState = 4;
        lastIndex = -1;
        loadFrames();
        this.roundRepeatCount = keyRepeatCount;
        if (deadline == -1L) {
            completedMask |= 1 << this.activeLane;
            saveGame();
        } else {
            levelType = 8;
        }

        this.bossHp = 0;
        fadeAlpha = 1;
    }

    /**
     * fadeAlpha steps through the result sequence. Step 1 waits 2000 ms or a key release. Step 2
     * stores results once. Step 3 waits for the sprite pass to move it to 4. Step 4 collects
     * achievements, step 5 shows them one at a time, step 6 is the menu and step 7 leaves the
     * round.
     */
    private void updateState() {
        if (subState == 5) {
            this.endRound();
        } else {
            if (fadeAlpha != 1) {
                this.checkTimeout();
                this.updateBeat();
            }

            switch (fadeAlpha) {
                case 1:
                    this.updateGame();
                    this.bossHp += (int) frameDelta;
                    if (this.bossHp > 2000 || wasReleased(16416)) {
                        fadeAlpha = 2;
                    }
                    break;
                case 2:
                    this.clearCellGrid();
                    this.endRound();
                    if (deadline == -1L) {
                        levelType = 7;
                    }

                    if (deadline == -1L) {
                        if (continueAllowed) {
                            // livingCount must be non-zero here, or the division throws
                            // ArithmeticException.
                            int percent = collectCount * 100 / livingCount;
                            if (cellStates2[currentSlot][cursorIndex[currentSlot]] < percent) {
                                cellStates2[currentSlot][cursorIndex[currentSlot]] = percent;
                            }

                            // With n = table length / 6, each slot's entries 0..n-1 hold the best
                            // percent and n..2n-1 the best score. Entries from 2n hold a percent
                            // at chapter*8 + level. Each stored value is replaced only by a higher
                            // one.
                            if (cellStates2[currentSlot][cursorIndex[currentSlot] + getCellTable(currentSlot).length / 6] < this.score) {
                                cellStates2[currentSlot][cursorIndex[currentSlot] + getCellTable(currentSlot).length / 6] = this.score;
                            }

                            if (isSectionFull(currentSlot)) {
                                // The 15-entry altOrder gives 5 groups of three, so
                                // completedCounts stops at 4.
                                if (completedCounts[currentSlot] + 1 < altOrder.length / 3) {
                                    levelUnlocked = true;
                                    completedCounts[currentSlot]++;
                                }

                                chapterIndex2[currentSlot] = completedCounts[currentSlot];
                                comboCount = 0;
                            } else {
                                lastResult = 1;
                            }
                        } else {
                            lastTick = collectCount * 100 / livingCount;
                            if (cellStates2[currentSlot][(getCellTable(currentSlot).length / 6 << 1) + (chapterIndex << 3) + currentLevel] < lastTick) {
                                cellStates2[currentSlot][(getCellTable(currentSlot).length / 6 << 1) + (chapterIndex << 3) + currentLevel] = lastTick;
                            }
                        }
                    }

                    fadeAlpha = 3;
                    break;
                case 3:
                    this.bossHp = 0;
                    break;
                case 4:
                    if (isTrackPlaying() && keyRepeatCount > 0) {
                        stopPlayback();
                    }

                    if (bossPhase == 0) {
                        int mask = 0;
                        if (continueAllowed && deadline == -1L) {
                            // Only the 17 achievement bits not yet set in achievementBits are
                            // checked; a negative result from unlockAchievement adds nothing.
                            for (int bit = 0; bit < 17; ++bit) {
                                if ((achievementBits >> bit & 1) == 0 && unlockAchievement(bit) >= 0) {
                                    mask |= 1 << unlockAchievement(bit);
                                }
                            }
                        } else {
                            mask = 0;
                        }

                        bossPhase = mask;
                    }

                    if (bossPhase > 0 && deadline == -1L) {
                        fadeAlpha = 5;
                    } else {
                        cursorIndex2 = 0;
                        fadeAlpha = 6;
                    }
                    break;
                case 5:
                    if (wasReleased(81952)) {
                        // index of the lowest pending bit
                        int lowestBit = 0;
                        // Finds the lowest pending bit, so 0b1010 gives 1 and leaves 0b1000 for
                        // the next pass through step 4.
                        for (int bit = 0; bit < 17 && (bossPhase >> bit & 1) == 0; ++bit) {
                            ++lowestBit;
                        }

                        bossPhase ^= 1 << lowestBit;
                        fadeAlpha = 4;
                    }
                    break;
                case 6: {
                    int optionCount = 0;
                    // The menu has two options without a deadline when continue is allowed, and
                    // three otherwise. The cursor wraps at both ends.
                    menuOffset = 0;
                    if (deadline == -1L && continueAllowed) {
                        optionCount = 2;
                    } else if (deadline != -1L || !continueAllowed) {
                        optionCount = 3;
                    }

                    if (wasPressed(2304)) {
                        ++cursorIndex2;
                        if (cursorIndex2 >= optionCount) {
                            cursorIndex2 = 0;
                        }
                    } else if (wasPressed(1028)) {
                        --cursorIndex2;
                        if (cursorIndex2 < 0) {
                            cursorIndex2 = optionCount - 1;
                        }
                    }

                    if (wasPressed(81952)) {
                        if (continueAllowed) {
                            if (deadline == -1L) {
                                switch (cursorIndex2) {
                                    case 0:
                                        setScreen(7, -scrollY);
                                        if (!levelUnlocked && !hardMode) {
                                            animState = 5;
                                        } else {
                                            animState = 3;
                                            levelUnlocked = false;
                                        }
                                        break;
                                    case 1:
                                        setScreen(7, -scrollY);
                                        animState = 0;
                                }
                            } else if (deadline != -1L || deadline == -1L && hardMode && canAdvance) {
                                switch (cursorIndex2) {
                                    case 0:
                                        this.startLevel();
                                        break;
                                    case 1:
                                        setScreen(7, -scrollY);
                                        animState = 5;
                                        break;
                                    case 2:
                                        setScreen(7, -scrollY);
                                        animState = 0;
                                }
                            }
                        } else {
                            switch (cursorIndex2) {
                                case 0:
                                    this.startLevel();
                                    break;
                                case 1:
                                    setScreen(7, -scrollY);
                                    animState = 10;
                                    break;
                                case 2:
                                    setScreen(7, -scrollY);
                                    animState = 0;
                            }
                        }

                        saveGame();
                    }
                    break;
                }
                case 7:
                    subState = 5;
            }

        }
    }

    private void endRound() {
        if (isTrackPlaying() || isTrackPlaying()) {
            stopPlayback();
            closePlayer();
        }

        startGame(this.roundRepeatCount);
        // hardMode is set when every entry but the current, still-uncleared one has a non-zero
        // result.
        if (deadline == -1L && continueAllowed && cellStates2[currentSlot][cursorIndex[currentSlot]] == 0) {
            int cleared = 0;

            for (int i = 0; i < getCellTable(currentSlot).length / 6; ++i) {
                if (cellStates2[currentSlot][i] > 0) {
                    ++cleared;
                }
            }

            if (cleared == getCellTable(currentSlot).length / 6 - 1) {
                hardMode = true;
            }
        }

    }
}
