import static org.junit.Assert.*;

import org.junit.Test;

/** Play on the generated data: home (0), cafe (1), diner (12). */
public class PlayTest {
    static final String GM = Steps.GM;

    /** A new game in free play; KEYS are pressed in the character creator. */
    static Phone playing(String... keys) {
        Phone p = Phone.game();
        Steps.toMenu(p, false);
        Steps.newGame(p, keys);
        return p;
    }

    static byte[] stats(Phone p, int row) { return ((byte[][]) p.get(GM, "stats"))[row]; }

    /**
     * New game → creator: gender (changed back and forth), skin, a part's colour, on to the name page, multi-tap "BD", LSK twice → intro
     * with that look, drawn in play at the start energy (the low-energy look).
     */
    @Test
    public void newGameCreatesCharacter() {
        try (Phone p = Phone.game()) {
            Steps.toMenu(p, false);
            Steps.choose(p, 12);
            Steps.ready(p, 7);
            p.waitUntil("creator", () -> Steps.gi(p, "stage") == 3, 5000);
            Steps.key(p, "RIGHT", "RIGHT", "RIGHT"); // female, male, female again
            assertEquals("female", 1, Steps.gi(p, "gender"));
            Steps.key(p, "FIRE", "RIGHT", "FIRE", "FIRE", "RIGHT"); // skin 1; part 1 from the preset's colour 1 to 2
            byte[] look = (byte[]) p.get(GM, "appearance");
            // Masked with 0x7f, so bit 7 does not count. 0x12 is skin 1, colour 2, as the message
            // says.
            assertEquals("skin 1, colour 2", 0x12, look[12 + 3] & 0x7f);
            // Five OKs leave the look pages for the name page.
            for (int i = 0; i < 5; i++) Steps.key(p, "FIRE");
            assertEquals("name page", 2, Steps.gi(p, "menuPage"));
            assertEquals("SAM", new String((byte[]) p.get(GM, "nameBuffer"), 0, 3));
            // Multi-tap on the standard keypad: 2 twice gives B, and 3 once gives D.
            Steps.key(p, "2", "2", "3", "SOFT1", "SOFT1");
            Steps.play(p);
            assertEquals("BD", new String((byte[]) p.get(GM, "nameBuffer")));
            assertEquals(1, Steps.gi(p, "gender"));
            assertArrayEquals(new int[] {250, 540}, new int[] {Steps.clock(p)[0], 540});
            // 540 minutes is 9 × 60, or 09:00. Up to 19 minutes of slack covers time that passed
            // before this reading.
            assertTrue("clock from 09:00", Steps.clock(p)[1] >= 540 && Steps.clock(p)[1] < 560);
            assertEquals(80, stats(p, 0)[0]);
            assertEquals("intro ran", 20, Steps.gi(p, "storyProgress") < 20 ? 0 : 20);
            assertTrue("low energy", stats(p, 0)[1] <= 40);
            p.waitFrames(60);
            for (int i = 0; i < 10; i++) assertTrue("palette " + i, Steps.unit(p, "paramBytes", i) < 16);
            java.awt.image.BufferedImage s = p.screen();
            int body = 0;
            for (int y = 40; y < 280; y++) for (int x = 0; x < 240; x++) if ((s.getRGB(x, y) & 0xffffff) == 0xF060A0) body++;
            assertTrue("the player drawn: " + body, body > 100);
            p.set(GM, "gender", 0);
            p.call(GM, "persist", false, false);
            assertEquals("saved at creation", 1, Steps.gi(p, "gender"));
        }
    }

    /** Holding LEFT walks 6 px a frame; standing in a hotspot picks it and names it in the bar. */
    @Test
    public void walkPicksHotspot() {
        try (Phone p = playing()) {
            Steps.story(p, 21);
            int x = Steps.unit(p, "xs", 0), y = Steps.unit(p, "ys", 0);
            Steps.walk(p, "LEFT", 4);
            int dx = x - Steps.unit(p, "xs", 0);
            // 6 px a frame, so at least 18 px means at least three steps. Any whole number of
            // steps passes, since the key may be held for extra frames.
            assertTrue("walked left " + dx, dx >= 18 && dx % 6 == 0);
            assertEquals(y, Steps.unit(p, "ys", 0));
            assertEquals(-1, p.getInt("Unit", "selectedHotspot"));
            Steps.walk(p, "UP", 16);
            assertEquals("hotspot 0", 0, p.getInt("Unit", "selectedHotspot"));
            assertEquals("KITCHEN", 41, p.getInt("Unit", "nameId"));
        }
    }

