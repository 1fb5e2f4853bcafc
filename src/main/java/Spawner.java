/**
 * Holds a spawn point that creates bot-controlled Actor objects over time, and registers itself in
 * GameWorld.spawners on construction. Each update, once active, it frees slots of removed actors.
 * Then, on every tenth tick unless GameWorld.instantSpawn is set, it spawns an actor if a slot is
 * free and the cooldown has run out. remaining counts the spawns still allowed, and reaching zero
 * or a controller reporting isFinished stops spawning. findSpawners looks up registered instances
 * by type and subtype.
 */
public final class Spawner
{

    public Spawner(byte spawnType, byte creatureId, byte mode, byte health, byte maxHealth, byte respawnRate, byte botBehavior, byte ownerCode, boolean autoWake, 
            byte botDifficulty, boolean cutScene, boolean autoTarget, boolean instantSpawn)
    {
        startCount = 0;
        entities = null;
        cooldown = 0L;
        type = spawnType;
        subtype = creatureId;
        this.mode = mode;
        initialCount = health;
        remaining = initialCount;
        maxCount = maxHealth;
        interval = (byte)respawnRate;
        behavior = botBehavior;
        owner = ownerCode;
        // ownerCode 0 sets autoRepeat and keeps owner 0, 1 becomes owner -1, and higher codes
        // shift down by two, so 5 becomes 3.
        if(owner == 0)
            autoRepeat = true;
        else if(owner == 1)
            owner = -1;
        else
            owner -= 2;
        // With maxCount above zero, entities caps how many spawned actors may be alive at once;
        // otherwise it stays null and there is no cap.
        if(maxCount > 0)
            entities = new Actor[maxCount];
        if(owner != 0 && this.mode != 2)
            startCount = initialCount;
        // autoWake true leaves the spawner inactive until active is set elsewhere.
        active = !autoWake;
        difficulty = botDifficulty;
        reversed = cutScene;
        delayed = autoTarget;
        forceTick = instantSpawn;
        cooldown = 0L;
        GameWorld.spawners.addElement(this);
    }

    /**
     * Returns null when the list is missing or nothing matches both type and subtype; otherwise
     * the matches come back in list order.
     */
    public static Spawner[] findSpawners(byte array, byte item)
    {
        Spawner result[] = null;
        if(GameWorld.spawners == null)
            return null;
        // first pass counts the matches, second pass fills the array
        for(int i = 0; i < 2; i++)
        {
            int count = 0;
            for(int j = 0; j < GameWorld.spawners.size(); j++)
            {
                Spawner object;
                if((object = (Spawner)GameWorld.spawners.elementAt(j)) == null || object.type != array || object.subtype != item)
                    continue;
                if(i == 1)
                    result[count] = object;
                count++;
            }

            if(i == 0)
            {
                if(count <= 0)
                    return null;
                result = new Spawner[count];
            }
        }

        return result;
    }

    public final void update() {
        if(active && animation != null)
            animation.update();
        if(!active || remaining == 0) {
            return;
        }
        // The cooldown counts down on every call, even on ticks that skip spawning, so interval 4
        // means a wait of 100 calls.
        if(cooldown > 0L)
            cooldown -= 1L;
        if(!GameWorld.instantSpawn && GameWorld.tickCount % 10L != 0L) {
            return;
        }
        boolean canSpawn = true;
        if(entities != null) {
            canSpawn = false;
            // Slots whose actor is removed are cleared during the scan, and the first empty slot
            // allows a spawn.
            for(byte i = 0; i < entities.length; i++) {
                if(entities[i] != null && entities[i].isRemoved()) {
                    entities[i] = null;
                }
                if(entities[i] == null) {
                    canSpawn = true;
                    break;
                }
            }
        }
        if(!GameWorld.instantSpawn && cooldown != 0L) {
            canSpawn = false;
        }
        if(!canSpawn) {
            return;
        }
        Actor creature = new Actor(mode, owner);
        creature.spawned = true;
        creature.controller = new BotBrain(creature, difficulty);
        creature.controller.setBehavior(behavior, type, subtype, reversed, delayed);
        // instantSpawn is raised to forceTick only around spawnAt, then set back, so the change
        // does not outlast this spawn.
        boolean prevForceTick = GameWorld.instantSpawn;
        if(!GameWorld.instantSpawn) {
            GameWorld.instantSpawn = forceTick;
        }
        creature.spawnAt(type, subtype, true);
        GameWorld.instantSpawn = prevForceTick;
        if(animation != null) {
            // The first spawn plays frames 1 to 5 and the last one plays 5 back to 0. play is
            // ignored while an earlier run is still going.
            if((initialCount - remaining) == 0) {
                animation.play(new byte[] {1, 2, 3, 4, 5}, false, false, (byte)5);
            } else if(remaining == 1) {
                animation.play(new byte[] {5, 4, 3, 2, 1, 0}, false, false, (byte)5);
            }
        }
        Spawner self = this;
        if(self.entities != null) {
            for(byte i = 0; i < self.entities.length; i++) {
                if(self.entities[i] == null) {
                    self.entities[i] = creature;
                    break;
                }
            }
        }
        cooldown = interval * 25;
        remaining--;
        // A finished controller ends this spawner at once by zeroing remaining.
        if(creature.controller.isFinished()) {
            remaining = 0;
        }
        if(remaining < 0) {
            remaining = 0;
        }
    }

    public boolean active;
    public byte type;
    public byte subtype;
    private Actor entities[];
    private long cooldown;
    byte remaining;
    public boolean autoRepeat;
    public byte mode;
    private byte initialCount;
    private byte maxCount;
    private byte interval;
    public byte behavior;
    public byte owner;
    private byte difficulty;
    public byte startCount = (byte) 0;
    public Animation animation;
    public int xPos;
    public int yPos;
    boolean reversed;
    private boolean delayed;
    private boolean forceTick;

}
