/*
 * Builds an indexed PNG in memory from a palette of four-byte alpha, red, green and blue entries
 * plus pixel data, then decodes it with Image.createImage. The pixel data is either a ready zlib
 * stream copied into IDAT, or raw one-byte-per-pixel rows. Raw rows are wrapped in uncompressed
 * deflate blocks with a computed Adler-32. crc32 closes every chunk, and a fully opaque palette
 * makes the result get redrawn onto a mutable image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class PngEncoder extends ResourceReader {

    /**
     * Built on the first crc32 call and kept from then on.
     */
    private static int[] crcTable;

    public static Image encodePng(int width, int height, byte[] palette, byte[] data, boolean isZlib) {
        // Equals width: width 10 gives (80 + 7) >> 3 = 10 bytes, one per pixel.
        int rowBytes = (width << 3) + 7 >> 3;
        // Raw mode adds one filter byte per row, so 10-pixel rows at height 20 give 11 * 20 = 220
        // bytes.
        int dataLength = isZlib ? data.length : (rowBytes + 1) * height;
        // Stored blocks hold whole rows and stay under the 65535 bytes a block's 16-bit length
        // allows. With 11-byte rows that is 5818 rows, or 63998 bytes, so 220 bytes need one
        // block.
        int rowsPerBlock = 64000 / (rowBytes + 1);
        int blockBytes = rowsPerBlock * (rowBytes + 1);
        int blockCount = (dataLength + blockBytes - 1) / blockBytes;
        // The 33 bytes cover the 8 leading bytes plus the 25-byte IHDR chunk. Each later chunk
        // adds 12 for its length, type and CRC, and IDAT also adds 2 header bytes, 4 Adler bytes
        // and 5 per block.
        int length = 33;
        // Each palette entry uses 4 bytes: alpha, then r, g and b. PLTE gets 3 bytes per
        // entry and tRNS gets 1.
        length += 12 + (palette.length >> 2) * 3;
        length += 12 + (palette.length >> 2);
        length += 12 + 5 * blockCount + 6 + dataLength;
        length += 12;

        byte[] png = new byte[length];
        int idx = 0;

        idx = ResourceLoader.writeInt(png, idx, -1991225785);
        idx = ResourceLoader.writeInt(png, idx, 218765834);
        idx = ResourceLoader.writeInt(png, idx, 13);
        idx = ResourceLoader.writeInt(png, idx, 1229472850); // IHDR
        idx = ResourceLoader.writeInt(png, idx, width);
        idx = ResourceLoader.writeInt(png, idx, height);
        png[idx++] = (byte) 8;
        png[idx++] = (byte) 3;
        png[idx++] = (byte) 0;
        png[idx++] = (byte) 0;
        png[idx++] = (byte) 0;

        // crc32 reads the len bytes just before idx, so 17 covers the IHDR type and its 13 data
        // bytes.
        idx = ResourceLoader.writeInt(png, idx, crc32(png, idx, 17));
        idx = ResourceLoader.writeInt(png, idx, (palette.length >> 2) * 3);
        idx = ResourceLoader.writeInt(png, idx, 1347179589); // PLTE

        // The alpha byte at offset 0 of each entry is skipped here and written to tRNS below.
        for (int i = 0; i < palette.length >> 2; ++i) {
            png[idx++] = palette[(i << 2) + 1];
            png[idx++] = palette[(i << 2) + 2];
            png[idx++] = palette[(i << 2) + 3];
        }

        idx = ResourceLoader.writeInt(png, idx, crc32(png, idx, (palette.length >> 2) * 3 + 4));
        idx = ResourceLoader.writeInt(png, idx, palette.length >> 2);
        idx = ResourceLoader.writeInt(png, idx, 1951551059); // tRNS

        for (int i = 0; i < palette.length >> 2; ++i) {
            png[idx++] = palette[i << 2];
        }

        idx = ResourceLoader.writeInt(png, idx, crc32(png, idx, (palette.length >> 2) + 4));

        if (isZlib) {
            idx = ResourceLoader.writeInt(png, idx, data.length);
            idx = ResourceLoader.writeInt(png, idx, 1229209940); // IDAT
            System.arraycopy(data, 0, png, idx, data.length);
            idx += data.length;
            idx = ResourceLoader.writeInt(png, idx, crc32(png, idx, data.length + 4));
        } else {
            idx = ResourceLoader.writeInt(png, idx, dataLength + 6 + 5 * blockCount);
            idx = ResourceLoader.writeInt(png, idx, 1229209940); // IDAT

            png[idx++] = (byte) 120;
            png[idx++] = (byte) 218;

            // Each block header is a final-block flag, then the length and its one's complement,
            // both low byte first.
            for (int j = 0, remaining; j < dataLength; j += blockBytes) {
                if ((remaining = dataLength - j) > blockBytes) {
                    remaining = blockBytes;
                }

                png[idx++] = (byte) (j + remaining == dataLength ? 1 : 0);
                png[idx++] = (byte) remaining;
                png[idx++] = (byte) (remaining >> 8);
                png[idx++] = (byte) ~remaining;
                png[idx++] = (byte) (~remaining >> 8);

                // Every row gets a 0 filter byte before its rowBytes pixels, which are copied from
                // the unfiltered source.
                for (int k = j / (rowBytes + 1); k < (j + remaining) / (rowBytes + 1); ++k) {
                    png[idx++] = (byte) 0;
                    System.arraycopy(data, k * rowBytes, png, idx, rowBytes);
                    idx += rowBytes;
                }
            }

            int off = idx;
            // Adler-32 runs over the block payloads only. adlerLength spans them plus the 5-byte
            // headers between blocks, and cnt skips each header after every blockBytes bytes.
            int adlerLength = dataLength + 5 * ((dataLength - 1) / blockBytes);
            int adlerA = 1;
            int adlerB = 0;
            int cnt = blockBytes;
            int pos = off - adlerLength;

            while (pos < off) {
                adlerA = (adlerA + (png[pos] & 0xFF)) % 65521;
                adlerB = (adlerB + adlerA) % 65521;
                --cnt;

                if (cnt == 0) {
                    pos += 5;
                    cnt = blockBytes;
                }
                ++pos;
            }

            idx = ResourceLoader.writeInt(png, idx, (adlerB << 16) + adlerA);

            // The CRC spans the IDAT type, 2 header bytes, all blocks and the Adler value: 220
            // data bytes in one block give 220 + 15 = 235.
            idx = ResourceLoader.writeInt(png, idx, crc32(png, idx, dataLength + 15 + 5 * ((dataLength - 1) / blockBytes)));
        }

        idx = ResourceLoader.writeInt(png, idx, 0);
        idx = ResourceLoader.writeInt(png, idx, 1229278788); // IEND
        // IEND carries no data, so its CRC is a fixed value.
        idx = ResourceLoader.writeInt(png, idx, -1371381630);

        Image decoded = Image.createImage(png, 0, png.length);
        boolean hasAlpha = false;

        // hasAlpha becomes true if any palette entry has alpha other than 0xFF.
        for (int j = 0; j < palette.length; j += 4) {
            if (palette[j] != -1) {
                hasAlpha = true;
            }
        }

        // When no entry needs transparency, drawing onto a new mutable image gives an opaque copy.
        if (!hasAlpha) {
            Image opaque = Image.createImage(decoded.getWidth(), decoded.getHeight());
            Graphics g = opaque.getGraphics();
            g.drawImage(decoded, 0, 0, Graphics.TOP | Graphics.LEFT);
            return opaque;
        } else {
            return decoded;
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

        for (int i = off - len; i < off; ++i) {
            crc = crcTable[(crc ^ buf[i]) & 0xFF] ^ crc >>> 8;
        }

        crc ^= 0xFFFFFFFF;
        return crc;
    }

}
