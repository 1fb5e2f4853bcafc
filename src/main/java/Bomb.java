/*
 * Models deployed weapons and traps on a grid of 30-pixel tiles. The private constructor sets up
 * each kind: sprite or animator, launch speed, power from the leader's skill, timers and the
 * arguments later passed to Turret.create. It registers the object in GameWorld.bombs and launches
 * most sprite-bearing kinds straight away through moveTo. Each tick, update() picks one of four
 * branches (seekers, placed traps, thrown kinds, everything else) from the kind. Those branches
 * track targets and call setPosition to trigger, which spawns a projectile and calls finish() to
 * set the finished flag. A shared static occupied grid marks tiles held by placed kinds. Static
 * per-kind tables and icon-tag lookups are filled by initTables() and the two icon methods.
 */
import javax.microedition.lcdui.Graphics;

public final class Bomb {
    /**
     * Indexed by weapon kind 0..13. It stays null until initTables() runs, and initTables() sets
     * every entry to 5.
     */
    public static int[] weaponPackSizes;

    /**
     * Six entries indexed by item type 0..5, each set to 1 by initTables().
     */
    public static int[] itemPackSizes;

    /**
     * Weapon prices indexed by kind 0..13, for example kind 6 costs 45 and kind 0 costs 10. Null
     * before initTables().
     */
    public static int[] weaponPrices;

    /**
     * Item prices for types 0..5, filled by initTables(), for example type 2 costs 50.
     */
    public static int[] itemPrices;

    /**
     * Holds each value 0..13 exactly once, matching the 14 entries of the weapon tables.
     */
    public static final int[] shuffleOrder = {1, 4, 3, 6, 5, 8, 7, 2, 9, 12, 0, 13, 11, 10};

    /**
     * Starting count per weapon kind, for example 50 for kind 0. Kinds 1, 4, 6, 8 and 12 start at
     * 0.
     */
    public static int[] weaponStartCounts;

    /**
     * Starting count per item type. Index 5 is never assigned, so it keeps the array default of 0.
     */
    public static int[] itemStartCounts;

    /**
     * Pixel radius around a kind-11 trap's tile centre. When the local player is closer than this,
     * update() moves the trap's animation to frame 4; otherwise it moves back to frame 0.
     */
    private static int alertRange = 37;

    /**
     * Frame list that a kind-11 trap plays when it fires on a victim without fixed power.
     */
    private static byte[] walkFrames = {10, 13};

    /**
     * Frame list replayed in update() when a kind-11 trap re-arms after its animation has passed
     * frame 10.
     */
    private static byte[] attackFrames = {12, 11, 10, 9, 8, 7, 6, 5, 4, 6, 6, 6, 5, 4};

    /**
     * Frame list played by kinds 5 and 6 on a landing, but only when the sprite's animator is not
     * already playing.
     */
    private static byte[] deathFrames = {8, 8, 9, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 0, 0, 1, 1, 2, 7};

    /**
     * Fuse length of kind 9 in ticks. It also goes to the projectile's launch call, and to the
     * Effect created by the stationary kind-9 blast.
     */
    private static int blastTicks = 250;

    /**
     * Pixel distance used throughout update(): a unit detaches from its leader at this range or
     * beyond, and it engages a target closer than this.
     */
    private static int reachDistance = 20;

    /**
     * Selects all behaviour. The constructor handles -6, -5, -4, -3, -1 and 0..13; any other value
     * gets no sprite and no animator.
     */
    public byte kind;

    /**
     * Set only by finish() in this class. Nothing here removes the object from GameWorld.bombs.
     */
    public boolean finished;

    /**
     * Current tile column. Moving kinds copy it from sprite.tileX on each update(); placed kinds
     * keep their spawn tile.
     */
    public byte cellX;

    /**
     * Current tile row, refreshed the same way as cellX.
     */
    public byte cellY;

    /**
     * Spawn tile column. Kind -5 compares against it to restore collision once it has moved. Kind
     * 6 overwrites it with the last tile it struck.
     */
    private byte homeX;

    /**
     * Spawn tile row, reused by kind 6 in the same way as homeX.
     */
    private byte homeY;

    /**
     * Returned through isCaptureReady() for kinds 7, 8 and -6. For thrown kinds, update() copies
     * it from sprite.knockedBack every tick.
     */
    private boolean active;

    /**
     * Null for kinds -3, -1, 10, 11, 13 and any unlisted kind. moveTo() uses it without a null
     * check, so only kinds that built a sprite may be launched.
     */
    private Sprite sprite;

    /**
     * Built only for kinds 10, 11 and 13. These have no sprite and are drawn at their tile centre.
     */
    private Animation animator;

    /**
     * Owning actor, which may be null. It supplies skill power, extra charges, launch direction
     * and the enemy checks in setPosition().
     */
    public Actor leader;

    /**
     * Actor handed to Turret.create as the aim. It starts as leader, is replaced by moveTo(), and
     * is cleared for kind 9 so its blast takes the stationary branch.
     */
    private Actor destination;

    /**
     * Victim or aim chosen by pickTarget() or Actor.findUnitsAt(). Kind 8 instead resolves it from
     * path[1].
     */
    public Actor targetActor;

    /**
     * Guard in setPosition(). Once true, later calls return before spawning a second projectile;
     * only kind 11 resets it each time.
     */
    private boolean moving;

    /**
     * For seekers and placed traps it means detached from the leader and hunting. Kinds 4 and -6
     * also use it as a phase flag.
     */
    private boolean idle;

    /**
     * Armed flag. Seekers and thrown kinds only engage targets while it is true. Placed traps fire
     * only while it is true, and kind -6 uses it to mark its descent phase.
     */
    private boolean waiting;

    /**
     * -1 means no timer. Other values count down: seekers detonate at 0, kind 9 finishes at 0, and
     * kind 11 uses it as remaining charges.
     */
    private int delay;

    /**
     * Set by moveTo() after a launch. Any further moveTo() returns until it is cleared, which
     * update() does before each redirect.
     */
    public boolean acted;

    /**
     * Public request. update() acts on it once the leader's attackTimer is 5 or less and its
     * cooldown is 0 or less: seekers relaunch toward the leader, placed traps fire on the leader.
     */
    public boolean returnHome;

    /**
     * Queued bytes passed in by the caller. Kinds 7 and 8 scale speed by path[0], kind 8 reads a
     * target id from path[1], and kinds 5 and 6 take successive bounce directions from it.
     */
    private byte[] path;

    /**
     * Index of the next bounce direction in path for kinds 5 and 6. For kind 4 it is a three-state
     * marker.
     */
    private byte pathStep;

    /**
     * Set once a kind 5 or 6 object has been redirected after a wall hit. From then on update()
     * nudges the sprite toward its tile's centre line.
     */
    private boolean moved;

    /**
     * True only for kind -4, which damages its target directly through attackTarget() instead of
     * spawning a projectile.
     */
    private boolean forceAttack;

    /**
     * Launch speed per axis in sprite position units. moveTo() applies it along the chosen
     * direction, for example 150 for kind -4.
     */
    private int moveCost;

    /**
     * Per-kind count. Kind 6 uses it as remaining retargets (starting at 1), kind 9 passes it
     * (250) to its blast mark, and kind 11 starts it at its charge count.
     */
    private int shots;

    /**
     * Damage strength, taken from the leader's skill at construction. It is divided, halved or
     * increased by the firing rules and passed to Turret.create, push and takeDamage.
     */
    private int power;

    /**
     * Passed to Turret.create. It changes to 1 when a seeker fires on the spot and to 3 when a
     * launched seeker fires at reduced power.
     */
    private byte attackStyle;

    /**
     * First argument to Turret.create, fixed per kind in the constructor.
     */
    private byte spriteIndex;

    /**
     * Holds kind -5's original collides value while collision is switched off after launch.
     */
    private boolean savedFlag;

    // True while a placed object sits on the tile
    public static boolean[][] occupied;

    /**
     * Set only for seekers 0, 1 and 12. hasReadyAttacker() reports it while acted is still false.
     */
    public boolean canAttack;

    /**
     * True for kinds -3, -1, 10, 11 and 13, which stay on their tile, reserve it in the occupied
     * grid and are triggered by units stepping on it.
     */
    public boolean placed;

    /**
     * Set by every launched thrown kind; here it is only read, together with kind -5, to decide
     * whether to switch collision off.
     */
    private boolean charged;

    /**
     * Particle effect attached to the kind -6 sprite. It is marked expired before being replaced
     * by the descent trail, and again on impact.
     */
    private Effect effect;

