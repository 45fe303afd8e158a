/*
 * Base type for game objects. Each one keeps a position, a bounds box and a margin stored as
 * offsets from that position, plus a slot, kind, layer and view/freeze/hide flags. reset
 * reinitialises a reused instance before it acts again. Subclasses override update, onCollision,
 * onTileContact and paint, and render only forwards to paint. computeScreenPosition turns the
 * world position into screen coordinates relative to the camera.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
	/**
	 * Shared by all instances; it stays null until initScratch runs.
	 */
	protected static int[] scratch;

	public final static void initScratch() {
		scratch = new int[4];
	}
	
	protected Sprite(int poolId) {
		this.poolId = poolId;
		this.position = new int[2];
		this.bounds = new int[4]; 
		this.margin = new int[4];
	}

	protected int slot;
	protected int kind;
	protected int poolId;
	protected int layer;
	protected boolean inView, frozen, hidden;
	public boolean finished;
	public int[] position;
	public int[] margin;
	public int[] bounds;
	public int screenX, screenY;

	/**
	 * Sets slot back to -1 and clears every flag so a reused instance keeps no state from its last
	 * use. The default box is 9 by 9 scaled units starting 4 units left of and above the position,
	 * so the position sits at its centre.
	 */
	protected final void reset(int kind, int x, int y, int layer) {
		this.slot = -1;
		this.kind = kind;
		this.layer = layer;
		this.inView = false;
		this.frozen = false;
		this.hidden = false;
		this.finished = false;
		setPosition(x, y);
		setScaledBounds(-4, -4, 9, 9);
		setMargin(0, 0, 0, 0);
		screenX = 0;
		screenY = 0;
	}

	public void update(int elapsed) {}

	public void computeScreenPosition(int sx, int sy) {
		int cameraX = Camera.world.getCameraX();
		int cameraY = Camera.world.getCameraY();
		// The camera is subtracted before the conversion, so only the offset from the camera is
		// scaled into view units.
		this.screenX = sx + TileMath.toViewUnits(this.position[0] - cameraX);
		this.screenY = sy + TileMath.toViewUnits(this.position[1] - cameraY);
	}

	public void onCollision(Sprite other) {}

	public void onTileContact(int x, int y, int tile) {}

	public final void render(Graphics g, int sx, int sy, int w, int h) {
		paint(g, sx, sy, w, h);
	}

	protected void paint(Graphics g, int sx, int sy, int w, int h) {}

	public void onStart() {}

	public void onStop() {}

	/**
	 * Manhattan distance between positions, not box edges: a sprite 3 right and 4 down is at
	 * distance 7.
	 */
	public final int distanceTo(Sprite other) {
		return Math.abs(other.position[0] - this.position[0]) + Math.abs(other.position[1] - this.position[1]);
	}

	public final int getSlot() {
		return this.slot;
	}

	public final void setSlot(int slot) {
		this.slot = slot;
	}

	public final int getKind() {
		return this.kind;
	}

	public final void setPosition(int x, int y) {
		this.position[0] = x;
		this.position[1] = y;
	}

	public final boolean isRightOf(Sprite other) {
		return this.position[0] > other.position[0];
	}

	public final boolean isLeftOf(Sprite other) {
		return this.position[0] < other.position[0];
	}

	public final boolean isBelow(Sprite other) {
		return this.position[1] > other.position[1];
	}

	/**
	 * Needs this sprite strictly left of the other, with its y inside the other's top and bottom
	 * edges inclusive.
	 */
	public final boolean isBeside(Sprite other) {
		return this.position[0] < other.position[0] && this.position[1] >= other.getTop()
				&& this.position[1] <= other.getBottom();
	}

	public final int getLeft() {
		return this.position[0] + this.bounds[0];
	}

	public final int getRight() {
		return this.position[0] + this.bounds[0] + this.bounds[2];
	}

	public final int getTop() {
		return this.position[1] + this.bounds[1];
	}

	public final int getBottom() {
		return this.position[1] + this.bounds[1] + this.bounds[3];
	}

	public final int getCenterX() {
		// Integer division rounds half the width down: offset -4 and width 9 give a centre of
		// position + 0.
		return this.position[0] + this.bounds[0] + this.bounds[2] / 2;
	}

	public final int getCenterY() {
		return this.position[1] + this.bounds[1] + this.bounds[3] / 2;
	}

	/**
	 * Inverse of getCenterX, so the two give back the same centre while bounds stay unchanged.
	 */
	public final void setCenterX(int x) {
		this.position[0] = x - this.bounds[0] - this.bounds[2] / 2;
	}

	public final void setCenterY(int y) {
		this.position[1] = y - this.bounds[1] - this.bounds[3] / 2;
	}

	public final void setScaledBounds(int left, int top, int width, int height) {
		setBounds(TileMath.toFixedUnits(left), TileMath.toFixedUnits(top), TileMath.toFixedUnits(width), TileMath.toFixedUnits(height));
	}

	public final void setBounds(int left, int top, int width, int height) {
		this.bounds[0] = left;
		this.bounds[1] = top;
		this.bounds[2] = width;
		this.bounds[3] = height;
	}

	public final void setScaledMargin(int left, int top, int width, int height) {
		setMargin(TileMath.toFixedUnits(left), TileMath.toFixedUnits(top), TileMath.toFixedUnits(width), TileMath.toFixedUnits(height));
	}

	public final void setMargin(int left, int top, int width, int height) {
		this.margin[0] = left;
		this.margin[1] = top;
		this.margin[2] = width;
		this.margin[3] = height;
	}

	public final int getOffsetY() {
		return this.position[1] + this.margin[1];
	}

	public int getY() {
		return this.position[1];
	}

	public void onEnterView() {
		this.inView = true;
	}

	public void onLeaveView() {
		this.inView = false;
	}

	/**
	 * Only kinds 2, 3, 4 and 9 count as actors; Seeker casts to ChaseActor after this test passes.
	 */
	public final boolean isActor() {
		return this.kind == 2 || this.kind == 3 || this.kind == 4 || this.kind == 9;
	}
}
