import javax.microedition.lcdui.Graphics;

/**
 * Helper attached to a ChaseActor that follows its position each update. In mode 1 it picks a
 * target, in mode 2 it latches a contact with an obstacle, and in mode 3 it sums a score.
 */
public final class Seeker extends Sprite {
	protected int mode;
	protected ChaseActor owner;
	boolean enabled;
	int targetSlot;
	private int bestDistance;
	private int drawX;
	private int drawY;
	private boolean pendingObstacle;
	boolean obstacleAhead;
	int lastScore;
	private int pendingScore;

	public Seeker() {
		super(-1);
	}

	public final void attach(int mode, ChaseActor owner) {
		// The kind is 7, which is not collidable, and the position is copied from the target.
		reset(7, owner.position[0], owner.position[1], 120);
		this.mode = mode;
		this.owner = owner;
		this.enabled = true;
		setPosition(this.owner.position[0], this.owner.position[1]);
		resetMode(mode);
	}

	private void resetMode(int mode) {
		switch (mode) {
		case 0:
			break;
		case 1:
			this.targetSlot = -1;
			break;
		case 2:
			this.obstacleAhead = false;
			this.pendingObstacle = false;
			break;
		case 3:
			this.lastScore = 0;
			this.pendingScore = 0;
			break;
		}
	}

	/**
	 * Values gathered during the frame are published here and the accumulators cleared, so
	 * obstacleAhead and lastScore reflect the previous frame's events. In mode 1 the choice is
	 * cleared before new collisions arrive.
	 */
	public final void update(int elapsed) {
		super.update(elapsed);
		setPosition(this.owner.position[0], this.owner.position[1]);
		if (!this.enabled) {
			return;
		}
		switch (this.mode) {
		case 0:
			break;
		case 1:
			this.targetSlot = -1;
			break;
		case 2:
			this.obstacleAhead = this.pendingObstacle;
			this.pendingObstacle = false;
			break;
		case 3:
			this.lastScore = this.pendingScore;
			this.pendingScore = 0;
			break;
		}
	}

	public final void onTileContact(int x, int y, int tile) {
		if (!this.enabled) {
			return;
		}
		switch (this.mode) {
		case 0:
			// fall through
		default:
			break;
		case 1:
			break;
		case 2:
			// Tiles 0 and -1 (no tile) do not register as a contact.
			if (tile != 0 && tile != -1) {
				this.pendingObstacle = true;
			}
			break;
		case 3:
			// The shift scales the tile column and row into the same fixed-point units as world
			// positions, and 1024 is one tile of width and height.
			this.pendingScore += computeScore(x << 10, y << 10, 1024, 1024);
			break;
		}
	}

	public final void onCollision(Sprite other) {
		if (!this.enabled) {
			return;
		}
		super.onCollision(other);
		if (other == this.owner) {
			return;
		}
		switch (this.mode) {
		case 0:
			// fall through
		default:
			break;
		case 1:
			if (!other.isActor()) {
				break;
			}
			ChaseActor chaser = (ChaseActor) other;
			// Candidates must be flying, alive, and above this sprite's bottom edge.
			if (!chaser.isFlying() || chaser.isDead() || other.position[1] >= this.position[1] + this.bounds[1] + this.bounds[3]) {
				break;
			}
			// Together with the next line, this keeps candidates above both 45° diagonals through
			// this sprite, an upward cone.
			boolean aheadRight = other.position[0] > this.position[0] && other.position[1] < -other.position[0] + (this.position[1] + this.position[0]);
			boolean aheadLeft = other.position[0] <= this.position[0] && other.position[1] < other.position[0] + (this.position[1] - this.position[0]);
			if (!aheadRight && !aheadLeft) {
				break;
			}
			// The first valid candidate is always taken. Later ones replace it only when strictly
			// closer.
			if (this.targetSlot == -1) {
				this.targetSlot = other.getSlot();
				this.bestDistance = distanceTo(other);
				break;
			}
			int dist = distanceTo(other);
			if (dist < this.bestDistance) {
				this.targetSlot = other.getSlot();
				this.bestDistance = dist;
			}
			break;
		case 2:
			this.pendingObstacle = true;
			break;
		case 3:
			this.pendingScore += computeScore(other.getLeft(), other.getTop(), other.bounds[2], other.bounds[3]);
			break;
		}
	}

	/**
	 * The sign follows the side: points left of the sprite are negative. Above the target's top,
	 * vertical distance is added too.
	 */
	private int computeScore(int left, int top, int width, int height) {
		int cx = left + width / 2;
		int cy = top + height / 2;
		int dx;
		int score;
		if (cy < this.owner.getTop()) {
			dx = Math.abs(cx - this.position[0]);
			int dy = Math.abs(this.position[1] - cy);
			if (cx < this.position[0]) {
				score = -(dx + dy);
			} else {
				score = dx + dy;
			}
		} else {
			dx = Math.abs(cx - this.position[0]);
			if (cx < this.position[0]) {
				score = -dx;
			} else {
				score = dx;
			}
		}
		// For example, score 2048 gives dx 64, 1024/64 = 16, and 16<<5 = 512. A score from 0 to 31
		// yields -10240.
		dx = score >> 5;
		return (score == 0 || dx == 0) ? -10240 : (1024 / dx << 5);
	}

	public final void computeScreenPosition(int sx, int sy) {
		super.computeScreenPosition(sx, sy);
		if (this.targetSlot != -1) {
			// This assumes the slot still resolves to a live sprite during the same frame.
			Sprite tracked = SpriteManager.getObject(this.targetSlot);
			this.drawX = sx + TileMath.toViewUnits(tracked.position[0]) - Camera.world.getViewX();
			this.drawY = sy + TileMath.toViewUnits(tracked.position[1]) - Camera.world.getViewY();
		}
	}

	protected final void paint(Graphics g, int sx, int sy, int w, int h) {
		switch (this.mode) {
		case 0:
			// fall through
		default:
			break;
		case 1:
			if (this.targetSlot != -1) {
				g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				g.setColor(65280);
				g.drawRect(this.drawX - 10, this.drawY - 10, 20, 20);
				g.drawRect(this.drawX - 5, this.drawY - 5, 10, 10);
			}
			break;
		case 2:
			break;
		case 3:
			break;
		}
	}

	/**
	 * Re-enabling clears the mode's accumulated state.
	 */
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			this.frozen = true;
			this.hidden = true;
		} else {
			this.frozen = false;
			this.hidden = false;
			resetMode(this.mode);
		}
	}
}
