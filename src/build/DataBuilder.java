/*
 * DataBuilder: turns the readable game data sources (src/data/*.txt) into the binary classpath
 * resources the game reads (/resmap, /en, /ur<id>, ...). Build-time tool only, not game code.
 *
 * Usage: java src/build/DataBuilder.java <srcDir> <outDir>
 *
 * Source syntax (line based):
 *   # comment            to the end of the line (outside quotes); blank lines are ignored
 *   file NAME            start output file NAME; later tokens append to it (width resets to i)
 *   b | s | i            following integers are written as 8 / 16 / 32-bit big-endian
 *   123  -5  0x1F        an integer in the current width (two's complement)
 *   "text"               Latin-1 bytes of the text (escapes \n \" \\), one byte per char
 *   png W H RRGGBB       an opaque W x H PNG filled with one colour; RRGGBB,RRGGBB,... splits it
 *                        into that many equal bands left to right, one colour each (tilesets)
 *   str "text"           one string-table entry: 01, s16 length, Latin-1 bytes
 *   strcount             s16 number of str entries in this file (patched at the end)
 *   count ... endcount   i32 patched with the number of i32 values written in between
 *   loose N              N resource entries FF 00000000 FFFFFFFF
 *   nopack N             N group records   FF 00000000 00000000
 *   cells W L            then L lines of W chars ('.'=0xFF, 0-9, a-z=10..35; spaces ignored),
 *                        written column-major
 *   font N W H           bitmap-font glyph sheet sprite record (N plain W x H boxes, 1 bpp)
 *   silentwav MS         a silent RIFF WAV (PCM 8 kHz mono 8-bit) of MS milliseconds
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class DataBuilder {

    /** Thrown for any bad input; carries "file:line: message". */
    static final class DataError extends RuntimeException {
        DataError(String msg) { super(msg); }
    }

    /** One output file being built. */
    static final class Out {
        final String name;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int width = 4;              // bytes per integer: 1, 2 or 4
        int strCount = 0;
        int strCountPos = -1;       // offset of the s16 to patch, or -1
        int countPos = -1;          // offset of the open count's i32, or -1
        int countStartSize;         // size when the count was opened
        int countInts;              // i32 values written since
        Out(String name) { this.name = name; }
    }

    /**
     * Output files in the order their 'file' lines appear. A null value reserves a name while that
     * file is open, and finish replaces it with the bytes.
     */
    private final Map<String, byte[]> done = new LinkedHashMap<>();
    private Out cur;
    private String where = "";

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java DataBuilder.java <srcDir> <outDir>");
            System.exit(2);
        }
        Path src = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        List<Path> files;
        try (Stream<Path> s = Files.list(src)) {
            // Sources are parsed in name order, so the output is the same on every run. The open
            // output file is not closed between sources, so tokens before a source's first 'file'
            // line append to the file the previous source left open.
            files = s.filter(p -> p.getFileName().toString().endsWith(".txt")).sorted().collect(Collectors.toList());
        }
        DataBuilder b = new DataBuilder();
        // Nothing is written unless every source parses and the last file closes; any DataError
        // exits with status 1 before the output directory is touched.
        try {
            for (Path f : files) {
                b.parseFile(f);
            }
            b.finish();
        } catch (DataError e) {
            System.err.println("DataBuilder: " + e.getMessage());
            System.exit(1);
        }
        Files.createDirectories(out);
        for (Map.Entry<String, byte[]> e : b.done.entrySet()) {
            Files.write(out.resolve(e.getKey()), e.getValue());
        }
        System.out.println("DataBuilder: wrote " + b.done.size() + " files to " + out);
    }

    private DataError err(String msg) {
        return new DataError(where + ": " + msg);
    }

    void parseFile(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        String fname = file.getFileName().toString();
        for (int n = 0; n < lines.size(); n++) {
            where = fname + ":" + (n + 1);
            List<String> toks = tokenize(lines.get(n));
            int t = 0;
            while (t < toks.size()) {
                String tok = toks.get(t++);
                switch (tok) {
                    case "file": {
                        String name = arg(toks, t++, "file name");
                        if (!name.matches("[A-Za-z0-9_.-]+")) throw err("bad file name '" + name + "'");
                        // The previous file closes first, so its open count is reported before
                        // this name is checked. A repeated name is then found in done whether it
                        // closed earlier or just now.
                        finish();
                        if (done.containsKey(name)) throw err("file '" + name + "' defined twice");
                        // A new Out starts at width 4, so a 'b' or 's' never carries over from the
                        // previous file.
                        cur = new Out(name);
                        done.put(name, null);   // reserve the name
                        break;
                    }
                    case "b": out().width = 1; break;
                    case "s": out().width = 2; break;
                    case "i": out().width = 4; break;
                    case "png": {
                        int w = num(arg(toks, t++, "png width"));
                        int h = num(arg(toks, t++, "png height"));
                        String[] rgb = arg(toks, t++, "png colour RRGGBB").split(",");
                        int[] colours = new int[rgb.length];
                        for (int c = 0; c < rgb.length; c++) {
                            if (!rgb[c].matches("[0-9A-Fa-f]{6}")) throw err("bad png colour");
                            colours[c] = Integer.parseInt(rgb[c], 16);
                        }
                        // The bands must divide the width evenly: 32 wide with four colours gives
                        // four 8-pixel bands.
                        if (h <= 0 || w <= 0 || w % colours.length != 0) throw err("bad png arguments");
                        raw(png(w, h, colours));
                        break;
                    }
                    case "str": {
                        String text = arg(toks, t++, "string text");
                        if (!text.startsWith("\"")) throw err("str needs a quoted text");
                        byte[] latin = latin1(text.substring(1));
                        // The length is written as 16 bits and must stay in the positive signed
                        // range.
                        if (latin.length > 32767) throw err("string too long");
                        raw(new byte[] {1, (byte) (latin.length >> 8), (byte) latin.length});
                        raw(latin);
                        // Counts every str in the file, including those written before the
                        // strcount placeholder.
                        out().strCount++;
                        break;
                    }
                    case "strcount": {
                        Out o = out();
                        if (o.strCountPos != -1) throw err("strcount given twice in one file");
                        // Two zero bytes hold the place until finish writes the final count there.
                        o.strCountPos = o.bytes.size();
                        raw(new byte[2]);
                        break;
                    }
                    case "count": {
                        Out o = out();
                        if (o.countPos != -1) throw err("count inside count");
                        o.countPos = o.bytes.size();
                        raw(new byte[4]);
                        // Measured after the placeholder, so the placeholder is not part of the
                        // i32 check in closeCount.
                        o.countStartSize = o.bytes.size();
                        o.countInts = 0;
                        break;
                    }
                    case "endcount": closeCount(); break;
                    case "loose": {
                        int k = num(arg(toks, t++, "entry count"));
                        // -1 is the byte 0xFF, and each entry is 9 bytes.
                        for (int j = 0; j < k; j++) raw(new byte[] {-1, 0, 0, 0, 0, -1, -1, -1, -1});
                        break;
                    }
                    case "nopack": {
                        int k = num(arg(toks, t++, "group count"));
                        for (int j = 0; j < k; j++) raw(new byte[] {-1, 0, 0, 0, 0, 0, 0, 0, 0});
                        break;
                    }
                    case "cells": {
                        int w = num(arg(toks, t++, "cells width"));
                        int rowCount = num(arg(toks, t++, "cells length"));
                        // The next L lines are read as rows, not as tokens, so nothing may follow
                        // on this line.
                        if (t < toks.size()) throw err("unexpected '" + toks.get(t) + "' after cells W L");
                        if (w <= 0 || rowCount <= 0) throw err("bad cells size");
                        byte[][] grid = new byte[rowCount][];
                        // Kept so that a source ending early is reported at the cells line.
                        String head = where;
                        for (int row = 0; row < rowCount; row++) {
                            // Advancing n makes the outer loop skip these rows once the block is
                            // done.
                            if (++n >= lines.size()) throw new DataError(head + ": cells needs " + rowCount + " lines, file ended");
                            where = fname + ":" + (n + 1);
                            // A '#' still starts a comment in a row. Spaces and tabs are dropped
                            // before the width check.
                            String line = stripComment(lines.get(n)).replace(" ", "").replace("\t", "");
                            if (line.length() != w) throw err("cells row " + row + " has " + line.length() + " chars, expected " + w);
                            grid[row] = new byte[w];
                            for (int c = 0; c < w; c++) grid[row][c] = cell(line.charAt(c));
                        }
                        // Column-major order: rows "ab" and "cd" give the bytes of a, c, b, d.
                        for (int c = 0; c < w; c++) {
                            // Cells bypass writeInt, so cells inside a count make closeCount fail.
                            for (int row = 0; row < rowCount; row++) out().bytes.write(grid[row][c]);
                        }
                        break;
                    }
                    case "font": {
                        int k = num(arg(toks, t++, "glyph count"));
                        int w = num(arg(toks, t++, "glyph width"));
                        int h = num(arg(toks, t++, "glyph height"));
                        // The sheet width n*w is written as a 16-bit value by font.
                        if (k <= 0 || w <= 0 || h <= 0 || k * w > 32767) throw err("bad font arguments");
                        raw(font(k, w, h));
                        break;
                    }
                    case "silentwav": {
                        int ms = num(arg(toks, t++, "milliseconds"));
                        if (ms < 0) throw err("negative length");
                        raw(wav(ms));
                        break;
                    }
                    default:
                        // Plain quoted text gets no length prefix and no terminator.
                        if (tok.startsWith("\"")) {
                            raw(latin1(tok.substring(1)));
                        } else {
                            // Any other word must parse as a number, so an unknown keyword
                            // surfaces as a bad-number error.
                            writeInt(tok);
                        }
                }
            }
        }
        where = fname + ":end";
    }

    /** Closes the current file (patching strcount; an open count is an error). */
    void finish() {
        // Does nothing when no file is open, so the last call in main is harmless with no sources.
        if (cur == null) return;
        // Reported at the next 'file' line, or at "name:end" for the last source.
        if (cur.countPos != -1) throw err("count without endcount in file '" + cur.name + "'");
        byte[] data = cur.bytes.toByteArray();
        // Only the low 16 bits of strCount are stored. The patch goes into the copy that becomes
        // the output.
        if (cur.strCountPos != -1) {
            data[cur.strCountPos] = (byte) (cur.strCount >> 8);
            data[cur.strCountPos + 1] = (byte) cur.strCount;
        }
        done.put(cur.name, data);
        cur = null;
    }

    private void closeCount() {
        Out o = out();
        if (o.countPos == -1) throw err("endcount without count");
        // Each i32 from writeInt adds 4 bytes and one count, and anything else breaks the
        // equality. For example, three i32 values and one b give 13 bytes against 12.
        if (o.bytes.size() - o.countStartSize != 4 * o.countInts) throw err("only i32 values may stand between count and endcount");
        // A ByteArrayOutputStream cannot be written at an offset, so the buffer is copied, patched
        // and written back.
        byte[] data = o.bytes.toByteArray();
        int v = o.countInts;
        data[o.countPos] = (byte) (v >> 24);
        data[o.countPos + 1] = (byte) (v >> 16);
        data[o.countPos + 2] = (byte) (v >> 8);
        data[o.countPos + 3] = (byte) v;
        o.bytes.reset();
        o.bytes.write(data, 0, data.length);
        // Clearing this lets a later count open in the same file.
        o.countPos = -1;
    }

    private Out out() {
        if (cur == null) throw err("data before any 'file' line");
        return cur;
    }

    private void raw(byte[] b) {
        out().bytes.write(b, 0, b.length);
    }

    private void writeInt(String tok) {
        Out o = out();
        long v = parse(tok);
        // The range runs from the signed minimum to the unsigned maximum. At width 1, both 200 and
        // -56 pass and both write 0xC8; width 4 takes -2^31 to 2^32-1.
        long min = -(1L << (8 * o.width - 1));
        long max = (1L << (8 * o.width)) - 1;
        if (v < min || v > max) throw err("value " + tok + " does not fit in " + (8 * o.width) + " bits");
        // Big-endian; only the low 8*width bits of v are written.
        for (int k = o.width - 1; k >= 0; k--) o.bytes.write((int) (v >> (8 * k)));
        // Only 32-bit values count toward an open count.
        if (o.width == 4 && o.countPos != -1) o.countInts++;
    }

    private long parse(String tok) {
        try {
            // The sign comes off before the 0x check, so -0x1F parses as -31.
            boolean neg = tok.startsWith("-");
            String body = neg ? tok.substring(1) : tok;
            long v = body.startsWith("0x") || body.startsWith("0X") ? Long.parseLong(body.substring(2), 16) : Long.parseLong(body);
            return neg ? -v : v;
        } catch (NumberFormatException e) {
            throw err("unknown word or bad number '" + tok + "'");
        }
    }

    private int num(String tok) {
        long v = parse(tok);
        // Sizes and counts passed as arguments must fit in an int.
        if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) throw err("number out of range: " + tok);
        return (int) v;
    }

    private String arg(List<String> toks, int t, String what) {
        if (t >= toks.size()) throw err("missing " + what);
        return toks.get(t);
    }

    private byte cell(char c) {
        // Only '.', digits and lowercase letters are allowed, so 'z' gives 35 and 'Z' is rejected.
        if (c == '.') return (byte) 0xFF;
        if (c >= '0' && c <= '9') return (byte) (c - '0');
        if (c >= 'a' && c <= 'z') return (byte) (c - 'a' + 10);
        throw err("bad cell char '" + c + "'");
    }

    private byte[] latin1(String s) {
        // One byte per char. Sources are read as UTF-8, so 'é' becomes 0xE9 and anything above
        // U+00FF is an error.
        byte[] b = new byte[s.length()];
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c > 255) throw err("char U+" + Integer.toHexString(c) + " is not Latin-1");
            b[k] = (byte) c;
        }
        return b;
    }

    /** Splits a line into tokens; a quoted token is returned as '"' + unescaped text. */
    private List<String> tokenize(String line) {
        // A '#' inside quotes is text; outside quotes it ends the line. The leading '"' marker
        // keeps a quoted "12" as text rather than a number. An empty "" yields the marker alone,
        // which writes zero bytes.
        List<String> toks = new ArrayList<>();
        int k = 0;
        while (k < line.length()) {
            char c = line.charAt(k);
            if (c == '#') break;
            if (Character.isWhitespace(c)) { k++; continue; }
            if (c == '"') {
                StringBuilder sb = new StringBuilder("\"");
                k++;
                while (true) {
                    if (k >= line.length()) throw err("unterminated quote");
                    char q = line.charAt(k++);
                    if (q == '"') break;
                    if (q == '\\') {
                        if (k >= line.length()) throw err("unterminated quote");
                        char e = line.charAt(k++);
                        if (e == 'n') sb.append('\n');
                        else if (e == '"') sb.append('"');
                        else if (e == '\\') sb.append('\\');
                        else throw err("unknown escape \\" + e);
                    } else {
                        sb.append(q);
                    }
                }
                toks.add(sb.toString());
                continue;
            }
            int start = k;
            while (k < line.length() && !Character.isWhitespace(line.charAt(k)) && line.charAt(k) != '#' && line.charAt(k) != '"') k++;
            toks.add(line.substring(start, k));
        }
        return toks;
    }

    /**
     * Quotes are not handled here; this only serves cells rows, where a '#' always starts a
     * comment.
     */
    private static String stripComment(String line) {
        int h = line.indexOf('#');
        return h < 0 ? line : line.substring(0, h);
    }

    /** Opaque 8-bit RGB PNG of equal bands of plain colour, built by hand (signature, IHDR, IDAT, IEND). */
    static byte[] png(int w, int h, int[] colours) {
        // Each row is one filter byte plus three bytes per pixel: w=4, h=2 gives 2*13 = 26 bytes.
        byte[] rows = new byte[h * (1 + 3 * w)];
        for (int y = 0, p = 0; y < h; y++) {
            rows[p++] = 0;  // filter: none
            for (int x = 0; x < w; x++) {
                // Band index is x*n/w: w=8 with two colours puts x 0..3 in band 0 and x 4..7 in
                // band 1.
                int rgb = colours[x * colours.length / w];
                rows[p++] = (byte) (rgb >> 16);
                rows[p++] = (byte) (rgb >> 8);
                rows[p++] = (byte) rgb;
            }
        }
        // Deflater's default zlib wrapping, with header and Adler-32, is the stream format IDAT
        // needs.
        Deflater def = new Deflater(9);
        def.setInput(rows);
        def.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!def.finished()) z.write(buf, 0, def.deflate(buf));
        def.end();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The PNG signature must come before the first chunk.
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        try {
            // Width and height are written as big-endian 32-bit values, as IHDR requires.
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[] {8, 2, 0, 0, 0});  // 8 bit, truecolour, deflate, no filter, no interlace
            chunk(o, "IHDR", ihdr.toByteArray());
            chunk(o, "IDAT", z.toByteArray());
            chunk(o, "IEND", new byte[0]);
        } catch (IOException e) {
            // The in-memory streams do not fail; the checked exception is only rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return o.toByteArray();
    }

    /**
     * Chunk layout: a 32-bit data length (not counting type or CRC), the type, the data, then a
     * CRC-32 over type and data only.
     */
    private static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(o);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // CRC32 keeps its value in the low 32 bits of a long, and the cast keeps exactly those.
        d.writeInt((int) crc.getValue());
    }

    /** Sprite record 0x82: size, 1-row frame table of N boxes, enc 01, all pixels 1 at 1 bpp. */
    static byte[] font(int n, int w, int h) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        try {
            d.writeByte(0x82);
            // The sheet width is n*w, which is why the caller caps it at 32767.
            d.writeShort(n * w);
            d.writeShort(h);
            d.writeShort(n);
            d.writeShort(1);
            for (int k = 0; k < n; k++) {
                // Glyph k sits at x = k*w on the single row; for example, w=6 puts glyph 3 at 18.
                d.writeShort(k * w);
                d.writeShort(0);
                d.writeShort(w);
                d.writeShort(h);
            }
            d.writeByte(1);
            int pixels = n * w * h;
            for (int k = 0; k < pixels / 8; k++) d.writeByte(0xFF);
            // Covers leftover pixels: n=3, w=5, h=3 is 45 pixels, giving five 0xFF bytes and then
            // (1<<5)-1 = 0x1F.
            if (pixels % 8 != 0) d.writeByte((1 << (pixels % 8)) - 1);  // low bits first
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return o.toByteArray();
    }

    /** RIFF WAVE, PCM, 8000 Hz, mono, 8-bit, silence (0x80). */
    static byte[] wav(int ms) {
        // 8000 one-byte samples a second is 8 per millisecond, so 250 ms gives 2000 bytes.
        int samples = ms * 8;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try {
            o.write("RIFF".getBytes(StandardCharsets.US_ASCII));
            // The RIFF size counts everything after this field: "WAVE" (4) + fmt chunk (24) + data
            // header (8) + samples + pad, hence 36.
            le32(o, 36 + samples + (samples & 1));
            o.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            le32(o, 16);
            le16(o, 1);      // PCM
            le16(o, 1);      // mono
            le32(o, 8000);   // sample rate
            // 8000 samples a second times one byte each.
            le32(o, 8000);   // byte rate
            le16(o, 1);      // block align
            le16(o, 8);      // bits per sample
            o.write("data".getBytes(StandardCharsets.US_ASCII));
            le32(o, samples);
            // 8-bit PCM is unsigned, so 0x80 is the zero level.
            for (int k = 0; k < samples; k++) o.write(0x80);
            if ((samples & 1) != 0) o.write(0);  // RIFF pad byte
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return o.toByteArray();
    }

    private static void le16(ByteArrayOutputStream o, int v) {
        // write(int) keeps the low 8 bits, which makes this little-endian as WAV requires.
        o.write(v);
        o.write(v >> 8);
    }

    private static void le32(ByteArrayOutputStream o, int v) {
        le16(o, v);
        le16(o, v >> 16);
    }
}
