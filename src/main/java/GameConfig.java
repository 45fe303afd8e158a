import javax.microedition.lcdui.Graphics;

/**
 * Layout and size constants shared by the screens, the loader and the level code.
 */
public final class GameConfig {

    /** Last campaign stage; the high-score tables are 0 (campaign) to maxSlot. */
    public static final int maxSlot = 5;
    /** Three scores a table. */
    public static final int scoreSlotCount = 3 * (maxSlot + 1);
    /** Four characters a name. */
    public static final int nameBufferSize = 4 * scoreSlotCount;
    /** Bytes of the scores in record 2: three 24-bit values, then 16-bit values. */
    public static final int tailSize = 3 * 3 + 2 * (scoreSlotCount - 3);

    /**
     * Each anchor is TOP plus one horizontal choice, so the x of a draw call is the centre, the
     * left edge or the right edge.
     */
    public static final int anchorCenter = Graphics.TOP | Graphics.HCENTER;
    public static final int anchorLeft = Graphics.TOP | Graphics.LEFT;
    public static final int anchorRight = Graphics.TOP | Graphics.RIGHT;
    /** Anchor of a strip frame whose position is already the cell's corner. */
    public static final int frameAnchor = Graphics.TOP | Graphics.LEFT;

    /** Vibration length in ms. */
    public static final int vibrationMs = 200;

    /** Pixel width of one HUD weapon slot. */
    public static final int slotWidth = 20;

    /** Percent of the view around it in which sprites stay active. */
    public static final int marginTopPercent = 20;
    public static final int marginBottomPercent = 10;
    public static final int marginLeftPercent = 10;
    public static final int marginRightPercent = 10;

    /** Beam thickness, crosshair size and bomb backing square, in pixels. */
    public static final int beamThickness = 4;
    public static final int crossArmSize = 7;
    public static final int crossDiagonalSize = 7;
    public static final int bombBackingSize = 6;

    /**
     * This class holds only constants; it is never instantiated.
     */
    private GameConfig() {
    }

    /** Every value is a constant; nothing is left to set up. */
    public static void init() {
    }
}
