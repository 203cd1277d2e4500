/**
 * /d0: 37 blobs of tables (menus, story triggers, scenes, Unit templates, map, mini-game, ...).
 */
public class Tables {
    static byte[] b(int... v) { return DataGen.bytes(v); }

    static byte[][] d0() {
        byte[][] d = new byte[37][];
        d[0] = Art.charMap();
        d[1] = Art.spriteMap();
        d[2] = menus(true);
        d[3] = menus(false);
        // tier by unit id = count of thresholds <= id: people 2..39 are tier 7 (> 6: greeting, then the ring
        // of interactions, whatever the chapter; tiers 1..6 need chapter >= tier, else a brush-off)
        d[4] = b(1, 1, 1, 1, 1, 1, 2, 40, 40);
        // appearance: 47 units x 6 x [part, style]; the players' rows (0, 1), which the creator edits, are
        // per-entry styles (bit 7: skin in bits 4..6, colour in 0..3); the others take palette 0 as it is
        DataGen.B app = new DataGen.B();
        for (int u = 0; u < 47; u++) {
            // Bit 7 is set, with skin 0 and colour 0, for the two player rows.
            int s = u < 2 ? 0x80 : 0;
            // Even units use the side 0 parts starting at 7; odd units use the side 1 parts
            // starting at 75.
            if (u % 2 == 0) app.b(7, s, 8, s, 11, s, 14, s, 17, s, 20, s);
            else app.b(75, s, 76, s, 79, s, 82, s, 85, s, 88, s);
        }
        d[5] = app.get();
        // likes per tier 1..9 and ring category 0..3 (bit = level): levels 1 and 3 liked (+10), others -5 or +0
        d[6] = new DataGen.B().rep(36, 0x05).get();
        d[7] = triggers();
        d[8] = scenes();
        // actor template: entry 0 body, flags 0x80 = in the y-sorted draw list (walking reorders it), both sides.
        // Entries 1..6 parts, entry 7 = sprite 6 (marks the side-0 body for loading), 2 hidden effect entries
        DataGen.B t = new DataGen.B().b(0, 10, 0x37, 0x80, 0x00, 6, 0, 0, 0, 0, 0);
        // Six identical part entries, then the entry for sprite 6, then two effect entries on
        // sprite 124.
        t.rep(6, 0x42, 7, 0).b(0x42, 6, 0).rep(2, 0x13, 4, 0, 124);
        d[9] = t.get();
        d[10] = b(0, 1, 0x12, 5);                                  // preview Unit (blank)
        // Range starts step by 3, so slot 1 covers pieces 8..10 and slot 2 covers 11..13.
        d[11] = b(0, 8, 11, 14, 17, 20, 23);                       // side 0 part ranges (3 pieces per slot)
        d[12] = b(0, 76, 79, 82, 85, 88, 91);                      // side 1
        d[13] = b(0, 1, 2, 3, 4, 5, 6);
        d[14] = b(0, 1, 2, 3, 4, 5, 6);
        // map icons: [level][x][y]; districts 0, 1, 2 = places 0 (home), 1 (cafe), 12 (diner)
        d[15] = b(0, 60, 100, 1, 170, 110, 12, 120, 200, 2, 50, 220, 4, 190, 220, 5, 60, 260, 6, 180, 270, 7, 120, 130);
        byte[] icon = new byte[20];
        // Places without their own district share icon 7 with place 7.
        for (int l = 0; l < 20; l++) icon[l] = (byte) 7;
        icon[0] = 0; icon[1] = 1; icon[12] = 2; icon[2] = 3; icon[4] = 4; icon[5] = 5; icon[6] = 6; icon[7] = 7;
        d[16] = icon;
        d[17] = b(0, 0, 0, 60, 80);                                // new game layout: the player
        // Eight popup slots of two bytes each follow the [100, 8] header.
        d[18] = new DataGen.B().b(100, 8).rep(8, 0x12, 124).get(); // status overlay, 8 popup slots
        byte[] p0 = b(8, 0, 11, 0, 14, 0, 17, 0, 20, 0, 9, 1, 12, 2, 15, 3, 18, 4, 21, 5);
        byte[] p1 = b(76, 0, 79, 0, 82, 0, 85, 0, 88, 0, 77, 1, 80, 2, 83, 3, 86, 4, 89, 5);
        d[19] = p0;                                                // 2 presets per side
        d[20] = p1;
        d[21] = b(0, 0, 0, 60, 80);
        d[22] = b(0, 2, 0x12, 124, 0x12, 124);                     // map cursor Unit
        d[23] = b(0, 30, 0, 30, 0, 30, 0, 30);                     // training minutes, rows 3..6
        d[24] = new byte[24];
        for (int r = 0; r < 3; r++) {                              // talk rows 7, 8, 9: 5 items each
            // Rows 7, 8 and 9 use blob pairs 25/26, 29/30 and 27/28, in that order. The first blob
            // of each pair is 25 zero bytes.
            d[new int[] {25, 29, 27}[r]] = new byte[25];
            DataGen.B e = new DataGen.B();
            // Item i costs 15 + 5i minutes, giving 15, 20, 25, 30 and 35.
            for (int i = 0; i < 5; i++) e.b(1, 13, 15 + 5 * i);    // each costs 15..35 minutes
            d[new int[] {26, 30, 28}[r]] = e.get();
        }
        DataGen.B o0 = new DataGen.B(), o1 = new DataGen.B();      // 6 outfits per side: [piece, colour] x 5 parts
        // For example, outfit 4, part 1 gives piece 8 + 3 + 1 = 12 on side 0 and 80 on side 1,
        // both in colour 4.
        for (int i = 0; i < 6; i++)                                 // outfit i: piece i % 3 of each part, colour i
            for (int j = 0; j < 5; j++) { o0.b(8 + 3 * j + i % 3, i); o1.b(76 + 3 * j + i % 3, i); }
        d[31] = o0.get();
        d[32] = o1.get();
        d[33] = new DataGen.B().rep(20, 0xFF).get();
        // mini-game (li 0..2 = places 3, 16, 12): symbols, start length, end length (rounds of length start..end-1,
        // each pays length x 30), title palette, title text, x, y, label palette, x, y, effect x, y
        d[34] = b(4, 4, 3, 2, 2, 2, 4, 4, 4, 0, 0, 0, 25, 25, 25, 10, 10, 10, 48, 48, 48, 0, 0, 0,
            10, 10, 10, 64, 64, 64, 120, 120, 120, 160, 160, 160);
        // All 20 places are entered at half coordinates 60, 100, which is 120, 200 on screen.
        d[35] = new DataGen.B().rep(20, 60, 100).get();            // place entry points (x/2, y/2)
        d[36] = new DataGen.B().rep(64, 30).get();                 // travel minutes
        return d;
    }

