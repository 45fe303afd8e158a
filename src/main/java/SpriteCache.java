import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SpriteCache extends PngEncoder {
    private int[] slotKeys;
    private int[] slotSizes;
    public Image[][] frames;
    public byte[][] frameData;
    public boolean[] frameFlags;

    public SpriteCache() {
        this.slotKeys = new int[128];
        this.slotSizes = new int[128];
        this.frames = new Image[64][];
        this.frameData = new byte[64][];
        this.frameFlags = new boolean[64];
    }

    public abstract int getSlotMask(int slot);

    public abstract void paintFrame(Graphics g, int slot, int frame, int mode, int x, int y);

    public abstract void decodeFrame(int slot, byte[] indices, byte[] palette, int width, int height, boolean preserve);

    public final int loadSprite(int dataRecord, int specialFrame, int slotFlags, boolean preserveFlag) {
        return allocSprite(dataRecord, specialFrame, specialFrame, slotFlags, preserveFlag);
    }

    /**
     * Finds a cached slot for the record and key pair, or takes the first free slot, then loads
     * the record into it. Returns -1 when all 64 slots are taken and nothing matches.
     */
    private int allocSprite(int poolId, int primaryTarget, int cacheKey, int slotFlags, boolean preserveFlag) {
        int target = slotFlags & 0xFF;
        int resolvedSlot = -1;
        if (primaryTarget == -1) {
            primaryTarget = poolId + 1;
        }
        if (cacheKey == -1) {
            cacheKey = poolId + 1;
        }
        // Example: primaryTarget 3 and cacheKey 3 give (3 << 16) | 3 = 196611. Together with
        // poolId this identifies a cached sprite.
        int trackedKey = (primaryTarget << 16) | cacheKey;
        for (int occupied = 0; occupied < 64; occupied++) {
            // Each slot owns two entries in slotKeys: index slot*2 holds poolId and index slot*2+1
            // holds the packed key.
            if (this.frames[occupied] != null && this.slotKeys[occupied << 1] == poolId && this.slotKeys[(occupied << 1) + 1] == trackedKey) {
                // The cached slot is reused only when every requested bit in the low byte of
                // slotFlags is already covered by getSlotMask. Otherwise the same slot is reloaded
                // in place.
                if ((target & ~getSlotMask(occupied)) == 0) {
                    return occupied;
                }
                resolvedSlot = occupied;
                break;
            }
        }
        if (resolvedSlot == -1) {
            for (int slot = 0; slot < 64; slot++) {
                if (this.frames[slot] == null) {
                    resolvedSlot = slot;
                    this.slotKeys[slot << 1] = poolId;
                    this.slotKeys[(slot << 1) + 1] = trackedKey;
                    this.frameFlags[slot] = preserveFlag;
                    break;
                }
            }
            if (resolvedSlot == -1) {
                return -1;
            }
        }
        // A slot reused because its mask fell short keeps its old keys and preserve flag. Only the
        // image data below is replaced.
        byte[] recordBytes = ((ResourceLoader) this).readRecord(poolId);
        if (recordBytes != null) {
            int headerOffset = 0;
            int headerFlags = 0;
            // A record starting with the PNG signature has no header
            if (recordBytes[0] == -119 && recordBytes[1] == 80 && recordBytes[2] == 78 && recordBytes[3] == 71) {
                headerOffset = 0;
                headerFlags = 0;
            } else {
                // Any other record begins with a flag byte. A nonzero value means four bytes of
                // width and height follow. Bit 7 marks a frame table, and the low two bits select
                // the pixel format.
                headerFlags = recordBytes[0];
                headerOffset = 1;
            }
            if (headerFlags != 0) {
                this.slotSizes[resolvedSlot << 1] = ResourceLoader.readShort(recordBytes, headerOffset);
                this.slotSizes[(resolvedSlot << 1) + 1] = ResourceLoader.readShort(recordBytes, headerOffset + 2);
                headerOffset += 4;
            }
            if ((headerFlags & 0x80) != 0) {
                int frameWidth = ResourceLoader.readShort(recordBytes, headerOffset);
                int frameHeight = ResourceLoader.readShort(recordBytes, headerOffset + 2);
                // The frame table holds a 4-byte scale header plus 8 bytes for each frame.
                // Example: a 2x3 scale gives 4 + 6*8 = 52 bytes copied.
                this.frameData[resolvedSlot] = new byte[4 + ((frameWidth * frameHeight) << 3)];
                System.arraycopy(recordBytes, headerOffset, this.frameData[resolvedSlot], 0, this.frameData[resolvedSlot].length);
                headerOffset += this.frameData[resolvedSlot].length;
            }
            switch (headerFlags & 3) {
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
                    byte[] pngPalette = ((ResourceLoader) this).readRecord(primaryTarget);
                    // When the two keys differ, the cacheKey record overwrites the start of the
                    // primaryTarget palette, up to the shorter length. The copy assumes that
                    // record exists.
                    if (pngPalette != null && cacheKey != primaryTarget) {
                        byte[] fallback = ((ResourceLoader) this).readRecord(cacheKey);
                        int copyLength = fallback.length < pngPalette.length ? fallback.length : pngPalette.length;
                        for (int i = 0; i < copyLength; i++) {
                            pngPalette[i] = fallback[i];
                        }
                    }
                    this.frames[resolvedSlot] = new Image[1];
                    byte[] pixelBytes = new byte[recordBytes.length - headerOffset];
                    System.arraycopy(recordBytes, headerOffset, pixelBytes, 0, pixelBytes.length);
                    // Format 1 takes its size from the header, so a record without header flags
                    // here would encode with a stale or zero width and height.
                    this.frames[resolvedSlot][0] = encodePng(this.slotSizes[resolvedSlot << 1], this.slotSizes[(resolvedSlot << 1) + 1], pngPalette, pixelBytes, true);
                    break;
                case 2:
                case 3:
                    byte[] rawPalette = ((ResourceLoader) this).readRecord(primaryTarget);
                    if (rawPalette != null && cacheKey != primaryTarget) {
                        byte[] fallbackPalette = ((ResourceLoader) this).readRecord(cacheKey);
                        int paletteCopyLength = fallbackPalette.length < rawPalette.length ? fallbackPalette.length : rawPalette.length;
                        for (int i = 0; i < paletteCopyLength; i++) {
                            rawPalette[i] = fallbackPalette[i];
                        }
                    }
                    if (rawPalette != null) {
                        int width = this.slotSizes[resolvedSlot << 1];
                        int height = this.slotSizes[(resolvedSlot << 1) + 1];
                        // Four bytes per palette entry. Example: a 64-byte palette has 16 colours
                        // and uses 4 bits per index.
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
                        // The first pixel byte selects run-length (0) or bit-packed (any other
                        // value) indices.
                        byte encoding = recordBytes[pos++];
                        byte[] indices = new byte[pixelCount];
                        if (encoding == 0) {
                            // Run-length encoded indices
                            int p = 0;
                            while (p < pixelCount) {
                                byte value;
                                int run;
                                if (bitsPerPixel == 8) {
                                    value = recordBytes[pos++];
                                    // In 8-bit mode each run takes two bytes, a value and then a
                                    // count minus one, so runs hold 1 to 256 pixels.
                                    run = (recordBytes[pos++] & 0xff) + 1;
                                } else {
                                    // Below 8 bits, one byte carries both parts: the value in the
                                    // top bits and the run length minus one in the rest. Example:
                                    // at 2 bpp, 0xC5 gives value 3 and run 6.
                                    value = (byte) ((recordBytes[pos] & 0xff) >> 8 - bitsPerPixel);
                                    run = (recordBytes[pos++] & (1 << 8 - bitsPerPixel) - 1) + 1;
                                }
                                for (int r = 0; r < run; r++) {
                                    // A run that goes past pixelCount overruns indices. The stream
                                    // must end exactly on the pixel count.
                                    indices[p++] = value;
                                }
                            }
                        } else {
                            // Bit-packed indices, low bits first
                            int mask = (1 << bitsPerPixel) - 1;
                            for (int p = 0; p < pixelCount; p++) {
                                // Example: at 4 bpp, pixel 3 reads byte pos+1 shifted right by 4.
                                // The index is masked, so sign extension does not matter.
                                indices[p] = (byte) (recordBytes[pos + (p * bitsPerPixel >> 3)] >> (p * bitsPerPixel & 7) & mask);
                            }
                        }
                        decodeFrame(resolvedSlot, indices, rawPalette, this.slotSizes[resolvedSlot << 1], this.slotSizes[(resolvedSlot << 1) + 1], preserveFlag);
                    }
                    break;
            }
        }
        return resolvedSlot;
    }

    /**
     * Bits 1 and 2 of anchor centre the sprite, and bits 8 and 32 align it right or bottom. When
     * two bits on one axis are set, centring wins.
     */
    public final void drawAnchored(Graphics g, int slot, int frame, int x, int y, int anchor) {
        short scaleX = 1;
        short scaleY = 1;
        if (this.frameData[slot] != null) {
            scaleX = ResourceLoader.readShort(this.frameData[slot], 0);
            scaleY = ResourceLoader.readShort(this.frameData[slot], 2);
        }
        // The frame size is the stored size divided by the scale header. Without a frame table the
        // scale is 1, so the whole image is used.
        int drawWidth = this.slotSizes[slot << 1] / scaleX;
        int drawHeight = this.slotSizes[(slot << 1) + 1] / scaleY;
        if ((anchor & 0x1) != 0) {
            x -= drawWidth >> 1;
        } else if ((anchor & 0x8) != 0) {
            x -= drawWidth;
        }
        if ((anchor & 0x2) != 0) {
            y -= drawHeight >> 1;
        } else if ((anchor & 0x20) != 0) {
            y -= drawHeight;
        }
        if (this.frameData[slot] != null) {
            // The per-frame offset is reduced modulo the frame size. A zero frame width or height
            // throws ArithmeticException here.
            x += ResourceLoader.readShort(this.frameData[slot], 4 + (frame << 3)) % drawWidth;
            y += ResourceLoader.readShort(this.frameData[slot], 6 + (frame << 3)) % drawHeight;
        }
        paintFrame(g, slot, frame, 0, x, y);
    }

    /**
     * Clears the image and table so a later load sees the slot as free. The keys are left in place
     * and are overwritten on reuse.
     */
    public final void releaseFrame(int slot) {
        this.frames[slot] = null;
        this.frameData[slot] = null;
    }

    /**
     * Properties 0 and 1 give the full image width and height. Properties 2 and 3 give the scale,
     * 4 and 5 the frame size, 6 and 7 the per-frame size, and 8 and 9 the distance from an edge.
     * An odd rotation swaps width and height.
     */
    public final int getFrameValue(int slot, int frame, int rotation, int property) {
        switch (property) {
            case 0:
            case 1:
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
            // The edge index is chosen from rotation and axis. For property 8 with a rotation
            // above 3, the opposite edge is used. Example: rotation 0 with property 9 gives edge
            // 0, which is the top offset.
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
                // The far edge is the image size minus the frame offset minus the frame extent.
                return this.slotSizes[(slot << 1) + 1] - ResourceLoader.readShort(this.frameData[slot], 6 + (frame << 3)) - ResourceLoader.readShort(this.frameData[slot], 10 + (frame << 3));
            }
            return this.slotSizes[slot << 1] - ResourceLoader.readShort(this.frameData[slot], 4 + (frame << 3)) - ResourceLoader.readShort(this.frameData[slot], 8 + (frame << 3));
        }
        return 0;
    }
}