    /**
     * Private constructor; callers go through create(). Kinds with a sprite and a non-null leader
     * (kind 5 also without a leader) launch before the constructor returns, so acted is already
     * true afterwards.
     */
    private Bomb(byte type, byte x, byte y, Actor leader, byte[] targets) {
        kind = type;
        cellX = x;
        homeX = x;
        cellY = y;
        homeY = y;
        // Tiles are 30 pixels wide, so the pixel centre is x * 30 + 15; tile 3 maps to pixel 105.
        int pixelX = x * 30 + 15;
        int pixelY = y * 30 + 15;
        // The occupancy grid is built once, sized from the map dimensions current at the first
        // construction, and is shared by every later instance.
        if (occupied == null) {
            occupied = new boolean[GameWorld.mapWidth][GameWorld.mapHeight];
        }
        this.leader = leader;
        destination = leader;
        path = targets;
        // -1 in both fields means no shot count and no timer; cases that need them overwrite these
        // values.
        shots = -1;
        delay = -1;
        // Computed before the switch, so every case, including those that divide power later,
        // starts from the leader's skill value for this kind.
        power = Actor.getSkillPower(this.leader, kind);
        switch (kind) {
            // Rises vertically for 60 units, because moveTo() zeroes its planar velocity, then
            // follows the climb-and-drop sequence in update().
            case -6:
                sprite = new Sprite(GameWorld.kindMinus6Sheet, (byte) 0, (byte) -1, (byte) -1, pixelX, pixelY, 1, 1, 1, false, false, false);
                sprite.slowsDown = true;
                idle = false;
                waiting = false;
                sprite.overlayType = Sprite.TYPE_ONE;
                spriteIndex = 6;
                attackStyle = 3;
                active = true;
                shots = -1;
                delay = -1;
                if (this.leader != null) {
                    moveTo(this.leader.getMoveDirection(), this.leader);
                }
                break;
            case -5:
                // Launched in the leader's facing direction at speed 100. Its collision is
                // suspended after the switch.
                sprite = new Sprite(GameWorld.kindMinus5Sheet, (byte) 0, (byte) -1, (byte) -1, pixelX, pixelY, 500, 0, 100, false, true, false);
                sprite.overlayType = Sprite.TYPE_TWO;
                sprite.slowsDown = true;
                moveCost = 100;
                shots = -1;
                delay = -1;
                attackStyle = 2;
                spriteIndex = 4;
                if (this.leader != null) {
                    moveTo(this.leader.getMoveDirection(), this.leader);
                }
                charged = true;
                break;
            case -4:
                // Kind -4 moves at 150 and, with forceAttack set, damages whatever it reaches or
                // leaves a miss mark on a wall hit.
                sprite = new Sprite(GameWorld.kindMinus4Sheet, (byte) 0, (byte) -1, (byte) -1, pixelX, pixelY, 20, 0, 5, false, true, true);
                moveCost = 150;
                attackStyle = 0;
                if (this.leader != null) {
                    moveTo(this.leader.getMoveDirection(), this.leader);
                }
                charged = true;
                forceAttack = true;
                break;
            case -3:
                // Kind -3 has neither sprite nor animator, so render() draws nothing for it and
                // setPosition() only clears the victim's hp when the victim is on the ground.
                placed = true;
                idle = true;
                break;
            case -1:
                // Same as -3, but it kills airborne victims too and triggers when a unit's pixel
                // centre is within reachDistance of its tile centre rather than on the exact tile.
                placed = true;
                idle = true;
                attackStyle = -1;
                break;
            case 0:
                // Seekers are not launched here. acted stays false until update() finds a target
                // within reachDistance. The 75-tick delay detonates them only once they are idle.
                sprite = new Sprite(GameWorld.kind0Sheet, (byte) 2, (byte) -1, (byte) -1, pixelX, pixelY, 200, 1, 10, false, true, false);
                sprite.overlayType = Sprite.TYPE_TWO;
                moveCost = 160;
                shots = 75;
                delay = 75;
                attackStyle = 5;
                spriteIndex = 1;
                canAttack = true;
                break;
            case 1:
                sprite = new Sprite(GameWorld.kind1Sheet, (byte) 2, (byte) -1, (byte) -1, pixelX, pixelY, 200, 100, 0, false, true, false);
                sprite.overlayType = Sprite.TYPE_TWO;
                moveCost = 100;
                shots = 75;
                delay = 75;
                attackStyle = 5;
                spriteIndex = 8;
                canAttack = true;
                break;
            case 2:
                // Starts its spin at a random frame from 0 to frameCount - 1.
                sprite = new Sprite(GameWorld.kind2Sheet, (byte) 0, (byte) -1, (byte) -1, pixelX, pixelY, 300, 0, 1, false, true, false);
                sprite.overlayType = Sprite.TYPE_TWO;
                sprite.animator.currentFrame = (byte) GameState.rng.nextInt(sprite.animator.sheet.frameCount);
                moveCost = 100;
                attackStyle = 1;
                spriteIndex = 2;
                if (this.leader != null) {
                    moveTo(this.leader.getMoveDirection(), this.leader);
                }
                charged = true;
                break;
            case 3:
                sprite = new Sprite(GameWorld.kind3Sheet, (byte) 2, (byte) -1, (byte) -1, pixelX, pixelY, 100, 0, 1, false, true, false);
                sprite.overlayType = Sprite.TYPE_TWO;
                moveCost = 150;
                shots = -1;
                delay = -1;
                attackStyle = 2;
                spriteIndex = 1;
                if (this.leader != null) {
                    moveTo(this.leader.getMoveDirection(), this.leader);
                }
                charged = true;
                break;
            case 4:
                // Kind 4 starts idle. In update() it waits for a first wall hit, then redirects
                // toward a target.
                sprite = new Sprite(GameWorld.kind4Sheet, (byte) 2, (byte) -1, (byte) -1, pixelX, pixelY, 100, 0, 1, false, true, false);
                sprite.overlayType = Sprite.TYPE_TWO;
                moveCost = 150;
                shots = -1;
                delay = -1;
                attackStyle = 2;
                idle = true;
                spriteIndex = 8;
                if (this.leader != null) {
                    moveTo(this.leader.getMoveDirection(), this.leader);
                }
                charged = true;
                break;
            case 5:
                sprite = new Sprite(GameWorld.kind5Sheet, (byte) 2, (byte) -1, (byte) -1, pixelX, pixelY, 200, 100, 0, false, true, false);
                sprite.overlayType = Sprite.TYPE_TWO;
                // Kind 5 may move over blocked tiles, and update() redirects it on each wall hit.
                sprite.canWalkBlocked = true;
                moveCost = 50;
                attackStyle = 5;
                spriteIndex = 1;
                if (this.leader != null) {
                    moveTo(this.leader.getMoveDirection(), this.leader);
                } else {
                    // Without a leader, kind 5 still launches, toward direction 0 with no target.
                    moveTo((byte) 0, null);
                }
                charged = true;
                break;
            case 6:
                sprite = new Sprite(GameWorld.kind6Sheet, (byte) 2, (byte) -1, (byte) -1, pixelX, pixelY, 200, 100, 0, false, true, false);
                sprite.overlayType = Sprite.TYPE_TWO;
                sprite.canWalkBlocked = true;
                moveCost = 60;
                attackStyle = 5;
                // Because delay starts at 0, an ordinary detonation finishes kind 6 immediately.
                // Only a retarget strike in update() first sets delay to 1, which lets that
                // setPosition() call return early, reset delay to 0 and keep the object alive.
                shots = 1;
                delay = 0;
                spriteIndex = 8;
                if (this.leader != null) {
                    moveTo(this.leader.getMoveDirection(), this.leader);
                }
                charged = true;
                break;
            case 7:
                // Kinds 7 and 8 launch with a 60-unit rise and never seek targets in update().
                sprite = new Sprite(GameWorld.kind7Sheet, (byte) 0, (byte) -1, (byte) -1, pixelX, pixelY, 200, 0, 100, false, false, false);
                sprite.overlayType = Sprite.TYPE_TWO;
                if (path != null) {
                    // Launch strength grows with the first queued byte, e.g. path[0] = 12 gives a
                    // moveCost of 72.
                    moveCost = path[0] * 6;
                } else {
                    moveCost = 60;
                }
                shots = -1;
                delay = -1;
                attackStyle = 5;
                spriteIndex = 5;
                if (this.leader != null) {
                    moveTo(this.leader.getMoveDirection(), this.leader);
                }
                sprite.slowsDown = true;
                charged = true;
                active = true;
                break;
            case 8:
                // Kind 8 also homes on the actor whose id is path[1], so a non-null path must hold
                // at least two bytes.
                sprite = new Sprite(GameWorld.kind8Sheet, (byte) 0, (byte) -1, (byte) -1, pixelX, pixelY, 200, 0, 100, false, false, false);
                sprite.overlayType = Sprite.TYPE_TWO;
                if (path != null) {
                    moveCost = path[0] * 6;
                } else {
                    moveCost = 60;
                }
                shots = -1;
                delay = -1;
                attackStyle = 5;
                spriteIndex = 7;
                if (this.leader != null) {
                    moveTo(this.leader.getMoveDirection(), this.leader);
                }
                sprite.slowsDown = true;
                charged = true;
                active = true;
                break;
            case 9:
                sprite = new Sprite(GameWorld.kind9Sheet, (byte) 0, (byte) -1, (byte) -1, pixelX, pixelY, 50, 0, 5, false, true, false);
                sprite.overlayType = Sprite.TYPE_ONE;
                // Starts at a random frame, like kind 2.
                sprite.animator.currentFrame = (byte) GameState.rng.nextInt(sprite.animator.sheet.frameCount);
                moveCost = 100;
                // Kind 9 counts down its fuse from blastTicks (250) ticks once it is moving.
                delay = shots = blastTicks;
                attackStyle = 2;
                spriteIndex = 3;
                if (this.leader != null) {
                    moveTo(this.leader.getMoveDirection(), this.leader);
                    // With destination cleared, a later setPosition() takes the stationary blast
                    // branch unless update() assigns a new target first.
                    destination = null;
                }
                charged = true;
                break;
            case 10:
                // Kind 10 has no sprite. It is drawn from its animator at the tile centre and
                // triggered by units entering the tile.
                animator = new Animation(GameWorld.kind10Sheet);
                animator.currentFrame = (byte) GameState.rng.nextInt(animator.sheet.frameCount);
                attackStyle = 0;
                // With no leader, the trap is idle and live at once; with a leader, update() waits
                // for the leader to leave the tile first.
                if (leader == null) {
                    idle = true;
                }
                waiting = true;
                placed = true;
                break;
            case 11:
                animator = new Animation(GameWorld.kind11Sheet);
                spriteIndex = 0;
                // Kind 11 can fire as many times as the leader's charge count allows; each trigger
                // lowers delay and the object finishes at zero.
                delay = shots = Actor.getExtraCharges(this.leader);
                attackStyle = 0;
                if (leader == null) {
                    idle = true;
                }
                acted = false;
                waiting = true;
                placed = true;
                break;
            case 12:
                // Starts on a random frame of its sheet and carries a 100-tick timer.
                sprite = new Sprite(GameWorld.kind12Sheet, (byte) GameState.rng.nextInt(GameWorld.kind12Sheet.frameCount), (byte) -1, (byte) -1, pixelX, pixelY, 1000, 0, 100, false, true, false);
                sprite.overlayType = Sprite.TYPE_TWO;
                sprite.slowsDown = true;
                moveCost = 100;
                shots = 100;
                delay = 100;
                attackStyle = 5;
                spriteIndex = 4;
                canAttack = true;
                break;
            case 13:
                // Kind 13 fires a projectile from its tile centre when triggered and sets the
                // projectile's state to its last frame.
                animator = new Animation(GameWorld.kind13Sheet);
                spriteIndex = 6;
                attackStyle = 2;
                if (leader == null) {
                    idle = true;
                }
                acted = false;
                waiting = true;
                placed = true;
                break;
            default:
                break;
        }
        // Kind -5 is launched without collision so it does not hit its own starting tile; update()
        // restores the saved flag once it leaves its home cell.
        if (sprite != null &&
                charged && kind == -5) {
            savedFlag = sprite.collides;
            sprite.collides = false;
        }
        if (placed) {
            // Placed objects mark their tile as taken at creation; finish() clears the mark again.
            setOccupied(cellX, cellY, false);
        }
        // When the world list does not exist yet, the object is built but not registered.
        if (GameWorld.bombs != null) {
            GameWorld.bombs.addElement(this);
        }
    }

