import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static Graphics screen;
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static Random random = new Random();
	public static int pendingAction;
	public static int stage;
	public static int currentLevel2;
	public static SpriteFont[] sprites = new SpriteFont[306];
	public static Unit[] actors = new Unit[64];
	public static byte[] actorStates = new byte[64];
	public static int scrollOffset;
	public static int mode;
	public static int eventCode;
	public static int inputBits;
	public static boolean forceRedraw;
	public static int redrawFlags;
	public static boolean paused2;
	public static int currentScreen = -1;
	public static int focusIndex;
	public static int difficulty2;
	public static byte[] actorSlots = new byte[20];
	public static int gemCount;
	public static int bonusCount;
	public static int frameSkip;
	public static SpriteFont textRenderer;
	public static byte[] cellFlags = new byte[306];
	public static short[] cellValues = new short[306];
	public static int currentLevel;
	public static int cardIndex;
	public static int animFrame;
	public static byte[][] bufTable = new byte[3][];
	public static int[] clock = new int[2];
	public static int difficulty = 0;
	public static int animTimer;
	public static byte[][] actionTable;
	public static byte[][] levelGrid;
	public static int cursorRow;
	public static byte blinkPhase = 0;
	public static int[][] dirtyRects = new int[20][4];
	public static int[][] clipRects = new int[20][4];
	public static int anim;
	public static int aimLimit = 64;
	public static int dialogLine;
	public static int choice;
	public static int choosing;
	private static boolean cheatUnlocked;
	private static int cheatIndex = 0;
	private static final int[] cheatKeys = new int[]{2, 8, 512, 128, 262144, 262144, 524288, 524288};
	private static String extraText = "";
	public static int inputFlags;
	public static int heldKeys;
	private static byte[][][] tileSets = new byte[13][][];
	public static byte[][] resourceBlobs;
	public static boolean soundEnabled = true;

	private static void updateGameplay() {
		if (stage == 0) {
			resetState();
			if (tileSets[0] == null) {
				loadResource(new StringBuffer().append("/t").append(currentLevel2).toString(), true);
				loadStrings(0, resourceBlobs[0]);
				closeResource();
			}

			// Cells 125 and 2 are flagged before unloadUnusedSprites runs. Sprite 2 is flagged 6
			// once drawn into the back buffer, and only then is the second call made.
			cellFlags[125] = 2;
			cellValues[125] = 1;
			cellFlags[2] = 2;
			cellValues[2] = 1;
			unloadUnusedSprites();
			// The old image is dropped and collected before allocating, so two full-screen buffers
			// are never needed at once. It is rebuilt only if missing or not 240x320.
			if (backBuffer == null || backBuffer.getWidth() != 240 || backBuffer.getHeight() != 320) {
				backBuffer = null;
				backGraphics = null;
				System.gc();
				backBuffer = Image.createImage(240, 320);
			}

			backGraphics = backBuffer.getGraphics();
			// Drawn at 120,160, the centre of the 240x320 buffer.
			sprites[2].drawFrame(backGraphics, 0, 120, 160, 0, 0, 0);
			cellFlags[2] = 6;
			unloadUnusedSprites();
			++stage;
		}

		if (stage == 1) {
			setMenu(0, 120, 114);
			sprites[125].drawFrame(backGraphics, 0, 120, 160, 0, 0, 0);
			redrawFlags = -1;
			pendingAction = 0;
			++stage;
		}

		setCurrentSound(0);
		// Entering the cheatKeys sequence sets bit 4 in the first menu's flags
		if ((heldKeys & cheatKeys[cheatIndex]) != 0) {
			++cheatIndex;
			if (cheatIndex == cheatKeys.length) {
				levelGrid[0][3] = (byte)(levelGrid[0][3] | 4);
				cheatIndex = 0;
				cheatUnlocked = true;
			}
		} else if (heldKeys != 0) {
			// Only a different key resets the sequence; frames with no key keep progress. A key
			// held over several frames advances one step per frame, so a repeated entry can be met
			// by holding it.
			cheatIndex = 0;
		}

		// -2 clears only bit 0. With difficulty2 at 0 the first row loses that bit and its
		// selection goes back to 1.
		if (difficulty2 == 0 && (levelGrid[0][3] & 1) != 0) {
			byte[] temp1 = levelGrid[0];
			temp1[3] = (byte)(temp1[3] & -2);
			byte[] temp2 = levelGrid[0];
			temp2[1] = 1;
		} else if (difficulty2 > 0) {
			byte[] temp1 = levelGrid[0];
			temp1[3] = (byte)(temp1[3] | 1);
			byte[] temp2 = levelGrid[11];
			temp2[3] = (byte)(temp2[3] | 2);
		}

		redrawFlags = -1;
		anim = 0;
		drawRegionCopy(0, 0, 240, 320, 0, 0);
		drawMenu(screen, 17, 17, 1, 125, 0, true, 0, 0);
		if (choosing == 1) {
			updateChoice();
		} else {
			if (cursorRow == 0) {
				setTexts(0, 7, 0, 0);
			} else {
				setTexts(4, 7, 0, 0);
			}

			drawTexts();
			redrawFlags = 0;
			moveCursor(1);
			if (pendingAction > 0) {
				redrawFlags |= 1;
			}

			if ((redrawFlags & 1) != 0) {
				// This stores the clipRects[2] array itself, not a copy. anim was reset to 0 above
				// and must stay below 20.
				dirtyRects[anim++] = clipRects[2];
			}

			// 81952 is bits 5, 14 and 16 (32 + 16384 + 65536).
			if ((inputFlags & 81952) != 0) {
				startInputLock(6);
				pendingAction = 6;
			}

			// Bit 15 backs out of the submenus opened by actions 13 and 14.
			if ((inputFlags & 32768) != 0 && (cursorRow == 10 || cursorRow == 11)) {
				setMenu(0, 120, 114);
				redrawFlags = -1;
			}

			if (pendingAction == 1) {
				switch(actionTable[cursorRow][levelGrid[cursorRow][1]]) {
					case 11:
						stopAllSounds();
						setScreen(8, 0, 0);
						break;
					case 12:
						stopAllSounds();
						// Rows with bit 0 set ask for confirmation first; a confirmed answer is
						// handled by the case 12 branch below.
						if ((levelGrid[cursorRow][3] & 1) != 0) {
							startChoice(191, 0);
						} else {
							animTimer = difficulty;
							resetProgress();
							loadRecords(true);
							pendingAction = 0;
							stage = 0;
							setScreen(7, 0, 0);
						}
						break;
					case 13:
						setMenu(10, 120, 114);
						redrawFlags = -1;
						break;
					case 14:
						setMenu(11, 120, 114);
						redrawFlags = -1;
						break;
					case 15:
						setScreen(13, 0, 0);
						break;
					case 16:
						stopAllSounds();
						setScreen(15, 0, 0);
						blinkPhase = 1;
						loadRecords(true);
						break;
					case 17:
						startChoice(190, 0);
						break;
					case 18:
						cardIndex = -1;
						difficulty2 = -1;
						gemCount = 7;
						aimLimit = 127;
						bonusCount = 0;
						currentLevel = 0;

						for(int i = 0; i < 47; ++i) {
							bufTable[1][i] = 65;
						}

						setScreen(8, 0, 0);
						break;
					case 19:
						gemCount = 1;
						difficulty2 = 29;
						focusIndex = 0;
						clock[0] = 300000;
						cardIndex = -1;
						bonusCount = 0;
						// Resetting stage without a screen change makes the next frame redo the
						// setup above.
						currentLevel = 0;
						stage = 0;
						scrollOffset = 8;
						break;
					case 20:
						gemCount = 2;
						difficulty2 = 51;
						clock[0] = 300000;
						cardIndex = -1;
						bonusCount = 0;
						currentLevel = 0;
						stage = 0;
						scrollOffset = 8;
						break;
					case 21:
						gemCount = 3;
						difficulty2 = 67;
						focusIndex = 0;
						actorSlots[3] = 6;
						clock[0] = 300000;
						cardIndex = -1;
						bonusCount = 0;
						currentLevel = 0;
						stage = 0;
						scrollOffset = 8;
						break;
					case 22:
						gemCount = 4;
						difficulty2 = 82;
						focusIndex = 0;
						clock[0] = 300000;
						cardIndex = -1;
						bonusCount = 0;
						currentLevel = 0;
						stage = 0;
						scrollOffset = 8;
						break;
					case 23:
						if (difficulty == 0) {
							gemCount = 5;
						} else {
							gemCount = 6;
						}

						clock[0] = 300000;
						actorSlots[0] = 5;
						focusIndex = 0;
						difficulty2 = 103;
						cardIndex = -1;
						bonusCount = 0;
						currentLevel = 0;
						stage = 0;
						scrollOffset = 8;
						break;
					case 24:
						soundEnabled = !soundEnabled;
						if (!soundEnabled) {
							stopAllSounds();
						} else {
							setCurrentSound(28);
						}
						break;
					case 25:
					case 26:
					default:
						break;
					case 27:
						startChoice(191, 0);
						break;
					case 28:
						currentLevel2 = -1;
						redrawFlags = -1;
						setScreen(17, 0, 0);
				}
			}
		}

		// Confirmation results are checked every frame after input. choice is reset to 0 whatever
		// its value, so each answer is acted on once; 2 means confirm.
		if (actionTable[cursorRow][levelGrid[cursorRow][1]] == 17) {
			if (choice == 2) {
				setScreen(0, 0, 0);
			}
			choice = 0;
		} else if (actionTable[cursorRow][levelGrid[cursorRow][1]] == 27) {
			if (choice == 2) {
				resetProgress();
				loadRecords(true);
				pendingAction = 0;
				stage = 0;
			} else if (choice == 1) {
				pendingAction = 0;
			}
			choice = 0;
		} else if (actionTable[cursorRow][levelGrid[cursorRow][1]] == 12) {
			if (choice == 2) {
				resetProgress();
				loadRecords(true);
				pendingAction = 0;
				stage = 0;
				setScreen(7, 0, 0);
			}
			choice = 0;
		}

		if (forceRedraw) {
			forceRedraw = false;
		}

	}

	private static void updateDialog() {
		if (stage == 0 || forceRedraw) {
			if (stage == 0) {
				dialogLine = 0;
				++stage;
			}
			setTexts(4, 5, 0, 1);
			textRenderer.computeBaseline();
			// 65542 is bit 16 plus bits 1 and 2. Bit 16 asks for the full-screen text repaint and
			// is cleared at its end.
			redrawFlags = 65542;
			forceRedraw = false;
		}

		setCurrentSound(0);
		if ((redrawFlags & 65536) != 0) {
			screen.setColor(0);
			screen.fillRect(0, 0, 240, 320);
			textRenderer.textStyle = 1;
			if (dialogLine == 0) {
				String text = getString(0, 29 + dialogLine);
				int newline = text.indexOf('\n');
				// Text 29 must contain a newline: indexOf returns -1 otherwise and substring
				// throws. The extra text is inserted just before the first newline.
				String textWithExtra = new StringBuffer().append(text.substring(0, newline)).append(extraText).append(text.substring(newline)).toString();
				textRenderer.drawString(screen, textWithExtra, 120, 160, 3);
			} else {
				textRenderer.drawString(screen, getString(0, 29 + dialogLine), 120, 160, 3);
			}

			drawTexts();
			redrawFlags &= -65537;
		}

		if ((inputFlags & 81952) != 0) {
			startInputLock(1);
			++dialogLine;
			redrawFlags = 65542;
			// Dialog lines run 0 to 8, strings 29 to 37; line 9 leaves for screen 6.
			if (dialogLine == 8) {
				redrawFlags = 65542;
				setTexts(4, 3, 0, 1);
			}

			if (dialogLine == 9) {
				textRenderer.baseline = 0;
				setScreen(6, eventCode == 6 ? 1 : 0, 0);
			}
		}

		// Bit 15 skips the rest of the dialog.
		if ((inputFlags & 32768) != 0) {
			startInputLock(1);
			textRenderer.baseline = 0;
			setScreen(6, eventCode == 6 ? 1 : 0, 0);
		}

	}

	private static void updateMenu() {
		if (stage == 0) {
			// Setup waits until GameMenu reports active; stage stays 0 until then.
			if (GameMenu.active) {
				GameMenu.init(getString(0, 188), currentLevel2);
				++stage;
			}
		} else {
			int action = 0;
			if ((inputFlags & 524288) != 0) {
				action = 11;
				startInputLock(1);
			} else if ((inputFlags & 1) != 0) {
				action = 1;
				startInputLock(1);
			} else if ((inputFlags & 2) != 0) {
				action = 2;
				startInputLock(1);
			} else if ((inputFlags & 4) != 0) {
				action = 3;
				startInputLock(1);
			} else if ((inputFlags & 8) != 0) {
				action = 4;
				startInputLock(1);
			} else if ((inputFlags & 16) != 0) {
				action = 5;
				startInputLock(1);
			} else if ((inputFlags & 32) != 0) {
				action = 6;
				startInputLock(1);
			} else if ((inputFlags & 64) != 0) {
				action = 7;
				startInputLock(1);
			} else if ((inputFlags & 128) != 0) {
				action = 8;
				startInputLock(1);
			} else if ((inputFlags & 256) != 0) {
				action = 9;
				startInputLock(1);
			} else if ((inputFlags & 512) != 0) {
				action = 10;
				startInputLock(1);
			} else if ((inputFlags & 1028) != 0) {
				action = 21;
				startInputLock(1);
			} else if ((inputFlags & 2304) != 0) {
				action = 32;
				startInputLock(1);
			} else if ((inputFlags & 4112) != 0) {
				action = 23;
				startInputLock(1);
			} else if ((inputFlags & 8256) != 0) {
				action = 24;
				startInputLock(1);
			} else if ((inputFlags & 81952) != 0) {
				action = 25;
				startInputLock(1);
			} else if ((inputFlags & 32768) != 0) {
				action = 26;
				startInputLock(1);
			}

			// A true result leaves for screen 6; a selected value returns to screen 0.
			if (GameMenu.handleKey(action)) {
				startInputLock(1);
				redrawFlags = 14;
				setScreen(6, 0, 0);
			}

			if (GameMenu.selectedValue != null) {
				setScreen(0, 0, 0);
			}

			GameMenu.paint(screen);
		}

	}
}
