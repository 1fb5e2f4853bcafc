/*
 * Models one fixed map object on the level grid. The constructor derives sprite, behavior flags,
 * health and jitter from type and level, update advances animations, slide physics and cooldowns
 * once per tick, and draw paints the unit and its overlays shifted by the camera. Damage runs
 * through applyDamage into setHealth, which turns remaining health into a damage frame or, at
 * zero, spawns wreck effects and empties the unit's cell. push starts a slide and hands weaker
 * pushes to neighbours through the shared GameWorld.tiles grid.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A map object placed on a 30-pixel grid. A type of -1 marks an empty or dead slot, which update,
 * draw and isOnScreen skip.
 */
public final class Unit {

	// Level
	public boolean alive;
	/**
	 * Drives sprite and flag choice in the constructor and indexes MapLoader.offsetTable, so it
	 * must name a row there; -1 skips all setup.
	 */
	private byte type;
	/**
	 * Doubles as the sprite frame drawn by draw, and setHealth rewrites it as damage grows; update
	 * does nothing while it is -1.
	 */
	public byte level;
	
	// Graphics
	public SpriteSheet sprite;
	public int posX;
	public int posY;
	private int spriteOffsetX;
	public int spriteOffsetY;
	/**
	 * Random pixel offsets fixed at construction, added to the drawn position and to getCenterX
	 * and getCenterY.
	 */
	private byte jitterX;
	private byte jitterY;

	// States
	private int velocityX;
	/**
	 * Slide state in tenths of a pixel: push seeds velocity and the opposing pushX and pushY,
	 * update accumulates them, and displayX and displayY hold the resulting pixel offset.
	 */
	private int velocityY;
	private int accelX;
	private int accelY;
	private int pushX;
	private int pushY;
	private boolean movingX;
	private boolean movingY;
	private int displayX;
	private int displayY;
	private boolean sliding;
	public byte variant;
	public boolean naval;
	public boolean artillery;
	public boolean animated;
	public boolean wanderer;
	public boolean decorated;
	public boolean talkable;
	
	// Behavior
	private byte corpseType;
	private byte deathVariant;
	private int maxHealth;
	public int health;
	public byte weaponType;
	/**
	 * Values of weaponType: applyDamage ignores units left at 0, and setHealth chooses the
	 * destruction effect by BLAST or BURST.
	 */
	public static byte WEAPON_NONE = 0;
	private static byte WEAPON_BLAST = 1;
	public static byte WEAPON_BURST = 2;
	/**
	 * Counted down once per update call; resetCooldown sets it to 375 for rockets, and artillery
	 * lifts off once it reaches zero.
	 */
	public long cooldown;
	public boolean active;
	private Animation effect;
	/**
	 * Set only for types 0 and 1; only mobile units get health in the constructor, run slide
	 * physics and can be pushed.
	 */
	private boolean mobile;
	