    /** Menu rows: [count][selected][unused][enable mask] + item ids (text id = action code); then the ring chunk. */
    static byte[] menus(boolean moreGames) {
        DataGen.B m = new DataGen.B().b(14);
        // row 0 starts on Continue (the code moves it to New game while there is no story in progress)
        if (moreGames) m.b(7, 0, 0, 0x7B, 11, 12, 13, 14, 15, 16, 17);           // 0 main (bit 2 = cheats, hidden)
        else m.b(6, 0, 0, 0x3B, 11, 12, 13, 14, 15, 17);
        m.b(20, 0, 0, 0xFF);                                                    // 1 built at run time
        for (int i = 0; i < 20; i++) m.b(137 + i);
        m.b(7, 0, 0, 0x7F, 1, 2, 3, 4, 5, 6, 7);                                // 2 ring of 7
        // Seven identical level rows, 3..9, with five items each.
        for (int r = 3; r <= 9; r++) m.b(5, 0, 0, 0x1F, 10, 11, 12, 13, 14);    // 3..9 levels
        m.b(6, 0, 0, 0x3F, 18, 19, 20, 21, 22, 23);                             // 10 chapters (cheat)
        // 0x05 enables items 24 and 28; item 27 stays off until the code sets bit 1.
        m.b(3, 0, 0, 0x05, 24, 27, 28);                                         // 11 options (bit 1 = reset, set by code)
        m.b(3, 0, 0, 0x07, 181, 184, 185);                                      // 12 in-game options
        // One item per language, texts 10 and 192. The mask enables all of them (3 for two
        // languages), so each added language needs its own text id in this row.
        m.b(Texts.LANGS, 0, 0, (1 << Texts.LANGS) - 1, 10, 192);                // 13 languages
        // The leading 14 is the byte count of 7 (x, y) positions, one per ring item.
        m.b(14, 120, 110, 160, 120, 160, 160, 120, 180, 80, 160, 80, 120, 100, 90); // ring positions
        return m.get();
    }

