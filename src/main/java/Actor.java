/*
 * Actor models a unit on the tile grid. Each instance joins GameWorld.actorList under a small id,
 * keeps a grid cell plus a pixel position, and claims cells in the shared static occupancy grid so
 * other actors can test for blocking. Spawning runs through buildUnitData or loadUnits and
 * findPlacement into spawnAt; the per-tick update then drives vertical bounce, pending hp
 * changes, status timers, turning, stepping, push slides and the animated heart bar. Damage and
 * healing never change hp directly: takeDamage, setPendingHp and useItem record a target hp that
 * update applies on its next tick, calling die when it reaches zero. useSkill, useItem,
 * interactAt and push act on the world and, in host or network mode, report through
 * GameState.world, while draw and drawOverlay render from the state update leaves behind.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Throughout the class, pixelX / 10 and pixelY / 10 are read as the actor's pixel position and
 * tileX/tileY as its grid cell. A cell spans 300 units of stepAccum in update.
 */
public final class Actor extends WorldObject {

    public byte type;
    /**
     * Speeds are added to stepAccum on each moving tick, and a cell is crossed once the total
     * exceeds 300. So stdSpeed 40 takes 8 ticks per cell (320 > 300), lightSpeed 20 takes 16 and
     * heavySpeed 30 takes 11.
     */
    private static int stdSpeed = 40;
    private static int lightSpeed = 20;
    private static int heavySpeed = 30;
    public byte id;
    public byte owner;
    /**
     * Raw name, with any difficulty suffix a bot gets; setLabel derives label and wrappedLabel
     * from it.
     */
    public String name = "";
    public String label;
    public String wrappedLabel;
    public int hitPoints;
    /**
     * Damage a bot deals with its own attack, set once by BotBrain from calculateAttackPower.
     */
    public int attackPower;
    /**
     * While hasFixedPower is set, a kind 11 trap catching this actor deals fixedPower and spends
     * all its charges at once.
     */
    public boolean hasFixedPower;
    public int fixedPower;
    /**
     * Copied from id right after creation in loadUnits and buildUnitData.
     */
    public int lastId;
    public int score = 0;
    /**
     * Cell the actor is heading for. setTilePosition sets it to the new cell, and update advances
     * it by one cell in dir each time a step carries on.
     */
    private int targetX;
    private int targetY;
    /**
     * Default targetSpeed for a push. A non-sliding push adds 10 per extraSpeed, so
     * extraSpeed 2 gives 100.
     */
    private static int fastSpeed = 80;
    /**
     * Frames per facing in the turning part of sprite4. Four facings of 3 frames fill frames 0 to
     * 11, which is why playTurnAnimation plays up to frame 4 * stepSize - 1 = 11.
     */
    private static int stepSize = 3;
    /**
     * First frame of each facing for dir 0 to 3, the same values resetMovement writes.
     * setDirection indexes it by the new dir, so that dir must be 0 to 3.
     */
    public static byte[] stepOffsets = {0, 3, 6, 9};
    /**
     * Walking sequences for dir 0; frameSetB, C and D serve dir 1, 2 and 3. update picks the set
     * by dir and the row by animState: 0 for most types, 1 for type 3 and 2 for type 9.
     */
    public static byte[][] frameSetA = {
        {12, 13, 14, 15, 16},
        {12, 13, 14, 15},
        {0, 1, 2, 3, 4, 5}
    };
    public static byte[][] frameSetB = {
        {17, 18, 19, 20, 21},
        {16, 17, 18, 19},
        {0, 1, 2, 3, 4, 5}
    };
    public static byte[][] frameSetC = {
        {22, 23, 24, 25, 26},
        {20, 21, 22, 23},
        {0, 1, 2, 3, 4, 5}
    };
    public static byte[][] frameSetD = {
        {27, 28, 29, 30, 31},
        {24, 25, 26, 27},
        {0, 1, 2, 3, 4, 5}
    };
    /**
     * Row into frameSetA to frameSetD, set per type by spawnAt.
     */
    private byte animState = 0;
    /**
     * Speed argument handed to sprite4.play for walking. Knockback slides override it with
     * 2.
     */
    private byte animSpeed;
    /**
     * Passed as the last argument of sprite4.startSequence when turning. spawnAt sets 1 for most
     * types, 2 for type 4 and 0 for type 9.
     */
    private byte phase;
    /**
     * Played on deathSprite by mobile types while arriving: ten held frames of 0 come before
     * frames 1 to 8, so the arrival lingers before it advances. walkFrames skips the hold and is
     * used once after startRespawn.
     */
    private static byte[] idleFrames = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8};
    private static byte[] walkFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Frames 8 down to 0, played on deathSprite when a mobile actor in mode 2 has reached its last
     * arrival frame.
     */
    private static byte[] hitFrames = {8, 7, 6, 5, 4, 3, 2, 1, 0};
    private byte dirCounter;
    private static byte defaultDir = 0;
    public boolean active = true;
    /**
     * Set when a remote actor in a network game is killed; die returns right after setting
     * it.
     */
    public boolean dirty;
    /**
     * Shared count of remote network-game deaths whose owner is not 0 and whose type is not 2.
     */
    public static int globalCount = 0;
    /**
     * Bumped at the end of every die that is not a remote network-game death.
     */
    public int actionCount = 0;
    /**
     * Damage-over-time state written by setInfection. pendingHeal is the amount still to deal,
     * targetAngle the attacker id and targetDist the kind passed on to takeDamage. targetFlag skips
     * dealing the amount, and reverseFlag marks the spreading variant that shows the target
     * overlay.
     */
    public boolean hasTarget;
    private int pendingHeal;
    /**
     * Largest share of the over-time damage dealt per 25-tick pulse in update.
     */
    private byte healRate = 5;
    private int targetDist;
    private int targetAngle;
    private boolean targetFlag;
    private boolean reverseFlag;
    public boolean stunned;
    /**
     * Status timers hold duration times 25 and are counted down once per update in host or network
     * mode. For example, setStun(4) lasts 100 ticks.
     */
    private int stunTimer;
    private boolean sparkling;
    public boolean poisoned;
    private int poisonTimer;
    public boolean burning;
    private int burnTimer;
    /**
     * Mode values: -1 removed (also the value after death), 0 standing and active, 1 arriving
     * through the deathSprite animation, 2 replaying it for startRespawn. update and draw branch
     * on it, and isStanding/isRemoved test it.
     */
    public byte mode;
    /**
     * Respawn cell for startRespawn and a network player's death cell. canMoveTo also writes
     * neighbour cells into these while it scans, so their values change whenever that scan runs.
     */
    public byte respawnX;
    public byte respawnY;
    /**
     * Tick at which startRespawn ran; update waits 20 ticks from it before calling spawnAt.
     */
    private long lastMoveTime;
    /**
     * Move states: 0 idle, 1 turning in place until sprite4 stops, 2 stepping one cell at a time,
     * 3 pushed or sliding by push. resetMovement returns it to 0.
     */
    public byte moveState;
    /**
     * When set, update ends movement at the next cell boundary instead of carrying on. requestStop
     * sets it from outside.
     */
    private boolean stopped;
    /**
     * A cell at which update forces a stop and then sets both values to -1.
     */
    private byte blockedX;
    private byte blockedY;
    public byte dir;
    /**
     * curSpeed is the current per-tick advance and targetSpeed the goal. While stepping, update
     * moves curSpeed by a tenth of targetSpeed per tick; pushes use targetSpeed at once.
     */
    public int curSpeed;
    private int targetSpeed;
    /**
     * Progress into the current cell. update subtracts 300 at each crossing and keeps the
     * remainder, so a speed of 80 leaves 20 over after four ticks.
     */
    private int stepAccum;
    /**
     * Direction of the current push. getMoveDirection returns it instead of dir while moveState is
     * 3, since a knockback does not turn the actor.
     */
    private byte moveDir;
    /**
     * targetSpeed held aside during a push. resetMovement restores it, and updateSpeed writes here
     * instead while moveState is 3.
     */
    private int savedSpeed;
    /**
     * Cells still to travel in the current push. update counts it down at each crossing and stops
     * at 0.
     */
    private byte stepsLeft;
    /**
     * True for a sliding push from push and false for a plain knockback. A slide ignores blocked
     * cells until its last step, does not claim cells ahead, and marks the actor buffed at each
     * step end.
     */
    public boolean pathMode;
    /**
     * Damage held back while a push runs. resetMovement passes it to takeDamage, with pendingAttack
     * as the source, once the push ends, then zeroes it.
     */
    private int pauseTicks;
    private int pendingAttack;
    /**
     * When set, a push plays the spinning frames 0 to 11 instead of walking. Type 9 never gets it.
     */
    private boolean canCharge;
    /**
     * Daze duration applied if a knockback is stopped by a tile unit ahead. push sets it to 2
     * for effectKind 2.
     */
    private byte pendingSkill;
    /**
     * Vertical state. energy is height in tenths of a pixel and energyDelta its per-tick change;
     * energyLevel = energy / 10 is the pixel lift used when drawing, and energyRate the per-tick
     * slowdown applied to energyDelta.
     */
    public int energy;
    public int energyDelta;
    public int energyLevel;
    /**
     * True while the vertical motion runs; update clears it on landing. useSkill refuses throws
     * while it is set.
     */
    private boolean regenActive;
    public boolean justMoved;
    /**
     * Set for 25 ticks after each sliding step ends. While it is set and the actor is near the
     * ground, update checks the cell for a launch tile.
     */
    public boolean buffed;
    private byte buffTicks;
    public boolean arrived;
    private int energyRate;
    /**
     * Set to 4 whenever update applies an hp loss.
     */
    public byte facing = 0;
    /**
     * Set by startRespawn so the next idle deathSprite sequence is walkFrames; cleared once used.
     */
    private boolean idleFlag = false;
    /**
     * Turn queued for update to start once the actor is idle; -1 means none.
     */
    private byte nextDir;
    /**
     * Action run when the queued turn finishes: 1 attaches the breath effect, 0 means none.
     */
    private byte nextAction;
    /**
     * True while dazed. resetMovement leaves disabled set when a push ends during a daze.
     */
    public boolean waiting;
    /**
     * Daze duration queued in host or network mode until the actor stops moving. applyPendingDaze
     * turns it into nextRetreatTime, the tick at which update ends the daze.
     */
    private byte pendingRetreat;
    private long nextRetreatTime;
    public boolean retreatReady;
    /**
     * Footprint counter. Stepping onto a wet map object, or taking a heavy hit, sets it to 8; each
     * later step end leaves one pair of prints and counts it down.
     */
    int cooldown = 0;
    /**
     * Skill counts, last-use ticks, stat levels and item counts exist only for type 0 and the
     * mobile types; other types leave them null. In a count, -1 means unlimited and 0 means none.
     */
    public int[] skillLevels;
    private long[] skillLastUse;
    public int[] statLevels;
    public int selectedSkill = 0;
    public int secondarySkill = -1;
    public int[] itemCounts;
    /**
     * Per-item cap used by setItemCount; -1 means no cap.
     */
    private static int[] itemLimits = {-1, -1, -1, -1, -1, -1};
    /**
     * Side of the last random turn in the skill 5 and 6 path trace: 1 right, -1 left, 0 none.
     */
    private byte turnBias = 0;
    public boolean remoteMoving;
    /**
     * While true, tryStep refuses to start any move. push, dazes and die set it; the end
     * of an arrival, resetMovement after a push and setDazed(-1) clear it.
     */
    public boolean disabled;
    public long lastTurnTime;
    /**
     * Spawn tick. For actCooldown (125) ticks after it, takeDamage ignores damage to the host's
     * type 0 actors and to the network player, and drawOverlay forces the bar open on type 0.
     */
    public long lastActTime;
    private long actCooldown = 125L;
    /**
     * Playing time in world ticks. The menu adds getTicks() - lastTick to totalTime whenever it
     * brings the count up to date, then sets lastTick to getTicks().
     */
    public long totalTime;
    public long lastTick;
    public boolean isRemote;
    public int maxHp;
    public int hp;
    /**
     * Records whether the last gain above maxHp came with dmgFromEnemy. While set, later gains
     * above maxHp are held at the current hp instead of being cut to maxHp; update clears it once
     * hp is back at or below maxHp.
     */
    private boolean fleeing;
    /**
     * Per-type value set in spawnAt. setDazed uses it as the height of the star effect above the
     * actor.
     */
    int attackTimer;
    /**
     * Sprite offset against the facing direction. update halves it on each standing tick and drops
     * it to 0 below 2, so 9 goes 4, 2, then 0.
     */
    public byte shakeAmount;
    /**
     * The hp that update applies on its next tick. setPendingHp stores it, and damaged marks it
     * as pending.
     */
    private int incomingDmg;
    /**
     * dmgSource is the id credited with the change, passed to addPoints and to die as the
     * killer. dmgSide is passed along as the cause.
     */
    private int dmgSource;
    private int dmgSide;
    private boolean damaged;
    /**
     * dmgFromPlayer shows the heal sparkle on a gain. dmgFromEnemy lets a gain exceed maxHp (see
     * fleeing).
     */
    public boolean dmgFromPlayer;
    public boolean dmgFromEnemy;
    private boolean lastDmgFlag;
    /**
     * movePath holds the daze star effect, effectSprite the breath effect after a daze turn, and
     * healBar the effect shown during damage over time. Each is removed or expired before a new
     * one is made.
     */
    private ParticleEffect movePath;
    private ParticleEffect effectSprite;
    private Effect healBar;
    public boolean hitShown = false;
    /**
     * Bot logic. When set, update calls think() while disabled is clear, damage notifies it, and
     * daze and spawn wake it.
     */
    public BotBrain controller;
    /**
     * Set for actors made by a Spawner.
     */
    public boolean spawned;
    /**
     * A home marker that follows this actor lets go of it once set.
     */
    public boolean attached;
    /**
     * Cleared once a bot takes the actor over.
     */
    public boolean userControlled = true;
    /**
     * Movement rules read by canMoveTo. blocksMove refuses cells with a tile unit, checksOccupied
     * consults the occupancy grid, and boundsCheck keeps the actor off the outer ring of cells.
     */
    public boolean blocksMove;
    public boolean checksOccupied;
    public boolean boundsCheck;
    /**
     * Main directional sprite. Frames 0 to 11 are turning frames and 12 to 31 walking frames, as
     * getFacingFromFrame reads them.
     */
    public Animation sprite4;
    /**
     * Arrival animation, created only for types 0, 1 and 5 to 8. spawnAt and update touch it
     * only for those types.
     */
    private Animation deathSprite;
    /**
     * Three pieces of the heart bar frame, animated through moveTo as the bar opens and closes.
     */
    private Animation barLeft;
    private Animation barMid;
    private Animation barRight;
    /**
     * Status overlay drawn over building types, chosen by setAnimation. overlayBase is the fixed
     * overlay of types 5 to 7, drawn while the actor is not poisoned.
     */
    public SpriteRenderer overlay;
    private SpriteRenderer overlayBase;
    /**
     * Smoothed pixel position of the heart bar, eased toward the actor on each update.
     */
    private int drawX;
    private int drawY;
    /**
     * barVisible keeps the bar shown until barTime. barPending makes update run refreshBars once,
     * after the bar has opened.
     */
    private boolean barVisible;
    private boolean barPending;
    private long barTime;
    /**
     * Per-heart frame the bar is animating toward, -1 once reached.
     */
    private byte[] barValues = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Per-heart frame drawn now; -1 hides the heart and stops drawOverlay's heart loop at that
     * slot.
     */
    private byte[] barShown = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Heart state per slot: 2 full, 1 half, 0 empty, -1 absent. Slots 0 to 5 form the main row and
     * 6 to 8 an extra row for hp above maxHp.
     */
    private byte[] barStates = {2, 2, 2, -1, -1, -1, -1, -1, -1};
    /**
     * Static grid of cell claims shared by all actors. Each entry is the id of the actor claiming
     * that cell, or 0 when free; the first constructor sizes it from GameWorld.mapWidth and
     * mapHeight.
     */
    public static byte[][] occupancy;

    /**
     * Creates an actor of the given type and owner, picks its sprites by type, registers it in
     * GameWorld.actorList and starts it at full hp. It has no cell, and mode stays -1, until
     * spawnAt places it.
     */
    public Actor(byte type, byte owner) {
        super((byte)-1, (byte)-1, 0, 0);
        this.type = type;
        this.owner = owner;
        this.label = "";
        this.wrappedLabel = "";
        this.score = 0;
        // Created once, on first construction, so the map size must be known before any actor
        // exists; later size changes don't resize it.
        if(occupancy == null) {
            occupancy = new byte[GameWorld.mapWidth][GameWorld.mapHeight];
        }

        // Types 2, 3, 4 and 9 get no deathSprite, so any code using it must stay limited to type 0
        // and the mobile types.
        switch(this.type) {
        case 0:
            this.sprite4 = new Animation(GameWorld.unitSprite0);
            this.deathSprite = new Animation(GameWorld.unitSprite0b);
            break;
        case 1:
        case 5:
        case 6:
        case 7:
        case 8:
            this.sprite4 = new Animation(GameWorld.unitSprite1);
            this.deathSprite = new Animation(GameWorld.unitSprite1b);
            break;
        case 2:
            this.sprite4 = new Animation(GameWorld.unitSprite2);
            break;
        case 3:
            this.sprite4 = new Animation(GameWorld.unitSprite3);
            break;
        case 4:
            this.sprite4 = new Animation(GameWorld.unitSprite4);
            break;
        case 9:
            this.sprite4 = new Animation(GameWorld.unitSprite9);
            break;
        default:
            break;
        }

        // Defaults: blocked by tile units, occupancy ignored, kept off the border. spawnAt turns
        // on checksOccupied for bots and the network player.
        this.blocksMove = true;
        this.checksOccupied = false;
        this.boundsCheck = true;
        this.mode = -1;
        this.disabled = true;
        this.lastTurnTime = 0L;
        this.lastActTime = 0L;

        // register under the first free id
        for(byte newId = 1; newId < 127; ++newId) {
            // Ids run from 1 to 126, and the lowest unused one is taken; with 1 and 2 in use the
            // actor gets 3. If all are in use the actor is never added to the list and keeps id 0.
            if(findById(newId) == null) {
                GameWorld.actorList.addElement(this);
                this.id = newId;
                break;
            }
        }

        this.barLeft = new Animation(GameWorld.barLeftSprite);
        this.barMid = new Animation(GameWorld.barMidSprite);
        this.barRight = new Animation(GameWorld.barRightSprite);
        // Only these types allocate the stat arrays. computeMaxHp reads statLevels for type 0, so
        // this must come before it.
        if(this.hasStats()) {
            this.skillLevels = new int[14];
            this.skillLastUse = new long[14];
            this.statLevels = new int[11];
            this.itemCounts = new int[6];
        }

        // hp starts full. applyStats later changes maxHp but not hp.
        this.maxHp = this.computeMaxHp();
        this.hp = this.maxHp;
    }

    public final void setDirty() {
        this.dirty = true;
    }

    /**
     * Current world tick, the clock totalTime is counted in.
     */
    public final long getTicks() {
        return GameWorld.tickCount;
    }

    /**
     * Copies 14 skill counts, 11 stat levels and 6 item counts from arrays that must be at least
     * that long, then recomputes maxHp and leaves hp as it is. Only types that own the stat arrays
     * may call it.
     */
    public final void applyStats(int[] skills, int[] stats, int[] items, int score) {
        this.score = score;

        for(int i = 0; i < 14; ++i) {
            this.skillLevels[i] = skills[i];
        }

        // For the local player, the selected skill's tag and new count go to the network log.
        if(this == GameWorld.player && GameState.world != null && GameWorld.player.selectedSkill != -1) {
            GameState.world.writeText(new StringBuffer().append(Bomb.weaponIcon(GameWorld.player.selectedSkill)).append(GameWorld.player.skillLevels[GameWorld.player.selectedSkill]).toString());
        }

        for(int i = 0; i < 11; ++i) {
            this.statLevels[i] = stats[i];
        }

        for(int i = 0; i < 6; ++i) {
            this.itemCounts[i] = items[i];
        }

        this.maxHp = this.computeMaxHp();
    }

    /**
     * Places the actor on cell (x, y) and starts its arrival; negative coordinates are ignored
     * entirely. With reset true, all statuses are cleared and hp and the bar restored; without it,
     * as on the startRespawn path, they are kept. Per-type settings follow, and a mobile spawn
     * onto an occupied cell pushes the occupants away.
     */
    public final void spawnAt(byte x, byte y, boolean reset) {
        if(x >= 0 && y >= 0) {
            // instantSpawn makes the actor stand at once (mode 0). Otherwise mode 1 plays the
            // arrival animation in update before the actor stands.
            this.mode = GameWorld.instantSpawn ? (byte)0 : (byte)1;
            this.phase = 1;
            this.nextDir = -1;
            this.stopped = false;
            this.justMoved = true;
            // The network player checks occupancy so its steps respect other actors' claims.
            if(this == GameWorld.player && GameWorld.isCampaign()) {
                this.checksOccupied = true;
            }

            if(reset) {
                // Ends any daze and, in host or network mode, wakes the controller.
                this.setDazed((byte)-1);
                // Each status setter reads -1 as "switch off".
                if(this.stunned && this.stunTimer != -2) {
                    this.setStun((byte)-1, false);
                }

                if(this.poisoned) {
                    this.setPoison((byte)-1, false);
                }

                // setInfection with amount 0 ends damage over time.
                if(this.hasTarget) {
                    this.setInfection(0, 0, 0, false, false, false);
                }

                if(this.burning) {
                    this.setBurn((byte)-1, false);
                }

                // Slot 0 drops both overlays, except for types 5 to 7, which keep their fixed base
                // overlay. It runs after the clears above so it wipes whatever overlay they fell
                // back to.
                this.setAnimation((byte)0, false, true);
            }

            // dir is set to 0 before resetMovement so the idle frame chosen there is frame 0.
            this.dir = 0;
            this.setTilePosition(x, y);
            this.resetMovement();
            if(reset) {
                this.hp = this.maxHp;
                this.damaged = false;
                // Snaps the bar to the actor so it doesn't ease in from an old position.
                this.drawX = this.pixelX / 10;
                this.drawY = this.pixelY / 10;
                this.barVisible = false;
                this.refreshBars(false);
            }

            if(this.type == 0) {
                this.animSpeed = 0;
                this.targetSpeed = stdSpeed;
                this.animState = 0;
                this.attackTimer = 25;
                // deathSprite restarts at frame 0; update plays it once the drop has landed.
                this.deathSprite.currentFrame = 0;
                if(!GameWorld.instantSpawn) {
                    // drop in from above
                    this.regenActive = true;
                    // energy 3200 puts the actor 320 pixels up. While energyRate is 0, update
                    // subtracts Sprite.SPEED_STEP << 2 from energyDelta every tick until energy
                    // reaches 0.
                    this.energy = 3200;
                    this.energyLevel = 320;
                }

                // Starts the spawn protection window checked by takeDamage and drawOverlay.
                if(GameWorld.isHost || GameWorld.isCampaign() && GameWorld.player == this) {
                    this.lastActTime = GameWorld.tickCount;
                }
            } else if(this.isMobile()) {
                this.animSpeed = 0;
                this.targetSpeed = stdSpeed;
                this.animState = 0;
                this.attackTimer = 25;
                this.deathSprite.currentFrame = 0;
                // cx/cy keep the spawn cell, from which the occupants below are pushed.
                byte cx = this.tileX;
                byte cy = this.tileY;
                Actor[] others;
                // push away whoever stands on the spawn cell
                if((GameWorld.isHost || GameWorld.isCampaign()) && GameWorld.walkMap != null && (others = findUnitsAt(this.tileX, this.tileY, 0, null)) != null && others.length != 0) {
                    // One random direction is tried for everyone. If push does not start a push,
                    // leaving moveState other than 3, the opposite direction is tried.
                    byte pushDir = (byte)GameState.rng.nextInt(4);

                    for(int i = 0; i < others.length; ++i) {
                        if(others[i] != this) {
                            others[i].push(cx, cy, pushDir, (byte)6, true, false, true, (byte)0, this.id, (byte)3, (byte)1);
                            if(others[i].moveState != 3) {
                                others[i].push(cx, cy, BotBrain.oppositeDirection(pushDir), (byte)6, true, false, true, (byte)0, this.id, (byte)3, (byte)1);
                            }

                            // A pushed occupant takes 30 damage when its push ends, through
                            // pauseTicks in resetMovement. One that could not be pushed takes it
                            // now through takeDamage.
                            if(others[i].moveState == 3) {
                                others[i].pauseTicks = 30;
                            } else {
                                others[i].takeDamage(30, this.id, -1, false);
                            }
                        }
                    }
                }
            } else if(this.type == 2) {
                // Types 2, 3, 4 and 9 stand at once (mode 0) with disabled clear, and skip the
                // arrival animation.
                this.animSpeed = 2;
                this.targetSpeed = lightSpeed;
                this.animState = 0;
                this.attackTimer = 50;
                this.mode = 0;
                this.disabled = false;
                // setStun(-2) gives stunTimer -50. update's countdown only ends a stun at exactly
                // 0, so this stun lasts until something clears it, and the stunned-charge
                // knockback in update stays active for type 2.
                this.setStun((byte)-2, false);
            } else if(this.type == 3) {
                this.animSpeed = 2;
                this.targetSpeed = heavySpeed;
                this.animState = 1;
                this.attackTimer = 15;
                this.mode = 0;
                this.disabled = false;
            } else if(this.type == 4) {
                // Type 4 gets speed 0, and canMoveTo always refuses it.
                this.phase = 2;
                this.animSpeed = 2;
                this.targetSpeed = 0;
                this.animState = 0;
                this.attackTimer = 25;
                this.mode = 0;
                this.disabled = false;
            } else if(this.type == 9) {
                this.phase = 0;
                this.animSpeed = 0;
                this.targetSpeed = heavySpeed;
                this.animState = 2;
                this.attackTimer = 15;
                this.mode = 0;
                this.disabled = false;
            }

            // Only a reset spawn turns on occupancy checks for a bot and wakes it.
            if(this.controller != null && reset) {
                this.checksOccupied = true;
                this.controller.wakeUp();
            }
        }
    }

    /**
     * Reads (x, y, owner) triples. For example, {5, 7, 0} makes one type 0 actor of owner 0 at
     * cell (5, 7). A trailing partial triple is ignored, and cells of -1 leave the actor unplaced
     * because spawnAt ignores them.
     */
    public static void loadUnits(byte[] data) {
        for(int i = 0; i < data.length / 3; ++i) {
            Actor unit;
            (unit = new Actor((byte)0, data[i * 3 + 2])).spawnAt(data[i * 3], data[i * 3 + 1], true);
            unit.lastId = unit.id;
        }
    }

    /**
     * Creates count type 0 actors, places each with findPlacement, and returns their (x, y, owner)
     * triples in the layout loadUnits reads. An actor with no usable spawner still exists but is
     * recorded as -1, -1.
     */
    public static byte[] buildUnitData(int count) {
        byte[] data = new byte[count * 3];
        // Outside the menu, team counts up from -1, so actors get owners 0, 1, 2 and so on.
        byte team = -1;

        for(int i = 0; i < count; ++i) {
            if(GameState.isTeamGame()) {
                // Variant 0 alternates teams: i = 0, 1, 2 gives 0, 1, 0.
                if(GameState.variant == 0) {
                    team = (byte)(i % 2);
                }

                if(GameState.variant == 1) {
                    // Variant 1 seats humans by slot, with i + 1 as the player number, and
                    // alternates bots between teams.
                    if(GameState.world.isHumanPlayer((byte)(i + 1))) {
                        team = i == 0 ? GameState.teamColor : GameState.world.session.getTeamAt((byte)(i + 1));
                    } else {
                        team = (byte)(i % 2);
                    }
                }

                // Variant 2 puts all humans on team 0 and all bots on team 1.
                if(GameState.variant == 2) {
                    if(GameState.world.isHumanPlayer((byte)(i + 1))) {
                        team = 0;
                    } else {
                        team = 1;
                    }
                }
            } else {
                ++team;
            }

            Actor unit;
            byte[] cell;
            if((cell = findPlacement(unit = new Actor((byte)0, team))) != null) {
                data[i * 3] = cell[0];
                data[i * 3 + 1] = cell[1];
            } else {
                data[i * 3] = -1;
                data[i * 3 + 1] = -1;
            }

            data[i * 3 + 2] = unit.owner;
            unit.lastId = unit.id;
        }

        return data;
    }

    /**
     * Finds a spawner for the unit, spawns it there through spawnAt, and returns the cell, or
     * null when none works. Pass 0 counts matching spawners and free ones and draws a random pick
     * among the free; pass 1 walks to that pick. When spawners match but none is free, the loop
     * switches to pass 3, which pushes occupants off each matching spawner in turn and spawns on
     * the first it clears.
     */
    public static byte[] findPlacement(Actor unit) {
        boolean teamMode = GameState.isTeamGame();
        if(unit != null) {
            boolean pushOccupants = false;
            int pick = 0;

            // pass 0 counts free spawners, pass 1 takes a random free one, pass 3 pushes occupants away
            for(int pass = 0; pass < 2 || pushOccupants; ++pass) {
                // The loop keeps running while pushOccupants is set, and the top of each turn
                // forces pass back to 3, so the push pass runs once and then returns. With no
                // matching spawner at all, pick stays 0, pass 1 finds nothing and the loop ends
                // after it.
                if(pushOccupants) {
                    pass = 3;
                }

                int freeCount = 0;
                int matchCount = 0;

                for(int n = 0; n < GameWorld.spawners.size(); ++n) {
                    Spawner spawner = (Spawner)GameWorld.spawners.elementAt(n);
                    // In team mode, only spawners of the unit's own owner match, and in a network
                    // game the local player takes only reversed ones. Otherwise any owned spawner
                    // matches, and an ownerless unit takes every spawner.
                    if(teamMode ? spawner.owner == unit.owner && (!GameWorld.isCampaign() || unit != GameWorld.player || spawner.reversed) : spawner.owner != -1 || unit.owner == -1) {
                        ++matchCount;
                        if(findUnitsAt(spawner.type, spawner.subtype, 0, null) == null) {
                            ++freeCount;
                            // pick counts from 1 among free spawners. With three free and nextInt
                            // returning 1, pick is 2 and the second free one is used.
                            if(pass == 1 && freeCount == pick) {
                                unit.spawnAt(spawner.type, spawner.subtype, true);
                                return new byte[]{spawner.type, spawner.subtype};
                            }
                        } else if(pushOccupants) {
                            byte sx = spawner.type;
                            byte sy = spawner.subtype;
                            boolean cleared = false;
                            // Clearing needs host or network mode and a walkMap. Otherwise
                            // cleared stays false and the next spawner is tried.
                            if((GameWorld.isHost || GameWorld.isCampaign()) && GameWorld.walkMap != null) {
                                cleared = true;
                                Actor[] occupants;
                                if((occupants = findUnitsAt(sx, sy, 0, null)) != null) {
                                    // Counts the walkable neighbours of the spawner; with none,
                                    // nobody can be pushed off it.
                                    byte openSides = 0;

                                    for(byte d = 0; d < 4; ++d) {
                                        if(BotBrain.isPassable(BotBrain.adjustByteX(d, sx), BotBrain.adjustByteY(d, sy))) {
                                            ++openSides;
                                        }
                                    }

                                    if(openSides == 0) {
                                        cleared = false;
                                    } else {
                                        for(byte o = 0; o < occupants.length; ++o) {
                                            // An occupant still arriving (mode 1) can't be pushed,
                                            // so this spawner is given up. Occupants already
                                            // pushed keep moving.
                                            if(occupants[o].mode == 1) {
                                                cleared = false;
                                                break;
                                            }

                                            // Each occupant gets its own random open side. With
                                            // sides 1 and 3 open, choice 1 selects direction 3.
                                            byte choice = (byte)GameState.rng.nextInt(openSides);
                                            byte seen = 0;

                                            for(byte d = 0; d < 4; ++d) {
                                                if(BotBrain.isPassable(BotBrain.adjustByteX(d, sx), BotBrain.adjustByteY(d, sy))) {
                                                    if(seen == choice) {
                                                        // A non-sliding push of 5 cells, which push starts
                                                        // only if canMoveTo allows the first step.
                                                        occupants[o].push(sx, sy, d, (byte)5, false, false, false, (byte)0, (byte)-1, (byte)0, (byte)0);
                                                        break;
                                                    }

                                                    ++seen;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // The unit spawns at once, while the pushed occupants are still moving
                            // off the cell.
                            if(cleared) {
                                unit.spawnAt(spawner.type, spawner.subtype, true);
                                return new byte[]{spawner.type, spawner.subtype};
                            }

                            // A spawner that couldn't be cleared moves lastTurnTime 50 ticks
                            // ahead.
                            unit.lastTurnTime = GameWorld.tickCount + 50L;
                        }
                    }
                }

                if(pass == 0) {
                    if(freeCount == 0) {
                        if(matchCount != 0) {
                            pass = 3;
                            pushOccupants = true;
                            pick = 0;
                        }
                    } else {
                        // Picks a value from 1 to freeCount for pass 1.
                        pick = 1 + GameState.rng.nextInt(freeCount);
                    }
                } else if(pass == 3) {
                    return null;
                }
            }

            return null;
        }

        return null;
    }

    /**
     * Releases every cell this actor claims by scanning the whole grid. The byte counters require
     * both map sides to be at most 127 cells.
     */
    private void clearCellMarks() {
        if(occupancy != null) {
            for(byte cx = 0; cx < occupancy.length; ++cx) {
                for(byte cy = 0; cy < occupancy[0].length; ++cy) {
                    if(occupancy[cx][cy] == this.id) {
                        occupancy[cx][cy] = 0;
                    }
                }
            }
        }
    }

    /**
     * Claims the cell one step ahead in dir after dropping all earlier claims; an actor with no
     * cell (-1, -1) just drops them. If the cell ahead is already claimed by another actor, this
     * actor ends up claiming nothing.
     */
    private void markCell() {
        if(occupancy != null) {
            if(this.tileX == -1 && this.tileY == -1) {
                this.clearCellMarks();
                return;
            }

            byte nx = BotBrain.adjustByteX(this.dir, this.tileX);
            byte ny = BotBrain.adjustByteY(this.dir, this.tileY);
            this.clearCellMarks();
            if(isTileInBounds(nx, ny) && occupancy[nx][ny] == 0) {
                occupancy[nx][ny] = this.id;
            }
        }
    }

    /**
     * Deals amount damage. After the adjustments below, it records hp - amount as the hp for
     * update to apply next tick and notifies the bot controller. Because the target is computed
     * from the current hp, two hits in one tick don't add up: the later one replaces the earlier.
     */
    public final void takeDamage(int amount, int source, int kind, boolean flag) {
        // freshly spawned actors are briefly invulnerable
        if((GameWorld.isHost || GameWorld.isCampaign()) && (GameWorld.isHost && this.type == 0 || GameWorld.isCampaign() && this == GameWorld.player) && GameWorld.tickCount - this.lastActTime <= this.actCooldown) {
            return;
        }

        // Type 4 takes double damage from kind 12, so 30 becomes 60.
        if(this.type == 4 && kind == 12) {
            amount <<= 1;
        }

        // A stunned or burning actor takes half, rounded down: 25 becomes 12. An amount of 1 stays
        // 1.
        if((this.stunned || this.burning) && amount > 1) {
            amount /= 2;
        }

        // Zero or negative amounts are dropped.
        if(amount <= 0) {
            return;
        }

        this.setPendingHp(this.hp - amount, source, kind, true, false);
        // Must follow setPendingHp, which resets lastDmgFlag to false.
        this.lastDmgFlag = flag;
        if(this.controller != null) {
            this.controller.wakeUp();
        }
    }

    /**
     * Records the hp update should set on its next tick, plus who caused the change; update
     * applies, clamps and announces it. A later call before that tick replaces this one.
     */
    public final void setPendingHp(int newHp, int source, int side, boolean fromPlayer, boolean fromEnemy) {
        this.incomingDmg = newHp;
        this.dmgSource = source;
        this.dmgSide = side;
        this.dmgFromPlayer = fromPlayer;
        this.dmgFromEnemy = fromEnemy;
        this.lastDmgFlag = false;
        this.damaged = true;
    }

    /**
     * Kills the actor; only a standing actor (mode 0) can die. It zeroes hp, reports the kill on
     * the host, may drop loot, spawns death effects at its pixel position, removes the actor from
     * the grid and sets mode -1.
     */
    public final void die(byte killer, byte cause, boolean bigHit, boolean flag) {
        if(!this.isStanding()) {
            return;
        }

        this.hp = 0;
        this.incomingDmg = 0;
        this.damaged = false;
        this.refreshBars(true);
        // Runs only on the host.
        if((GameWorld.isCampaign() || GameWorld.isHost) && GameWorld.isHost) {
            GameState.world.sendDeath(this.id, this.pixelX / 10, this.pixelY / 10, killer, cause, bigHit, flag);
            // Loot drops only when a human player other than the victim kills an actor that has no
            // controller and owns skills.
            if(this.controller == null && this.skillLevels != null && killer != -1 && killer != this.id && GameState.world.isHumanPlayer(killer)) {
                // drop part of the first owned skill stack
                int skill = -1;
                int owned = -1;
                int counter = 0;
                int wanted = 0;

                // Pass 0 counts owned skills other than skill 0, and pass 1 stops at the wanted
                // one. wanted is always 1, so the first owned skill is taken.
                for(int pass = 0; pass < 2; ++pass) {
                    for(int s = 0; s < this.skillLevels.length; ++s) {
                        if(this.skillLevels[s] > 0 && s != 0) {
                            ++counter;
                            if(pass == 1 && wanted == counter) {
                                skill = s;
                                owned = this.skillLevels[s];
                                break;
                            }
                        }
                    }

                    if(pass == 0) {
                        if(counter == 0) {
                            break;
                        }

                        wanted = 1;
                        counter = 0;
                    }
                }

                int dropped = -1;
                if(skill != -1 && owned != -1) {
                    // Half the stack is dropped, capped so that dropped * price / packSize stays
                    // within 100. Owning 10 at price 30 and pack size 1 gives 5, worth 150, so the
                    // drop is cut to 100 * 1 / 30 = 3.
                    if((dropped = owned / 2) * Bomb.weaponPrices[skill] / Bomb.weaponPackSizes[skill] > 100) {
                        dropped = 100 * Bomb.weaponPackSizes[skill] / Bomb.weaponPrices[skill];
                    }

                    if(dropped > owned) {
                        dropped = owned;
                    }

                    // The victim loses the dropped amount; setSkillCount shows floating text only
                    // for increases, so no popup appears.
                    this.setSkillCount((byte)skill, this.skillLevels[skill] - dropped, false);
                }

                // The drop becomes a type 16 TileActor holding the skill index and amount,
                // announced to clients.
                if(skill != -1 && dropped > 0) {
                    TileActor drop;
                    (drop = new TileActor((byte)16, this.tileX, this.tileY, false)).statIndex = skill;
                    drop.bonus = dropped;
                    GameState.world.sendDrop((byte)16, this.tileX, this.tileY);
                    GameState.applyDamage(skill, -dropped);
                }
            }
        }

        // A dead actor can't start moves.
        this.disabled = true;
        if(GameWorld.player == this) {
            GameState.world.sendTurnEnd();
            // A network player respawns where it died.
            if(GameWorld.isCampaign()) {
                this.respawnX = this.tileX;
                this.respawnY = this.tileY;
            }
        }

        if(GameWorld.player == this) {
            GameWorld.focusOn(null, GameWorld.isCampaign());
        }

        this.sprite4.stop();
        this.dirCounter = 0;
        this.mode = -1;
        if(this.dirCounter != -1) {
            // Death effects use the pixel position, which is still valid because clearPosition
            // runs only after them.
            if(this.type == 0 && this.dirCounter == 0) {
                new ParticleEffect(GameWorld.splashEffect, this.pixelX / 10, this.pixelY / 10, (byte)2, false, 2);
            }

            if(this.isMobile() && this.dirCounter == 0) {
                new ParticleEffect(GameWorld.splashEffect2, this.pixelX / 10, this.pixelY / 10, (byte)2, false, 2);
            }

            if(this.type == 3 && GameWorld.sparkEffect != null) {
                new ParticleEffect(GameWorld.sparkEffect, this.pixelX / 10, this.pixelY / 10, (byte)2, false, 2);
            }

            if(this.type == 4) {
                if(GameWorld.sparkA != null) {
                    new ParticleEffect(GameWorld.sparkA, this.pixelX / 10, this.pixelY / 10, (byte)2, false, 1);
                }

                if(GameWorld.sparkB != null) {
                    new ParticleEffect(GameWorld.sparkB, this.pixelX / 10, this.pixelY / 10 - 10, (byte)2, false, 2);
                }

                if(GameWorld.fireworkEffect != null) {
                    byte frame = (byte)GameState.rng.nextInt(GameWorld.fireworkEffect.frameCount);
                    new MapObject(GameWorld.fireworkEffect, frame, this.pixelX / 10, this.pixelY / 10, GameState.comboCount);
                }

                if(GameWorld.puffEffect != null) {
                    new Effect(null, this.pixelX / 10, this.pixelY / 10 - 10, 0, 0, 10, 50, new Particle((byte)0, GameWorld.puffEffect, 5, 0, 0, 4, 0));
                }
            }

            if(this.type == 9 && GameWorld.poofEffect != null) {
                new ParticleEffect(GameWorld.poofEffect, this.pixelX / 10, this.pixelY / 10, (byte)2, false, 2);
            }

            if(GameWorld.tokenEffect != null) {
                new MapObject(GameWorld.tokenEffect, (byte)0, this.pixelX / 10, this.pixelY / 10, GameState.bestCombo);
            }

            if(GameState.lowGfx) {
            }
        }

        if(WorldObject.isInsideView(this.tileX, this.tileY) && this.isCombatant()) {
            if(GameState.rng.nextInt(2) == 0) {
                GameState.soundPlayer.playEffect(GameState.death1SoundId, 0);
            } else {
                GameState.soundPlayer.playEffect(GameState.death2SoundId, 0);
            }
        }

        // Frees the cell and its claims, after the sound has looked at it; lastTurnTime records
        // the death tick.
        this.clearPosition();
        this.lastTurnTime = GameWorld.tickCount;

        // A remote actor in a network game stops here. It is counted in globalCount when owned by
        // someone other than 0 and not type 2, is flagged dirty, and does not reach actionCount.
        if(GameWorld.isCampaign() && this.isRemote) {
            if(this.owner != 0 && this.type != 2) {
                ++globalCount;
            }

            this.dirty = true;
            return;
        }

        ++this.actionCount;
    }

    /**
     * Every type except 4 counts as a combatant for death and hurt sounds.
     */
    private boolean isCombatant() {
        if(this.type != 4) {
            return true;
        }

        return false;
    }

    public final void clearPosition() {
        this.setTilePosition((byte)-1, (byte)-1);
        this.clearCellMarks();
    }

    /**
     * Opens the heart bar for duration ticks. The bar pieces animate in, and each heart animates
     * toward its resting frame: full hearts from 7 down to 0, half hearts from 15 down to 8. Does
     * nothing once the game is over.
     */
    private void openBar(int duration) {
        if(GameState.gameOver) {
            return;
        }

        this.barTime = GameWorld.tickCount + duration;
        this.barVisible = true;
        this.barLeft.moveTo((byte)0, (byte)1);
        this.barMid.moveTo((byte)0, (byte)1);
        this.barRight.moveTo((byte)0, (byte)1);

        for(byte i = 0; i < this.barValues.length; ++i) {
            if(this.barStates[i] == 2) {
                this.barShown[i] = 7;
                this.barValues[i] = 0;
            } else if(this.barStates[i] == 1) {
                this.barShown[i] = 15;
                this.barValues[i] = 8;
            }
        }
    }

    /**
     * Recomputes barStates from hp and maxHp. Hearts are worth 30 hp each, with at least two;
     * below 60 maxHp, two hearts split it, so maxHp 50 gives 25 per heart and hp 30 shows full,
     * half. Hp above maxHp fills the extra row. With animate set, each slot's change starts a
     * flying particle or a frame animation.
     */
    private void refreshBars(boolean animate) {
        if(GameState.gameOver) {
            animate = false;
        }

        int overflow;
        if((overflow = this.hp - this.maxHp) < 0) {
            overflow = 0;
        }

        int perHeart = 30;
        int hearts;
        if((hearts = this.maxHp / 30) < 2) {
            hearts = 2;
            if((perHeart = this.maxHp / 2) == 0) {
                perHeart = 1;
            }
        }

        byte[] previous = null;
        if(animate) {
            previous = new byte[this.barStates.length];
        }

        // For maxHp 120 and hp 75: 4 hearts with full 2 and half 1, giving states 2, 2, 1, 0 and
        // -1 for the remaining slots.
        int full = this.hp / perHeart;
        int half = this.hp % perHeart != 0 ? 1 : 0;
        // Overflow of 30 above maxHp gives one full extra heart; extra hearts sit in slots 6 to 8.
        int extraFull = overflow / 30;
        int extraHalf = overflow % perHeart != 0 ? 1 : 0;

        for(int i = 0; i < this.barStates.length; ++i) {
            if(animate) {
                previous[i] = this.barStates[i];
            }

            if(i < hearts) {
                if(full > 0) {
                    this.barStates[i] = 2;
                    --full;
                } else if(half != 0) {
                    this.barStates[i] = 1;
                    half = 0;
                } else {
                    this.barStates[i] = 0;
                }
            } else if(i >= 6 && overflow > 0) {
                if(extraFull > 0) {
                    this.barStates[i] = 2;
                    --extraFull;
                } else if(extraHalf != 0) {
                    this.barStates[i] = 1;
                    extraHalf = 0;
                } else {
                    this.barStates[i] = 0;
                }
            } else {
                this.barStates[i] = -1;
            }
        }

        // change is the previous state minus the new one, so positive means hearts lost and
        // negative means hearts gained.
        if(animate && previous != null) {
            for(int i = 0; i < previous.length; ++i) {
                byte change = (byte)(previous[i] - this.barStates[i]);
                // Coming from absent, a gain counts one step less: absent to full (-3) animates as
                // a full gain (-2), and absent to half (-2) as a half gain (-1).
                if(previous[i] == -1 && previous[i] != this.barStates[i]) {
                    if(change == -2) {
                        change = -1;
                    }

                    if(change == -3) {
                        change = -2;
                    }
                }

                // Becoming absent likewise counts one step less, so full to absent pops a full
                // heart and half to absent a half one.
                if(this.barStates[i] == -1 && previous[i] != this.barStates[i]) {
                    if(change == 2) {
                        change = 1;
                    }

                    if(change == 3) {
                        change = 2;
                    }
                }

                // A full heart lost sends a full particle flying and hides the slot.
                if(change == 2) {
                    this.showBarStep(i, false);
                    this.barShown[i] = -1;
                    this.barValues[i] = -1;
                }

                // A half lost sends a half particle flying. The slot keeps frame 8 if it still
                // holds a half, or hides if it is now empty.
                if(change == 1) {
                    this.showBarStep(i, true);
                    if(this.barStates[i] == 0) {
                        this.barShown[i] = -1;
                    } else {
                        this.barShown[i] = 8;
                    }

                    this.barValues[i] = -1;
                }

                // A one-step gain that ends full (half to full) animates as a full fill. Otherwise
                // the heart fills from frame 15 to 8.
                if(change == -1) {
                    if(this.barStates[i] == 2) {
                        change = -2;
                    } else {
                        this.barShown[i] = 15;
                        this.barValues[i] = 8;
                    }
                }

                if(change == -2) {
                    this.barShown[i] = 7;
                    this.barValues[i] = 0;
                }
            }
        }
    }

    /**
     * Spawns the flying heart particle for slot index over the bar. Main-row slots centre on the
     * number of present slots across all nine; extra-row slots count as three and use index - 6.
     * With 4 present slots, index 1 sits at drawX + (1 - 2) * 7 = drawX - 7. When an extra row
     * exists, the two rows sit 5 pixels above and below drawY.
     */
    private void showBarStep(int index, boolean half) {
        byte count = 0;
        boolean hasExtraRow = this.barStates[6] != -1;
        boolean inExtraRow = false;
        if(index >= 6) {
            count = 3;
            index -= 6;
            inExtraRow = true;
        } else {
            for(int i = 0; i < this.barStates.length; ++i) {
                if(this.barStates[i] != -1) {
                    ++count;
                }
            }
        }

        int px = this.drawX + (index - count / 2) * 7;
        ParticleEffect effect = new ParticleEffect(GameWorld.barIcon, px, this.drawY + (hasExtraRow ? 5 * (inExtraRow ? 1 : -1) : 0), (byte)0, true, 1);
        if(half) {
            // Frame 8 makes the particle a half heart.
            effect.sprite.currentFrame = 8;
        }
    }

    /**
     * Tests whether a step from (x, y) in direction is allowed. Direction 0 is +y, 1 is -x, 2 is
     * -y and 3 is +x; any other value tests (x, y) itself, as push's slide check does. Type 4
     * never moves.
     */
    public final boolean canMoveTo(byte x, byte y, byte direction) {
        if(this.type == 4) {
            return false;
        }

        switch(direction) {
        case 0:
            ++y;
            break;
        case 1:
            --x;
            break;
        case 2:
            --y;
            break;
        case 3:
            ++x;
            break;
        default:
            break;
        }

        // The outer ring of cells is off limits: on a 20-wide map, x must stay within 1 to 18.
        if(this.boundsCheck && (x <= 0 || y <= 0 || x >= GameWorld.mapWidth - 1 || y >= GameWorld.mapHeight - 1)) {
            return false;
        }

        // A cell holding a tile unit blocks actors with blocksMove.
        if(this.blocksMove && GameWorld.tiles != null && GameWorld.tiles[x][y].unit != null) {
            return false;
        }

        // The checks below handle a cell claimed by another actor.
        if(this.checksOccupied && occupancy != null && occupancy[x][y] != 0 && occupancy[x][y] != this.id) {
            if(this.type != 9) {
                if(GameWorld.isCampaign()) {
                    // blocked only while some free neighbouring cell exists
                    for(byte d = 0; d < 4; ++d) {
                        // This scan reuses respawnX/respawnY as scratch, overwriting any stored
                        // respawn cell. A claimed cell stays passable only when all four
                        // neighbours of the actor are claimed, trapped or outside the map.
                        this.respawnX = BotBrain.adjustByteX(d, this.tileX);
                        this.respawnY = BotBrain.adjustByteY(d, this.tileY);
                        if(isTileInBounds(this.respawnX, this.respawnY) && occupancy[this.respawnX][this.respawnY] == 0 && !Bomb.hasPlacedBombAt(this.respawnX, this.respawnY)) {
                            return false;
                        }
                    }

                    return true;
                }

                // Outside network games, a claim by another actor blocks every type except 9.
                return false;
            }

            Actor occupant;
            // Type 9 with a controller is blocked by a claimant that isn't its target or is
            // poisoned; in every other case it may enter.
            if(this.controller != null && (occupant = findById(occupancy[x][y])) != null && (!this.controller.isEnemy(occupant) || occupant.poisoned)) {
                return false;
            }
        }

        Actor blocker;
        // A cell claimed by a type 4 actor always blocks.
        if(occupancy != null && occupancy[x][y] != 0 && occupancy[x][y] != this.id && (blocker = findById(occupancy[x][y])) != null && blocker.type == 4) {
            return false;
        }

        return true;
    }

    /**
     * Starts a turn or a one-cell step toward newDir and reports whether anything started. Nothing
     * starts while disabled is set, for directions outside 0 to 3, or unless the actor is idle.
     * Without keepMoving, a change of direction only turns the actor (moveState 1); with it, the
     * actor turns and walks on at full speed at once.
     */
    public final boolean tryStep(byte newDir, boolean keepMoving) {
        if(this.disabled) {
            return false;
        }

        if(newDir >= 0 && newDir <= 3) {
            if(this.moveState == 0) {
                boolean turned = false;
                if(keepMoving) {
                    this.curSpeed = this.targetSpeed;
                } else {
                    this.curSpeed = 0;
                }

                if(newDir != this.dir) {
                    this.playTurnAnimation(newDir);
                    this.dir = newDir;
                    if(!keepMoving) {
                        this.moveState = 1;
                        return true;
                    }

                    turned = true;
                }

                // When the step is blocked, returns true only if a turn was made.
                if(this.canMoveTo(this.tileX, this.tileY, this.dir)) {
                    // The target cell is one step along newDir, taken from GameState's direction
                    // tables.
                    this.targetX = this.tileX + GameState.dirX[newDir];
                    this.targetY = this.tileY + GameState.dirY[newDir];
                    if(!keepMoving) {
                        this.stopped = false;
                    }

                    this.moveState = 2;
                    if(!keepMoving) {
                        this.arrived = true;
                    } else {
                        this.arrived = false;
                    }

                    // Claims the destination cell before moving so other actors see it as taken.
                    this.markCell();
                    // For the local player, stepping toward a cell whose tileKinds value is 1 and
                    // which holds a TileActor interacts with it at once. If that interaction
                    // succeeds, the method returns false even though the step has begun.
                    if(GameWorld.player == this && TileActor.tileKinds != null) {
                        byte nx = BotBrain.adjustByteX(this.dir, this.tileX);
                        byte ny = BotBrain.adjustByteY(this.dir, this.tileY);
                        if(isTileInBounds(nx, ny) && TileActor.tileKinds[nx][ny] == 1 && TileActor.findAt(nx, ny) != null && this.interactAt(false, nx, ny, false, true)) {
                            return false;
                        }
                    }

                    return true;
                }

                return turned;
            }

            return false;
        }

        return false;
    }

    /**
     * Plays the turning frames from the current frame. Each quarter turn spans stepSize frames,
     * played backward when newDir is lower. A three-quarter turn becomes one quarter turn the
     * other way, so dir 3 to 0 plays 3 frames forward instead of 9 backward. Type 9 doesn't
     * animate turns.
     */
    private void playTurnAnimation(byte newDir) {
        if(this.dir != newDir && this.type != 9) {
            byte lastFrame = (byte)(4 * stepSize);
            // Dividing the absolute difference by the signed one yields -1 or 1. The check above
            // ensures newDir differs from dir, so the divisor is never 0.
            boolean reverse = Math.abs(newDir - this.dir) / (newDir - this.dir) == -1;
            byte frames;
            if((frames = (byte)(Math.abs(newDir - this.dir) * stepSize)) == stepSize * 3) {
                frames = (byte)stepSize;
                reverse = !reverse;
            }

            this.sprite4.startSequence(null, this.sprite4.currentFrame, (byte)0, (byte)(lastFrame - 1), frames, false, reverse, this.phase);
        }
    }

    public final void requestStop() {
        this.stopped = true;
    }

    /**
     * Ends any movement and snaps the actor to its cell. It re-sets the cell, which refreshes the
     * claim, zeroes speed and step progress, returns moveState to 0 and shows the idle frame for
     * dir. Ending a push also restores savedSpeed, clears disabled unless dazed and, in host or
     * network mode, applies the damage deferred in pauseTicks.
     */
    public final void resetMovement() {
        this.stepAccum = 0;
        this.setTilePosition(this.tileX, this.tileY);
        if(this.moveState == 3) {
            this.targetSpeed = this.savedSpeed;
            if(!this.waiting) {
                this.disabled = false;
            }

            if(GameWorld.isHost || GameWorld.isCampaign()) {
                this.remoteMoving = false;
                if(this.pauseTicks != 0) {
                    this.takeDamage(this.pauseTicks, this.pendingAttack, -1, false);
                    this.pauseTicks = 0;
                }
            }
        }

        this.velocityY = 0;
        this.velocityX = 0;
        this.curSpeed = 0;
        this.moveState = 0;
        this.sprite4.stop();
        switch(this.dir) {
        case 0:
            this.sprite4.currentFrame = 0;
            break;
        case 1:
            this.sprite4.currentFrame = 3;
            break;
        case 2:
            this.sprite4.currentFrame = 6;
            break;
        case 3:
            this.sprite4.currentFrame = 9;
            break;
        default:
            break;
        }

        this.stopped = false;
    }

    /**
     * Moves the actor to cell (x, y). It drops the old claims, claims the new cell if it is inside
     * the map and free, and points targetX/Y at it before WorldObject does the rest. Passing -1,
     * -1 just drops the claims.
     */
    public final void setTilePosition(byte x, byte y) {
        this.targetX = x;
        this.targetY = y;
        if(occupancy != null) {
            this.clearCellMarks();
            if(isTileInBounds(x, y) && occupancy[x][y] == 0) {
                occupancy[x][y] = this.id;
            }
        }

        super.setTilePosition(x, y);
    }

    /**
     * With updateFrame set, a standing actor shows the first turning frame of its new facing;
     * newDir must then be 0 to 3.
     */
    public final void setDirection(byte newDir, boolean updateFrame) {
        this.dir = newDir;
        if(updateFrame && this.isStanding() && this.sprite4 != null) {
            this.sprite4.currentFrame = stepOffsets[newDir];
        }
    }

    /**
     * Faces cell (x, y) at once, as setDirection with updateFrame set; the actor's own cell leaves
     * the facing as it is.
     */
    public final void aimAt(byte x, byte y) {
        byte d = BotBrain.directionBetween(this.tileX, this.tileY, x, y);
        if(d != -1) {
            this.setDirection(d, true);
        }
    }

    /**
     * Every rate ticks, queues a quarter turn to BotBrain.nextDirection(dir) while the actor is
     * idle; update then plays it as a real turn (moveState 1).
     */
    public final void spin(int rate) {
        if(rate > 0 && GameWorld.tickCount % rate == 0L && this.moveState == 0 && this.nextDir == -1) {
            this.nextDir = BotBrain.nextDirection(this.dir);
        }
    }

    /**
     * Points targetX/Y at cell (x, y), the cell the actor heads for.
     */
    public final void setTarget(byte x, byte y) {
        this.targetX = x;
        this.targetY = y;
    }

    /**
     * Returns the travel direction during a push and the facing otherwise.
     */
    public final byte getMoveDirection() {
        if(this.moveState == 3) {
            return this.moveDir;
        }

        return this.dir;
    }

    /**
     * Reads the facing from sprite4's frame: frames 0 to 11 in blocks of three (turning), frames
     * 12 to 31 in blocks of five (walking). Frame 19 gives 1, and frames from 32 give 0.
     */
    public final byte getFacingFromFrame() {
        if(this.sprite4.currentFrame < 3) {
            return 0;
        }

        if(this.sprite4.currentFrame < 6) {
            return 1;
        }

        if(this.sprite4.currentFrame < 9) {
            return 2;
        }

        if(this.sprite4.currentFrame < 12) {
            return 3;
        }

        if(this.sprite4.currentFrame < 17) {
            return 0;
        }

        if(this.sprite4.currentFrame < 22) {
            return 1;
        }

        if(this.sprite4.currentFrame < 27) {
            return 2;
        }

        if(this.sprite4.currentFrame < 32) {
            return 3;
        }

        return 0;
    }

    /**
     * Returns the standing, grounded actor whose pixel position is strictly closest to (x, y),
     * within maxDist or anywhere when maxDist is -1. On a tie, the earlier actor in the list wins.
     */
    public static Actor findNearest(int x, int y, Actor other, int filter, int maxDist) {
        Actor best = null;
        if(GameWorld.actorList != null && GameWorld.actorList.size() != 0) {
            int bestDist = maxDist == -1 ? 999999999 : maxDist;

            for(int i = 0; i < GameWorld.actorList.size(); ++i) {
                Actor unit;
                if((unit = (Actor)GameWorld.actorList.elementAt(i)) != null && unit.isStanding() && !unit.isAirborne()) {
                    int dist;
                    if((dist = WorldObject.distance(x, y, unit.pixelX / 10, unit.pixelY / 10)) < bestDist) {
                        best = unit;
                        bestDist = dist;
                    }
                }
            }
        }

        return best;
    }

    /**
     * Linear search of actorList by id; returns null when no actor matches or the list doesn't
     * exist.
     */
    public static Actor findById(int actorId) {
        if(GameWorld.actorList != null) {
            for(int i = 0; i < GameWorld.actorList.size(); ++i) {
                Actor unit;
                if((unit = (Actor)GameWorld.actorList.elementAt(i)).id == actorId) {
                    return unit;
                }
            }
        }

        return null;
    }

    /**
     * Returns the actors on cell (x, y) that pass filter, or null when none do; it never returns
     * an empty array. Filter 0 takes all, and 1 takes standing ones. Filter 2 takes standing,
     * grounded actors that are enemies of viewer, or any of them when viewer is null, is the actor
     * itself, or friendly fire is on outside a network game. Filter 3 is filter 2 without poisoned
     * enemies.
     */
    public static Actor[] findUnitsAt(int x, int y, int filter, Actor viewer) {
        if(GameWorld.actorList == null) {
            return null;
        }

        Actor[] result = null;

        // pass 0 counts the matches, pass 1 fills the array
        for(byte pass = 0; pass < 2; ++pass) {
            // The byte counters require at most 127 actors in the list.
            byte count = 0;

            for(byte i = 0; i < GameWorld.actorList.size(); ++i) {
                Actor unit;
                if((unit = (Actor)GameWorld.actorList.elementAt(i)) != null && unit.tileX == x && unit.tileY == y) {
                    switch(filter) {
                    case 1:
                        if(!unit.isStanding()) {
                            continue;
                        }
                        break;
                    case 2:
                    case 3:
                        if(unit.isStanding() && !unit.isAirborne() && (viewer == null || viewer == unit || GameState.friendlyFire && !GameWorld.isCampaign() || unit.owner != viewer.owner && (!unit.poisoned || filter != 3))) {
                            break;
                        }
                        continue;
                    default:
                        break;
                    }

                    if(pass == 1) {
                        result[count] = unit;
                    }

                    ++count;
                }
            }

            if(pass == 0) {
                if(count == 0) {
                    return null;
                }

                result = new Actor[count];
            }
        }

        return result;
    }

    /**
     * Pushes the actor up to distance cells from (fromX, fromY) in pushDir. A sliding push arcs
     * through the air and passes blocked cells until its last one; a non-sliding push is a
     * knockback that stops at the first block. In host or network mode the move is checked first
     * and dropped if impossible, and the host broadcasts it. attackerId becomes the source of any
     * damage deferred until the push ends.
     */
    public final void push(byte fromX, byte fromY, byte pushDir, byte distance, boolean sliding, boolean fast, boolean spin, byte extraSpeed, byte attackerId, byte soundKind, byte effectKind) {
        if(distance <= 0) {
            return;
        }

        byte steps = distance;
        if(GameWorld.isHost || GameWorld.isCampaign()) {
            if(sliding) {
                // shorten the slide until it ends on a usable cell
                for(; steps > 0; --steps) {
                    // For example, with distance 6 where the sixth cell is blocked but the fifth
                    // is free, the slide goes 5 cells. A ramp (feature kind 6) counts as usable,
                    // and a cell the map can't supply aborts the push.
                    boolean ramp = false;
                    byte[] cell;
                    if((cell = GameWorld.cellAtDistance(fromX, fromY, pushDir, steps)) == null) {
                        return;
                    }

                    Record feature;
                    if((feature = Record.findByXY(cell[0], cell[1])) != null && feature.type == 6) {
                        ramp = true;
                    }

                    if(ramp || this.canMoveTo(cell[0], cell[1], (byte)-1)) {
                        break;
                    }
                }
            } else if(!this.canMoveTo(this.tileX, this.tileY, pushDir)) {
                return;
            }
        }

        if(steps <= 0) {
            return;
        }

        // Any running move or vertical motion is cancelled, and the actor is placed on the start
        // cell before the push begins.
        this.resetMovement();
        this.energy = 0;
        this.energyDelta = 0;
        this.energyLevel = 0;
        this.setTilePosition(fromX, fromY);
        this.savedSpeed = this.targetSpeed;
        this.moveDir = pushDir;
        this.canCharge = this.type == 9 ? false : spin;
        this.targetSpeed = fastSpeed;
        // Slides shorter than 17 cells take a speed from their length: 5 * (steps + 1), or 9 *
        // (steps + 1) when fast, so 6 steps give 35 or 63. Longer slides keep fastSpeed.
        if(sliding) {
            if(steps < 17) {
                int factor = 5;
                if(fast) {
                    factor = 9;
                }

                this.targetSpeed = factor * (steps + 1);
            }
        } else {
            this.targetSpeed += extraSpeed * 10;
        }

        if(sliding) {
            this.setDirection(pushDir, false);
        }

        this.pathMode = sliding;
        this.stepsLeft = steps;
        this.pendingAttack = attackerId;
        this.energy = 0;
        // The slide's air time in ticks is its length in stepAccum units divided by its speed. A
        // jump at rate 3 with 1.5 times that strength stays up about as long: 6 steps at speed 35
        // give 51 ticks and jump(76, 3), which rises for about 25 ticks and falls for about 25.
        if(sliding) {
            int airTime;
            if((airTime = steps * 10 * 30 / this.targetSpeed) <= 0) {
                airTime = 1;
            }

            this.jump(airTime * 3 / 2, 3);
        }

        this.moveState = 3;
        // Outside host and network mode, the local player gets disabled set for the push, and a
        // kind-1 TileActor on the start cell fires.
        if(!GameWorld.isHost && !GameWorld.isCampaign()) {
            if(GameWorld.player == this) {
                this.disabled = true;
            }

            TileActor tile;
            if((tile = TileActor.findAt(fromX, fromY)) != null && tile.kind2 == 1) {
                tile.sprite2.playDefault(false, false, (byte)2);
            }
        } else {
            // In host or network mode, an actor that is neither a bot nor the player is flagged
            // remoteMoving; bots and the player get disabled set.
            if(this.controller == null && GameWorld.player != this) {
                this.remoteMoving = true;
            } else {
                this.disabled = true;
            }

            if(GameWorld.isHost) {
                GameState.world.sendPush(this.id, fromX, fromY, pushDir, steps, sliding, fast, spin, extraSpeed, attackerId, soundKind, effectKind);
            }
        }

        // soundKind 1 and 2 choose the push sound. Other values, such as the 3 used by knockbacks,
        // play nothing.
        if(WorldObject.isInsideView(this.tileX, this.tileY)) {
            if(soundKind == 1) {
                GameState.soundPlayer.playEffect(GameState.jumpSoundId, 0);
            } else if(soundKind == 2) {
                GameState.soundPlayer.playEffect(GameState.thunderSoundId, 0);
            } else if(soundKind == 2) {
                GameState.soundPlayer.playEffect(GameState.thunderSoundId, 0);
            }
        }

        // effectKind 1 leaves a sparkle trail. effectKind 2 dazes the actor for 2 if the knockback
        // ends against a tile unit.
        if(effectKind == 1) {
            this.sparkling = true;
            return;
        }

        if(effectKind == 2) {
            this.pendingSkill = 2;
        }
    }

    /**
     * Replays the arrival sequence at (x, y) when that cell is in bounds and walkable; other cells
     * are ignored. Mode 2 runs deathSprite from frame 8, and update calls spawnAt there, without
     * reset, 20 ticks later.
     */
    public final void startRespawn(byte x, byte y) {
        if(isTileInBounds(x, y) && BotBrain.isPassable(x, y)) {
            this.mode = 2;
            this.respawnX = x;
            this.respawnY = y;
            this.phase = 1;
            this.nextDir = -1;
            this.dir = 0;
            this.animSpeed = 0;
            this.targetSpeed = stdSpeed;
            this.animState = 0;
            this.attackTimer = 25;
            this.deathSprite.currentFrame = 8;
            this.idleFlag = true;
            this.lastMoveTime = GameWorld.tickCount;
        }
    }

    public final boolean isRemoved() {
        if(this.mode == -1) {
            return true;
        }

        return false;
    }

    public final boolean isStanding() {
        if(this.mode == 0) {
            return true;
        }

        return false;
    }

    /**
     * True for type 0 and the mobile types (1, 5, 6, 7, 8), the types that own stat arrays and a
     * deathSprite.
     */
    private boolean hasStats() {
        if(this.type != 0 && !this.isMobile()) {
            return false;
        }

        return true;
    }

    private boolean isMobile() {
        if(this.type != 1 && this.type != 7 && this.type != 5 && this.type != 6 && this.type != 8) {
            return false;
        }

        return true;
    }

    /**
     * Interacts with cell (x, y), or with the cell ahead when called locally with -1, -1, and
     * returns whether anything handled it. Projectile mode hands the cell to idle Bomb objects.
     * Otherwise tile units are tried first, then a TileActor, then a kind 11 item on the cell,
     * each only if nothing before it handled the cell.
     */
    public final boolean interactAt(boolean remote, byte x, byte y, boolean projectiles, boolean tilesOnly) {
        byte tx;
        byte ty;
        if(!remote && x == -1 && y == -1) {
            tx = BotBrain.adjustByteX(this.dir, this.tileX);
            ty = BotBrain.adjustByteY(this.dir, this.tileY);
        } else {
            tx = x;
            ty = y;
        }

        if(!WorldObject.isTileInBounds(tx, ty)) {
            return false;
        }

        boolean networked = false;
        // In host or network mode, remote is forced true, and tile-bound script triggers matching
        // this actor run first.
        if(GameWorld.isHost || GameWorld.isCampaign()) {
            networked = true;
            remote = true;
            if(GameWorld.triggers != null) {
                for(int i = 0; i < GameWorld.triggers.size(); ++i) {
                    ScriptTrigger trigger;
                    if((trigger = (ScriptTrigger)GameWorld.triggers.elementAt(i)) != null && !trigger.finished && trigger.byTile && trigger.containsTile(tx, ty) && trigger.matchesTarget(this)) {
                        trigger.execute(this);
                    }
                }
            }
        }

        boolean handled = false;
        if(projectiles) {
            if(Bomb.occupied != null) {
                // A cell that is false in occupied ends the call with false.
                if(!Bomb.occupied[tx][ty]) {
                    return false;
                }

                Bomb[] found;
                if((found = Bomb.findArmedBombsAt(tx, ty)) != null) {
                    if(remote) {
                        // The host moves the actor onto the cell, and each idle Bomb there
                        // records the actor and is placed on the cell.
                        if(GameWorld.isHost && (tx != this.tileX || ty != this.tileY)) {
                            this.setTilePosition(tx, ty);
                        }

                        for(byte i = 0; i < found.length; ++i) {
                            found[i].targetActor = this;
                            found[i].setPosition(tx, ty, true);
                        }
                    }

                    handled = true;
                }
            }
        } else {
            if(GameWorld.tiles == null) {
                return false;
            }

            boolean checkUnits = true;
            boolean checkItems = true;
            // tilesOnly skips units and items, leaving only the TileActor check.
            if(tilesOnly) {
                checkUnits = false;
                checkItems = false;
            }

            if(checkUnits) {
                // An animated unit on the cell is interacted with. If it doesn't handle the
                // interaction, the local player's bar opens for 50 ticks.
                if(GameWorld.tiles[tx][ty].unit != null) {
                    if(GameWorld.tiles[tx][ty].unit.animated) {
                        handled = GameWorld.tiles[tx][ty].unit.interact(this, !remote, remote ? !networked : false);
                        if((!remote || GameWorld.isCampaign() || GameWorld.isHost) && GameWorld.player == this && !handled && GameWorld.tiles[tx][ty].unit.animated && !this.barVisible) {
                            this.openBar(50);
                        }
                    }

                    // Units also reach into neighbouring cells: a unit one cell left of the target
                    // flagged talkable, or else the target's own unit if it is flagged.
                    if(isTileInBounds((byte)(tx - 1), ty) && GameWorld.tiles[tx - 1][ty].unit != null && GameWorld.tiles[tx - 1][ty].unit.talkable) {
                        handled = GameWorld.tiles[tx - 1][ty].unit.interact(this, !remote, remote ? !networked : false);
                    } else if(GameWorld.tiles[tx][ty].unit.talkable) {
                        handled = GameWorld.tiles[tx][ty].unit.interact(this, !remote, remote ? !networked : false);
                    }
                }

                // If the cell is still unhandled, units one row up and one or two cells left,
                // flagged decorated, are tried; both of those cells must be inside the map.
                if(!handled && !handled && isTileInBounds((byte)(tx - 1), (byte)(ty - 1)) && isTileInBounds((byte)(tx - 2), (byte)(ty - 1))) {
                    if(GameWorld.tiles[tx - 1][ty - 1].unit != null && GameWorld.tiles[tx - 1][ty - 1].unit.decorated) {
                        handled = GameWorld.tiles[tx - 1][ty - 1].unit.interact(this, !remote, remote ? !networked : false);
                    } else if(GameWorld.tiles[tx - 2][ty - 1].unit != null && GameWorld.tiles[tx - 2][ty - 1].unit.decorated) {
                        handled = GameWorld.tiles[tx - 2][ty - 1].unit.interact(this, !remote, remote ? !networked : false);
                    }
                }
            }

            TileActor tile;
            if(!handled && (tile = TileActor.findAt(tx, ty)) != null) {
                handled = tile.actOn(this);
                // Outside host and network mode, a remote interaction releases the tile
                // afterwards.
                if(!GameWorld.isHost && !GameWorld.isCampaign() && remote) {
                    tile.release();
                }
            }

            Bomb[] items;
            if(checkItems && !handled && (items = Bomb.findBombsAt(tx, ty)) != null) {
                for(int i = 0; i < items.length; ++i) {
                    // Only kind 11 items are picked up. In host or network mode each adds one to
                    // skill 11, since the kind indexes skillLevels, and is finished, with the host
                    // telling other clients.
                    if(items[i].kind == 11) {
                        if(!GameWorld.isHost && !GameWorld.isCampaign()) {
                            if(remote) {
                                items[i].finish();
                            }
                        } else {
                            this.setSkillCount(items[i].kind, this.skillLevels[items[i].kind] + 1, true);
                            if(GameWorld.isHost && GameWorld.player != null && GameWorld.player != this) {
                                GameState.world.sendSkillCount(this.id, items[i].kind, this.skillLevels[items[i].kind]);
                            }

                            items[i].finish();
                        }

                        handled = true;
                        break;
                    }
                }
            }
        }

        // Handled interactions are reported with the target cell and the mode flags.
        if((!remote || remote && networked) && !GameWorld.isCampaign() && handled) {
            GameState.world.sendTileChange(this.id, tx, ty, projectiles, tilesOnly);
        }

        return handled;
    }

    /**
     * Recomputes targetSpeed from type and the terrain bonus: base speed plus 10 per bonus point,
     * capped at 120. Type 0 and the mobile types start at stdSpeed, plus 20 when stunned, so bonus
     * 2 gives 60, or 80 when stunned. During a push the result goes to savedSpeed so the push
     * keeps its own speed.
     */
    public final void updateSpeed(int bonus) {
        int base = 0;
        if(this.hasStats()) {
            base = stdSpeed;
            if(this.stunned) {
                base += 20;
            }
        } else {
            switch(this.type) {
            case 2:
                base = lightSpeed;
                break;
            case 3:
                base = heavySpeed;
                break;
            case 9:
                base = stdSpeed;
                break;
            default:
                break;
            }
        }

        int speed;
        // Types with no base speed, such as 4, get only the bonus part.
        if((speed = base + bonus * 10) > 120) {
            speed = 120;
        }

        if(this.moveState == 3) {
            this.savedSpeed = speed;
            return;
        }

        this.targetSpeed = speed;
    }

    /**
     * Uses skill at cell (x, y), returning 1 when refused and 0 once cast. Refusals come from
     * stun, turning, cooldown, a throw while vertical motion runs, a blocked cell for other weapons,
     * or an empty stock; a count of -1 is never used up. The effect itself goes to Bomb.create,
     * some skills first scanning ahead to build extra data, and a local use is reported.
     */
    public final int useSkill(byte skill, boolean remote, byte x, byte y, byte[] data) {
        if(this.stunned) {
            return 1;
        }

        if(this.moveState == 1) {
            return 1;
        }

        // Cooldowns apply to the local player's own uses and to bots in host or network mode.
        // skillLastUse holds the tick of the last use.
        if(this == GameWorld.player && !remote || (GameWorld.isHost || GameWorld.isCampaign()) && this.controller != null) {
            int delay;
            // Cooldown in ticks by skill: 2 is 30 - 12 * stat 3; 3 and 4 are 30 - 6 * stat 4; 5
            // and 6 are 80 - 16 * stat 5; 7 and 8 are 60 - 9 * stat 6; 9 is 80 - 40 * stat 7; all
            // others 0. A result of 0 or less means no cooldown, as for skill 9 at stat 7 level 2.
            if((delay = skill == 2 ? 30 - 12 * this.statLevels[3]
                    : skill != 5 && skill != 6
                    ? skill != 3 && skill != 4
                    ? skill == 9 ? 80 - 40 * this.statLevels[7] : skill != 7 && skill != 8 ? 0 : 60 - 9 * this.statLevels[6]
                    : 30 - 6 * this.statLevels[4] : 80 - 16 * this.statLevels[5]) > 0 && GameWorld.tickCount - this.skillLastUse[skill] < delay) {
                return 1;
            }

            this.skillLastUse[skill] = GameWorld.tickCount;
        }

        byte[] payload = data;
        // Stock is checked and spent locally and on the host; remote uses on clients skip this.
        if(!remote || GameWorld.isHost) {
            if(Bomb.isThrownType(skill)) {
                if(this.regenActive) {
                    return 1;
                }
            } else if(Bomb.hasPlacedBombAt(x, y) || Bomb.hasReadyAttacker(x, y)) {
                return 1;
            }

            if(this.skillLevels[skill] == 0) {
                return 1;
            }

            // -1 means unlimited. A local use also lowers the count shown by GameState by one.
            if(this.skillLevels[skill] != -1) {
                --this.skillLevels[skill];
                if(!remote) {
                    GameState.applyDamage(skill, -1);
                }
            }
        }

        boolean thrown = Bomb.isThrownType(skill);
        if(WorldObject.isInsideView(this.tileX, this.tileY)) {
            if(Bomb.isThrownType(skill)) {
                GameState.soundPlayer.playEffect(GameState.throwSoundId, 0);
            } else {
                GameState.soundPlayer.playEffect(GameState.putSoundId, 0);
            }
        }

        if(skill == 0) {
            Bomb.create((byte)0, x, y, this, null);
        }

        if(skill == 12) {
            Bomb.create((byte)12, x, y, this, null);
        }

        if(skill == 7) {
            // range is cut at the first enemy in line
            byte range = 8;
            byte cx = x;
            byte cy = y;

            // Scans up to 7 cells along dir from (x, y). The first enemy on a non-zero walkMap
            // cell sets range to its step, which also ends the outer loop. An enemy 3 cells out
            // sends 4; no enemy sends 9.
            for(byte step = 1; step < range; ++step) {
                cx = BotBrain.adjustByteX(this.dir, cx);
                cy = BotBrain.adjustByteY(this.dir, cy);
                if(!WorldObject.isTileInBounds(cx, cy)) {
                    break;
                }

                Actor[] targets;
                if(GameWorld.walkMap[cx][cy] != 0 && (targets = findUnitsAt(cx, cy, 2, this)) != null) {
                    for(int i = 0; i < targets.length; ++i) {
                        if(BotBrain.isEnemy(targets[i], this)) {
                            range = step;
                            break;
                        }
                    }
                }
            }

            Bomb.create((byte)7, x, y, this, new byte[]{(byte)(range + 1)});
        }

        // Skill 8 runs the same scan and also sends the id of the enemy found, or 0 when none.
        if(skill == 8) {
            byte range = 8;
            byte cx = x;
            byte cy = y;
            byte targetId = 0;

            for(byte step = 1; step < range; ++step) {
                cx = BotBrain.adjustByteX(this.dir, cx);
                cy = BotBrain.adjustByteY(this.dir, cy);
                if(!WorldObject.isTileInBounds(cx, cy)) {
                    break;
                }

                Actor[] targets;
                if(GameWorld.walkMap[cx][cy] != 0 && (targets = findUnitsAt(cx, cy, 2, this)) != null) {
                    for(int i = 0; i < targets.length; ++i) {
                        if(BotBrain.isEnemy(targets[i], this)) {
                            range = step;
                            targetId = targets[i].id;
                            break;
                        }
                    }
                }
            }

            Bomb.create((byte)8, x, y, this, new byte[]{(byte)(range + 1), targetId});
        }

        if(skill == 11) {
            Bomb.create((byte)11, x, y, this, null);
        }

        if(skill == 2) {
            Bomb.create((byte)2, x, y, this, null);
        }

        if(skill == 3) {
            Bomb.create((byte)3, x, y, this, null);
        }

        if(skill == 5) {
            if(!remote && GameWorld.walkMap != null) {
                // trace the path ahead and record up to five turns at walls
                byte[] path = {-1, -1, -1, -1, -1};
                byte turns = 0;
                byte heading = this.dir;
                byte px = this.tileX;
                byte py = this.tileY;

                // The walk ends only at the map edge or after five turns. At each cell where
                // walkMap is 0 it steps back and picks a new heading.
                while(true) {
                    px = BotBrain.adjustByteX(heading, px);
                    py = BotBrain.adjustByteY(heading, py);
                    if(!WorldObject.isTileInBounds(px, py)) {
                        break;
                    }

                    if(GameWorld.walkMap[px][py] == 0) {
                        px = BotBrain.invertByteX(heading, px);
                        py = BotBrain.invertByteY(heading, py);
                        boolean rightOpen = false;
                        boolean leftOpen = false;
                        byte lx = BotBrain.adjustByteX(BotBrain.previousDirection(heading), px);
                        byte ly = BotBrain.adjustByteY(BotBrain.previousDirection(heading), py);
                        if(WorldObject.isTileInBounds(lx, ly) && GameWorld.walkMap[lx][ly] != 0) {
                            leftOpen = true;
                        }

                        byte rx = BotBrain.adjustByteX(BotBrain.nextDirection(heading), px);
                        byte ry = BotBrain.adjustByteY(BotBrain.nextDirection(heading), py);
                        if(WorldObject.isTileInBounds(rx, ry) && GameWorld.walkMap[rx][ry] != 0) {
                            rightOpen = true;
                        }

                        boolean found = false;
                        if(leftOpen && rightOpen) {
                            // prefer the side where an enemy stands
                            for(byte side = 0; side <= 2 && GameWorld.walkMap != null && occupancy != null; ++side) {
                                // Side 0 looks left and later values look right. Each side is
                                // followed until a blocked cell or the map edge, and an enemy
                                // found there decides the turn.
                                byte sideDir;
                                if(side == 0) {
                                    sideDir = BotBrain.previousDirection(heading);
                                } else {
                                    sideDir = BotBrain.nextDirection(heading);
                                }

                                byte sx = px;
                                byte sy = py;

                                while(true) {
                                    sx = BotBrain.adjustByteX(sideDir, sx);
                                    sy = BotBrain.adjustByteY(sideDir, sy);
                                    if(!WorldObject.isTileInBounds(sx, sy)) {
                                        break;
                                    }

                                    Actor[] targets;
                                    if(occupancy[sx][sy] != 0 && (targets = findUnitsAt(sx, sy, 2, this)) != null) {
                                        for(byte i = 0; i < targets.length; ++i) {
                                            if(BotBrain.isEnemy(targets[i], this)) {
                                                heading = sideDir;
                                                found = true;
                                                break;
                                            }
                                        }
                                    }

                                    if(GameWorld.walkMap[sx][sy] == 0) {
                                        break;
                                    }
                                }

                                if(found) {
                                    break;
                                }
                            }

                            // Without an enemy, the choice tends to alternate. After a right turn
                            // (turnBias 1), left is taken 5 times in 6; after a left turn, right
                            // is taken 5 times in 6; with no history it's a coin flip. The side
                            // taken is then stored.
                            if(!found) {
                                if(this.turnBias != 0) {
                                    if(this.turnBias == 1) {
                                        if(GameState.rng.nextInt(6) != 0) {
                                            rightOpen = false;
                                        } else {
                                            leftOpen = false;
                                        }
                                    } else if(GameState.rng.nextInt(6) == 0) {
                                        rightOpen = false;
                                    } else {
                                        leftOpen = false;
                                    }
                                } else if(GameState.rng.nextInt(2) != 0) {
                                    rightOpen = false;
                                } else {
                                    leftOpen = false;
                                }

                                if(rightOpen) {
                                    this.turnBias = 1;
                                } else {
                                    this.turnBias = -1;
                                }
                            }
                        } else {
                            // With only one side open, or none, the history resets.
                            this.turnBias = 0;
                        }

                        if(!found) {
                            if(leftOpen) {
                                heading = BotBrain.previousDirection(heading);
                            } else if(rightOpen) {
                                heading = BotBrain.nextDirection(heading);
                            } else {
                                // A dead end reverses the heading.
                                heading = BotBrain.oppositeDirection(heading);
                            }
                        }

                        // Up to five recorded headings become the payload; remote uses keep the
                        // data they received.
                        path[turns++] = heading;
                    }

                    if(turns >= path.length) {
                        break;
                    }
                }

                if(turns > 0) {
                    payload = path;
                }
            }

            Bomb.create((byte)5, x, y, this, payload);
        }

        if(skill == 10) {
            Bomb.create((byte)10, x, y, this, null);
        }

        if(skill == 9) {
            Bomb.create((byte)9, x, y, this, null);
        }

        if(skill == 13) {
            Bomb.create((byte)13, x, y, this, null);
        }

        if(skill == 1) {
            Bomb.create((byte)1, x, y, this, null);
        }

        if(skill == 4) {
            Bomb.create((byte)4, x, y, this, null);
        }

        // Skill 6 traces the same path as skill 5 and casts with it.
        if(skill == 6) {
            if(!remote && GameWorld.walkMap != null) {
                // trace the path ahead and record up to five turns at walls
                byte[] path = {-1, -1, -1, -1, -1};
                byte turns = 0;
                byte heading = this.dir;
                byte px = this.tileX;
                byte py = this.tileY;

                while(true) {
                    px = BotBrain.adjustByteX(heading, px);
                    py = BotBrain.adjustByteY(heading, py);
                    if(!WorldObject.isTileInBounds(px, py)) {
                        break;
                    }

                    if(GameWorld.walkMap[px][py] == 0) {
                        px = BotBrain.invertByteX(heading, px);
                        py = BotBrain.invertByteY(heading, py);
                        boolean rightOpen = false;
                        boolean leftOpen = false;
                        byte lx = BotBrain.adjustByteX(BotBrain.previousDirection(heading), px);
                        byte ly = BotBrain.adjustByteY(BotBrain.previousDirection(heading), py);
                        if(WorldObject.isTileInBounds(lx, ly) && GameWorld.walkMap[lx][ly] != 0) {
                            leftOpen = true;
                        }

                        byte rx = BotBrain.adjustByteX(BotBrain.nextDirection(heading), px);
                        byte ry = BotBrain.adjustByteY(BotBrain.nextDirection(heading), py);
                        if(WorldObject.isTileInBounds(rx, ry) && GameWorld.walkMap[rx][ry] != 0) {
                            rightOpen = true;
                        }

                        boolean found = false;
                        if(leftOpen && rightOpen) {
                            // prefer the side where an enemy stands
                            for(byte side = 0; side <= 2 && GameWorld.walkMap != null && occupancy != null; ++side) {
                                byte sideDir;
                                if(side == 0) {
                                    sideDir = BotBrain.previousDirection(heading);
                                } else {
                                    sideDir = BotBrain.nextDirection(heading);
                                }

                                byte sx = px;
                                byte sy = py;

                                while(true) {
                                    sx = BotBrain.adjustByteX(sideDir, sx);
                                    sy = BotBrain.adjustByteY(sideDir, sy);
                                    if(!WorldObject.isTileInBounds(sx, sy)) {
                                        break;
                                    }

                                    Actor[] targets;
                                    if(occupancy[sx][sy] != 0 && (targets = findUnitsAt(sx, sy, 2, this)) != null) {
                                        for(byte i = 0; i < targets.length; ++i) {
                                            if(BotBrain.isEnemy(targets[i], this)) {
                                                heading = sideDir;
                                                found = true;
                                                break;
                                            }
                                        }
                                    }

                                    if(GameWorld.walkMap[sx][sy] == 0) {
                                        break;
                                    }
                                }

                                if(found) {
                                    break;
                                }
                            }

                            if(!found) {
                                if(this.turnBias != 0) {
                                    if(this.turnBias == 1) {
                                        if(GameState.rng.nextInt(6) != 0) {
                                            rightOpen = false;
                                        } else {
                                            leftOpen = false;
                                        }
                                    } else if(GameState.rng.nextInt(6) == 0) {
                                        rightOpen = false;
                                    } else {
                                        leftOpen = false;
                                    }
                                } else if(GameState.rng.nextInt(2) != 0) {
                                    rightOpen = false;
                                } else {
                                    leftOpen = false;
                                }

                                if(rightOpen) {
                                    this.turnBias = 1;
                                } else {
                                    this.turnBias = -1;
                                }
                            }
                        } else {
                            this.turnBias = 0;
                        }

                        if(!found) {
                            if(leftOpen) {
                                heading = BotBrain.previousDirection(heading);
                            } else if(rightOpen) {
                                heading = BotBrain.nextDirection(heading);
                            } else {
                                heading = BotBrain.oppositeDirection(heading);
                            }
                        }

                        path[turns++] = heading;
                    }

                    if(turns >= path.length) {
                        break;
                    }
                }

                if(turns > 0) {
                    payload = path;
                }
            }

            Bomb.create((byte)6, x, y, this, payload);
        }

        // A throw lifts the thrower with jump(40, 8), which peaks 8 pixels up, and sends Bomb
        // objects at the target back to their leader (returnHome): attackers (canAttack) unless
        // they have already acted, and others only if placed.
        if(thrown) {
            this.jump(40, 8);
            Bomb[] around;
            if((around = Bomb.findBombsAt(x, y)) != null) {
                for(int i = 0; i < around.length; ++i) {
                    if(around[i] != null) {
                        if(around[i].canAttack) {
                            if(!around[i].acted) {
                                around[i].returnHome = true;
                            }
                        } else if(around[i].placed) {
                            around[i].returnHome = true;
                        }
                    }
                }
            }
        }

        // Skill-bound script triggers covering the target cell run in host or network mode.
        if((GameWorld.isHost || GameWorld.isCampaign()) && GameWorld.triggers != null) {
            for(int i = 0; i < GameWorld.triggers.size(); ++i) {
                ScriptTrigger trigger;
                if((trigger = (ScriptTrigger)GameWorld.triggers.elementAt(i)) != null && !trigger.finished && trigger.instant && trigger.containsTile(x, y) && trigger.matchesTarget(this)) {
                    trigger.execute(this);
                }
            }
        }

        // Local uses are sent with the final payload.
        if(!remote && !GameWorld.isCampaign()) {
            GameState.world.sendSkillUse(this.id, x, y, skill, payload);
        }

        return 0;
    }

    /**
     * Sets a skill count, skipping unlimited (-1) and unchanged counts. A gain shows floating text
     * with the amount and the skill's tag and awards 100 points. The host tells other clients
     * about changes to actors other than the local player, and report forwards the signed delta to
     * GameState.applyDamage.
     */
    public final void setSkillCount(byte skill, int count, boolean report) {
        if(this.skillLevels[skill] != -1 && count != this.skillLevels[skill]) {
            int delta;
            if((delta = count - this.skillLevels[skill]) > 0) {
                String sign;
                if(count > this.skillLevels[skill]) {
                    GameWorld.addPoints(100, this.id);
                    sign = "+";
                } else {
                    sign = "";
                }

                new ParticleEffect(null, this.pixelX / 10, this.pixelY / 10 - 25, (byte)8, true, 0).label = new StringBuffer().append(sign).append(delta).append(Bomb.weaponIcon(skill)).toString();
            }

            this.skillLevels[skill] = count;
            if(this == GameWorld.player && skill == this.selectedSkill) {
                GameState.world.writeText(new StringBuffer().append(Bomb.weaponIcon(this.selectedSkill)).append(this.skillLevels[this.selectedSkill]).toString());
            }

            if(WorldObject.isInsideView(this.tileX, this.tileY)) {
                GameState.soundPlayer.playEffect(GameState.getSoundId, 0);
            }

            if(GameWorld.isHost && GameWorld.player != null && GameWorld.player != this) {
                GameState.world.sendSkillCount(this.id, skill, this.skillLevels[skill]);
            }

            if(report) {
                GameState.applyDamage(skill, delta);
            }
        }
    }

    /**
     * Sets the score. A gain shows floating text, adds coins for the network player and, with
     * award set, 100 points. The player's scoreText is updated and the host broadcasts every
     * change.
     */
    public final void setScore(int score, boolean award) {
        if(score == this.score) {
            return;
        }

        int delta;
        if((delta = score - this.score) > 0) {
            String sign;
            if(score > this.score) {
                if(this == GameWorld.player && GameWorld.isCampaign()) {
                    GameState.menu.earnedCoins += delta;
                }

                if(award) {
                    GameWorld.addPoints(100, this.id);
                }

                sign = "+";
            } else {
                sign = "";
            }

            new ParticleEffect(null, this.pixelX / 10, this.pixelY / 10 - 25, (byte)8, true, 0).label = new StringBuffer().append(sign).append(delta).append("^41~").toString();
        }

        this.score = score;
        if(GameState.world != null && GameWorld.player == this) {
            GameState.world.scoreText = new StringBuffer().append("^41~").append(this.score).toString();
        }

        if(WorldObject.isInsideView(this.tileX, this.tileY)) {
            GameState.soundPlayer.playEffect(GameState.getSoundId, 0);
        }

        if(GameWorld.isHost && GameWorld.player != null && GameWorld.player != this) {
            GameState.world.sendScore(this.id, this.score);
        }
    }

    /**
     * Uses item, returning false when none is left. Otherwise it spends one unless the count is
     * unlimited (-1) and applies the effect in host or network mode. Items 1 to 3 give the user
     * stun, poison or burn and are refused locally while any of those is active; item 0 adds one
     * to skill 10 and heals half the max hp; item 4 raises hp to maxHp + 90.
     */
    public final boolean useItem(byte item, boolean remote) {
        if(!remote || GameWorld.isHost) {
            if(this.itemCounts[item] == 0) {
                return false;
            }

            // Items 1 to 3 are refused before one is spent.
            if((GameWorld.isHost || GameWorld.isCampaign()) && !remote && item >= 1 && item <= 3 && (this.stunned || this.poisoned || this.burning)) {
                return false;
            }

            if(this.itemCounts[item] != -1) {
                --this.itemCounts[item];
                if(!remote) {
                    GameState.applyDecay(item, -1);
                }
            }

            if(GameWorld.isHost || GameWorld.isCampaign()) {
                if(item == 1) {
                    // Stat 9 at level 2 gives 60, which is 1500 ticks.
                    this.setStun((byte)(30 + 15 * this.statLevels[9]), true);
                }

                if(item == 2) {
                    this.setPoison((byte)this.getPoisonDuration(), true);
                }

                if(item == 3) {
                    this.setBurn((byte)30, true);
                }

                if(item == 0) {
                    this.setSkillCount((byte)10, this.skillLevels[10] + 1, true);
                    // A gain through setPendingHp: hp 40 of 90 becomes 85. update cuts gains
                    // above maxHp.
                    this.setPendingHp(this.hp + this.computeMaxHp() / 2, -1, -1, true, false);
                }

                if(item == 4) {
                    // dmgFromEnemy is set, so update lets this exceed maxHp, within its 2 * maxHp
                    // cap: maxHp 90 reaches 180.
                    this.setPendingHp(this.maxHp + 90, -1, -1, true, true);
                }
            }
        }

        if(!remote && !GameWorld.isCampaign()) {
            GameState.world.sendItemUse(this.id, item);
        }

        return true;
    }

    /**
     * Sets an item count, clamped to itemLimits unless the limit is -1. A count of -1 makes the
     * item unlimited, after which changes are ignored. Gains show floating text and award 150
     * points, and the network player unlocks the item once it holds any.
     */
    public final void setItemCount(byte item, int count, boolean report) {
        if(count == -1) {
            this.itemCounts[item] = -1;
        }

        if(this.itemCounts[item] != -1 && count != this.itemCounts[item]) {
            if(count > itemLimits[item] && itemLimits[item] != -1) {
                count = itemLimits[item];
            }

            int delta;
            if((delta = count - this.itemCounts[item]) != 0) {
                String sign;
                if(count > this.itemCounts[item]) {
                    sign = "+";
                    GameWorld.addPoints(150, this.id);
                } else {
                    sign = "";
                }

                new ParticleEffect(null, this.pixelX / 10, this.pixelY / 10 - 25, (byte)8, true, 0).label = new StringBuffer().append(sign).append(delta).append(Bomb.itemIcon(item)).toString();
            }

            this.itemCounts[item] = count;
            if(this == GameWorld.player && this.itemCounts[item] != 0 && GameWorld.isCampaign()) {
                GameState.itemKnown[item] = true;
            }

            if(WorldObject.isInsideView(this.tileX, this.tileY)) {
                GameState.soundPlayer.playEffect(GameState.getSoundId, 0);
            }

            if(GameWorld.isHost && GameWorld.player != null && GameWorld.player != this) {
                GameState.world.sendItemCount(this.id, item, this.itemCounts[item]);
            }

            if(report) {
                GameState.applyDecay(item, delta);
            }
        }
    }

    /**
     * Starts vertical motion: strength becomes the upward per-tick speed, and rate the per-tick
     * slowdown, at least 1. A strength of 0 or less only sets the rate. Always returns true.
     */
    public final boolean jump(int strength, int rate) {
        if(strength > 0) {
            this.regenActive = true;
            this.energyDelta = strength;
        }

        this.energyRate = rate;
        if(this.energyRate <= 0) {
            this.energyRate = 1;
        }

        return true;
    }

    /**
     * Airborne from 20 pixels up (energy 200).
     */
    public final boolean isAirborne() {
        if(this.energy / 10 >= 20) {
            return true;
        }

        return false;
    }

    /**
     * Applies a status received over the network. Kind 0 is daze, with data[0] the duration and
     * data[1], data[2] the cell to snap to when it starts; 1 is stun, 2 poison, 3 damage over time
     * and 5 burn, in the layouts sendStatus uses in this class.
     */
    public final void applyStatus(byte kind, byte[] data) {
        switch(kind) {
        case 0:
            this.setDazed(data[0]);
            if(data[0] != -1) {
                this.resetMovement();
                this.setTilePosition(data[1], data[2]);
                return;
            }
            break;
        case 1:
            this.setStun(data[0], true);
            return;
        case 2:
            this.setPoison(data[0], true);
            return;
        case 3:
            // setInfection sends 1 for plain and 2 for spreading damage over time, so that flag
            // becomes the amount here, and 0 ends it.
            this.setInfection(data[0], 0, 0, data[0] == 2, false, true);
            return;
        case 5:
            this.setBurn(data[0], true);
            break;
        default:
            break;
        }
    }

    /**
     * Dazes the actor for duration * 25 ticks, or ends the daze with -1. Type 4 is immune; type 2
     * is dazed only under a controller with no immunity left, and other types not while stunned or
     * burning. A star effect shows, and in host or network mode the daze waits in pendingRetreat
     * until the actor stops moving. A queued turn to dir 0 follows, after which the breath effect
     * shows.
     */
    public final void setDazed(byte duration) {
        if(this.type == 4) {
            return;
        }

        if(this.type == 2) {
            if(this.controller == null) {
                return;
            }

            if(this.controller.nextAttackTime > 0L) {
                return;
            }
        } else if(this.stunned || this.burning) {
            return;
        }

        if(duration != -1) {
            if(this.movePath != null) {
                this.movePath.markFinished();
            }

            this.movePath = new ParticleEffect(GameWorld.starSprite, 0, 0, (byte)9, true, 0);
            this.movePath.attach(this, 0, -this.attackTimer);
            this.movePath.timer = -1;
            // Clients just mark the actor as waiting.
            if(!GameWorld.isHost && !GameWorld.isCampaign()) {
                this.waiting = true;
                if(GameWorld.player == this) {
                    this.disabled = true;
                }
            } else {
                this.pendingRetreat = duration;
                if(!this.isMoving()) {
                    this.applyPendingDaze();
                }
            }

            if(GameWorld.player == this) {
                GameWorld.shake(10, 10);
            }

            this.nextDir = 0;
            this.nextAction = 1;
            return;
        }

        // Ending the daze: in host or network mode all daze state is cleared and the bot is woken.
        if(!GameWorld.isHost && !GameWorld.isCampaign()) {
            this.waiting = false;
            if(GameWorld.player == this) {
                this.disabled = false;
            }
        } else {
            this.waiting = false;
            this.pendingRetreat = 0;
            this.retreatReady = false;
            if(this.controller != null) {
                this.controller.wakeUp();
            }

            if(this.controller != null || GameWorld.player == this) {
                this.disabled = false;
            }

            if(GameWorld.isHost) {
                this.remoteMoving = false;
            }
        }

        if(this.movePath != null) {
            this.movePath.timer = 0;
            this.movePath = null;
        }

        if(this.effectSprite != null) {
            this.effectSprite.markFinished();
            this.effectSprite = null;
        }
    }

    /**
     * Turns pendingRetreat into the daze. The actor waits, and nextRetreatTime is set duration *
     * 25 ticks ahead, so 2 gives 50; the host broadcasts position and status. pendingRetreat is
     * always cleared.
     */
    private void applyPendingDaze() {
        if(GameWorld.isHost || GameWorld.isCampaign()) {
            if(this.pendingRetreat > 0) {
                this.waiting = true;
                if(this.controller != null || GameWorld.player == this) {
                    this.disabled = true;
                }

                this.retreatReady = false;
                if(GameWorld.isHost) {
                    this.remoteMoving = true;
                    GameState.world.sendPosition(this.id, this.tileX, this.tileY);
                    GameState.world.sendStatus(this.id, (byte)0, new byte[]{this.pendingRetreat, this.tileX, this.tileY});
                }

                this.nextRetreatTime = GameWorld.tickCount + this.pendingRetreat * 25;
            }

            this.pendingRetreat = 0;
        }
    }

    /**
     * Starts damage over time when amount > 0, or ends it otherwise; update deals it in 25-tick
     * pulses. spreading shows the target overlay, and silent keeps the amount from being dealt.
     * Type 4 is immune, and the host reports the change when report is set.
     */
    public final void setInfection(int amount, int source, int kind, boolean spreading, boolean silent, boolean report) {
        if(this.type == 4) {
            return;
        }

        // The previous effect is expired before a new one is made.
        if(this.healBar != null) {
            this.healBar.expired = true;
        }

        if(amount > 0) {
            this.hasTarget = true;
            this.pendingHeal = amount;
            this.targetAngle = source;
            this.targetDist = kind;
            this.targetFlag = silent;
            this.reverseFlag = spreading;
            if(spreading) {
                this.setAnimation((byte)3, true, true);
            }

            if(GameWorld.poisonSprite != null) {
                this.healBar = new Effect(this, 0, 0, 0, 0, 15, -1, new Particle((byte)0, GameWorld.poisonSprite, 15, 0, 0, 0, 0));
            }

            if(WorldObject.isInsideView(this.tileX, this.tileY)) {
                GameState.soundPlayer.playEffect(GameState.infectSoundId, 0);
            }
        } else {
            this.hasTarget = false;
            this.targetFlag = false;
            this.pendingHeal = 0;
            this.targetAngle = 0;
            this.targetDist = 0;
            if(this.reverseFlag) {
                this.setAnimation((byte)3, false, true);
            }

            this.reverseFlag = false;
        }

        if(GameWorld.isHost && report) {
            GameState.world.sendStatus(this.id, (byte)3, new byte[]{amount != 0 ? spreading ? (byte)2 : (byte)1 : (byte)0});
        }
    }

    /**
     * Stuns for duration * 25 ticks, or ends the stun with -1, switching the overlay through
     * setAnimation slot 1; the host reports the change when asked.
     */
    public final void setStun(byte duration, boolean report) {
        if(duration != -1) {
            this.stunned = true;
            this.stunTimer = duration * 25;
            if(GameWorld.stunSprite != null) {
                ParticleEffect aura;
                (aura = new ParticleEffect(GameWorld.stunSprite, this.pixelX / 10, this.pixelY / 10, (byte)2, false, 1)).attach(this, 0, 0);
                aura.sprite.playing = false;
                aura.sprite.play(Turret.outerPattern, false, false, (byte)1);
            }

            this.setAnimation((byte)1, true, true);
        } else {
            this.stunned = false;
            this.stunTimer = 0;
            this.setAnimation((byte)1, false, report);
        }

        if(GameWorld.isHost && report) {
            GameState.world.sendStatus(this.id, (byte)1, new byte[]{duration});
        }
    }

    /**
     * Burn follows the same pattern on slot 5, without an aura effect.
     */
    public final void setBurn(byte duration, boolean report) {
        if(duration != -1) {
            this.burning = true;
            this.burnTimer = duration * 25;
            this.setAnimation((byte)5, true, true);
        } else {
            this.burning = false;
            this.burnTimer = 0;
            this.setAnimation((byte)5, false, report);
        }

        if(GameWorld.isHost && report) {
            GameState.world.sendStatus(this.id, (byte)5, new byte[]{duration});
        }
    }

    /**
     * Poison follows the same pattern on slot 2; while poisoned, draw hides sprite4.
     */
    public final void setPoison(byte duration, boolean report) {
        if(duration != -1) {
            this.poisoned = true;
            this.poisonTimer = duration * 25;
            if(GameWorld.auraSprite != null) {
                ParticleEffect aura;
                (aura = new ParticleEffect(GameWorld.auraSprite, this.pixelX / 10, this.pixelY / 10, (byte)2, false, 1)).attach(this, 0, 0);
                aura.sprite.playing = false;
                aura.sprite.play(Turret.outerPattern, false, false, (byte)1);
            }

            this.setAnimation((byte)2, true, true);
        } else {
            this.poisoned = false;
            this.poisonTimer = 0;
            this.setAnimation((byte)2, false, report);
        }

        if(GameWorld.isHost && report) {
            GameState.world.sendStatus(this.id, (byte)2, new byte[]{duration});
        }
    }

    /**
     * Per-tick update. It runs vertical motion and pending hp first, then, by mode, either
     * standing logic (status timers, turning, stepping, pushes) or the arrival animation, and
     * finally the heart bar and its eased position.
     */
    public final void update() {
        // For jump(40, 8), energyDelta runs 32, 24, 16, 8, 0, -8 and so on; energy peaks at 80 (8
        // pixels) and lands on tick 9. With energyRate 0, gravity is used instead.
        if(this.regenActive) {
            if(this.energyRate == 0) {
                this.energyDelta -= Sprite.SPEED_STEP << 2;
            } else {
                this.energyDelta -= this.energyRate;
            }

            this.energy += this.energyDelta;
            if(this.energy <= 0) {
                this.energyDelta = 0;
                this.energy = 0;
                this.energyRate = 0;
                this.regenActive = false;
            }

            this.energyLevel = this.energy / 10;
        }

        // Applies the hp recorded by setPendingHp, measuring lost before any clamping. Gains
        // above maxHp are cut to maxHp, or held at the current hp while fleeing, unless
        // dmgFromEnemy is set; the total never exceeds twice maxHp.
        if(this.damaged) {
            if(this.hp != -1) {
                int lost = this.hp - this.incomingDmg;
                // Negative targets count as 0.
                if(this.incomingDmg < 0) {
                    this.incomingDmg = 0;
                }

                if(this.incomingDmg - this.hp > 0) {
                    if(this.dmgFromEnemy) {
                        if(this.incomingDmg > this.maxHp) {
                            this.fleeing = true;
                        } else {
                            this.fleeing = false;
                        }
                    } else if(this.incomingDmg > this.maxHp) {
                        if(!this.fleeing) {
                            this.incomingDmg = this.maxHp;
                        } else {
                            this.incomingDmg = this.hp;
                        }
                    }
                }

                if(this.incomingDmg > this.maxHp << 1) {
                    this.incomingDmg = this.maxHp << 1;
                }

                int change;
                if((change = this.incomingDmg - this.hp) < 0) {
                    // A loss of 10 or more calls MainCanvas.vibrate for the player and plays a
                    // hurt sound on screen. With blood effects (extraFlag), a hit of a quarter of max
                    // hp or more also spawns an effect and starts the footprint cooldown.
                    if(Math.abs(change) >= 10) {
                        if(GameWorld.player == this) {
                            MainCanvas.vibrate(200, 0);
                        }

                        if(WorldObject.isInsideView(this.tileX, this.tileY) && this.isCombatant() && this.incomingDmg > 0) {
                            if(GameState.rng.nextInt(2) == 0) {
                                GameState.soundPlayer.playEffect(GameState.pain1SoundId, 0);
                            } else {
                                GameState.soundPlayer.playEffect(GameState.pain2SoundId, 0);
                            }

                            if(GameState.extraFlag && GameWorld.tokenEffect != null && lost >= this.maxHp / 4) {
                                this.cooldown = 8;
                                new MapObject(new Animation(GameWorld.tokenEffect), this.pixelX / 10, this.pixelY / 10, GameState.comboCount, true).entity.play(new byte[]{0, 0, 1, 1, 2, 3}, false, false, (byte)2);
                            }
                        }
                    }

                    if(GameState.extraFlag && this.incomingDmg > 0 && GameWorld.bloodSprite != null) {
                        new ParticleEffect(GameWorld.bloodSprite, this.pixelX / 10, this.pixelY / 10 - 8, (byte)12, true, 1).sprite.play(new byte[]{0, 1, 2, 3, 4, 5}, false, false, (byte)1);
                    }

                    // Scoring credits the attacker with change as points, negative for losses. A
                    // kill with bounty on gives the player 3 to 7 coins for type 3, 2 to 4 for
                    // type 9, 12 to 19 for type 4 and 7 to 12 otherwise, plus maxHp / 2 points to
                    // the attacker.
                    if(GameState.scoreEnabled != 0 && this.type != 0 && GameWorld.player != null && GameWorld.scoreFreeze == 0) {
                        GameWorld.addPoints(change, this.dmgSource);
                        if(this.incomingDmg <= 0 && GameWorld.bountyEnabled) {
                            GameWorld.player.setScore(GameWorld.player.score + (this.type == 3 ? GameState.rng.nextInt(5) + 3
                                    : this.type == 9 ? GameState.rng.nextInt(3) + 2
                                    : this.type == 4 ? GameState.rng.nextInt(8) + 12 : GameState.rng.nextInt(6) + 7), false);
                            GameWorld.addPoints(this.maxHp / 2, this.dmgSource);
                        }
                    }

                    this.facing = 4;
                } else if(change > 0) {
                    if(WorldObject.isInsideView(this.tileX, this.tileY)) {
                        GameState.soundPlayer.playEffect(GameState.healSoundId, 0);
                    }

                    if(this.dmgFromPlayer) {
                        new ParticleEffect(GameWorld.starSprite, this.pixelX / 10, this.pixelY / 10, (byte)10, true, 0).attach(this, 0, 0);
                        if(GameWorld.auraSprite != null) {
                            ParticleEffect aura;
                            (aura = new ParticleEffect(GameWorld.auraSprite, this.pixelX / 10, this.pixelY / 10, (byte)2, false, 1)).attach(this, 0, 0);
                            aura.sprite.playing = false;
                            aura.sprite.play(Turret.innerPattern, false, false, (byte)1);
                        }
                    }
                }

                // hp takes the new value. A live actor opens the bar for 125 ticks and refreshes
                // it once it has opened; a dead one refreshes it at once.
                this.hp = this.incomingDmg;
                if(this.hp <= this.maxHp) {
                    this.fleeing = false;
                }

                if(this.hp > 0) {
                    this.openBar(125);
                    this.barPending = true;
                } else {
                    this.barPending = false;
                    this.refreshBars(true);
                }

                // Deaths happen only in host or network mode, and the host broadcasts other hp
                // changes. A hit of half max hp or more counts as big.
                if(GameWorld.isHost || GameWorld.isCampaign()) {
                    if(this.hp > 0) {
                        if(GameWorld.isHost) {
                            GameState.world.sendHealth(this.id, this.hp, this.dmgFromPlayer, this.dmgFromEnemy);
                        }
                    } else {
                        this.die((byte)this.dmgSource, (byte)this.dmgSide, lost >= this.maxHp / 2, this.lastDmgFlag);
                    }
                }
            }

            this.damaged = false;
        }

        if(this.mode != 1 && this.mode != 2) {
            if(this.mode == 0) {
                // hitShown latches once the actor is on screen while the player stands.
                if(GameWorld.player != null && GameWorld.player.mode == 0 && isInsideView(this.tileX, this.tileY) && !GameState.gameOver) {
                    this.hitShown = true;
                }

                if(this.shakeAmount > 0) {
                    this.shakeAmount /= 2;
                    if(this.shakeAmount < 2) {
                        this.shakeAmount = 0;
                    }
                }

                if(this.moveState != 3 && this.sparkling) {
                    this.sparkling = false;
                }

                if(this.buffed) {
                    --this.buffTicks;
                    if(this.buffTicks <= 0) {
                        this.buffed = false;
                    }
                }

                // Bots think only while disabled is clear.
                if((GameWorld.isHost || GameWorld.isCampaign()) && this != GameWorld.player && this.controller != null && !this.disabled) {
                    this.controller.update();
                }

                // In game type 2, a grounded actor picks up a loose flag on its cell.
                if((GameWorld.isHost || GameWorld.isCampaign()) && !this.isAirborne() && GameWorld.getMode() == 2 && GameWorld.homeFlag != null && GameWorld.awayFlag != null) {
                    if(GameWorld.homeFlag.targetUnit == null && this.tileX == GameWorld.homeFlag.tileX && this.tileY == GameWorld.homeFlag.tileY) {
                        GameWorld.homeFlag.actOn(this);
                    }

                    if(GameWorld.awayFlag.targetUnit == null && this.tileX == GameWorld.awayFlag.tileX && this.tileY == GameWorld.awayFlag.tileY) {
                        GameWorld.awayFlag.actOn(this);
                    }
                }

                if(this.movePath != null && this.movePath.finished) {
                    this.movePath = null;
                }

                if(this.effectSprite != null && this.effectSprite.finished) {
                    this.effectSprite = null;
                }

                // Every second tick while sparkling, a star appears within 14 pixels of the actor
                // at its height.
                if(this.sparkling && GameWorld.tickCount % 2L == 0L) {
                    ParticleEffect spark;
                    (spark = new ParticleEffect(GameWorld.starSprite, this.pixelX / 10 + (GameState.rng.nextInt(15) - GameState.rng.nextInt(15)), this.pixelY / 10 + (GameState.rng.nextInt(15) - GameState.rng.nextInt(15)), (byte)2, false, 0)).sprite.currentFrame = (byte)(10 + GameState.rng.nextInt(5));
                    spark.heightOffset = this.energy;
                }

                if(GameWorld.isHost || GameWorld.isCampaign()) {
                    // A daze ends once nextRetreatTime passes, locally and, on the host, for
                    // everyone; retreatReady turns true 100 ticks later.
                    if(this.waiting) {
                        if(GameWorld.tickCount - this.nextRetreatTime >= 0L) {
                            this.applyStatus((byte)0, new byte[]{-1});
                            if(GameWorld.isHost) {
                                GameState.world.sendStatus(this.id, (byte)0, new byte[]{-1});
                            }

                            this.nextRetreatTime = GameWorld.tickCount + 100L;
                        }
                    } else if(!this.retreatReady && GameWorld.tickCount - this.nextRetreatTime >= 0L) {
                        this.retreatReady = true;
                        this.nextRetreatTime = 0L;
                    }

                    // Every 25 ticks, damage over time deals up to healRate. pendingHeal 12 deals
                    // 5, leaving 7, then 5, leaving 2, and then ends because 2 fits in one pulse.
                    if(this.hasTarget && GameWorld.tickCount % 25L == 0L) {
                        int tick = this.healRate;
                        if(this.pendingHeal <= tick) {
                            tick = this.pendingHeal;
                        } else {
                            this.pendingHeal -= tick;
                        }

                        if(!this.targetFlag) {
                            this.takeDamage(tick, this.targetAngle, this.targetDist, false);
                        }

                        if(this.pendingHeal <= tick) {
                            this.setInfection(0, 0, 0, false, false, true);
                        }
                    }

                    if(this.stunned) {
                        --this.stunTimer;
                        if(this.stunTimer == 0) {
                            this.setStun((byte)-1, true);
                        } else {
                            // A stunned actor that is stepping, or a type 2 that is turning,
                            // knocks back anyone on the cell ahead: 6 cells forward, or backward
                            // if that fails. Damage is the victim's maxHp / 2 plus this actor's
                            // stun bonus, at least 50, so a victim with maxHp 90 and no bonus
                            // takes 45, raised to 50.
                            boolean charging = this.moveState == 2 || this.type == 2 && this.moveState == 1;
                            if(occupancy != null && charging) {
                                // knock back anyone in the way
                                byte nx = BotBrain.adjustByteX(this.dir, this.tileX);
                                byte ny = BotBrain.adjustByteY(this.dir, this.tileY);
                                Actor[] hit;
                                if(WorldObject.isTileInBounds(nx, ny) && occupancy[nx][ny] != 0 && (hit = findUnitsAt(nx, ny, 2, this)) != null) {
                                    for(byte i = 0; i < hit.length; ++i) {
                                        // Victims exclude types 2 and 4, and a type 2 bot hits
                                        // only owner 0 unless it is aggressive. Victims must be
                                        // idle, turning or stepping, not already pushed.
                                        if(hit[i] != this && hit[i].type != 2 && hit[i].type != 4
                                                && (this.type != 2 || this.controller == null || this.controller.aggressive || hit[i].owner == 0)
                                                && (hit[i].moveState == 0 || hit[i].moveState == 2 || hit[i].moveState == 1)) {
                                            hit[i].push(nx, ny, this.dir, (byte)6, true, false, true, (byte)0, this.id, (byte)3, (byte)1);
                                            if(hit[i].moveState != 3) {
                                                hit[i].push(nx, ny, BotBrain.oppositeDirection(this.dir), (byte)6, true, false, true, (byte)0, this.id, (byte)3, (byte)1);
                                            }

                                            int damage;
                                            if((damage = hit[i].maxHp / 2 + this.getStunDamageBonus()) < 50) {
                                                damage = 50;
                                            }

                                            if(hit[i].moveState == 3) {
                                                hit[i].pauseTicks = damage;
                                            } else {
                                                hit[i].takeDamage(damage, this.id, -1, false);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if(this.poisoned) {
                        --this.poisonTimer;
                        if(this.poisonTimer <= 0) {
                            this.setPoison((byte)-1, true);
                        }
                    }

                    if(this.burning) {
                        --this.burnTimer;
                        if(this.burnTimer <= 0) {
                            this.setBurn((byte)-1, true);
                        }
                    }
                }

                // When idle, a queued turn starts.
                if(this.moveState == 0) {
                    if(this.nextDir != -1) {
                        this.moveState = 1;
                        this.playTurnAnimation(this.nextDir);
                        this.dir = this.nextDir;
                        this.nextDir = -1;
                    }
                } else if(this.moveState == 1) {
                    // Turning ends when sprite4 stops, and a pending breath effect attaches if the
                    // actor faces dir 0.
                    if(!this.sprite4.playing) {
                        this.moveState = 0;
                        if(this.nextAction != 0) {
                            if(this.effectSprite != null) {
                                this.effectSprite.markFinished();
                                this.effectSprite = null;
                            }

                            switch(this.nextAction) {
                            case 1:
                                if(this.dir == 0) {
                                    if(this.type == 0) {
                                        if(GameWorld.breathSprite != null && !this.poisoned) {
                                            this.effectSprite = new ParticleEffect(GameWorld.breathSprite, 0, 0, (byte)4, false, 2);
                                            this.effectSprite.attach(this, 0, -4);
                                            this.effectSprite.visible = true;
                                        }
                                        break;
                                    }

                                    if(this.type == 1 && GameWorld.breathSprite2 != null && !this.poisoned) {
                                        this.effectSprite = new ParticleEffect(GameWorld.breathSprite2, 0, 0, (byte)4, false, 2);
                                        this.effectSprite.attach(this, 0, -1);
                                        this.effectSprite.visible = true;
                                    }
                                }
                                break;
                            default:
                                break;
                            }

                            this.nextAction = 0;
                        }
                    }
                } else if(this.moveState == 2 || this.moveState == 3) {
                    // Restarts the movement animation whenever it stops. Walking or knockback
                    // plays the direction's row, knockback backward at speed 2; a spinning slide
                    // loops frames 0 to 11 in a random direction; a type 9 slide holds frame 6 +
                    // dir.
                    if(!this.sprite4.playing) {
                        byte speed = this.animSpeed;
                        boolean knockedBack = false;
                        if(this.moveState == 3 && !this.pathMode) {
                            knockedBack = true;
                            speed = 2;
                        }

                        if(this.moveState != 2 && !knockedBack) {
                            if(this.moveState == 3 && this.canCharge) {
                                this.sprite4.startSequence(null, (byte)0, (byte)0, (byte)11, (byte)11, true, GameState.rng.nextInt(2) == 0, (byte)0);
                            } else if(this.moveState == 3 && this.type == 9) {
                                switch(this.dir) {
                                case 0:
                                    this.sprite4.startSequence(null, (byte)6, (byte)0, (byte)6, (byte)1, true, false, (byte)0);
                                    break;
                                case 1:
                                    this.sprite4.startSequence(null, (byte)7, (byte)0, (byte)7, (byte)1, true, false, (byte)0);
                                    break;
                                case 2:
                                    this.sprite4.startSequence(null, (byte)8, (byte)0, (byte)8, (byte)1, true, false, (byte)0);
                                    break;
                                case 3:
                                    this.sprite4.startSequence(null, (byte)9, (byte)0, (byte)9, (byte)1, true, false, (byte)0);
                                    break;
                                default:
                                    break;
                                }
                            }
                        } else {
                            switch(this.dir) {
                            case 0:
                                this.sprite4.play(frameSetA[this.animState], true, knockedBack, speed);
                                break;
                            case 1:
                                this.sprite4.play(frameSetB[this.animState], true, knockedBack, speed);
                                break;
                            case 2:
                                this.sprite4.play(frameSetC[this.animState], true, knockedBack, speed);
                                break;
                            case 3:
                                this.sprite4.play(frameSetD[this.animState], true, knockedBack, speed);
                                break;
                            default:
                                break;
                            }
                        }
                    }

                    // When WorldObject reports the step done, this applies terrain speed, the
                    // player's step sound, slide buffs and a controller notice. The landing cell's
                    // tile is then tried for the player and bots.
                    if(this.consumeTileChange()) {
                        if(this.moveState == 2) {
                            this.updateSpeed(GameWorld.terrainSpeedAt(this.tileX, this.tileY));
                            if(GameWorld.player == this) {
                                GameState.soundPlayer.playEffect(GameState.stepSoundId, 0);
                            }
                        }

                        if(this.buffed) {
                            this.buffed = false;
                        }

                        if(this.moveState == 3 && this.pathMode) {
                            this.buffed = true;
                            this.buffTicks = 25;
                        }

                        if(this.controller != null) {
                            this.controller.canDecide = true;
                        }

                        if((GameWorld.player == this || this.controller != null) && !this.isAirborne() && TileActor.tileKinds != null && TileActor.tileKinds[this.tileX][this.tileY] != 1) {
                            this.interactAt(false, this.tileX, this.tileY, false, true);
                        }

                        // Footprints: a wet cell sets cooldown to 8, and the next 8 step ends
                        // leave pairs, the last four with frames 8 higher. Frames are 0, 2, 4 and
                        // 6 by dir, plus 1 for the second print.
                        if(this.moveState != 3 && GameState.extraFlag) {
                            if(this.cooldown == 0) {
                                // stepping into a puddle leaves a few footprints
                                boolean wet = false;
                                if(GameWorld.mapObjects != null) {
                                    for(int i = 0; i < GameWorld.mapObjects.size(); ++i) {
                                        MapObject object;
                                        // Map objects use 30 pixels per cell here.
                                        if((object = (MapObject)GameWorld.mapObjects.elementAt(i)).wet && object.x / 30 == this.tileX && object.y / 30 == this.tileY) {
                                            wet = true;
                                            break;
                                        }
                                    }
                                }

                                if(wet) {
                                    this.cooldown = 8;
                                }
                            } else if(GameWorld.footprintSprite != null) {
                                byte frame = -1;
                                if(this.dir == 2) {
                                    frame = 4;
                                } else if(this.dir == 0) {
                                    frame = 0;
                                } else if(this.dir == 1) {
                                    frame = 2;
                                } else if(this.dir == 3) {
                                    frame = 6;
                                }

                                if(frame >= 0) {
                                    if(this.cooldown < 5) {
                                        frame += 8;
                                    }

                                    --this.cooldown;
                                    new MapObject(new Animation(GameWorld.footprintSprite), this.pixelX / 10 - 1 + GameState.rng.nextInt(3) - 8, this.pixelY / 10 + 10 + GameState.rng.nextInt(5), GameState.missCount, false).entity.play(new byte[]{frame}, false, false, (byte)1);
                                    byte nextFrame = (byte)(frame + 1);
                                    new MapObject(new Animation(GameWorld.footprintSprite), this.pixelX / 10 - 1 + GameState.rng.nextInt(3) + 8, this.pixelY / 10 + 4 + GameState.rng.nextInt(5), GameState.missCount, false).entity.play(new byte[]{nextFrame}, false, false, (byte)1);
                                }
                            }
                        }
                    }

                    // landing on a launch tile sends the actor flying again
                    if((GameWorld.isHost || GameWorld.isCampaign()) && this.buffed && this.energy / 10 <= 2 && TileActor.tileKinds != null && isTileInBounds(this.tileX, this.tileY) && TileActor.tileKinds[this.tileX][this.tileY] == 1) {
                        this.buffed = false;
                        byte tx = this.tileX;
                        byte ty = this.tileY;
                        Record feature = Record.findByXY(tx, ty);
                        // Feature kind 2 supplies the new slide's direction in data[0] and its
                        // distance in data[1].
                        if(feature != null && feature.type == 2) {
                            TileActor tile;
                            if((tile = TileActor.findAt(tx, ty)) != null && tile.kind2 == 1) {
                                tile.sprite2.playDefault(false, false, (byte)2);
                            }

                            if(GameWorld.isHost || GameWorld.isCampaign()) {
                                this.push(tx, ty, feature.data[0], feature.data[1], true, false, true, (byte)0, (byte)-1, (byte)1, (byte)0);
                            }
                        }
                    }

                    // Stepping ramps curSpeed by a tenth of targetSpeed per tick: reaching 40 from
                    // rest takes ten ticks of 4.
                    if(this.moveState == 2) {
                        if(this.curSpeed < this.targetSpeed) {
                            this.curSpeed += this.targetSpeed / 10;
                            if(this.curSpeed >= this.targetSpeed) {
                                this.curSpeed = this.targetSpeed;
                            }
                        } else if(this.curSpeed > this.targetSpeed) {
                            this.curSpeed -= this.targetSpeed / 10;
                            if(this.curSpeed <= this.targetSpeed) {
                                this.curSpeed = this.targetSpeed;
                            }
                        }
                    } else {
                        this.curSpeed = this.targetSpeed;
                    }

                    byte heading = this.dir;
                    if(this.moveState == 3) {
                        heading = this.moveDir;
                    }

                    // Heading maps to velocity as in canMoveTo: 0 is +y, 1 is -x, 2 is -y and 3 is
                    // +x.
                    switch(heading) {
                    case 0:
                        this.velocityX = 0;
                        this.velocityY = this.curSpeed;
                        break;
                    case 1:
                        this.velocityX = -this.curSpeed;
                        this.velocityY = 0;
                        break;
                    case 2:
                        this.velocityX = 0;
                        this.velocityY = -this.curSpeed;
                        break;
                    case 3:
                        this.velocityX = this.curSpeed;
                        this.velocityY = 0;
                        break;
                    default:
                        break;
                    }

                    this.stepAccum += this.curSpeed;
                    // a full cell has been crossed
                    if(this.stepAccum > 300) {
                        if(this.justMoved) {
                            this.justMoved = false;
                        }

                        // Pushes count down cells and stop on the last one.
                        if(this.moveState == 3) {
                            --this.stepsLeft;
                            if(this.stepsLeft <= 0) {
                                this.stopped = true;
                            } else {
                                this.stopped = false;
                            }
                        }

                        // Stops when the next cell is not allowed.
                        if(!this.stopped) {
                            this.stopped = !this.canMoveTo(this.tileX, this.tileY, heading);
                        }

                        // A slide keeps going, whatever blocks lie ahead, until its last cell. A
                        // knockback stopped short continues over a ramp; if a tile unit stops it
                        // instead, it takes its pending daze and 15 deferred damage.
                        if(this.moveState == 3 && this.stepsLeft > 0) {
                            if(this.pathMode) {
                                this.stopped = false;
                            } else if(this.stopped) {
                                byte nx = BotBrain.adjustByteX(this.moveDir, this.tileX);
                                byte ny = BotBrain.adjustByteY(this.moveDir, this.tileY);
                                Record feature;
                                if((feature = Record.findByXY(nx, ny)) != null && feature.type == 6) {
                                    this.stopped = false;
                                }

                                if(this.stopped && (GameWorld.isHost || GameWorld.isCampaign()) && WorldObject.isTileInBounds(nx, ny) && GameWorld.tiles[nx][ny].unit != null && this.pendingSkill != 0) {
                                    this.pauseTicks = 15;
                                    this.setDazed(this.pendingSkill);
                                    this.pendingSkill = 0;
                                }
                            }
                        }

                        // Walking or being knocked toward a cell whose tileKinds value is 1 and
                        // which holds a TileActor interacts with it. On clients only the local
                        // player triggers this, while disabled is clear, sending its position first.
                        // In host or network mode an actor with disabled clear triggers it only if
                        // it is the player or a bot, and a walk that stops here doesn't trigger
                        // it.
                        if((this.moveState == 2 || this.moveState == 3 && !this.pathMode) && TileActor.tileKinds != null) {
                            byte stepDir;
                            byte nx = BotBrain.adjustByteX(stepDir = this.moveState == 3 ? this.moveDir : this.dir, this.tileX);
                            byte ny = BotBrain.adjustByteY(stepDir, this.tileY);
                            if(isTileInBounds(nx, ny) && TileActor.tileKinds[nx][ny] == 1) {
                                boolean trigger = true;
                                if(!GameWorld.isHost && !GameWorld.isCampaign()) {
                                    if(GameWorld.player != this || this.disabled) {
                                        trigger = false;
                                    }

                                    if(trigger) {
                                        GameState.world.sendPosition(this.id, this.tileX, this.tileY);
                                    }
                                } else if((GameWorld.isHost || GameWorld.isCampaign()) && !this.disabled) {
                                    trigger = false;
                                    if(GameWorld.player == this || this.controller != null) {
                                        trigger = true;
                                    }
                                }

                                if(this.moveState == 2 && this.stopped) {
                                    trigger = false;
                                }

                                if(trigger && TileActor.findAt(nx, ny) != null) {
                                    this.interactAt(false, nx, ny, false, true);
                                }
                            }
                        }

                        // Reaching the blocked cell forces a stop.
                        if(this.blockedX != -1 && this.tileX == this.blockedX && this.tileY == this.blockedY) {
                            this.blockedY = -1;
                            this.blockedX = -1;
                            this.stopped = true;
                        }

                        // A walker whose disabled became set stops at this cell, and the player
                        // signals the end of its turn.
                        if(this.moveState == 2 && this.disabled && !this.stopped) {
                            if(GameWorld.player == this) {
                                GameState.world.sendTurnEnd();
                            }

                            this.stopped = true;
                        }

                        // A pending daze stops movement so the daze can start.
                        if((GameWorld.isHost || GameWorld.isCampaign()) && this.pendingRetreat > 0) {
                            this.stopped = true;
                        }

                        if(this.arrived && !this.stopped) {
                            this.arrived = false;
                        }

                        // On a stop, the actor snaps to its cell and either starts the pending
                        // daze or, for the player or bots, sends its final position. Otherwise the
                        // target moves one cell on, the overshoot carries over, and the next cell
                        // is claimed.
                        if(this.stopped) {
                            this.resetMovement();
                            if(this.pendingRetreat > 0) {
                                this.applyPendingDaze();
                            } else if(!GameWorld.isCampaign() && (GameWorld.player == this || this.controller != null)) {
                                GameState.world.sendPosition(this.id, this.tileX, this.tileY);
                            }
                        } else {
                            this.targetX += GameState.dirX[this.dir];
                            this.targetY += GameState.dirY[this.dir];
                            this.stepAccum -= 300;
                            if(this.moveState == 2 || this.moveState == 3 && !this.pathMode) {
                                this.markCell();
                            }
                        }
                    }
                }

                // WorldObject motion and the sprite tick run only while standing.
                super.move();
                this.sprite4.update();
            }
        } else if(this.deathSprite != null) {
            this.deathSprite.update();
            // Type 0 waits for the drop to land and the sprite to stop. On the last frame it
            // stands up with effects and sound; otherwise it plays 1, 1, 2 and shakes the player's
            // screen.
            if(this.type == 0) {
                if(!this.regenActive && !this.deathSprite.playing) {
                    if(this.deathSprite.currentFrame >= GameWorld.unitSprite0b.frameCount - 1) {
                        this.mode = 0;
                        this.disabled = false;
                        if(GameWorld.spawnEffect != null) {
                            new MapObject(GameWorld.spawnEffect, (byte)0, this.pixelX / 10, this.pixelY / 10, GameState.comboCount);
                        }

                        if(WorldObject.isInsideView(this.tileX, this.tileY)) {
                            GameState.soundPlayer.playEffect(GameState.eggSoundId, 0);
                        }

                        if(!GameWorld.isHost && !GameWorld.isCampaign() && GameWorld.player == this) {
                            GameState.world.onPlayerSpawned();
                        }
                    } else {
                        this.deathSprite.play(new byte[]{1, 1, 2}, false, false, (byte)0);
                        if(GameWorld.player == this) {
                            GameWorld.shake(20, 20);
                        }
                    }
                }
            } else if(this.isMobile() && !this.deathSprite.playing) {
                if(this.deathSprite.currentFrame >= GameWorld.unitSprite1b.frameCount - 1) {
                    if(this.mode == 2) {
                        this.deathSprite.play(hitFrames, false, false, (byte)1);
                    } else {
                        this.mode = 0;
                        this.disabled = false;
                        if(GameWorld.spawnEffect2 != null) {
                            new MapObject(GameWorld.spawnEffect2, (byte)0, this.pixelX / 10, this.pixelY / 10, GameState.missCount);
                        }

                        if(!GameWorld.isHost && !GameWorld.isCampaign() && GameWorld.player == this) {
                            GameState.world.onPlayerSpawned();
                        }
                    }
                } else if(this.mode == 2) {
                    if(GameWorld.tickCount - this.lastMoveTime >= 20L) {
                        this.spawnAt(this.respawnX, this.respawnY, false);
                    }
                } else {
                    this.deathSprite.play(this.idleFlag ? walkFrames : idleFrames, false, false, (byte)1);
                    this.idleFlag = false;
                }
            }
        }

        this.barLeft.update();
        this.barMid.update();
        this.barRight.update();
        // Every second tick, each animating heart steps one frame toward barValues, so 7 to 0
        // takes 14 ticks.
        if(GameWorld.tickCount % 2L == 0L) {
            for(int i = 0; i < this.barValues.length; ++i) {
                if(this.barValues[i] != -1) {
                    if(this.barShown[i] > this.barValues[i]) {
                        --this.barShown[i];
                    }

                    if(this.barShown[i] < this.barValues[i]) {
                        ++this.barShown[i];
                    }

                    if(this.barShown[i] == this.barValues[i]) {
                        this.barValues[i] = -1;
                    }
                }
            }
        }

        // the health bar trails the actor smoothly
        int dx = this.pixelX / 10 - this.drawX;
        int dy = this.pixelY / 10 - this.drawY - 30 - this.energyLevel;
        // The bar moves a third of the gap each tick and snaps once within 3 pixels, resting 30
        // pixels plus the jump height above the actor. A gap of 30 closes by 10, then 6, then 4.
        if(Math.abs(dx) < 3) {
            this.drawX = this.pixelX / 10;
        } else {
            this.drawX += dx / 3;
        }

        if(Math.abs(dy) < 3) {
            this.drawY = this.pixelY / 10 - 30 - this.energyLevel;
        } else {
            this.drawY += dy / 3;
        }

        // After barTime, the bar animates closed and the hearts move to frames 7 and 15. Once the
        // bar pieces stop on a frame other than 0, the bar hides.
        if(this.barVisible) {
            if(GameWorld.tickCount - this.barTime >= 0L) {
                if(!this.barLeft.playing) {
                    if(this.barLeft.currentFrame != 0) {
                        this.barVisible = false;
                        return;
                    }

                    this.barLeft.moveTo((byte)7, (byte)3);
                    this.barMid.moveTo((byte)7, (byte)3);
                    this.barRight.moveTo((byte)7, (byte)3);

                    for(int i = 0; i < this.barValues.length; ++i) {
                        if(this.barStates[i] == 2) {
                            this.barValues[i] = 7;
                        } else {
                            this.barValues[i] = 15;
                        }
                    }
                }
            } else if(this.barLeft.currentFrame == 0 && this.barPending) {
                this.barPending = false;
                this.refreshBars(true);
            }
        }
    }

    /**
     * Draws the shadow, sprite and overlays of a standing actor, or the arrival sprite in modes 1
     * and 2. A standing, grounded actor on a cell with a tile unit isn't drawn at all, and a
     * poisoned actor is drawn, as a shadow only, just for its own player.
     */
    public final void draw(Graphics graphics) {
        if(this.mode == 0 && !this.isAirborne() && GameWorld.tiles[this.tileX][this.tileY].unit != null) {
            return;
        }

        if(!this.poisoned || this.poisoned && GameWorld.player == this) {
            SpriteSheet shadow = GameWorld.shadowSprite;
            if(this.type == 2) {
                shadow = GameWorld.lightShadowSprite;
            }

            if(this.type == 3) {
                shadow = GameWorld.heavyShadowSprite;
            }

            if(shadow != null) {
                byte frame;
                // The shadow frame grows with height, one step per 20 pixels up to 3, so 45 pixels
                // gives 2; poison forces frame 3.
                if((frame = (byte)(this.energyLevel / 20)) > 3) {
                    frame = 3;
                }

                if(this.poisoned) {
                    frame = 3;
                }

                shadow.frameIndex = frame;
                shadow.setPosition(this.pixelX / 10 - GameWorld.cameraX - shadow.frameWidth / 2, this.pixelY / 10 + 7 - shadow.frameHeight / 2 - GameWorld.cameraY);
                shadow.draw(graphics);
            }
        }

        if(this.mode == 0) {
            byte offsetX = 0;
            byte offsetY = 0;
            // Shake shifts the sprite against its facing; dir 0 (+y) offsets it by -shakeAmount in
            // y.
            if(this.shakeAmount != 0) {
                switch(this.dir) {
                case 0:
                    offsetY = (byte)-this.shakeAmount;
                    break;
                case 1:
                    offsetX = this.shakeAmount;
                    break;
                case 2:
                    offsetY = this.shakeAmount;
                    break;
                case 3:
                    offsetX = (byte)-this.shakeAmount;
                    break;
                default:
                    break;
                }
            }

            // A stunned, near-ground building type gets the stun sprite drawn beneath it.
            if(this.hasStats() && this.stunned && GameWorld.stunSprite != null && this.energyLevel < 20) {
                GameWorld.stunSprite.frameIndex = 0;
                GameWorld.stunSprite.setPosition(this.pixelX / 10 - GameWorld.cameraX - GameWorld.stunSprite.frameWidth / 2, this.pixelY / 10 - GameWorld.stunSprite.frameHeight / 2 + 5 - GameWorld.cameraY);
                GameWorld.stunSprite.draw(graphics);
            }

            if(!this.poisoned || this.poisoned && GameWorld.player == this) {
                if(!this.poisoned) {
                    this.sprite4.draw(graphics, this.pixelX / 10 - GameWorld.cameraX + offsetX, this.pixelY / 10 - GameWorld.cameraY - this.energyLevel + offsetY);
                }

                if(this.hasStats()) {
                    if(this.effectSprite != null && this.effectSprite.visible) {
                        this.effectSprite.render(graphics);
                    }

                    // Wound overlays appear below two thirds of max hp, with the heavy one added
                    // below half, so maxHp 90 gives thresholds of 60 and 45. When only the light
                    // overlay exists, it appears below half.
                    if(this.type == 0 && this.hp >= 0) {
                        if(GameWorld.woundOverlay != null && GameWorld.heavyWoundOverlay != null) {
                            if(this.hp < 2 * this.maxHp / 3) {
                                GameWorld.woundOverlay.draw(graphics, this);
                                if(this.hp < this.maxHp / 2) {
                                    GameWorld.heavyWoundOverlay.draw(graphics, this);
                                }
                            }
                        } else if(GameWorld.woundOverlay != null && this.hp < this.maxHp / 2) {
                            GameWorld.woundOverlay.draw(graphics, this);
                        }
                    }

                    if(!this.poisoned && this.overlayBase != null) {
                        this.overlayBase.draw(graphics, this);
                    }

                    if(this.overlay != null) {
                        this.overlay.draw(graphics, this);
                    }
                }
            }

            return;
        }

        if((this.mode == 1 || this.mode == 2) && this.deathSprite != null) {
            this.deathSprite.draw(graphics, this.pixelX / 10 - GameWorld.cameraX, this.pixelY / 10 - GameWorld.cameraY - this.energyLevel);
        }
    }

    /**
     * Draws the heart bar above the actor, plus an optional debug line. During type 0 spawn
     * protection the bar is forced open for one tick at a time.
     */
    public final void drawOverlay(Graphics graphics) {
        if(this.type == 0 && this.mode == 0 && GameWorld.tickCount - this.lastActTime <= this.actCooldown && !this.barVisible) {
            this.openBar(1);
        }

        if(this.barVisible && this.mode == 0 && this.barStates != null) {
            byte hearts = 0;
            int rowOffset = 0;

            // Counts main-row hearts. Any extra-row heart moves the main row up 5 pixels and
            // places the extra row 5 pixels down.
            for(byte i = 0; i < this.barStates.length; ++i) {
                if(this.barStates[i] != -1) {
                    if(i >= 6) {
                        rowOffset = 5;
                        break;
                    }

                    ++hearts;
                }
            }

            // The frame is a left piece, hearts - 2 middle pieces and a right piece, centred on
            // drawX; 4 hearts give a span of two middle widths.
            int span = (hearts - 2) * this.barMid.frameWidth;
            this.barLeft.draw(graphics, this.drawX - GameWorld.cameraX + 1 - span / 2 - this.barLeft.frameWidth / 2 - 1, this.drawY - GameWorld.cameraY - rowOffset);

            for(byte i = 0; i < hearts - 2; ++i) {
                this.barMid.draw(graphics, this.drawX - GameWorld.cameraX + 1 - span / 2 + this.barMid.frameWidth / 2 + i * this.barMid.frameWidth, this.drawY - GameWorld.cameraY - rowOffset);
            }

            this.barRight.draw(graphics, this.drawX - GameWorld.cameraX + 1 + span / 2 + this.barLeft.frameWidth / 2, this.drawY - GameWorld.cameraY - rowOffset);
            if(hearts > 0) {
                SpriteSheet heart = GameWorld.heartSprite;

                // Hearts are drawn 6 pixels apart, and drawing stops at the first hidden slot.
                for(byte i = 0; i < 6 && this.barShown[i] != -1; ++i) {
                    if(this.barStates[i] == 1 || this.barStates[i] == 2) {
                        heart.frameIndex = this.barShown[i];
                        heart.setPosition(this.drawX + 1 - GameWorld.cameraX - hearts * this.barMid.frameWidth / 2 + i * 6, this.drawY - GameWorld.cameraY - heart.frameHeight / 2 - rowOffset);
                        heart.draw(graphics);
                    }
                }
            }

            // The extra row uses a fixed frame with one middle piece.
            if(rowOffset != 0) {
                int midWidth = this.barMid.frameWidth;
                this.barLeft.draw(graphics, this.drawX - GameWorld.cameraX + 1 - midWidth / 2 - this.barLeft.frameWidth / 2 - 1, this.drawY - GameWorld.cameraY + rowOffset);
                this.barMid.draw(graphics, this.drawX - GameWorld.cameraX + 1 - midWidth / 2 + this.barMid.frameWidth / 2, this.drawY - GameWorld.cameraY + rowOffset);
                this.barRight.draw(graphics, this.drawX - GameWorld.cameraX + 1 + midWidth / 2 + this.barLeft.frameWidth / 2, this.drawY - GameWorld.cameraY + rowOffset);
                SpriteSheet extraHeart = GameWorld.extraHeartSprite;

                for(byte i = 6; i < this.barStates.length && this.barShown[i] != -1; ++i) {
                    if(this.barStates[i] == 1 || this.barStates[i] == 2) {
                        extraHeart.frameIndex = this.barShown[i];
                        extraHeart.setPosition(this.drawX + 1 - GameWorld.cameraX - this.barMid.frameWidth / 2 + (i - 7) * 6, this.drawY - GameWorld.cameraY - extraHeart.frameHeight / 2 + rowOffset);
                        extraHeart.draw(graphics);
                    }
                }
            }
        }

        // A non-zero debugMode writes hp/maxHp and the damage-over-time and daze flags above the
        // actor.
        if(GameState.world.debugMode != 0) {
            graphics.setColor(16777215);
            String debugText = new StringBuffer().append("hp=").append(this.hp).append("/").append(this.maxHp).append("; p=")
                    .append(this.hasTarget ? 1 : 0).append("; f=").append(this.waiting ? 1 : 0).toString();
            graphics.drawString(debugText, this.pixelX / 10 - GameWorld.cameraX, this.pixelY / 10 - GameWorld.cameraY - 50, 17);
        }
    }

    /**
     * Chooses the status overlay for slot (0 none, 1 stun, 2 poison, 3 damage over time, 5 burn)
     * being switched on or off; clear decides whether switching off removes the current overlay.
     * Types 5 to 7 always keep only their fixed base overlay.
     */
    private void setAnimation(byte slot, boolean on, boolean clear) {
        if(this.type == 6) {
            this.overlay = null;
            this.overlayBase = GameWorld.unitOverlay6;
            return;
        }

        if(this.type == 7) {
            this.overlay = null;
            this.overlayBase = GameWorld.unitOverlay7;
            return;
        }

        if(this.type == 5) {
            this.overlay = null;
            this.overlayBase = GameWorld.unitOverlay5;
            return;
        }

        if(slot == 0) {
            this.overlay = null;
            this.overlayBase = null;
            return;
        }

        // Stun yields to poison. Switching stun off falls through to poison if active, or to the
        // target overlay for spreading damage over time.
        if(slot == 1) {
            if(on) {
                if(this.poisoned) {
                    return;
                }

                this.overlay = GameWorld.stunOverlay;
            } else {
                if(clear) {
                    this.overlay = null;
                }

                if(this.poisoned) {
                    slot = 2;
                    on = true;
                }

                if(this.hasTarget && this.reverseFlag) {
                    slot = 3;
                    on = true;
                }
            }
        }

        // Poison yields to stun.
        if(slot == 2) {
            if(on) {
                if(this.stunned) {
                    return;
                }

                this.overlay = GameWorld.poisonOverlay;
            } else {
                if(clear) {
                    this.overlay = null;
                }

                if(this.hasTarget && this.reverseFlag) {
                    slot = 3;
                    on = true;
                }
            }
        }

        // Burn yields to stun and poison.
        if(slot == 5) {
            if(on) {
                if(this.stunned || this.poisoned) {
                    return;
                }

                this.overlay = GameWorld.burnOverlay;
            } else {
                if(clear) {
                    this.overlay = null;
                }

                if(this.hasTarget && this.reverseFlag) {
                    slot = 3;
                    on = true;
                }
            }
        }

        // The target overlay shows only when no other overlay does, and it is removed only when it
        // is the one showing.
        if(slot == 3) {
            if(on) {
                if(this.overlay != null) {
                    return;
                }

                this.overlay = GameWorld.targetOverlay;
                return;
            }

            if(this.overlay == GameWorld.targetOverlay) {
                this.overlay = null;
            }
        }
    }

    /**
     * label holds the short form of name; wrappedLabel holds name wrapped to the screen width
     * minus 80.
     */
    public final void setLabel(String name) {
        this.label = GameState.shortName(name);
        this.wrappedLabel = GameState.truncateText(name, GameState.screenWidth - 80, GameState.fontCache);
    }

    /**
     * In the menu, owner 0 gets 7 and every other owner 2. Otherwise the result is owner % 9, so
     * owner 11 gives 2 and a negative owner gives a negative value.
     */
    public final int getTeamColor() {
        if(GameState.isTeamGame()) {
            if(this.owner == 0) {
                return 7;
            }

            return 2;
        }

        return this.owner % 9;
    }

    /**
     * Wraps the team color between ^ and ~, followed by a space.
     */
    public final String getColorTag() {
        return new StringBuffer().append("^").append(this.getTeamColor()).append("~ ").toString();
    }

    /**
     * Max hp by type: type 0 has 90 + 30 per level of stat 0, so level 2 gives 150; other types
     * are fixed, and type 2 and unknown types get -1. In a network game, non-player actors scale
     * by (100 + 15 * difficulty) percent, so 90 at difficulty 2 becomes 117.
     */
    public final int computeMaxHp() {
        int result;
        if(this.type == 0) {
            result = 90 + 30 * this.statLevels[0];
        } else if(this.type == 1) {
            result = 90;
        } else if(this.type == 3) {
            result = 50;
        } else if(this.type != 2) {
            if(this.type == 4) {
                result = 240;
            } else if(this.type == 5) {
                result = 90;
            } else if(this.type == 6) {
                result = 120;
            } else if(this.type == 7) {
                result = 90;
            } else if(this.type == 8) {
                result = 90;
            } else if(this.type == 9) {
                result = 30;
            } else {
                result = -1;
            }
        } else {
            result = -1;
        }

        // computer controlled actors scale with difficulty in network games
        if(result != -1 && GameWorld.isCampaign() && this != GameWorld.player) {
            result = result * (100 + GameState.difficulty * 15) / 100;
        }

        return result;
    }

    /**
     * Power of skill for actor: a base plus a per-level bonus from the matching stat, or the base
     * alone when actor is null. Skills 10, 12, 13 and ids -4 to -6 have fixed values, and anything
     * else gives 0. Network non-players scale by (10 + difficulty) / 10, so skill 0 with stat 2 at
     * level 1 gives 115, or 149 at difficulty 3.
     */
    public static int getSkillPower(Actor actor, int skill) {
        int result = 0;
        if(skill == 0) {
            result = 90;
            if(actor != null) {
                result = 90 + 25 * actor.statLevels[2];
            }
        } else if(skill == 1) {
            result = 120;
            if(actor != null) {
                result = 120 + 30 * actor.statLevels[2];
            }
        } else if(skill == 3) {
            result = 40;
            if(actor != null) {
                result = 40 + 10 * actor.statLevels[4];
            }
        } else if(skill == 4) {
            result = 50;
            if(actor != null) {
                result = 50 + 15 * actor.statLevels[4];
            }
        } else if(skill == 5) {
            result = 60;
            if(actor != null) {
                result = 60 + 15 * actor.statLevels[5];
            }
        } else if(skill == 6) {
            result = 90;
            if(actor != null) {
                result = 90 + 20 * actor.statLevels[5];
            }
        } else if(skill == 2) {
            result = 15;
            if(actor != null) {
                result = 15 + 15 * actor.statLevels[3];
            }
        } else if(skill == 11) {
            result = 60;
            if(actor != null) {
                result = 60 + 60 * actor.statLevels[8];
            }
        } else if(skill == 9) {
            result = 90;
            if(actor != null) {
                result = 90 + 45 * actor.statLevels[7];
            }
        } else if(skill == 7) {
            result = 90;
            if(actor != null) {
                result = 90 + 25 * actor.statLevels[6];
            }
        } else if(skill == 8) {
            result = 120;
            if(actor != null) {
                result = 120 + 30 * actor.statLevels[6];
            }
        } else if(skill == 12) {
            result = 90;
        } else if(skill == 13) {
            result = 60;
        } else if(skill == -4) {
            result = 5;
        } else if(skill == -5) {
            result = 30;
        } else if(skill == -6) {
            result = 45;
        } else if(skill == 10) {
            result = 6;
        }

        if(GameWorld.isCampaign() && actor != GameWorld.player) {
            result = (10 + GameState.difficulty) * result / 10;
        }

        return result;
    }

    /**
     * Power of the selected skill. Types without stat arrays get the base value, as for a null
     * actor.
     */
    public final int calculateAttackPower() {
        return getSkillPower(this.statLevels != null ? this : null, this.selectedSkill);
    }

    /**
     * 2 plus 2 per level of stat 8, or 2 when actor is null.
     */
    public static int getExtraCharges(Actor actor) {
        int result = 2;
        if(actor != null) {
            result = 2 + 2 * actor.statLevels[8];
        }

        return result;
    }

    /**
     * Only skill 2 has a duration: 6 plus 3 per level of stat 3. Others give 0.
     */
    public static int getSkillDuration(Actor actor, int skill) {
        if(skill == 2) {
            int result = 6;
            if(actor != null) {
                result = 6 + 3 * actor.statLevels[3];
            }

            return result;
        }

        return 0;
    }

    /**
     * 30 per level of stat 9. The catch returns 0 when statLevels is null, as it is for types
     * other than 0 and the mobile ones.
     */
    private int getStunDamageBonus() {
        try {
            return 0 + 30 * this.statLevels[9];
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 30 plus 30 per level of stat 10; needs statLevels.
     */
    public final int getPoisonDuration() {
        return 30 + 30 * this.statLevels[10];
    }
}
