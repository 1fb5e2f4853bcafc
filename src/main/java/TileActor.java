/*
 * Places one object on a 30-unit tile grid: a pickup or hazard that changes a unit stepping on it,
 * a pusher (kind 1), or a marker (kinds 6 and -1) that trails after a carrier unit. The
 * constructor picks a sheet and start frame per kind and, when GameWorld.tileObjects exists,
 * registers every kind but 6 there and in the shared tileKinds grid. Each tick move offers a unit
 * on the tile to actOn, bobs pickups or eases a marker toward its carrier and rebuilds its trail,
 * and draw renders the result. release undoes the effect: it drops a carried marker's carrier, or
 * restores the matching object's variant and flags the object removed.
 */
import javax.microedition.lcdui.Graphics;

// Decorative / functional tile objects
public final class TileActor extends WorldObject {
    public boolean removed;
    public boolean animated;
    public Animation sprite2;
    public byte kind2;
    /**
     * Direction of the bob cycle: false while bobOffset climbs, true while it falls.
     */
    private boolean bobDown;
    /**
     * Vertical lift subtracted from the drawn y; most pickups start at a random 0..9 so
     * neighbouring pickups bob out of step.
     */
    private byte bobOffset;
    /**
     * Horizontal draw shift for plain objects; for kinds 6 and -1 move reuses it as the easing
     * divisor, and their draw path never reads it.
     */
    private byte drawOffset;
    public boolean skipDraw;
    private boolean fixed;
    /**
     * Set only in the constructor; move offers a unit to actOn each tick only when a unit was
     * found on the tile at creation.
     */
    private boolean hasUnitNearby;
    
    /**
     * Kind per map tile, indexed [col][row]; allocated once from the map size by the first
     * registered object and reset to 0 by release.
     */
    public static byte[][] tileKinds;
    private boolean bobTick = true; // toggle flag for animation speed control

    /**
     * Drawn position of a following marker in whole pixels, which eases toward its anchor instead
     * of jumping to it.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Current hover height of a marker above its anchor, raised or lowered by a fifth of the gap
     * each tick.
     */
    private int heightOffset;
    
    public byte ownerId; // team id
    public Actor targetUnit; // for following units (home marker)
    
    private int[] trail; // trail effect for home marker
    public boolean isHome; // set for the home marker (kind -1)

    // only used by kind 16
    public int statIndex = 0; // which stat to boost
    public int bonus = 0; // how much to add