	/**
	 * gridX and gridY are cell indices; variant selects the alternate cannon sprite for type 3 and
	 * is kept for drawTarget and the cursor effect.
	 */
	public Unit( byte type, byte level, byte gridX, byte gridY, byte variant ) {

		// Store type and level
		this.type = type;
		this.level = level;
		this.weaponType = 0;
		
		// Initialize unit
		if ( this.type == -1 ) {
			this.type = -1;
			this.level = -1;
		} else {

			// Configure attributes
			if ( this.type == 0 ) {
				this.sprite = GameWorld.wallSprite;
				this.mobile = true;
			}
			if ( this.type == 1 ) {
				this.sprite = GameWorld.towerSprite;
				this.mobile = true;
			}
			if ( this.type == 2 ) {
				this.sprite = GameWorld.boatSprite;
				this.naval = true;
			}
			if ( this.type == 3 ) {
				this.sprite = GameWorld.cannonSprite;
				if ( variant == 1 ) {
					this.sprite = GameWorld.cannonAltSprite;
				}
				this.artillery = true;
			}
			if ( this.type == 4 ) {
				this.sprite = GameWorld.barricadeSprite;
				this.wanderer = true;
			}
			if ( this.type == 5 ) {
				this.sprite = GameWorld.crateSprite;
				this.animated = true;
			}
			if ( this.type == 6 ) {
				this.decorated = true;
			}
			if ( this.type == 7 ) {
				this.sprite = GameWorld.shopSprite;
				this.talkable = true;
			}

			// Set position and offsets
			this.posX = gridX * 30;
			// Cells are 30 pixels square, so cell (3, 2) starts at pixel (90, 60); push, clearTile
			// and setHealth divide by 30 to recover the cell.
			this.posY = gridY * 30;
			this.spriteOffsetX = MapLoader.offsetTable[this.type][0];
			this.spriteOffsetY = MapLoader.offsetTable[this.type][1];
			
			// Variant
			this.variant = variant;
			
			// Jitter
			if ( this.mobile ) {
				this.jitterX += ( GameState.rng.nextInt( 1 + 1 ) - 1 );
				this.jitterY += ( GameState.rng.nextInt( 1 + 1 ) - 1 );
			
				// Health
				if ( this.type == 0 ) {
					this.maxHealth = 240;
					if ( this.level >= 5 && this.level <= 8 ) {
						this.corpseType = 5;
						this.deathVariant = ( byte ) GameState.rng.nextInt( 3 );
						this.weaponType = Unit.WEAPON_BLAST;
						// Starting health matches the starting damage frame: with maxHealth 240,
						// level 5 gets 60 * 4 = 240 and level 8 gets 60, which setHealth maps back
						// to frames 5 and 8. Levels outside 5 to 12 keep health 0 and weaponType
						// 0, so applyDamage ignores them.
						this.health = ( this.maxHealth / 4 ) * ( 9 - this.level );
					} else if ( this.level >= 9 && this.level <= 12 ) {
						this.corpseType = 9;
						this.deathVariant = ( byte ) GameState.rng.nextInt( 3 );
						this.weaponType = Unit.WEAPON_BLAST;
						this.health = ( this.maxHealth / 4 ) * ( 13 - this.level );
					}
	
				// Towers
				} else if ( this.type == 1 ) {
					this.corpseType = -1;
					this.deathVariant = ( byte ) GameState.rng.nextInt( 3 );
					this.weaponType = Unit.WEAPON_BURST;
					this.maxHealth = 30;
					this.health = this.maxHealth;
				}
			}
			
			// Jitter
			if ( this.wanderer ) {
				this.jitterX += ( GameState.rng.nextInt( 10 ) - 5 );
				this.jitterY += ( GameState.rng.nextInt( 10 ) - 5 );
			}

			// Animation
			if ( this.animated ) {
				// Rockets start usable with the effect on its last frame; after use, update plays
				// it again once it rests on frame 0 and the cooldown is over.
				this.active = true;
				this.effect = new Animation( GameWorld.rocketSprite );
				if ( this.active ) {
					this.effect.currentFrame = ( byte ) ( GameWorld.rocketSprite.frameCount - 1 );
				} else {
					this.effect.currentFrame = 0;
				}
			}
			if ( this.decorated ) {
				this.active = true;
			}
			
			// Talkable units start active
			if ( this.talkable ) {
				this.active = true;
			}
		}
	}

