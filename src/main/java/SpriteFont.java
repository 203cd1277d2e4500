import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFont {
	public int frameCount;
	public byte frameWidths[];
	public byte frameHeights[];
	public byte rectWidths[];
	public byte rectHeights[];
	public int rectColors[];
	public int rectCount;
	public byte groupCounts[];
	public byte groupRects[];
	public short groupOffsets[];
	public byte partData[];
	public short pixelOffsets[];
	public byte pixelData[];
	public Image images[][];
	public boolean hasAlpha;
	public static int alphaTint;
	public short pixelFormat;
	public int paletteCount;
	public int palettes[][];
	public static String text;
	public static byte textBytes[];
	public static boolean useStringText;
	private static int rangeStart = -1;
	private static int rangeEnd = -1;
	public static boolean italic;
	public static boolean skipLang1;
	public static boolean skipLang0;
	public int currentPalette;
	public static int pixelBuffer[] = new int[10240];
	public static int clipBounds[] = new int[4];
	public static int wrapWidth;
	public static int maxHeight;
	public static int lineCount;
	public static int startLine;
	public static short lineBreaks[] = new short[50];
	public static byte lineWidths[] = new byte[50];
	public byte charMap[];
	public static byte wrapBuffer[];
	public static int wrapPos;
	public int baseline;
	public byte animData[];
	public byte animIds[];
	public short animOffsets[];
	public int indexMask;
	public int indexShift;
	public int frameMap[][];
	private int activeSequence;

	public SpriteFont() {
		baseline = 0;
	}

	public final void load(byte abyte0[], int i, int j8) {
		try {
			// i points at the last byte read; skip the two header bytes
			i++;
			int l = (abyte0[++i] & 0xff) + ((abyte0[++i] & 0xff) << 8) + ((abyte0[++i] & 0xff) << 16) + ((abyte0[++i] & 0xff) << 24);
			if ((l & 1) != 0) {
				frameCount = (abyte0[++i] & 0xff) + ((abyte0[++i] & 0xff) << 8);
				if (frameCount > 0) {
					frameWidths = new byte[frameCount];
					frameHeights = new byte[frameCount];
					for (int j = 0; j < frameCount; j++)
						if ((abyte0[(i + 1)] & 0xff) == 255 || (abyte0[(i + 1)] & 0xff) == 254) {
							frameWidths[j] = abyte0[++i];
							// For rect frames the height byte stores the rect index, read back
							// masked to 0..255. The rect tables hold 150 entries shared by all
							// rect frames.
							frameHeights[j] = (byte) rectCount;
							if(rectCount==0) {
							  rectWidths = new byte[150];
								rectHeights = new byte[150];
								rectColors = new int[150];}
							
							// Colour bytes are stored blue, green, red, alpha.
							int b = (abyte0[++i] & 0xff), g = (abyte0[++i] & 0xff), r = (abyte0[++i] & 0xff),a = (abyte0[++i] & 0xff);
							rectColors[rectCount] = packArgb(a, r, g, b, j8);
							rectWidths[rectCount] = abyte0[++i];
							rectHeights[rectCount] = abyte0[++i];
							rectCount++;
						} else {
							frameWidths[j] = abyte0[++i];
							frameHeights[j] = abyte0[++i];
						}

				}
			}
			if ((l & 0x100) != 0) {
				int k = (abyte0[++i] & 0xff) + ((abyte0[++i] & 0xff) << 8);
				if (k > 0) {
					partData = new byte[k * 4];
					System.arraycopy(abyte0, i + 1, partData, 0, partData.length);
					i += partData.length;
				}
				k = (abyte0[++i] & 0xff) + ((abyte0[++i] & 0xff) << 8);
				if (k > 0) {
					groupCounts = new byte[k];
					groupOffsets = new short[k];
					for (int l1 = 0; l1 < k; l1++) {
						groupCounts[l1] = abyte0[++i];
						// With this flag clear, each group count is followed by a padding byte.
						if ((l & 0x800) == 0)
							i++;
						groupOffsets[l1] = (short) ((abyte0[++i] & 0xff) + ((abyte0[++i] & 0xff) << 8));
					}

					if ((l & 0x1000) == 0) {
						groupRects = new byte[k * 4];
						System.arraycopy(abyte0, i + 1, groupRects, 0, k * 4);
						i += groupRects.length;
					}
				}
			}
			if ((l & 0x10000) != 0) {
				int i1 = (abyte0[++i] & 0xff) + ((abyte0[++i] & 0xff) << 8);
				if (i1 > 0) {
					animData = new byte[i1 * 5];
					System.arraycopy(abyte0, i + 1, animData, 0, animData.length);
					i += animData.length;
				}
				i1 = (abyte0[++i] & 0xff) + ((abyte0[++i] & 0xff) << 8);
				if (i1 > 0) {
					animIds = new byte[i1];
					animOffsets = new short[i1];
					for (int i2 = 0; i2 < i1; i2++) {
						animIds[i2] = abyte0[++i];
						i++;
						animOffsets[i2] = (short) ((abyte0[++i] & 0xff) + ((abyte0[++i] & 0xff) << 8));
					}

				}
			}
			if (frameCount <= 0)
				return;
			if ((l & 0x1000000) != 0) {
				int j1 = (short) ((abyte0[++i] & 0xff) + ((abyte0[++i] & 0xff) << 8));
				paletteCount = (abyte0[++i] & 0xff);
				int k1 = (abyte0[++i] & 0xff);
				// At most 16 palettes fit. Only the colour encoding below fills entries; otherwise
				// each palette keeps its zeroed array.
				palettes = new int[16][];
				for (int j2 = 0; j2 < paletteCount; j2++) {
					palettes[j2] = new int[k1];
					if (j1 == 21781) {
						// 16-bit 1555 colours, top bit set means opaque
						for (int j3 = 0; j3 < k1; j3++) {
							int a = 255;
							int rgb = (abyte0[++i] & 0xff) + ((abyte0[++i] & 0xff) << 8);
							if ((rgb & 0x8000) != 32768) {
								a = 0;
								hasAlpha = true;
							}
							// Moves each 5-bit field to the top of its byte: 0xFFFF gives 0xF8 for
							// red, green and blue with alpha 255. An entry without the top bit
							// gets alpha 0.
							palettes[j2][j3] = packArgb(a, (rgb & 0x7c00) >> 7, (rgb & 0x3e0) >> 2, (rgb & 0x1f) << 3, j8);
						}

					}
				}

				pixelFormat = (short) ((abyte0[++i] & 0xff) + ((abyte0[++i] & 0xff) << 8));
				if (pixelFormat == 25840) {
					int i5 = k1 - 1;
					indexMask = 1;
					// Finds the bits needed for a palette index. Example: 16 colours gives i5 =
					// 15, four shifts, indexShift = 4 and indexMask = 15, so the low 4 bits pick
					// the colour and the rest give the run length.
					for (indexShift = 0; i5 != 0; indexShift++) {
						i5 >>= 1;
						indexMask <<= 1;
					}

					indexMask--;
				}
				if (frameCount > 0) {
					pixelOffsets = new short[frameCount];
					int j5 = 0;
					// First pass only walks the size prefixes to get each frame's offset and the
					// total size without moving i. The second pass copies the bytes. Offsets are
					// read back masked, so the total may reach 65535.
					int l4 = i + 1;
					for (int k5 = 0; k5 < frameCount; k5++) {
						int j6 = (abyte0[l4++] & 0xff) + ((abyte0[l4++] & 0xff) << 8);
						pixelOffsets[k5] = (short) j5;
						l4 += j6;
						j5 += j6;
					}

					pixelData = new byte[j5];
					for (int l5 = 0; l5 < frameCount; l5++) {
						int i6 = (abyte0[++i] & 0xff) + ((abyte0[++i] & 0xff) << 8);
						System.arraycopy(abyte0, i + 1, pixelData, pixelOffsets[l5] & 0xffff, i6);
						i += i6;
					}

				}
			}
			frameMap = new int[32][];
			// -1 turns off frameMap remapping in drawFrame.
			activeSequence = -1;
		} catch (Exception _ex) {
			return;
		}
	}

	private static int packArgb(int alpha, int r, int g, int b, int j8) {
		if (j8 == 1) {
			// Mode 1 dims red and green to half and blue to 85%: 200 becomes 100 for red and 170
			// for blue.
			r = (r * 50) / 100;
			g = (g * 50) / 100;
			b = (b * 85) / 100;
		}
		return (alpha << 24) | (r << 16) | (g << 8) | b;
	}

	public final void buildImages(int palIdx, int first, int last, int srcPal) {
		if (frameCount == 0) return;
		if (last == -1) last = frameCount - 1;
		if (images == null) images = new Image[paletteCount][];
		if (images[palIdx] == null) images[palIdx] = new Image[frameCount];

		// Reuses the Image objects of an already built palette instead of decoding them again.
		if (srcPal >= 0) {
			for (int i = first; i <= last; i++) {
				images[palIdx][i] = images[srcPal][i];
			}
			return;
		}

		int oldPal = currentPalette;
		// decodeFrame reads currentPalette, so it is switched for the build and then restored.
		currentPalette = palIdx;
		for (int i = first; i <= last; i++) {
			int w = frameWidths[i] & 255;
			int h = frameHeights[i] & 255;
			if (w == 255 || w == 254) continue;

			int pixels[] = decodeFrame(i, 0);
			if (pixels == null) continue;

			boolean hasAlpha = false;
			int count = w * h;
			for (int j = 0; j < count; j++) {
				if ((pixels[j] & 0xff000000) != 0xff000000) {
					hasAlpha = true;
					break;
				}
			}
			images[palIdx][i] = Image.createRGBImage(pixels, w, h, hasAlpha);
		}
		currentPalette = oldPal;
	}

	public final int getAnimValue(int i, int j) {
		return animData[(animOffsets[i] + j) * 5 + 1] & 0xff;
	}

	public final int getAnimId(int i) {
		return animIds[i] & 0xff;
	}

	public final void getAnimBounds(int aai[], int i, int j, int k, int l, int i1, int j1, int k1) {
		int l1 = (animOffsets[i] + j) * 5;
		int i2 = animData[l1] & 0xff;
		// Anim offsets apply only when flag 0x20 is set.
		if ((i1 & 0x20) != 0) {
			if ((i1 & 1) != 0)
				j1 += animData[l1 + 2];
			else
				j1 -= animData[l1 + 2];
			if ((i1 & 2) != 0)
				k1 += animData[l1 + 3];
			else
				k1 -= animData[l1 + 3];
		}
		computePartBounds(aai, i2, k, l, i1 ^ animData[l1 + 4] & 0xf, j1, k1);
	}

	public final void computePartBounds(int aai[], int i, int j, int k, int l, int i1, int j1) {
		// Group rects hold 4 bytes: signed x and y, unsigned width and height. The result is left,
		// top, right and bottom.
		int k1 = i << 2;
		int l1 = groupRects[k1++];
		int i2 = groupRects[k1++];
		int j2 = groupRects[k1++] & 0xff;
		int k2 = groupRects[k1] & 0xff;
		if ((l & 1) != 0)
			i1 += l1 + j2;
		else
			i1 -= l1;
		if ((l & 2) != 0)
			j1 += i2 + k2;
		else
			j1 -= i2;
		aai[0] = j - i1;
		aai[1] = k - j1;
		aai[2] = aai[0] + j2;
		aai[3] = aai[1] + k2;
	}

	public final void getFrameBounds(int ai[], int i, int j, int k) {
		ai[0] = j;
		ai[1] = k;
		ai[2] = j + (frameWidths[i] & 0xff);
		ai[3] = k + (frameHeights[i] & 0xff);
	}

	public final void drawAnim(Graphics g, int i, int j, int k, int l, int i1, int j1, int k1) {
		int l1 = (animOffsets[i] + j) * 5;
		int i2 = animData[l1] & 0xff;
		if ((i1 & 1) != 0)
			j1 += animData[l1 + 2];
		else
			j1 -= animData[l1 + 2];
		if ((i1 & 2) != 0)
			k1 += animData[l1 + 3];
		else
			k1 -= animData[l1 + 3];
		drawGroup(g, i2, k - j1, l - k1, i1 ^ animData[l1 + 4] & 0xf, j1, k1);
	}

	public final void drawGroup(Graphics g, int i, int j, int k, int l, int i1, int j1) {
		int k1 = groupCounts[i] & 0xff;
		for (int l1 = 0; l1 < k1; l1++)
			drawPart(g, i, l1, j, k, l, i1, j1);

	}

	private void drawPart(Graphics g, int i, int j, int k, int l, int i1, int j1, int k1) {
		// Each part has 4 bytes: frame or group index, x and y offsets, and flags. Flag 0x10 makes
		// the part a nested group, and its low 4 bits are XORed into the flip bits.
		int l1 = (groupOffsets[i] + j) << 2;
		int i2 = partData[l1 + 3] & 0xff;
		int j2 = partData[l1] & 0xff;
		int k2, l2;
		if ((i1 & 1) != 0)
			k2 = k - partData[l1 + 1];
		else
			k2 = k + partData[l1 + 1];
		if ((i1 & 2) != 0)
			l2 = l - partData[l1 + 2];
		else
			l2 = l + partData[l1 + 2];
		if ((i2 & 0x10) != 0) {
			drawGroup(g, j2, k2, l2, i1 ^ i2 & 0xf, j1, k1);
		} else {
			if ((i1 & 1) != 0)
				k2 -= frameWidths[j2] & 0xff;
			if ((i1 & 2) != 0)
				l2 -= frameHeights[j2] & 0xff;
			if (images == null && GameManager.drawingUnit != null) {
				// frame index spans several sprites; find the one that holds it
				int k3 = 0;
				// Example with thresholds 9, 19 and frame 12: k3 becomes 1 and the frame becomes
				// 12 - 9 - 1 = 2 in the second sprite.
				for (; k3 < 7 && GameManager.partFrameEnds[GameManager.drawingUnit.gender][k3] < j2; k3++);
				if (k3 != 0)
					j2 = j2 - GameManager.partFrameEnds[GameManager.drawingUnit.gender][k3 - 1] - 1;
				GameManager.sprites[GameManager.drawingUnit.spriteIds[k3 + 1]].currentPalette = GameManager.drawingUnit.paramBytes[k3 + 1];
				GameManager.sprites[GameManager.drawingUnit.spriteIds[k3 + 1]].drawFrame(g, j2, k2, l2, i1 ^ i2 & 0xf);
			} else {
				drawFrame(g, j2, k2, l2, i1 ^ i2 & 0xf);
			}
		}
	}

	public final void drawFrame(Graphics g, int i, int j, int k, int l) {
		if (activeSequence >= 0) i = frameMap[activeSequence][i];
		int i1 = frameWidths[i] & 255;
		int j1 = frameHeights[i] & 255;
		if (i1 == 255 || i1 == 254) {
			// 255 draws an outline, 254 a filled rectangle; the height byte indexes the rect tables
			int w = frameHeights[i] & 255;
			int rectW = rectWidths[w] & 255;
			int rectH = rectHeights[w] & 255;
			g.setColor(rectColors[w]);
			if (i1 == 255) {
				g.drawRect(j, k, rectW, rectH);
			} else {
				g.fillRect(j, k, rectW, rectH);
			}
			return;
		}
		// Frames lying wholly outside the clip are skipped before any decoding.
		if (j + i1 < g.getClipX() || j > g.getClipX() + g.getClipWidth())
			return;
		if (k + j1 < g.getClipY() || k > g.getClipY() + g.getClipHeight())
			return;
		Image image = null;
		if (images != null && currentPalette < images.length && images[currentPalette] != null) image = images[currentPalette][i];
		if (image == null) {
			int pixels[];
			if ((pixels = decodeFrame(i, l)) == null) {
				return;
			} else {
				g.drawRGB(pixels, 0, i1, j, k, i1, j1, hasAlpha);
				return;
			}
		}
		// Bit 1 mirrors and bit 2 flips vertically. The transform values are the MIDP Sprite
		// constants: 3 is ROT180, meaning both flips, 2 is MIRROR and 1 is MIRROR_ROT180.
		if ((l & 1) != 0) {
			if ((l & 2) != 0)
				g.drawRegion(image, 0, 0, i1, j1, 3, j, k, 0);
			else
				g.drawRegion(image, 0, 0, i1, j1, 2, j, k, 0);
		} else {
			if ((l & 2) != 0)
				g.drawRegion(image, 0, 0, i1, j1, 1, j, k, 0);
			else
				g.drawImage(image, j, k, 0);
		}
	}

	private int[] decodeFrame(int i, int l) {
		if (pixelData == null || pixelOffsets == null) return null;

		int widht = frameWidths[i] & 255;
		int height = frameHeights[i] & 255;

		// Every decode fills the same static buffer, so a returned array is overwritten by the
		// next decode and a frame may hold at most 10240 pixels.
		int aai[] = pixelBuffer;
		int ai[] = null;
		if ((ai = palettes[currentPalette]) == null) return null;

		byte src[] = pixelData;
		int pos = pixelOffsets[i] & 0xffff;
		int ai5 = 0;
		int max = widht * height;

		if (pixelFormat == 25840) {
			while (ai5 < max) {
				// Low indexShift bits index the palette and the high bits hold the run length
				// minus one. Example with indexShift 4: 0x35 writes colour 5 four times.
				int rle = src[pos++] & 0xff;
				int rgb = ai[rle & indexMask];
				int cnt = rle >> indexShift;
				// The post-decrement with >= writes cnt + 1 pixels, so a zero count still draws
				// one pixel.
				while (cnt-- >= 0) {
					if(alphaTint!=0) {
						rgb = (rgb&0x00ffffff)|(alphaTint<<24);
					}
					aai[ai5++] = rgb;
				}
			}
		} else if (pixelFormat == 10225) {
			while (ai5 < max) {
				int rle = src[pos++] & 0xff;
				// A byte above 127 is a run of (byte - 128) copies of the colour indexed by the
				// next byte; any other byte is a single palette index.
				if (rle > 127) {
					int rgb = ai[src[pos++] & 255];
					int cnt = rle - 128;
					while (cnt-- > 0)
						aai[ai5++] = rgb;
				} else {
					aai[ai5++] = ai[rle];
				}
			}
		} else if (pixelFormat == 5632) {
			while (ai5 < max) {
				// Two 4-bit pixels per byte, high nibble first. Flip bit 1 mirrors each row: with
				// width 8, pixel 0 goes to 7 and pixel 1 to 6.
				aai[(l & 1) != 0 ? ai5 + widht - 1 - 2 * (ai5 % widht) : ai5] = ai[src[pos] >> 4 & 15];
				ai5++;
				aai[(l & 1) != 0 ? ai5 + widht - 1 - 2 * (ai5 % widht) : ai5] = ai[src[pos] & 15];
				ai5++;
				pos++;
			}
		}
		return aai;
	}

	public final void computeBaseline() {
		// Half of frame 0's height; renderText adds it to the line height.
		baseline = (frameHeights[0] & 255) >> 1;
	}

	public static void setRange(int i, int j) {
		rangeStart = i;
		rangeEnd = j;
	}

	private void layoutText() {
		int breakIdx = 0;
		int breakWidth = 0;
		int lineWidth = 0;
		lineCount = 0;
		int len = useStringText ? text.length() : textBytes.length;
		int from = rangeStart >= 0 ? rangeStart : 0;
		int to = rangeEnd >= 0 ? rangeEnd : len;

		int i = from;
		for (; i < to; i++) {
			int chr = useStringText ? (int) text.charAt(i) : textBytes[i] & 255;

			if (skipLang1 && chr != 164 && GameManager.gender == 1) {
				continue;
			}
			if (skipLang0 && chr != 165 && GameManager.gender == 0) {
				continue;
			}

			if (chr == '~') {
				// In this mode the first marker records where a span starts (i + 1) and the second
				// records its end index.
				if (GameManager.gameState == 10 && GameManager.overlayState == 4) {
					if (GameManager.reminder[0] == 0) {
						GameManager.reminder[1] = (short) (i + 1);
						GameManager.reminder[0] = 1;
						GameManager.reminder[3] = 0;
					} else if (GameManager.reminder[0] == 1) {
						GameManager.reminder[2] = (short) i;
						GameManager.reminder[0] = 2;
					}
				}
				continue;
			}
			if (chr == 167) {
				if (GameManager.gameState == 10 && GameManager.overlayState == 4) {
					if (GameManager.textParams[3] == 0) {
						GameManager.textParams[1] = (short) (i + 1);
						GameManager.textParams[3] = 1;
					} else if (GameManager.textParams[3] == 1) {
						GameManager.textParams[2] = (short) i;
						GameManager.textParams[3] = 2;
					}
					continue;
				}
				continue;
			}
			if (chr == '^') {
				italic = !italic;
				continue;
			}
			if (chr == 163) {
				continue;
			}
			if (chr == 164) {
				skipLang1 = !skipLang1;
				continue;
			}
			if (chr == 165) {
				skipLang0 = !skipLang0;
				continue;
			}
			if (chr == '\n' || chr == '|') {
				// Only 50 line slots exist, and widths are kept in a byte, so a line must stay
				// below 256 pixels.
				lineBreaks[lineCount] = (short) i;
				lineWidths[lineCount++] = (byte) lineWidth;
				lineWidth = 0;
				continue;
			}
			int idx;
			if (chr == 177 || chr == 181 || chr == 182) {
				// placeholder expanded to a stored text, each glyph counted as 7 pixels
				byte ab[] = null;
				if (chr == 181) {
					ab = GameManager.getBytes(2, 32 + GameManager.gender);
				} else if (chr == 177) {
					ab = GameManager.getBytes(2, 34 + GameManager.gender);
				} else if (chr == 182) {
					ab = GameManager.nameBuffer;
				}
				// A placeholder that does not fit starts a new line before itself.
				if (wrapWidth > 0 && lineWidth + 7 * ab.length > wrapWidth) {
					lineBreaks[lineCount] = (short) (i - 1);
					lineWidths[lineCount++] = (byte) lineWidth;
					lineWidth = 0;
				}
				lineWidth += 7 * ab.length;
				continue;
			}
			if (chr == ' ') {
				// The x offset of part 0 doubles as the gap added after every glyph.
				lineWidth += (frameWidths[0] & 255) + partData[1];
				breakIdx = i;
				breakWidth = lineWidth;
				continue;
			}
			// The next character is a palette index, so it takes no width.
			if (chr == 1) {
				i++;
				continue;
			}
			// The next character is used directly as a part index instead of going through
			// charMap.
			if (chr == 2) {
				i++;
				idx = useStringText ? (int) text.charAt(i) : textBytes[i] & 255;
			} else if (chr > ' ') {
				idx = charMap[chr] & 255;
			} else {
				continue;
			}
			int frame = partData[idx << 2] & 255;
			lineWidth += (frameWidths[frame] & 255) - partData[(idx << 2) + 1];
			lineWidth += partData[1];
			if (italic) {
				lineWidth++;
			}
			if (wrapWidth > 0 && lineWidth > wrapWidth) {
				// Wraps at the last space. The width after that space carries over to the new
				// line.
				lineBreaks[lineCount] = (short) breakIdx;
				lineWidths[lineCount++] = (byte) breakWidth;
				lineWidth -= breakWidth;
			}
		}

		lineBreaks[lineCount] = (short) i;
		lineWidths[lineCount++] = (byte) lineWidth;
	}

	public final void drawString(Graphics g, String s, int i, int j, int k) {
		useStringText = true;
		startLine = 0;
		text = s;
		renderText(g, i, j, k, false);
	}

	public final void drawBytes(Graphics g, byte abyte0[], int i, int j, int k) {
		useStringText = false;
		startLine = 0;
		textBytes = abyte0;
		renderText(g, i, j, k, false);
	}

	public final void measureBytes(Graphics g, byte abyte0[], int i, int j, int k) {
		useStringText = false;
		startLine = 0;
		textBytes = abyte0;
		// Runs layout and bounds only; clipBounds holds the measured area afterwards.
		renderText(g, i, j, k, true);
	}

	public final int drawWrapped(Graphics g, byte abyte0[], int i, int j, int k, int l, int i1, int j1) {
		useStringText = false;
		wrapWidth = l;
		maxHeight = i1;
		startLine = i;
		textBytes = abyte0;
		int k1 = renderText(g, j, k, j1, false);
		// Resets the limits so that later draw calls do not wrap.
		wrapWidth = 0;
		maxHeight = 0;
		return k1;
	}

	private int renderText(Graphics g, int i, int j, int k, boolean flag) {
		boolean flag1 = true;
		int j1 = i;
		// The y offset of part 0 shifts the whole text.
		j -= partData[2];
		layoutText();
		// Example: frame 0 height 10 with a baseline of 5 gives 15-pixel lines.
		int l1 = baseline + (frameHeights[0] & 255);
		int i2 = lineCount - startLine;
		// Example: maxHeight 50 with 15-pixel lines shows 3 lines.
		if (maxHeight > 0 && i2 * l1 > maxHeight)
			i2 = maxHeight / l1;
		int j2 = (startLine - 1) + i2;
		// 0x2b covers the Graphics anchors BOTTOM (0x20), VCENTER (2), RIGHT (8) and HCENTER (1).
		if ((k & 0x2b) != 0)
			if ((k & Graphics.BOTTOM) != 0)
				j -= i2 * l1;
			else if ((k & Graphics.VCENTER) != 0)
				j -= (i2 * l1) >> 1;
		int oldPal = currentPalette;
		int i1 = useStringText ? text.length() : textBytes.length;
		int l = rangeStart >= 0 ? rangeStart : 0;
		int i3 = rangeEnd >= 0 ? rangeEnd : i1;
		if (startLine != 0)
			l = lineBreaks[startLine - 1] + 1;
		// clipBounds collects the left, top, right and bottom of the text area as it is drawn or
		// measured.
		clipBounds[2] = clipBounds[0] = i;
		clipBounds[3] = clipBounds[1] = j;
		for (; l < i3; l++) {
			if (flag1) {
				j1 = i;
				if ((k & 0x2b) != 0)
					if ((k & Graphics.RIGHT) != 0)
						j1 -= lineWidths[startLine] & 255;
					else if ((k & Graphics.HCENTER) != 0)
						j1 -= (lineWidths[startLine] & 255) >> 1;
				if (j1 < clipBounds[0])
					clipBounds[0] = j1;
				flag1 = false;
			}
			int j3 = useStringText ? (int) text.charAt(l) : textBytes[l] & 255;
			if (skipLang1 && j3 != 0xa4 && GameManager.gender == 1)
				continue;
			if (skipLang0 && j3 != 0xa5 && GameManager.gender == 0)
				continue;
			// In this mode '|' becomes a plain newline instead of ending the page.
			if (GameManager.gameState == 12 && j3 == '|')
				j3 = 10;
			if (j3 == '~') {
				continue;
			}
			if (j3 == 0xa7) {
				continue;
			}
			if (j3 == 163) {
				GameManager.goalPending = true;
				continue;
			}
			if (j3 == '^') {
				italic = !italic;
				continue;
			}
			if (j3 == 0xa4) {
				skipLang1 = !skipLang1;
				continue;
			}
			if (j3 == 0xa5) {
				skipLang0 = !skipLang0;
				continue;
			}
			// '|' ends the page, and the returned line resumes after it.
			if (j3 == '|') {
				startLine++;
				break;
			}
			int k3;
			if (j3 == 177 || j3 == 181 || j3 == 182) {
				// emit the stored text one glyph per pass, staying on this character until done
				if (wrapBuffer == null) {
					if (j3 == 181) {
						wrapBuffer = GameManager.getBytes(2, 32 + GameManager.gender);
					} else if (j3 == 177) {
						wrapBuffer = GameManager.getBytes(2, 34 + GameManager.gender);
					} else if (j3 == 182) {
						wrapBuffer = GameManager.nameBuffer;
					}
					wrapPos = 0;
				}
				if (wrapPos == wrapBuffer.length) {
					wrapBuffer = null;
					continue;
				}
				// Stays on the placeholder so that each pass emits one glyph of the stored text.
				l--;
				k3 = charMap[wrapBuffer[wrapPos++] & 255] & 255;
			} else if (j3 > ' ') {
				k3 = charMap[j3] & 255;
			} else if (j3 == ' ') {
				j1 += (frameWidths[0] & 255) + partData[1];
				// This space is where layoutText broke the line.
				if (l == lineBreaks[startLine]) {
					startLine++;
					if (startLine > j2)
						break;
					j += l1;
					if (j > clipBounds[3])
						clipBounds[3] = j;
					flag1 = true;
				}
				continue;
			} else if (j3 == '\n') {
				startLine++;
				if (startLine > j2)
					break;
				j += l1;
				if (j > clipBounds[3])
					clipBounds[3] = j;
				flag1 = true;
				continue;
			} else if (j3 == 1) {
				l++;
				if (useStringText) {
					currentPalette = text.charAt(l);
				} else {
					currentPalette = textBytes[l];
				}
				continue;
			} else if (j3 == 2) {
				l++;
				k3 = useStringText ? (int) text.charAt(l) : textBytes[l] & 255;
			} else {
				continue;
			}
			int l3 = partData[k3 << 2] & 255;
			if (!flag)
				drawPart(g, 0, k3, j1, j, 0, 0, 0);
			if (italic) {
				j1++;
				if (!flag)
					drawPart(g, 0, k3, j1, j, 0, 0, 0);
			}
			j1 += ((frameWidths[l3] & 255) - partData[(k3 << 2) + 1]) + partData[1];
			if (j1 > clipBounds[2])
				clipBounds[2] = j1;
		}

		// A range set by setRange applies to one call only.
		rangeStart = -1;
		rangeEnd = -1;
		currentPalette = oldPal;
		// Adds the last line's height to the bottom bound.
		clipBounds[3] += l1;
		// Returns the line the next page starts on, or -1 once all text is drawn.
		return l != i3 ? startLine : -1;
	}
}