    public TileActor(byte kind2, byte col, byte row, boolean isFixed) {
        // Centre of the tile: column 2 gives 2 * 30 + 15 = 75.
        super((byte) -1, (byte) -1, (col * 30) + 15, (row * 30) + 15);
        this.kind2 = kind2;
        boolean skipTileUpdate = false;
        this.fixed = isFixed;

        switch (this.kind2) {
            case -1: // home marker
                this.sprite2 = new Animation(GameWorld.sheetKindMinus1);
                this.sprite2.currentFrame = 0;
                // Five (x, y) pairs in tenths of a pixel, rebuilt every tick by move.
                this.trail = new int[10];
                this.isHome = true;
                break;
            case 1:
                this.sprite2 = new Animation(GameWorld.sheetKind1);
                this.bobOffset = -7;
                this.drawOffset = -2;
                break;
            case 2:
                this.sprite2 = new Animation(GameWorld.sheetKind2);
                int eatVariant = GameState.rng.nextInt(4);
                // The roll 0..3 picks one of the first two or last two frames: with 6 frames, 0
                // and 1 are kept, 2 gives frame 5 and 3 gives 5 - 1 = 4.
                this.sprite2.currentFrame = eatVariant < 2 ? (byte) eatVariant : (byte) ((this.sprite2.sheet.frameCount - 1) - (eatVariant - 2));
                this.bobOffset = (byte) GameState.rng.nextInt(10);
                this.animated = true;
                break;
            case 3:
                this.sprite2 = new Animation(GameWorld.sheetKind3);
                int boostVariant = GameState.rng.nextInt(4);
                this.sprite2.currentFrame = boostVariant < 2 ? (byte) boostVariant : (byte) ((this.sprite2.sheet.frameCount - 1) - (boostVariant - 2));
                this.bobOffset = (byte) GameState.rng.nextInt(10);
                this.animated = true;
                break;
            case 4:
                this.sprite2 = new Animation(GameWorld.sheetKind4);
                this.sprite2.currentFrame = (byte) GameState.rng.nextInt(this.sprite2.sheet.frameCount);
                this.bobOffset = (byte) GameState.rng.nextInt(10);
                this.animated = true;
                break;
            case 5:
                this.sprite2 = new Animation(GameWorld.sheetKind5);
                this.sprite2.currentFrame = (byte) GameState.rng.nextInt(this.sprite2.sheet.frameCount);
                this.bobOffset = (byte) GameState.rng.nextInt(10);
                this.animated = true;
                break;
            case 6: // home
                this.sprite2 = new Animation(GameWorld.sheetKind6);
                // Kind 6 skips registration, so its tile's tileKinds entry is left unchanged.
                skipTileUpdate = true;
                this.trail = new int[10];
                break;
            case 7:
                this.sprite2 = new Animation(GameWorld.sheetKind7);
                this.sprite2.currentFrame = (byte) GameState.rng.nextInt(this.sprite2.sheet.frameCount);
                this.bobOffset = (byte) GameState.rng.nextInt(10);
                this.animated = true;
                break;
            case 8:
                this.sprite2 = new Animation(GameWorld.sheetKind8);
                // Kinds 8 and 9 use only frames 0 to 2, while kind 11 uses frames 2 to 4.
                this.sprite2.currentFrame = (byte) GameState.rng.nextInt(3);
                this.bobOffset = (byte) GameState.rng.nextInt(10);
                this.animated = true;
                break;
            case 9:
                this.sprite2 = new Animation(GameWorld.sheetKind9);
                this.sprite2.currentFrame = (byte) GameState.rng.nextInt(3);
                this.bobOffset = (byte) GameState.rng.nextInt(10);
                this.animated = true;
                break;
            case 10:
                this.sprite2 = new Animation(GameWorld.sheetKind10);
                this.sprite2.currentFrame = (byte) GameState.rng.nextInt(this.sprite2.sheet.frameCount);
                this.bobOffset = (byte) GameState.rng.nextInt(10);
                this.animated = true;
                break;
            case 11:
                this.sprite2 = new Animation(GameWorld.sheetKind11);
                this.sprite2.currentFrame = (byte) (2 + GameState.rng.nextInt(3));
                this.bobOffset = (byte) GameState.rng.nextInt(10);
                this.animated = true;
                break;
            case 12:
                this.sprite2 = new Animation(GameWorld.sheetKind12);
                int candleIdx = GameState.rng.nextInt(4);
                this.sprite2.currentFrame = candleIdx < 2 ? (byte) candleIdx : (byte) ((this.sprite2.sheet.frameCount - 1) - (candleIdx - 2));
                this.bobOffset = (byte) GameState.rng.nextInt(10);
                this.animated = true;
                break;
            case 13:
                this.sprite2 = new Animation(GameWorld.sheetKind13);
                this.sprite2.currentFrame = (byte) 0;
                this.bobOffset = (byte) GameState.rng.nextInt(10);
                this.animated = true;
                break;
            case 14:
                this.sprite2 = new Animation(GameWorld.sheetKind14);
                this.sprite2.currentFrame = (byte) 1;
                this.bobOffset = (byte) GameState.rng.nextInt(10);
                this.animated = true;
                break;
            case 15:
                this.sprite2 = new Animation(GameWorld.sheetKind15);
                this.bobOffset = (byte) GameState.rng.nextInt(10);
                this.animated = true;
                break;
            case 16:
                // Kind 16 shares the marker sheet with a random frame and no bob; its statIndex
                // and bonus start at 0 here.
                this.sprite2 = new Animation(GameWorld.sheetKindMinus1);
                this.sprite2.currentFrame = (byte) GameState.rng.nextInt(this.sprite2.sheet.frameCount);
                this.bobOffset = 0;
                break;
            case 17:
                this.sprite2 = new Animation(GameWorld.sheetKind17);
                int bootVariant = GameState.rng.nextInt(4);
                this.sprite2.currentFrame = bootVariant < 2 ? (byte) bootVariant : (byte) ((this.sprite2.sheet.frameCount - 1) - (bootVariant - 2));
                this.bobOffset = (byte) GameState.rng.nextInt(10);
                this.animated = true;
                this.sprite2.playDefault(true, false, (byte) 1);
                break;
        }

        if (GameWorld.tileObjects != null && !skipTileUpdate) {
            if (tileKinds == null) {
                // Sized from the map dimensions on first use only.
                tileKinds = new byte[GameWorld.mapWidth][GameWorld.mapHeight];
            }
            tileKinds[col][row] = this.kind2;
            GameWorld.tileObjects.addElement(this);
        }

        // adjust the variant of the matching object on this tile
        if (this.kind2 == 4) {
            // While a pickup of kind 4, 7 or 10 lies here, the matching object of kind 3, 4 or 5
            // drops from variant 2 or 3 to 0 or 1; release raises it back.
            markTile(tileX, tileY, 3, 1);
        } else if (this.kind2 == 7) {
            markTile(tileX, tileY, 4, 1);
        } else if (this.kind2 == 10) {
            markTile(tileX, tileY, 5, 1);
        }

        Actor[] nearby;
        if ((nearby = Actor.findUnitsAt(this.tileX, this.tileY, 1, null)) != null && nearby.length > 0) {
            this.hasUnitNearby = true;
        }
    }