	public final void update() {
		if ( this.level != -1 ) {
	
			// Update animation if rocket
			if ( this.animated ) {
				this.effect.update();
			
				// Count down cooldown
				if ( this.cooldown > 0 ) {
					this.cooldown--;
				}
	
				// Reactivate once the cooldown is over, on the host of a network game
				if ( ! this.active && this.cooldown <= 0 && GameWorld.isHost && ! GameWorld.isCampaign() && ! this.effect.playing ) {
	
					// Begin activation sequence if ready
					if ( this.effect.currentFrame == 0 ) {
						// Reactivation takes two idle passes: an effect resting on frame 0 is
						// played first, and once it has stopped on another frame the rocket
						// becomes active; only the host of a non-campaign game does this.
						this.effect.playDefault( false, false, ( byte ) 2 );
						
					// Signal that sequence is over
					} else {
						this.active = true;
					}
				}
				
			// Update animation if window
			} else if ( this.decorated ) {
                
				// Occasionally look for the nearest actor in range
                if ( GameWorld.tickCount % 17 == 0 ) {
                    // Runs on every 17th tick only; the effect point sits 58 and 48 pixels from
                    // the cell corner and matters only near the viewport.
                    int effectX = this.posX + 58;
                    int effectY = this.posY + 48;
                    if ( WorldObject.overlapsViewport( effectX, effectY, 30, 20 ) ) {
                        WorldObject obj = Actor.findNearest( effectX, effectY, null, -1, 90 );   
                        if ( obj != null ) {
                            Actor a = ( Actor ) obj;
                            // Actor coordinates are divided by 10 to compare with unit pixels;
                            // only actors below the effect point are tracked.
                            if ( obj.pixelY / 10 > effectY ) {
                                Actor b = ( Actor ) obj;
                                int startX = effectX;
                                int targetX = b.pixelX / 10;
                                // Each 30 pixels of horizontal distance moves the frame one step
                                // from the middle frame 2, clamped to 0..4: an actor 65 pixels
                                // right gives 2 - 2 = frame 0, one 40 pixels left gives 2 - (-1) =
                                // frame 3, since integer division truncates toward zero.
                                int quadX = ( targetX - startX ) / 30;
                                int frameIndex = 2 - quadX;
                                
                                // Clamp
                                if ( frameIndex < 0 ) {
                                    frameIndex = 0;
                                }
                                if ( frameIndex > 4 ) {
                                    frameIndex = 4;
                                }

                                this.effect.stop();
                                this.effect.currentFrame = ( byte ) frameIndex;
                            }
                        }
                    }
                }
                
                // Advance animation
				this.effect.update();
			}
			
			// Update physics
			if ( this.mobile ) {
				if ( this.sliding ) {
					if ( this.movingX ) {
						// The opposing push feeds acceleration until velocity crosses zero, then
						// both snap to 0. With velocity 30 and pushX -30, accel goes -2, -4, -6,
						// -8, -10, -12 and velocity 28, 24, 18, 10, 0, -12, where the axis stops.
						this.accelX += this.pushX / 15;
					}
					if ( this.movingY ) {
						this.accelY += this.pushY / 15;
					}
					if ( this.movingX ) {
						this.velocityX += this.accelX;
						if ( ( this.accelX > 0 && this.velocityX > 0 ) || ( this.accelX < 0 && this.velocityX < 0 ) ) {
							this.accelX = 0;
							this.velocityX = 0;
							this.movingX = false;
						}
					}
					if ( this.movingY ) {
						this.velocityY += this.accelY;
						if ( ( this.accelY > 0 && this.velocityY > 0 ) || ( this.accelY < 0 && this.velocityY < 0 ) ) {
							this.accelY = 0;
							this.velocityY = 0;
							this.movingY = false;
						}
					}
					if ( ! this.movingX && ! this.movingY ) {
						this.sliding = false;
					}
					
					// Calculate displacement
					this.displayX = ( this.velocityX / 10 );
					this.displayY = ( this.velocityY / 10 );
				}
			}
			
			// Count down cooldown and update action frames if artillery
			if ( this.artillery && this.active ) {
				// While the cooldown runs, the unit only counts down and creates its spark effect
				// once; the sparks are neither updated nor drawn until the count reaches zero.
				if ( this.cooldown > 0 ) {
					this.cooldown--;
				
					// Initialize
					if ( this.effect == null ) {
						// Each artillery unit creates its own spark animation; the shared image is
						// loaded once.
						if ( GameWorld.sparkImage == null ) {
							GameWorld.sparkImage = GameState.loadSprite( "weapons/np/rocket_sparks.png", 30, 30 );
						}
						this.effect = new Animation( GameWorld.sparkImage );
						this.effect.playDefault( true, false, ( byte ) 1 );
					}
	
				// Execute launch sequence; with no cooldown run there are no sparks, as in draw
				} else {
					if ( this.effect != null ) {
						this.effect.update();
					}
	
					// Lift the sprite with growing speed
					this.accelY++;
					// accelY rises by one per tick and the sprite moves up by accelY / 25 pixels:
					// nothing for the first 24 ticks, then 1 pixel per tick, 2 from tick 50.
					this.spriteOffsetY -= ( this.accelY / 25 );
				}
			}
		}
	}

