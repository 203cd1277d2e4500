import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Sprites (SpriteFont.load format), the bitmap font, and the /dataIGP images.
 * All art is a blank placeholder: plain one-colour boxes. Only the font glyphs and the HUD clock's glyphs
 * are drawn (from a JVM font).
 */
public class Art {
    // /s0 blob numbers
    static final int SPLASH = 0, FONT = 1, BLANK = 2, TITLE = 3, UI = 4, BODY0 = 5, BODY1 = 6, MAP = 7,
        GAME = 8, PLACE = 9, HUD = 10, PART = 11, SCENE = 12, NBLOBS = 13;

    /** /d0 blob 1: sprite slot -> [pack][blob]. Everything lives in /s0. */
    static byte[] spriteMap() {
        // Two bytes per slot, [pack][blob]. The pack byte stays 0 because every blob lives in /s0.
        // Any slot not matched below shows the BLANK blob.
        byte[] m = new byte[306 * 2];
        for (int s = 0; s < 306; s++) {
            int blob = BLANK;
            if (s == 1) blob = FONT;
            else if (s == 2) blob = TITLE;
            else if (s == 125) blob = UI;
            else if (s == 124) blob = HUD;
            else if (s == 6) blob = BODY0;
            else if (s == 74) blob = BODY1;
            else if (s == 137) blob = MAP;
            else if (s >= 138 && s <= 140) blob = GAME;
            else if (s >= 141 && s <= 160) blob = PLACE;    // level backgrounds (raw 0..19)
            else if (s >= 135 && s <= 136) blob = SCENE;    // tip art, ending art
            m[s * 2 + 1] = (byte) blob;
        }
        return m;
    }

    static byte[][] spritePack() {
        byte[][] p = new byte[NBLOBS][];
        p[SPLASH] = sprite(new int[][] {{0, 120, 40, -60, -20}}, 0x802020);
        p[FONT] = font();
        p[BLANK] = sprite(new int[0][], 0x808080);
        // full-screen box: upper half via group 200 shifted up 32 px (part offsets are signed bytes)
        p[TITLE] = sprite(new int[][] {{0, 240, 160, -120, -128, 200, -32}, {0, 240, 160, -120, 0}}, 0x101830);
        // menu UI: 1/16 highlight bars, 27 selection mark, 28/29 arrows, 32/33 setup marks, 44 "new" mark
        p[UI] = sprite(new int[][] {{1, 170, 15, -85, -2}, {16, 9, 9, -1, -1}, {27, 5, 7, -6, -3},
            {28, 7, 4, -3, -4}, {29, 7, 4, -3, 0}, {32, 20, 20, -2, -2}, {33, 20, 20, -2, -2},
            {44, 8, 8, -4, 0}, {6, 70, 16, -3, 0}, {17, 240, 240, -120, -120, 2},      // 17 in-game menu panel,
            {2, 240, 160, -120, -128, 200, -32, 2}, {2, 240, 120, -120, 0, 2}}, 0x304890);   // 2 creator / wardrobe panel, title strip too
        p[BODY0] = sprite(new int[][] {{0, 14, 30, -7, -30}}, 0x4080F0);
        p[BODY1] = sprite(new int[][] {{0, 14, 30, -7, -30}}, 0xF060A0);
        // map: groups 5..12 are the 8 district icons
        int[][] map = new int[10][];
        // Group 5 + i is a 14 x 14 box centred on its anchor (dx = dy = -7).
        for (int i = 0; i < 8; i++) map[i] = new int[] {5 + i, 14, 14, -7, -7};
        map[8] = new int[] {1, 10, 10, -5, -5};
        map[9] = new int[] {0, 240, 240, -120, -120, 2};   // 0: the map itself (y 40-280), drawn every frame
        p[MAP] = sprite(map, 0x30A050);
        // mini-game: symbol groups 2..11 as small boxes of widths 6, 10, 14, ... (told apart by size), 1 = catcher,
        // 0 = the background drawn under a panel (at 120,160): dark, the band y 240-280 the code does not fill
        int[][] g = new int[12][];
        // Width 6 + 4i with dx -3 - 2i keeps each symbol centred: i = 0 gives 6 px at -3, and i =
        // 9 gives 42 px at -21.
        for (int i = 0; i < 10; i++) g[i] = new int[] {2 + i, 6 + 4 * i, 8, -3 - 2 * i, -4};
        g[10] = new int[] {1, 24, 6, -12, -3};
        g[11] = new int[] {0, 240, 40, -120, 80, 2};
        p[GAME] = sprite(g, 0xE0C040);
        p[PLACE] = sprite(new int[][] {{0, 240, 120, 0, 0}, {0, 240, 120, 0, 0, 201, 120}}, 0x183018);
        // HUD, drawn at 120,160: 76 top bar (via group 200 shifted up 32 px), 77 bottom bar, 78 the strip
        // y 274-280; clock glyphs: 63..72 digits, 75 colon, 73/74 AM/PM; 132 ring slots;
        // 15/17 list rows and foot, 16 the selected row, 162/163 the time (and price) panels, 40 the dialog backdrop
        int[][] hud = new int[25][];
        // A negative width marks a glyph, and -'0' - d is minus the character code. So d = 3 gives
        // -51, which picks glyph 51 - 32 = 19, the digit 3, drawn at font size 11.
        for (int d = 0; d < 10; d++) hud[d] = new int[] {63 + d, -'0' - d, 11, 0, -2};
        hud[10] = new int[] {75, -':', 11, 4, -2};
        // 'A' and 'M' share group 73, set 6 px apart, so the group draws both letters together;
        // group 74 does the same with 'P' and 'M'.
        hud[11] = new int[] {73, -'A', 8, 4, 1};
        hud[12] = new int[] {73, -'M', 8, 10, 1};
        hud[13] = new int[] {74, -'P', 8, 4, 1};
        hud[14] = new int[] {74, -'M', 8, 10, 1};
        hud[15] = new int[] {76, 240, 40, -120, -128, 200, -32};
        hud[16] = new int[] {77, 240, 40, -120, 120};
        hud[17] = new int[] {78, 240, 6, -120, 114};
        hud[18] = new int[] {132, 16, 16, -8, -8};
        hud[19] = new int[] {15, 96, 13, 0, 0, 2};
        hud[20] = new int[] {17, 96, 3, 0, 0, 2};
        hud[21] = new int[] {16, 88, 11, -3, -1};
        hud[22] = new int[] {162, 46, 16, -56, -13, 2};
        hud[23] = new int[] {163, 46, 32, -56, -13, 2};
        hud[24] = new int[] {40, 240, 56, -120, 0, 2};
        p[HUD] = sprite(hud, 0x506070);
        p[PART] = sprite(new int[0][], 0x808080);
        p[SCENE] = sprite(new int[][] {{0, 160, 40, -80, -80}}, 0x602060);
        return p;
    }

