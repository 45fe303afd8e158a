/*
 * Loads sprite records into at most 64 cache slots, keyed by record ID and a packed palette pair,
 * and answers size and frame-offset queries for drawing. allocSprite either reuses a slot with
 * matching keys or claims the first empty one. It then reads the record and branches on its
 * header: a plain PNG image, zlib data wrapped by encodePng with a palette, or run-length or
 * bit-packed palette indices handed to the subclass's decodeFrame. slotSizes and the optional
 * frameData table are shared by allocSprite, drawAnchored and getFrameValue.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SpriteCache extends PngEncoder {
    /**
     * Two ints per slot, the record ID and the packed palette key, so 128 entries cover 64 slots.
     */
    private int[] slotKeys;
    /**
     * Two ints per slot: the whole image width at slot*2 and the height at slot*2+1.
     */
    private int[] slotSizes;
    public Image[][] frames;
    /**
     * Each table starts with two shorts, the column and row counts that divide the image into
     * cells. Then come 8 bytes per frame: x and y offsets, then width and height.
     */
    public byte[][] frameData;
    public boolean[] splitFrames;

    public SpriteCache() {
        this.slotKeys = new int[128];
        this.slotSizes = new int[128];
        this.frames = new Image[64][];
        this.frameData = new byte[64][];
        this.splitFrames = new boolean[64];
    }

    public abstract int getSlotMask(int slot);

    public abstract void paintFrame(Graphics g, int slot, int frame, int transform, int x, int y);

    public abstract void decodeFrame(int slot, byte[] indices, byte[] palette, int width, int height, boolean split);

    public final int loadSprite(int recordId, int paletteId, int slotFlags, boolean split) {
        // Both palette keys are the same here, so allocSprite never applies an override palette.
        return allocSprite(recordId, paletteId, paletteId, slotFlags, split);
    }

    private int allocSprite(int recordId, int paletteId, int paletteOverrideId, int slotFlags, boolean split) {
        // A cached slot is only returned if getSlotMask covers every bit of these low 8 flag bits.
        int requiredMask = slotFlags & 0xFF;
        int resolvedSlot = -1;
        // For both palette IDs, -1 means the record right after the sprite record.
        if (paletteId == -1) {
            paletteId = recordId + 1;
        }
        if (paletteOverrideId == -1) {
            paletteOverrideId = recordId + 1;
        }
        // Example: paletteId 3 and paletteOverrideId 3 give (3 << 16) | 3 = 196611. Together with
        // recordId this identifies a cached sprite.
        int paletteKey = (paletteId << 16) | paletteOverrideId;
        for (int slot = 0; slot < 64; slot++) {
            // Each slot owns two entries in slotKeys: index slot*2 holds recordId and index slot*2+1
            // holds the packed key.
            if (this.frames[slot] != null && this.slotKeys[slot << 1] == recordId && this.slotKeys[(slot << 1) + 1] == paletteKey) {
                // Example: required 0x05 against a slot mask of 0x04 leaves 0x01, so the slot is
                // reloaded instead of returned as it is.
                if ((requiredMask & ~getSlotMask(slot)) == 0) {
                    return slot;
                }
                resolvedSlot = slot;
                break;
            }
        }
        // A slot is free while its frames entry is null. When all 64 are taken, -1 is returned.
        if (resolvedSlot == -1) {
            for (int slot = 0; slot < 64; slot++) {
                if (this.frames[slot] == null) {
                    resolvedSlot = slot;
                    this.slotKeys[slot << 1] = recordId;
                    this.slotKeys[(slot << 1) + 1] = paletteKey;
                    this.splitFrames[slot] = split;
                    break;
                }
            }
            if (resolvedSlot == -1) {
                return -1;
            }
        }
        // A slot reused because its mask fell short keeps its old keys and split flag. Only the
        // image data below is replaced.
        byte[] recordBytes = readRecord(recordId);
        // If the record can't be read, the slot index is still returned with no frames. A newly
        // claimed slot then stays null and can be claimed again.
        if (recordBytes != null) {
            int headerOffset = 0;
            int headerFlags = 0;
            // A record starting with the PNG signature has no header
            if (recordBytes[0] == -119 && recordBytes[1] == 80 && recordBytes[2] == 78 && recordBytes[3] == 71) {
                headerOffset = 0;
                headerFlags = 0;
            } else {
                // Otherwise byte 0 holds header flags. Any nonzero value means a width short and a
                // height short follow, bit 7 adds the frame table, and the low two bits pick the
                // image format.
                headerFlags = recordBytes[0];
                headerOffset = 1;
            }
            if (headerFlags != 0) {
                this.slotSizes[resolvedSlot << 1] = ResourceLoader.readShort(recordBytes, headerOffset);
                this.slotSizes[(resolvedSlot << 1) + 1] = ResourceLoader.readShort(recordBytes, headerOffset + 2);
                headerOffset += 4;
            }
            if ((headerFlags & 0x80) != 0) {
                int columns = ResourceLoader.readShort(recordBytes, headerOffset);
                int rows = ResourceLoader.readShort(recordBytes, headerOffset + 2);
                // Example: 4 columns and 2 rows give 4 + 64 = 68 bytes, which are copied starting
                // with the two counts.
                this.frameData[resolvedSlot] = new byte[4 + ((columns * rows) << 3)];
                System.arraycopy(recordBytes, headerOffset, this.frameData[resolvedSlot], 0, this.frameData[resolvedSlot].length);
                headerOffset += this.frameData[resolvedSlot].length;
            }
            switch (headerFlags & 3) {
                // The decoded image's size replaces any header size. If decoding fails, the slot
                // keeps a one-element array holding null and counts as occupied.
                case 0:
                    this.frames[resolvedSlot] = new Image[1];
                    try {
                        this.frames[resolvedSlot][0] = Image.createImage(recordBytes, headerOffset, recordBytes.length - headerOffset);
                        this.slotSizes[resolvedSlot << 1] = this.frames[resolvedSlot][0].getWidth();
                        this.slotSizes[(resolvedSlot << 1) + 1] = this.frames[resolvedSlot][0].getHeight();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 1:
                    byte[] pngPalette = readRecord(paletteId);
                    // When the two keys differ, the override record overwrites the start of the
                    // palette, up to the shorter length. The copy assumes that
                    // record exists.
                    if (pngPalette != null && paletteOverrideId != paletteId) {
                        byte[] fallback = readRecord(paletteOverrideId);
                        int copyLength = fallback.length < pngPalette.length ? fallback.length : pngPalette.length;
                        for (int i = 0; i < copyLength; i++) {
                            pngPalette[i] = fallback[i];
                        }
                    }
                    this.frames[resolvedSlot] = new Image[1];
                    byte[] zlibData = new byte[recordBytes.length - headerOffset];
                    System.arraycopy(recordBytes, headerOffset, zlibData, 0, zlibData.length);
                    // Format 1 records always carry the size header read above.
                    this.frames[resolvedSlot][0] = encodePng(this.slotSizes[resolvedSlot << 1], this.slotSizes[(resolvedSlot << 1) + 1], pngPalette, zlibData, true);
                    break;
                case 2:
                case 3:
                    byte[] rawPalette = readRecord(paletteId);
                    if (rawPalette != null && paletteOverrideId != paletteId) {
                        byte[] fallbackPalette = readRecord(paletteOverrideId);
                        int paletteCopyLength = fallbackPalette.length < rawPalette.length ? fallbackPalette.length : rawPalette.length;
                        for (int i = 0; i < paletteCopyLength; i++) {
                            rawPalette[i] = fallbackPalette[i];
                        }
                    }
                    if (rawPalette != null) {
                        int width = this.slotSizes[resolvedSlot << 1];
                        int height = this.slotSizes[(resolvedSlot << 1) + 1];
                        // Each palette entry is four bytes. Example: a 64-byte palette gives 16
                        // colours, so 4 bits per pixel.
                        int colorCount = rawPalette.length >> 2;
                        int pos = headerOffset;
                        // Bits per palette index depend on the palette size
                        int bitsPerPixel = 8;
                        if (colorCount <= 2) {
                            bitsPerPixel = 1;
                        } else if (colorCount <= 4) {
                            bitsPerPixel = 2;
                        } else if (colorCount <= 16) {
                            bitsPerPixel = 4;
                        }
                        int pixelCount = width * height;
                        // The first byte of the body selects the encoding: 0 means run-length, any
                        // other value means bit-packed.
                        byte encoding = recordBytes[pos++];
                        byte[] indices = new byte[pixelCount];
                        if (encoding == 0) {
                            // Run-length encoded indices
                            int p = 0;
                            while (p < pixelCount) {
                                byte value;
                                int run;
                                // At 8 bits, a value byte is followed by a count byte, and the run
                                // is the count plus one. At fewer bits, one byte holds the value
                                // in its top bits and the run minus one below it. Example at 4
                                // bits: 0x23 gives value 2 and a run of 4.
                                if (bitsPerPixel == 8) {
                                    value = recordBytes[pos++];
                                    run = (recordBytes[pos++] & 0xff) + 1;
                                } else {
                                    value = (byte) ((recordBytes[pos] & 0xff) >> 8 - bitsPerPixel);
                                    run = (recordBytes[pos++] & (1 << 8 - bitsPerPixel) - 1) + 1;
                                }
                                for (int r = 0; r < run; r++) {
                                    indices[p++] = value;
                                }
                            }
                        } else {
                            // Bit-packed indices, low bits first
                            int mask = (1 << bitsPerPixel) - 1;
                            // Example at 2 bits: pixel 5 reads byte pos + (10 >> 3) = pos + 1,
                            // shifted right by 10 & 7 = 2, then masked with 3.
                            for (int p = 0; p < pixelCount; p++) {
                                indices[p] = (byte) (recordBytes[pos + (p * bitsPerPixel >> 3)] >> (p * bitsPerPixel & 7) & mask);
                            }
                        }
                        decodeFrame(resolvedSlot, indices, rawPalette, this.slotSizes[resolvedSlot << 1], this.slotSizes[(resolvedSlot << 1) + 1], split);
                    }
                    break;
            }
        }
        return resolvedSlot;
    }

    /**
     * HCENTER and VCENTER in anchor centre the sprite, and RIGHT and BOTTOM align it right or
     * bottom. When two bits on one axis are set, centring wins.
     */
    public final void drawAnchored(Graphics g, int slot, int frame, int x, int y, int anchor) {
        short scaleX = 1;
        short scaleY = 1;
        // The column and row counts divide the image size to give one cell's size. Without a
        // table, the cell is the whole image.
        if (this.frameData[slot] != null) {
            scaleX = ResourceLoader.readShort(this.frameData[slot], 0);
            scaleY = ResourceLoader.readShort(this.frameData[slot], 2);
        }
        int drawWidth = this.slotSizes[slot << 1] / scaleX;
        int drawHeight = this.slotSizes[(slot << 1) + 1] / scaleY;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= drawWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= drawWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= drawHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= drawHeight;
        }
        if (this.frameData[slot] != null) {
            // Frame offsets are taken modulo the cell size. Example: a drawWidth of 16 and a
            // stored x of 20 add 4.
            x += ResourceLoader.readShort(this.frameData[slot], 4 + (frame << 3)) % drawWidth;
            y += ResourceLoader.readShort(this.frameData[slot], 6 + (frame << 3)) % drawHeight;
        }
        paintFrame(g, slot, frame, 0, x, y);
    }

    public final void releaseFrame(int slot) {
        // This frees the slot for allocSprite. The keys and sizes stay in place until the slot is
        // claimed again.
        this.frames[slot] = null;
        this.frameData[slot] = null;
    }

    /**
     * Properties 0/1 give the image width or height, 2/3 the column or row count (1 without a
     * table), 4/5 the cell size, 6/7 the frame size, 8/9 an edge margin, and any other property
     * gives -1. An odd rotation swaps the axis of each pair.
     */
    public final int getFrameValue(int slot, int frame, int rotation, int property) {
        switch (property) {
            case 0:
            case 1:
                // Example: property 0 with rotation 1 gives index slot*2+1, the height.
                return this.slotSizes[(slot << 1) + (property + rotation & 0x1)];
            case 2:
            case 3:
                if (this.frameData[slot] != null) {
                    return ResourceLoader.readShort(this.frameData[slot], (property & 0x1) << 1);
                }
                return 1;
        }
        short scaleX = 1;
        short scaleY = 1;
        if (this.frameData[slot] != null) {
            scaleX = ResourceLoader.readShort(this.frameData[slot], 0);
            scaleY = ResourceLoader.readShort(this.frameData[slot], 2);
        }
        switch (property) {
            case 4:
            case 5:
                if ((property + rotation & 0x1) == 0) {
                    return this.slotSizes[slot << 1] / scaleX;
                }
                return this.slotSizes[(slot << 1) + 1] / scaleY;
            case 6:
            case 7:
                if (this.frameData[slot] != null) {
                    return ResourceLoader.readShort(this.frameData[slot], 8 + (frame << 3) + ((property + rotation & 0x1) << 1));
                }
                return this.slotSizes[(slot << 1) + (property + rotation & 0x1)];
            case 8:
            case 9:
                break;
            default:
                return -1;
        }
        int edge;
        if (this.frameData[slot] != null) {
            // Edge 0 is the top margin (y), 1 the left (x), 2 the bottom (height minus y minus
            // frame height) and 3 the right. Example: rotation 0 gives edge 1 for property 8 and
            // edge 0 for property 9. With rotation 5, property 8 gives 6 & 3 = 2, which is shifted
            // to 0.
            edge = rotation + 1 - (property & 0x1) & 0x3;
            if (property == 8 && rotation > 3) {
                edge = edge + 2 & 0x3;
            }
            if (edge == 0) {
                return ResourceLoader.readShort(this.frameData[slot], 6 + (frame << 3));
            }
            if (edge == 1) {
                return ResourceLoader.readShort(this.frameData[slot], 4 + (frame << 3));
            }
            if (edge == 2) {
                return this.slotSizes[(slot << 1) + 1] - ResourceLoader.readShort(this.frameData[slot], 6 + (frame << 3)) - ResourceLoader.readShort(this.frameData[slot], 10 + (frame << 3));
            }
            return this.slotSizes[slot << 1] - ResourceLoader.readShort(this.frameData[slot], 4 + (frame << 3)) - ResourceLoader.readShort(this.frameData[slot], 8 + (frame << 3));
        }
        // A slot without a frame table has no margins.
        return 0;
    }
}