    /**
     * Thin factory. Construction already registers the object and may launch it.
     */
    public static Bomb create(byte actorKind, byte spawnX, byte spawnY, Actor parentActor, byte[] queuedPath) {
        Bomb actor;
        actor = new Bomb(actorKind, spawnX, spawnY, parentActor, queuedPath);
        return actor;
    }

    /**
     * Flips the tile flag only when it currently equals the reserved argument, so a repeated call
     * with the same argument changes nothing.
     */
    private static void setOccupied(byte tx, byte ty, boolean reserved) {
        // With reserved false, a free tile becomes taken; with reserved true, a taken tile becomes
        // free. Out-of-range tiles and a missing grid are ignored.
        if (occupied != null && WorldObject.isTileInBounds(tx, ty) && occupied[tx][ty] == reserved)
            occupied[tx][ty] = !reserved;
    }

    /**
     * Kinds 0, 1 and 12, which take the first branch of update() and launch only when a target
     * comes within reach.
     */
    public static boolean isSeekerType(byte actorType) {
        if (actorType != 0 && actorType != 12 && actorType != 1)
            return false;
        return true;
    }

    /**
     * Kinds 10, 11, -1, -3 and 13, which take the placed-trap branch of update().
     */
    public static boolean isPlacedType(byte actorType) {
        if (actorType != 10 && actorType != 11 && actorType != -1 && actorType != -3 && actorType != 13)
            return false;
        return true;
    }

    /**
     * The ten kinds 2..9, -4 and -5, which take the thrown branch of update(). Kind -6 and
     * unlisted kinds fall through to the last branch.
     */
    public static boolean isThrownType(byte actorType) {
        if (actorType != 2 && actorType != 9 && actorType != 5 && actorType != 3 && actorType != 7 && actorType != 4 && actorType != 6 && actorType != 8 && actorType != -4 && actorType != -5)
            return false;
        return true;
    }

    /**
     * Kinds 7 and 8, the only thrown kinds that never look for targets while flying.
     */
    public static boolean isShellType(byte actorType) {
        if (actorType != 7 && actorType != 8)
            return false;
        return true;
    }

    /**
     * Seven kinds: 0, 1, 5, 6, 7, 8 and 12.
     */
    public static boolean isWideBlastType(byte actorType) {
        if (actorType != 0 && actorType != 5 && actorType != 12 && actorType != 7 && actorType != 1 && actorType != 6 && actorType != 8)
            return false;
        return true;
    }

    /**
     * True only while active is set on kind 7, 8 or -6. For kinds 7 and 8, active mirrors
     * sprite.knockedBack each tick.
     */
    public final boolean isCaptureReady() {
        if (active &&
                (kind == 7 || kind == 8 || kind == -6))
            return true;
        return false;
    }

    /**
     * Scans the object list twice, first to size the result array and then to fill it. An empty
     * array is returned when nothing matches, never null. Every element of GameWorld.bombs is
     * cast to Bomb.
     */
    public static Bomb[] findBombsAt(int tx, int ty) {
        // Matches on the current cell only, with no check of finished, so objects already finished
        // but still listed are included.
        int matchCount = 0;
        for (int i = 0; i < GameWorld.bombs.size(); i++) {
            Bomb a;
            if ((a = (Bomb) GameWorld.bombs.elementAt(i)) != null &&
                    a.cellX == tx && a.cellY == ty)
                matchCount++;
        }
        Bomb[] results = new Bomb[matchCount];
        int idx = 0;
        for (int j = 0; j < GameWorld.bombs.size(); j++) {
            Bomb a;
            if ((a = (Bomb) GameWorld.bombs.elementAt(j)) != null &&
                    a.cellX == tx && a.cellY == ty)
                results[idx++] = a;
        }
        return results;
    }

    /**
     * Returns null rather than an empty array when no placed, waiting object sits on the tile.
     */
    public static Bomb[] findArmedBombsAt(int tx, int ty) {
        Bomb[] actors;
        if ((actors = findBombsAt(tx, ty)) != null) {
            Bomb[] result = null;
            // First pass counts, second pass fills
            for (byte pass = 0; pass < 2; pass++) {
                int count = 0;
                for (byte i = 0; i < actors.length; i++) {
                    if (actors[i].placed &&
                            actors[i].waiting)
                        if (pass == 0) {
                            count++;
                        } else {
                            // The second pass restarts count at 0 and uses it as the fill index,
                            // so both passes must see the same flags.
                            result[count++] = actors[i];
                        }
                }
                if (pass == 0) {
                    if (count == 0)
                        return null;
                    result = new Bomb[count];
                }
            }
            return result;
        }
        return null;
    }

    /**
     * True while a seeker on the tile has not launched yet, because only seekers set canAttack.
     */
    public static boolean hasReadyAttacker(byte tx, byte ty) {
        Bomb[] actors;
        if ((actors = findBombsAt(tx, ty)) != null) {
            for (byte i = 0; i < actors.length; i++) {
                if (actors[i].canAttack &&
                        !actors[i].acted)
                    return true;
            }
        }
        return false;
    }

    /**
     * True when any object on the tile is a placed kind, whether or not it is still armed.
     */
    public static boolean hasPlacedBombAt(byte tx, byte ty) {
        Bomb[] actors;
        if ((actors = findBombsAt(tx, ty)) != null) {
            for (byte i = 0; i < actors.length; i++) {
                if (actors[i].placed)
                    return true;
            }
        }
        return false;
    }

