import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameManager extends Canvas implements Runnable {
    public static Graphics screen;
    public static Image backBuffer;
    public static boolean bufferReady;
    public static int pendingAction;
    public static int stage;
    public static long timeMillis;
    public static long lastTime;
    public static int currentLevel2;
    public static SpriteFont[] sprites = new SpriteFont[306];
    public static Unit[] targets = new Unit[64];
    public static byte[] targetTypes = new byte[64];
    public static byte[] targetStates = new byte[64];
    public static int tickCounter;
    public static int frameTimer;
    public static int holdCounter;
    public static int mode;
    public static int repeatCounter;
    public static boolean forceRedraw;
    public static int redrawFlags;
    public static boolean toggleFlag;
    public static int currentScreen = -1;
    public static int bonus;
    public static int animTimer;
    public static int cameraX;
    public static int objectFlags;
    public static int focusIndex;
    public static int scriptIndex;
    public static int difficulty2;
    public static int energy;
    public static int dirtyFlag;
    public static byte[] flagBytes = new byte[2];
    public static short[] counters = new short[6];
    public static short[] rewards = new short[4];
    public static byte[] actorSlots = new byte[20];
    public static byte[][] levelData;
    public static int bestScore;
    public static int[] var = new int[20];
    public static int gemCount;
    public static int levelCounter;
    public static int baseTime = -10080;
    public static byte[][][] actions;
    public static int bonusCount;
    public static int cursorX;
    public static int cursorY;
    public static byte[] fadeBuf = new byte[3];
    public static int frameSkip;
    public static SpriteFont textRenderer;
    public static byte[] cellFlags = new byte[306];
    public static short[] cellValues = new short[306];
    public static int currentLevel;
    public static byte[] dirBuf = new byte[2];
    public static byte[] levelData2;
    public static int cropX;
    public static int cardIndex;
    public static int completedBits;
    public static int cropH;
    public static int cropL;
    public static byte[] iconIndex;
    public static byte[] itemIndexMap;
    public static int animFrame;
    public static byte[] itemTable;
    public static Unit cursorActor;
    public static byte[] actorKinds = new byte[47];
    public static Unit[] actorTable = new Unit[47];
    public static short[][] gridValues = new short[47][3];
    public static long objectMask;
    public static byte[][] bufTable = new byte[3][];
    public static int[] clock = new int[2];
    public static int difficulty = 0;
    public static byte[][] frameMap = new byte[3][47];
    public static byte[][] actionTable;
    public static byte[][] levelGrid;
    public static int hudW;
    public static int offsetY;
    public static int aimLimit = 64;
    public static int menuSelection;
    public static int currentState;
    public static int inputBits;
    public static byte[][] resourceBlobs;

    private static void setState(int newState) {
        currentState = newState;
        // States 7 to 10 start a countdown of 15 and also block triggers through dirtyFlag. States
        // 12 and 13 use 4, and other states keep pendingAction as it is.
        if ((currentState != 7) && (currentState != 8) && (currentState != 9)
                && (currentState != 10)) {
            if ((currentState == 12) || (currentState == 13)) {
                pendingAction = 4;
            }
        } else {
            pendingAction = 15;
            dirtyFlag = 15;
        }
    }

    private static void handleTransition(int phase) {
        if ((phase == 1) && ((currentState == 7) || (currentState == 8))) {
            int step;
            if (currentState == 7) {
                step = pendingAction;
            } else {
                step = 10 - pendingAction;
            }
            // step 0..10 maps to bars of 0..160 px drawn from the top and from the bottom. Step 5
            // gives 80 px each, and step 10 covers the full 320-px height. State 7 uses
            // pendingAction directly and state 8 its complement, so the two run the wipe in
            // opposite directions.
            int barHeight = step * 160 / 10;
            screen.setColor(0);
            screen.fillRect(0, 0, 240, barHeight);
            screen.fillRect(0, 320 - barHeight, 240, barHeight);
            if (pendingAction == 0) {
                dirtyFlag = 0;
                setState(0);
            } else {
                // dirtyFlag stays at 1 during the wipe, which keeps checkTriggers from firing.
                dirtyFlag = 1;
            }
        } else if ((phase == 0) && ((currentState == 9) || (currentState == 10))) {
            // Only state 10 releases dirtyFlag when its countdown ends; state 9 leaves it set.
            if ((pendingAction == 0) && (currentState == 10)) {
                dirtyFlag = 0;
            }
        } else if ((phase == 1) && ((currentState == 12) || (currentState == 13))) {
            dirtyFlag = 1;
            if (pendingAction == 0) {
                if (currentState == 12) {
                    setScreen(0, 0, 0);
                    setScreen(8, 0, 0);
                }
                setState(0);
                setTexts(200, 200, 1, 0);
            }
        }
    }

    public static void beginAction(int screenId, int actionId, int flag) {
        currentScreen = screenId;
        cameraX = 0;
        animTimer = 0;
        objectFlags = remapKey(actionId);
        // A long shift uses only the low six bits of the count, so remapped indices must stay
        // within 0..63 to mark distinct bits.
        Unit.seenMask |= (1L << objectFlags);
        // Index 0 is skipped, so its grid values are never cleared here.
        if ((flag == 2) && (objectFlags > 0)) {
            short[] entry = gridValues[objectFlags];
            gridValues[objectFlags][2] = 0;
            entry[1] = 0;
        }
        bonus = flag;
        // flag 8 keeps the current mode and counters.
        if (flag != 8) {
            changeMode(4);
            counters[3] = 0;
            counters[0] = 0;
            rewards[3] = 0;
        }
    }

    // Executes the commands that follow the conditions of the current script block
    private static void runScript() {
        int scratch = 0;
        // Commands start at count + 5. Byte 0 holds the condition byte count, and the conditions
        // fill the next count bytes. Four header bytes follow, of which checkTriggers reads the
        // first three. With count 8 the first command is at index 13.
        int pos = 1 + (levelData[scriptIndex][0] + 4);
        while (pos < levelData[scriptIndex].length) {
            byte sub = levelData[scriptIndex][pos++];
            byte op = levelData[scriptIndex][pos++];
            byte width = levelData[scriptIndex][pos++];
            int arg = levelData[scriptIndex][pos++] & 0xff;
            // Each command is sub, op, width and arg, plus any trailing bytes its case reads. An
            // op or sub with no case here consumes no trailing bytes, so every command that
            // carries them must be handled here or the rest of the block is read out of step.
            switch (op) {
                case 5:
                    switch (sub) {
                        case 10:
                            Unit.addPopup(arg, 2, levelData[scriptIndex][pos++], false);
                            break;
                        case 12:
                            Unit.addPopup(arg, 0, levelData[scriptIndex][pos++], false);
                            break;
                        case 21: {
                            int value = levelData[scriptIndex][pos++] & 0xff;
                            if (width == 3) {
                                // width 3 adds a high byte, low byte first: bytes 0x34, 0x12 give
                                // 0x1234 (4660).
                                value |= ((levelData[scriptIndex][pos++] & 0xff) << 8);
                            }
                            Unit.addPopup(arg, 3, value, false);
                            break;
                        }
                    }
                    break;
                case 6:
                    switch (sub) {
                        case 21: {
                            int value = levelData[scriptIndex][pos++] & 0xff;
                            if (width == 3) {
                                value |= ((levelData[scriptIndex][pos++] & 0xff) << 8);
                            }
                            Unit.addPopup(arg, 3, -value, false);
                            break;
                        }
                    }
                    break;
                case 3:
                    switch (sub) {
                        case 1:
                            if (width == 2) {
                                // Here the 16-bit form is marked by width 2, not 3.
                                arg |= (((levelData[scriptIndex][pos++]) & 0xff) << 8);
                            }
                            // This only sets bits in energy; sub 1 under op 0 replaces it.
                            energy |= arg;
                            break;
                        case 4:
                            cardIndex |= (1 << arg);
                            break;
                    }
                    break;
                case 0:
                    switch (sub) {
                        case 0:
                            difficulty2 = arg;
                            for (int row = 0; row < 47; row++) {
                                for (int col = 0; col < 3; col++) {
                                    gridValues[row][col] = 0;
                                }
                            }
                            // Later trigger scans start at this block, so blocks before it are
                            // never checked again.
                            focusIndex = scriptIndex;
                            break;
                        case 1:
                            energy = arg;
                            break;
                        case 2:
                            dirtyFlag = arg;
                            break;
                        case 5:
                            enterScene(arg);
                            break;
                        case 7:
                            bufTable[1][arg] = levelData[scriptIndex][pos++];
                            break;
                        case 11:
                            aimLimit |= (1 << arg);
                            break;
                        case 22: {
                            int actorIndex = remapKey(arg);
                            objectMask |= (1L << actorIndex);
                            actorTable[actorIndex].goalX = 0;
                            actorTable[actorIndex].goalY = 0;
                            Unit.cooldown = 100;
                            break;
                        }
                        case 23: {
                            int actorIndex = remapKey(arg);
                            objectMask |= (1L << actorIndex);
                            // Level coordinates are stored as two bytes per level at 2 *
                            // currentLevel and are doubled, so a stored 100 becomes 200.
                            actorTable[actorIndex].goalX = ((int) (levelData2[currentLevel << 1] & 0xff)) << 1;
                            actorTable[actorIndex].goalY = ((int) (levelData2[(currentLevel << 1) + 1] & 0xff)) << 1;
                            break;
                        }
                        case 13:
                            actorSlots[arg] = levelData[scriptIndex][pos++];
                            setCurrentSound(arg);
                            break;
                        case 17:
                            setCurrentSound(arg);
                            break;
                        case 18:
                            actorKinds[arg] = levelData[scriptIndex][pos++];
                            break;

                        case 19:
                            dirBuf[0] = (byte) arg;
                            dirBuf[1] = (byte) ((levelData[scriptIndex][pos++]) & 0xff);
                            // A second byte of 0xff sets both entries to -1.
                            if (dirBuf[1] == (byte) -1) {
                                dirBuf[0] = (byte) -1;
                            }
                            break;
                        case 20:
                            animFrame = arg;
                            break;
                        case 25:
                            hudW = arg;
                            break;
                    }
                    break;
            }
        }
    }

    // Looks for the first script block whose conditions all hold and starts it
    public static boolean checkTriggers(int phase) {
        // Nothing fires while dirtyFlag is positive. Transitions and the script command that sets
        // dirtyFlag use this to hold triggers back.
        if (dirtyFlag > 0) {
            return false;
        }
        // The scan starts at focusIndex, and the first block whose conditions all hold wins, so
        // block order sets priority.
        for (int blockIdx = focusIndex; blockIdx < levelData.length; blockIdx++) {
            int pos = 0;
            byte[] block = levelData[blockIdx];
            pos++;
            byte count = block[0];
            int matched = 1;
            // count is a signed byte, so only 0..127 works, and 0 gives a block that always
            // matches. count must equal the total length of the condition entries, including their
            // extra bytes, or the header is read from the wrong place.
            while (pos < count + 1) {
                byte op = levelData[blockIdx][pos++];
                byte cmp = levelData[blockIdx][pos++];
                byte width = levelData[blockIdx][pos++];
                int value = levelData[blockIdx][pos++] & 0xff;

                int current = 0;
                switch (op) {
                    case 0:
                        current = difficulty2;
                        break;
                    case 1:
                        current = energy;
                        if (width == 2) {
                            value |= (((levelData[blockIdx][pos++]) & 0xff) << 8);
                        }
                        break;
                    case 12:
                        current = bufTable[0][value];
                        value = levelData[blockIdx][pos++] & 0xff;
                        if (width == 3) {
                            value |= (((levelData[blockIdx][pos++]) & 0xff) << 8);
                        }
                        break;
                    case 7:
                        current = bufTable[1][value];
                        value = levelData[blockIdx][pos++] & 0xff;
                        break;
                    case 10:
                        current = bufTable[2][value];
                        value = levelData[blockIdx][pos++] & 0xff;
                        break;
                    case 3:
                        current = currentLevel;
                        break;
                    case 4:
                        current = cardIndex;
                        break;
                    case 21:
                        current = clock[value];
                        value = levelData[blockIdx][pos++] & 0xff;
                        if (width == 3) {
                            value |= (((levelData[blockIdx][pos++]) & 0xff) << 8);
                        }
                        break;
                    case 14:
                        current = difficulty;
                        break;
                    case 6:
                        // Outside phase 2 the unit conditions leave current at 0, so they compare
                        // 0 against the value.
                        if (phase == 2) {
                            value = remapKey(value);
                            current = Unit.target.unitId;
                        }
                        break;
                    case 8:
                        if (phase == 2) {
                            current = Unit.target.tier;
                        }
                        break;
                    case 11:
                        current = menuSelection - 1;
                        break;
                    case 26:
                        current = bestScore;
                        break;
                    case 9:
                        current = var[levelData[blockIdx][pos++]];
                        break;
                    case 16:
                        int actorIndex = remapKey(value);
                        int frameRow = levelData[blockIdx][pos++] & 0xff;
                        current = frameMap[frameRow][actorIndex];
                        value = levelData[blockIdx][pos++] & 0xff;
                        break;
                }
                // cmp 0 needs equality, 1 needs current >= value, 2 needs current <= value, 3
                // needs a shared bit and 4 needs no shared bit. An unknown cmp never fails.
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
                    // A failed difficulty2 test that needs more than difficulty2 + 1 ends the
                    // whole scan, not just this block. This relies on blocks being ordered by the
                    // difficulty2 they require.
                    if ((op == 0) && (value > (difficulty2 + 1))) {
                        blockIdx = levelData.length;
                    }
                    break;
                }
            }
            if (matched != 0) {
                scriptIndex = blockIdx;
                int blockA = levelData[blockIdx][pos++] & 0xff;
                int blockB = levelData[blockIdx][pos++] & 0xff;
                byte arg = levelData[blockIdx][pos];
                // Header bytes both 0xff mean the block's own commands run. Otherwise blockB is
                // used when difficulty is nonzero and blockB is set, with blockA as the fallback.
                if ((blockA == 0xff) && (blockB == 0xff)) {
                    runScript();
                } else if ((difficulty != 0) && (blockB != 0xff)) {
                    beginAction(blockB, arg, 2);
                } else {
                    beginAction(blockA, arg, 2);
                }
                return true;
            }
        }
        return false;
    }

    private static void enterScene(int sceneId) {
        if ((sceneId != 1) && (bonusCount != 1) && (cursorY != 2)) {
            Unit.refreshDelay = 5;
        }
        setTexts(200, 200, 1, 0);
        bonusCount = sceneId;
        cursorY = 0;
        cursorX = 0;
        // The goal is set to the current position so the player stops where it stands.
        Unit.player.goalX = Unit.player.xs[0];
        Unit.player.goalY = Unit.player.ys[0];
    }

    private static void runSceneScript() {
        // bonusCount must be at least 1 here, because enterScene stores the 1-based scene id.
        int sceneIndex = bonusCount - 1;
        // The skip input works only in phase 1. It jumps straight to phase 2 and clears any wait.
        if (((inputBits & 1) != 0) && (cursorY == 1)) {
            startInputLock(1);
            cursorY = 2;
            cursorX = 0;
            dirtyFlag = 0;
        }
        if (dirtyFlag > 0) {
            return;
        }
        // actions[scene] holds three phases indexed by cursorY 0..2, and cursorX is the read
        // position within the phase. cursorX is kept across calls, so the cases that return resume
        // at the next command on the next call.
        while (cursorX < actions[sceneIndex][cursorY].length) {
            byte id;
            byte value;
            byte slot;
            int actorIndex;
            int blockA;

            switch (actions[sceneIndex][cursorY][cursorX++]) {
                case 1:
                    currentLevel = actions[sceneIndex][cursorY][cursorX++];
                    stage = 0;
                    setScreen(8, 0, 0);
                    break;
                case 2:
                    value = actions[sceneIndex][cursorY][cursorX++];
                    slot = actions[sceneIndex][cursorY][cursorX++];
                    actorSlots[slot] = (byte) value;
                    break;
                case 4:
                    cursorX++;
                    break;
                case 8:
                    blockA = actions[sceneIndex][cursorY][cursorX++] & 0xff;
                    int blockB = actions[sceneIndex][cursorY][cursorX++];
                    beginAction(blockA, blockB, 3);
                    return;
                case 12:
                    if ((id = actions[sceneIndex][cursorY][cursorX++]) == 0) {
                        restorePlayerState();
                        bufferReady = true;
                    } else {
                        beginTransition(id, -1, -1, -1);
                    }
                    break;
                case 16:
                    setState(actions[sceneIndex][cursorY][cursorX++]);
                    break;
                case 5:
                    id = actions[sceneIndex][cursorY][cursorX++];
                    actorIndex = remapKey(id);
                    actorTable[actorIndex].entryFlags[0] |= 4;
                    break;
                case 6:
                    id = actions[sceneIndex][cursorY][cursorX++];
                    actorIndex = remapKey(id);
                    // 0xfb clears only bit 2, undoing case 5.
                    actorTable[actorIndex].entryFlags[0] &= (byte) 0xfb;
                    break;
                case 14:
                    id = actions[sceneIndex][cursorY][cursorX++];
                    actorIndex = remapKey(id);
                    actorTable[actorIndex].xs[0] = ((int) (actions[sceneIndex][cursorY][cursorX++] & 0xff)) << 1;
                    actorTable[actorIndex].ys[0] = ((int) (actions[sceneIndex][cursorY][cursorX++] & 0xff)) << 1;
                    break;
                case 3:
                    id = actions[sceneIndex][cursorY][cursorX++];
                    actorIndex = remapKey(id);
                    actorTable[actorIndex].setMainAnim(actions[sceneIndex][cursorY][cursorX++] & 0xff);
                    // Bit 0 is cleared first, but the next byte is ORed in whole, so it can set
                    // other bits too.
                    actorTable[actorIndex].entryFlags[0] &= (byte) 0xfe;
                    actorTable[actorIndex].entryFlags[0] |= actions[sceneIndex][cursorY][cursorX++];
                    break;
                case 7:
                    id = actions[sceneIndex][cursorY][cursorX++];
                    actorIndex = remapKey(id);
                    actorTable[actorIndex].goalX = ((int) (actions[sceneIndex][cursorY][cursorX++] & 0xff)) << 1;
                    actorTable[actorIndex].goalY = ((int) (actions[sceneIndex][cursorY][cursorX++] & 0xff)) << 1;
                    actorTable[actorIndex].timer = 0;
                    return;
                case 11:
                    setCurrentSound(actions[sceneIndex][cursorY][cursorX++]);
                    break;
                case 10:
                    difficulty2 = actions[sceneIndex][cursorY][cursorX++] & 0xff;
                    break;
                case 15:
                    // fadeBuf holds three bytes, so frameSkip must stay below 3.
                    fadeBuf[frameSkip++] = actions[sceneIndex][cursorY][cursorX++];
                    break;
                case 9:
                    dirtyFlag = actions[sceneIndex][cursorY][cursorX++];
                    return;
                case 20:
                    // Count 5 is skipped on difficulty 1 and count 6 on difficulty 0. On
                    // difficulty 0, a count of 5 therefore becomes 7.
                    gemCount++;
                    if ((difficulty == 1) && (gemCount == 5)) {
                        gemCount++;
                    }
                    if ((difficulty == 0) && (gemCount == 6)) {
                        gemCount++;
                    }
                    redrawFlags &= ~(1 << 17);
                    counters[4] = 0;
                    for (int row = 0; row < 47; row++) {
                        short[] entry = gridValues[row];
                        gridValues[row][2] = 0;
                        entry[1] = 0;
                    }
                    byte[] flags = flagBytes;
                    flagBytes[1] = 0;
                    flags[0] = 0;
                    break;
                case 19:
                    // This jumps to minute 540 of the next day. For clock[1] = 2000 the day is 2,
                    // giving 2 * 1440 + 540 = 3420.
                    int day = (clock[1] / 60 / 24) + 1;
                    clock[1] = (day * 24 * 60) + 540;
                    break;
                case 13:
                    // On difficulty 1, scene 2 is replaced by scene 34.
                    if ((id = actions[sceneIndex][cursorY][cursorX++]) == 2 && difficulty == 1) {
                        id = 34;
                    }
                    enterScene(id);
                    return;
            }
        }
        if (cursorX == actions[sceneIndex][cursorY].length) {
            cursorX = 0;
            // Finishing phase 2 ends the scene: bonusCount becomes 0 and every actor's state is
            // reset.
            if (cursorY == 2) {
                bonusCount = 0;
                for (int row = 0; row < 47; row++) {
                    if (actorTable[row] != null) {
                        actorTable[row].state = 0;
                    }
                }
                Unit.refreshDelay = 5;
                cursorY = 0;
                return;
            }
            cursorY++;
        }
    }

    private static void updateIntro() {
        // stage advances 0, 1, 2 over successive calls: draw the loading screen, load the data,
        // then switch to screen 11.
        if ((stage == 0) || (forceRedraw)) {
            screen.setColor(0);
            screen.fillRect(0, 0, 240, 320);
            textRenderer.drawString(screen, getString(1, 219), 240 / 2, 320 - 25, 0x11);
            if (stage == 0) {
                stage++;
            }
        }
        if (stage == 1) {
            resetState();
            loadResource("/d0", true);
            iconIndex = resourceBlobs[15];
            itemIndexMap = resourceBlobs[16];
            itemTable = resourceBlobs[36];
            cursorActor = new Unit(resourceBlobs[22]);
            closeResource();
            cellFlags[137] = 2;
            cellValues[137] = 1;
            unloadUnusedSprites();
            cropL = 0;
            // cropH holds cardIndex as of the previous visit, and each bit set since then marks
            // its icon for the reveal animation. For example, cropH = 0b01, cardIndex = 0b11 and
            // itemIndexMap[1] = 3 give cropL = 0b1000.
            if (cropH != cardIndex) {
                // Находит новые предметы и изменяет их состояние
                for (int bit = 0; bit < 20; bit++) {
                    if (((cropH & (1 << bit)) == 0)
                            && ((cardIndex & (1 << bit)) != 0)) {
                        cropL |= (1 << itemIndexMap[bit]);
                    }
                }
                pendingAction = 10;
            }
            cropH = cardIndex;
            // cropX remembers the level shown on entry. Leaving from mode 0 returns to it, and it
            // selects the itemTable row.
            cropX = currentLevel;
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

    private static void renderGame() {
        int exitRequested = 0;
        sprites[137].drawGroup(screen, 0, 240 / 2, 320 / 2, 0, 0, 0);
        int slot = itemIndexMap[currentLevel];
        if (forceRedraw) {
            forceRedraw = false;
        }
        if ((cropL != 0) || (animFrame != 0)) {
            if (cropL != 0) {
                cursorActor.setAnimId(1, 18);
            } else if (slot != itemIndexMap[animFrame]) {
                cursorActor.setAnimId(1, 4);
            } else {
                cursorActor.setAnimId(1, 5);
            }
            cursorActor.advanceAnim(1);
        }
        for (int idx = 0; idx < 8; idx++) {
            // iconIndex holds three bytes per icon: the card bit it needs, then x and y. Only
            // icons whose bit is set in cardIndex are drawn.
            if ((cardIndex & (1 << iconIndex[3 * idx])) != 0) {
                if (idx == slot) {
                    // The selected icon's highlight shows for the first 500 ms of each second.
                    if ((timeMillis % 1000) < (1000 / 2)) {
                        sprites[137].drawGroup(screen, 5 + idx, 240 / 2, 320 / 2, 0, 0, 0);
                    }
                    cursorActor.setAnimId(0, 0);
                    cursorActor.advanceMainAnim();
                    cursorActor.drawRelative(screen, 0,
                            iconIndex[3 * idx + 1] & 0xff, iconIndex[3 * idx + 2] & 0xff);
                } else {
                    sprites[137].drawGroup(screen, 5 - 5 + 1, iconIndex[3 * idx + 1] & 0xff,
                            iconIndex[3 * idx + 2] & 0xff, 0, 0, 0);
                }
                if ((cropL & (1 << idx)) != 0) {
                    cursorActor.drawRelative(screen, 1, iconIndex[3 * idx + 1] & 0xff, iconIndex[3 * idx + 2] & 0xff);
                    cursorActor.entryFlags[1] |= (1 << 0);
                    // The reveal is drawn a second time with bit 0 of entryFlags[1] set. The bit
                    // is cleared afterwards so later draws are not affected.
                    cursorActor.drawRelative(screen, 1, iconIndex[3 * idx + 1] & 0xff, iconIndex[3 * idx + 2] & 0xff);
                    cursorActor.entryFlags[1] &= (byte) ~(1 << 0);
                    // The reveal mark stays until its animation ends while no countdown is
                    // running.
                    if ((pendingAction == 0) && cursorActor.isAnimFinished(1)) {
                        cropL &= ~(1 << idx);
                    }
                } else if ((animFrame != 0) && (idx == itemIndexMap[animFrame])) {
                    cursorActor.drawRelative(screen, 1, iconIndex[3 * idx + 1] & 0xff, (iconIndex[3 * idx + 2] & 0xff) - 10);
                }
            }
        }
        // itemTable has 8 entries per row, read at row itemIndexMap[cropX] and column slot; origin
        // 2 with slot 5 reads index 21. The value is passed to addPopup on exit.
        offsetY = itemTable[itemIndexMap[cropX] * 8 + slot];
        screen.setColor(0);
        // 320 - 280 = 40, so 40-px bands are cleared at the top and bottom before the text is
        // drawn.
        screen.fillRect(0, 280, 240, 320 - 280);
        screen.fillRect(0, 0, 240, 320 - 280);
        textRenderer.currentPalette = 1;
        textRenderer.drawString(screen, getString(1, 137 + iconIndex[3 * slot]), 240 / 2, 10, 0x11);
        redrawFlags |= (1 << 1) | (1 << 2);
        drawTexts();
        if (mode == 0) {
            if (((inputBits & 0x1010) != 0) || ((inputBits & 0x404) != 0)) {
                startInputLock(1);
                // This steps left with wraparound (0 goes to 7) and skips icons that are not
                // owned. At least one icon bit must be set in cardIndex, or this loop never ends.
                do {
                    slot = (slot + 8 - 1) % 8;
                } while ((cardIndex & (1 << iconIndex[3 * slot])) == 0);
            }
            if (((inputBits & 0x2040) != 0) || ((inputBits & 0x900) != 0)) {
                startInputLock(1);
                do {
                    slot = (slot + 1) % 8;
                } while ((cardIndex & (1 << iconIndex[3 * slot])) == 0);
            }
            currentLevel = iconIndex[3 * slot];
            if ((inputBits & 0x14020) != 0) {
                startInputLock(1);
                int count = 0;
                for (int j = 0; j < 20; j++) {
                    if ((itemIndexMap[j] == slot) && ((cardIndex & (1 << j)) != 0)) {
                        // Items are listed as 137 + item index, and the mode 1 exit subtracts 137
                        // to get the level back.
                        actionTable[1][count++] = (byte) (137 + j);
                    }
                }
                levelGrid[1][0] = (byte) count;
                levelGrid[1][3] = -1;
                levelGrid[1][1] = 0;
                pendingAction = 0;
                setMenu(1, 100, 320 / 2);
                changeMode(1);
            }
            if ((inputBits & 0x8000) != 0) {
                exitRequested = 1;
            }
            setTexts(201, 206, 1, 1);
        } else if (mode == 1) {
            drawItemList(screen);
            moveCursor(1);
            if ((inputBits & 0x14020) != 0) {
                startInputLock(6);
                pendingAction = 6;
            }
            if ((inputBits & 0x8000) != 0) {
                startInputLock(1);
                changeMode(0);
            }
            // Mode 1 exits only once pendingAction equals 1, after confirming set it to 6.
            if (pendingAction == 1) {
                exitRequested = 1;
            }
            setTexts(201, 206, 1, 1);
        } else if (mode == 2) {
            drawIntro();
            setTexts(200, 204, 1, 0);
        }
        if (exitRequested != 0) {
            if (mode == 1) {
                currentLevel = (actionTable[1][levelGrid[1][1]] & 0xff) - 137;
            } else {
                currentLevel = cropX;
            }
            // 10080 = 7 * 1440. Level 3 is refused once clock[1] is more than that past baseTime,
            // so with baseTime at -10080, clock[1] = 1 is already refused.
            if ((currentLevel == 3)
                    && (clock[1] - baseTime > 10080)) {
                showMessage(236);
                return;
            }
            if ((completedBits & (1 << currentLevel)) != 0) {
                showMessage(234);
                return;
            }
            cellFlags[137] = 6;
            // cursorActor is dropped on leaving, and updateIntro builds a new one on the next
            // entry.
            cursorActor = null;
            pendingAction = 0;
            stage = 0;
            Unit.addPopup(1, 3, offsetY, false);
            setScreen(8, 0, 0);
        }
    }
}
