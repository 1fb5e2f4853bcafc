/*
 * Short-lived visual effects kept in GameWorld.effects. The constructor builds a single animation
 * or an array of particle animations depending on effectType. update advances them once per tick
 * and sets finished when the effect is done, and render draws them relative to the camera.
 * Positions are stored at ten times pixel scale and divided by 10 when drawn. An effect attached
 * to a world object follows it and ends when an attached actor becomes idle.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleEffect
{
	/**
	 * Frame list played by particles of types 9, 10 and 11, in each case the last time before they
	 * are removed.
	 */
	private static byte[] frameIds = { 17, 18, 19, 20 };

	private WorldObject anchor;

	private int offsetX;

	private int offsetY;

	public boolean finished;

	public boolean visible;

	public Animation sprite;

	public String label;

	public int worldX;

	public int worldY;

	/**
	 * Lift of the main sprite and label in tenths of a pixel; types 9 and 10 reuse it as a
	 * rotation angle.
	 */
	public int heightOffset;

	private Animation[] sprites;

	private int[] spriteOffsetsX;

	private int[] spriteOffsetsY;

	/**
	 * Per-particle vertical lift; a negative value hides the particle, which type 10 uses to
	 * stagger its start.
	 */
	private int[] phases;

	/**
	 * Per-particle state codes; type 11 stores five bytes per particle here instead.
	 */
	private byte[] states;

	private byte effectType;

	/**
	 * Its meaning depends on the type: it counts up for 0 and 8, down for 1, 3, 5 and 6, and
	 * serves as a start delay for 9.
	 */
	public int timer;

	public boolean loop;

	public final void render(Graphics graphics)
	{
		int screenX, screenY;
		// An anchored effect is drawn relative to its object's current position, raised by a
		// Sprite's offsetY and by an Actor's energy / 10.
		if (this.anchor != null)
		{
			int extra = 0;
			if ((this.anchor instanceof Sprite))
			{
				extra = ((Sprite)this.anchor).offsetY;
			}
			int left = this.anchor.pixelX / 10 - GameWorld.cameraX;
			int top = this.anchor.pixelY / 10 - extra - GameWorld.cameraY;
			screenX = left + this.offsetX;
			screenY = top + this.offsetY;
			if ((this.anchor instanceof Actor))
			{
				screenY -= ((Actor)this.anchor).energy / 10;
			}
		}
		else
		{
			screenX = this.worldX / 10 - GameWorld.cameraX;
			screenY = this.worldY / 10 - GameWorld.cameraY;
		}
		if (this.sprite != null)
		{
			this.sprite.draw(graphics, screenX, screenY - this.heightOffset / 10);
		}
		if (this.label != null)
		{
			GameState.fontCache.drawText(graphics, this.label, screenX, screenY - this.heightOffset / 10, -1, 2);
		}
		// Type 11 keeps particle offsets and lift at five times pixel scale, so they are divided
		// by 5; other types use them directly.
		if ((this.sprites != null) && (this.spriteOffsetsX != null) && (this.spriteOffsetsY != null))
		{
			for (byte idx = 0; idx < this.sprites.length; idx++)
			{
				if (this.sprites[idx] == null)
				{
					continue;
				}
				// A negative phase skips drawing without removing the particle.
				if ((this.phases != null) && (this.phases[idx] < 0))
				{
					continue;
				}
				if (this.effectType == 11)
				{
					this.sprites[idx].draw(graphics, screenX + this.spriteOffsetsX[idx] / 5, screenY + this.spriteOffsetsY[idx] / 5 - this.phases[idx] / 5);
				}
				else
				{
					this.sprites[idx].draw(graphics, screenX + this.spriteOffsetsX[idx], screenY + this.spriteOffsetsY[idx] - (this.phases != null ? this.phases[idx] : 0));
				}
			}
		}
	}

	/**
	 * tileX and tileY are multiplied by 10 into world units; types not listed, such as 7 and 8,
	 * build no animation here.
	 */
	public ParticleEffect(SpriteSheet sheet, int tileX, int tileY, byte effectType, boolean loop, int argument)
	{
		this.worldX = tileX * 10;
		this.worldY = tileY * 10;
		this.effectType = effectType;
		switch (this.effectType)
		{
			case 0:
				this.sprite = new Animation(sheet);
				 break;
			case 1:
				this.sprite = new Animation(sheet);
				// Type 1 shows a fixed frame; update never advances it.
				this.sprite.currentFrame = (byte)argument;
				 break;
			case 2:
				this.sprite = new Animation(sheet);
				this.sprite.playDefault(false, false, (byte)argument);
				 break;
			case 3:
				this.sprite = new Animation(sheet);
				this.sprite.playDefault(false, false, (byte)argument);
				 break;
			case 4:
				this.sprite = new Animation(sheet);
				this.sprite.playDefault(true, false, (byte)argument);
				 break;
			case 5:
				this.sprite = new Animation(sheet);
				this.sprite.playDefault(true, false, (byte)argument);
				 break;
			case 6:
				this.sprite = new Animation(sheet);
				this.sprite.moveTo((byte)4, (byte)2);
				 break;
			case 9:
				this.sprites = new Animation[6];
				this.spriteOffsetsX = new int[this.sprites.length];
				this.spriteOffsetsY = new int[this.sprites.length];
				this.states = new byte[this.sprites.length];
				for (byte idx =0; idx < this.sprites.length; idx++)
				{
					this.sprites[idx] = new Animation(sheet);
					this.states[idx] = -1;
				}
				// Type 9 waits 50 ticks before its particles start to leave.
				this.timer = 50;
				 break;
			case 10:
				this.sprites = new Animation[12];
				this.spriteOffsetsX = new int[this.sprites.length];
				this.spriteOffsetsY = new int[this.sprites.length];
				this.phases = new int[this.sprites.length];
				this.states = new byte[this.sprites.length];
				for (byte idx = 0; idx < this.sprites.length; idx++)
				{
					this.sprites[idx] = new Animation(sheet);
					// Staggered start: particle 3 begins at -12 and, at +2 per tick, appears after
					// 6 ticks.
					this.phases[idx] = (-(idx << 2));
					this.states[idx] = -1;
				}
				 break;
			case 11:
				this.sprites = new Animation[35];
				this.spriteOffsetsX = new int[this.sprites.length];
				this.spriteOffsetsY = new int[this.sprites.length];
				this.phases = new int[this.sprites.length];
				// five bytes per particle: x step, y step, height step, lifetime, fading flag
				this.states = new byte[this.sprites.length * 5];
				for (byte idx = 0; idx < this.sprites.length; idx++)
				{
					this.sprites[idx] = new Animation(sheet);
					// Step size is (35 - idx) / 2 along the angle term idx * 36 % 360, so particle
					// 0 moves 17 units in x and 0 in y per tick. Height step is idx / 3, lifetime
					// is 15 + idx / 3, and the starting lift is 35 / idx (0 for particle 0).
					int ox = (int)(Math.cos(0.017444444444444446D * (idx * 36 % 360)) * (
							35 - idx) / 2.0D);
					int oy = (int)(Math.sin(0.017444444444444446D * (idx * 36 % 360)) * (
							35 - idx) / 2.0D);
					int z = (int)(idx / 3);
					this.states[(idx * 5)] = (byte)ox;
					this.states[(idx * 5 + 1)] = (byte)oy;
					this.states[(idx * 5 + 2)] = (byte)z;
					this.states[(idx * 5 + 3)] = (byte)(15 + idx / 3);
					if (idx > 0)
					{
						this.phases[idx] = (35 / idx);
					}
					this.sprites[idx].startSequence(null, (byte)0, (byte)0, (byte)16, (byte)17, true, false, (byte)0);
					// Random start frames keep the particles out of step with each other.
					this.sprites[idx].currentFrame = ((byte)GameState.rng.nextInt(17));
					this.sprites[idx].frameIndex = ((byte)GameState.rng.nextInt(17));
				}
				 break;
			case 12:
				this.sprite = new Animation(sheet);
		}
		this.loop = loop;
		// Registering here puts the effect in the shared list that drives update and render.
		GameWorld.effects.addElement(this);
	}

	/**
	 * Offset is vertical only: the second argument is ignored and offsetX is reset to 0.
	 */
	public final void attach(WorldObject anchor, int unusedX, int offsetYValue)
	{
		this.anchor = anchor;
		this.offsetX = 0;
		this.offsetY = offsetYValue;
	}

	public final void update()
	{
		// Type 1 keeps its fixed frame, so its sprite is not advanced.
		if ((this.effectType != (1)) && (this.sprite != null))
		{
			this.sprite.update();
		}
		if (this.anchor != null)
		{
			// Snaps the stored position to whole pixels in tenth units, so 1237 becomes 1230.
			this.worldX = (this.anchor.pixelX / 10 * 10);
			this.worldY = (this.anchor.pixelY / 10 * 10);

			if (((this.anchor instanceof Actor)) && (((Actor)this.anchor).isRemoved()))
			{
				this.anchor = null;
				ParticleEffect self = this;
				this.finished = true;
			}
		}
		// Type 0 rises one pixel a tick. At tick 50 it calls moveTo with frame 7 or 15 if it is at
		// frame 0 or 8, and it finishes once past tick 50 with its animation stopped.
		if (this.effectType == (byte)0)
		{
			this.worldY += -10;

			this.timer += 1;
			if (this.timer == 50)
			{
				if (this.sprite.currentFrame == 0)
				{
					this.sprite.moveTo((byte)7, (byte)1);
				}
				if (this.sprite.currentFrame == 8)
				{
					this.sprite.moveTo((byte)15, (byte)1);
				}
			}
			if ((this.timer <= 50) || (this.sprite.playing)) return;
		}
		else if (this.effectType == (byte)2)
        {
			// Type 2 finishes once its sprite stops playing.
			if (this.sprite.playing) return;
		}
		else if ((this.effectType != (byte)3) && (this.effectType != (byte)5) && (this.effectType != (byte)1))
		{
			// Types 6, 8, 9, 10 and 11 are handled below. Type 12 finishes when its sprite is null
			// or stopped. Any other type here, such as 4 or 7, never finishes in update, only
			// through markFinished or an idle anchor.
			if (this.effectType == (byte)6)
			{
				// Counts timer down, restarting the loop whenever it stops; at 5 it plays from
				// frameCount - 4 to the last frame and finishes at 0 or below.
				this.timer += -1;
				if (this.timer == 5)
				{
					this.sprite.stop();
					this.sprite.currentFrame = (byte)(this.sprite.sheet.frameCount - 4);
					this.sprite.moveTo((byte)(this.sprite.sheet.frameCount - 1), (byte)2);
				}
				else if (!this.sprite.playing)
				{
					this.sprite.play(new byte[] { 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 }, true, false, (byte)2);
				}

				if (this.timer > 0) return;
			}
			else if (this.effectType == (byte)8)
			{
				// Type 8 rises one pixel a tick and finishes on tick 76.
				this.heightOffset += 10;
				this.timer += 1;
				if (this.timer <= 75) return;
			}
			else if (this.effectType == (byte)9)
			{
				if ((this.sprites == null) || (this.spriteOffsetsX == null) || (this.spriteOffsetsY == null) || (this.states == null))
				{
					ParticleEffect self = this;
					this.finished = true;
					return;
				}
				// Here heightOffset is a rotation angle stepping by 5 from 0 to 355.
				this.heightOffset += 5;
				if (this.heightOffset >= 360)
				{
					this.heightOffset = 0;
				}
				if (this.timer > 0)
				{
					this.timer += -1;
				}
				// After the start delay, every fifth frameTick releases one particle, the
				// highest-index one still in state 0. A released particle plays frameIds once and
				// is removed when that ends.
				if ((this.timer == 0) && (GameWorld.tickCount % 5L == 0L))
				{
					for (byte idx =(byte)(this.sprites.length - 1); idx >= 0; --idx)
					{
						if ((this.sprites[idx] == null) ||
								(this.states[idx] != 0)) continue;
						this.states[idx] = 1;
						this.sprites[idx].stop();
						this.sprites[idx].play(frameIds, false, false, (byte)0);
						break;
					}
				}
				// Stays true only if no particle is left to update, which finishes the effect.
				boolean bool = true;
				for (byte idx = 0; idx < this.sprites.length; idx++)
				{
					if (this.sprites[idx] == null)
					{
						continue;
					}
					if (this.states[idx] == -1)
					{
						this.sprites[idx].startSequence(null, (byte)GameState.rng.nextInt(17), (byte)0, (byte)16, (byte)17, true, false, (byte)0);
						this.states[idx] = 0;
					}
					else if (this.states[idx] == 1)
					{
						if (!this.sprites[idx].playing)
						{
							this.sprites[idx] = null;
							continue;
						}
					}
					// Particles sit 360 / 6 = 60 apart on an ellipse 20 wide and 10 high around
					// the centre, turning with heightOffset.
					double angle = 0.017444444444444446D * ((360 / this.sprites.length * idx + this.heightOffset) % 360);
					this.spriteOffsetsX[idx] = ((int)(Math.cos(angle) * 20.0D));
					this.spriteOffsetsY[idx] = ((int)(Math.sin(angle) * 10.0D));
					if (this.sprites != null)
					{
						bool = false;
						this.sprites[idx].update();
					}
				}
				if (!bool) return;
				ParticleEffect self = this;
				this.finished = true;
				return;
			}

			else if (this.effectType == (byte)10)
			{
				if ((this.sprites == null) || (this.spriteOffsetsX == null) || (this.spriteOffsetsY == null) || (this.phases == null) || (this.states == null))
				{
					ParticleEffect self = this;
					this.finished = true;
					return;
				}
				// Rotates the other way, wrapping from 0 back to 360.
				this.heightOffset -= 10;
				if (this.heightOffset <= 0)
				{
					this.heightOffset = 360;
				}
				boolean bool = true;
				for (byte idx = 0; idx < this.sprites.length; idx++)
				{
					if (this.sprites[idx] == null)
					{
						continue;
					}
					// Spacing is idx * 60, so particles 6 to 11 share the angles of 0 to 5 but
					// start later because of their phases.
					int degrees = (idx * 60 + this.heightOffset) % 360;
					double angle = degrees != 0 ? 0.017444444444444446D * degrees : 0.0D;
					this.spriteOffsetsX[idx] = ((int)(Math.cos(angle) * 20.0D));
					this.spriteOffsetsY[idx] = ((int)(Math.sin(angle) * 15.0D));
					this.phases[idx] += 2;

					// Each particle moves from state -1 (waiting for its phase to reach 0) to 0
					// (frameIds), then 1 (one pass of the sequence), then 2 (frameIds again), and
					// is then removed.
					if (this.states[idx] == -1)
					{
						if ((this.phases[idx] >= 0) && (!this.sprites[idx].playing))
						{
							this.sprites[idx].play(frameIds, false, true, (byte)0);
							this.states[idx] = 0;
						}
					}
					else if (this.states[idx] == 0)
					{
						if (!this.sprites[idx].playing)
						{
							this.sprites[idx].startSequence(null, (byte)0, (byte)0, (byte)16, (byte)17, true, false, (byte)0);
							this.sprites[idx].loopsLeft = 1;
							this.states[idx] = 1;
						}
					}
					else if (this.states[idx] == 1)
					{
						if (!this.sprites[idx].playing)
						{
							this.sprites[idx].play(frameIds, false, false, (byte)0);
							this.states[idx] = 2;
						}
					}
					else if (!this.sprites[idx].playing)
					{
						this.sprites[idx] = null;
						continue;
					}
					if (this.sprites != null)
					{
						bool = false;
						this.sprites[idx].update();
					}
				}
				if (!bool) return;
				ParticleEffect self = this;
				this.finished = true;
				return;
			}

			else if (this.effectType == (byte)11)
			{
				if ((this.sprites == null) || (this.spriteOffsetsX == null) || (this.spriteOffsetsY == null) || (this.phases == null) || (this.states == null))
				{
					ParticleEffect self = this;
					this.finished = true;
					return;
				}
				boolean bool = true;
				for (byte idx = 0; idx < this.sprites.length; idx++)
				{
					if (this.sprites[idx] == null)
					{
						continue;
					}
					// Each tick adds the stored steps to position and lift and counts the lifetime
					// down.
					this.spriteOffsetsX[idx] += this.states[(idx * 5)];
					this.spriteOffsetsY[idx] += this.states[(idx * 5 + 1)];
					this.phases[idx] += this.states[(idx * 5 + 2)];
					this.states[(idx * 5 + 3)] += -1;
					// At lifetime 5 a particle starts fading and it is removed at 0; particle 0,
					// with lifetime 15, fades on tick 10 and disappears on tick 15.
					if (this.states[(idx * 5 + 4)] == 0)
					{
						if (this.states[(idx * 5 + 3)] <= 5)
						{
							this.states[(idx * 5 + 4)] = 1;
							this.sprites[idx].stop();
							this.sprites[idx].play(frameIds, false, false, (byte)0);
						}
					}
					else if (this.states[(idx * 5 + 3)] <= 0)
					{
						this.sprites[idx] = null;
						continue;
					}
					if (this.sprites != null)
					{
						bool = false;
						this.sprites[idx].update();
					}
				}
				if (!bool) return;
				ParticleEffect self = this;
				this.finished = true;
				return;
			}

			else if ((this.effectType != (byte)12) || ((this.sprite != null) && (this.sprite.playing)))
				return;
		}
		else
		{
			// Types 1, 3 and 5 count timer down and finish at 0 or below; with timer left at 0
			// they finish on their first update.
			this.timer += -1;
			if (this.timer > 0) return; 
		}
		ParticleEffect self = this;
		this.finished = true;
	}

	/**
	 * Ends the effect from outside, whatever its type.
	 */
	public final void markFinished()
	{
		this.finished = true;
	}
}
