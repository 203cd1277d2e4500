/*
 * Parses a packed sprite resource into frame, rectangle, part, group, animation, palette and pixel
 * tables, then draws frames, composite groups, animations and bitmap-font text from them. load
 * must run before anything else. buildImages can turn decoded frames into Images per palette;
 * without them, drawFrame decodes pixels into the shared static pixelBuffer on every draw. Groups
 * are lists of four-byte parts that either place a frame or recurse into another group, and
 * animations are lists of five-byte entries that point at groups. Text goes from drawString,
 * drawBytes, measureBytes or drawWrapped into renderText, which first runs layoutText to fill the
 * static line tables and then draws each glyph as a part of group 0, chosen through charMap, using
 * static state that all instances share.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFont {
	public int frameCount;
	public byte frameWidths[];
	public byte frameHeights[];
	/**
	 * For frames whose width byte is 255 or 254, the frame's height byte is an index into these
	 * three rectangle tables.
	 */
	public byte rectWidths[];
	public byte rectHeights[];
	public int rectColors[];
	public int rectCount;
	/**
	 * groupCounts holds the number of parts in each group, groupOffsets holds the index of the
	 * group's first four-byte part record, and groupRects holds four bytes per group: signed x and
	 * y, then unsigned width and height.
	 */
	public byte groupCounts[];
	public byte groupRects[];
	public short groupOffsets[];
	/**
	 * Four bytes per part: a frame or group index, a signed x offset, a signed y offset and part
	 * flags. Bit 0x10 makes the index a group, and the low four bits are XORed into the flip
	 * flags. For text, bytes 1 and 2 of part 0 also act as the extra spacing after each glyph and
	 * as the upward shift of the first line.
	 */
	public byte partData[];
	/**
	 * Each frame's start in pixelData, stored as a short and always read back with & 0xffff.
	 */
	public short pixelOffsets[];
	public byte pixelData[];
	public Image images[][];
	public boolean hasAlpha;
	/**
	 * When nonzero, this replaces the alpha byte of every pixel decoded in format 25840.
	 */
	public static int alphaTint;
	public short pixelFormat;
	public int paletteCount;
	public int palettes[][];
	public static String text;
	public static byte textBytes[];
	public static boolean useStringText;
	/**
	 * A value of -1 means the whole text. renderText resets both to -1 when it finishes, so
	 * setRange affects only the next draw or measure.
	 */
	private static int rangeStart = -1;
	private static int rangeEnd = -1;
	public static boolean bold;
	public static boolean inMaleOnlyText;
	public static boolean inFemaleOnlyText;
	public int currentPalette;
	/**
	 * The decode target that decodeFrame returns, so its contents are overwritten by the next
	 * decode. A frame's width times height must fit in these 10240 entries.
	 */
	public static int pixelBuffer[] = new int[10240];
	public static int textBounds[] = new int[4];
	public static int wrapWidth;
	public static int maxHeight;
	public static int lineCount;
	public static int startLine;
	/**
	 * layoutText fills these: the text index that ends each line, and that line's pixel width,
	 * stored as a byte and read with & 255. There are 50 entries each.
	 */
	public static short lineBreaks[] = new short[50];
	public static byte lineWidths[] = new byte[50];
	public byte charMap[];
	/**
	 * Non-null while renderText is emitting a stored text in place of a placeholder character;
	 * placeholderPos is the next byte to emit.
	 */
	public static byte placeholderText[];
	public static int placeholderPos;
	public int lineGap;
	public byte animData[];
	public byte animFrameCounts[];
	public short animOffsets[];
	/**
	 * These split a format-25840 byte into a palette index in the low indexShift bits and a run
	 * length in the bits above them.
	 */
	public int indexMask;
	public int indexShift;
	/**
	 * While activeSequence is 0 or more, drawFrame remaps frame numbers through
	 * frameMap[activeSequence]; load sets activeSequence to -1.
	 */
	public int frameMap[][];
	private int activeSequence;

	public SpriteFont() {
		lineGap = 0;
	}

	/**
	 * Reads sections that bits of a little-endian 32-bit flags word switch on: 1 for frames, 0x100
	 * for parts and groups, 0x10000 for animations and 0x1000000 for palettes and pixels. pos is
	 * pre-incremented before each read, so it always rests on the last byte consumed. Any
	 * exception ends load quietly and keeps whatever fields were set so far.
	 */
	public final void load(byte data[], int pos, int colorMode) {
		try {
			// pos points at the last byte read; skip the two header bytes
			pos++;
			// Little-endian, so the bytes 01 01 00 00 give 0x101, which means frames plus parts
			// and groups.
			int flags = (data[++pos] & 0xff) + ((data[++pos] & 0xff) << 8) + ((data[++pos] & 0xff) << 16) + ((data[++pos] & 0xff) << 24);
			if ((flags & 1) != 0) {
				frameCount = (data[++pos] & 0xff) + ((data[++pos] & 0xff) << 8);
				if (frameCount > 0) {
					frameWidths = new byte[frameCount];
					frameHeights = new byte[frameCount];
					for (int j = 0; j < frameCount; j++)
						if ((data[(pos + 1)] & 0xff) == 255 || (data[(pos + 1)] & 0xff) == 254) {
							frameWidths[j] = data[++pos];
							frameHeights[j] = (byte) rectCount;
							// The rectangle tables are created on the first rectangle frame, with
							// room for 150 entries.
							if(rectCount==0) {
							  rectWidths = new byte[150];
								rectHeights = new byte[150];
								rectColors = new int[150];}
							
							int b = (data[++pos] & 0xff), g = (data[++pos] & 0xff), r = (data[++pos] & 0xff),a = (data[++pos] & 0xff);
							rectColors[rectCount] = packArgb(a, r, g, b, colorMode);
							rectWidths[rectCount] = data[++pos];
							rectHeights[rectCount] = data[++pos];
							rectCount++;
						} else {
							frameWidths[j] = data[++pos];
							frameHeights[j] = data[++pos];
						}

				}
			}
			if ((flags & 0x100) != 0) {
				int count = (data[++pos] & 0xff) + ((data[++pos] & 0xff) << 8);
				if (count > 0) {
					partData = new byte[count * 4];
					System.arraycopy(data, pos + 1, partData, 0, partData.length);
					pos += partData.length;
				}
				count = (data[++pos] & 0xff) + ((data[++pos] & 0xff) << 8);
				if (count > 0) {
					groupCounts = new byte[count];
					groupOffsets = new short[count];
					for (int group = 0; group < count; group++) {
						groupCounts[group] = data[++pos];
						// Without flag 0x800, each group record has one extra byte after its
						// count, and that byte is skipped.
						if ((flags & 0x800) == 0)
							pos++;
						groupOffsets[group] = (short) ((data[++pos] & 0xff) + ((data[++pos] & 0xff) << 8));
					}

					// The per-group bounding rectangles are present unless flag 0x1000 is set;
					// computeGroupBounds reads them.
					if ((flags & 0x1000) == 0) {
						groupRects = new byte[count * 4];
						System.arraycopy(data, pos + 1, groupRects, 0, count * 4);
						pos += groupRects.length;
					}
				}
			}
			if ((flags & 0x10000) != 0) {
				int count = (data[++pos] & 0xff) + ((data[++pos] & 0xff) << 8);
				if (count > 0) {
					animData = new byte[count * 5];
					System.arraycopy(data, pos + 1, animData, 0, animData.length);
					pos += animData.length;
				}
				count = (data[++pos] & 0xff) + ((data[++pos] & 0xff) << 8);
				if (count > 0) {
					animFrameCounts = new byte[count];
					animOffsets = new short[count];
					for (int anim = 0; anim < count; anim++) {
						animFrameCounts[anim] = data[++pos];
						// The byte after each animation's frame count is skipped.
						pos++;
						animOffsets[anim] = (short) ((data[++pos] & 0xff) + ((data[++pos] & 0xff) << 8));
					}

				}
			}
			// With no frames, the palette and pixel section is not read and frameMap is not
			// created.
			if (frameCount <= 0)
				return;
			if ((flags & 0x1000000) != 0) {
				int paletteFormat = (short) ((data[++pos] & 0xff) + ((data[++pos] & 0xff) << 8));
				paletteCount = (data[++pos] & 0xff);
				int colorCount = (data[++pos] & 0xff);
				// Sixteen palette slots are always made. Colour bytes are read only for palette
				// format 21781; under any other format the entries stay zero.
				palettes = new int[16][];
				for (int palette = 0; palette < paletteCount; palette++) {
					palettes[palette] = new int[colorCount];
					if (paletteFormat == 21781) {
						// 16-bit 1555 colours, top bit set means opaque
						for (int entry = 0; entry < colorCount; entry++) {
							int a = 255;
							int rgb = (data[++pos] & 0xff) + ((data[++pos] & 0xff) << 8);
							if ((rgb & 0x8000) != 32768) {
								a = 0;
								hasAlpha = true;
							}
							// Each 5-bit channel becomes the top bits of a byte, so 0xFFFF gives
							// alpha 255 and red, green and blue of 248.
							palettes[palette][entry] = packArgb(a, (rgb & 0x7c00) >> 7, (rgb & 0x3e0) >> 2, (rgb & 0x1f) << 3, colorMode);
						}

					}
				}

				pixelFormat = (short) ((data[++pos] & 0xff) + ((data[++pos] & 0xff) << 8));
				// Only this pixel format packs a run length beside the index, so only it needs the
				// mask and shift.
				if (pixelFormat == 25840) {
					int maxIndex = colorCount - 1;
					indexMask = 1;
					// Finds the bits needed for a palette index. Example: 16 colours gives maxIndex =
					// 15, four shifts, indexShift = 4 and indexMask = 15, so the low 4 bits pick
					// the colour and the rest give the run length.
					for (indexShift = 0; maxIndex != 0; indexShift++) {
						maxIndex >>= 1;
						indexMask <<= 1;
					}

					// After the loop indexMask equals 1 << indexShift, and subtracting one turns
					// it into a mask of the low indexShift bits.
					indexMask--;
				}
				if (frameCount > 0) {
					pixelOffsets = new short[frameCount];
					int totalSize = 0;
					// First pass only walks the size prefixes to get each frame's offset and the
					// total size without moving pos. The second pass copies the bytes. Offsets are
					// read back masked, so the total may reach 65535.
					int scanPos = pos + 1;
					for (int frame = 0; frame < frameCount; frame++) {
						int size = (data[scanPos++] & 0xff) + ((data[scanPos++] & 0xff) << 8);
						pixelOffsets[frame] = (short) totalSize;
						scanPos += size;
						totalSize += size;
					}

					pixelData = new byte[totalSize];
					for (int frame = 0; frame < frameCount; frame++) {
						// Each frame is stored as a 2-byte size followed by its bytes, which are
						// copied to the offset found in the first pass.
						int size = (data[++pos] & 0xff) + ((data[++pos] & 0xff) << 8);
						System.arraycopy(data, pos + 1, pixelData, pixelOffsets[frame] & 0xffff, size);
						pos += size;
					}

				}
			}
			// frameMap has 32 sequence slots, and -1 turns remapping off.
			frameMap = new int[32][];
			activeSequence = -1;
		} catch (Exception _ex) {
			return;
		}
	}

	/**
	 * Packs the channels as 0xAARRGGBB. Colour mode 1 scales red and green to 50% and blue to 85%,
	 * so 200, 100, 40 becomes 100, 50, 34 under integer division.
	 */
	private static int packArgb(int alpha, int r, int g, int b, int colorMode) {
		if (colorMode == 1) {
			r = (r * 50) / 100;
			g = (g * 50) / 100;
			b = (b * 85) / 100;
		}
		return (alpha << 24) | (r << 16) | (g << 8) | b;
	}

	/**
	 * Builds Images for frames first to last under palette palIdx, where a last of -1 means up to
	 * the final frame. A srcPal of 0 or more shares the Image references of that palette's row
	 * instead of decoding, so that row must already be built. palIdx must be below paletteCount,
	 * which sizes the outer array. currentPalette is switched for the loop because decodeFrame
	 * reads it, and it is restored afterwards.
	 */
	public final void buildImages(int palIdx, int first, int last, int srcPal) {
		if (frameCount == 0) return;
		if (last == -1) last = frameCount - 1;
		if (images == null) images = new Image[paletteCount][];
		if (images[palIdx] == null) images[palIdx] = new Image[frameCount];

		if (srcPal >= 0) {
			for (int i = first; i <= last; i++) {
				images[palIdx][i] = images[srcPal][i];
			}
			return;
		}

		int oldPal = currentPalette;
		currentPalette = palIdx;
		for (int i = first; i <= last; i++) {
			int w = frameWidths[i] & 255;
			int h = frameHeights[i] & 255;
			if (w == 255 || w == 254) continue;

			// This decodes with flags 0, so the image is stored unflipped and drawFrame applies
			// flips through drawRegion.
			int pixels[] = decodeFrame(i, 0);
			if (pixels == null) continue;

			boolean hasAlpha = false;
			int count = w * h;
			for (int j = 0; j < count; j++) {
				// The alpha flag is set per frame, only when some pixel is not fully opaque.
				if ((pixels[j] & 0xff000000) != 0xff000000) {
					hasAlpha = true;
					break;
				}
			}
			// createRGBImage copies the pixel array into an immutable image, so reusing
			// pixelBuffer for the next frame is fine.
			images[palIdx][i] = Image.createRGBImage(pixels, w, h, hasAlpha);
		}
		currentPalette = oldPal;
	}

	/**
	 * Animation entries are five bytes: group, duration, x offset, y offset and flip bits, and an
	 * animation's entries start at animOffsets[anim].
	 */
	public final int getAnimFrameDuration(int anim, int frame) {
		return animData[(animOffsets[anim] + frame) * 5 + 1] & 0xff;
	}

	public final int getAnimFrameCount(int anim) {
		return animFrameCounts[anim] & 0xff;
	}

	/**
	 * The entry's offsets are applied only when flags bit 0x20 is set. & binds tighter than ^, so
	 * only the entry's low four flip bits are XORed into flags.
	 */
	public final void getAnimBounds(int bounds[], int anim, int frame, int x, int y, int flags, int offsetX, int offsetY) {
		int entry = (animOffsets[anim] + frame) * 5;
		int group = animData[entry] & 0xff;
		if ((flags & 0x20) != 0) {
			if ((flags & 1) != 0)
				offsetX += animData[entry + 2];
			else
				offsetX -= animData[entry + 2];
			if ((flags & 2) != 0)
				offsetY += animData[entry + 3];
			else
				offsetY -= animData[entry + 3];
		}
		computeGroupBounds(bounds, group, x, y, flags ^ animData[entry + 4] & 0xf, offsetX, offsetY);
	}

	/**
	 * Writes the left, top, right and bottom of a group's stored rectangle. A horizontal flip
	 * moves the origin by rectX + rectW to mirror the rectangle. Example: rectX -4, rectW 10, x
	 * 50, offset 0 gives 46 to 56 unflipped and 44 to 54 flipped.
	 */
	public final void computeGroupBounds(int bounds[], int group, int x, int y, int flags, int offsetX, int offsetY) {
		int rectPos = group << 2;
		int rectX = groupRects[rectPos++];
		int rectY = groupRects[rectPos++];
		int rectW = groupRects[rectPos++] & 0xff;
		int rectH = groupRects[rectPos] & 0xff;
		if ((flags & 1) != 0)
			offsetX += rectX + rectW;
		else
			offsetX -= rectX;
		if ((flags & 2) != 0)
			offsetY += rectY + rectH;
		else
			offsetY -= rectY;
		bounds[0] = x - offsetX;
		bounds[1] = y - offsetY;
		bounds[2] = bounds[0] + rectW;
		bounds[3] = bounds[1] + rectH;
	}

	public final void getFrameBounds(int bounds[], int frame, int x, int y) {
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = x + (frameWidths[frame] & 0xff);
		bounds[3] = y + (frameHeights[frame] & 0xff);
	}

	/**
	 * Unlike getAnimBounds, this always applies the entry's offsets. It places the group at x -
	 * offsetX and y - offsetY, and drawGroup only passes the offsets on to its parts.
	 */
	public final void drawAnim(Graphics g, int anim, int frame, int x, int y, int flags, int offsetX, int offsetY) {
		int entry = (animOffsets[anim] + frame) * 5;
		int group = animData[entry] & 0xff;
		if ((flags & 1) != 0)
			offsetX += animData[entry + 2];
		else
			offsetX -= animData[entry + 2];
		if ((flags & 2) != 0)
			offsetY += animData[entry + 3];
		else
			offsetY -= animData[entry + 3];
		drawGroup(g, group, x - offsetX, y - offsetY, flags ^ animData[entry + 4] & 0xf, offsetX, offsetY);
	}

	public final void drawGroup(Graphics g, int group, int x, int y, int flags, int offsetX, int offsetY) {
		int partCount = groupCounts[group] & 0xff;
		for (int part = 0; part < partCount; part++)
			drawPart(g, group, part, x, y, flags, offsetX, offsetY);

	}

	/**
	 * Flip flags negate a part's offsets. Bit 0x10 recurses into a group with the part's flip bits
	 * XORed in, and otherwise a frame is drawn.
	 */
	private void drawPart(Graphics g, int group, int part, int x, int y, int flags, int offsetX, int offsetY) {
		int partPos = (groupOffsets[group] + part) << 2;
		int partFlags = partData[partPos + 3] & 0xff;
		int index = partData[partPos] & 0xff;
		int px, py;
		if ((flags & 1) != 0)
			px = x - partData[partPos + 1];
		else
			px = x + partData[partPos + 1];
		if ((flags & 2) != 0)
			py = y - partData[partPos + 2];
		else
			py = y + partData[partPos + 2];
		if ((partFlags & 0x10) != 0) {
			drawGroup(g, index, px, py, flags ^ partFlags & 0xf, offsetX, offsetY);
		} else {
			// When flipped, the frame's own width or height is subtracted, so its far edge lands
			// on the mirrored point.
			if ((flags & 1) != 0)
				px -= frameWidths[index] & 0xff;
			if ((flags & 2) != 0)
				py -= frameHeights[index] & 0xff;
			if (images == null && GameManager.drawingUnit != null) {
				// frame index spans several sprites; find the one that holds it
				int slot = 0;
				// Example with thresholds 9, 19 and frame 12: slot becomes 1 and the frame becomes
				// 12 - 9 - 1 = 2 in the second sprite.
				for (; slot < 7 && GameManager.partFrameEnds[GameManager.drawingUnit.gender][slot] < index; slot++);
				if (slot != 0)
					index = index - GameManager.partFrameEnds[GameManager.drawingUnit.gender][slot - 1] - 1;
				// The palette set on the chosen sprite stays in place after drawing.
				GameManager.sprites[GameManager.drawingUnit.spriteIds[slot + 1]].currentPalette = GameManager.drawingUnit.paramBytes[slot + 1];
				GameManager.sprites[GameManager.drawingUnit.spriteIds[slot + 1]].drawFrame(g, index, px, py, flags ^ partFlags & 0xf);
			} else {
				drawFrame(g, index, px, py, flags ^ partFlags & 0xf);
			}
		}
	}

	/**
	 * Flag bit 1 mirrors horizontally and bit 2 vertically. The drawRegion transforms 2, 1 and 3
	 * are the MIDP Sprite values for mirror, mirror rotated 180 and rotate 180, which give a
	 * horizontal, vertical and combined flip.
	 */
	public final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		if (activeSequence >= 0) frame = frameMap[activeSequence][frame];
		int width = frameWidths[frame] & 255;
		int height = frameHeights[frame] & 255;
		if (width == 255 || width == 254) {
			// 255 draws an outline, 254 a filled rectangle; the height byte indexes the rect tables
			int rect = frameHeights[frame] & 255;
			int rectW = rectWidths[rect] & 255;
			int rectH = rectHeights[rect] & 255;
			g.setColor(rectColors[rect]);
			if (width == 255) {
				g.drawRect(x, y, rectW, rectH);
			} else {
				g.fillRect(x, y, rectW, rectH);
			}
			return;
		}
		// A frame lying wholly outside the clip rectangle is skipped without decoding.
		if (x + width < g.getClipX() || x > g.getClipX() + g.getClipWidth())
			return;
		if (y + height < g.getClipY() || y > g.getClipY() + g.getClipHeight())
			return;
		Image image = null;
		if (images != null && currentPalette < images.length && images[currentPalette] != null) image = images[currentPalette][frame];
		// With no prebuilt image, pixels are decoded on every draw. Only format 5632 applies the
		// horizontal flag while decoding, and the instance hasAlpha flag is passed to drawRGB.
		if (image == null) {
			int pixels[];
			if ((pixels = decodeFrame(frame, flags)) == null) {
				return;
			} else {
				g.drawRGB(pixels, 0, width, x, y, width, height, hasAlpha);
				return;
			}
		}
		if ((flags & 1) != 0) {
			if ((flags & 2) != 0)
				g.drawRegion(image, 0, 0, width, height, 3, x, y, 0);
			else
				g.drawRegion(image, 0, 0, width, height, 2, x, y, 0);
		} else {
			if ((flags & 2) != 0)
				g.drawRegion(image, 0, 0, width, height, 1, x, y, 0);
			else
				g.drawImage(image, x, y, 0);
		}
	}

	/**
	 * Expands a frame into pixelBuffer through palettes[currentPalette]. Returns null when there
	 * is no pixel data or no such palette, and leaves the buffer unchanged for any other format.
	 */
	private int[] decodeFrame(int frame, int flags) {
		if (pixelData == null || pixelOffsets == null) return null;

		int width = frameWidths[frame] & 255;
		int height = frameHeights[frame] & 255;

		int pixels[] = pixelBuffer;
		int palette[] = null;
		if ((palette = palettes[currentPalette]) == null) return null;

		byte src[] = pixelData;
		int pos = pixelOffsets[frame] & 0xffff;
		int outPos = 0;
		int max = width * height;

		if (pixelFormat == 25840) {
			while (outPos < max) {
				// Each byte gives a colour in its low bits and a run of one more pixel than its
				// high bits. With 16 colours, 0x35 writes colour 5 four times.
				int rle = src[pos++] & 0xff;
				int rgb = palette[rle & indexMask];
				int cnt = rle >> indexShift;
				while (cnt-- >= 0) {
					if(alphaTint!=0) {
						rgb = (rgb&0x00ffffff)|(alphaTint<<24);
					}
					pixels[outPos++] = rgb;
				}
			}
		} else if (pixelFormat == 10225) {
			while (outPos < max) {
				int rle = src[pos++] & 0xff;
				// A byte above 127 starts a run of (byte - 128) pixels in the colour given by the
				// next byte, so 0x83 0x07 gives three pixels of colour 7. Smaller bytes are one
				// pixel each.
				if (rle > 127) {
					int rgb = palette[src[pos++] & 255];
					int cnt = rle - 128;
					while (cnt-- > 0)
						pixels[outPos++] = rgb;
				} else {
					pixels[outPos++] = palette[rle];
				}
			}
		} else if (pixelFormat == 5632) {
			while (outPos < max) {
				// Two 4-bit indices per byte, high nibble first. A horizontal flip writes to the
				// mirrored column: with width 8, outPos 10 (column 2 of row 1) goes to 13 (column
				// 5).
				pixels[(flags & 1) != 0 ? outPos + width - 1 - 2 * (outPos % width) : outPos] = palette[src[pos] >> 4 & 15];
				outPos++;
				pixels[(flags & 1) != 0 ? outPos + width - 1 - 2 * (outPos % width) : outPos] = palette[src[pos] & 15];
				outPos++;
				pos++;
			}
		}
		return pixels;
	}

	/**
	 * Half the height of frame 0, so a height of 12 gives a gap of 6.
	 */
	public final void computeLineGap() {
		lineGap = (frameHeights[0] & 255) >> 1;
	}

	/**
	 * Limits the next layout and draw to the indices from start up to, but not including, end.
	 */
	public static void setRange(int start, int end) {
		rangeStart = start;
		rangeEnd = end;
	}

	/**
	 * Walks the text with the same control codes as renderText to fill lineBreaks and lineWidths.
	 * A glyph is as wide as its frame, minus its part's x offset, plus partData[1], plus one more
	 * pixel when bold. When a line passes wrapWidth it breaks at the last space and carries on the
	 * width after it: with wrapWidth 40, a last space at 30 and a current width of 45, it records
	 * 30 and continues at 15.
	 */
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

			if (inMaleOnlyText && chr != 164 && GameManager.gender == 1) {
				continue;
			}
			if (inFemaleOnlyText && chr != 165 && GameManager.gender == 0) {
				continue;
			}

			// '~' and 167 take no width. Only while gameState is 10 and overlayState is 4 do they
			// record a span in GameManager: the start is the index after the first mark and the
			// end is the index of the second.
			if (chr == '~') {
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
				bold = !bold;
				continue;
			}
			if (chr == 163) {
				continue;
			}
			if (chr == 164) {
				inMaleOnlyText = !inMaleOnlyText;
				continue;
			}
			if (chr == 165) {
				inFemaleOnlyText = !inFemaleOnlyText;
				continue;
			}
			// Both '\n' and '|' end the current line at their own index.
			if (chr == '\n' || chr == '|') {
				lineBreaks[lineCount] = (short) i;
				lineWidths[lineCount++] = (byte) lineWidth;
				lineWidth = 0;
				continue;
			}
			int idx;
			if (chr == 177 || chr == 181 || chr == 182) {
				// placeholder expanded to a stored text, each glyph counted as 7 pixels
				byte stored[] = null;
				if (chr == 181) {
					stored = GameManager.getBytes(2, 32 + GameManager.gender);
				} else if (chr == 177) {
					stored = GameManager.getBytes(2, 34 + GameManager.gender);
				} else if (chr == 182) {
					stored = GameManager.nameBuffer;
				}
				// Each byte of the stored text counts as 7 pixels, and the line breaks just before
				// the placeholder if the whole stored text would pass wrapWidth.
				if (wrapWidth > 0 && lineWidth + 7 * stored.length > wrapWidth) {
					lineBreaks[lineCount] = (short) (i - 1);
					lineWidths[lineCount++] = (byte) lineWidth;
					lineWidth = 0;
				}
				lineWidth += 7 * stored.length;
				continue;
			}
			if (chr == ' ') {
				lineWidth += (frameWidths[0] & 255) + partData[1];
				breakIdx = i;
				breakWidth = lineWidth;
				continue;
			}
			// Code 1 carries a palette byte that takes no width, so it is skipped. Code 2 takes
			// the next character as a direct part index.
			if (chr == 1) {
				i++;
				continue;
			}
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
			if (bold) {
				lineWidth++;
			}
			if (wrapWidth > 0 && lineWidth > wrapWidth) {
				lineBreaks[lineCount] = (short) breakIdx;
				lineWidths[lineCount++] = (byte) breakWidth;
				lineWidth -= breakWidth;
			}
		}

		// The last line always closes at the stop index, so lineCount is at least 1.
		lineBreaks[lineCount] = (short) i;
		lineWidths[lineCount++] = (byte) lineWidth;
	}

	public final void drawString(Graphics g, String s, int x, int y, int anchor) {
		useStringText = true;
		startLine = 0;
		text = s;
		renderText(g, x, y, anchor, false);
	}

	public final void drawBytes(Graphics g, byte bytes[], int x, int y, int anchor) {
		useStringText = false;
		startLine = 0;
		textBytes = bytes;
		renderText(g, x, y, anchor, false);
	}

	public final void measureBytes(Graphics g, byte bytes[], int x, int y, int anchor) {
		useStringText = false;
		startLine = 0;
		textBytes = bytes;
		// Runs layout and bounds only; textBounds holds the measured area afterwards.
		renderText(g, x, y, anchor, true);
	}

	/**
	 * Returns the line to pass as firstLine next time when the text was cut off, or -1 once it was
	 * fully drawn. wrapWidth and maxHeight are cleared afterwards so other draws don't wrap.
	 */
	public final int drawWrapped(Graphics g, byte bytes[], int firstLine, int x, int y, int width, int height, int anchor) {
		useStringText = false;
		wrapWidth = width;
		maxHeight = height;
		startLine = firstLine;
		textBytes = bytes;
		int nextLine = renderText(g, x, y, anchor, false);
		wrapWidth = 0;
		maxHeight = 0;
		return nextLine;
	}

	/**
	 * Draws or measures the lines from startLine to lastLine and leaves the area in textBounds.
	 * The start y is raised by partData[2].
	 */
	private int renderText(Graphics g, int originX, int y, int anchor, boolean measureOnly) {
		boolean newLine = true;
		int x = originX;
		y -= partData[2];
		layoutText();
		// Example: frame 0 height 10 with a lineGap of 5 gives 15-pixel lines.
		int lineHeight = lineGap + (frameHeights[0] & 255);
		int visibleLines = lineCount - startLine;
		// Lines that exceed maxHeight are dropped: a maxHeight of 40 with 15-pixel lines shows 2.
		if (maxHeight > 0 && visibleLines * lineHeight > maxHeight)
			visibleLines = maxHeight / lineHeight;
		int lastLine = (startLine - 1) + visibleLines;
		// 0x2b is RIGHT, HCENTER, BOTTOM and VCENTER together; with none of them the text is
		// placed from the top left.
		if ((anchor & 0x2b) != 0)
			if ((anchor & Graphics.BOTTOM) != 0)
				y -= visibleLines * lineHeight;
			else if ((anchor & Graphics.VCENTER) != 0)
				y -= (visibleLines * lineHeight) >> 1;
		int oldPal = currentPalette;
		int len = useStringText ? text.length() : textBytes.length;
		int pos = rangeStart >= 0 ? rangeStart : 0;
		int to = rangeEnd >= 0 ? rangeEnd : len;
		// Resuming after the character that ended the previous line.
		if (startLine != 0)
			pos = lineBreaks[startLine - 1] + 1;
		// textBounds collects the left, top, right and bottom of the text area as it is drawn or
		// measured.
		textBounds[2] = textBounds[0] = originX;
		textBounds[3] = textBounds[1] = y;
		for (; pos < to; pos++) {
			if (newLine) {
				x = originX;
				if ((anchor & 0x2b) != 0)
					if ((anchor & Graphics.RIGHT) != 0)
						x -= lineWidths[startLine] & 255;
					else if ((anchor & Graphics.HCENTER) != 0)
						x -= (lineWidths[startLine] & 255) >> 1;
				if (x < textBounds[0])
					textBounds[0] = x;
				newLine = false;
			}
			int chr = useStringText ? (int) text.charAt(pos) : textBytes[pos] & 255;
			if (inMaleOnlyText && chr != 0xa4 && GameManager.gender == 1)
				continue;
			if (inFemaleOnlyText && chr != 0xa5 && GameManager.gender == 0)
				continue;
			// In game state 12, '|' acts as a newline; otherwise '|' advances startLine and stops
			// the draw.
			if (GameManager.gameState == 12 && chr == '|')
				chr = 10;
			if (chr == '~') {
				continue;
			}
			if (chr == 0xa7) {
				continue;
			}
			if (chr == 163) {
				// Code 163 only sets GameManager.goalPending and draws nothing.
				GameManager.goalPending = true;
				continue;
			}
			if (chr == '^') {
				bold = !bold;
				continue;
			}
			if (chr == 0xa4) {
				inMaleOnlyText = !inMaleOnlyText;
				continue;
			}
			if (chr == 0xa5) {
				inFemaleOnlyText = !inFemaleOnlyText;
				continue;
			}
			if (chr == '|') {
				startLine++;
				break;
			}
			int idx;
			if (chr == 177 || chr == 181 || chr == 182) {
				// emit the stored text one glyph per pass, staying on this character until done
				if (placeholderText == null) {
					if (chr == 181) {
						placeholderText = GameManager.getBytes(2, 32 + GameManager.gender);
					} else if (chr == 177) {
						placeholderText = GameManager.getBytes(2, 34 + GameManager.gender);
					} else if (chr == 182) {
						placeholderText = GameManager.nameBuffer;
					}
					placeholderPos = 0;
				}
				if (placeholderPos == placeholderText.length) {
					placeholderText = null;
					continue;
				}
				// pos is moved back so the same placeholder character is visited again, one stored
				// glyph per pass, until the stored text runs out and is cleared.
				pos--;
				idx = charMap[placeholderText[placeholderPos++] & 255] & 255;
			} else if (chr > ' ') {
				idx = charMap[chr] & 255;
			} else if (chr == ' ') {
				x += (frameWidths[0] & 255) + partData[1];
				// A space at a recorded break index ends the line, so wrapped lines follow
				// layoutText's breaks.
				if (pos == lineBreaks[startLine]) {
					startLine++;
					if (startLine > lastLine)
						break;
					y += lineHeight;
					if (y > textBounds[3])
						textBounds[3] = y;
					newLine = true;
				}
				continue;
			} else if (chr == '\n') {
				startLine++;
				if (startLine > lastLine)
					break;
				y += lineHeight;
				if (y > textBounds[3])
					textBounds[3] = y;
				newLine = true;
				continue;
			} else if (chr == 1) {
				pos++;
				if (useStringText) {
					// Code 1 sets the palette from the next character, and it is restored when
					// rendering ends.
					currentPalette = text.charAt(pos);
				} else {
					currentPalette = textBytes[pos];
				}
				continue;
			} else if (chr == 2) {
				pos++;
				idx = useStringText ? (int) text.charAt(pos) : textBytes[pos] & 255;
			} else {
				continue;
			}
			int frame = partData[idx << 2] & 255;
			// Glyphs are parts of group 0, and bold draws a second copy one pixel to the right.
			if (!measureOnly)
				drawPart(g, 0, idx, x, y, 0, 0, 0);
			if (bold) {
				x++;
				if (!measureOnly)
					drawPart(g, 0, idx, x, y, 0, 0, 0);
			}
			x += ((frameWidths[frame] & 255) - partData[(idx << 2) + 1]) + partData[1];
			if (x > textBounds[2])
				textBounds[2] = x;
		}

		rangeStart = -1;
		rangeEnd = -1;
		currentPalette = oldPal;
		// The bottom is extended by one line height to cover the last line drawn.
		textBounds[3] += lineHeight;
		return pos != to ? startLine : -1;
	}
}