    // check if there's an object at this tile matching the kind
    private boolean hasBuildingAtTile() {
        // Uses the same kind pairs as markTile: 4 with 3, 7 with 4 and 10 with 5.
        if (this.kind2 == 4) {
            if (GameWorld.objectAt(this.tileX, this.tileY, 3) != null) {
                return true;
            }
        } else if (this.kind2 == 7) {
            if (GameWorld.objectAt(this.tileX, this.tileY, 4) != null) {
                return true;
            }
        } else if (this.kind2 == 10) {
            if (GameWorld.objectAt(this.tileX, this.tileY, 5) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * lower 0 adds 2 only to a variant below 2, and a positive lower subtracts 2 only from a
     * variant above 1, so repeated calls do nothing: variant 3 lowered becomes 1, lowered again
     * stays 1, raised returns to 3.
     */
    private static void markTile(int x, int y, int tileKind, int lower) {
        WorldObject other;
        if ((other = GameWorld.objectAt(x, y, tileKind)) != null) {
            if (lower == 0 && other.variant < 2) {
                other.variant += 2;
            } else if (lower > 0 && other.variant > 1) {
                other.variant -= 2;
            }
        }
    }

    // unit collides with this object
    public final boolean actOn(Actor unit) {
        // A null unit, a released object and the kind -1 marker all return true with no effect.
        if (unit == null || this.removed || this.kind2 == -1) return true;

        // only the campaign player or a non-bot network unit can pick up
        if (GameWorld.isCampaign()) {
            // Kind 1 acts on any unit; every other kind needs the campaign player or, outside
            // campaign, a unit whose controller is null.
            if (unit != GameWorld.player && kind2 != 1) return false;
        } else {
            if (unit.controller != null && this.kind2 != 1) return false;
        }

        switch (this.kind2) {
            case 1:
                // Kind 1 pushes the unit one step onward in the direction it came from, and turns
                // it if its heading differs. A network client that is not the host only sets
                // the local unit's target.
                byte dir = BotBrain.directionBetween(unit.tileX, unit.tileY, this.tileX, this.tileY);
                if (GameWorld.isHost || GameWorld.isCampaign()) {
                    byte prevDir = unit.getMoveDirection();
                    boolean turned = false;
                    if (prevDir != dir) turned = true;
                    unit.setTarget(BotBrain.adjustByteX(dir, this.tileX), BotBrain.adjustByteY(dir, this.tileY));
                    unit.push(unit.tileX, unit.tileY, dir, (byte) 1, true, true, turned, (byte) 1, (byte) -1, (byte) 0, (byte) 0);
                    // release leaves kind 1 in place, since it only removes the other kinds.
                    this.release();
                } else if (GameWorld.player == unit) {
                    unit.setTarget(BotBrain.adjustByteX(dir, this.tileX), BotBrain.adjustByteY(dir, this.tileY));
                }
                return true;

            case 2:
                // Hazards 2, 3 and 12 return false for a removed, stunned or burning unit, so a
                // second hazard is not applied over one already running.
                if (!unit.isRemoved() && !unit.stunned && !unit.burning) {
                    // Outside host or campaign mode the pickup still returns true, but nothing is
                    // applied or released. The host's update does that.
                    if (GameWorld.isHost || GameWorld.isCampaign()) {
                        unit.setStun((byte) 30, true);
                        GameWorld.actionCount++;
                        this.release();
                    }
                    return true;
                } else return false;

            case 3:
                if (!unit.isRemoved() && !unit.stunned && !unit.burning) {
                    if (GameWorld.isHost || GameWorld.isCampaign()) {
                        unit.setPoison((byte) unit.getPoisonDuration(), true);
                        GameWorld.actionCount++;
                        this.release();
                    }
                    return true;
                } else return false;

            case 4:
                if (GameWorld.isHost || GameWorld.isCampaign()) {
                    // +1, or +3 with a matching object on this tile
                    int inc = 1 + (hasBuildingAtTile() ? 2 : 0);
                    unit.setItemCount((byte) 0, unit.itemCounts[0] + inc, true);
                    GameWorld.actionCount++;
                    this.release();
                }
                return true;

            case 5:
                if (GameWorld.isHost || GameWorld.isCampaign()) {
                    // nextInt(5) yields 0..4, so skill 9 gains 1 to 5.
                    unit.setSkillCount((byte) 9, unit.skillLevels[9] + 1 + GameState.rng.nextInt(5), true);
                    GameWorld.actionCount++;
                    this.release();
                }
                return true;

            case 6: // home
                // A marker already carried by targetUnit ignores contact.
                if (this.targetUnit != null) return false;
                
                // A unit of another team raises event type 2 for the marker's owner with code 1.
                if (unit.owner != this.ownerId) {
                    if (GameWorld.isHost || GameWorld.isCampaign()) {
                        GameState.world.flagEvent(this.ownerId, (byte) 2, unit.id, this.tileX, this.tileY, (byte) 1);
                    }
                    return true;
                }
                
                // A unit found in GameWorld's index whose team is active raises event 0 under that
                // index with code 2; an inactive team raises code 3 under the unit's owner id.
                if (GameWorld.indexOf(unit) != -1 && GameWorld.isTeamActive(unit.owner)) {
                    if (GameWorld.isHost || GameWorld.isCampaign()) {
                        GameState.world.flagEvent((byte) GameWorld.indexOf(unit), (byte) 0, unit.id, this.tileX, this.tileY, (byte) 2);
                    }
                    return true;
                }
                if (!GameWorld.isTeamActive(unit.owner)) {
                    if (GameWorld.isHost || GameWorld.isCampaign()) {
                        GameState.world.flagEvent(unit.owner, (byte) 0, unit.id, this.tileX, this.tileY, (byte) 3);
                    }
                    return true;
                }
                
                // Reached only for a unit missing from the index while its team is active.
                return false;

            case 7:
                if (GameWorld.isHost || GameWorld.isCampaign()) {
                    // 5-10, doubled with a matching object on this tile
                    int heal = (5 + GameState.rng.nextInt(6)) * (hasBuildingAtTile() ? 2 : 1);
                    // A roll of 2 heals 7, or 14 when a matching object shares the tile.
                    unit.setSkillCount((byte) 2, unit.skillLevels[2] + heal, true);
                    GameWorld.actionCount++;
                    this.release();
                }
                return true;

            case 8:
                if (GameWorld.isHost || GameWorld.isCampaign()) {
                    // 5 + nextInt(11) gives 5..15; kinds 9 and 14 add 10..20 to skills 3 and 12
                    // instead.
                    unit.setSkillCount((byte) 5, unit.skillLevels[5] + 5 + GameState.rng.nextInt(11), true);
                    GameWorld.actionCount++;
                    this.release();
                }
                return true;

            case 9:
                if (GameWorld.isHost || GameWorld.isCampaign()) {
                    unit.setSkillCount((byte) 3, unit.skillLevels[3] + 10 + GameState.rng.nextInt(11), true);
                    GameWorld.actionCount++;
                    this.release();
                }
                return true;

            case 10:
                if (GameWorld.isHost || GameWorld.isCampaign()) {
                    unit.setItemCount((byte) 4, unit.itemCounts[4] + 1, true);
                    GameWorld.actionCount++;
                    this.release();
                }
                return true;

            case 11:
                if (GameWorld.isHost || GameWorld.isCampaign()) {
                    int shardVal = 8 + GameState.rng.nextInt(7);
                    // Adds 8 to 14 to skill 0 and is the only skill boost that passes false as the
                    // last argument.
                    unit.setSkillCount((byte) 0, unit.skillLevels[0] + shardVal, false);
                    GameWorld.actionCount++;
                    this.release();
                }
                return true;

            case 12:
                if (!unit.isRemoved() && !unit.stunned && !unit.burning) {
                    if (GameWorld.isHost || GameWorld.isCampaign()) {
                        unit.setBurn((byte) 30, true);
                        GameWorld.actionCount++;
                        this.release();
                    }
                    return true;
                } else return false;

            case 13:
                if (GameWorld.isHost || GameWorld.isCampaign()) {
                    // Kinds 13 and 15 add 5..15 to skills 7 and 13.
                    unit.setSkillCount((byte) 7, unit.skillLevels[7] + 5 + GameState.rng.nextInt(11), true);
                    GameWorld.actionCount++;
                    this.release();
                }
                return true;

            case 14:
                if (GameWorld.isHost || GameWorld.isCampaign()) {
                    unit.setSkillCount((byte) 12, unit.skillLevels[12] + 10 + GameState.rng.nextInt(11), true);
                    GameWorld.actionCount++;
                    this.release();
                }
                return true;

            case 15:
                if (GameWorld.isHost || GameWorld.isCampaign()) {
                    unit.setSkillCount((byte) 13, unit.skillLevels[13] + 5 + GameState.rng.nextInt(11), true);
                    GameWorld.actionCount++;
                    this.release();
                }
                return true;

            case 16:
                if (GameWorld.isHost || GameWorld.isCampaign()) {
                    // Adds bonus to skill statIndex, so with both left at 0 it changes nothing;
                    // unlike the other pickups it does not bump actionCount.
                    int swordBonus = this.bonus;
                    byte statIdx = (byte) this.statIndex;
                    unit.setSkillCount(statIdx, unit.skillLevels[statIdx] + swordBonus, true);
                    this.release();
                }
                return true;

            case 17:
                if (GameWorld.isHost || GameWorld.isCampaign()) {
                    // 8 to 14 coins are added to the score, and the sum is then passed to setScore.
                    int bootBonus = 8 + GameState.rng.nextInt(7);
                    int targetEnergy = unit.score + bootBonus;
                    unit.setScore(targetEnergy, true);
                    GameWorld.actionCount++;
                    this.release();
                }
                return true;

            default:
                // Kind 0 and any kind not listed are not handled and return false.
                return false;
        }
    }

    /**
     * Linear scan of tileObjects that returns the first object on the given tile, or null; the
     * removed flag is not checked.
     */
    public static TileActor findAt(byte tileX, byte tileY) {
        if (GameWorld.tileObjects != null && GameWorld.tileObjects.size() > 0) {
            for (int idx = 0; idx < GameWorld.tileObjects.size(); idx++) {
                if (((TileActor) GameWorld.tileObjects.elementAt(idx)).tileX == tileX
                        && ((TileActor) GameWorld.tileObjects.elementAt(idx)).tileY == tileY) {
                    return (TileActor) GameWorld.tileObjects.elementAt(idx);
                }
            }
        }
        return null;
    }

    public final void move() {
        // An object off the map is hidden and skips every update, super.move included.
        if (GameWorld.tiles != null && !this.isOnMap()) {
            this.skipDraw = true;
            return;
        }

        super.move();

        Actor[] nearby;
        // Only the first unit found is offered to actOn.
        if (hasUnitNearby && (nearby = Actor.findUnitsAt(this.tileX, this.tileY, 1, null)) != null && nearby.length > 0) {
            this.actOn(nearby[0]);
        }

        if (GameWorld.tiles != null && this.isOnMap()) {
            // skip draw if the tile is occupied (unless fixed)
            this.skipDraw = this.kind2 != 6 && GameWorld.tiles[this.tileX][this.tileY].unit != null && !this.fixed;
            if (this.skipDraw) return;
        }

        if (this.sprite2 != null) this.sprite2.update();

        // bobbing animation for pickups
        if (this.kind2 != 6 && this.kind2 != 1 && this.kind2 != 16 && this.kind2 != -1) {
            // bobTick flips on each call, so the bob steps every second tick; a pickup starting at
            // 3 climbs 7 steps to 10, then swings between 10 and 5.
            this.bobTick = !this.bobTick;
            if (this.bobTick) {
                if (!this.bobDown) {
                    if (this.bobOffset < 10) {
                        this.bobOffset++;
                    } else {
                        this.bobDown = true;
                    }
                } else if (this.bobOffset > 5) {
                    this.bobOffset--;
                } else {
                    this.bobDown = false;
                }
            }
        }

        // follow the target unit
        if (this.kind2 == 6 || this.kind2 == -1) {
            if (this.kind2 != -1) {
                // Kind 6 reissues its follow order each tick while the carrier is standing.
                if ((GameWorld.isHost || GameWorld.isCampaign()) && this.targetUnit != null && this.targetUnit.isStanding()) {
                    GameState.world.flagEvent(this.ownerId, (byte) 1, this.targetUnit.id, this.tileX, this.tileY, (byte) 0);
                }
            } else {
                // home marker (-1) released if attached to unit
                if (this.isHome && this.targetUnit != null && this.targetUnit.attached) {
                    this.release();
                    return;
                }
            }

            // dirStalled and dirSkip let a home marker ease only along x when its carrier's speed
            // is even and only along y when it is odd; with moveState 0 neither axis eases and
            // only the snap below applies.
            int dirStalled = 0;
            boolean dirSkip = false;
            int relTargetX = 0;
            int relTargetY = 0;
            int hoverOffset = 0;

            if (this.targetUnit != null) {
                // The object's own position follows the carrier exactly; offsetX and offsetY are
                // what lag behind it.
                setPixelPosition(this.targetUnit.pixelX / 10, this.targetUnit.pixelY / 10);
                relTargetX = this.pixelX / 10 - this.offsetX;
                relTargetY = this.pixelY / 10 - this.offsetY;
                if (!this.isHome) {
                    // Hover height shrinks as the lag grows. With no lag it targets 45 plus the
                    // carrier's energyLevel.
                    hoverOffset = 40 - (distance(0, 0, relTargetX, relTargetY)) + this.targetUnit.energyLevel - this.heightOffset + 5;
                } else if (this.targetUnit.moveState != 0) {
                    if (this.targetUnit.speed % 2 == 0) {
                        dirStalled = 1;
                    } else {
                        dirSkip = true;
                    }
                }
            } else {
                // Without a carrier the marker eases back to its tile centre and aims for a hover
                // height of 30.
                relTargetX = this.tileX * 30 + 15 - this.offsetX;
                relTargetY = this.tileY * 30 + 15 - this.offsetY;
                hoverOffset = 30 - this.heightOffset;
            }

            if (relTargetX != 0) {
                if (Math.abs(relTargetX) > 30) {
                    // A lag over 30 snaps the drawn point to exactly 30 behind: relTargetX 45 sets
                    // offsetX to pixelX/10 - 30.
                    this.offsetX = this.pixelX / 10 - (Math.abs(relTargetX) / relTargetX) * 30;
                } else if (!this.isHome || dirStalled != 0) {
                    this.drawOffset = 10;
                    // The divisor is 10, or the lag itself when smaller, so each tick closes a
                    // tenth of the gap but at least one pixel: a lag of 25 moves 2, a lag of 7
                    // moves 1.
                    if (relTargetX / this.drawOffset == 0) this.drawOffset = (byte) Math.abs(relTargetX);
                    this.offsetX += relTargetX / this.drawOffset;
                }
            }

            if (relTargetY != 0) {
                if (Math.abs(relTargetY) > 30) {
                    this.offsetY = this.pixelY / 10 - (Math.abs(relTargetY) / relTargetY) * 30;
                } else if (!this.isHome || dirSkip) {
                    this.drawOffset = 10;
                    if (relTargetY / this.drawOffset == 0) this.drawOffset = (byte) Math.abs(relTargetY);
                    this.offsetY += relTargetY / this.drawOffset;
                }
            }

            // Integer division stops the easing once the gap is under 5: climbing from 0 toward 45
            // goes 9, 16, 21, 25 and settles at 41.
            if (hoverOffset != 0) this.heightOffset += hoverOffset / 5;

            if (!this.isHome && (this.targetUnit == null || (this.targetUnit != null && !this.targetUnit.isAirborne()))) {
                // Far behind, the bob runs every tick in steps of 2 within about 4 either way;
                // otherwise it moves by 1 every fifth tick between -5 and 5.
                boolean farBehind = distance(0, 0, relTargetX, relTargetY) > 30;
                if (GameWorld.tickCount % 5L == 0L || farBehind) {
                    if (!this.bobDown) {
                        if (this.bobOffset < (farBehind ? 4 : 5)) {
                            this.bobOffset += farBehind ? 2 : 1;
                        } else {
                            this.bobDown = true;
                        }
                    } else if (this.bobOffset > -(farBehind ? 4 : 5)) {
                        this.bobOffset -= farBehind ? 2 : 1;
                    } else {
                        this.bobDown = false;
                    }
                }
            }

            if (this.isHome) {
                // The half-frame lift for a home marker only shapes the trail below; it is cleared
                // before draw, so the sprite itself is drawn with no bob.
                this.bobOffset += this.sprite2.frameHeight / 2;
            }

            int startX = this.offsetX;
            int startY = this.offsetY - this.heightOffset - this.bobOffset + 10;

            for (byte trailPiece = 0; trailPiece < this.trail.length / 2; trailPiece++) {
                // Piece i lies i/7 of the way from the drawn point toward the carrier, in tenths
                // of a pixel: with relTargetX 14 each step is 140 / 7 = 20, so piece 4 sits 8
                // pixels along; y also folds in the carrier's energyLevel and the hover height so
                // the chain bends down to it.
                this.trail[trailPiece << 1] = startX * 10 + (relTargetX * 10) / ((this.trail.length / 2) + 2) * trailPiece;
                this.trail[(trailPiece << 1) + 1] = 
                    startY * 10 + ((relTargetY - (this.targetUnit == null ? 0 : this.targetUnit.energyLevel)) * 10) / ((this.trail.length / 2) + 2) * trailPiece + 
                    ((this.heightOffset + this.bobOffset - 15) * 10) / ((this.trail.length / 2) + 2) * trailPiece;
            }

            if (this.isHome) this.bobOffset = 0;
        }
    }

    public final void draw(Graphics graphics) {
        // skipDraw set by move hides the highlight box and the trail as well.
        if (this.skipDraw) return;

        // draw highlighter box for interactive items
        if (this.kind2 == 2 || this.kind2 == 3 || this.kind2 == 8 || this.kind2 == 7 || this.kind2 == 12 || this.kind2 == 13 || 
            this.kind2 == 14 || this.kind2 == 15 || this.kind2 == 11 || this.kind2 == 9 || this.kind2 == 4 || this.kind2 == 10 || 
            this.kind2 == 5 || this.kind2 == 17) {
            
            if (GameWorld.cursorSheet != null) {
                // Frame 2 of the shared cursor sheet is centred on the item, 8 pixels lower, and
                // drawn before the item so the item covers it.
                GameWorld.cursorSheet.frameIndex = 2;
                GameWorld.cursorSheet.setPosition(
                    this.pixelX / 10 - GameWorld.cursorSheet.frameWidth / 2 - GameWorld.cameraX,
                    this.pixelY / 10 - GameWorld.cursorSheet.frameHeight / 2 + 8 - GameWorld.cameraY
                );
                GameWorld.cursorSheet.draw(graphics);
            }
        } else if (this.kind2 == 6) {
            // frame follows the owner
            this.sprite2.currentFrame = this.ownerId;
        }

        // Trail pieces are drawn first so the marker sprite covers them.
        if (this.kind2 == 6 || this.kind2 == -1) {
            // draw trail
            if (this.trail != null) {
                for (byte trailDraw = 0; trailDraw < this.trail.length / 2; trailDraw++) {
                    graphics.drawImage(GameWorld.trailImage, 
                        this.trail[trailDraw << 1] / 10 - GameWorld.cameraX, 
                        this.trail[(trailDraw << 1) + 1] / 10 - GameWorld.cameraY, 0);
                }
            }
            this.sprite2.draw(graphics, this.offsetX - GameWorld.cameraX, this.offsetY - GameWorld.cameraY - this.bobOffset - this.heightOffset);
        } else if (this.sprite2 != null) {
            // A larger bobOffset raises the sprite, since it is subtracted from y.
            this.sprite2.draw(graphics, this.pixelX / 10 - GameWorld.cameraX + this.drawOffset, this.pixelY / 10 - GameWorld.cameraY - this.bobOffset);
        }
    }

    public final void release() {
        // A kind 6 marker is never flagged removed; it only drops its carrier and calls
        // GameWorld.releaseUnit with its owner id.
        if (this.kind2 == 6) {
            this.targetUnit = null;
            GameWorld.releaseUnit(this.ownerId);
        } else {
            if (this.kind2 == 4) {
                markTile(this.tileX, this.tileY, 3, 0);
            } else if (this.kind2 == 7) {
                markTile(this.tileX, this.tileY, 4, 0);
            } else if (this.kind2 == 10) {
                markTile(this.tileX, this.tileY, 5, 0);
            }

            if (this.kind2 != 1) { // kind 1 stays
                // The pickup sound plays only when the tile is inside the view.
                if (WorldObject.isInsideView(this.tileX, this.tileY)) {
                    GameState.soundPlayer.playEffect(GameState.getSoundId, 0);
                }
                // Removal needs tileObjects: without it the object stays live and its tileKinds
                // entry is left as is.
                if (GameWorld.tileObjects != null) {
                    if (tileKinds != null) {
                        tileKinds[this.tileX][this.tileY] = 0;
                    }
                    this.removed = true;
                }
            }
        }
    }
}