	/**
	 * Layers are painted in order: window overlay, artillery sparks, cannon cursor effect, unit
	 * sprite, then the rocket effect on top.
	 */
	public final void draw( Graphics g ) {
		if ( this.type != -1 ) {
			int camX = - GameWorld.cameraX;
			int camY = - GameWorld.cameraY;

			// Overlay animated textures if windows
			if ( this.decorated ) {
                this.effect.draw( g, this.posX + camX + 58, this.posY + camY + 48 );
			}
			
			// Draw spark effects if artillery
			if ( this.artillery && this.active ) {
				// Sparks sit at three fixed points relative to the sprite offset, so they follow
				// the sprite as it lifts.
				if ( this.effect != null && this.cooldown <= 0 ) {
					this.effect.draw( g, this.posX + this.spriteOffsetX + camX + 48, this.posY + this.spriteOffsetY + camY + 135 + 15 );
					this.effect.draw( g, this.posX + this.spriteOffsetX + camX + 101, this.posY + this.spriteOffsetY + camY + 133 + 15 );
					this.effect.draw( g, this.posX + this.spriteOffsetX + camX + 125, this.posY + this.spriteOffsetY + camY + 96 + 15 );
				}
			}

            // Draw alt effect if cannon
            if ( this.artillery && this.variant == 1 && GameWorld.cursorEffect != null ) {
				GameWorld.cursorEffect.setPosition( this.posX + this.jitterX + camX - 25, this.posY + this.jitterY + camY );
				GameWorld.cursorEffect.draw( g );
            }

			// Draw actual sprite
			this.sprite.frameIndex = this.level;
			// The sprite object is shared by every unit given it, so frame and position are set
			// right before each draw; displayX and displayY add the slide offset.
			this.sprite.setPosition( this.posX + this.jitterX + camX + this.spriteOffsetX + this.displayX, this.posY + this.jitterY + camY + this.spriteOffsetY + this.displayY );
			this.sprite.draw( g );

			// Draw additional animation if animated
			if ( this.animated ) {
				this.effect.draw( g, this.posX + camX + 5, this.posY + camY + 15 );
			}
		}
	}

	/**
	 * Each unit is marked sliding first, so a unit already sliding or not mobile ends the chain
	 * and is never pushed twice. Pushes along X recurse into the neighbour with half the amount;
	 * pushes along Y continue in this loop.
	 */
	public final void push( int dirX, int dirY ) {
		Unit unit = this;
		while ( unit.mobile && ! unit.sliding ) {
			unit.sliding = true;
			int divisor = 1;
			
			// Determine divisor
			if ( Math.abs( dirX ) > 10 && Math.abs( dirY ) > 10 ) {
				// Pushes above 10 on both axes are cut to a third, so push(30, 30) gives 10 per
				// axis.
				divisor = 3;
			}
			
			// Reset velocity and acceleration
			unit.accelX = 0;
			unit.accelY = 0;
			unit.pushX = ( - dirX / divisor );
			unit.pushY = ( - dirY / divisor );
			unit.velocityX = ( dirX / divisor );
			unit.velocityY = ( dirY / divisor );
			
			// Check for X movement
			if ( Math.abs( dirX ) > 10 ) {
				unit.movingX = true;
			}
			
			// Check for Y movement
			if ( Math.abs( dirY ) > 10 ) {
				unit.movingY = true;
			}
			
			// Push X neighbor
			int tileX = unit.posX / 30;
			// Example: push(40, 0) hands 20 to the next cell in X, which hands on 10, 5, 2 and 1
			// until the halved amount is 0; only amounts above 10 set movingX, so just the first
			// two units move.
			int tileY = unit.posY / 30;
			if ( dirX != 0 ) {
				int newX = tileX + ( Math.abs( dirX ) / dirX );
				if ( newX >= 0 && newX < GameWorld.mapWidth ) {
					if ( GameWorld.tiles != null && GameWorld.tiles[ newX ][ tileY ].unit != null ) {
						GameWorld.tiles[ newX ][ tileY ].unit.push( dirX / 2, 0 );
					}
				}
			}

			// Push Y neighbor
			tileX = unit.posX / 30;
			tileY = unit.posY / 30;
			if ( dirY != 0 ) {
				int newY =  tileY + ( Math.abs( dirY ) / dirY );
				if ( newY < 0 || newY >= GameWorld.mapHeight ) {
					break;
				}
				if ( GameWorld.tiles == null || GameWorld.tiles[ tileX ][ newY ].unit == null ) {
					break;
				}
				// The loop goes on with the neighbour at half of dirY; zeroing dirX stops the rest
				// of the chain from pushing sideways.
				unit = GameWorld.tiles[ tileX ][ newY ].unit;
				dirY /= 2;
				dirX = 0;
			}
		}
	}

