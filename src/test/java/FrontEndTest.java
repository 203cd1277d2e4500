import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The front end, driven by keys from MIDlet start. */
public class FrontEndTest {
    static final String GM = Steps.GM;

    /** Splash → loading → language list (fresh install) → sound question → title → menu without Continue. */
    @Test
    public void startOnFreshInstall() {
        try (Phone p = Phone.game()) {
            // The first three screens of a fresh install, in the order they were shown, ending on
            // the language list.
            assertEquals(Arrays.asList(1, 4, 17), Steps.trail(p, 17));
            assertEquals("language list", 13, Steps.gi(p, "menuRow"));
            Steps.key(p, "FIRE");
            assertEquals(Arrays.asList(17, 2), Steps.trail(p, 2));
            // Waits for the question itself, not only its screen, so that the SOFT2 below answers
            // it.
            p.waitUntil("question", () -> Steps.gi(p, "choosing") == 1, 5000);
            // The right soft key answers No.
            Steps.key(p, "SOFT2");
            Steps.ready(p, 5);
            assertFalse("No = sound off", (Boolean) p.get(GM, "soundEnabled"));
            Steps.key(p, "FIRE");
            Steps.menu(p, 0);
            // With nothing saved, Continue and Chapters are hidden, and the selection starts on
            // New game.
            assertFalse("Continue hidden", Steps.enabled(p, 0, 0));
            assertFalse("chapters hidden", Steps.enabled(p, 0, 2));
            assertEquals("New game selected", 12, Steps.code(p));
        }
    }

    /** Yes on the sound question turns sound on; Options → Sound toggles it off and on. */
    @Test
    public void soundOnOff() {
        try (Phone p = Phone.game()) {
            Steps.toMenu(p, true);
            assertTrue((Boolean) p.get(GM, "soundEnabled"));
            Steps.choose(p, 14);
            Steps.menu(p, 11);
            Steps.choose(p, 24);
            assertFalse((Boolean) p.get(GM, "soundEnabled"));
            Steps.choose(p, 24);
            assertTrue((Boolean) p.get(GM, "soundEnabled"));
            int sound = Steps.gi(p, "currentSound");
            assertTrue("jingle requested or played",
                    sound == 28 || sound == -1 || ((Object[]) p.get(GM, "players"))[28] != null);
            Steps.key(p, "SOFT2");
            Steps.menu(p, 0);
        }
    }

    /** Options → Language → the other language; the menu comes back in it, and a restart keeps it. */
    @Test
    public void languageKeptAfterRestart() {
        // Not try-with-resources, because restart replaces p and the finally must close whichever
        // phone is current at the end.
        Phone p = Phone.game();
        try {
            Steps.toMenu(p, false);
            assertEquals(0, Steps.gi(p, "language"));
            Steps.choose(p, 14);
            Steps.menu(p, 11);
            Steps.choose(p, 28);
            Steps.trail(p, 17);
            Steps.key(p, "DOWN", "FIRE");
            Steps.menu(p, 0);
            assertEquals(1, Steps.gi(p, "language"));
            assertEquals("FORTSETZEN", p.call(GM, "getString", 0, 11));
            // restart keeps the record store folder, so the saved language survives. The old phone
            // must not be used after this.
            p = p.restart();
            Steps.waitState(p, 2);
            // menuRow 0 here, against 13 on a fresh install, shows the language list was not
            // offered again.
            assertEquals("language list skipped", 0, Steps.gi(p, "menuRow"));
            assertEquals(1, Steps.gi(p, "language"));
            assertEquals("NEUES SPIEL", p.call(GM, "getString", 0, 12));
        } finally {
            p.close();
        }
    }

