/*
 * Turns indexed pixel data into Images and draws them with a transform. decodeFrame either cuts
 * the pixel buffer into per-frame images using each frame's size and source position, or encodes
 * the whole buffer as one image. paintFrame then draws either the frame's own image or the frame's
 * region of the single image, so splitFrames must agree with the split flag used when decoding.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SpriteSheet
extends SpriteCache {
    // maps transform indices to drawRegion transform constants
    private static int[] transformMap;

    public final void decodeFrame(int index, byte[] pixels, byte[] palette, int width, int height, boolean split) {
        if (split) {
            // A split sheet holds as many images as the product of frame values 2 and 3. Frames
            // already decoded and zero-width frames are skipped, so decoding can be repeated.
            int count = this.getFrameValue(index, 0, 0, 2) * this.getFrameValue(index, 0, 0, 3);
            if (this.frames[index] == null) {
                this.frames[index] = new Image[count];
            }
            for (int i = 0; i < count; ++i) {
                int frameWidth = this.getFrameValue(index, i, 0, 6);
                int frameHeight = this.getFrameValue(index, i, 0, 7);
                if (frameWidth == 0 || this.frames[index][i] != null) continue;
                int srcX = this.getFrameValue(index, i, 0, 8);
                int srcY = this.getFrameValue(index, i, 0, 9);
                byte[] framePixels = new byte[frameWidth * frameHeight];
                for (int row = 0; row < frameHeight; ++row) {
                    // Rows are copied from the full-width buffer. With width 32, srcX 4 and srcY
                    // 2, row 1 starts at (2 + 1) * 32 + 4 = 100.
                    System.arraycopy(pixels, (srcY + row) * width + srcX, framePixels, row * frameWidth, frameWidth);
                }
                this.frames[index][i] = PngEncoder.encodePng(frameWidth, frameHeight, palette, framePixels, false);
            }
        } else if (this.frames[index] == null) {
            this.frames[index] = new Image[1];
            this.frames[index][0] = PngEncoder.encodePng(width, height, palette, pixels, false);
        }
    }

    public final void paintFrame(Graphics graphics, int index, int frame, int transformIndex, int x, int y) {
        if (transformMap == null) {
            // Index 4 and above are mirrored; for example, index 5 maps to TRANS_MIRROR_ROT270.
            transformMap = new int[]{javax.microedition.lcdui.game.Sprite.TRANS_NONE, javax.microedition.lcdui.game.Sprite.TRANS_ROT90,
                javax.microedition.lcdui.game.Sprite.TRANS_ROT180, javax.microedition.lcdui.game.Sprite.TRANS_ROT270,
                javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270,
                javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90};
        }
        int transform = transformMap[transformIndex];
        if (!this.splitFrames[index]) {
            graphics.drawRegion(this.frames[index][0], this.getFrameValue(index, frame, 0, 8), this.getFrameValue(index, frame, 0, 9), this.getFrameValue(index, frame, 0, 6), this.getFrameValue(index, frame, 0, 7), transform, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawRegion(this.frames[index][frame], 0, 0, this.getFrameValue(index, frame, 0, 6), this.getFrameValue(index, frame, 0, 7), transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns 255 once the sheet has decoded images and 0 before that.
     */
    public final int getSlotMask(int index) {
        if (this.frames[index] != null) {
            return 255;
        }
        return 0;
    }
}
