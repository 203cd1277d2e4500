import java.util.ArrayList;
import java.util.List;

/**
 * /r0: two blobs per place L = 0..19. Blob 2L = the place's Unit (kind 2: background + 2 highlight slots +
 * 3 view rects). Blob 2L+1 = scripts, layout masks, layout records, obstacles, hotspot areas, hotspot data, actions.
 * Places with content: 0 HOME (person 2), 1 CAFE (person 3), 12 DINER (person 4, the job mini-game).
 */
public class Levels {
    static byte[] b(int... v) { return DataGen.bytes(v); }

    static byte[][] r0() {
        byte[][] r = new byte[40][];
        for (int l = 0; l < 20; l++) {
            // entry 0: background sprite 141+L with palette (L % 15) + 1, flag 0x80 = draw-list slot 0;
            // entries 1, 2: sprite 124 (raw 255)
            DataGen.B u = new DataGen.B().b(2, 3, 0x43, 0x80, 0, l, l % 15 + 1, 2, 255, 2, 255);
            // Three view rects, each from 0,0 to 240,240, as u16 LE values.
            for (int i = 0; i < 3; i++) u.s16(0).s16(0).s16(240).s16(240);
            r[2 * l] = u.get();
            r[2 * l + 1] = tables(l);
        }
        return r;
    }

    /** Action: service = [text][flags 0x0095][money s16][minutes s16][n][(stat, value) x n]. */
    static byte[] service(int text, int money, int minutes, int... stats) {
        // stats holds (stat, value) pairs, so its length must be even. The pair count is a single
        // byte.
        return new DataGen.B().b(text).s16(0x0095).s16(money).s16(minutes).b(stats.length / 2).b(stats).get();
    }

    /**
     * Action that changes the screen without changing the place: [text][flags 0x0700][state]
     * (0x100: no place; 0x200: no 3 skipped bytes, no time; 0x400: no money, as the action list reads them).
     */
    static byte[] screen(int text, int state) {
        // Flags 0x0700 go out low byte first.
        return b(text, 0x00, 0x07, state);
    }

    static byte[] rect(int x0, int y0, int x1, int y1) {   // clockwise on screen, half coordinates
        // Coordinates are halved with integer division, so odd values round down and each must be
        // below 512. For example, rect(10, 10, 100, 90) gives 5,5 50,5 50,45 5,45.
        return b(x0 / 2, y0 / 2, x1 / 2, y0 / 2, x1 / 2, y1 / 2, x0 / 2, y1 / 2);
    }

    static byte[] tables(int l) {
        int person = l == 0 ? 2 : l == 1 ? 3 : l == 12 ? 4 : -1;
        // layout records: [unitId][flags][anim][x/2][y/2]; record 0 = the player
        List<int[]> lay = new ArrayList<>();
        lay.add(new int[] {0, 0, 0, 60, 90});
        if (person >= 0) lay.add(new int[] {person, 0, 0, 74, 90});     // 28 px right of the player: picked at once
        List<byte[]> areas = new ArrayList<>(), data = new ArrayList<>(), acts = new ArrayList<>();
        // hotspot 0 at the top left; its actions depend on the place
        areas.add(rect(10, 10, 100, 90));
        if (l == 0) {            // HOME: sleep, eat, wardrobe
            acts.add(service(21, 0, 120, 1, 30));
            acts.add(service(20, -10, 30, 0, 20));
            acts.add(screen(26, 7));
            acts.add(service(27, -900, 20, 4, 30));   // BUY: refused (notice 232) until you have 900
            data.add(b(1, 41, 4, 0, 1, 2, 3));
        } else if (l == 12) {    // DINER: work (job mini-game), eat
            acts.add(screen(25, 16));
            acts.add(service(20, -20, 30, 0, 25));
            data.add(b(1, 43, 2, 0, 1));
        } else {                 // other places: coffee, read
            acts.add(service(23, -5, 15, 1, 10));
            acts.add(service(29, 0, 45, 4, 10));
            data.add(b(1, 43, 2, 0, 1));
        }
        DataGen.B o = new DataGen.B();
        // one script: no condition; type-1 layout command with the same records
        DataGen.B cmd = new DataGen.B().b(4, lay.size());
        // The command takes the same records as the layout list but in a different field order:
        // unit, x, y, anim, flags.
        for (int[] p : lay) cmd.b(p[0], p[3], p[4], p[2], p[1]);
        o.b(1).b(0).b(cmd.size()).add(cmd.get());
        o.b(8);                                  // 8 layout masks (layout slots 0..7): all records
        // The low mask (1 << n) - 1 selects records 0..n-1; n = 2 gives 0b11. The high word is
        // always 0, so this holds only for fewer than 32 records.
        for (int i = 0; i < 8; i++) o.s32((1 << lay.size()) - 1).s32(0);
        o.b(lay.size());
        for (int[] p : lay) o.b(p);
        o.b(0);                                  // no obstacles
        o.b(areas.size());
        for (byte[] a : areas) o.b(a.length).add(a);
        // Hotspot data gets no count prefix of its own; here there is exactly one data entry per
        // area.
        for (byte[] d : data) o.b(d.length).add(d);
        o.b(acts.size());
        for (byte[] a : acts) o.b(a.length).add(a);
        return o.get();
    }
}
