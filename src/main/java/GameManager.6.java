import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameManager extends Canvas implements Runnable{
	public static Graphics screen;
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static boolean bufferReady;
	public static Random random = new Random();
	public static int pendingAction;
	public static int currentLevel2;
	public static long timeMillis;
	// 1 puts the currency sign after the amount
	public static int currencyStyle;
	public static SpriteFont[] sprites = new SpriteFont[306];
	public static byte[] actorFlags = new byte[64];
	public static byte[] actorStates = new byte[64];
	public static int cursorX;
	public static byte[][] audioData = new byte[2][];
	public static Unit currentMenu = null;
	public static int ticks;
	public static int mode;
	public static int eventCode;
	public static int inputBits;
	public static boolean forceRedraw;
	public static int redrawFlags;
	public static boolean paused;
	public static int currentScreen = -1;
	public static int bonus2;
	public static int msgX;
	public static int cursorX3;
	public static int cursorX2;
	public static int dirtyFlag;
	public static byte[] flagBytes = new byte[2];
	public static int gemCount;
	public static int fuel;
	public static int ammoPos;
	public static int stage;
	public static SpriteFont textRenderer;
	public static byte[] itemFlags = new byte[306];
	public static short[] itemValues = new short[306];
	public static Unit focusItem;
	public static int currentLevel;
	public static int filter;
	public static byte[] expectedValues;
	public static byte[][] bufTable = new byte[3][];
	public static int difficulty = 0;
	public static int status;
	public static byte[] helpText = {33};
	public static byte[][] actionTable;
	public static byte[][] levelGrid;
	public static int cursorRow;
	public static int hudX;
	public static int maxNumOfAmmo;
	public static Unit activeItem;
	public static int enemyPenalty;
	public static int ammo;
	public static int choice;
	public static int choosing;
	public static byte[] answerSequence = new byte[10];
	public static int showTimer;
	public static int mInvuln;
	public static int memory;
	public static int patternValue;
	public static int pause;
	public static int levelIndex;
	public static int columnCount;
	public static int spawnTimer;
	public static int lockFrames;
	public static int[][] grid = new int[4][4];
	public static byte[] levelConfig;
	public static int[][] levelFlags = new int[3][2];
	public static int inputFlags;
	public static boolean soundEnabled = true;

	private static void drawMenu(){			
			int pageCount = 0;
			if(currentLevel2==0){
				stopAllSounds();
				sprites[125].drawGroup(backGraphics,17, 120, 120, 0, 0, 0);
				setMenu(12, 120,170);
				// An odd maxNumOfAmmo opens the menu on page 1 with that page's notice, matching
				// the bit 2p+1 rule for p = 1.
				if(maxNumOfAmmo%2==1){
					beginAction(243,32,8);
					enemyPenalty=1;
				}
				else{
					enemyPenalty=0;
				}
				
				hudX=0;
				msgX=0;
				currentLevel2++;
			}
			if(forceRedraw){
				forceRedraw=false;
			}
			redrawFlags=-1;
			drawRegionCopy(0,0,240,240,0,40);
			if(redrawFlags==-1 || (redrawFlags&65536)!=0){
				textRenderer.currentPalette=1;
				textRenderer.drawBytes(screen, getBytes(1, 174+enemyPenalty), 17, 95, 20);
				// The tab highlight moves 26 px per page, so page 3 sits at x = 28 + 78 = 106.
				sprites[125].drawGroup(screen,33,28+enemyPenalty*26,69,0,0,0);
				sprites[125].drawGroup(screen,18+enemyPenalty,28+enemyPenalty*26,69,0,0,0);
				// Clearing bit 16 (0x10000) keeps the header from being redrawn until that bit is
				// set again.
				redrawFlags&=-65537;
			}
			if(enemyPenalty<4){
				drawArrows(17,221,80);
				drawCorners(220, 113, 269);
			}
			if(enemyPenalty==2 || enemyPenalty==4){
				sprites[125].drawGroup(screen,37,15,121,0,0,0);
				focusItem=Unit.player;
				Unit.player.sprites[0].drawGroup(screen,0,37,191,0,0,0);
			}
			if(enemyPenalty==1){
				activeItem.timer=15;
				if(flagBytes[1]>=0){
					drawItemSlot(flagBytes[1],102,140,true,false);
				}
				sprites[125].drawGroup(screen,26,118,133,0,0,0);
				try{
					textRenderer.currentPalette=0;
				
				if(flagBytes[0]>=0){
				cursorX3=textRenderer.drawWrapped(screen,getBytes(4+gemCount,flagBytes[0]),msgX,20,140,195,122,20);
				}
				}
				catch(Exception e){}
			}
			else if(enemyPenalty==2){
				pageCount=2;
				for(int row=0;row<6;row++){
				int index;
				// There are 11 entries (0 to 10) across two pages of six. Page 1 shows 6 to 10,
				// and its sixth row (index 11) is skipped.
				if((index=hudX*6+row)<=10){
				Unit.drawSkillCard(index,0,0,85,120+row*25,bufTable[0][index],-1,0);
				}
				}
			}
			else if(enemyPenalty==3){
				pageCount=7;
				int offsetY=0;
				int row=0;
				while(true){
				int itemId;
				if(hudX==6){
					if(row==0){
						itemId=34;
					}
					else{
					itemId=32;
					}
				}
				else{
				// Page p lists ids 2+5p to 6+5p. Page 6 lists only 34 and then 32.
				itemId=2+hudX*5+row;
				}
				// An item equal to its expectedValues entry takes a 48 px row instead of 26. Rows
				// stop once the running offset passes 140.
				if(itemId==expectedValues[indexForThreshold(itemId)-1]){
				offsetY+=48;
				}
				else{
				offsetY+=26;
				}
				activeItem.timer=15;
				drawItemSlot(itemId,102,120+offsetY,true,true);
				if(hudX==6&&row==1){break;}
				if(offsetY>140)break;
				row++;
				}
			}
			else if(enemyPenalty==4){
				pageCount=1;
				for(int row=0;row<6;row++){
				int index;
				// Entries are numbered 1 to 6 here, so one page holds all of them.
				if((index=hudX*6+row+1)<7){
				Unit.drawSkillCard(index,2,0,85,120+row*25,bufTable[2][index],-1,0);
				}
				}
			}
			else if(enemyPenalty==5){
				sprites[125].drawGroup(screen,39,129,173,0,0,0);
				textRenderer.currentPalette=0;
				textRenderer.drawBytes(screen,helpText,163,117,24);
				textRenderer.currentPalette=1;
				textRenderer.drawBytes(screen, getBytes(1, 193), 25, 136, 20);
				textRenderer.drawBytes(screen, getBytes(1, 191), 207, 136, 24);
				textRenderer.currentPalette=0;
				for(int row=0;row<5;row++){
				textRenderer.drawBytes(screen, getBytes(1, 195+row), 25, 155+row*22, 20); 
				int gems;
				// On difficulty 1 a gemCount of 6 counts as 5. A row is lit when gems-2 >= row, so
				// 4 gems light rows 0 to 2.
				if((gems=gemCount)==6&&difficulty==1){
				gems=5;	
				}
				if(gems-2>=row){
				sprites[125].drawGroup(screen,45,152,152+row*22,0,0,0);	
				}
				else{
				sprites[125].drawGroup(screen,46,152,152+row*22,0,0,0);	
				}
				}
				
			}
			else if(enemyPenalty==6){
				for(int row=0;row<3;row++){
				sprites[125].drawGroup(screen, 41, 20, 120+row*30, 0, 0, 0);
				sprites[125].drawGroup(screen, 42, 110, 120+row*30, 0, 0, 0);
				int slot,textId;
				if(row==0){
				// The first two rows swap with difficulty so that each text stays paired with its
				// own levelFlags slot.
				textId=difficulty==0?153:149;
				slot=difficulty==0?1:2;
				}
				else if(row==1){
				textId=difficulty==0?149:153;
				slot=difficulty==0?2:1;
				}
				else{
				textId=226;
				slot=0;
				}
				textRenderer.currentPalette=0;
				textRenderer.drawBytes(screen, getBytes(1, textId), 23, 120+row*30+5, 20);
				String moneyText;
				String countText;
				// A zero money total means the slot has never been played, so both columns show
				// ???.
				if(levelFlags[slot][0]!=0){
					if(currencyStyle!=1){
				moneyText="$ "+Unit.formatNumber(levelFlags[slot][0]);
					}
					else{
				moneyText=Unit.formatNumber(levelFlags[slot][0])+" $";
					}
				countText=""+levelFlags[slot][1];
				}
				else{
					if(currencyStyle!=1){
				moneyText="$ ???";	
					}
					else{
				moneyText="??? $";		
					}
				countText="???";
				}
				textRenderer.drawString(screen,moneyText,177,120+row*30+5,24);
				textRenderer.drawString(screen,countText,204,120+row*30+5,24);
				sprites[124].drawGroup(screen,164,205,120+row*30+5,0,0,0);
				}
			}
			else if(enemyPenalty==0){
				drawMenuItems(screen, 17,17, 1, 125, 0, false, 1, 0);
			}
			redrawFlags=786438;
			activeItem.update(); 
			if(choosing!=1){
			// maxNumOfAmmo keeps two bits per menu page p: bit 2p+1 means a notice is pending and
			// bit 2p+2 means it has been seen. For page 3 these are bits 7 and 8. While the notice
			// is pending and unseen, it takes the input and page navigation is skipped.
			if((maxNumOfAmmo & 1<<(enemyPenalty<<1)+1)!=0 && (maxNumOfAmmo & 1<<(enemyPenalty<<1)+2)==0){
				setTexts(200, 204, 1,ammoPos==0 && ammo==0 ? 0 : 1);
			}
			else{
			if(enemyPenalty==0){
				setTexts(201, 206, 1, 0);
			}
			else{
				setTexts(201, 200, 1, 0);	
			}
			}
			drawTexts();
			if((maxNumOfAmmo & 1<<(enemyPenalty<<1)+1)!=0 && (maxNumOfAmmo & 1<<(enemyPenalty<<1)+2)==0){
				if(handleInput()==-1){
				// Setting the seen bit means this page's notice never reopens until maxNumOfAmmo
				// is cleared on exit.
				maxNumOfAmmo|= 1<<(enemyPenalty<<1)+2;
				currentScreen=0;
				}
				else{	
			drawMenuPanel(1,currentScreen);
				}
			}
			else{
			if (enemyPenalty != 0) {
				if ((inputFlags & 0x404) != 0) {
					startInputLock(1);
					hudX--;
					if (hudX < 0) {
						hudX = 0;
					}
					msgX = 0;
				}
				if ((inputFlags & 0x900) != 0) {
					startInputLock(1);
					hudX++;
					if (hudX >= pageCount) {
						hudX = pageCount - 1;
					}
					// Paging right keeps msgX at least the value last returned by drawWrapped.
					if (cursorX3 > msgX) {
						msgX = cursorX3;
					}
				}
			} else {
				moveCursor(1);
				if ((inputFlags & 0x14020) != 0) {
					startInputLock(6);
					pendingAction = 6;
				}
				if (pendingAction == 1) {
					switch (actionTable[cursorRow][levelGrid[cursorRow][1]] & 0xff) {
						case 0xb9: {
							redrawFlags = 0x00080000;
							activeItem.update();
							startChoice(247, 1);
						}break;
						case 0xb8: {
							redrawFlags = 0x00080000;
							activeItem.update();
							startChoice(248, 1);
						}break;
						case 0xb5 /* Sound On/Off */: {
							soundEnabled = !soundEnabled;
							if (!soundEnabled) {
								stopAllSounds();
							} else {
								setCurrentSound(28);
							}
						}break;
					}
					pendingAction = 0;
				}
			}
			if ((inputFlags & 0x1010) != 0) {
				startInputLock(1);
				// Left and right wrap through pages 0 to 6 and always restart at the first
				// sub-page.
				enemyPenalty--;
				hudX = 0;
				if (enemyPenalty < 0) {
					enemyPenalty = 6;
				}
			}
			if ((inputFlags & 0x2040) != 0) {
				startInputLock(1);
				enemyPenalty++;
				hudX = 0;
				if (enemyPenalty > 6) {
					enemyPenalty = 0;
				}
			}
			
			if (enemyPenalty > 0 && enemyPenalty < 5) {
				// Pages 1 to 4 raise their notice on first visit, and only when some bit is
				// already set. Page 1 starts action 243 and page 4 starts action 246.
				if (maxNumOfAmmo != 0 && (maxNumOfAmmo & 1<<(enemyPenalty<<1)+2)==0){
					maxNumOfAmmo|=(1<<1+(enemyPenalty<<1));
					beginAction(243+enemyPenalty-1,32,8);
				}
			}
			if ((inputFlags & 0x8000) != 0) {
				startInputLock(1);
				screen.setColor(0);
				screen.fillRect(0, 0, 240, 320);
				setScreen(eventCode, 0, 0);
				bufferReady = true;
				maxNumOfAmmo = 0;
				msgX=0;
				cursorX3=0;
				dirtyFlag = 1;
			}
			}
			}
			else{
				updateChoice();
			}
			// This is checked after input and choice handling. Only choice 2 leaves the menu, and
			// any other value just clears choice.
			if ((actionTable[cursorRow][levelGrid[cursorRow][1]] & 0xff) == 0xB9) {
				if (choice == 2) {
					setScreen(0, 0, 0);
				}
				choice = 0;
				return;
			}
			if ((actionTable[cursorRow][levelGrid[cursorRow][1]] & 0xff) == 0xB8) {
				if (choice == 2) {
					setScreen(6, 0, 0);
				}
				choice = 0;
				return;
			}
	}

	private static void drawGame(){
			if (forceRedraw) {
				setScreen(12, 0, 0);
				forceRedraw = false;
				return;
			}
			// Event 12 skips the intro and setup steps.
			if (eventCode == 12) {
				currentLevel2 = 2;
			}
			if (currentLevel2 == 0) {
				screen.setColor(0);
				screen.fillRect(0, 0, 240, 320);
				textRenderer.currentPalette = 1;
				textRenderer.drawString(screen, getString(1, 219),120,160,17);
				changeMode(0);
				cursorX2 = -1;
				bonus2 = 0;
				currentLevel2 = 1;
			}
			else if (currentLevel2 == 1) {
				// Only levels 3, 16 and 12 set levelIndex; any other level keeps the previous one.
				if (currentLevel == 3) {
					levelIndex = 0;
				}
				else if (currentLevel == 16) {
					levelIndex = 1;
				}
				else if (currentLevel == 12) {
					levelIndex = 2;
				}
				// levelConfig holds one field per group of three bytes, indexed by levelIndex.
				// Offset 0 is the count, 3 the start length, 6 the end length, then palettes and
				// positions from 9 to 33.
				columnCount = levelConfig[0 + levelIndex]; // symbol count
				showTimer = levelConfig[3 + levelIndex]; // starting pattern length
				mInvuln = levelConfig[6 + levelIndex]; // pattern length that ends the game
				lockFrames = 3;
				pause=0;
				itemFlags[138 + levelIndex] = 2;
				itemValues[138 + levelIndex] = 1;
				unloadUnusedSprites();
				changeMode(1);
				currentLevel2 = 2;
			}
			if (currentLevel2 >= 2) {
				// Quitting is ignored while the hint, game over or retry panel is up.
				if (mode != 8 && mode != 9 && mode != 3) {
					if ((inputFlags & 0x10000) != 0) {
						startInputLock(1);
						setScreen(12, 0, 0);
						return;
					}
				}
				switch (mode) {
				case 1: { // Pattern Generator, generate a new answer array to get ready for answering it.
					memory = 0;
					answerSequence[memory] = (byte)(abs(random.nextInt()) % columnCount);
					if (levelIndex >= 1) {
						// Row 0 of grid is the catcher, at lane 1, y 265, frame 1. Rows 1 to 3 are
						// falling symbols in lanes 0 to 2.
						grid[0][1] = 1;
						grid[0][2] = 265;
						grid[0][0] = 1;
						for (int row = 1; row < 4; row++) {
							grid[row][1] = (byte)(row - 1);
						}
					}
					changeMode(2);
				}
				break;
				case 2: { // Fill the pattern up to its current length, no symbol repeats its neighbour.
					// The loop writes indexes up to showTimer, so showTimer must stay below 10. A
					// columnCount below 2 would never leave the do-while.
					while (memory < showTimer) {
						memory++;
						do {
							answerSequence[memory] = (byte)(abs(random.nextInt()) % columnCount);
						} while (answerSequence[memory] == answerSequence[memory - 1]);
					}
					// Only the first round, at the starting length, shows the hint panel first.
					if (showTimer == levelConfig[3 + levelIndex]) {
						changeMode(3);
					} else {
						memory = -1;
						pendingAction = 8;
						changeMode(4);
					}
				}
				break;
				case 3: { // Show Hint Stage
					if (handleInput() == -1) {
						memory = -1;
						pendingAction = 8;
						changeMode(4);
					}
				}
				break;
				case 4: { // Showing the Pattern
					// Each pattern step waits for pendingAction to run down to 0. memory starts at
					// -1, so the first step shows index 0.
					if (pendingAction == 0) {
						pendingAction = 8;
						memory++;
						if (memory == showTimer) {
							memory = -1;
							changeMode(5);
						} else {
							patternValue = answerSequence[memory];
						}
					}
				}
				break;
				case 5: { // Player repeats the pattern
					int movMem = -1;
					// Direction keys map to pad buttons 0 to 3, in the same order the pad is
					// drawn.
					if ((inputFlags & 0x404) != 0) {
						movMem = 0;
					} else if ((inputFlags & 0x900) != 0) {
						movMem = 2;
					} else if ((inputFlags & 0x2040) != 0) {
						movMem = 1;
					} else if ((inputFlags & 0x1010) != 0) {
						movMem = 3;
					}
					if (levelIndex == 0) {
						if (movMem != -1) {
							startInputLock(1);
							patternValue = movMem;
							memory++;
							pendingAction = 16;
							if (patternValue == answerSequence[memory]) {
								// memory has already been advanced, so the last correct press is
								// at showTimer-1.
								if (memory == showTimer - 1) {
									changeMode(7);
								}
							} else {
								changeMode(6);
							}
						}
						break;
					} else {
							if (movMem == 1) {
								startInputLock(1);
								if (grid[0][1] < 2) {
									grid[0][1]++;
								}
							}
							if (movMem == 3) {
								startInputLock(1);
								if (grid[0][1] > 0) {
									grid[0][1]--;
								}
							}
							// Every 9 frames a new 0 to 6 mask chooses which of columns 1 to 3 may
							// start falling.
							if (memory == -1 || spawnTimer == 0) {
								spawnTimer = 9;
								patternValue = abs(random.nextInt()) % 7;
							}
							if (spawnTimer > 0) spawnTimer--;
							for (int column = 1; column < 4; column++) {
								int threshold = 0;
								if (levelIndex == 2) {
									// On level index 2 the catch line rises 8 px per caught
									// symbol, matching the stack drawn above the catcher. With
									// memory 0 it is 265 - 24 = 241.
									threshold = 265 - ((memory + 3) << 3);
								} else {
									threshold = 241;
								}
								// On the first frame (memory -1) every column is respawned without
								// scoring.
								if (memory == -1 || grid[column][2] >= threshold) {
									if (memory != -1 && grid[column][1] == grid[0][1]) {
										boolean matched = false;
										if (levelIndex != 2) {
											// Level index 1 accepts the pattern in any order and
											// blanks each used entry with -1. Level index 2 must
											// match it in order.
											for (int k = 0; k < showTimer; k++) {
												if (answerSequence[k] == (grid[column][0] - 2)) {
													answerSequence[k] = -1;
													matched = true;
													break;
												}
											}
										} else {
											int k = memory;
											if (answerSequence[k] == (grid[column][0] - 2)) {
											matched = true;
											}
										}
										if (matched) {
											memory++;
											if (memory == showTimer) {
												pendingAction = 16;
												changeMode(7);
											}
											else{
											setCurrentSound(28);
											}
										} 
										else{
										pendingAction = 16;
										changeMode(6);	
										}
									}
									// respawn the falling symbol at the top
									grid[column][2] = 60;
									// Frames 2 to columnCount+1 map to answer values 0 to
									// columnCount-1. The extra 0 to 2 on level index 2 can give a
									// frame that matches nothing.
									grid[column][0] = (byte)(2 + abs(random.nextInt()) % columnCount);
									if (levelIndex == 2 && abs(random.nextInt() % 4) < 1) {
										grid[column][0] += abs(random.nextInt()) % 3;
									}
								}
								// Moving columns fall 7 px a frame. A column resting at 60 starts
								// only when the spawn timer hits 0 and its bit is set in
								// patternValue.
								if (grid[column][2] != 60 || (spawnTimer == 0) && ((patternValue & (1 << (column - 1))) != 0) && grid[column][2] == 60) {
									grid[column][2] += 7;
								}
							}
					}
					if (memory == -1) {
						memory++;
					}
				}
				break;
				case 6: { // Wrong pattern, lose a try.
					if (pendingAction == 0) {
						setCurrentSound(26);
						// lockFrames is the number of tries left, starting at 3.
						lockFrames--;
						if (lockFrames > 0) {
							changeMode(9);
						} else {
							changeMode(8);
						}
					}
				}
				break;
				case 7: { // Pattern completed, lengthen it or finish
					if (pendingAction == 0) {
						// Each finished round adds its length times 30, so a 4-symbol round adds
						// 120.
						pause += showTimer * 30;
						// The pattern grows until it reaches mInvuln-1, and then the game ends as
						// won.
						if (showTimer < (mInvuln - 1)) {
							showTimer++;
							setCurrentSound(28);
							if (levelIndex != 0) {
								changeMode(1);
							} else {
								changeMode(2);
							}
						} else {
							setCurrentSound(25);
							changeMode(8);
						}
					}
				}
				break;
				case 8: { // Game Over
					if ((inputFlags & 0x14020) != 0) {
						startInputLock(1);
						setScreen(10, 0, 0);
						changeMode(0);
						// The round total is added to this slot's money, which the menu's records
						// page reads. The count goes up by 4 regardless.
						itemFlags[138 + levelIndex] = 6;
						unloadUnusedSprites();
						if (pause != 0) {
							levelFlags[levelIndex][0] += pause;
							Unit.addPopup(0, 3, pause, false);
						}
						levelFlags[levelIndex][1] += 4;
						Unit.addPopup(1, 3, 240, false);
					}
				}
				break;
				case 9: { // Retry after a wrong pattern.
					if ((inputFlags & 0x14020) != 0) {
						startInputLock(1);
						if (levelIndex == 0) {
							// Setting memory to showTimer makes mode 2 add nothing, so the same
							// pattern is replayed.
							memory = showTimer;
							changeMode(2);
						} else {
							changeMode(1);
						}
					}
				}
				break;
				default:
				break;
			}
				screen.fillRect(0, 0, 240, 240);
				if (ticks != 10 && mode != 0) {
					sprites[138 + levelIndex].drawGroup(screen, 0, 120, 160, 0, 0, 0);
				}
				screen.setColor(0);
				screen.fillRect(0, 0, 240, 40);
				screen.fillRect(0, 280, 240, 40);
				sprites[124].drawGroup(screen, 126, 12, 29, 0, 0, 0);
				textRenderer.currentPalette = 1;
				textRenderer.drawString(screen, ""+pause, 25, 17, 20);
				screen.translate(0,0);
				textRenderer.currentPalette = levelConfig[9+levelIndex];
				textRenderer.drawString(screen, getString(1, levelConfig[12+levelIndex]&255), levelConfig[15+levelIndex]&255, levelConfig[18+levelIndex]&255, 20);
				textRenderer.currentPalette = levelConfig[21+levelIndex];
				textRenderer.drawBytes(screen, getBytes(1, 231), levelConfig[24+levelIndex]&255, levelConfig[27+levelIndex]&255, 20);
				// The round number is 1 at the starting length.
				textRenderer.drawString(screen,""+((showTimer-levelConfig[3+levelIndex])+1), 237, levelConfig[27+levelIndex]&255, 24);
				textRenderer.drawBytes(screen, getBytes(1, 230), levelConfig[24+levelIndex]&255, (levelConfig[27+levelIndex]&255)+10, 20);
				textRenderer.drawString(screen,""+lockFrames,237,(levelConfig[27+levelIndex]&255)+10,24);
				if (mode >= 3 && mode != 8) {
					if (levelIndex == 0) {
						// An odd pendingAction lights the active button, so it blinks as the timer
						// counts down.
						if (pendingAction > 0 && pendingAction % 2 == 1 && memory != -1) {
							int offsetY = 0;
							int offsetX = 0;
							if (patternValue == 0 || patternValue == 2) {
								// Button 0 is drawn 41 px up and button 2 is drawn 41 px down.
								// Button 1 is 41 px right and button 3 is 41 px left.
								offsetY = (patternValue - 1) * 41;
							}
							if (patternValue == 1 || patternValue == 3) {
								offsetX = (2 - patternValue) * 41;
							}
							sprites[138 + levelIndex].drawGroup(screen, 7, 73 + offsetX, 161 + offsetY, 0, 0, 0);
						}
						sprites[138 + levelIndex].drawGroup(screen, 1, 120, 160, 0, 0, 0);
						for (int button = 0; button < 4; button++) {
							int offsetY = 0;
							int offsetX = 0;
							if (button == 0 || button == 2) {
								offsetY = (button - 1) * 41;
							}
							if (button == 1 || button == 3) {
								offsetX = (2 - button) * 41;
							}
							sprites[138 + levelIndex].drawGroup(screen, 2 + answerSequence[button], 73 + offsetX, 161 + offsetY, 0, 0, 0);
							if (pendingAction > 0 && memory != -1 && patternValue == button) {
								sprites[138 + levelIndex].drawGroup(screen, 6, 73 + offsetX, 161 + offsetY, 0, 0, 0);
							}
						}
					} else if (levelIndex >= 1) {
						if (levelIndex == 1) {
							for (int n = 0; n < showTimer; n++) {
								if (mode == 4 && n == memory && pendingAction % 2 == 1) {
								continue;
								}
								if (answerSequence[n] != -1) {
								sprites[138 + levelIndex].drawGroup(screen, 2 + answerSequence[n], 180 + ((n % 2) * 30), 106 + (n * 20), 0, 0, 0);
								}
							}
						}
						else if (levelIndex == 2) {
							sprites[138 + levelIndex].drawGroup(screen, 1, 203, 265, 0, 0, 0);
							for (int n = 0; n < showTimer; n++) {
								int drop = 0;
								if (mode == 4) {
									if (n == memory) {
										// The symbol being shown drops 21 px per remaining
										// pendingAction step.
										drop = pendingAction * 21;
									}
									if (n > memory) {
										continue;
									}
								}
								sprites[138 + levelIndex].drawGroup(screen, 2 + answerSequence[n], 203, 265 - ((n + 1) << 3) - drop, 0, 0, 0);
							}
							if (mode > 4) {
								sprites[138 + levelIndex].drawGroup(screen, 10, 203, 265 - ((showTimer + 1) << 3), 0, 0, 0);
							}
						}
						if (mode >= 5 && memory != -1) {
							for (int n = 0; n < 4; n++) {
								sprites[138 + levelIndex].drawGroup(screen, grid[n][0], 30 + (grid[n][1] * 50), grid[n][2], 0, 0, 0);
							}
							if (levelIndex == 2) {
								for (int n = 0; n < memory; n++) {
									sprites[138 + levelIndex].drawGroup(screen, answerSequence[n] + 2, 30 + (grid[0][1] * 50), grid[0][2] - ((n + 1) << 3), 0, 0, 0);
								}
								if (memory == showTimer) {
									sprites[138 + levelIndex].drawGroup(screen, 10, 30 + (grid[0][1] * 50), grid[0][2] - ((showTimer + 1) << 3), 0, 0, 0);
								}
							}
						}
					}
				}
				if (mode != 8 && mode != 9) {
					if (mode == 3) {
						drawMenuPanel(1, 221 + levelIndex);
					}
				} else {
					textRenderer.currentPalette = 0;
					sprites[124].drawGroup(screen, 40, 120, 160, 0, 0, 0);
					if (mode == 8) {
						textRenderer.drawBytes(screen, getBytes(1, 227), 120, 165, 17);
						String moneyText;
						if(currencyStyle!=1){
						moneyText = "$ "+Unit.formatNumber(pause);
						}
						else{
						moneyText = Unit.formatNumber(pause)+" $";	
						}
						textRenderer.drawString(screen, moneyText, 120, 175, 17);
					} else {
						textRenderer.drawWrapped(screen, getBytes(1, (levelIndex == 0) ? 229 : 228), 0, 120, 177, 180, 160, 3);
					}
				}
				if (mode == 8 || mode == 9 || mode == 3) {
					setTexts(200, 204, 1, 0);
				} else {
					setTexts(200, 208, 1, 0);
				}
				redrawFlags |= 6;
				drawTexts();
				if (mode == 6 || mode == 7) {
					int anim = mode == 7 ? 13 : 11;
						activeItem.setMainAnim(anim);
						activeItem.entryFlags[0] &= -5;
						activeItem.advanceMainAnim();
						activeItem.drawRelative(screen, 0, levelConfig[30+levelIndex]&255, levelConfig[33+levelIndex]&255);
				}
					// This undoes any vertical translation so the next frame starts at the origin.
					screen.translate(0,-screen.getTranslateY());
			}
	}
}
