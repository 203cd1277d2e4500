/*
 * Runs a full-screen game on one Canvas. run() paces frames at about 12 per second and calls
 * repaint and serviceRepaints, so paint executes inside the frame; it then starts any sound that
 * playSound queued. Each paint goes through render, which turns the key fields into inputFlags and
 * pressedKeys and dispatches on gameState to one screen method. A screen advances through stage
 * over several frames and counts down with holdTimer, which render lowers by one after every
 * screen call. The screens share static state: loadResource blobs, string banks, sprites built by
 * syncSprites, actor tables, the y-sorted object list and script bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The constructor makes this canvas current and starts the thread that executes run(). Apart from
 * the constructor, resume and the Canvas callbacks, every member is static, so the screen methods
 * reach shared state without an instance.
 */
public final class GameManager extends Canvas implements Runnable {

  /**
   * Holds the Graphics passed to paint only while render runs; render clears it at the end, so
   * drawing code must not keep it between frames.
   */
  public static Graphics screen;
  /**
   * Off-screen image that drawRegionCopy copies to the screen. Menu screens keep it at 240x320,
   * while updateScene sizes it to the viewRects[2] area for play.
   */
  public static Image backBuffer;
  public static Graphics backGraphics;
  /**
   * When set, the next scrollView redraws the static leader entries into backBuffer and clears the
   * flag again.
   */
  public static boolean redrawBackBuffer;

  public static Random randomGenerator = new Random();
  /**
   * Frame countdown that render lowers by one after the active screen ran, never below 0. Screens
   * set it and act when it reads 1, which gives a delay of (value - 1) frames.
   */
  public static int holdTimer;
  /**
   * Step within the current screen. setScreen sets it from its frame argument, and most screens
   * use stage 0 for loading and higher stages for steady drawing.
   */
  public static int stage;
  /**
   * Start time of the current frame in ms. lastTime keeps the previous one, and their difference
   * feeds secondTimer in updateFrame.
   */
  public static long timeMillis;
  public static long lastTime;

  /**
   * Accumulated ms toward the next one-second game tick in updateFrame; the remainder over 1000 is
   * kept after each tick.
   */
  public static int secondTimer;
  /**
   * Suffix of the "/t" text resource and GameMenu variant; -1 means no language chosen yet, which
   * makes stateLanguage show its list.
   */
  public static int language;

  /**
   * One slot per sprite id (0..305). syncSprites creates and frees entries according to
   * spriteFlags, and drawing code reads them directly by id.
   */
  public static SpriteFont[] sprites = new SpriteFont[306];

  /**
   * Object list over 64 slots: actors[slot] owns the entry objectEntries[slot], whose y position
   * is the sort key for drawing order.
   */
  public static Unit[] actors = new Unit[64];
  public static byte[] objectEntries = new byte[64];
  /**
   * prevLinks and nextLinks hold byte slot indexes of the neighbours in ascending y order, with -1
   * ending the chain.
   */
  public static byte[] prevLinks = new byte[64];
  public static byte[] nextLinks = new byte[64];
  /**
   * Bit slot is set while that slot is linked; insertSortedObject searches it for a free slot.
   */
  public static long activeMask;
  /**
   * listHead is the slot with the smallest y and listTail the largest; both are -1 when the list
   * is empty.
   */
  public static int listHead;
  /**
   * Scratch result of findInsertPoint: the slot after which linkObject inserts, or -1 for the
   * head.
   */
  public static int insertAfter;
  public static int listTail;

  public static byte[][] partFrameEnds = new byte[2][];
  /**
   * Head of the singly linked update list walked by updateFrame; addToList fills it, and clearList
   * drops the references without touching the units.
   */
  public static Unit firstUnit = null;
  public static Unit lastAddedUnit = null;
  /**
   * The first unit added; every later unit is inserted directly after it.
   */
  public static Unit anchorUnit = null;
  /**
   * Screen id dispatched by render. Setting it to 0 ends the run loop after the current frame and
   * destroys the app.
   */
  public static int gameState;

  /**
   * Sub-mode of the current screen, set through changeMode so previousOverlay keeps the old value.
   */
  public static int overlayState;
  /**
   * gameState before the last setScreen; several screens read it to tell how they were entered.
   */
  public static int previousState;
  public static int previousOverlay;

  public static boolean isPaused;
  public static boolean forceRedraw;
  /**
   * Redraw request bits. -1 asks for everything; bit 0 triggers a dirty-rect flush, bits 1 and 2
   * redraw the softkeys, bit 3 redraws a whole menu, and bits from 0x10000 upwards belong to
   * individual screens.
   */
  public static int redrawFlags;
  /**
   * Guards render against re-entry if paint is called again while a frame is still being drawn.
   */
  public static boolean painting;
  public static int dialogTextId = -1;

  /**
   * Flag passed to openDialog. It decides what closing the dialog does in updateFrame: 1 ends a
   * transition, 2 runs the matched trigger's commands, 3 stores the goal, and 5 reopens the action
   * ring.
   */
  public static int dialogType;
  /**
   * Byte offset into the current text where drawWrapped starts, used to page through long texts.
   */
  public static int pageOffset;

  /**
   * Offset returned by the last drawWrapped call; -1 means the text ended on the page just drawn.
   */
  public static int nextPageOffset;
  public static int dialogSubject;
  /**
   * Index of the first trigger block checkTriggers scans. Story command sub 0 moves it to the
   * block that set storyProgress.
   */
  public static int firstTrigger;
  /**
   * Block index chosen by checkTriggers, whose commands runScript() later executes.
   */
  public static int scriptIndex;
  public static int storyProgress;
  public static int storyFlags;
  /**
   * Seconds to wait, lowered once per game second in updateFrame. While positive, checkTriggers
   * does nothing and runSceneScript returns early.
   */
  public static int waitTimer;

  /**
   * Text id and subject of the current goal shown on menu page 1; -1 or 0 entries mean no goal is
   * drawn there.
   */
  public static byte[] goalDialog = new byte[2];
  /**
   * Reminder state: [0] arms a new reminder, [1] and [2] bound the drawn text range, [3] counts
   * seconds the reminder is shown, [4] counts seconds until it reappears, and [5] holds the text
   * id.
   */
  public static short[] reminder = new short[6];
  public static short[] textParams = new short[4];

  /**
   * One byte per level (20 levels). -1 means the level's layout is built by its place scripts; any
   * other value picks a stored 8-byte layout mask in the level resource.
   */
  public static byte[] layoutSlots = new byte[20];
  /**
   * Trigger blocks from /d0 blob 7: a condition byte count and 4-byte conditions, a header with
   * text ids and a unit, then 4-byte commands.
   */
  public static byte[][] triggers;
  public static int openFlags;

  public static int[] usedActions = new int[20];
  /**
   * Story chapter; dialogue comes from text bank 4 + chapter.
   */
  public static int chapter;
  public static int messageId;

  /**
   * Reference minute for the level 3 time limit in updateMap; resetProgress puts it back to
   * -10080.
   */
  public static int baseTime = -10080;
  /**
   * Bit i marks placeScripts entry i as already run, so activateScripts skips it until runScript
   * clears the bit again.
   */
  public static int activeScriptMask;
  /**
   * Random picks filled by script command 6, read back by resolveUnitId for script ids 47..51.
   */
  public static byte[] pickedIds = new byte[5];
  /**
   * True when the current level uses a stored layout mask; runScript then refuses the
   * layout-building commands 4 and 6.
   */
  public static boolean hasStoredLayout;

  /**
   * Scene scripts from /d0 blob 8: scenes[scene][phase] is the command byte stream of one of the
   * three phases.
   */
  public static byte[][][] scenes;
  public static int currentScene;
  public static int scenePos;
  public static int scenePhase;
  public static byte[] sceneBytes = new byte[3];
  public static int sceneByteCount;

  /**
   * Font sprite (sprites[1]) used for all text; stateLoading attaches fontCharMap to it.
   */
  public static SpriteFont textRenderer;
  public static byte[] fontCharMap;
  public static byte[] spriteMap;

  /**
   * Per-sprite request byte read by syncSprites: low nibble 2 requests loading, 1 marks loaded, 6
   * frees everything, 7 drops only the built images; 0x40 selects colour mode 1 and 0x80 the
   * per-request palette path.
   */
  public static byte[] spriteFlags = new byte[306];
  /**
   * On the normal path, a bit mask of palettes whose images syncSprites builds. With flag 0x80
   * set, it holds instead the number of distinct requests that paletteFor counted.
   */
  public static short[] spritePalettes = new short[306];
  /**
   * Pending (sprite id, style byte) pairs from paletteFor, consumed by the next syncSprites; up to
   * 100 entries.
   */
  public static byte[][] paletteRequests = new byte[100][2];
  public static int paletteRequestCount;

  public static Unit drawingUnit;
  /**
   * Index of the place being shown. It selects the level blobs in /r0, the layoutSlots and
   * entryPoints entries, and the map icon.
   */
  public static int currentLevel;
  public static byte[][] obstacles;
  public static byte[][] hotspotAreas;
  public static byte[][] hotspotData;
  public static byte[][] placeActions;

  /**
   * True outside 7:00 to 19:59 game time. Leader entries flagged 0x20 are hidden in the day
   * layout, and those flagged 0x40 in the night layout.
   */
  public static boolean altLayout;
  /**
   * [0] is the level holding the goal marker (-1 for none) and [1] the hotspot it is drawn on.
   */
  public static byte[] marker = new byte[2];
  /**
   * Per-level script pairs read in updateScene stage 6: [0][i] holds the condition record and
   * [1][i] the command record of script i.
   */
  public static byte[][][] placeScripts = new byte[2][][];
  /**
   * Two bytes per level: the halved x and y where actors enter or leave the place.
   */
  public static byte[] entryPoints;

  public static int mapEntryPlace;
  /**
   * Bit per place that is available on the map. The map key only works when at least one bit is
   * set.
   */
  public static int mapPlaces;
  /**
   * Bit per place that refuses entry; updateTimeFlags sets bits 3 and 19 by hour, and script
   * command 3 sets bit 0.
   */
  public static int closedPlaces;
  public static int seenMapPlaces;
  /**
   * Bit per map icon slot whose reveal animation is still playing.
   */
  public static int revealIcons;
  /**
   * Three bytes per map icon: the place bit it needs in mapPlaces, then its screen x and y.
   */
  public static byte[] mapIcons;
  /**
   * Map icon slot of each place, 20 entries; several places can share one slot.
   */
  public static byte[] placeIcons;
  public static int targetPlace;
  public static byte[] travelMinutes;
  public static Unit cursorActor;
  /**
   * Bit i selects layout record i for loadActorTiles; only records whose bit is set become units.
   */
  public static long layoutMask;
  /**
   * Five bytes per layout record: unit id, a 3-bit value for template byte 3, the value for
   * template byte 6, and the halved x and y.
   */
  public static byte[] layoutRecords;
  /**
   * Twelve bytes per unit id: six (sprite id, style byte) pairs describing the unit's parts, where
   * gender 0 and 1 are the player variants.
   */
  public static byte[] appearance;
  /**
   * Ascending threshold table. indexForThreshold counts how many leading entries are at most a
   * value, and an id equal to an entry marks an item with its own slot.
   */
  public static byte[] tierThresholds;
  public static byte[] secondSlotAnims = new byte[47];
  /**
   * Unit for each unit id (0..46), filled by loadActorTiles. Entries 0 and 1 are the player
   * variants.
   */
  public static Unit[] actorTable = new Unit[47];
  /**
   * Per unit: last dialog text id and its two saved text-range values, restored when that dialog
   * is shown again.
   */
  public static short[][] lastDialogs = new short[47][3];

  public static long recallMask;
  public static boolean goalPending;
  /**
   * Four x0,y0,x1,y1 rectangles: [0] scroll limits, [1] the visible view, [2] the area held in
   * backBuffer, [3] the target the view eases toward.
   */
  public static int[][] viewRects = new int[4][4];
  /**
   * Progress values: [0] 12 player values, [1] one per unit id (47), [2] 14 more. stateLoading
   * allocates them, and persist and resetProgress depend on these sizes.
   */
  public static byte[][] stats = new byte[3][];
  /**
   * [0] is the money value that prices are checked against; [1] is the game clock in minutes,
   * where hour = counters[1] / 60 % 24.
   */
  public static int[] counters = new int[2];
  /**
   * 0 or 1. It picks the appearance slice, the preset and outfit tables, the body sprite (6 or 74)
   * and gender-specific texts and unit ids.
   */
  public static int gender = 0;
  public static int savedGender;
  /**
   * Player name as raw bytes. The initial one-byte array {33} is treated as "no name typed", and
   * the setup then uses the default name text.
   */
  public static byte[] nameBuffer = {33};
  public static byte[] likes;
  public static short[][] dailyRecords = new short[47][5];
  public static byte[][] unitStats = new byte[3][47];
  public static byte[] actionMinutes;
  public static byte[] actionAnims;
  public static byte[][] talkAnims = new byte[3][];
  public static byte[][] talkEffects = new byte[3][];
  /**
   * Per menu row, the text id or action code of each entry.
   */
  public static byte[][] actionTable;
  /**
   * Four bytes per menu row: [0] entry count, [1] selected entry, [3] bit mask of enabled entries.
   */
  public static byte[][] menuRows;
  /**
   * x,y pairs for the seven positions of the action ring drawn by drawMenuFrame.
   */
  public static byte[] ringPositions;
  public static int menuRow;
  public static int menuX;
  public static int menuY;
  /**
   * Entry selected before the last cursor move, so paintMenu can repaint it without the highlight;
   * -1 after setMenu.
   */
  public static byte previousLine;
  /**
   * Screen y of the selected menu line, written by paintMenu and used to place the time box below
   * it.
   */
  public static int selectedY;
  public static int subPage;
  /**
   * Notice bits of the pause menu pages, two bits per page; drawMenu clears it on leaving.
   */
  public static int pageNotices;

  public static byte moreGamesSeen = 0;

  /**
   * Rectangles copied from backBuffer by flushDirtyRects; dirtyCount counts the rows in use.
   */
  public static int[][] dirtyRects = new int[20][4];
  /**
   * [0] and [1] take the softkey text bounds from drawTexts, and [2] takes the menu highlight
   * bounds from paintMenu.
   */
  public static int[][] clipRects = new int[20][4];
  public static int dirtyCount;

  public static int[] clipBuffer = new int[4];
  public static int leftSoftkeyId;
  public static byte[] leftSoftkeyText;
  public static int rightSoftkeyId;
  public static byte[] rightSoftkeyText;
  public static Unit effects;
  /**
   * Minutes and money change of the highlighted action, filled by drawItemList or drawTimeSlot and
   * read when the action is confirmed or the map is left.
   */
  public static int duration;
  public static int price;

  public static byte[][] partRanges = new byte[2][];
  /**
   * Per gender, the preset table shown on setup page 1: ten bytes (five sprite/colour pairs) per
   * preset.
   */
  public static byte[][] presets = new byte[2][];
  /**
   * Per gender, outfit tables in the preset format. loadActorTiles uses them for the player when
   * savedPreset is nonzero.
   */
  public static byte[][] outfits = new byte[2][];

  /**
   * Bit per preset index that can be chosen when changing outfit in play; the start value 64
   * allows only index 6.
   */
  public static int unlockedPresets = 64;
  /**
   * 0 keeps the player's own appearance; n > 0 dresses the player in outfit n - 1.
   */
  public static int savedPreset;
  /**
   * Preset shown on setup page 1, -1 for none. updateAbout also uses it as the page number.
   */
  public static int presetIndex;
  public static int cursorPos;
  public static int menuPage;
  public static int transitionType;
  public static int transitionItem;
  public static int transitionCategory;

  public static byte[][] sparkOffsets = new byte[8][2];
  /**
   * Screen effect state set by setState and drawn by updateStateEffect; 0 means none.
   */
  public static int currentState;

  /**
   * Created on first use: 40 rows of x, y, size and colour.
   */
  public static int[][] particles;

  public static int choiceTextId;
  public static int choiceBank;
  public static int choice; // 1 = user selects first choice, 2 = user selects second choice
  public static int choosing; // 1 while the user is choosing
  /**
   * Pattern of the job game: symbol values, or -1 for entries already caught on level index 1.
   */
  public static byte[] answerSequence = new byte[10];

  public static int patternLength;
  public static int endLength;
  public static int patternPos;
  public static int patternValue;
  public static int earnings;
  public static int levelIndex;
  public static int symbolCount;
  public static int spawnTimer;
  public static int triesLeft;
  /**
   * Job game pieces: row 0 is the catcher, rows 1..3 the falling symbols, each as frame, column
   * 0..2 and y.
   */
  public static int[][] grid = new int[4][4];

  /**
   * Job game settings, three bytes per field, one for each level index: 0 symbol count, 3 start
   * length, 6 end length, 9 and 21 palettes, 12 title text, 15/18 title position, 24/27 label
   * position, 30/33 effect position.
   */
  public static byte[] levelConfig;
  /**
   * Per job level index: [0] total earnings and [1] a play counter raised by 4 per game.
   */
  public static int[][] jobRecords = new int[3][2];
  /**
   * Unchanged copy of appearance from loading; initNewGame restores appearance from it.
   */
  private static byte[] appearanceBackup;

  /**
   * Stays false until the first language choice finishes; it then marks that the title image sits
   * in backBuffer.
   */
  public static boolean hasBackdrop = false;

  public static long animClock = 0L;

  private static boolean cheatUnlocked;
  private static int cheatIndex = 0;
  /**
   * Key bits from mapKeyCode that must be pressed in this order in the main menu to set
   * cheatUnlocked.
   */
  private static final int[] cheatKeys = {2, 8, 512, 128, 262144, 262144, 524288, 524288};

  private static String versionText = "";
  private static int dataIndex = 0;
  /**
   * Read cursor into the blob being parsed by stateLoading and updateScene; it is kept across
   * stages.
   */
  private static int dataOffset = 0;
  public static byte[] tipText;
  public static final int[] colors = {16777215, 16711680, 16776960, 16711935};
  public static int softkeyBank = -1;
  /**
   * Key bits as sampled at the start of this frame; screens test it, and startInputLock clears it.
   */
  public static int inputFlags;
  /**
   * Key bits that went down since the previous frame; the main menu's key sequence check uses it.
   */
  public static int pressedKeys;
  /**
   * Key bits written by keyPressed and cleared by keyReleased.
   */
  public static int inputKeys;
  /**
   * Key bits released before render sampled them; render then clears inputKeys after using them
   * once.
   */
  public static int keyResetRequest;
  /**
   * Frames left during which keyPressed ignores keys; the run loop lowers it once per frame.
   */
  public static int pendingInputLock;
  /**
   * RecordStore name, "CMP" plus the version with dots replaced, so each version keeps its own
   * save.
   */
  public static String cmpTag = "";

  /**
   * Loaded string banks: 0 to 2 for general texts, 3 for loading tips, and 4 + chapter for
   * dialogue.
   */
  private static byte[][][] textBanks = new byte[13][][];

  public static String loadedResourceName;
  public static int resourceCount;
  public static int resourceCursor;
  /**
   * Start offset of each entry in the open resource; the last offset is the end mark.
   */
  public static int[] resourceOffsets;
  /**
   * Entry bytes of a resource loaded with preloadAll; null while streaming, and for empty entries.
   */
  public static byte[][] resourceBlobs;
  public static InputStream resourceStream;
  public static ByteArrayInputStream audioBuf;

  /**
   * Per sound id, a stream over the sound bytes, kept so a Player can be created when the sound is
   * first played.
   */
  public static ByteArrayInputStream[] audioBufs = new ByteArrayInputStream[33];
  /**
   * Index into mimeTypes for each sound id.
   */
  public static int[] soundTypes = new int[33];
  /**
   * Players created lazily in run; releaseSound deallocates them.
   */
  public static Player[] players = new Player[33];
  public static String[] mimeTypes = {"audio/midi", "audio/x-amr", "audio/x-wav"};

  public static boolean soundEnabled = true;
  /**
   * Sound id queued by playSound for the run loop, -1 for none.
   */
  public static int currentSound = -1;

  /**
   * Sets full-screen mode, derives versionText and cmpTag from the MIDlet version property, makes
   * this canvas current and starts the game thread.
   */
  public GameManager() {
    setFullScreenMode(true);
    // versionText first holds the raw version, e.g. "1.2.3". That gives cmpTag "CMP1_2_3", and
    // versionText then becomes "\nVERSION 1.2.3".
    versionText = GloftCANI.instance.getAppProperty("MIDlet-Version");
    cmpTag = ("CMP" + versionText.replace('.', '_'));
    versionText = ("\nVERSION " + versionText);
    Display.getDisplay(GloftCANI.instance).setCurrent(this);
    // The thread runs run(), which owns the whole frame loop.
    new Thread(this).start();
  }

  /**
   * Called when the application resumes; the run loop starts drawing frames again on its next
   * pass.
   */
  public final void resume() {
    isPaused = false;
    // Setting forceRedraw makes the active state redraw its whole screen on the next frame.
    forceRedraw = true;
    Display.getDisplay(GloftCANI.instance).setCurrent(this);
  }

  /**
   * The run loop keeps sleeping but skips every frame while isPaused is set.
   */
  public static void pause() {
    isPaused = true;
  }

  /**
   * Hands GameMenu.selectedValue to the platform for opening, ignoring failures. Setting the
   * current displayable to null then asks the platform to move the application to the background.
   */
  public static void openUrl() {
    if (GameMenu.selectedValue != null) {
      try { GloftCANI.instance.platformRequest(GameMenu.selectedValue); }
      catch (Exception ex) {
      }
    }
    Display.getDisplay(GloftCANI.instance).setCurrent(null);
  }

  public final void hideNotify() {
    // MicroEmulator also sends hideNotify after resume() sets the canvas that is already shown
    // current again; that is no interruption, and pausing on it would freeze the game.
    if (isShown()) {
      return;
    }
    // Pauses frames and silences all players so nothing plays while hidden.
    isPaused = true;
    stopAllSounds();
    // An argument of -1 sets no lock, since keyPressed only blocks above 0, but it clears every
    // held and flagged key so no key stays down after the interruption.
    startInputLock( -1);
  }

  public final void showNotify() {
    // Resumes frames and forces the active screen to redraw fully, with key state cleared.
    isPaused = false;
    forceRedraw = true;
    startInputLock( -1);
  }

  public final void run() {
    // The first frame shows the splash screen.
    setScreen(1, 0, 0);

    // Ends when a screen sets gameState to 0, for example an exit choice or the more-games link.
    while (gameState != 0) {
      // The loop yields and sleeps 15 ms each pass, so a paused game still idles instead of
      // spinning.
      Thread.yield();

      try { Thread.sleep(15L); }
      catch (Exception ex) {
      }
      if (isPaused) {
        continue;
      }

      // The input lock counts frames, not ms, because it is lowered once per drawn frame.
      if (pendingInputLock > 0) {
        --pendingInputLock;
      }

      lastTime = timeMillis;
      timeMillis = System.currentTimeMillis();

      // serviceRepaints waits until paint has finished, so rendering and the sound step below
      // never overlap.
      repaint();
      serviceRepaints();

      // Only the last sound queued in the frame is started. A sound already in STARTED state is
      // left alone, so screens can call playSound every frame to keep music running.
      if (currentSound > -1) {
        int sound = currentSound;

        try {
          if (soundEnabled && sound >= 0 && sound < 33 &&
              (players[sound] == null || players[sound].getState() != Player.STARTED)) {
            // Starting a sound stops every player and frees all but the one needed, so at most one
            // Player stays allocated.
            stopAllSounds();
            for (int n = 0; n < 33; ++n) {
              if (players[n] != null && n != sound) {
                releaseSound(n);
              }
            }
            if (players[sound] == null) {
              // The stream is rewound before the Player is built, so a sound can be created again
              // after releaseSound freed it.
              audioBufs[sound].reset();
              players[sound] = Manager.createPlayer(audioBufs[sound], mimeTypes[soundTypes[sound]]);
              players[sound].realize();
              players[sound].prefetch();
            }
            ( (VolumeControl) players[sound].getControl("VolumeControl")).
                setLevel(50);
            players[sound].start();
          }
        }
        catch (Exception ex) {
        }

        // Clearing the queue here means a failed start is not retried until playSound is called
        // again.
        currentSound = -1;
      }

      Thread.yield();
      // Busy-yields until 1000/12 = 83 ms have passed since the frame began, which gives about 12
      // frames per second including the sleep above.
      do {
        Thread.yield();
      } while (System.currentTimeMillis() - timeMillis < 1000 / 12);
    }
    // Leaving the loop ends the MIDlet.
    GloftCANI.instance.destroyApp(true);
  }

  /**
   * Skips a paint that arrives while the previous one is still running.
   */
  public final void paint(Graphics gfx) {
    if (painting) {
      return;
    }

    painting = true;
    render(gfx);
    painting = false;
  }

  private static void render(Graphics gfx) {
    // keys that went down since the previous frame
    pressedKeys = ~inputFlags & inputKeys;
    // inputFlags keeps every key still held, so a held key shows in every frame; the screens call
    // startInputLock to consume a press.
    inputFlags = inputKeys;
    screen = gfx;

    // gameState values without a case, such as 0, draw nothing.
    switch (gameState) {

      case 1:
        stateSplash();
        break;

      case 2:
        stateSoundQuestion();
        break;

      case 4:
        stateLoading();
        break;

      case 5:
        stateTitle();
        break;

      case 6:
        updateMainMenu();
        break;

      case 7:
        updateSetupMenu();
        break;

      case 8:
        updateScene();
        break;

      case 9:
        loadMap();
        break;

      case 10:
        updateFrame();
        break;

      case 11:
        updateMap();
        break;

      case 12:
        drawMenu();
        break;

      case 13:
        updateAbout();
        break;

      case 15:
        updateMoreGames();
        break;

      case 16:
        updateJobGame();
        break;

      case 17:
        stateLanguage();
        break;

      case 18:
        showEnding();
        break;

      case 19:
        showResultScreen();
        break;

      default:
        break;
    }

    // Lowered after the screen ran, so a value set this frame is first seen one lower on the next
    // frame.
    holdTimer--;
    if (holdTimer < 0) {
      holdTimer = 0;
    }

    // A release queued by keyReleased clears every key after this frame used them, so a press and
    // release shorter than a frame still shows in exactly one frame.
    if (keyResetRequest != 0) {
      inputKeys = 0;
    }

    keyResetRequest = 0;

    screen = null;
  }

  private static final int BLACK_BG = 0;

  /**
   * Fades the splash logo in over 60 frames, holds it one more frame, then frees it and opens the
   * loading screen.
   */
  private static void stateSplash() {
    if (stage == 0) {
      loadResource("/s0", true);
      sprites[0] = new SpriteFont();
      // /s0 entry 0 holds the splash image and is loaded straight into slot 0, outside
      // syncSprites.
      sprites[0].load(resourceBlobs[0], 0, 0);
      closeResource();

      holdTimer = 59;
      stage++;
    }

    if (stage == 1) {
      // Alpha rises with elapsed frames: the first drawn frame has holdTimer 59, giving 1 * 255 /
      // 60 = 4, and holdTimer 0 gives 255.
      SpriteFont.alphaTint = ( (60 - holdTimer) * 255 / 60);
    }

    screen.setColor(BLACK_BG);
    screen.fillRect(0, 0, 240, 320);
    sprites[0].drawGroup(screen, 0, 120, 160, 0, 0, 0);

    if (stage == 1) {
      // The tint is reset right after the draw so no other sprite is faded.
      SpriteFont.alphaTint = 0;
      if (holdTimer == 0) {
        stage = 2;
        holdTimer = 1;
      }
    }
    else if (stage == 2 && holdTimer == 0) {

      // The splash sprite is released before loading starts; holdTimer 30 makes the loading screen
      // keep its text up for 30 frames.
      sprites[0] = null;

      setScreen(4, 0, 0);
      holdTimer = 30;
    }

    forceRedraw = false;
  }