    /** A service costs money and time and changes a stat; without the money it is refused (232). */
    @Test
    public void serviceChargesOrRefuses() {
        try (Phone p = playing()) {
            Steps.story(p, 21);
            Steps.walk(p, "LEFT", 4);
            Steps.walk(p, "UP", 16);
            int minutes = Steps.clock(p)[1];
            Steps.use(p, 20); // EAT: -10, 30 minutes, stat 0 +20
            // 250 − 10 = 240, and the overlay must also be closed before the next check.
            p.waitUntil("served", () -> Steps.clock(p)[0] == 240 && Steps.gi(p, "overlayState") == 0, 8000);
            // At least 30, not exactly 30, because the clock keeps running in play.
            assertTrue(Steps.clock(p)[1] - minutes >= 30);
            assertEquals(100, stats(p, 0)[0]);
            // clock(p) is the game's live array, so this sets the money to 5, below the 10 a meal
            // costs.
            Steps.clock(p)[0] = 5;
            Steps.use(p, 20);
            p.waitUntil("refused", () -> Steps.gi(p, "overlayState") == 2, 3000);
            assertEquals(232, Steps.gi(p, "messageId"));
            // A refusal takes no money.
            assertEquals(5, Steps.clock(p)[0]);
            Steps.key(p, "FIRE");
            assertEquals(0, Steps.gi(p, "overlayState"));
        }
    }

    /** At the cafe 5 greets person 3, 5 again opens the ring; CHAT on LEVEL 1 (liked): +10 and 30 minutes. */
    @Test
    public void chatChangesRelationship() {
        try (Phone p = playing()) {
            Object person = ring(p);
            Steps.choose(p, 1);
            int minutes = Steps.clock(p)[1];
            Steps.choose(p, 10);
            p.waitUntil("chat", () -> Steps.unit(person, "state", -1) == 3, 10000);
            p.waitUntil("chat done", () -> Steps.unit(person, "state", -1) != 3, 10000);
            assertEquals("relationship", 10, stats(p, 1)[3]);
            int spent = Steps.clock(p)[1] - minutes;
            // The upper bound of 40 leaves room for game minutes that pass while the chat plays.
            assertTrue("30 minutes: " + spent, spent >= 30 && spent < 40);
        }
    }

    /** DATE on LEVEL 1 needs relationship 20; at 0 person 3 (available to a woman) refuses it (159): no effects, no day's record. */
    @Test
    public void dateRefusedBelowThreshold() {
        try (Phone p = playing("RIGHT")) { // a woman
            ring(p);
            Steps.choose(p, 6);
            Steps.choose(p, 10);
            p.waitUntil("refusal", () -> Steps.gi(p, "overlayState") == 4, 10000);
            assertEquals(159, Steps.gi(p, "dialogTextId"));
            assertEquals("relationship", 0, stats(p, 1)[3]);
            assertEquals("day's record", 0, ((short[][]) p.get(GM, "dailyRecords"))[3][4]);
        }
    }

    /** Progress 21 → the cafe → person 3 picked → 5: greeting (123) → 5: the ring of interactions; returns him. */
    static Object ring(Phone p) {
        Steps.story(p, 21);
        travel(p, 1);
        // One step right is enough for person 3 to be picked.
        Steps.walk(p, "RIGHT", 1);
        Object person = p.get("Unit", "target");
        assertEquals("person 3 picked", 3, Steps.unit(person, "unitId", -1));
        talk(p);
        assertEquals("greeting", 123, Steps.gi(p, "dialogTextId"));
        Steps.key(p, "FIRE");
        assertEquals("ring", 2, Steps.gi(p, "menuRow"));
        assertEquals(1, Steps.gi(p, "overlayState"));
        return person;
    }

    /** RSK → map → RIGHT to district D → its first place; waits for play there. */
    static void travel(Phone p, int d) {
        Steps.key(p, "SOFT2");
        Steps.ready(p, 11);
        for (int i = 0; i < d; i++) Steps.key(p, "RIGHT");
        // The first FIRE picks the district, the second the first place in its list.
        Steps.key(p, "FIRE", "FIRE");
        Steps.play(p);
    }