	public final int getCenterX() {
		return ( this.posX + 15 + this.jitterX );
	}

	public final int getCenterY() {
		return ( this.posY + 15 + this.jitterY );
	}

	public final boolean isOnScreen() {

	    // Skip if dead
	    if ( this.type == -1 ) {
	        return false;
	    }

	    // Check for overlap
	    return WorldObject.overlapsViewport
	            (   this.posX + this.spriteOffsetX + this.displayX + ( this.sprite.frameWidth / 2 ),
	                this.posY + this.spriteOffsetY + this.displayY + ( this.sprite.frameHeight / 2 ),
	                this.sprite.frameWidth,
	                this.sprite.frameHeight
	            );
	}

	/**
	 * Draws a marker at the unit's sprite position: variant 0 gets the idle marker, variant 1 the
	 * damaged marker, other variants none.
	 */
	public static void drawTarget( Graphics g, Unit subject ) {
		int camX = - GameWorld.cameraX;
		int camY = - GameWorld.cameraY;
		
		// Draw idle marker
		if ( subject.variant == 0 ) {
			GameWorld.idleSprite.frameIndex = 0;
			GameWorld.idleSprite.setPosition( subject.posX + subject.spriteOffsetX + camX, subject.posY + subject.spriteOffsetY + camY );
			GameWorld.idleSprite.draw( g );
			
		// Draw damaged marker
		} else if ( subject.variant == 1 ) {
			GameWorld.damagedSprite.frameIndex = 0;
			GameWorld.damagedSprite.setPosition( subject.posX + subject.spriteOffsetX + camX, subject.posY + subject.spriteOffsetY + camY );
			GameWorld.damagedSprite.draw( g );
		}
	}

	public final void applyDamage( int damage ) {

		// Only destructible units take damage
		if ( this.weaponType != 0 ) {
			this.setHealth( this.health - damage );
		}
	}

	public final void setHealth( int health ) {
		this.health = health;
		if ( this.health > 0 ) {
			int healthy;
			// A maxHealth of 0 counts as full health, avoiding a division by zero.
			if ( this.maxHealth == 0 ) {
				healthy = 99;
			} else {
				healthy = ( 100 * this.health / this.maxHealth ) - 1;
			}

			if ( this.corpseType != -1 ) {
				// Frames step by quarters of health: healthy = 100 * health / maxHealth - 1, frame
				// = corpseType + 3 - healthy / 25. With 120 of 240 and corpseType 9, healthy is 49
				// and the frame is 11.
				this.level = ( byte ) ( this.corpseType + ( 3 - ( healthy / 25 ) ) );
				
				// Spawn particles if possible
				if ( GameWorld.particleSprite != null ) {
					for ( int i = 0; i <= 2; i++ ) {
						// Each offset is 2a - 2b with a and b from 0 to 9, an even value from -18
						// to 18 pixels around the centre.
						new Particle( ( byte ) 1, GameWorld.particleSprite, 5, this.getCenterX() + ( ( ( GameState.rng.nextInt( 10 ) << 1 ) - ( GameState.rng.nextInt( 10 ) << 1 ) ) ), this.getCenterY() + ( ( ( GameState.rng.nextInt( 10 ) << 1 ) - ( GameState.rng.nextInt( 10 ) << 1 ) ) ), 0, 1 );
					}
				}
			}
			
		} else {
			if ( this.weaponType == Unit.WEAPON_BLAST ) {
				if ( GameWorld.explosionSprite != null ) {
					new MapObject( GameWorld.explosionSprite, this.deathVariant, this.getCenterX(), this.getCenterY(), GameState.bestCombo );
				}
			} else if ( this.weaponType == Unit.WEAPON_BURST ) {
				if ( GameWorld.wreckSprite != null ) {
					new MapObject( GameWorld.wreckSprite, this.deathVariant, this.getCenterX(), this.getCenterY(), GameState.bestCombo );
				}

				// Spawn some particles if possible
				if ( GameWorld.particleSprite != null ) {
					for ( int i = 0; i <= 3; i++ ) {
						new Particle( ( byte ) 1, GameWorld.particleSprite, 5, this.getCenterX() + ( ( ( GameState.rng.nextInt( 10 ) << 1 ) - ( GameState.rng.nextInt( 10 ) << 1 ) ) ), this.getCenterY() + ( ( ( GameState.rng.nextInt( 10 ) << 1 ) - ( GameState.rng.nextInt( 10 ) << 1 ) ) ), 0, 1 );
					}
				}
			}
			// The cell is emptied before health is clamped to 0, so the host report below sends 0
			// rather than a negative value.
			this.clearTile();
            this.health = 0;
		}

		// The host records health for the network game
		if ( GameWorld.isHost ) {
			// The grid cell and health are recorded so the clients can track this tile's
			// state.
			GameState.world.sendUnitHealth( ( byte ) ( this.posX / 30 ), ( byte ) ( this.posY / 30 ), this.health );
		}
	}