  /**
   * Loads menu, script, scene and sound data over seven frames, drawing a progress bar, and ends
   * on the language screen. The stage 1 text stays while holdTimer from the splash is still
   * running.
   */
  private static void stateLoading() {
    if (stage == 0) {
      // Restores saved fields before anything else, so the language read here decides which text
      // bank is loaded next.
      persist(false, false);
      if (textBanks[0] == null) {
        loadResource("/t" + language, true);
        loadStrings(0, resourceBlobs[0]);
        closeResource();
      }

      loadResource("/d0", true);
      // /d0 entries 0 and 1 are the font character map and the sprite-to-resource map that
      // syncSprites needs.
      fontCharMap = resourceBlobs[0];
      spriteMap = resourceBlobs[1];
      closeResource();

      // Slot 1 is marked before syncSprites runs, and textRenderer is then taken from
      // sprites[1].
      spriteFlags[1] = (byte) 2;
      spritePalettes[1] = (short) 3;
      // Builds the font sprite from its /s resource using spriteMap, which must already be set.
      syncSprites();

      textRenderer = sprites[1];
      textRenderer.charMap = fontCharMap;

      stage++;
    }

    if (stage == 1 || forceRedraw) {
      screen.setColor(BLACK_BG);
      screen.fillRect(0, 0, 240, 320);
      textRenderer.currentPalette = 1;
      textRenderer.drawWrapped(screen, getBytes(0, 199), 0, 120, 160, 180, 240, 3);
      // Stays on stage 1 while holdTimer is positive, so the loading text remains on screen.
      if (holdTimer > 0) {
        return;
      }
    }

    if (stage == 1) {
      GameMenu.variant = language;
      if (!GameMenu.active) {
        GameMenu.begin();
      }

      // /d0 stays open through stages 1 to 3, and loadResource skips a name that is already
      // loaded; stage 3 closes it.
      loadResource("/d0", true);

      int i = 0;

      // GameMenu decides between two menu tables: /d0 entry 2 or entry 3.
      if (GameMenu.active) {
        // Record layout: a count byte, then per entry 4 menuRows bytes (the first is the entry
        // length), then that many actionTable bytes. One length byte and the ringPositions bytes
        // follow. Index 0 is read twice, and i then starts at 1. The count and lengths are read as
        // signed bytes.
        actionTable = new byte[resourceBlobs[2][0]][];
        menuRows = new byte[resourceBlobs[2][i++]][4];

        for (int n = 0; n < actionTable.length; ++n) {
          System.arraycopy(resourceBlobs[2], i, menuRows[n], 0, 4);
          i += 4;
          actionTable[n] = new byte[menuRows[n][0]];
          System.arraycopy(resourceBlobs[2], i, actionTable[n], 0, actionTable[n].length);
          i += actionTable[n].length;
        }

        ringPositions = new byte[resourceBlobs[2][i++]];
        System.arraycopy(resourceBlobs[2], i, ringPositions, 0, ringPositions.length);
      }
      else {
        actionTable = new byte[resourceBlobs[3][0]][];
        menuRows = new byte[resourceBlobs[3][i++]][4];

        for (int n = 0; n < actionTable.length; ++n) {
          System.arraycopy(resourceBlobs[3], i, menuRows[n], 0, 4);
          i += 4;
          actionTable[n] = new byte[menuRows[n][0]];
          System.arraycopy(resourceBlobs[3], i, actionTable[n], 0, actionTable[n].length);
          i += actionTable[n].length;
        }

        ringPositions = new byte[resourceBlobs[3][i++]];
        System.arraycopy(resourceBlobs[3], i, ringPositions, 0, ringPositions.length);
      }

      // Clears enable bit 2 of the first menu row; only the main menu key sequence sets it again.
      menuRows[0][3] &= ~4;

      i = 0;
      // The block count is read unsigned, and each block length as a signed byte, so one block
      // holds at most 127 bytes.
      triggers = new byte[resourceBlobs[7][i++] & 0xFF][];
      for (int n = 0; n < triggers.length; ++n) {
        triggers[n] = new byte[resourceBlobs[7][i++]];
        System.arraycopy(resourceBlobs[7], i, triggers[n], 0, triggers[n].length);
        i += triggers[n].length;
      }

      ++stage;
    }
    else if (stage == 2) {
      dataOffset = 0;
      // The scene count is a signed byte, and each of the three phase lengths per scene is
      // unsigned.
      scenes = new byte[resourceBlobs[8][dataOffset++]][][];
      for (int n = 0; n < scenes.length; ++n) {
        scenes[n] = new byte[3][];
        for (int i = 0; i < 3; ++i) {
          scenes[n][i] = new byte[resourceBlobs[8][dataOffset++] & 0xFF];
          System.arraycopy(resourceBlobs[8], dataOffset, scenes[n][i], 0, scenes[n][i].length);
          dataOffset += scenes[n][i].length;
        }
      }

      ++stage;
    }
    else if (stage == 3) {
      // The remaining tables are kept as references into the loaded blobs, so closing the resource
      // below does not free them.
      tierThresholds = resourceBlobs[4];
      appearance = resourceBlobs[5];
      // appearance is copied into appearanceBackup when loaded, so an unmodified copy is kept
      // alongside it.
      appearanceBackup = new byte[appearance.length];
      System.arraycopy(appearance, 0, appearanceBackup, 0, appearance.length);
      likes = resourceBlobs[6];
      actionMinutes = resourceBlobs[23];
      actionAnims = resourceBlobs[24];

      // Talk tables are paired by index: 0 uses entries 25 and 26, 1 uses 29 and 30, and 2 uses 27
      // and 28.
      talkAnims[0] = resourceBlobs[25];
      talkAnims[1] = resourceBlobs[29];
      talkAnims[2] = resourceBlobs[27];
      talkEffects[0] = resourceBlobs[26];
      talkEffects[1] = resourceBlobs[30];
      talkEffects[2] = resourceBlobs[28];

      partFrameEnds[0] = resourceBlobs[13];
      partFrameEnds[1] = resourceBlobs[14];

      outfits[0] = resourceBlobs[31];
      outfits[1] = resourceBlobs[32];

      levelConfig = resourceBlobs[34];

      Unit.palette = resourceBlobs[33];
      entryPoints = resourceBlobs[35];

      closeResource();

      ++stage;
    }
    else if (stage == 4) {
      // Sounds 0 and 28 come from /n0 now because the title music and the sound-on check play them
      // before any level has loaded its sounds.
      loadResource("/n0", true);
      prepareSound(0, 0);
      prepareSound(28, 0);
      closeResource();

      ++stage;
    }
    else if (stage == 5) {
      // Sprite 2 is the title image and 125 the menu interface; both are built with palette 0
      // only.
      spriteFlags[2] = (byte) 2;
      spritePalettes[2] = (short) 1;
      spriteFlags[125] = (byte) 2;
      spritePalettes[125] = (short) 1;
      syncSprites();

      ++stage;
    }
    else if (stage == 6) {
      // A 240x320 buffer is kept if one already exists; otherwise the old one is released first so
      // the new allocation can reuse its memory.
      if (backBuffer == null || backBuffer.getWidth() != 240 || backBuffer.getHeight() != 320) {
        backBuffer = null;
        backGraphics = null;
        System.gc();
        backBuffer = Image.createImage(240, 320);
      }

      backGraphics = backBuffer.getGraphics();

      marker[0] = -1;
      // The three stats rows must exist before persistAll(false) runs, because the load copies
      // straight into them.
      stats[0] = new byte[12];
      // 47 matches the size of the actor tables (actorTable, secondSlotAnims, dailyRecords).
      stats[1] = new byte[47];
      stats[2] = new byte[14];

      // Full load of the saved record, now that every array it fills is allocated.
      persistAll(false);

      setScreen(17, 0, 0);
    }

    // Stage grows from 0 to 6 over the frames, so the bar reaches 230 px at the last stage.
    drawProgressBar(stage, 6);

    forceRedraw = false;
  }

  /**
   * Chooses the text language from menu 13, or reloads the current one. It loads the text banks
   * and goes to the sound question on the first run, or back to the previous screen later.
   */
  private static void stateLanguage() {
    if (forceRedraw || stage == 0 || stage == 1) {
      screen.setClip(0, 0, 240, 320);
      if (hasBackdrop) {
        // After the first choice, the title image already in backBuffer serves as the background.
        drawRegionCopy(0, 0, 240, 320, 0, 0);
      }
      else {
        screen.setColor(BLACK_BG);
        screen.fillRect(0, 0, 240, 320);
      }
      forceRedraw = false;
    }

    if (stage == 0) {
      // With a language already chosen, skip the list and load in this same frame.
      if (language != -1) {
        holdTimer = 1;
      }
      else {
        setMenu(13, 120, 110);
        ++stage;
      }
    }

    if (stage == 1) {
      // A full redraw mask makes paintMenu and drawTexts repaint everything each frame of the
      // list.
      redrawFlags = 0xFFFFFFFF;
      dirtyCount = 0;

      sprites[125].drawGroup(screen, 0, 120, 160, 0, 0, 0);
      paintMenu(screen, 17, 17, 1, 125, 0, false, 0, 0);

      setTexts(0, 7, 0, 0);
      drawTexts();

      redrawFlags = 0;

      moveMenuCursor(1);

      // 0x14020 is the confirm key mask, also used in stateTitle. A press locks input and arms a
      // 6-frame delay. Loading then runs when holdTimer reaches 1, five frames later.
      if ( (inputFlags & 0x14020) != 0) {
        startInputLock(6);
        holdTimer = 6;
      }
    }

    if (holdTimer == 1) {
      if (stage == 1) {
        // The chosen language comes from byte 1 of the open menu row.
        language = menuRows[menuRow][1];
        // Bank 0 was loaded in the old language, so it is dropped before the new one is read.
        unloadStrings(0);
      }

      // Once the backdrop exists, bank 0 may still hold the current language, and loadStrings
      // skips a bank that is already loaded.
      if (!hasBackdrop) {
        unloadStrings(0);
        unloadStrings(1);
        unloadStrings(2);
      }
      else {
        unloadStrings(1);
        unloadStrings(2);
      }

      // Saves right away so the chosen language survives a restart.
      persistAll(true);

      loadResource("/t" + language, true);
      loadStrings(0, resourceBlobs[0]);
      loadStrings(1, resourceBlobs[1]);
      loadStrings(2, resourceBlobs[2]);
      closeResource();

      redrawFlags = 0xFFFFFFFF;

      // The first pass goes to the sound question and sets hasBackdrop. Later passes return to
      // previousState.
      if (hasBackdrop) {
        refreshSoftkeys();
        setScreen(previousState, 0, 0);
      }
      else {
        hasBackdrop = true;
        setScreen(2, 0, 0);
      }
      // GameMenu is restarted with the new language variant.
      GameMenu.variant = language;
      GameMenu.begin();
    }
  }

  /**
   * Asks whether to enable sound, then opens the title screen. The question box is drawn again on
   * every frame by updateChoice.
   */
  private static void stateSoundQuestion() {
    if (stage == 0 || forceRedraw) {
      screen.setColor(BLACK_BG);
      screen.fillRect(0, 0, 240, 320);

      // Text 189 of bank 0 holds the question.
      startChoice(189, 0);

      ++stage;
    }

    updateChoice();

    // Choice 2 turns music on and choice 1 turns it off. choice is cleared before leaving, so the
    // answer is applied once.
    if (choice == 2) {
      soundEnabled = true;
    }
    else if (choice == 1) {
      soundEnabled = false;
    }

    if (choice != 0) {
      choice = 0;
      setScreen(5, 0, 0);
    }

    forceRedraw = false;
  }

  /**
   * Opens a two-way question box; updateChoice draws it and later sets choice to 1 or 2.
   */
  private static void startChoice(int textId, int bank) {
    choiceTextId = textId;
    choiceBank = bank;
    choosing = 1;
    choice = 0;
  }

  /**
   * While choosing is 1, draws the box and softkeys and maps key code -7 (0x8000) to choice 1 and
   * key code -6 (0x10000) to choice 2. Each answer clears choosing and locks input for one frame.
   */
  private static void updateChoice() {
    if (choosing != 1) {
      return;
    }

    sprites[125].drawGroup(screen, 34, 120, 148, 0, 0, 0);

    textRenderer.currentPalette = 0;
    textRenderer.drawWrapped(screen, getBytes(choiceBank, choiceTextId), 0, 120, 160, 180, 160,
        3);

    // The pause menu (gameState 12) takes its softkey labels from bank 1, while the other screens
    // take them from bank 0.
    if (gameState != 12) {
      setTexts(9, 8, 0, 1);
    }
    else {
      setTexts(210, 209, 1, 1);
    }

    // Sets bits 1 and 2 (value 6) of redrawFlags so drawTexts runs for this frame.
    redrawFlags |= 6;
    drawTexts();

    if ( (inputFlags & 0x8000) != 0) {
      startInputLock(1);
      choice = 1;
      choosing = 0;
    }

    if ( (inputFlags & 0x10000) != 0) {
      startInputLock(1);
      choice = 2;
      choosing = 0;
    }
  }

  /**
   * Shows the title image with a blinking prompt and plays music 0 until a confirm key opens the
   * main menu.
   */
  private static void stateTitle() {
    if (stage == 0) {
      // The title is drawn once into backBuffer, then sprite 2 is flagged 6 so syncSprites frees
      // it; later frames copy from the buffer.
      sprites[2].drawGroup(backGraphics, 0, 120, 160, 0, 0, 0);

      spriteFlags[2] = (byte) 6;
      syncSprites();

      redrawFlags = 0xFFFFFFFF;

      ++stage;
    }

    if (forceRedraw) {
      redrawFlags = 0xFFFFFFFF;
      forceRedraw = false;
    }

    if (redrawFlags == 0xFFFFFFFF) {
      drawRegionCopy(0, 0, 240, 320, 0, 0);
      redrawFlags = 0;
    }

    if (stage > 0) {
      // Restore the bottom strip (y 285 to 320) from the buffer every frame to erase the previous
      // prompt. The full-redraw value is set just for this copy, then the old flags are restored.
      int prevFlags = redrawFlags;
      redrawFlags = 0xFFFFFFFF;
      drawRegionCopy(0, 285, 240, 35, 0, 285);
      redrawFlags = prevFlags;

      // animClock counts 0..8, so the prompt shows for 5 frames of every 9.
      animClock = (animClock + 1) % 9;

      // blinking prompt with a one-pixel outline
      if (animClock < 5) {
        textRenderer.currentPalette = 1;

        for (int x1 = -1; x1 < 2; ++x1) {
          for (int y1 = -1; y1 < 2; ++y1) {
            textRenderer.drawBytes(screen, getBytes(1, 218), 120 + x1, 295 + y1,
                17);
          }
        }

        textRenderer.currentPalette = 0;
        textRenderer.drawBytes(screen, getBytes(1, 218), 120, 295, 17);
      }
    }

    // Queued every frame; the run loop only starts it when it is not playing already.
    playSound(0);

    if ( (inputFlags & 0x14020) != 0) {
      // Opens the main menu at stage 1, which skips its stage 0 reload because the title image is
      // already in backBuffer.
      setScreen(6, 1, 0);
      startInputLock(1);
    }
  }

   /**
    * Character setup. With previousState not 10 it creates a new character over pages 0 (side and
    * style), 1 (preset and parts) and 2 (name); from play (previousState 10) it only changes the
    * outfit on page 1. Stage 0 shows a loading text, stage 1 loads data and stage 2 paints the
    * page background into backBuffer.
    */
   private static void updateSetupMenu() {
	if (forceRedraw) {
		forceRedraw = false;
	}
	if (stage == 0) {
		screen.setColor(BLACK_BG);
		screen.fillRect(0, 0, 240, 320);
		textRenderer.currentPalette = 1;
		String message;
		if (previousState != 10) {
			message = getString(0, 188);
		} else {
			message = getString(1, 219);
		}
		textRenderer.drawString(screen, message, 120, 295, 17);
		// Returns so the loading text appears on screen before the heavy loading of stage 1.
		stage++;
		return;
	}
	if (stage == 1) {
		if (textBanks[0] == null) {
			loadResource(new StringBuffer().append("/t").append(language).toString(), true);
			loadStrings(0, resourceBlobs[0]);
			closeResource();
		}
		loadResource("/d0", true);
		// /d0 entry 17 holds the preview layout. With layoutMask 1, loadActorTiles builds only its
		// first record, the player.
		layoutRecords = resourceBlobs[17];
		if (previousState != 10) {
			initNewGame();
			layoutMask = 1L;
			gender = 0;
			loadActorTiles();
			// Unit ids 0 and 1 share the one preview unit, so code that uses either id finds it.
			actorTable[1] = actorTable[0];
			effects = new Unit(resourceBlobs[18]);
			presets[0] = resourceBlobs[19];
			presets[1] = resourceBlobs[20];
		} else {
			resetState();
			layoutMask = 1L;
			loadActorTiles();
			// The outfit change lists the outfits as its presets, so presetIndex n previews outfit
			// n.
			presets[0] = outfits[0];
			presets[1] = outfits[1];
		}
		cursorActor = new Unit(resourceBlobs[10]);
		partRanges[0] = resourceBlobs[11];
		partRanges[1] = resourceBlobs[12];
		// Frees /d0 after every blob needed from it has been kept by reference.
		closeResource();
		if (previousState != 10) {
			loadResource(new StringBuffer().append("/t").append(language).toString(), true);
			loadStrings(4, resourceBlobs[4]);
			closeResource();
		}
		if (previousState == 10) {
			if (backBuffer == null || backBuffer.getWidth() != 240 || backBuffer.getHeight() != 320) {
				backBuffer = null;
				backGraphics = null;
				System.gc();
				backBuffer = Image.createImage(240, 320);
			}
			backGraphics = backBuffer.getGraphics();
			menuPage = 1;
			syncSprites();
			// savedPreset 0 (own appearance) maps to index 6, the extra entry that stands for the
			// stored appearance.
			if (savedPreset == 0) {
				presetIndex = 6;
			} else {
				presetIndex = savedPreset - 1;
			}
		} else {
			// Leaves sprite 124 unrequested so this sync does not load it; the confirm branch
			// requests it before play starts.
			spriteFlags[124] = 0;
			syncSprites();
			menuPage = 0;
			presetIndex = -1;
		}
		changeMode(0);
		stage++;
	}
	if (stage == 2) {
		// Stage 2 runs again whenever the page changes, because page changes set stage back to 2.
		backGraphics.setColor(BLACK_BG);
		backGraphics.fillRect(0, 280, 240, 40);
		sprites[125].drawGroup(backGraphics, 2, 120, 160, 0, 0, 0);
		textRenderer.currentPalette = 1;
		int titleId = 42;
		if (previousState == 10) {
			titleId = 43;
		}
		textRenderer.drawBytes(backGraphics, getBytes(0, titleId), 3, 24, 20);
		sprites[125].drawGroup(backGraphics, previousState == 10 ? 43 : 3 + menuPage, 120, 160, 0, 0, 0);
		stage++;
	}
	// Each frame starts with a full copy of backBuffer, so everything below is drawn on a clean
	// page.
	redrawFlags = -1;
	drawRegionCopy(0, 0, 240, 320, 0, 0);
	if ((menuPage == 0 || menuPage == 1) && previousState != 10) {
		cursorActor.advanceMainAnim();
		cursorActor.drawRelative(screen, 0, 192, 82);
	}
	if (menuPage == 0) {
		if (redrawFlags == -1 || (redrawFlags & 0x20000) != 0) {
			// The tab highlight moves 73 px to the right for row 1.
			sprites[125].drawGroup(screen, 6, 25 + overlayState * 73, 72, 0, 0, 0);
			textRenderer.currentPalette = 1;
			textRenderer.drawBytes(screen, getBytes(0, 52), 61, 79, 17);
			textRenderer.drawBytes(screen, getBytes(0, 53), 135, 79, 17);
		}
		if (overlayState == 0) {
			drawHorizontalArrows(87, 160, 117);
			if (redrawFlags == -1 || (redrawFlags & 0x40000) != 0) {
				// The two side options sit 25 px apart from x 98, with frame 32 marking the chosen
				// one.
				for (int option = 0; option < 2; option++) {
					if (option == gender) {
						sprites[125].drawGroup(screen, 32, 98 + gender * 25, 106, 0, 0, 0);
					}
					sprites[125].drawGroup(screen, 7 + option, 98 + option * 25, 106, 0, 0, 0);
				}
				textRenderer.currentPalette = 0;
				textRenderer.drawBytes(screen, getBytes(0, 40 + gender), 121, 148, 17);
			}
		} else {
			if (redrawFlags == -1 || (redrawFlags & 0x80000) != 0) {
				// appearance holds 12 bytes per side: six pairs of (sprite id, style byte). In the
				// style byte, the low nibble is the color (0..15) and bits 4..6 are the style
				// (0..4).
				int style = (appearance[gender * 6 * 2 + 1] & 0x70) >> 4;
				for (int swatch = 0; swatch < 5; swatch++) {
					sprites[4].currentPalette = swatch;
					sprites[4].drawGroup(screen, 0, 98 + swatch * 10, 123, 0, 0, 0);
				}
				sprites[125].drawGroup(screen, 16, 98 + style * 10, 123, 0, 0, 0);
				textRenderer.currentPalette = 0;
				textRenderer.drawBytes(screen, getBytes(0, 55 + style), 121, 148, 17);
			}
			drawHorizontalArrows(93, 149, 119);
		}
	} else if (menuPage == 1) {
		if (redrawFlags == -1 || (redrawFlags & 0x20000) != 0) {
			sprites[125].drawGroup(screen, 33, 25 + overlayState * 23, 73, 0, 0, 0);
			sprites[125].drawGroup(screen, 9 + overlayState, 25 + overlayState * 23, 73, 0, 0, 0);
		}
		if (overlayState == 0) {
			// A new game indexes preset names by side: gender 1 with presetIndex 2 gives 60 + 5 +
			// 2 = 67. The outfit change uses 44 for the stored appearance, 45 + gender for index 0
			// and 46 + presetIndex otherwise.
			int textId;
			if (previousState != 10) {
				textId = 60 + 5 * gender + presetIndex;
			} else if (presetIndex == 6) {
				textId = 44;
			} else if (presetIndex == 0) {
				textId = 45 + gender;
			} else {
				textId = 46 + presetIndex;
			}
			textRenderer.currentPalette = 0;
			textRenderer.drawBytes(screen, getBytes(0, textId), 36, 122, 20);
		} else {
			if (redrawFlags == -1 || (redrawFlags & 0x40000) != 0) {
				// Row r (1..5) edits appearance pair r, so the byte offset is gender * 12 + 2r.
				int spriteId = appearance[gender * 6 * 2 + (overlayState << 1)] & 0xff;
				int textBase = gender == 0 ? 70 : 135;
				// Name texts are indexed from the first sprite id in partRanges[side][1].
				int textId = textBase + spriteId - (partRanges[gender][1] & 0xff);
				textRenderer.currentPalette = 0;
				textRenderer.drawBytes(screen, getBytes(0, textId), 36, 122, 20);
			}
			if (redrawFlags == -1 || (redrawFlags & 0x80000) != 0) {
				// The 16 colour swatches sit 9 px apart from x 49, and frame 16 marks the stored
				// colour.
				for (int color = 0; color < 16; color++) {
					sprites[3].currentPalette = color;
					sprites[3].drawGroup(screen, 0, 49 + color * 9, 109, 0, 0, 0);
				}
				int selectedColor = appearance[gender * 6 * 2 + (overlayState << 1) + 1] & 0xf;
				sprites[125].drawGroup(screen, 16, 49 + selectedColor * 9, 109, 0, 0, 0);
			}
			drawHorizontalArrows(44, 195, 105);
		}
		if (overlayState != 5) {
			// The vertical arrows are hidden on the last row, 5.
			paintVerticalArrows(103, 113, 139);
		}
	} else if (menuPage == 2) {
		if (redrawFlags == -1 || (redrawFlags & 0x20000) != 0) {
			textRenderer.drawBytes(screen, getBytes(0, 54), 61, 79, 17);
		}
		if (redrawFlags == -1 || (redrawFlags & 0x100000) != 0) {
			// Before typing starts, the whole default name is shown selected on a coloured bar
			// cursorPos * 9 px wide.
			if (overlayState == 0) {
				screen.setColor(153);
				screen.fillRect(50, 137, cursorPos * 9, 11);
				textRenderer.currentPalette = 1;
			} else {
				textRenderer.currentPalette = 0;
			}
			for (int pos = 0; pos <= cursorPos; pos++) {
				if (pos < nameBuffer.length) {
					// Each byte is drawn alone in its own 9-px cell, so the name lines up with the
					// cursor.
					SpriteFont.setRange(pos, pos + 1);
					textRenderer.drawBytes(screen, nameBuffer, 55 + pos * 9, 138, 17);
				}
			}
			// The underscore cursor blinks twice per second and is hidden in the confirm state 2.
			if (timeMillis % 1000L < 500L && overlayState != 2) {
				textRenderer.currentPalette = 0;
				textRenderer.drawString(screen, "_", 55 + cursorPos * 9, 142, 17);
			}
		}
	}
	if (redrawFlags == -1 || (redrawFlags & 0x10000) != 0) {
		// The hint follows the page (183 to 185); the name confirm state uses the next text, and
		// the outfit change always uses 187.
		int hintId = 183 + menuPage;
		if (menuPage == 2 && overlayState == 2) {
			hintId++;
		}
		if (previousState == 10) {
			hintId = 187;
		}
		textRenderer.currentPalette = 0;
		textRenderer.drawWrapped(screen, getBytes(0, hintId), 0, 83, 238, 132, 68, 6);
	}
	drawTexts();
	Unit.player.advanceAnim(0);
	if (Unit.player.isMainAnimFinished()) {
		// When one idle animation ends, a new one from 27 to 30 is picked at random.
		Unit.player.setMainAnim(27 + abs(randomGenerator.nextInt() % 4));
	}
	try {
		Unit.player.drawRelative(screen, 0, 34, 271);
	} catch (Exception ex) {
		System.out.println(new StringBuffer().append("ERROR: ").append(ex).toString());
	}
	redrawFlags = 1;
	int leftLabel;
	int rightLabel;
	// Labels for the name entry, the new-game pages and the outfit change, passed as right id then
	// left id.
	if (menuPage == 2 && overlayState != 2) {
		leftLabel = 3;
		rightLabel = 1;
	} else if (previousState != 10) {
		leftLabel = 6;
		rightLabel = 4;
	} else {
		leftLabel = 7;
		rightLabel = 0;
	}
	setTexts(rightLabel, leftLabel, 0, 1);
	// delta is ±2 for a vertical key on page 1 (a new preset or part sprite) and ±1 for a
	// horizontal key (style, side or colour). The code below tests delta / 2 to tell them apart.
	int delta = 0;
	if (menuPage == 1) {
		if ((inputFlags & 0x404) != 0) {
			delta = -2;
		}
		if ((inputFlags & 0x900) != 0) {
			delta = 2;
		}
	}
	if (menuPage == 0 || menuPage == 1) {
		if ((inputFlags & 0x1010) != 0) {
			delta = -1;
		}
		if ((inputFlags & 0x2040) != 0) {
			delta = 1;
		}
	}
	// Key code -6 accepts: the outfit change returns to the scene loader, a name still being typed
	// moves to its confirm state, and any other case finishes the setup.
	if ((inputFlags & 0x10000) != 0) {
		playSound(1);
		if (previousState == 10) {
			setScreen(8, 0, 0);
		} else if (menuPage == 2 && overlayState != 2) {
			changeMode(2);
		} else {
			// A typed name is kept when on page 2 and its first byte is a real letter. cursorPos
			// gains one when the current cell holds a letter, so "ANNA" with the cursor on the
			// last A keeps 4 bytes.
			if (nameBuffer != null && nameBuffer.length != 0 && nameBuffer[0] != 0 && nameBuffer[0] != 33 && menuPage != 0 && menuPage != 1) {
				if (cursorPos < nameBuffer.length && nameBuffer[cursorPos] != 0) {
					cursorPos++;
				}
				byte[] trimmed = new byte[cursorPos];
				System.arraycopy(nameBuffer, 0, trimmed, 0, cursorPos);
				nameBuffer = trimmed;
			} else {
				// Any other case uses the default name text for the chosen side.
				nameBuffer = getBytes(0, 38 + gender);
			}
			// Closes /d0, which stage 1 kept open for the blobs used on these pages.
			closeResource();
			// Requests the in-game interface sprite 124 and releases the setup-only data before
			// play.
			spriteFlags[124] = 2;
			syncSprites();
			cursorActor = null;
			presets[0] = null;
			presets[1] = null;
			partRanges[0] = null;
			partRanges[1] = null;
			// -1 in both bytes means no goal is set yet.
			goalDialog[0] = -1;
			goalDialog[1] = -1;
			changeMode(0);
			freeMenuData();
			// Gives the chosen side's partner stat its start value before the first save.
			initGame();
			persistAll(true);
			// The new game starts inside scene 1, which runSceneScript plays on the play screen.
			enterScene(1);
			setScreen(10, 0, 0);
			beginPlay();
		}
	}
	// Key code -7 goes back: to the main menu from page 0 row 0 (restoring the side saved there),
	// into typing from a shown name, deletes a letter while typing, or moves up a row.
	if ((inputFlags & 0x8000) != 0) {
		playSound(1);
		if (previousState != 10) {
			if (menuPage == 0 && overlayState == 0) {
				setScreen(6, 0, 0);
				gender = savedGender;
			} else if (menuPage == 2 && overlayState == 0) {
				cursorPos = 0;
				nameBuffer[cursorPos] = 0;
				changeMode(1);
			} else if (menuPage == 2 && overlayState == 1) {
				if (cursorPos > 0) {
					// A letter still waiting for its advance timer is cleared in place; otherwise
					// the cursor first steps back onto the last letter. At cell 11 with a letter
					// present the cell is cleared without moving.
					if (holdTimer == 0 && (cursorPos != 11 || nameBuffer[cursorPos] == 0)) {
						cursorPos--;
					} else {
						holdTimer = 0;
					}
					nameBuffer[cursorPos] = 0;
				}
			} else {
				if (menuPage != 0 && menuPage != 1) {
					// From the name confirm state, this leaves page 2 through the row -1 case
					// below.
					changeMode(-1);
				} else {
					changeMode(overlayState - 1);
				}
				// Moving above row 0 returns to the previous page's last row, 2 + 4 * page - 1;
				// from page 1 this is page 0 row 1.
				if (overlayState == -1) {
					menuPage--;
					changeMode(2 + 4 * menuPage - 1);
					stage = 2;
				}
			}
		}
	}
	// holdTimer is set to 25 after each letter key. At 1 the cursor advances, leaving the
	// letter in place. The cap of 11 keeps it inside the 12-byte buffer.
	if (holdTimer == 1 && cursorPos < 11) {
		cursorPos++;
		nameBuffer[cursorPos] = 0;
	}
	// Keys NUM2..NUM9 (bits 0x3fc) type letters on page 2; the first key on a shown default name
	// clears it and starts typing.
	if (menuPage == 2 && (inputFlags & 0x3fc) != 0 && overlayState != 2) {
		if (overlayState == 0) {
			cursorPos = 0;
			nameBuffer[cursorPos] = 0;
			changeMode(1);
		}
		// Multi-tap entry: keys 2..9 hold three letters each, keys 7 and 9 hold four.
		byte letter = 65;
		int letterCount = 0;
		// Finds the pressed key and its letter group. NUM7 (index 5) starts at 65 + 3 * 5 = 80 and
		// holds 80..83.
		for (int key = 0; key < 8; key++) {
			letterCount = 3;
			if (key == 5 || key == 7) {
				letterCount = 4;
			}
			if ((inputFlags & 4 << key) != 0) {
				break;
			}
			letter += letterCount;
		}
		// An empty cell takes the group's first letter. Pressing the same key again cycles within
		// the group, and another key moves to the next cell, which does nothing at the last cell.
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
		// Restarts the 25-frame timer after which the cursor moves on.
		holdTimer = 25;
		playSound(1);
	} else if ((inputFlags & 0x4020) != 0 && previousState != 10) {
		playSound(1);
		if (menuPage == 0 || menuPage == 1) {
			changeMode(overlayState + 1);
			// Passing the last row (2 on page 0, 6 on page 1) opens the next page. Page 2 copies
			// the default name into a fresh 12-byte buffer with the cursor just after it.
			if (overlayState == 2 + 4 * menuPage) {
				menuPage++;
				if (menuPage == 2) {
					byte[] defaultName = getBytes(0, 38 + gender);
					cursorPos = defaultName.length;
					nameBuffer = new byte[12];
					System.arraycopy(defaultName, 0, nameBuffer, 0, defaultName.length);
				}
				// Entering page 1 with no preset picks one right away. delta -2 runs below in this
				// same frame with presetIndex 0, giving (0 - 1 + n) % n = n - 1, the last preset.
				if (menuPage == 1 && presetIndex == -1) {
					presetIndex = 0;
					delta = -2;
				}
				changeMode(0);
				stage = 2;
			}
		}
	} else if ((inputFlags & 0x4020) != 0 && previousState == 10) {
		playSound(1);
		setScreen(8, 0, 0);
	}
	if (delta != 0) {
		playSound(1);
		if (menuPage == 0) {
			if (overlayState == 0) {
				// Flips between 0 and 1: (1 + 1) & 1 = 0.
				gender = gender + 1 & 1;
				Unit.player.gender = gender;
				// All old part sprites are flagged and refreshed before the new ids are flagged,
				// so the two sets never mix in one refresh. The body (part 0) stays built, as
				// resetState keeps it: its pixels are dropped once built, so it could not be rebuilt.
				for (int part = 1; part < 8; part++) {
					spriteFlags[Unit.player.spriteIds[part]] = 7;
				}
				syncSprites();
				for (int part = 0; part < 8; part++) {
					int spriteId = gender == 0 ? 6 : 74;
					if (part == 0) {
						spriteFlags[spriteId] = 2;
						spritePalettes[spriteId] = 1;
					} else {
						int slot = part;
						if (part == 7) {
							slot = 1;
							spriteId = Unit.player.spriteIds[part];
						} else {
							spriteId = appearance[gender * 6 * 2 + (slot - 1 << 1)] & 0xff;
						}
						byte style = appearance[gender * 6 * 2 + (slot - 1 << 1) + 1];
						Unit.player.paramBytes[part] = (byte) paletteFor(spriteId, style);
					}
					Unit.player.spriteIds[part] = (short) spriteId;
				}
				// Changing side drops the preset choice; page 1 then picks one when it is entered.
				presetIndex = -1;
			} else if (overlayState == 1) {
				// Style changes rebuild every part: all images are dropped first, then each part's
				// style bits move by delta with wraparound over 0..5 values 0..4 (4 + 1 gives 0),
				// and each part gets a new palette.
				for (int part = 0; part < 7; part++) {
					spriteFlags[Unit.player.spriteIds[part + 1]] = 7;
				}
				syncSprites();
				for (int part = 0; part < 7; part++) {
					spriteFlags[Unit.player.spriteIds[part + 1]] = 2;
					if (part != 6) {
						int style = (((appearance[gender * 6 * 2 + (part << 1) + 1] & 0x70) >> 4) + delta + 5) % 5;
						appearance[gender * 6 * 2 + (part << 1) + 1] &= ~0x70;
						appearance[gender * 6 * 2 + (part << 1) + 1] |= style << 4;
					} else {
						appearance[gender * 6 * 2 + (part << 1) + 1] = appearance[gender * 6 * 2 + 1];
					}
					byte style = appearance[gender * 6 * 2 + (part << 1) + 1];
					Unit.player.paramBytes[part] = (byte) paletteFor(Unit.player.spriteIds[part + 1], style);
				}
			}
		} else if (menuPage == 1) {
			if (overlayState == 0 && delta / 2 != 0) {
				// presets[side] holds 10 bytes per preset: five (sprite id, color) pairs.
				int presetCount = presets[0].length / 10;
				// In a continued game the range gains one extra index. Index 6 then stands for the
				// team already stored in appearance, and savedPreset 0 maps to it.
				if (previousState == 10) {
					// Wraps over the unlocked indexes only, so at least one unlocked bit below
					// presetCount is needed for the loop to end.
					presetCount++;
					if (gender != 0) {
						unlockedPresets &= ~0x20;
					}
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
				// Images of parts 2..6 are dropped before the new sprite ids are requested, so the
				// old and new parts never share one sync.
				for (int part = 2; part < 7; part++) {
					spriteFlags[Unit.player.spriteIds[part]] = 7;
				}
				for (int slot = 0; slot < 5; slot++) {
					int spriteId;
					int color;
					if (previousState == 10 && presetIndex == 6) {
						int offset = gender * 6 * 2 + (slot + 1) * 2;
						spriteId = appearance[offset] & 0xff;
						color = appearance[offset + 1] & 0xf;
					} else {
						int offset = presetIndex * 5 * 2 + slot * 2;
						spriteId = presets[gender][offset] & 0xff;
						color = presets[gender][offset + 1] & 0xf;
					}
					spriteFlags[spriteId] = 2;
					Unit.player.spriteIds[slot + 2] = (short) spriteId;
					int style;
					// A new game writes the preset into appearance. A continued game only previews
					// it, combining appearance's style bits with the preset color.
					if (previousState != 10) {
						appearance[gender * 6 * 2 + (slot + 1 << 1) + 1] &= ~0xf;
						appearance[gender * 6 * 2 + (slot + 1 << 1) + 1] |= color;
						appearance[gender * 6 * 2 + (slot + 1 << 1)] = (byte) spriteId;
						style = appearance[gender * 6 * 2 + (slot + 1 << 1) + 1];
					} else {
						style = appearance[gender * 6 * 2 + (slot + 1 << 1) + 1] & ~0xf | color;
					}
					Unit.player.paramBytes[slot + 2] = (byte) paletteFor(spriteId, style);
				}
			} else if (overlayState > 0) {
				int offset = gender * 6 * 2 + (overlayState << 1);
				if (delta / 2 != 0) {
					spriteFlags[Unit.player.spriteIds[overlayState + 1]] = 7;
					int spriteId = appearance[offset] & 0xff;
					byte style = appearance[offset + 1];
					int first = partRanges[gender][overlayState] & 0xff;
					int last = partRanges[gender][overlayState + 1] & 0xff;
					int textBase;
					// Skip entries that have no name text.
					do {
						textBase = gender == 0 ? 70 : 135;
						// Steps the sprite id inside [first, last) with wraparound. With first 10,
						// last 14 and id 13, delta +2 gives 10 + (13 + 1 - 10 + 4) % 4 = 10.
						spriteId = first + (spriteId + delta / 2 - first + last - first) % (last - first);
					} while (getBytes(0, textBase + spriteId - (partRanges[gender][1] & 0xff)).length < 1);
					appearance[offset] = (byte) spriteId;
					Unit.player.spriteIds[overlayState + 1] = (short) spriteId;
					Unit.player.paramBytes[overlayState + 1] = (byte) paletteFor(spriteId, style);
				} else {
					int spriteId = appearance[offset] & 0xff;
					// Colour wraps over 0..15, so 15 + 1 gives 0.
					int color = ((appearance[offset + 1] & 0xf) + delta + 16) % 16;
					appearance[offset + 1] &= ~0xf;
					appearance[offset + 1] |= color;
					Unit.player.paramBytes[overlayState + 1] = (byte) paletteFor(spriteId, appearance[gender * 6 * 2 + (overlayState << 1) + 1]);
				}
			}
		}
		// Loads newly requested sprites and builds the palettes that paletteFor queued.
		syncSprites();
	}
   }

   /**
    * Red one-pixel bar at y 312; cur 3 of total 6 draws 3 * 230 / 6 = 115 px.
    */
   private static void drawProgressBar(int cur, int total) {
	screen.setColor(16711680);
	screen.fillRect(5, 312, cur * 230 / total, 1);
   }

  /**
   * Loads the place in currentLevel over 15 frames: tip splash, sounds, level scripts and tables,
   * actors, texts and interface sprites, then the view. It waits for a confirm key before entering
   * play.
   */
  private static void updateScene() {
    // Whole hours of the game clock: 1260 minutes gives 21.
    int timeOfDay = counters[1] / 60 % 24;
    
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
      // At stage 0 outside a scene, progress is saved unless the main menu selections are on
      // actions 13 and 18.
      if (currentScene == 0 && (actionTable[0][menuRows[0][1]] != 13 || actionTable[10][menuRows[10][1]] != 18))
			{persistAll(true);}
      // Bank 0 holds menu texts not needed in play; resetState frees the previous place's sprites
      // and lists.
      unloadStrings(0);
			resetState();
    }
    if (stage == 0 || (forceRedraw))
    {
      screen.setColor(BLACK_BG);
      screen.fillRect(0,0,240,320);
      stopAllSounds();
      if (stage == 0) ++stage;
    }
    
    if (stage == 1)
    {
      spriteFlags[135] = 2;
      spritePalettes[135] = 1;
      syncSprites();
      loadResource("/t" + language ,true);
      loadStrings(3,resourceBlobs[3]);
      closeResource();
      // Picks one of 50 tips at random. tipText keeps its own reference, so unloading bank 3 right
      // after does not remove it.
      tipText = getBytes(3,0 + abs(randomGenerator.nextInt() % 50));
      unloadStrings(3);
    }
    
    // A forced redraw repaints the splash from the already loaded tipText without choosing a new
    // text.
    if (stage == 1 || (forceRedraw))
    {
      int drawStep = 0;
      // drawStep records which draw step threw, so the log shows where the splash failed.
      try {
        sprites[135].drawGroup(screen,0,120,0,0,0,0);
        drawStep = 1;
        textRenderer.currentPalette = 1;
        drawStep = 2;
        textRenderer.drawWrapped(screen,tipText,0,120,80 * 2,115 * 2,80 * 2,17);
        drawStep = 3;
        textRenderer.drawBytes(screen,getBytes(1,219),120,295,17);
        drawStep = 4;
      }
      catch (Exception e) { System.out.println(e + " " + drawStep);  }
      forceRedraw = false;
      if (stage == 1) ++stage;
    }
    // An empty stage, so the tip splash is shown for one frame before loading starts.
    if (stage == 2)
    {
			++stage;
    }
    else if (stage == 3)
    {
      // /n0 stays open over stages 3 to 5 and is closed at the end of stage 5.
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
      // Sound 5 uses mime type index 2 (audio/x-wav); the others use index 0 (audio/midi).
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
			// /r0 holds two entries per level: currentLevel * 2 is handed to a new Unit whose
			// reference is not stored here, and the next entry holds the data parsed below.
			dataIndex = currentLevel << 1;
			new Unit(resourceBlobs[dataIndex++]);
			
			// A buffer of the wrong size for the view area is released here; stage 13 creates a
			// new one.
			if (backBuffer == null || backBuffer.getWidth() != viewRects[2][2] - viewRects[2][0] || backBuffer.getHeight() != viewRects[2][3] - viewRects[2][1])
      {
        backBuffer = null;
        backGraphics = null;
        System.gc();
      }
			dataOffset = 0;
			// Both tables are sized from the same count byte, but only the second read advances
			// dataOffset. Entry i of placeScripts[0] is script i's condition record and entry i of
			// placeScripts[1] is its command record, and each is prefixed by a signed length byte of
			// 0 to 127.
			placeScripts[0] = new byte[(resourceBlobs[dataIndex][dataOffset] & 0xFF)][];
      placeScripts[1] = new byte[(resourceBlobs[dataIndex][dataOffset++] & 0xFF)][];
			for (int i = 0; i < placeScripts[0].length; i ++)
			{
				for (int p = 0; p < 2; p ++)
				{
					placeScripts[p][i] = new byte[resourceBlobs[dataIndex][dataOffset++]];
					System.arraycopy(resourceBlobs[dataIndex],dataOffset,placeScripts[p][i],0,placeScripts[p][i].length);
					dataOffset += placeScripts[p][i].length;
				}
			}
			++stage;
		}
		else if (stage == 7)
		{
			// Outside a scene with no stored layout, the place scripts build layoutRecords through
			// their type 1 commands.
			if ((currentScene == 0) && layoutSlots[currentLevel] == -1)
			{
				hasStoredLayout = false;
				activeScriptMask = 0;
				activateScripts(1);
			}
			else
			{
				hasStoredLayout = true;
			}
			// This skips every 8-byte mask; only the entry picked by layoutSlots is read. When
			// layoutSlots is -1 and there is no scene, the scripts supply layoutRecords instead.
			byte maskCount = resourceBlobs[dataIndex][dataOffset++];
			if ((currentScene != 0) || layoutSlots[currentLevel] != -1)
			{
				// Eight bytes per stored mask, indexed by the level's layoutSlots byte.
				layoutMask = readLong(resourceBlobs[dataIndex],dataOffset + layoutSlots[currentLevel] * 8);
			}
			dataOffset += 8 * maskCount;
			// Stored layout records are copied only when a stored layout applies, but they are
			// always skipped so the next table is read at the right offset.
			int tileLen = resourceBlobs[dataIndex][dataOffset++] & 0xFF;
			if ((currentScene != 0) || layoutSlots[currentLevel] != -1)
			{
				layoutRecords = new byte[tileLen * 5];
				System.arraycopy(resourceBlobs[dataIndex],dataOffset,layoutRecords,0,layoutRecords.length);
			}
			dataOffset += tileLen*5;
			// Obstacle count and lengths are signed bytes.
			obstacles = new byte[(resourceBlobs[dataIndex][dataOffset++])][];
			for (int i = 0; i < obstacles.length; i ++)
			{
				obstacles[i] = new byte[resourceBlobs[dataIndex][dataOffset++]];
				System.arraycopy(resourceBlobs[dataIndex],dataOffset,obstacles[i],0,obstacles[i].length);
				dataOffset += obstacles[i].length;
			}
			++stage;
		}
    else if (stage == 8)
    {
      // Hotspot areas and hotspotData come in the same order, so entry i of both describes hotspot
      // i.
      hotspotAreas = new byte[resourceBlobs[dataIndex][dataOffset++]][];

      for (int i = 0; i < hotspotAreas.length; i ++)
      {
        hotspotAreas[i] = new byte[resourceBlobs[dataIndex][dataOffset++]];
        System.arraycopy(resourceBlobs[dataIndex],dataOffset,hotspotAreas[i],0,hotspotAreas[i].length);
        dataOffset += hotspotAreas[i].length;
      }
      
      // hotspotData has no count byte of its own; it always matches hotspotAreas.
      hotspotData = new byte[hotspotAreas.length][];
      for (int i = 0; i < hotspotData.length; i ++)
      {
        hotspotData[i] = new byte[resourceBlobs[dataIndex][dataOffset++]];
        System.arraycopy(resourceBlobs[dataIndex],dataOffset,hotspotData[i],0,hotspotData[i].length);
        dataOffset += hotspotData[i].length;
      }
      ++stage;
    }
    else if (stage == 9)
    {
      // Actions referenced from hotspotData rows; drawItemList reads their flags, price and
      // minutes.
      placeActions = new byte[resourceBlobs[dataIndex][dataOffset++]][];
      for (int i = 0; i < placeActions.length; i ++)
      {
        placeActions[i] = new byte[resourceBlobs[dataIndex][dataOffset++]];
        System.arraycopy(resourceBlobs[dataIndex],dataOffset,placeActions[i],0,placeActions[i].length);
        dataOffset += placeActions[i].length;
      }
      // Closes /r0 once all the level tables are held as copies.
      closeResource();
      ++stage;
    }
		else if (stage == 10)
		{
        loadResource("/d0",true);
				// Builds an actor for every layout record, using /d0 entry 9 as the template.
				loadActorTiles();
        effects = new Unit(resourceBlobs[18]);
        closeResource();
			++stage;
		}
		else if (stage == 11)
		{
			loadResource("/t" + language,true);
			// This unloads string sets 4 through 4+chapter before reloading the current one.
			for (int i = 0; i <= chapter;++i) unloadStrings(4 + i);
			loadStrings(4 + chapter,resourceBlobs[4 + chapter]);
			closeResource();
			++stage;
		}
		else if (stage == 12)
		{
			// Interface sprites 125 and the item icons 126..134 that drawItemPanel shows.
			spriteFlags[125] = 2;
      spritePalettes[125] = 1;
      for (int i = 0; i < 9; i ++)
      {
				spriteFlags[126 + i] = 2;
				spritePalettes[126 + i] = 1;
      }
			// appearance holds 12 bytes per unit. For gender 1, this reads byte 15.
			paletteFor(gender == 0 ? 26 : 87,appearance[gender * 6 * 2 + 2 + 1] & 0xFF);
      syncSprites();
			++stage;
		}
    else if (stage == 13)
    {
      // Only a null buffer is recreated, because a wrongly sized one was already released in stage
      // 6.
      if (backBuffer == null)
      {
        backBuffer = null;
        backGraphics = null;
        System.gc();
        backBuffer = Image.createImage(viewRects[2][2] - viewRects[2][0],viewRects[2][3] - viewRects[2][1]);
      }
      backGraphics = backBuffer.getGraphics();
      redrawBackBuffer = true;

      // The ease target starts equal to the view, so easeView does not move the view on the first
      // frame.
      for (int i = 0; i < viewRects[1].length; i ++)
      {
        viewRects[3][i] = viewRects[1][i];
      }
      // Reaching the place marked on the map clears the travel marker.
      if (targetPlace == (currentLevel)) targetPlace = 0;
      changeMode(0);
	  // With script-built layouts, type 2 scripts now place or hide actors for the current time.
	  if ((currentScene == 0) && layoutSlots[currentLevel] == -1) activateScripts(2);
      // The player's walk target is its own position, so it stands still on arrival.
      Unit.player.selectTarget(Unit.player.xs[0],Unit.player.ys[0]);
			++stage;
    }
    else if (stage == 14)
    {
      textRenderer.currentPalette = 1;
      screen.setColor(BLACK_BG);
      screen.fillRect(0,290,240,15);
      if (timeMillis % 1000L < 500L)
      {
        textRenderer.drawBytes(screen,getBytes(1,218),120,295,17);
      }
      // The music for the place is queued now. setState(13) must come after setScreen, because
      // setScreen resets holdTimer, and state 13 needs its value of 4.
      if ((inputFlags & 0x14020) != 0)
      {
        setScreen(10,0,0);
        if (currentLevel == 3) playSound(16);
        else if (currentLevel == 18) playSound(14);
        else if (currentLevel == 4) playSound(18);
        else if (currentLevel == 15) playSound(15);
        else if (currentLevel == 6) playSound(13);
        else if (currentLevel == 8) playSound(17);
        startInputLock(3);
        setState(13);
        setTexts(200,200,1,0);
        // The tip splash sprite is freed once play begins.
        spriteFlags[135] = 6;
        syncSprites();
      }
    }
		if (forceRedraw) forceRedraw = false;
    // Stage runs 0..14, so the bar fills as loading completes.
    drawProgressBar(stage,14);
  }