    /** RSK → map → next district → its place: clock + travel time, autosave; a restart continues there. */
    @Test
    public void mapTravelThenContinue() {
        Phone p = playing();
        try {
            Steps.story(p, 21);
            int minutes = Steps.clock(p)[1];
            Steps.key(p, "SOFT2");
            Steps.ready(p, 11);
            Steps.key(p, "RIGHT");
            assertEquals("cafe district", 1, Steps.gi(p, "currentLevel"));
            Steps.key(p, "FIRE");
            assertEquals("place list", 1, Steps.gi(p, "overlayState"));
            Steps.key(p, "FIRE");
            Steps.play(p);
            assertEquals(1, Steps.gi(p, "currentLevel"));
            int travelled = Steps.clock(p)[1] - minutes;
            assertTrue("30 min travel: " + travelled, travelled >= 30 && travelled < 40);
            int saved = Steps.clock(p)[1];
            p = p.restart();
            Steps.toMenu(p, false);
            assertTrue("Continue", Steps.enabled(p, 0, 0));
            Steps.choose(p, 11);
            Steps.play(p);
            assertEquals(1, Steps.gi(p, "currentLevel"));
            assertEquals(21, Steps.gi(p, "storyProgress"));
            assertEquals(250, Steps.clock(p)[0]);
            // A window rather than equality, since the clock runs both before the autosave and
            // after loading.
            assertTrue(Steps.clock(p)[1] >= saved - 40 && Steps.clock(p)[1] <= saved + 5);
        } finally {
            p.close();
        }
    }

    /** The diner's Work action opens the job game, played here; game over pays the rounds and 4 hours. The memory pad keeps its symbols. */
    @Test
    public void jobGamePays() {
        try (Phone p = playing()) {
            Steps.story(p, 21);
            travel(p, 2);
            assertEquals(12, Steps.gi(p, "currentLevel"));
            Steps.walk(p, "LEFT", 4);
            Steps.walk(p, "UP", 16);
            Steps.use(p, 25);
            Steps.ready(p, 16);
            p.waitUntil("hint", () -> Steps.gi(p, "overlayState") == 3, 5000);
            Steps.key(p, "FIRE");
            // Copied before play, so the checks below see only this game: pay added to [0] and 4
            // to [1].
            int[] records = ((int[][]) p.get(GM, "jobRecords"))[2].clone();
            // catchNext plays one step per poll and always returns false. Only overlayState 8 ends
            // the wait, with 120 s for a whole game.
            p.waitUntil("game over", () -> Steps.gi(p, "overlayState") == 8 || catchNext(p), 120000);
            int pay = Steps.gi(p, "earnings"), money = Steps.clock(p)[0], minutes = Steps.clock(p)[1];
            assertTrue("paid " + pay, pay > 0);
            Steps.key(p, "FIRE");
            Steps.ready(p, 10);
            p.waitFrames(30);
            assertEquals(money + pay, Steps.clock(p)[0]);
            int spent = Steps.clock(p)[1] - minutes;
            assertTrue("4 hours: " + spent, spent >= 240 && spent < 250);
            assertEquals(records[0] + pay, ((int[][]) p.get(GM, "jobRecords"))[2][0]);
            assertEquals(records[1] + 4, ((int[][]) p.get(GM, "jobRecords"))[2][1]);
            // the same game's memory pad (place 3): each pad button shows its own symbol (2 + button), not the pattern's
            p.set(GM, "isPaused", true);
            p.set(GM, "currentLevel", 3);
            p.call(GM, "setScreen", 16, 0, 0);
            p.set(GM, "isPaused", false);
            p.waitUntil("hint", () -> Steps.gi(p, "overlayState") == 3, 10000);
            Steps.key(p, "FIRE");
            p.waitUntil("repeat the pattern", () -> Steps.gi(p, "overlayState") == 5, 10000);
            // Every answer becomes symbol 3, so any difference between the buttons comes from
            // their own symbols.
            java.util.Arrays.fill((byte[]) p.get(GM, "answerSequence"), (byte) 3);
            p.waitFrames(2);
            java.awt.image.BufferedImage s = p.screen();
            // Pad button centres in screen pixels: top, right, bottom, left.
            int[][] pad = {{73, 120}, {114, 161}, {73, 202}, {32, 161}};
            for (int b = 0; b < 4; b++) {
                int x = pad[b][0], y = pad[b][1] + 3, c = s.getRGB(x, y), w = 1;
                // Counts the centre colour's run up to 19 px on each side. The expected width is 6
                // + 4b: button 2 gives 14 px.
                for (int d = 1; d < 20; d++) w += (s.getRGB(x - d, y) == c ? 1 : 0) + (s.getRGB(x + d, y) == c ? 1 : 0);
                assertEquals("button " + b + " symbol width", 6 + 4 * b, w);
            }
        }
    }

