import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameManager extends Canvas implements Runnable {
    public static Graphics screen;
    public static int pendingAction;
    public static long timeMillis;
    public static long lastTime;
    public static int currentLevel2;
    public static Sprite[] sprites = new Sprite[306];
    public static Actor[] actors = new Actor[64];
    public static byte[] itemFlags = new byte[64];
    public static byte[] actorStates = new byte[64];
    public static int cursorX2;
    public static int stageIndex;
    public static byte[][] audioData = new byte[2][];
    public static int currentScreen;
    public static int scrollOffset;
    /**
     * Bits: 1 partial menu redraw, 2 left softkey, 4 right softkey, 8 full menu redraw. 0x80000 is
     * set with either softkey.
     */
    public static int redrawFlags;
    public static boolean paused2;
    public static int lastIndex = -1;
    public static int focusIndex;
    public static int difficulty2;
    public static int energy;
    public static byte[] flagBytes = new byte[2];
    public static short[] counters = new short[6];
    public static byte[] actorSlots = new byte[20];
    public static int[] intStats = new int[20];
    public static int gemCount;
    public static int baseTime = -10080;
    public static Sprite textRenderer;
    public static int currentLevel;
    public static int cardIndex;
    public static int cropL;
    public static int cropH;
    public static int cropW;
    public static byte[] layerB;
    public static short[][] gridValues = new short[47][3];
    public static int[][] viewRects = new int[4][4];
    public static byte[][] bufTable = new byte[3][];
    public static int[] clock = new int[2];
    public static int difficulty = 0;
    public static int subState;
    public static byte[] helpText = {33};
    public static byte[][] frameMap = new byte[3][47];
    public static byte[][] actionTable;
    public static byte[][] levelGrid;
    public static int cursorRow;
    public static int menuX;
    public static int startY;
    public static byte fontSize;
    public static int baseY;
    public static int hudW;
    public static byte blinkPhase = 0;
    public static int[][] clipRects = new int[20][4];
    public static int[] clipBuffer = new int[4];
    public static int frameIndex;
    public static byte[] pixelBuf;
    public static int posX;
    public static byte[] pixelBuf2;
    public static int aimLimit = 64;
    public static int bonus;
    public static int[][] bounds = new int[3][2];
    public static int currentBank = -1;

    // Input
    public static int inputFlags;
    public static int heldKeys;
    public static int heldKeys2;
    public static int pendingKeys;
    /**
     * While above zero, key presses are ignored.
     */
    public static int inputBits;

    public static String cmpTag = "";
    private static byte[][][] tileSets = new byte[13][][];
    public static String loadedResourceName;
    public static int resourceCount;
    public static int resourceCursor;
    public static int[] resourceOffsets;
    public static byte[][] resourceBlobs;
    public static InputStream audioStream;
    public static ByteArrayInputStream audioBuf;
    public static ByteArrayInputStream[] audioBufs = new ByteArrayInputStream[33];
    public static int[] audioOffsets = new int[33];
    public static Player[] players = new Player[33];
    public static boolean soundEnabled = true;
    public static int currentSound = -1;

    private static void paintMenu(Graphics graphics, int align, int lineHeight, int frame, int sprite, int barWidth,
            boolean forceShift, int textSet, int xOffset) {
        int y;
        // Bit 8 asks for a full redraw. Bit 1 repaints only the line selected before (fontSize)
        // and the selected line.
        if ((redrawFlags & 8) != 0 || (redrawFlags & 1) != 0) {
            y = startY;
            for (int line = 0; line < levelGrid[cursorRow][0]; line++) {
                if (line == levelGrid[cursorRow][1]) {
                    baseY = y;
                    // The highlight is drawn only on even pendingAction values.
                    if (pendingAction % 2 == 0) {
                        if (frame >= 0) {
                            sprites[sprite].paintFrame(graphics, frame, menuX, y, 0, 0, 0);
                            // The highlight sprite's area is kept in clipRects[2].
                            sprites[sprite].getFrameRect(clipBuffer, frame, 0, 0, 0, -menuX, -y);
                            System.arraycopy(clipBuffer, 0, clipRects[2], 0, clipBuffer.length);
                        } else if (barWidth > 0) {
                            screen.setColor(16774570);
                            screen.fillRect(menuX - 7, y - 3, barWidth, 17);
                        }
                    }
                }
                if (cursorRow == 0 && (actionTable[cursorRow][line] & 0xFF) == 16) {
                    if (line != levelGrid[cursorRow][1]) {
                        textRenderer.placeText(graphics, getTextBytes(textSet, actionTable[cursorRow][line] & 0xFF),
                                menuX + xOffset,
                                y,
                                align);
                        screen.setColor(16320839);
                        screen.fillRect(Sprite.clipBounds[0] - 3, Sprite.clipBounds[1],
                                Sprite.clipBounds[2] - Sprite.clipBounds[0] + 5,
                                Sprite.clipBounds[3] - Sprite.clipBounds[1] + 5);
                    }
                    if (blinkPhase == 0 && timeMillis % 1000L < 500L) {
                        sprites[125].paintFrame(screen, 44, 200, y, 0, 0, 0);
                    }
                }
                if ((redrawFlags & 8) != 0 || line == fontSize || line == levelGrid[cursorRow][1]) {
                    if ((levelGrid[cursorRow][3] & 1 << line) != 0
                            && (cursorRow != 0 || (actionTable[cursorRow][line] & 0xFF) != 16)) {
                        textRenderer.palette = 0;
                    } else {
                        textRenderer.palette = 1;
                    }
                    // This reduces to "disabled and forceShift". Such a line is not drawn, and y
                    // steps back so the increment below cancels out and the list closes up.
                    if ((levelGrid[cursorRow][3] & 1 << line) == 0 &&
                            ((levelGrid[cursorRow][3] & 1 << line) != 0 || forceShift)) {
                        y -= lineHeight;
                    } else {
                        // The sound toggle rows append a suffix string chosen by soundEnabled:
                        // 25/26 on row 11, 182/183 on row 12.
                        if ((cursorRow == 11 && (actionTable[cursorRow][line] & 0xFF) == 24)
                                || (cursorRow == 12 && (actionTable[cursorRow][line] & 0xFF) == 181)) {
                            String head = new String(getTextBytes(textSet, actionTable[cursorRow][line] & 0xFF));
                            String full;
                            if (soundEnabled) {
                                full = new StringBuffer().append(head)
                                        .append(new String(getTextBytes(textSet, cursorRow == 11 ? 25 : 182)))
                                        .toString();
                            } else {
                                full = new StringBuffer().append(head)
                                        .append(new String(getTextBytes(textSet, cursorRow == 11 ? 26 : 183)))
                                        .toString();
                            }
                            textRenderer.drawString(graphics, full, menuX + xOffset, y, align);
                        } else {
                            textRenderer.drawText(graphics, getTextBytes(textSet, actionTable[cursorRow][line] & 0xFF),
                                    menuX + xOffset,
                                    y, align);
                        }
                        if (line == levelGrid[cursorRow][1]) {
                            // Frame 27, flipped, marks the selected line just left of the text
                            // bounds the draw call left in Sprite.clipBounds.
                            sprites[125].paintFrame(screen, 27, Sprite.clipBounds[0] - 4,
                                    Sprite.clipBounds[1] + lineHeight / 2, 1, 0, 0);
                        }
                    }
                }
                y += lineHeight;
            }
            // Only the full-redraw bit is cleared here; bit 1 is left for the caller.
            redrawFlags &= 0xFFFFFFF7;
        }
    }

    private static void paintSideArrows(int leftX, int rightX, int y) {
        // Visible for the first 500 ms of each second, so the arrows blink.
        if (timeMillis % 1000L < 500L) {
            sprites[125].paintFrame(screen, 27, leftX, y, 0, 0, 0);
            sprites[125].paintFrame(screen, 27, rightX, y, 1, 0, 0);
        }
    }

    private static void paintVerticalArrows(int x, int y1, int y2) {
        if (timeMillis % 1000L < 500L) {
            sprites[125].paintFrame(screen, 28, x, y1, 0, 0, 0);
            sprites[125].paintFrame(screen, 29, x, y2, 0, 0, 0);
        }
    }

    // Moves the menu selection to the next or previous enabled item
    private static void moveMenuSelection(int buttons) {
        // 0x900 holds the bits mapped from key -2 and KEY_NUM8, and 0x404 those from -1 and
        // KEY_NUM2. In the second branch, 0x2040 is -4/KEY_NUM6 and 0x1010 is -3/KEY_NUM4. buttons
        // bit 1 selects the vertical pairs, bit 2 the horizontal ones.
        if ((buttons & 1) != 0 && (inputFlags & 0x900) != 0 ||
                (buttons & 2) != 0 && (inputFlags & 0x2040) != 0) {
            resetInput(1);
            // The old selection is kept in fontSize so paintMenu repaints it unhighlighted.
            fontSize = levelGrid[cursorRow][1];
            redrawFlags |= 1;
            int index = (levelGrid[cursorRow][1] + 1) % levelGrid[cursorRow][0];
            // Row layout: [0] item count, [1] selected index, [3] bitmask of enabled items. The
            // search wraps, so the row needs at least one enabled bit or this never ends.
            while ((levelGrid[cursorRow][3] & 1 << index) == 0) {
                index = (index + 1) % levelGrid[cursorRow][0];
            }
            levelGrid[cursorRow][1] = (byte) index;
        } else if ((buttons & 1) != 0 && (inputFlags & 0x404) != 0 ||
                (buttons & 2) != 0 && (inputFlags & 0x1010) != 0) {
            resetInput(1);
            fontSize = levelGrid[cursorRow][1];
            redrawFlags |= 1;
            int index;
            // A step back from 0 wraps to count - 1.
            if ((index = levelGrid[cursorRow][1] - 1) < 0) {
                index += levelGrid[cursorRow][0];
            }

            while ((levelGrid[cursorRow][3] & 1 << index) == 0) {
                if (--index < 0) {
                    index += levelGrid[cursorRow][0];
                }
            }
            levelGrid[cursorRow][1] = (byte) index;
        }
    }

    private static void refreshSoftkeys() {
        if (currentBank != -1) {
            pixelBuf = getTextBytes(currentBank, frameIndex);
            redrawFlags |= 0x80002;
            pixelBuf2 = getTextBytes(currentBank, posX);
            redrawFlags |= 0x80004;
        }
    }

    public static void setSoftkeys(int xVal, int frameVal, int bank, int unused) {
        currentBank = bank;
        // Text is reloaded only when an id changes. A bank change alone needs refreshSoftkeys.
        if (frameIndex != frameVal || posX != xVal) {
            frameIndex = frameVal;
            pixelBuf = getTextBytes(bank, frameVal);
            redrawFlags |= 0x80002;
            posX = xVal;
            pixelBuf2 = getTextBytes(bank, xVal);
            redrawFlags |= 0x80004;
        }
    }

    private static void paintSoftkeys() {
        textRenderer.palette = 0;
        // The baseline is zeroed for softkey text and restored afterwards.
        int savedBaseline = textRenderer.baseline;
        textRenderer.baseline = 0;
        if (pixelBuf != null && (redrawFlags & 2) != 0) {
            // The backdrop frame is drawn only for text longer than one byte. Anchor 33 is HCENTER
            // | BOTTOM.
            if (pixelBuf.length > 1) {
                sprites[125].paintFrame(screen, 47, 0, 320, 0, 0, 0);
            }
            textRenderer.drawText(screen, pixelBuf, 33, 319, 33);
            // The drawn areas are kept in clipRects[0] and clipRects[1].
            System.arraycopy(Sprite.clipBounds, 0, clipRects[0], 0, Sprite.clipBounds.length);
            redrawFlags &= 0xFFFFFFFD;
        }
        if (pixelBuf2 != null && (redrawFlags & 4) != 0) {
            if (pixelBuf2.length > 1) {
                sprites[125].paintFrame(screen, 48, 240, 320, 0, 0, 0);
            }
            textRenderer.drawText(screen, pixelBuf2, 207, 319, 33);
            System.arraycopy(Sprite.clipBounds, 0, clipRects[1], 0, Sprite.clipBounds.length);
            redrawFlags &= 0xFFFFFFFB;
        }
        textRenderer.baseline = savedBaseline;
    }

    /**
     * keyPressed ignores keys while inputBits is above zero. Held and flagged keys are cleared.
     */
    public static void resetInput(int ticks) {
        inputBits = ticks;
        inputFlags = (heldKeys = heldKeys2 = 0);
    }

    public final void keyPressed(int keyCode) {
        if (inputBits > 0) {
            return;
        }
        // Only the most recent key is kept; an earlier key not yet taken is replaced.
        heldKeys2 = mapKeyCode(keyCode);
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
        int flag = mapKeyCode(keyCode);
        // A key already taken into inputFlags is dropped from heldKeys. Otherwise the release is
        // queued in pendingKeys so a press and release within one frame is not lost.
        if ((inputFlags & flag) != 0) {
            heldKeys &= ~flag;
        } else {
            pendingKeys |= flag;
        }
    }

    // Maps a device key code to an internal key bit
    private static int mapKeyCode(int keyCode) {
        // KEY_NUM0..KEY_NUM9 map to bits 1 to 512, and KEY_STAR and KEY_POUND to 262144 and
        // 524288. Negative codes are device-specific. Unknown codes give 0, which sets no bit.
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
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
        }
        return 0;
    }

    /**
     * Needs every bufTable row allocated, bufTable[0] at least 5 long and bufTable[1] longer than
     * 32 + difficulty.
     */
    private static void resetProgress() {
        for (int i = 0; i < actorSlots.length; i++) {
            actorSlots[i] = -1;
        }
        int j;
        for (int i = 0; i < 3; i++) {
            for (j = 0; j < bufTable[i].length; j++) {
                bufTable[i][j] = 0;
            }
        }
        for (int i = 0; i < 2; i++) {
            clock[i] = 0;
        }
        for (int i = 0; i < 3; i++) {
            for (j = 0; j < 47; j++) {
                frameMap[i][j] = 0;
            }
        }
        cardIndex = 0;
        cropL = 0;
        gemCount = 0;
        for (int i = 0; i < viewRects.length; i++) {
            for (j = 0; j < viewRects[0].length; j++) {
                // Columns 0 and 1 become 0, and columns 2 and 3 become 240.
                viewRects[i][j] = j < 2 ? 0 : 240;
            }
        }
        for (int i = 0; i < 3; i++) {
            for (j = 0; j < 2; j++) {
                bounds[i][j] = 0;
            }
        }
        for (int i = 0; i < 6; i++) {
            counters[i] = 0;
        }
        for (int i = 0; i < 47; i++) {
            for (j = 0; j < 3; j++) {
                gridValues[i][j] = 0;
            }
        }
        baseTime = -10080;
        bonus = 0;
        aimLimit = 64;
        difficulty2 = 0;
        focusIndex = 0;
        energy = 0;
        hudW = 0;
        for (int i = 0; i < 20; i++) {
            intStats[i] = 0;
        }
        clock[0] = 250;
        clock[1] = 540;
        bufTable[0][0] = 80;
        bufTable[0][1] = 40;
        bufTable[0][2] = 40;
        bufTable[0][3] = 60;
        bufTable[0][4] = 100;
        bufTable[1][32 + difficulty] = 60;
        for (int i = 0; i < flagBytes.length; i++) {
            flagBytes[i] = 0;
        }
        // Screen 4 also clears the level.
        if (currentScreen == 4) {
            currentLevel2 = -1;
        }
    }

    /**
     * true saves and false loads. skipLang is false, so a load restores every field.
     */
    private static void persist(boolean load) {
        persist(load, false);
    }

    /**
     * Writes or reads one record of 471 bytes; a load must read fields in exactly the order the
     * save writes them, since positions are only running offsets. The first enumerated record is
     * overwritten, so the store holds a single save. Any exception is swallowed, and the store is
     * still closed afterwards.
     */
    private static void persist(boolean save, boolean skipLang) {
        int offset = 0;
        RecordStore store = null;
        try {
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore(cmpTag, true))
                    .enumerateRecords(null, null, false);
            if (save) {
                int i;
                byte[] data;
                (data = new byte[471])[0] = (byte) currentLevel2;
                data[1] = (byte) currentLevel;
                data[2] = (byte) difficulty2;
                writeInt(data, 3, energy);
                data[7] = (byte) focusIndex;
                writeInt(data, 8, cardIndex);
                writeInt(data, 12, cropL);
                data[16] = (byte) gemCount;
                data[17] = (byte) difficulty;
                data[18] = (byte) bonus;
                data[19] = (byte) aimLimit;
                System.arraycopy(actorSlots, 0, data, 20, actorSlots.length);
                int pos = 20 + actorSlots.length;
                System.arraycopy(bufTable[0], 0, data, pos, bufTable[0].length);
                int pos2 = pos + bufTable[0].length;
                for (i = 0; i < 2; i++) {
                    writeInt(data, pos2, clock[i]);
                    pos2 += 4;
                }
                System.arraycopy(bufTable[1], 0, data, pos2, bufTable[1].length);
                int pos3 = pos2 + bufTable[1].length;
                System.arraycopy(bufTable[2], 0, data, pos3, bufTable[2].length);
                int pos4 = pos3 + bufTable[2].length;
                // Only the 12-byte slice of layerB for the current difficulty is saved. For
                // example, difficulty 2 uses layerB[24..35].
                System.arraycopy(layerB, difficulty * 6 * 2, data, pos4, 12);
                pos4 += 12;
                data[pos4++] = (byte) helpText.length;
                System.arraycopy(helpText, 0, data, pos4, helpText.length);
                // The help text slot is a fixed 12 bytes whatever the length byte says, so the
                // fields after it keep fixed positions only while that length is at most 12.
                pos4 += 12;
                int row;
                int col;
                for (row = 0; row < 3; row++) {
                    for (col = 0; col < 2; col++) {
                        writeInt(data, pos4, bounds[row][col]);
                        pos4 += 4;
                    }
                }
                int idx;
                for (idx = 0; idx < 6; idx++) {
                    writeShort(data, pos4, counters[idx]);
                    pos4 += 2;
                }
                for (row = 0; row < 47; row++) {
                    for (col = 0; col < 3; col++) {
                        writeShort(data, pos4, gridValues[row][col]);
                        pos4 += 2;
                    }
                }
                for (idx = 0; idx < 2; idx++) {
                    data[pos4++] = flagBytes[idx];
                }
                writeInt(data, pos4, baseTime);
                pos4 += 4;
                data[pos4] = blinkPhase;
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] record;
                int i;

                // Read as a signed byte, so a saved -1 comes back as -1. With skipLang set, this
                // is the only field restored.
                currentLevel2 = (record = store.getRecord(enumeration.nextRecordId()))[0];
                if (!skipLang) {
                    currentLevel = record[1];
                    // difficulty2 and focusIndex are masked to 0..255. The other single-byte
                    // fields keep their sign.
                    difficulty2 = record[2] & 255;
                    energy = readInt(record, 3);
                    focusIndex = record[7] & 255;
                    cardIndex = readInt(record, 8);
                    cropL = readInt(record, 12);
                    gemCount = record[16];
                    difficulty = record[17];
                    bonus = record[18];
                    aimLimit = record[19];
                    System.arraycopy(record, 20, actorSlots, 0, actorSlots.length);
                    int pos = 20 + actorSlots.length;
                    System.arraycopy(record, pos, bufTable[0], 0, bufTable[0].length);
                    int pos2 = pos + bufTable[0].length;
                    for (i = 0; i < 2; i++) {
                        clock[i] = readInt(record, pos2);
                        pos2 += 4;
                    }
                    System.arraycopy(record, pos2, bufTable[1], 0, bufTable[1].length);
                    int pos3 = pos2 + bufTable[1].length;
                    System.arraycopy(record, pos3, bufTable[2], 0, bufTable[2].length);
                    int pos4 = pos3 + bufTable[2].length;
                    // difficulty was restored a few lines above, so the slice is written back at
                    // the saved difficulty's offset.
                    System.arraycopy(record, pos4, layerB, difficulty * 6 * 2, 12);
                    pos4 += 12;
                    helpText = new byte[record[pos4++]];
                    System.arraycopy(record, pos4, helpText, 0, helpText.length);
                    pos4 += 12;
                    int row;
                    int col;
                    for (row = 0; row < 3; row++) {
                        for (col = 0; col < 2; col++) {
                            bounds[row][col] = readInt(record, pos4);
                            pos4 += 4;
                        }
                    }
                    for (int idx = 0; idx < 6; idx++) {
                        counters[idx] = readShort(record, pos4);
                        pos4 += 2;
                    }
                    for (row = 0; row < 47; row++) {
                        for (col = 0; col < 3; col++) {
                            gridValues[row][col] = readShort(record, pos4);
                            pos4 += 2;
                        }
                    }
                    for (i = 0; i < 2; i++) {
                        flagBytes[i] = record[pos4++];
                    }
                    baseTime = readInt(record, pos4);
                    pos4 += 4;
                    blinkPhase = record[pos4];
                }
            } else {
                // With no record yet, a load starts fresh progress instead.
                resetProgress();
            }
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
    private static void loadTextBank(int index, byte[] data) {
        // Format: a 2-byte little-endian count, then that many zero-terminated strings; every
        // string must end inside data. For example, count 2 with "AB\0C\0" gives {"AB","C"}. A
        // bank that is already loaded is kept as is.
        if (tileSets[index] != null) {
            return;
        }
        int pos = 0;
        short count = readShort(data, 0);
        pos += 2;
        tileSets[index] = new byte[count][];
        for (int s = 0; s < count; s++) {
            int len;
            for (len = 0; data[pos + len] != 0; len++) {
            }
            tileSets[index][s] = new byte[len];
            System.arraycopy(data, pos, tileSets[index][s], 0, len);
            pos += len + 1;
        }
    }

    private static void unloadTextBank(int index) {
        if (tileSets[index] == null) {
            return;
        }
        for (int j = 0; j < tileSets[index].length; j++) {
            tileSets[index][j] = null;
        }
        tileSets[index] = (byte[][]) null;
    }

    private static String getText(int bank, int stringId) {
        // An id out of range gives "". The bank itself must be loaded.
        if (stringId >= 0 && stringId < tileSets[bank].length) {
            if (bank == 0 && stringId == 29) {
                String text = new String(tileSets[bank][stringId]);
                String result;
                return result = new StringBuffer().append(text).append("COPYRIGHT \u00a9 2007 EXAMPLE STUDIO")
                        .toString();
            }
            try {
                // If ISO-8859-1 is not supported, the platform default encoding is used.
                return new String(tileSets[bank][stringId], "ISO-8859-1");
            } catch (Exception ex) {
                return new String(tileSets[bank][stringId]);
            }
        }
        return "";
    }

    /**
     * No bounds or null check: the bank must be loaded and the id in range.
     */
    public static byte[] getTextBytes(int bank, int id) {
        return tileSets[bank][id];
    }

    private static int writeShort(byte[] bytes, int pos, short value) {
        bytes[pos++] = (byte) (value & 255);
        bytes[pos++] = (byte) (value >>> 8 & 255);
        return pos;
    }

    /**
     * Little-endian. The short cast sign-extends, so bytes FF FF read as -1.
     */
    public static short readShort(byte[] bytes, int pos) {
        return (short) ((bytes[pos++] & 255) | (bytes[pos] & 255) << 8);
    }

    /**
     * Little-endian. The return value is the position after the last byte.
     */
    private static int writeInt(byte[] bytes, int pos, int value) {
        bytes[pos++] = (byte) (value & 255);
        bytes[pos++] = (byte) (value >>> 8 & 255);
        bytes[pos++] = (byte) (value >>> 16 & 255);
        bytes[pos++] = (byte) (value >>> 24 & 255);
        return pos;
    }

    public static int readInt(byte[] bytes, int pos) {
        return bytes[pos++] & 255 | (bytes[pos++] & 255) << 8 | (bytes[pos++] & 255) << 16
                | (bytes[pos] & 255) << 24;
    }

    private static long readLong(byte[] bytes, int pos) {
        long result = 0L;
        for (int i = 0; i < 8; i++) {
            result |= (long) (bytes[pos++] & 255) << i * 8;
        }
        return result;
    }

    /**
     * Header: a 2-byte little-endian count, then count 4-byte little-endian offsets, the last
     * being the end mark. Offsets {0,10,10,25} give entries of 10, 0 and 15 bytes. compressed
     * loads every entry into memory and closes the stream. Otherwise the stream stays open for
     * forward-only reads.
     */
    public static void openResourcePack(String name, boolean compressed) {
        if (name.equals(loadedResourceName)) {
            return;
        }
        closeResourcePack();
        try {
            audioStream = "a".getClass().getResourceAsStream(name);
            resourceCount = audioStream.read() & 255;
            resourceCount += (audioStream.read() & 255) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = audioStream.read() & 255;
                resourceOffsets[i] += (audioStream.read() & 255) << 8;
                resourceOffsets[i] += (audioStream.read() & 255) << 16;
                resourceOffsets[i] += (audioStream.read() & 255) << 24;
            }
            if (compressed) {
                resourceBlobs = new byte[resourceCount][];
                for (int i = 0; i < resourceCount - 1; i++) {
                    int size;
                    if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                        resourceBlobs[i] = new byte[size];
                        audioStream.read(resourceBlobs[i]);
                    }
                }
                audioStream.close();
                audioStream = null;
            } else {
                resourceCursor = 0;
            }
        } catch (Exception ex) {
        }
        // The name is recorded even when reading failed, so a second open of the same name does
        // nothing until closeResourcePack.
        loadedResourceName = name;
        System.gc();
    }

    public static void closeResourcePack() {
        if (audioStream != null) {
            try {
                audioStream.close();
                audioStream = null;
            } catch (Exception ex) {
            }
        }
        loadedResourceName = null;
        resourceOffsets = null;
        resourceBlobs = (byte[][]) null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Entry i spans offsets[i] to offsets[i + 1], so only count - 1 entries exist. An empty entry
     * returns null.
     */
    public static byte[] getResource(int index) {
        byte[] data = null;
        if (index >= 0 && index < resourceCount - 1) {
            int size;
            if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
                return null;
            }
            if (resourceBlobs == null) {
                try {
                    // The stream can only move forward: an entry before the cursor can no longer
                    // be read. For example, with the cursor at 2 and index 5, offsets[5] -
                    // offsets[2] bytes are skipped first.
                    if (index < resourceCursor) {
                        return null;
                    }
                    int skip;
                    if ((skip = resourceOffsets[index] - resourceOffsets[resourceCursor]) > 0) {
                        audioStream.skip(skip);
                    }
                    data = new byte[size];
                    audioStream.read(data);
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
     * Integer.MIN_VALUE is returned unchanged, since its negation overflows.
     */
    public static int abs(int v) {
        if (v >= 0) {
            return v;
        }
        return -v;
    }

    /**
     * Zero counts as positive, so the result is never 0.
     */
    public static int signum(int v) {
        if (v >= 0) {
            return 1;
        }
        return -1;
    }

    /**
     * Needs a pack opened with compressed set, because it reads resourceBlobs. It does nothing
     * when sound is off or a player already exists. A buffer held before for this slot is closed
     * and replaced.
     */
    private static void prepareSound(int player, int offset) {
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
            audioOffsets[player] = offset;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public static void setCurrentSound(int sound) {
        currentSound = sound;
    }

    private static void stopAllSounds() {
        try {
            // An exception from any player ends the loop, and currentSound is reset either way.
            for (int i = 0; i < 33; i++) {
                if (players[i] != null) {
                    players[i].stop();
                }
            }
        } catch (Exception ex) {
        }
        currentSound = -1;
    }

    private static void releaseSound(int player) {
        try {
            // With sound off the player is kept, not released.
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
}