	/**
	 * Empties whatever unit occupies this unit's cell and refreshes the tiles only when something
	 * was removed; it does nothing while the grid is null.
	 */
	public final void clearTile() {
		if ( GameWorld.tiles != null ) {
			if ( GameWorld.tiles[ this.posX / 30 ][ this.posY / 30 ].unit != null ) {
				GameWorld.tiles[ this.posX / 30 ][ this.posY / 30 ].unit = null;
				GameWorld.refreshTiles();
			}
		}
	}

	/**
	 * Only rocket paths return true: force resets the cooldown without a refill, buyClip reports
	 * that a refill is possible without using the rocket, and otherwise an owner-0 actor below
	 * full hp is refilled where allowed and the rocket goes on cooldown.
	 */
	public final boolean interact( Actor actor, boolean buyClip, boolean force ) {
        if ( this.active || force ) {

            // Rocket
            if ( this.animated ) {
                if ( force ) {
                    this.resetCooldown();
                    return true;
                }
                if ( actor.owner == 0 ) {

                    // Attempt resupply
                    if ( actor.hp < actor.maxHp ) {
                        if ( buyClip ) {
                            return true;
                        }

                        // Refill only on the host or in the campaign
                        if ( GameWorld.isHost || GameWorld.isCampaign() ) {
                            actor.setPendingHp( actor.maxHp, -1, -1, true, false );
                        }
                        this.resetCooldown();
                        return true;
                    }
                }
            }

            // Window
            if ( this.decorated ) {
                    ParticleEffect bubble = new ParticleEffect( null, this.posX + 45, this.posY + 30, ( byte ) 8, true, 0 );
                    bubble.label = "Use the Force, Pipyaka! :)";
            }
            
            // Shield
            if ( this.talkable ) {
                if ( GameWorld.player != null ) {
                    GameState.menu.closeSelectionAndReset( GameWorld.player, false, ! GameWorld.isCampaign(), true, -1 );
                }
            }
        }
		return false;
	}

	private void resetCooldown() {

		/* Start cooldown and deactivate unit */
		if ( this.animated ) {
			this.cooldown = 375L;
			this.effect.playDefault( false, true, ( byte ) 1 );
			this.active = false;
		}
	}

	/**
	 * Cells outside the grid count as blocked, as do cells holding a unit, so callers need no
	 * separate edge test.
	 */
	public static boolean isBlocked( int x, int y ) {

		/* Check for impassable or occupied cell */
		if ( WorldObject.isTileInBounds( ( byte ) x, ( byte ) y ) ) {
			if ( GameWorld.tiles[ x ][ y ].unit != null ) {
				return true;
			}

		/* Verify out of bounds */
		} else {
			return true;
		}
		return false;
	}
}
