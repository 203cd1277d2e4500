/*
 * Builds the game's binary data files at build time. main asks each generator for an array of
 * blobs and hands it to write, which wraps them in one container: a little-endian u16 count of
 * blobs plus one, a table of cumulative u32 offsets starting at 0, then the blobs end to end. B is
 * the shared byte builder. It writes little-endian by default and has big-endian helpers for the
 * MIDI and PNG headers. png turns an index buffer into an indexed-colour PNG with Deflater and
 * CRC32.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build-time generator of the game's data packs (not part of the game jar).
 * args[0] = output directory (target/classes). Writes /s0, /t0, /t1, /d0, /n0, /r0, /dataIGP.
 * Pack container: u16 LE count (= blobs + 1), count x u32 LE offsets (first 0), then the blobs.
 */
public class DataGen {
    static File outDir;

    public static void main(String[] args) throws Exception {
        // With no argument, output goes to target/classes; mkdirs creates the directory if it does
        // not exist yet.
        outDir = new File(args.length > 0 ? args[0] : "target/classes");
        outDir.mkdirs();
        write("s0", Art.spritePack());
        // Writes one text pack per language, named t0 and t1 while LANGS is 2.
        for (int lang = 0; lang < Texts.LANGS; lang++) write("t" + lang, Texts.pack(lang));
        write("d0", Tables.d0());
        write("n0", sounds());
        write("r0", Levels.r0());
        write("dataIGP", Art.igp());
    }

    static void write(String name, byte[][] blobs) throws Exception {
        B b = new B().s16(blobs.length + 1);
        int off = 0;
        b.s32(0);
        // The offsets add up blob lengths. For lengths 5, null and 3 the table reads 0, 5, 5, 8,
        // so a null blob keeps its index with zero length.
        for (byte[] blob : blobs) b.s32(off += (blob == null ? 0 : blob.length));
        for (byte[] blob : blobs) if (blob != null) b.add(blob);
        try (FileOutputStream f = new FileOutputStream(new File(outDir, name))) {
            f.write(b.get());
        }
    }

    /** /n0: 31 sounds (id = blob). Type 0 = audio/midi (minimal SMF), id 5 = audio/x-wav (tiny PCM). */
    static byte[][] sounds() {
        // The smallest valid SMF: a 6-byte header (format 0, one track, 96 ticks per quarter) and
        // a 4-byte track holding only the delta-0 end-of-track event FF 2F 00.
        byte[] midi = new B().str("MThd").be32(6).be16(0).be16(1).be16(96)
            .str("MTrk").be32(4).b(0, 0xFF, 0x2F, 0).get();
        // RIFF size 36 + 8 = 44 is the file length minus 8 (a 44-byte header plus 8 data bytes).
        // The fmt chunk is PCM, mono, 8000 Hz, 8000 bytes/s, block align 1, 8 bits.
        B w = new B().str("RIFF").s32(36 + 8).str("WAVE").str("fmt ").s32(16).s16(1).s16(1)
            .s32(8000).s32(8000).s16(1).s16(8).str("data").s32(8);
        // In unsigned 8-bit PCM, 0x80 is the zero line, so the clip is silent.
        for (int i = 0; i < 8; i++) w.b(0x80);
        byte[][] s = new byte[31][];
        // Slot 5 gets the WAV. The other 30 slots share the same MIDI array.
        for (int i = 0; i < 31; i++) s[i] = i == 5 ? w.get() : midi;
        return s;
    }

    /** Little byte builder. */
    static class B {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        /**
         * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so negative or oversized
         * values wrap, e.g. -1 becomes 0xFF.
         */
        B b(int... v) { for (int x : v) o.write(x); return this; }
        B s16(int v) { return b(v & 255, (v >> 8) & 255); }
        B s32(int v) { return s16(v).s16(v >> 16); }
        B be16(int v) { return b((v >> 8) & 255, v & 255); }
        B be32(int v) { return be16(v >> 16).be16(v); }
        B add(byte[] a) { o.write(a, 0, a.length); return this; }
        /**
         * Each char is written as its low byte, so the 0xA3 goal mark lands as byte 163.
         */
        B str(String s) { for (int i = 0; i < s.length(); i++) o.write(s.charAt(i)); return this; }
        B rep(int n, int... v) { for (int i = 0; i < n; i++) b(v); return this; }
        int size() { return o.size(); }
        byte[] get() { return o.toByteArray(); }
    }

    static byte[] bytes(int... v) { return new B().b(v).get(); }

    static byte[] concat(List<byte[]> l) {
        B b = new B();
        for (byte[] x : l) b.add(x);
        return b.get();
    }

    /** Indexed-colour PNG (colour type 3, 8 bit), palette entry 0 transparent. */
    static byte[] png(int w, int h, byte[] idx, int[] rgb) {
        B raw = new B();
        // Each PNG scanline starts with filter type 0 (None) before its w index bytes.
        for (int y = 0; y < h; y++) { raw.b(0); raw.o.write(idx, y * w, w); }
        Deflater d = new Deflater();
        d.setInput(raw.get());
        d.finish();
        // The buffer is the raw size plus 64 bytes, and one deflate call fills it; n is the
        // compressed length kept.
        byte[] buf = new byte[raw.size() + 64];
        int n = d.deflate(buf);
        byte[] z = java.util.Arrays.copyOf(buf, n);
        B pl = new B();
        for (int c : rgb) pl.b((c >> 16) & 255, (c >> 8) & 255, c & 255);
        B p = new B().b(0x89, 'P', 'N', 'G', 13, 10, 26, 10);
        // Bit depth 8, colour type 3 (palette), then default compression, filter and no interlace.
        chunk(p, "IHDR", new B().be32(w).be32(h).b(8, 3, 0, 0, 0).get());
        chunk(p, "PLTE", pl.get());
        // A one-byte tRNS makes palette entry 0 fully transparent and leaves the other entries
        // opaque.
        chunk(p, "tRNS", bytes(0));
        chunk(p, "IDAT", z);
        chunk(p, "IEND", new byte[0]);
        return p.get();
    }

    static void chunk(B p, String type, byte[] data) {
        B c = new B().str(type).add(data);
        CRC32 crc = new CRC32();
        crc.update(c.get());
        // Per the PNG format, the CRC covers the chunk type and data but not the length field.
        p.be32(data.length).add(c.get()).be32((int) crc.getValue());
    }
}
