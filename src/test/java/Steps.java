import java.util.ArrayList;
import java.util.List;

/** Shared key sequences for the game tests: a phone's way from boot to a screen, and short reads of its state. */
final class Steps {
    static final String GM = "GameManager";

    static int gi(Phone p, String field) { return p.getInt(GM, field); }

    static int state(Phone p) { return gi(p, "gameState"); }

    static byte[][] rows(Phone p) { return (byte[][]) p.get(GM, "menuRows"); }

    static int[] clock(Phone p) { return (int[]) p.get(GM, "counters"); }

    /** The selected entry's action code in the open menu row. */
    static int code(Phone p) {
        int row = gi(p, "menuRow");
        // Column 1 of the row is its selected index, and & 0xff reads the stored byte as 0 to 255.
        return ((byte[][]) p.get(GM, "actionTable"))[row][rows(p)[row][1]] & 0xff;
    }

    /**
     * Byte 3 holds one enable bit per item, so only items 0 to 7 have a bit of their own.
     */
    static boolean enabled(Phone p, int row, int item) { return (rows(p)[row][3] & 1 << item) != 0; }

    /** Waits for screen S with input unlocked, and one more frame. */
    static void ready(Phone p, int s) {
        p.waitUntil("screen " + s, () -> state(p) == s && gi(p, "pendingInputLock") <= 0, 30000);
        p.waitFrames(1);
    }

    static void waitState(Phone p, int s) { p.waitUntil("screen " + s, () -> state(p) == s, 30000); }

    /** Taps each key once input is unlocked (a key pressed while locked is dropped). */
    static void key(Phone p, String... keys) {
        for (String k : keys) {
            p.waitUntil("input", () -> gi(p, "pendingInputLock") <= 0, 5000);
            p.tap(0, k);
            p.waitFrames(2);
        }
    }

    /** Holds KEY for N frames (6 px a frame on foot). */
    static void walk(Phone p, String key, int n) {
        p.press(key);
        p.waitFrames(n);
        p.release(key);
        p.waitFrames(2);
    }

    static int unit(Phone p, String field, int i) { return unit(p.get("Unit", "player"), field, i); }

