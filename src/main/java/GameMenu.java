/*
 * Drives a full-screen 240x320 menu of up to seven items, three of which (items 3, 4 and 5) hold
 * lists of options, with item availability and values read through getAppProperty. begin builds
 * the item and option tables, and init resets the selection state. After that, each handleKey call
 * in state 0 loads one resource stage while paint shows a progress bar, and then the menu switches
 * to interactive browsing. Text comes from a byte blob indexed by end offsets and is drawn glyph
 * by glyph from a bitmap font. The page is composed on a shared back buffer only when marked for
 * redraw, and all state is static, so one menu exists at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
	/**
	 * Shared cursor into whichever byte array the read helpers parse; every read advances it, so
	 * loadStage resets it to zero before each stage.
	 */
	public static int readPos;
	/**
	 * Indexed by character byte; each entry holds the x, y, width and height of that glyph inside
	 * the font image.
	 */
	public static byte[][] glyphRegions;
	private static int lineHeight;
	private static Image[] fontImages;
	public static int fontIndex;
	/**
	 * Per-line pixel widths filled by the measuring pass of drawWrappedText; its ten entries allow
	 * at most ten lines.
	 */
	public static int[] lineWidths;
	public static int textHeight;
	public static int maxLineWidth;
	public static int charSpacing = 0;
	public static int lineSpacing = 0;
	/**
	 * One-shot flag: the next drawWrappedText call only measures, then clears it.
	 */
	public static boolean skipDraw;
	/**
	 * Indexed by option group (0, 1, 2) to build the property keys of that group's options.
	 */
	public static final String[] urlKeyPrefixes = new String[] { "URL-WH", "URL-BS", "URL" };

	public static byte[] dataBlob;
	/**
	 * Each entry is the end offset of one string in dataBlob, read as unsigned; the string before
	 * entry n starts at the end of entry n-1.
	 */
	public static short[] blobOffsets;
	public static int animTick;
	public static boolean arrowLeftActive;
	public static boolean arrowRightActive;
	public static String selectedValue = null;
	public static boolean active;
	/**
	 * 0 while loading stages, 1 while browsing, 3 once closing was requested.
	 */
	public static int state;
	public static int currentItem;
	public static int cursor;
	public static int counter;
	public static int lastLoadStage;
	public static int enabledCount;
	/**
	 * Item numbers (0 to 6) in display order; only the first enabledCount entries are meaningful,
	 * and cursor indexes into them.
	 */
	public static int[] enabledItems;
	public static Image offscreenImage;
	public static Graphics offscreenGraphics;
	public static boolean needsRedraw;
	public static Image[] icons;
	public static Image[] itemImages;
	public static Image[][] optionImages;
	public static String[][] optionValues;
	/**
	 * Compacted per group: position k holds the option index of the k-th option whose property was
	 * valid, parallel to optionValues.
	 */
	public static int[][] optionIndices;
	/**
	 * Indexed by the raw option index, not the compacted position, so paint looks it up through
	 * optionIndices.
	 */
	public static int[][] optionTextIds;
	public static int[] optionCounts;
	public static int selectedGroup;
	public static int optionCount;
	public static int visibleCount;
	public static int scrollOffset;
	public static int selectedIndex;
	public static String[] itemUrls;
	public static int itemTextId;
	public static boolean hasValue;
	/**
	 * Bit 0x1 draws icons[5] at the bottom left, and bit 0x2 draws icons[4] at the bottom right.
	 */
	public static byte flags;
	public static boolean hasOptions;
	public static int boxTextId;
	public static int boxWidth;
	public static int boxHeight;
	public static int boxLeft;
	public static int boxTop;
	public static int variant;
	public static Image extraImage;
	public static String title;
	public static boolean reducedMode;

	/**
	 * Rows blend from fromColor toward toColor with factor row/160, and the clamps keep the fill
	 * inside 240x320. At row 160 the base switches to toColor, and t = 160 - row goes negative, so
	 * lower rows move back toward fromColor. Example with one channel going 0 to 250: row 80 gives
	 * 125, row 160 gives 250, and row 240 gives 250 - 250*80/160 = 125.
	 */
	private static void fillGradientRect(final Graphics graphics, int left, int top, int rowLength, int rowCount,
			final int fromColor, final int toColor) {
		final int r1 = fromColor >> 16;
		final int g1 = fromColor >> 8 & 255;
		final int b1 = fromColor & 255;
		final int r2 = toColor >> 16;
		final int g2 = toColor >> 8 & 255;
		final int b2 = toColor & 255;
		if (top + rowCount > 320) {
			rowCount = 320 - top;
		}
		if (left + rowLength > 240) {
			rowLength = 240 - left;
		}
		final int dr = r2 - r1;
		final int dg = g2 - g1;
		final int db = b2 - b1;
		int curR = r1, curG = g1, curB = b1;
		// The loop variable walks the rows from top while drawLine sweeps from left to left +
		// rowLength, so each pass draws one horizontal line.
		for (int row = top; row < top + rowCount; ++row) {
			int t;
			if (row < 160) {
				t = row;
			} else if (row == 160) {
				curR = r2;
				curG = g2;
				curB = b2;
				t = 0;
			} else {
				t = 160 - row;
			}
			graphics.setColor(curR + dr * t / 160, curG + dg * t / 160, curB + db * t / 160);
			graphics.drawLine(left, row, left + rowLength, row);
		}
	}

	/**
	 * Centres a bar horizontally and fills it in proportion to progress, clamped to total; total
	 * must be nonzero. Example: width 180, progress 6, total 12 gives left 30 and a fill of
	 * 176*6/12 + 1 = 89 pixels inside a 2-pixel inset.
	 */
	private static void drawProgressBar(final Graphics graphics, final int y, final int width, int progress,
			final int total) {
		if (progress > total) {
			progress = total;
		}
		final int left = (240 - width) / 2;
		graphics.setColor(16777215);
		graphics.drawRect(left, y, width, 6);
		final int filled = (width - 2 - 2) * progress / total + 1;
		graphics.setColor(16711680);
		graphics.fillRect(left + 1 + 1, y + 1 + 1, filled, 3);
	}

	/**
	 * Little-endian: the bytes 0x34, 0x12 give 0x1234.
	 */
	private static int readUnsignedShort(final byte[] data) {
		return (data[readPos++] & 255) + ((data[readPos++] & 255) << 8);
	}

	private static byte readByte(final byte[] data) {
		return (byte) (data[readPos++] & 255);
	}

	/**
	 * Reads a length-prefixed encoded image at readPos and moves readPos past its bytes.
	 */
	private static Image readImage(final byte[] data) {
		final int length = readUnsignedShort(data);
		final Image image = Image.createImage(data, readPos, length);
		readPos += length;
		return image;
	}

	// Replaces one palette entry of the embedded PNG and recomputes the CRC of its PLTE chunk.
	private static Image decodeRecoloredPng(final byte[] data, final int offset, final int length,
			final int paletteIndex, final int color) {
		// Scans for the first position where the four chunk-type bytes match; the loop stops as
		// soon as one is found.
		int plteOffset = 0;
		for (int i = offset; plteOffset == 0
				&& i < offset + length; ++i) {
			if ((data[i] & 255) == 80 && (data[i + 1] & 255) == 76 && (data[i + 2] & 255) == 84
					&& (data[i + 3] & 255) == 69) {
				plteOffset = i;
			}
		}
		// PNG stores a chunk's length big-endian in the four bytes before its type.
		final int chunkLength = (data[plteOffset - 4] << 24 & 0xFF000000) + (data[plteOffset - 3] << 16 & 0xFF0000)
				+ (data[plteOffset - 2] << 8 & 0xFF00) + (data[plteOffset - 1] << 0 & 0xFF);
		// Each palette entry is three bytes (red, green, blue) starting right after the four type
		// bytes.
		data[plteOffset + 4 + 3 * paletteIndex] = (byte) ((color & 0xFF0000) >> 16);
		data[plteOffset + 4 + 3 * paletteIndex + 1] = (byte) ((color & 0xFF00) >> 8);
		data[plteOffset + 4 + 3 * paletteIndex + 2] = (byte) (color & 0xFF);
		final byte[] chunk = new byte[chunkLength + 4];
		System.arraycopy(data, plteOffset, chunk, 0, chunkLength + 4);
		// Builds the standard CRC-32 table that PNG uses; the checksum runs over the type plus
		// data bytes, chunkLength + 4 in all.
		final long[] crcTable = new long[256];
		for (int n = 0; n < 256; ++n) {
			long entry = n;
			for (int bit = 0; bit < 8; ++bit) {
				if ((entry & 1L) == 1L) {
					entry = 3988292384L ^ (entry >> 1);
				} else {
					entry >>= 1;
				}
			}
			crcTable[n] = entry;
		}
		long crc = 4294967295L;
		for (int i = 0; i < chunk.length; ++i) {
			crc = (crcTable[(int) (crc ^ (long) chunk[i]) & 255] ^ crc >> 8);
		}
		final long checksum = crc ^ 4294967295L;
		// Writes the new checksum big-endian right after the chunk data, where PNG expects it, so
		// the decoder accepts the edited palette.
		data[plteOffset + 4 + chunkLength] = (byte) ((checksum & 0xFF000000L) >> 24);
		data[plteOffset + 4 + chunkLength + 1] = (byte) ((checksum & 0xFF0000L) >> 16);
		data[plteOffset + 4 + chunkLength + 2] = (byte) ((checksum & 0xFF00L) >> 8);
		data[plteOffset + 4 + chunkLength + 3] = (byte) ((checksum & 0xFFL) >> 0);
		System.gc();
		// Decodes from the same array, which now holds the edited palette.
		return Image.createImage(data, offset, length);
	}

	private static void drawStringById(final int id, final Graphics graphics, final int x, final int y,
			final int anchor) {
		// Strings are stored back to back, each followed by one byte that the -1 excludes.
		// Example: offsets {5, 12} give id 0 as bytes 0 to 3 and id 1 as bytes 5 to 10.
		final int start = (id == 0) ? 0 : (blobOffsets[id - 1] & 0xFFFF);
		final int length = (blobOffsets[id] & 0xFFFF) - start - 1;
		if (length == 0) {
			return;
		}
		drawWrappedText(dataBlob, start, length, graphics, x, y, anchor);
	}

	private static void drawText(final String text, final Graphics graphics, final int x, final int y,
			final int anchor) {
		// Passes the char count as the byte count, which matches only when each char encodes to
		// one byte.
		drawWrappedText(text.getBytes(), 0, text.length(), graphics, x, y, anchor);
	}

	private static void drawWrappedText(final byte[] data, final int start, final int length, final Graphics graphics,
			final int originX, int y, final int anchor) {
		// The first pass measures each line; a newline byte ends a line only while fewer than nine
		// have ended, and bytes 0 and 1 add no width.
		lineWidths[0] = 0;
		maxLineWidth = 0;
		int lineCount = 0;
		for (int i = start; i < start + length; ++i) {
			int ch;
			if ((ch = (data[i] & 255)) == 10 && lineCount < 9) {
				// Removes the spacing added after the line's last glyph.
				lineWidths[lineCount] -= charSpacing;
				if (lineWidths[lineCount] > maxLineWidth) {
					maxLineWidth = lineWidths[lineCount];
				}
				++lineCount;
				lineWidths[lineCount] = 0;
			} else if (ch != 0 && ch != 1) {
				lineWidths[lineCount] += glyphRegions[ch][2] + charSpacing;
			}
		}
		lineWidths[lineCount] -= charSpacing;
		if (lineWidths[lineCount] > maxLineWidth) {
			maxLineWidth = lineWidths[lineCount];
		}
		// Example: three lines, lineHeight 12 and lineSpacing 2 give 3*12 + 2*2 = 40.
		textHeight = (lineCount + 1) * lineHeight + lineCount * lineSpacing;
		if (skipDraw) {
			skipDraw = false;
			return;
		}
		// Vertical anchoring uses the MIDP constants, so a BOTTOM anchor lifts the block by its
		// full height and VCENTER by half of it.
		y += lineSpacing * lineCount / 2;
		int line = 0;
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= textHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= textHeight >> 1;
		}
		int x = originX;
		boolean newLine = true;
		for (int i = start; i < start + length; ++i) {
			final int ch = data[i] & 255;
			// Horizontal anchoring is applied per line, using that line's own measured width.
			if (newLine) {
				x = originX;
				if ((anchor & Graphics.RIGHT) != 0) {
					x -= lineWidths[line];
				} else if ((anchor & Graphics.HCENTER) != 0) {
					x -= lineWidths[line] >> 1;
				}
				newLine = false;
			}
			if (ch == 10 && line < 9) {
				y += lineHeight + lineSpacing;
				++line;
				newLine = true;
			} else if (ch == 0) {
				// A zero byte is followed by the index of the font to use.
				fontIndex = data[++i] & 255;
			} else {
				// The clip keeps drawRegion from painting beyond the one glyph.
				graphics.setClip(x, y, glyphRegions[ch][2], glyphRegions[ch][3]);
				// Glyph 199 is drawn two pixels lower, and y is restored afterwards.
				if (ch == 199) {
					y += 2;
				}
				graphics.drawRegion(fontImages[fontIndex], glyphRegions[ch][0], glyphRegions[ch][1],
						glyphRegions[ch][2], glyphRegions[ch][3], 0, x, y, 20);
				if (ch == 199) {
					y -= 2;
				}
				x += glyphRegions[ch][2] + charSpacing;
			}
		}
		// Restores the full-screen clip and the default font so that later drawing is unaffected.
		graphics.setClip(0, 0, 240, 320);
		fontIndex = 0;
	}

	/**
	 * loadMenuConfig may clear active when no item is enabled; lastLoadStage 12 is the final stage
	 * that handleKey loads and the total of the progress bar.
	 */
	public static void begin() {
		active = true;
		if (active) {
			loadMenuConfig();
		}
		lastLoadStage = 12;
	}

	/**
	 * Rejects null, blank or whitespace-only text and "DEL" in any case; "NO" is rejected only
	 * when allowNo is false.
	 */
	private static boolean isValidValue(final String value, final boolean allowNo) {
		String trimmed;
		if (value == null || (trimmed = value.trim()).length() == 0 || trimmed.toUpperCase().compareTo("DEL") == 0
				|| !allowNo && trimmed.toUpperCase().compareTo("NO") == 0) {
			return false;
		}
		return true;
	}

	private static void loadMenuConfig() {
		final String[] urlSuffixes = { "MMN", "SPBK", "GANG", "OPERATOR", "ORANGE" };
		final String[][] optionKeys = {
				{ "RF07", "LOST", "ASP3", "" }, { "DOGZ", "BBRK", "BRBO", "" },
				{ "OPERATOR", "SIMULATIONS" } };
		int reducedFlag = 0;
		// A missing or non-numeric property leaves the flag at 0, so reduced mode is off.
		try {
			reducedFlag = Integer.parseInt(
					GloftCANI.instance.getAppProperty("URL-" + urlSuffixes[urlSuffixes.length - 1]));
		} catch (Exception ex) {
		}
		reducedMode = (reducedFlag == 1);
		enabledCount = 0;
		enabledItems = new int[7];
		itemUrls = new String[7];
		optionValues = new String[3][];
		optionIndices = new int[3][];
		optionTextIds = new int[3][];
		optionCounts = new int[3];
		optionValues[0] = new String[4];
		optionIndices[0] = new int[4];
		optionTextIds[0] = new int[4];
		optionValues[1] = new String[4];
		optionIndices[1] = new int[4];
		optionTextIds[1] = new int[4];
		optionValues[2] = new String[2];
		optionIndices[2] = new int[2];
		optionTextIds[2] = new int[2];
		// Items 0 to 2 read URL properties, taking suffixes in order, and items 3 to 5 build
		// option groups 0 to 2. Item 6 is read only in reduced mode with variant 1, where it takes
		// the next suffix and items 3 to 5 are skipped. variant is read here, and init sets it
		// only afterwards, so this sees the value from any earlier init.
		int item = 0;
		int suffixIndex = 0;
		while (item < 7) {
			if (reducedMode && variant == 1) {
				if (item == -1 || item == 3 || item == 4 || item == 5) {
					++item;
					continue;
				}
			} else if (item == 6) {
				++suffixIndex;
				++item;
				continue;
			}
			if (item == -1 || item == 3 || item == 4 || item == 5) {
				int group = 0;
				// Text ids of options are textBase plus the option index: 10 to 13 for group 0, 14
				// to 17 for group 1 and 18 to 19 for group 2.
				int textBase = 10;
				if (item == 4) {
					group = 1;
					textBase = 14;
				}
				if (item == 5) {
					group = 2;
					textBase = 18;
				}
				int found = 0;
				for (int option = 0; option < optionKeys[group].length; ++option) {
					final String suffix = optionKeys[group][option];
					String key;
					// The last option of the first two groups uses the bare prefix as its key.
					if (option < optionKeys[group].length - 1 || group == 2) {
						key = urlKeyPrefixes[group] + "-" + suffix;
					} else {
						key = urlKeyPrefixes[group];
					}
					String appProperty;
					if (isValidValue(
							appProperty = GloftCANI.instance.getAppProperty(key), false)) {
						optionValues[group][found] = appProperty;
						optionIndices[group][found++] = option;
						optionTextIds[group][option] = textBase + option;
					}
				}
				// A group counts as an item only if at least one of its option properties is
				// valid.
				if (found > 0) {
					enabledItems[enabledCount++] = item;
					optionCounts[group] = found;
				}
			} else {
				itemUrls[item] = GloftCANI.instance.getAppProperty("URL-" + urlSuffixes[suffixIndex++]);
				// An absent or empty URL still enables the item, with no value attached.
				if (itemUrls[item] == null || itemUrls[item].length() == 0) {
					itemUrls[item] = null;
					enabledItems[enabledCount++] = item;
				} else if (isValidValue(itemUrls[item], true)) {
					if (item == 6) {
						enabledItems[enabledCount++] = item;
					} else {
						enabledItems[enabledCount++] = item;
					}
					// "NO" enables the item but leaves it without a URL value; "DEL" or blank text
					// fails the check and drops the item.
					if (itemUrls[item].toUpperCase().compareTo("NO") == 0) {
						itemUrls[item] = null;
					}
				}
			}
			++item;
		}
		active = (enabledCount > 0);
	}

	/**
	 * Needs begin to have run first, since it reads enabledItems. counter starts at -1 so that the
	 * first handleKey loads stage 0.
	 */
	public static void init(final String menuTitle, final int menuVariant) {
		variant = menuVariant;
		title = menuTitle;
		counter = -1;
		state = 0;
		cursor = 0;
		currentItem = enabledItems[0];
		selectedIndex = 0;
		scrollOffset = 0;
		fontIndex = 0;
		lineWidths = new int[10];
		offscreenImage = GameManager.backBuffer;
		offscreenGraphics = GameManager.backGraphics;
	}

	/**
	 * Linear search over the enabled part of enabledItems only.
	 */
	private static boolean containsItem(final int item) {
		boolean found = false;
		for (int i = 0; i < enabledCount; ++i) {
			if (enabledItems[i] == item) {
				found = true;
				break;
			}
		}
		return found;
	}

	private static void loadStage(final int stage) {
		readPos = 0;
		int imageIndex = 0;
		// Stages 5 to 11 map to item slots 0 to 6; slots 1 to 6 are skipped when their item is
		// disabled, and otherwise they get icons[6] as a placeholder first.
		final int itemSlot = stage - 5;
		int group = 0;
		int resourceId = 0;
		int imageCount = 0;
		if (itemSlot > 0 && stage < 12) {
			if (!containsItem(itemSlot)) {
				return;
			}
			itemImages[itemSlot] = icons[6];
		}
		// Resource indices: 0 for text, 1 for the font, 2 for icons, 3 to 5 for item images, 6 to
		// 8 for option images and 9 for the reduced-mode extras.
		switch (stage) {
		case 0: {
			icons = new Image[8];
			itemImages = new Image[7];
			optionImages = new Image[3][];
			optionImages[0] = new Image[4];
			optionImages[1] = new Image[4];
			optionImages[2] = new Image[2];
			break;
		}
		case 1: {
			GameManager.loadResource("/dataIGP", true);
			break;
		}
		case 2: {
			final byte[] data = GameManager.readData(0);
			// The data holds one length-prefixed section per variant; the earlier ones are skipped
			// to reach this variant's section.
			for (int i = 0; i < variant; ++i) {
				final int skipLength = readUnsignedShort(data);
				readPos += skipLength;
			}
			readUnsignedShort(data);
			final int blobLength = readUnsignedShort(data);
			dataBlob = new byte[blobLength];
			System.arraycopy(data, readPos, dataBlob, 0, blobLength);
			readPos += blobLength;
			readUnsignedShort(data);
			final int offsetCount = ((data[readPos++] & 255) | (data[readPos++] & 255) << 8);
			blobOffsets = new short[offsetCount];
			for (int i = 0; i < offsetCount - 1; ++i) {
				blobOffsets[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
			}
			// The last end offset is set to the blob length, so only count-1 offsets are stored.
			blobOffsets[offsetCount - 1] = (short) blobLength;
			break;
		}
		case 3: {
			fontImages = new Image[2];
			glyphRegions = new byte[256][4];
			final byte[] data = GameManager.readData(1);
			final int fontLength = readUnsignedShort(data);
			// Rewinds so that readImage reads the same length prefix again; the recolored copy
			// below reuses the same PNG bytes at offset 2.
			readPos = 0;
			fontImages[0] = readImage(data);
			// Recolors palette entry 1 in the array itself, which fontImages[0] has already
			// decoded.
			fontImages[1] = decodeRecoloredPng(data, 2, fontLength, 1, 16711680);
			// Each glyph record is five bytes: character, x, y, width and height.
			final int glyphCount = readUnsignedShort(data) / 5;
			for (int i = 0; i < glyphCount; ++i) {
				final int glyph = readByte(data) & 255;
				glyphRegions[glyph][0] = readByte(data);
				glyphRegions[glyph][1] = readByte(data);
				glyphRegions[glyph][2] = readByte(data);
				glyphRegions[glyph][3] = readByte(data);
				if (glyph == 32) {
					// Line height comes from the space glyph's height.
					lineHeight = glyphRegions[glyph][3];
				}
			}
			break;
		}
		case 4: {
			final byte[] data = GameManager.readData(2);
			for (int i = 0; i < 8; ++i) {
				icons[i] = readImage(data);
			}
			break;
		}
		// Stages 8 to 10 fall through: each sets its group, resource and image count, and stage 10
		// then loads the shared code.
		case 8: {
			group = 0;
			resourceId = 6;
			imageCount = 3;
		}
		case 9: {
			if (stage == 9) {
				group = 1;
				resourceId = 7;
				imageCount = 3;
			}
		}
		case 10: {
			if (stage == 10) {
				group = 2;
				resourceId = 8;
				imageCount = 2;
			}
			final byte[] data = GameManager.readData(resourceId);
			for (imageIndex = 0; imageIndex < imageCount; ++imageIndex) {
				optionImages[group][imageIndex] = readImage(data);
			}
			// Groups 0 and 1 have four option slots but only three images, so the fourth slot uses
			// icons[7].
			if (stage != 10) {
				optionImages[group][imageIndex] = icons[7];
				break;
			}
			break;
		}
		case 5:
		case 6:
		case 7: {
			final byte[] data = GameManager.readData(3 + itemSlot);
			itemImages[itemSlot] = readImage(data);
			break;
		}
		case 11: {
			// Item 6 keeps its placeholder icon unless reduced mode with variant 1 supplies its
			// own image plus extraImage.
			if (reducedMode && variant == 1) {
				final byte[] data = GameManager.readData(9);
				itemImages[6] = readImage(data);
				extraImage = readImage(data);
				break;
			}
			break;
		}
		case 12: {
			GameManager.closeResource();
			break;
		}
		}
	}

	/**
	 * With releaseAll false, only item and option images are cleared, and fonts, icons and text
	 * stay loaded.
	 */
	private static void unload(final boolean releaseAll) {
		int i = 0;
		if (releaseAll) {
			GameManager.closeResource();
			glyphRegions = null;
			fontImages = null;
			for (i = 0; i < 8; ++i) {
				icons[i] = null;
			}
			icons = null;
		}
		for (i = 0; i < 7; ++i) {
			itemImages[i] = null;
		}
		if (releaseAll) {
			itemImages = null;
		}
		if (releaseAll) {
			extraImage = null;
		}
		for (i = 0; i < optionImages.length; ++i) {
			if (optionImages[i] != null) {
				for (int j = 0; j < optionImages[i].length; ++j) {
					optionImages[i][j] = null;
				}
			}
		}
		if (releaseAll) {
			optionImages = null;
		}
		if (releaseAll) {
			blobOffsets = null;
			dataBlob = null;
			lineWidths = null;
			offscreenImage = null;
			offscreenGraphics = null;
			title = null;
		}
		System.gc();
	}

	/**
	 * Returns true when the menu is inactive or has just been closed and unloaded, and false while
	 * it is still running.
	 */
	public static boolean handleKey(final int key) {
		if (!active) {
			return true;
		}
		switch (state) {
		case 0: {
			// In state 0 each call advances loading by one stage; once counter exceeds lastLoadStage
			// the first item is selected and the menu becomes interactive.
			if (counter++ >= lastLoadStage) {
				selectItem();
				state = 1;
				needsRedraw = true;
				break;
			}
			loadStage(counter);
			break;
		}
		case 1: {
			switch (key) {
			case 3:
			case 21: {
				if (hasOptions && selectedIndex > 0) {
					--selectedIndex;
					// Scrolls the window up when the selection moves above its top row.
					if (selectedIndex - scrollOffset < 0) {
						--scrollOffset;
					}
					// Only group 2 (item 5) shows the value box per option; for the other groups
					// hasValue stays as selectItem set it.
					hasValue = (currentItem == 5 && optionValues[selectedGroup][selectedIndex] != null
							&& optionValues[selectedGroup][selectedIndex].length() > 0);
					needsRedraw = true;
				}
				break;
			}
			case 9:
			case 32: {
				if (hasOptions && selectedIndex < optionCount - 1) {
					++selectedIndex;
					// visibleCount is computed in paint, so this check uses the count from the
					// last redraw.
					if (selectedIndex - scrollOffset >= visibleCount) {
						++scrollOffset;
					}
					hasValue = (currentItem == 5 && optionValues[selectedGroup][selectedIndex] != null
							&& optionValues[selectedGroup][selectedIndex].length() > 0);
					needsRedraw = true;
				}
				break;
			}
			case 5:
			case 23: {
				if (enabledCount <= 1) {
					break;
				}
				// Left moves the cursor back with wraparound and falls through to shared
				// reselection; the right branch moves the cursor only for its own keys.
				if (cursor-- == 0) {
					cursor = enabledCount - 1;
				}
				arrowLeftActive = true;
				// fall through
			}
			case 7:
			case 24: {
				if (enabledCount <= 1) {
					break;
				}
				if (key == 7 || key == 24) {
					// Wraps from the last enabled item to the first.
					if (cursor++ == enabledCount - 1) {
						cursor = 0;
					}
					arrowRightActive = true;
				}
				scrollOffset = 0;
				selectedIndex = 0;
				selectItem();
				break;
			}
			case 6:
			case 25: {
				// For option items the chosen option's value replaces the item URL; empty or null
				// values leave selectedValue unchanged.
				String value = itemUrls[currentItem];
				if (hasOptions) {
					value = optionValues[selectedGroup][selectedIndex];
				}
				if (value != null && value.length() > 0) {
					selectedValue = value;
				}
				break;
			}
			case 26: {
				// The next handleKey call unloads everything and returns true.
				state = 3;
				break;
			}
			}
			break;
		}
		case 3: {
			unload(true);
			return true;
		}
		}
		return false;
	}

	/**
	 * Resets the option selection, derives flags and picks the box text: 9 for items 0 to 2 and 8
	 * otherwise. It then sizes the box around that text.
	 */
	private static void selectItem() {
		needsRedraw = true;
		currentItem = enabledItems[cursor];
		flags = 0;
		itemTextId = currentItem;
		selectedIndex = 0;
		optionCount = 0;
		scrollOffset = 0;
		hasOptions = false;
		hasValue = (itemUrls[currentItem] != null && itemUrls[currentItem].length() > 0);
		if (currentItem == 3) {
			selectedGroup = 0;
			hasOptions = true;
		}
		if (currentItem == 4) {
			selectedGroup = 1;
			hasOptions = true;
		}
		if (currentItem == 5) {
			selectedGroup = 2;
			hasOptions = true;
			// Group 2 takes its value state from its first option rather than from an item URL.
			hasValue = (optionValues[selectedGroup][0] != null && optionValues[selectedGroup][0].length() > 0);
		}
		if (hasOptions) {
			optionCount = optionCounts[selectedGroup];
		}
		if (hasValue || hasOptions) {
			flags |= 0x1;
		}
		flags |= 0x2;
		boxTextId = 8;
		if (currentItem < 3) {
			boxTextId = 9;
		}
		layoutBox();
		if (currentItem == 6 && reducedMode && variant == 1) {
			boxTop = 320 - boxHeight - 75;
		}
	}

	private static void layoutBox() {
		// Measures only, so null graphics is never drawn to.
		GameMenu.skipDraw = true;
		drawStringById(boxTextId, null, 0, 0, 3);
		// Example: maxLineWidth 100 and textHeight 24 give a 104-wide box at left 68, centred at
		// top 148, or at 320-24-40 = 256 for items 3 and above.
		boxWidth = maxLineWidth + 4;
		boxHeight = textHeight - 2 + 2;
		boxLeft = 120 - boxWidth / 2;
		boxTop = 160 - boxHeight / 2;
		if (currentItem >= 3) {
			boxTop = 320 - boxHeight - 40;
		}
	}

	public static void paint(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		if (!active) {
			return;
		}
		switch (state) {
		case 0: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			// Shows stage progress, counter out of lastLoadStage.
			drawProgressBar(graphics, 160, 180, counter, lastLoadStage);
			// The title needs the font, which exists only after stage 3.
			if (fontImages != null) {
				drawText(title, graphics, 120, 155, 33);
				break;
			}
			break;
		}
		case 1: {
			offscreenGraphics.setClip(0, 0, 240, 320);
			if (needsRedraw) {
				int fillTo = 250;
				final int hiColor = 0xff0000;
				if (currentItem == 6 && reducedMode && variant == 1) {
					fillTo = 0;
				}
				fillGradientRect(offscreenGraphics, 0, 0, 240, 320, 0, fillTo);
				// Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT, which pins the icons to
				// the lower corners.
				if ((flags & 0x1) != 0x0) {
					offscreenGraphics.drawImage(icons[5], 2, 318, 36);
				}
				if ((flags & 0x2) != 0x0) {
					offscreenGraphics.drawImage(icons[4], 238, 318, 40);
				}
				int iconY = 10;
				int textY = 39;
				int textAnchor = 17;
				final boolean hasItemImg = itemImages[currentItem] != null;
				boolean drawLabel = true;
				// Items 0 to 2 centre their label below the icon; other items without options
				// centre it on screen.
				if (currentItem < 3) {
					iconY = 15;
					textY = 160 + (15 + itemImages[currentItem].getHeight()) / 2;
					textAnchor = 3;
				} else if (!hasOptions) {
					textAnchor = 3;
					textY = 160;
				}
				if (currentItem == 6) {
					if (reducedMode && variant == 1) {
						iconY = 25;
						offscreenGraphics.drawImage(extraImage, 225, 305, 40);
						drawStringById(7, offscreenGraphics, 30, 112, 20);
						drawLabel = false;
					} else {
						textY = 39;
						drawStringById(18, offscreenGraphics, 120, 160, 3);
					}
				}
				if (hasOptions) {
					// Row height is the larger of two text lines plus 4 and the first option's
					// image height, plus 6 (plus 10 for group 2). Example: lineHeight 12 and an
					// image 30 tall give 36.
					int rowH = Math.max(2 * lineHeight + 4,
							optionImages[selectedGroup][optionIndices[selectedGroup][0]].getHeight()) + 6;
					if (selectedGroup == 2) {
						rowH += 10;
					}
					visibleCount = Math.min(optionCount, 5);
					// Centres at most five rows; example: five rows of 36 start at y 70.
					int startY = (320 - visibleCount * rowH) / 2;
					GameMenu.skipDraw = true;
					drawStringById(itemTextId, null, 0, 0, 0);
					// With more than two rows the list moves down by half the label's bottom edge,
					// measured just above.
					if (visibleCount > 2) {
						startY += (textY + textHeight) / 2;
					}
					// Arrows appear only when not all options fit in the window.
					if (visibleCount < optionCount) {
						if (selectedIndex > 0) {
							drawArrow(offscreenGraphics, 120, startY - 8 - 2, 16, 65535, true, false);
						}
						if (selectedIndex < optionCount - 1) {
							drawArrow(offscreenGraphics, 120, startY + visibleCount * rowH + 8 + 2, 16, 65535, true,
									true);
						}
					}
					int rowY = startY;
					for (int row = scrollOffset; row < scrollOffset + visibleCount; ++row) {
						final int idx = optionIndices[selectedGroup][row];
						final int itemY = rowY + rowH / 2;
						// Anchor 6 is VCENTER | LEFT; the text sits 2 pixels right of the image.
						offscreenGraphics.drawImage(optionImages[selectedGroup][idx], 27, itemY, 6);
						drawStringById(optionTextIds[selectedGroup][idx], offscreenGraphics,
								27 + optionImages[selectedGroup][idx].getWidth() + 2, itemY - 1, 6);
						rowY = itemY + rowH / 2;
					}
					final int selRel = selectedIndex - scrollOffset;
					final int selH = rowH - 6;
					// Two nested rectangles highlight the selected row, inset 3 pixels from the
					// row edges.
					final int selY = startY + rowH * selRel + 3;
					offscreenGraphics.setColor(hiColor);
					offscreenGraphics.drawRect(24, selY, 192, selH);
					offscreenGraphics.drawRect(23, selY - 1, 194, selH + 2);
				}
				if (hasItemImg) {
					offscreenGraphics.drawImage(itemImages[currentItem], 120, iconY, 17);
				}
				if ((currentItem != 6 || !reducedMode || variant != 1) && drawLabel) {
					drawStringById(itemTextId, offscreenGraphics, 120, textY, textAnchor);
				}
			}
			// Only the back buffer is redrawn on demand; the blinking box and arrows are drawn
			// straight to the screen each paint.
			graphics.drawImage(offscreenImage, 0, 0, 0);
			// Shows the box during the second half of every second.
			if (System.currentTimeMillis() % 1000L > 500L) {
				drawCursorBox(graphics);
			}
			if (enabledCount <= 1) {
				return;
			}
			// Oscillates between -3 and 4 over 14 steps of 50 ms; phase 0 gives 4 and phase 7
			// gives -3.
			final int wobble = Math.abs(Math.abs((int) System.currentTimeMillis()) / 50 % 14 - 7) - 3;
			int leftIcon = 1;
			int rightIcon = 3;
			if (arrowLeftActive) {
				leftIcon = 0;
				// animTick counts paints while an arrow is highlighted; after five ticks both
				// highlights clear.
				++animTick;
			}
			graphics.drawImage(icons[leftIcon], 2 + wobble, 160, 6);
			if (arrowRightActive) {
				rightIcon = 2;
				++animTick;
			}
			graphics.drawImage(icons[rightIcon], 238 - wobble, 160, 10);
			if (animTick > 4) {
				arrowLeftActive = false;
				arrowRightActive = false;
				animTick = 0;
			}
			break;
		}
		}
	}

	/**
	 * Draws a filled triangle outline in the fixed first color with an inset triangle in color.
	 * pointDown sets dir to -1, which puts the base above the tip. An even size drops by one, so
	 * 16 gives a half-width of 7.
	 */
	private static void drawArrow(final Graphics graphics, final int x, final int y, int size, final int color,
			final boolean vertical, final boolean pointDown) {
		final int dir = pointDown ? -1 : 1;
		if (size % 2 == 0) {
			--size;
		}
		graphics.setColor(16777215);
		if (vertical) {
			graphics.fillTriangle(x, y, x - (size >> 1), y + dir * (size >> 1), x + (size >> 1),
					y + dir * (size >> 1));
		} else {
			graphics.fillTriangle(x, y, x - dir * (size >> 1), y - (size >> 1), x - dir * (size >> 1),
					y + (size >> 1));
		}
		graphics.setColor(color);
		if (vertical) {
			graphics.fillTriangle(x, y + dir, x - (size >> 1) + 2, y + dir * (size >> 1) - dir,
					x + (size >> 1) - 2, y + dir * (size >> 1) - dir);
		} else {
			graphics.fillTriangle(x - dir, y, x - dir * (size >> 1) + dir, y - (size >> 1) + 2,
					x - dir * (size >> 1) + dir, y + (size >> 1) - 2);
		}
	}

	private static void drawCursorBox(final Graphics graphics) {
		// Draws the filled box and its text only when the item or the selected option has a value.
		if (hasValue) {
			graphics.setColor(16711680);
			graphics.fillRect(boxLeft, boxTop, boxWidth, boxHeight);
			drawStringById(boxTextId, graphics, 120, boxTop - 1, 17);
		}
	}
}
