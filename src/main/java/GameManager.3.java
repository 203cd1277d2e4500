import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameManager extends Canvas implements Runnable
{
	public static Graphics screen;
  public static Image backBuffer;
  public static Graphics backGraphics;
  public static boolean bufferReady;

	public static Random random = new Random();
	public static int gameMode, stage;
	public static long timeMillis, lastTimeMillis;
	public static int currentLevel2;
	public static SpriteFont[] sprites = new SpriteFont[306];
	public static Unit[] units = new Unit[64];
	public static byte[] actorFlags = new byte[64], actorStates = new byte[64];
	public static int menuIndex, menuOffset, menuCount;
	public static byte[][] saveData = new byte[2][];
	public static Unit currentNode = null;
	public static Unit selectedUnit = null;
	public static int specialMode, keyState;
	public static boolean forceRedraw;
	public static int availMoves;
	public static boolean paused;
	public static int viewX, viewY, viewWidth, viewHeight, difficulty2, dirtyFlag;
	public static byte[] actorSlots = new byte[20];
	public static int bestScore, textVariant, activeScriptMask;
	public static byte[] colorTable = new byte[5];
	public static boolean isLoading;
	public static int bonusCount, eventId;
  public static SpriteFont textRenderer;
	public static byte[] cellFlags = new byte[306];
	public static short[] cellValues = new short[306];
	public static int eventArg, currentLevel;
	public static byte[][] dialogA, bannerLines, bannerBlocks, dialogD;
	public static boolean altLayout;
	public static byte[][][] frameTable = new byte[2][][];
	public static byte[] levelData2;
	public static int itemCount, worldFlags, subLevel;
	public static long activeTileMask;
	public static byte[] layerA, layerB, expectedValues;
	public static Unit[] actors = new Unit[47];
	public static int[][] rectManager = new int[4][4];
	public static int[] clock = new int[2];
	public static int difficulty = 0;
	public static int menuState;
  public static byte[][] actionTable, levelGrid;
	public static Unit activeItem;
	public static byte[][] defaultStageData = new byte[2][];
	public static int outfitIndex;
	private static boolean cheatUnlocked;
	private static int dataIndex = 0, dataOffset = 0;
	public static byte[] rawBuf;
	public static int inputFlags;
	public static byte[][] resourceBlobs;
  
  private static void updateScene() {
    int timeOfDay = clock[1] / 60 % 24;
    
    // night hours use the alternate layout
    if (timeOfDay < 20 && timeOfDay >= 7)
    {
      altLayout = false;
    }
    else
    {
      altLayout = true;
    }
    if (stage == 0)
    {
      if (bonusCount == 0 && (actionTable[0][levelGrid[0][1]] != 13 || actionTable[10][levelGrid[10][1]] != 18))
			{loadRecords(true);}
      unloadStrings(0);
			resetState();
    }
    if (stage == 0 || (forceRedraw))
    {
      screen.setColor(0);
      screen.fillRect(0,0,240,320);
      stopAllSounds();
      if (stage == 0) ++stage;
    }
    
    if (stage == 1)
    {
      cellFlags[135] = 2;
      cellValues[135] = 1;
      unloadUnusedSprites();
      loadResource("/t" + currentLevel2 ,true);
      loadStrings(3,resourceBlobs[3]);
      closeResource();
      // This picks one of 50 splash texts, at index 0 to 49.
      rawBuf = getBytes(3,0 + abs(random.nextInt() % 50));
      unloadStrings(3);
    }
    
    // A forced redraw repaints the splash from the already loaded rawBuf without choosing a new
    // text.
    if (stage == 1 || (forceRedraw))
    {
      int spriteFrame = 0;
      // spriteFrame records which draw step threw, so the log shows where the splash failed.
      try {
        sprites[135].drawGroup(screen,0,120,0,0,0,0);
        spriteFrame = 1;
        textRenderer.currentPalette = 1;
        spriteFrame = 2;
        textRenderer.drawWrapped(screen,rawBuf,0,120,80 * 2,115 * 2,80 * 2,17);
        spriteFrame = 3;
        textRenderer.drawBytes(screen,getBytes(1,219),120,295,17);
        spriteFrame = 4;
      }
      catch (Exception e) { System.out.println(e + " " + spriteFrame);  }
      forceRedraw = false;
      if (stage == 1) ++stage;
    }
    if (stage == 2)
    {
			++stage;
    }
    else if (stage == 3)
    {
      loadResource("/n0",true);
      prepareSound(19,0);
      prepareSound(8,0);
      prepareSound(7,0);
      prepareSound(9,0);
      prepareSound(10,0);
      prepareSound(13,0);
      prepareSound(14,0);
      ++stage;
    }
    else if (stage == 4)
    {
      prepareSound(15,0);
      prepareSound(18,0); 
      prepareSound(16,0);
      prepareSound(17,0);
      prepareSound(29,0);
      prepareSound(11,0);
      prepareSound(25,0);
      prepareSound(26,0);
      prepareSound(1,0);
      prepareSound(3,0);
      ++stage;
    }
    else if (stage == 5)
    {
      prepareSound(2,0);
      prepareSound(6,0);
      prepareSound(20,0);
      prepareSound(21,0);
      prepareSound(5,2);
      prepareSound(24,0);
      prepareSound(23,0);
      prepareSound(30,0);
      closeResource();
      ++stage;
    }
		else if (stage == 6)
		{
			loadResource("/r0",true);
			// Each level owns two consecutive blobs in /r0: the first builds a Unit and the second
			// holds the script, layer and dialog tables. For example, level 3 uses blobs 6 and 7.
			// Stages 6 to 9 share dataIndex and dataOffset, so they must run in order with no
			// other reader in between.
			dataIndex = currentLevel << 1;
			new Unit(resourceBlobs[dataIndex++]);
			
			// A buffer whose size no longer matches rectangle 2 is dropped before gc so that stage
			// 13 can allocate the new one.
			if (backBuffer == null || backBuffer.getWidth() != rectManager[2][2] - rectManager[2][0] || backBuffer.getHeight() != rectManager[2][3] - rectManager[2][1])
      {
        backBuffer = null;
        backGraphics = null;
        System.gc();
      }
			dataOffset = 0;
			// Both tables are sized from the same count byte, but only the second read advances
			// dataOffset. Entry i of frameTable[0] is script i's condition record and entry i of
			// frameTable[1] is its command record, and each is prefixed by a signed length byte of
			// 0 to 127.
			frameTable[0] = new byte[(resourceBlobs[dataIndex][dataOffset] & 0xFF)][];
      frameTable[1] = new byte[(resourceBlobs[dataIndex][dataOffset++] & 0xFF)][];
			for (int i = 0; i < frameTable[0].length; i ++)
			{
				for (int p = 0; p < 2; p ++)
				{
					frameTable[p][i] = new byte[resourceBlobs[dataIndex][dataOffset++]];
					System.arraycopy(resourceBlobs[dataIndex],dataOffset,frameTable[p][i],0,frameTable[p][i].length);
					dataOffset += frameTable[p][i].length;
				}
			}
			++stage;
		}
		else if (stage == 7)
		{
			if ((bonusCount == 0) && actorSlots[currentLevel] == -1)
			{
				isLoading = false;
				activeScriptMask = 0;
				activateScripts(1);
			}
			else
			{
				isLoading = true;
			}
			// This skips every 8-byte mask; only the entry picked by actorSlots is read. When
			// actorSlots is -1 and there is no bonus, the scripts supply layerA instead.
			byte hardLen = resourceBlobs[dataIndex][dataOffset++];
			if ((bonusCount != 0) || actorSlots[currentLevel] != -1)
			{
				activeTileMask = readLong(resourceBlobs[dataIndex],dataOffset + actorSlots[currentLevel] * 8);
			}
			dataOffset += 8 * hardLen;
			int tileLen = resourceBlobs[dataIndex][dataOffset++] & 0xFF;
			if ((bonusCount != 0) || actorSlots[currentLevel] != -1)
			{
				layerA = new byte[tileLen * 5];
				System.arraycopy(resourceBlobs[dataIndex],dataOffset,layerA,0,layerA.length);
			}
			dataOffset += tileLen*5;
			dialogA = new byte[(resourceBlobs[dataIndex][dataOffset++])][];
			for (int i = 0; i < dialogA.length; i ++)
			{
				dialogA[i] = new byte[resourceBlobs[dataIndex][dataOffset++]];
				System.arraycopy(resourceBlobs[dataIndex],dataOffset,dialogA[i],0,dialogA[i].length);
				dataOffset += dialogA[i].length;
			}
			++stage;
		}
    else if (stage == 8)
    {
      bannerLines = new byte[resourceBlobs[dataIndex][dataOffset++]][];

      for (int i = 0; i < bannerLines.length; i ++)
      {
        bannerLines[i] = new byte[resourceBlobs[dataIndex][dataOffset++]];
        System.arraycopy(resourceBlobs[dataIndex],dataOffset,bannerLines[i],0,bannerLines[i].length);
        dataOffset += bannerLines[i].length;
      }
      
      // bannerBlocks has no count byte of its own; it always matches bannerLines.
      bannerBlocks = new byte[bannerLines.length][];
      for (int i = 0; i < bannerBlocks.length; i ++)
      {
        bannerBlocks[i] = new byte[resourceBlobs[dataIndex][dataOffset++]];
        System.arraycopy(resourceBlobs[dataIndex],dataOffset,bannerBlocks[i],0,bannerBlocks[i].length);
        dataOffset += bannerBlocks[i].length;
      }
      ++stage;
    }
    else if (stage == 9)
    {
      dialogD = new byte[resourceBlobs[dataIndex][dataOffset++]][];
      for (int i = 0; i < dialogD.length; i ++)
      {
        dialogD[i] = new byte[resourceBlobs[dataIndex][dataOffset++]];
        System.arraycopy(resourceBlobs[dataIndex],dataOffset,dialogD[i],0,dialogD[i].length);
        dataOffset += dialogD[i].length;
      }
      closeResource();
      ++stage;
    }
		else if (stage == 10)
		{
        loadResource("/d0",true);
				loadActorTiles();
        activeItem = new Unit(resourceBlobs[18]);
        closeResource();
			++stage;
		}
		else if (stage == 11)
		{
			loadResource("/t" + currentLevel2,true);
			// This unloads string sets 4 through 4+textVariant before reloading the current one.
			for (int i = 0; i <= textVariant;++i) unloadStrings(4 + i);
			loadStrings(4 + textVariant,resourceBlobs[4 + textVariant]);
			closeResource();
			++stage;
		}
		else if (stage == 12)
		{
			cellFlags[125] = 2;
      cellValues[125] = 1;
      for (int i = 0; i < 9; i ++)
      {
				cellFlags[126 + i] = 2;
				cellValues[126 + i] = 1;
      }
			// layerB holds 12 bytes per unit. For difficulty 1, this reads byte 15.
			countItemKind(difficulty == 0 ? 26 : 87,layerB[difficulty * 6 * 2 + 2 + 1] & 0xFF);
      unloadUnusedSprites();
			++stage;
		}
    else if (stage == 13)
    {
      // The buffer is created only here, either after stage 6 dropped a mismatched one or on first
      // use.
      if (backBuffer == null)
      {
        backBuffer = null;
        backGraphics = null;
        System.gc();
        backBuffer = Image.createImage(rectManager[2][2] - rectManager[2][0],rectManager[2][3] - rectManager[2][1]);
      }
      backGraphics = backBuffer.getGraphics();
      bufferReady = true;

      for (int i = 0; i < rectManager[1].length; i ++)
      {
        rectManager[3][i] = rectManager[1][i];
      }
      if (subLevel == (currentLevel)) subLevel = 0;
      changeMode(0);
	  if ((bonusCount == 0) && actorSlots[currentLevel] == -1) activateScripts(2);
      Unit.player.selectTarget(Unit.player.xs[0],Unit.player.ys[0]);
			++stage;
    }
    else if (stage == 14)
    {
      textRenderer.currentPalette = 1;
      screen.setColor(0);
      screen.fillRect(0,290,240,15);
      // The prompt is visible for the first 500 ms of each second.
      if (timeMillis % 1000L < 500L)
      {
        textRenderer.drawBytes(screen,getBytes(1,218),120,295,17);
      }
      // Any of these input bits leaves the splash and starts the level.
      if ((inputFlags & 0x14020) != 0)
      {
        setScreen(10,0,0);
        if (currentLevel == 3) setCurrentSound(16);
        else if (currentLevel == 18) setCurrentSound(14);
        else if (currentLevel == 4) setCurrentSound(18);
        else if (currentLevel == 15) setCurrentSound(15);
        else if (currentLevel == 6) setCurrentSound(13);
        else if (currentLevel == 8) setCurrentSound(17);
        startInputLock(3);
        setState(13);
        setTexts(200,200,1,0);
        // The splash sprite is released once play begins.
        cellFlags[135] = 6;
        unloadUnusedSprites();
      }
    }
		if (forceRedraw) forceRedraw = false;
    // There are 14 stages, and each call advances at most one stage.
    drawProgressBar(stage,14);
  }

	private static void activateScripts(int type)
	{
		byte dreamCode;
		int dreamCost;
		boolean shouldActivate;
		int lastCategory;
		int realHour;
		int endTime;
		// highest category seen so far; only scripts of that category are run
		int category = 0;
		for (int i = 0; i < frameTable[0].length; i ++)
		{
			if ((activeScriptMask & (0x01 << i)) == 0)
			{
				int dataOffset = 0;
				shouldActivate = true;
				lastCategory = 0;
				// A condition record is a series of (code, value) pairs. Code 1 adds an end-hour
				// byte, code 2 stops the scan, and any other code just consumes its two bytes.
				while (dataOffset < frameTable[0][i].length)
				{
					dreamCode = frameTable[0][i][dataOffset++];
					dreamCost = frameTable[0][i][dataOffset++] & 0xFF;
					if (dreamCode == 1)
					{
						endTime = (frameTable[0][i][dataOffset++] & 0xff);
						realHour = clock[1] / 60 % 24;
						// This handles hour windows that cross midnight. For a window from 22 to
						// 6, the end becomes 30 and hour 2 becomes 26, which lies inside [22, 30).
						if (endTime < dreamCost)
                        {
                            endTime += 24;
                        }
                        if (realHour < dreamCost)
                        {
                            realHour += 24;
                        }
						if (dreamCost <= realHour && endTime > realHour)
                        {
                            continue;
                        }
                        shouldActivate = false;
                        break;
					}
					else if (dreamCode == 2)
					{
						endTime = (frameTable[0][i][dataOffset] & 0xff);
						if (dreamCost > difficulty2 || endTime < difficulty2)
                        {
                            shouldActivate = false;
                        }
                        break;
					}
					else if (dreamCode == 3)
                    {
                        lastCategory = dreamCost;
                        if (dreamCost > category) category = dreamCost;
                    }
				}
				// Category only grows during the scan, so each script is checked against the
				// highest category among scripts up to and including itself, not the whole table.
				if (shouldActivate && lastCategory == category)
				{
					// The bit is set before running so that runScript can clear it again when it
					// stops early. The mask is an int, so only the first 32 scripts get distinct
					// bits.
					activeScriptMask |= (0x01 << i);
					runScript(i, type);
				}
			}
		}
	}
	
	private static void runScript(int scriptId, int type)
	{
		byte command;
		byte targetId, offsetX, offsetY;
		int failSafe;
		int unitId = 0;
		int index = 0;
		while (index < frameTable[1][scriptId].length)
		{
			command = frameTable[1][scriptId][index++];
			
			if (type == 1)
			{
				// The first pass accepts only layout (4) and random-pick (6) commands. Any other
				// command clears the script's bit so a later pass can run it.
				if (command != 4 && command != 6)
				{
					activeScriptMask &= ~(0x01 << scriptId);
					return;
				}
					switch(command)
					{
						case 4:
							final int spriteCount = frameTable[1][scriptId][index++];
							layerA = new byte[spriteCount*5];
							activeTileMask = 0;
							for (int i = 0; i < spriteCount; i ++)
							{
								activeTileMask |= (long)(0x01 << i);
								unitId = remapKey((command = frameTable[1][scriptId][index++]));
								layerA[i*5] = (byte)(unitId);
								layerA[i*5 + 3] = (frameTable[1][scriptId][index++]);
								layerA[i*5 + 4] = (frameTable[1][scriptId][index++]);
								layerA[i*5 + 2] = (frameTable[1][scriptId][index++]);
								layerA[i*5 + 1] = (frameTable[1][scriptId][index++]);
							}
							break;
						case 6:
							targetId = frameTable[1][scriptId][index++];
							offsetX = frameTable[1][scriptId][index++];
							offsetY = frameTable[1][scriptId][index++];
							
							for (int i = 0; i < 47; i ++)
							{
								failSafe = 1;
								// create distribution table might be biased though...
								colorTable[targetId] = (byte)(offsetX + (abs(random.nextInt() % (offsetY - offsetX))));
								for (int f = 0; f < targetId; f ++)
								{
									if (colorTable[targetId] == colorTable[f]) failSafe = 0;
								}
								
								if (failSafe == 1) break;
							}
							break;
					}
			}
			else if (type == 2 || type == 3)
			{
				if (isLoading)
				{
					// Under a stored layout, a script that reaches a layout command is cut off
					// here. The break leaves the whole command loop, not just this case.
					if (command == 4 || command == 6)
					{
						activeScriptMask &= ~(0x01 << scriptId);
						break;
					}
				}
				switch(command)
				{
					case 1:
						targetId = frameTable[1][scriptId][index++];
						unitId = remapKey(targetId);
						if (unitId >= 0x02 && unitId < 47 && actors[unitId] != null && (actors[unitId].flags[0] & 4) != 0)
						{
							if (type == 3)
							{
								actors[unitId].destX = actors[unitId].homeX;
								actors[unitId].destY = actors[unitId].homeY;
								// Positions are stored halved in one byte and doubled here, so
								// byte 100 gives 200. levelData2 holds two bytes per level.
								actors[unitId].xs[0] = ((levelData2[currentLevel*2] & 0xFF) << 1);
								final int oldY = actors[unitId].ys[0];
								actors[unitId].ys[0] = ((levelData2[currentLevel*2 + 1] & 0xFF) << 1);
								reorderObject(actors[unitId].sortIndex,actors[unitId].ys[0] - oldY > 0);
						Unit.cooldown = 100;
						actors[unitId].state = 8;
							}
							actors[unitId].flags[0] &= ~4;
						}
						break;
					case 2:
						targetId = frameTable[1][scriptId][index++];
						unitId = remapKey(targetId);
						if (unitId >= 0x02 && unitId < 47 && (actors[unitId] != null) && (actors[unitId].flags[0] & 4) == 0)
						{
							if (type == 2)
							{
								actors[unitId].flags[0] |= 4;
								// Type 2 only marks the actor. Type 3 sends it walking to the
								// level entry point.
								continue;
							}
							actors[unitId].destX = ((levelData2[currentLevel*2] & 0xFF) << 1);
							actors[unitId].destY = ((levelData2[currentLevel*2 + 1] & 0xFF) << 1);
				Unit.cooldown = 100;
				actors[unitId].state = 7;
						}
						break;
					case 5:
						targetId = frameTable[1][scriptId][index++];
						unitId = remapKey(targetId);
						if (unitId >= 0x02 && unitId < 47 && actors[unitId] != null)
						{
							actors[unitId].xs[0] = ((frameTable[1][scriptId][index++] & 0xFF) << 1);
							actors[unitId].ys[0] = ((frameTable[1][scriptId][index++] & 0xFF) << 1);
						}
						else
						{
							// When the target is missing, its two argument bytes are still skipped
							// so the next command stays aligned.
							index += 2;
						}
						break;
					case 7:
						targetId = frameTable[1][scriptId][index++];
						long foe = 0;
						unitId = remapKey(targetId);
						if (unitId >= 0x02 && unitId < 47 && actors[unitId] != null)
						{
							actors[unitId].destX = ((frameTable[1][scriptId][index++] & 0xFF) << 1);
							actors[unitId].destY = ((frameTable[1][scriptId][index++] & 0xFF) << 1);
							actors[unitId].state = 9;
							actors[unitId].flags[0] &= ~4;
				Unit.cooldown = 100;
						}
						else
						{
							index += 2;
						}
						break;
					case 8:
						targetId = frameTable[1][scriptId][index++];
						unitId = remapKey(targetId);
						if (unitId >= 0x02 && unitId < 47 && actors[unitId] != null)
						{
							actors[unitId].setMainAnim(frameTable[1][scriptId][index++] & 0xff);
							actors[unitId].flags[0] = (short)(frameTable[1][scriptId][index++]);
						}
						else
						{
							index += 2;
						}
						break;
					case 3:
						worldFlags |= (0x01 << 0);
						break;
					case 6:
					case 4:
						if (type == 3) setScreen(8,0,0);
						index = frameTable[1][scriptId].length;
						break;
					// Unknown commands consume only their opcode byte.
					default:
						break;
				}
			}
		}
	}

	private static void updateTimeFlags()
	{
		final int realHour = clock[1] / 60 % 24;

		// Bit 3 covers hours 23 to 7, and bit 19 covers hours 20 to 7.
		if ((realHour > 22 || realHour < 8))	{
			worldFlags |= (0x01 << 3);
		}
		else{
			worldFlags &= ~(0x01 << 3);
		}

		if (realHour > 19 || realHour < 8)	{
			worldFlags |= (0x01 << 19);
		}
		else {
			worldFlags &= ~(0x01 << 19);
		}

		// On level 3, bit 1 is set from 10 to 13. With textVariant 1, it is also set from 14 to
		// 21.
		if ((realHour >= 10 && realHour < 14) && currentLevel == 3) {
			bestScore |= (0x01 << 1);
		}
		else if ((realHour >= 14 && realHour < 22) && currentLevel == 3 && textVariant == 1){
			bestScore |= (0x01 << 1);
		}
		else {
			bestScore &= ~(0x01 << 1);
		}
	}

  private static int indexForThreshold(int threshold)
  {
    int i = 0;
    // This returns how many leading entries are at most threshold, which assumes the entries are
    // ascending. It returns 0 for an empty array and the array length if all entries pass.
    while (i < expectedValues.length && (threshold >= expectedValues[i]))
    {
      ++ i;
    }
  
    return i;
  }
  
  // reads one bit of a per-difficulty mask
  public static boolean testVariantBit(int code)
  {
    boolean retval;

    int magicVal = 0;

    if (code < 32)
    {
      magicVal = ((difficulty == 0 ? -634362560 : 630032952) >> code);
    }
    else
    {
      // On this branch, only code 34 is set for difficulty 0 and only code 35 for difficulty 1.
      magicVal = (difficulty == 0 ? 0x4 : 0x8) >> (code - 32);
    }
		
    if ((magicVal & 0x01) == 0x01)
    {
      retval = true;
    }
    else
    {
      retval = false;
    }

    return retval;
  }

	private static int remapKey(int unitId)
	{
		if (unitId >= 47 && unitId <= 51)
        {
            // Ids 47 to 51 are redirected through colorTable, which random-pick commands fill. The
            // result can still be 0, 32 or 34 and is then shifted on difficulty 1.
            unitId = colorTable[unitId - 47];
        }
        if ((unitId == 32 || unitId == 34 || unitId == 0) && difficulty == 1) ++unitId;
		return unitId;
	}
	
	private static void loadActorTiles()
	{
		int offset;
		boolean defaultOutfit = (outfitIndex == 0);
		byte[] sprite;
		if (sprites[3] == null || (cheatUnlocked && specialMode == 7))
		{
			cellFlags[3] = 2;
		  cellValues[3] = specialMode != 7 ? (short)0 : (short)-1;
			cellFlags[4] = 2;
		  cellValues[4] = specialMode != 7 ? (short)0 : (short)63;
		}
		sprite = resourceBlobs[9];
		for (int i = 0; i < 64; i ++)
		{
			// Bit i selects layerA record i, so layerA needs 5 bytes for every index up to the
			// highest set bit.
			if (((activeTileMask & 0x01L << i)) == 0) continue;
			offset = i * 5;
			int unitId = (int)layerA[offset];
			if (difficulty == 1 && (unitId == 0 || unitId == 32 || unitId == 34))
            {
                ++unitId;
            }
            // The same template blob is rewritten for every actor. Only the low 3 bits of byte 3
            // come from the record.
            sprite[3] &= ~7;
			sprite[3] |= layerA[offset + 1];
			sprite[6] = (byte)layerA[offset + 2];
			writeShort(sprite,7,(short)((layerA[offset + 3] & 0xFF) << 1));
			writeShort(sprite,9,(short)((layerA[offset + 4] & 0xFF) << 1));
			
			// the player (ids 0 and 1) takes its tiles from the selected outfit, flagged with the high bit
			for (int j = 0; j < 6; j ++)
      {
        if ((unitId != 0 && unitId != 1) || defaultOutfit || j == 0) {
          sprite[12 + 3 * j] = layerB[unitId * 6 * 2 + (j << 1)];

          sprite[12 + 3 * j + 1] = layerB[unitId * 6 * 2 + (j << 1) + 1];
        }
        else
        {
          // Outfit tables hold 10 bytes per outfit covering tiles 1 to 5. For example, outfitIndex
          // 2 with j 3 reads from offset 14.
          sprite[12 + 3 * j] = defaultStageData[unitId][(outfitIndex - 1) * 5 * 2 + ((j - 1) << 1)];
          sprite[12 + 3 * j + 1] = (byte)(0x80 | defaultStageData[unitId][(outfitIndex - 1) * 5 * 2 + ((j - 1) << 1) + 1]);
        }
      }
			if (unitId == 0 || unitId == 1)
			{
				sprite[5] = (byte)(difficulty == 0 ? 0x06 : 0x4A);
				sprite[0] = (byte)(0x01);
			}
			else
			{
				sprite[5] = (byte)((sprite[12] & 0xFF) == 0x7 ?
		                        0x06 : 0x4A);
				sprite[0] = (byte)(0x3);
			}
			sprite[31] = sprite[13];
			actors[unitId] = new Unit(sprite);
			currentNode.unitId = unitId;
			currentNode.tier = indexForThreshold(unitId);
		}
	}

	private static void resetState()
	{
		for (int i = 0; i < 306; i ++)
		{
			// Loaded cells other than the listed ids are marked 6. The ids 7, 72, 73, 75 and 123
			// are always set to 7, whatever their prior flag.
			if (cellFlags[i] == 1 && (i != 1 && i != 6 && i != 74 && i != 3 && i != 4 && i != 5 && i != 124 && i != 125))
			{
				cellFlags[i] = 6;
			}
			if (i == 7 || i == 72 || i == 75 || i == 123 || i == 73)
			{
				cellFlags[i] = 7;
			}
		}
		
		unloadUnusedSprites();
		
		clearList();
		resetObjectList();
    // The level tables and backGraphics are cleared before gc so their memory can be reclaimed.
    dialogA = bannerLines = bannerBlocks = dialogD = null;
		
		Unit.selectedSkill = -1;
		Unit.target = null;

		availMoves = 0;

		dirtyFlag = 0;

		Unit.usedMask = 0L;
    backGraphics = null;
    SpriteFont.italic = false;
    System.gc();
	}
}