    /**
     * Does nothing once the object has acted, so each launch happens at most once unless the
     * caller clears acted first.
     */
    public final void moveTo(byte direction, Actor target) {
        if (acted)
            return;
        // A land unit aimed at a non-leader target of type 3 whose bot difficulty is at most 1, or
        // of type 9, fires on the spot at a third of its power instead of moving.
        if (isSeekerType(kind) && target != null &&
                leader != target) {
            boolean hit = false;
            if (target.controller != null &&
                    ((target.type == 3 && target.controller.difficulty <= 1) ||
                            target.type == 9)) {
                attackStyle = 1;
                // A third of the power, using integer division: 90 becomes 30, and 2 becomes 0, in
                // which case no projectile spawns.
                power /= 3;
                hit = true;
            }
            if (hit) {
                // Fires where the unit stands, without moving; acted stays false because of the
                // early return.
                setPosition(cellX, cellY, false, true);
                return;
            }
        }
        // duration is the third setVelocity argument, the upward launch speed. Kind -6 uses 60 and
        // moves on it alone.
        int duration = 0;
        if (kind == -4)
            duration = 20;
        if (kind == -5)
            duration = 30;
        if (kind == -6)
            duration = 60;
        if (kind == 0)
            duration = 0;
        if (kind == 3 || kind == 4)
            duration = 30;
        if (kind == 2)
            duration = 30;
        if (kind == 5 || kind == 6)
            duration = 40;
        if (kind == 9)
            duration = 30;
        if (kind == 12)
            duration = 30;
        if (kind == 7 || kind == 8)
            duration = 60;
        if (kind == 1)
            duration = 30;
        // A unit already sliding launches with no upward arc.
        if (sprite.sliding)
            duration = 0;
        int dx = 0;
        int dy = 0;
        // Direction 0 is +y, 1 is -x, 2 is -y and 3 is +x, each at moveCost. For example,
        // direction 3 with moveCost 150 gives dx 150, dy 0. Any other value leaves the sprite with
        // no planar speed.
        switch (direction) {
            case 0:
                dy = moveCost;
                break;
            case 1:
                dx = -moveCost;
                break;
            case 2:
                dy = -moveCost;
                break;
            case 3:
                dx = moveCost;
                break;
            default:
                break;
        }
        // Kind -6 keeps its planar velocity at zero and only rises.
        if (kind == -6) {
            dy = 0;
            dx = 0;
        }
        sprite.setVelocity(dx, dy, duration);
        destination = target;
        // Rolling kinds 0, 1, 3 and 4 start a looping sequence from frame 2, mirrored when moving
        // down faster than 1 unit or moving left.
        if (kind == 0 || kind == 3 ||
                kind == 1 || kind == 4) {
            boolean flipH = false;
            if (sprite.velocityY > 1) {
                flipH = true;
            } else if (sprite.velocityX < 0) {
                flipH = true;
            }
            sprite.animator.startSequence(null, (byte) 0, (byte) 2, (byte) -1, (byte) sprite.animator.sheet.frameCount, true, flipH, (byte) 10);
        }
        if (kind == 2 || kind == 9 || kind == 12)
            sprite.animator.playDefault(true, false, (byte) 1);
        // Set last, so an early return in the branch above leaves acted unchanged.
        acted = true;
    }

    /**
     * Public entry that triggers or detonates at the given tile. isDeath true skips the networking
     * gate for placed traps.
     */
    public final void setPosition(byte tx, byte ty, boolean isDeath) {
        setPosition(tx, ty, isDeath, false);
    }

    /**
     * On a client that is not offline, a placed trap only notifies the local player and fires
     * nothing itself. On the server, a trap whose victim is remote is skipped, and the remote side
     * handles it.
     */
    private void setPosition(byte tx, byte ty, boolean isDeath, boolean skipReachCheck) {
        if (placed && !isDeath)
            if (!GameWorld.isHost) {
                if (!GameWorld.isCampaign()) {
                    if (GameWorld.player == targetActor)
                        targetActor.interactAt(false, tx, ty, true, false);
                    return;
                }
            } else if (targetActor != null) {
                if (GameState.world.isRemote(targetActor.id))
                    return;
                targetActor.interactAt(false, tx, ty, true, false);
            }
        if (targetActor != null) {
            // Trap kinds -1, -2 and -3 only set the victim's hp to 0 and never spawn a projectile.
            // Kind -3 spares airborne victims.
            if (kind == -1 || kind == -2) {
                if (GameWorld.isHost || GameWorld.isCampaign())
                    targetActor.setPendingHp(0, 0, 0, false, false);
                return;
            }
            if (kind == -3) {
                if (GameWorld.isHost || GameWorld.isCampaign())
                    if (!targetActor.isAirborne())
                        targetActor.setPendingHp(0, 0, 0, false, false);
                return;
            }
            if (kind == 11) {
                // Fires only while armed. update() clears acted and re-arms the trap once no unit
                // stands on its tile.
                if (!waiting)
                    return;
                if (targetActor.isRemoved())
                    return;
                // Against a type-2 victim, or a victim with fixed power, the trap spends all its
                // charges at once.
                if (targetActor.type == 2)
                    delay = 0;
                if (targetActor.hasFixedPower) {
                    // A victim with fixed power sets the trap's damage to that value, and with
                    // delay forced to 0 the decrement below reaches -1 and finishes it.
                    power = targetActor.fixedPower;
                    delay = 0;
                } else {
                    active = true;
                    animator.playing = false;
                    animator.play(walkFrames, false, false, (byte) 0);
                }
                // In online play, non-allied victims take half damage.
                if (!GameWorld.isCampaign() && BotBrain.isEnemy(targetActor, leader))
                    power /= 2;
                // Each trigger spends one charge; with 3 charges the trap finishes on its third
                // trigger.
                delay--;
                if (delay <= 0)
                    finish();
                waiting = false;
                acted = true;
                // The sound plays only when the tile is inside the view.
                if (WorldObject.isInsideView(tx, ty))
                    GameState.soundPlayer.playEffect(GameState.rakeSoundId, 0);
            } else {
                if (kind == 10) {
                    if (GameWorld.isHost || GameWorld.isCampaign()) {
                        // A type-2 victim returns before finish(), so the trap stays armed for
                        // another unit.
                        if (targetActor.type == 2)
                            return;
                        // Mode 2 is the default. It becomes 0 online when friendly fire is off and
                        // the victim is an enemy of the leader.
                        int mode = 2;
                        byte targetOwner = -1;
                        if (leader != null)
                            targetOwner = leader.id;
                        byte moduleFlag = GameWorld.zoneAt(cellX, cellY);
                        if (!GameWorld.isCampaign() && !GameState.friendlyFire &&
                                BotBrain.isEnemy(targetActor, leader))
                            mode = 0;
                        // power is narrowed to a byte here, so only values up to 127 pass
                        // unchanged. The owner id is -1 without a leader.
                        targetActor.push(cellX, cellY, targetActor.dir, (byte) power, false, false, false, moduleFlag, targetOwner, (byte) 2, (byte) mode);
                    }
                    // Reached on every side after the gate above, so kind 10 is used up after one
                    // trigger even where the push itself runs elsewhere.
                    finish();
                    return;
                }
                if (kind == 13)
                    if (!GameWorld.isCampaign() && !GameState.friendlyFire &&
                            BotBrain.isEnemy(targetActor, leader))
                        return;
            }
        }
        // Guards against a second firing while the first one is still in progress. Kind 11 clears
        // the guard right away, because it can fire again.
        if (moving)
            return;
        moving = true;
        if (kind == 11)
            moving = false;
        if ((kind == 0 || kind == 12 ||
                kind == 1) && acted) {
            // Cuts power to two thirds once a land unit has already launched, e.g. 90 becomes 180
            // / 3 = 60.
            power = (power << 1) / 3;
            attackStyle = 3;
        }
        // Placed kinds have no sprite, so their projectile starts from the centre of the tile
        // passed in.
        int pixelX = tx * 30 + 15;
        int pixelY = ty * 30 + 15;
        int projOffset = 0;
        if (sprite != null) {
            // The sprite stores positions scaled by 10, so pixel coordinates are pixelX / 10.
            pixelX = ((WorldObject) sprite).pixelX / 10;
            pixelY = ((WorldObject) sprite).pixelY / 10;
            projOffset = sprite.offsetY;
            // Kind 2 starts its projectile 5 units higher than its sprite.
            if (kind == 2)
                projOffset -= 5;
        }
        Turret projectile;
        // No projectile is spawned when power is 0, for example after integer division has reduced
        // it to zero.
        if (power != 0 && (projectile = Turret.create(spriteIndex, attackStyle, pixelX, pixelY, projOffset, power, leader, destination, kind)) != null) {
            if (kind == 2) {
                if (WorldObject.isInsideView(tx, ty))
                    GameState.soundPlayer.playEffect(GameState.rakeSoundId, 0);
                // The splash value comes from the leader's skill duration and is doubled in
                // campaign, for example 3 becomes 6.
                projectile.splashMode = (byte) Actor.getSkillDuration(leader, kind);
                if (GameWorld.isCampaign())
                    projectile.splashMode <<= 1;
            }
            // The kind-9 projectile is launched with the same 250-tick fuse and the current
            // destination.
            if (kind == 9)
                projectile.launch(blastTicks, destination);
            if (kind == 13)
                projectile.state = (byte) (projectile.mainSprite.frameCount - 1);
        }
        if (WorldObject.isTileInBounds(tx, ty)) {
            // These kinds play the explosion sound when in view and leave debris: heavy debris for
            // 12, 7, -6 and 8, ordinary debris for the rest.
            if (kind == 0 || kind == 5 ||
                    kind == 3 || kind == 12 ||
                    kind == 7 || kind == -6 ||
                    kind == 1 || kind == 4 ||
                    kind == 6 || kind == 8) {
                if (WorldObject.isInsideView(tx, ty))
                    GameState.soundPlayer.playEffect(GameState.explosionSoundId, 0);
                if (kind == 12 || kind == 7 ||
                        kind == -6 || kind == -5 ||
                        kind == 8) {
                    if (GameWorld.heavyDebrisSheet != null)
                        new MapObject(GameWorld.heavyDebrisSheet, (byte) GameState.rng.nextInt(GameWorld.heavyDebrisSheet.frameCount), ((WorldObject) sprite).pixelX / 10, ((WorldObject) sprite).pixelY / 10, GameState.comboCount);
                } else if (GameWorld.debrisSheet != null) {
                    new MapObject(GameWorld.debrisSheet, (byte) GameState.rng.nextInt(GameWorld.debrisSheet.frameCount), ((WorldObject) sprite).pixelX / 10, ((WorldObject) sprite).pixelY / 10, GameState.comboCount);
                }
            }
            // A kind-9 blast with no destination stops the sprite where it is, adds a blast
            // particle effect lasting blastTicks, and leaves a mark whose last argument is shots
            // (250).
            if (kind == 9 && destination == null) {
                sprite.animator.stop();
                sprite.setVelocity(0, 0, 0);
                if (GameWorld.blastParticleSheet != null) {
                    Particle particle = new Particle((byte) 0, GameWorld.blastParticleSheet, 15, 0, 0, 0, 0);
                    new Effect(null, ((WorldObject) sprite).pixelX / 10, ((WorldObject) sprite).pixelY / 10, 0, 0, 20, blastTicks, particle);
                }
                new MapObject(GameWorld.blastMarkSheet, (byte) GameState.rng.nextInt(GameWorld.blastMarkSheet.frameCount), ((WorldObject) sprite).pixelX / 10, ((WorldObject) sprite).pixelY / 10, shots);
            }
        }
        // Kind 6 survives its first detonation: delay is set to 0 and the object stays alive. The
        // second detonation finishes it.
        if (kind != 11) {
            if (kind == 6 && delay != 0) {
                delay = 0;
                return;
            }
            finish();
            return;
        }
        // Only kind 11 gets here, because every other kind returns above.
        if (targetActor == GameWorld.player)
            GameWorld.shake(20, 10);
    }

