/**
 * Drives one computer-controlled Actor. Each update call runs a fixed sequence: finish any
 * post-shot evade, scan the four straight lines for the nearest enemy, attack or fire a chosen
 * weapon, maybe drop a secondary, then act on the current mode (wander, turn, patrol, chase, or
 * follow a distance map to a goal). Movement goes through tryMove and move, which decide whether a
 * facing change counts as a quick turn and, on the host, send each successful step to the world.
 * Static state shared by every bot holds the two goal records, their distance maps built after a
 * map load, and per-type weights turned into running totals. Directions are encoded as 0 = +y, 1 =
 * -x, 2 = -y and 3 = +x throughout.
 */
public final class BotBrain {

    /**
     * Set by the constructor once any BotBrain exists; nothing in this class clears it.
     */
    public static boolean created;

    /**
     * Thirty names in three groups of ten; the constructor draws from one group per difficulty
     * tier and tests uniqueness by prefix.
     */
    private static final String[] botNames = { "Major", "Mr.Pip", "Rookie", "Xxxnator", "Kruger",
        "pipyaka", "Baba-Jaga", "p10ner", "ProNoob", "Butthead",
        "General", "Botters", "XYZB0T", "Catchme", "YellowButt",
        "YellowHead", "Brainless", "Bugman", "Mr.Head", "c001b0t",
        "Cpt.Death", "HumanKiller", "R.I.P.", "upyachka", "SuppaBOT",
        "Ikillyou", "iddqd", "headshot!", "ONOTOLE", "DSS-b0t"
    };

    private Actor actor; // our bound actor
    /**
     * Tick count before which update returns right after the return-to-anchor step; set by
     * delayThink.
     */
    private long thinkDelayUntil;
    /**
     * Whether the last move was issued as a quick turn; passed to tryStep and to the network move
     * message.
     */
    private boolean fastTurn;
    /**
     * Wall-clock millis of the last stop or quick turn; 0 makes the next facing change slow
     * because the 300 ms window is then long past.
     */
    private long lastTurnTime;
    /**
     * Allows wander and goal following to make a fresh choice; at the end of update it takes the
     * value of decideNext.
     */
    public boolean canDecide;
    /**
     * Request, set by goToGoal or on reaching a goal, that the following update may decide afresh.
     */
    private boolean decideNext;
    /**
     * Direction the bot keeps walking in between decisions.
     */
    private byte moveDirection;
    /**
     * Difficulty tier; the constructor groups it as 0-2, 3-5 and 6 or more, and 8 makes the bot
     * aggressive.
     */
    public int difficulty;
    /**
     * Reach used by hasLineTo when range is limited and by findTarget as its step bound, so 8
     * covers targets up to 7 tiles away.
     */
    private byte sightRange;
    /**
     * Tick before which no new target scan is made; set by delayScan.
     */
    private long nextScanTime;
    /**
     * Kept across wander calls so a rolled turn wish lasts until a different direction is actually
     * chosen.
     */
    private boolean turnPending;
    /**
     * Distance the current mode keeps: chase stops approaching within it and patrol refuses tiles
     * farther than it from the anchor.
     */
    private int rangeLimit;
    /**
     * Timer shared by modes 4 and 5: updates until the next random turn, or in patrol a positive
     * walking count and a negative pausing count.
     */
    private int wanderCounter;
    /**
     * Tile that mode -1 walks back to and patrol mode 5 stays around; set by the four-argument
     * setMode.
     */
    public byte anchorX;
    public byte anchorY;

    // dodge state after firing
    private byte evadeState;
    /**
     * Non-zero marker stored into evadeState while an evade runs; update compares against it.
     */
    private static byte evadeActive = 1;
    /**
     * Tile the bot stood on when it fired; the evade ends once it is back here.
     */
    private byte evadeStartX;
    private byte evadeStartY;
    /**
     * Target direction at the shot; the bot first steps the opposite way, then back along this
     * direction.
     */
    private byte evadeDirection;
    /**
     * 0 while stepping away, 1 while stepping back.
     */
    private byte evadeStep;

    /**
     * Current behaviour mode, listed above setMode; goToGoal writes 6 directly, bypassing setMode.
     */
    private int mode;
    /**
     * Mode applied when a target is engaged; 0 by default, 2 (chase) for busy types and campaign
     * actors.
     */
    public int attackMode;
    /**
     * When false, move refuses to keep walking in the current facing, though it can still turn;
     * reset clears it for busy type 4.
     */
    private boolean canMove = true;
    /**
     * Gates target scanning in update; also makes a teamless type 2 actor count as an enemy in
     * isEnemy.
     */
    public boolean lookForTargets = true;
    /**
     * When false a found target is stored but never engaged.
     */
    private boolean engageTargets = true;
    /**
     * When false, setMode ignores requests for chase mode 2.
     */
    private boolean canChase = true;
    /**
     * Enables the goal-seeking logic in goal game mode; nothing in this class clears it.
     */
    private boolean goalModeEnabled = true;
    /**
     * Relaxes the minimum-distance rules of weapon choice and is set for difficulty 8.
     */
    public boolean aggressive;
    /**
     * True when the last scan found a target and engageTargets allowed engaging it; cleared by
     * clearTargetTiles.
     */
    private boolean hasTarget;
    private Actor target;
    /**
     * Distance from WorldObject.distance to the target, refreshed on each successful scan.
     */
    private byte targetDistance;
    /**
     * Direction from the bot to the target by directionBetween; also the push direction of type 9
     * attacks.
     */
    private byte targetDirection;
    /**
     * Whether the next fire should start an evade; kept from the last seeker decision.
     */
    private boolean dodgeAfterShot;
    /**
     * Tick at which attack may act again; for a woken type 2 actor update instead counts it down
     * as a waking timer.
     */
    long nextAttackTime;
    /**
     * Ticks added to the tick count after each attack; set per actor type in the constructor.
     */
    private short attackCooldown;

    /**
     * One slot per weapon type; after accumulateWeights each slot holds the running total up to
     * its index.
     */
    public static int[] typeWeights = new int[14];
    /**
     * Distance maps to goalA and goalB: 1 at the goal, n+1 at tiles n steps away along paths
     * found, 0 where unreached or impassable.
     */
    public static short[][] distanceMap1;
    public static short[][] distanceMap2;
    /**
     * Records of type 5 and type 4 found in the map's record list; goToGoal picks between them by
     * team.
     */
    private static Record goalA;
    private static Record goalB;
    /**
     * Tile the flag logic in update walks to when the away flag is unclaimed.
     */
    public static byte goalAX;
    public static byte goalAY;
    /**
     * Tile the flag logic in update walks to when the home flag is unclaimed.
     */
    public static byte goalBX;
    public static byte goalBY;

    private int goalX; // active target x
    private int goalY; // active target y
    private short[][] activeDistanceMap; // active distance map
    /**
     * Whether the current goal trip attacks the enemy goal rather than defending the bot's own.
     */
    private boolean attackGoal = false;
    /**
     * Updates left before the goal choice is reviewed; -1 means no review is pending.
     */
    private int goalTimer = -1;
    /**
     * Shared toggle flipped by each FloodFill call to alternate scan order; set to false before
     * each map so its first pass runs in reverse.
     */
    private static boolean reversePass = false;

