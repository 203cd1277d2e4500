/*
 * Tests the static GameManager's rules on one emulated phone, reaching private fields and methods
 * by reflection. Each test sets game fields with p.set, runs a method through call, and reads the
 * result with gi or p.get. Most tests put back what they changed, in finally blocks or at the end,
 * so the paused menu state holds for the next test. The save test restarts the phone and replaces
 * the shared p, then pauses the menu again as boot does. The helpers block, b and unit build the
 * byte arrays that triggers and units are made from.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, called on one phone booted to the main menu with its loop paused
 * (isPaused), so the calls here do not race the game thread.
 */
public class RulesTest {
    /**
     * Every field and method lookup below passes this class name.
     */
    static final String GM = Steps.GM;
    /**
     * Shared by every test; saveRecordSurvivesRestart assigns the restarted phone here, so helpers
     * read p on each call instead of keeping their own copy.
     */
    static Phone p;

    @BeforeClass
    public static void boot() throws InterruptedException {
        p = Phone.game();
        Steps.toMenu(p, false);
        p.set(GM, "isPaused", true);
        // Gives the game thread time to see isPaused before any test touches its fields.
        Thread.sleep(300);
    }

    @AfterClass
    public static void close() {
        // p stays null if boot failed before the phone was created.
        if (p != null) p.close();
    }