    /**
     * One step of the diner's game: OK on the retry panel or the hint; while catching, the catcher (lane
     * grid[0][1]) moves one lane toward the nearest symbol that is the next to catch, else toward the farthest one
     * (lane c-1 holds symbol grid[c][0]-2 at height grid[c][2]; a wrong one caught loses a try).
     */
    static boolean catchNext(Phone p) {
        int mode = Steps.gi(p, "overlayState");
        if (mode == 9 || mode == 3) Steps.key(p, "FIRE");
        if (mode != 5) return false;
        int[][] grid = (int[][]) p.get(GM, "grid");
        // patternPos can be below 0, which is clamped to the first entry.
        int next = ((byte[]) p.get(GM, "answerSequence"))[Math.max(0, Steps.gi(p, "patternPos"))];
        int lane = 0, best = Integer.MIN_VALUE;
        for (int c = 1; c < 4; c++) {
            // +1000 ranks any lane holding the wanted symbol first, the larger grid[c][2] winning.
            // Otherwise the smallest grid[c][2] wins, as long as heights stay under 1000.
            int score = grid[c][0] - 2 == next ? 1000 + grid[c][2] : -grid[c][2];
            if (score > best) { best = score; lane = c - 1; }
        }
        // One lane per call, so the catcher moves at most one step per poll.
        if (lane != grid[0][1]) Steps.key(p, lane > grid[0][1] ? "RIGHT" : "LEFT");
        return false;
    }

    /** The home's wardrobe shows the unlocked outfits; a choice reloads the place and is saved there. */
    @Test
    public void wardrobe() {
        try (Phone p = playing()) {
            Steps.story(p, 21);
            Steps.walk(p, "LEFT", 4);
            Steps.walk(p, "UP", 16);
            Steps.use(p, 26);
            Steps.ready(p, 7);
            assertEquals(10, Steps.gi(p, "previousState"));
            assertEquals("own outfit", 6, Steps.gi(p, "presetIndex"));
            Steps.key(p, "DOWN");
            assertEquals("unlocked outfit 0", 0, Steps.gi(p, "presetIndex"));
            Steps.key(p, "DOWN");
            assertEquals("unlocked outfit 1", 1, Steps.gi(p, "presetIndex"));
            Steps.key(p, "DOWN");
            // unlockedPresets is 64 | 3, bits 0, 1 and 6, so DOWN from 1 jumps to 6.
            assertEquals("locked 2-5 skipped", 6, Steps.gi(p, "presetIndex"));
            Steps.key(p, "UP", "FIRE");
            Steps.play(p);
            assertEquals(0, Steps.gi(p, "currentLevel"));
            assertEquals(2, Steps.gi(p, "savedPreset"));
            p.set(GM, "savedPreset", 0);
            p.call(GM, "persist", false, false);
            assertEquals("saved at the reload", 2, Steps.gi(p, "savedPreset"));
        }
    }

    /** Intro → goal dialog unlocks the map; talking to person 2 plays scene 2; again with $300 → ending. */
    @Test
    public void storyThenEnding() {
        try (Phone p = playing()) {
            Steps.story(p, 21);
            // Bits 0, 1 and 12 for places 0, 1 and 12: 1 + 2 + 4096 = 4099.
            assertEquals("map: home, cafe, diner", 1 | 2 | 1 << 12, Steps.gi(p, "mapPlaces"));
            assertEquals("outfits 0, 1", 64 | 3, Steps.gi(p, "unlockedPresets"));
            Steps.walk(p, "RIGHT", 1);
            assertNotNull("person 2 picked", p.get("Unit", "target"));
            talk(p);
            Steps.story(p, 23);
            Steps.clock(p)[0] = 300; // the diner's pay, given here
            approach(p, p.get("Unit", "target")); // scene 2 moved person 2
            talk(p); // block 2: person 2, money >= 300
            // OK closes each dialog on the way, and the wait ends once screen 18 appears.
            p.waitUntil("ending", () -> { // dialog 5 and progress 24, then block 147 starts the ending
                if (Steps.state(p) == 10 && Steps.gi(p, "overlayState") == 4) Steps.key(p, "FIRE");
                return Steps.state(p) == 18;
            }, 40000);
            Steps.ready(p, 18);
            Steps.key(p, "FIRE");
            Steps.ready(p, 19);
            Steps.key(p, "FIRE");
            p.waitUntil("menu", () -> Steps.state(p) == 6 || Steps.state(p) == 15, 10000);
            // The ending wipes progress. The persist reload below shows the wipe was also saved.
            assertEquals(0, Steps.gi(p, "storyProgress"));
            p.set(GM, "storyProgress", 5);
            p.call(GM, "persist", false, false);
            assertEquals("wiped and saved", 0, Steps.gi(p, "storyProgress"));
        }
    }

