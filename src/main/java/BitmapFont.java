import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
	// number of buckets in the character map
	private static int charMapSize;
	// per bucket: code, glyph, then pairs of alternative code and glyph
	private static int[][] charMap;

	private int cacheIndex = -1;

	// shared glyph image caches, filled round-robin
	private static int[] cacheNext;
	private static short[][] cacheKeys;
	private static int[] cacheCapacity;
	private static BitmapFont[][] cacheOwners;

	private short[] glyphWidth = null;
	private short[] glyphHeight = null;
    private static Graphics graphics;

    // maps the font's transform bits to Sprite transforms
    private static int[] transformTable = { 0, 2, 1, 3, 5, 7, 4, 6 };

    static int maxWidth;
    private static int totalHeight;
	private int leading = 0;
    private static short[] lineBuffer = new short[100];
    private static int rangeStart = -1;
    private static int rangeEnd = -1;
    private int savedPage;
    private boolean restoreState;
    private static int[] pixelBuffer = new int[40*64*4];

	private int glyphCount;

    private short[] sourceX, sourceY;
    private byte[] imageWidth;
    private byte[] imageHeight;
    private byte[] hiddenFlags; // non-zero marks a glyph that is not drawn
    private byte[] extraFlags;
    private byte[] groupSizes;
    private short[] groupStart;
    private byte[] glyphIndex;
    private short offsetX[];
    private short offsetY[];
    private byte pageIndex[];
    private byte[] glyphFlags;
    private byte[] frameIndex;
    private byte[] frameAux;
    private byte[] frameOffsetX;
    private byte[] frameOffsetY;
    private byte[] frameFlags;
    private byte[] advanceTable;
    private short[] advanceOffsets;

	private int formatFlags;
	private int[][] palettes;
	private byte[] sheetData;
	int pageCount;
	private int paletteSize;
	private int currentPage;
	private boolean hasAlpha;
	private short compression;
	private int bitMask;
	private int bitShift;

	private byte[] pixelData;
	private int[] rowOffsets;

	private Image[][] pageImages;

    // 1 while glyph bounds are measured instead of drawn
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

			glyphCount = (chunk[offset + 4] & 0xFF) + ((chunk[offset + 5] & 0xFF) << 8);
			if (glyphCount > 0) {
                if ((formatFlags & 0x22) != 0) {
                    sourceX = new short[glyphCount];
                    sourceY = new short[glyphCount];
                }

                if ((formatFlags & 0x002) != 0) {
                    for (int j = 0; j < glyphCount; j++) {
                        sourceX[j] = (short)(chunk[pos++] & 0xFF);
                    }
                    for (int j = 0; j < glyphCount; j++) {
                        sourceY[j] = (short)(chunk[pos++] & 0xFF);
                    }
                }
                if ((formatFlags & 0x0020) != 0) {
                    for (int j = 0; j < glyphCount; j++) {
                        sourceX[j] = (short)(chunk[pos++] & 0xFF | (chunk[pos++] & 0xFF) << 8);
                    }
                    for (int j = 0; j < glyphCount; j++) {
                        sourceY[j] = (short)(chunk[pos++] & 0xFF | (chunk[pos++] & 0xFF) << 8);
                    }
                }

				imageWidth = new byte[glyphCount];
				for (int i = 0; i < imageWidth.length; i++) {
					imageWidth[i] = (byte) chunk[pos++];
				}

				imageHeight = new byte[glyphCount];
				for (int i = 0; i < imageHeight.length; i++) {
					imageHeight[i] = (byte) chunk[pos++];
				}

                if ((formatFlags & 0x0080) != 0) {
                    hiddenFlags = new byte[glyphCount];
                    for (int j = 0; j < glyphCount; j++) {
                        hiddenFlags[j] = (byte)chunk[pos++];
                    }
                    extraFlags = new byte[glyphCount];
                    for (int j = 0; j < glyphCount; j++) {
                        extraFlags[j] = (byte)chunk[pos++];
                    }
                }
			}

			// Read operations
			int operationCount = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8);
			if (operationCount > 0) {
				glyphIndex = new byte[operationCount];
				for (int i = 0; i < glyphIndex.length; i++) {
					glyphIndex[i] = (byte) chunk[pos++];
				}

				// offsets are words when flag 0x400 is set, else signed bytes
				offsetX = new short[operationCount];
				for (int i = 0; i < offsetX.length; i++) {
                    if ((formatFlags & 0x0400) != 0) {
                        offsetX[i] = (short)((chunk[pos++] & 0xFF) + ((chunk[pos++] & 0xFF) << 8));
                    } else {
                        offsetX[i] = (short) chunk[pos++];
                    }
				}

				offsetY = new short[operationCount];
				for (int i = 0; i < offsetY.length; i++) {
                    if ((formatFlags & 0x0400) != 0) {
                        offsetY[i] = (short)((chunk[pos++] & 0xFF) + ((chunk[pos++] & 0xFF) << 8));
                    } else {
                        offsetY[i] = (short) chunk[pos++];
                    }
				}

                if ((formatFlags & 0x4000) != 0) {
                    pageIndex = new byte[operationCount];
                    for (int i = 0; i < pageIndex.length; i++) {
                        pageIndex[i] = (byte) chunk[pos++];
                    }
                }

				glyphFlags = new byte[operationCount];
				for (int i = 0; i < glyphFlags.length; i++) {
					glyphFlags[i] = (byte) chunk[pos++];
				}
			}

            // Parse glyph group data
            int groupCount = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8);
            if (groupCount > 0) {
                groupSizes = new byte[groupCount];
                groupStart = new short[groupCount];

                short startIndex = 0;
                for (int i = 0; i < groupCount; i++) {
                    groupSizes[i] = (byte) chunk[pos++];
                    groupStart[i] = startIndex;
                    startIndex += (groupSizes[i] & 0xFF);
                }

                // measure each group by running drawGlyphs in bounds mode
                this.glyphWidth = new short[groupSizes.length];
                this.glyphHeight = new short[groupSizes.length];

                int[] bounds = new int[4];
                for (int i = 0; i < groupSizes.length; i++) {
                    int dOfsX = 0;
                    int dOfsY = 0;
                    minX = minY = 26214400;
                    maxX = maxY = -26214400;
                    drawMode = 1;
                    drawGlyphs(i, dOfsX, dOfsY, 0);
                    drawMode = 0;
                    bounds[0] = minX;
                    bounds[1] = minY;
                    bounds[2] = maxX;
                    bounds[3] = maxY;
                    glyphWidth[i] = (short)(bounds[2] - bounds[0]);
                    glyphHeight[i] = (short)(bounds[3] - bounds[1]);
                }
            }

            // Read frame data
            int frameCount = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8);
            if (frameCount > 0) {
                frameIndex = new byte[frameCount];
                for (int i = 0; i < frameIndex.length; i++) {
                    frameIndex[i] = (byte) chunk[pos++];
                }

                frameAux = new byte[frameCount];
                for (int i = 0; i < frameAux.length; i++) {
                    frameAux[i] = (byte) chunk[pos++];
                }

                frameOffsetX = new byte[frameCount];
                for (int i = 0; i < frameOffsetX.length; i++) {
                    frameOffsetX[i] = (byte) chunk[pos++];
                }

                frameOffsetY = new byte[frameCount];
                for (int i = 0; i < frameOffsetY.length; i++) {
                    frameOffsetY[i] = (byte) chunk[pos++];
                }

                frameFlags = new byte[frameCount];
                for (int i = 0; i < frameFlags.length; i++) {
                    frameFlags[i] = (byte) chunk[pos++];
                }
            }

            // Cache advance index data
            int advanceCount = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8);
            if (advanceCount > 0) {
                advanceTable = new byte[advanceCount];
                advanceOffsets = new short[advanceCount];

                short cumulativeOffset = 0;
                for (int i = 0; i < advanceCount; i++) {
                    advanceTable[i] = (byte) chunk[pos++];
                    advanceOffsets[i] = cumulativeOffset;
                    cumulativeOffset += advanceTable[i] & 0xFF;
                }
            }

            formatFlags |= (chunk[pos++] & 0xFF) |
                ((chunk[pos++] & 0xFF) << 8) |
                ((chunk[pos++] & 0xFF) << 16) |
                ((chunk[pos++] & 0xFF) << 24);

            // paletted glyph pixels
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
                        for (int colorById = 0; colorById < paletteSize; colorById++) {
                            int color = ((chunk[pos++] & 0xFF) |
                                        ((chunk[pos++] & 0xFF) << 8) |
                                        ((chunk[pos++] & 0xFF) << 16) |
                                        ((chunk[pos++] & 0xFF) << 24));
                            if ((color & 0xFF000000) != 0xFF000000) {
                                hasAlpha = true;
                            }
                            palettes[palIdx][colorById] = color;
                        }
                    } else if (paletteType == 17476) { // 16-bit ARGB 4444
                        for (int colorById = 0; colorById < paletteSize; colorById++) {
                            int color = (chunk[pos++] & 0xFF) |
                                       ((chunk[pos++] & 0xFF) << 8);
                            if ((color & 0xF000) != 0xF000) {
                                hasAlpha = true;
                            }
                            palettes[palIdx][colorById] = (color & 61440) << 16 | (color & 61440) << 12 | (color & 3840) << 12 | (color & 3840) << 8 | (color & 240) << 8 | (color & 240) << 4 | (color & 15) << 4 | color & 15;
                        }
                    } else if (paletteType == 25861) { // 16-bit RGB 565
                        for (int colorById = 0; colorById < paletteSize; colorById++) {
                            int color = (chunk[pos++] & 0xFF) |
                                       ((chunk[pos++] & 0xFF) << 8);
                            int alpha = -16777216;

                            if (color == 63519) { // 0xF81F is fully transparent
                                alpha = 0x00000000;
                                hasAlpha = true;
                            }
                            palettes[palIdx][colorById] = (color & 63488) << 8 | (color & 2016) << 5 | (color & 31) << 3 | alpha;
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
                if (glyphCount > 0) {
                    rowOffsets = new int[glyphCount];
                    int totalSize = 0;

                    // Calculate total pixel data size
                    int tempPos = pos;
                    for (int i = 0; i < glyphCount; i++) {
                        int dataSize = (chunk[tempPos++] & 0xFF) | ((chunk[tempPos++] & 0xFF) << 8);
                        rowOffsets[i] = totalSize;
                        tempPos += dataSize;
                        totalSize += dataSize;
                    }

                    // Copy the per-glyph pixel data
                    pixelData = new byte[totalSize];
                    for (int i = 0; i < glyphCount; i++) {
                        int dataSize = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8);
                        System.arraycopy(chunk, pos, pixelData, rowOffsets[i], dataSize);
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

                sheetData = new byte[totalPaletteDataSize];
                System.arraycopy(chunk, pos, sheetData, 0, totalPaletteDataSize);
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
            int charCode = 0, alternativeCount = 0;

            // Read bucket index and alternative count based on encoding type
            switch (mapType) {
                case 0: // 8-bit encoding
                    charCode = chunk[pos++] & 0xFF;
                    alternativeCount = chunk[pos++] & 0xFF;
                    break;

                case 1: // 16-bit encoding
                    charCode = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8);
                    alternativeCount = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8);
                    break;

                case 2: // 32-bit encoding
                    charCode = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8) |
                              ((chunk[pos++] & 0xFF) << 16) | ((chunk[pos++] & 0xFF) << 24);
                    alternativeCount = (chunk[pos++] & 0xFF) | ((chunk[pos++] & 0xFF) << 8) |
                                      ((chunk[pos++] & 0xFF) << 16) | ((chunk[pos++] & 0xFF) << 24);
                    break;

                default:
                    break;
            }

            // Create extended mapping entry
            int[] extendedMapping = new int[(alternativeCount << 1) + 2];
            extendedMapping[0] = charMap[charCode][0];
            extendedMapping[1] = charMap[charCode][1];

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

            charMap[charCode] = extendedMapping;
        }
    }

    // maps a character code to a glyph group index
    private static int mapChar(int charCode) {
        int mappedChar = charCode % charMapSize;

        if (charMap[mappedChar][0] == charCode) {
            return charMap[mappedChar][1];
        }

        // search the bucket's alternative entries
        int i = 2;
        int length = charMap[mappedChar].length;
        for (; i < length && charMap[mappedChar][i] != charCode; i += 2) {
        }
        if (i > length) {
            return 1;
        }
        if (i + 1 < charMap[mappedChar].length) {
            return charMap[mappedChar][i + 1];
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
				pageImages[i] = new Image[glyphCount];
			}
		}
	}

	// builds the images of glyphs start..end for a page; base >= 0 shares another page's images
	final void buildPage(int pageId, int start, int end, int base) {
		if (glyphCount == 0) return;

		if (end == -1) {
			end = glyphCount - 1;
		}

		if (pageImages == null) {
			pageImages = new Image[pageCount][];
		}

        if ((formatFlags & (1 << 24)) != 0) {
			if (pageImages[pageId] == null) {
				pageImages[pageId] = new Image[glyphCount];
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
				int dataMid = 3 * paletteSize + 4;
				int dataEnd = paletteSize + 4;
				System.arraycopy(sheetData, pageId * (dataMid + dataEnd), pixelData, 41, dataMid);
				System.arraycopy(sheetData, pageId * (dataMid + dataEnd) + dataMid, pixelData, 41 + dataMid + 8, dataEnd);
				pageImages[pageId][0] = Image.createImage(pixelData, 0, pixelData.length);
			} catch (Exception e) {
			}
		}
	}

	final void release() {
        if ((formatFlags & (1 << 29)) != 0) {
			sheetData = null;
		}
		pixelData = null;
		rowOffsets = null;
	}

	final int getAdvance(int i) {
		return (advanceTable[i] & 0xFF);
	}

    final short getGlyphWidth(int i) {
		return this.glyphWidth[i];
	}

    final short getGlyphHeight(int i) {
		return this.glyphHeight[i];
	}

    static void setGraphics(Graphics g) {
        graphics = g;
    }

	// draws one frame of an animated glyph
	final void drawGlyph(int codeID, int rotLevel, int x, int y, int mode) {
		int ofsFog = advanceOffsets[codeID] + rotLevel;
		int group = (frameIndex[ofsFog] & 0xFF) | (frameFlags[ofsFog] & 0xC0) << 2;

		int xpos;
		int ypos;
		if ((mode & 0x04) != 0) {
            if ((mode & 0x1) != 0) {
                ypos = y - frameOffsetX[ofsFog];
            } else {
                ypos = y + frameOffsetX[ofsFog];
            }
            if ((mode & 0x2) != 0) {
                xpos = x - frameOffsetY[ofsFog];
            } else {
                xpos = x + frameOffsetY[ofsFog];
            }
        } else {
            if ((mode & 0x1) != 0) {
                xpos = x - frameOffsetX[ofsFog];
            } else {
                xpos = x + frameOffsetX[ofsFog];
            }
            if ((mode & 0x2) != 0) {
                ypos = y - frameOffsetY[ofsFog];
            } else {
                ypos = y + frameOffsetY[ofsFog];
            }
        }

        drawGlyphs(group, xpos, ypos, mode ^ frameFlags[ofsFog] & 0xF);
	}

	// draws all parts of a glyph group; mode bits: 1 flip x, 2 flip y, 4 swap axes
	final void drawGlyphs(int opStart, int x, int y, int mode) {
		int opLength = groupSizes[opStart] & 0xFF;
		for (int j = 0; j < opLength; ++j) {
			int k = groupStart[opStart] + j;
			// 0xC0: high bits of the image index, 0x10: nested group, 0x0F: transform
			int flags = glyphFlags[k] & 0xFF;

			int imageSpat = (glyphIndex[k] & 0xFF) | (flags & 0xC0) << 2;

            if ((formatFlags & 0x4000) != 0) {
                this.currentPage = pageIndex[k] & 0xFF;
            }

            int xpos;
            int ypos;
			if ((mode & 0x04) != 0) {
				if ((flags & 0x10) != 0) {
                    if ((mode & 0x1) != 0) {
                        ypos = y - offsetX[k];
                    } else {
                        ypos = y + offsetX[k];
                    }
                    if ((mode & 0x2) != 0) {
                        xpos = x - offsetY[k];
                    } else {
                        xpos = x + offsetY[k];
                    }
				} else {
                    if ((mode & 0x1) != 0) {
                        ypos = y - (offsetX[k] + (imageWidth[imageSpat] & 0xFF));
                    } else {
                        ypos = y + offsetX[k];
                    }
                    if ((mode & 0x2) != 0) {
                        xpos = x - (offsetY[k] + (imageHeight[imageSpat] & 0xFF));
                    } else {
                        xpos = x + offsetY[k];
                    }
				}
            } else if ((flags & 0x10) != 0) {
                if ((mode & 0x1) != 0) {
                    xpos = x - offsetX[k];
                } else {
                    xpos = x + offsetX[k];
                }
                if ((mode & 0x2) != 0) {
                    ypos = y - offsetY[k];
                } else {
                    ypos = y + offsetY[k];
                }
            } else {
                if ((mode & 0x1) != 0) {
                    xpos = x - (offsetX[k] + (imageWidth[imageSpat] & 0xFF));
                } else {
                    xpos = x + offsetX[k];
                }
                if ((mode & 0x2) != 0) {
                    ypos = y - (offsetY[k] + (imageHeight[imageSpat] & 0xFF));
                } else {
                    ypos = y + offsetY[k];
                }
            }

            if ((flags & 0x10) != 0) {
                drawGlyphs(imageSpat, xpos, ypos, mode ^ flags & 0xF);
            } else {
                drawGlyphImage(imageSpat, xpos, ypos, mode ^ flags & 0xF);
            }
		}
	}

	final void drawGlyphImage(int imgIndex, int x, int y, int mode) {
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

            if (((formatFlags & 0x80) != 0) && hiddenFlags[imgIndex] != 0) { // hidden glyph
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
                    graphics.drawRegion(img, (sourceX[imgIndex] & 0xFFFF), (sourceY[imgIndex] & 0xFFFF), imgWidth, imgHeight, transformTable[mode & 0x7], x, y, 0);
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

                    BitmapFont cachedFont;
                    if (cachedIndex >= 0 && (cachedFont = cacheOwners[this.cacheIndex][cacheSlot]) != null) {
                        cachedFont.pageImages[cachedPage][cachedIndex] = null;
                    }

                    cacheKeys[this.cacheIndex][cacheSlot] = (short) ((imgIndex & 0xFFF) + (this.currentPage << 12));
                    cacheOwners[this.cacheIndex][cacheSlot] = this;
                    this.pageImages[this.currentPage][imgIndex] = img;

                    cacheNext[this.cacheIndex] = (cacheNext[this.cacheIndex] + 1) % cacheCapacity[this.cacheIndex];
                }

				switch (drawMode) {
					case 0:
                        if ((mode & 0x7) == 0) {
                            graphics.drawImage(img, x, y, 0);
                            return;
                        }
                        graphics.drawRegion(img, 0, 0, imgWidth, imgHeight, transformTable[mode & 0x7], x, y, 0);
						break;
					default:
						break;
				}
			}
		}
	}

    // decodes a glyph's pixels into the shared pixel buffer using the current page's palette
    private int[] createPixels(int indexId) {
		if (pixelData == null || rowOffsets == null) {
            return null;
        }

        int w = imageWidth[indexId] & 0xFF;
        int h = imageHeight[indexId] & 0xFF;
        byte[] pixelData = this.pixelData;
        int dataPointer = rowOffsets[indexId];
        int pixelIndex = 0;
        int totalPixels = w * h;
        int[] rgbData = pixelBuffer;
        int pc;
        int[] pal = palettes[currentPage];

        if (pal == null) {
            return null;
        }

        if (compression == 0x64F0) { // 25840: run length above the colour index bits
            while (pixelIndex < totalPixels) {
                int v = pixelData[dataPointer++] & 0xFF;
                pc = pal[v & bitMask];
                v >>= bitShift;

                do {
                    rgbData[pixelIndex++] = pc;
                } while (--v >= 0);
            }
        } else if (compression == 0x27F1) { // 10225: runs of one colour or single indices
            while (pixelIndex < totalPixels) {
                int v = pixelData[dataPointer++] & 0xFF;
                if (v > 127) {
                    pc = pal[pixelData[dataPointer++] & 0xFF];
                    v -= 128;
                    while (v-- > 0) {
                        rgbData[pixelIndex++] = pc;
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
                    pc = pal[pixelData[dataPointer++] & 0xFF];
                    while (v-- > 0) {
                        rgbData[pixelIndex++] = pc;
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

	final void setLeading(int lines) {
        leading = lines;
	}

	final int getBaseHeight() {
		return this.imageHeight[0] & 0xFF;
	}

    // splits text into lines; returns the line count followed by (end index, width) pairs
    final short[] wrapText(String str, int maxWidth) {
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
            str.charAt(u);
        }

        for (int u = 0; u < stringLength; u++) {
			char currentChar;

			if ((currentChar = str.charAt(u)) == ' ') {
                lineWidth += (imageWidth[0] & 0xFF) + offsetX[0];
                lastSpacePosition = (short) u;
                currentWordWidth = 0;
				inWord = true;
                if (lineWidth > maxWidth) {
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

                if (glyph >= groupSizes.length) {
                    glyph = 0;
                }
                if ((glyphIndex[glyph] & 0xFF) >= glyphCount) {
                    glyph = 0;
                }
                int advance = glyphWidth[glyph] + offsetX[0];
                currentWordWidth += advance;
                lineWidth += advance;
                if (lineWidth > maxWidth && inWord) {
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

    final int getLineOffset(int c) {
        int baseHeight = this.getBaseHeight();
        return c * (baseHeight + this.leading);
    }

    // draws up to size lines of wrapped text, starting at line offset
    final void drawWrapped(String str, short[] lineInfo, int x, int y, int offset, int size, int anchor) {
        if (lineInfo == null) {
            lineInfo = lineBuffer;
        }

        short lineNum = lineInfo[0];
        short lh = (short) (this.imageHeight[0] & 0xFF);

        if (size == -1) {
            size = lineNum + 1;
        }

        if ((anchor & 32) != 0) {
            y -= this.getLineOffset(lineNum - 1);
        } else if ((anchor & 2) != 0) {
            y -= this.getLineOffset(lineNum - 1) >> 1;
        }
		this.savedPage = this.currentPage;
        int oc = 0;
        for (int u = offset; u < lineNum && oc <= size - 1; ++u, ++oc) {
            rangeStart = u > 0 ? (int) lineInfo[(u - 1 << 1) + 1] : 0;
            rangeEnd = lineInfo[(u << 1) + 1];
            if (rangeStart < str.length() && str.charAt(rangeStart) == '\n') {
                rangeStart++;
            }
            int offX = x;
            int offY = y + oc * (lh + leading);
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
	final void measure(String aTxt) {
		maxWidth = 0;
		totalHeight = this.imageHeight[0] & 0xFF;
		int width = 0;
		char c;
		int start = rangeStart >= 0 ? rangeStart : 0;
		int length = rangeEnd >= 0 ? rangeEnd : aTxt.length();
		for (int curTxt = start; curTxt < length; curTxt++) {
			if ((c = aTxt.charAt(curTxt)) == '\\') {
				curTxt++;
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
						curTxt++;
						continue;
					}
					if (c != '\u0002') {
						continue;
					}
					// \2 is followed by a raw glyph index
					curTxt++;
					glyph = aTxt.charAt(curTxt);
				}
				width += this.glyphWidth[glyph] + offsetX[0];
			}
		}
		if (width > maxWidth) {
			maxWidth = width;
		}
		if (maxWidth > 0) {
			maxWidth -= offsetX[0];
		}
	}

	final void drawString(String str, int x, int y, int mods) {
		char l;

        boolean overloadState = restoreState;
        restoreState = true;

        int offY = y - offsetY[0];

		// Graphics anchor bits: HCENTER, VCENTER, RIGHT, BOTTOM
		if ((mods & 0x2B) != 0) {
			measure(str);
			if ((mods & 0x8) != 0) {
				x -= maxWidth;
			} else if ((mods & 0x1) != 0) {
				x -= maxWidth >> 1;
			}
			if ((mods & 0x20) != 0) {
				offY -= totalHeight;
			} else if ((mods & 0x2) != 0) {
				offY -= totalHeight >> 1;
			}
		}
        int offX = x;

		if (overloadState) {
			savedPage = currentPage;
		}

		int start = rangeStart >= 0 ? rangeStart : 0;
		int length = rangeEnd >= 0 ? rangeEnd : str.length();

		for (int curTxt = start; curTxt < length; curTxt++) {
			if ((l = str.charAt(curTxt)) == '\\') {
				// a backslash and a digit select the page
				curTxt++;
				currentPage = (str.charAt(curTxt) & 0xFF) - '0';
			} else if (l > ' ' && l != '\u00ff') {
				int c = mapChar(l);
				drawGlyphs(c, offX, offY, 0);
                offX += this.glyphWidth[c] + this.offsetX[0];
			} else if (l == ' ') {
                offX += (this.imageWidth[0] & 0xFF) + this.offsetX[0];
			} else if (l == '\n') {
				offX = x;
                offY += leading + (this.imageHeight[0] & 0xFF);
			} else if (l == '\u00ff') {
				currentPage = savedPage;
			} else if (l < pageCount) {
				// control characters below pageCount select the page
				currentPage = l;
			}
		}
		if (overloadState) {
			currentPage = savedPage;
		}
	}

    final void setPage(int page) {
        if (page < pageCount) {
			currentPage = page;
		}
    }
}
