import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameManager extends Canvas implements Runnable {
   public static Graphics screen;
   public static Image backImage;
   public static Graphics backGraphics;
   public static boolean bufferReady;
   public static Random random = new Random();
   public static int pendingAction;
   public static int stage;
   public static long timeMillis;
   public static int currentLevel2;
   public static Sprite[] sprites = new Sprite[306];
   public static byte[] workBuffer = new byte[64];
   public static int cursorX2;
   public static byte[][] audioData = new byte[2][];
   public static Unit currentUnit = null;
   public static int mode;
   public static int menuIndex;
   public static int gameState;
   public static boolean forceRedraw;
   public static int redrawFlags;
   public static boolean paused2;
   public static int eventCode;
   public static int gridX;
   public static int dialogLine;
   public static int animFrame;
   public static byte[] flagBytes = new byte[2];
   public static int menuParam;
   public static int eventParam;
   public static Sprite font;
   public static byte[] spriteStates = new byte[306];
   public static short[] spriteFlags = new short[306];
   public static int levelParam;
   public static int soundParam;
   public static Unit previewUnit;
   public static long tickCounter;
   public static byte[] stageTable;
   public static byte[] teamConfig;
   public static Unit[] units = new Unit[47];
   public static int difficulty = 0;
   public static int savedDifficulty;
   public static byte[] nameBuffer = {33};
   public static Unit extraUnit;
   public static byte[][] optionData = new byte[2][];
   public static byte[][] soundB = new byte[2][];
   public static byte[][] defaultStageData = new byte[2][];
   public static int unlockedPresets = 64;
   public static int savedPreset;
   public static int presetIndex;
   public static int cursorPos;
   public static int menuPage;
   public static int keysPressed;
   private static byte[][][] tileSets = new byte[13][][];
   public static byte[][] resourceBlobs;

   private static void updateSetupMenu() {
	if (forceRedraw) {
		forceRedraw = false;
	}
	// Stage 0 only draws the loading message and returns, so it shows before the heavy loading in
	// stage 1. Stages 1 and 2 then fall through within one frame.
	if (stage == 0) {
		screen.setColor(0);
		screen.fillRect(0, 0, 240, 320);
		font.palette = 1;
		String message;
		if (gameState != 10) {
			message = getString(0, 188);
		} else {
			message = getString(1, 219);
		}
		font.drawString(screen, message, 120, 295, 17);
		stage++;
		return;
	}
	if (stage == 1) {
		if (tileSets[0] == null) {
			loadResource(new StringBuffer().append("/t").append(currentLevel2).toString(), true);
			loadStrings(0, resourceBlobs[0]);
			closeResource();
		}
		loadResource("/d0", true);
		stageTable = resourceBlobs[17];
		if (gameState != 10) {
			initNewGame();
			tickCounter = 1L;
			difficulty = 0;
			resetUnits();
			// Slots 0 and 1 refer to the same Unit.
			units[1] = units[0];
			extraUnit = new Unit(resourceBlobs[18]);
			soundB[0] = resourceBlobs[19];
			soundB[1] = resourceBlobs[20];
		} else {
			initContinueGame();
			tickCounter = 1L;
			resetUnits();
			soundB[0] = defaultStageData[0];
			soundB[1] = defaultStageData[1];
		}
		previewUnit = new Unit(resourceBlobs[10]);
		optionData[0] = resourceBlobs[11];
		optionData[1] = resourceBlobs[12];
		closeResource();
		if (gameState != 10) {
			loadResource(new StringBuffer().append("/t").append(currentLevel2).toString(), true);
			loadStrings(4, resourceBlobs[4]);
			closeResource();
		}
		if (gameState == 10) {
			// Old references are dropped and gc runs before allocating, so two full-screen images
			// are not held at once.
			if (backImage == null || backImage.getWidth() != 240 || backImage.getHeight() != 320) {
				backImage = null;
				backGraphics = null;
				System.gc();
				backImage = Image.createImage(240, 320);
			}
			backGraphics = backImage.getGraphics();
			menuPage = 1;
			refreshSprites();
			// savedPreset 0 stands for preset 6; any other value is the index plus 1.
			if (savedPreset == 0) {
				presetIndex = 6;
			} else {
				presetIndex = savedPreset - 1;
			}
		} else {
			spriteStates[124] = 0;
			refreshSprites();
			menuPage = 0;
			presetIndex = -1;
		}
		selectItem(0);
		stage++;
	}
	if (stage == 2) {
		backGraphics.setColor(0);
		backGraphics.fillRect(0, 280, 240, 40);
		sprites[125].drawFrame(backGraphics, 2, 120, 160, 0, 0, 0);
		font.palette = 1;
		int titleId = 42;
		if (gameState == 10) {
			titleId = 43;
		}
		font.drawString(backGraphics, getBytes(0, titleId), 3, 24, 20);
		sprites[125].drawFrame(backGraphics, gameState == 10 ? 43 : 3 + menuPage, 120, 160, 0, 0, 0);
		stage++;
	}
	// -1 sets every bit, so every section below draws this frame.
	redrawFlags = -1;
	copyBackBuffer(0, 0, 240, 320, 0, 0);
	if ((menuPage == 0 || menuPage == 1) && gameState != 10) {
		previewUnit.nextFrame();
		previewUnit.draw(screen, 0, 192, 82);
	}
	if (menuPage == 0) {
		if (redrawFlags == -1 || (redrawFlags & 0x20000) != 0) {
			sprites[125].drawFrame(screen, 6, 25 + menuIndex * 73, 72, 0, 0, 0);
			font.palette = 1;
			font.drawString(screen, getBytes(0, 52), 61, 79, 17);
			font.drawString(screen, getBytes(0, 53), 135, 79, 17);
		}
		if (menuIndex == 0) {
			drawHorizontalArrows(87, 160, 117);
			if (redrawFlags == -1 || (redrawFlags & 0x40000) != 0) {
				for (int option = 0; option < 2; option++) {
					if (option == difficulty) {
						sprites[125].drawFrame(screen, 32, 98 + difficulty * 25, 106, 0, 0, 0);
					}
					sprites[125].drawFrame(screen, 7 + option, 98 + option * 25, 106, 0, 0, 0);
				}
				font.palette = 0;
				font.drawString(screen, getBytes(0, 40 + difficulty), 121, 148, 17);
			}
		} else {
			if (redrawFlags == -1 || (redrawFlags & 0x80000) != 0) {
				// teamConfig holds 12 bytes per side: six pairs of (sprite id, style byte). In the
				// style byte, the low nibble is the color (0..15) and bits 4..6 are the style
				// (0..4).
				int style = (teamConfig[difficulty * 6 * 2 + 1] & 0x70) >> 4;
				for (int swatch = 0; swatch < 5; swatch++) {
					sprites[4].palette = swatch;
					sprites[4].drawFrame(screen, 0, 98 + swatch * 10, 123, 0, 0, 0);
				}
				sprites[125].drawFrame(screen, 16, 98 + style * 10, 123, 0, 0, 0);
				font.palette = 0;
				font.drawString(screen, getBytes(0, 55 + style), 121, 148, 17);
			}
			drawHorizontalArrows(93, 149, 119);
		}
	} else if (menuPage == 1) {
		if (redrawFlags == -1 || (redrawFlags & 0x20000) != 0) {
			sprites[125].drawFrame(screen, 33, 25 + menuIndex * 23, 73, 0, 0, 0);
			sprites[125].drawFrame(screen, 9 + menuIndex, 25 + menuIndex * 23, 73, 0, 0, 0);
		}
		if (menuIndex == 0) {
			int textId;
			if (gameState != 10) {
				// Each side has 5 preset names, starting at text 60.
				textId = 60 + 5 * difficulty + presetIndex;
			} else if (presetIndex == 6) {
				textId = 44;
			} else if (presetIndex == 0) {
				textId = 45 + difficulty;
			} else {
				textId = 46 + presetIndex;
			}
			font.palette = 0;
			font.drawString(screen, getBytes(0, textId), 36, 122, 20);
		} else {
			if (redrawFlags == -1 || (redrawFlags & 0x40000) != 0) {
				int spriteId = teamConfig[difficulty * 6 * 2 + (menuIndex << 1)] & 0xff;
				int textBase = difficulty == 0 ? 70 : 135;
				// Name texts are indexed from the first sprite id in optionData[side][1].
				int textId = textBase + spriteId - (optionData[difficulty][1] & 0xff);
				font.palette = 0;
				font.drawString(screen, getBytes(0, textId), 36, 122, 20);
			}
			if (redrawFlags == -1 || (redrawFlags & 0x80000) != 0) {
				for (int color = 0; color < 16; color++) {
					sprites[3].palette = color;
					sprites[3].drawFrame(screen, 0, 49 + color * 9, 109, 0, 0, 0);
				}
				int selectedColor = teamConfig[difficulty * 6 * 2 + (menuIndex << 1) + 1] & 0xf;
				sprites[125].drawFrame(screen, 16, 49 + selectedColor * 9, 109, 0, 0, 0);
			}
			drawHorizontalArrows(44, 195, 105);
		}
		if (menuIndex != 5) {
			drawVerticalArrows(103, 113, 139);
		}
	} else if (menuPage == 2) {
		if (redrawFlags == -1 || (redrawFlags & 0x20000) != 0) {
			font.drawString(screen, getBytes(0, 54), 61, 79, 17);
		}
		if (redrawFlags == -1 || (redrawFlags & 0x100000) != 0) {
			if (menuIndex == 0) {
				screen.setColor(153);
				// Characters are 9 px wide, matching the 55 + pos * 9 layout below.
				screen.fillRect(50, 137, cursorPos * 9, 11);
				font.palette = 1;
			} else {
				font.palette = 0;
			}
			for (int pos = 0; pos <= cursorPos; pos++) {
				if (pos < nameBuffer.length) {
					Sprite.setTextRange(pos, pos + 1);
					font.drawString(screen, nameBuffer, 55 + pos * 9, 138, 17);
				}
			}
			// The cursor is visible for the first 500 ms of each second.
			if (timeMillis % 1000L < 500L && menuIndex != 2) {
				font.palette = 0;
				font.drawString(screen, "_", 55 + cursorPos * 9, 142, 17);
			}
		}
	}
	if (redrawFlags == -1 || (redrawFlags & 0x10000) != 0) {
		int hintId = 183 + menuPage;
		if (menuPage == 2 && menuIndex == 2) {
			hintId++;
		}
		if (gameState == 10) {
			hintId = 187;
		}
		font.palette = 0;
		font.drawTextBox(screen, getBytes(0, hintId), 0, 83, 238, 132, 68, 6);
	}
	pollKeys();
	Unit.player.step(0);
	if (Unit.player.isAnimationFinished()) {
		// abs of a remainder by 4 gives 0..3, so animations 27..30.
		Unit.player.playAnimation(27 + abs(random.nextInt() % 4));
	}
	try {
		// A failure drawing the player is logged so the rest of the frame still runs.
		Unit.player.draw(screen, 0, 34, 271);
	} catch (Exception ex) {
		System.out.println(new StringBuffer().append("ERROR: ").append(ex).toString());
	}
	redrawFlags = 1;
	int rightLabel;
	int leftLabel;
	if (menuPage == 2 && menuIndex != 2) {
		rightLabel = 3;
		leftLabel = 1;
	} else if (gameState != 10) {
		rightLabel = 6;
		leftLabel = 4;
	} else {
		rightLabel = 7;
		leftLabel = 0;
	}
	setTexts(leftLabel, rightLabel, 0, 1);
	int delta = 0;
	if (menuPage == 1) {
		// On page 1, ±2 changes the item (preset or part sprite) and ±1 changes the color. delta /
		// 2 tells them apart later. The ±1 keys are tested after, so they win when both are held.
		if ((keysPressed & 0x404) != 0) {
			delta = -2;
		}
		if ((keysPressed & 0x900) != 0) {
			delta = 2;
		}
	}
	if (menuPage == 0 || menuPage == 1) {
		if ((keysPressed & 0x1010) != 0) {
			delta = -1;
		}
		if ((keysPressed & 0x2040) != 0) {
			delta = 1;
		}
	}
	if ((keysPressed & 0x10000) != 0) {
		playSound(1);
		if (gameState == 10) {
			setScreen(8, 0, 0);
		} else if (menuPage == 2 && menuIndex != 2) {
			selectItem(2);
		} else {
			// A typed name is kept only on page 2 and only if its first byte is neither 0 nor 33.
			// Any other case falls back to the side's default name.
			if (nameBuffer != null && nameBuffer.length != 0 && nameBuffer[0] != 0 && nameBuffer[0] != 33 && menuPage != 0 && menuPage != 1) {
				// Counts the letter under the cursor before trimming to that length.
				if (cursorPos < nameBuffer.length && nameBuffer[cursorPos] != 0) {
					cursorPos++;
				}
				byte[] trimmed = new byte[cursorPos];
				System.arraycopy(nameBuffer, 0, trimmed, 0, cursorPos);
				nameBuffer = trimmed;
			} else {
				nameBuffer = getBytes(0, 38 + difficulty);
			}
			// Menu data is released before the game is initialised and the level is loaded.
			closeResource();
			spriteStates[124] = 2;
			refreshSprites();
			previewUnit = null;
			soundB[0] = null;
			soundB[1] = null;
			optionData[0] = null;
			optionData[1] = null;
			flagBytes[0] = -1;
			flagBytes[1] = -1;
			selectItem(0);
			freeMenuData();
			initGame();
			loadRecords(true);
			loadLevel(1);
			setScreen(10, 0, 0);
			beginPlay();
		}
	}
	if ((keysPressed & 0x8000) != 0) {
		playSound(1);
		if (gameState != 10) {
			if (menuPage == 0 && menuIndex == 0) {
				setScreen(6, 0, 0);
				difficulty = savedDifficulty;
			} else if (menuPage == 2 && menuIndex == 0) {
				cursorPos = 0;
				nameBuffer[cursorPos] = 0;
				selectItem(1);
			} else if (menuPage == 2 && menuIndex == 1) {
				if (cursorPos > 0) {
					// A pending letter, or a letter in the final slot 11, is erased in place.
					// Otherwise the cursor steps back first.
					if (pendingAction == 0 && (cursorPos != 11 || nameBuffer[cursorPos] == 0)) {
						cursorPos--;
					} else {
						pendingAction = 0;
					}
					nameBuffer[cursorPos] = 0;
				}
			} else {
				if (menuPage != 0 && menuPage != 1) {
					selectItem(-1);
				} else {
					selectItem(menuIndex - 1);
				}
				// Stepping back past the first item lands on the previous page's last item: index
				// 1 on page 0, index 5 on page 1.
				if (menuIndex == -1) {
					menuPage--;
					selectItem(2 + 4 * menuPage - 1);
					stage = 2;
				}
			}
		}
	}
	// pendingAction is set to 25 after each letter key. At 1 the cursor advances, leaving the
	// letter in place. The cap of 11 keeps it inside the 12-byte buffer.
	if (pendingAction == 1 && cursorPos < 11) {
		cursorPos++;
		nameBuffer[cursorPos] = 0;
	}
	if (menuPage == 2 && (keysPressed & 0x3fc) != 0 && menuIndex != 2) {
		if (menuIndex == 0) {
			cursorPos = 0;
			nameBuffer[cursorPos] = 0;
			selectItem(1);
		}
		// Multi-tap entry: keys 2..9 hold three letters each, keys 7 and 9 hold four.
		byte letter = 65;
		int letterCount = 0;
		for (int key = 0; key < 8; key++) {
			letterCount = 3;
			if (key == 5 || key == 7) {
				letterCount = 4;
			}
			// Letter keys map to bits 2..9 (mask 0x3fc). Example: the third key gives 65 + 3 + 3 =
			// 71.
			if ((keysPressed & 4 << key) != 0) {
				break;
			}
			letter += letterCount;
		}
		if (nameBuffer[cursorPos] == 0) {
			nameBuffer[cursorPos] = letter;
		} else if (nameBuffer[cursorPos] >= letter && nameBuffer[cursorPos] < letter + letterCount) {
			nameBuffer[cursorPos]++;
			if (nameBuffer[cursorPos] >= letter + letterCount) {
				nameBuffer[cursorPos] = letter;
			}
		} else if (cursorPos < 11) {
			cursorPos++;
			nameBuffer[cursorPos] = letter;
		}
		pendingAction = 25;
		playSound(1);
	} else if ((keysPressed & 0x4020) != 0 && gameState != 10) {
		playSound(1);
		if (menuPage == 0 || menuPage == 1) {
			selectItem(menuIndex + 1);
			// Page 0 has 2 items and page 1 has 6. Moving past the last one opens the next page.
			if (menuIndex == 2 + 4 * menuPage) {
				menuPage++;
				if (menuPage == 2) {
					byte[] defaultName = getBytes(0, 38 + difficulty);
					cursorPos = defaultName.length;
					nameBuffer = new byte[12];
					System.arraycopy(defaultName, 0, nameBuffer, 0, defaultName.length);
				}
				// Entering page 1 with no preset picks one right away. delta -2 runs below in this
				// same frame with menuIndex 0, giving (0 - 1 + n) % n = n - 1, the last preset.
				if (menuPage == 1 && presetIndex == -1) {
					presetIndex = 0;
					delta = -2;
				}
				selectItem(0);
				stage = 2;
			}
		}
	} else if ((keysPressed & 0x4020) != 0 && gameState == 10) {
		playSound(1);
		setScreen(8, 0, 0);
	}
	if (delta != 0) {
		playSound(1);
		if (menuPage == 0) {
			if (menuIndex == 0) {
				// There are only two sides, so either direction flips 0 and 1.
				difficulty = difficulty + 1 & 1;
				Unit.player.side = difficulty;
				// All old part sprites are flagged and refreshed before the new ids are flagged,
				// so the two sets never mix in one refresh.
				for (int part = 0; part < 8; part++) {
					spriteStates[Unit.player.partIds[part]] = 7;
				}
				refreshSprites();
				for (int part = 0; part < 8; part++) {
					int spriteId = difficulty == 0 ? 6 : 74;
					if (part == 0) {
						spriteStates[spriteId] = 2;
						spriteFlags[spriteId] = 1;
					} else {
						int slot = part;
						// Part 7 keeps its current sprite id but takes slot 1's style byte.
						if (part == 7) {
							slot = 1;
							spriteId = Unit.player.partIds[part];
						} else {
							spriteId = teamConfig[difficulty * 6 * 2 + (slot - 1 << 1)] & 0xff;
						}
						byte style = teamConfig[difficulty * 6 * 2 + (slot - 1 << 1) + 1];
						Unit.player.partPalettes[part] = (byte) paletteFor(spriteId, style);
					}
					Unit.player.partIds[part] = (short) spriteId;
				}
				presetIndex = -1;
			} else if (menuIndex == 1) {
				for (int part = 0; part < 7; part++) {
					spriteStates[Unit.player.partIds[part + 1]] = 7;
				}
				refreshSprites();
				for (int part = 0; part < 7; part++) {
					spriteStates[Unit.player.partIds[part + 1]] = 2;
					if (part != 6) {
						// Adding 5 keeps the result non-negative. Example: style 0, delta -1 gives
						// (0 - 1 + 5) % 5 = 4.
						int style = (((teamConfig[difficulty * 6 * 2 + (part << 1) + 1] & 0x70) >> 4) + delta + 5) % 5;
						teamConfig[difficulty * 6 * 2 + (part << 1) + 1] &= ~0x70;
						teamConfig[difficulty * 6 * 2 + (part << 1) + 1] |= style << 4;
					} else {
						// The last part copies slot 0's style byte rather than cycling its own.
						teamConfig[difficulty * 6 * 2 + (part << 1) + 1] = teamConfig[difficulty * 6 * 2 + 1];
					}
					byte style = teamConfig[difficulty * 6 * 2 + (part << 1) + 1];
					Unit.player.partPalettes[part] = (byte) paletteFor(Unit.player.partIds[part + 1], style);
				}
			}
		} else if (menuPage == 1) {
			if (menuIndex == 0 && delta / 2 != 0) {
				// soundB[side] holds 10 bytes per preset: five (sprite id, color) pairs.
				int presetCount = soundB[0].length / 10;
				// In a continued game the range gains one extra index. Index 6 then stands for the
				// team already stored in teamConfig, and savedPreset 0 maps to it.
				if (gameState == 10) {
					presetCount++;
					if (difficulty != 0) {
						unlockedPresets &= ~0x20;
					}
					// Steps until it lands on a preset whose bit is set in unlockedPresets. For
					// side 1, bit 5 is cleared first, so that preset is skipped.
					do {
						presetIndex = (presetIndex + delta / 2 + presetCount) % presetCount;
					} while ((unlockedPresets & 1 << presetIndex) == 0);
					if (presetIndex == 6) {
						savedPreset = 0;
					} else {
						savedPreset = presetIndex + 1;
					}
				} else {
					presetIndex = (presetIndex + delta / 2 + presetCount) % presetCount;
				}
				for (int part = 2; part < 7; part++) {
					spriteStates[Unit.player.partIds[part]] = 7;
				}
				for (int slot = 0; slot < 5; slot++) {
					int spriteId;
					int color;
					if (gameState == 10 && presetIndex == 6) {
						int offset = difficulty * 6 * 2 + (slot + 1) * 2;
						spriteId = teamConfig[offset] & 0xff;
						color = teamConfig[offset + 1] & 0xf;
					} else {
						int offset = presetIndex * 5 * 2 + slot * 2;
						spriteId = soundB[difficulty][offset] & 0xff;
						color = soundB[difficulty][offset + 1] & 0xf;
					}
					spriteStates[spriteId] = 2;
					Unit.player.partIds[slot + 2] = (short) spriteId;
					int style;
					// A new game writes the preset into teamConfig. A continued game only previews
					// it, combining teamConfig's style bits with the preset color.
					if (gameState != 10) {
						teamConfig[difficulty * 6 * 2 + (slot + 1 << 1) + 1] &= ~0xf;
						teamConfig[difficulty * 6 * 2 + (slot + 1 << 1) + 1] |= color;
						teamConfig[difficulty * 6 * 2 + (slot + 1 << 1)] = (byte) spriteId;
						style = teamConfig[difficulty * 6 * 2 + (slot + 1 << 1) + 1];
					} else {
						style = teamConfig[difficulty * 6 * 2 + (slot + 1 << 1) + 1] & ~0xf | color;
					}
					Unit.player.partPalettes[slot + 2] = (byte) paletteFor(spriteId, style);
				}
			} else if (menuIndex > 0) {
				int offset = difficulty * 6 * 2 + (menuIndex << 1);
				if (delta / 2 != 0) {
					spriteStates[Unit.player.partIds[menuIndex + 1]] = 7;
					int spriteId = teamConfig[offset] & 0xff;
					byte style = teamConfig[offset + 1];
					int first = optionData[difficulty][menuIndex] & 0xff;
					int last = optionData[difficulty][menuIndex + 1] & 0xff;
					int textBase;
					// Skip entries that have no name text.
					do {
						textBase = difficulty == 0 ? 70 : 135;
						// Wraps the id inside [first, last) in either direction. Example: first
						// 10, last 14, id 10, step -1 gives 10 + (10 - 1 - 10 + 4) % 4 = 13.
						spriteId = first + (spriteId + delta / 2 - first + last - first) % (last - first);
					} while (getBytes(0, textBase + spriteId - (optionData[difficulty][1] & 0xff)).length < 1);
					teamConfig[offset] = (byte) spriteId;
					Unit.player.partIds[menuIndex + 1] = (short) spriteId;
					Unit.player.partPalettes[menuIndex + 1] = (byte) paletteFor(spriteId, style);
				} else {
					int spriteId = teamConfig[offset] & 0xff;
					// delta is ±1 here, so adding 16 keeps the color within 0..15.
					int color = ((teamConfig[offset + 1] & 0xf) + delta + 16) % 16;
					teamConfig[offset + 1] &= ~0xf;
					teamConfig[offset + 1] |= color;
					Unit.player.partPalettes[menuIndex + 1] = (byte) paletteFor(spriteId, teamConfig[difficulty * 6 * 2 + (menuIndex << 1) + 1]);
				}
			}
		}
		refreshSprites();
	}
   }

   /**
    * total must be non-zero. Example: cur 3 of 4 gives a 172 px bar, and cur equal to total fills
    * 230 px.
    */
   private static void drawProgressBar(int cur, int total) {
	screen.setColor(16711680);
	screen.fillRect(5, 312, cur * 230 / total, 1);
   }
}