    /**
     * Binds the brain to its actor, names and equips it, sets per-type attack cooldowns and then
     * calls reset. Outside the campaign a bot name is drawn for the difficulty tier, given a tier
     * suffix, and the actor's skills are cleared.
     */
    public BotBrain(Actor actor, int difficulty) {
        this.actor = actor;
        this.difficulty = difficulty;
        // Cleared first so campaign actors, which skip naming, end with empty strings.
        this.actor.name = "";
        this.actor.label = "";

        if (!GameWorld.isCampaign()) {
            // Snapshot of every current actor's name, including bot names that already carry a
            // suffix.
            String[] takenNames = new String[GameWorld.actorList.size()];
            for (int i = 0; i < GameWorld.actorList.size(); i++) {
                takenNames[i] = ((Actor) GameWorld.actorList.elementAt(i)).name;
            }

            String name = "";
            // each difficulty tier picks from its own third of the name list
            int firstIndex = (1 + this.difficulty / 3) * botNames.length / 3 - botNames.length / 3;
            // Cap on random draws so a fully used tier cannot loop forever; when every draw
            // clashes the loop ends with the last drawn name.
            int attemptsLeft = 999;

            while (attemptsLeft > 0) {
                int pick = firstIndex + GameState.rng.nextInt(botNames.length / 3);
                name = botNames[pick];
                int index;
                for (index = 0; index < takenNames.length; index++) {
                    // Prefix test because taken names carry the suffix appended below, so plain
                    // equality would not match them.
                    if (takenNames[index].startsWith(name)) {
                        // Marks a clash; -1 survives the loop exit and tells the check below to
                        // draw again.
                        index = -1;
                        break;
                    }
                }
                if (index != -1) {
                    break;
                }
                if (--attemptsLeft == 0) {
                    for (int offset = 0; offset < botNames.length / 3; offset++) {
                        int candidate = firstIndex + offset;
                        for (int other = 0; other < takenNames.length; other++) {
                            if (takenNames[other].startsWith(name)) {
                                candidate = -1;
                                break;
                            }
                        }
                        if (candidate != -1) {
                            break;
                        }
                    }
                }
            }

            actor.name = name;
            // Appends one of three suffixes by tier: 0-2, 3-5, or 6 and above.
            actor.name = actor.name + ((this.difficulty >= 3 && this.difficulty <= 5) ? "^25~" : (this.difficulty >= 6) ? "^26~" : "^24~");
            actor.setLabel(actor.name);
            if (this.difficulty == 8) {
                aggressive = true;
            }

            // Empties both skill slots and all 14 levels; only the branch below re-equips, and
            // only for some types.
            resetActor(actor);
        }

        sightRange = 8;
        this.attackMode = 0;

        // Busy types and every campaign actor get chase as their attack mode and a cooldown: 25 by
        // default, 50 for types 3 and 9, 100 for type 6, none for type 5.
        if (isBusy() || GameWorld.isCampaign()) {
            sightRange = 8;
            attackMode = 2;
            attackCooldown = 25;
            // Types 0 and 1 get a fixed primary after their skills are cleared; type 0 moves from
            // 0 to 1 at difficulty 6 or more.
            if ((actor.type == 1) || (actor.type == 0)) {
                resetActor(actor);
                if (actor.type == 1) {
                    actor.selectedSkill = 12;
                } else if (actor.type == 0) {
                    actor.selectedSkill = 0;
                    if (this.difficulty >= 6) {
                        actor.selectedSkill = 1;
                    }
                }
            }
            if (actor.type == 3) {
                attackCooldown = 50;
            }
            if (actor.type == 4) {
                attackCooldown = 25;
            }
            if (actor.type == 5) {
                attackCooldown = 0;
            }
            if (actor.type == 7) {
                // Type 7 gets no primary and secondary 13.
                resetActor(actor);
                actor.secondarySkill = 13;
            }
            if (actor.type == 6) {
                attackCooldown = 100;
            }
            if (actor.type == 9) {
                attackCooldown = 50;
            }
            // Recomputed after the skill changes above so it matches the final equipment.
            actor.attackPower = actor.calculateAttackPower();
        }

        // reset may switch to wander or to goal seeking, so it runs once equipment is final.
        reset();
        created = true;
    }

    // ====== Movement helpers (static) ======
    public static byte adjustByteX(byte direction, byte x) {
        // Steps one tile along direction: 1 gives x - 1, 3 gives x + 1, vertical directions keep
        // x. No bounds check, so the result can be -1 or past the map width.
        switch (direction) {

            case 1:
                return (byte) (x - 1);
            case 3:
                return (byte) (x + 1);
        }
        return x;
    }

    /**
     * Vertical counterpart: 0 gives y + 1, 2 gives y - 1.
     */
    public static byte adjustByteY(byte direction, byte y) {
        switch (direction) {

            case 0:
                return (byte) (y + 1);
            case 2:
                return (byte) (y - 1);
        }
        return y;
    }

    /**
     * Steps one tile against direction, undoing adjustByteX.
     */
    public static byte invertByteX(byte direction, byte x) {
        switch (direction) {

            case 1:
                return (byte) (x + 1);
            case 3:
                return (byte) (x - 1);
        }
        return x;
    }

    /**
     * Steps one tile against direction, undoing adjustByteY.
     */
    public static byte invertByteY(byte direction, byte y) {
        switch (direction) {

            case 0:
                return (byte) (y - 1);
            case 2:
                return (byte) (y + 1);
        }
        return y;
    }

    /**
     * Moves distance tiles at once, as the line scans need.
     */
    private static byte adjustByteX(byte direction, byte x, byte distance) {
        switch (direction) {

            case 1:
                return (byte) (x - distance);

            case 3:
                return (byte) (x + distance);
            case 0:
            case 2:
            default:
                return x;
        }
    }

    private static byte adjustByteY(byte direction, byte y, byte distance) {
        switch (direction) {

            case 0:
                return (byte) (y + distance);

            case 2:
                return (byte) (y - distance);
            case 1:
            case 3:
            default:
                return y;
        }
    }

    // direction leading from (fromX, fromY) towards (toX, toY), -1 when equal
    public static byte directionBetween(byte fromX, byte fromY, byte toX, byte toY) {
        // Horizontal difference wins, so from (2,2) to (5,7) the result is 3 even though y differs
        // more.
        if (fromX > toX) {
            return 1;
        }
        if (toX > fromX) {
            return 3;
        }
        if (fromY > toY) {
            return 2;
        }
        if (toY > fromY) {
            return 0;
        }
        return -1;
    }

    // ====== Navigation helper lookups ======
    public static byte previousDirection(byte direction) {
        // One step down the 0-3 cycle; adding 4 keeps the value non-negative, so 0 gives 3.
        return (byte) (Math.abs(direction - 1 + 4) % 4);
    }

    public static byte nextDirection(byte direction) {
        // One step up the cycle, so 3 gives 0.
        return (byte) (Math.abs(direction + 1) % 4);
    }

    public static byte oppositeDirection(byte direction) {
        // Two steps round the cycle: 0 and 2 swap, 1 and 3 swap.
        return (byte) (Math.abs(direction + 2) % 4);
    }

    /**
     * Passable means in bounds with a non-zero walk-map cell; the byte casts expect coordinates
     * that fit a byte.
     */
    public static boolean isPassable(int x, int y) {
        if (WorldObject.isTileInBounds((byte) x, (byte) y) && GameWorld.walkMap[x][y] != 0) {
            return true;
        }
        return false;
    }

