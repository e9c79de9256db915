import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
        implements Runnable {
	/**
	 * One entry per save slot; currentSlot only ever selects index 0 or 1.
	 */
	private static int[] cursorIndex = new int[2];
	private static int[] cellIndexMap = { 5, 6, 4, 1, 3, 2, 13, 14, 12, 9, 0, 11, 7, 10, 21, 8, 22, 19,
			15, 17, 18, 22, 20, 16, 23 };
	/**
	 * Each entry here is the matching cellIndexMap entry plus 24 (5 becomes 29, 0 becomes 24), so
	 * the two tables must be edited together.
	 */
	private static int[] altOrder = { 29, 30, 28, 25, 27, 26, 37, 38, 36, 33, 24, 35, 31, 34, 45, 32, 46,
			43, 39, 41, 42, 46, 44, 40, 47 };
	/**
	 * Section currently viewed per slot. It starts out separate from completedCounts, but can
	 * later be made the same array.
	 */
	private static int[] chapterIndex2 = new int[2];
	private static int[] displaySize;
	private static int[] buttonSizes;
	private static int bonusCount;
	private static int currentStage;
	private static int activePlayer;
	private static int[] marks;
	private static int[][] commandTable;
	private static int[] cellSizes;
	private static int[] bonusTable;
	private static int[] laneXOffsets;
	private static int[] laneYOffsets;
	private static Graphics graphics;
	private static boolean gameOver;
	private static int menuState;
	private static boolean musicEnabled;
	private static int frameCounter;
	static long frameDelta;
	private static boolean continueAllowed;
	private static boolean downPressed;
	private static boolean leftPressed;
	private static boolean isShowingLog;
	private static int scrollY;
	private static byte[][] sampleBuffers;
	private static FrameSpec[] sprites2;
	private BitmapFont overlayLayer;
	private BitmapFont headerLayer;
	private String message;
	private static int lives;
	private static int actionCode;
	private BitmapFont hudLayer;
	private BitmapFont backLayer;
	private static int scrollTop;
	private static int comboCount;
	private static int elapsedMs;
	private static int blinkPhase;
	private static int savedCursor;
	private static int hitCount;
	private static int itemIndex;
	private static int musicVolume;
	private static short[] iconGlyphs;
	private static int bombCount;
	private static int bestStage;
	private int dragStartX;
	private int dragStartY;
	static int currentSlot;
	private static int delayTimer;
	static BitmapFont[] sprites;
	private static boolean hasSaveFile2;
	private int dragStart;
	private int hitCount2;
	private int animStep;
	private static long deadline;
	private int animStep2;
	private int animOffset;
	private static int delayTicks;
	private static int moveAccum;
	private static int flashTimer;
	private static boolean autoAdvance;
	private static int chapterIndex;
	private static int currentLevel;
	private static int lastRowPos;
	private static int defaultMode;
	private static boolean clipping;
	private static int[][] cellStates2;
	private static int[] completedCounts;
	private static boolean hasSaveFile;
	private static int elapsedTime;
	private long accumMs;
	private int loopCount;
	private int loopLimit;
	private static int lastResult;
	private static int bonusCounter;
	private static boolean hardMode;
	private static int endingTimer;
	private static boolean isBonusMode;

	/**
	 * Runs when the selected entry has no target state (-1), or when the row holds no entry pairs.
	 * It branches on the current stage.
	 */
	private void processScreenEvent() {
		switch (currentStage) {
			case 0:
				// Entry values sit at 3 + 2*activePlayer: the label id first, then the target
				// state.
				if (commandTable[currentStage][3 + (activePlayer << 1)] == 13) {
					if (actionCode != 2) {
						if (actionCode == 1) {
							return;
						}
						setMode(2);
					}
				} else if (commandTable[currentStage][3 + (activePlayer << 1)] == 48) {
					startGame();
				}
				// Label 4 resumes into state 2 when delayTimer holds a stored position (>= 0).
				// Otherwise it goes to state 4.
				if (commandTable[currentStage][3 + (activePlayer << 1)] == 4) {
					if (delayTimer >= 0) {
						enterState(2);
					} else {
						enterState(4);
					}
				}
				return;
			case 1:
				enterState(4);
				return;
			case 2:
				if (continueAllowed) {
					chapterIndex2[currentSlot] = completedCounts[currentSlot];
					enterState(3);
				} else {
					enterState(12);
				}
				return;
			case 3:
				if (hardMode) {
					if (Renderer.isExtended()) {
						enterState(16);
					} else {
						enterState(0);
					}
					hardMode = false;
					return;
				}
				enterState(5);
				return;
			case 4:
				System.gc();
				if (continueAllowed) {
					// Put the cursor on the first open cell of the current section
					for (int i = getGridSteps(currentSlot)[completedCounts[currentSlot] * 3];
					     i <= getGridSteps(currentSlot)[completedCounts[currentSlot] * 3 + 1]; i++) {
						if (cellStates2[currentSlot][i] == 0) {
							cursorIndex[currentSlot] = i;
							break;
						}
					}
					// If the search left the cursor below the last section's start, it is placed
					// on that section's end.
					if (cursorIndex[currentSlot] < getGridSteps(currentSlot)[completedCounts[currentSlot] * 3]
							&& completedCounts[currentSlot] == getGridSteps(currentSlot).length / 3 - 1) {
						cursorIndex[currentSlot] = getGridSteps(currentSlot)[completedCounts[currentSlot] * 3
								+ 1];
					}
					if (completedCounts[currentSlot] > chapterIndex2[currentSlot]) {
						chapterIndex2[currentSlot] = completedCounts[currentSlot];
					}
					enterState(2);
				} else {
					lastRowPos = activePlayer;
					comboCount = 0;
					enterState(2);
				}
				return;
			case 5:
				if (lastResult == 7 || lastResult == 2 || lastResult == 3) {
					return;
				}
				bonusCounter = 0;
				bonusCount = -2;
				lastResult = 7;
				return;
			case 6:
			case 9:
				return;
			case 7:
				lastResult = 1;
				enterState(5);
				return;
			case 10:
				currentLevel = activePlayer;
				scrollY = -scrollY;
				menuState = 5;
				return;
			case 11:
				chapterIndex = activePlayer;
				enterState(10);
				return;
			case 12:
				defaultMode = activePlayer;
				enterState(11);
				return;
			case 13:
				// hasSaveFile is forced true for this branch only and restored afterwards, so the
				// caller keeps the value it had.
				boolean savedFlag = hasSaveFile;
				hasSaveFile = true;
				if (activePlayer == 2) {
					if (hasSaveFile && actionCode != 2 && actionCode != 1) {
						setMode(2);
					}
				} else if (activePlayer == 0) {
					// Assigns and tests at once: turning the flag on queues a track, turning it
					// off stops and closes the player.
					if (isBonusMode = !isBonusMode) {
						queueTrack(1, 8);
					} else {
						stopPlayback();
						closePlayer();
					}
				} else if (activePlayer == 1) {
					// Saved both before and after the toggle.
					saveGame();
					hasSaveFile2 = !hasSaveFile2;
					saveGame();
				}
				hasSaveFile = savedFlag;
				break;
			case 16:
				saveGame();
				hardMode = false;
				if (Renderer.isExtended()) {
					startGame();
				} else {
					enterState(0);
				}
				return;
			case 17:
				bestStage = activePlayer;
				enterState(15);
				return;
			case 18:
				startGame();
				return;
		}
	}

	/**
	 * Applies this frame's keys to the screen type in commandTable[currentStage][2]. A changed
	 * selection or scroll position sets isShowingLog so the list is redrawn.
	 */
	private void handleInput() {
		int previousPlayer = activePlayer;
		int previousScroll = scrollTop;
		switch (commandTable[currentStage][2]) {
			case 0:
				if (wasPressed(2304)) {
					activePlayer++;
					// Entry count is (row length - 3) / 2. For example, a row of length 11 holds 4
					// entries and wraps 4 back to 0.
					if (activePlayer >= (commandTable[currentStage].length - 3) >> 1) {
						activePlayer = 0;
					}
					// Keeps the selection at most 9 rows below scrollTop.
					while (activePlayer - scrollTop > 9) {
						scrollTop++;
					}
				}
				if (wasPressed(1028)) {
					activePlayer--;
					if (activePlayer < 0) {
						activePlayer = ((commandTable[currentStage].length - 3) >> 1) - 1;
					}
					while (activePlayer - scrollTop > 9) {
						scrollTop++;
					}
				}
				// Skip separator entries
				if (commandTable[currentStage][3 + (activePlayer << 1)] == -1) {
					// Runs the handler again so the same key moves past the separator. A row needs
					// at least one entry that is not -1.
					handleInput();
				}
				break;
			case 2:
				if (wasPressed(1028) || wasPressed(2304)) {
					activePlayer++;
					// Two-choice screen: the &1 toggles between 0 and 1 in either direction.
					activePlayer &= 1;
					downPressed = true;
				}
				if (activePlayer >= 2 || activePlayer < 0) {
					currentSlot = 0;
				} else {
					currentSlot = activePlayer;
				}
				break;
			case 3:
				if (wasPressed(8256)) {
					activePlayer++;
					if (activePlayer >= (commandTable[currentStage].length - 3) >> 1) {
						activePlayer = 0;
					}
					comboCount = 0;
				}
				if (wasPressed(4112)) {
					activePlayer--;
					if (activePlayer < 0) {
						activePlayer = ((commandTable[currentStage].length - 3) >> 1) - 1;
					}
					comboCount = 0;
				}
				break;
			case 4:
				if (lastResult == 2 || lastResult == 3) {
					bonusCount = 3;
				}
				int value;
				if (lastResult == 3) {
					accumMs += frameDelta;
					if (accumMs >= 50L) {
						loopCount -= 3;
						if (loopCount + loopLimit < 0) {
							loopCount = 240;
						}
					}
				}
				// Result 7 locks all navigation on this screen.
				boolean locked = lastResult == 7;
				if (wasPressed(8256) && !locked) {
					if (lastResult == 2) {
						lastResult = 1;
						delayTimer = activePlayer;
						chapterIndex2[currentSlot] = 0;
						saveGame();
					} else if (lastResult == 3) {
						lastResult = 2;
						activePlayer = delayTimer;
					} else {
						chapterIndex2[currentSlot]++;
						// Without autoAdvance, paging stops at the furthest completed section.
						// With it, paging stops at the last section (getGridSteps length / 3).
						if (!autoAdvance && chapterIndex2[currentSlot] > completedCounts[currentSlot]
								|| autoAdvance && chapterIndex2[currentSlot] >= getGridSteps(currentSlot).length / 3) {
							chapterIndex2[currentSlot]--;
							lastResult = 3;
							resetTitle();
						}
					}
					initSelection();
					downPressed = true;
				} else if (wasPressed(4112) && !locked) {
					if (lastResult == 2) {
						lastResult = 3;
						resetTitle();
						delayTimer = activePlayer;
						saveGame();
					} else if (lastResult == 3) {
						lastResult = 1;
						chapterIndex2[currentSlot] = completedCounts[currentSlot];
					} else {
						chapterIndex2[currentSlot]--;
						if (chapterIndex2[currentSlot] < 0) {
							chapterIndex2[currentSlot] = 0;
							lastResult = 2;
							activePlayer = delayTimer;
						}
					}
					initSelection();
					downPressed = true;
				} else {
					value = getSectionValue(chapterIndex2[currentSlot], currentSlot) + 1;
					if (wasPressed(2304) && !locked) {
						activePlayer++;
						if (lastResult == 2) {
							activePlayer %= (commandTable[4].length - 3) >> 1;
							delayTimer = activePlayer;
							saveGame();
						} else if (lastResult == 3) {
							if (activePlayer >= 17) {
								activePlayer = 0;
								scrollTop = 0;
							} else {
								if (activePlayer >= scrollTop + 3) {
									scrollTop++;
								}
							}
						} else {
							if (activePlayer >= value) {
								activePlayer = 0;
								scrollTop = 0;
							}
							cursorIndex[currentSlot] = getGridSteps(currentSlot)[chapterIndex2[currentSlot] * 3]
									+ activePlayer;
							comboCount = 0;
							if (activePlayer - scrollTop >= 5) {
								scrollTop = activePlayer - 5 + 1;
							}
						}
						resetTitle();
					}
					if (wasPressed(1028) && !locked) {
						activePlayer--;
						if (lastResult == 2) {
							if (activePlayer < 0) {
								activePlayer = (commandTable[4].length - 3) >> 1;
								activePlayer--;
							}
							delayTimer = activePlayer;
							saveGame();
						} else if (lastResult == 3) {
							if (activePlayer < 0) {
								activePlayer = 16;
								scrollTop = 17 - 3;
							} else if (activePlayer < scrollTop) {
								scrollTop--;
								if (scrollTop < 0) {
									scrollTop = 0;
								}
							}
						} else {
							if (activePlayer < 0) {
								activePlayer = value;
								activePlayer--;
								if (activePlayer - scrollTop >= 5) {
									scrollTop = activePlayer - 5 + 1;
								}
							}
							if (activePlayer - scrollTop < 0) {
								scrollTop = activePlayer;
							}
							cursorIndex[currentSlot] = getGridSteps(currentSlot)[chapterIndex2[currentSlot] * 3]
									+ activePlayer;
							comboCount = 0;
						}
						resetTitle();
					}
					switch (lastResult) {
						case 5:
							if (actionCode == 5) {
								lastResult = 1;
								completedCounts[currentSlot]++;
								// From here chapterIndex2 and completedCounts are one array, so a
								// write to either changes both.
								chapterIndex2 = completedCounts;
								cursorIndex[currentSlot] = getGridSteps(currentSlot)[chapterIndex2[currentSlot]
										* 3];
								enterState(7);
								comboCount = 0;
								saveGame();
								downPressed = true;
							}
							break;
						case 6:
							if (bonusCounter == 4) {
								// 1000 is far above any row index, so it differs from every
								// selectable row.
								comboCount = 1_000;
								saveGame();
								lastResult = 1;
							}
							break;
						case 7:
							bonusCount = 20;
							if (bonusCounter == 4) {
								scrollY = -scrollY;
								menuState = 5;
							}
							break;
					}
				}
				if (lastResult == 7) {
					return;
				}
				break;
			case 5:
				switch (dragStartY) {
					case 0:
						elapsedMs += (int) frameDelta;
						if (elapsedMs >= 1_200) {
							dragStartY = 1;
						}
						break;
					case 1:
						// Move the pending amount into the total, one step per frame
						if (dragStartX > 0) {
							elapsedMs = 0;
							for (int mask = 1_000_000; mask > 0; mask /= 10) {
								if (dragStartX / mask >= 1) {
									if (mask != 1) {
										mask >>= 2;
									}
									elapsedTime += mask;
									dragStartX -= mask;
									if (dragStartX == 0) {
										// State 2 marks the transfer as finished.
										dragStartX = 0;
										dragStartY = 2;
									}
									break;
								}
							}
						}
						break;
					case 2:
						break;
				}
				if (wasPressed(8256) || wasPressed(4112)) {
					activePlayer++;
					activePlayer &= 1;
					downPressed = true;
				}
				break;
			case 7:
				if (wasPressed(8256)) {
					activePlayer++;
					if (activePlayer >= 15) {
						activePlayer = 0;
					}
				}
				if (wasPressed(4112)) {
					activePlayer--;
					if (activePlayer < 0) {
						activePlayer = 14;
					}
				}
				break;
			case 9:
				if (wasPressed(2304)) {
					activePlayer++;
					if (activePlayer >= 8) {
						activePlayer = 0;
						scrollTop = 0;
					}
					if (activePlayer - scrollTop >= 5) {
						scrollTop = activePlayer - 4;
					}
					comboCount = 0;
				} else if (wasPressed(1028)) {
					activePlayer--;
					if (activePlayer < 0) {
						activePlayer = 8 - 1;
						scrollTop = 8 - 5;
					}
					if (activePlayer - scrollTop < 0) {
						scrollTop = activePlayer;
					}
					comboCount = 0;
				}
				break;
			case 10:
				if (wasPressed(2304)) {
					activePlayer++;
					if (activePlayer >= 3) {
						activePlayer = 0;
					}
					downPressed = true;
				} else if (wasPressed(1028)) {
					activePlayer--;
					if (activePlayer < 0) {
						activePlayer = 3 - 1;
					}
					downPressed = true;
				}
				break;
			case 11:
				// Forced true while keys are handled so entry 2 stays selectable; the real value
				// is restored at the end of the case.
				boolean savedHasSaveFile = hasSaveFile;
				hasSaveFile = true;
				if (wasPressed(2304)) {
					activePlayer++;
					if (!hasSaveFile && activePlayer == 2) {
						activePlayer++;
					}
					if (activePlayer >= 3) {
						activePlayer = 0;
					}
				} else if (wasPressed(1028)) {
					activePlayer--;
					if (!hasSaveFile && activePlayer == 2) {
						activePlayer--;
					}
					if (activePlayer < 0) {
						if (hasSaveFile) {
							activePlayer = 3 - 1;
						} else {
							activePlayer = 3 - 1;
							activePlayer--;
						}
					}
				}
				hasSaveFile = savedHasSaveFile;
				break;
			case 12:
				if (wasPressed(8256)) {
					activePlayer++;
					if (activePlayer >= 2) {
						activePlayer = 0;
					}
				} else if (wasPressed(4112)) {
					activePlayer--;
					if (activePlayer < 0) {
						activePlayer = 2 - 1;
					}
				}
				defaultMode = activePlayer;
				break;
			case 13:
				if (wasPressed(2304)) {
					downPressed = true;
				} else if (wasPressed(1028)) {
					downPressed = true;
				}
				// Holding 2304 drains 600 per frame, holding 1028 drains 150, and holding neither
				// drains 300.
				if (isHeld(2304)) {
					bombCount -= 600;
				} else if (isHeld(1028)) {
					bombCount -= 150;
				} else {
					bombCount -= 300;
				}
				break;
			case 14:
				moveCursor();
				break;
			case 15:
				if (wasPressed(4112)) {
					itemIndex--;
					if (itemIndex < 0) {
						itemIndex = 0;
					}
					downPressed = true;
				}
				if (wasPressed(8256)) {
					itemIndex++;
					// Clamped to hitCount - 1. With hitCount 0 this gives -1.
					if (itemIndex >= hitCount) {
						itemIndex = hitCount - 1;
					}
					downPressed = true;
				}
				break;
			case 16:
				if (endingTimer == 0) {
					return;
				}
				break;
		}
		if ((wasPressed(65536)
				|| wasReleased(16416))
				&& flashTimer == -1
				&& commandTable[currentStage][2] != 7) {
			if (commandTable[currentStage][2] == 5) {
				// On the counting screen, confirming mid-count moves the whole pending amount into
				// the total at once and ends the count.
				if (dragStartX != 0 && deadline == -1L) {
					if (dragStartY <= 1) {
						elapsedTime += dragStartX;
						dragStartX = 0;
						dragStartY = 2;
						return;
					}
				}
			}
			executeAction();
			// For screen types above 4 (except 9 to 15) a confirm skips the full redraw. Type 11
			// skips it only once leftPressed is set from an earlier frame.
			if (commandTable[currentStage][2] > 4 && commandTable[currentStage][2] != 9
					&& commandTable[currentStage][2] != 11
					&& commandTable[currentStage][2] != 12
					&& commandTable[currentStage][2] != 13
					&& commandTable[currentStage][2] != 14
					&& commandTable[currentStage][2] != 15
					&& commandTable[currentStage][2] != 10
					|| commandTable[currentStage][2] == 11 && leftPressed) {
				downPressed = false;
				if (commandTable[currentStage][2] == 11) {
					isShowingLog = true;
				}
			} else {
				downPressed = true;
				if (commandTable[currentStage][2] == 11) {
					leftPressed = true;
				}
			}
		} else if (wasPressed(32768) && (bonusCount == 2 || bonusCount == 3)) {
			if (commandTable[currentStage][0] != -1) {
				if (commandTable[currentStage][2] == 2 && continueAllowed) {
					queueTrack(0, 5);
					enterState(0);
				} else if (commandTable[currentStage][2] == 15) {
					if (!hardMode) {
						enterState(commandTable[currentStage][0]);
					}
				} else {
					if (commandTable[currentStage][2] == 3) {
						queueTrack(0, 5);
					}
					if (commandTable[currentStage][2] == 4 && (lastResult == 3 || lastResult == 2)) {
						chapterIndex2[currentSlot] = completedCounts[currentSlot];
					}
					if (commandTable[currentStage][2] == 3 && !continueAllowed) {
						// Restores the position remembered when label 7 cleared continueAllowed.
						delayTimer = savedCursor;
					}
					enterState(commandTable[currentStage][0]);
				}
				downPressed = true;
			}
		} else {
			moveAccum += (int) frameDelta;
			if (wasReleased(16416) || wasPressed(65536)
			) {
				// Acts once delayTicks is -3 or more. Otherwise it adds 3 and sets moveAccum to
				// 501.
				if (3 >= 0 - delayTicks) {
					executeAction();
				} else {
					delayTicks += 3;
					moveAccum = 501;
				}
			}
		}
		if (commandTable[currentStage][2] == 11) {
			leftPressed = true;
		} else {
			leftPressed = false;
		}
		if (previousScroll != scrollTop) {
			isShowingLog = true;
		} else if (previousPlayer != activePlayer) {
			isShowingLog = true;
		}
	}

	private void executeAction() {
		// Menu entries start at index 3 as pairs: label id, then target state
		if (commandTable[currentStage].length > 4) {
			if (commandTable[currentStage][3 + (activePlayer << 1)] == 4) {
				continueAllowed = true;
			}
			// On type-3 screens the chosen row is kept in delayTimer, and it is saved only when
			// continuing.
			if (commandTable[currentStage][2] == 3) {
				delayTimer = activePlayer;
				if (continueAllowed) {
					delayTimer = activePlayer;
					saveGame();
				}
			}
			if (commandTable[currentStage][3 + (activePlayer << 1) + 1] != -1) {
				if (currentStage == 0) {
					if (commandTable[currentStage][3 + (activePlayer << 1)] == 7) {
						continueAllowed = false;
						savedCursor = delayTimer;
					}
				}
				enterState(commandTable[currentStage][3 + (activePlayer << 1) + 1]);
			} else {
				processScreenEvent();
			}
		} else {
			processScreenEvent();
		}
	}

	private static void clearScreen() {
		graphics.setColor(0);
		// The whole screen is a fixed 240 by 320.
		graphics.fillRect(0, 0, 240, 320);
	}

	private void drawMenuItem(int x, int y, int index, int colorIndex) {
		graphics.setColor(bonusTable[colorIndex]);
		// cellSizes holds width then height per index, and bonusTable holds the fill colour for
		// each colorIndex.
		graphics.fillRect(x, y + 1, cellSizes[index << 1], cellSizes[(index << 1) + 1]);
		backLayer.selectFrame(colorIndex);
		backLayer.drawFrame(index, x, y, 0);
	}

	private void drawMenuItemWithLabel(int x, int y, int column, int index, int flags) {
		drawMenuItem(0, y, index, 2);
		sprites[3].drawFrame(61, 15, y + backLayer.getFrameHeight(index) / 2, 0);
	}

	private void drawPanel() {
		if (commandTable[currentStage][2] == 15 && !hardMode) {
			Object ignored = null;
			String title = new StringBuffer().append(formatString(347, completedCounts[currentSlot] + 1, true))
					.append(", ")
					.append(getString(0, getGridSteps(currentSlot)[completedCounts[currentSlot] * 3 + 2]))
					.toString();
			// Clips to the 15-pixel title band so drawBackdrop repaints only that strip.
			graphics.setClip(0, 55, backLayer.getFrameWidth(0) - 43, 15);
			drawBackdrop();
			clipping = true;
			drawMenuItem(0, 55, 0, 2);
			// Scrolling title text
			drawBoxedText(1, sprites[0], title,
					197 - frameCounter % (backLayer.getFrameWidth(0) + measureText(title, sprites[0])),
					55 + backLayer.getFrameHeight(0) / 2, 6);
			graphics.setClip(0, 0, 240, 320);
			clipping = false;
		}
		// Everything below is drawn only on a full redraw.
		if (!downPressed) {
			return;
		}
		graphics.setColor(16777215);
		graphics.fillRect(0, 95, cellSizes[14], cellSizes[15]);
		graphics.setColor(14342874);
		// Five lines per page, so page 2 shows lines 10 to 14.
		musicVolume = itemIndex * 5;
		sprites[0].selectFrame(2);
		for (int i = 0; i < 5; i++) {
			graphics.drawLine(0, 95 + 16 * (i + 1), 240, 95 + 16 * (i + 1));
			if (hardMode) {
				sprites[0].drawGlyphs(getString(0, 45), iconGlyphs, 15,
						95 + 16 * (i + 1) - 12 - sprites[0].getFrameHeight(0), musicVolume + i, 1, 0);
			} else {
				sprites[0].drawGlyphs(getString(0, 40 + chapterIndex2[currentSlot]), iconGlyphs, 15,
						95 + 16 * (i + 1) - 12 - sprites[0].getFrameHeight(0), musicVolume + i, 1, 0);
			}
		}
		// The arrows are hidden on the first and last page.
		if (itemIndex != 0) {
			sprites[3].drawFrame(9, 102 - sprites[3].getFrameWidth(9), 187 - sprites[3].getFrameHeight(9) / 2, 0);
		}
		if (itemIndex != hitCount - 1) {
			sprites[3].drawFrame(7, 138, 187 - sprites[3].getFrameHeight(7) / 2, 0);
		}
		sprites[0].drawString(new StringBuffer().append(itemIndex + 1).append("/").append(hitCount).toString(),
				120, 187, 3);
		if (!hardMode) {
			bonusCount = 2;
		}
	}

	private void drawList() {
		sprites[1].advanceFrame(5);
		if (!downPressed && !isShowingLog) {
			return;
		}
		// A partial redraw repaints the backdrop only from scrollTop to the end of the list, using
		// the row pitch of item height + 2*spacing - 2.
		if (isShowingLog && !downPressed) {
			graphics.setClip(0, headerLayer.getFrameHeight(0),
					240,
					(sprites[1].getItemHeight()
							+
							(sprites[1].getSpacing() << 1) - 2)
							* (commandTable[currentStage].length - 3 >> 1)
							- (sprites[1].getItemHeight()
							+
							(sprites[1].getSpacing() << 1) - 2)
							* scrollTop);
			drawBackdrop();
			graphics.setClip(0, 0, 240, 320);
		}
		int rowCount = 0;
		int skipped = 0;
		for (int item = scrollTop;
		     item < commandTable[currentStage].length - 3 >> 1 && rowCount < 9; ++item) {
			// On stage 0, the entry at index 7 (item 2) appears only when Renderer.isExtended() is
			// true. A hidden entry does not use a row.
			if (Renderer.isExtended() || currentStage != 0 || 3 + (item << 1) != 7) {
				// A separator uses one of the 9 row slots but adds no vertical space, because
				// skipped cancels it out in rowY.
				if (commandTable[currentStage][3 + (item << 1)] == -1) {
					++rowCount;
					++skipped;
					continue;
				}
				String label;
				// Label 4 shows string 5 instead when a stored position exists.
				if (commandTable[currentStage][3 + (item << 1)] == 4 && delayTimer >= 0) {
					label = getString(0, 5);
				} else {
					label = getString(0, commandTable[currentStage][3 + (item << 1)]);
				}
				// The row pitch is item height + 2*spacing. The -2 and +2 cancel out.
				int rowY = (rowCount - skipped) * (sprites[1].getItemHeight()
						+
						(sprites[1].getSpacing() << 1) - 2 + 2) + headerLayer.getFrameHeight(0) + 20;
				if (item == activePlayer) {
					drawMenuItem(0, rowY + 1, 0, 2);
					sprites[3].drawFrame(61, 15,
							rowY + 1
									+ backLayer.getFrameHeight(0)
									/ 2, 0);
				} else if (commandTable[currentStage][3 + (item << 1)] == 48) {
					drawMenuItem(0, rowY + 1, 0, 0);
				} else {
					drawMenuItem(0, rowY + 1, 0, 1);
				}
				int textStyle = 1;
				if (item == activePlayer) {
					textStyle = 0;
				} else if (commandTable[currentStage][3 + (item << 1)] == 48) {
					textStyle = 2;
				}
				drawBoxedText(textStyle, sprites[1], label,
						25, rowY + backLayer
								.getFrameHeight(0) / 2,
						6);
				// Scroll arrows when the list is longer than the screen
				if (commandTable[currentStage].length - 3 >> 1 > 9) {
					sprites[3].drawFrame(14 + blinkPhase,
							120,
							hudLayer
									.getFrameHeight(0)
									- sprites[3].getFrameHeight(14), 0);
					sprites[3].drawFrame(16 + blinkPhase,
							120,
							320 - hudLayer.getFrameHeight(1), 0);
				}
				++rowCount;
			}
		}
	}

}
