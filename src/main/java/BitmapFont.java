import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class BitmapFont {
	// number of buckets in the character map
	private static int charMapSize;
	// per bucket: code, glyph, then pairs of alternative code and glyph
	private static int[][] charMap;

	private int cacheIndex = -1;

	// shared image caches, filled round-robin
	private static int[] cacheNext;
	private static short[][] cacheKeys;
	private static int[] cacheCapacity;
	private static BitmapFont[][] cacheOwners;

	private short[] frameWidth = null;
	private short[] frameHeight = null;
    private static Graphics graphics;

    // maps the font's transform bits to Sprite transforms
    private static int[] transformTable = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270,
            Sprite.TRANS_ROT270 };

    static int maxWidth;
    private static int totalHeight;
	private int leading = 0;
    private static short[] lineBuffer = new short[100];
    private static int rangeStart = -1;
    private static int rangeEnd = -1;
    private int savedPage;
    private boolean restoreState;
    private static int[] pixelBuffer = new int[40*64*4];

	private int imageCount;

    private short[] sourceX, sourceY;
    private byte[] imageWidth;
    private byte[] imageHeight;
    private byte[] hiddenFlags; // non-zero marks an image that is not drawn
    private byte[] extraFlags;
    private byte[] framePartCount;
    private short[] framePartStart;
    private byte[] partImage;
    private short offsetX[];
    private short offsetY[];
    private byte pageIndex[];
    private byte[] partFlags;
    private byte[] stepFrame;
    private byte[] stepAux;
    private byte[] stepOffsetX;
    private byte[] stepOffsetY;
    private byte[] stepFlags;
    private byte[] animLength;
    private short[] animStart;

	private int formatFlags;
	private int[][] palettes;
	private byte[] pagePaletteData;
	int pageCount;
	private int paletteSize;
	private int currentPage;
	private boolean hasAlpha;
	private short compression;
	private int bitMask;
	private int bitShift;

	private byte[] pixelData;
	private int[] pixelDataOffset;

	private Image[][] pageImages;

    // 1 while frame bounds are measured instead of drawn
    private static int drawMode = 0;
    private static int minX,minY,maxX,maxY;

    // load font image data
	final void load(byte[] chunk, int offset) {
		try {
			// the header is read at the offset, the body after it
			int pos = offset + 6;

			formatFlags = (chunk[offset] & 0xFF) |
			              ((chunk[offset + 1] & 0xFF) << 8) |
			              ((chunk[offset + 2] & 0xFF) << 16) |
			              ((chunk[offset + 3] & 0xFF) << 24);

			imageCount = (chunk[offset + 4] & 0xFF) + ((chunk[offset + 5] & 0xFF) << 8);
			if (imageCount > 0) {
                if ((formatFlags & 0x22) != 0) {
                    sourceX = new short[imageCount];
                    sourceY = new short[imageCount];
                }

                if ((formatFlags & 0x002) != 0) {
                    for (int j = 0; j < imageCount; j++) {
                        sourceX[j] = (short)(chunk[pos++] & 0xFF);
                    }
                    for (int j = 0; j < imageCount; j++) {
                        sourceY[j] = (short)(chunk[pos++] & 0xFF);
                    }
                }
                if ((formatFlags & 0x0020) != 0) {
                    for (int j = 0; j < imageCount; j++) {
                        sourceX[j] = (short)(chunk[pos++] & 0xFF | (chunk[pos++] & 0xFF) << 8);
                    }
                    for (int j = 0; j < imageCount; j++) {
                        sourceY[j] = (short)(chunk[pos++] & 0xFF | (chunk[pos++] & 0xFF) << 8);
                    }
                }

				imageWidth = new byte[imageCount];
				for (int i = 0; i < imageWidth.length; i++) {
					imageWidth[i] = chunk[pos++];
				}

				imageHeight = new byte[imageCount];
				for (int i = 0; i < imageHeight.length; i++) {
					imageHeight[i] = chunk[pos++];
				}

                if ((formatFlags & 0x0080) != 0) {
                    hiddenFlags = new byte[imageCount];
                    for (int j = 0; j < imageCount; j++) {
                        hiddenFlags[j] = chunk[pos++];
                    }
                    extraFlags = new byte[imageCount];
                    for (int j = 0; j < imageCount; j++) {
                        extraFlags[j] = chunk[pos++];
                    }
                }
			}

			// Read frame parts
			int partCount = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8);
			if (partCount > 0) {
				partImage = new byte[partCount];
				for (int i = 0; i < partImage.length; i++) {
					partImage[i] = chunk[pos++];
				}

				// offsets are words when flag 0x400 is set, else signed bytes
				offsetX = new short[partCount];
				for (int i = 0; i < offsetX.length; i++) {
                    if ((formatFlags & 0x0400) != 0) {
                        offsetX[i] = (short)((chunk[pos++] & 0xFF) + ((chunk[pos++] & 0xFF) << 8));
                    } else {
                        offsetX[i] = (short) chunk[pos++];
                    }
				}

				offsetY = new short[partCount];
				for (int i = 0; i < offsetY.length; i++) {
                    if ((formatFlags & 0x0400) != 0) {
                        offsetY[i] = (short)((chunk[pos++] & 0xFF) + ((chunk[pos++] & 0xFF) << 8));
                    } else {
                        offsetY[i] = (short) chunk[pos++];
                    }
				}

                if ((formatFlags & 0x4000) != 0) {
                    pageIndex = new byte[partCount];
                    for (int i = 0; i < pageIndex.length; i++) {
                        pageIndex[i] = chunk[pos++];
                    }
                }

				partFlags = new byte[partCount];
				for (int i = 0; i < partFlags.length; i++) {
					partFlags[i] = chunk[pos++];
				}
			}

            // Read frames (part counts)
            int frameCount = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8);
            if (frameCount > 0) {
                framePartCount = new byte[frameCount];
                framePartStart = new short[frameCount];

                short startIndex = 0;
                for (int i = 0; i < frameCount; i++) {
                    framePartCount[i] = chunk[pos++];
                    framePartStart[i] = startIndex;
                    startIndex += (framePartCount[i] & 0xFF);
                }

                // measure each frame by running drawFrame in bounds mode
                this.frameWidth = new short[framePartCount.length];
                this.frameHeight = new short[framePartCount.length];

                for (int i = 0; i < framePartCount.length; i++) {
                    minX = minY = 26214400;
                    maxX = maxY = -26214400;
                    drawMode = 1;
                    drawFrame(i, 0, 0, 0);
                    drawMode = 0;
                    frameWidth[i] = (short)(maxX - minX);
                    frameHeight[i] = (short)(maxY - minY);
                }
            }

            // Read animation steps
            int stepCount = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8);
            if (stepCount > 0) {
                stepFrame = new byte[stepCount];
                for (int i = 0; i < stepFrame.length; i++) {
                    stepFrame[i] = chunk[pos++];
                }

                stepAux = new byte[stepCount];
                for (int i = 0; i < stepAux.length; i++) {
                    stepAux[i] = chunk[pos++];
                }

                stepOffsetX = new byte[stepCount];
                for (int i = 0; i < stepOffsetX.length; i++) {
                    stepOffsetX[i] = chunk[pos++];
                }

                stepOffsetY = new byte[stepCount];
                for (int i = 0; i < stepOffsetY.length; i++) {
                    stepOffsetY[i] = chunk[pos++];
                }

                stepFlags = new byte[stepCount];
                for (int i = 0; i < stepFlags.length; i++) {
                    stepFlags[i] = chunk[pos++];
                }
            }

            // Read animations (step counts)
            int animCount = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8);
            if (animCount > 0) {
                animLength = new byte[animCount];
                animStart = new short[animCount];

                short cumulativeOffset = 0;
                for (int i = 0; i < animCount; i++) {
                    animLength[i] = chunk[pos++];
                    animStart[i] = cumulativeOffset;
                    cumulativeOffset += animLength[i] & 0xFF;
                }
            }

            formatFlags |= (chunk[pos++] & 0xFF) |
                ((chunk[pos++] & 0xFF) << 8) |
                ((chunk[pos++] & 0xFF) << 16) |
                ((chunk[pos++] & 0xFF) << 24);

            // paletted image pixels
            if ((formatFlags & (1 << 24)) != 0) {

                short paletteType = (short) ((chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8));

                pageCount = chunk[pos++] & 0xFF;
                paletteSize = chunk[pos++] & 0xFF;
                if (paletteSize == 0) {
                    paletteSize = 256;
                }

                palettes = new int[16][];

                // Parse palette data based on type
                for (int palIdx = 0; palIdx < pageCount; palIdx++) {
                    palettes[palIdx] = new int[paletteSize];

                    if (paletteType == -30584) { // 32-bit ARGB
                        for (int colorIndex = 0; colorIndex < paletteSize; colorIndex++) {
                            int color = ((chunk[pos++] & 0xFF) |
                                        ((chunk[pos++] & 0xFF) << 8) |
                                        ((chunk[pos++] & 0xFF) << 16) |
                                        ((chunk[pos++] & 0xFF) << 24));
                            if ((color & 0xFF000000) != 0xFF000000) {
                                hasAlpha = true;
                            }
                            palettes[palIdx][colorIndex] = color;
                        }
                    } else if (paletteType == 17476) { // 16-bit ARGB 4444
                        for (int colorIndex = 0; colorIndex < paletteSize; colorIndex++) {
                            int color = (chunk[pos++] & 0xFF) |
                                       ((chunk[pos++] & 0xFF) << 8);
                            if ((color & 0xF000) != 0xF000) {
                                hasAlpha = true;
                            }
                            palettes[palIdx][colorIndex] = (color & 61440) << 16 | (color & 61440) << 12 | (color & 3840) << 12 | (color & 3840) << 8 | (color & 240) << 8 | (color & 240) << 4 | (color & 15) << 4 | color & 15;
                        }
                    } else if (paletteType == 25861) { // 16-bit RGB 565
                        for (int colorIndex = 0; colorIndex < paletteSize; colorIndex++) {
                            int color = (chunk[pos++] & 0xFF) |
                                       ((chunk[pos++] & 0xFF) << 8);
                            int alpha = -16777216;

                            if (color == 63519) { // 0xF81F is fully transparent
                                alpha = 0x00000000;
                                hasAlpha = true;
                            }
                            palettes[palIdx][colorIndex] = (color & 63488) << 8 | (color & 2016) << 5 | (color & 31) << 3 | alpha;
                        }
                    }
                }

                // Read compression type
                this.compression = (short) ((chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8));

                // for type 25840 each byte holds a colour index below a run length
                if (this.compression == 25840) { // 0x64F0
                    int mask = this.paletteSize - 1;
                    this.bitShift = 0;
                    this.bitMask = 1;

                    while (mask != 0) {
                        mask >>= 1;
                        this.bitMask <<= 1;
                        this.bitShift++;
                    }

                    this.bitMask--;
                }

                // Stream pixel data
                if (imageCount > 0) {
                    pixelDataOffset = new int[imageCount];
                    int totalSize = 0;

                    // Calculate total pixel data size
                    int tempPos = pos;
                    for (int i = 0; i < imageCount; i++) {
                        int dataSize = (chunk[tempPos++] & 0xFF) | ((chunk[tempPos++] & 0xFF) << 8);
                        pixelDataOffset[i] = totalSize;
                        tempPos += dataSize;
                        totalSize += dataSize;
                    }

                    // Copy the per-image pixel data
                    pixelData = new byte[totalSize];
                    for (int i = 0; i < imageCount; i++) {
                        int dataSize = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8);
                        System.arraycopy(chunk, pos, pixelData, pixelDataOffset[i], dataSize);
                        pos += dataSize;
                    }
                }
            }

            // one encoded sheet image with a palette per page
            if ((formatFlags & 0x20000000) != 0) {

                int pixelDataLength = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8);
                pixelData = new byte[pixelDataLength];
                System.arraycopy(chunk, pos, pixelData, 0, pixelDataLength);
                pos += pixelDataLength;

                pageCount = chunk[pos++] & 0xFF;
                paletteSize = chunk[pos++] & 0xFF;
                if (paletteSize == 0) {
                    paletteSize = 256;
                }

                // per page: 3 colour bytes and 1 alpha byte per entry, each part followed by 4 more bytes
                int paletteDataSize = paletteSize * 3 + 4 + paletteSize + 4;
                int totalPaletteDataSize = pageCount * paletteDataSize;

                pagePaletteData = new byte[totalPaletteDataSize];
                System.arraycopy(chunk, pos, pagePaletteData, 0, totalPaletteDataSize);
            }
        } catch (Exception e) {
            // malformed data is ignored
        }
    }

    // Cache parsed character mapping data
    static void loadCharMap(byte[] chunk) {
        int mapType = (chunk[0] & 0xF0) >> 4;
        // bytes 1 and 2 are not used
        int pos = 3;

        // bucket count is a byte or a word, chosen by the descriptor bits
        int countSize = (chunk[0] & 0xF) >> 3;
        if (countSize == 0) {
            charMapSize = chunk[pos++] & 0xFF;
        } else if (countSize == 1) {
            charMapSize = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8);
        }

        // Parse base character entries based on encoding type
        charMap = new int[charMapSize][];
        for (int i = 0; i < charMapSize; i++) {
            charMap[i] = new int[2];

            switch (mapType) {
                case 0: // 8-bit encoding
                    charMap[i][0] = chunk[pos++] & 0xFF;
                    charMap[i][1] = chunk[pos++] & 0xFF;
                    break;

                case 1: // 16-bit encoding
                    charMap[i][0] = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8);
                    charMap[i][1] = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8);
                    break;

                case 2: // 32-bit encoding
                    charMap[i][0] = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8) |
                                   ((chunk[pos++] & 0xFF) << 16) | ((chunk[pos++] & 0xFF) << 24);
                    charMap[i][1] = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8) |
                                   ((chunk[pos++] & 0xFF) << 16) | ((chunk[pos++] & 0xFF) << 24);
                    break;

                default:
                    break;
            }
        }

        // Parse extended alternative character mappings
        while (pos < chunk.length) {
            int bucket = 0, alternativeCount = 0;

            // Read bucket index and alternative count based on encoding type
            switch (mapType) {
                case 0: // 8-bit encoding
                    bucket = chunk[pos++] & 0xFF;
                    alternativeCount = chunk[pos++] & 0xFF;
                    break;

                case 1: // 16-bit encoding
                    bucket = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8);
                    alternativeCount = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8);
                    break;

                case 2: // 32-bit encoding
                    bucket = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8) |
                              ((chunk[pos++] & 0xFF) << 16) | ((chunk[pos++] & 0xFF) << 24);
                    alternativeCount = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8) |
                                      ((chunk[pos++] & 0xFF) << 16) | ((chunk[pos++] & 0xFF) << 24);
                    break;

                default:
                    break;
            }

            // Create extended mapping entry
            int[] extendedMapping = new int[(alternativeCount << 1) + 2];
            extendedMapping[0] = charMap[bucket][0];
            extendedMapping[1] = charMap[bucket][1];

            // Read alternative character mappings
            for (int i = 1; i <= alternativeCount; i++) {
                switch (mapType) {
                    case 0: // 8-bit encoding
                        extendedMapping[i << 1] = chunk[pos++] & 0xFF;
                        extendedMapping[(i << 1) + 1] = chunk[pos++] & 0xFF;
                        break;

                    case 1: // 16-bit encoding
                        extendedMapping[i << 1] = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8);
                        extendedMapping[(i << 1) + 1] = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8);
                        break;

                    case 2: // 32-bit encoding
                        extendedMapping[i << 1] = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8) |
                                                 ((chunk[pos++] & 0xFF) << 16) | ((chunk[pos++] & 0xFF) << 24);
                        extendedMapping[(i << 1) + 1] = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8) |
                                                       ((chunk[pos++] & 0xFF) << 16) | ((chunk[pos++] & 0xFF) << 24);
                        break;

                    default:
                        break;
                }
            }

            charMap[bucket] = extendedMapping;
        }
    }

    // maps a character code to a frame index
    private static int mapChar(int charCode) {
        int bucket = charCode % charMapSize;

        if (charMap[bucket][0] == charCode) {
            return charMap[bucket][1];
        }

        // search the bucket's alternative entries
        int i = 2;
        int length = charMap[bucket].length;
        for (; i < length && charMap[bucket][i] != charCode; i += 2) {
        }
        if (i > length) {
            return 1;
        }
        if (i + 1 < charMap[bucket].length) {
            return charMap[bucket][i + 1];
        }
        return charMap[63][1];
    }

    public static void initCaches(int totalCaches) {
        cacheNext = new int[totalCaches];
        cacheKeys = new short[totalCaches][];
        cacheCapacity = new int[totalCaches];
        cacheOwners = new BitmapFont[totalCaches][];
    }

    public static void initCache(int cacheIndex, int cacheSize) {
        cacheKeys[cacheIndex] = new short[cacheSize];
        cacheCapacity[cacheIndex] = cacheSize;
        cacheOwners[cacheIndex] = new BitmapFont[cacheSize];

        for (int entryIndex = 0; entryIndex < cacheKeys[cacheIndex].length; ++entryIndex) {
            cacheKeys[cacheIndex][entryIndex] = -1;
        }
    }

    public static void clearCache(int cacheIndex) {
        for (int entryIndex = 0; entryIndex < cacheCapacity[cacheIndex]; ++entryIndex) {
            if (cacheOwners[cacheIndex][entryIndex] != null) {
                cacheOwners[cacheIndex][entryIndex] = null;
                cacheKeys[cacheIndex][entryIndex] = -1;
            }
        }
        cacheNext[cacheIndex] = 0;
    }

	// selects the image cache and allocates the per-page image tables
	public final void prepare(int cacheId) {
		this.cacheIndex = cacheId;
		if (pageImages == null) {
			pageImages = new Image[pageCount][];
		}
		for (int i = 0; i < pageImages.length; i++) {
			if (pageImages[i] == null) {
				pageImages[i] = new Image[imageCount];
			}
		}
	}

	// builds images start..end for a page; base >= 0 shares another page's images
	final void buildPage(int pageId, int start, int end, int base) {
		if (imageCount == 0) return;

		if (end == -1) {
			end = imageCount - 1;
		}

		if (pageImages == null) {
			pageImages = new Image[pageCount][];
		}

        if ((formatFlags & (1 << 24)) != 0) {
			if (pageImages[pageId] == null) {
				pageImages[pageId] = new Image[imageCount];
			}

			if (base >= 0) {
				for (int i = start; i <= end; ++i) {
					pageImages[pageId][i] = pageImages[base][i];
				}

			} else {

				int oldpage = currentPage;
				currentPage = pageId;

				for (int i = start; i <= end; ++i) {
					if ((formatFlags & 0x80) != 0 && hiddenFlags[i] != 0) {
						continue;
					}

					int w = imageWidth[i] & 0xFF;
					int h = imageHeight[i] & 0xFF;
					if (w > 0 && h > 0) {
						int[] rgbData = createPixels(i);
						if (rgbData == null) {
							continue;
						}

						boolean processAlpha = false;
						int rgbLength = w * h;
						for (int j = 0; j < rgbLength; j++) {
							if ((rgbData[j] & 0xFF000000) != 0xFF000000) {
								processAlpha = true;
								break;
							}
						}
						pageImages[pageId][i] = Image.createRGBImage(rgbData, w, h, processAlpha);
					}
				}

                currentPage = oldpage;
			}
		}

        if ((formatFlags & (1 << 29)) != 0) {

			try {
				if (pageImages[pageId] == null) {
					pageImages[pageId] = new Image[1];
				}

				// patch the page's palette into the sheet image before decoding it
				int colorPartSize = 3 * paletteSize + 4;
				int alphaPartSize = paletteSize + 4;
				System.arraycopy(pagePaletteData, pageId * (colorPartSize + alphaPartSize), pixelData, 41, colorPartSize);
				System.arraycopy(pagePaletteData, pageId * (colorPartSize + alphaPartSize) + colorPartSize, pixelData, 41 + colorPartSize + 8, alphaPartSize);
				pageImages[pageId][0] = Image.createImage(pixelData, 0, pixelData.length);
			} catch (Exception e) {
			}
		}
	}

	final void release() {
        if ((formatFlags & (1 << 29)) != 0) {
			pagePaletteData = null;
		}
		pixelData = null;
		pixelDataOffset = null;
	}

	final int getAnimLength(int anim) {
		return (animLength[anim] & 0xFF);
	}

    final short getFrameWidth(int frame) {
		return this.frameWidth[frame];
	}

    final short getFrameHeight(int frame) {
		return this.frameHeight[frame];
	}

    static void setGraphics(Graphics g) {
        graphics = g;
    }

	// draws one step of an animation
	final void drawAnimStep(int anim, int step, int x, int y, int transform) {
		int entry = animStart[anim] + step;
		int frame = (stepFrame[entry] & 0xFF) | (stepFlags[entry] & 0xC0) << 2;

		int xpos;
		int ypos;
		if ((transform & 0x04) != 0) {
            if ((transform & 0x1) != 0) {
                ypos = y - stepOffsetX[entry];
            } else {
                ypos = y + stepOffsetX[entry];
            }
            if ((transform & 0x2) != 0) {
                xpos = x - stepOffsetY[entry];
            } else {
                xpos = x + stepOffsetY[entry];
            }
        } else {
            if ((transform & 0x1) != 0) {
                xpos = x - stepOffsetX[entry];
            } else {
                xpos = x + stepOffsetX[entry];
            }
            if ((transform & 0x2) != 0) {
                ypos = y - stepOffsetY[entry];
            } else {
                ypos = y + stepOffsetY[entry];
            }
        }

        drawFrame(frame, xpos, ypos, transform ^ stepFlags[entry] & 0xF);
	}

	// draws all parts of a frame; transform bits: 1 flip x, 2 flip y, 4 swap axes
	final void drawFrame(int frame, int x, int y, int transform) {
		int partCount = framePartCount[frame] & 0xFF;
		for (int j = 0; j < partCount; ++j) {
			int part = framePartStart[frame] + j;
			// 0xC0: high bits of the image index, 0x10: nested frame, 0x0F: transform
			int flags = partFlags[part] & 0xFF;

			int imageOrFrame = (partImage[part] & 0xFF) | (flags & 0xC0) << 2;

            if ((formatFlags & 0x4000) != 0) {
                this.currentPage = pageIndex[part] & 0xFF;
            }

            int xpos;
            int ypos;
			if ((transform & 0x04) != 0) {
				if ((flags & 0x10) != 0) {
                    if ((transform & 0x1) != 0) {
                        ypos = y - offsetX[part];
                    } else {
                        ypos = y + offsetX[part];
                    }
                    if ((transform & 0x2) != 0) {
                        xpos = x - offsetY[part];
                    } else {
                        xpos = x + offsetY[part];
                    }
				} else {
                    if ((transform & 0x1) != 0) {
                        ypos = y - (offsetX[part] + (imageWidth[imageOrFrame] & 0xFF));
                    } else {
                        ypos = y + offsetX[part];
                    }
                    if ((transform & 0x2) != 0) {
                        xpos = x - (offsetY[part] + (imageHeight[imageOrFrame] & 0xFF));
                    } else {
                        xpos = x + offsetY[part];
                    }
				}
            } else if ((flags & 0x10) != 0) {
                if ((transform & 0x1) != 0) {
                    xpos = x - offsetX[part];
                } else {
                    xpos = x + offsetX[part];
                }
                if ((transform & 0x2) != 0) {
                    ypos = y - offsetY[part];
                } else {
                    ypos = y + offsetY[part];
                }
            } else {
                if ((transform & 0x1) != 0) {
                    xpos = x - (offsetX[part] + (imageWidth[imageOrFrame] & 0xFF));
                } else {
                    xpos = x + offsetX[part];
                }
                if ((transform & 0x2) != 0) {
                    ypos = y - (offsetY[part] + (imageHeight[imageOrFrame] & 0xFF));
                } else {
                    ypos = y + offsetY[part];
                }
            }

            if ((flags & 0x10) != 0) {
                drawFrame(imageOrFrame, xpos, ypos, transform ^ flags & 0xF);
            } else {
                drawImage(imageOrFrame, xpos, ypos, transform ^ flags & 0xF);
            }
		}
	}

	final void drawImage(int imgIndex, int x, int y, int transform) {
        int imgWidth = imageWidth[imgIndex] & 0xFF;
        int imgHeight = imageHeight[imgIndex] & 0xFF;

        if (imgWidth > 0 && imgHeight > 0) {

            if (drawMode == 1) {
                if (x < minX) minX = x;
                if (y < minY) minY = y;
                if (x + imgWidth > maxX) maxX = x + imgWidth;
                if (y + imgHeight > maxY) maxY = y + imgHeight;
                return;
            }

            if (((formatFlags & 0x80) != 0) && hiddenFlags[imgIndex] != 0) { // hidden image
                return;
            }

			int clipx = graphics.getClipX();
	        int clipy = graphics.getClipY();
            int clipw = graphics.getClipWidth();
            int cliph = graphics.getClipHeight();
			if (x + imgWidth < clipx || y + imgHeight < clipy || x >= clipx + clipw || y >= clipy + cliph) {
				return;
            }

            Image img = null;

            if ((formatFlags & (1 << 29)) != 0) {
				if (pageImages == null || pageImages[currentPage] == null) {
					buildPage(currentPage, 0, 0, 0);
				}

				img = pageImages[currentPage][0];

				switch (drawMode) {
				case 0:
                    graphics.drawRegion(img, (sourceX[imgIndex] & 0xFFFF), (sourceY[imgIndex] & 0xFFFF), imgWidth, imgHeight, transformTable[transform & 0x7], x, y, 0);
                    break;
				default:
					break;
				}

				return;

            }

            if ((formatFlags & 0x1000000) != 0) {
				if (pageImages != null && pageImages[currentPage] != null) {
					img = pageImages[currentPage][imgIndex];
                }

				if (img == null) {
                    int[] rgbData = createPixels(imgIndex);
                    if (rgbData == null) {
                        return;
                    }
					img = Image.createRGBImage(rgbData, imgWidth, imgHeight, hasAlpha);
				}

				// cache image, evicting the oldest entry of the shared cache
                if (cacheIndex >= 0 && this.pageImages[this.currentPage][imgIndex] == null) {
                    int cacheSlot = cacheNext[this.cacheIndex];
                    int cachedIndex = cacheKeys[this.cacheIndex][cacheSlot] & 0xFFF;
                    int cachedPage = cacheKeys[this.cacheIndex][cacheSlot] >> 12;

                    BitmapFont cachedSprite;
                    if (cachedIndex >= 0 && (cachedSprite = cacheOwners[this.cacheIndex][cacheSlot]) != null) {
                        cachedSprite.pageImages[cachedPage][cachedIndex] = null;
                    }

                    cacheKeys[this.cacheIndex][cacheSlot] = (short) ((imgIndex & 0xFFF) + (this.currentPage << 12));
                    cacheOwners[this.cacheIndex][cacheSlot] = this;
                    this.pageImages[this.currentPage][imgIndex] = img;

                    cacheNext[this.cacheIndex] = (cacheNext[this.cacheIndex] + 1) % cacheCapacity[this.cacheIndex];
                }

				switch (drawMode) {
					case 0:
                        if ((transform & 0x7) == 0) {
                            graphics.drawImage(img, x, y, 0);
                            return;
                        }
                        graphics.drawRegion(img, 0, 0, imgWidth, imgHeight, transformTable[transform & 0x7], x, y, 0);
						break;
					default:
						break;
				}
			}
		}
	}

    // decodes an image's pixels into the shared pixel buffer using the current page's palette
    private int[] createPixels(int imgIndex) {
		if (pixelData == null || pixelDataOffset == null) {
            return null;
        }

        int w = imageWidth[imgIndex] & 0xFF;
        int h = imageHeight[imgIndex] & 0xFF;
        byte[] pixelData = this.pixelData;
        int dataPointer = pixelDataOffset[imgIndex];
        int pixelIndex = 0;
        int totalPixels = w * h;
        int[] rgbData = pixelBuffer;
        int color;
        int[] pal = palettes[currentPage];

        if (pal == null) {
            return null;
        }

        if (compression == 0x64F0) { // 25840: run length above the colour index bits
            while (pixelIndex < totalPixels) {
                int v = pixelData[dataPointer++] & 0xFF;
                color = pal[v & bitMask];
                v >>= bitShift;

                do {
                    rgbData[pixelIndex++] = color;
                } while (--v >= 0);
            }
        } else if (compression == 0x27F1) { // 10225: runs of one colour or single indices
            while (pixelIndex < totalPixels) {
                int v = pixelData[dataPointer++] & 0xFF;
                if (v > 127) {
                    color = pal[pixelData[dataPointer++] & 0xFF];
                    v -= 128;
                    while (v-- > 0) {
                        rgbData[pixelIndex++] = color;
                    }
                } else {
                    rgbData[pixelIndex++] = pal[v];
                }
            }
        } else if (compression == 0x56F2) { // 22258: runs of literal indices or of one colour
            while (pixelIndex < totalPixels) {
                int v = pixelData[dataPointer++] & 0xFF;
                if (v > 127) {
                    v -= 128;
                    while (v-- > 0) {
                        rgbData[pixelIndex++] = pal[pixelData[dataPointer++] & 0xFF];
                    }
                } else {
                    color = pal[pixelData[dataPointer++] & 0xFF];
                    while (v-- > 0) {
                        rgbData[pixelIndex++] = color;
                    }
                }
            }
        } else if (compression == 0x1600) { // 5632: 4 bits per pixel
            while (pixelIndex < totalPixels) {
                rgbData[pixelIndex++] = pal[pixelData[dataPointer] >> 4 & 0xF];
                rgbData[pixelIndex++] = pal[pixelData[dataPointer] & 0xF];
                ++dataPointer;
            }
        } else if (compression == 0x800) { // 2048: 3 bits per pixel
            while (pixelIndex < totalPixels) {
                rgbData[pixelIndex++] = pal[pixelData[dataPointer] >> 5 & 0x7];
                rgbData[pixelIndex++] = pal[pixelData[dataPointer] >> 2 & 0x7];
                if (pixelIndex >= totalPixels) {
                    break;
                }
                rgbData[pixelIndex++] = pal[(pixelData[dataPointer] << 1 & 0x6) | ((pixelData[++dataPointer] >> 7) & 0x1)];
                rgbData[pixelIndex++] = pal[pixelData[dataPointer] >> 4 & 0x7];
                rgbData[pixelIndex++] = pal[pixelData[dataPointer] >> 1 & 0x7];
                if (pixelIndex >= totalPixels) {
                    break;
                }
                rgbData[pixelIndex++] = pal[(pixelData[dataPointer] << 2 & 0x4) | ((pixelData[++dataPointer] >> 6) & 0x3)];
                rgbData[pixelIndex++] = pal[pixelData[dataPointer] >> 3 & 0x7];
                rgbData[pixelIndex++] = pal[pixelData[dataPointer] & 0x7];
                ++dataPointer;
            }
        } else if (compression == 0x400) { // 1024: 2 bits per pixel
            while (pixelIndex < totalPixels) {
                rgbData[pixelIndex++] = pal[pixelData[dataPointer] >> 6 & 0x3];
                rgbData[pixelIndex++] = pal[pixelData[dataPointer] >> 4 & 0x3];
                rgbData[pixelIndex++] = pal[pixelData[dataPointer] >> 2 & 0x3];
                rgbData[pixelIndex++] = pal[pixelData[dataPointer] & 0x3];
                ++dataPointer;
            }
        } else if (compression == 0x200) { // 512: 1 bit per pixel
            while (pixelIndex < totalPixels) {
                rgbData[pixelIndex++] = pal[pixelData[dataPointer] >> 7 & 0x1];
                rgbData[pixelIndex++] = pal[pixelData[dataPointer] >> 6 & 0x1];
                rgbData[pixelIndex++] = pal[pixelData[dataPointer] >> 5 & 0x1];
                rgbData[pixelIndex++] = pal[pixelData[dataPointer] >> 4 & 0x1];
                rgbData[pixelIndex++] = pal[pixelData[dataPointer] >> 3 & 0x1];
                rgbData[pixelIndex++] = pal[pixelData[dataPointer] >> 2 & 0x1];
                rgbData[pixelIndex++] = pal[pixelData[dataPointer] >> 1 & 0x1];
                rgbData[pixelIndex++] = pal[pixelData[dataPointer] & 0x1];
                ++dataPointer;
            }
        } else if (compression == 0x5602) { // 22018: one byte per pixel
            while (pixelIndex < totalPixels) {
                rgbData[pixelIndex++] = pal[pixelData[dataPointer++] & 0xFF];
            }
        }

        return rgbData;
    }

    final int getLeading() {
        return leading;
	}

	final void setLeading(int spacing) {
        leading = spacing;
	}

	final int getBaseHeight() {
		return this.imageHeight[0] & 0xFF;
	}

    // splits text into lines; returns the line count followed by (end index, width) pairs
    final short[] wrapText(String str, int wrapWidth) {
		int stringLength = str.length();
		// each line but the last ends at its own space or newline: at most stringLength + 1 lines
		if (lineBuffer.length < (stringLength << 1) + 3) {
			lineBuffer = new short[(stringLength << 1) + 3];
		}
        short lineWidth = 0;
        short bufferPos = 1;
        short lastSpacePosition = 0;
		short currentWordWidth = 0;
        boolean inWord = false;

        for (int u = 0; u < stringLength; u++) {
			char currentChar;

			if ((currentChar = str.charAt(u)) == ' ') {
                lineWidth += (imageWidth[0] & 0xFF) + offsetX[0];
                lastSpacePosition = (short) u;
                currentWordWidth = 0;
				inWord = true;
                if (lineWidth > wrapWidth) {
					inWord = false;
					int lineEndIndex = lastSpacePosition;
					while (lineEndIndex >= 0 && str.charAt(lineEndIndex) == ' ') {
						lineEndIndex--;
                        lineWidth -= (imageWidth[0] & 0xFF) + offsetX[0];
					}
                    while (lastSpacePosition < stringLength && str.charAt(lastSpacePosition) == ' ') {
                        lastSpacePosition++;
					}
					u = --lastSpacePosition;
					lineBuffer[bufferPos++] = (short) (lastSpacePosition + 1);
					lineBuffer[bufferPos++] = lineWidth;
					lineWidth = 0;
				}
			} else if (currentChar == '\n') {
				lineBuffer[bufferPos++] = (short) u;
				lineBuffer[bufferPos++] = lineWidth;
				lineWidth = 0;
				currentWordWidth = 0;
			} else {
                int glyph;
                if (currentChar < ' ' || currentChar == '\u00ff') {
                    if (currentChar == '\u0001' || currentChar != '\u0002') {
                        continue;
                    }
                    // \2 is followed by a raw glyph index
                    u++;
                    glyph = str.charAt(u);
                } else {
                    glyph = mapChar(currentChar);
                }

                if (glyph >= framePartCount.length) {
                    glyph = 0;
                }
                if ((partImage[glyph] & 0xFF) >= imageCount) {
                    glyph = 0;
                }
                int advance = frameWidth[glyph] + offsetX[0];
                currentWordWidth += advance;
                lineWidth += advance;
                if (lineWidth > wrapWidth && inWord) {
                    // break at the last space and restart after it
                    inWord = false;
                    int c = lastSpacePosition;
                    while (c >= 0 && str.charAt(c) == ' ') {
                        c--;
                        lineWidth -= (imageWidth[0] & 0xFF) + offsetX[0];
                    }
                    lineBuffer[bufferPos++] = (short) (lastSpacePosition + 1);
                    lineBuffer[bufferPos++] = (short) (lineWidth - currentWordWidth);
                    lineWidth = 0;
                    u = lastSpacePosition;
                }
            }
		}

		if (lineWidth != 0) {
            lineBuffer[bufferPos++] = (short) stringLength;
            lineBuffer[bufferPos++] = lineWidth;
        }

        lineBuffer[0] = (short) (bufferPos / 2);

        return lineBuffer;
    }

    final int getLineOffset(int line) {
        return line * (this.getBaseHeight() + this.leading);
    }

    // draws up to maxLines lines of wrapped text, starting at line firstLine
    final void drawWrapped(String str, short[] lineInfo, int x, int y, int firstLine, int maxLines, int anchor) {
        if (lineInfo == null) {
            lineInfo = lineBuffer;
        }

        short lineCount = lineInfo[0];
        short lineHeight = (short) (this.imageHeight[0] & 0xFF);

        if (maxLines == -1) {
            maxLines = lineCount + 1;
        }

        if ((anchor & 32) != 0) {
            y -= this.getLineOffset(lineCount - 1);
        } else if ((anchor & 2) != 0) {
            y -= this.getLineOffset(lineCount - 1) >> 1;
        }
		this.savedPage = this.currentPage;
        int row = 0;
        for (int u = firstLine; u < lineCount && row <= maxLines - 1; ++u, ++row) {
            rangeStart = u > 0 ? (int) lineInfo[(u - 1 << 1) + 1] : 0;
            rangeEnd = lineInfo[(u << 1) + 1];
            if (rangeStart < str.length() && str.charAt(rangeStart) == '\n') {
                rangeStart++;
            }
            int offX = x;
            int offY = y + row * (lineHeight + leading);
            // Graphics anchor bits: HCENTER, VCENTER, RIGHT, BOTTOM
            if ((anchor & 0x2B) != 0) {
                if ((anchor & 8) != 0) {
                    offX -= lineInfo[(u + 1) << 1];
                } else if ((anchor & 1) != 0) {
                    offX -= lineInfo[(u + 1) << 1] >> 1;
                }
                if ((anchor & 0x20) != 0) {
                    offY -= (this.imageHeight[0] & 0xFF);
                } else if ((anchor & 2) != 0) {
                    offY -= (this.imageHeight[0] & 0xFF) >> 1;
                }
            }
            // the page is restored here, not by drawString
            this.restoreState = false;
            this.drawString(str, offX, offY, 0);
        }

        rangeStart = -1;
        rangeEnd = -1;
        this.currentPage = this.savedPage;
    }

	// sets maxWidth and totalHeight for the text in the current range
	final void measure(String str) {
		maxWidth = 0;
		totalHeight = this.imageHeight[0] & 0xFF;
		int width = 0;
		char c;
		int start = rangeStart >= 0 ? rangeStart : 0;
		int length = rangeEnd >= 0 ? rangeEnd : str.length();
		for (int pos = start; pos < length; pos++) {
			if ((c = str.charAt(pos)) == '\\') {
				pos++;
			} else {
				int glyph;
				if (c > ' ' && c != '\u00ff') {
					glyph = mapChar(c);
				} else {
					if (c == ' ') {
						width += (this.imageWidth[0] & 0xFF) + offsetX[0];
						continue;
					}
					if (c == '\n') {
						if (width > maxWidth) {
							maxWidth = width;
						}
						width = 0;
						totalHeight += leading + (this.imageHeight[0] & 0xFF);
						continue;
					}
					if (c == '\u0001') {
						pos++;
						continue;
					}
					if (c != '\u0002') {
						continue;
					}
					// \2 is followed by a raw glyph index
					pos++;
					glyph = str.charAt(pos);
				}
				width += this.frameWidth[glyph] + offsetX[0];
			}
		}
		if (width > maxWidth) {
			maxWidth = width;
		}
		if (maxWidth > 0) {
			maxWidth -= offsetX[0];
		}
	}

	final void drawString(String str, int x, int y, int anchor) {
		char ch;

        boolean restorePage = restoreState;
        restoreState = true;

        int offY = y - offsetY[0];

		// Graphics anchor bits: HCENTER, VCENTER, RIGHT, BOTTOM
		if ((anchor & 0x2B) != 0) {
			measure(str);
			if ((anchor & 0x8) != 0) {
				x -= maxWidth;
			} else if ((anchor & 0x1) != 0) {
				x -= maxWidth >> 1;
			}
			if ((anchor & 0x20) != 0) {
				offY -= totalHeight;
			} else if ((anchor & 0x2) != 0) {
				offY -= totalHeight >> 1;
			}
		}
        int offX = x;

		if (restorePage) {
			savedPage = currentPage;
		}

		int start = rangeStart >= 0 ? rangeStart : 0;
		int length = rangeEnd >= 0 ? rangeEnd : str.length();

		for (int pos = start; pos < length; pos++) {
			if ((ch = str.charAt(pos)) == '\\') {
				// a backslash and a digit select the page
				pos++;
				currentPage = (str.charAt(pos) & 0xFF) - '0';
			} else if (ch > ' ' && ch != '\u00ff') {
				int frame = mapChar(ch);
				drawFrame(frame, offX, offY, 0);
                offX += this.frameWidth[frame] + this.offsetX[0];
			} else if (ch == ' ') {
                offX += (this.imageWidth[0] & 0xFF) + this.offsetX[0];
			} else if (ch == '\n') {
				offX = x;
                offY += leading + (this.imageHeight[0] & 0xFF);
			} else if (ch == '\u00ff') {
				currentPage = savedPage;
			} else if (ch < pageCount) {
				// control characters below pageCount select the page
				currentPage = ch;
			}
		}
		if (restorePage) {
			currentPage = savedPage;
		}
	}

    final void setPage(int page) {
        if (page < pageCount) {
			currentPage = page;
		}
    }
}