    /**
     * Out-of-bounds tiles and maps without tile kinds never count as dangerous; only kind 1 does.
     */
    private static boolean isDangerTile(byte x, byte y) {
        if (!WorldObject.isTileInBounds(x, y)) {
            return false;
        }
        if (TileActor.tileKinds != null) {
            byte state = TileActor.tileKinds[x][y];
            if (state == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the evade state so update stops steering after a shot.
     */
    private void initializeState() {
        evadeState = 0;
        evadeStartX = -1;
        evadeStartY = -1;
        evadeDirection = -1;
        evadeStep = 0;
    }

    /**
     * Restores per-life behaviour: busy type 2 stops scanning until woken, busy type 4 neither
     * moves on nor chases, other non-campaign bots wander. It pauses thinking for 10 ticks and, in
     * goal game mode outside the campaign, takes control from the user and heads for the bot's own
     * goal.
     */
    public final void reset() {
        if (isBusy()) {
            if (actor.type == 2) {
                lookForTargets = false;
            }
            if (actor.type == 4) {
                canChase = false;
                canMove = false;
            }
        } else if (!GameWorld.isCampaign()) {
            setMode(0);
        }

        initializeState();
        delayThink(10);
        canDecide = true;

        if (goalModeEnabled && GameWorld.getMode() == 2 && !GameWorld.isCampaign()) {
            actor.userControlled = false;
            goToGoal(true);
        }
    }

    /**
     * Ignores non-positive values, so 6 - difficulty at difficulty 6 leaves any pending delay as
     * it is.
     */
    private void delayThink(int ticks) {
        if (ticks <= 0) {
            return;
        }
        thinkDelayUntil = GameWorld.tickCount + ticks;
    }

    /**
     * Same guard for the scan delay.
     */
    private void delayScan(int ticks) {
        if (ticks <= 0) {
            return;
        }
        nextScanTime = GameWorld.tickCount + ticks;
    }

    /**
     * Moves with a difficulty-based chance of a slow turn: up to difficulty 2 every facing change
     * is slow; at 3, 4 and 5 nextInt(6 - difficulty) makes it 1 in 3, 1 in 2 and certain; above 5
     * it never is.
     */
    private boolean tryMove(byte direction) {
        boolean resetTurnTime = false;
        if ((direction != actor.dir)
                && (difficulty <= 5)) {
            resetTurnTime = true;
            if (difficulty >= 3) {
                resetTurnTime = (GameState.rng.nextInt(6 - difficulty) == 0);
            }
        }

        return move(direction, resetTurnTime);
    }

    /**
     * Issues one step. Changing facing first stops the actor, which stamps lastTurnTime with now,
     * so the step counts as a quick turn unless resetTurnTime zeroes the stamp. Walking on in the
     * same facing is refused while canMove is false. On the host each successful step is sent with
     * the actor's tile, direction and turn flag.
     */
    private boolean move(byte direction, boolean resetTurnTime) {
        if (!actor.disabled) {
            if (actor.dir != direction) {
                stopMoving();
                if (resetTurnTime) {
                    lastTurnTime = 0L;
                }
            } else if (!canMove) {
                return false;
            }

            fastTurn = false;
            // repeated commands within 300 ms count as a quick turn
            if (System.currentTimeMillis() - lastTurnTime < 300L) {
                // Refreshes the stamp so a chain of commands each under 300 ms apart stays quick.
                lastTurnTime = System.currentTimeMillis();
                fastTurn = true;
            }
            boolean moved = actor.tryStep(direction, fastTurn);
            if ((GameWorld.isHost)
                    && (moved)) {
                GameState.world.sendMove(actor.id,
                        actor.tileX, actor.tileY,
                        direction, fastTurn);
            }

            return moved;
        }

        return false;
    }

    /**
     * Stamps the time before the stop request, which is what lets a following turn count as quick.
     */
    private void stopMoving() {
        if ((actor != null) && (!actor.disabled)) {
            lastTurnTime = System.currentTimeMillis();
            actor.requestStop();
        }
    }

    /**
     * Faces direction through move with a slow turn; skipped while disabled, already facing it, or
     * in actor mode 1. Zeroing the stamp afterwards keeps the next facing change slow too.
     */
    private void turn(byte direction) {
        if ((actor == null) || (actor.disabled)
                || (actor.dir == direction)
                || (actor.mode == 1)) {
            return;
        }
        move(direction, true);
        lastTurnTime = 0L;
    }

    /**
     * Uses weapon from the actor's tile and reports whether useSkill returned 0. A successful
     * seeker shot with a dodge direction the bot can take starts an evade: in the campaign the bot
     * stops and waits 4 ticks, at difficulty 0-2 it waits 3 - difficulty ticks, above that it
     * evades at once.
     */
    public final boolean fire(byte dodgeDirection, int weapon) {
        if (weapon == -1) {
            return false;
        }
        int result;
        result = actor.useSkill((byte) weapon, false, actor.tileX,
                actor.tileY, null);
        if ((result == 0) && (dodgeDirection != -1)
                && (Bomb.isSeekerType((byte) weapon))
                && (canDodge(actor.tileX, actor.tileY, dodgeDirection))) {
            evadeState = evadeActive;
            evadeStartX = actor.tileX;
            evadeStartY = actor.tileY;
            evadeDirection = dodgeDirection;
            evadeStep = 0;
            if (GameWorld.isCampaign()) {
                stopMoving();
                delayThink(4);
            } else if (difficulty <= 2) {
                stopMoving();
                delayThink(3 - difficulty);
            }
        }
        return (result == 0);
    }

    /**
     * Type-specific attack gated by nextAttackTime and actor mode 1. Once the gate passes, the
     * next allowed tick becomes now plus attackCooldown and true is returned, even for types with
     * no branch here; type 2 never attacks.
     */
    public final boolean attack() {
        if (actor.type == 2) {
            return false;
        }
        if ((GameWorld.tickCount - nextAttackTime >= 0L) && (actor.mode != 1)) {
            if (actor.type == 3) {
                Bomb.create((byte) -4, actor.tileX, actor.tileY,
                        actor, null);
                actor.jump(30, 8);
            }
            if (actor.type == 4) {
                Bomb.create((byte) -5, actor.tileX, actor.tileY,
                        actor, null);
                actor.shakeAmount = 10;
                if (GameWorld.particleSprite != null) {
                    int offsetX = 0;
                    int offsetY = 0;
                    int speedX = 0;
                    int speedY = 0;

                    // The particle starts 15 to 20 units ahead in the facing and moves 10 per step
                    // the same way; pixelX / 10 puts the actor in the units the particle and
                    // turret calls use.
                    switch (actor.dir) {
                        case 0:
                            offsetX = 0;
                            offsetY = 15;
                            speedX = 0;
                            speedY = 10;
                            break;
                        case 1:
                            offsetX = -20;
                            offsetY = 0;
                            speedX = -10;
                            speedY = 0;
                            break;
                        case 2:
                            offsetX = 0;
                            offsetY = -20;
                            speedX = 0;
                            speedY = -10;
                            break;
                        case 3:
                            offsetX = 20;
                            offsetY = 0;
                            speedX = 10;
                            speedY = 0;
                            break;
                        default:
                            break;
                    }

                    Particle particle = new Particle(
                            (byte) 1, // particle type
                            GameWorld.particleSprite,
                            0,
                            actor.pixelX / 10 + offsetX,
                            actor.pixelY / 10 + offsetY,
                            speedX,
                            speedY);
                    particle.travel = 50;

                    if (actor.dir == 1) {
                        particle.visible = true;
                    }
                }
            }
            if (actor.type == 5) {
                Turret.create((byte) 6, (byte) 3,
                        actor.pixelX / 10 + 10,
                        actor.pixelY / 10 + 5,
                        0, actor.attackPower, null, null, -1);
                // Sound plays only when the tile is in view.
                if (WorldObject.isInsideView(actor.tileX, actor.tileY)) {
                    GameState.soundPlayer.playEffect(GameState.explosionSoundId, 0);
                }
                if (GameWorld.debrisSheet != null) {
                    new MapObject(GameWorld.debrisSheet,
                            (byte) GameState.rng.nextInt(GameWorld.debrisSheet.frameCount),
                            actor.pixelX / 10, actor.pixelY / 10, GameState.comboCount);
                }
            }
            if (actor.type == 6) {
                // The bomb is aimed at the current target.
                Bomb.create((byte) -6,
                        actor.tileX, actor.tileY, actor, null).targetActor = target;
            }
            if (actor.type == 8) {
                // Type 8 aims at the player, not at target.
                actor.aimAt(GameWorld.player.tileX, GameWorld.player.tileY);
            }
            if (actor.type == 9) {
                // Pushes along the target direction by the cached target distance.
                actor.push(actor.tileX, actor.tileY, targetDirection,
                        targetDistance, true, true,
                        false, (byte) 3,
                        (byte) -1,
                        (byte) 0, (byte) 0);
            }

            nextAttackTime = GameWorld.tickCount + attackCooldown;
            return true;
        }
        return false;
    }

    /**
     * True for types 2, 3, 5, 6, 8 and 9, the types that take the fixed attack branch of update
     * instead of weapon choice.
     */
    public final boolean isBusy() {
        if ((actor.type != 2)
                && (actor.type != 3)
                && (actor.type != 6)
                && (actor.type != 5)
                && (actor.type != 8)
                && (actor.type != 9)) {
            return false;
        }
        return true;
    }

    /**
     * Type 4 only; such actors are held in mode 4 and turn to face a target before attacking.
     */
    public final boolean isRotator() {
        if (actor.type == 4) {
            return true;
        }
        return false;
    }

    /**
     * True once the bound actor is removed, as it stays when it could not be placed. A spawner
     * stops spawning when this holds right after a spawn.
     */
    public final boolean isFinished() {
        return actor.isRemoved();
    }

    public final boolean isEnemy(Actor other) {
        return isEnemy(other, actor);
    }

    /**
     * With no self actor everything counts as an enemy. Outside team games everyone is hostile.
     * Team -1 actors are hostile only when they are type 2 with an awake controller, or type 3
     * facing a teamed self.
     */
    public static boolean isEnemy(Actor other, Actor self) {
        if (self == null) {
            return true;
        }

        if (GameState.isTeamGame()) {
            if (other.owner == -1) {
                if ((other.controller != null)
                        && (other.type == 2)
                        && (other.controller.lookForTargets)) {
                    return true;
                }
                if (other.type == 3) {
                    if (self.owner != -1) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            if (self.owner != other.owner) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Negative weapons have no slot; otherwise any non-zero level counts, including the -1 that
     * resetActor writes.
     */
    private boolean hasAmmo(byte weapon) {
        if (weapon < 0) {
            return false;
        }
        if (actor.skillLevels[weapon] != 0) {
            return true;
        }
        return false;
    }

    /**
     * Only tiles in the same row or column can be in line. Adjacent or identical tiles always are;
     * beyond that, limitRange rejects anything past sightRange, then every tile strictly between
     * must be passable. Example: from (2,5) to (6,5) with a distance of 4 the direction is 3 and
     * tiles (3,5), (4,5) and (5,5) are tested.
     */
    private boolean hasLineTo(byte x, byte y, boolean limitRange) {
        if ((actor.tileX != x)
                && (actor.tileY != y)) {
            return false;
        }
        byte distance = (byte) WorldObject.distance(x, y,
                actor.tileX, actor.tileY);
        if (distance <= 1) {
            return true;
        }

        if ((limitRange)
                && (distance > sightRange)) {
            return false;
        }

        byte direction = directionBetween(actor.tileX,
                actor.tileY, x, y);
        for (byte step = 1; step < distance; step++) {
            if (!isPassable(
                    adjustByteX(direction, actor.tileX, step),
                    adjustByteY(direction, actor.tileY, step))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Callers pass the actor's own tile, so distance is 0: the bot can dodge when it can step
     * opposite to direction and, at difficulty 2 and above, that tile is not a danger tile. A tile
     * one away passes without checks; farther tiles, directions outside 0-3 or canMove false fail.
     */
    private boolean canDodge(byte x, byte y, byte direction) {
        if ((direction >= 0) && (direction <= 3) && (canMove)) {
            byte distance = (byte) WorldObject.distance(x, y,
                    actor.tileX, actor.tileY);
            if (distance > 1) {
                return false;
            }

            if (distance == 0) {
                byte backX = adjustByteX(oppositeDirection(direction), actor.tileX);
                byte backY = adjustByteY(oppositeDirection(direction), actor.tileY);
                if (actor.canMoveTo(actor.tileX, actor.tileY,
                        oppositeDirection(direction))) {
                    if (difficulty < 2) {
                        return true;
                    }
                    if (!isDangerTile(backX, backY)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Marks each neighbour the actor could enter with pathMark and the rest with 0. Difficulty 0-1
     * ignore danger tiles; patrol mode also closes neighbours farther than rangeLimit from the
     * anchor. Returns null without a walk map, for an out-of-bounds tile, or when all four are
     * closed, so callers treat null as boxed in.
     */
    private byte[] freeDirections(byte x, byte y) {
        if (GameWorld.walkMap == null) {
            return null;
        }

        if (!WorldObject.isTileInBounds(x, y)) {
            return null;
        }

        byte[] free = new byte[4];
        boolean allBlocked = true;

        for (byte direction = 0; direction < 4; direction++) {
            byte nextX = adjustByteX(direction, x);
            byte nextY = adjustByteY(direction, y);

            free[direction] = 0;

            if (WorldObject.isTileInBounds(nextX, nextY)) {
                boolean open = false;
                if ((actor.canMoveTo(x, y, direction))
                        && ((difficulty <= 1)
                        || (!isDangerTile(nextX, nextY)))) {
                    open = true;
                }
                // patrolling units stay inside their area
                if ((mode == 5) && (WorldObject.distance(nextX, nextY, anchorX, anchorY) > rangeLimit)) {
                    open = false;
                }

                free[direction] = open ? GameState.pathMark : (byte) 0;

                if (free[direction] != 0) {
                    allBlocked = false;
                }
            }
        }

        if (allBlocked) {
            return null;
        }

        return free;
    }

    /**
     * Starts a 250-update waking period for a busy type 2 actor: update decrements nextAttackTime
     * while positive and turns scanning off once it reaches 0.
     */
    public final void wakeUp() {
        if (isBusy() && (actor.type == 2)) {
            nextAttackTime = 250L;
            lookForTargets = true;
        }
    }

    /**
     * Runs one decision step. The return-to-anchor move happens even during a think delay;
     * everything after waits for it. An active evade ends the call early, and so do the goal-walk
     * branches, which also skip the canDecide hand-over at the end.
     */
    public final void update() {
        // mode -1: walk straight back to the anchor tile
        if (mode == -1) {
            if (actor.tileX < anchorX) {
                tryMove((byte) 3);
            } else if (actor.tileX > anchorX) {
                tryMove((byte) 1);
            } else if (actor.tileY < anchorY) {
                tryMove((byte) 0);
            } else if (actor.tileY > anchorY) {
                tryMove((byte) 2);
            }
        }

        // Compared as a signed difference of tick counts.
        if (GameWorld.tickCount - thinkDelayUntil < 0L) {
            return;
        }

        // step aside after a shot and come back
        if (evadeState != 0) {
            if (evadeState == evadeActive) {
                if (evadeStep == 0) {
                    // Above difficulty 2 outside the campaign the step away may be a quick turn;
                    // otherwise it is always slow.
                    if ((difficulty > 2)
                            && (!GameWorld.isCampaign())) {
                        tryMove(oppositeDirection(evadeDirection));
                    } else {
                        move(oppositeDirection(evadeDirection), true);
                    }

                    // Leaving the start tile ends step 0; the pause before returning is 3 ticks in
                    // the campaign and 6 - difficulty outside it, e.g. 4 ticks at difficulty 2 and
                    // none from 6 on.
                    if ((actor.tileX != evadeStartX)
                            || (actor.tileY != evadeStartY)) {
                        evadeStep = 1;

                        stopMoving();
                        if (GameWorld.isCampaign()) {
                            stopMoving();
                            delayThink(3);
                        } else if (difficulty <= 6) {
                            delayThink(6 - difficulty);
                        }
                    }
                } else if (evadeStep == 1) {
                    if (difficulty <= 2) {
                        move(evadeDirection, true);
                    } else {
                        tryMove(evadeDirection);
                    }

                    // Back on the start tile completes the evade.
                    if ((actor.tileX == evadeStartX)
                            && (actor.tileY == evadeStartY)) {
                        stopMoving();
                        initializeState();
                    } else if (((actor.tileX != evadeStartX)
                            && (actor.tileY != evadeStartY))
                            || (Math.abs(actor.tileX - evadeStartX) > 1)
                            || (Math.abs(actor.tileY - evadeStartY) > 1)) {
                        // movement cancelled
                        initializeState();
                    }
                }
            }

            // Blocks free choices in wander until something sets decideNext again.
            canDecide = false;
            return;
        }

        if (isBusy()) {
            // Type 2 scans and spins only while its waking timer runs.
            if (actor.type == 2) {
                if (nextAttackTime > 0L) {
                    nextAttackTime -= 1L;
                } else {
                    lookForTargets = false;
                }

                if (lookForTargets) {
                    actor.spin(3);
                }
            } else if (actor.type == 9) {
                // detect collision with enemy
                for (int i = 0; i < GameWorld.actorList.size(); i++) {
                    Actor other = (Actor) GameWorld.actorList.elementAt(i);
                    if ((other != null)
                            && (other.owner != actor.owner)
                            && (actor.tileX == other.tileX)
                            && (actor.tileY == other.tileY)) {
                        // Creates a type 0 turret object at the tile centre, tile * 30 + 15, with
                        // this actor as source, then the actor dies.
                        Turret.create((byte) 0, (byte) 0,
                                actor.tileX * 30 + 15,
                                actor.tileY * 30 + 15,
                                0, 30, actor, actor, -1);
                        actor.die((byte) -1, (byte) -1, false, false);
                        if (WorldObject.isInsideView(actor.tileX, actor.tileY)) {
                            GameState.soundPlayer.playEffect(GameState.explosionSoundId, 0);
                        }
                    }
                }
            }
        }

        // Rotators are forced back into mode 4 on each update.
        if (isRotator() && (mode != 4)) {
            setMode(4);
        }

        // Scans only while looking for targets and after the scan delay; a miss waits 3 ticks
        // before the next scan.
        if (lookForTargets && (GameWorld.tickCount - nextScanTime >= 0L)) {
            // find target
            target = findTarget(actor.tileX, actor.tileY, true, sightRange, actor);

            if (target != null) {
                // Distance and direction are cached for the attack and chase code below.
                targetDistance = (byte) WorldObject.distance(target.tileX,
                        target.tileY, actor.tileX, actor.tileY);
                this.targetDirection = directionBetween(actor.tileX,
                        actor.tileY, target.tileX, target.tileY);

                if (engageTargets) {
                    hasTarget = true;
                } else {
                    hasTarget = false;
                }
            } else {
                targetDistance = 0;
                hasTarget = false;

                delayScan(3);
            }
        }

        if (hasTarget) {
            // Busy types: 6 and 8 attack without a clear line; others drop the target for 10 ticks
            // when the line is blocked or beyond sightRange.
            if (isBusy()) {
                boolean canAttack = false;
                int attackRange = 0;

                if ((target != null)
                        && (actor.type != 8)
                        && (actor.type != 6)
                        && (!hasLineTo(target.tileX, target.tileY, true))) {
                    // can't attack because target is out of line of fire
                    clearTargetTiles();
                } else {
                    setMode(attackMode);

                    // Ranges per type: 3 reaches 5, 5 reaches 1, 6 and 8 reach 7, 9 reaches 3;
                    // type 2 only turns to face.
                    if (actor.type == 3) {
                        canAttack = true;
                        attackRange = 5;
                    }
                    if (actor.type == 5) {
                        canAttack = true;
                        attackRange = 1;
                    }
                    if ((actor.type == 6) || (actor.type == 8)) {
                        canAttack = true;
                        attackRange = 7;
                    }
                    if (actor.type == 9) {
                        canAttack = true;
                        attackRange = 3;
                    }

                    // Facing comes first; the attack happens on a later update once facing
                    // matches.
                    if (actor.dir != targetDirection) {
                        turn(targetDirection);
                    } else {
                        // In chase mode the bot stops approaching at its attack range.
                        if (mode == 2) {
                            rangeLimit = attackRange;
                        }
                        if (canAttack && (targetDistance <= attackRange)) {
                            attack();
                        }
                    }
                }
            } else if (isRotator()) {
                // A rotator drops a target not in line, otherwise turns and then attacks.
                if ((target != null)
                        && (!hasLineTo(target.tileX, target.tileY, true))) {
                    hasTarget = false;
                } else if (actor.dir != targetDirection) {
                    turn(targetDirection);
                } else {
                    attack();
                }
            } else {
                if (target != null) {
                    if ((actor.tileX != target.tileX) && (actor.tileY != target.tileY)) {
                        // can't attack from here
                        clearTargetTiles();
                    } else if (targetDirection == -1) {
                        clearTargetTiles();
                    } else {
                        byte weapon;
                        if (target != null) {
                            // Manhattan distance; the row-or-column check above makes it the gap
                            // along one axis.
                            byte distance = (byte) (Math.abs(target.tileX - actor.tileX)
                                    + Math.abs(target.tileY - actor.tileY));
                            byte direction = targetDirection;
                            boolean dodgePossible = canDodge(actor.tileX, actor.tileY, direction);
                            boolean inLine = hasLineTo(target.tileX, target.tileY, false);
                            // A poisoned target is not exposed, which rules out the close-range
                            // seeker shot without a dodge.
                            boolean targetExposed = !target.poisoned;
                            boolean useWeapon = false;

                            // Primary first: the selected skill is used when it has a level and
                            // the rules for its weapon kind allow it.
                            byte candidate = (byte) actor.selectedSkill;
                            if (hasAmmo(candidate)) {
                                if (inLine) {
                                    if (Bomb.isSeekerType(candidate)) {
                                        // Example: an unpoisoned target 3 tiles off gets a seeker
                                        // shot with no evade; a poisoned one at 3 tiles needs a
                                        // possible dodge and then evades.
                                        if (targetExposed && (distance <= 3)) {
                                            useWeapon = true;
                                            dodgeAfterShot = false;
                                        } else if (dodgePossible) {
                                            // Seeker weapons need at least 2 tiles of room unless
                                            // the bot is aggressive. Weapon 0 is also limited to 4
                                            // tiles.
                                            if ((distance >= 2) || aggressive) {
                                                useWeapon = true;
                                                dodgeAfterShot = true;
                                            }
                                            if ((candidate == 0) && (distance > 4)) {
                                                useWeapon = false;
                                            }
                                        }
                                    } else if (Bomb.isThrownType(candidate)) {
                                        // Shells need more than 3 tiles, other thrown weapons at
                                        // least 2, unless aggressive.
                                        if (Bomb.isShellType(candidate)) {
                                            if ((distance > 3) || aggressive) {
                                                useWeapon = true;
                                            }
                                        } else if ((distance >= 2) || aggressive) {
                                            useWeapon = true;
                                        }
                                    }
                                    // Holds back wide-blast weapons at difficulty 3 and above when
                                    // a target with 25 hp or more is closer than 3 tiles, unless
                                    // aggressive.
                                    if (!aggressive && Bomb.isWideBlastType(candidate) && (difficulty >= 3)
                                            && (distance < 3) && (target.hp >= 25)) {
                                        useWeapon = false;
                                    }
                                } else if (Bomb.isShellType(candidate)) {
                                    // Without a clear line a shell-type primary is still fired.
                                    useWeapon = true;
                                }
                            }

                            if (!useWeapon) {
                                // Secondary as fallback: thrown types fire whenever in line;
                                // placed types only for non-aggressive bots, so an aggressive bot
                                // never picks a placed secondary here.
                                candidate = (byte) actor.secondarySkill;
                                if (hasAmmo(candidate) && inLine) {
                                    if (Bomb.isThrownType(candidate)) {
                                        useWeapon = true;
                                    } else if (Bomb.isPlacedType(candidate) && !aggressive) {
                                        useWeapon = false;
                                        // drop behind only when the target follows us
                                        if ((direction == oppositeDirection(actor.dir)) && (distance <= 5)) {
                                            // Chance grows as the follower closes in: 1 in
                                            // distance, so 1 in 4 at 4 tiles and certain at 1; at
                                            // distance 0 a 1 in 3 roll comes first.
                                            if ((distance <= 0) && (GameState.rng.nextInt(3) == 0)) {
                                                useWeapon = true;
                                            } else if (GameState.rng.nextInt(distance) == 0) {
                                                useWeapon = true;
                                            }
                                        }
                                    }
                                }
                            }

                            if (useWeapon) {
                                weapon = candidate;
                            } else {
                                weapon = -1;
                            }
                        } else {
                            weapon = -1;
                        }

                        // No usable weapon: the target is dropped and scanning pauses 10 ticks.
                        if (weapon == -1) {
                            clearTargetTiles();
                        } else {
                            setMode(attackMode);
                            // Weapons other than seekers must face the target before firing. Seekers
                            // fire from a standstill in any facing.
                            if (!Bomb.isSeekerType(weapon)) {
                                if (actor.dir != targetDirection) {
                                    turn(targetDirection);
                                } else {
                                    // The evade direction is the target direction; fire ignores it
                                    // unless the weapon is a seeker.
                                    fire(dodgeAfterShot ? targetDirection : (byte) -1, (int) weapon);
                                }
                            } else {
                                // Seekers fire after stopping, whatever the facing.
                                stopMoving();
                                fire(dodgeAfterShot ? targetDirection : (byte) -1, (int) weapon);
                            }
                        }
                    }
                }
            }
        }

        // Requires canDecide, so these rolls happen only on updates where a fresh decision is
        // allowed.
        if ((actor.secondarySkill != -1) && canDecide && hasAmmo((byte) actor.secondarySkill)) {
            byte[] free;
            // With a 1 in 15 chance, a placed secondary is dropped when the unit is boxed in on
            // both sides. Separately, it is dropped with a 1 in 100 chance.
            if ((GameState.rng.nextInt(15) == 0)
                    && (((free = freeDirections(actor.tileX, actor.tileY)) == null)
                    || ((free[previousDirection(actor.dir)] == 0)
                    && (free[nextDirection(actor.dir)] == 0)))) {
                fireSecondaryWeapon();
            }
            if (GameState.rng.nextInt(100) == 0) {
                fireSecondaryWeapon();
            }
        }

        // check goals
        if ((GameWorld.getMode() == 2) && (!GameWorld.isCampaign())) {
            // Away flag unclaimed, team 1 inactive and goal A in sight: walk to it, returning
            // early on each step; once on it, an owner 0 bot turns to defend its own goal, B.
            if ((GameWorld.awayFlag.targetUnit == null)
                    && (!GameWorld.isTeamActive((byte) 1))
                    && (hasLineTo(goalAX, goalAY, true))) {
                if ((actor.tileX != goalAX) || (actor.tileY != goalAY)) {
                    tryMove(directionBetween(actor.tileX, actor.tileY, goalAX, goalAY));
                    return;
                }
                if (actor.owner == 0) {
                    goToGoal(false);
                }
            }
            // Mirror case for the home flag and goal B; an owner 1 bot on it turns to defend goal
            // A.
            if ((GameWorld.homeFlag.targetUnit == null)
                    && (!GameWorld.isTeamActive((byte) 0))
                    && (hasLineTo(goalBX, goalBY, true))) {
                if ((actor.tileX != goalBX) || (actor.tileY != goalBY)) {
                    tryMove(directionBetween(actor.tileX, actor.tileY, goalBX, goalBY));
                    return;
                }
                if (actor.owner == 1) {
                    goToGoal(false);
                }
            }
        }

        // no target: wander
        if (!hasTarget) {
            // Wander with a 1 in 20 chance per decision of turning.
            if (mode == 0) {
                wander(20);
            }

            if (mode == 4) {
                wanderCounter--;
                if (wanderCounter <= 0) {
                    // With focusIndex 1 only directions 2 and 3 are drawn.
                    if (GameState.focusIndex == 1) {
                        turn((byte) (2 + GameState.rng.nextInt(2)));
                    } else {
                        turn((byte) GameState.rng.nextInt(4));
                    }
                    // The next turn comes after 25 to 74 updates.
                    wanderCounter = 25 + GameState.rng.nextInt(50);
                }
            }

            // patrol: alternate walking and pausing
            if (mode == 5) {
                // Positive counts walk with wander(15); on reaching 0 a pause of 1 to 50 updates
                // starts as a negative count, after which walking resumes for 25 to 74.
                if (wanderCounter > 0) {
                    wander(15);
                    wanderCounter--;
                    if (wanderCounter <= 0) {
                        wanderCounter = -(1 + GameState.rng.nextInt(50));
                    }
                } else if (wanderCounter < 0) {
                    wanderCounter++;
                    if (wanderCounter >= 0) {
                        wanderCounter = 25 + GameState.rng.nextInt(50);
                    }
                }
            }
        }

        // chase the target
        if (mode == 2) {
            boolean lostTarget = true;
            boolean approach = false;

            // Only a target in line within sightRange keeps the chase; with rangeLimit 4 a target
            // 6 away is approached and one 4 away is only faced.
            if ((target != null)
                    && (hasLineTo(target.tileX, target.tileY, true))) {
                moveDirection = targetDirection;
                if (targetDistance > rangeLimit) {
                    approach = true;
                }
                lostTarget = false;
            }

            if (lostTarget) {
                setMode(0);
            }

            if (approach) {
                tryMove(moveDirection);
            } else {
                stopMoving();
                turn(moveDirection);
            }
        }

        // follow the distance map to the goal
        if (mode == 6) {
            if (canDecide) {
                if (activeDistanceMap == null) {
                    setMode(0);
                } else {
                    // Greedy descent: the neighbour with the lowest non-zero value below the
                    // current cell wins, ties going to the lower direction number.
                    short best = activeDistanceMap[actor.tileX][actor.tileY];
                    byte bestDirection = -1;
                    for (byte direction = 0; direction < 4; direction++) {
                        byte nextX = adjustByteX(direction, actor.tileX);
                        byte nextY = adjustByteY(direction, actor.tileY);
                        if (WorldObject.isTileInBounds(nextX, nextY)
                                && (activeDistanceMap[nextX][nextY] != 0)
                                && (activeDistanceMap[nextX][nextY] < best)) {
                            best = activeDistanceMap[nextX][nextY];
                            bestDirection = direction;
                        }
                    }
                    if (bestDirection != -1) {
                        moveDirection = bestDirection;
                        tryMove(moveDirection);
                    } else if ((actor.tileX == goalX) && (actor.tileY == goalY)) {
                        // On the goal with no lower neighbour: an attacker switches to defending
                        // while the enemy team is active, else patrols radius 10 for 50 updates; a
                        // defender switches to attacking while its own team is active, else
                        // patrols radius 20 for 125 updates.
                        byte team = actor.owner;
                        if (attackGoal) {
                            if (GameWorld.isTeamActive((byte) (actor.owner == 0 ? 1 : 0))) {
                                goToGoal(false);
                            } else {
                                lookForTargets = true;
                                goalTimer = 50;
                                setMode(5, 10, goalX, goalY);
                            }
                        } else if (GameWorld.isTeamActive(team)) {
                            goToGoal(true);
                        } else {
                            lookForTargets = true;
                            goalTimer = 125;
                            setMode(5, 20, goalX, goalY);
                        }
                        decideNext = true;
                    } else {
                        // Neither a lower neighbour nor the goal: keep the last direction.
                        tryMove(moveDirection);
                    }
                }
            } else {
                // Between decisions the bot keeps walking the last chosen way.
                tryMove(moveDirection);
            }
        }

        // Goal review: a wandering bot in goal mode resumes its last goal kind at once; otherwise
        // goalTimer counts down and at 0 the choice is made again from isGoalFree.
        if ((GameWorld.getMode() == 2)
                && (goalModeEnabled)
                && (!GameWorld.isCampaign())
                && ((goalTimer != -1) || (mode == 0))) {
            if (mode == 0) {
                goToGoal(attackGoal);
                return;
            }
            if (goalTimer > 0) {
                goalTimer--;
            }

            if (goalTimer <= 0) {
                goalTimer = -1;

                byte team = actor.owner;

                // An attacker whose enemy goal is free attacks again, otherwise drops targets and
                // patrols radius 20 round its goal for 125 updates; a defender whose own goal is
                // free defends again, otherwise patrols radius 10 for 50.
                if (attackGoal) {
                    if (isGoalFree((byte) (actor.owner == 0 ? 1 : 0))) {
                        goToGoal(true);
                    } else {
                        goalTimer = 125;
                        setMode(-1);
                        setMode(5, 20, goalX, goalY);
                    }
                } else if (isGoalFree(team)) {
                    goToGoal(false);
                } else {
                    goalTimer = 50;
                    setMode(5, 10, goalX, goalY);
                }
            }
        }

        // Hands the decide flag on: canDecide is true only on the update right after decideNext
        // was set.
        canDecide = decideNext;
        decideNext = false;
    }

    /**
     * Looks along the four straight lines from (x, y) for the nearest enemy within range - 1
     * steps. A first pass flags directions with any occupant other than self, stopping at the
     * first occupant and, unless throughWalls, at the first wall. A second pass checks flagged
     * directions ring by ring, so a nearer enemy wins and equal distances go to the lower
     * direction number. A type 2 searcher ignores type 4 units.
     */
    public static Actor findTarget(byte x, byte y, boolean throughWalls, int range, Actor self) {
        if ((Actor.occupancy != null) && (!throughWalls || (GameWorld.walkMap != null))) {
            // directions that have something in sight
            boolean[] occupied = new boolean[4];
            for (byte direction = 0; direction < 4; direction++) {
                for (byte step = 1; step < range; step++) {
                    byte tileX = adjustByteX(direction, x, step);
                    byte tileY = adjustByteY(direction, y, step);

                    if (WorldObject.isTileInBounds(tileX, tileY)) {
                        if (!throughWalls && (GameWorld.walkMap[tileX][tileY] == 0)) {
                            break;
                        }
                        if ((Actor.occupancy[tileX][tileY] != 0)
                                && (Actor.occupancy[tileX][tileY] != self.id)) {
                            occupied[direction] = true;
                            break;
                        }
                    }
                }
            }

            // search for the nearest enemy
            for (byte step = 1; step < range; step++) {
                for (byte direction = 0; direction < 4; direction++) {
                    if (occupied[direction]) {
                        byte tileX = adjustByteX(direction, x, step);
                        byte tileY = adjustByteY(direction, y, step);
                        Actor[] found;
                        if (WorldObject.isTileInBounds(tileX, tileY)
                                && ((found = Actor.findUnitsAt(tileX, tileY, 3, self)) != null)) {
                            for (byte index = 0; index < found.length; index++) {
                                if (isEnemy(found[index], self)
                                        && ((self.type != 2) || (found[index].type != 4))) {
                                    return found[index];
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        return null;
    }

    /**
     * Drops the target and postpones the next scan by 10 ticks.
     */
    private void clearTargetTiles() {
        delayScan(10);
        hasTarget = false;
        target = null;
    }

    /**
     * Only placed secondaries with a level are dropped this way.
     */
    private void fireSecondaryWeapon() {
        byte weapon;
        if ((Bomb.isPlacedType(weapon = (byte) actor.secondarySkill)) && (hasAmmo(weapon))) {
            fire((byte) -1, weapon);
        }
    }

    // modes: -1 return to anchor, 0 wander, 2 chase, 4 turn around, 5 patrol, 6 go to goal
    private void setMode(int mode, int range, int x, int y) {
        // Only modes -1, 2 and 5 have side effects; a refused chase leaves the mode unchanged.
        // Patrol stores anchor and radius and starts with 50 walking updates.
        switch (mode) {
            case -1:
                clearTargetTiles();
                lookForTargets = false;
                break;
            case 2:
                if (!canChase) {
                    return;
                }
                this.rangeLimit = 4;
                break;
            case 5:
                this.rangeLimit = range;
                anchorX = (byte) x;
                anchorY = (byte) y;
                wanderCounter = 50;
                break;
            default:
                break;
        }
        this.mode = mode;
    }

    private void setMode(int mode) {
        // The default range and anchor matter only for patrol, which callers set through the long
        // form.
        this.setMode(mode, 1, -1, -1);
    }

    /**
     * Owner 1 defends goal A and attacks goal B; every other owner does the opposite. The matching
     * distance map and goal tile are stored, attackers scan for targets with a 1 in 2 chance while
     * defenders stop scanning, any pending review is cancelled, and mode 6 is set directly with a
     * fresh decision requested.
     */
    private void goToGoal(boolean attackGoal) {
        this.attackGoal = attackGoal;
        Record goal;
        if (actor.owner == 1) {
            if (!attackGoal) {
                goal = goalA;
            } else {
                goal = goalB;
            }
        } else if (attackGoal) {
            goal = goalA;
        } else {
            goal = goalB;
        }

        if (goal == goalA) {
            activeDistanceMap = distanceMap1;
        } else if (goal == goalB) {
            activeDistanceMap = distanceMap2;
        } else {
            return;
        }

        goalX = goal.x;
        goalY = goal.y;

        if (this.attackGoal) {
            lookForTargets = GameState.rng.nextInt(2) == 0;
        } else {
            lookForTargets = false;
        }
        goalTimer = -1;

        mode = 6;
        decideNext = true;
    }

    /**
     * Keeps walking in the facing while the tile ahead is open and no turn is due; otherwise picks
     * a new direction from freeDirections, preferring not to reverse. A pick of -1 keeps the
     * facing, stops and pauses 3 ticks.
     */
    private void wander(int turnChance) {
        byte direction = actor.dir;

        // 1 = free ahead, 0 = blocked, -1 = turn back, -2 = stop
        int aheadState;
        if (direction != -1) {
            int distance;
            // Patrol edge: a tile ahead 1 past rangeLimit blocks, 2 past turns the bot round, more
            // leaves patrol for wander. Example: rangeLimit 3 and the next tile 5 from the anchor
            // gives 2, so the bot turns back.
            if ((mode == 5)
                    && ((distance = WorldObject.distance(adjustByteX(direction, actor.tileX),
                            adjustByteY(direction, actor.tileY), anchorX, anchorY)) > rangeLimit)) {
                if (distance - rangeLimit != 1) {
                    aheadState = distance - rangeLimit == 2 ? -1 : -2;
                } else {
                    aheadState = 0;
                }
            } else if (actor.canMoveTo(actor.tileX, actor.tileY, direction)) {
                aheadState = 1;
            } else {
                aheadState = 0;
            }
        } else {
            aheadState = 0;
        }

        // Free choices need canDecide; a blocked way ahead forces one regardless.
        if (canDecide || (aheadState != 1)) {
            boolean pickNew = false;

            if (aheadState != 1) {
                pickNew = true;

                if (aheadState == -1) {
                    turn(oppositeDirection(actor.dir));
                    return;
                }
                if (aheadState == -2) {
                    setMode(0);
                    return;
                }
            } else {
                // A 1 in turnChance roll sets a pending turn that stays until a different
                // direction is taken.
                if (!turnPending) {
                    turnPending = GameState.rng.nextInt(turnChance) == 0;
                }
                if (turnPending) {
                    pickNew = true;
                }
            }

            if (pickNew) {
                byte chosen;
                choose: {
                    byte[] free;
                    if ((free = freeDirections(actor.tileX, actor.tileY)) != null) {
                        // Open neighbours, starting at 4 and losing one per closed direction.
                        byte count = 4;
                        if (free[0] == 0) {
                            count = 3;
                        }
                        if (free[1] == 0) {
                            count--;
                        }
                        if (free[2] == 0) {
                            count--;
                        }
                        if (free[3] == 0) {
                            count--;
                        }

                        if (count == 2) {
                            // corridor: take the way that doesn't lead back
                            byte back = oppositeDirection(actor.dir);
                            chosen = free[0] != 0 && back != 0 ? (byte) 0
                                    : free[1] != 0 && 1 != back ? (byte) 1
                                    : free[2] != 0 && 2 != back ? (byte) 2
                                    : free[3] != 0 && 3 != back ? (byte) 3 : (byte) -1;
                        } else if (count == 1) {
                            // the only option
                            for (byte option = 0; option < 4; option++) {
                                if (free[option] != 0) {
                                    chosen = option;
                                    break choose;
                                }
                            }
                            chosen = -1;
                        } else if (count != 0) {
                            // random choice among the ways that don't lead back
                            byte pick = (byte) GameState.rng.nextInt((byte) (count - 1));
                            byte seen = 0;
                            for (byte option = 0; option < 4; option++) {
                                if ((free[option] != 0) && (option != oppositeDirection(actor.dir))) {
                                    if (seen == pick) {
                                        chosen = option;
                                        break choose;
                                    }
                                    seen++;
                                }
                            }
                            chosen = -1;
                        } else {
                            chosen = -1;
                        }
                    } else {
                        chosen = -1;
                    }
                }

                moveDirection = chosen;
                if (moveDirection == -1) {
                    moveDirection = actor.dir;
                    stopMoving();
                    delayThink(3);
                    return;
                }
                // A pending turn is cleared only once a different direction is chosen.
                if (turnPending && (moveDirection != actor.dir)) {
                    turnPending = false;
                }
            }
        }

        // Without a new pick the previous moveDirection is reused.
        tryMove(moveDirection);
    }

    /**
     * The maps are allocated when null; GameWorld.reset clears them before each map is read, so
     * they take the size of the map being loaded.
     */
    public static void buildDistanceMaps() {
        if (distanceMap1 == null) {
            distanceMap1 = new short[GameWorld.mapWidth][GameWorld.mapHeight];
        }
        if (distanceMap2 == null) {
            distanceMap2 = new short[GameWorld.mapWidth][GameWorld.mapHeight];
        }

        // Resets both maps to 0, meaning unreached.
        for (int x = 0; x < distanceMap1.length; x++) {
            for (int y = 0; y < distanceMap1[0].length; y++) {
                distanceMap1[x][y] = 0;
                distanceMap2[x][y] = 0;
            }
        }

        // If several records share a goal type, the last one in the list is used.
        if (GameWorld.records != null) {
            for (int i = 0; i < GameWorld.records.size(); i++) {
                Record point = (Record) GameWorld.records.elementAt(i);
                if (point.type == 5) {
                    goalA = point;
                }
                if (point.type == 4) {
                    goalB = point;
                }
            }
        }

        // alternating passes propagate distances in both scan orders
        if (goalA != null) {
            // Four passes run reverse, forward, reverse, forward, because each FloodFill spreads
            // only towards higher or only towards lower coordinates.
            reversePass = false;
            FloodFill(distanceMap1, goalA.x, goalA.y, 0);
            FloodFill(distanceMap1, goalA.x, goalA.y, 0);
            FloodFill(distanceMap1, goalA.x, goalA.y, 0);
            FloodFill(distanceMap1, goalA.x, goalA.y, 0);
        }
        if (goalB != null) {
            reversePass = false;
            FloodFill(distanceMap2, goalB.x, goalB.y, 0);
            FloodFill(distanceMap2, goalB.x, goalB.y, 0);
            FloodFill(distanceMap2, goalB.x, goalB.y, 0);
            FloodFill(distanceMap2, goalB.x, goalB.y, 0);
        }
    }

    /**
     * One sweep relaxing each filled cell's neighbours on one side: the forward sweep writes x+1
     * and y+1, the reverse sweep x-1 and y-1. A passable neighbour takes value + 1 when empty or
     * larger; an impassable one is set to 0. Example: goal (2,2) set to 1; a forward sweep writes
     * (3,2) = 2 and, visiting (3,2) later in the same sweep, (4,2) = 3.
     */
    private static void FloodFill(short[][] map, int startX, int startY, int level) {
        reversePass = !reversePass;

        // start point
        map[startX][startY] = 1;

        byte width = GameWorld.mapWidth;
        byte height = GameWorld.mapHeight;

        if (!reversePass) {
            for (byte x = 0; x < width; x++) {
                for (byte y = 0; y < height; y++) {
                    if (map[x][y] > 0) {
                        short value = map[x][y];

                        if (x + 1 < width) {
                            // fill plus x
                            int next = 0;
                            if (isPassable(x + 1, y)) {
                                next = value + 1;
                            }
                            if ((map[x + 1][y] == 0) || (next < map[x + 1][y])) {
                                map[x + 1][y] = (short) next;
                            }
                        }

                        if (y + 1 < height) {
                            // fill plus y
                            int next = 0;
                            if (isPassable(x, y + 1)) {
                                next = value + 1;
                            }
                            if ((map[x][y + 1] == 0) || (next < map[x][y + 1])) {
                                map[x][y + 1] = (short) next;
                            }
                        }
                    }
                }
            }
            return;
        }

        for (int x = width - 1; x >= 0; x--) {
            for (int y = height - 1; y >= 0; y--) {
                if (map[x][y] > 0) {
                    short value = map[x][y];

                    if (x - 1 >= 0) {
                        // fill minus x
                        int next = 0;
                        if (isPassable(x - 1, y)) {
                            next = value + 1;
                        }
                        if ((map[x - 1][y] == 0) || (next < map[x - 1][y])) {
                            map[x - 1][y] = (short) next;
                        }
                    }

                    if (y - 1 >= 0) {
                        // fill minus y
                        int next = 0;
                        if (isPassable(x, y - 1)) {
                            next = value + 1;
                        }
                        if ((map[x][y - 1] == 0) || (next < map[x][y - 1])) {
                            map[x][y - 1] = (short) next;
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the team is active and its flag (team 1 uses the away flag, others the home flag)
     * exists with no targetUnit.
     */
    private static boolean isGoalFree(byte team) {
        TileActor base;
        if (GameWorld.isTeamActive(team)
                && ((base = team == 1 ? GameWorld.awayFlag : GameWorld.homeFlag) != null)
                && (base.targetUnit == null)) {
            return true;
        }
        return false;
    }

    /**
     * Maps behaviour codes: 0 wander, 1 return to anchor, 2 turn around, 3 patrol radius 3 around
     * (x, y), 4 patrol radius 1; other codes keep the mode. The two flags are stored afterwards.
     */
    public final void setBehavior(byte behavior, byte x, byte y,
            boolean engageTargets, boolean canChase) {
        if (behavior == 0) {
            setMode(0);
        }
        if (behavior == 1) {
            setMode(-1);
        }
        if (behavior == 2) {
            setMode(4);
        }
        if (behavior == 3) {
            setMode(5, 3, x, y);
        }
        if (behavior == 4) {
            setMode(5, 1, x, y);
        }

        this.engageTargets = engageTargets;
        this.canChase = canChase;
    }

    /**
     * Empties both skill slots and sets all 14 skill levels to -1.
     */
    public static void resetActor(Actor actor) {
        actor.selectedSkill = -1;
        actor.secondarySkill = -1;
        for (int i = 0; i < 14; i++) {
            actor.skillLevels[i] = -1;
        }
    }

    /**
     * Fills the primary slot first, then the secondary, and once both are set replaces one of them
     * at random.
     */
    public static void assignRandomWeapon(Actor actor) {
        boolean primary;

        if (actor.selectedSkill == -1) {
            primary = true;
        } else if (actor.secondarySkill == -1) {
            primary = false;
        } else {
            if (GameState.rng.nextInt(2) == 0) {
                primary = true;
            } else {
                primary = false;
            }
        }
        assignRandomType(actor, primary);
    }

    /**
     * True for types 0 to 8 and 12; false for 9, 10, 11, 13 and anything else.
     */
    public static boolean isBasicWeapon(int type) {
        if ((type != 0)
                && (type != 8)
                && (type != 6)
                && (type != 1)
                && (type != 4)
                && (type != 2)
                && (type != 5)
                && (type != 3)
                && (type != 12)
                && (type != 7)) {
            return false;
        }
        return true;
    }

    /**
     * Turns per-type counts into running totals in place, e.g. 2, 0, 3 becomes 2, 2, 5; a second
     * call would accumulate again, so it belongs once per load.
     */
    public static void accumulateWeights() {
        for (int i = 1; i < 14; i++) {
            typeWeights[i] += typeWeights[i - 1];
        }
    }

    /**
     * Called by MapLoader once every record of a map has been read: the object counts gathered
     * during the load become running totals, and the distance maps to the goal records are built.
     */
    public static void onMapLoaded() {
        accumulateWeights();
        buildDistanceMaps();
    }

    /**
     * Draws types from 0 to 13 until one has a non-zero start count, then stores it in the
     * requested slot.
     */
    private static void assignRandomType(Actor actor, boolean primary) {
        if (actor == null) {
            return;
        }
        int type;
        do {
            // the extra draws only advance the random sequence
            if ((type = GameState.rng.nextInt(14)) != 2 && type != 7 && type != 8) {
                if (type == 9 || type == 10 || type == 11 || type == 13) {
                    GameState.rng.nextInt(6);
                }
            } else {
                GameState.rng.nextInt(3);
            }
        } while (Bomb.weaponStartCounts[type] == 0);

        if (primary) {
            actor.selectedSkill = type;
            return;
        }
        actor.secondarySkill = type;
    }
}