    /** Walks to 12 px left of unit U (person 2), so that it is picked. */
    static void approach(Phone p, Object u) {
        for (int i = 0; i < 3; i++) {
            int dx = Steps.unit(u, "xs", 0) - 12 - Steps.unit(p, "xs", 0);
            int dy = Steps.unit(u, "ys", 0) - Steps.unit(p, "ys", 0);
            // Whole 6 px steps only, so under 6 px of error is left. Three passes allow for the
            // target moving.
            if (Math.abs(dx) >= 6) Steps.walk(p, dx > 0 ? "RIGHT" : "LEFT", Math.abs(dx) / 6);
            if (Math.abs(dy) >= 6) Steps.walk(p, dy > 0 ? "DOWN" : "UP", Math.abs(dy) / 6);
        }
    }

    /** 5 next to the picked person, until a dialog opens (a sliding popup eats the key). */
    static void talk(Phone p) {
        // At most five tries.
        for (int i = 0; i < 5 && Steps.gi(p, "overlayState") != 4; i++) {
            // A FIRE sent while a popup slides, or before the player is back in state 0, is lost.
            p.waitUntil("idle", () -> !(Boolean) p.get("Unit", "popupActive") && Steps.unit(p, "state", -1) == 0, 8000);
            Steps.key(p, "FIRE");
            p.waitFrames(2);
        }
        assertEquals("dialog at progress " + Steps.gi(p, "storyProgress"), 4, Steps.gi(p, "overlayState"));
    }

    /** LSK opens the in-game menu with time stopped; pages wrap 0..6; Sound toggles; RSK resumes play. */
    @Test
    public void inGameMenu() {
        try (Phone p = playing()) {
            Steps.key(p, "SOFT1");
            Steps.ready(p, 12);
            int minutes = Steps.clock(p)[1];
            assertEquals(12, Steps.gi(p, "menuRow"));
            Steps.choose(p, 0xB5);
            assertTrue("sound on", (Boolean) p.get(GM, "soundEnabled"));
            // Pages wrap: LEFT from 0 gives 6, and RIGHT twice from 6 gives 1.
            Steps.key(p, "LEFT");
            assertEquals(6, Steps.gi(p, "menuPage"));
            Steps.key(p, "RIGHT", "RIGHT");
            assertEquals(1, Steps.gi(p, "menuPage"));
            p.waitFrames(15);
            // After 15 frames in the menu the minutes have not moved.
            assertEquals("time stopped", minutes, Steps.clock(p)[1]);
            Steps.key(p, "SOFT2");
            Steps.ready(p, 10);
            p.waitUntil("time runs", () -> Steps.clock(p)[1] > minutes, 3000);
        }
    }

    /** 1 3 9 7 * * # # on the menu shows Chapters; Chapter 1 loads with $300000; in play 3 and 1 are cheats. */
    @Test
    public void cheats() {
        try (Phone p = Phone.game()) {
            Steps.toMenu(p, false);
            Steps.key(p, "1", "3", "9", "7", "*", "*", "#", "#");
            assertTrue("chapters shown", Steps.enabled(p, 0, 2));
            Steps.choose(p, 13);
            Steps.menu(p, 10);
            Steps.choose(p, 19);
            Steps.play(p);
            assertEquals(300000, Steps.clock(p)[0]);
            assertEquals(29, Steps.gi(p, "storyProgress"));
            // -1 has every bit set, so every place is on the map.
            assertEquals(-1, Steps.gi(p, "mapPlaces"));
            Steps.key(p, "3");
            assertEquals(100, stats(p, 0)[6]);
            assertEquals(100, stats(p, 0)[10]);
            Steps.key(p, "1");
            Steps.waitState(p, 18);
        }
    }

    /** PauseApp stops the loop; startApp redraws and, in play, opens the in-game menu. */
    @Test
    public void interruption() {
        try (Phone p = playing()) {
            org.microemu.MIDletAccess app = org.microemu.MIDletBridge.getMIDletAccess(p.midlet());
            app.pauseApp();
            assertTrue((Boolean) p.get(GM, "isPaused"));
            int minutes = Steps.clock(p)[1];
            // 1.5 s of real time with the loop paused, and the clock must not move.
            try { Thread.sleep(1500); } catch (InterruptedException e) { throw new AssertionError(e); }
            assertEquals("no time passes", minutes, Steps.clock(p)[1]);
            try { app.startApp(); } catch (Exception e) { throw new AssertionError(e); }
            Steps.ready(p, 12);
            // The in-game menu opened over play, screen 10, which it returns to.
            assertEquals(10, Steps.gi(p, "previousState"));
        }
    }
}
