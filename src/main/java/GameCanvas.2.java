import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas

		implements Runnable {
	private static int[] rowCounts = new int[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
	private static int[] cursorIndex = new int[2];
	private static int[] frameMap = new int[]{5, 6, 4, 1, 3, 2, 13, 14, 12, 9, 0, 11, 7, 10, 21, 8, 22, 19, 15, 17, 18, 22, 20, 16, 23};
	private static int[] shadowFrameMap = new int[]{29, 30, 28, 25, 27, 26, 37, 38, 36, 33, 24, 35, 31, 34, 45, 32, 46, 43, 39, 41, 42, 46, 44, 40, 47};
	private static int[] chapterIndex2 = new int[2];
	private static int[] frameRanges = new int[]{0, 4, 26, 5, 9, 27, 10, 14, 28, 15, 19, 29, 20, 24, 30};
	private static int[] altFrameRanges = new int[]{0, 4, 26, 5, 9, 27, 10, 14, 28, 15, 19, 29, 20, 24, 30};
	private static int[] defaultRecordTimes = new int[]{160712, 183467, 260492, 194158, 214575, 169250, 184642, 226133};
	private static int[][] colorTables;
	private static int[] delayTable;
	private static int[] levelTimes;
	private static int[] displaySize;
	private static int[] buttonSizes;
	private static int bonusCount;
	private static int currentStage;
	private static int activePlayer;
	private static int[] actionTable2;
	private static int[][] commandTable;
	private static int[] bonusTable;
	private static int[][] actionTable;
	private static int[] laneXOffsets;
	private static int[] laneYOffsets;
	private static Graphics graphics;
	private static boolean gameOver;
	private static int menuState;
	private static boolean musicEnabled;
	private static boolean running;
	private static int frameCounter;
	private int lastTrack = -1;
	private static long lastTick2;
	static long frameDelta;
	private static boolean continueAllowed;
	private static boolean downPressed;
	private static boolean isShowingLog;
	private static boolean creditsVisible;
	private static int creditsTimer;
	private static int scrollY;
	private static byte[][] sampleBuffers;
	private static FrameSpec[] sprites2;
	private BitmapFont bannerSprite;
	private BitmapFont backgroundLayer;
	private int animTick;
	private static boolean pendingReset;
	private Image logoImage;
	private int frameCounter2;
	private String statusText;
	private String pendingMessage;
	private static int lives;
	private static int actionCode;
	private static int ammo;
	private int bobOffset;
	private static int difficulty2;
	private static boolean introShown;
	private int animState;
	private byte[] saveData;
	private BitmapFont[] actors;
	private BitmapFont hudLayer;
	private BitmapFont backLayer;
	private BitmapFont barSprite;
	private Image logoImage2;
	private BitmapFont bossLayer;
	private static int comboCount;
	private static int elapsedMs;
	private static int blinkPhase;
	private static int autoAdvance2;
	private static int musicVolume;
	private static int comboCount2;
	private static int bombCount;
	private static int[] laneOffsets;
	static int currentSlot;
	private static int levelProgress;
	private static int delayTimer;
	private static BitmapFont currentScene;
	static BitmapFont[] sprites;
	private int layoutX;
	private int layoutY;
	private int layoutWidth;
	private int layoutHeight;
	private int layoutMode;
	private static boolean gameStarted;
	private int layoutIndex;
	static int subState;
	private int countdownTimer;
	private int countdownFrame;
	private int countdownStep;
	private static int achievementBits;
	private static Image backgroundImage;
	private static Graphics backBuffer;
	static int lastInput;
	private int bottomMargin;
	private int activeLane;
	private static int[][] itemLists;
	private static boolean hasSaveFile2;
	private int bulletSpeed;
	private int dragStart;
	private int cmdIndex;
	private int elapsedSteps;
	private static long gameClock;
	static boolean debugMode;
	private int cellValue;
	private int animStep2;
	private int animOffset;
	private static int collectCount;
	private static int livingCount;
	private int bonusLevel;
	static int bonusLevel2;
	private int bonusValue;
	private int bonusTimer;
	private static long highTimer;
	private static boolean bonusUnlocked;
	private static boolean bonusAvailable;
	private int bulletDelay;
	private boolean isDirty = false;
	private static int bestTime;
	private static int bossTimer;
	private static int delayTicks2;
	private byte[] saveBytes;
	private boolean blinking;
	private static boolean autoAdvance;
	private int cursorDir;
	private int cursorSpeed = 1;
	private static int currentLevel;
	private static int[][] cellStates2;
	private static int[] completedCounts;
	private static BitmapFont[] effects;
	private static int menuScreen;
	private static int elapsedTime;
	private static boolean firstRun;
	private static byte[][] levelData;
	private static int heldKeys;
	private static int lastPointerY;
	private static int dragX;
	private static int dragY;
	private static int dragDistance;
	private int loopCount;
	private static int lastResult;
	private static int bonusCounter;
	private static boolean hardMode;
	private static int endingTimer;
	private static boolean isBonusMode;
	private static int keyRepeatCount;
	private static ByteArrayInputStream[] soundStreams;
	private static int pauseFlag;

	public final void paint(Graphics g) {
		frameCounter++;
		// Latch the key state of this frame: newly pressed and newly released bits
		int previousKeys = heldKeys;
		heldKeys = (heldKeys &= ~dragDistance) | dragY;
		dragDistance &= dragY;
		dragY = 0;
		lastPointerY = heldKeys & ~previousKeys;
		dragX = previousKeys & ~heldKeys;
		graphics = g;
		BitmapFont.setGraphics(g);

		frame: {
			try {
				if (this.cursorSpeed != 0) {
					if (wasPressed(1)) {
						appendDigit(0);
					}

					if (wasPressed(2)) {
						appendDigit(1);
					}

					if (wasPressed(4) || wasPressed(1024)) {
						appendDigit(2);
					}

					if (wasPressed(8)) {
						appendDigit(3);
					}

					if (wasPressed(16) || wasPressed(4096)) {
						appendDigit(4);
					}

					if (wasPressed(32)) {
						appendDigit(5);
					}

					if (wasPressed(64) || wasPressed(8192)) {
						appendDigit(6);
					}

					if (wasPressed(128)) {
						appendDigit(7);
					}

					if (wasPressed(256) || wasPressed(2048)) {
						appendDigit(8);
					}

					if (wasPressed(512)) {
						appendDigit(9);
					}

					// A confirmed numeric code triggers one of the hidden actions
					if (wasPressed(262144)) {
						switch (this.cursorDir) {
							case 77777:
								this.blinking = false;
								this.cursorDir = 0;
								break;
							case 77997:
								if (menuState == 8 && subState == 2) {
									if (continueAllowed) {
										gameClock = getCellTable(currentSlot)[cursorIndex[currentSlot] * 6 + 2];
									} else {
										gameClock = defaultRecordTimes[currentLevel];
									}

									collectCount = livingCount;
								}

								this.cursorDir = 0;
								break;
							case 79797:
								autoAdvance = true;

								for (int slot = 0; slot < 2; ++slot) {
									for (int cell = 0; cell < getCellTable(slot).length / 6 - 1; ++cell) {
										cellStates2[slot][cell] = 1;
									}
								}

								this.cursorDir = 0;
								break;
							case 99779:
								if (menuState == 8 && subState == 2) {
									bonusLevel2 = -1;
									updateMeter(false);
								}

								this.cursorDir = 0;
								break;
							case 99999:
								this.blinking = true;
								this.cursorDir = 0;
								break;
							default:
								break;
						}
					}
				}

				this.isDirty = false;
				switch (menuState) {
					case -1:
						stopPlayback();
						shutdownAudio();
						break;
					case 0: {
						if (frameCounter <= 1) {
							loadResource("/d5", 8L);
							byte[] logoData = takeTrackData(3);
							this.logoImage = Image.createImage(logoData, 0, logoData.length);
							clearResource();
							this.frameCounter2 = -1;
							graphics.setColor(0);
							drawSplash();
							break;
						}

						BitmapFont.allocateCaches(3);

						for (int i = 0; i < 3; ++i) {
							BitmapFont.setCacheSize(i, buttonSizes[i]);
						}

						menuState = 11;
						if (sprites[0] == null) {
							sprites[0] = new BitmapFont();
							loadResource("/d0", 3L);
							this.saveBytes = takeTrackData(0);
							sprites[0].load(takeTrackData(1), 0);
							clearResource();
							BitmapFont.setSharedData(this.saveBytes);
							sprites[0].buildFrame(0, 0, -1, -1);
							sprites[0].setPalette(3);
							BitmapFont.charSpacing = 120;
						}

						loadResource("/d1", -1L);
						this.barSprite = new BitmapFont();
						this.barSprite.load(takeTrackData(11), 0);
						this.barSprite.buildFrame(0, 0, -1, -1);
						sprites[3] = new BitmapFont();
						sprites[3].load(takeTrackData(1), 0);
						this.animState = -1;
						clearResource();
						sprites[3].buildFrame(0, 0, -1, -1);
						loadResource("/d5", -1L);
						ByteArrayInputStream stream = new ByteArrayInputStream(takeTrackData(8));
						this.logoImage2 = null;

						try {
							this.logoImage2 = Image.createImage(stream);
						} catch (IOException e) {
						}

						this.hudLayer = new BitmapFont();
						this.hudLayer.load(takeTrackData(4), 0);
						this.bossLayer = new BitmapFont();
						this.bossLayer.load(takeTrackData(14), 0);
						this.hudLayer.buildFrames(0);
						this.bossLayer.buildFrame(0, 0, -1, -1);
						this.bossLayer.releaseSource();
						this.backLayer = new BitmapFont();
						this.backLayer.load(takeTrackData(6), 0);

						for (int i = 0; i < this.backLayer.frameCount; ++i) {
							this.backLayer.buildFrame(i, 0, -1, -1);
						}

						this.backLayer.releaseSource();
						clearResource();
						break;
					}
					case 1:
						resetGameData();
						resetInput();
						loadGame();
						menuState = 12;
						this.logoImage = null;
						shutdownAudio();
						keyRepeatCount = 0;
						soundStreams = new ByteArrayInputStream[9];
						loadResource("/str", -1L);
						buildStringTable(0, takeTrackData(0), takeTrackData(1));
						clearResource();
						break;
					case 5: {
						bonusCount = -1;
						if (scrollY < 0) {
							releaseAssets();
							System.gc();
							stopPlayback();
							clearScreenData();
							switch (currentStage) {
								case 0:
									if (commandTable[currentStage][3 + (activePlayer << 1)] == 48) {
										firstRun = false;
										saveGame();
										System.gc();
										Renderer.init(GloftGRT2.instance, this, 240, 320);
										Renderer.setTitle(getString(0, 0), 0);
										bonusCount = 20;
										menuState = 13;
									}
									break;
								case 5:
								case 6:
								case 10:
									if (currentStage == 10) {
										continueAllowed = false;
									} else if (currentStage == 5) {
										continueAllowed = true;
									}

									setScreen(7, 0);
									break;
								default:
									break;
							}
							break frame;
						}

						drawScreen();
						scrollY = runLoadStep(scrollY);
						if (scrollY >= 35) {
							if (Renderer.isReady()) {
								loadResource("/d5", -1L);
								ByteArrayInputStream stream = new ByteArrayInputStream(takeTrackData(8));
								this.logoImage2 = null;

								try {
									this.logoImage2 = Image.createImage(stream);
								} catch (IOException e) {
								}

								clearResource();
							}

							if (!introShown) {
								menuState = 10;
								introShown = true;
								bonusCount = 20;
								break;
							}

							menuState = 6;
							bonusCount = -1;
							downPressed = true;
						}
						break;
					}
					case 6:
						if (menuState == 6) {
							switch (currentStage) {
								case 0:
									bonusCount = 0;
									break;
								case 3:
									if (hardMode) {
										bonusCount = 0;
									}
									break;
								case 8:
								case 14:
								case 15:
									bonusCount = 3;
									break;
								case 13:
									if (actionCode != 2 && actionCode != 1) {
										bonusCount = 2;
									} else {
										bonusCount = 0;
									}
									break;
								case 16:
									bonusCount = 0;
									break;
								default:
									bonusCount = 2;
									break;
							}

							if (musicEnabled) {
								queueTrack(0, this.lastTrack);
							}

							autoAdvance2 += (int) frameDelta;
							if (commandTable[currentStage][2] == 4 && lastResult == 4) {
								if (autoAdvance2 >= 250) {
									blinkPhase = blinkPhase + 1 & 1;
									autoAdvance2 = 0;
								}
							} else if (autoAdvance2 >= 500) {
								blinkPhase = blinkPhase + 1 & 1;
								autoAdvance2 = 0;
								if (commandTable[currentStage][2] == 4 && lastResult == 7) {
									++bonusCounter;
								}
							}

							if ((currentStage == 5 || currentStage == 10 || currentStage == 12) && comboCount > -1) {
								comboCount += (int) frameDelta;
								if (comboCount >= 1000) {
									comboCount = -1;
								}
							}

							if (downPressed) {
								clearScreen();
								sprites[4].setEffect(0);
								sprites[4].drawFrame(0, 120, 160, 0);
								if (currentStage != 0 && currentStage != 16) {
									if (currentStage == 5) {
										drawBar(0, 54 - this.backLayer.glyphHeight(6) + 1, 6, 1);
									}

									drawBar(0, 22, 0, 0);
									if (currentStage != 5) {
										drawBoxedText(2, sprites[0], getString(0, commandTable[currentStage][1]), 4, 22 + this.backLayer.glyphHeight(0) / 2, 6);
									}

									if (currentStage == 3) {
										drawBar(0, 55, 0, 2);
										String progressLine;
										if (hardMode) {
											progressLine = getString(0, 38);
										} else {
											progressLine = formatString(347, completedCounts[currentSlot] + 1, true) + ", " + getString(0, getGridSteps(currentSlot)[completedCounts[currentSlot] * 3 + 2]);
										}

										if (commandTable[currentStage][2] != 15 || hardMode) {
											drawBoxedText(1, sprites[0], progressLine, 30, 55 + this.backLayer.glyphHeight(0) / 2, 3);
										}
									}
								}

								if (currentStage == 0) {
									this.backgroundLayer.drawFrame(0, 120, 35, 0);
								} else {
									this.hudLayer.drawFrame(0, 120, -20, 0);
								}

								if (currentStage != 16 && commandTable[currentStage][2] == 7) {
									drawBoxedText(1, sprites[1], formatThousands(elapsedTime), 215, 310, 40);
								}
							}

							switch (commandTable[currentStage][2]) {
								case 0:
									drawListMenu();
									break;
								case 2:
									drawTextMenu();
									break;
								case 3:
									if (downPressed || isShowingLog) {
										if (isShowingLog && !downPressed) {
											graphics.setClip(0, this.hudLayer.glyphHeight(0), 240, 320 - this.hudLayer.glyphHeight(0));
											redrawBackground();
											this.hudLayer.drawFrame(0, 120, 0, 0);
											graphics.setClip(0, 0, 240, 320);
										}

										if (comboCount != -1) {
											comboCount += (int) frameDelta;
											if (comboCount >= 1000) {
												comboCount = -1;
											}
										}

										if (activePlayer < this.actors.length) {
											drawBar(0, 85, 0, 2);
											sprites[3].drawFrame(45, 14, 85 + (this.backLayer.glyphHeight(0) - sprites[3].glyphHeight(45)) / 2, 0);
											sprites[3].drawFrame(44, 226, 85 + (this.backLayer.glyphHeight(0) - sprites[3].glyphHeight(44)) / 2, 0);
											this.actors[activePlayer].drawFrame(laneOffsets[currentSlot], 120, 230, 0);
											drawBoxedText(0, sprites[1], getString(0, commandTable[currentStage][3 + (activePlayer << 1)]), 120, 85 + this.backLayer.glyphHeight(0) / 2, 3);
										}
									}
									break;
								case 4:
									if (lastResult == 2) {
										if (!downPressed && !isShowingLog) {
											break;
										}

										if (isShowingLog && !downPressed) {
											graphics.setClip(0, this.hudLayer.glyphHeight(0), 240, 320 - this.hudLayer.glyphHeight(0));
											redrawBackground();
											this.hudLayer.drawFrame(0, 120, 0, 0);
											graphics.setClip(0, 0, 240, 320);
										}

										drawBoxedText(2, sprites[0], getString(0, 220), 15, 22 + this.backLayer.glyphHeight(0) / 2, 6);
										drawBoxedText(0, sprites[0], getString(0, 19), 70, 45 + sprites[3].glyphHeight(7) / 2, 3);
										drawSelectionDetails();
										if (activePlayer < this.actors.length) {
											drawBar(0, 85, 0, 2);
											sprites[3].drawFrame(62, 14, 85 + (this.backLayer.glyphHeight(0) >> 1), 0);
											sprites[3].drawFrame(62, 226, 85 + (this.backLayer.glyphHeight(0) >> 1), 0);
											this.actors[activePlayer].drawFrame(0, 120, 230, 0);
											drawBoxedText(0, sprites[1], getString(0, commandTable[4][3 + (activePlayer << 1)]), 120, 85 + this.backLayer.glyphHeight(0) / 2, 3);
										}

										sprites[3].drawFrame(7, 140, 45, 0);
										sprites[3].drawFrame(9, 0, 45, 0);
									} else if (lastResult == 3) {
										drawRecordDetails();
										if (activePlayer >= 0) {
											drawBar(0, 303, 6, 0);
											drawText(0, getString(0, activePlayer + 310), this.loopCount, 312, 6);
										}
									} else {
										drawRecordList();
									}
									break;
								case 6: {
									String text = getString(0, getGridSteps(currentSlot)[chapterIndex2[currentSlot] * 3 + 2]);
									// A leading \u0001 marker is not part of the displayed text
									if (text.startsWith("\u0001")) {
										text = text.substring(1);
									}

									short[] lines = sprites[1].wrapText(text, 240);
									sprites[1].setEffect(0);
									sprites[1].drawWrapped(text, lines, 120, 160, 0, 3, 17);
									break;
								}
								case 7:
									if (downPressed || isShowingLog) {
										if (isShowingLog && !downPressed) {
											graphics.setClip(0, this.hudLayer.glyphHeight(0), 240, 320 - this.hudLayer.glyphHeight(1) - this.hudLayer.glyphHeight(0));
											redrawBackground();
											graphics.setClip(0, 0, 240, 320);
										}

										int descriptionId;
										if ((menuScreen & 1 << activePlayer) != 0) {
											descriptionId = 595 + activePlayer;
											drawText(0, getString(0, 577 + activePlayer), 120, this.hudLayer.glyphHeight(0), 17);
										} else {
											descriptionId = 342;
											drawText(0, getString(0, 343), 120, this.hudLayer.glyphHeight(0), 17);
										}

										effects[activePlayer].drawFrame(0, 120, 160, 0);
										drawWrappedText(0, getString(0, descriptionId), 120, 320 - this.hudLayer.glyphHeight(0), 236, 0, 17);
										drawText(0, "" + (activePlayer + 1) + "/" + 15, 120, 320 - (sprites[0].lineHeight() + sprites[0].lineSpacing()) - this.hudLayer.glyphHeight(1), 17);
									}
									break;
								case 8: {
									drawText(0, getString(0, 105), 120, this.hudLayer.glyphHeight(0), 17);
									int effectIndex = getCellTable(currentSlot)[cursorIndex[currentSlot] * 6 + 4];
									effects[effectIndex].drawFrame(0, 60, this.hudLayer.glyphHeight(0) + (this.actors[delayTimer].glyphHeight(0) >> 1) + (effects[getCellTable(currentSlot)[cursorIndex[currentSlot] * 6 + 4]].glyphHeight(0) >> 1), 0);
									break;
								}
								case 9:
									drawLevelSelect();
									break;
								case 10:
									drawTrackSelect();
									break;
								case 11: {
									int top = 160 - 3 * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2) >> 1;
									if (downPressed || isShowingLog) {
										if (isShowingLog && !downPressed) {
											graphics.setClip(0, this.hudLayer.glyphHeight(0) + top, 240, 3 * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2));
											redrawBackground();
											graphics.setClip(0, 0, 240, 320);
										}

										String line;
										if (isBonusMode) {
											line = getString(0, 276) + ": " + getString(0, 281);
										} else {
											line = getString(0, 276) + ": " + getString(0, 282);
										}

										if (activePlayer == 0) {
											drawBoxedText(1, sprites[1], line, 120, 0 * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2) + this.hudLayer.glyphHeight(0) + top, 17);
											drawSelectionMarks(line, 0 * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2) + this.hudLayer.glyphHeight(0) + top);
										} else {
											drawBoxedText(0, sprites[1], line, 120, 0 * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2) + this.hudLayer.glyphHeight(0) + top, 17);
										}

										if (hasSaveFile2) {
											line = getString(0, 277) + ": " + getString(0, 281);
										} else {
											line = getString(0, 277) + ": " + getString(0, 282);
										}

										if (activePlayer == 1) {
											drawBoxedText(1, sprites[1], line, 120, 1 * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2) + this.hudLayer.glyphHeight(0) + top, 17);
											drawSelectionMarks(line, 1 * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2) + (320 - 3 * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2) >> 1));
										} else {
											drawBoxedText(0, sprites[1], line, 120, 1 * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2) + this.hudLayer.glyphHeight(0) + top, 17);
										}

										line = getString(0, 279);
										if (activePlayer == 2) {
											drawBoxedText(1, sprites[1], line, 120, 2 * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2) + this.hudLayer.glyphHeight(0) + top, 17);
											drawSelectionMarks(line, 2 * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2) + this.hudLayer.glyphHeight(0) + top);
										} else {
											drawBoxedText(0, sprites[1], line, 120, 2 * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2) + this.hudLayer.glyphHeight(0) + top, 17);
										}
									}
									break;
								}
								case 12:
									drawBar(0, 88, 0, 1);
									sprites[3].drawFrame(45, 14, 88 + (this.backLayer.glyphHeight(0) - sprites[3].glyphHeight(45)) / 2, 0);
									sprites[3].drawFrame(44, 226, 88 + (this.backLayer.glyphHeight(0) - sprites[3].glyphHeight(44)) / 2, 0);
									drawBoxedText(0, sprites[0], getString(0, commandTable[currentStage][3 + (activePlayer << 1)]), 120, 88 + this.backLayer.glyphHeight(0) / 2, 3);
									this.bossLayer.drawFrame(activePlayer, 120, 122, 0);
									drawBar(0, 248, 0, 1);
									drawBoxedText(1, sprites[0], getString(0, commandTable[currentStage][3 + (activePlayer << 1)] + 7), 120, 248 + this.backLayer.glyphHeight(0) / 2, 3);
									break;
								case 13:
									drawHelpPage();
									break;
								case 14:
									drawInfoText();
									break;
								case 15:
									drawCreditsPage();
									break;
								case 16:
									graphics.setColor(0);
									graphics.fillRect(0, 0, 240, 320);
									this.hudLayer.drawFrame(0, 120, -20, 0);
									sprites[1].setPalette(8);
									drawBoxedText(0, sprites[1], getString(0, 493), 120, 160, 3);
									endingTimer = 1;
									break;
								case 17:
									actionCode = 5;
									delayTicks2 = 56;
									drawMessageBox(47);
									if (blinkPhase == 0) {
										drawText(0, getString(0, 133), 120, 240, 3);
									}
									break;
								default:
									break;
							}

							drawMenuOverlay();
							downPressed = false;
							isShowingLog = false;
							if (actionCode != 2 && actionCode != 1) {
								handleMenuInput();
							} else {
								drawConfirmDialog();
								if (commandTable[currentStage][2] == 0) {
									if (actionCode == 3) {
										exitGame();
									} else {
										showPrompt(13);
									}
								} else if (commandTable[currentStage][2] == 11) {
									if (actionCode == 2) {
										showPrompt(168);
									} else if (actionCode == 1) {
										showPrompt(170);
										activePlayer = 0;
									}

									if (actionCode == 3) {
										applyOptions();
										setMode(1);
									}
								} else if (commandTable[currentStage][2] == 4) {
									showPrompt(348);
								}
							}
						}
						break;
					case 7:
						if (scrollY < 0) {
							sprites[1] = null;
							sprites[5] = null;
							sprites[7] = null;
							sprites[6] = null;
							currentScene = null;
							backgroundImage = null;
							backBuffer = null;
							sprites[1] = null;
							sprites[2] = null;
							releaseRaceData();
							releaseTrackData();
							if (isTrackPlaying()) {
								stopPlayback();
								closePlayer();
							}

							stopPlayback();
							gameStarted = false;
							this.pendingMessage = null;
							clearScreenData();
							setScreen(5, 0);
							break frame;
						}

						drawScreen();
						scrollY = loadResources(scrollY);
						break;
					case 8:
						if (menuState == 8) {
							if (bonusCount == -1) {
								bonusCount = 4;
							}

							if (gameOver || musicEnabled) {
								System.gc();
								drawGame();
								if (subState != 3) {
									openPauseMenu();
								}
							}

							if (wasPressed(65536)) {
								openPauseMenu();
							}

							autoAdvance2 += (int) frameDelta;
							if (autoAdvance2 >= 500) {
								blinkPhase = blinkPhase + 1 & 1;
								autoAdvance2 = 0;
							}

							switch (subState) {
								case 1:
									switch (lastInput) {
										case 1: {
											bonusCount = 21;
											if (wasPressed(4112)) {
												--this.bottomMargin;
												if (this.bottomMargin < 0) {
													this.bottomMargin = 0;
												}
											}

											if (wasPressed(8256)) {
												++this.bottomMargin;
												if (this.bottomMargin >= itemLists[this.activeLane].length) {
													this.bottomMargin = itemLists[this.activeLane].length - 1;
												}
											}

											if (wasPressed(16416)) {
												if (this.bottomMargin < itemLists[this.activeLane].length - 1) {
													++this.bottomMargin;
												} else if (this.bottomMargin == itemLists[this.activeLane].length - 1) {
													lastInput = 2;
												}
											}

											drawGame();
											drawBar(0, 30, 16, 1);
											drawBoxedText(0, sprites[1], getString(0, 544), 120, 37, 3);
											drawBar(0, 45, 15, 2);
											drawWrappedText(0, getString(0, itemLists[this.activeLane][this.bottomMargin]), 120, 45 + this.backLayer.glyphHeight(15) / 2, 236, 0, 3);
											int rowY = 45 + this.backLayer.glyphHeight(15);
											drawBoxedText(0, sprites[0], "" + (this.bottomMargin + 1) + "/" + itemLists[this.activeLane].length, 120, rowY + 7, 3);
											if (this.bottomMargin > 0) {
												sprites[3].drawFrame(9, 100 - sprites[3].glyphWidth(9), rowY + 7 - sprites[3].glyphHeight(9) / 2, 0);
											}

											if (this.bottomMargin < itemLists[this.activeLane].length - 1) {
												sprites[3].drawFrame(7, 140, rowY + 7 - sprites[3].glyphHeight(7) / 2, 0);
											}

											rowY += 14;
											drawText(0, getString(0, 720), 120, rowY + 7, 3);
											drawTipFooter();
											if (wasPressed(32768)) {
												lastInput = 2;
												bonusCount = 4;
											}
											break;
										}
										case 2:
											this.countdownFrame = 0;
											this.countdownStep = 1;
											this.countdownTimer = 0;
											lastInput = 3;
											bonusCount = 4;
											sprites[1].setPalette(0);
											drawGame();
											break;
										case 3:
											drawGame();
											break;
										case 4: {
											this.countdownTimer += (int) frameDelta;
											if (this.countdownFrame != -1 && this.countdownTimer >= 100) {
												this.countdownFrame += this.countdownStep;
												if (this.countdownFrame == 5) {
													this.countdownStep = -1;
												}

												this.countdownTimer = 0;
											}

											updateTimer();
											updateWorld();
											drawGame();
											if (-gameClock > 1666L) {
												sprites[1].drawString(getString(0, 710), 120, 64, 3);
												int lineY = 64 + ((sprites[1].lineHeight() + sprites[1].lineSpacing()) << 1);
												sprites[1].drawString(getString(0, 709), 120, lineY, 3);
												lineY += (sprites[1].lineHeight() + sprites[1].lineSpacing()) << 1;
												sprites[1].drawString(getString(0, 708), 120, lineY, 3);
											} else if (-gameClock > 1250L) {
												sprites[1].drawString(getString(0, 711), 120, 106, 3);
											}
											break;
										}
										default:
											break;
									}
									break;
								case 2:
									updateWorld();
									updateTimer();
									updateRace();
									if (debugMode) {
										this.bonusTimer -= (int) frameDelta;
										this.bonusValue = roundDiv256((6000 << 8) / 10000 * this.bonusTimer);
										if (this.bonusTimer <= 0) {
											this.bonusLevel = 1;
											debugMode = false;
											this.bonusValue = 0;
										}
									}

									updateEffects();
									drawGame();
									if (bonusLevel2 >= 36 && !bonusUnlocked) {
										highTimer = highTimer + frameDelta;
										if (highTimer >= 120000L) {
											bonusUnlocked = true;
										}
									} else if (bonusLevel2 <= 8 && !bonusAvailable) {
										highTimer = highTimer + frameDelta;
										if (highTimer >= 60000L) {
											bonusAvailable = true;
										}
									} else {
										highTimer = 0L;
									}

									bonusCount = 4;
									break;
								case 3:
									switch (bestTime) {
										case 1:
											drawPauseBackground();
											drawInfoText();
											scrollInfoText();
											if (wasPressed(32768)) {
												System.gc();
												bonusCount = 0;
												drawGame();
												drawPauseBackground();
												bestTime = 0;
											}
											break;
										case 2:
											drawConfirmDialog();
											drawGame();
											if (actionCode == 2) {
												showPrompt(517);
											} else if (actionCode == 3) {
												saveGame();
												setScreen(7, -scrollY);
												this.animState = 0;
											} else if (actionCode == 4) {
												bestTime = 0;
												drawGame();
												drawPauseMenu();
											}
											break;
										case 3:
											drawConfirmDialog();
											drawGame();
											if (actionCode == 2) {
												showPrompt(519);
											} else if (actionCode == 3) {
												exitGame();
											} else if (actionCode == 4) {
												bestTime = 0;
												drawGame();
												drawPauseMenu();
											}
											break;
										case 4:
											drawConfirmDialog();
											drawGame();
											if (actionCode == 2) {
												showPrompt(515);
											} else if (actionCode == 3) {
												restartRace();
											} else if (actionCode == 4) {
												bestTime = 0;
												drawGame();
												drawPauseMenu();
											}
											break;
										case 5: {
											if (wasPressed(32768)) {
												bonusCount = 0;
												bestTime = 0;
											} else if (wasPressed(65536) || wasReleased(16416)) {
												if (activePlayer == 0) {
													isBonusMode = !isBonusMode;
													if (isBonusMode) {
														queueTrack(1, 8);
													} else {
														stopPlayback();
													}
												} else if (activePlayer == 1) {
													saveGame();
													hasSaveFile2 = !hasSaveFile2;
													saveGame();
												}
											}

											// The third row is not selectable, so the cursor skips it
											if (wasPressed(2304)) {
												++activePlayer;
												if (activePlayer == 2) {
													++activePlayer;
												}

												if (activePlayer >= 3) {
													activePlayer = 0;
												}
											} else if (wasPressed(1028)) {
												--activePlayer;
												if (activePlayer == 2) {
													--activePlayer;
												}

												if (activePlayer < 0) {
													activePlayer = 1;
												}
											}

											drawPauseBackground();
											int rowY = 80 + this.backLayer.glyphHeight(0) + 10;
											int highlight;
											if (activePlayer == 0) {
												highlight = 1;
												drawBar(0, rowY, 0, 2);
												sprites[3].drawFrame(61, 20, rowY + this.backLayer.glyphHeight(0) / 2, 0);
											} else {
												highlight = 0;
											}

											String line;
											if (isBonusMode) {
												line = getString(0, 511) + " " + getString(0, 507);
											} else {
												line = getString(0, 511) + " " + getString(0, 508);
											}

											drawBoxedText(highlight, sprites[1], line, 30, rowY + this.backLayer.glyphHeight(0) / 2, 6);
											rowY += this.backLayer.glyphHeight(0);
											if (activePlayer == 1) {
												highlight = 1;
												drawBar(0, rowY, 0, 2);
												sprites[3].drawFrame(61, 20, rowY + this.backLayer.glyphHeight(0) / 2, 0);
											} else {
												highlight = 0;
											}

											if (hasSaveFile2) {
												line = getString(0, 512) + " " + getString(0, 507);
											} else {
												line = getString(0, 512) + " " + getString(0, 508);
											}

											drawBoxedText(highlight, sprites[1], line, 30, rowY + this.backLayer.glyphHeight(0) / 2, 6);
											break;
										}
										default:
											if (wasPressed(65536) || wasReleased(16416)) {
												switch (actionTable2[(this.bulletDelay << 1) + 1]) {
													case 0:
														setMode(2);
														bestTime = 4;
														break;
													case 1:
														bestTime = 5;
														activePlayer = 0;
														bonusCount = 2;
														break;
													case 2:
														bonusCount = 3;
														drawPauseBackground();
														activePlayer = 0;
														bossTimer = 0;
														System.gc();
														this.bobOffset = bonusCount;
														bestTime = 1;
														downPressed = true;
														break;
													case 3:
														bestTime = 2;
														setMode(2);
														break;
													case 4:
														bestTime = 3;
														setMode(2);
														break;
													default:
														break;
												}
											}

											if (wasPressed(1028)) {
												this.bulletDelay = this.bulletDelay == 0 ? 4 : this.bulletDelay - 1;
											} else if (wasPressed(2304)) {
												this.bulletDelay = this.bulletDelay == 4 ? 0 : this.bulletDelay + 1;
											}

											drawPauseMenu();
											break;
									}
									break;
								case 4:
								case 5:
									updateFinish();
									updateWorld();
									updateEffects();
									drawGame();
									drawResults();
									handleResultsInput();
									break;
								default:
									break;
							}
						}
						break;
					case 10:
						if (pendingReset) {
							queueTrack(0, 5);
							pendingReset = false;
						}

						if (isBonusMode && !isTrackPlaying()) {
							queueTrack(0, 5);
						}

						++this.animTick;
						if (lastPointerY != 0) {
							resetKeys();
							menuState = 6;
							bonusCount = 0;
							this.bannerSprite = null;
						} else {
							creditsTimer = (int) ((long) creditsTimer + frameDelta);
							this.bannerSprite.drawFrame(0, 120, 160, 0);
							this.backgroundLayer.drawFrame(0, 120, 35, 0);
							if ((this.animTick >> 2 & 1) == 0) {
								drawText(0, getString(0, 148), 120, 180, 3);
							}

							drawText(0, "\u00a9 2009 Sample Studio", 120, 305, 3);
							if (creditsVisible && creditsTimer < 3000) {
								drawIntroHint();
							}
						}
						break;
					case 11:
						if (this.frameCounter2 < 0) {
							this.frameCounter2 = 0;
						} else {
							// Long stalls do not count towards the splash time
							this.frameCounter2 = (int) ((long) this.frameCounter2 + (frameDelta > 1000L ? 0L : frameDelta));
						}

						if (levelData[0] == null) {
							loadResource("/str", -1L);
							buildStringTable(0, takeTrackData(0), takeTrackData(1));
							clearResource();
						}

						drawSplash();
						if (this.frameCounter2 > 3500) {
							menuState = 1;
						}
						break;
					case 12:
						if (wasPressed(1028)) {
							difficulty2 = difficulty2 - 1 < 0 ? 1 : (difficulty2 - 1) % 2;
						}

						if (wasPressed(2304)) {
							difficulty2 = (difficulty2 + 1) % 2;
						}

						if (wasPressed(81952)) {
							menuState = 5;
							if (difficulty2 == 0) {
								isBonusMode = true;
								creditsVisible = true;
							} else if (difficulty2 == 1) {
								isBonusMode = false;
								creditsVisible = false;
							}
						} else {
							graphics.setColor(0);
							graphics.fillRect(0, 0, 240, 320);
							drawGradient(graphics, 0, 160, 160, 240, 0, 3234484, 32, 0, true);
							this.hudLayer.drawFrame(0, 120, -20, 0);
							this.hudLayer.drawFrame(1, 0, 320, 0);
							if (bonusCount == 20) {
								bonusCount = 0;
							}

							drawBar(0, 320 - this.backLayer.glyphHeight(0) >> 1, 0, 0);
							drawText(2, getString(0, 142), 120, 160, 3);
							if (difficulty2 == 0) {
								drawBar(0, 180, 1, 2);
								drawBar(0, 180 + this.backLayer.glyphHeight(1) + 3, 1, 1);
								sprites[3].drawFrame(61, 70, 180 + this.backLayer.glyphHeight(1) / 2, 0);
							} else if (difficulty2 == 1) {
								drawBar(0, 180, 1, 1);
								drawBar(0, 180 + this.backLayer.glyphHeight(1) + 3, 1, 2);
								sprites[3].drawFrame(61, 70, 180 + this.backLayer.glyphHeight(1) + 3 + this.backLayer.glyphHeight(1) / 2, 0);
							}

							drawText(0, getString(0, 90), 120, 180 + this.backLayer.glyphHeight(1) + 3 + (this.backLayer.glyphHeight(1) >> 1), 3);
							drawText(0, getString(0, 89), 120, 180 + (this.backLayer.glyphHeight(1) >> 1), 3);
						}
						break;
					case 13: {
						if (isTrackPlaying()) {
							stopPlayback();
						}

						int keyCode = 0;
						if (wasPressed(1024)) {
							keyCode = 21;
						} else if (wasPressed(2048)) {
							keyCode = 32;
						} else if (wasPressed(4112)) {
							keyCode = 23;
						} else if (wasPressed(8192)) {
							keyCode = 24;
						} else if (wasPressed(65536)) {
							keyCode = 25;
						} else if (wasPressed(16416)) {
							keyCode = 25;
						} else if (wasPressed(32768)) {
							keyCode = 26;
						} else if (wasPressed(1)) {
							keyCode = 0;
						} else if (wasPressed(2)) {
							keyCode = 0;
						} else if (wasPressed(256)) {
							keyCode = 32;
						} else if (wasPressed(8)) {
							keyCode = 0;
						} else if (wasPressed(16)) {
							keyCode = 23;
						} else if (wasPressed(32)) {
							keyCode = 25;
						} else if (wasPressed(64)) {
							keyCode = 24;
						} else if (wasPressed(128)) {
							keyCode = 0;
						} else if (wasPressed(4)) {
							keyCode = 21;
						} else if (wasPressed(512)) {
							keyCode = 0;
						} else if (wasPressed(524288)) {
							keyCode = 0;
						}

						boolean finished = Renderer.compression(keyCode);
						Renderer.paint(graphics);
						if (finished) {
							setScreen(5, 0);
						}
						break;
					}
					default:
						break;
				}

				graphics.setClip(0, 0, 240, 320);
				if ((sprites[3] != null || menuState == 0) && bonusCount != 20 && menuState != 5) {
					if (bonusCount == 0 || bonusCount == 1 || bonusCount == 2) {
						if (menuState == 6 && this.hudLayer != null) {
							this.hudLayer.drawFrame(1, 0, 320, 0);
						}

						sprites[3].drawFrame(1, 10, 318, 0);
					}

					if (bonusCount == 1) {
						sprites[3].drawFrame(0, 240 - sprites[3].glyphWidth(0) - 1, 320 - sprites[3].glyphHeight(0) - 1, 0);
					}

					if (bonusCount == 4 || bonusCount == 21) {
						sprites[3].drawFrame(0, 1, 320 - sprites[3].glyphHeight(0) - 1, 0);
					}

					if (bonusCount == 21) {
						sprites[3].drawFrame(44, 219, 320 - sprites[3].glyphHeight(0) - 6, 0);
						sprites[3].drawFrame(44, 228, 320 - sprites[3].glyphHeight(0) - 6, 0);
					}

					if (bonusCount == 2 || bonusCount == 3) {
						if (menuState == 6 && this.hudLayer != null) {
							this.hudLayer.drawFrame(2, 240, 320, 0);
						}

						sprites[3].drawFrame(2, 225, 318, 0);
					}
				}

				if (pauseFlag > 0) {
					pauseFlag = (int) ((long) pauseFlag - frameDelta);
					if (pauseFlag <= 0) {
						setVolume(0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		musicEnabled = false;
	}

}