    /**
     * Damage is applied only on the host or in campaign. Kind -4 still draws its hit mark, or its
     * miss mark when target is null, and the object is always finished.
     */
    private void attackTarget(Actor target) {
        if (target != null) {
            if (GameWorld.isHost || GameWorld.isCampaign())
                target.takeDamage(power, -1, kind, false);
            if (kind == -4 && GameWorld.hitMarkSheet != null) {
                new ParticleEffect(GameWorld.hitMarkSheet, sprite.pixelX / 10, sprite.pixelY / 10 - 10, (byte) 2, false, 1);
            }
        }
        if (target == null && kind == -4 && GameWorld.missMarkSheet != null) {
            new MapObject(GameWorld.missMarkSheet, (byte) GameState.rng.nextInt(GameWorld.missMarkSheet.frameCount), ((WorldObject) sprite).pixelX / 10, ((WorldObject) sprite).pixelY / 10, GameState.missCount);
        }
        finish();
    }

    /**
     * On odd ticks targetActor keeps its previous value, so a target can be up to one tick old.
     */
    private void pickTarget(byte typeFilter, int tx, int ty) {
        // Searched only every other tick
        if (GameWorld.tickCount % 2L == 0L)
            targetActor = Actor.findNearest(tx, ty, null, -1, -1);
    }