	/**
	 * Runs every place script that is not yet active and whose conditions hold, with the run type
	 * passed on to runScript. Condition code 1 is an hour window, code 2 a storyProgress range
	 * that ends the record, and code 3 the script's category.
	 */
	private static void activateScripts(int type)
	{
		byte conditionCode;
		int conditionValue;
		boolean shouldActivate;
		int lastCategory;
		int realHour;
		int endTime;
		// highest category seen so far; only scripts of that category are run
		int category = 0;
		for (int i = 0; i < placeScripts[0].length; i ++)
		{
			if ((activeScriptMask & (0x01 << i)) == 0)
			{
				int dataOffset = 0;
				shouldActivate = true;
				lastCategory = 0;
				while (dataOffset < placeScripts[0][i].length)
				{
					conditionCode = placeScripts[0][i][dataOffset++];
					conditionValue = placeScripts[0][i][dataOffset++] & 0xFF;
					if (conditionCode == 1)
					{
						// A window that wraps past midnight is unwrapped: start 22 and end 6
						// become 22..30, and hour 3 becomes 27, which is inside.
						endTime = (placeScripts[0][i][dataOffset++] & 0xff);
						realHour = counters[1] / 60 % 24;
						if (endTime < conditionValue)
                        {
                            endTime += 24;
                        }
                        if (realHour < conditionValue)
                        {
                            realHour += 24;
                        }
						if (conditionValue <= realHour && endTime > realHour)
                        {
                            continue;
                        }
                        shouldActivate = false;
                        break;
					}
					else if (conditionCode == 2)
					{
						// Reads the upper bound without advancing and stops parsing, so nothing
						// after a code 2 condition is read.
						endTime = (placeScripts[0][i][dataOffset] & 0xff);
						if (conditionValue > storyProgress || endTime < storyProgress)
                        {
                            shouldActivate = false;
                        }
                        break;
					}
					else if (conditionCode == 3)
                    {
                        lastCategory = conditionValue;
                        if (conditionValue > category) category = conditionValue;
                    }
				}
				if (shouldActivate && lastCategory == category)
				{
					// The bit is set before running so runScript can clear it again to let the
					// script run later.
					activeScriptMask |= (0x01 << i);
					runScript(i, type);
				}
			}
		}
	}
	
