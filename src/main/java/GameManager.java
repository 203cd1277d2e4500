import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameManager extends Canvas implements Runnable {

  public static Graphics screen;
  public static Image frontBuffer;
  public static Graphics frontGraphics;
  public static boolean involatile;

  public static Random random = new Random();
  public static int holdTimer;
  public static int stage;
  public static long timeMillis;
  public static long lastTime;

  public static int cursorOldX;
  public static int currentLevel2;

  public static SpriteFont[] sprites = new SpriteFont[306];

  public static Unit[] actors = new Unit[64];
  public static byte[] itemFlags = new byte[64];
  public static byte[] actorFlags = new byte[64];
  public static byte[] actorStates = new byte[64];
  public static long activeMask;
  public static int nodeCursorX2;
  public static int stageIndex;
  public static int stageCursor;

  public static byte[][] fontData = new byte[2][];
  public static Unit currentItem = null;
  public static Unit currentNode = null;
  public static Unit currentMenu = null;
  public static int gameState;

  public static int lives;
  public static int returnScreen;
  public static int columnCount;

  public static boolean isPaused;
  public static boolean drawCompleted;
  public static int redrawCounter;
  public static boolean painting;
  public static int currentScreen = -1;

  public static int fgScrollX;
  public static int scrollX;

  public static int languageID;
  public static int scrollY;
  public static int srx;
  public static int sry;
  public static int offsetX;
  public static int offsetY;
  public static int offsetStep;

  public static byte[] flagBytes = new byte[2];
  public static short[] counters = new short[6];
  public static short[] rewards = new short[4];

  public static byte[] actorSlots = new byte[20];
  public static byte[][] levelData;
  public static int bonusSlot;

  public static int[] bonuses = new int[20];
  public static int bonus;
  public static int bonusTimer;

  public static int baseTime = -10080;
  public static int timeOffset;
  public static byte[] colorTable = new byte[5];
  public static boolean isLoading;

  public static byte[][][] animFrames;
  public static int animIndex;
  public static int animStep;
  public static int animDelay;
  public static byte[] fadeBuf = new byte[3];
  public static int fadeLevel;

  public static SpriteFont textRenderer;
  public static byte[] mapA;
  public static byte[] layerA;

  public static byte[] cellFlags = new byte[306];
  public static short[] cellValues = new short[306];
  public static byte[][] nameTable = new byte[100][2];
  public static int eventCount;

  public static Unit focusItem;
  public static int currentLevel;
  public static byte[][] dialogA;
  public static byte[][] dialogB;
  public static byte[][] dialogC;
  public static byte[][] dialogD;

  public static boolean altLayout;
  public static byte[] dirBuf = new byte[2];
  public static byte[][][] frameTable = new byte[2][][];
  public static byte[] levelData3;

  public static int frameIndex;
  public static int animFrame;
  public static int frameCount;
  public static int frameDelay;
  public static int frameLoop;
  public static byte[] mapB;
  public static byte[] mapC;
  public static int mapIndex;
  public static byte[] mapE;
  public static Unit activeItem;
  public static long activeTileMask;
  public static byte[] audioHeader;
  public static byte[] audioData;
  public static byte[] audioOffsets;
  public static byte[] actorKinds = new byte[47];
  public static Unit[] actorTable = new Unit[47];
  public static short[][] actorPositions = new short[47][3];

  public static long objectMask;
  public static boolean hasPendingSave;
  public static int[][] clipRects = new int[4][4];
  public static byte[][] bufTable = new byte[3][];
  public static int[] cursorPos = new int[2];
  public static int bonusCount = 0;
  public static int attemptsLeft;
  public static byte[] startSounds = {33};
  public static byte[] mapD;
  public static short[][] actorStats = new short[47][5];
  public static byte[][] actorLayers = new byte[3][47];
  public static byte[] levelMeta;
  public static byte[] levelExtra;
  public static byte[][] bgLayers = new byte[3][];
  public static byte[][] fgLayers = new byte[3][];
  public static byte[][] levelGrid;
  public static byte[][] worldActions;
  public static byte[] chunk;
  public static int menuScrollY;
  public static int menuScrollX;
  public static int menuCount;
  public static byte menuMode;
  public static int menuX;
  public static int menuY;
  public static int menuHeight;

  public static byte blinkPhase = 0;

  public static int[][] slotRects = new int[20][4];
  public static int[][] slotBounds = new int[20][4];
  public static int scrollOffset;

  public static int[] clipBuffer = new int[4];
  public static int pixelCount;
  public static byte[] pixelBuf;
  public static int posX;
  public static byte[] pixelBuf2;
  public static Unit targetUnit;
  public static int distance;
  public static int stepCount;

  public static byte[][] optionData = new byte[2][];
  public static byte[][] soundB = new byte[2][];
  public static byte[][] defaultStageData = new byte[2][];

  public static int actorLimit = 64;
  public static int levelX;
  public static int levelY;
  public static int levelWidth;
  public static int levelHeight;
  public static int viewLeft;
  public static int viewTop;
  public static int viewBottom;

  public static byte[][] particlePositions = new byte[8][2];
  public static int globalTimer;

  public static int[][] particles;

  public static int adminlvdata;
  public static int ttHorizontal;
  public static int choice2; // 1 = user selects first choice, 2 = user selects second choice
  public static int choosing; // 1 while the user is choosing
  public static byte[] answerSequence = new byte[10];

  public static int msgTimer;
  public static int choiceCount;
  public static int msgX;
  public static int msgY;
  public static int msgWidth;
  public static int msgHeight;
  public static int msgLines;
  public static int msgLine;
  public static int msgSpeed;
  public static int[][] drawRects = new int[4][4];

  public static byte[] levelConfig;
  public static int[][] bounds = new int[3][2];
  private static byte[] audioDataBackup;

  public static boolean hasBackdrop = false;

  public static long animClock = 0L;

  private static boolean inputBlocked;
  private static int cheatPos = 0;
  private static final int[] cheatKeys = {2, 8, 512, 128, 262144, 262144, 524288, 524288};

  private static String platbuf = "";
  private static int nBonus = 0;
  private static int i_frame = 0;
  public static byte[] optionData2;
  public static final int[] textColors = {16777215, 16711680, 16776960, 16711935};
  public static int soundChoice = -1;
  public static int currentKeys;
  public static int heldKeys;
  public static int inputKeys;
  public static int keyResetRequest;
  public static int pendingInputLock;
  public static String currentProps = "";

  private static byte[][][] tileSets = new byte[13][][];

  public static String statusText;
  public static int resourceIndex;
  public static int bytesLoaded;
  public static int[] sizes;
  public static byte[][] resources;
  public static InputStream resourceStream;
  public static ByteArrayInputStream resourceBuffer;

  public static ByteArrayInputStream[] audioBufs = new ByteArrayInputStream[33];
  public static int[] soundTypes = new int[33];
  public static Player[] players = new Player[33];
  public static String[] mimeTypes = {"audio/midi", "audio/x-amr", "audio/x-wav"};

  public static boolean musicEnabled = true;
  public static int currentSound = -1;

  public GameManager() {
    setFullScreenMode(true);
    // platbuf first holds the raw version, e.g. "1.2.3". That gives currentProps "CMP1_2_3", and
    // platbuf then becomes "\nVERSION 1.2.3".
    platbuf = GloftCANI.instance.getAppProperty("MIDlet-Version");
    currentProps = ("CMP" + platbuf.replace('.', '_'));
    platbuf = ("\nVERSION " + platbuf);
    Display.getDisplay(GloftCANI.instance).setCurrent(this);
    new Thread(this).start();
  }

  public final void resume() {
    isPaused = false;
    // Setting drawCompleted makes the active state redraw its whole screen on the next frame.
    drawCompleted = true;
    Display.getDisplay(GloftCANI.instance).setCurrent(this);
  }

  public static void pause() {
    isPaused = true;
  }

  public static void openUrl() {
    if (GameMenu.selectedValue != null) {
      try { GloftCANI.instance.platformRequest(GameMenu.selectedValue); }
      catch (Exception ex) {
      }
    }
    // Passing null to setCurrent asks the device to move the application to the background. This
    // runs whether or not the platform request succeeded.
    Display.getDisplay(GloftCANI.instance).setCurrent(null);
  }

  public final void hideNotify() {
    isPaused = true;
    stopAllSounds();
    startInputLock( -1);
  }

  public final void showNotify() {
    isPaused = false;
    drawCompleted = true;
    startInputLock( -1);
  }

  /**
   * Main loop; exits only when gameState is 0, then destroys the MIDlet. Each pass paints one
   * frame and serves at most one pending sound request.
   */
  public final void run() {
    setScreen(1, 0, 0);

    while (gameState != 0) {
      Thread.yield();

      try { Thread.sleep(15L); }
      catch (Exception ex) {
      }
      if (isPaused) {
        continue;
      }

      if (pendingInputLock > 0) {
        --pendingInputLock;
      }

      lastTime = timeMillis;
      timeMillis = System.currentTimeMillis();

      repaint();
      serviceRepaints();

      // currentSound is a one-shot request. It is cleared below even when starting the player
      // throws, so a failed sound is not retried every frame.
      if (currentSound > -1) {
        int millis = currentSound;

        try {
          // A request for a sound that is already STARTED does nothing, so a state may ask for the
          // same track every frame.
          if (musicEnabled && millis >= 0 && millis <= 33 &&
              (players[millis] == null || players[millis].getState() != Player.STARTED)) {
            stopAllSounds();
            // Every other player is released before the new one starts, so only one player is held
            // at a time.
            for (int n = 0; n < 33; ++n) {
              if (players[n] != null && n != millis) {
                releaseSound(n);
              }
            }
            if (players[millis] == null) {
              // Rewind the shared stream before building a player, because an earlier player may
              // have consumed it.
              audioBufs[millis].reset();
              players[millis] = Manager.createPlayer(audioBufs[millis], mimeTypes[soundTypes[millis]]);
              players[millis].realize();
              players[millis].prefetch();
            }
            ( (VolumeControl) ( (Controllable) players[millis]).getControl("VolumeControl")).
                setLevel(50);
            players[millis].start();
          }
        }
        catch (Exception ex) {
        }

        currentSound = -1;
      }

      Thread.yield();
      // Busy-wait until 1000 / 12 = 83 ms have passed since timeMillis was sampled, capping the
      // loop at about 12 frames per second.
      do {
        Thread.yield();
      } while (System.currentTimeMillis() - timeMillis < 1000 / 12);
    }
    GloftCANI.instance.destroyApp(true);
  }

  public final void paint(Graphics gfx) {
    // Guards against a nested paint while render is still running.
    if (painting) {
      return;
    }

    painting = true;
    render(gfx);
    painting = false;
  }

  private static void render(Graphics gfx) {
    // keys that went down since the previous frame
    heldKeys = ( (currentKeys ^ -1) & inputKeys);
    currentKeys = inputKeys;
    screen = gfx;

    switch (gameState) {

      case 1:
        stateSplash();
        break;

      case 2:
        stateOptions();
        break;

      case 4:
        stateMenu();
        break;

      case 5:
        stateGame();
        break;

      case 6:
        updateGameplay();
        break;

      case 7:
        renderFrame();
        break;

      case 8:
        updateScene();
        break;

      case 9:
        updateIntro();
        break;

      case 10:
        updateAndRender();
        break;

      case 11:
        renderGame();
        break;

      case 12:
        drawMenu();
        break;

      case 13:
        updateDialog();
        break;

      case 15:
        updateMenu();
        break;

      case 16:
        drawGame();
        break;

      case 17:
        stateResult();
        break;

      case 18:
        showTitle();
        break;

      case 19:
        showResultScreen();
        break;

      default:
        break;
    }

    // holdTimer counts frames. It drops by one per rendered frame and stops at 0, so states that
    // wait for 1 or 0 fire exactly once.
    holdTimer--;
    if (holdTimer < 0) {
      holdTimer = 0;
    }

    // A key reset only takes effect after the whole frame has seen the current keys.
    if (keyResetRequest != 0) {
      inputKeys = 0;
    }

    keyResetRequest = 0;

    screen = null;
  }

  private static final int BLACK_BG = 0;

  private static void stateSplash() {
    if (stage == 0) {
      loadResource("/s0", true);
      sprites[0] = new SpriteFont();
      sprites[0].load(resources[0], 0, 0);
      closeResource();

      // A 59-frame fade. The first frame gives (60 - 59) * 255 / 60 = 4, and holdTimer 0 gives
      // 255.
      holdTimer = 59;
      stage++;
    }

    if (stage == 1) {
      SpriteFont.alphaTint = ( (60 - holdTimer) * 255 / 60);
    }

    screen.setColor(BLACK_BG);
    screen.fillRect(0, 0, 240, 320);
    sprites[0].drawGroup(screen, 0, 120, 160, 0, 0, 0);

    if (stage == 1) {
      // Reset right after the logo is drawn, so nothing else is drawn with the fade tint.
      SpriteFont.alphaTint = 0;
      if (holdTimer == 0) {
        stage = 2;
        // Wait one more frame before leaving the splash.
        holdTimer = 1;
      }
    }
    else if (stage == 2 && holdTimer == 0) {

      // Drop the logo so its memory can be reclaimed before the menu data is loaded.
      sprites[0] = null;

      setScreen(4, 0, 0);
      holdTimer = 30;
    }

    drawCompleted = false;
  }

  private static void stateMenu() {
    if (stage == 0) {
      resetRecords(false, false);
      if (tileSets[0] == null) {
        loadResource("/t" + currentLevel2, true);
        loadStrings(0, resources[0]);
        closeResource();
      }

      loadResource("/d0", true);
      mapA = resources[0];
      layerA = resources[1];
      closeResource();

      // Slot 1 is marked before unloadUnusedSprites runs, and textRenderer is then taken from
      // sprites[1].
      cellFlags[1] = (byte) 2;
      cellValues[1] = (short) 3;
      unloadUnusedSprites();

      textRenderer = sprites[1];
      textRenderer.charMap = mapA;

      stage++;
    }

    // While holdTimer is above 0 (30 frames after the splash), only the text is shown. Loading
    // does not advance, and the progress bar is not drawn.
    if (stage == 1 || drawCompleted) {
      screen.setColor(BLACK_BG);
      screen.fillRect(0, 0, 240, 320);
      textRenderer.currentPalette = 1;
      textRenderer.drawWrapped(screen, getBytes(0, 199), 0, 120, 160, 180, 240, 3);
      if (holdTimer > 0) {
        return;
      }
    }

    // Loading is split across stages 1 to 6, one per frame, so the progress bar can advance
    // between them.
    if (stage == 1) {
      GameMenu.variant = currentLevel2;
      if (!GameMenu.active) {
        GameMenu.begin();
      }

      loadResource("/d0", true);

      int i = 0;

      if (GameMenu.active) {
        // Record layout: a count byte, then per entry 4 action bytes (the first is the entry
        // length), then that many grid bytes. One length byte and the chunk bytes follow. Index 0
        // is read twice, and i then starts at 1. The count and lengths are read as signed bytes.
        levelGrid = new byte[resources[2][0]][];
        worldActions = new byte[resources[2][ (0 + (i++))]][4];

        for (int n = 0; n < levelGrid.length; ++n) {
          System.arraycopy(resources[2], i, worldActions[n], 0, 4);
          i += 4;
          levelGrid[n] = new byte[worldActions[n][0]];
          System.arraycopy(resources[2], i, levelGrid[n], 0, levelGrid[n].length);
          i += levelGrid[n].length;
        }

        chunk = new byte[resources[2][ (0 + (i++))]];
        System.arraycopy(resources[2], i, chunk, 0, chunk.length);
      }
      else {
        levelGrid = new byte[resources[3][0]][];
        worldActions = new byte[resources[3][ (0 + (i++))]][4];

        for (int n = 0; n < levelGrid.length; ++n) {
          System.arraycopy(resources[3], i, worldActions[n], 0, 4);
          i += 4;
          levelGrid[n] = new byte[worldActions[n][0]];
          System.arraycopy(resources[3], i, levelGrid[n], 0, levelGrid[n].length);
          i += levelGrid[n].length;
        }

        chunk = new byte[resources[3][ (0 + (i++))]];
        System.arraycopy(resources[3], i, chunk, 0, chunk.length);
      }

      // Clears bit value 4 in byte 3 of the first world entry.
      worldActions[0][3] &= ~4;

      i = 0;
      // This count is masked with 0xFF, so up to 255 entries are read. The per-entry lengths are
      // still signed.
      levelData = new byte[resources[7][i++] & 0xFF][];
      for (int n = 0; n < levelData.length; ++n) {
        levelData[n] = new byte[resources[7][i++]];
        System.arraycopy(resources[7], i, levelData[n], 0, levelData[n].length);
        i += levelData[n].length;
      }

      ++stage;
    }
    else if (stage == 2) {
      i_frame = 0;
      // Layout: a count byte, then 3 blocks per frame, each a length byte (0 to 255) followed by
      // its data.
      animFrames = new byte[resources[8][i_frame++]][][];
      for (int n = 0; n < animFrames.length; ++n) {
        animFrames[n] = new byte[3][];
        for (int i = 0; i < 3; ++i) {
          animFrames[n][i] = new byte[resources[8][i_frame++] & 0xFF];
          System.arraycopy(resources[8], i_frame, animFrames[n][i], 0, animFrames[n][i].length);
          i_frame += animFrames[n][i].length;
        }
      }

      ++stage;
    }
    else if (stage == 3) {
      audioOffsets = resources[4];
      audioData = resources[5];
      // audioData is copied into audioDataBackup when loaded, so an unmodified copy is kept
      // alongside it.
      audioDataBackup = new byte[audioData.length];
      System.arraycopy(audioData, 0, audioDataBackup, 0, audioData.length);
      mapD = resources[6];
      levelMeta = resources[23];
      levelExtra = resources[24];

      // The resource-to-layer mapping is not sequential (25, 29, 27 and 26, 30, 28). Keep these
      // indices paired as they are.
      bgLayers[0] = resources[25];
      bgLayers[1] = resources[29];
      bgLayers[2] = resources[27];
      fgLayers[0] = resources[26];
      fgLayers[1] = resources[30];
      fgLayers[2] = resources[28];

      fontData[0] = resources[13];
      fontData[1] = resources[14];

      defaultStageData[0] = resources[31];
      defaultStageData[1] = resources[32];

      levelConfig = resources[34];

      Unit.palette = resources[33];
      levelData3 = resources[35];

      closeResource();

      ++stage;
    }
    else if (stage == 4) {
      loadResource("/n0", true);
      prepareSound(0, 0);
      prepareSound(28, 0);
      closeResource();

      ++stage;
    }
    else if (stage == 5) {
      cellFlags[2] = (byte) 2;
      cellValues[2] = (short) 1;
      cellFlags[125] = (byte) 2;
      cellValues[125] = (short) 1;
      unloadUnusedSprites();

      ++stage;
    }
    else if (stage == 6) {
      // The buffer is reallocated only if it is missing or not 240x320. The old one is dropped and
      // collected first so both never need to be in memory at once.
      if (frontBuffer == null || frontBuffer.getWidth() != 240 || frontBuffer.getHeight() != 320) {
        frontBuffer = null;
        frontGraphics = null;
        System.gc();
        frontBuffer = Image.createImage(240, 320);
      }

      frontGraphics = frontBuffer.getGraphics();

      dirBuf[0] = -1;
      bufTable[0] = new byte[12];
      // 47 matches the size of the actor tables (actorTable, actorKinds, actorStats).
      bufTable[1] = new byte[47];
      bufTable[2] = new byte[14];

      loadRecords(false);

      setScreen(17, 0, 0);
    }

    drawProgressBar(stage, 6);

    drawCompleted = false;
  }

  private static void stateResult() {
    if (drawCompleted || stage == 0 || stage == 1) {
      screen.setClip(0, 0, 240, 320);
      if (hasBackdrop) {
        drawRegionCopy(0, 0, 240, 320, 0, 0);
      }
      else {
        screen.setColor(BLACK_BG);
        screen.fillRect(0, 0, 240, 320);
      }
      drawCompleted = false;
    }

    if (stage == 0) {
      // With a level already chosen, skip the menu and load in this same frame.
      if (currentLevel2 != -1) {
        holdTimer = 1;
      }
      else {
        setMenu(13, 120, 110);
        ++stage;
      }
    }

    if (stage == 1) {
      // 0xFFFFFFFF (-1) is the full-redraw value, held only while the panel and texts are drawn,
      // then cleared.
      redrawCounter = 0xFFFFFFFF;
      scrollOffset = 0;

      sprites[125].drawGroup(screen, 0, 120, 160, 0, 0, 0);
      drawPanel(screen, 17, 17, 1, 125, 0, false, 0, 0);

      setTexts(0, 7, 0, 0);
      drawTexts();

      redrawCounter = 0;

      moveCursor(1);

      // 0x14020 is the confirm key mask, also used in stateGame. A press locks input and arms a
      // 6-frame delay. Loading then runs when holdTimer reaches 1, five frames later.
      if ( (currentKeys & 0x14020) != 0) {
        startInputLock(6);
        holdTimer = 6;
      }
    }

    if (holdTimer == 1) {
      if (stage == 1) {
        // The chosen level comes from byte 1 of the world entry under the cursor.
        currentLevel2 = worldActions[menuScrollY][1];
        unloadStrings(0);
      }

      if (!hasBackdrop) {
        unloadStrings(0);
        unloadStrings(1);
        unloadStrings(2);
      }
      else {
        unloadStrings(1);
        unloadStrings(2);
      }

      loadRecords(true);

      loadResource("/t" + currentLevel2, true);
      loadStrings(0, resources[0]);
      loadStrings(1, resources[1]);
      loadStrings(2, resources[2]);
      closeResource();

      redrawCounter = 0xFFFFFFFF;

      // The first pass goes to the options screen and sets hasBackdrop. Later passes return to
      // returnScreen.
      if (hasBackdrop) {
        reloadTexts();
        setScreen(returnScreen, 0, 0);
      }
      else {
        hasBackdrop = true;
        setScreen(2, 0, 0);
      }
      GameMenu.variant = currentLevel2;
      GameMenu.begin();
    }
  }

  private static void stateOptions() {
    if (stage == 0 || drawCompleted) {
      screen.setColor(BLACK_BG);
      screen.fillRect(0, 0, 240, 320);

      startChoice(189, 0);

      ++stage;
    }

    updateChoice();

    // Choice 2 turns music on and choice 1 turns it off. choice2 is cleared before leaving, so the
    // answer is applied once.
    if (choice2 == 2) {
      musicEnabled = true;
    }
    else if (choice2 == 1) {
      musicEnabled = false;
    }

    if (choice2 != 0) {
      choice2 = 0;
      setScreen(5, 0, 0);
    }

    drawCompleted = false;
  }

  private static void startChoice(int a, int b) {
    adminlvdata = a;
    ttHorizontal = b;
    choosing = 1;
    choice2 = 0;
  }

  private static void updateChoice() {
    if (choosing != 1) {
      return;
    }

    sprites[125].drawGroup(screen, 30 + 4, 120, 148 + 0, 0, 0, 0);

    textRenderer.currentPalette = 0;
    textRenderer.drawWrapped(screen, getBytes(ttHorizontal, adminlvdata), 0, 120, 160, 180, 160,
        3);

    if (gameState != 12) {
      setTexts(9, 8, 0, 1);
    }
    else {
      setTexts(210, 209, 1, 1);
    }

    // Sets bits 1 and 2 (value 6) of redrawCounter so drawTexts runs for this frame.
    redrawCounter |= 6;
    drawTexts();

    // Both keys are tested. If both are down in one frame, the second choice wins.
    if ( (currentKeys & 0x8000) != 0) {
      startInputLock(1);
      choice2 = 1;
      choosing = 0;
    }

    if ( (currentKeys & 0x10000) != 0) {
      startInputLock(1);
      choice2 = 2;
      choosing = 0;
    }
  }

  private static void stateGame() {
    if (stage == 0) {
      // The screen art is drawn once into the off-screen buffer, and later frames copy regions
      // from it.
      sprites[2].drawGroup(frontGraphics, 0, 120, 160, 0, 0, 0);

      cellFlags[2] = (byte) 6;
      unloadUnusedSprites();

      redrawCounter = 0xFFFFFFFF;

      ++stage;
    }

    if (drawCompleted) {
      redrawCounter = 0xFFFFFFFF;
      drawCompleted = false;
    }

    if (redrawCounter == 0xFFFFFFFF) {
      drawRegionCopy(0, 0, 240, 320, 0, 0);
      redrawCounter = 0;
    }

    if (stage > 0) {
      // Restore the bottom strip (y 285 to 320) from the buffer every frame to erase the previous
      // prompt. The full-redraw value is set just for this copy, then the old counter is restored.
      int prevCounter = redrawCounter;
      redrawCounter = 0xFFFFFFFF;
      drawRegionCopy(0, 285, 240, 35, 0, 285);
      redrawCounter = prevCounter;

      // A 9-frame cycle. The prompt shows for frames 0 to 4 and is hidden for 5 to 8.
      animClock = (animClock + 1) % 9;

      // blinking prompt with a one-pixel outline
      if (animClock < 5) {
        textRenderer.currentPalette = 1;

        // Drawing in palette 1 at every offset from -1 to 1 makes the outline, and the palette 0
        // text goes on top. Anchor 17 is HCENTER | TOP.
        for (int x1 = -1; x1 < 2; ++x1) {
          for (int y1 = -1; y1 < 2; ++y1) {
            textRenderer.drawBytes(screen, getBytes(1, 218), 0 + 120 + x1, 295 + y1,
                17);
          }
        }

        textRenderer.currentPalette = 0;
        textRenderer.drawBytes(screen, getBytes(1, 218), 0 + 120, 295, 17);
      }
    }

    // Requested every frame. The main loop ignores the request while this track is already
    // playing.
    setCurrentSound(0);

    if ( (currentKeys & 0x14020) != 0) {
      setScreen(6, 1, 0);
      startInputLock(1);
    }
  }
}
