/*
 * Draws and steps one animation whose frames sit side by side in a single sprite sheet. All
 * per-animation data comes from static Camera arrays indexed by animId. advance moves frameCounter
 * forward and wraps it. drawFrame clips the Graphics to one frame-sized window and paints the
 * whole strip shifted so that only the chosen frame shows through. The size getters serve both
 * drawing and collision sizing, and callers must set animId before any other call.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Plays a horizontal strip of frames. animId selects an entry in the Camera tables.
 */
public final class AnimationPlayer {

    /**
     * Index into Camera.frameCounts, handles and frameBoxes, and into frameSizes, which holds two
     * entries per id.
     */
    int animId;
    int frameCounter;
    /**
     * Set when the last frame wraps back to 0; nothing here clears it, so a reused player stays
     * finished until a caller resets it.
     */
    boolean finished;

    public final void advance() {
        // With 4 frames the counter runs 0, 1, 2, 3, and the call made on frame 3 resets it to 0.
        if (frameCounter < Camera.frameCounts[animId] - 1) {
            frameCounter++;
        } else {
            frameCounter = 0;
            finished = true;
        }
    }

    public final void drawFrame(Graphics g, int x, int y, int anchor, int frame, int transform, int clipX, int clipY, int clipW, int clipH) {
        int fw = getFrameWidth();
        int fh = getFrameHeight();

        if ((anchor & Graphics.RIGHT) != 0) {
            x -= fw;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= fw / 2;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fh;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= fh / 2;
        }

        // Intersects the anchored frame rectangle with the caller's clip, so the strip is painted
        // only inside this window.
        int l = Math.max(x, clipX);
        int r = Math.min(x + fw, clipX + clipW);
        int t = Math.max(y, clipY);
        int b = Math.min(y + fh, clipY + clipH);

        if (r - l >= 0 && b - t >= 0) {
            g.setClip(l, t, r - l, b - t);

            int drawX;
            // Transform 4 counts frames from the strip's far end: with 5 frames of width 16, frame
            // 1 shifts the strip left by 3 * 16 = 48 instead of 16.
            if (transform == 4) {
                drawX = x - (Camera.frameCounts[animId] - 1 - frame) * fw;
            } else {
                drawX = x - frame * fw;
            }

            SpriteCache cache = GameScreen.instance;
            int sheet = Camera.handles[animId];
            // The whole sheet is then offset by half or all of values 4 and 5 of its frame 0,
            // following GameConfig.frameAnchor, before painting.
            int align = GameConfig.frameAnchor;
            int px = drawX;
            int py = y;
            int sw = cache.getFrameValue(sheet, 0, transform, 4);
            int sh = cache.getFrameValue(sheet, 0, transform, 5);

            if ((align & Graphics.HCENTER) != 0) {
                px -= sw >> 1;
            } else if ((align & Graphics.RIGHT) != 0) {
                px -= sw;
            }

            if ((align & Graphics.VCENTER) != 0) {
                py -= sh >> 1;
            } else if ((align & Graphics.BOTTOM) != 0) {
                py -= sh;
            }

            // sheets with offset data shift the strip by their stored offsets
            if (cache.frameData[sheet] != null) {
                px += cache.getFrameValue(sheet, 0, transform, 8) % sw;
                py += cache.getFrameValue(sheet, 0, transform, 9) % sh;
            }

            cache.paintFrame(g, sheet, 0, transform, px, py);
        }

    }

    /**
     * Draws the given frame with transform 0.
     */
    public final void drawFrame(Graphics g, int x, int y, int anchor, int frame, int clipX, int clipY, int clipW, int clipH) {
        drawFrame(g, x, y, anchor, frame, 0, clipX, clipY, clipW, clipH);
    }

    /**
     * Draws the current frameCounter frame with transform 0, which is the usual call after
     * advance.
     */
    public final void drawFrame(Graphics g, int x, int y, int anchor, int clipX, int clipY, int clipW, int clipH) {
        drawFrame(g, x, y, anchor, frameCounter, 0, clipX, clipY, clipW, clipH);
    }


    /**
     * Fills out with the x, y, width and height of the frame from frameBoxes, which holds four
     * ints per frame. Without boxes it gives 0, 0 and the animation's full frame size. It returns
     * the same array so that callers can reuse one buffer.
     */
    public final int[] getFrameBounds(int[] out, int frame) {
        out[0] = Camera.frameBoxes[animId] == null ? 0 : Camera.frameBoxes[animId][frame << 2];
        out[1] = Camera.frameBoxes[animId] == null ? 0 : Camera.frameBoxes[animId][(frame << 2) + 1];
        out[2] = Camera.frameBoxes[animId] == null ? getFrameWidth() : Camera.frameBoxes[animId][(frame << 2) + 2];
        out[3] = Camera.frameBoxes[animId] == null ? getFrameHeight() : Camera.frameBoxes[animId][(frame << 2) + 3];

        return out;
    }

    public final int getFrameWidth() {
        return Camera.frameSizes[animId << 1];
    }

    public final int getFrameHeight() {
        return Camera.frameSizes[(animId << 1) + 1];
    }

    /**
     * Per-frame width from frameBoxes, falling back to the shared frame width when the animation
     * has no boxes.
     */
    public final int getFrameWidthAt(int frame) {
        if (Camera.frameBoxes[animId] == null) {
            return getFrameWidth();
        } else {
            return Camera.frameBoxes[animId][(frame << 2) + 2];
        }
    }

    public final int getFrameHeightAt(int frame) {
        if (Camera.frameBoxes[animId] == null) {
            return getFrameHeight();
        } else {
            return Camera.frameBoxes[animId][(frame << 2) + 3];
        }
    }
}
