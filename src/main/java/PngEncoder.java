import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Builds an indexed-colour PNG in memory from a palette and either ready-made zlib data or raw
 * pixel rows.
 */
public abstract class PngEncoder extends ResourceReader {

    private static int[] crcTable;

    public static Image encodePng(int width, int height, byte[] rgb, byte[] compressed, boolean compressedFlag) {
        int w = width;
        int h = height;

        // Bytes per row at 8 bits per index; width 10 gives (80 + 7) >> 3 = 10.
        int bytesPerPixel = (w << 3) + 7 >> 3;
        int clevel = compressedFlag ? compressed.length : (bytesPerPixel + 1) * h;
        // Stored deflate blocks must stay under 65535 bytes, so each block holds whole rows up to
        // about 64000 bytes. Each row carries an extra filter byte.
        int nblock = 64000 / (bytesPerPixel + 1);
        int clevels = nblock * (bytesPerPixel + 1);
        int nclevel = (clevel + clevels - 1) / clevels;
        int length = 33;
        // Each palette entry uses 4 bytes in rgb: alpha, then r, g and b. PLTE gets 3 bytes per
        // entry and tRNS gets 1.
        length += 12 + (rgb.length >> 2) * 3;
        length += 12 + (rgb.length >> 2);
        length += 12 + 5 * nclevel + 6 + clevel;
        length += 12;

        byte[] w4i = new byte[length];
        int idx = 0;

        idx = ResourceLoader.writeInt(w4i, idx, -1991225785);
        idx = ResourceLoader.writeInt(w4i, idx, 218765834);
        idx = ResourceLoader.writeInt(w4i, idx, 13);
        idx = ResourceLoader.writeInt(w4i, idx, 1229472850); // IHDR
        idx = ResourceLoader.writeInt(w4i, idx, w);
        idx = ResourceLoader.writeInt(w4i, idx, h);
        w4i[idx++] = (byte) 8;
        w4i[idx++] = (byte) 3;
        w4i[idx++] = (byte) 0;
        w4i[idx++] = (byte) 0;
        w4i[idx++] = (byte) 0;

        // The CRC covers the chunk type plus its data, which are the 17 bytes just written and end
        // at idx.
        idx = ResourceLoader.writeInt(w4i, idx, crc32(w4i, idx, 17));
        idx = ResourceLoader.writeInt(w4i, idx, (rgb.length >> 2) * 3);
        idx = ResourceLoader.writeInt(w4i, idx, 1347179589); // PLTE

        for (int i = 0; i < rgb.length >> 2; ++i) {
            w4i[idx++] = rgb[(i << 2) + 1];
            w4i[idx++] = rgb[(i << 2) + 2];
            w4i[idx++] = rgb[(i << 2) + 3];
        }

        idx = ResourceLoader.writeInt(w4i, idx, crc32(w4i, idx, (rgb.length >> 2) * 3 + 4));
        idx = ResourceLoader.writeInt(w4i, idx, rgb.length >> 2);
        idx = ResourceLoader.writeInt(w4i, idx, 1951551059); // tRNS

        for (int i = 0; i < rgb.length >> 2; ++i) {
            w4i[idx++] = rgb[i << 2];
        }

        idx = ResourceLoader.writeInt(w4i, idx, crc32(w4i, idx, (rgb.length >> 2) + 4));

        if (compressedFlag) {
            idx = ResourceLoader.writeInt(w4i, idx, compressed.length);
            idx = ResourceLoader.writeInt(w4i, idx, 1229209940); // IDAT
            System.arraycopy(compressed, 0, w4i, idx, compressed.length);
            idx += compressed.length;
            idx = ResourceLoader.writeInt(w4i, idx, crc32(w4i, idx, compressed.length + 4));
        } else {
            idx = ResourceLoader.writeInt(w4i, idx, clevel + 6 + 5 * nclevel);
            idx = ResourceLoader.writeInt(w4i, idx, 1229209940); // IDAT

            // This is the zlib header for deflate with a 32K window and no preset dictionary.
            w4i[idx++] = (byte) 120;
            w4i[idx++] = (byte) 218;

            for (int j = 0, remaining; j < clevel; j += clevels) {
                if ((remaining = clevel - j) > clevels) {
                    remaining = clevels;
                }

                // Each stored block header holds a final-block flag, then LEN and its complement
                // NLEN, both little-endian.
                w4i[idx++] = (byte) (j + remaining == clevel ? 1 : 0);
                w4i[idx++] = (byte) remaining;
                w4i[idx++] = (byte) (remaining >> 8);
                w4i[idx++] = (byte) ~remaining;
                w4i[idx++] = (byte) (~remaining >> 8);

                for (int k = j / (bytesPerPixel + 1); k < (j + remaining) / (bytesPerPixel + 1); ++k) {
                    // Filter type 0 means the row is copied unchanged.
                    w4i[idx++] = (byte) 0;
                    System.arraycopy(compressed, k * bytesPerPixel, w4i, idx, bytesPerPixel);
                    idx += bytesPerPixel;
                }
            }

            int off = idx;
            int nadlerBytes = clevel + 5 * ((clevel - 1) / clevels);
            int left = 1;
            int right = 0;
            int cnt = clevels;
            int pos = off - nadlerBytes;

            // Adler-32 is computed over the row bytes only; the 5-byte block header after every
            // full block is skipped.
            while (pos < off) {
                left = (left + (w4i[pos] & 0xFF)) % 65521;
                right = (right + left) % 65521;
                --cnt;

                if (cnt == 0) {
                    pos += 5;
                    cnt = clevels;
                }
                ++pos;
            }

            idx = ResourceLoader.writeInt(w4i, idx, (right << 16) + left);

            // The length is IDAT data: 2 header bytes, rows, block headers, 4 Adler bytes and 4
            // type bytes.
            idx = ResourceLoader.writeInt(w4i, idx, crc32(w4i, idx, clevel + 15 + 5 * ((clevel - 1) / clevels)));
        }

        idx = ResourceLoader.writeInt(w4i, idx, 0);
        idx = ResourceLoader.writeInt(w4i, idx, 1229278788); // IEND
        idx = ResourceLoader.writeInt(w4i, idx, -1371381630);

        Image transparency = Image.createImage(w4i, 0, w4i.length);
        boolean flag = false;

        // flag becomes true if any palette entry has alpha other than 0xFF.
        for (int j = 0; j < rgb.length; j += 4) {
            if (rgb[j] != -1) {
                flag = true;
            }
        }

        if (!flag) {
            // A fully opaque palette is copied onto a plain mutable image.
            Image noTrans = Image.createImage(transparency.getWidth(), transparency.getHeight());
            Graphics g = noTrans.getGraphics();
            // 20 is TOP | LEFT.
            g.drawImage(transparency, 0, 0, 20);
            return noTrans;
        } else {
            return transparency;
        }
    }

    private static int crc32(byte[] buf, int off, int len) {
        if (crcTable == null) {
            crcTable = new int[256];

            int i;
            int j;
            int c;
            for (i = 0; i < 256; ++i) {
                c = i;

                for (j = 0; j < 8; ++j) {
                    if ((c & 1) == 1) {
                        c = -306674912 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }

                crcTable[i] = c;
            }
        }

        // compute CRC
        int crc = 0xFFFFFFFF;

        // The range ends at off and covers the len bytes before it.
        for (int i = off - len; i < off; ++i) {
            crc = crcTable[(crc ^ buf[i]) & 0xFF] ^ crc >>> 8;
        }

        crc ^= 0xFFFFFFFF;
        return crc;
    }

}
