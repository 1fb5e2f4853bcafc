/*
 * Runs short-lived area attacks on the tile grid. create checks the tile, and the constructor
 * picks sprites and a shake strength by kind and registers the object in GameWorld.turrets; move
 * then runs every tick. An unlaunched object fires once: it builds a damage map, hits and pushes
 * units, then lives until its sprites stop. A launched object deals its power each tick over a
 * diamond of tiles around its target until its timer runs out. Clients of a network game leave
 * damage to the host.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Turret extends WorldObject {
    /**
     * Kinds 1, 4, 6 and 8 get cooldown 10 below 30 damage and 20 otherwise, kinds 5 and 7 get 14,
     * and kind 2 gets 10. Kind 3 starts launched with no sprites. Any other kind has no sprites
     * and cooldown 0, so its first move fires the blast and finishes it.
     */
    private Turret(byte kind, byte radius, int x, int y, int height, int damage, Actor source,
            Actor victim, int type) {
        super((byte) -1, (byte) -1, x, y);
        kind3 = kind;
        offsetY = height;
        switch (kind3) {
            case 1:
                mainSprite = new Animation(GameWorld.cannonSheet);
                mainSprite.playDefault(false, false, (byte) 0);
                if (GameWorld.cannonAuxSheet != null) {
                    auxSprite = new Animation(GameWorld.cannonAuxSheet);
                    auxSprite.play(innerPattern, false, false, (byte) 0);
                }
                state = 0;
                if (damage < 30)
                    cooldown = 10;
                else
                    cooldown = 20;
                break;

            case 8: // '\b'
                mainSprite = new Animation(GameWorld.flameSheet);
                mainSprite.playDefault(false, false, (byte) 0);
                if (GameWorld.cannonAuxSheet != null) {
                    auxSprite = new Animation(GameWorld.cannonAuxSheet);
                    auxSprite.play(innerPattern, false, false, (byte) 0);
                }
                state = 0;
                if (damage < 30)
                    cooldown = 10;
                else
                    cooldown = 20;
                break;

            case 5: // '\005'
                mainSprite = new Animation(GameWorld.laserSheet);
                mainSprite.playDefault(false, false, (byte) 0);
                if (GameWorld.cannonAuxSheet != null) {
                    auxSprite = new Animation(GameWorld.cannonAuxSheet);
                    auxSprite.play(innerPattern, false, false, (byte) 0);
                }
                state = 0;
                cooldown = 14;
                break;

            case 7: // '\007'
                mainSprite = new Animation(GameWorld.laserSheet);
                mainSprite.playDefault(false, false, (byte) 0);
                if (GameWorld.cannonAuxSheet != null) {
                    auxSprite = new Animation(GameWorld.cannonAuxSheet);
                    auxSprite.play(innerPattern, false, false, (byte) 0);
                }
                state = 0;
                cooldown = 14;
                break;

            case 2: // '\002'
                if (GameWorld.mortarSheet != null) {
                    mainSprite = new Animation(GameWorld.mortarSheet);
                    mainSprite.playDefault(false, false, (byte) 1);
                }
                if (GameWorld.mortarAuxSheet != null) {
                    byte pattern[] =
                    {
                        2
                    };
                    auxSprite = new Animation(GameWorld.mortarAuxSheet);
                    auxSprite.play(pattern, false, false, (byte) 3);
                    auxOffsetY = 8;
                }
                state = 0;
                cooldown = 10;
                break;

            default:
                break;

            case 4: // '\004'
            case 6: // '\006'
                mainSprite = new Animation(GameWorld.rocketSheet);
                mainSprite.playDefault(false, false, (byte) 1);
                if (GameWorld.rocketAuxSheet != null) {
                    auxSprite = new Animation(GameWorld.rocketAuxSheet);
                    auxSprite.play(innerPattern, false, false, (byte) 0);
                }
                // The trail effect starts at this object's position, 10 higher, with heightOffset
                // ten times offsetY. No reference to it is kept.
                if (GameWorld.rocketTrailSheet != null)
                    (new ParticleEffect(GameWorld.rocketTrailSheet,
                            super.pixelX / 10, pixelY / 10 - 10, (byte) 2, false, 2)).heightOffset = offsetY * 10;
                state = 0;
                if (damage < 30)
                    cooldown = 10;
                else
                    cooldown = 20;
                break;

            case 3: // '\003'
                launched = true;
                break;
        }
        // A radius of 0 or less becomes 1, which selects the single-tile blast in move.
        range = radius;
        if (range <= 0)
            range = 1;
        power = damage;
        owner = source;
        target = victim;
        attackType = type;
        if (GameWorld.turrets != null)
            GameWorld.turrets.addElement(this);
    }

    /**
     * Returns null without constructing anything when tile (x / 30, y / 30) is out of bounds. For
     * example, x 95 and y 40 test tile (3, 1).
     */
    public static Turret create(byte kind, byte radius, int x, int y, int height,
            int damage, Actor source, Actor victim, int type) {
        if (isTileInBounds((byte) (x / 30), (byte) (y / 30)))
            return new Turret(kind, radius, x, y, height, damage, source, victim, type);
        else
            return null;
    }

    public final void move() {
        if (finished)
            return;
        // The launched branch always returns before the sprite updates and finish checks at the
        // end of move. Its lifetime therefore rests on the turn check, the target and the timer.
        if (launched) {
            if (!GameWorld.isHost)
                if (!GameWorld.isCampaign()) {
                    finished = true;
                    return;
                }
            // The timer drops before the other checks. Kind 3 starts with timer 0, so its first
            // move finishes it unless launch has set a duration or the target reports isExhausted.
            timer--;
            if (target != null) {
                if (!target.isStanding()) {
                    finished = true;
                    return;
                }
                // The object follows the target's tile each tick. While the target is airborne,
                // that tick deals no damage and skips the timer check.
                setTilePosition(target.tileX, target.tileY);
                if (target.isAirborne())
                    return;
            }
            if (timer < 0L) {
                finished = true;
                return;
            }
            if (Actor.occupancy == null)
                return;
            // Offsets run from -(range - 1) to range - 1, keeping cells with |dx| + |dy| <= range.
            // Range 2 covers the whole 3 by 3 square; range 3 covers 21 of 25 cells, dropping the
            // four corners whose sum is 4.
            for (byte dx = (byte) -(range - 1); dx < range; dx++) {
                for (byte dy = (byte) -(range - 1); dy < range; dy++)
                    if (Math.abs(dx) + Math.abs(dy) <= range)
                        if (isTileInBounds((byte) (tileX + dx),
                                (byte) (tileY + dy)))
                            if (Actor.occupancy[tileX + dx][tileY + dy] != 0) {
                                Actor units[] =
                                        Actor.findUnitsAt(
                                                (byte) (tileX + dx),
                                                (byte) (tileY + dy), 2,
                                                null);
                                if (units != null) {
                                    for (byte n = 0; n < units.length; n++) {
                                        // While the menu is active, or when the unit is the
                                        // target, the attacker is the owner's id. Otherwise it is
                                        // the target's id, falling back to the owner's id, or to 0
                                        // when both are null.
                                        byte attacker = 0;
                                        if (GameState.isTeamGame())
                                        {
                                            if(owner != null)
                                                attacker = owner.id;
                                        }
                                        else if (target == units[n]) {
                                            if (owner != null)
                                                attacker = owner.id;
                                        }
                                        else if (target != null)
                                            attacker = target.id;
                                        else if (owner != null)
                                            attacker = owner.id;
                                        if (!units[n].hasTarget) {
                                            boolean hit = true;
                                            boolean direct = false;
                                            boolean friendly = false;
                                            if (target == units[n])
                                                direct = true;
                                            else {
                                                // The target is hit as direct, the owner is never
                                                // hit, and a unit on the owner's side is hit but
                                                // flagged friendly. While the menu is active, only
                                                // units on the target's side are hit; with no
                                                // target, units on the owner's side are spared.
                                                // Units with hasTarget set are skipped.
                                                if (owner != null
                                                        && owner.owner == units[n].owner)
                                                    friendly = true;
                                                if (owner == units[n])
                                                    hit = false;
                                                else if (GameState.isTeamGame()) {
                                                    if (target != null) {
                                                        if (units[n].owner != target.owner)
                                                            hit = false;
                                                    } else if (owner != null
                                                            && units[n].owner == owner.owner)
                                                        hit = false;
                                                }
                                            }
                                            // Full power is dealt on every tick the object stays
                                            // launched, so a unit's total damage grows with the
                                            // ticks it spends in range.
                                            if (hit)
                                                units[n].setInfection(power,
                                                        attacker, attackType,
                                                        direct, friendly, true);
                                        }
                                    }

                                }
                            }
            }

            return;
        }
        // State 0 fires on the first move, and a nonzero state waits until mainSprite's current
        // frame equals it. Setting -1 keeps the state-0 case from firing again.
        if (state == 0 || mainSprite != null
                && mainSprite.currentFrame == state) {
            state = -1;
            // The screen centre in world pixels is compared with this object's position divided by
            // 10. maxDist is distance() across the screen, and the maxDist check guards the
            // division.
            int centerX = GameWorld.cameraX + GameState.screenWidth / 2;
            int centerY = GameWorld.cameraY + GameState.screenHeight / 2;
            int dist = distance(centerX, centerY, super.pixelX / 10, pixelY / 10);
            int maxDist = distance(0, 0, GameState.screenWidth, GameState.screenHeight);
            int strength = cooldown;
            if (dist < maxDist && maxDist != 0) {
                // Shake falls from cooldown at the screen centre to 0 at maxDist. Cooldown 20 at
                // half of maxDist gives 20 * 50 / 100 = 10.
                int shake = strength * (100 - dist * 100 / maxDist) / 100;
                GameWorld.shake(shake, shake);
            }
            // Range 1 uses one spread call, which reaches the centre and its four neighbours, with
            // direct set.
            if (range == 1)
                attackArea(tileX, tileY, power, true, attackType, true);
            else {
                boolean blocked[] = new boolean[4];
                // damageMap is a square of side 2 * range indexed by offset + range, so the centre
                // is [range][range]. Entries left at 0 are skipped later.
                int damageMap[][] = new int[range << 1][range << 1];
                damageMap[range][range] = power;
                // Spread along the four axes; an occupied or off-map cell ends that direction
                for (int step = 1; step < range; step++) {
                    for (int dir = 0; dir < 4; dir++) {
                        if (blocked[dir])
                            continue;
                        int cx = tileX;
                        int cy = tileY;
                        if (dir == 0)
                            cy += step;
                        if (dir == 1)
                            cx -= step;
                        if (dir == 2)
                            cy -= step;
                        if (dir == 3)
                            cx += step;
                        if (isTileInBounds((byte) cx, (byte) cy)
                                && GameWorld.tiles != null)
                            if (GameWorld.tiles[cx][cy].unit == null) {
                                // Step 1 keeps full power; later steps get (range + 1 - step)
                                // times a base of 75 percent of power divided by range. With power
                                // 100 and range 4 the base is 75 / 4 = 18, giving 100, 54 and 36
                                // for steps 1 to 3.
                                if (step == 1)
                                    damageMap[range + cx - tileX][range + cy - tileY] = power;
                                else
                                    damageMap[range + cx - tileX][range + cy - tileY] =
                                            (range + 1 - step)
                                            * ((power - (power * 25) / 100) / range);
                                continue;
                            } else if (step == 1)
                                damageMap[range + cx - tileX][range + cy - tileY] = power;
                            else
                                damageMap[range + cx - tileX][range + cy - tileY] =
                                        (range + 1 - step)
                                        * ((power - (power * 25) / 100) / range);
                        // An occupied cell still gets its damage entry before its direction
                        // closes. When tiles is null, every direction closes on step 1.
                        blocked[dir] = true;
                    }

                }

                boolean wide = false;
                if (range > 5)
                    wide = true;
                for (int sx = -1; sx <= 1; sx += 2) {
                    for (int sy = -1; sy <= 1; sy += 2) {
                        int cx = tileX + sx;
                        int cy = tileY + sy;
                        if (!isTileInBounds((byte) cx, (byte) cy)
                                || GameWorld.tiles == null)
                            continue;
                        // An empty diagonal neighbour gets (range - 1) times the base, so 3 * 18 =
                        // 54 with power 100 and range 4. Out-of-bounds diagonals, or a null tiles
                        // grid, are skipped.
                        if (GameWorld.tiles[cx][cy].unit == null) {
                            damageMap[range + cx - tileX][range + cy - tileY] =
                                    (range - 1) * ((power - (power * 25) / 100) / range);
                            // Above range 5, the cells (2sx, sy) and (sx, 2sy) also get (range -
                            // 2) times the base when empty. Range 6 with power 100 has base 12,
                            // giving 4 * 12 = 48.
                            if (wide) {
                                int ex = tileX + (sx << 1);
                                int ey = tileY + sy;
                                if (isTileInBounds((byte) ex, (byte) ey)
                                        && GameWorld.tiles != null
                                        && GameWorld.tiles[ex][ey].unit == null)
                                    damageMap[range + ex - tileX][range + ey - tileY] =
                                            (range - 2) * ((power - (power * 25) / 100) / range);
                                ex = tileX + sx;
                                ey = tileY + (sy << 1);
                                if (isTileInBounds((byte) ex, (byte) ey)
                                        && GameWorld.tiles != null
                                        && GameWorld.tiles[ex][ey].unit == null)
                                    damageMap[range + ex - tileX][range + ey - tileY] =
                                            (range - 2) * ((power - (power * 25) / 100) / range);
                            }
                            continue;
                        }
                        // An occupied diagonal neighbour is one step away and, like an axis
                        // cell at step 1, takes full power on either side.
                        damageMap[range + cx - tileX][range + cy - tileY] = power;
                    }

                }

                // Each positive entry is mapped back to a tile by subtracting range and passed to
                // attackArea without spread. Only the centre entry counts as direct.
                for (int mx = 0; mx < range << 1; mx++) {
                    for (int my = 0; my < range << 1; my++)
                        if (damageMap[mx][my] > 0) {
                            int tx = (tileX + mx) - range;
                            int ty = (tileY + my) - range;
                            if (isTileInBounds((byte) tx, (byte) ty)) {
                                attackArea((byte) tx, (byte) ty,
                                        damageMap[mx][my], false, attackType, mx == range && my == range);
                                if (GameWorld.tiles[tx][ty].unit != null) {
                                    // Weapon type 0 and Unit.WEAPON_BURST are pushed, and
                                    // of those only a nonzero type also takes applyDamage. Other
                                    // types take damage without a push. Damage needs the host or
                                    // the campaign; the push runs on every client.
                                    if (GameWorld.tiles[tx][ty].unit.weaponType == 0
                                            || GameWorld.tiles[tx][ty].unit.weaponType == Unit.WEAPON_BURST) {
                                        // Push the unit away from the blast centre
                                        int pushX = tx - tileX;
                                        int pushY = ty - tileY;
                                        // Each push component is (range - |offset|) * (200 /
                                        // range), signed away from the centre. For range 4, two
                                        // tiles right gives pushX (4 - 2) * 50 = 100 and pushY 0.
                                        int pushStep = 200 / range;
                                        if (pushX != 0)
                                            pushX = (range - Math.abs(pushX)) * pushStep
                                                    * (Math.abs(pushX) / pushX);
                                        if (pushY != 0)
                                            pushY = (range - Math.abs(pushY)) * pushStep
                                                    * (Math.abs(pushY) / pushY);
                                        GameWorld.tiles[tx][ty].unit.push(pushX, pushY);
                                        if ((GameWorld.isHost || GameWorld.isCampaign())
                                                && GameWorld.tiles[tx][ty].unit.weaponType != 0)
                                            GameWorld.tiles[tx][ty].unit.applyDamage(damageMap[mx][my]);
                                    } else if (GameWorld.isHost
                                            || GameWorld.isCampaign())
                                        GameWorld.tiles[tx][ty].unit.applyDamage(damageMap[mx][my]);
                                }
                                // For attack types 7 and 8, idle kind-13 actors on an occupied
                                // centre tile are set again at their own cell with false.
                                if ((attackType == 7 || attackType == 8) && tx == tileX && ty == tileY && Bomb.occupied != null && Bomb.occupied[tx][ty] && distance(tileX, tileY, tx, ty) <= 1) {
                                    Bomb found[] = Bomb.findArmedBombsAt((byte) tx, (byte) ty);
                                    if (found != null) {
                                        for (int n = 0; n < found.length; n++)
                                            if (found[n].kind == 13)
                                                found[n].setPosition(found[n].cellX, found[n].cellY, false);

                                    }
                                }
                                // Attack type 13 re-places, at its own cell, the first placed
                                // kind-13 actor found in GameWorld.bombs on each occupied
                                // neighbour of the centre.
                                if (attackType == 13 && tx == tileX && ty == tileY) {
                                    for (byte side = 0; side < 4; side += 1) {
                                        byte nx = BotBrain.adjustByteX(side, (byte)tx);
                                        byte ny = BotBrain.adjustByteY(side, (byte)ty);
                                        if (isTileInBounds(nx, ny) && Bomb.occupied[nx][ny]) {
                                           for (int n = 0; n < GameWorld.bombs.size(); n++) {
                                               Bomb actor;
                                               if ((actor = (Bomb)GameWorld.bombs.elementAt(n)).placed && actor.kind == (byte)13 && actor.cellX == nx && actor.cellY == ny) {
                                                   actor.setPosition(actor.cellX, actor.cellY, false);
                                                   break;
                                               }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                }

            }
        }
        super.move();
        if (mainSprite != null)
            mainSprite.update();
        if (auxSprite != null)
            auxSprite.update();
        // finished is set once mainSprite exists and has stopped with auxSprite absent or stopped,
        // or when both sprites are null.
        if (mainSprite != null && !mainSprite.playing
                && (auxSprite == null || !auxSprite.playing))
            finished = true;
        else if (mainSprite == null && auxSprite == null)
            finished = true;
    }

    /**
     * Queues damage on units at one tile, or with spread on that tile and its four neighbours. It
     * does nothing on a network client that is not the host, or when damage is 0.
     */
    private void attackArea(byte x, byte y, int damage,
            boolean spread, int type, boolean direct) {
        if (!GameWorld.isHost) {
            if (!GameWorld.isCampaign())
                return;
        }
        if(damage == 0)
            return;
        byte sides = 0;
        Vector vector = null;
        // With spread, vector records units already queued, so a unit found from several of the
        // five tiles is hit once.
        if (spread) {
            sides = 4;
            vector = new Vector();
        }
        // Side -1 is the tile itself. Sides 0 to 3 come from BotBrain.adjustByteX and adjustByteY, and
        // out-of-bounds tiles are skipped.
        for (byte side = -1; side < sides; side++) {
            byte nx;
            byte ny;
            if (side != -1) {
                nx = BotBrain.adjustByteX(side, x);
                ny = BotBrain.adjustByteY(side, y);
                if (!isTileInBounds((byte) nx, (byte) ny))
                    continue;
            } else {
                nx = x;
                ny = y;
            }
            Actor units[] =
                    Actor.findUnitsAt(nx, ny, 2,
                            target == null ? owner : target);
            if (units != null)
                for (int n = 0; n < units.length; n++) {
                    Actor unit;
                    if ((unit = units[n]) == null)
                        continue;
                    // This filter reads the attackType field, while takeDamage receives the type
                    // parameter.
                    if (attackType == 3 || attackType == 4)
                        if (owner != null && unit.id == owner.id)
                            continue;
                    // A neighbour-tile unit counts only when its offset within its 30-unit cell
                    // fits the side's band: side 0 needs y at most 10, side 1 x at least 20, side
                    // 2 y at least 20, side 3 x at most 10. With pixelX 475, 47 % 30 = 17, so
                    // sides 1 and 3 both skip it.
                    if (spread)
                        switch (side) {
                            case 0: // '\0'
                                if (unit.pixelY / 10 % 30 > 10)
                                    continue;
                                break;

                            case 1: // '\001'
                                if (unit.pixelX / 10 % 30 < 20)
                                    continue;
                                break;

                            case 2: // '\002'
                                if (unit.pixelY / 10 % 30 < 20)
                                    continue;
                                break;

                            case 3: // '\003'
                                if (unit.pixelX / 10 % 30 > 10)
                                    continue;
                                break;
                        }
                    if (spread && vector.indexOf(unit) != -1)
                        continue;
                    // The attacker stays -1 without a target. Otherwise it is the owner's id for
                    // the target itself (-1 without an owner) and the target's id for any other
                    // unit.
                    byte attacker = -1;
                    if (unit != null && target != null) {
                        if (unit.id == target.id) {
                            if (owner != null)
                                attacker = owner.id;
                        } else
                            attacker = target.id;
                    }
                    // A unit not retreatReady takes a third of the damage, so 40 becomes 13. A
                    // retreatReady unit takes the full amount and, if not waiting, gets dazed for
                    // splashMode. direct is passed as false.
                    if (splashMode != 0) {
                        if (!unit.retreatReady)
                            unit.takeDamage(damage / 3, attacker, type, false);
                        else
                            unit.takeDamage(damage, attacker, type, false);
                        if (!unit.waiting && unit.retreatReady)
                            unit.setDazed(splashMode);
                    } else {
                        unit.takeDamage(damage, attacker, type, direct);
                    }
                    if (spread)
                        vector.addElement(unit);
                }

        }

    }

    /**
     * Switches the object to per-tick damage, with timer set to duration and target set to
     * newTarget. On a network client that is not the host, it only marks the object finished.
     */
    public final void launch(int duration, Actor newTarget) {
        if (!GameWorld.isHost) {
            if (!GameWorld.isCampaign()) {
                finished = true;
                return;
            }
        }
        launched = true;
        timer = duration;
        target = newTarget;
    }

    /**
     * auxSprite is drawn first so mainSprite overlaps it. Both use the position divided by 10
     * minus the camera; aux is shifted down by auxOffsetY and main raised by offsetY. A stopped
     * sprite is not drawn.
     */
    public final void draw(Graphics g) {
        if (auxSprite != null)
            if (auxSprite.playing)
                auxSprite.draw(g, super.pixelX / 10 - GameWorld.cameraX, pixelY / 10 + auxOffsetY
                        - GameWorld.cameraY);
        if (mainSprite != null)
            if (mainSprite.playing)
                mainSprite.draw(g, super.pixelX / 10 - GameWorld.cameraX, pixelY / 10 - offsetY
                        - GameWorld.cameraY);
    }

    public byte state;
    public boolean finished;
    private byte kind3;
    public Animation mainSprite;
    private Animation auxSprite;
    private int offsetY;
    private int auxOffsetY;
    private int attackType;
    private byte range;
    private int power;
    private int cooldown;
    private Actor owner;
    private Actor target;
    public byte splashMode;
    private boolean launched;
    private long timer;
    /**
     * A shared pattern passed to auxSprite.play for kinds 1, 4, 5, 6, 7 and 8.
     */
    public static byte[] innerPattern = {
        3, 2, 1, 0, 0, 0, 0, 1, 2, 3, 
        3
    };
    public static byte[] outerPattern = {
        3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 
        3, 3
    };

}