    /**
     * Story trigger blocks: [c][conditions][textA][textB][subject][0][commands].
     * condition = [op][cmp][width][value](+extra); command = [sub][op][width][arg](+extra).
     */
    static byte[] block(byte[] cond, int textA, int textB, int subject, int... cmds) {
        // Commands are appended without a length; the whole block gets its length prefix in
        // triggers().
        DataGen.B k = new DataGen.B().b(cond.length).add(cond).b(textA, textB, subject & 255, 0).b(cmds);
        return k.get();
    }

    static final int SET_PROGRESS = 0, MAP_BIT = 4;

    static byte[] triggers() {
        byte[][] t = new byte[148][];
        byte[] never = b(14, 0, 1, 9);                            // side == 9: never true, keeps scanning
        // Every slot starts as a never-true block with texts 255 and no commands.
        for (int i = 0; i < t.length; i++) t[i] = block(never, 255, 255, 0);
        // 0: after the intro (progress 20) a dialog; then progress 21, map districts home/cafe/diner, outfits
        t[0] = block(b(0, 0, 1, 20), 2, 2, 2,
            0, 0, 1, 21, 4, 3, 1, 0, 4, 3, 1, 1, 4, 3, 1, 12, 11, 0, 1, 0, 11, 0, 1, 1);
        // 1: talking to person 2 at progress 21: dialog with a ~goal~ (reminder), then scene 2
        t[1] = block(b(0, 0, 1, 21, 6, 0, 1, 2), 3, 3, 2, 0, 0, 1, 22, 5, 0, 1, 2);
        // 2: progress 23, talking to person 2 with money >= 300 (the job pays): dialog, progress 24
        t[2] = block(b(0, 0, 1, 23, 6, 0, 1, 2, 21, 1, 3, 0, 300 & 255, 300 >> 8), 5, 5, 2, 0, 0, 1, 24);
        // 147: progress 24: progress 147 and the ending starts (GM.4 ends on 147 when the countdown is 0)
        t[147] = block(b(0, 0, 1, 24), 255, 255, 0, 0, 0, 1, 147);
        // The block count and each block's length are single bytes, so there can be at most 255
        // blocks and each block must stay under 256 bytes.
        DataGen.B o = new DataGen.B().b(t.length);
        for (byte[] x : t) o.b(x.length).add(x);
        return o.get();
    }

    /** Scenes: count, then per scene 3 phases of [len][commands]. Scene id k is entry k-1. */
    static byte[] scenes() {
        byte[][][] s = new byte[40][][];
        // Every scene starts as three empty phases, and each empty phase is written as a single 0
        // length byte.
        for (int i = 0; i < s.length; i++) s[i] = new byte[][] {{}, {}, {}};
        // 1 intro: put the player at home (layout slot 0), dialog 1, then progress 20 and the normal layout back
        s[0] = new byte[][] {b(2, 0, 0, 1, 0, 9, 1, 8, 1, 0), b(9, 2), b(10, 20, 2, 0xFF, 0)};
        // 2 story scene: person 2 shows up and talks (dialog 4), progress 23
        s[1] = new byte[][] {b(14, 2, 90, 100, 8, 4, 2), b(9, 2), b(10, 23)};
        DataGen.B o = new DataGen.B().b(s.length);
        // Scene k is entry k - 1, so s[0] is scene 1.
        for (byte[][] sc : s) for (byte[] ph : sc) o.b(ph.length).add(ph);
        return o.get();
    }
}