    /** Options → Reset (only with progress) → question; No keeps the story, Yes clears and saves it. */
    @Test
    public void resetProgress() {
        Phone p = Phone.game();
        try {
            Steps.toMenu(p, false);
            assertFalse("no Reset without progress", Steps.enabled(p, 11, 1));
            // Progress is written straight into the game and saved, and the restart makes the menu
            // read it back from the record store.
            p.set(GM, "storyProgress", 30);
            p.call(GM, "persistAll", true);
            p = p.restart();
            Steps.toMenu(p, false);
            assertTrue("Continue", Steps.enabled(p, 0, 0));
            Steps.choose(p, 14);
            Steps.menu(p, 11);
            assertTrue("Reset shown", Steps.enabled(p, 11, 1));
            Steps.choose(p, 27);
            assertEquals("asks", 1, Steps.gi(p, "choosing"));
            Steps.key(p, "SOFT2");
            p.waitFrames(3);
            assertEquals("No keeps it", 30, Steps.gi(p, "storyProgress"));
            Steps.choose(p, 27);
            Steps.key(p, "SOFT1");
            Steps.menu(p, 0);
            assertEquals(0, Steps.gi(p, "storyProgress"));
            assertFalse("Continue hidden", Steps.enabled(p, 0, 0));
            // Overwrite the value in memory, then let persist(false, false) bring back the stored
            // one. Reading 0 shows Yes saved the cleared progress.
            p.set(GM, "storyProgress", 99);
            p.call(GM, "persist", false, false);
            assertEquals("saved cleared", 0, Steps.gi(p, "storyProgress"));
        } finally {
            p.close();
        }
    }

    /** About shows text pages; OK turns the page, 9 pages lead back to the menu, RSK leaves at once. */
    @Test
    public void about() {
        try (Phone p = Phone.game()) {
            Steps.toMenu(p, false);
            Steps.choose(p, 15);
            Steps.ready(p, 13);
            assertTrue("version on page 1", ((String) p.get(GM, "versionText")).contains("VERSION 1.0.0"));
            // FIRE reaches pages 1 to 8. The ninth FIRE, after the loop, leaves for the menu.
            for (int page = 1; page < 9; page++) {
                Steps.key(p, "FIRE");
                // An effectively final copy for the lambda.
                int expected = page;
                p.waitUntil("page " + page, () -> Steps.gi(p, "presetIndex") == expected, 3000);
            }
            Steps.key(p, "FIRE");
            Steps.menu(p, 0);
            Steps.choose(p, 15);
            Steps.ready(p, 13);
            Steps.key(p, "SOFT2");
            Steps.menu(p, 0);
        }
    }

    /** More games → a link ends the game and hands its URL to the platform; the entry is marked seen. Text of 11 lines draws. */
    @Test
    public void linkQuitsWithUrl() {
        Phone p = Phone.game();
        try {
            Steps.toMenu(p, false);
            assertEquals(0, Steps.gi(p, "moreGamesSeen"));
            Steps.choose(p, 16);
            Steps.ready(p, 15);
            // An effectively final copy for the lambda, since p is reassigned by restart below.
            Phone q = p;
            p.waitUntil("links loaded", () -> q.getInt("GameMenu", "state") == 1, 10000);
            // Only checks that eleven lines draw without throwing. Nothing on screen is asserted.
            p.call("GameMenu", "drawText", "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11", p.get("GameMenu", "offscreenGraphics"), 120, 155, 33);
            Steps.quitKey(p, "FIRE");
            // The chosen URL stays in selectedValue after the game quits, so it is read from this
            // phone before the restart.
            assertEquals("http://127.0.0.1/links/one", p.get("GameMenu", "selectedValue"));
            p = p.restart();
            Steps.waitState(p, 2);
            assertEquals("seen flag saved", 1, Steps.gi(p, "moreGamesSeen"));
        } finally {
            p.close();
        }
    }

    /** Exit asks; No stays on the menu, Yes sets screen 0 and the main loop ends. */
    @Test
    public void exitWithConfirmation() {
        try (Phone p = Phone.game()) {
            Steps.toMenu(p, false);
            Steps.choose(p, 17);
            assertEquals("asks", 1, Steps.gi(p, "choosing"));
            Steps.key(p, "SOFT2");
            p.waitFrames(3);
            assertEquals(6, Steps.state(p));
            Steps.choose(p, 17);
            // Yes ends the game's main loop. The phone itself is still closed by the
            // try-with-resources.
            assertTrue(Steps.loopRunning());
            Steps.quitKey(p, "SOFT1");
            p.waitUntil("main loop ended", () -> !Steps.loopRunning(), 3000);
        }
    }
}