    /**
     * One tick of behaviour. The kind chooses one of four branches, and a branch that triggers
     * leaves through the labelled break to the final bounds check.
     */
    public final void update() {
        // Every branch ends at the bounds check below
        tick:
        {
            if (isSeekerType(kind)) {
                Bomb actor = this;
                // Moves first, then copies the sprite's tile into cellX and cellY, so proximity
                // checks use this tick's position.
                actor.sprite.move();
                int tx = ((WorldObject) actor.sprite).pixelX / 10;
                int ty = ((WorldObject) actor.sprite).pixelY / 10;
                actor.cellX = actor.sprite.tileX;
                actor.cellY = actor.sprite.tileY;
                if (!actor.idle) {
                    // A pending returnHome relaunches the seeker toward the leader in the leader's
                    // move direction, once the leader's timers allow it.
                    if (actor.returnHome && actor.leader != null &&
                            actor.leader.attackTimer <= 5 && actor.leader.cooldown <= 0) {
                        actor.returnHome = false;
                        actor.moveTo(actor.leader.getMoveDirection(), actor.leader);
                    }
                    // The unit detaches from its leader once it is at least reachDistance (20)
                    // pixels away and on a different tile.
                    if (actor.leader != null &&
                            WorldObject.distance(((WorldObject) actor.leader).pixelX / 10, ((WorldObject) actor.leader).pixelY / 10, tx, ty) >= reachDistance &&
                            (actor.leader.tileX != actor.sprite.tileX || actor.leader.tileY != actor.sprite.tileY))
                        actor.idle = true;
                }
                if (actor.idle) {
                    actor.pickTarget((byte) -1, tx, ty);
                    // An unlaunched seeker charges a target closer than reachDistance. A launched
                    // one that has drifted farther than reachDistance from its target becomes
                    // waiting.
                    if (!actor.waiting && actor.targetActor != null &&
                            (actor.kind == 0 || actor.kind == 12 || actor.kind == 1)) {
                        if (!actor.acted) {
                            if (WorldObject.distance(((WorldObject) actor.targetActor).pixelX / 10, ((WorldObject) actor.targetActor).pixelY / 10, tx, ty) < reachDistance) {
                                actor.moveTo(actor.targetActor.getMoveDirection(), actor.targetActor);
                                break tick;
                            }
                        } else if (WorldObject.distance(((WorldObject) actor.targetActor).pixelX / 10, ((WorldObject) actor.targetActor).pixelY / 10, tx, ty) > reachDistance) {
                            actor.waiting = true;
                        }
                    }
                    // A waiting seeker detonates on the target's tile once the target is within
                    // reachDistance of it.
                    if (actor.waiting && actor.targetActor != null &&
                            WorldObject.distance(((WorldObject) actor.targetActor).pixelX / 10, ((WorldObject) actor.targetActor).pixelY / 10, tx, ty) < reachDistance) {
                        actor.setPosition(actor.targetActor.tileX, actor.targetActor.tileY, false);
                    }
                    // A bouncing kind 12 stops animating and clears acted and waiting, which lets
                    // it charge again at the next target in reach.
                    if (actor.kind == 12 && actor.sprite != null && actor.sprite.bounced) {
                        actor.sprite.animator.stop();
                        actor.acted = false;
                        actor.waiting = false;
                    }
                    actor.updateState();
                    // A delay of -1 means the unit has no timer. Any other value counts down each
                    // tick and detonates the unit on reaching 0.
                    if (actor.delay != -1) {
                        actor.delay--;
                        if (actor.delay <= 0)
                            actor.setPosition(actor.cellX, actor.cellY, false);
                    }
                }
            } else if (isPlacedType(kind)) {
                Bomb actor = this;
                if (animator != null)
                    actor.animator.update();
                if (!actor.idle) {
                    // A pending returnHome fires the trap on the leader at its own tile and ends
                    // the tick.
                    if (actor.returnHome && actor.leader != null &&
                            actor.leader.attackTimer <= 5 && actor.leader.cooldown <= 0) {
                        actor.returnHome = false;
                        actor.targetActor = actor.leader;
                        actor.setPosition(actor.cellX, actor.cellY, false);
                        break tick;
                    }
                    // The trap stays inert until its leader stands on a different tile.
                    if (actor.leader != null &&
                            (actor.leader.tileX != actor.cellX || actor.leader.tileY != actor.cellY))
                        actor.idle = true;
                }
                if (actor.idle) {
                    Actor[] found;
                    // The first unit found on the tile replaces targetActor. If none is found, the
                    // previous target stays.
                    if ((found = Actor.findUnitsAt(actor.cellX, actor.cellY, 2, null)) != null)
                        actor.targetActor = found[0];
                    if (actor.targetActor != null) {
                        // Kind -1 triggers on pixel distance to its tile centre. Every trap also
                        // triggers when the target's tile equals its own.
                        if (actor.kind == -1 &&
                                WorldObject.distance(((WorldObject) actor.targetActor).pixelX / 10, ((WorldObject) actor.targetActor).pixelY / 10, actor.cellX * 30 + 15, actor.cellY * 30 + 15) < reachDistance) {
                            actor.setPosition(actor.cellX, actor.cellY, false);
                            break tick;
                        }
                        if (actor.targetActor.tileX == actor.cellX &&
                                actor.targetActor.tileY == actor.cellY) {
                            actor.setPosition(actor.cellX, actor.cellY, false);
                            break tick;
                        }
                    }
                    // Kind 11 re-arms only after it has fired and its tile is empty, so a unit
                    // standing on it is not hit again every tick.
                    if (actor.kind == 11 && actor.acted &&
                            Actor.findUnitsAt(actor.cellX, actor.cellY, 2, null) == null) {
                        // Resets the kind 11 animation only after frame 10 has been reached, then
                        // re-arms the trap.
                        if (actor.animator.currentFrame >= 10) {
                            actor.active = false;
                            actor.animator.playing = false;
                            actor.animator.play(attackFrames, false, false, (byte) 0);
                        }
                        actor.acted = false;
                        actor.waiting = true;
                    }
                }
                if (actor.kind == 11)
                    if (GameWorld.player != null) {
                        // active is cleared on every tick for kind 11 before the proximity check
                        // runs.
                        actor.active = false;
                        int tx = actor.cellX * 30 + 15;
                        int ty = actor.cellY * 30 + 15;
                        // The animation opens when the local player comes within alertRange (37)
                        // pixels and closes again when the player moves away.
                        if (WorldObject.distance(GameWorld.player.pixelX / 10, GameWorld.player.pixelY / 10, tx, ty) < alertRange) {
                            if (actor.animator.currentFrame == 0)
                                actor.animator.moveTo((byte) 4, (byte) 1);
                        } else if (actor.animator.currentFrame != 0) {
                            actor.animator.moveTo((byte) 0, (byte) 1);
                        }
                    } else if (actor.animator.currentFrame != 0) {
                        actor.animator.moveTo((byte) 0, (byte) 1);
                    }
            } else if (isThrownType(kind)) {
                Bomb actor = this;
                actor.sprite.move();
                int tx = ((WorldObject) actor.sprite).pixelX / 10;
                int ty = ((WorldObject) actor.sprite).pixelY / 10;
                actor.cellX = actor.sprite.tileX;
                actor.cellY = actor.sprite.tileY;
                // For kinds 7, 8 and -6, this value is what isCaptureReady() reports.
                actor.active = actor.sprite.knockedBack;
                // Kind -5 gets its collision back once it leaves its spawn tile.
                if (actor.kind == -5 &&
                        (actor.cellX != actor.homeX || actor.cellY != actor.homeY))
                    actor.sprite.collides = actor.savedFlag;
                // The object becomes waiting once it is at least reachDistance from its leader and
                // on another tile, or at once without a leader.
                if (!actor.waiting)
                    if (actor.leader != null) {
                        if (WorldObject.distance(((WorldObject) actor.leader).pixelX / 10, ((WorldObject) actor.leader).pixelY / 10, tx, ty) >= reachDistance &&
                                (actor.leader.tileX != actor.cellX || actor.leader.tileY != actor.cellY))
                            actor.waiting = true;
                    } else {
                        actor.waiting = true;
                    }
                // Kinds 7 and 8 never pick targets here, so they only detonate by contact.
                if (actor.waiting &&
                        actor.kind != 7 && actor.kind != 8) {
                    actor.pickTarget((byte) -1, tx, ty);
                    if (actor.targetActor != null &&
                            WorldObject.distance(((WorldObject) actor.targetActor).pixelX / 10, ((WorldObject) actor.targetActor).pixelY / 10, ((WorldObject) actor.sprite).pixelX / 10, ((WorldObject) actor.sprite).pixelY / 10) < reachDistance) {
                        // Kind 9 adopts a target in reach as its destination, unless that target
                        // is its own leader.
                        if (actor.kind == 9 &&
                                actor.targetActor != actor.leader)
                            actor.destination = actor.targetActor;
                        if (actor.forceAttack) {
                            actor.attackTarget(actor.targetActor);
                        } else if (actor.kind == 6) {
                            // Kind 6 spends one of its shots only when the target stands on a tile
                            // it has not yet struck. homeX/homeY are reused to remember that last
                            // struck tile.
                            if (actor.homeX != actor.targetActor.tileX || actor.homeY != actor.targetActor.tileY)
                                if (actor.shots > 0) {
                                    actor.shots--;
                                    actor.delay = 1;
                                    actor.homeX = actor.targetActor.tileX;
                                    actor.homeY = actor.targetActor.tileY;
                                    actor.setPosition(actor.targetActor.tileX, actor.targetActor.tileY, false);
                                    actor.moving = false;
                                } else {
                                    actor.setPosition(actor.targetActor.tileX, actor.targetActor.tileY, false);
                                }
                        } else {
                            actor.setPosition(actor.targetActor.tileX, actor.targetActor.tileY, false);
                        }
                    }
                }
                // A landing or wall contact detonates the object, except for bouncing kinds 4, 5
                // and 6, and except for kind -5 until it is waiting.
                if (actor.kind != 5 &&
                        actor.kind != 6 &&
                        actor.kind != 4 && (actor.waiting || actor.kind != -5) &&
                        actor.acted &&
                        (actor.sprite.lastBlockType != 0 || actor.sprite.bounced)) {
                    // Kind -4 hitting a wall calls attackTarget(null), which leaves a miss mark
                    // and finishes the object.
                    if (actor.forceAttack) {
                        actor.attackTarget(null);
                    } else {
                        actor.setPosition(actor.cellX, actor.cellY, false);
                    }
                    actor.sprite.lastBlockType = 0;
                    actor.sprite.bounced = false;
                }
                if (actor.kind == 4) {
                    if (actor.idle) {
                        if (actor.waiting) {
                            if (actor.sprite.lastBlockType != 0) {
                                // For kind 4, pathStep acts as a small state: 0 means not yet
                                // bounced, 1 means released after the first wall hit, and 2 means
                                // redirected toward a target and moving.
                                if (actor.pathStep == 0) {
                                    actor.idle = false;
                                    actor.pathStep = 1;
                                } else {
                                    actor.setPosition(actor.cellX, actor.cellY, false);
                                }
                            } else if (actor.sprite.bounced && actor.pathStep != 2) {
                                actor.setPosition(actor.cellX, actor.cellY, false);
                                actor.sprite.bounced = false;
                            }
                            if (actor.pathStep == 2) {
                                actor.pathStep = 0;
                                actor.sprite.bounced = false;
                            }
                        }
                    } else if (actor.sprite.bounced) {
                        actor.sprite.bounced = false;
                        Actor target;
                        if ((target = BotBrain.findTarget(actor.sprite.tileX, actor.sprite.tileY, false, 5, actor.leader)) != null) {
                            actor.acted = false;
                            actor.sprite.periodic = 0;
                            actor.moveTo(BotBrain.directionBetween(actor.sprite.tileX, actor.sprite.tileY, target.tileX, target.tileY), actor.leader);
                            actor.idle = true;
                            actor.pathStep = 2;
                        } else {
                            actor.setPosition(actor.cellX, actor.cellY, false);
                        }
                    }
                }
                if (actor.kind == 3 || actor.kind == 4)
                    actor.updateState();
                // Kinds 5 and 6 gain 30 power on every wall hit or landing while they have a
                // leader, so 60 becomes 90 and then 120.
                if (actor.kind == 5 || actor.kind == 6)
                    if (actor.acted) {
                        if ((actor.sprite.lastBlockType != 0 || actor.sprite.bounced) &&
                                actor.leader != null)
                            actor.power += 30;
                        if (actor.sprite.lastBlockType != 0) {
                            // Shifts the sprite by a third of its velocity on the blocked axis:
                            // type 1 is x, type 2 is y. For example, velocityX 60 adds 20.
                            if (actor.sprite.lastBlockType == 1)
                                actor.sprite.pixelX += actor.sprite.velocityX / 3;
                            if (actor.sprite.lastBlockType == 2)
                                actor.sprite.pixelY += actor.sprite.velocityY / 3;
                            boolean needIdle = false;
                            // Queued path bytes are used as successive bounce directions. Once
                            // they run out, an object without a leader picks its own turn.
                            if (actor.path != null && actor.pathStep < actor.path.length) {
                                actor.acted = false;
                                actor.moveTo(actor.path[actor.pathStep], actor.leader);
                                actor.pathStep++;
                                actor.moved = true;
                            } else if (actor.leader == null) {
                                actor.acted = false;
                                byte dir = 0;
                                int dirFound = 0;
                                if (actor.sprite == null) {
                                    dir = 0;
                                } else {
                                    // Turn left or right if free, else reverse
                                    boolean leftOpen = false;
                                    boolean rightOpen = false;
                                    // The dominant axis gives the heading: a velocity of (50, -20)
                                    // gives 3, and (10, -40) gives 2.
                                    if (Math.abs(actor.sprite.velocityX) > Math.abs(actor.sprite.velocityY)) {
                                        dirFound = (actor.sprite.velocityX > 0) ? 3 : 1;
                                    } else {
                                        dirFound = (actor.sprite.velocityY > 0) ? 0 : 2;
                                    }
                                    // Left and right are the previous and next directions from the
                                    // heading, measured from the sprite's previous tile.
                                    byte lx = BotBrain.adjustByteX(BotBrain.previousDirection((byte) dirFound), actor.sprite.previousX);
                                    byte ly = BotBrain.adjustByteY(BotBrain.previousDirection((byte) dirFound), actor.sprite.previousY);
                                    // A tile counts as open when its walkMap value is nonzero.
                                    if (WorldObject.isTileInBounds(lx, ly) &&
                                            GameWorld.walkMap[lx][ly] != 0)
                                        leftOpen = true;
                                    byte rx = BotBrain.adjustByteX(BotBrain.nextDirection((byte) dirFound), actor.sprite.previousX);
                                    byte ry = BotBrain.adjustByteY(BotBrain.nextDirection((byte) dirFound), actor.sprite.previousY);
                                    if (WorldObject.isTileInBounds(rx, ry) &&
                                            GameWorld.walkMap[rx][ry] != 0)
                                        rightOpen = true;
                                    // When both sides are open, one is chosen at random, each with
                                    // probability one half.
                                    if (leftOpen && rightOpen) {
                                        if (GameState.rng.nextInt(2) == 0) {
                                            rightOpen = false;
                                        } else {
                                            leftOpen = false;
                                        }
                                    }
                                    if (leftOpen) {
                                        dir = BotBrain.previousDirection((byte) dirFound);
                                    } else if (rightOpen) {
                                        dir = BotBrain.nextDirection((byte) dirFound);
                                    } else {
                                        dir = BotBrain.oppositeDirection((byte) dirFound);
                                    }
                                }
                                actor.moveTo(dir, (Actor) null);
                                actor.moved = true;
                            } else {
                                needIdle = true;
                            }
                            // An object that is not yet waiting, or a leader-owned one with no
                            // queued directions left, detonates at this wall hit; otherwise it
                            // plays the bounce sound when in view.
                            if (!actor.waiting)
                                needIdle = true;
                            if (needIdle) {
                                actor.setPosition(actor.cellX, actor.cellY, false);
                            } else if (WorldObject.isInsideView(actor.cellX, actor.cellY)) {
                                GameState.soundPlayer.playEffect(GameState.boinkSoundId, 0);
                            }
                            actor.sprite.lastBlockType = 0;
                        }
                        if (actor.sprite.bounced) {
                            // Gives the object a fixed upward speed of 35 on each landing, which
                            // keeps it hopping.
                            actor.sprite.knockbackSpeed = 35;
                            actor.sprite.bounced = false;
                            if (!actor.sprite.animator.playing) {
                                boolean flipH = false;
                                if (actor.sprite.velocityY > 1) {
                                    flipH = true;
                                } else if (actor.sprite.velocityX < 0) {
                                    flipH = true;
                                }
                                actor.sprite.animator.play(deathFrames, true, flipH, (byte) 0);
                            }
                        }
                    }
                if (actor.kind == 8 && actor.path != null)
                    if (actor.targetActor == null) {
                        // Until the target resolves, kind 8 looks it up by the id in path[1] every
                        // tick.
                        actor.targetActor = Actor.findById(actor.path[1]);
                    } else if (actor.sprite != null) {
                        // Steps the sprite 20 position units per tick along each axis toward
                        // targetActor, so it trails the target rather than snapping to it; path[1]
                        // is read as the target's id.
                        if (actor.sprite.pixelX > actor.targetActor.pixelX) {
                            actor.sprite.pixelX -= 20;
                        } else if (actor.sprite.pixelX < actor.targetActor.pixelX) {
                            actor.sprite.pixelX += 20;
                        }
                        if (actor.sprite.pixelY > actor.targetActor.pixelY) {
                            actor.sprite.pixelY -= 20;
                        } else if (actor.sprite.pixelY < actor.targetActor.pixelY) {
                            actor.sprite.pixelY += 20;
                        }
                    }
                if (actor.kind == 9 &&
                        actor.acted) {
                    // Kind 9 detonates on its own when the fuse reaches 0; delay is then set to -1
                    // so the timer stops.
                    if (actor.moving && actor.delay > 0) {
                        // The fuse only runs once setPosition() has set moving, and it counts down
                        // from 250.
                        actor.delay--;
                        if (actor.delay <= 0) {
                            actor.delay = -1;
                            actor.finish();
                        }
                    }
                    // On a wall hit kind 9 is shifted by a third of its velocity and then stopped
                    // dead.
                    if (actor.sprite.lastBlockType != 0) {
                        if (actor.sprite.lastBlockType == 1) {
                            actor.sprite.pixelX += actor.sprite.velocityX / 3;
                        }
                        if (actor.sprite.lastBlockType == 2) {
                            actor.sprite.pixelY += actor.sprite.velocityY / 3;
                        }
                        actor.sprite.setVelocity(0, 0, 0);
                        actor.sprite.lastBlockType = 0;
                    }
                    if (actor.sprite.bounced) {
                        // A landing detonates kind 9 at its current tile.
                        actor.setPosition(actor.cellX, actor.cellY, false);
                        actor.sprite.bounced = false;
                    }
                }
                // Nudge the sprite back toward its tile's centre line
                if (actor.moved && actor.sprite != null)
                    if (Math.abs(actor.sprite.velocityY) > Math.abs(actor.sprite.velocityX)) {
                        if (actor.sprite.pixelX / 10 > actor.sprite.tileX * 30 + 15) {
                            actor.sprite.pixelX -= 5;
                        } else if (actor.sprite.pixelX / 10 < actor.sprite.tileX * 30 + 15) {
                            actor.sprite.pixelX += 5;
                        }
                    } else if (actor.sprite.pixelY / 10 > actor.sprite.tileY * 30 + 15) {
                        actor.sprite.pixelY -= 5;
                    } else if (actor.sprite.pixelY / 10 < actor.sprite.tileY * 30 + 15) {
                        actor.sprite.pixelY += 5;
                    }
            } else {
                // Handles kind -6 and any kind not matched above; only -6 does anything beyond
                // moving its sprite.
                Bomb actor = this;
                if (sprite != null)
                    actor.sprite.move();
                if (actor.kind == -6 && actor.sprite != null &&
                        actor.acted)
                    if (!actor.waiting) {
                        if (!actor.idle) {
                            // Phase one: the object rises until its upward speed drops to 10 or
                            // below. Phase two: it accelerates upward until it leaves the screen.
                            // It then re-enters from above the target tile and detonates once its
                            // height reaches 0.
                            if (actor.sprite.knockbackSpeed <= 10) {
                                actor.idle = true;
                                actor.sprite.rising = true;
                                if (GameWorld.smokeSheet != null) {
                                    Particle particle1 = new Particle((byte) 0, GameWorld.smokeSheet, 0, 0, 0, 0, 30);
                                    actor.effect = new Effect(actor.sprite, 0, 0, 0, 10, 3, -1, particle1);
                                }
                            }
                        } else {
                            // Upward speed grows by 10 each tick during the climb: 10, 20, 30 and
                            // so on.
                            actor.sprite.knockbackSpeed += 10;
                            actor.sprite.setVelocity(0, 0, actor.sprite.knockbackSpeed);
                            if (!actor.sprite.isInViewport()) {
                                actor.sprite.rising = false;
                                if (actor.effect != null)
                                    actor.effect.expired = true;
                                if (GameWorld.trailSheet != null) {
                                    Particle particle2 = new Particle((byte) 0, GameWorld.trailSheet, 5, 0, 0, 0, -10);
                                    actor.effect = new Effect(actor.sprite, 0, 0, 0, -30, 2, -1, particle2);
                                }
                                actor.waiting = true;
                                actor.sprite.animator.currentFrame = 1;
                                // Without a target, the object falls back onto the tile it is
                                // over.
                                if (actor.targetActor != null)
                                    actor.sprite.setTilePosition(actor.targetActor.tileX, actor.targetActor.tileY);
                                // Re-positions above the target, one screen height plus 30 up,
                                // with an upward velocity of -20, so it falls back until offsetY
                                // reaches 0.
                                actor.sprite.setKnockback(GameState.screenHeight + 30);
                                actor.sprite.setVelocity(0, 0, -20);
                            }
                        }
                    } else if (actor.sprite.offsetY <= 0) {
                        if (actor.effect != null) {
                            actor.effect.expired = true;
                            actor.effect = null;
                        }
                        actor.setPosition(actor.sprite.tileX, actor.sprite.tileY, false);
                    }
            }
        }
        // Any object that leaves the map is finished, whichever branch ran.
        if (!WorldObject.isTileInBounds(cellX, cellY))
            finish();
    }