	/**
	 * Executes one command record. Type 1 (loading a script-built layout) accepts only commands 4
	 * and 6, type 2 sets initial actor state when a place is shown, and type 3 runs on each game
	 * second in play.
	 */
	private static void runScript(int scriptId, int type)
	{
		byte command;
		byte targetId, rangeLow, rangeHigh;
		int unique;
		int unitId = 0;
		int index = 0;
		while (index < placeScripts[1][scriptId].length)
		{
			command = placeScripts[1][scriptId][index++];
			
			if (type == 1)
			{
				// Any other command aborts the type 1 run and clears the script's bit, so it can
				// still run later as type 2 or 3.
				if (command != 4 && command != 6)
				{
					activeScriptMask &= ~(0x01 << scriptId);
					return;
				}
					switch(command)
					{
						case 4:
							final int spriteCount = placeScripts[1][scriptId][index++];
							// Record order in the script is id, x, y, then the values for bytes 2
							// and 1; they are stored in the layout record layout that
							// loadActorTiles reads.
							layoutRecords = new byte[spriteCount*5];
							layoutMask = 0;
							for (int i = 0; i < spriteCount; i ++)
							{
								layoutMask |= 0x01L << i;
								unitId = resolveUnitId(placeScripts[1][scriptId][index++]);
								layoutRecords[i*5] = (byte)(unitId);
								layoutRecords[i*5 + 3] = (placeScripts[1][scriptId][index++]);
								layoutRecords[i*5 + 4] = (placeScripts[1][scriptId][index++]);
								layoutRecords[i*5 + 2] = (placeScripts[1][scriptId][index++]);
								layoutRecords[i*5 + 1] = (placeScripts[1][scriptId][index++]);
							}
							break;
						case 6:
							targetId = placeScripts[1][scriptId][index++];
							rangeLow = placeScripts[1][scriptId][index++];
							rangeHigh = placeScripts[1][scriptId][index++];
							
							// Draws from [low, high) up to 47 times until the pick differs from
							// every earlier pick; after 47 failed tries the last draw stays.
							for (int i = 0; i < 47; i ++)
							{
								unique = 1;
								// create distribution table might be biased though...
								pickedIds[targetId] = (byte)(rangeLow + (abs(randomGenerator.nextInt() % (rangeHigh - rangeLow))));
								for (int f = 0; f < targetId; f ++)
								{
									if (pickedIds[targetId] == pickedIds[f]) unique = 0;
								}
								
								if (unique == 1) break;
							}
							break;
					}
			}
			else if (type == 2 || type == 3)
			{
				if (hasStoredLayout)
				{
					// A stored layout already fixes the actors, so a layout command ends the
					// script here and clears its bit.
					if (command == 4 || command == 6)
					{
						activeScriptMask &= ~(0x01 << scriptId);
						break;
					}
				}
				switch(command)
				{
					case 1:
						targetId = placeScripts[1][scriptId][index++];
						unitId = resolveUnitId(targetId);
						// Ids 0 and 1 (the player) and ids without an actor are skipped; bit 4 of
						// entryFlags[0] marks an actor that is not currently in the place.
						if (unitId >= 0x02 && unitId < 47 && actorTable[unitId] != null && (actorTable[unitId].entryFlags[0] & 4) != 0)
						{
							if (type == 3)
							{
								actorTable[unitId].goalX = actorTable[unitId].homeX;
								actorTable[unitId].goalY = actorTable[unitId].homeY;
								// Positions are stored halved in one byte and doubled here, so
								// byte 100 gives 200. entryPoints holds two bytes per level.
								actorTable[unitId].xs[0] = ((entryPoints[currentLevel*2] & 0xFF) << 1);
								final int oldY = actorTable[unitId].ys[0];
								actorTable[unitId].ys[0] = ((entryPoints[currentLevel*2 + 1] & 0xFF) << 1);
								// Repositions the actor in the y-sorted list, walking forward when
								// it moved down.
								reorderUnit(actorTable[unitId].channel,actorTable[unitId].ys[0] - oldY > 0);
						Unit.walkTimeout = 100;
						actorTable[unitId].state = 8;
							}
							actorTable[unitId].entryFlags[0] &= ~4;
						}
						break;
					case 2:
						targetId = placeScripts[1][scriptId][index++];
						unitId = resolveUnitId(targetId);
						if (unitId >= 0x02 && unitId < 47 && (actorTable[unitId] != null) && (actorTable[unitId].entryFlags[0] & 4) == 0)
						{
							// On type 2 the actor is only marked absent, and the loop continues
							// with the next command.
							if (type == 2)
							{
								actorTable[unitId].entryFlags[0] |= 4;
								continue;
							}
							actorTable[unitId].goalX = ((entryPoints[currentLevel*2] & 0xFF) << 1);
							actorTable[unitId].goalY = ((entryPoints[currentLevel*2 + 1] & 0xFF) << 1);
				Unit.walkTimeout = 100;
				actorTable[unitId].state = 7;
						}
						break;
					case 5:
						targetId = placeScripts[1][scriptId][index++];
						unitId = resolveUnitId(targetId);
						if (unitId >= 0x02 && unitId < 47 && actorTable[unitId] != null)
						{
							actorTable[unitId].xs[0] = ((placeScripts[1][scriptId][index++] & 0xFF) << 1);
							actorTable[unitId].ys[0] = ((placeScripts[1][scriptId][index++] & 0xFF) << 1);
						}
						else
						{
							// The two coordinate bytes are skipped when the unit is invalid, so
							// the read position stays aligned.
							index += 2;
						}
						break;
					case 7:
						targetId = placeScripts[1][scriptId][index++];
						unitId = resolveUnitId(targetId);
						if (unitId >= 0x02 && unitId < 47 && actorTable[unitId] != null)
						{
							actorTable[unitId].goalX = ((placeScripts[1][scriptId][index++] & 0xFF) << 1);
							actorTable[unitId].goalY = ((placeScripts[1][scriptId][index++] & 0xFF) << 1);
							actorTable[unitId].state = 9;
							actorTable[unitId].entryFlags[0] &= ~4;
				Unit.walkTimeout = 100;
						}
						else
						{
							index += 2;
						}
						break;
					case 8:
						targetId = placeScripts[1][scriptId][index++];
						unitId = resolveUnitId(targetId);
						if (unitId >= 0x02 && unitId < 47 && actorTable[unitId] != null)
						{
							actorTable[unitId].setMainAnim(placeScripts[1][scriptId][index++] & 0xff);
							actorTable[unitId].entryFlags[0] = placeScripts[1][scriptId][index++];
						}
						else
						{
							index += 2;
						}
						break;
					case 3:
						// Marks place 0 as closed on the map.
						closedPlaces |= (0x01 << 0);
						break;
					case 6:
					case 4:
						// In play, a layout command reloads the place through the scene loader;
						// any type ends the script here.
						if (type == 3) setScreen(8,0,0);
						index = placeScripts[1][scriptId].length;
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Sets the hour-based place flags from the game clock: place 3 is closed from 23:00 to 7:59
	 * and place 19 from 20:00 to 7:59.
	 */
	private static void updateTimeFlags()
	{
		final int realHour = counters[1] / 60 % 24;

		if ((realHour > 22 || realHour < 8))	{
			closedPlaces |= (0x01 << 3);
		}
		else{
			closedPlaces &= ~(0x01 << 3);
		}

		if (realHour > 19 || realHour < 8)	{
			closedPlaces |= (0x01 << 19);
		}
		else {
			closedPlaces &= ~(0x01 << 19);
		}

		// On level 3, bit 1 is set from 10 to 13. With chapter 1, it is also set from 14 to
		// 21.
		if ((realHour >= 10 && realHour < 14) && currentLevel == 3) {
			openFlags |= (0x01 << 1);
		}
		else if ((realHour >= 14 && realHour < 22) && currentLevel == 3 && chapter == 1){
			openFlags |= (0x01 << 1);
		}
		else {
			openFlags &= ~(0x01 << 1);
		}
	}

  /**
   * Counts leading entries of tierThresholds that are at most threshold. With {2, 10, 20}, 10
   * gives 2, so tierThresholds[2 - 1] equals the value exactly when the value is itself a
   * threshold.
   */
  private static int indexForThreshold(int threshold)
  {
    int i = 0;
    while (i < tierThresholds.length && (threshold >= tierThresholds[i]))
    {
      ++ i;
    }
  
    return i;
  }
  
  // reads one bit of a per-gender mask
  public static boolean isAvailable(int code)
  {
    boolean retval;

    int mask = 0;

    if (code < 32)
    {
      // For codes below 32, the answer is bit code of the side's constant; the shift is
      // arithmetic, so code 31 reads its sign bit.
      mask = ((gender == 0 ? -634362560 : 630032952) >> code);
    }
    else
    {
      // On this branch, only code 34 is set for gender 0 and only code 35 for gender 1.
      mask = (gender == 0 ? 0x4 : 0x8) >> (code - 32);
    }
		
    if ((mask & 0x01) == 0x01)
    {
      retval = true;
    }
    else
    {
      retval = false;
    }

    return retval;
  }

	/**
	 * Maps a script unit id to an actorTable index: picked ids first, then the gender-specific
	 * units. Id 0 on gender 1 becomes 1.
	 */
	private static int resolveUnitId(int unitId)
	{
		if (unitId >= 47 && unitId <= 51)
        {
            // Ids 47 to 51 are redirected through pickedIds, which random-pick commands fill. The
            // result can still be 0, 32 or 34 and is then shifted on gender 1.
            unitId = pickedIds[unitId - 47];
        }
        if ((unitId == 32 || unitId == 34 || unitId == 0) && gender == 1) ++unitId;
		return unitId;
	}
	
	/**
	 * Creates one Unit per selected layout record by patching the /d0 entry 9 template in place,
	 * so resourceBlobs must still hold /d0. Each unit's parts come from appearance, or from the
	 * chosen outfit for the player.
	 */
	private static void loadActorTiles()
	{
		int offset;
		boolean defaultOutfit = (savedPreset == 0);
		byte[] template;
		// Sprites 3 and 4 only supply palette rows. Palette mask 0 builds no images, while
		// previousState 7 builds all 16 of sprite 3 and the first six of sprite 4.
		if (sprites[3] == null || (cheatUnlocked && previousState == 7))
		{
			spriteFlags[3] = 2;
		  spritePalettes[3] = previousState != 7 ? (short)0 : (short)-1;
			spriteFlags[4] = 2;
		  spritePalettes[4] = previousState != 7 ? (short)0 : (short)63;
		}
		template = resourceBlobs[9];
		for (int i = 0; i < 64; i ++)
		{
			// Bit i selects layoutRecords record i, so layoutRecords needs 5 bytes for every index up to the
			// highest set bit.
			if (((layoutMask & 0x01L << i)) == 0) continue;
			offset = i * 5;
			int unitId = layoutRecords[offset];
			if (gender == 1 && (unitId == 0 || unitId == 32 || unitId == 34))
            {
                ++unitId;
            }
            // The template is reused for every record, so each field is overwritten before the
            // next Unit is built from it.
            template[3] &= ~7;
			template[3] |= layoutRecords[offset + 1];
			template[6] = layoutRecords[offset + 2];
			// Coordinates are stored halved; byte 100 becomes 200.
			writeShort(template,7,(short)((layoutRecords[offset + 3] & 0xFF) << 1));
			writeShort(template,9,(short)((layoutRecords[offset + 4] & 0xFF) << 1));
			
			// the player (ids 0 and 1) takes its tiles from the selected outfit, flagged with the high bit
			for (int j = 0; j < 6; j ++)
      {
        // Non-player units, and the player with savedPreset 0, copy all six appearance pairs;
        // otherwise only pair 0 comes from appearance.
        if ((unitId != 0 && unitId != 1) || defaultOutfit || j == 0) {
          template[12 + 3 * j] = appearance[unitId * 6 * 2 + (j << 1)];

          template[12 + 3 * j + 1] = appearance[unitId * 6 * 2 + (j << 1) + 1];
        }
        else
        {
          // Outfit tables hold 10 bytes per outfit covering tiles 1 to 5. For example, savedPreset
          // 2 with j 3 reads from offset 14.
          template[12 + 3 * j] = outfits[unitId][(savedPreset - 1) * 5 * 2 + ((j - 1) << 1)];
          // Outfit parts get bit 0x80 on their style byte; paletteFor masks it off, while template
          // readers can tell outfit parts from own parts.
          template[12 + 3 * j + 1] = (byte)(0x80 | outfits[unitId][(savedPreset - 1) * 5 * 2 + ((j - 1) << 1) + 1]);
        }
      }
			if (unitId == 0 || unitId == 1)
			{
				// Players take body sprite 6 or 74 by gender, the same ids the setup screen uses.
				// Other units choose it by whether their first part is sprite 7.
				template[5] = (byte)(gender == 0 ? 0x06 : 0x4A);
				template[0] = (byte)(0x01);
			}
			else
			{
				template[5] = (byte)((template[12] & 0xFF) == 0x7 ?
		                        0x06 : 0x4A);
				template[0] = (byte)(0x3);
			}
			// Byte 31 takes the style of the first part.
			template[31] = template[13];
			actorTable[unitId] = new Unit(template);
			// lastAddedUnit is the unit that addToList saw last, and it is tagged with its id and
			// tier here.
			lastAddedUnit.unitId = unitId;
			lastAddedUnit.tier = indexForThreshold(unitId);
		}
	}

	/**
	 * Clears everything tied to a place: frees most loaded sprites, empties both unit lists and
	 * the level tables, and clears selection and talk state. The font, bodies, palette sources and
	 * interface sprites stay loaded.
	 */
	private static void resetState()
	{
		for (int i = 0; i < 306; i ++)
		{
			if (spriteFlags[i] == 1 && (i != 1 && i != 6 && i != 74 && i != 3 && i != 4 && i != 5 && i != 124 && i != 125))
			{
				spriteFlags[i] = 6;
			}
			// These five sprites always lose their built images, whatever their current flag.
			if (i == 7 || i == 72 || i == 75 || i == 123 || i == 73)
			{
				spriteFlags[i] = 7;
			}
		}
		
		syncSprites();
		
		clearList();
		resetObjectList();
    // The level tables are dropped so the next load starts from scratch.
    obstacles = hotspotAreas = hotspotData = placeActions = null;
		
		Unit.selectedHotspot = -1;
		Unit.target = null;

		redrawFlags = 0;

		waitTimer = 0;

		Unit.talkedMask = 0L;
    // backGraphics is re-fetched by the screen that next uses backBuffer.
    backGraphics = null;
    SpriteFont.bold = false;
    System.gc();
	}


    /**
     * One frame of play: the game clock, scripts, actors and view, then the scene drawing, any
     * open overlay (action ring, message, item list, dialog), the bottom panel and the softkeys.
     * Overlays stop the clock and most actor updates.
     */
    private static void updateFrame() {
        boolean ticked = false;
        dirtyCount = 0;
        // A forced redraw, as after resume, opens the pause menu instead of redrawing.
        if (forceRedraw) {
            setScreen(12, 0, 0);
            forceRedraw = false;
            return;
        }
        // Returning from the pause menu closes an open action list so play resumes clean.
        if (previousState == 12 && (overlayState == 1 || overlayState == 3)) {
            Unit.player.selectTarget(Unit.player.xs[0], Unit.player.ys[0]);
            changeMode(0);
        }
        if (overlayState == 0) {
            boolean secondElapsed = false;
            int elapsed;
            // Frames longer than a second, such as the first frame after a pause, add nothing to
            // the clock.
            if ((elapsed = (int) (timeMillis - lastTime)) < 1000) {
                secondTimer += elapsed;
            }
            // Once per second: count down the timers
            if (secondTimer > 1000) {
                if (waitTimer > 0) {
                    waitTimer--;
                }
                if (reminder[3] > 0) {
                    reminder[3]--;
                }
                if (reminder[4] > 0) {
                    // A pending reminder reappears when its delay reaches 1: it is shown for 8
                    // seconds and bit 0x20000 turns on its panel.
                    if (reminder[4] == 1) {
                        reminder[3] = 8;
                        redrawFlags |= 0x20000;
                    }
                    reminder[4]--;
                }
                secondTimer -= 1000;
                secondElapsed = true;
            }
            if (currentScene == 0) {
                if (secondElapsed) {
                    // The clock only advances outside scenes; ticked then marks this frame as a
                    // one-second tick.
                    effects.updateClock();
                    ticked = true;
                }
                // Key code -7 opens the map once any place is available, except on a tick frame.
                if ((inputFlags & 0x8000) != 0 && mapPlaces != 0 && !ticked) {
                    setScreen(9, 0, 0);
                    playSound(1);
                }
            }
        }
        // Key code -6 opens the pause menu in plain play. In a scene or dialog, key code -7 does.
        if (!ticked && (inputFlags & 0x10000) != 0 && overlayState == 0 && currentScene == 0 || (inputFlags & 0x8000) != 0 && (overlayState == 4 || currentScene != 0)) {
            setScreen(12, 0, 0);
            playSound(1);
        }
        // Time-driven place scripts and place flags update once per second on places without a
        // stored layout.
        if (ticked && layoutSlots[currentLevel] == -1) {
            activateScripts(3);
            updateTimeFlags();
        }
        if (currentScene != 0 && overlayState != 4) {
            runSceneScript();
        }
        // With an overlay open, only actors whose main animation is 4, 6, 10 or 12 keep animating.
        for (Unit actor = firstUnit; actor != null; actor = actor.next) {
            if (overlayState == 0) {
                actor.update();
            } else if (actor.animIds[0] == 4 || actor.animIds[0] == 6 || actor.animIds[0] == 10 || actor.animIds[0] == 12) {
                actor.advanceAnim(0);
            }
        }
        if (overlayState == 0) {
            updateObjects();
        }
        // The view eases toward its target first, then scrollView keeps backBuffer covering the
        // moved view.
        easeView();
        scrollView();
        // Triggers are checked once per second, and only while the player is idle with no notice
        // or screen effect pending.
        if (ticked && pageNotices == 0 && currentState != 12 && currentState != 13 && Unit.player.state == 0) {
            checkTriggers(1);
        }
        // A screen change earlier in this frame ends the frame before drawing.
        if (gameState != 10) {
            return;
        }
        // Transition types other than 6 cover the scene entirely; type 6 is drawn over it below.
        if (transitionType != 0 && transitionType != 6) {
            drawTransition();
        } else {
            // Copies the view from backBuffer to y 40; the top 40 px stay for the interface. The
            // clip keeps actors inside the view.
            drawRegionCopy(viewRects[1][0] - viewRects[2][0], viewRects[1][1] - viewRects[2][1], viewRects[1][2] - viewRects[1][0], viewRects[1][3] - viewRects[1][1], 0, 40);
            screen.setClip(0, 40, viewRects[1][2] - viewRects[1][0], viewRects[1][3] - viewRects[1][1]);
            if (overlayState == 0) {
                // Each actor is drawn twice: its firstSlot below the sorted objects and its
                // secondSlot above them.
                for (Unit actor = firstUnit; actor != null; actor = actor.next) {
                    actor.draw(screen, actor.firstSlot, 0 - viewRects[1][0], 40 - viewRects[1][1]);
                }
            }
            drawObjects(screen, 0, 40);
            if (overlayState == 0) {
                for (Unit actor = firstUnit; actor != null; actor = actor.next) {
                    actor.draw(screen, actor.secondSlot, 0 - viewRects[1][0], 40 - viewRects[1][1]);
                }
            }
            // Marker shown on the room that holds it
            if (marker[0] == currentLevel && overlayState == 0 && currentScene == 0 && Unit.player.state != 2 && currentState != 13 && currentState != 12) {
                int markerAnimation = 4;
                if (Unit.selectedHotspot == marker[1]) {
                    markerAnimation = 5;
                }
                // The marker uses the last entry of effects. Flag 4 is cleared only for this draw
                // and set again, which keeps that entry hidden in the normal effects update.
                effects.setAnimId(effects.entryCount - 1, markerAnimation);
                effects.advanceAnim(effects.entryCount - 1);
                effects.entryFlags[effects.entryCount - 1] &= ~4;
                effects.drawRelative(screen, effects.entryCount - 1, (hotspotData[marker[1]][2] & 0xff) << 1, ((hotspotData[marker[1]][3] & 0xff) << 1) + 40);
                effects.entryFlags[effects.entryCount - 1] |= 4;
            }
            if (transitionType == 6) {
                drawTransition();
            }
            // Phase 0 effects are drawn inside the view clip; phase 1 runs later over the full
            // screen.
            updateStateEffect(0);
            screen.setClip(0, 0, 240, 320);
        }
        // Overlays: 1 is the action ring or an action list, 2 a message box, 3 an item list at a
        // hotspot, and 4 a dialog.
        switch (overlayState) {
            case 1:
                // The ring is menu row 2. Choosing one of its entries opens row 3 + entry as a
                // list, which is drawn here over the ring.
                if (menuRow != 2) {
                    drawMenuFrame(screen);
                    drawTimeSlot(screen);
                    moveMenuCursor(1);
                    // Any of the keys in 0x14020 sets holdTimer to 6. The choice is acted on only
                    // once holdTimer equals 1.
                    if ((inputFlags & 0x14020) != 0) {
                        playSound(6);
                        holdTimer = 6;
                    }
                    if (holdTimer == 1) {
                        // price is a signed change of counters[0]; with 250 and a price of -1200
                        // the result is negative, so message 232 refuses the action.
                        if (counters[0] + price < 0) {
                            showMessage(232);
                        } else {
                            // The player carries out the chosen entry after a 10-frame delay in
                            // state 3.
                            Unit.actionSlot = menuRow;
                            Unit.player.state = 3;
                            Unit.player.timer = 10;
                            changeMode(0);
                        }
                    }
                    if ((inputFlags & 0x8000) != 0) {
                        // Back returns from the list to the ring.
                        setMenu(2, 0, 0);
                        playSound(1);
                    }
                } else {
                    drawMenuFrame(screen);
                    moveMenuCursor(1);
                    moveMenuCursor(2);
                    if ((inputFlags & 0x14020) != 0) {
                        playSound(6);
                        holdTimer = 6;
                    }
                    if (holdTimer == 1) {
                        // This must run before setMenu. It updates entry 9's bit 0x10 and its
                        // mode, and the state that entry opens depends on those values.
                        if (3 + menuRows[menuRow][1] == 9) {
                            if (stats[0][11] != 0 && Unit.target.unitId != 12) {
                                menuRows[9][3] |= 0x10;
                            } else {
                                menuRows[9][3] &= ~0x10;
                                if (menuRows[9][1] == 4) {
                                    menuRows[9][1] = 3;
                                }
                            }
                        }
                        // The selected ring entry picks menu row 3 + entry, placed at 107,71.
                        setMenu(3 + menuRows[menuRow][1], 107, 71);
                    }
                    if ((inputFlags & 0x8000) != 0) {
                        Unit.player.selectTarget(Unit.player.xs[0], Unit.player.ys[0]);
                        changeMode(0);
                        playSound(1);
                    }
                }
                setTexts(201, 206, 1, 0);
                break;
            case 2:
                drawMessage();
                setTexts(200, 204, 1, 0);
                break;
            case 3:
                drawItemList(screen);
                moveMenuCursor(1);
                if ((inputFlags & 0x14020) != 0) {
                    playSound(6);
                    holdTimer = 6;
                }
                if (holdTimer == 1) {
                    // The menu entry picks a destination byte from the current map's row at
                    // Unit.hotspotCursor + 1 + entry. The byte is read unsigned.
                    int destination = hotspotData[Unit.selectedHotspot][Unit.hotspotCursor + 1 + menuRows[menuRow][1]] & 0xff;
                    changeMode(0);
                    Unit.player.startAction(destination);
                }
                if ((inputFlags & 0x8000) != 0) {
                    Unit.player.selectTarget(Unit.player.xs[0], Unit.player.ys[0]);
                    changeMode(0);
                    playSound(1);
                }
                setTexts(201, 206, 1, 0);
                break;
            case 4:
                // handleDialogInput returns -1 only after the last page is confirmed; the branches
                // below then apply what the dialog type asks for.
                if (handleDialogInput() == -1) {
                    changeMode(0);
                    if (dialogType == 1) {
                        endTransition();
                    } else if (dialogType == 3) {
                        if (dialogSubject >= 0 && goalPending) {
                            goalDialog[0] = (byte) dialogTextId;
                            goalDialog[1] = (byte) dialogSubject;
                            goalPending = false;
                        }
                    } else if (dialogType == 2) {
                        // A type 2 dialog came from a trigger, so its block's commands run only
                        // after the player has read it.
                        runScript();
                        if (dialogSubject >= 0) {
                            // textParams[3] == 2 marks the dialog as a goal: it is remembered for
                            // the subject and the menu, and any reminder is cleared.
                            if (textParams[3] == 2) {
                                lastDialogs[dialogSubject][0] = (short) dialogTextId;
                                lastDialogs[dialogSubject][1] = textParams[1];
                                lastDialogs[dialogSubject][2] = textParams[2];
                                textParams[3] = 0;
                                goalDialog[0] = (byte) dialogTextId;
                                goalDialog[1] = (byte) dialogSubject;
                                for (int index = 0; index < reminder.length; index++) {
                                    reminder[index] = 0;
                                }
                            } else {
                                lastDialogs[dialogSubject][2] = 0;
                                lastDialogs[dialogSubject][1] = 0;
                            }
                            // reminder[0] == 2 arms a reminder of this text: shown for 8 seconds
                            // after a 2-second delay.
                            if (reminder[0] == 2) {
                                reminder[5] = (short) dialogTextId;
                                reminder[0] = 0;
                                reminder[3] = 8;
                                reminder[4] = 2;
                            }
                            if (goalPending) {
                                goalDialog[0] = (byte) dialogTextId;
                                goalDialog[1] = (byte) dialogSubject;
                                goalPending = false;
                            }
                        }
                    } else if (dialogType == 5) {
                        setTexts(200, 200, 1, 0);
                        changeMode(1);
                        setMenu(2, 0, 0);
                    }
                    dialogTextId = 0;
                    dialogSubject = 0;
                } else if (dialogType != 5 && dialogType != 6) {
                    // Type 7 dialogs come from bank 1, types 5 and 6 from bank 2, and the rest
                    // from the chapter's bank.
                    if (dialogType == 7) {
                        drawDialog(1, dialogTextId);
                    } else {
                        drawDialog(4 + chapter, dialogTextId);
                    }
                } else {
                    drawDialog(2, dialogTextId);
                }
                setTexts(208, 204, 1, currentScene == 0 && transitionType == 0 ? 0 : 1);
                break;
            default:
                break;
        }
        if (overlayState == 0 && currentScene == 0) {
            if (Unit.target != null && Unit.target.state == 4 && Unit.player.state != 3 && transitionType == 0) {
                // The panel goes to y 87 when the target stands more than 142 px down the view, so
                // it does not cover the target.
                int panelY = Unit.target.ys[0] - viewRects[1][1] > 142 ? 87 : 280;
                drawItemPanel(Unit.target.unitId, 120, panelY, false, true);
            } else if ((redrawFlags & 0x20000) != 0) {
                // reminder[3] counts down from 8: the sound plays while it is 8 or 7, the text
                // shows from 6 to 1, and at 0 the reminder rests 60 seconds.
                if (reminder[3] >= 7) {
                    playSound(19);
                } else if (reminder[3] == 0) {
                    reminder[4] = 60;
                    redrawFlags &= ~0x20000;
                } else {
                    sprites[124].drawGroup(screen, 56, 120, 262, 0, 0, 0);
                    textRenderer.currentPalette = 0;
                    SpriteFont.setRange(reminder[1], reminder[2]);
                    textRenderer.drawBytes(screen, getBytes(4 + chapter, reminder[5]), 120, 262, 17);
                }
            }
        }
        // Closing an overlay resets the softkeys and redraws the panel areas.
        if (overlayState == 0 && previousOverlay != 0) {
            setTexts(200, 200, 1, 0);
            redrawFlags |= 0x180000;
            previousOverlay = 0;
        }
        // The first frame after entering from another screen redraws all panel areas once.
        if (gameState == 10 && previousState != 10) {
            redrawFlags |= 0xc0000;
            if (overlayState == 0) {
                redrawFlags |= 0x100000;
            }
            previousState = 10;
        }
        if (pageNotices != 0 && overlayState == 0) {
            redrawFlags |= 0x1c0000;
        }
        // In a scene the softkeys stay hidden while Unit.slideTimer runs.
        if (currentScene != 0) {
            if (Unit.slideTimer == 0) {
                if (overlayState == 4) {
                    setTexts(208, 204, 1, 1);
                } else {
                    setTexts(208, 200, 1, 1);
                }
                redrawFlags |= 0x100000;
            } else {
                redrawFlags |= 0x1c0000;
            }
        } else if (Unit.slideTimer > 0) {
            setTexts(200, 200, 1, 1);
            redrawFlags |= 0x1c0000;
        } else if (overlayState == 0 && (redrawFlags & 0x100000) == 0) {
            redrawFlags |= 0x1000000;
        }
        if (overlayState == 0 && (currentState == 12 || currentState == 13)) {
            redrawFlags |= 0x1c0000;
        }
        // Shows the skip hint for key 0, which runSceneScript uses to jump to phase 2.
        if (currentScene != 0 && Unit.slideTimer == 0) {
            if (overlayState != 4) {
                textRenderer.currentPalette = 1;
                textRenderer.drawString(screen, new StringBuffer().append("0: ").append(getString(1, 205)).toString(), 120, 307, 17);
            } else {
                redrawFlags |= 0x80006;
            }
        }
        effects.update();
        drawTexts();
        updateStateEffect(1);
        // Reaching storyProgress 147 opens the ending once no wait is pending.
        if (waitTimer == 0 && storyProgress == 147) {
            setScreen(18, 0, 0);
        }
        // Cheat keys
        if (cheatUnlocked) {
            // NUM1 jumps to the ending, NUM3 sets player values 6..10 to 100, and NUM7 sets every
            // unit and row 2 value to 100.
            if ((inputFlags & 2) != 0) {
                setScreen(18, 0, 0);
            }
            if ((inputFlags & 8) != 0) {
                stats[0][6] = 100;
                stats[0][7] = 100;
                stats[0][8] = 100;
                stats[0][9] = 100;
                stats[0][10] = 100;
            }
            if ((inputFlags & 0x80) != 0) {
                for (int index = 0; index < 47; index++) {
                    stats[1][index] = 100;
                }
                for (int index = 0; index < 14; index++) {
                    stats[2][index] = 100;
                }
            }
        }
    }

    /**
     * Shows bank 1 text message in overlay 2 until a confirm or key code -6 closes it.
     */
    public static void showMessage(int message) {
        messageId = message;
        setTexts(200, 200, 1, 0);
        changeMode(2);
    }

    private static void drawMessage() {
        sprites[124].drawGroup(screen, 40, 120, 160, 0, 0, 0);
        textRenderer.drawWrapped(screen, getBytes(1, messageId), 0, 120, 186, 229, 51, 3);
        if ((inputFlags & 0x4020) != 0 || (inputFlags & 0x10000) != 0) {
            playSound(1);
            changeMode(0);
        }
    }

    // Returns -1 once the last page of the dialog has been confirmed
    private static int handleDialogInput() {
        // A confirm key moves to the page that the last drawWrapped reported. -1 means the
        // previous draw showed the end, so the dialog closes and the offsets reset.
        if ((inputFlags & 0x4020) != 0 || (inputFlags & 0x10000) != 0) {
            playSound(1);
            if (nextPageOffset == -1) {
                nextPageOffset = 0;
                pageOffset = 0;
                return -1;
            }
            pageOffset = nextPageOffset;
        }
        return 0;
    }

    /**
     * Draws the dialog box with the current page of the text and the subject's panel. It stores
     * where the next page starts for handleDialogInput.
     */
    private static void drawDialog(int bank, int textId) {
        sprites[124].drawGroup(screen, 40, 120, 224, 0, 0, 0);
        textRenderer.currentPalette = 0;
        if (dialogType == 4) {
            SpriteFont.setRange(textParams[1], textParams[2]);
        }
        nextPageOffset = textRenderer.drawWrapped(screen, getBytes(bank, textId), pageOffset, 4, 250, 229, 51, 6);
        // A timer above 2 makes drawItemPanel show the subject's name instead of scrolling its
        // description.
        effects.timer = 15;
        // timeMillis % 1000 / 500 is 0 or 1, so the arrow shifts one pixel every half second.
        sprites[125].drawGroup(screen, 27, 232 + (int) (timeMillis % 1000L / 500L), 271, 1, 0, 0);
        drawItemPanel(dialogSubject, 120, 224, false, true);
    }

    /**
     * Draws the panel for one unit or item: frame, stat bar, name or scrolling description, slot
     * icon, and optional large picture. Types 0 and 1 draw only the picture part. The return value
     * is always 0.
     */
    private static int drawItemPanel(int itemId, int x, int y, boolean wide, boolean showSlot) {
        int slotIcon = -1;
        int slot = -1;
        int shift = wide ? 8 : 0;
        int iconShift = wide ? 30 : 0;
        int itemType = resolveUnitId(itemId);
        int panelType = itemType;
        int slotType = itemType;
        // Types 33 and 35 share the slots of 32 and 34. gender 1 then moves their icon one
        // frame up or down.
        if (itemType == 33 || slotType == 35) {
            slotType--;
        }
        if (slotType > 1) {
            // The slot is the index of the highest threshold not above the type. With thresholds
            // {2, 8, ...}, type 8 gives slot 1, and since 8 equals tierThresholds[1] it also gets
            // slot icon 1; slots from 9 up are dropped.
            if ((slot = indexForThreshold(slotType) - 1) < 9) {
                if (slotType == tierThresholds[slot]) {
                    slotIcon = slot;
                    if (slotType == 32 && gender == 1) {
                        slotIcon++;
                    }
                    if (slotType == 34 && gender == 1) {
                        slotIcon--;
                    }
                }
            } else {
                slot = -1;
            }
        }
        if (panelType > 1) {
            // Bit masks pick the frame variant for each item type
            int variant;
            if (panelType < 32) {
                variant = -131056574 >> panelType & 1;
            } else {
                variant = 22534 >> panelType - 32 & 1;
            }
            sprites[124].drawGroup(screen, 42 + variant, x - shift, y, 0, 0, 0);
            Unit.drawStatBar(panelType, x + 122, y - 21, shift);
            textRenderer.currentPalette = 0;
            // The name shows while effects.timer is above 2; at lower values the description
            // scrolls instead.
            if (effects.timer > 2) {
                if (wide) {
                    textRenderer.drawBytes(screen, getBytes(2, 0 + panelType), x + (showSlot && slotIcon >= 0 ? -25 : -44) - shift, y - 18, 20);
                } else {
                    textRenderer.drawBytes(screen, getBytes(2, 0 + panelType), x + 46, y - 18, 24);
                }
            } else if (Unit.target != null && Unit.target.state == 4) {
                // Scrolling description text
                byte[] description = getBytes(2, 48 + panelType - 2);
                // Each time the timer reaches 0, the text moves one 6-px step and the timer
                // restarts at 2. Past its length plus 15 steps the scroll starts over.
                if (effects.timer == 0) {
                    effects.scrollStep++;
                    if (effects.scrollStep >= description.length + 15) {
                        effects.scrollStep = 0;
                    }
                    effects.timer = 2;
                }
                int extraWidth = 0;
                // Without a small slot icon the clip is 10 px wider.
                if (slot < 0 || slot > 5) {
                    extraWidth = 10;
                }
                screen.setClip(x + 46 - 91 - extraWidth, y - 18 - 2, 91 + extraWidth, 12);
                textRenderer.drawBytes(screen, description, x + 46 - effects.scrollStep * 6, y - 18, 20);
                screen.setClip(0, 0, 240, 320);
            }
            if (slot >= 0 && slot <= 5) {
                if (!wide) {
                    sprites[124].drawGroup(screen, 34 + slot, x - 70 - shift, y - 24, 0, 0, 0);
                } else if (showSlot && slotIcon >= 0) {
                    sprites[124].drawGroup(screen, 157, x + 91 - shift, y - 50, 0, 0, 0);
                    sprites[124].drawGroup(screen, 34 + slot, x + 91 - shift, y - 50, 0, 0, 0);
                    textRenderer.currentPalette = 0;
                    textRenderer.drawBytes(screen, getBytes(1, 168 + slot), x + 91 - shift, y - 41, 24);
                }
            }
            if (wide) {
                if (showSlot && slotIcon >= 0) {
                    sprites[125].drawGroup(screen, 7 + variant, x - 27 - shift, y - 47, 0, 0, 0);
                } else {
                    sprites[125].drawGroup(screen, 7 + variant, x - 66 - shift, y - 25, 0, 0, 0);
                }
            }
        }
        if (showSlot && slotIcon >= 0 && sprites[126 + slotIcon] != null) {
            sprites[124].drawGroup(screen, 44, x + iconShift, y, 0, 0, 0);
            sprites[126 + slotIcon].drawGroup(screen, 0, x - 114 + iconShift, y - 46, 0, 0, 0);
        }
        return 0;
    }

    /**
     * Switches screens. gameState, stage and holdTimer take the new values, and previousState
     * keeps the old screen.
     */
    public static void setScreen(int state, int frame, int param) {
        // Leaving play for the scene loader outside a scene plays screen effect 12 instead. Its
        // end calls setScreen(0) first, so the second call to setScreen(8) is not redirected
        // again.
        if (gameState == 10 && state == 8 && currentScene == 0) {
            setState(12);
            return;
        }
        previousState = gameState;
        gameState = state;
        stage = frame;
        holdTimer = param;
    }

    /**
     * Sets the overlay mode and keeps the old one in previousOverlay.
     */
    public static void changeMode(int overlay) {
        previousOverlay = overlayState;
        overlayState = overlay;
    }

    /**
     * Animates 40 coloured squares falling down a band starting at y top. They are created on
     * first use, with x 0..119, y spread evenly down 240 px, size 1..3 and one of the first three
     * colours.
     */
    private static void drawParticles(int top, int height) {
        if (particles == null) {
            particles = new int[40][];
            for (int index = 0; index < 40; index++) {
                particles[index] = new int[4];
                particles[index][0] = abs(randomGenerator.nextInt() % 120);
                particles[index][1] = 240 * index / 40 + abs(randomGenerator.nextInt()) % 6;
                particles[index][2] = abs(randomGenerator.nextInt()) % 20 % 3 + 1;
                particles[index][3] = colors[abs(randomGenerator.nextInt()) % 3];
            }
        }
        for (int index = 0; index < 40; index++) {
            // x drifts by -3..3 and y falls 1..2 px per frame; past 240 a particle restarts near
            // the top at a new x.
            particles[index][0] += randomGenerator.nextInt() % 4;
            particles[index][1] += abs(randomGenerator.nextInt() % 2) + 1;
            if (particles[index][1] > 240) {
                particles[index][0] = abs(randomGenerator.nextInt()) % 120;
                particles[index][1] = abs(randomGenerator.nextInt()) % 6;
            }
        }
        // Each particle is drawn twice, shifted by half the screen
        for (int copy = 0; copy < 2; copy++) {
            // The second copy is shifted 120 px right and 160 down, and both wrap: x modulo 240
            // and y modulo height - 3 (103 for a band of 106).
            int offsetY = copy * 160;
            for (int index = 0; index < 40; index++) {
                screen.setColor(particles[index][3]);
                int particleX;
                if ((particleX = particles[index][0] + copy * 120) < 0) {
                    particleX += 240;
                }
                screen.fillRect(particleX % 240, top + (particles[index][1] + offsetY) % (height - 3), particles[index][2], particles[index][2]);
            }
        }
    }

    /**
     * Fills the rectangle, then draws a rounded band of bandHeight centred on its bottom edge; y
     * 0, height 120 and band 30 cover 105..135.
     */
    private static void drawGradientBand(Graphics graphics, int fillColor, int bandColor, int x, int y, int width, int height, int bandHeight) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(bandColor);
        graphics.fillRoundRect(x, y + height - (bandHeight >> 1), width, bandHeight, width, bandHeight);
    }

    /**
     * Starts transition type, showing stat item in category when item is not -1, and optionally
     * music. The player's and unit 39's animations and the player's position are saved for
     * endTransition.
     */
    private static void startTransition(int type, int item, int category, int music) {
        // Resetting stage makes drawTransition rebuild its background buffer on the next
        // frame.
        stage = 0;
        transitionType = type;
        transitionItem = item;
        transitionCategory = category;
        if (music != -1) {
            playMusic(music, -1, 1);
        }
        Unit.savedAnimations[0] = Unit.player.animIds[0];
        Unit.savedX = Unit.player.xs[0];
        Unit.savedY = Unit.player.ys[0];
        if (actorTable[39] != null) {
            Unit.savedAnimations[1] = actorTable[39].animIds[0];
        }
    }

    /**
     * Ends a transition and restores what startTransition saved. Setting flag 4 again hides every
     * effects entry that drawTransition showed.
     */
    private static void endTransition() {
        redrawBackBuffer = true;
        transitionType = 0;
        for (int index = 0; index < effects.entryCount; index++) {
            effects.entryFlags[index] |= 4;
        }
        // The scene loader (screen 8) keeps the player where its own load put it.
        if (gameState != 8) {
            Unit.player.setMainAnim(Unit.savedAnimations[0] & 0xff);
            Unit.player.xs[0] = Unit.savedX;
            Unit.player.ys[0] = Unit.savedY;
        }
        if (actorTable[39] != null) {
            actorTable[39].setMainAnim(Unit.savedAnimations[1] & 0xff);
        }
    }

    /**
     * Draws the transition screen over the view. It builds its background in backBuffer on the
     * first frame (stage 0) and copies it on later ones.
     */
    private static void drawTransition() {
        // Bit set of the layers drawn for each transition type
        int layers = 0;
        if (transitionType == 1) {
            layers = 1;
        } else if (transitionType == 2) {
            layers = 3;
        } else if (transitionType == 3) {
            // 108 is layers 4, 8, 0x20 and 0x40: background, two bands, particles and sparks. 76
            // drops the particles, and 124 adds the side bands to 108.
            layers = 108;
            // The transition sound is queued every frame; the run loop leaves it alone while it
            // plays.
            playSound(24);
        } else if (transitionType == 4) {
            layers = 76;
            playSound(24);
        } else if (transitionType == 5) {
            layers = 124;
            playSound(23);
        } else if (transitionType == 6) {
            layers = 32;
        }
        if (stage == 0) {
            if ((layers & 1) != 0) {
                backGraphics.setColor(BLACK_BG);
                backGraphics.fillRect(0, 0, 240, 320);
            } else if ((layers & 4) != 0) {
                sprites[124].drawGroup(backGraphics, 144, 120, 120, 0, 0, 0);
            }
            if ((layers & 2) != 0) {
                drawGradientBand(backGraphics, 8546346, 16445296, 88, 0, 64, 120, 30);
            }
            if ((layers & 8) != 0) {
                drawGradientBand(backGraphics, 8543073, 7505042, 77, 0, 86, 120, 42);
                drawGradientBand(backGraphics, 16741397, 16772470, 88, 0, 64, 120, 30);
            }
            if ((layers & 0x10) != 0) {
                drawGradientBand(backGraphics, 3103937, 7319537, 0, 0, 32, 130, 20);
                drawGradientBand(backGraphics, 3103937, 7319537, 208, 0, 32, 130, 20);
            }
            if ((layers & 4) != 0) {
                sprites[124].drawGroup(backGraphics, 145, 120, 120, 0, 0, 0);
                textRenderer.currentPalette = 1;
                textRenderer.drawString(backGraphics, getString(1, 220), 120, 4, 17);
            }
            stage++;
        }
        if (transitionType != 6) {
            // Type 6 draws only particles over the normal view, so it copies no background.
            drawRegionCopy(0, 0, 240, 240, 0, 40);
        }
        if ((layers & 1) != 0) {
            Unit.player.advanceMainAnim();
            Unit.player.draw(screen, 0, 0, 0);
        } else if ((layers & 8) != 0) {
            Unit.player.setMainAnim(44);
            Unit.player.advanceMainAnim();
            Unit.player.drawRelative(screen, 0, 120, 160);
        }
        if ((layers & 0x40) != 0) {
            // Each of 8 spark entries first switches to animation 19 at a random offset, then
            // plays on later frames at two mirrored spots. A finished spark resets to 0, so it
            // restarts at a new offset.
            for (int index = 0; index < 8; index++) {
                if (effects.animIds[index] != 19) {
                    effects.setAnimId(index, 19);
                    sparkOffsets[index][0] = (byte) (10 * (index / 2) - sign(index - 4) * 2 * 10 * (index % 2) + abs(randomGenerator.nextInt() % 10));
                    sparkOffsets[index][1] = (byte) (5 * (index / 2) + abs(randomGenerator.nextInt() % 5));
                } else {
                    effects.entryFlags[index] &= ~4;
                    effects.advanceAnim(index);
                    effects.drawRelative(screen, index, 5 + sparkOffsets[index][0], 135 + (sparkOffsets[index][1] & 0xff));
                    effects.drawRelative(screen, index, 195 + sparkOffsets[index][0], 135 + (sparkOffsets[index][1] & 0xff));
                    if (effects.isAnimFinished(index)) {
                        effects.animIds[index] = 0;
                    }
                }
            }
        }
        if (transitionItem != -1) {
            // Shows the stat row of the item the transition was started for.
            Unit.drawStatRow(transitionItem, transitionCategory, 0, 43, 132, stats[transitionCategory][transitionItem], -1, 1);
        }
        if ((layers & 0x20) != 0) {
            drawParticles(40, 106);
        }
    }

    /**
     * Starts screen effect newState; the countdown it needs is set here.
     */
    private static void setState(int newState) {
        currentState = newState;
        // States 7 to 10 start a countdown of 15 and also block triggers through waitTimer. States
        // 12 and 13 use 4, and other states keep holdTimer as it is.
        if ((currentState != 7) && (currentState != 8) && (currentState != 9)
                && (currentState != 10)) {
            if ((currentState == 12) || (currentState == 13)) {
                holdTimer = 4;
            }
        } else {
            holdTimer = 15;
            waitTimer = 15;
        }
    }

    /**
     * Advances the screen effect. Phase 0 runs inside the view clip and phase 1 over the whole
     * screen, and each state is handled in one of them.
     */
    private static void updateStateEffect(int phase) {
        if ((phase == 1) && ((currentState == 7) || (currentState == 8))) {
            int step;
            if (currentState == 7) {
                step = holdTimer;
            } else {
                step = 10 - holdTimer;
            }
            // step 0..10 maps to bars of 0..160 px drawn from the top and from the bottom. Step 5
            // gives 80 px each, and step 10 covers the full 320-px height. State 7 uses
            // holdTimer directly and state 8 its complement, so the two run the wipe in
            // opposite directions.
            int barHeight = step * 160 / 10;
            screen.setColor(0);
            screen.fillRect(0, 0, 240, barHeight);
            screen.fillRect(0, 320 - barHeight, 240, barHeight);
            if (holdTimer == 0) {
                waitTimer = 0;
                setState(0);
            } else {
                // waitTimer stays at 1 during the wipe, which keeps checkTriggers from firing.
                waitTimer = 1;
            }
        } else if ((phase == 0) && ((currentState == 9) || (currentState == 10))) {
            // Only state 10 releases waitTimer when its countdown ends; state 9 leaves it set.
            if ((holdTimer == 0) && (currentState == 10)) {
                waitTimer = 0;
            }
        } else if ((phase == 1) && ((currentState == 12) || (currentState == 13))) {
            // States 12 and 13 hold triggers back until holdTimer reaches 0. State 12 then reloads
            // the place, with setScreen(0) first so setScreen(8) is not redirected again.
            waitTimer = 1;
            if (holdTimer == 0) {
                if (currentState == 12) {
                    setScreen(0, 0, 0);
                    setScreen(8, 0, 0);
                }
                setState(0);
                setTexts(200, 200, 1, 0);
            }
        }
    }

    /**
     * Opens a dialog of text textId about the unit subjectId and records the subject as talked to.
     * Flag 8 only sets the text and subject and leaves drawing to the caller.
     */
    public static void openDialog(int textId, int subjectId, int flag) {
        dialogTextId = textId;
        nextPageOffset = 0;
        pageOffset = 0;
        dialogSubject = resolveUnitId(subjectId);
        Unit.talkedMask |= (1L << dialogSubject);
        // A new trigger dialog clears the saved text range of its subject.
        if ((flag == 2) && (dialogSubject > 0)) {
            lastDialogs[dialogSubject][2] = 0;
            lastDialogs[dialogSubject][1] = 0;
        }
        dialogType = flag;
        if (flag != 8) {
            // Opening the dialog mode cancels any reminder and goal marking in progress.
            changeMode(4);
            reminder[3] = 0;
            reminder[0] = 0;
            textParams[3] = 0;
        }
    }

    // Executes the commands that follow the conditions of the current script block
    private static void runScript() {
        // Commands start after byte 0 (the condition length), the conditions, and a four-byte
        // header whose first three bytes checkTriggers reads.
        int pos = 1 + (triggers[scriptIndex][0] + 4);
        while (pos < triggers[scriptIndex].length) {
            byte sub = triggers[scriptIndex][pos++];
            byte op = triggers[scriptIndex][pos++];
            // Each command is 4 bytes (sub, op, width, arg), and some subs read one or two more
            // bytes.
            byte width = triggers[scriptIndex][pos++];
            int arg = triggers[scriptIndex][pos++] & 0xff;
            switch (op) {
                case 5:
                    switch (sub) {
                        case 10:
                            Unit.addPopup(arg, 2, triggers[scriptIndex][pos++], false);
                            break;
                        case 12:
                            Unit.addPopup(arg, 0, triggers[scriptIndex][pos++], false);
                            break;
                        case 21: {
                            int value = triggers[scriptIndex][pos++] & 0xff;
                            // Width 3 adds a high byte: bytes 0x2C and 0x01 give 300.
                            if (width == 3) {
                                value |= ((triggers[scriptIndex][pos++] & 0xff) << 8);
                            }
                            Unit.addPopup(arg, 3, value, false);
                            break;
                        }
                    }
                    break;
                case 6:
                    switch (sub) {
                        case 21: {
                            int value = triggers[scriptIndex][pos++] & 0xff;
                            if (width == 3) {
                                value |= ((triggers[scriptIndex][pos++] & 0xff) << 8);
                            }
                            // Op 6 is the negative form of op 5 sub 21.
                            Unit.addPopup(arg, 3, -value, false);
                            break;
                        }
                    }
                    break;
                case 3:
                    switch (sub) {
                        case 1:
                            if (width == 2) {
                                arg |= (((triggers[scriptIndex][pos++]) & 0xff) << 8);
                            }
                            // This only sets bits in storyFlags; sub 1 under op 0 replaces it.
                            storyFlags |= arg;
                            break;
                        case 4:
                            mapPlaces |= (1 << arg);
                            break;
                    }
                    break;
                case 0:
                    switch (sub) {
                        case 0:
                            // Setting storyProgress clears every saved dialog and restarts later
                            // trigger scans at this block.
                            storyProgress = arg;
                            for (int row = 0; row < 47; row++) {
                                for (int col = 0; col < 3; col++) {
                                    lastDialogs[row][col] = 0;
                                }
                            }
                            firstTrigger = scriptIndex;
                            break;
                        case 1:
                            storyFlags = arg;
                            break;
                        case 2:
                            waitTimer = arg;
                            break;
                        case 5:
                            enterScene(arg);
                            break;
                        case 7:
                            stats[1][arg] = triggers[scriptIndex][pos++];
                            break;
                        case 11:
                            unlockedPresets |= (1 << arg);
                            break;
                        case 22: {
                            int actorIndex = resolveUnitId(arg);
                            // The actor is flagged in recallMask and sent to 0,0.
                            recallMask |= (1L << actorIndex);
                            actorTable[actorIndex].goalX = 0;
                            actorTable[actorIndex].goalY = 0;
                            Unit.walkTimeout = 100;
                            break;
                        }
                        case 23: {
                            int actorIndex = resolveUnitId(arg);
                            recallMask |= (1L << actorIndex);
                            actorTable[actorIndex].goalX = (entryPoints[currentLevel << 1] & 0xff) << 1;
                            actorTable[actorIndex].goalY = (entryPoints[(currentLevel << 1) + 1] & 0xff) << 1;
                            break;
                        }
                        case 13:
                            layoutSlots[arg] = triggers[scriptIndex][pos++];
                            playSound(arg);
                            break;
                        case 17:
                            playSound(arg);
                            break;
                        case 18:
                            secondSlotAnims[arg] = triggers[scriptIndex][pos++];
                            break;

                        case 19:
                            marker[0] = (byte) arg;
                            marker[1] = (byte) ((triggers[scriptIndex][pos++]) & 0xff);
                            // A hotspot byte of 0xff removes the marker.
                            if (marker[1] == (byte) -1) {
                                marker[0] = (byte) -1;
                            }
                            break;
                        case 20:
                            targetPlace = arg;
                            break;
                        case 25:
                            pageNotices = arg;
                            break;
                    }
                    break;
            }
        }
    }

    // Looks for the first script block whose conditions all hold and starts it
    public static boolean checkTriggers(int phase) {
        // Nothing fires while waitTimer is positive. Transitions and the script command that sets
        // waitTimer use this to hold triggers back.
        if (waitTimer > 0) {
            return false;
        }
        // The scan starts at firstTrigger, and the first block whose conditions all hold wins, so
        // block order sets priority.
        for (int blockIdx = firstTrigger; blockIdx < triggers.length; blockIdx++) {
            int pos = 0;
            pos++;
            byte count = triggers[blockIdx][0];
            int matched = 1;
            // The loop ends at count + 1, leaving pos on the block header when every condition
            // passed.
            while (pos < count + 1) {
                byte op = triggers[blockIdx][pos++];
                byte cmp = triggers[blockIdx][pos++];
                byte width = triggers[blockIdx][pos++];
                int value = triggers[blockIdx][pos++] & 0xff;

                int current = 0;
                switch (op) {
                    case 0:
                        current = storyProgress;
                        break;
                    case 1:
                        current = storyFlags;
                        if (width == 2) {
                            value |= (((triggers[blockIdx][pos++]) & 0xff) << 8);
                        }
                        break;
                    case 12:
                        current = stats[0][value];
                        // Op 12 uses its first value byte as the stats[0] index and the next byte
                        // or bytes as the value to compare.
                        value = triggers[blockIdx][pos++] & 0xff;
                        if (width == 3) {
                            value |= (((triggers[blockIdx][pos++]) & 0xff) << 8);
                        }
                        break;
                    case 7:
                        current = stats[1][value];
                        value = triggers[blockIdx][pos++] & 0xff;
                        break;
                    case 10:
                        current = stats[2][value];
                        value = triggers[blockIdx][pos++] & 0xff;
                        break;
                    case 3:
                        current = currentLevel;
                        break;
                    case 4:
                        current = mapPlaces;
                        break;
                    case 21:
                        current = counters[value];
                        value = triggers[blockIdx][pos++] & 0xff;
                        if (width == 3) {
                            value |= (((triggers[blockIdx][pos++]) & 0xff) << 8);
                        }
                        break;
                    case 14:
                        current = gender;
                        break;
                    case 6:
                        // Target tests only apply in phase 2; in other phases current stays 0 and
                        // is compared as 0.
                        if (phase == 2) {
                            value = resolveUnitId(value);
                            current = Unit.target.unitId;
                        }
                        break;
                    case 8:
                        if (phase == 2) {
                            current = Unit.target.tier;
                        }
                        break;
                    case 11:
                        current = savedPreset - 1;
                        break;
                    case 26:
                        current = openFlags;
                        break;
                    case 9:
                        // Op 9 takes its index from an extra byte and compares against the first
                        // value byte.
                        current = usedActions[triggers[blockIdx][pos++]];
                        break;
                    case 16:
                        int actorIndex = resolveUnitId(value);
                        int frameRow = triggers[blockIdx][pos++] & 0xff;
                        current = unitStats[frameRow][actorIndex];
                        value = triggers[blockIdx][pos++] & 0xff;
                        break;
                }
                switch (cmp) {
                    case 0:
                        if (current != value) {
                            matched = 0;
                        }
                        break;
                    case 1:
                        if (current < value) {
                            matched = 0;
                        }
                        break;
                    case 2:
                        if (current > value) {
                            matched = 0;
                        }
                        break;
                    case 3:
                        if ((current & value) == 0) {
                            matched = 0;
                        }
                        break;
                    case 4:
                        if ((current & value) != 0) {
                            matched = 0;
                        }
                        break;
                }
                if (matched == 0) {
                    // A failed storyProgress test that needs more than storyProgress + 1 ends the
                    // whole scan, not just this block. This relies on blocks being ordered by the
                    // storyProgress they require.
                    if ((op == 0) && (value > (storyProgress + 1))) {
                        blockIdx = triggers.length;
                    }
                    break;
                }
            }
            if (matched != 0) {
                scriptIndex = blockIdx;
                int textId = triggers[blockIdx][pos++] & 0xff;
                int altTextId = triggers[blockIdx][pos++] & 0xff;
                byte unitId = triggers[blockIdx][pos];
                // Header bytes both 0xff mean the block's own commands run. Otherwise altTextId is
                // used when gender is nonzero and altTextId is set, with textId as the fallback.
                if ((textId == 0xff) && (altTextId == 0xff)) {
                    runScript();
                } else if ((gender != 0) && (altTextId != 0xff)) {
                    openDialog(altTextId, unitId, 2);
                } else {
                    openDialog(textId, unitId, 2);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts scene sceneId from its first phase. The player stops where it stands, and the
     * slide-in timer runs except when entering or leaving scene 1 or ending a skip.
     */
    private static void enterScene(int sceneId) {
        if ((sceneId != 1) && (currentScene != 1) && (scenePhase != 2)) {
            Unit.slideTimer = 5;
        }
        setTexts(200, 200, 1, 0);
        currentScene = sceneId;
        scenePhase = 0;
        scenePos = 0;
        Unit.player.goalX = Unit.player.xs[0];
        Unit.player.goalY = Unit.player.ys[0];
    }

    private static void runSceneScript() {
        // currentScene must be at least 1 here, because enterScene stores the 1-based scene id.
        int sceneIndex = currentScene - 1;
        // Key 0 during phase 1 skips to phase 2 at once and cancels any wait.
        if (((inputFlags & 1) != 0) && (scenePhase == 1)) {
            startInputLock(1);
            scenePhase = 2;
            scenePos = 0;
            waitTimer = 0;
        }
        if (waitTimer > 0) {
            return;
        }
        // scenes[scene] holds three phases indexed by scenePhase 0..2, and scenePos is the read
        // position within the phase. scenePos is kept across calls, so the cases that return resume
        // at the next command on the next call.
        while (scenePos < scenes[sceneIndex][scenePhase].length) {
            byte id;
            byte value;
            byte slot;
            int actorIndex;
            int textId;

            // Commands that return (8 dialog, 7 walk, 9 wait, 13 next scene) pause the stream
            // until a later call. Others run straight on.
            switch (scenes[sceneIndex][scenePhase][scenePos++]) {
                case 1:
                    currentLevel = scenes[sceneIndex][scenePhase][scenePos++];
                    stage = 0;
                    // Reloads a place through the scene loader. setScreen does not redirect here
                    // because currentScene is not 0.
                    setScreen(8, 0, 0);
                    break;
                case 2:
                    value = scenes[sceneIndex][scenePhase][scenePos++];
                    slot = scenes[sceneIndex][scenePhase][scenePos++];
                    layoutSlots[slot] = value;
                    break;
                case 4:
                    scenePos++;
                    break;
                case 8:
                    textId = scenes[sceneIndex][scenePhase][scenePos++] & 0xff;
                    int unitId = scenes[sceneIndex][scenePhase][scenePos++];
                    // While the dialog is open updateFrame does not call this method, so the scene
                    // resumes after it closes.
                    openDialog(textId, unitId, 3);
                    return;
                case 12:
                    if ((id = scenes[sceneIndex][scenePhase][scenePos++]) == 0) {
                        endTransition();
                        redrawBackBuffer = true;
                    } else {
                        startTransition(id, -1, -1, -1);
                    }
                    break;
                case 16:
                    setState(scenes[sceneIndex][scenePhase][scenePos++]);
                    break;
                case 5:
                    id = scenes[sceneIndex][scenePhase][scenePos++];
                    actorIndex = resolveUnitId(id);
                    actorTable[actorIndex].entryFlags[0] |= 4;
                    break;
                case 6:
                    id = scenes[sceneIndex][scenePhase][scenePos++];
                    actorIndex = resolveUnitId(id);
                    // 0xfb clears only bit 4, the mark for an actor not in the place.
                    actorTable[actorIndex].entryFlags[0] &= (byte) 0xfb;
                    break;
                case 14:
                    id = scenes[sceneIndex][scenePhase][scenePos++];
                    actorIndex = resolveUnitId(id);
                    actorTable[actorIndex].xs[0] = (scenes[sceneIndex][scenePhase][scenePos++] & 0xff) << 1;
                    actorTable[actorIndex].ys[0] = (scenes[sceneIndex][scenePhase][scenePos++] & 0xff) << 1;
                    break;
                case 3:
                    id = scenes[sceneIndex][scenePhase][scenePos++];
                    actorIndex = resolveUnitId(id);
                    actorTable[actorIndex].setMainAnim(scenes[sceneIndex][scenePhase][scenePos++] & 0xff);
                    // Bit 0 of entryFlags[0] is replaced by the script byte, whose other bits are
                    // added to the flags.
                    actorTable[actorIndex].entryFlags[0] &= (byte) 0xfe;
                    actorTable[actorIndex].entryFlags[0] |= scenes[sceneIndex][scenePhase][scenePos++];
                    break;
                case 7:
                    id = scenes[sceneIndex][scenePhase][scenePos++];
                    actorIndex = resolveUnitId(id);
                    actorTable[actorIndex].goalX = (scenes[sceneIndex][scenePhase][scenePos++] & 0xff) << 1;
                    actorTable[actorIndex].goalY = (scenes[sceneIndex][scenePhase][scenePos++] & 0xff) << 1;
                    // The walk goal is set and the actor's timer cleared; the next command runs on
                    // the next call.
                    actorTable[actorIndex].timer = 0;
                    return;
                case 11:
                    playSound(scenes[sceneIndex][scenePhase][scenePos++]);
                    break;
                case 10:
                    storyProgress = scenes[sceneIndex][scenePhase][scenePos++] & 0xff;
                    break;
                case 15:
                    // sceneBytes holds three bytes, so sceneByteCount must stay below 3.
                    sceneBytes[sceneByteCount++] = scenes[sceneIndex][scenePhase][scenePos++];
                    break;
                case 9:
                    // Waits this many game seconds; waitTimer is lowered once per second in
                    // updateFrame.
                    waitTimer = scenes[sceneIndex][scenePhase][scenePos++];
                    return;
                case 20:
                    // Count 5 is skipped on gender 1 and count 6 on gender 0. On
                    // gender 0, a count of 5 therefore becomes 7.
                    chapter++;
                    if ((gender == 1) && (chapter == 5)) {
                        chapter++;
                    }
                    if ((gender == 0) && (chapter == 6)) {
                        chapter++;
                    }
                    redrawFlags &= ~(1 << 17);
                    reminder[4] = 0;
                    for (int row = 0; row < 47; row++) {
                        lastDialogs[row][2] = 0;
                        lastDialogs[row][1] = 0;
                    }
                    goalDialog[1] = 0;
                    goalDialog[0] = 0;
                    break;
                case 19:
                    // This jumps to minute 540 of the next day. For counters[1] = 2000 the day is 2,
                    // giving 2 * 1440 + 540 = 3420.
                    int day = (counters[1] / 60 / 24) + 1;
                    counters[1] = (day * 24 * 60) + 540;
                    break;
                case 13:
                    // On gender 1, scene 2 is replaced by scene 34.
                    if ((id = scenes[sceneIndex][scenePhase][scenePos++]) == 2 && gender == 1) {
                        id = 34;
                    }
                    enterScene(id);
                    return;
            }
        }
        if (scenePos == scenes[sceneIndex][scenePhase].length) {
            scenePos = 0;
            // Finishing phase 2 ends the scene: currentScene becomes 0 and every actor's state is
            // reset.
            if (scenePhase == 2) {
                currentScene = 0;
                for (int row = 0; row < 47; row++) {
                    if (actorTable[row] != null) {
                        actorTable[row].state = 0;
                    }
                }
                Unit.slideTimer = 5;
                scenePhase = 0;
                return;
            }
            scenePhase++;
        }
    }

    /**
     * Prepares the map over three frames. It frees the place, loads the map tables and sprite 137,
     * and marks newly added places for the reveal animation before switching to the map screen.
     */
    private static void loadMap() {
        if ((stage == 0) || (forceRedraw)) {
            screen.setColor(BLACK_BG);
            screen.fillRect(0, 0, 240, 320);
            textRenderer.drawString(screen, getString(1, 219), 240 / 2, 320 - 25, 0x11);
            if (stage == 0) {
                stage++;
            }
        }
        if (stage == 1) {
            resetState();
            loadResource("/d0", true);
            mapIcons = resourceBlobs[15];
            placeIcons = resourceBlobs[16];
            travelMinutes = resourceBlobs[36];
            cursorActor = new Unit(resourceBlobs[22]);
            closeResource();
            spriteFlags[137] = 2;
            spritePalettes[137] = 1;
            syncSprites();
            revealIcons = 0;
            // seenMapPlaces holds mapPlaces as of the previous visit, and each bit set since then marks
            // its icon for the reveal animation. For example, seenMapPlaces = 0b01, mapPlaces = 0b11 and
            // placeIcons[1] = 3 give revealIcons = 0b1000.
            if (seenMapPlaces != mapPlaces) {
                // Marks the icon of each newly added place for the reveal animation.
                for (int bit = 0; bit < 20; bit++) {
                    if (((seenMapPlaces & (1 << bit)) == 0)
                            && ((mapPlaces & (1 << bit)) != 0)) {
                        revealIcons |= (1 << placeIcons[bit]);
                    }
                }
                // Keeps the reveal running for at least 10 frames, since updateMap clears a reveal
                // bit only once holdTimer is 0.
                holdTimer = 10;
            }
            seenMapPlaces = mapPlaces;
            // mapEntryPlace remembers the level shown on entry. Leaving from mode 0 returns to it, and it
            // selects the travelMinutes row.
            mapEntryPlace = currentLevel;
            stage++;
        }
        if (stage == 2) {
            stage = 0;
            changeMode(0);
            setScreen(11, 0, 0);
        }
        drawProgressBar(stage, 2);
        if (forceRedraw) {
            forceRedraw = false;
        }
    }

    /**
     * Map screen. The cursor moves between available icons, confirming lists the places of one
     * icon, and leaving travels to the chosen place or back to the entry place, adding travel
     * minutes.
     */
    private static void updateMap() {
        int exitRequested = 0;
        sprites[137].drawGroup(screen, 0, 240 / 2, 320 / 2, 0, 0, 0);
        int slot = placeIcons[currentLevel];
        if (forceRedraw) {
            forceRedraw = false;
        }
        // The shared cursor entry 1 plays the reveal animation (18) first, otherwise a travel
        // marker: 5 over the target's icon and 4 elsewhere.
        if ((revealIcons != 0) || (targetPlace != 0)) {
            if (revealIcons != 0) {
                cursorActor.setAnimId(1, 18);
            } else if (slot != placeIcons[targetPlace]) {
                cursorActor.setAnimId(1, 4);
            } else {
                cursorActor.setAnimId(1, 5);
            }
            cursorActor.advanceAnim(1);
        }
        for (int idx = 0; idx < 8; idx++) {
            // mapIcons holds three bytes per icon: the card bit it needs, then x and y. Only
            // icons whose bit is set in mapPlaces are drawn.
            if ((mapPlaces & (1 << mapIcons[3 * idx])) != 0) {
                if (idx == slot) {
                    if ((timeMillis % 1000) < (1000 / 2)) {
                        sprites[137].drawGroup(screen, 5 + idx, 240 / 2, 320 / 2, 0, 0, 0);
                    }
                    cursorActor.setAnimId(0, 0);
                    cursorActor.advanceMainAnim();
                    cursorActor.drawRelative(screen, 0,
                            mapIcons[3 * idx + 1] & 0xff, mapIcons[3 * idx + 2] & 0xff);
                } else {
                    sprites[137].drawGroup(screen, 1, mapIcons[3 * idx + 1] & 0xff,
                            mapIcons[3 * idx + 2] & 0xff, 0, 0, 0);
                }
                // A revealing icon is drawn twice, once with bit 0 of entry 1's flags set.
                if ((revealIcons & (1 << idx)) != 0) {
                    cursorActor.drawRelative(screen, 1, mapIcons[3 * idx + 1] & 0xff, mapIcons[3 * idx + 2] & 0xff);
                    cursorActor.entryFlags[1] |= (1 << 0);
                    cursorActor.drawRelative(screen, 1, mapIcons[3 * idx + 1] & 0xff, mapIcons[3 * idx + 2] & 0xff);
                    cursorActor.entryFlags[1] &= (byte) ~(1 << 0);
                    if ((holdTimer == 0) && cursorActor.isAnimFinished(1)) {
                        revealIcons &= ~(1 << idx);
                    }
                } else if ((targetPlace != 0) && (idx == placeIcons[targetPlace])) {
                    cursorActor.drawRelative(screen, 1, mapIcons[3 * idx + 1] & 0xff, (mapIcons[3 * idx + 2] & 0xff) - 10);
                }
            }
        }
        // travelMinutes has 8 entries per row, read at row placeIcons[mapEntryPlace] and column slot; origin
        // 2 with slot 5 reads index 21. The value is passed to addPopup on exit.
        duration = travelMinutes[placeIcons[mapEntryPlace] * 8 + slot];
        screen.setColor(0);
        screen.fillRect(0, 280, 240, 320 - 280);
        screen.fillRect(0, 0, 240, 320 - 280);
        textRenderer.currentPalette = 1;
        textRenderer.drawString(screen, getString(1, 137 + mapIcons[3 * slot]), 240 / 2, 10, 0x11);
        redrawFlags |= (1 << 1) | (1 << 2);
        drawTexts();
        if (overlayState == 0) {
            if (((inputFlags & 0x1010) != 0) || ((inputFlags & 0x404) != 0)) {
                startInputLock(1);
                // This steps left with wraparound (0 goes to 7) and skips icons that are not
                // owned. At least one icon bit must be set in mapPlaces, or this loop never ends.
                do {
                    slot = (slot + 8 - 1) % 8;
                } while ((mapPlaces & (1 << mapIcons[3 * slot])) == 0);
            }
            if (((inputFlags & 0x2040) != 0) || ((inputFlags & 0x900) != 0)) {
                startInputLock(1);
                do {
                    slot = (slot + 1) % 8;
                } while ((mapPlaces & (1 << mapIcons[3 * slot])) == 0);
            }
            // Moving the cursor switches currentLevel to the place bit of the chosen icon.
            currentLevel = mapIcons[3 * slot];
            if ((inputFlags & 0x14020) != 0) {
                startInputLock(1);
                int count = 0;
                for (int j = 0; j < 20; j++) {
                    // Lists every available place whose icon is the chosen slot, as texts 137 +
                    // place, with all entries enabled.
                    if ((placeIcons[j] == slot) && ((mapPlaces & (1 << j)) != 0)) {
                        actionTable[1][count++] = (byte) (137 + j);
                    }
                }
                menuRows[1][0] = (byte) count;
                menuRows[1][3] = -1;
                menuRows[1][1] = 0;
                holdTimer = 0;
                // Confirming an entry then waits the 6-frame lock before exit.
                setMenu(1, 100, 320 / 2);
                changeMode(1);
            }
            if ((inputFlags & 0x8000) != 0) {
                exitRequested = 1;
            }
            setTexts(201, 206, 1, 1);
        } else if (overlayState == 1) {
            drawItemList(screen);
            moveMenuCursor(1);
            if ((inputFlags & 0x14020) != 0) {
                startInputLock(6);
                holdTimer = 6;
            }
            if ((inputFlags & 0x8000) != 0) {
                startInputLock(1);
                changeMode(0);
            }
            // Mode 1 exits only once holdTimer equals 1, after confirming set it to 6.
            if (holdTimer == 1) {
                exitRequested = 1;
            }
            setTexts(201, 206, 1, 1);
        } else if (overlayState == 2) {
            drawMessage();
            setTexts(200, 204, 1, 0);
        }
        if (exitRequested != 0) {
            if (overlayState == 1) {
                // The chosen list entry's text id minus 137 is the place index.
                currentLevel = (actionTable[1][menuRows[1][1]] & 0xff) - 137;
            } else {
                currentLevel = mapEntryPlace;
            }
            // 10080 = 7 * 1440. Level 3 is refused once counters[1] is more than that past baseTime,
            // so with baseTime at -10080, counters[1] = 1 is already refused.
            if ((currentLevel == 3)
                    && (counters[1] - baseTime > 10080)) {
                showMessage(236);
                return;
            }
            if ((closedPlaces & (1 << currentLevel)) != 0) {
                showMessage(234);
                return;
            }
            // Leaving frees the map sprite and adds the travel minutes as a popup.
            spriteFlags[137] = 6;
            // cursorActor is dropped on leaving, and loadMap builds a new one on the next
            // entry.
            cursorActor = null;
            holdTimer = 0;
            stage = 0;
            Unit.addPopup(1, 3, duration, false);
            setScreen(8, 0, 0);
        }
    }

	/**
	 * Pause menu with seven pages: 0 options, 1 goal, 2 player values, 3 items, 4 values row 2, 5
	 * name and progress, 6 job results. Horizontal keys cycle pages and vertical keys move within
	 * one, while question boxes and page notices take input first.
	 */
	private static void drawMenu(){			
			int pageCount = 0;
			if(stage==0){
				stopAllSounds();
				// The background goes into backBuffer once; each frame then copies 240x240 of it
				// to y 40.
				sprites[125].drawGroup(backGraphics,17, 120, 120, 0, 0, 0);
				setMenu(12, 120,170);
				// An odd pageNotices opens the menu on page 1 with that page's notice, matching
				// the bit 2p+1 rule for p = 1.
				if(pageNotices%2==1){
					openDialog(243,32,8);
					menuPage=1;
				}
				else{
					menuPage=0;
				}
				
				subPage=0;
				pageOffset=0;
				stage++;
			}
			if(forceRedraw){
				forceRedraw=false;
			}
			redrawFlags=-1;
			drawRegionCopy(0,0,240,240,0,40);
			if(redrawFlags==-1 || (redrawFlags&65536)!=0){
				textRenderer.currentPalette=1;
				textRenderer.drawBytes(screen, getBytes(1, 174+menuPage), 17, 95, 20);
				// The tab highlight steps 26 px per page.
				sprites[125].drawGroup(screen,33,28+menuPage*26,69,0,0,0);
				sprites[125].drawGroup(screen,18+menuPage,28+menuPage*26,69,0,0,0);
				redrawFlags&=-65537;
			}
			if(menuPage<4){
				drawHorizontalArrows(17,221,80);
				paintVerticalArrows(220, 113, 269);
			}
			if(menuPage==2 || menuPage==4){
				sprites[125].drawGroup(screen,37,15,121,0,0,0);
				drawingUnit=Unit.player;
				Unit.player.sprites[0].drawGroup(screen,0,37,191,0,0,0);
			}
			if(menuPage==1){
				effects.timer=15;
				if(goalDialog[1]>=0){
					drawItemPanel(goalDialog[1],102,140,true,false);
				}
				sprites[125].drawGroup(screen,26,118,133,0,0,0);
				try{
					textRenderer.currentPalette=0;
				
				if(goalDialog[0]>=0){
				// Long goal texts page with the vertical keys through pageOffset and
				// nextPageOffset.
				nextPageOffset=textRenderer.drawWrapped(screen,getBytes(4+chapter,goalDialog[0]),pageOffset,20,140,195,122,20);
				}
				}
				catch(Exception e){}
			}
			else if(menuPage==2){
				pageCount=2;
				// Six rows per sub-page: sub-page 0 shows values 0..5 and sub-page 1 values 6..10.
				for(int row=0;row<6;row++){
				int index;
				if((index=subPage*6+row)<=10){
				Unit.drawStatRow(index,0,0,85,120+row*25,stats[0][index],-1,0);
				}
				}
			}
			else if(menuPage==3){
				pageCount=7;
				int offsetY=0;
				int row=0;
				while(true){
				int itemId;
				if(subPage==6){
					if(row==0){
						itemId=34;
					}
					else{
					itemId=32;
					}
				}
				else{
				// Items 2 + 5 * subPage + row, so sub-page 1 starts at item 7; sub-page 6 shows
				// items 34 and 32.
				itemId=2+subPage*5+row;
				}
				// An item equal to its tierThresholds entry takes a 48 px row instead of 26. Rows
				// stop once the running offset passes 140.
				if(itemId==tierThresholds[indexForThreshold(itemId)-1]){
				offsetY+=48;
				}
				else{
				offsetY+=26;
				}
				effects.timer=15;
				drawItemPanel(itemId,102,120+offsetY,true,true);
				if(subPage==6&&row==1){break;}
				if(offsetY>140)break;
				row++;
				}
			}
			else if(menuPage==4){
				pageCount=1;
				// Values 1..6 of stats[2] on the only sub-page.
				for(int row=0;row<6;row++){
				int index;
				if((index=subPage*6+row+1)<7){
				Unit.drawStatRow(index,2,0,85,120+row*25,stats[2][index],-1,0);
				}
				}
			}
			else if(menuPage==5){
				sprites[125].drawGroup(screen,39,129,173,0,0,0);
				textRenderer.currentPalette=0;
				textRenderer.drawBytes(screen,nameBuffer,163,117,24);
				textRenderer.currentPalette=1;
				textRenderer.drawBytes(screen, getBytes(1, 193), 25, 136, 20);
				textRenderer.drawBytes(screen, getBytes(1, 191), 207, 136, 24);
				textRenderer.currentPalette=0;
				for(int row=0;row<5;row++){
				textRenderer.drawBytes(screen, getBytes(1, 195+row), 25, 155+row*22, 20); 
				int gems;
				// On gender 1 a chapter of 6 counts as 5. A row is lit when gems-2 >= row, so
				// 4 gems light rows 0 to 2.
				if((gems=chapter)==6&&gender==1){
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
			else if(menuPage==6){
				for(int row=0;row<3;row++){
				sprites[125].drawGroup(screen, 41, 20, 120+row*30, 0, 0, 0);
				sprites[125].drawGroup(screen, 42, 110, 120+row*30, 0, 0, 0);
				int slot,textId;
				if(row==0){
				// The first two rows swap with gender so that each text stays paired with its
				// own jobRecords slot.
				textId=gender==0?153:149;
				slot=gender==0?1:2;
				}
				else if(row==1){
				textId=gender==0?149:153;
				slot=gender==0?2:1;
				}
				else{
				textId=226;
				slot=0;
				}
				textRenderer.currentPalette=0;
				textRenderer.drawBytes(screen, getBytes(1, textId), 23, 120+row*30+5, 20);
				String moneyText;
				String countText;
				// A job never paid shows question marks. Language 1 puts the currency sign after
				// the number.
				if(jobRecords[slot][0]!=0){
					if(language!=1){
				moneyText="$ "+Unit.formatNumber(jobRecords[slot][0]);
					}
					else{
				moneyText=Unit.formatNumber(jobRecords[slot][0])+" $";
					}
				countText=""+jobRecords[slot][1];
				}
				else{
					if(language!=1){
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
			else if(menuPage==0){
				paintMenu(screen, 17,17, 1, 125, 0, false, 1, 0);
			}
			// 786438 = 0xC0006: both softkeys plus bits 0x40000 and 0x80000.
			redrawFlags=786438;
			effects.update(); 
			// An open question box takes all input; its answer is handled after the page code.
			if(choosing!=1){
			// pageNotices keeps two bits per menu page p: bit 2p+1 means a notice is pending and
			// bit 2p+2 means it has been seen. For page 3 these are bits 7 and 8. While the notice
			// is pending and unseen, it takes the input and page navigation is skipped.
			if((pageNotices & 1<<(menuPage<<1)+1)!=0 && (pageNotices & 1<<(menuPage<<1)+2)==0){
				setTexts(200, 204, 1,currentScene==0 && transitionType==0 ? 0 : 1);
			}
			else{
			if(menuPage==0){
				setTexts(201, 206, 1, 0);
			}
			else{
				setTexts(201, 200, 1, 0);	
			}
			}
			drawTexts();
			if((pageNotices & 1<<(menuPage<<1)+1)!=0 && (pageNotices & 1<<(menuPage<<1)+2)==0){
				if(handleDialogInput()==-1){
				// Setting the seen bit means this page's notice never reopens until pageNotices
				// is cleared on exit.
				pageNotices|= 1<<(menuPage<<1)+2;
				dialogTextId=0;
				}
				else{	
			drawDialog(1,dialogTextId);
				}
			}
			else{
			// Vertical keys page sub-pages within 0..pageCount - 1. Page 0 uses them to move the
			// option cursor instead.
			if (menuPage != 0) {
				if ((inputFlags & 0x404) != 0) {
					startInputLock(1);
					subPage--;
					if (subPage < 0) {
						subPage = 0;
					}
					pageOffset = 0;
				}
				if ((inputFlags & 0x900) != 0) {
					startInputLock(1);
					subPage++;
					if (subPage >= pageCount) {
						subPage = pageCount - 1;
					}
					// Paging right keeps pageOffset at least the value last returned by drawWrapped.
					if (nextPageOffset > pageOffset) {
						pageOffset = nextPageOffset;
					}
				}
			} else {
				moveMenuCursor(1);
				if ((inputFlags & 0x14020) != 0) {
					startInputLock(6);
					holdTimer = 6;
				}
				if (holdTimer == 1) {
					// 0xb9 asks to quit (text 247), 0xb8 asks to return to the main menu (text
					// 248), and 0xb5 toggles sound.
					switch (actionTable[menuRow][menuRows[menuRow][1]] & 0xff) {
						case 0xb9: {
							redrawFlags = 0x00080000;
							effects.update();
							startChoice(247, 1);
						}break;
						case 0xb8: {
							redrawFlags = 0x00080000;
							effects.update();
							startChoice(248, 1);
						}break;
						case 0xb5 /* Sound On/Off */: {
							soundEnabled = !soundEnabled;
							if (!soundEnabled) {
								stopAllSounds();
							} else {
								playSound(28);
							}
						}break;
					}
					// Cleared right away so the action runs once.
					holdTimer = 0;
				}
			}
			// Pages wrap: left from 0 goes to 6 and right from 6 to 0.
			if ((inputFlags & 0x1010) != 0) {
				startInputLock(1);
				menuPage--;
				subPage = 0;
				if (menuPage < 0) {
					menuPage = 6;
				}
			}
			if ((inputFlags & 0x2040) != 0) {
				startInputLock(1);
				menuPage++;
				subPage = 0;
				if (menuPage > 6) {
					menuPage = 0;
				}
			}
			
			if (menuPage > 0 && menuPage < 5) {
				// Pages 1..4 open their notice (texts 243..246) on the first visit while notices
				// exist: page 2 sets bit 5 and opens 244.
				if (pageNotices != 0 && (pageNotices & 1<<(menuPage<<1)+2)==0){
					pageNotices|=(1<<1+(menuPage<<1));
					openDialog(243+menuPage-1,32,8);
				}
			}
			// Back returns to play. It redraws the view buffer, clears the notices and holds
			// triggers for one second.
			if ((inputFlags & 0x8000) != 0) {
				startInputLock(1);
				screen.setColor(BLACK_BG);
				screen.fillRect(0, 0, 240, 320);
				setScreen(previousState, 0, 0);
				redrawBackBuffer = true;
				pageNotices = 0;
				pageOffset=0;
				nextPageOffset=0;
				waitTimer = 1;
			}
			}
			}
			else{
				updateChoice();
			}
			// A yes on the quit question sets gameState 0, which ends the run loop; choice is
			// cleared every frame this entry stays selected.
			if ((actionTable[menuRow][menuRows[menuRow][1]] & 0xff) == 0xB9) {
				if (choice == 2) {
					setScreen(0, 0, 0);
				}
				choice = 0;
				return;
			}
			if ((actionTable[menuRow][menuRows[menuRow][1]] & 0xff) == 0xB8) {
				if (choice == 2) {
					setScreen(6, 0, 0);
				}
				choice = 0;
				return;
			}
	}

	/**
	 * Job minigame for places 3, 16 and 12 (level index 0..2). Index 0 is a four-button memory
	 * game; indexes 1 and 2 catch falling symbols. Earnings are paid out when it ends.
	 */
	private static void updateJobGame(){
			if (forceRedraw) {
				setScreen(12, 0, 0);
				forceRedraw = false;
				return;
			}
			// Coming back from the pause menu keeps the game running from stage 2.
			if (previousState == 12) {
				stage = 2;
			}
			if (stage == 0) {
				screen.setColor(BLACK_BG);
				screen.fillRect(0, 0, 240, 320);
				textRenderer.currentPalette = 1;
				textRenderer.drawString(screen, getString(1, 219),120,160,17);
				changeMode(0);
				dialogSubject = -1;
				dialogType = 0;
				stage = 1;
			}
			else if (stage == 1) {
				if (currentLevel == 3) {
					levelIndex = 0;
				}
				else if (currentLevel == 16) {
					levelIndex = 1;
				}
				else if (currentLevel == 12) {
					levelIndex = 2;
				}
				// levelConfig keeps three bytes per field, one per level index, so field f of
				// index i is at 3f + i.
				symbolCount = levelConfig[0 + levelIndex]; // symbol count
				patternLength = levelConfig[3 + levelIndex]; // starting pattern length
				endLength = levelConfig[6 + levelIndex]; // pattern length that ends the game
				triesLeft = 3;
				earnings=0;
				spriteFlags[138 + levelIndex] = 2;
				spritePalettes[138 + levelIndex] = 1;
				syncSprites();
				changeMode(1);
				stage = 2;
			}
			if (stage >= 2) {
				if (overlayState != 8 && overlayState != 9 && overlayState != 3) {
					// Key code -6 opens the pause menu except in the hint, retry and game-over
					// modes.
					if ((inputFlags & 0x10000) != 0) {
						startInputLock(1);
						setScreen(12, 0, 0);
						return;
					}
				}
				switch (overlayState) {
				case 1: { // Pattern Generator, generate a new answer array to get ready for answering it.
					patternPos = 0;
					answerSequence[patternPos] = (byte)(abs(randomGenerator.nextInt()) % symbolCount);
					if (levelIndex >= 1) {
						// Levels 1 and 2: the catcher (frame 1) starts in column 1 at y 265, and
						// the falling rows take columns 0..2.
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
					// The loop writes indexes up to patternLength, so patternLength must stay below 10. A
					// symbolCount below 2 would never leave the do-while.
					while (patternPos < patternLength) {
						patternPos++;
						do {
							answerSequence[patternPos] = (byte)(abs(randomGenerator.nextInt()) % symbolCount);
						} while (answerSequence[patternPos] == answerSequence[patternPos - 1]);
					}
					// The first round shows the hint dialog; later rounds go straight to showing
					// the pattern.
					if (patternLength == levelConfig[3 + levelIndex]) {
						changeMode(3);
					} else {
						patternPos = -1;
						holdTimer = 8;
						changeMode(4);
					}
				}
				break;
				case 3: { // Show Hint Stage
					if (handleDialogInput() == -1) {
						patternPos = -1;
						holdTimer = 8;
						changeMode(4);
					}
				}
				break;
				case 4: { // Showing the Pattern
					// Each pattern step waits for holdTimer to run down to 0. patternPos starts at
					// -1, so the first step shows index 0.
					if (holdTimer == 0) {
						holdTimer = 8;
						patternPos++;
						if (patternPos == patternLength) {
							patternPos = -1;
							changeMode(5);
						} else {
							patternValue = answerSequence[patternPos];
						}
					}
				}
				break;
				case 5: { // Player repeats the pattern
					int pressedButton = -1;
					// Buttons follow the keys: 0x404 top (0), 0x900 bottom (2), 0x2040 right (1),
					// 0x1010 left (3).
					if ((inputFlags & 0x404) != 0) {
						pressedButton = 0;
					} else if ((inputFlags & 0x900) != 0) {
						pressedButton = 2;
					} else if ((inputFlags & 0x2040) != 0) {
						pressedButton = 1;
					} else if ((inputFlags & 0x1010) != 0) {
						pressedButton = 3;
					}
					if (levelIndex == 0) {
						if (pressedButton != -1) {
							startInputLock(1);
							patternValue = pressedButton;
							patternPos++;
							holdTimer = 16;
							// Each press lights the pressed button for 16 frames and is checked
							// against the next pattern entry.
							if (patternValue == answerSequence[patternPos]) {
								// patternPos has already been advanced, so the last correct press is
								// at patternLength-1.
								if (patternPos == patternLength - 1) {
									changeMode(7);
								}
							} else {
								changeMode(6);
							}
						}
						break;
					} else {
							// Right and left move the catcher within columns 0..2.
							if (pressedButton == 1) {
								startInputLock(1);
								if (grid[0][1] < 2) {
									grid[0][1]++;
								}
							}
							if (pressedButton == 3) {
								startInputLock(1);
								if (grid[0][1] > 0) {
									grid[0][1]--;
								}
							}
							// Every 9 frames patternValue becomes a 3-bit mask of columns 0..6
							// whose waiting symbol starts to fall.
							if (patternPos == -1 || spawnTimer == 0) {
								spawnTimer = 9;
								patternValue = abs(randomGenerator.nextInt()) % 7;
							}
							if (spawnTimer > 0) spawnTimer--;
							for (int column = 1; column < 4; column++) {
								int threshold = 0;
								if (levelIndex == 2) {
									// On level index 2 the catch line rises 8 px per caught
									// symbol, matching the stack drawn above the catcher. With
									// patternPos 0 it is 265 - 24 = 241.
									threshold = 265 - ((patternPos + 3) << 3);
								} else {
									threshold = 241;
								}
								// On the first frame (patternPos -1) every column is respawned without
								// scoring.
								if (patternPos == -1 || grid[column][2] >= threshold) {
									// A symbol reaching the line in the catcher's column scores.
									// Level 1 accepts any pattern entry not yet caught and marks
									// it -1, while level 2 needs the next entry in order. Symbols
									// in other columns just respawn.
									if (patternPos != -1 && grid[column][1] == grid[0][1]) {
										boolean matched = false;
										if (levelIndex != 2) {
											for (int k = 0; k < patternLength; k++) {
												if (answerSequence[k] == (grid[column][0] - 2)) {
													answerSequence[k] = -1;
													matched = true;
													break;
												}
											}
										} else {
											if (answerSequence[patternPos] == (grid[column][0] - 2)) {
											matched = true;
											}
										}
										if (matched) {
											patternPos++;
											if (patternPos == patternLength) {
												holdTimer = 16;
												changeMode(7);
											}
											else{
											playSound(28);
											}
										} 
										else{
										holdTimer = 16;
										changeMode(6);	
										}
									}
									// respawn the falling symbol at the top
									grid[column][2] = 60;
									// Frames 2 to symbolCount+1 map to answer values 0 to
									// symbolCount-1. The extra 0 to 2 on level index 2 can give a
									// frame that matches nothing.
									grid[column][0] = (byte)(2 + abs(randomGenerator.nextInt()) % symbolCount);
									if (levelIndex == 2 && abs(randomGenerator.nextInt() % 4) < 1) {
										grid[column][0] += abs(randomGenerator.nextInt()) % 3;
									}
								}
								// A falling symbol moves 7 px per frame; one waiting at y 60
								// starts only when its column bit is in the new mask.
								if (grid[column][2] != 60 || (spawnTimer == 0) && ((patternValue & (1 << (column - 1))) != 0) && grid[column][2] == 60) {
									grid[column][2] += 7;
								}
							}
					}
					if (patternPos == -1) {
						patternPos++;
					}
				}
				break;
				case 6: { // Wrong pattern, lose a try.
					if (holdTimer == 0) {
						playSound(26);
						// triesLeft is the number of tries left, starting at 3.
						triesLeft--;
						if (triesLeft > 0) {
							changeMode(9);
						} else {
							changeMode(8);
						}
					}
				}
				break;
				case 7: { // Pattern completed, lengthen it or finish
					if (holdTimer == 0) {
						// Each finished round pays 30 per symbol: length 4 adds 120.
						earnings += patternLength * 30;
						// The pattern grows until it reaches endLength-1, and then the game ends as
						// won.
						if (patternLength < (endLength - 1)) {
							patternLength++;
							playSound(28);
							if (levelIndex != 0) {
								changeMode(1);
							} else {
								changeMode(2);
							}
						} else {
							playSound(25);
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
						spriteFlags[138 + levelIndex] = 6;
						syncSprites();
						if (earnings != 0) {
							// Earnings go into the level's record and show as a popup; the counter
							// rises by 4 and a fixed popup of 240 is added.
							jobRecords[levelIndex][0] += earnings;
							Unit.addPopup(0, 3, earnings, false);
						}
						jobRecords[levelIndex][1] += 4;
						Unit.addPopup(1, 3, 240, false);
					}
				}
				break;
				case 9: { // Retry after a wrong pattern.
					if ((inputFlags & 0x14020) != 0) {
						startInputLock(1);
						if (levelIndex == 0) {
							// Setting patternPos to patternLength makes mode 2 add nothing, so the same
							// pattern is replayed.
							patternPos = patternLength;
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
				if (gameState != 10 && overlayState != 0) {
					// The level's background is drawn while the game is still on this screen.
					sprites[138 + levelIndex].drawGroup(screen, 0, 120, 160, 0, 0, 0);
				}
				screen.setColor(0);
				screen.fillRect(0, 0, 240, 40);
				screen.fillRect(0, 280, 240, 40);
				sprites[124].drawGroup(screen, 126, 12, 29, 0, 0, 0);
				textRenderer.currentPalette = 1;
				textRenderer.drawString(screen, ""+earnings, 25, 17, 20);
				screen.translate(0,0);
				textRenderer.currentPalette = levelConfig[9+levelIndex];
				textRenderer.drawString(screen, getString(1, levelConfig[12+levelIndex]&255), levelConfig[15+levelIndex]&255, levelConfig[18+levelIndex]&255, 20);
				textRenderer.currentPalette = levelConfig[21+levelIndex];
				textRenderer.drawBytes(screen, getBytes(1, 231), levelConfig[24+levelIndex]&255, levelConfig[27+levelIndex]&255, 20);
				// The round number counts from 1: patternLength minus the start length plus 1.
				textRenderer.drawString(screen,""+((patternLength-levelConfig[3+levelIndex])+1), 237, levelConfig[27+levelIndex]&255, 24);
				textRenderer.drawBytes(screen, getBytes(1, 230), levelConfig[24+levelIndex]&255, (levelConfig[27+levelIndex]&255)+10, 20);
				textRenderer.drawString(screen,""+triesLeft,237,(levelConfig[27+levelIndex]&255)+10,24);
				if (overlayState >= 3 && overlayState != 8) {
					if (levelIndex == 0) {
						// An odd holdTimer lights the active button, so it blinks as the timer
						// counts down.
						if (holdTimer > 0 && holdTimer % 2 == 1 && patternPos != -1) {
							int offsetY = 0;
							int offsetX = 0;
							// Button positions around 73,161: 0 above (y - 41), 2 below (y + 41),
							// 1 right (x + 41) and 3 left (x - 41).
							if (patternValue == 0 || patternValue == 2) {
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
							sprites[138 + levelIndex].drawGroup(screen, 2 + button, 73 + offsetX, 161 + offsetY, 0, 0, 0);
							if (holdTimer > 0 && patternPos != -1 && patternValue == button) {
								sprites[138 + levelIndex].drawGroup(screen, 6, 73 + offsetX, 161 + offsetY, 0, 0, 0);
							}
						}
					} else if (levelIndex >= 1) {
						if (levelIndex == 1) {
							// Level 1 lists the pattern in a zigzag at x 180 and 210, 20 px per
							// row. Caught entries disappear, and the entry being shown blinks.
							for (int n = 0; n < patternLength; n++) {
								if (overlayState == 4 && n == patternPos && holdTimer % 2 == 1) {
								continue;
								}
								if (answerSequence[n] != -1) {
								sprites[138 + levelIndex].drawGroup(screen, 2 + answerSequence[n], 180 + ((n % 2) * 30), 106 + (n * 20), 0, 0, 0);
								}
							}
						}
						else if (levelIndex == 2) {
							// Level 2 stacks the pattern 8 px per entry above y 265; in showing
							// mode only entries up to the current one are drawn.
							sprites[138 + levelIndex].drawGroup(screen, 1, 203, 265, 0, 0, 0);
							for (int n = 0; n < patternLength; n++) {
								int drop = 0;
								if (overlayState == 4) {
									if (n == patternPos) {
										// The symbol being shown drops 21 px per remaining
										// holdTimer step.
										drop = holdTimer * 21;
									}
									if (n > patternPos) {
										continue;
									}
								}
								sprites[138 + levelIndex].drawGroup(screen, 2 + answerSequence[n], 203, 265 - ((n + 1) << 3) - drop, 0, 0, 0);
							}
							if (overlayState > 4) {
								sprites[138 + levelIndex].drawGroup(screen, 10, 203, 265 - ((patternLength + 1) << 3), 0, 0, 0);
							}
						}
						// Levels 1 and 2 draw the falling symbols and the catcher only while the
						// player is playing or after.
						if (overlayState >= 5 && patternPos != -1) {
							for (int n = 0; n < 4; n++) {
								sprites[138 + levelIndex].drawGroup(screen, grid[n][0], 30 + (grid[n][1] * 50), grid[n][2], 0, 0, 0);
							}
							if (levelIndex == 2) {
								// On level 2 the caught symbols stack 8 px each on the catcher.
								for (int n = 0; n < patternPos; n++) {
									sprites[138 + levelIndex].drawGroup(screen, answerSequence[n] + 2, 30 + (grid[0][1] * 50), grid[0][2] - ((n + 1) << 3), 0, 0, 0);
								}
								if (patternPos == patternLength) {
									sprites[138 + levelIndex].drawGroup(screen, 10, 30 + (grid[0][1] * 50), grid[0][2] - ((patternLength + 1) << 3), 0, 0, 0);
								}
							}
						}
					}
				}
				if (overlayState != 8 && overlayState != 9) {
					if (overlayState == 3) {
						drawDialog(1, 221 + levelIndex);
					}
				} else {
					textRenderer.currentPalette = 0;
					sprites[124].drawGroup(screen, 40, 120, 160, 0, 0, 0);
					if (overlayState == 8) {
						textRenderer.drawBytes(screen, getBytes(1, 227), 120, 165, 17);
						String moneyText;
						if(language!=1){
						moneyText = "$ "+Unit.formatNumber(earnings);
						}
						else{
						moneyText = Unit.formatNumber(earnings)+" $";	
						}
						textRenderer.drawString(screen, moneyText, 120, 175, 17);
					} else {
						textRenderer.drawWrapped(screen, getBytes(1, (levelIndex == 0) ? 229 : 228), 0, 120, 177, 180, 160, 3);
					}
				}
				if (overlayState == 8 || overlayState == 9 || overlayState == 3) {
					setTexts(200, 204, 1, 0);
				} else {
					setTexts(200, 208, 1, 0);
				}
				redrawFlags |= 6;
				drawTexts();
				// Success (7) and failure (6) play effect animations 13 and 11 at the level's
				// effect position.
				if (overlayState == 6 || overlayState == 7) {
						effects.setMainAnim(overlayState == 7 ? 13 : 11);
						effects.entryFlags[0] &= -5;
						effects.advanceMainAnim();
						effects.drawRelative(screen, 0, levelConfig[30+levelIndex]&255, levelConfig[33+levelIndex]&255);
				}
					// Resets any vertical translation so later drawing starts untranslated.
					screen.translate(0,-screen.getTranslateY());
			}
	}

  /**
   * Ending screen showing the player's name. Confirming resets progress for a new round, saves,
   * and moves to the result screen.
   */
  private static void showEnding() {
    if (stage == 0) {
      spriteFlags[136] = 2;
      spritePalettes[136] = 1;
      syncSprites();
    }
    screen.setColor(BLACK_BG);
    screen.fillRect(0, 0, 240, 320);
    sprites[136].drawGroup(screen, 0, 120, 160, 0, 0, 0);

    textRenderer.currentPalette = 0;
    // The name bytes are turned into a String with the platform default encoding.
    textRenderer.drawString(screen, new String(nameBuffer) + " "
        + getString(2, 47), 120, 140, 17);
    if ((timeMillis % 1000L) < 500L) {
      textRenderer.currentPalette = 1;
      textRenderer.drawBytes(screen,
          getBytes(1, 218), 120, 295, 17);
    }
    if ((inputFlags & 0x14020) != 0) {
      resetState();
      startInputLock(1);
      if (textBanks[0] == null) {
        loadResource("/t" + language, true);
        loadStrings(0, resourceBlobs[0]);
        closeResource();
      }
      // resetProgress needs the stats rows allocated, which stateLoading has done.
      resetProgress();
      for (int i = 0; i < layoutSlots.length; i++)
        layoutSlots[i] = (byte) -1;
      currentLevel = 0;
      storyFlags = 0;
      for (int i = 0; i < 6; i++)
        reminder[i] = (short) 0;
      for (int i = 0; i < lastDialogs.length; i++) {
        for (int col = 0; col < lastDialogs[i].length; col++)
          lastDialogs[i][col] = (short) 0;
      }
      for (int i = 0; i < goalDialog.length; i++)
        goalDialog[i] = (byte) 0;
      persistAll(true);
      stopAllSounds();
      if (backBuffer == null || backBuffer.getWidth() != 240
          || backBuffer.getHeight() != 320) {
        backBuffer = null;
        backGraphics = null;
        System.gc();
        backBuffer = Image.createImage(240, 320);
      }
      backGraphics = backBuffer.getGraphics();
      // Sets gameState directly, so stage and holdTimer keep their values.
      gameState = 19;
    }
  }

  /**
   * Result screen after the ending. Confirming resets the places and dialogs, sets storyFlags to
   * 0xFFFFFF (the low 24 bits), saves, and opens the main menu or the more-games screen.
   */
  private static void showResultScreen() {
    screen.setColor(BLACK_BG);
    screen.fillRect(0, 0, 240, 320);
    textRenderer.currentPalette = 1;
    textRenderer.drawWrapped(screen, getBytes(1, 249), 0, 120, 160, 180,
        240, 3);
    setTexts(200, 204, 1, 0);
    redrawFlags |= (1 << 1) | (1 << 2);
    drawTexts();
    if ((inputFlags & 0x14020) != 0) {
      startInputLock(1);
      if (textBanks[0] == null) {
        loadResource("/t" + language, true);
        loadStrings(0, resourceBlobs[0]);
        closeResource();
      }
      for (int i = 0; i < layoutSlots.length; i++)
        layoutSlots[i] = (byte) -1;
      currentLevel = 0;
      storyFlags = 0xFFFFFF;
      for (int i = 0; i < 6; i++)
        reminder[i] = (short) 0;
      for (int i = 0; i < lastDialogs.length; i++) {
        for (int col = 0; col < lastDialogs[i].length; col++)
          lastDialogs[i][col] = (short) 0;
      }
      for (int i = 0; i < goalDialog.length; i++)
        goalDialog[i] = (byte) 0;
      persistAll(true);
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
        moreGamesSeen = 1;
        persistAll(true);
      }
    }
  }
  /**
   * Returns the 0-based position of the (kind, flags & 0x7F) pair among entries of that kind, and
   * appends the pair if it is new. Example: with (5,3) and (5,7) stored, (5,7) returns 1, while
   * (5,9) is appended, sets spritePalettes[5] to 3 and returns 2. paletteRequests has 100 rows, so
   * paletteRequestCount must stay below 100.
   */
  public static int paletteFor(int kind, int flags) {
    // count is the 1-based position among this kind's entries; the loop stops on a match, leaving
    // count at its position.
    int count = 1;
    int i;
    for (i = 0; i < paletteRequestCount; i++) {
      if ((paletteRequests[i][0] & 0xff) == kind) {
        if (paletteRequests[i][1] == (flags & 0x7F)) {
          break;
        }
        count++;
      }
    }
    // A new pair makes spritePalettes[kind] the number of distinct pairs, which syncSprites uses
    // as the palette count.
    if (i == paletteRequestCount) {
      spritePalettes[kind] = (short) count;
      paletteRequests[paletteRequestCount][0] = (byte) kind;
      paletteRequests[paletteRequestCount++][1] = (byte) (flags & 0x7F);
    }
    // A low nibble of 2 marks the sprite for loading, and 0x80 selects the per-entry palette path
    // in syncSprites.
    spriteFlags[kind] = (byte) 0x82;
    // The returned index is the palette the unit stores in paramBytes.
    return count - 1;
  }
  private static void syncSprites() {
    // spriteFlags 6 or 7 drops the built images, and 6 also frees all sprite data and the slot. A
    // low nibble of 2 means needed: spriteMap[i*2] names the /s resource (0..13) and spriteMap[i*2+1] the
    // blob inside it.
    boolean[] needed = new boolean[14];
    // Frees or trims sprites flagged 6 or 7, then gathers the /s files needed, so each file is
    // opened only once.
    for (int idx = 0; idx < 306; idx++) {
      if (spriteFlags[idx] >= 6 && spriteFlags[idx] <= 7) {
        if (sprites[idx] != null) {
          sprites[idx].images = null;
          if (spriteFlags[idx] == 0x06) {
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
            sprites[idx].animFrameCounts = null;
            sprites[idx].animOffsets = null;
            sprites[idx].animData = null;
            sprites[idx] = null;
            spritePalettes[idx] = 0;
          }
        }
        // The flag returns to 0 even when the slot held no sprite.
        spriteFlags[idx] = 0;
      }
      if ((spriteFlags[idx] & 0x0F) == 2)
        needed[spriteMap[idx << 1]] = true;
    }
    System.gc();
    for (int idx = 0; idx < 14; idx++) {
      if (needed[idx]) {
        loadResource("/s" + idx, true);
        for (int j = 0; j < 306; j++) {
          if ((spriteFlags[j] & 0x0F) == 2 && spriteMap[j << 1] == idx) {
            // An already built sprite is not reloaded, only given new palettes.
            if (sprites[j] == null) {
              sprites[j] = new SpriteFont();
              int colorMode = 0;
              // Colour mode 1 applies only to sprites 0..2 and 124..305 that carry flag 0x40.
              if ((spriteFlags[j] & 0x40) != 0 && (j < 3 || j > 123))
                colorMode = 1;
              sprites[j].load(resourceBlobs[spriteMap[(j << 1) + 1]], 0, colorMode);
            }
            if ((spriteFlags[j] & 0x0F) == 2 && sprites[j].pixelData != null) {
              // One palette is built per paletteRequests entry for j, each starting as a copy of palette
              // 0. Bits 0-3 pick a sprites[3] palette, copied into entries 3..5, and bits 4-6 pick
              // a sprites[4] palette, copied into entries 10..15. Sprites 3 and 4 must already
              // hold their palettes.
              if ((spriteFlags[j] & 0x80) != 0) {
                sprites[j].paletteCount = spritePalettes[j];
                int k = 0;
                // Palette slot k follows the order of this sprite's requests, the same order
                // paletteFor counted, so unit indexes match the built palettes.
                for (int k2 = 0; k2 < paletteRequestCount; k2++) {
                  if ((paletteRequests[k2][0] & 0xff) == j) {
                    int color = paletteRequests[k2][1] & 0xf, skin = (paletteRequests[k2][1] & 0x70) >> 4;
                    if (k != 0 && sprites[j].palettes[k] == null) {
                      sprites[j].palettes[k] = new int[sprites[j].palettes[0].length];
                      System.arraycopy(sprites[j].palettes[0], 0, sprites[j].palettes[k], 0,
                          sprites[j].palettes[k].length);
                    }
                    System.arraycopy(sprites[3].palettes[color], 0, sprites[j].palettes[k], 3, 3);
                    System.arraycopy(sprites[4].palettes[skin], 0, sprites[j].palettes[k], 10, 6);
                    sprites[j].buildImages(k, 0, -1, -1);
                    k++;
                  }
                  if (k == sprites[j].paletteCount)
                    break;
                }
              } else if (spritePalettes[j] != 0) {
                for (int k2 = 0; k2 < 16; k2++) {
                  if ((spritePalettes[j] & (1 << k2)) == 0)
                    continue;
                  if (sprites[j].images == null)
                    sprites[j].buildImages(k2, 0, -1, -1);
                  else {
                    if (sprites[j].images != null && sprites[j].images[k2] == null)
                      sprites[j].buildImages(k2, 0, -1, -1);
                  }
                }
                // The bitmask path drops the pixels after building, so this sprite cannot build
                // further palettes until it is freed and reloaded.
                sprites[j].pixelData = null;
              }
            }
            // Flag 1 marks the sprite as loaded; requesting it again only builds palettes while
            // pixels remain.
            spriteFlags[j] = 1;
          }
        }
        closeResource();
      }
    }
    // paletteRequests entries are used up by the loads above and are reused from index 0.
    paletteRequestCount = 0;
  }

  // ===========================================================
  // UNIT LIST
  // ===========================================================

  public static void addToList(Unit unit) {
    if (firstUnit == null) {
      firstUnit = unit;
      anchorUnit = unit;
      unit.next = null;
    } else {
      unit.next = anchorUnit.next;
      anchorUnit.next = unit;
    }
    lastAddedUnit = unit;
  }

  private static void clearList() {
    // Only the references are dropped; the units keep their next fields.
    if (firstUnit != null) {
      anchorUnit = null;
      firstUnit = null;
      lastAddedUnit = null;
    }
  }

  // ===========================================================
  // ACTOR LINKED-LIST (insertion sorted by y over slots 0..63)
  // ===========================================================

  public static void insertSortedObject(Unit unit, int entry) {
    insertAfter = listTail;
    int slot = insertAfter;
    do {
      slot = (slot + 1) % actors.length;
    } while ((activeMask & (1L << slot)) != 0L);
    unit.channel = (byte) slot;
    actors[slot] = unit;
    objectEntries[slot] = (byte) entry;
    findInsertPoint(slot, false);
    linkObject(slot);
  }

  // Walks the list from insertAfter (forwards or backwards) and leaves in
  // insertAfter the node after which the slot belongs, or -1 for the head.
  private static void findInsertPoint(int slot, boolean forward) {
    byte[] links = forward ? nextLinks : prevLinks;
    int sign = forward ? 1 : -1;
    // Backward, this walks prev links (prevLinks) and stops at the first node with a smaller y,
    // which is where the slot goes after. Forward, it walks next links (nextLinks) and stops
    // before the first node with a larger y. An equal y never stops the walk in either direction.
    for (int node = insertAfter; node != -1; node = links[node]) {
      if (!forward)
        insertAfter = node;
      if (sign * actors[slot].ys[objectEntries[slot] & 0xff]
          < sign * actors[node].ys[objectEntries[node] & 0xff]) {
        return;
      }
      if (forward)
        insertAfter = node;
    }
    if (!forward)
      insertAfter = -1;
  }

  /**
   * nextLinks holds next links and prevLinks holds prev links, with -1 ending both. listHead is
   * the smallest y and listTail the largest, and insertAfter -1 means insert at the head.
   */
  private static void linkObject(int slot) {
    if (insertAfter != -1) {
      nextLinks[slot] = nextLinks[insertAfter];
      nextLinks[insertAfter] = (byte) slot;
    } else {
      nextLinks[slot] = (byte) listHead;
      listHead = slot;
    }

    if (nextLinks[slot] != -1) {
      prevLinks[nextLinks[slot]] = (byte) slot;
    } else {
      listTail = (byte) slot;
    }
    prevLinks[slot] = (byte) insertAfter;
    activeMask |= (1L << slot);
  }

  /**
   * Marks every slot free and the list empty; the arrays keep their old contents until reused.
   */
  private static void resetObjectList() {
    activeMask = 0;
    listHead = -1;
    insertAfter = -1;
    listTail = -1;
  }

  /**
   * Removes slot: the head or tail pointer moves first, then the neighbours are joined and the
   * slot's bit cleared.
   */
  private static void unlinkObject(int slot) {
    if (slot == listHead) {
      listHead = nextLinks[slot];
    } else if (slot == listTail) {
      listTail = prevLinks[slot];
    }
    if (nextLinks[slot] != -1) {
      prevLinks[nextLinks[slot]] = prevLinks[slot];
    }
    if (prevLinks[slot] != -1) {
      nextLinks[prevLinks[slot]] = nextLinks[slot];
    }
    activeMask &= ~(1L << slot);
  }

  /**
   * Re-sorts slot after its y changed: forward (true) when it moved down, backward when it moved
   * up.
   */
  public static void reorderUnit(int slot, boolean forward) {
    insertAfter = slot;
    findInsertPoint(slot, forward);
    // The forward walk starts on the slot itself, so insertAfter stays at slot when the next node
    // already has a larger y, and the list is left untouched.
    if (insertAfter != slot) {
      unlinkObject(slot);
      linkObject(slot);
    }
  }

  /**
   * Animates the leader's entries from firstDrawnEntry that have a running frame timer, then every
   * sorted object in y order.
   */
  private static void updateObjects() {
    if (Unit.leader != null) {
      for (int p = Unit.firstDrawnEntry; p < Unit.leader.entryCount; p++) {
        if (Unit.leader.frameTimers[p] >= 0)
          Unit.leader.advanceAnim(p);
      }
    }
    for (int node = listHead; node != -1; node = nextLinks[node])
      actors[node].advanceAnim(objectEntries[node] & 0xFF);
  }

  private static void drawObjects(Graphics g, int sx, int sy) {
    if (Unit.leader != null) {
      // The last two leader entries are never drawn here, and entries before firstDrawnEntry are already
      // in the back buffer.
      for (int p = Unit.firstDrawnEntry; p < Unit.leader.entryCount - 2; p++) {
        if ((Unit.leader.entryFlags[p] & 0x80) != 0
            || !Unit.intersects(Unit.leader.getBounds(p), viewRects[1])
            || ((!altLayout && ((Unit.leader.entryFlags[p] & 0x20) != 0)))
            || ((altLayout && ((Unit.leader.entryFlags[p] & 0x40) != 0))))
          continue;

        // Entries using sprite 0xFA or 0xA7 with an active animation draw the player's animation
        // 0x45 under them while the player's main animation is 0x46..0x48.
        if ((Unit.leader.spriteIds[p] == 0xFA
            || Unit.leader.spriteIds[p] == 0xA7)
            && Unit.leader.animIds[p] >= 0) {
          if (Unit.player.animIds[0] >= 0x46
              && Unit.player.animIds[0] <= 0x48) {
            drawingUnit = Unit.player;
            Unit.player.sprites[0].drawAnim(g, 0x45, 0,
                Unit.player.xs[0] + sx - viewRects[1][0],
                Unit.player.ys[0] + sy - viewRects[1][1],
                Unit.player.entryFlags[0], 0, 0x00);
          }
        }
        Unit.leader.draw(g, p, sx - viewRects[1][0], sy - viewRects[1][1]);
      }
    }
    // Objects are drawn in ascending y, so lower ones cover higher ones; those outside the view
    // are skipped.
    for (int node = listHead; node != -1; node = nextLinks[node]) {
      if (!Unit.intersects(actors[node].getBounds(objectEntries[node] & 0xFF), viewRects[1]))
        continue;
      if ((actors[node].spriteIds[(objectEntries[node] & 0xFF)] == 0xFA
          || actors[node].spriteIds[(objectEntries[node] & 0xFF)] == 0xA7)
          && actors[node].animIds[(objectEntries[node] & 0xFF)] >= 0) {
        if (Unit.player.animIds[0] >= 0x46
            && Unit.player.animIds[0] <= 0x48) {
          drawingUnit = Unit.player;
          Unit.player.sprites[0].drawAnim(g, 0x45, 0,
              Unit.player.xs[0] + sx - viewRects[1][0],
              Unit.player.ys[0] + sy - viewRects[1][1],
              Unit.player.entryFlags[0], 0, 0x00);
        }
      }
      actors[node].draw(g, objectEntries[node] & 0xFF, sx - viewRects[1][0], sy - viewRects[1][1]);
    }
  }

  /**
   * Keeps backBuffer covering the view. Edges k 0 and 1 (left, top) move with sign +1 and 2 and 3
   * (right, bottom) with sign -1.
   */
  private static void scrollView() {
    for (int k = 0; k < 4; k++) {
      int iSign = k < 2 ? 1 : -1;
      // An edge still inside the buffer needs nothing; otherwise the buffer is moved so its
      // opposite edge lines up with the view's, or clamped to the limit in viewRects[0].
      if (iSign * viewRects[1][k] >= iSign * viewRects[2][k])
        continue;
      int offset = viewRects[2][k % 2 + 2] - viewRects[2][k % 2];
      // Example: view x 100..340, buffer 0..240 and right limit 480. For k 2, -(100 + 240) >=
      // -480, so the buffer becomes 100..340.
      if (iSign * (viewRects[1][(k + 2) % 4] - iSign * offset) >= iSign * viewRects[0][k]) {
        viewRects[2][(k + 2) % 4] = viewRects[1][(k + 2) % 4];
        viewRects[2][k] = viewRects[1][(k + 2) % 4] - iSign * offset;
      } else {
        viewRects[2][(k + 2) % 4] = viewRects[0][k] + iSign * offset;
        viewRects[2][k] = viewRects[0][k];
      }
      redrawBackBuffer = true;
    }
    if (redrawBackBuffer) {
      // Static entries up to the first animated one are drawn into the back buffer;
      // Unit.firstDrawnEntry is left at the first entry that is drawn every frame.
      if (Unit.leader != null) {
        for (Unit.firstDrawnEntry = 0; Unit.firstDrawnEntry < Unit.leader.entryCount; Unit.firstDrawnEntry++) {
          if ((Unit.leader.entryFlags[Unit.firstDrawnEntry] & 0x80) != 0)
            break;
          if (Unit.leader.frameTimers[Unit.firstDrawnEntry] >= 0)
            break;
          if (((!altLayout && ((Unit.leader.entryFlags[Unit.firstDrawnEntry] & 0x20) != 0)))
              || ((altLayout && ((Unit.leader.entryFlags[Unit.firstDrawnEntry] & 0x40) != 0))))
            continue;
          // An entry is drawn into the buffer unless it carries the hide bit of the player's
          // gender: 0x200 for gender 0, 0x100 for gender 1.
          if (!((Unit.player.gender == 0
              && (Unit.leader.entryFlags[Unit.firstDrawnEntry] & 0x200) == 0)
              || (Unit.player.gender == 1
                  && (Unit.leader.entryFlags[Unit.firstDrawnEntry] & 0x100) == 0)))
            continue;
          Unit.leader.draw(backGraphics, Unit.firstDrawnEntry, -viewRects[2][0],
              -viewRects[2][1]);
        }
      }
      redrawBackBuffer = false;
    }
  }

  /**
   * Copies part of backBuffer to the screen. Outside play it copies only when redrawFlags is -1,
   * and otherwise flushes the dirty rectangles if bit 0 is set.
   */
  private static void drawRegionCopy(int srcX, int srcY, int width, int height,
      int destX, int destY) {
    if (redrawFlags != -1 && gameState != 10) {
      if ((redrawFlags & 0x01) != 0) {
        flushDirtyRects();
      }
      return;
    }
    // Negative source corners are clamped to 0 without shrinking the size.
    if (srcX < 0)
      srcX = 0;
    if (srcY < 0)
      srcY = 0;
    screen.drawRegion(backBuffer, srcX, srcY, width, height, 0x00, destX, destY, 0x00);
  }

  private static void flushDirtyRects() {
    // Each row is x0, y0, x1, y1, copied to the same screen position; dirtyCount counts the rows in use,
    // at most 20.
    for (int i = 0; i < dirtyCount; i++) {
      screen.drawRegion(backBuffer, dirtyRects[i][0], dirtyRects[i][1],
          dirtyRects[i][2] - dirtyRects[i][0], dirtyRects[i][3] - dirtyRects[i][1], 0x00,
          dirtyRects[i][0], dirtyRects[i][1], 0x00);
    }
    dirtyCount = 0;
  }

  /**
   * Eases the view toward viewRects[3] by a fifth of the distance per frame. Below 5 px the target
   * is snapped to the view, so a distance of 23 moves 4, 3, 3, 2, 2, 1, 1, 1, 1 and stops 4 px
   * short.
   */
  private static void easeView() {
    for (int k = 0; k < 2; k++) {
      int distance;
      if (abs(distance = viewRects[3][k] - viewRects[1][k]) >= 5) {
        viewRects[1][k] += distance / 5;
        viewRects[1][k + 2] += distance / 5;
      } else if (distance != 0) {
        viewRects[3][k] = viewRects[1][k];
        viewRects[3][k + 2] = viewRects[1][k + 2];
      }
    }
  }

  // ===========================================================
  // MENUS
  // ===========================================================

  public static void setMenu(int row, int x, int y) {
    menuRow = row;
    menuX = x;
    menuY = y;
    previousLine = -1;
  }

  /**
   * Draws the seven-entry action ring from menu row 2, with the selected entry always at position
   * 0, and its name below.
   */
  private static void drawMenuFrame(Graphics g) {
    int tileIdx = 0;

    for (int j = 0; j < 7; ++j) {
      // Slot 0 always holds the selected entry, shown highlighted with tile entry+7. The other slots
      // follow in order, so with entry 3 they show 4, 5, 6, 0, 1, 2.
      int idx = (j + menuRows[2][1]) % 7;

      if (menuRows[2][1] != idx) {
        sprites[124].drawGroup(g, 132,
            ringPositions[(j << 1) + 0] & 0xff, ringPositions[(j << 1) + 1] & 0xff, 0, 0, 0);
        sprites[124].drawGroup(g, idx + 0,
            ringPositions[(j << 1) + 0] & 0xff, ringPositions[(j << 1) + 1] & 0xff, 0, 0, 0);
      } else {
        tileIdx = idx + 7;
      }
    }

    sprites[124].drawGroup(g, 14, ringPositions[0] & 0xff,
        ringPositions[1] & 0xff, 0, 0, 0);
    sprites[124].drawGroup(g, tileIdx, ringPositions[0] & 0xff, ringPositions[1] & 0xff, 0, 0,
        0);

    // The selected entry's name uses palette 0 when the entry is enabled.
    if ((menuRows[2][3] & (1 << menuRows[2][1])) != 0)
      textRenderer.currentPalette = 0;
    else
      textRenderer.currentPalette = 1;

    textRenderer.drawBytes(g,
        getBytes(1, actionTable[2][menuRows[2][1]] & 0xff),
        144, 65, 33);
  }

  /**
   * Draws menu row menuRow as a boxed list with only enabled entries and a bar highlight. A time
   * box below the selected line shows the action's minutes and price.
   */
  private static void drawItemList(Graphics g) {
    int max = 0;
    int rowCount = 0;
    int size = 0;

    // The box width follows the widest enabled entry (bit i of menuRows[row][3]), and each row is
    // 17 pixels high.
    for (int i = 0; i < menuRows[menuRow][0]; ++i) {
      if ((menuRows[menuRow][3] & (1 << i)) != 0) {
        rowCount++;
        textRenderer.measureBytes(g,
            getBytes(1, actionTable[menuRow][i] & 0xff),
            menuX, menuY, 0);
        if (max < (SpriteFont.textBounds[2] - SpriteFont.textBounds[0])) {
          max = SpriteFont.textBounds[2] - SpriteFont.textBounds[0];
        }
      }
    }

    // The box is the widest name plus 15 px, with the shadow, fill and border each offset by 3 px.
    size = max + 15;

    g.setColor(0x303030);
    g.fillRect(menuX - 5, menuY - 1,
        size, rowCount * 17 + 2);
    g.setColor(0xFF511F);
    g.fillRect(menuX - 8, menuY - 4,
        size, rowCount * 17 + 2);
    g.setColor(0xBA0307);
    g.drawRect(menuX - 9, menuY - 5,
        size + 1, rowCount * 17 + 3);
    paintMenu(g, 0, 17, -1, -1, size - 2, true,
        1, 0);

    redrawFlags |= (1 << 3);

    price = 0;
    if (gameState == 10) {
      duration = 0;

      int actionID = hotspotData[Unit.selectedHotspot][Unit.hotspotCursor + 1 + menuRows[menuRow][1]]
          & 0xFF;

      short entryFlags;

      // Action record: short flags at 1. Without 0x400 the price is at 3 and the minutes at 5;
      // with 0x400 there is no price and the minutes are at 3; 0x200 means no minutes.
      if (((entryFlags = readShort(placeActions[actionID], 1)) & 0x400) == 0)
        price = readShort(placeActions[actionID], 3);

      if ((entryFlags & 0x200) == 0)
        duration = readShort(placeActions[actionID],
            (entryFlags & 0x400) == 0 ? 5 : 3);
    }
    // hh:mm
    String hours;
    // Each part keeps its last two digits, so 75 minutes gives "01:15".
    hours = ("0") + (duration / 60);
    hours = (hours).substring((hours).length() - 2);
    String minutes;
    minutes = ("0") + (duration % 60);
    minutes = (minutes).substring((minutes).length() - 2);

    int y = selectedY + 17;
    sprites[124].drawGroup(g, 162 + (price != 0 ? 1 : 0),
        menuX, y, 0, 0, 0);
    textRenderer.drawString(g, hours + ":" + minutes,
        menuX - 52, y - 11,
        20);
    if (price != 0)
      textRenderer.drawString(g, ("" + price),
          menuX - 52, (y - 11) + 16,
          20);
  }

  /**
   * Draws the list of an action-ring sub menu (rows 3 and up) with a time box. Rows up to 6 take
   * minutes from actionMinutes, and later rows take price and minutes from the talk table.
   */
  private static void drawTimeSlot(Graphics g) {
    int j;

    // Frame 15 forms one line per entry at 13 px steps, closed by frame 17.
    for (j = 0; j < menuRows[menuRow][0]; j++) {
      sprites[124].drawGroup(g, 15, menuX - 5,
          menuY + j * 13 - 3, 0, 0, 0);
    }
    sprites[124].drawGroup(g, 17, menuX - 5,
        menuY + j * 13 - 3, 0, 0,
        0);
    paintMenu(g, 0, 13, 16,
        124, -1, false, 1, 5);
    redrawFlags |= (1 << 3);

    price = 0;
    duration = 0;
    if (menuRow <= 6) {
      // This branch reads actionMinutes by (menuRow - 3), so it expects rows 3..6.
      duration = actionMinutes[(menuRow - 3) * 2 + 1];
    } else {
      // Skip the entries before the selected one, then read its (tag, value) pairs.
      int pos = 0;
      for (int i = 0; i < menuRows[menuRow][1]; i++) {
        int entryLength = talkEffects[menuRow - 7][pos++] * 2;
        pos += entryLength;
      }
      byte pairCount = talkEffects[menuRow - 7][pos++];
      // pos advances once in the body and once in the loop header, which is two bytes per pair.
      for (int k = 0; k < pairCount; k++, pos++) {
        byte tag = talkEffects[menuRow - 7][pos++];
        byte value = talkEffects[menuRow - 7][pos];
        if (tag == 12) {
          price = value;
          // A stored -12 stands for -1200.
          if (price == -12)
            price *= 100;
        } else if (tag == 13) {
          duration = value;
        }
      }
    }

    // hh:mm
    String hours;
    hours = ("0") + (duration / 60);
    hours = (hours).substring((hours).length() - 2);
    String minutes;
    minutes = ("0") + (duration % 60);
    minutes = (minutes).substring((minutes).length() - 2);

    int y = selectedY + 13;
    sprites[124].drawGroup(g, (162 + (price != 0 ? 1 : 0)),
        menuX, y, 0, 0, 0);
    textRenderer.drawString(g, hours + ":" + minutes,
        menuX - 52, y - 11, 20);
    if (price != 0)
      textRenderer.drawString(g, ("" + price),
          menuX - 52, (y - 11) + 16,
          20);
  }

    /**
     * redrawFlags bits: 1 partial menu redraw, 2 left softkey, 4 right softkey, 8 full menu redraw. 0x80000 is
     * set with either softkey.
     */

    /**
     * While pendingInputLock is above zero, key presses are ignored.
     */

    private static void paintMenu(Graphics graphics, int align, int lineHeight, int frame, int sprite, int barWidth,
            boolean hideDisabled, int textSet, int xOffset) {
        int y;
        // Bit 8 asks for a full redraw. Bit 1 repaints only the line selected before (previousLine)
        // and the selected line.
        if ((redrawFlags & 8) != 0 || (redrawFlags & 1) != 0) {
            y = menuY;
            for (int line = 0; line < menuRows[menuRow][0]; line++) {
                if (line == menuRows[menuRow][1]) {
                    selectedY = y;
                    // The highlight is drawn only on even holdTimer values.
                    if (holdTimer % 2 == 0) {
                        if (frame >= 0) {
                            sprites[sprite].drawGroup(graphics, frame, menuX, y, 0, 0, 0);
                            sprites[sprite].computeGroupBounds(clipBuffer, frame, 0, 0, 0, -menuX, -y);
                            System.arraycopy(clipBuffer, 0, clipRects[2], 0, clipBuffer.length);
                        } else if (barWidth > 0) {
                            screen.setColor(16774570);
                            screen.fillRect(menuX - 7, y - 3, barWidth, 17);
                        }
                    }
                }
                // Main menu action 16 gets a coloured box when not selected, and a blinking badge
                // until the more-games screen has been visited.
                if (menuRow == 0 && (actionTable[menuRow][line] & 0xFF) == 16) {
                    if (line != menuRows[menuRow][1]) {
                        textRenderer.measureBytes(graphics, getBytes(textSet, actionTable[menuRow][line] & 0xFF),
                                menuX + xOffset,
                                y,
                                align);
                        screen.setColor(16320839);
                        screen.fillRect(SpriteFont.textBounds[0] - 3, SpriteFont.textBounds[1],
                                SpriteFont.textBounds[2] - SpriteFont.textBounds[0] + 5,
                                SpriteFont.textBounds[3] - SpriteFont.textBounds[1] + 5);
                    }
                    if (moreGamesSeen == 0 && timeMillis % 1000L < 500L) {
                        sprites[125].drawGroup(screen, 44, 200, y, 0, 0, 0);
                    }
                }
                if ((redrawFlags & 8) != 0 || line == previousLine || line == menuRows[menuRow][1]) {
                    if ((menuRows[menuRow][3] & 1 << line) != 0
                            && (menuRow != 0 || (actionTable[menuRow][line] & 0xFF) != 16)) {
                        textRenderer.currentPalette = 0;
                    } else {
                        textRenderer.currentPalette = 1;
                    }
                    // This reduces to "disabled and hideDisabled". Such a line is not drawn, and y
                    // steps back so the increment below cancels out and the list closes up.
                    if ((menuRows[menuRow][3] & 1 << line) == 0 &&
                            ((menuRows[menuRow][3] & 1 << line) != 0 || hideDisabled)) {
                        y -= lineHeight;
                    } else {
                        // The sound entries (action 24 of row 11 and 181 of row 12) append the on
                        // or off text to their label.
                        if ((menuRow == 11 && (actionTable[menuRow][line] & 0xFF) == 24)
                                || (menuRow == 12 && (actionTable[menuRow][line] & 0xFF) == 181)) {
                            String head = new String(getBytes(textSet, actionTable[menuRow][line] & 0xFF));
                            String full;
                            if (soundEnabled) {
                                full = new StringBuffer().append(head)
                                        .append(new String(getBytes(textSet, menuRow == 11 ? 25 : 182)))
                                        .toString();
                            } else {
                                full = new StringBuffer().append(head)
                                        .append(new String(getBytes(textSet, menuRow == 11 ? 26 : 183)))
                                        .toString();
                            }
                            textRenderer.drawString(graphics, full, menuX + xOffset, y, align);
                        } else {
                            textRenderer.drawBytes(graphics, getBytes(textSet, actionTable[menuRow][line] & 0xFF),
                                    menuX + xOffset,
                                    y, align);
                        }
                        if (line == menuRows[menuRow][1]) {
                            // Frame 27, flipped, marks the selected line just left of the text
                            // bounds the draw call left in SpriteFont.textBounds.
                            sprites[125].drawGroup(screen, 27, SpriteFont.textBounds[0] - 4,
                                    SpriteFont.textBounds[1] + lineHeight / 2, 1, 0, 0);
                        }
                    }
                }
                y += lineHeight;
            }
            // Only bit 3 is cleared here; callers reset bit 0 themselves.
            redrawFlags &= 0xFFFFFFF7;
        }
    }

    /**
     * Blinking left and right arrows (frame 27, the right one flipped), shown for half of every
     * second.
     */
    private static void drawHorizontalArrows(int leftX, int rightX, int y) {
        if (timeMillis % 1000L < 500L) {
            sprites[125].drawGroup(screen, 27, leftX, y, 0, 0, 0);
            sprites[125].drawGroup(screen, 27, rightX, y, 1, 0, 0);
        }
    }

    private static void paintVerticalArrows(int x, int y1, int y2) {
        if (timeMillis % 1000L < 500L) {
            sprites[125].drawGroup(screen, 28, x, y1, 0, 0, 0);
            sprites[125].drawGroup(screen, 29, x, y2, 0, 0, 0);
        }
    }

    // Moves the menu selection to the next or previous enabled item
    private static void moveMenuCursor(int buttons) {
        if ((buttons & 1) != 0 && (inputFlags & 0x900) != 0 ||
                (buttons & 2) != 0 && (inputFlags & 0x2040) != 0) {
            startInputLock(1);
            // The old selection is kept in previousLine so paintMenu repaints it unhighlighted.
            previousLine = menuRows[menuRow][1];
            redrawFlags |= 1;
            // Example: 5 entries, selection 4 and entry 0 disabled; moving down goes to 1.
            int index = (menuRows[menuRow][1] + 1) % menuRows[menuRow][0];
            while ((menuRows[menuRow][3] & 1 << index) == 0) {
                index = (index + 1) % menuRows[menuRow][0];
            }
            menuRows[menuRow][1] = (byte) index;
        } else if ((buttons & 1) != 0 && (inputFlags & 0x404) != 0 ||
                (buttons & 2) != 0 && (inputFlags & 0x1010) != 0) {
            startInputLock(1);
            previousLine = menuRows[menuRow][1];
            redrawFlags |= 1;
            int index;
            if ((index = menuRows[menuRow][1] - 1) < 0) {
                index += menuRows[menuRow][0];
            }

            while ((menuRows[menuRow][3] & 1 << index) == 0) {
                if (--index < 0) {
                    index += menuRows[menuRow][0];
                }
            }
            menuRows[menuRow][1] = (byte) index;
        }
    }

    /**
     * Fetches the softkey texts again from the current bank, needed after the banks were reloaded
     * in a new language.
     */
    private static void refreshSoftkeys() {
        if (softkeyBank != -1) {
            leftSoftkeyText = getBytes(softkeyBank, leftSoftkeyId);
            redrawFlags |= 0x80002;
            rightSoftkeyText = getBytes(softkeyBank, rightSoftkeyId);
            redrawFlags |= 0x80004;
        }
    }

    /**
     * Sets the softkey texts, right id first. They are only fetched when an id changes, so a bank
     * change with the same ids needs refreshSoftkeys.
     */
    public static void setTexts(int rightTextId, int leftTextId, int bank, int unused) {
        softkeyBank = bank;
        if (leftSoftkeyId != leftTextId || rightSoftkeyId != rightTextId) {
            leftSoftkeyId = leftTextId;
            leftSoftkeyText = getBytes(bank, leftTextId);
            redrawFlags |= 0x80002;
            rightSoftkeyId = rightTextId;
            rightSoftkeyText = getBytes(bank, rightTextId);
            redrawFlags |= 0x80004;
        }
    }

    /**
     * Draws the softkeys that redrawFlags bits 1 and 2 request and records their text bounds for
     * later clipping.
     */
    private static void drawTexts() {
        textRenderer.currentPalette = 0;
        // The lineGap is zeroed for softkey text and restored afterwards.
        int savedLineGap = textRenderer.lineGap;
        textRenderer.lineGap = 0;
        if (leftSoftkeyText != null && (redrawFlags & 2) != 0) {
            // One-byte labels are drawn without the label background frame.
            if (leftSoftkeyText.length > 1) {
                sprites[125].drawGroup(screen, 47, 0, 320, 0, 0, 0);
            }
            textRenderer.drawBytes(screen, leftSoftkeyText, 33, 319, Graphics.HCENTER | Graphics.BOTTOM);
            System.arraycopy(SpriteFont.textBounds, 0, clipRects[0], 0, SpriteFont.textBounds.length);
            redrawFlags &= 0xFFFFFFFD;
        }
        if (rightSoftkeyText != null && (redrawFlags & 4) != 0) {
            if (rightSoftkeyText.length > 1) {
                sprites[125].drawGroup(screen, 48, 240, 320, 0, 0, 0);
            }
            textRenderer.drawBytes(screen, rightSoftkeyText, 207, 319, Graphics.HCENTER | Graphics.BOTTOM);
            System.arraycopy(SpriteFont.textBounds, 0, clipRects[1], 0, SpriteFont.textBounds.length);
            redrawFlags &= 0xFFFFFFFB;
        }
        textRenderer.lineGap = savedLineGap;
    }

    /**
     * keyPressed ignores keys while pendingInputLock is above zero. Held and flagged keys are cleared.
     */
    public static void startInputLock(int ticks) {
        pendingInputLock = ticks;
        // Clearing inputFlags too makes the rest of this frame's screen code see no key, so one
        // press cannot fire two branches.
        inputFlags = (pressedKeys = inputKeys = 0);
    }

    public final void keyPressed(int keyCode) {
        if (pendingInputLock > 0) {
            return;
        }
        // Only the latest key is kept, since a new press replaces the stored bits.
        inputKeys = mapKeyCode(keyCode);
    }

    /**
     * Held keys already stay in inputKeys until release, so repeats add nothing.
     */
    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
        int flag = mapKeyCode(keyCode);
        // A key already taken into inputFlags is dropped from inputKeys. Otherwise the release is
        // queued in keyResetRequest so a press and release within one frame is not lost.
        if ((inputFlags & flag) != 0) {
            inputKeys &= ~flag;
        } else {
            keyResetRequest |= flag;
        }
    }

    // Maps a device key code to an internal key bit
    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -7:
                return 32768;
            case -6:
                return 65536;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 23:
                return 131072;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
        }
        // Unlisted key codes map to 0 and have no effect.
        return 0;
    }

    /**
     * Needs every stats row allocated, stats[0] at least 5 long and stats[1] longer than
     * 32 + gender.
     */
    private static void resetProgress() {
        // Every place starts with script-built layouts.
        for (int i = 0; i < layoutSlots.length; i++) {
            layoutSlots[i] = -1;
        }
        int j;
        for (int i = 0; i < 3; i++) {
            for (j = 0; j < stats[i].length; j++) {
                stats[i][j] = 0;
            }
        }
        for (int i = 0; i < 2; i++) {
            counters[i] = 0;
        }
        for (int i = 0; i < 3; i++) {
            for (j = 0; j < 47; j++) {
                unitStats[i][j] = 0;
            }
        }
        mapPlaces = 0;
        closedPlaces = 0;
        chapter = 0;
        for (int i = 0; i < viewRects.length; i++) {
            for (j = 0; j < viewRects[0].length; j++) {
                // Every view rectangle starts as 0,0 to 240,240.
                viewRects[i][j] = j < 2 ? 0 : 240;
            }
        }
        for (int i = 0; i < 3; i++) {
            for (j = 0; j < 2; j++) {
                jobRecords[i][j] = 0;
            }
        }
        for (int i = 0; i < 6; i++) {
            reminder[i] = 0;
        }
        for (int i = 0; i < 47; i++) {
            for (j = 0; j < 3; j++) {
                lastDialogs[i][j] = 0;
            }
        }
        baseTime = -10080;
        savedPreset = 0;
        unlockedPresets = 64;
        storyProgress = 0;
        firstTrigger = 0;
        storyFlags = 0;
        pageNotices = 0;
        for (int i = 0; i < 20; i++) {
            usedActions[i] = 0;
        }
        counters[0] = 250;
        // The clock starts at minute 540, 9:00 on day 0, with 250 in counters[0].
        counters[1] = 540;
        stats[0][0] = 80;
        stats[0][1] = 40;
        stats[0][2] = 40;
        stats[0][3] = 60;
        stats[0][4] = 100;
        // Only the chosen side's partner value starts at 60.
        stats[1][32 + gender] = 60;
        for (int i = 0; i < goalDialog.length; i++) {
            goalDialog[i] = 0;
        }
        // Screen 4 also clears the language.
        if (gameState == 4) {
            language = -1;
        }
    }

    /**
     * true saves and false loads. langOnly is false, so a load restores every field.
     */
    private static void persistAll(boolean save) {
        persist(save, false);
    }

    /**
     * Writes or reads one 471-byte record. Layout: fixed fields 0..19, places 20..39, stats[0]
     * 40..51, counters 52..59, stats[1] 60..106, stats[2] 107..120, appearance 121..132, name
     * length 133, name 134..145, jobs 146..169, reminder 170..181, dialogs 182..463, goal
     * 464..465, baseTime 466..469, more-games flag 470.
     */
    private static void persist(boolean save, boolean langOnly) {
        RecordStore store = null;
        try {
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore(cmpTag, true))
                    .enumerateRecords(null, null, false);
            if (save) {
                int i;
                byte[] data;
                (data = new byte[471])[0] = (byte) language;
                data[1] = (byte) currentLevel;
                data[2] = (byte) storyProgress;
                writeInt(data, 3, storyFlags);
                data[7] = (byte) firstTrigger;
                writeInt(data, 8, mapPlaces);
                writeInt(data, 12, closedPlaces);
                data[16] = (byte) chapter;
                data[17] = (byte) gender;
                data[18] = (byte) savedPreset;
                data[19] = (byte) unlockedPresets;
                System.arraycopy(layoutSlots, 0, data, 20, layoutSlots.length);
                int pos = 20 + layoutSlots.length;
                System.arraycopy(stats[0], 0, data, pos, stats[0].length);
                int pos2 = pos + stats[0].length;
                for (i = 0; i < 2; i++) {
                    writeInt(data, pos2, counters[i]);
                    pos2 += 4;
                }
                System.arraycopy(stats[1], 0, data, pos2, stats[1].length);
                int pos3 = pos2 + stats[1].length;
                System.arraycopy(stats[2], 0, data, pos3, stats[2].length);
                int pos4 = pos3 + stats[2].length;
                // Only the 12-byte slice of appearance for the current gender is saved. For
                // example, gender 1 uses appearance[12..23].
                System.arraycopy(appearance, gender * 6 * 2, data, pos4, 12);
                pos4 += 12;
                data[pos4++] = (byte) nameBuffer.length;
                System.arraycopy(nameBuffer, 0, data, pos4, nameBuffer.length);
                // The name slot is a fixed 12 bytes whatever the length byte says, so the
                // fields after it keep fixed positions only while that length is at most 12.
                pos4 += 12;
                int row;
                int col;
                for (row = 0; row < 3; row++) {
                    for (col = 0; col < 2; col++) {
                        writeInt(data, pos4, jobRecords[row][col]);
                        pos4 += 4;
                    }
                }
                int idx;
                for (idx = 0; idx < 6; idx++) {
                    writeShort(data, pos4, reminder[idx]);
                    pos4 += 2;
                }
                for (row = 0; row < 47; row++) {
                    for (col = 0; col < 3; col++) {
                        writeShort(data, pos4, lastDialogs[row][col]);
                        pos4 += 2;
                    }
                }
                for (idx = 0; idx < 2; idx++) {
                    data[pos4++] = goalDialog[idx];
                }
                writeInt(data, pos4, baseTime);
                pos4 += 4;
                data[pos4] = moreGamesSeen;
                // The first record is overwritten when present, so the store keeps a single save.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] record;
                int i;

                // Read as a signed byte, so a saved -1 comes back as -1. With langOnly set, this
                // is the only field restored.
                language = (record = store.getRecord(enumeration.nextRecordId()))[0];
                if (!langOnly) {
                    currentLevel = record[1];
                    // storyProgress and firstTrigger are masked to 0..255. The other single-byte
                    // fields keep their sign.
                    storyProgress = record[2] & 255;
                    storyFlags = readInt(record, 3);
                    firstTrigger = record[7] & 255;
                    mapPlaces = readInt(record, 8);
                    closedPlaces = readInt(record, 12);
                    chapter = record[16];
                    gender = record[17];
                    savedPreset = record[18];
                    unlockedPresets = record[19];
                    System.arraycopy(record, 20, layoutSlots, 0, layoutSlots.length);
                    int pos = 20 + layoutSlots.length;
                    System.arraycopy(record, pos, stats[0], 0, stats[0].length);
                    int pos2 = pos + stats[0].length;
                    for (i = 0; i < 2; i++) {
                        counters[i] = readInt(record, pos2);
                        pos2 += 4;
                    }
                    System.arraycopy(record, pos2, stats[1], 0, stats[1].length);
                    int pos3 = pos2 + stats[1].length;
                    System.arraycopy(record, pos3, stats[2], 0, stats[2].length);
                    int pos4 = pos3 + stats[2].length;
                    // gender was restored a few lines above, so the slice is written back at
                    // the saved gender's offset.
                    System.arraycopy(record, pos4, appearance, gender * 6 * 2, 12);
                    pos4 += 12;
                    nameBuffer = new byte[record[pos4++]];
                    System.arraycopy(record, pos4, nameBuffer, 0, nameBuffer.length);
                    pos4 += 12;
                    int row;
                    int col;
                    for (row = 0; row < 3; row++) {
                        for (col = 0; col < 2; col++) {
                            jobRecords[row][col] = readInt(record, pos4);
                            pos4 += 4;
                        }
                    }
                    for (int idx = 0; idx < 6; idx++) {
                        reminder[idx] = readShort(record, pos4);
                        pos4 += 2;
                    }
                    for (row = 0; row < 47; row++) {
                        for (col = 0; col < 3; col++) {
                            lastDialogs[row][col] = readShort(record, pos4);
                            pos4 += 2;
                        }
                    }
                    for (i = 0; i < 2; i++) {
                        goalDialog[i] = record[pos4++];
                    }
                    baseTime = readInt(record, pos4);
                    pos4 += 4;
                    moreGamesSeen = record[pos4];
                }
            } else {
                // Without a saved record, progress starts from the defaults.
                resetProgress();
            }
            // Every failure in opening, reading or writing is swallowed, and the store is still
            // closed below.
            enumeration.destroy();
        } catch (Exception ex) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // Splits a block of zero-terminated strings into a text bank
    private static void loadStrings(int bank, byte[] data) {
        // A loaded bank is left as it is, so a reload needs unloadStrings first.
        if (textBanks[bank] != null) {
            return;
        }
        int pos = 0;
        // A little-endian short gives the string count, followed by that many strings each ended
        // by a 0 byte.
        short count = readShort(data, 0);
        pos += 2;
        textBanks[bank] = new byte[count][];
        for (int s = 0; s < count; s++) {
            int len;
            for (len = 0; data[pos + len] != 0; len++) {
            }
            textBanks[bank][s] = new byte[len];
            System.arraycopy(data, pos, textBanks[bank][s], 0, len);
            pos += len + 1;
        }
    }

    /**
     * Drops the strings of bank so a later loadStrings reads them again.
     */
    private static void unloadStrings(int bank) {
        if (textBanks[bank] == null) {
            return;
        }
        for (int j = 0; j < textBanks[bank].length; j++) {
            textBanks[bank][j] = null;
        }
        textBanks[bank] = null;
    }

    /**
     * Returns string stringId of bank as ISO-8859-1 text, or "" when out of range; string 29 of
     * bank 0 gets a fixed suffix.
     */
    private static String getString(int bank, int stringId) {
        if (stringId >= 0 && stringId < textBanks[bank].length) {
            if (bank == 0 && stringId == 29) {
                String text = new String(textBanks[bank][stringId]);
                return new StringBuffer().append(text).append("COPYRIGHT \u00a9 2007 EXAMPLE STUDIO")
                        .toString();
            }
            try {
                return new String(textBanks[bank][stringId], "ISO-8859-1");
            } catch (Exception ex) {
                return new String(textBanks[bank][stringId]);
            }
        }
        return "";
    }

    /**
     * Returns the bank's own array, so a caller that changes it changes the stored string.
     */
    public static byte[] getBytes(int bank, int id) {
        return textBanks[bank][id];
    }

    /**
     * Writes value little-endian at pos and returns the next position.
     */
    private static int writeShort(byte[] bytes, int pos, short value) {
        bytes[pos++] = (byte) (value & 255);
        bytes[pos++] = (byte) (value >>> 8 & 255);
        return pos;
    }

    /**
     * Little-endian and signed: bytes 0xFF 0xFF give -1.
     */
    public static short readShort(byte[] bytes, int pos) {
        return (short) ((bytes[pos++] & 255) | (bytes[pos] & 255) << 8);
    }

    private static int writeInt(byte[] bytes, int pos, int value) {
        bytes[pos++] = (byte) (value & 255);
        bytes[pos++] = (byte) (value >>> 8 & 255);
        bytes[pos++] = (byte) (value >>> 16 & 255);
        bytes[pos++] = (byte) (value >>> 24 & 255);
        return pos;
    }

    /**
     * Little-endian 32-bit read; bytes 1, 0, 0, 0 give 1.
     */
    public static int readInt(byte[] bytes, int pos) {
        return bytes[pos++] & 255 | (bytes[pos++] & 255) << 8 | (bytes[pos++] & 255) << 16
                | (bytes[pos] & 255) << 24;
    }

    /**
     * Little-endian 64-bit read used for stored layout masks.
     */
    private static long readLong(byte[] bytes, int pos) {
        long result = 0L;
        for (int i = 0; i < 8; i++) {
            result |= (long) (bytes[pos++] & 255) << i * 8;
        }
        return result;
    }

    /**
     * Header: a 2-byte little-endian count, then count 4-byte little-endian offsets, the last
     * being the end mark. Offsets {0,10,10,25} give entries of 10, 0 and 15 bytes. preloadAll
     * loads every entry into memory and closes the stream. Otherwise the stream stays open for
     * forward-only reads.
     */
    public static void loadResource(String name, boolean preloadAll) {
        // Asking again for the open resource keeps it, with its blobs and stream position.
        if (name.equals(loadedResourceName)) {
            return;
        }
        closeResource();
        try {
            // The resource path is absolute and looked up through the class of a String.
            resourceStream = "a".getClass().getResourceAsStream(name);
            resourceCount = resourceStream.read() & 255;
            resourceCount += (resourceStream.read() & 255) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 255;
                resourceOffsets[i] += (resourceStream.read() & 255) << 8;
                resourceOffsets[i] += (resourceStream.read() & 255) << 16;
                resourceOffsets[i] += (resourceStream.read() & 255) << 24;
            }
            if (preloadAll) {
                resourceBlobs = new byte[resourceCount][];
                // Entry i spans offsets i..i+1, so there are resourceCount - 1 entries; empty ones
                // stay null.
                for (int i = 0; i < resourceCount - 1; i++) {
                    int size;
                    if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                        resourceBlobs[i] = new byte[size];
                        new DataInputStream(resourceStream).readFully(resourceBlobs[i]);
                    }
                }
                resourceStream.close();
                resourceStream = null;
            } else {
                resourceCursor = 0;
            }
        } catch (Exception ex) {
        }
        // The name is recorded even when reading failed, so a second open of the same name does
        // nothing until closeResource.
        loadedResourceName = name;
        System.gc();
    }

    /**
     * Closes any stream and forgets the resource, so the next loadResource opens a file again.
     */
    public static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception ex) {
            }
        }
        loadedResourceName = null;
        resourceOffsets = null;
        resourceBlobs = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Returns entry index of the open resource. When streaming it reads forward only, so an index
     * below resourceCursor returns null; a preloaded entry is returned directly.
     */
    public static byte[] readData(int index) {
        byte[] data = null;
        if (index >= 0 && index < resourceCount - 1) {
            int size;
            if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
                return null;
            }
            if (resourceBlobs == null) {
                try {
                    if (index < resourceCursor) {
                        return null;
                    }
                    int skip;
                    // Skips from the start of the cursor's entry to the wanted one, then reads it
                    // and moves the cursor past it.
                    if ((skip = resourceOffsets[index] - resourceOffsets[resourceCursor]) > 0) {
                        new DataInputStream(resourceStream).skipBytes(skip);
                    }
                    data = new byte[size];
                    new DataInputStream(resourceStream).readFully(data);
                    resourceCursor = index + 1;
                } catch (Exception ex) {
                }
                System.gc();
                return data;
            }
            data = resourceBlobs[index];
            return data;
        }
        return null;
    }

    /**
     * Plain absolute value; Integer.MIN_VALUE stays negative.
     */
    public static int abs(int v) {
        if (v >= 0) {
            return v;
        }
        return -v;
    }

    /**
     * Returns 1 for zero and positive values, -1 for negative ones.
     */
    public static int sign(int v) {
        if (v >= 0) {
            return 1;
        }
        return -1;
    }

    /**
     * Keeps entry player of the open resource as sound player, with mime index soundType. It does
     * nothing while sound is off or once a Player exists, and the Player is built in run.
     */
    private static void prepareSound(int player, int soundType) {
        try {
            if (!soundEnabled) {
                return;
            }
            if (players[player] != null) {
                return;
            }
            byte[] blob;
            if ((blob = resourceBlobs[player]) == null) {
                audioBuf = null;
            } else {
                audioBuf = new ByteArrayInputStream(blob);
            }
            if (audioBufs[player] != null) {
                audioBufs[player].close();
            }
            audioBufs[player] = audioBuf;
            soundTypes[player] = soundType;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Queues sound for the run loop; the last call in a frame wins.
     */
    public static void playSound(int sound) {
        currentSound = sound;
    }

    /**
     * Stops every player but keeps them allocated, and drops any queued sound.
     */
    private static void stopAllSounds() {
        try {
            for (int i = 0; i < 33; i++) {
                if (players[i] != null) {
                    players[i].stop();
                }
            }
        } catch (Exception ex) {
        }
        currentSound = -1;
    }

    /**
     * Stops and frees one player. Nothing is freed while sound is off.
     */
    private static void releaseSound(int player) {
        try {
            if (!soundEnabled) {
                return;
            }
            if (players[player] != null) {
                players[player].stop();
                players[player].deallocate();
            }
            players[player] = null;
            return;
        } catch (Exception ex) {
            return;
        }
    }

	/**
	 * Main menu over menu rows 0, 10 and 11. Stage 0 reloads texts and the title image, stage 1
	 * shows menu 0, and later frames handle the key sequence, cursor and actions after a 6-frame
	 * confirm delay.
	 */
	private static void updateMainMenu() {
		if (stage == 0) {
			resetState();
			if (textBanks[0] == null) {
				loadResource(new StringBuffer().append("/t").append(language).toString(), true);
				loadStrings(0, resourceBlobs[0]);
				closeResource();
			}

			// Cells 125 and 2 are flagged before syncSprites runs. Sprite 2 is flagged 6
			// once drawn into the back buffer, and only then is the second call made.
			spriteFlags[125] = 2;
			spritePalettes[125] = 1;
			spriteFlags[2] = 2;
			spritePalettes[2] = 1;
			syncSprites();
			if (backBuffer == null || backBuffer.getWidth() != 240 || backBuffer.getHeight() != 320) {
				backBuffer = null;
				backGraphics = null;
				System.gc();
				backBuffer = Image.createImage(240, 320);
			}

			backGraphics = backBuffer.getGraphics();
			sprites[2].drawGroup(backGraphics, 0, 120, 160, 0, 0, 0);
			// The title now lives in backBuffer, so its sprite is freed right away.
			spriteFlags[2] = 6;
			syncSprites();
			++stage;
		}

		if (stage == 1) {
			setMenu(0, 120, 114);
			sprites[125].drawGroup(backGraphics, 0, 120, 160, 0, 0, 0);
			redrawFlags = -1;
			holdTimer = 0;
			++stage;
		}

		playSound(0);
		// Entering the cheatKeys sequence sets bit 4 in the first menu's flags
		if ((pressedKeys & cheatKeys[cheatIndex]) != 0) {
			++cheatIndex;
			if (cheatIndex == cheatKeys.length) {
				menuRows[0][3] = (byte)(menuRows[0][3] | 4);
				cheatIndex = 0;
				cheatUnlocked = true;
			}
		} else if (pressedKeys != 0) {
			cheatIndex = 0;
		}

		// -2 clears only bit 0. With storyProgress at 0 the first row loses that bit and its
		// selection goes back to 1.
		if (storyProgress == 0 && (menuRows[0][3] & 1) != 0) {
			menuRows[0][3] = (byte)(menuRows[0][3] & -2);
			menuRows[0][1] = 1;
		} else if (storyProgress > 0) {
			menuRows[0][3] = (byte)(menuRows[0][3] | 1);
			menuRows[11][3] = (byte)(menuRows[11][3] | 2);
		}

		redrawFlags = -1;
		dirtyCount = 0;
		drawRegionCopy(0, 0, 240, 320, 0, 0);
		paintMenu(screen, 17, 17, 1, 125, 0, true, 0, 0);
		if (choosing == 1) {
			updateChoice();
		} else {
			if (menuRow == 0) {
				setTexts(0, 7, 0, 0);
			} else {
				setTexts(4, 7, 0, 0);
			}

			drawTexts();
			redrawFlags = 0;
			moveMenuCursor(1);
			if (holdTimer > 0) {
				redrawFlags |= 1;
			}

			if ((redrawFlags & 1) != 0) {
				// This stores the clipRects[2] array itself, not a copy. dirtyCount was reset to 0 above
				// and must stay below 20.
				dirtyRects[dirtyCount++] = clipRects[2];
			}

			// 81952 is 0x14020, the confirm keys.
			if ((inputFlags & 81952) != 0) {
				startInputLock(6);
				holdTimer = 6;
			}

			// Key code -7 returns from the submenus 10 and 11 to menu 0.
			if ((inputFlags & 32768) != 0 && (menuRow == 10 || menuRow == 11)) {
				setMenu(0, 120, 114);
				redrawFlags = -1;
			}

			if (holdTimer == 1) {
				switch(actionTable[menuRow][menuRows[menuRow][1]]) {
					case 11:
						stopAllSounds();
						setScreen(8, 0, 0);
						break;
					case 12:
						stopAllSounds();
						// Starting a new game while a save exists (bit 0 of row 0) asks first with
						// text 191.
						if ((menuRows[menuRow][3] & 1) != 0) {
							startChoice(191, 0);
						} else {
							savedGender = gender;
							resetProgress();
							persistAll(true);
							holdTimer = 0;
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
						moreGamesSeen = 1;
						persistAll(true);
						break;
					case 17:
						startChoice(190, 0);
						break;
					case 18:
						// These actions jump straight into play with preset progress. Except case
						// 18, they set gameState directly, so previousState stays 6.
						mapPlaces = -1;
						storyProgress = -1;
						chapter = 7;
						unlockedPresets = 127;
						currentScene = 0;
						currentLevel = 0;

						for(int i = 0; i < 47; ++i) {
							stats[1][i] = 65;
						}

						setScreen(8, 0, 0);
						break;
					case 19:
						chapter = 1;
						storyProgress = 29;
						firstTrigger = 0;
						counters[0] = 300000;
						mapPlaces = -1;
						currentScene = 0;
						currentLevel = 0;
						stage = 0;
						gameState = 8;
						break;
					case 20:
						chapter = 2;
						storyProgress = 51;
						counters[0] = 300000;
						mapPlaces = -1;
						currentScene = 0;
						currentLevel = 0;
						stage = 0;
						gameState = 8;
						break;
					case 21:
						chapter = 3;
						storyProgress = 67;
						firstTrigger = 0;
						layoutSlots[3] = 6;
						counters[0] = 300000;
						mapPlaces = -1;
						currentScene = 0;
						currentLevel = 0;
						stage = 0;
						gameState = 8;
						break;
					case 22:
						chapter = 4;
						storyProgress = 82;
						firstTrigger = 0;
						counters[0] = 300000;
						mapPlaces = -1;
						currentScene = 0;
						currentLevel = 0;
						stage = 0;
						gameState = 8;
						break;
					case 23:
						if (gender == 0) {
							chapter = 5;
						} else {
							chapter = 6;
						}

						counters[0] = 300000;
						layoutSlots[0] = 5;
						firstTrigger = 0;
						storyProgress = 103;
						mapPlaces = -1;
						currentScene = 0;
						currentLevel = 0;
						stage = 0;
						gameState = 8;
						break;
					case 24:
						soundEnabled = !soundEnabled;
						if (!soundEnabled) {
							stopAllSounds();
						} else {
							playSound(28);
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
						language = -1;
						redrawFlags = -1;
						setScreen(17, 0, 0);
				}
			}
		}

		// The question answers are handled while their entry stays selected; choice is cleared
		// each frame so an answer acts once.
		if (actionTable[menuRow][menuRows[menuRow][1]] == 17) {
			if (choice == 2) {
				setScreen(0, 0, 0);
			}
			choice = 0;
		} else if (actionTable[menuRow][menuRows[menuRow][1]] == 27) {
			if (choice == 2) {
				resetProgress();
				persistAll(true);
				holdTimer = 0;
				stage = 0;
			} else if (choice == 1) {
				holdTimer = 0;
			}
			choice = 0;
		} else if (actionTable[menuRow][menuRows[menuRow][1]] == 12) {
			if (choice == 2) {
				resetProgress();
				persistAll(true);
				holdTimer = 0;
				stage = 0;
				setScreen(7, 0, 0);
			}
			choice = 0;
		}

		if (forceRedraw) {
			forceRedraw = false;
		}

	}

	/**
	 * About screen: pages 0..8 are strings 29..37, with the version inserted after the first line
	 * of page 0. Confirm turns pages, and back or page 9 returns to the main menu.
	 */
	private static void updateAbout() {
		if (stage == 0 || forceRedraw) {
			if (stage == 0) {
				presetIndex = 0;
				++stage;
			}
			setTexts(4, 5, 0, 1);
			textRenderer.computeLineGap();
			// 65542 = 0x10006: redraw the page and both softkeys.
			redrawFlags = 65542;
			forceRedraw = false;
		}

		playSound(0);
		if ((redrawFlags & 65536) != 0) {
			screen.setColor(BLACK_BG);
			screen.fillRect(0, 0, 240, 320);
			textRenderer.currentPalette = 1;
			if (presetIndex == 0) {
				String text = getString(0, 29 + presetIndex);
				int newline = text.indexOf('\n');
				String textWithExtra = new StringBuffer().append(text.substring(0, newline)).append(versionText).append(text.substring(newline)).toString();
				textRenderer.drawString(screen, textWithExtra, 120, 160, 3);
			} else {
				textRenderer.drawString(screen, getString(0, 29 + presetIndex), 120, 160, 3);
			}

			drawTexts();
			redrawFlags &= -65537;
		}

		if ((inputFlags & 81952) != 0) {
			startInputLock(1);
			++presetIndex;
			redrawFlags = 65542;
			// About pages run 0 to 8, strings 29 to 37; page 9 leaves for screen 6.
			if (presetIndex == 8) {
				redrawFlags = 65542;
				setTexts(4, 3, 0, 1);
			}

			if (presetIndex == 9) {
				textRenderer.lineGap = 0;
				// Returns to the main menu at stage 1 when it came from there, skipping the
				// reload.
				setScreen(6, previousState == 6 ? 1 : 0, 0);
			}
		}

		// Bit 15 skips the rest of the about pages.
		if ((inputFlags & 32768) != 0) {
			startInputLock(1);
			textRenderer.lineGap = 0;
			setScreen(6, previousState == 6 ? 1 : 0, 0);
		}

	}

	/**
	 * More-games screen run by GameMenu. Keys are mapped to action codes: # is 11, 0..9 are 1..10,
	 * the direction pairs 21, 32, 23 and 24, confirm 25 and back 26, with the first match winning.
	 */
	private static void updateMoreGames() {
		if (stage == 0) {
			if (GameMenu.active) {
				GameMenu.init(getString(0, 188), language);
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

			// GameMenu reports when to leave to the main menu.
			if (GameMenu.handleKey(action)) {
				startInputLock(1);
				redrawFlags = 14;
				setScreen(6, 0, 0);
			}

			if (GameMenu.selectedValue != null) {
				// A chosen link ends the run loop by setting gameState 0.
				setScreen(0, 0, 0);
			}

			GameMenu.paint(screen);
		}

	}

  /**
   * Starts the new-game setup as resetState starts the wardrobe: empty update and draw lists, and
   * the team table back to the defaults kept at boot.
   */
  private static void initNewGame() {
    clearList();
    resetObjectList();
    System.arraycopy(appearanceBackup, 0, appearance, 0, appearance.length);
  }

  /** Unlinks the setup screen's objects (the preview unit) from the update and draw lists. */
  private static void freeMenuData() {
    clearList();
    resetObjectList();
    System.gc();
  }

  /** Gives the partner stat of the side chosen in the setup its start value of 60. */
  private static void initGame() {
    // Gender 1 clears value 32 and sets value 33 to 60.
    stats[1][33 - gender] = 0;
    stats[1][32 + gender] = 60;
  }

  /** First frame of play after a new game: the view buffer is ready and input waits a moment. */
  private static void beginPlay() {
    redrawBackBuffer = true;
    startInputLock(1);
  }

  /** Requests a music track; the main loop plays it. */
  private static void playMusic(int music, int loopCount, int priority) {
    // Loop count and priority are ignored; the music is queued like any sound.
    playSound(music);
  }
}
