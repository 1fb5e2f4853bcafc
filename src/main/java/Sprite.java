/*
 * A world object that animates from a sprite sheet and keeps positions and speeds scaled by ten,
 * dividing by 10 to draw. Each move call counts down a timer, decays velocity, runs a vertical hop
 * that bounces with damping, calls the base move, and when collides is set steps back from tiles
 * holding a unit and reflects speed. move does nothing until setVelocity or setKnockback has
 * marked the sprite dirty. draw renders an optional overlay icon, then the frame lifted by
 * offsetY, then an optional coin.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite extends WorldObject {

	public Animation animator;
	private int frameWidth;
	private int frameHeight;
	private int frameCount;
	public boolean bounced;
	public boolean slowsDown;
	/**
	 * Tile the sprite stood on before the latest move; only updated when collides is set.
	 */
	public byte previousX;
	public byte previousY;
	private boolean reached;
	public boolean canWalkBlocked;
	private int friction;
	private int maxSpeed;
	/**
	 * Last non-zero block type from move (1 X, 2 Y, 3 inside a unit's tile); ticks without a block
	 * leave it unchanged.
	 */
	public byte lastBlockType;
	private boolean solid;
	public boolean collides;
	public boolean raised;
	private boolean dirty;
	private int timer;
	public int offsetY;
	public byte overlayType;
	/**
	 * Hop height scaled by ten; move divides it by 10 into offsetY.
	 */
	public int knockbackLevel;
	/**
	 * When above 0, speeds lose 1 every periodic ticks instead of a friction percentage, and
	 * setVelocity stores a tenth of each value.
	 */
	public byte periodic = 0;
	public boolean knockedBack;
	/**
	 * Hop speed in tenths of a pixel per tick; positive values rise.
	 */
	public int knockbackSpeed;
	public boolean showsCoin = false;
	// Set on a wall hit while the sprite slides slowly along the ground (no upward arc).
	public boolean sliding;
	// True while the sprite climbs off the screen.
	public boolean rising;
	public static byte TYPE_ONE = 1;
	public static byte TYPE_TWO = 2;
	private static byte TYPE_THREE = 3;
	public static byte SPEED_STEP = 3;

	/**
	 * fps becomes the frame count (at least 1), width becomes maxSpeed, the percentage of speed
	 * kept on a bounce (1..100), and height becomes the friction percentage (0..100). fixed turns
	 * on tile collision. The frame size comes from the sheet's Animation, so with a null sheet it
	 * stays 0.
	 */
	public Sprite(SpriteSheet sheet, byte startFrame, byte frameSpeed, byte frameType, int x, int y, int fps, int width, int height, boolean move, boolean fixed, boolean solid) {
		super((byte) -1, (byte) -1, x, y);
		this.kind = -1;
		this.variant = -1;

		this.frameCount = fps;
		if (this.frameCount <= 0) {
			this.frameCount = 1;
		}

		this.maxSpeed = width;
		if (this.maxSpeed <= 0) {
			this.maxSpeed = 1;
		}

		if (this.maxSpeed > 100) {
			this.maxSpeed = 100;
		}

		this.friction = height;
		if (this.friction < 0) {
			this.friction = 0;
		}

		if (this.friction > 100) {
			this.friction = 100;
		}

		this.collides = fixed;
		this.solid = solid;
		if (sheet != null) {
			this.kind = -1;
			this.variant = -1;
			this.animator = new Animation(sheet);
			this.animator.currentFrame = startFrame;
			this.frameWidth = this.animator.frameWidth;
			this.frameHeight = this.animator.frameHeight;
		}
		// A timer of -1 means off; move counts any other value down to a floor of 0.
		this.timer = -1;
	}

	/**
	 * A non-zero v3 starts a hop with v3 as its upward speed. A periodic sprite keeps a tenth of
	 * each value by integer division, so v1 = 57 becomes 5.
	 */
	public final void setVelocity(int v1, int v2, int v3) {
		this.velocityX = v1;
		this.velocityY = v2;
		if (v3 != 0) {
			this.knockedBack = true;
			this.knockbackSpeed = v3;
		}

		if (this.periodic > 0) {
			this.velocityX /= 10;
			this.velocityY /= 10;
			this.knockbackSpeed /= 10;
		}
		this.dirty = true;
	}

	/**
	 * Starts a hop from horizontalForce pixels up, scaled by ten, with knockbackSpeed left as it
	 * was.
	 */
	public final void setKnockback(int horizontalForce) {
		this.knockedBack = true;
		this.knockbackLevel = horizontalForce * 10;
		this.dirty = true;
	}

	/**
	 * Also true during a hop, even if the base class reports no movement.
	 */
	public final boolean isMoving() {
		return super.isMoving() | this.knockedBack;
	}

	/**
	 * Tests the drawn rectangle: the position divided by 10 and lifted by offsetY, with the frame
	 * size (0 when there is no sheet).
	 */
	public final boolean isInViewport() {
		int renderX = this.pixelX / 10;
		int renderY = this.pixelY / 10 - this.offsetY;
		return WorldObject.overlapsViewport(renderX, renderY, this.frameWidth, this.frameHeight);
	}

	public final void move() {
		int blockType;
		if (this.timer != -1) {
			this.timer--;
			if (this.timer < 0) {
				this.timer = 0;
			}

		}
		// dirty is never cleared in this method, so once it is set every later call moves the
		// sprite.
		if (!this.dirty) {
			return;
		}
		// reached latches on the first call where consumeTileChange returns true; after that the
		// call is skipped.
		if (!this.reached && this.consumeTileChange()) {
			this.reached = true;
		}
		// Records the tile before moving, so the checks after super.move can tell which axis
		// entered a new tile.
		if (this.collides) {
			this.previousX = this.tileX;
			this.previousY = this.tileY;
		}

		// Each tick the speed drops by SPEED_STEP and is added to the height. On landing it is
		// reversed less one step and scaled by maxSpeed percent. Example: speed -20 with maxSpeed
		// 50 gives (20 - 3) * 50 / 100 = 8, so the sprite rises again at 8. The hop ends once that
		// product rounds to 0.
		if (this.knockedBack) {
			this.knockbackSpeed -= SPEED_STEP;
			this.knockbackLevel += this.knockbackSpeed;
			if (this.knockbackLevel <= 0) {
				this.knockbackSpeed = (-this.knockbackSpeed - SPEED_STEP) * this.maxSpeed / 100;
				this.knockbackLevel = 0;
				this.bounced = true;
				if (this.knockbackSpeed == 0) {
					this.knockedBack = false;
				}
			}

			this.offsetY = this.knockbackLevel / 10;
		}

		// raised means lifted at least 5 pixels.
		if (this.offsetY >= 5) {
			this.raised = true;
		} else {
			this.raised = false;
		}
		// Speed drops by one unit per axis only on ticks divisible by periodic, and stops at
		// magnitude 1. With periodic 4 and velocityX 3, it goes to 2 on one such tick and to 0 on
		// the next.
		if (this.periodic > 0) {
			if (GameWorld.tickCount % this.periodic == 0L) {
				if (this.velocityX != 0) {
					this.velocityX -= this.velocityX / Math.abs(this.velocityX);
					if (Math.abs(this.velocityX) <= 1) {
						this.velocityX = 0;
					}

				}
				if (this.velocityY != 0) {
					this.velocityY -= this.velocityY / Math.abs(this.velocityY);
					if (Math.abs(this.velocityY) <= 1) {
						this.velocityY = 0;
					}

				}
			}
		} else if (!this.slowsDown || this.slowsDown && this.knockbackLevel < 15) {
			if (this.velocityX != 0) {
				this.velocityX -= this.velocityX * this.friction / 100;
				if (Math.abs(this.velocityX) <= 10) {
					this.velocityX = 0;
				}

			}
			if (this.velocityY != 0) {
				this.velocityY -= this.velocityY * this.friction / 100;
				if (Math.abs(this.velocityY) <= 10) {
					this.velocityY = 0;
				}

			}
		}
		if (this.animator != null) {
			this.animator.update();
		}

		super.move();
		if (this.collides) {
			byte tx0 = this.tileX;
			byte ty0 = this.tileY;
			blockType = 0;
			// the first matching case decides the block type
			check: if (this.isTileInBounds(tx0, ty0)) {
				// Entering a new column onto a unit, or onto a walkMap cell of 0 when
				// canWalkBlocked is set, gives type 1. The same on a new row gives type 2.
				// Standing in a unit's tile without crossing gives type 3.
				if (this.previousX != tx0) {
					if (GameWorld.tiles[tx0][ty0].unit != null) {
						blockType = 1;
						break check;
					} else if (this.canWalkBlocked && GameWorld.walkMap != null && GameWorld.walkMap[tx0][ty0] == 0) {
						blockType = 1;
						break check;
					}
				}
				if (this.previousY != ty0) {
					if (GameWorld.tiles[tx0][ty0].unit != null) {
						blockType = 2;
						break check;
					} else if (this.canWalkBlocked && GameWorld.walkMap != null && GameWorld.walkMap[tx0][ty0] == 0) {
						blockType = 2;
						break check;
					}
				}
				if (GameWorld.tiles[tx0][ty0].unit != null) {
					blockType = 3;
				}
			}
			// Subtracts one velocity step from the position, then reflects the blocked axis scaled
			// by maxSpeed percent; type 3 only steps back. With velocityX 40 and maxSpeed 50, the
			// new velocityX is -20.
			if (blockType != 0) {
				this.pixelX -= this.velocityX;
				this.pixelY -= this.velocityY;
				if (blockType == 1) {
					this.velocityX = -this.velocityX * this.maxSpeed / 100;
				}
				if (blockType == 2) {
					this.velocityY = -this.velocityY * this.maxSpeed / 100;
				}
				this.lastBlockType = (byte) blockType;
			}
		}
	}

	public final void draw(Graphics g) {
		// Overlay icons are centred on the sprite in screen coordinates, camera subtracted, then
		// moved down 5 pixels for type one or 8 for the others. Types two and three force frame 2.
		if (this.overlayType != 0) {
			if (this.overlayType == TYPE_ONE) {
				if (GameWorld.iconOne != null) {
					GameWorld.iconOne.setPosition(
						this.pixelX / 10
						- GameWorld.iconOne.frameWidth / 2
						- GameWorld.cameraX,
						this.pixelY / 10
						- GameWorld.iconOne.frameHeight / 2
						+ 5
						- GameWorld.cameraY);
					GameWorld.iconOne.draw(g);
				}
			} else if (this.overlayType == TYPE_TWO) {
				if (GameWorld.iconTwo != null) {
					GameWorld.iconTwo.frameIndex = 2;
					GameWorld.iconTwo.setPosition(
						this.pixelX / 10
						- GameWorld.iconTwo.frameWidth / 2
						- GameWorld.cameraX,
						this.pixelY / 10
						- GameWorld.iconTwo.frameHeight / 2
						+ 8
						- GameWorld.cameraY);
					GameWorld.iconTwo.draw(g);
				}
			} else if (this.overlayType == TYPE_THREE) {
				if (GameWorld.iconThree != null) {
					GameWorld.iconThree.frameIndex = 2;
					GameWorld.iconThree.setPosition(
						this.pixelX / 10
						- GameWorld.iconThree.frameWidth / 2
						- GameWorld.cameraX,
						this.pixelY / 10
						- GameWorld.iconThree.frameHeight / 2
						+ 8
						- GameWorld.cameraY);
					GameWorld.iconThree.draw(g);
				}
			}
		}

		// Without an animator the base class draws the sprite, and no coin is shown.
		if (this.animator == null) {
			super.draw(g);
			return;
		}

		int ox = -GameWorld.cameraX;
		int oy = -GameWorld.cameraY;
		this.animator.draw(g, this.pixelX / 10 + ox, this.pixelY / 10 + oy - this.offsetY);
		// The coin cycles frames 0..4 by tick count and sits 15 pixels left of the sprite, about
		// half a frame height down.
		if (this.showsCoin && GameWorld.coinIcon != null) {
			GameWorld.coinIcon.frameIndex = (int) (GameWorld.tickCount % 5L);
			GameWorld.coinIcon.setPosition(
				this.pixelX / 10 + ox - 15,
				this.pixelY / 10 + oy - this.offsetY - 3
				+ this.animator.frameHeight / 2);
			GameWorld.coinIcon.draw(g);
		}
	}
}