    /**
     * A static GameManager method by name and arity, through a method handle: after 15 calls
     * Method.invoke generates an accessor class that the emulator's class loader cannot load.
     */
    static Object call(String name, Object... args) {
        // Takes the first declared method that matches name and argument count, so two overloads
        // with the same arity cannot be told apart here.
        for (java.lang.reflect.Method m : p.cls(GM).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    // A static method's handle takes no receiver, and invokeWithArguments unboxes
                    // the arguments to the parameter types, e.g. Integer 12 to int.
                    return java.lang.invoke.MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                } catch (RuntimeException | Error e) {
                    // Unchecked throwables pass through unchanged, so an AssertionError or game
                    // exception keeps its own type in the report.
                    throw e;
                } catch (Throwable t) {
                    throw new IllegalStateException(t);
                }
            }
        // Thrown when no declared method has this name and arity.
        throw new IllegalArgumentException(name);
    }

    static int gi(String f) { return p.getInt(GM, f); }

    /**
     * Each menu row is a byte array; the menu test uses byte 1 as the cursor and byte 3 as the
     * enabled-entry mask.
     */
    static byte[][] rows() { return Steps.rows(p); }

    // ---- the save record

    /** persist(true) writes every saved field; a restart's boot load reads each back; langOnly reads the language only. */
    @Test
    public void saveRecordSurvivesRestart() throws InterruptedException {
        // Negative values (-1, -4321), high bits (1 << 19) and a byte field check that each value
        // comes back with its sign and full width.
        Object[][] fields = {{"language", 1}, {"currentLevel", 12}, {"storyProgress", 200}, {"storyFlags", 0x12345},
                {"firstTrigger", 147}, {"mapPlaces", -1}, {"closedPlaces", 1 << 19}, {"chapter", 3}, {"gender", 1},
                {"savedPreset", 2}, {"unlockedPresets", 99}, {"baseTime", -4321}, {"moreGamesSeen", (byte) 1}};
        for (Object[] f : fields) p.set(GM, (String) f[0], f[1]);
        p.set(GM, "nameBuffer", "ABCDEFGHIJKL".getBytes());
        p.set(GM, "counters", new int[] {300000, 99999});
        // The element writes below go into the arrays p.get returns and are never set back, so the
        // saved values come from these writes.
        byte[][] stats = (byte[][]) p.get(GM, "stats");
        stats[0][11] = 55;
        stats[1][46] = -3;
        stats[2][13] = 7;
        ((byte[]) p.get(GM, "layoutSlots"))[19] = 4;
        ((byte[]) p.get(GM, "appearance"))[23] = 0x35;
        ((int[][]) p.get(GM, "jobRecords"))[2][1] = 123456;
        ((short[]) p.get(GM, "reminder"))[5] = -2;
        ((short[][]) p.get(GM, "lastDialogs"))[46][2] = -300;
        p.set(GM, "goalDialog", new byte[] {5, 6});
        // Writes the record; the restart that follows must read every value back from storage
        // rather than from memory.
        call("persistAll", true);
        p = p.restart();
        // Waits until the restarted game reaches state 2 before any field is read.
        Steps.waitState(p, 2);
        // Compares as int, so the byte 1 given for moreGamesSeen matches the int read back.
        for (Object[] f : fields) assertEquals((String) f[0], ((Number) f[1]).intValue(), gi((String) f[0]));
        assertEquals("ABCDEFGHIJKL", new String((byte[]) p.get(GM, "nameBuffer")));
        assertArrayEquals(new int[] {300000, 99999}, Steps.clock(p));
        stats = (byte[][]) p.get(GM, "stats");
        assertEquals(55, stats[0][11]);
        assertEquals(-3, stats[1][46]);
        assertEquals(7, stats[2][13]);
        assertEquals(4, ((byte[]) p.get(GM, "layoutSlots"))[19]);
        assertEquals("look of side 1", 0x35, ((byte[]) p.get(GM, "appearance"))[23]);
        assertEquals(123456, ((int[][]) p.get(GM, "jobRecords"))[2][1]);
        assertEquals(-2, ((short[]) p.get(GM, "reminder"))[5]);
        assertEquals(-300, ((short[][]) p.get(GM, "lastDialogs"))[46][2]);
        assertArrayEquals(new byte[] {5, 6}, (byte[]) p.get(GM, "goalDialog"));
        // Both fields are changed after the save so the next call shows what a language-only load
        // reads: language returns to the saved 1 while storyProgress stays 5.
        p.set(GM, "language", 0);
        p.set(GM, "storyProgress", 5);
        call("persist", false, true);
        assertEquals("language restored", 1, gi("language"));
        assertEquals("nothing else", 5, gi("storyProgress"));
        // The restart left the phone at boot, so the menu is reached and paused again as boot
        // does.
        Steps.toMenu(p, false);
        p.set(GM, "isPaused", true);
        Thread.sleep(300);
    }

    // ---- pack and text bank reading

    /** A stream that gives at most 7 bytes a read or skip, as a device's stream may. */
    static class Trickle extends java.io.FilterInputStream {
        Trickle(java.io.InputStream in) { super(in); }
        /**
         * Caps each read at 7 bytes, so a reader must loop until it has a whole blob.
         */
        @Override public int read(byte[] b, int o, int n) throws java.io.IOException { return super.read(b, o, Math.min(n, 7)); }
        @Override public long skip(long n) throws java.io.IOException { return super.skip(Math.min(n, 7)); }
    }

    /** Every blob of /d0 as the pack header says (u16 count, u32 offsets), read whole, as a forward stream, and skipping through a short-reading one. */
    @Test
    public void packBlobsMatchTheirOffsets() throws Exception {
        // Reads the pack file built into target/classes, to compare against what the game loads.
        byte[] f = Files.readAllBytes(Paths.get("target/classes/d0"));
        // The count is a little-endian u16 and each offset is counted from the end of the header;
        // with n = 3, head = 2 + 12 = 14.
        int n = (f[0] & 255) | (f[1] & 255) << 8, head = 2 + 4 * n;
        int[] off = new int[n];
        for (int i = 0; i < n; i++)
            for (int b = 0; b < 4; b++) off[i] |= (f[2 + 4 * i + b] & 255) << 8 * b;
        for (boolean whole : new boolean[] {true, false}) {
            call("closeResource");
            call("loadResource", "/d0", whole);
            assertEquals(n, gi("resourceCount"));
            // A blob ends where the next begins, so only n - 1 blobs have a known length, and
            // readData(n - 1) must return null.
            for (int i = 0; i < n - 1; i++) {
                byte[] want = java.util.Arrays.copyOfRange(f, head + off[i], head + off[i + 1]);
                assertArrayEquals("blob " + i + (whole ? "" : " (stream)"), want, (byte[]) call("readData", i));
            }
            assertNull("past the end", call("readData", n - 1));
            // A streaming load reads forward only, so once later blobs are read, blob 0 can no
            // longer be reached.
            if (!whole) assertNull("stream cannot go back", call("readData", 0));
        }
        call("closeResource");
        call("loadResource", "/d0", false);
        // Wraps the live stream so reads and skips come up short.
        p.set(GM, "resourceStream", new Trickle((java.io.InputStream) p.get(GM, "resourceStream")));
        // Only odd blobs are read, so each even blob has to be skipped in 7-byte steps before the
        // next read.
        for (int i = 1; i < n - 1; i += 2)
            assertArrayEquals("blob " + i + " (short reads)", java.util.Arrays.copyOfRange(f, head + off[i], head + off[i + 1]), (byte[]) call("readData", i));
        call("closeResource");
        assertNull(p.get(GM, "loadedResourceName"));
    }

    /** A bank: u16 count then zero-ended strings; ids out of range give ""; text 29 of bank 0 gets the copyright; a stored text with a byte above 127 draws. */
    @Test
    public void textBankSplitsStrings() throws Exception {
        // The count 3 is a little-endian u16, followed by the strings "AB", "" and "C", each ended
        // by a zero.
        call("loadStrings", 12, new byte[] {3, 0, 'A', 'B', 0, 0, 'C', 0});
        assertEquals("AB", call("getString", 12, 0));
        assertEquals("", call("getString", 12, 1));
        assertEquals("C", call("getString", 12, 2));
        assertArrayEquals(new byte[] {'C'}, (byte[]) call("getBytes", 12, 2));
        // Ids past the count and negative ids both give "".
        assertEquals("", call("getString", 12, 3));
        assertEquals("", call("getString", 12, -1));
        // A second load of a loaded bank is ignored until unloadStrings frees the slot.
        call("loadStrings", 12, new byte[] {1, 0, 'X', 0});
        assertEquals("a loaded bank is kept", "AB", call("getString", 12, 0));
        call("unloadStrings", 12);
        call("loadStrings", 12, new byte[] {1, 0, 'X', 0});
        assertEquals("X", call("getString", 12, 0));
        call("unloadStrings", 12);
        assertTrue(((String) call("getString", 0, 29)).endsWith("COPYRIGHT \u00a9 2007 EXAMPLE STUDIO"));
        Object name = p.get(GM, "nameBuffer");
        // The byte 0xC4 is above 127; the test passes if drawing the placeholder that stands for
        // the name throws nothing.
        p.set(GM, "nameBuffer", new byte[] {'A', (byte) 0xC4});
        try {
            p.callOn(p.get(GM, "textRenderer"), "drawString", graphics(), "\u00b6", 10, 10, 20); // the name's placeholder
        } finally {
            // Puts the old buffer back even when drawing throws.
            p.set(GM, "nameBuffer", name);
        }
    }

    /** A Graphics of a new 240x320 image. */
    static Object graphics() throws ReflectiveOperationException {
        // Loads Image through the phone's class loader, so the Graphics has the type the game's
        // renderer takes.
        Class<?> image = p.cls("javax.microedition.lcdui.Image");
        return image.getMethod("getGraphics").invoke(image.getMethod("createImage", int.class, int.class).invoke(null, 240, 320));
    }

    // ---- menus

    /** DOWN/UP (and RIGHT/LEFT with bit 2) step to the next enabled entry, wrapping at both ends. */
    @Test
    public void menuCursorSkipsDisabledEntries() {
        int row = gi("menuRow");
        byte[] saved = rows()[10].clone();
        try {
            p.set(GM, "menuRow", 10); // 6 entries
            // Mask 0b100101 enables entries 0, 2 and 5, and the cursor starts at 0.
            rows()[10][3] = 0b100101;
            rows()[10][1] = 0;
            // DOWN steps 0 to 2 to 5, then wraps past the end back to 0.
            int[] downs = {2, 5, 0};
            for (int want : downs) {
                p.set(GM, "inputFlags", 0x800);
                call("moveMenuCursor", 1);
                assertEquals(want, rows()[10][1]);
            }
            p.set(GM, "inputFlags", 4); // key 2 = up: wraps back from 0 to 5
            call("moveMenuCursor", 1);
            assertEquals(5, rows()[10][1]);
            p.set(GM, "inputFlags", 0x800);
            call("moveMenuCursor", 2);
            assertEquals("DOWN ignored in a horizontal menu", 5, rows()[10][1]);
            // 0x1000 is LEFT in the key map; from 5 it steps back past the disabled 4 and 3 to 2.
            p.set(GM, "inputFlags", 0x1000);
            call("moveMenuCursor", 2);
            assertEquals(2, rows()[10][1]);
            assertEquals("input locked after a step", 1, gi("pendingInputLock"));
        } finally {
            // Only bytes 1 and 3 were changed, so restoring the first 4 bytes is enough.
            System.arraycopy(saved, 0, rows()[10], 0, 4);
            p.set(GM, "menuRow", row);
            p.set(GM, "pendingInputLock", 0);
        }
    }

    // ---- story triggers and script commands

    static byte[] block(byte[] cond, int a, int b, int... cmds) {
        // Layout: a condition length, the condition bytes, then a and b, two zero bytes, and the
        // commands. With a 4-byte condition, k[0] = 4, the condition is k[1..4], a is at 5, b at
        // 6, and the commands start at 9.
        byte[] k = new byte[cond.length + 5 + cmds.length];
        k[0] = (byte) cond.length;
        System.arraycopy(cond, 0, k, 1, cond.length);
        k[cond.length + 1] = (byte) a;
        k[cond.length + 2] = (byte) b;
        for (int i = 0; i < cmds.length; i++) k[cond.length + 5 + i] = (byte) cmds[i];
        return k;
    }

    static byte[] b(int... v) {
        // Each int is cut to its low byte, so 255 becomes -1 and 0xC4 becomes -60.
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    /** The first block from firstTrigger whose conditions hold runs its commands; later ones wait their turn; a layout command flags one tile bit a sprite. */
    @Test
    public void triggersRunTheFirstMatchingBlock() {
        Object old = p.get(GM, "triggers");
        try {
            p.set(GM, "triggers", new byte[][] {
                    block(b(0, 0, 1, 3), 255, 255, 0, 0, 1, 9), // progress == 3: never here
                    block(b(0, 0, 1, 5, 21, 1, 3, 0, 0x2C, 1), 255, 255, // progress 5 and money >= 300
                            0, 0, 1, 6, 4, 3, 1, 12, 11, 0, 1, 2, 1, 3, 2, 0x34, 0x12, 1, 0, 1, 40),
                    block(b(0, 0, 1, 6, 12, 2, 1, 0, 50), 255, 255, 0, 0, 1, 7), // progress 6, stat 0 <= 50
                    block(b(0, 0, 1, 6), 7, 255, 0, 0, 1, 8)}); // progress 6: opens dialog 7 first
            p.set(GM, "storyProgress", 5);
            p.set(GM, "firstTrigger", 0);
            p.set(GM, "mapPlaces", 0);
            p.set(GM, "unlockedPresets", 64);
            p.set(GM, "waitTimer", 0);
            Steps.clock(p)[0] = 299;
            assertFalse("money 299 < 300", (Boolean) call("checkTriggers", 1));
            Steps.clock(p)[0] = 300;
            // With waitTimer above 0 no block runs, even though money now meets the condition.
            p.set(GM, "waitTimer", 1);
            assertFalse("held back while dirtyFlag > 0", (Boolean) call("checkTriggers", 1));
            p.set(GM, "waitTimer", 0);
            assertTrue((Boolean) call("checkTriggers", 1));
            // Block 1 ran: its commands set progress 6, a place bit, a preset bit and the flags,
            // and the scan now starts from it.
            assertEquals(6, gi("storyProgress"));
            assertEquals("scan starts here now", 1, gi("firstTrigger"));
            assertEquals(1 << 12, gi("mapPlaces"));
            assertEquals(64 | 4, gi("unlockedPresets"));
            assertEquals("0x1234 | ... then = 40", 40, gi("storyFlags"));
            ((byte[][]) p.get(GM, "stats"))[0][0] = 80;
            assertTrue("stat 0 = 80 > 50: block 3", (Boolean) call("checkTriggers", 1));
            // Block 3's a = 7 opens dialog 7 first, so progress only changes once runScript
            // carries out the block's commands.
            assertEquals("a dialog first", 6, gi("storyProgress"));
            assertEquals(4, gi("overlayState"));
            assertEquals(7, gi("dialogTextId"));
            assertEquals(3, gi("scriptIndex"));
            call("runScript");
            assertEquals("then its commands", 8, gi("storyProgress"));
            p.set(GM, "storyProgress", 1);
            p.set(GM, "firstTrigger", 0);
            // The scan must stop at block 0 instead of going on to later blocks.
            assertFalse("progress 1 < 3 - 1 ends the scan", (Boolean) call("checkTriggers", 1));
            byte[][] scripts = ((byte[][][]) p.get(GM, "placeScripts"))[1];
            // Command 4 with a count of 32 and 32 zeroed five-byte entries, one for each bit of
            // the tile mask.
            byte[] layout = new byte[2 + 32 * 5];
            layout[0] = 4; // a layout of 32 sprites: bits 0-31 of the tile mask
            layout[1] = 32;
            ((byte[][][]) p.get(GM, "placeScripts"))[1] = new byte[][] {layout};
            call("runScript", 0, 1);
            ((byte[][][]) p.get(GM, "placeScripts"))[1] = scripts;
            // Compared as a Long, so every one of the 32 bits must be set.
            assertEquals(0xFFFFFFFFL, p.get(GM, "layoutMask"));
        } finally {
            p.set(GM, "triggers", old);
            // Leaves the dialog mode that block 3 opened.
            call("changeMode", 0);
            p.set(GM, "storyProgress", 0);
        }
    }

    // ---- the y-sorted object list

    static Object unit(int y) throws Exception {
        // Byte 7 holds the y the list is sorted by.
        byte[] d = b(0, 1, 0x21, 0x80, 0, 0, 0, y, 0);
        return p.cls("Unit").getConstructor(byte[].class).newInstance((Object) d);
    }

    static String order() throws Exception {
        StringBuilder s = new StringBuilder();
        byte[] next = (byte[]) p.get(GM, "nextLinks"), prev = (byte[]) p.get(GM, "prevLinks");
        Object[] actors = (Object[]) p.get(GM, "actors");
        int last = -1;
        // Walks from the head through nextLinks until -1 and checks that each slot's back link is
        // the slot visited before it, so a broken link in either direction fails.
        for (int slot = gi("listHead"); slot != -1; slot = next[slot]) {
            assertEquals("back link of " + slot, last, prev[slot]);
            s.append(((int[]) actors[slot].getClass().getField("ys").get(actors[slot]))[0]).append(' ');
            last = slot;
        }
        assertEquals("tail", last, gi("listTail"));
        return s.toString().trim();
    }

    /** Units are linked by y (equal y: later after); a moved unit is relinked up or down. */
    @Test
    public void objectListStaysSortedByY() throws Exception {
        call("resetObjectList");
        // a and b are kept so they can be moved later; the two units at 30 exercise equal keys.
        Object a = unit(50), b = unit(10);
        unit(30);
        unit(30);
        assertEquals("10 30 30 50", order());
        Field ys = a.getClass().getField("ys"), ch = a.getClass().getField("channel");
        ((int[]) ys.get(b))[0] = 100;
        // b moves from the front to the end, past every other unit.
        call("reorderUnit", ((Number) ch.get(b)).intValue(), true);
        assertEquals("30 30 50 100", order());
        ((int[]) ys.get(a))[0] = 5;
        // a moves from the last place to the front.
        call("reorderUnit", ((Number) ch.get(a)).intValue(), false);
        assertEquals("5 30 30 100", order());
        call("resetObjectList");
        // Clears the units made here so later tests do not see them.
        p.set(GM, "firstUnit", null);
    }

    /** A place's layout entries: an entry without parameters keeps the palettes asked for before it; each entry's own flags hide it in a layout. */
    @Test
    public void layoutEntriesKeepPalettesAndHideByOwnFlags() throws Exception {
        short[] values = (short[]) p.get(GM, "spritePalettes");
        byte[] flags = (byte[]) p.get(GM, "spriteFlags");
        short v0 = values[0];
        Object old = p.get("Unit", "leader");
        int[] view = ((int[][]) p.get(GM, "viewRects"))[1].clone();
        try {
            // Per the expected value, the second entry gets no parameters of its own and keeps the
            // palettes asked for before it, leaving 5 at index 200.
            p.cls("Unit").getConstructor(byte[].class).newInstance((Object) b(0, 2, 0x42, 200, 2, 0x02, 200));
            assertEquals("palette 2, then palette 0", 5, values[200]);
            Object leader = p.cls("Unit").getConstructor(byte[].class).newInstance((Object) b(0, 4, 0, 0, 0, 0));
            p.set("Unit", "leader", leader);
            call("resetObjectList");
            p.set("Unit", "firstDrawnEntry", 0);
            // A view far larger than the screen, so no entry is culled for being off-view.
            System.arraycopy(new int[] {-1000, -1000, 1000, 1000}, 0, ((int[][]) p.get(GM, "viewRects"))[1], 0, 4);
            short[] ids = (short[]) leader.getClass().getField("spriteIds").get(leader);
            short[] entryFlags = (short[]) leader.getClass().getField("entryFlags").get(leader);
            ids[0] = 200; // not loaded: never drawn
            ids[1] = 125; // loaded
            for (int hidden = 0; hidden < 2; hidden++) {
                // With hidden = 0, entry 0 is flagged but entry 1 (loaded) is drawn, so
                // drawingUnit becomes the leader; with hidden = 1, only the unloaded entry 0 is
                // left, nothing is drawn, and drawingUnit stays null.
                entryFlags[0] = (short) (hidden == 0 ? 0x20 : 0);
                entryFlags[1] = (short) (hidden == 1 ? 0x20 : 0);
                p.set(GM, "drawingUnit", null);
                call("drawObjects", graphics(), 0, 40);
                assertEquals("entry " + hidden + " hidden", hidden == 0, p.get(GM, "drawingUnit") == leader);
            }
        } finally {
            // Undoes the palette and flag writes the constructor made at index 200.
            values[200] = 0;
            flags[200] = 0;
            values[0] = v0;
            p.set("Unit", "leader", old);
            p.set(GM, "drawingUnit", null);
            System.arraycopy(view, 0, ((int[][]) p.get(GM, "viewRects"))[1], 0, 4);
            call("resetObjectList");
            p.set(GM, "firstUnit", null);
        }
    }

    // ---- time of day

    /** Bit 3 (closed 23-7), bit 19 (closed 20-7); place 3 flag bit 1 from 10 to 13. */
    @Test
    public void timeFlagsFollowTheHour() {
        // Last minute of hours on both sides of each boundary, with want giving the expected bits
        // for each hour.
        int[] hours = {7, 8, 13, 14, 19, 20, 22, 23};
        String[] want = {"3 19", "", "", "", "", "19", "19", "3 19"};
        int level = gi("currentLevel");
        p.set(GM, "closedPlaces", 0);
        for (int i = 0; i < hours.length; i++) {
            // Minutes counted from day 0, e.g. hour 20 gives 3 * 1440 + 20 * 60 + 59 = 5579.
            Steps.clock(p)[1] = 3 * 1440 + hours[i] * 60 + 59;
            call("updateTimeFlags");
            int w = gi("closedPlaces");
            // Renders bits 3 and 19 as "3", "19", "3 19" or "".
            assertEquals("hour " + hours[i], want[i], ((w & 8) != 0 ? "3" : "") + ((w & 8) != 0 && (w & 1 << 19) != 0 ? " " : "") + ((w & 1 << 19) != 0 ? "19" : ""));
        }
        p.set(GM, "currentLevel", 3);
        // Place 3's bit 1 must be set at 10 and 13 but not at 9 or 14.
        for (int h : new int[] {9, 10, 13, 14}) {
            Steps.clock(p)[1] = h * 60;
            call("updateTimeFlags");
            assertEquals("place 3 at " + h, h >= 10 && h < 14, (gi("openFlags") & 2) != 0);
        }
        p.set(GM, "currentLevel", level);
        p.set(GM, "closedPlaces", 0);
    }

    // ---- keys

    /** Digits 0-9 → bits 1..512, UP 1024, DOWN 2048, LEFT 4096, RIGHT 8192, FIRE 16384, RSK 32768, LSK 65536, * and #. */
    @Test
    public void keyCodesMapToBits() {
        String[] keys = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "UP", "DOWN", "LEFT", "RIGHT", "FIRE",
                "SOFT2", "SOFT1", "*", "#"};
        // * and # take bits 18 and 19; bit 17 has no key in this table.
        int[] bits = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 262144, 524288};
        for (int i = 0; i < keys.length; i++)
            assertEquals(keys[i], bits[i], call("mapKeyCode", p.keyCode(keys[i])));
        assertEquals("unknown key", 0, call("mapKeyCode", 99));
        Object canvas = p.current();
        // A nonzero lock drops the press without recording it.
        p.set(GM, "pendingInputLock", 2);
        p.callOn(canvas, "keyPressed", -5);
        assertEquals("ignored while locked", 0, gi("inputKeys"));
        p.set(GM, "pendingInputLock", 0);
        p.callOn(canvas, "keyPressed", -5);
        assertEquals(16384, gi("inputKeys"));
        p.callOn(canvas, "keyReleased", -5);
        // A release before any frame has read the key does not clear inputKeys; the bit is queued
        // in keyResetRequest to be cleared after the next frame.
        assertEquals("released before a frame saw it: cleared after that frame", 16384, gi("keyResetRequest"));
        p.set(GM, "inputKeys", 0);
        p.set(GM, "keyResetRequest", 0);
    }

    /** A key released after a frame has seen it must stop counting as held (the player stops walking). */
    @Test
    public void releasedKeyIsNoLongerHeld() {
        Object canvas = p.current();
        p.callOn(canvas, "keyPressed", -3);
        // Copying inputKeys into inputFlags stands for a frame that has read the key.
        p.set(GM, "inputFlags", gi("inputKeys")); // a frame has taken the key
        p.callOn(canvas, "keyReleased", -3);
        // The key counts as held if its bit is still set and no reset is queued.
        boolean held = (gi("inputKeys") & 4096) != 0 && (gi("keyResetRequest") & 4096) == 0;
        // State is cleared before asserting, so a failure does not leave LEFT held for later
        // tests.
        p.set(GM, "inputKeys", 0);
        p.set(GM, "inputFlags", 0);
        p.set(GM, "keyResetRequest", 0);
        assertFalse(held);
    }
}
