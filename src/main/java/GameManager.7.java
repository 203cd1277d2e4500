import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameManager extends Canvas implements Runnable {

  public static Graphics screen;
  public static Image backBuffer;
  public static Graphics backGraphics;
  public static boolean bufferReady;

  public static Random random = new Random();

  public static int pendingAction;

  public static int stage;

  public static long timeMillis;

  public static int textSetIndex;
  public static SpriteFont sprites[] = new SpriteFont[306];
  public static Unit[] actors = new Unit[64];
  public static byte[] itemFlags = new byte[64];
  public static byte[] actorFlags = new byte[64];
  public static byte[] actorStates = new byte[64];
  public static long activeMask;
  public static int listHead; // actor draw list head
  public static int stageIndex;
  public static int cursorStep; // actor draw list tail
  public static byte[][] audioData = new byte[2][];
  public static Unit currentItem = null, currentNode = null, currentMenu = null;
  public static int gameState;
  public static int mode;
  public static int eventCode;
  public static int redrawFlags;
  public static boolean paused;
  public static int focusIndex;
  public static int fadeColor;
  public static byte[] flagBytes = new byte[2];
  public static short[] counters = new short[6];
  public static byte[] actorSlots = new byte[20];
  public static int cursorX;
  public static int cursorY;
  public static int frameSkip;

  public static SpriteFont textRenderer;
  public static byte[] mapB;
  public static byte[] cellFlags = new byte[306];
  public static short[] cellValues = new short[306];
  public static byte[][] nameTable = new byte[100][2];
  public static int eventCount;
  public static Unit focusItem;
  public static int currentLevel;

  public static byte[][] bannerBlocks;
  public static byte[][] dialogD;
  public static boolean altLayout;

  public static int cropX;
  public static int cardIndex;
  public static int completedBits;
  public static int cropH;
  public static int animFrame;
  public static short[][] gridValues = new short[47][3];
  public static int[][] viewRects = new int[4][4];
  public static int masterVolume = 0;
  public static int animTimer;
  public static byte[] helpText = {'!'};
  public static byte[] levelMeta;
  public static byte[][] fgLayers = new byte[3][];
  public static byte[][] actionTable;
  public static byte[][] levelGrid;
  public static byte[] chunk;
  public static int cursorRow;
  public static int menuX;
  public static int menuY;
  public static byte hoverIndex;
  public static int baseY;
  public static byte blinkPhase = 0;
  public static int[][] dirtyRects = new int[20][4];
  public static int anim;
  public static int offsetY;
  public static int balanceOffset;
  public static int inputFlags;
  private static byte[][][] tileSets = new byte[13][][];
  public static byte[][] resourceBlobs;

  private static void showTitle() {
    if (stage == 0) {
      cellFlags[136] = 2;
      cellValues[136] = 1;
      unloadUnusedSprites();
    }
    screen.setColor(0x000000);
    screen.fillRect(0, 0, 240, 320);
    sprites[136].drawGroup(screen, 0, 120, 160, 0, 0, 0);

    textRenderer.currentPalette = 0;
    textRenderer.drawString(screen, new String(helpText) + " "
        + getString(2, 47), 120, 140, 17);
    // The prompt shows during the first half of each second.
    if ((timeMillis % 1000L) < 500L) {
      textRenderer.currentPalette = 1;
      textRenderer.drawBytes(screen,
          getBytes(1, 218), 120, 295, 17);
    }
    if ((inputFlags & 0x14020) != 0) {
      resetState();
      startInputLock(1);
      if (tileSets[0] == null) {
        loadResource("/t" + textSetIndex, true);
        loadStrings(0, resourceBlobs[0]);
        closeResource();
      }
      resetProgress();
      for (int i2 = 0; i2 < actorSlots.length; i2++)
        actorSlots[i2] = (byte) -1;
      currentLevel = 0;
      fadeColor = 0;
      for (int i2 = 0; i2 < 6; i2++)
        counters[i2] = (short) 0;
      for (int i2 = 0; i2 < gridValues.length; i2++) {
        for (int col = 0; col < gridValues[i2].length; col++)
          gridValues[i2][col] = (short) 0;
      }
      for (int i2 = 0; i2 < flagBytes.length; i2++)
        flagBytes[i2] = (byte) 0;
      loadRecords(true);
      stopAllSounds();
      // The old image is released and collected before a new 240x320 one is allocated, so both are
      // not held at once.
      if (backBuffer == null || backBuffer.getWidth() != 240
          || backBuffer.getHeight() != 320) {
        backBuffer = null;
        backGraphics = null;
        System.gc();
        backBuffer = Image.createImage(240, 320);
      }
      backGraphics = backBuffer.getGraphics();
      gameState = 19;
    }
  }

  private static void showResultScreen() {
    screen.setColor(0x000000);
    screen.fillRect(0, 0, 240, 320);
    textRenderer.currentPalette = 1;
    textRenderer.drawWrapped(screen, getBytes(1, 249), 0, 120, 160, 180,
        240, 3);
    setTexts(200, 204, 1, 0);
    redrawFlags |= (1 << 1) | (1 << 2);
    drawTexts();
    if ((inputFlags & 0x14020) != 0) {
      startInputLock(1);
      if (tileSets[0] == null) {
        loadResource("/t" + textSetIndex, true);
        loadStrings(0, resourceBlobs[0]);
        closeResource();
      }
      for (int i2 = 0; i2 < actorSlots.length; i2++)
        actorSlots[i2] = (byte) -1;
      currentLevel = 0;
      fadeColor = 0xFFFFFF;
      for (int i2 = 0; i2 < 6; i2++)
        counters[i2] = (short) 0;
      for (int i2 = 0; i2 < gridValues.length; i2++) {
        for (int col = 0; col < gridValues[i2].length; col++)
          gridValues[i2][col] = (short) 0;
      }
      for (int i2 = 0; i2 < flagBytes.length; i2++)
        flagBytes[i2] = (byte) 0;
      loadRecords(true);
      stopAllSounds();
      if (backBuffer == null || backBuffer.getWidth() != 240
          || backBuffer.getHeight() != 320) {
        System.out.println("creating bb");
        backBuffer = null;
        backGraphics = null;
        System.gc();
        backBuffer = Image.createImage(240, 320);
      }
      backGraphics = backBuffer.getGraphics();
      if (!GameMenu.active)
        setScreen(6, 0, 0);
      else {
        setScreen(15, 0, 0);
        blinkPhase = 1;
        loadRecords(true);
      }
    }
  }
  /**
   * Returns the 0-based position of the (kind, flags & 0x7F) pair among entries of that kind, and
   * appends the pair if it is new. Example: with (5,3) and (5,7) stored, (5,7) returns 1, while
   * (5,9) is appended, sets cellValues[5] to 3 and returns 2. nameTable has 100 rows, so
   * eventCount must stay below 100.
   */
  public static int countItemKind(int kind, int flags) {
    int count = 1;
    int i;
    for (i = 0; i < eventCount; i++) {
      if ((nameTable[i][0] & 0xff) == kind) {
        if (nameTable[i][1] == (flags & 0x7F)) {
          break;
        }
        count++;
      }
    }
    if (i == eventCount) {
      cellValues[kind] = (short) count;
      nameTable[eventCount][0] = (byte) kind;
      nameTable[eventCount++][1] = (byte) (flags & 0x7F);
    }
    // A low nibble of 2 marks the sprite for loading, and 0x80 selects the per-entry palette path
    // in unloadUnusedSprites.
    cellFlags[kind] = (byte) 0x82;
    return count - 1;
  }
  private static void unloadUnusedSprites() {
    // cellFlags 6 or 7 drops the built images, and 6 also frees all sprite data and the slot. A
    // low nibble of 2 means needed: mapB[i*2] names the /s resource (0..13) and mapB[i*2+1] the
    // blob inside it.
    boolean[] needed = new boolean[14];
    for (int idx = 0; idx < 306; idx++) {
      if (cellFlags[idx] >= 6 && cellFlags[idx] <= 7) {
        if (sprites[idx] != null) {
          sprites[idx].images = null;
          if (cellFlags[idx] == 0x06) {
            sprites[idx].pixelData = null;
            sprites[idx].pixelOffsets = null;
            sprites[idx].frameWidths = null;
            sprites[idx].frameHeights = null;
            sprites[idx].rectWidths = null;
            sprites[idx].rectHeights = null;
            sprites[idx].rectColors = null;
            sprites[idx].groupCounts = null;
            sprites[idx].groupOffsets = null;
            sprites[idx].groupRects = null;
            sprites[idx].partData = null;
            sprites[idx].animIds = null;
            sprites[idx].animOffsets = null;
            sprites[idx].animData = null;
            sprites[idx] = null;
            cellValues[idx] = 0;
          }
        }
        cellFlags[idx] = 0;
      }
      // This runs after the reset above, so a slot just unloaded is never counted as needed.
      if ((cellFlags[idx] & 0x0F) == 2)
        needed[mapB[idx << 1]] = true;
    }
    System.gc();
    for (int idx = 0; idx < 14; idx++) {
      if (needed[idx]) {
        loadResource("/s" + idx, true);
        for (int j = 0; j < 306; j++) {
          if ((cellFlags[j] & 0x0F) == 2 && mapB[j << 1] == idx) {
            if (sprites[j] == null) {
              sprites[j] = new SpriteFont();
              int n = 0;
              if ((cellFlags[j] & 0x40) != 0 && (j < 3 || j > 123))
                n = 1;
              sprites[j].load(resourceBlobs[mapB[(j << 1) + 1]], 0, n);
            }
            // A sprite whose pixelData was dropped earlier has already built its images and is
            // skipped.
            if ((cellFlags[j] & 0x0F) == 2 && sprites[j].pixelData != null) {
              // One palette is built per nameTable entry for j, each starting as a copy of palette
              // 0. Bits 0-3 pick a sprites[3] palette, copied into entries 3..5, and bits 4-6 pick
              // a sprites[4] palette, copied into entries 10..15. Sprites 3 and 4 must already
              // hold their palettes.
              if ((cellFlags[j] & 0x80) != 0) {
                sprites[j].paletteCount = (int) (cellValues[j]);
                int k = 0;
                for (int k2 = 0; k2 < eventCount; k2++) {
                  if ((nameTable[k2][0] & 0xff) == j) {
                    int b0 = nameTable[k2][1] & 0xf, b1 = (nameTable[k2][1] & 0x70) >> 4;
                    if (k != 0 && sprites[j].palettes[k] == null) {
                      sprites[j].palettes[k] = new int[sprites[j].palettes[0].length];
                      System.arraycopy(sprites[j].palettes[0], 0, sprites[j].palettes[k], 0,
                          sprites[j].palettes[k].length);
                    }
                    System.arraycopy(sprites[3].palettes[b0], 0, sprites[j].palettes[k], 3, 3);
                    System.arraycopy(sprites[4].palettes[b1], 0, sprites[j].palettes[k], 10, 6);
                    sprites[j].buildImages(k, 0, -1, -1);
                    k++;
                  }
                  if (k == sprites[j].paletteCount)
                    break;
                }
              } else if (cellValues[j] != 0) {
                for (int k2 = 0; k2 < 16; k2++) {
                  if ((cellValues[j] & (1 << k2)) == 0)
                    continue;
                  if (sprites[j].images == null)
                    sprites[j].buildImages(k2, 0, -1, -1);
                  else {
                    if (sprites[j].images != null && sprites[j].images[k2] == null)
                      sprites[j].buildImages(k2, 0, -1, -1);
                  }
                }
                sprites[j].pixelData = null;
              }
            }
            cellFlags[j] = 1;
          }
        }
        closeResource();
      }
    }
    // nameTable entries are used up by the loads above and are reused from index 0.
    eventCount = 0;
  }

  // ===========================================================
  // UNIT LIST
  // ===========================================================

  public static void addToList(Unit unit) {
    if (currentItem == null) {
      currentItem = unit;
      currentMenu = unit;
      unit.next = null;
    } else {
      // Later units go directly after the first one, so adding A, B, C gives the order A, C, B.
      unit.next = currentMenu.next;
      currentMenu.next = unit;
    }
    currentNode = unit;
  }

  private static void clearList() {
    // Only the references are dropped; the units' next links are left unchanged.
    if (currentItem != null) {
      currentMenu = null;
      currentItem = null;
      currentNode = null;
    }
  }

  // ===========================================================
  // ACTOR LINKED-LIST (insertion sorted by y over slots 0..63)
  // ===========================================================

  public static void insertSortedObject(Unit unit, int value) {
    // Searches for a free slot starting just after the tail, so with an empty list (tail -1) the
    // first slot tried is 0. At least one of the 64 bits in activeMask must be clear, or this loop
    // never ends.
    stageIndex = cursorStep;
    int slot = stageIndex;
    do {
      slot = (slot + 1) % actors.length;
    } while ((activeMask & (1L << (long) slot)) != 0L);
    unit.listSlot = (byte) slot;
    actors[slot] = unit;
    itemFlags[slot] = (byte) value;
    sortObjectUp(slot, false);
    linkObject(slot);
  }

  // Walks the list from stageIndex (forwards or backwards) and leaves in
  // stageIndex the node after which the slot belongs, or -1 for the head.
  private static void sortObjectUp(int slot, boolean forward) {
    byte[] links = forward ? actorStates : actorFlags;
    int sign = forward ? 1 : -1;
    // Backward, this walks prev links (actorFlags) and stops at the first node with a smaller y,
    // which is where the slot goes after. Forward, it walks next links (actorStates) and stops
    // before the first node with a larger y. An equal y never stops the walk in either direction.
    for (int node = stageIndex; node != -1; node = links[node]) {
      if (!forward)
        stageIndex = node;
      if (sign * actors[slot].ys[itemFlags[slot] & 0xff]
          < sign * actors[node].ys[itemFlags[node] & 0xff]) {
        return;
      }
      if (forward)
        stageIndex = node;
    }
    if (!forward)
      stageIndex = -1;
  }

  /**
   * actorStates holds next links and actorFlags holds prev links, with -1 ending both. listHead is
   * the smallest y and cursorStep the largest, and stageIndex -1 means insert at the head.
   */
  private static void linkObject(int slot) {
    if (stageIndex != -1) {
      actorStates[slot] = actorStates[stageIndex];
      actorStates[stageIndex] = (byte) slot;
    } else {
      actorStates[slot] = (byte) listHead;
      listHead = slot;
    }

    if (actorStates[slot] != -1) {
      actorFlags[actorStates[slot]] = (byte) slot;
    } else {
      cursorStep = (byte) slot;
    }
    actorFlags[slot] = (byte) stageIndex;
    // The mask is a long so that all 64 slots fit; an int shift would wrap the slot number at 32.
    activeMask |= (1L << (long) slot);
  }

  private static void resetObjectList() {
    activeMask = 0;
    listHead = -1;
    stageIndex = -1;
    cursorStep = -1;
  }

  /**
   * The slot's own links and actors entry are left as they are; linkObject overwrites the links
   * when the slot is reused or moved.
   */
  private static void unlinkObject(int slot) {
    if (slot == listHead) {
      listHead = actorStates[slot];
    } else if (slot == cursorStep) {
      cursorStep = actorFlags[slot];
    }
    if (actorStates[slot] != -1) {
      actorFlags[actorStates[slot]] = actorFlags[slot];
    }
    if (actorFlags[slot] != -1) {
      actorStates[actorFlags[slot]] = actorStates[slot];
    }
    activeMask &= ~(1L << slot);
  }

  public static void reorderObject(int slot, boolean forward) {
    stageIndex = slot;
    sortObjectUp(slot, forward);
    // The forward walk starts on the slot itself, so stageIndex stays at slot when the next node
    // already has a larger y, and the list is left untouched.
    if (stageIndex != slot) {
      unlinkObject(slot);
      linkObject(slot);
    }
  }

  private static void updateObjects() {
    if (Unit.leader != null) {
      for (int p = Unit.scratchP; p < Unit.leader.entryCount; p++) {
        if (Unit.leader.frameTimers[p] >= 0)
          Unit.leader.advanceAnim(p);
      }
    }
    for (int node = listHead; node != -1; node = actorStates[node])
      actors[node].advanceAnim(itemFlags[node] & 0xFF);
  }

  private static void drawObjects(Graphics g, int sx, int sy) {
    if (Unit.leader != null) {
      // The last two leader entries are never drawn here, and entries before scratchP are already
      // in the back buffer.
      for (int p = Unit.scratchP; p < Unit.leader.entryCount - 2; p++) {
        if ((Unit.leader.entryFlags[p] & 0x80) != 0
            || !Unit.intersects(Unit.leader.getBounds(p), viewRects[1])
            || ((!altLayout && ((Unit.leader.entryFlags[Unit.scratchP] & 0x20) != 0)))
            || ((altLayout && ((Unit.leader.entryFlags[Unit.scratchP] & 0x40) != 0))))
          continue;

        if ((Unit.leader.spriteIds[p] == 0xFA
            || Unit.leader.spriteIds[p] == 0xA7)
            && Unit.leader.animIds[p] >= 0) {
          if (Unit.player.animIds[0] >= 0x46
              && Unit.player.animIds[0] <= 0x48) {
            focusItem = Unit.player;
            Unit.player.sprites[0].drawAnim(g, 0x45, 0,
                Unit.player.xs[0] + sx - viewRects[1][0],
                Unit.player.ys[0] + sy - viewRects[1][1],
                Unit.player.entryFlags[0], 0, 0x00);
          }
        }
        Unit.leader.draw(g, p, sx - viewRects[1][0], sy - viewRects[1][1]);
      }
    }
    for (int node = listHead; node != -1; node = actorStates[node]) {
      if (!Unit.intersects(actors[node].getBounds(itemFlags[node] & 0xFF), viewRects[1]))
        continue;
      if ((actors[node].spriteIds[(itemFlags[node] & 0xFF)] == 0xFA
          || actors[node].spriteIds[(itemFlags[node] & 0xFF)] == 0xA7)
          && actors[node].animIds[(itemFlags[node] & 0xFF)] >= 0) {
        if (Unit.player.animIds[0] >= 0x46
            && Unit.player.animIds[0] <= 0x48) {
          focusItem = Unit.player;
          Unit.player.sprites[0].drawAnim(g, 0x45, 0,
              Unit.player.xs[0] + sx - viewRects[1][0],
              Unit.player.ys[0] + sy - viewRects[1][1],
              Unit.player.entryFlags[0], 0, 0x00);
        }
      }
      actors[node].draw(g, itemFlags[node] & 0xFF, sx - viewRects[1][0], sy - viewRects[1][1]);
    }
  }

  private static void scrollView() {
    // Edges 0 and 1 are left and top, 2 and 3 are right and bottom, and the sign flips the
    // comparison for the far edges. When the view passes an edge of the buffered area, the
    // buffered area keeps its size and its far edge moves onto the view's far edge, unless that
    // would cross viewRects[0][k]. In that case its near edge is pinned there instead. Example:
    // view 100..340, buffer 120..360, width 240 and bound 0 give a buffer of 100..340.
    for (int k = 0; k < 4; k++) {
      int iSign = k < 2 ? 1 : -1;
      if (iSign * viewRects[1][k] >= iSign * viewRects[2][k])
        continue;
      int offset = viewRects[2][k % 2 + 2] - viewRects[2][k % 2];
      if (iSign * (viewRects[1][(k + 2) % 4] - iSign * offset) >= iSign * viewRects[0][k]) {
        viewRects[2][(k + 2) % 4] = viewRects[1][(k + 2) % 4];
        viewRects[2][k] = viewRects[1][(k + 2) % 4] - iSign * offset;
      } else {
        viewRects[2][(k + 2) % 4] = viewRects[0][k] + iSign * offset;
        viewRects[2][k] = viewRects[0][k];
      }
      bufferReady = true;
    }
    if (bufferReady) {
      // Static entries up to the first animated one are drawn into the back buffer;
      // Unit.scratchP is left at the first entry that is drawn every frame.
      if (Unit.leader != null) {
        for (Unit.scratchP = 0; Unit.scratchP < Unit.leader.entryCount; Unit.scratchP++) {
          if ((Unit.leader.entryFlags[Unit.scratchP] & 0x80) != 0)
            break;
          if (Unit.leader.frameTimers[Unit.scratchP] >= 0)
            break;
          if (((!altLayout && ((Unit.leader.entryFlags[Unit.scratchP] & 0x20) != 0)))
              || ((altLayout && ((Unit.leader.entryFlags[Unit.scratchP] & 0x40) != 0))))
            continue;
          // With direction 0 an entry needs flag 0x200 clear, and with direction 1 it needs 0x100
          // clear. Any other direction puts no static entry into the buffer.
          if (!((Unit.player.direction == 0
              && (Unit.leader.entryFlags[Unit.scratchP] & 0x200) == 0)
              || (Unit.player.direction == 1
                  && (Unit.leader.entryFlags[Unit.scratchP] & 0x100) == 0)))
            continue;
          Unit.leader.draw(backGraphics, Unit.scratchP, -viewRects[2][0],
              -viewRects[2][1]);
        }
      }
      bufferReady = false;
    }
  }

  private static void drawRegionCopy(int srcX, int srcY, int width, int height,
      int destX, int destY) {
    // The back buffer is copied only when redrawFlags is -1 or gameState is 10. Otherwise only the
    // dirty rectangles are copied, and only if bit 0 is set.
    if (redrawFlags != -1 && gameState != 10) {
      if ((redrawFlags & ((int) 0x01)) != 0) {
        flushDirtyRects();
      }
      return;
    }
    if (srcX < 0)
      srcX = 0;
    if (srcY < 0)
      srcY = 0;
    screen.drawRegion(backBuffer, srcX, srcY, width, height, 0x00, destX, destY, 0x00);
  }

  private static void flushDirtyRects() {
    // Each row is x0, y0, x1, y1, copied to the same screen position; anim counts the rows in use,
    // at most 20.
    for (int i = 0; i < anim; i++) {
      screen.drawRegion(backBuffer, dirtyRects[i][0], dirtyRects[i][1],
          dirtyRects[i][2] - dirtyRects[i][0], dirtyRects[i][3] - dirtyRects[i][1], 0x00,
          dirtyRects[i][0], dirtyRects[i][1], 0x00);
    }
    anim = 0;
  }

  private static void easeView() {
    for (int k = 0; k < 2; k++) {
      int iLowDiff;
      // The view moves a fifth of the remaining distance each call, and the step rounds toward
      // zero. Below 5 pixels the target is pulled to the view instead, so a distance of 23 moves
      // by 4, 3, 3, 2, 2, 1, 1, 1, 1, 1 and stops 4 short. The right and bottom edges move by the
      // same step, so the size is kept.
      if (abs(iLowDiff = viewRects[3][k] - viewRects[1][k]) >= 5) {
        viewRects[1][k] += iLowDiff / 5;
        viewRects[1][k + 2] += iLowDiff / 5;
      } else if (iLowDiff != 0) {
        viewRects[3][k] = viewRects[1][k];
        viewRects[3][k + 2] = viewRects[1][k + 2];
      }
    }
  }

  // ===========================================================
  // MENUS
  // ===========================================================

  public static void setMenu(int row, int x, int y) {
    cursorRow = row;
    menuX = x;
    menuY = y;
    hoverIndex = -1;
  }

  private static void drawWeekMenu(Graphics g) {
    int tileIdx = 0;

    for (int j = 0; j < 7; ++j) {
      // Slot 0 always holds the current day, shown highlighted with tile day+7. The other slots
      // follow in order, so with day 3 they show 4, 5, 6, 0, 1, 2.
      int idx = (j + levelGrid[2][1]) % 7;

      if (levelGrid[2][1] != idx) {
        sprites[124].drawGroup(g, 132,
            chunk[(j << 1) + 0] & 0xff, chunk[(j << 1) + 1] & 0xff, 0, 0, 0);
        sprites[124].drawGroup(g, idx + 0,
            chunk[(j << 1) + 0] & 0xff, chunk[(j << 1) + 1] & 0xff, 0, 0, 0);
      } else {
        tileIdx = idx + 7;
      }
    }

    sprites[124].drawGroup(g, 14, chunk[0] & 0xff,
        chunk[1] & 0xff, 0, 0, 0);
    sprites[124].drawGroup(g, tileIdx, chunk[0] & 0xff, chunk[1] & 0xff, 0, 0,
        0);

    if ((levelGrid[2][3] & (1 << levelGrid[2][1])) != 0)
      textRenderer.currentPalette = 0;
    else
      textRenderer.currentPalette = 1;

    textRenderer.drawBytes(g,
        getBytes(1, actionTable[2][levelGrid[2][1]] & 0xff),
        144, 65, 33);
  }

  private static void drawItemList(Graphics g) {
    int max = 0;
    int iRowCnt = 0;
    int size = 0;

    // The box width follows the widest enabled entry (bit i of levelGrid[row][3]), and each row is
    // 17 pixels high.
    for (int i = 0; i < levelGrid[cursorRow][0]; ++i) {
      if ((levelGrid[cursorRow][3] & (1 << i)) != 0) {
        iRowCnt++;
        textRenderer.measureBytes(g,
            getBytes(1, actionTable[cursorRow][i] & 0xff),
            menuX, menuY, 0);
        if (max < (SpriteFont.clipBounds[2] - SpriteFont.clipBounds[0])) {
          max = SpriteFont.clipBounds[2] - SpriteFont.clipBounds[0];
        }
      }
    }

    size = max + 15;

    g.setColor(0x303030);
    g.fillRect(menuX - 5, menuY - 1,
        size, iRowCnt * 17 + 2);
    g.setColor(0xFF511F);
    g.fillRect(menuX - 8, menuY - 4,
        size, iRowCnt * 17 + 2);
    g.setColor(0xBA0307);
    g.drawRect(menuX - 9, menuY - 5,
        size + 1, iRowCnt * 17 + 3);
    drawMenu(g, 0, 17, -1, -1, size - 2, true,
        1, 0);

    redrawFlags |= (1 << 3);

    balanceOffset = 0;
    if (gameState == 10) {
      offsetY = 0;

      int actionID = bannerBlocks[Unit.bannerRow][Unit.bannerOffset + 1 + levelGrid[cursorRow][1]]
          & 0xFF;

      short entryFlags;

      // Flag 0x400 clear means a balance short at offset 3, which moves the time short from 3 to
      // 5. Flag 0x200 clear means a time is present.
      if (((entryFlags = readShort(dialogD[actionID], 1)) & 0x400) == 0)
        balanceOffset = readShort(dialogD[actionID], 3);

      if ((entryFlags & 0x200) == 0)
        offsetY = readShort(dialogD[actionID],
            (entryFlags & 0x400) == 0 ? 5 : 3);
    }
    // mm:ss
    String s;
    // Each part keeps its last two digits, so 75 seconds gives "01:15".
    s = ("0") + (offsetY / 60);
    s = (s).substring((s).length() - 2);
    String m;
    m = ("0") + (offsetY % 60);
    m = (m).substring((m).length() - 2);

    int y = baseY + 17;
    sprites[124].drawGroup(g, 162 + (balanceOffset != 0 ? 1 : 0),
        menuX, y, 0, 0, 0);
    textRenderer.drawString(g, s + ":" + m,
        menuX - 52, y - 11,
        20);
    if (balanceOffset != 0)
      textRenderer.drawString(g, ("" + balanceOffset),
          menuX - 52, (y - 11) + 16,
          20);
  }

  private static void drawTimeSlot(Graphics g) {
    int j;

    for (j = 0; j < levelGrid[cursorRow][0]; j++) {
      sprites[124].drawGroup(g, 15, menuX - 5,
          menuY + j * 13 - 3, 0, 0, 0);
    }
    sprites[124].drawGroup(g, 17, menuX - 5,
        menuY + j * 13 - 3, 0, 0,
        0);
    drawMenu(g, 0, 13, 16,
        124, -1, false, 1, 5);
    redrawFlags |= (1 << 3);

    balanceOffset = 0;
    offsetY = 0;
    if (cursorRow <= 6) {
      // This branch reads levelMeta by (cursorRow - 3), so it expects rows 3..6.
      offsetY = levelMeta[(cursorRow - 3) * 2 + 1];
    } else {
      // Skip the entries before the selected one, then read its (tag, value) pairs.
      int iTemp = 0;
      // Each entry is a pair count followed by that many (tag, value) byte pairs; 3 pairs span 7
      // bytes.
      for (int i = 0; i < levelGrid[cursorRow][1]; i++) {
        int entryLength = fgLayers[cursorRow - 7][iTemp++] * 2;
        iTemp += entryLength;
      }
      byte pairCount = fgLayers[cursorRow - 7][iTemp++];
      // iTemp advances once in the body and once in the loop header, which is two bytes per pair.
      for (int k = 0; k < pairCount; k++, iTemp++) {
        byte tag = fgLayers[cursorRow - 7][iTemp++];
        byte value = fgLayers[cursorRow - 7][iTemp];
        if (tag == 12) {
          balanceOffset = value;
          if (balanceOffset == -12)
            balanceOffset *= 100;
        } else if (tag == 13) {
          offsetY = value;
        }
      }
    }

    // mm:ss
    String s;
    s = ("0") + (offsetY / 60);
    s = (s).substring((s).length() - 2);
    String m;
    m = ("0") + (offsetY % 60);
    m = (m).substring((m).length() - 2);

    int y = baseY + 13;
    sprites[124].drawGroup(g, (162 + (balanceOffset != 0 ? 1 : 0)),
        menuX, y, 0, 0, 0);
    textRenderer.drawString(g, s + ":" + m,
        menuX - 52, y - 11, 20);
    if (balanceOffset != 0)
      textRenderer.drawString(g, ("" + balanceOffset),
          menuX - 52, (y - 11) + 16,
          20);
  }

}