    /** Hues for palettes 0..15 (colour 1 of each palette); palette 0 is the sprite's own colour. */
    static final int[] HUES = {0, 0xE04040, 0x40C040, 0x4060E0, 0xE0E040, 0xE040E0, 0x40E0E0, 0xE08040,
        0x8040E0, 0x80E040, 0xC0C0C0, 0x806040, 0x408080, 0x804080, 0x808040, 0xF0F0F0};

    static final int DARK = 0x182030;

    /**
     * Keeps the top 5 bits of each channel, with red in bits 10..14, and always sets bit 15. For
     * example, 0x4080F0 becomes 0x8000 | 8 << 10 | 16 << 5 | 30 = 0xA21E, and 0xFFFFFF becomes
     * 0xFFFF.
     */
    static int rgb555(int c) {
        return 0x8000 | ((c >> 19) & 31) << 10 | ((c >> 11) & 31) << 5 | ((c >> 3) & 31);
    }

    /**
     * A sprite of one-colour boxes. box = {group, w, h, dx, dy} (+ colour index: 2 = DARK on palette 0)
     * or {group, w, h, dx, dy, nested group, its y shift} (+ colour index), or a glyph {group, -char, font size, dx, dy}
     * (renderGlyphs' pixels in colour 3 = white on palette 0). 256 groups (unlisted ones have no parts,
     * so they draw nothing), group rects, 256 one-frame animations showing group 0,
     * 16 palettes x 16 colours (colour 1 = the box colour, palette p > 0 = HUES[p]), RLE pixels.
     */
    static byte[] sprite(int[][] boxes, int colour) {
        List<int[]> frames = new ArrayList<>();   // {w, h}
        List<List<int[]>> gparts = new ArrayList<>();   // per group: parts {frame, dx, dy, flags}
        int[][] rects = new int[256][];
        for (int g = 0; g < 256; g++) gparts.add(new ArrayList<>());
        // Frame 0 is a 1 x 1 dummy, so real frames start at index 1. Part 0 below points at it.
        frames.add(new int[] {1, 1, 0});
        for (int[] bx : boxes) {
            if (bx[1] < 0) {                      // glyph frame {w, h, pixels...}
                // The glyph table is in glyphCode order, so code - 32 picks the glyph. Only codes
                // 32..126 land on their own glyph.
                frames.add(renderGlyphs(bx[2])[-bx[1] - 32]);
                gparts.get(bx[0]).add(new int[] {frames.size() - 1, bx[3], bx[4], 0});
                continue;
            }
            // The box length decides what the fields mean: 5 = colour 1; 6 = bx[5] is a colour
            // index; 7 = bx[5] is a nested group with colour 1; 8 = nested group plus colour
            // bx[7].
            int w = bx[1], h = bx[2], g = bx.length > 6 ? bx[5] : bx[0], ci = bx.length == 6 ? bx[5] : bx.length == 8 ? bx[7] : 1;
            // Tall boxes are cut into strips of at most 10240 pixels, one frame and one part each,
            // so the height byte cannot overflow. A 240-wide box gets 42-row strips, so a 160-high
            // one becomes parts at dy, dy + 42, dy + 84 and dy + 126.
            for (int y = 0, rows = Math.max(1, 10240 / w); y < h; y += rows) {
                frames.add(new int[] {w, Math.min(rows, h - y), ci});
                gparts.get(g).add(new int[] {frames.size() - 1, bx[3], bx[4] + y, 0});
            }
            // Flag 0x10 makes this part point at group g instead of a frame. The shift bx[6] lets
            // a box reach past the signed-byte offset range; TITLE's upper half starts at -128 -
            // 32 = -160.
            if (g != bx[0]) gparts.get(bx[0]).add(new int[] {g, 0, bx[6], 0x10});   // nested, shifted by bx[6]
            // The first box of a group sets its rect, and later boxes of that group leave it
            // unchanged. Width and height are capped at 255 because they are written as single
            // bytes.
            if (rects[bx[0]] == null) rects[bx[0]] = new int[] {bx[3], bx[4], Math.min(w, 255), Math.min(h, 255)};
        }
        List<int[]> parts = new ArrayList<>();
        parts.add(new int[] {0, 0, 0, 0});
        // Groups are stored back to back after dummy part 0. An empty group has count 0, and its
        // first index is where the next group starts.
        int[][] groups = new int[256][];          // {count, first}
        for (int g = 0; g < 256; g++) {
            groups[g] = new int[] {gparts.get(g).size(), parts.size()};
            parts.addAll(gparts.get(g));
        }
        DataGen.B b = new DataGen.B().b(0xDF, 0x03).s32(0x01010101).s16(frames.size());
        for (int[] f : frames) b.b(f[0], f[1]);
        b.s16(parts.size());
        // dx and dy go out as two's-complement bytes, so each must stay within -128..127. Frame
        // and group indices are single bytes too, so they must stay below 256.
        for (int[] p : parts) b.b(p[0], p[1] & 255, p[2] & 255, p[3]);
        b.s16(256);
        for (int[] g : groups) b.b(g[0], 0).s16(g[1]);
        for (int[] r : rects) if (r == null) b.b(0, 0, 0, 0); else b.b(r[0] & 255, r[1] & 255, r[2], r[3]);
        b.s16(1).b(0, 1, 0, 0, 0).s16(256);
        for (int i = 0; i < 256; i++) b.b(1, 0).s16(0);
        b.s16(0x5515).b(16, 16);
        for (int p = 0; p < 16; p++) {
            // Palette 0 takes the sprite's own colour. Palettes 1..15 set every colour 1..15 to
            // HUES[p], so in those palettes the dark and white colours become the hue as well.
            int c = rgb555(p == 0 ? colour : HUES[p]);
            // Colour 0 is written as 0, without the bit 15 that rgb555 always sets.
            b.s16(0);
            for (int k = 1; k < 16; k++) b.s16(k == 2 && p == 0 ? rgb555(DARK) : k == 3 && p == 0 ? rgb555(0xFFFFFF) : c);
        }
        b.s16(0x64F0);
        for (int[] f : frames) {
            int n = f[0] * f[1];
            DataGen.B px = new DataGen.B();
            if (f[0] == 1 && f[1] == 1) px.b(0);            // frame 0: one clear pixel
            else if (f.length > 3)                           // glyph: runs of clear / colour 3
                for (int i = 2, run; i < f.length; i += run) {
                    for (run = 1; run < 16 && i + run < f.length && f[i + run] == f[i]; run++);
                    // High nibble = run - 1 (1..16 pixels), low nibble = colour. Ink pixels become
                    // colour 3 and empty ones colour 0.
                    px.b((run - 1) << 4 | f[i] * 3);
                }
            else for (; n > 0; n -= 16) px.b((Math.min(n, 16) - 1) << 4 | f[2]);
            b.s16(px.size()).add(px.get());
        }
        return b.get();
    }