    /**
     * Called by seekers and by kinds 3 and 4 after launch. It adjusts rolling animation speed and,
     * on a wall hit, slows and arms the unit.
     */
    private void updateState() {
        if ((kind == 0 || kind == 3 ||
                kind == 1 || kind == 4) && acted) {
            if (sprite.animator.currentFrame > 1)
                if (sprite.sliding) {
                    if (sprite.bounced) {
                        sprite.bounced = false;
                        sprite.animator.delay += 2;
                    }
                } else if (((Sprite) sprite).speed > 0) {
                    // Frame delay shrinks as speed rises: speed 0..99 gives 4, 100..199 gives 2,
                    // 300..399 gives 1.
                    sprite.animator.delay = (byte) (4 / (sprite.speed / 100 + 1));
                } else {
                    sprite.animator.delay = -1;
                }
            if (sprite.lastBlockType != 0) {
                sprite.periodic = 2;
                // Keeps the sign but clamps the size to 10, so -73 becomes -10.
                if (sprite.velocityX != 0)
                    sprite.velocityX = Math.abs(sprite.velocityX) / sprite.velocityX * 10;
                if (sprite.velocityY != 0)
                    sprite.velocityY = Math.abs(sprite.velocityY) / sprite.velocityY * 10;
                sprite.sliding = true;
                // Knockback speeds between -19 and 19 are raised to 30.
                if (Math.abs(sprite.knockbackSpeed) < 20)
                    sprite.knockbackSpeed = 30;
                sprite.animator.delay = 1;
                // Being waiting lets a seeker detonate once a target comes within reach.
                waiting = true;
                sprite.lastBlockType = 0;
            }
        }
        // Kind 12 stops its roll animation on its first landing or wall contact and puffs smoke.
        if (kind == 12 && acted &&
                sprite.animator.playing && (sprite.bounced || sprite.lastBlockType != 0)) {
            sprite.animator.delay = 1;
            sprite.animator.stop();
            if (GameWorld.smokeSheet != null) {
                new Particle((byte) 1, GameWorld.smokeSheet, 3, sprite.pixelX / 10 - 2, sprite.pixelY / 10 - sprite.offsetY + 10, -3, 0);
                new Particle((byte) 1, GameWorld.smokeSheet, 3, sprite.pixelX / 10 + 2, sprite.pixelY / 10 - sprite.offsetY + 13, 5, 2);
            }
        }
    }