    /** Field FIELD of Unit U, element I of it (I < 0: the int itself). */
    static int unit(Object u, String field, int i) {
        try {
            Object v = u.getClass().getField(field).get(u);
            return i < 0 ? (Integer) v : java.lang.reflect.Array.getInt(v, i);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until story progress is P, confirming dialogs on the way, and back in free play. */
    static void story(Phone p, int progress) {
        long end = System.currentTimeMillis() + 40000;
        while (gi(p, "storyProgress") != progress) {
            if (System.currentTimeMillis() > end) throw new AssertionError("progress " + gi(p, "storyProgress"));
            play(p);
        }
        // Reaching the progress can leave a dialog open, so this runs once more to get back to
        // free play.
        play(p);
    }

    /** In free play on a hotspot: 5 opens its action list; chooses action CODE; its choice runs 5 frames later. */
    static void use(Phone p, int code) {
        // Tries at most 5 times.
        for (int i = 0; i < 5 && gi(p, "overlayState") != 3; i++) { // a popup still sliding eats the key
            p.waitUntil("idle", () -> !(Boolean) p.get("Unit", "popupActive") && unit(p, "state", -1) == 0, 8000);
            key(p, "FIRE");
            p.waitFrames(2);
        }
        if (gi(p, "overlayState") != 3) throw new AssertionError("no action list");
        choose(p, code);
    }

    /** Whether a thread is inside the game's main loop (GameManager.run). */
    static boolean loopRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                if (e.getClassName().equals(GM) && e.getMethodName().equals("run")) return true;
        return false;
    }

    /** Taps a key that ends the MIDlet: no frames are waited for after the press. */
    static void quitKey(Phone p, String k) {
        p.waitUntil("input", () -> gi(p, "pendingInputLock") <= 0, 5000);
        // The key stays held until screen 0 because the MIDlet ends and no later frame can be
        // waited for.
        p.press(k);
        waitState(p, 0);
        p.release(k);
    }

    /** The screens passed through until screen S is up with input unlocked. */
    static List<Integer> trail(Phone p, int s) {
        List<Integer> seen = new ArrayList<>();
        p.waitUntil("screen " + s, () -> {
            int g = state(p);
            // Records a screen only when it differs from the last one recorded, so screens 0, 0,
            // 17, 17, 2, 2 give [17, 2].
            if (seen.isEmpty() ? g != 0 : seen.get(seen.size() - 1) != g) seen.add(g); // 0 before run() starts
            // Screen 17 only counts once its stage is 1, the same test toMenu uses for the
            // language list.
            return g == s && (s != 17 || gi(p, "stage") == 1) && gi(p, "pendingInputLock") <= 0;
        }, 30000);
        p.waitFrames(1);
        return seen;
    }

    /** Boot to the main menu: [language list: OK] → sound question (Yes/No) → title (OK) → menu. */
    static void toMenu(Phone p, boolean sound) {
        // Either the language list or the sound question can come first.
        p.waitUntil("language or sound", () -> state(p) == 2 || state(p) == 17 && gi(p, "stage") == 1, 30000);
        if (state(p) == 17) key(p, "FIRE");
        ready(p, 2);
        p.waitUntil("question", () -> gi(p, "choosing") == 1, 5000);
        key(p, sound ? "SOFT1" : "SOFT2");
        ready(p, 5);
        key(p, "FIRE");
        menu(p, 0);
    }

    /** Waits until menu row ROW is shown on the main menu and takes keys. */
    static void menu(Phone p, int row) {
        p.waitUntil("menu row " + row, () -> state(p) == 6 && gi(p, "stage") == 2 && gi(p, "menuRow") == row
                && gi(p, "pendingInputLock") <= 0 && gi(p, "holdTimer") == 0, 30000);
        p.waitFrames(1);
    }

    /** Moves down the open menu row to action CODE and confirms it (the action runs 5 frames later). */
    static void choose(Phone p, int code) {
        // Gives up after 12 DOWN taps, and the check below reports the missing entry.
        for (int i = 0; i < 12 && code(p) != code; i++) key(p, "DOWN");
        if (code(p) != code) throw new AssertionError("no menu entry " + code);
        key(p, "FIRE");
        // One frame lets holdTimer start before the wait for it to reach 0.
        p.waitFrames(1);
        p.waitUntil("action " + code, () -> gi(p, "holdTimer") == 0, 5000);
        p.waitFrames(1);
    }

    /** Main menu → New game → character creator: KEYS, then LSK starts with the default name; waits for play. */
    static void newGame(Phone p, String... keys) {
        choose(p, 12);
        // A question may follow New game, and LSK answers it.
        if (gi(p, "choosing") == 1) key(p, "SOFT1");
        ready(p, 7);
        p.waitUntil("creator", () -> gi(p, "stage") == 3, 5000);
        key(p, keys);
        key(p, "SOFT1");
        play(p);
    }

    /** Confirms tip screens and dialogs until free play: screen 10, no scene, no overlay. */
    static void play(Phone p) {
        long end = System.currentTimeMillis() + 40000;
        while (!(state(p) == 10 && gi(p, "currentScene") == 0 && gi(p, "overlayState") == 0 && gi(p, "transitionType") == 0)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no free play; screen " + state(p));
            // Only a tip screen or overlay 4 is confirmed with FIRE, and any other state just gets
            // a frame.
            if (state(p) == 8 && gi(p, "stage") == 14 || state(p) == 10 && gi(p, "overlayState") == 4) key(p, "FIRE");
            else p.waitFrames(1);
        }
        p.waitFrames(2);
    }
}