    // ---------------------------------------------------------------- font
    static final int GLYPHS = 96;    // codes 32..126 and the copyright sign
    static int glyphCode(int i) { return i < 95 ? 32 + i : 169; }

    /** Renders one glyph per code; returns {width, height, pixels...} in the order of glyphCode. */
    static int[][] renderGlyphs(int size) {
        int[][] out = new int[GLYPHS][];
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // With antialiasing off, pixels come out near fully opaque or fully clear, so the alpha >
        // 128 test below gives a clean one-bit glyph.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        FontMetrics fm = g.getFontMetrics();
        // All glyphs share one height, capped at 31 so each row fits on the 32 x 32 canvas.
        int h = Math.min(fm.getAscent() + fm.getDescent(), 31);
        for (int i = 0; i < GLYPHS; i++) {
            char c = (char) glyphCode(i);
            // Width is at least 1, so a glyph with no advance still gets a frame, and at most 31,
            // so it stays on the canvas.
            int w = Math.max(1, Math.min(fm.charWidth(c), 31));
            // The canvas is reused for every glyph, so it must be cleared first; drawing with
            // SrcOver alone would leave the previous glyph's pixels under the next one.
            g.setComposite(java.awt.AlphaComposite.Clear);
            g.fillRect(0, 0, 32, 32);
            g.setComposite(java.awt.AlphaComposite.SrcOver);
            g.setColor(java.awt.Color.WHITE);
            g.drawString(String.valueOf(c), 0, fm.getAscent());
            int[] px = new int[2 + w * h];
            px[0] = w;
            px[1] = h;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) px[2 + y * w + x] = (img.getRGB(x, y) >>> 24) > 128 ? 1 : 0;
            out[i] = px;
        }
        return out;
    }

    /** The text font: part 0 = space (its dx = letter gap), part i = glyph i; charMap is /d0 blob 0. */
    static byte[] font() {
        int[][] gl = renderGlyphs(9);
        DataGen.B b = new DataGen.B().b(0xDF, 0x03).s32(0x01010101).s16(GLYPHS);
        for (int[] g : gl) b.b(g[0], g[1]);
        b.s16(GLYPHS);
        // Part i uses frame i, which is glyph i. Part 0 is the space glyph, and its dx of 1 is the
        // extra gap between letters.
        b.b(0, 1, 0, 0);                                   // part 0: space, gap 1
        for (int i = 1; i < GLYPHS; i++) b.b(i, 0, 0, 0);
        b.s16(1).b(0, 0).s16(0).b(0, 0, 0, 0);             // group 0 (no parts), offset 0, rect
        b.s16(1).b(0, 1, 0, 0, 0).s16(1).b(1, 0).s16(0);   // one anim (unused)
        b.s16(0x5515).b(2, 3);                             // colour 2: a dark edge, so text reads on light boxes
        b.s16(0).s16(rgb555(0xFFFFFF)).s16(rgb555(0x101010));   // palette 0: white
        b.s16(0).s16(rgb555(0x9098A8)).s16(rgb555(0x101010));   // palette 1: grey
        b.s16(0x64F0);
        for (int[] g : gl) {
            DataGen.B px = new DataGen.B();
            int w = g[0], n = w * g[1];
            int[] e = new int[n];
            // Builds an edge map. A pixel with ink anywhere in its 3 x 3 neighbourhood gets 2
            // minus its own value, so ink stays 1 and a blank pixel next to ink becomes 2, the
            // dark outline. Pixels with no ink nearby stay 0. The dy loop stops once e[i] is set.
            for (int i = 0; i < n; i++)
                for (int dy = -1; dy <= 1 && e[i] == 0; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        int x = i % w + dx, y = i / w + dy;
                        if (x >= 0 && x < w && y >= 0 && y < g[1] && g[2 + y * w + x] == 1) e[i] = 2 - g[2 + i];
                    }
            for (int i = 0; i < n; ) {
                int c = e[i], run = 1;
                while (i + run < n && run < 64 && e[i + run] == c) run++;
                // The colour takes the low two bits and run - 1 the upper six, so one run covers
                // 1..64 pixels.
                px.b((run - 1) << 2 | c);
                i += run;
            }
            b.s16(px.size()).add(px.get());
        }
        return b.get();
    }

    /** /d0 blob 0: byte -> font part index. */
    static byte[] charMap() {
        byte[] m = new byte[256];
        for (int c = 0; c < 256; c++) {
            // Bytes outside 32..126, other than 169, show '?' (part 31).
            int part = '?' - 32;
            if (c >= 32 && c <= 126) part = c - 32;
            if (c == 169) part = 95;
            m[c] = (byte) part;
        }
        return m;
    }

    // ---------------------------------------------------------------- /dataIGP
    static byte[] box(int w, int h, int rgb) {
        byte[] idx = new byte[w * h];
        java.util.Arrays.fill(idx, (byte) 1);
        return DataGen.png(w, h, idx, new int[] {0, rgb});
    }

    static byte[] lenPng(byte[]... pngs) {
        DataGen.B b = new DataGen.B();
        // Each PNG is preceded by its u16 LE length, so a single PNG must stay under 65536 bytes.
        for (byte[] p : pngs) b.s16(p.length).add(p);
        return b.get();
    }

    static byte[][] igp() {
        byte[][] r = new byte[10][];
        DataGen.B s = new DataGen.B();
        for (int v = 0; v < Texts.LANGS; v++) {
            String[] t = Texts.igpStrings(v);
            DataGen.B blob = new DataGen.B();
            int[] ends = new int[t.length];
            // ends[i] is the offset just past string i's terminator, which is where string i + 1
            // starts.
            for (int i = 0; i < t.length; i++) { blob.str(t[i]).b(0); ends[i] = blob.size(); }
            DataGen.B rec = new DataGen.B().s16(blob.size()).add(blob.get()).s16(0).s16(t.length);
            // Only the first count - 1 ends are listed, because the first string starts at 0 and
            // the last one ends at the blob size.
            for (int i = 0; i < t.length - 1; i++) rec.s16(ends[i]);
            s.s16(rec.size()).add(rec.get());
        }
        r[0] = s.get();
        // font sheet: 16 x 6 cells of 8 x 12
        int[][] gl = renderGlyphs(10);
        // 16 x 6 cells hold all 96 glyphs: 16 x 8 = 128 px wide and 6 x 12 = 72 px high.
        int cw = 8, chh = 12, W = 128, H = 72;
        byte[] idx = new byte[W * H];
        int[][] reg = new int[GLYPHS][];
        for (int i = 0; i < GLYPHS; i++) {
            // Size-10 glyphs can be larger than the 8 x 12 cell, so they are cropped. The source
            // index still uses the glyph's full width as its row stride.
            int x0 = (i % 16) * cw, y0 = (i / 16) * chh, w = Math.min(gl[i][0], cw), h = Math.min(gl[i][1], chh);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) idx[(y0 + y) * W + x0 + x] = (byte) gl[i][2 + y * gl[i][0] + x];
            reg[i] = new int[] {x0, y0, w, h};
        }
        byte[] png = DataGen.png(W, H, idx, new int[] {0, 0xFFFFFF});
        // One 5-byte record per byte value 0..255: [byte, x, y, w, h] of its cell, using the same
        // byte-to-glyph mapping as charMap.
        DataGen.B f = new DataGen.B().s16(png.length).add(png).s16(256 * 5);
        for (int c = 0; c < 256; c++) {
            int i = (c >= 32 && c <= 126) ? c - 32 : c == 169 ? 95 : '?' - 32;
            f.b(c, reg[i][0], reg[i][1], reg[i][2], reg[i][3]);
        }
        r[1] = f.get();
        byte[][] icons = new byte[8][];
        int[] ic = {0xFFFFFF, 0x808080, 0xFFFFFF, 0x808080, 0xE04040, 0x40E040, 0x606060, 0x4040E0};
        for (int i = 0; i < 8; i++) icons[i] = box(12, 12, ic[i]);
        r[2] = lenPng(icons);
        r[3] = lenPng(box(100, 50, 0x3060C0));
        r[4] = lenPng(box(100, 50, 0xC06030));
        r[5] = lenPng(box(100, 50, 0x30C060));
        byte[] opt = box(24, 24, 0xC0C030);
        r[6] = lenPng(opt, opt, opt);
        r[7] = lenPng(opt, opt, opt);
        r[8] = lenPng(opt, opt);
        r[9] = lenPng(box(60, 40, 0x808080), box(12, 12, 0x808080));
        return r;
    }
}