    /**
     * Sprites are drawn from their own position. Kind 12 also gets an icon and an optional overlay
     * drawn 15 pixels above its centre and lifted by its height, in camera space.
     */
    public final void render(Graphics g) {
        if (sprite != null) {
            sprite.draw(g);
            if (kind == 12) {
                GameWorld.kind12Icon.setPosition(sprite.pixelX / 10 + 1 - GameWorld.cameraX - GameWorld.kind12Icon.frameWidth / 2, sprite.pixelY / 10 - 15 - GameWorld.cameraY - GameWorld.kind12Icon.frameHeight / 2 - sprite.offsetY);
                if (GameWorld.kind12Overlay != null) {
                    int tx = GameWorld.kind12Overlay.frameWidth;
                    GameWorld.kind12Overlay.setPosition(sprite.pixelX / 10 + 1 - GameWorld.cameraX - tx / 2, sprite.pixelY / 10 - 15 - GameWorld.cameraY - GameWorld.kind12Overlay.frameHeight / 2 - sprite.offsetY);
                    GameWorld.kind12Overlay.draw(g);
                }
                GameWorld.kind12Icon.draw(g);
            }
        }
        if (animator != null) {
            int da = 0;
            int dx = 0;
            // Kind 11 is drawn offset by 10 pixels in x and 5 in y from its tile centre.
            if (kind == 11) {
                da = 10;
                dx = 5;
            }
            // Animator-only kinds are drawn at the tile centre minus the camera offset.
            animator.draw(g, cellX * 30 + 15 - GameWorld.cameraX + da, cellY * 30 + 15 - GameWorld.cameraY + dx);
        }
    }

    /**
     * Repeated calls leave the grid unchanged, because the release only flips a tile that is still
     * marked taken.
     */
    public final void finish() {
        // Releases the tile reserved in the constructor; this must run before the object is
        // flagged finished.
        if (placed)
            setOccupied(cellX, cellY, true);
        finished = true;
    }

    /**
     * Returns a text tag for each type, with "^9~" as the fallback for any type not listed.
     */
    public static String weaponIcon(int type) {
        // Each weapon kind 0..13 has its own tag, so the fallback is reached only for other values
        // such as negative kinds.
        if (type == 0)
            return "^10~";
        if (type == 11)
            return "^11~";
        if (type == 2)
            return "^12~";
        if (type == 5)
            return "^13~";
        if (type == 10)
            return "^14~";
        if (type == 9)
            return "^15~";
        if (type == 3)
            return "^21~";
        if (type == 12)
            return "^32~";
        if (type == 7)
            return "^34~";
        if (type == 1)
            return "^36~";
        if (type == 6)
            return "^37~";
        if (type == 4)
            return "^38~";
        if (type == 8)
            return "^30~";
        if (type == 13)
            return "^35~";
        return "^9~";
    }

    /**
     * Returns an empty string for any type not listed.
     */
    public static String itemIcon(int type) {
        // Each item type 0..5 has a tag.
        if (type == 2)
            return "^28~";
        if (type == 1)
            return "^29~";
        if (type == 0)
            return "^22~";
        if (type == 4)
            return "^23~";
        if (type == 5)
            return "^43~";
        if (type == 3)
            return "^31~";
        return "";
    }

    /**
     * Weapon tables are indexed by kind 0..13; item tables have 6 entries. Entries that are
     * never assigned stay 0, for example weaponPrices index 10 is set but itemStartCounts index 5 is not.
     */
    public static void initTables() {
        // Every call allocates new arrays, so values set earlier by other code are replaced.
        weaponPackSizes = new int[14];
        weaponPrices = new int[14];
        itemPackSizes = new int[6];
        itemPrices = new int[6];
        // All 14 weapon kinds get a pack size of 5.
        weaponPackSizes[0] = 5;
        weaponPackSizes[11] = 5;
        weaponPackSizes[2] = 5;
        weaponPackSizes[5] = 5;
        weaponPackSizes[10] = 5;
        weaponPackSizes[9] = 5;
        weaponPackSizes[3] = 5;
        weaponPackSizes[12] = 5;
        weaponPackSizes[7] = 5;
        weaponPackSizes[13] = 5;
        weaponPackSizes[1] = 5;
        weaponPackSizes[6] = 5;
        weaponPackSizes[4] = 5;
        weaponPackSizes[8] = 5;
        weaponPrices[0] = 10;
        weaponPrices[1] = 20;
        weaponPrices[12] = 10;
        weaponPrices[3] = 15;
        weaponPrices[4] = 25;
        weaponPrices[2] = 20;
        weaponPrices[5] = 30;
        weaponPrices[6] = 45;
        weaponPrices[7] = 30;
        weaponPrices[8] = 45;
        weaponPrices[9] = 40;
        weaponPrices[11] = 30;
        weaponPrices[13] = 25;
        weaponPrices[10] = 15;
        // All six item types get a pack size of 1.
        itemPackSizes[2] = 1;
        itemPackSizes[1] = 1;
        itemPackSizes[0] = 1;
        itemPackSizes[4] = 1;
        itemPackSizes[5] = 1;
        itemPackSizes[3] = 1;
        itemPrices[2] = 50;
        itemPrices[1] = 30;
        itemPrices[0] = 15;
        itemPrices[4] = 30;
        itemPrices[5] = 30;
        itemPrices[3] = 25;
        // The start-count arrays are rebuilt here as well. Zero assignments below repeat the array
        // default.
        weaponStartCounts = new int[14];
        itemStartCounts = new int[6];
        weaponStartCounts[0] = 50;
        weaponStartCounts[11] = 3;
        weaponStartCounts[2] = 20;
        weaponStartCounts[5] = 15;
        weaponStartCounts[10] = 3;
        weaponStartCounts[9] = 2;
        weaponStartCounts[3] = 20;
        weaponStartCounts[12] = 0;
        weaponStartCounts[7] = 10;
        weaponStartCounts[13] = 2;
        weaponStartCounts[1] = 0;
        weaponStartCounts[6] = 0;
        weaponStartCounts[4] = 0;
        weaponStartCounts[8] = 0;
        itemStartCounts[2] = 0;
        itemStartCounts[1] = 1;
        itemStartCounts[0] = 5;
        itemStartCounts[4] = 0;
        itemStartCounts[3] = 0;
    }
}
