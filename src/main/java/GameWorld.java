import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level being played: the tile grid and every entity list of the current map, the camera, the
 * level's sprite sheets, its own update thread, input, drawing, and the Channel the Bluetooth
 * classes send game packets through. Statics hold the world the entity classes read; the instance
 * is GameState.world.
 */
public final class GameWorld implements Channel, Runnable {

    // game packet types (see applyPacket); 20 to 37 are about the actor in byte 1
    private static final int MSG_STEP = 20, MSG_DEATH = 21, MSG_TURN_END = 22, MSG_PUSH = 23, MSG_SKILL_COUNT = 24;
    private static final int MSG_TILE = 25, MSG_SKILL_USE = 26, MSG_SCORE = 27, MSG_ITEM_USE = 28, MSG_ITEM_COUNT = 29;
    private static final int MSG_POSITION = 30, MSG_STATUS = 31, MSG_HEALTH = 32, MSG_SPAWNED = 33, MSG_STATS = 34;
    private static final int MSG_SYNC = 35, MSG_NAME = 36, MSG_RESPAWN = 37, MSG_RELAY = 38, MSG_DROP = 40;
    private static final int MSG_FLAG = 41, MSG_RECORD = 42;

    // mode and network flags
    public static boolean isHost;
    /**
     * 0 is the campaign, 1 a Bluetooth game.
     */
    public static int     gameType;
    /**
     * 0 once loadMap has built the level, 1 when the map could not be read.
     */
    public static int     loadState;
    /**
     * True while the loop updates the world; pause clears it.
     */
    public static boolean running;
    /**
     * True while a Bluetooth match's level runs: only there does GameState charge gold for the
     * weapons and items used. In the campaign gold stays the coins the level began with, which the
     * workshop saves.
     */
    public static boolean levelActive;
    public static boolean instantSpawn;
    public static boolean specialFlag;
    public static boolean bountyEnabled = true;
    public static int     scoreFreeze;
    /**
     * Players 1 to humans of a Bluetooth match are people, the rest bots; localId is this
     * phone's player (1 on the host, the peer id on a client).
     */
    public static int     humans;
    public static byte    localId = 1;
    public static String  levelPath;
    public static int     cps;
    public static int     fps;
    public static int     actionCount;
    public static long    tickCount;

    // map and tiles
    public static byte        mapWidth;
    public static byte        mapHeight;
    public static MapCell[][] tiles;
    /**
     * Nonzero where a cell can be entered: no tile unit stands on it.
     */
    public static byte[][]    walkMap;
    public static int         typeThreeCount;

    // entity lists, filled by the constructors of the entity classes
    public static Vector actorList;
    public static Vector bombs;
    public static Vector mapObjects;
    public static Vector tileObjects;
    public static Vector effects;
    public static Vector effectList;
    public static Vector particles;
    public static Vector turrets;
    public static Vector triggers;
    public static Vector spawners;
    public static Vector worldObjects;
    public static Vector records;

    // actors of interest
    public static Actor       player;
    public static WorldObject selectedActor;
    public static TileActor   homeFlag;
    public static TileActor   awayFlag;
    private static byte[]     flagHomeX = new byte[2];
    private static byte[]     flagHomeY = new byte[2];
    public static ScriptBot   scriptBot;

    // camera and view: the camera is the top left of the screen in map pixels, the view and border
    // rectangles are in tiles
    public static int  cameraX;
    public static int  cameraY;
    public static int  pixelX;
    public static int  pixelY;
    public static int  resetX;
    public static int  resetY;
    public static int  viewX;
    public static int  viewY;
    public static int  viewMode;
    public static byte viewLeft;
    public static byte viewTop;
    public static byte viewWidth;
    public static byte viewHeight;
    public static byte borderLeft;
    public static byte borderTop;
    public static byte borderWidth;
    public static byte borderHeight;
    public static int  transitionTicks;
    private static int shakeTicks;
    private static int shakeStrength;

    // the level's sprite sheets
    public static SpriteSheet unitSprite0, unitSprite0b, unitSprite1, unitSprite1b, unitSprite2, unitSprite3, unitSprite4, unitSprite9;
    public static SpriteSheet barLeftSprite, barMidSprite, barRightSprite, heartSprite, extraHeartSprite, barIcon, coinIcon;
    public static SpriteSheet shadowSprite, lightShadowSprite, heavyShadowSprite;
    public static SpriteSheet stunSprite, auraSprite, bloodSprite, starSprite, poisonSprite, breathSprite, breathSprite2;
    public static SpriteSheet splashEffect, splashEffect2, sparkEffect, sparkA, sparkB, poofEffect, fireworkEffect, tokenEffect;
    public static SpriteSheet spawnEffect, spawnEffect2, footprintSprite, puffEffect;
    public static SpriteRenderer stunOverlay, poisonOverlay, burnOverlay, targetOverlay, unitOverlay5, unitOverlay6, unitOverlay7;
    public static SpriteRenderer woundOverlay, heavyWoundOverlay;
    public static SpriteSheet kindMinus6Sheet, kindMinus5Sheet, kindMinus4Sheet, kind0Sheet, kind1Sheet, kind2Sheet, kind3Sheet;
    public static SpriteSheet kind4Sheet, kind5Sheet, kind6Sheet, kind7Sheet, kind8Sheet, kind9Sheet, kind10Sheet, kind11Sheet;
    public static SpriteSheet kind12Sheet, kind13Sheet, kind12Icon, kind12Overlay;
    public static SpriteSheet smokeSheet, trailSheet, blastParticleSheet, blastMarkSheet, heavyDebrisSheet, debrisSheet;
    public static SpriteSheet missMarkSheet, hitMarkSheet, particleSprite, spawnerFrames;
    public static SpriteSheet sheetKindMinus1, sheetKind1, sheetKind2, sheetKind3, sheetKind4, sheetKind5, sheetKind6, sheetKind7;
    public static SpriteSheet sheetKind8, sheetKind9, sheetKind10, sheetKind11, sheetKind12, sheetKind13, sheetKind14, sheetKind15;
    public static SpriteSheet sheetKind17, cursorSheet;
    public static Image       trailImage;
    public static SpriteSheet cannonSheet, cannonAuxSheet, flameSheet, laserSheet, mortarSheet, mortarAuxSheet, rocketSheet;
    public static SpriteSheet rocketAuxSheet, rocketTrailSheet;
    public static SpriteSheet wallSprite, towerSprite, boatSprite, cannonSprite, cannonAltSprite, barricadeSprite, crateSprite;
    public static SpriteSheet shopSprite, rocketSprite, sparkImage, cursorEffect, idleSprite, damagedSprite, explosionSprite;
    public static SpriteSheet wreckSprite, iconOne, iconTwo, iconThree;
    public static SpriteSheet objectSprite0, objectSprite1, objectSprite2, objectSprite3, objectSprite4, objectSprite5;
    private static SpriteSheet groundSheet;
    /**
     * The asset groups requireResource has loaded for this level.
     */
    private static boolean[] loadedGroups = new boolean[19];

    // instance: the network sides, the in-level pop-up and the HUD
    public Session         session;
    public ProtocolHandler protocol;
    public ScrollPanel     popup;
    public String          scoreText = "";
    public int             debugMode;
    private GameContext    context;
    private Thread         thread;
    private boolean        alive;
    private boolean        started;
    private boolean        finished;
    private int            endTicks;
    private byte           heldDir = -1;
    // Bluetooth: the client's start data and the settings it replaces, the host's pause, the
    // round-trip time, per actor the cell the other side stopped it on and whether its player
    // left, and the close notices waiting for the loop
    private byte[]         unitData;
    private byte           savedMode;
    private boolean        savedFire;
    private boolean        hostPaused;
    private long           roundTrip;
    private byte[]         stopX = new byte[128];
    private byte[]         stopY = new byte[128];
    private boolean[]      left = new boolean[128];
    private Vector         leaving = new Vector();
    private int            frames;
    private int            ticks;
    private long           lastSecond;

    /**
     * A new level starts as a campaign level; the menu switches gameType and isHost afterwards for
     * a Bluetooth game.
     */
    public GameWorld() {
        gameType = 0;
        isHost = false;
        running = false;
        levelActive = false;
        player = null;
        selectedActor = null;
        homeFlag = null;
        awayFlag = null;
        tiles = null;
        walkMap = null;
        tickCount = 0L;
        humans = 1;
        localId = 1;
        GameState.world = this;
    }

    public static boolean isCampaign() {
        return gameType == 0;
    }

    /**
     * The multiplayer mode of a Bluetooth game (0 deathmatch, 1 team match, 2 capture the flag);
     * the campaign plays as a team match of the player against the map's creatures.
     */
    public static int getMode() {
        if (gameType == 0) {
            return 1;
        }
        return GameState.currentScreen;
    }

    /**
     * The world stands still while a script has taken over the view or no level runs.
     */
    public static boolean isFrozen() {
        return !running || GameState.gameOver;
    }

    // ---------------------------------------------------------------------------------------
    // assets

    private static SpriteSheet load(String name, int w, int h) {
        return GameState.loadSprite("level/" + name + ".png", w, h);
    }

    /**
     * Loads the sheets every level needs; the groups a map asks for come through requireResource.
     */
    private static void loadCommonAssets() {
        for (int i = 0; i < loadedGroups.length; i++) {
            loadedGroups[i] = false;
        }
        if (groundSheet != null) {
            return;
        }
        groundSheet = load("ground", 30, 30);
        unitSprite0 = load("unit0", 30, 40);
        unitSprite0b = load("unit0b", 30, 40);
        barLeftSprite = load("bar_left", 4, 8);
        barMidSprite = load("bar_mid", 6, 8);
        barRightSprite = load("bar_right", 4, 8);
        heartSprite = load("heart", 6, 6);
        extraHeartSprite = load("heart_extra", 6, 6);
        barIcon = heartSprite;
        coinIcon = load("coin", 12, 12);
        shadowSprite = load("shadow", 24, 10);
        lightShadowSprite = load("shadow_light", 16, 8);
        heavyShadowSprite = load("shadow_heavy", 32, 12);
        stunSprite = load("stun", 24, 12);
        auraSprite = load("aura", 30, 30);
        bloodSprite = load("blood", 10, 10);
        starSprite = load("star", 12, 12);
        poisonSprite = load("poison", 8, 8);
        breathSprite = load("breath", 12, 12);
        breathSprite2 = breathSprite;
        splashEffect = load("splash", 30, 30);
        splashEffect2 = splashEffect;
        sparkEffect = load("spark", 16, 16);
        sparkA = sparkEffect;
        sparkB = sparkEffect;
        poofEffect = load("poof", 30, 30);
        fireworkEffect = load("firework", 20, 20);
        tokenEffect = load("token", 20, 20);
        spawnEffect = load("spawn", 30, 30);
        spawnEffect2 = spawnEffect;
        footprintSprite = load("footprint", 6, 6);
        puffEffect = load("puff", 12, 12);
        SpriteSheet overlays = load("overlay", 30, 30);
        // Status marks follow the actor's facing with the offsets of SpriteRenderer.frameOffsets;
        // wounds are drawn on the actor's own frame.
        stunOverlay = new SpriteRenderer((byte) 0, overlays, SpriteRenderer.frameOffsets[0]);
        poisonOverlay = new SpriteRenderer((byte) 0, overlays, SpriteRenderer.frameOffsets[1]);
        burnOverlay = new SpriteRenderer((byte) 0, overlays, SpriteRenderer.frameOffsets[2]);
        targetOverlay = new SpriteRenderer((byte) 0, overlays, SpriteRenderer.frameOffsets[3]);
        woundOverlay = new SpriteRenderer((byte) 1, load("wound", 30, 40), null);
        heavyWoundOverlay = new SpriteRenderer((byte) 1, load("wound_heavy", 30, 40), null);
        SpriteSheet weapons = load("weapons", 30, 30);
        kindMinus6Sheet = kindMinus5Sheet = kindMinus4Sheet = kind0Sheet = kind1Sheet = kind2Sheet = weapons;
        kind3Sheet = kind4Sheet = kind5Sheet = kind6Sheet = kind7Sheet = kind8Sheet = kind9Sheet = weapons;
        kind10Sheet = kind11Sheet = kind12Sheet = kind13Sheet = weapons;
        kind12Icon = load("kind12_icon", 12, 12);
        kind12Overlay = load("kind12_overlay", 16, 16);
        smokeSheet = load("smoke", 12, 12);
        trailSheet = smokeSheet;
        blastParticleSheet = load("blast_particle", 8, 8);
        blastMarkSheet = load("blast_mark", 30, 30);
        heavyDebrisSheet = load("debris_heavy", 12, 12);
        debrisSheet = load("debris", 8, 8);
        missMarkSheet = load("miss_mark", 16, 16);
        hitMarkSheet = load("hit_mark", 16, 16);
        particleSprite = load("particle", 8, 8);
        SpriteSheet pickups = load("pickups", 30, 30);
        sheetKindMinus1 = sheetKind1 = sheetKind2 = sheetKind3 = sheetKind4 = sheetKind5 = sheetKind6 = pickups;
        sheetKind7 = sheetKind8 = sheetKind9 = sheetKind10 = sheetKind11 = sheetKind12 = sheetKind13 = pickups;
        sheetKind14 = sheetKind15 = sheetKind17 = pickups;
        try {
            trailImage = Image.createImage("/level/trail.png");
        } catch (Exception e) {
            trailImage = null;
        }
        SpriteSheet blasts = load("blasts", 30, 30);
        cannonSheet = cannonAuxSheet = flameSheet = laserSheet = mortarSheet = mortarAuxSheet = blasts;
        rocketSheet = rocketAuxSheet = rocketTrailSheet = blasts;
        wallSprite = load("wall", 50, 42);
        barricadeSprite = load("barricade", 50, 55);
        boatSprite = load("boat", 50, 67);
        explosionSprite = load("explosion", 30, 30);
        wreckSprite = load("wreck", 30, 30);
        iconOne = load("icon_one", 12, 12);
        iconTwo = iconOne;
        iconThree = iconOne;
        objectSprite0 = load("object0", 30, 30);
        objectSprite1 = load("object1", 30, 30);
        objectSprite2 = load("object2", 30, 30);
    }

    /**
     * Loads one asset group the map being read asks for: 0, 2, 3 and 4 are the tile unit types 1,
     * 3, 5 and 7; 6 to 12 and 18 the creature types of spawners; 13 to 15 the decorations 3 to 5;
     * 17 the tutorial pointer.
     */
    public static void requireResource(int id) {
        if (id < 0 || id >= loadedGroups.length || loadedGroups[id]) {
            return;
        }
        loadedGroups[id] = true;
        switch (id) {
        case 0:
            towerSprite = load("tower", 54, 40);
            break;
        case 2:
            cannonSprite = load("cannon", 90, 60);
            cannonAltSprite = load("cannon_alt", 90, 60);
            cursorEffect = load("cannon_mark", 30, 30);
            break;
        case 3:
            crateSprite = load("crate", 20, 50);
            rocketSprite = load("crate_light", 20, 20);
            break;
        case 4:
            shopSprite = load("shop", 30, 48);
            idleSprite = load("shop_idle", 30, 30);
            damagedSprite = idleSprite;
            break;
        case 6:
            unitSprite1 = load("unit1", 30, 40);
            unitSprite1b = load("unit1b", 30, 40);
            break;
        case 7:
            unitSprite4 = load("unit4", 30, 40);
            break;
        case 8:
            unitOverlay5 = new SpriteRenderer((byte) 0, load("overlay5", 30, 30), SpriteRenderer.frameOffsets[4]);
            break;
        case 9:
            unitOverlay7 = new SpriteRenderer((byte) 0, load("overlay7", 30, 30), SpriteRenderer.frameOffsets[6]);
            break;
        case 10:
            unitOverlay6 = new SpriteRenderer((byte) 0, load("overlay6", 30, 30), SpriteRenderer.frameOffsets[5]);
            break;
        case 11:
            unitSprite2 = load("unit2", 30, 40);
            break;
        case 12:
            unitSprite3 = load("unit3", 30, 40);
            break;
        case 13:
            objectSprite3 = load("object3", 30, 30);
            break;
        case 14:
            objectSprite4 = load("object4", 30, 30);
            break;
        case 15:
            objectSprite5 = load("object5", 30, 30);
            break;
        case 17:
            cursorSheet = load("pointer", 30, 30);
            break;
        case 18:
            unitSprite9 = load("unit9", 30, 40);
            spawnerFrames = load("spawner", 30, 30);
            break;
        default:
            break;
        }
    }

    // ---------------------------------------------------------------------------------------
    // the map

    /**
     * Called by MapLoader once the map size is read: allocates the tile grid, the passability map
     * and every entity list, and clears what the last level left behind.
     */
    public void reset() {
        tiles = new MapCell[mapWidth][mapHeight];
        walkMap = new byte[mapWidth][mapHeight];
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                tiles[x][y] = new MapCell(this);
            }
        }
        actorList = new Vector();
        bombs = new Vector();
        mapObjects = new Vector();
        tileObjects = new Vector();
        effects = new Vector();
        effectList = new Vector();
        particles = new Vector();
        turrets = new Vector();
        triggers = new Vector();
        spawners = new Vector();
        worldObjects = new Vector();
        records = new Vector();
        typeThreeCount = 0;
        actionCount = 0;
        specialFlag = false;
        scoreFreeze = 0;
        transitionTicks = 0;
        GameState.gameOver = false;
        Actor.occupancy = null;
        Bomb.occupied = null;
        TileActor.tileKinds = null;
        // The bots' routes to the goals are sized from the map when first built.
        BotBrain.distanceMap1 = null;
        BotBrain.distanceMap2 = null;
        scriptBot = new ScriptBot();
    }

    /**
     * Reads /maps/<path> into the world, then places the players: the campaign player, or in a
     * Bluetooth game every player and bot as the host deals them.
     */
    public void loadMap(byte type, String path) {
        loadCommonAssets();
        GameState.loadProgress++;
        if (!MapLoader.loadMapFromResource("/maps/" + path, false)) {
            loadState = 1;
            GameState.visible = false;
            GameState.menu.openMenu(-1);
            return;
        }
        GameState.loadProgress++;
        if (isCampaign()) {
            Actor.buildUnitData(1);
            player = Actor.findById(1);
            player.applyStats(GameState.weaponCounts, GameState.statLevels, GameState.itemCounts, GameState.gold);
            player.selectedSkill = GameState.primaryWeapon;
            player.secondarySkill = GameState.secondaryWeapon;
        } else {
            dealUnits();
        }
        player.setLabel(GameState.playerName);
        if (player.selectedSkill != -1) {
            writeText(Bomb.weaponIcon(player.selectedSkill) + player.skillLevels[player.selectedSkill]);
        }
        scoreText = "^41~" + player.score;
        focusOn(player, false);
        followCamera(true);
        loadState = 0;
        levelActive = !isCampaign();
        finished = false;
        GameState.visible = false;
        running = true;
    }

    /**
     * Rebuilds the passability map from the tile units.
     */
    public static void refreshTiles() {
        if (tiles == null || walkMap == null) {
            return;
        }
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                walkMap[x][y] = (byte) (tiles[x][y].unit == null && tiles[x][y].ground > 0 ? 1 : 0);
            }
        }
    }

    /**
     * The first decoration of kind on tile (x, y), or null.
     */
    public static WorldObject objectAt(int x, int y, int kind) {
        if (worldObjects == null) {
            return null;
        }
        for (int i = 0; i < worldObjects.size(); i++) {
            WorldObject object = (WorldObject) worldObjects.elementAt(i);
            if (object.tileX == x && object.tileY == y && object.kind == kind) {
                return object;
            }
        }
        return null;
    }

    /**
     * Speed bonus points of the ground under a walker: the alternative floor (28 and up) is
     * faster, overlay ground (7 to 27) is slower.
     */
    public static int terrainSpeedAt(byte x, byte y) {
        if (!WorldObject.isTileInBounds(x, y)) {
            return 0;
        }
        int type = tiles[x][y].ground;
        if (type >= 28) {
            return 1;
        }
        if (type > 6) {
            return -1;
        }
        return 0;
    }

    /**
     * The overlay code of a tile, which marks the zone a hit lands in.
     */
    public static byte zoneAt(byte x, byte y) {
        if (!WorldObject.isTileInBounds(x, y)) {
            return 0;
        }
        return (byte) tiles[x][y].overlay;
    }

    /**
     * The cell steps cells from (x, y) in direction dir, or null when it lies off the map.
     */
    public static byte[] cellAtDistance(byte x, byte y, byte dir, byte steps) {
        byte cx = x;
        byte cy = y;
        for (int i = 0; i < steps; i++) {
            cx = BotBrain.adjustByteX(dir, cx);
            cy = BotBrain.adjustByteY(dir, cy);
        }
        if (!WorldObject.isTileInBounds(cx, cy)) {
            return null;
        }
        return new byte[]{cx, cy};
    }

    // ---------------------------------------------------------------------------------------
    // players and teams

    public static void addPoints(int points, int actorId) {
        Actor actor = Actor.findById(actorId);
        if (actor == null || scoreFreeze != 0) {
            return;
        }
        GameState.hitCount += points;
        if (actor == player) {
            GameState.killCount += points;
        }
    }

    /**
     * The player number of a player actor (its id less one), or -1 for creatures and bots that
     * belong to nobody.
     */
    public static int indexOf(Actor actor) {
        if (actor == null || actor.type != 0) {
            return -1;
        }
        return actor.id - 1;
    }

    /**
     * True while some actor of team stands on the map.
     */
    public static boolean isTeamActive(byte team) {
        if (actorList == null) {
            return false;
        }
        for (int i = 0; i < actorList.size(); i++) {
            Actor actor = (Actor) actorList.elementAt(i);
            if (actor.owner == team && !actor.isRemoved()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the flag of team ownerId where its carrier stands.
     */
    public static void releaseUnit(byte ownerId) {
        TileActor flag = ownerId == 0 ? homeFlag : awayFlag;
        if (flag != null) {
            flag.targetUnit = null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // camera

    /**
     * Makes the camera follow target; with no target it rests on pixelX, pixelY, which keepView
     * first sets to the middle of the current view.
     */
    public static void focusOn(WorldObject target, boolean keepView) {
        selectedActor = target;
        if (target == null && keepView) {
            pixelX = cameraX + GameState.screenWidth / 2;
            pixelY = cameraY + GameState.screenHeight / 2;
        }
    }

    public static void shake(int strength, int ticks) {
        shakeStrength = strength / 4;
        shakeTicks = ticks;
    }

    /**
     * Re-anchors the view after a screen size change.
     */
    public static void setView(int x, int y, int mode) {
        viewX = x;
        viewY = y;
        viewMode = mode;
        followCamera(true);
    }

    private static void followCamera(boolean snap) {
        int targetX = pixelX;
        int targetY = pixelY;
        if (selectedActor != null) {
            targetX = selectedActor.pixelX / 10;
            targetY = selectedActor.pixelY / 10;
        }
        targetX -= GameState.screenWidth / 2;
        targetY -= GameState.screenHeight / 2;
        int maxX = mapWidth * 30 - GameState.screenWidth;
        int maxY = mapHeight * 30 - GameState.screenHeight;
        targetX = Math.max(Math.min(targetX, maxX), Math.min(0, maxX));
        targetY = Math.max(Math.min(targetY, maxY), Math.min(0, maxY));
        if (snap) {
            viewX = targetX;
            viewY = targetY;
        } else {
            viewX += (targetX - viewX) / 4;
            viewY += (targetY - viewY) / 4;
        }
        // A shake moves the picture around the view, not the view itself.
        cameraX = viewX;
        cameraY = viewY;
        if (shakeTicks > 0) {
            shakeTicks--;
            cameraX += GameState.rng.nextInt(shakeStrength * 2 + 1) - shakeStrength;
            cameraY += GameState.rng.nextInt(shakeStrength * 2 + 1) - shakeStrength;
        }
        viewLeft = (byte) (cameraX / 30);
        viewTop = (byte) (cameraY / 30);
        viewWidth = (byte) (GameState.screenWidth / 30 + 1);
        viewHeight = (byte) (GameState.screenHeight / 30 + 1);
        borderLeft = (byte) (viewLeft - 3);
        borderTop = (byte) (viewTop - 3);
        borderWidth = (byte) (viewWidth + 6);
        borderHeight = (byte) (viewHeight + 6);
    }

    // ---------------------------------------------------------------------------------------
    // lifecycle and the loop

    /**
     * Switches the phone to the level screen and starts the loop; the map follows with loadMap.
     */
    public void startGame(boolean a, boolean b) {
        GameState.visible = true;
        GameState.frameCount = 0;
        GameState.gameMode = 0;
        context = new GameContext();
        MainCanvas.showOptions();
        alive = true;
        started = true;
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        lastSecond = System.currentTimeMillis();
        while (alive) {
            long begin = System.currentTimeMillis();
            if (running && !hostPaused && loadState == 0 && tiles != null) {
                update();
                ticks++;
            }
            syncScreen();
            if (GameState.frameCount == 0) {
                MainCanvas.instance.repaint();
            }
            if (begin - lastSecond >= 1000L) {
                cps = ticks;
                fps = frames;
                ticks = 0;
                frames = 0;
                lastSecond = begin;
            }
            long rest = 40L - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 0L ? rest : 1L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The menu opens over a running level by setting GameState.gameMode, and hands the screen back
     * by clearing it.
     */
    private void syncScreen() {
        if (!started || GameState.visible || finished) {
            return;
        }
        if (GameState.gameMode == 1 && GameState.frameCount == 0) {
            showMenu();
        } else if (GameState.gameMode == 0 && GameState.frameCount == 1 && GameState.menu.inGame) {
            showLevel();
        }
    }

    /**
     * Gives the screen to the menu and starts its loop, once.
     */
    private void showMenu() {
        if (GameState.frameCount == 1) {
            return;
        }
        heldDir = -1;
        if (player != null) {
            player.requestStop();
        }
        GameState.frameCount = 1;
        GameState.menu.playMusic(false);
    }

    private void showLevel() {
        GameState.menu.stopThread();
        GameState.frameCount = 0;
        MainCanvas.showOptions();
    }

    private void update() {
        tickCount++;
        if (transitionTicks > 0) {
            transitionTicks--;
        }
        if (!isCampaign()) {
            updateNetwork();
        }
        int i;
        for (i = 0; i < actorList.size(); i++) {
            ((Actor) actorList.elementAt(i)).update();
        }
        for (i = 0; i < bombs.size(); i++) {
            Bomb item = (Bomb) bombs.elementAt(i);
            item.update();
            if (item.finished) {
                bombs.removeElementAt(i--);
            }
        }
        for (i = 0; i < tileObjects.size(); i++) {
            TileActor tile = (TileActor) tileObjects.elementAt(i);
            tile.move();
            if (tile.removed) {
                tileObjects.removeElementAt(i--);
            }
        }
        // The flags are no tile objects: they are moved here.
        if (homeFlag != null) {
            homeFlag.move();
        }
        if (awayFlag != null) {
            awayFlag.move();
        }
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (tiles[x][y].unit != null) {
                    tiles[x][y].unit.update();
                }
            }
        }
        for (i = 0; i < spawners.size(); i++) {
            ((Spawner) spawners.elementAt(i)).update();
        }
        for (i = 0; i < turrets.size(); i++) {
            Turret turret = (Turret) turrets.elementAt(i);
            turret.move();
            if (turret.finished) {
                turrets.removeElementAt(i--);
            }
        }
        for (i = 0; i < triggers.size(); i++) {
            ScriptTrigger trigger = (ScriptTrigger) triggers.elementAt(i);
            if (!trigger.finished) {
                trigger.update();
            }
        }
        for (i = 0; i < effectList.size(); i++) {
            Effect effect = (Effect) effectList.elementAt(i);
            effect.move();
            if (effect.expired) {
                effectList.removeElementAt(i--);
            }
        }
        for (i = 0; i < particles.size(); i++) {
            Particle particle = (Particle) particles.elementAt(i);
            particle.move();
            if (particle.finished) {
                particles.removeElementAt(i--);
            }
        }
        for (i = 0; i < effects.size(); i++) {
            ParticleEffect effect = (ParticleEffect) effects.elementAt(i);
            effect.update();
            if (effect.finished) {
                effects.removeElementAt(i--);
            }
        }
        for (i = 0; i < mapObjects.size(); i++) {
            MapObject decal = (MapObject) mapObjects.elementAt(i);
            if (decal.entity != null) {
                decal.entity.update();
            }
            // A decal lives for timer ticks, or for the whole level when created without one; the
            // later decals of a cell make room for its first.
            if (decal.crowded || decal.timer > 0 && --decal.timer == 0) {
                mapObjects.removeElementAt(i--);
            }
        }
        scriptBot.update();
        if (heldDir != -1 && player != null && !GameState.gameOver && transitionTicks == 0) {
            step(heldDir);
        }
        updateContext();
        followCamera(false);
        if (isCampaign()) {
            checkLevelEnd();
        }
    }

    /**
     * HUD lines slide in from the top and leave after about four seconds.
     */
    private void updateContext() {
        if (context.baseY < 1) {
            context.baseY += 2;
            if (context.baseY > 1) {
                context.baseY = 1;
            }
        }
        for (int i = 0; i < context.lines.size(); i++) {
            SettingEntry line = (SettingEntry) context.lines.elementAt(i);
            if (++line.age > 100) {
                context.lines.removeElementAt(i--);
            }
        }
    }

    /**
     * The campaign level is lost once the player has died, and won once no creature is left
     * standing and no spawner has any left to send.
     */
    private void checkLevelEnd() {
        if (finished) {
            return;
        }
        boolean won = !player.isRemoved();
        if (won) {
            for (int i = 0; i < actorList.size() && won; i++) {
                Actor actor = (Actor) actorList.elementAt(i);
                if (actor.owner != player.owner && !actor.isRemoved()) {
                    won = false;
                }
            }
            for (int i = 0; i < spawners.size() && won; i++) {
                Spawner spawner = (Spawner) spawners.elementAt(i);
                if (spawner.owner != player.owner && spawner.remaining > 0) {
                    won = false;
                }
            }
        }
        if (!won && !player.isRemoved()) {
            endTicks = 0;
            return;
        }
        // The result waits two seconds, so the last blow or the death can be seen.
        if (++endTicks < 50) {
            return;
        }
        finished = true;
        levelActive = false;
        running = false;
        heldDir = -1;
        int level = GameState.subMode;
        if (won) {
            // The next level unlocks and becomes the current one; saveProgress stores it with the
            // player's weapons, items and coins.
            if (GameState.mode <= level) {
                GameState.mode = (byte) (level + 1);
            }
            if (GameState.mapExists(level + 1)) {
                GameState.subMode = (byte) (level + 1);
            }
            GameMenu.computeLevelCap();
            GameMenu.saveProgress(player);
        }
        GameState.menu.showResult(won ? 45 : 46, !GameState.mapExists(level + 1));
        showMenu();
    }

    // ---------------------------------------------------------------------------------------
    // drawing

    public void paint(Graphics g) {
        draw(g);
    }

    /**
     * Draws the ground, floor decals, then row by row the back decorations, tile units, tile
     * objects, items and actors with the front decorations over them, then the effects, the heart
     * bars, the HUD and the pop-up.
     */
    public void draw(Graphics g) {
        if (GameState.visible || tiles == null || loadState != 0) {
            MainCanvas.drawSplash(g);
            return;
        }
        int firstX = Math.max(0, cameraX / 30);
        int firstY = Math.max(0, cameraY / 30);
        int lastX = Math.min(mapWidth - 1, (cameraX + GameState.screenWidth) / 30);
        int lastY = Math.min(mapHeight - 1, (cameraY + GameState.screenHeight) / 30 + 2);
        int x;
        int y;
        int i;
        for (x = firstX; x <= lastX; x++) {
            for (y = firstY; y <= lastY; y++) {
                if (tiles[x][y].ground > 0 && groundSheet != null) {
                    groundSheet.frameIndex = tiles[x][y].ground;
                    groundSheet.setPosition(x * 30 - cameraX, y * 30 - cameraY);
                    groundSheet.draw(g);
                }
            }
        }
        drawDecals(g, false);
        for (y = firstY; y <= lastY; y++) {
            for (x = firstX; x <= lastX; x++) {
                drawObjects(g, tiles[x][y].backObjects);
                if (tiles[x][y].unit != null) {
                    tiles[x][y].unit.draw(g);
                }
            }
            for (i = 0; i < tileObjects.size(); i++) {
                TileActor tile = (TileActor) tileObjects.elementAt(i);
                if (tile.tileY == y) {
                    tile.draw(g);
                }
            }
            if (homeFlag != null && homeFlag.tileY == y) {
                homeFlag.draw(g);
            }
            if (awayFlag != null && awayFlag.tileY == y) {
                awayFlag.draw(g);
            }
            for (i = 0; i < bombs.size(); i++) {
                Bomb item = (Bomb) bombs.elementAt(i);
                if (item.cellY == y) {
                    item.render(g);
                }
            }
            for (i = 0; i < actorList.size(); i++) {
                Actor actor = (Actor) actorList.elementAt(i);
                if (actor.tileY == y) {
                    actor.draw(g);
                }
            }
            for (x = firstX; x <= lastX; x++) {
                drawObjects(g, tiles[x][y].frontObjects);
            }
        }
        for (i = 0; i < spawners.size(); i++) {
            Spawner spawner = (Spawner) spawners.elementAt(i);
            if (spawner.animation != null) {
                spawner.animation.draw(g, spawner.xPos * 30 + 15 - cameraX, spawner.yPos * 30 + 15 - cameraY);
            }
        }
        for (i = 0; i < turrets.size(); i++) {
            ((Turret) turrets.elementAt(i)).draw(g);
        }
        for (i = 0; i < particles.size(); i++) {
            ((Particle) particles.elementAt(i)).draw(g);
        }
        drawDecals(g, true);
        for (i = 0; i < effects.size(); i++) {
            // An effect made visible is drawn by the actor that owns it.
            ParticleEffect effect = (ParticleEffect) effects.elementAt(i);
            if (!effect.visible) {
                effect.render(g);
            }
        }
        for (i = 0; i < actorList.size(); i++) {
            ((Actor) actorList.elementAt(i)).drawOverlay(g);
        }
        scriptBot.draw(g);
        context.draw(g);
        BitmapFont.drawIcons(g, scoreText, 4, GameState.screenHeight - 12, 0);
        if (popup != null) {
            popup.paint(g);
        }
    }

    private static void drawObjects(Graphics g, int[] indices) {
        if (indices == null) {
            return;
        }
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] != -1) {
                ((WorldObject) worldObjects.elementAt(indices[i])).draw(g);
            }
        }
    }

    /**
     * Decals: sheet frames and short animations left on the map. Those made visible are drawn
     * over the actors, the others lie on the floor.
     */
    private static void drawDecals(Graphics g, boolean upper) {
        for (int i = 0; i < mapObjects.size(); i++) {
            MapObject decal = (MapObject) mapObjects.elementAt(i);
            if (decal.visible != upper) {
                continue;
            }
            if (decal.entity != null) {
                decal.entity.draw(g, decal.x - cameraX, decal.y - cameraY);
            } else if (decal.sprite != null) {
                decal.sprite.frameIndex = decal.kind;
                decal.sprite.setPosition(decal.x - cameraX - decal.sprite.frameWidth / 2, decal.y - cameraY - decal.sprite.frameHeight / 2);
                decal.sprite.draw(g);
            }
        }
    }

    /**
     * Counts the painted frames for fps.
     */
    public void afterPaint() {
        frames++;
    }

    // ---------------------------------------------------------------------------------------
    // input

    /**
     * Arrows and 2, 4, 6, 8 walk while held; fire or 5 acts on the cell ahead or uses the selected
     * weapon, * the second weapon; # opens the weapon and item grid and a soft key the pause menu.
     */
    public void onKeyPressed(int keyCode) {
        if (popup != null) {
            popup.keyPressed(keyCode);
            return;
        }
        if (!running || player == null || finished) {
            return;
        }
        if (keyCode == GameState.softKeyLeft || keyCode == GameState.softKeyLeftAlt || keyCode == GameState.softKeyRight || keyCode == GameState.softKeyRightAlt) {
            GameState.menu.openPauseMenu();
            return;
        }
        if (keyCode == Canvas.KEY_POUND) {
            GameState.menu.openWeaponGrid(player);
            return;
        }
        if (GameState.gameOver || transitionTicks > 0 || player.isRemoved()) {
            return;
        }
        int gameAction = MainCanvas.instance.getGameAction(keyCode);
        if (gameAction == Canvas.FIRE || keyCode == GameState.keyFire) {
            // What the player faces (a shop, a station, a pickup) comes first; a weapon is used
            // only when nothing there answered and no menu opened over the level.
            if (!player.interactAt(false, (byte) -1, (byte) -1, false, false) && GameState.gameMode == 0) {
                useWeapon(player.selectedSkill);
            }
            return;
        }
        if (keyCode == GameState.keyStar || keyCode == GameState.keyStarAlt) {
            useWeapon(player.secondarySkill);
            return;
        }
        byte dir = GameMenu.keyToDirection(gameAction, keyCode);
        if (dir != -1) {
            if (heldDir != -1 && heldDir != dir) {
                player.requestStop();
            }
            heldDir = dir;
            step(dir);
        }
    }

    public void onKeyReleased(int keyCode) {
        if (popup != null) {
            popup.keyReleased(keyCode);
            return;
        }
        if (player == null) {
            return;
        }
        byte dir = GameMenu.keyToDirection(MainCanvas.instance.getGameAction(keyCode), keyCode);
        if (dir != -1 && dir == heldDir) {
            heldDir = -1;
            player.requestStop();
        }
    }

    /**
     * The player walks (or turns) toward dir; in a Bluetooth game the others are told where from.
     */
    private void step(byte dir) {
        byte x = player.tileX;
        byte y = player.tileY;
        if (player.tryStep(dir, true) && !isCampaign()) {
            sendMove(player.id, x, y, dir, true);
        }
    }

    private void useWeapon(int skill) {
        if (skill >= 0) {
            player.useSkill((byte) skill, false, player.tileX, player.tileY, null);
        }
    }

    /**
     * The answer to the level's pop-up: either soft key closes it and play goes on.
     */
    public void dismissPopup(boolean right) {
        if (popup != null) {
            popup.close();
            popup = null;
        }
        MainCanvas.showOptions();
    }

    // ---------------------------------------------------------------------------------------
    // pause, resume and leaving

    public void pause() {
        heldDir = -1;
        if (player != null) {
            player.requestStop();
        }
        running = false;
        if (session != null) {
            session.pauseAll();
        } else if (protocol != null && protocol.stream != null) {
            protocol.stream.sendHello();
        }
    }

    /**
     * Stops the level under a menu that opens over it.
     */
    public void pauseForMenu() {
        pause();
        showMenu();
    }

    public void resume(boolean a, boolean b) {
        if (finished) {
            return;
        }
        running = true;
        if (session != null) {
            session.resumeAll();
        } else if (protocol != null && protocol.stream != null) {
            protocol.stream.sendSync();
        }
    }

    /**
     * Gives the screen back to the level when the menu over it closes, and goes on playing.
     */
    public void resumeFromMenu(boolean a, boolean b) {
        showLevel();
        resume(a, b);
    }

    /**
     * Ends the level's loop and frees it.
     */
    public void shutdown() {
        // The menu's loop, running while a menu was shown over the level, is started anew by the
        // menu once the level is gone.
        if (started && GameState.frameCount == 1) {
            GameState.menu.stopThread();
        }
        alive = false;
        running = false;
        levelActive = false;
        // A client gives back its own match settings, which the host's had replaced.
        if (started && !isCampaign() && !isHost) {
            GameState.currentScreen = savedMode;
            GameState.friendlyFire = savedFire;
        }
        started = false;
        thread = null;
    }

    public void release() {
        shutdown();
        tiles = null;
        walkMap = null;
        actorList = null;
        player = null;
        popup = null;
    }

    // ---------------------------------------------------------------------------------------
    // HUD text and the Channel

    public void writeText(String text) {
        if (context != null) {
            context.addLine(text);
        }
    }

    /**
     * Player numbers 1 to humans are people: 1 the host, 2 and up the clients in the order the
     * host connected them; the bots follow.
     */
    public boolean isHumanPlayer(byte playerNo) {
        if (isCampaign()) {
            return playerNo == 1;
        }
        return playerNo >= 1 && playerNo <= humans;
    }

    /**
     * True on the host for an actor a client steers: the client reports what happens to it.
     */
    public boolean isRemote(byte actorId) {
        return isHost && actorId >= 2 && isHumanPlayer(actorId);
    }

    // ---------------------------------------------------------------------------------------
    // the wire: each packet is [type][actor id or first field][fields...], ints as four bytes
    // (GameState.intToBytes). The host applies what a client sends and passes the client's own
    // reports on to the other clients; the clients apply what the host sends.

    /**
     * Queues a packet: the host for every client, a client for the host.
     */
    private void send(byte[] packet) {
        if (isCampaign()) {
            return;
        }
        if (isHost) {
            if (session != null) {
                session.send(packet);
            }
        } else if (protocol != null && protocol.stream != null) {
            protocol.send(packet);
        }
    }

    private static byte[] packet(int type, int id, int length) {
        byte[] packet = new byte[length];
        packet[0] = (byte) type;
        packet[1] = (byte) id;
        return packet;
    }

    private static void putInt(byte[] packet, int at, int value) {
        System.arraycopy(GameState.intToBytes(value), 0, packet, at, 4);
    }

    private static int getInt(byte[] packet, int at) {
        return GameState.packBytes(packet[at], packet[at + 1], packet[at + 2], packet[at + 3]);
    }

    private static byte[] tail(byte[] packet, int from) {
        byte[] rest = new byte[packet.length - from];
        System.arraycopy(packet, from, rest, 0, rest.length);
        return rest;
    }

    private static byte bit(boolean value) {
        return (byte) (value ? 1 : 0);
    }

    /**
     * The host tells everyone that an actor died at pixel (px, py).
     */
    public void sendDeath(byte id, int px, int py, byte killer, byte cause, boolean big, boolean flag) {
        byte[] p = packet(MSG_DEATH, id, 14);
        putInt(p, 2, px);
        putInt(p, 6, py);
        p[10] = killer;
        p[11] = cause;
        p[12] = bit(big);
        p[13] = bit(flag);
        send(p);
    }

    /**
     * An actor starts a step (or turn) from cell (x, y) toward dir.
     */
    public void sendMove(byte id, byte x, byte y, byte dir, boolean fast) {
        byte[] p = packet(MSG_STEP, id, 6);
        p[2] = x;
        p[3] = y;
        p[4] = dir;
        p[5] = bit(fast);
        send(p);
    }

    /**
     * A dropped pickup of kind appears on cell (x, y).
     */
    public void sendDrop(byte kind, byte x, byte y) {
        byte[] p = packet(MSG_DROP, kind, 4);
        p[2] = x;
        p[3] = y;
        send(p);
    }

    /**
     * The local player was stopped (or died): the others stop its copy at the next cell.
     */
    public void sendTurnEnd() {
        if (player != null) {
            send(packet(MSG_TURN_END, player.id, 2));
        }
    }

    public void sendPush(byte id, byte fx, byte fy, byte dir, byte steps, boolean sliding, boolean fast, boolean spin, byte extra, byte attacker, byte sound, byte effect) {
        byte[] p = packet(MSG_PUSH, id, 13);
        p[2] = fx;
        p[3] = fy;
        p[4] = dir;
        p[5] = steps;
        p[6] = bit(sliding);
        p[7] = bit(fast);
        p[8] = bit(spin);
        p[9] = extra;
        p[10] = attacker;
        p[11] = sound;
        p[12] = effect;
        send(p);
    }

    /**
     * The count of skill changed for actor id.
     */
    public void sendSkillCount(byte id, byte skill, int count) {
        byte[] p = packet(MSG_SKILL_COUNT, id, 7);
        p[2] = skill;
        putInt(p, 3, count);
        send(p);
    }

    public void sendTileChange(byte id, byte x, byte y, boolean proj, boolean tilesOnly) {
        byte[] p = packet(MSG_TILE, id, 6);
        p[2] = x;
        p[3] = y;
        p[4] = bit(proj);
        p[5] = bit(tilesOnly);
        send(p);
    }

    public void sendSkillUse(byte id, byte x, byte y, byte skill, byte[] payload) {
        byte[] p = packet(MSG_SKILL_USE, id, 6 + (payload != null ? payload.length : 0));
        p[2] = x;
        p[3] = y;
        p[4] = skill;
        p[5] = bit(payload != null);
        if (payload != null) {
            System.arraycopy(payload, 0, p, 6, payload.length);
        }
        send(p);
    }

    public void sendScore(byte id, int score) {
        byte[] p = packet(MSG_SCORE, id, 6);
        putInt(p, 2, score);
        send(p);
    }

    public void sendItemUse(byte id, byte item) {
        byte[] p = packet(MSG_ITEM_USE, id, 3);
        p[2] = item;
        send(p);
    }

    public void sendItemCount(byte id, byte item, int count) {
        byte[] p = packet(MSG_ITEM_COUNT, id, 7);
        p[2] = item;
        putInt(p, 3, count);
        send(p);
    }

    /**
     * An actor stopped on cell (x, y).
     */
    public void sendPosition(byte id, byte x, byte y) {
        byte[] p = packet(MSG_POSITION, id, 4);
        p[2] = x;
        p[3] = y;
        send(p);
    }

    public void sendStatus(byte id, byte kind, byte[] data) {
        byte[] p = packet(MSG_STATUS, id, 3 + data.length);
        p[2] = kind;
        System.arraycopy(data, 0, p, 3, data.length);
        send(p);
    }

    public void sendHealth(byte id, int hp, boolean fromPlayer, boolean fromEnemy) {
        byte[] p = packet(MSG_HEALTH, id, 8);
        putInt(p, 2, hp);
        p[6] = bit(fromPlayer);
        p[7] = bit(fromEnemy);
        send(p);
    }

    /**
     * A client's player stands again after its arrival; its spawn protection starts now.
     */
    public void onPlayerSpawned() {
        if (player != null) {
            send(packet(MSG_SPAWNED, player.id, 2));
        }
    }

    /**
     * A client hands the host its player's weapons, stats, items and coins (after the workshop,
     * and when the match starts).
     */
    public void sendActor(byte id, Actor actor) {
        byte[] p = packet(MSG_STATS, id, 6 + 31 * 4);
        System.arraycopy(GameState.intArrayToBytes(actor.skillLevels), 0, p, 2, 14 * 4);
        System.arraycopy(GameState.intArrayToBytes(actor.statLevels), 0, p, 2 + 14 * 4, 11 * 4);
        System.arraycopy(GameState.intArrayToBytes(actor.itemCounts), 0, p, 2 + 25 * 4, 6 * 4);
        putInt(p, 2 + 31 * 4, actor.score);
        send(p);
    }

    private void sendName(Actor actor) {
        byte[] name = actor.name.getBytes();
        byte[] p = packet(MSG_NAME, actor.id, 2 + name.length);
        System.arraycopy(name, 0, p, 2, name.length);
        send(p);
    }

    /**
     * The host stopped taking the reports about actor src (they failed too often): the client
     * that steers it answers with 15, which lifts the block, and its player's state.
     */
    public void relay(byte src, byte src2, byte code) {
        byte[] p = packet(MSG_RELAY, src, 3);
        p[2] = code;
        send(p);
    }

    /**
     * The whole match state for the client peer (after it joined, paused or lost packets): every
     * actor's name, life, cell, hp and coins, and the flags.
     */
    public void requestSync(byte peer) {
        if (!isHost || session == null || actorList == null || peer < 2 || peer - 2 >= session.getChannelCount()) {
            return;
        }
        for (int i = 0; i < actorList.size(); i++) {
            Actor actor = (Actor) actorList.elementAt(i);
            byte[] name = actor.name.getBytes();
            byte[] p = packet(MSG_NAME, actor.id, 2 + name.length);
            System.arraycopy(name, 0, p, 2, name.length);
            session.send(peer - 2, p);
            p = packet(MSG_SYNC, actor.id, 14);
            p[2] = bit(!actor.isRemoved() && !left[actor.id]);
            p[3] = actor.tileX;
            p[4] = actor.tileY;
            p[5] = actor.dir;
            putInt(p, 6, actor.hp);
            putInt(p, 10, actor.score);
            session.send(peer - 2, p);
        }
        if (homeFlag != null && awayFlag != null) {
            session.send(peer - 2, flagPacket(homeFlag));
            session.send(peer - 2, flagPacket(awayFlag));
        }
    }

    /**
     * Flag events of capture the flag, decided on the host: action 2 an enemy takes the flag of
     * team owner, action 0 a player touches its own team's flag (bringing it home when it lies
     * elsewhere, or scoring with the enemy flag it carries), action 1 the carrier moves on (each
     * side's flag follows its carrier by itself).
     */
    public void flagEvent(byte owner, byte action, int who, byte x, byte y, byte code) {
        Actor unit = Actor.findById(who);
        if (unit == null || homeFlag == null || awayFlag == null) {
            return;
        }
        if (action == 2) {
            TileActor flag = owner == 0 ? homeFlag : awayFlag;
            flag.targetUnit = unit;
            send(flagPacket(flag));
        } else if (action == 0) {
            TileActor own = unit.owner == 0 ? homeFlag : awayFlag;
            TileActor other = own == homeFlag ? awayFlag : homeFlag;
            if (own.tileX != flagHomeX[own.ownerId] || own.tileY != flagHomeY[own.ownerId]) {
                own.setTilePosition(flagHomeX[own.ownerId], flagHomeY[own.ownerId]);
                send(flagPacket(own));
            } else if (other.targetUnit == unit) {
                other.targetUnit = null;
                other.setTilePosition(flagHomeX[other.ownerId], flagHomeY[other.ownerId]);
                send(flagPacket(other));
                unit.setScore(unit.score + 50, true);
            }
        }
    }

    private static byte[] flagPacket(TileActor flag) {
        byte[] p = packet(MSG_FLAG, flag.ownerId, 5);
        p[2] = flag.targetUnit != null ? flag.targetUnit.id : -1;
        p[3] = flag.tileX;
        p[4] = flag.tileY;
        return p;
    }

    /**
     * The host reports the health of the tile unit on cell (x, y).
     */
    public void sendUnitHealth(byte x, byte y, int health) {
        byte[] p = packet(MSG_RECORD, x, 7);
        p[2] = y;
        putInt(p, 3, health);
        send(p);
    }

    /**
     * Applies a packet from the other side; false keeps it queued for the next tick. Type 1 is
     * the host's start of the match (on the client's reader thread); 101 that a peer left.
     */
    public boolean applyPacket(byte[] msg, boolean hasName) {
        int type = msg[0];
        if (type == 1) {
            if (!isHost) {
                join(msg);
            }
            return true;
        }
        if (type == 101) {
            leaving.addElement(new Integer(msg[1]));
            return true;
        }
        if (actorList == null) {
            return false;
        }
        if (type == MSG_DROP) {
            new TileActor(msg[1], msg[2], msg[3], false);
            return true;
        }
        if (type == MSG_FLAG) {
            TileActor flag = msg[1] == 0 ? homeFlag : awayFlag;
            if (flag != null) {
                flag.targetUnit = Actor.findById(msg[2]);
                if (flag.targetUnit == null) {
                    flag.setTilePosition(msg[3], msg[4]);
                }
            }
            return true;
        }
        if (type == MSG_RECORD) {
            Unit unit = WorldObject.isTileInBounds(msg[1], msg[2]) ? tiles[msg[1]][msg[2]].unit : null;
            if (unit != null && unit.health != getInt(msg, 3)) {
                unit.setHealth(getInt(msg, 3));
            }
            return true;
        }
        if (type == 14) {
            requestSync(msg[2]);
            return true;
        }
        Actor actor = Actor.findById(msg[1]);
        if (type < MSG_STEP || type > MSG_RELAY || actor == null) {
            return true;
        }
        boolean pass = false;
        switch (type) {
        case MSG_STEP:
            if (actor != player) {
                stopX[actor.id] = -1;
                if (actor.tileX != msg[2] || actor.tileY != msg[3] || actor.moveState != 0) {
                    actor.resetMovement();
                    actor.setTilePosition(msg[2], msg[3]);
                }
                actor.tryStep(msg[4], msg[5] != 0);
                pass = true;
            }
            break;
        case MSG_DEATH:
            if (!actor.isStanding()) {
                // An actor still arriving dies once it stands.
                return actor.isRemoved();
            }
            actor.setPixelPosition(getInt(msg, 2), getInt(msg, 6));
            actor.die(msg[10], msg[11], msg[12] != 0, msg[13] != 0);
            break;
        case MSG_TURN_END:
            actor.requestStop();
            pass = true;
            break;
        case MSG_PUSH:
            actor.push(msg[2], msg[3], msg[4], msg[5], msg[6] != 0, msg[7] != 0, msg[8] != 0, msg[9], msg[10], msg[11], msg[12]);
            break;
        case MSG_SKILL_COUNT:
            actor.setSkillCount(msg[2], getInt(msg, 3), actor == player);
            break;
        case MSG_TILE:
            actor.interactAt(true, msg[2], msg[3], msg[4] != 0, msg[5] != 0);
            break;
        case MSG_SKILL_USE:
            pass = actor.useSkill(msg[4], true, msg[2], msg[3], msg[5] != 0 ? tail(msg, 6) : null) == 0;
            break;
        case MSG_SCORE:
            actor.setScore(getInt(msg, 2), false);
            break;
        case MSG_ITEM_USE:
            pass = actor.useItem(msg[2], true);
            break;
        case MSG_ITEM_COUNT:
            actor.setItemCount(msg[2], getInt(msg, 3), actor == player);
            break;
        case MSG_POSITION:
            if (actor != player) {
                stopX[actor.id] = msg[2];
                stopY[actor.id] = msg[3];
                pass = true;
            }
            break;
        case MSG_STATUS:
            actor.applyStatus(msg[2], tail(msg, 3));
            break;
        case MSG_HEALTH:
            actor.setPendingHp(getInt(msg, 2), -1, -1, msg[6] != 0, msg[7] != 0);
            break;
        case MSG_SPAWNED:
            actor.lastActTime = tickCount;
            break;
        case MSG_STATS:
            int[] values = GameState.bytesToIntArray(tail(msg, 2));
            int[] skills = new int[14];
            int[] stats = new int[11];
            int[] items = new int[6];
            System.arraycopy(values, 0, skills, 0, 14);
            System.arraycopy(values, 14, stats, 0, 11);
            System.arraycopy(values, 25, items, 0, 6);
            actor.applyStats(skills, stats, items, values[31]);
            break;
        case MSG_SYNC:
            applySync(actor, msg);
            break;
        case MSG_NAME:
            actor.name = new String(msg, 2, msg.length - 2);
            actor.setLabel(actor.name);
            pass = true;
            break;
        case MSG_RESPAWN:
            actor.spawnAt(msg[2], msg[3], true);
            if (actor == player) {
                focusOn(player, false);
            }
            break;
        case MSG_RELAY:
            if (actor == player) {
                protocol.send(new byte[]{15, player.id});
                sendActor(player.id, player);
                sendPosition(player.id, player.tileX, player.tileY);
            }
            break;
        default:
            break;
        }
        if (pass && isHost && session != null) {
            session.send(msg, msg[1]);
        }
        return true;
    }

    /**
     * The client's part of the host's start frame [1][mode][0][friendly fire][peer id][name
     * length][map name][unit count][units as (x, y, owner)...][human count]: it takes the
     * match's settings and starts loading the map.
     */
    private void join(byte[] msg) {
        if (started) {
            return;
        }
        int at = 6 + msg[5];
        levelPath = new String(msg, 6, msg[5]);
        savedMode = GameState.currentScreen;
        savedFire = GameState.friendlyFire;
        int count = msg[at++] & 255;
        unitData = new byte[count * 3];
        System.arraycopy(msg, at, unitData, 0, unitData.length);
        humans = at + unitData.length < msg.length ? msg[at + unitData.length] : count;
        localId = msg[4];
        GameState.currentScreen = msg[1];
        GameState.friendlyFire = msg[3] != 0;
        protocol.setTarget(localId);
        GameState.menu.launchLevel(1, true);
    }

    /**
     * Brings a client's actor to the host's state.
     */
    private void applySync(Actor actor, byte[] msg) {
        if (msg[2] == 0) {
            if (actor.isStanding()) {
                actor.die((byte) -1, (byte) 0, false, false);
            }
            return;
        }
        if (actor.isRemoved()) {
            actor.spawnAt(msg[3], msg[4], true);
        } else if (actor.moveState == 0 && (actor.tileX != msg[3] || actor.tileY != msg[4])) {
            actor.setTilePosition(msg[3], msg[4]);
        }
        if (actor.hp != getInt(msg, 6)) {
            actor.setPendingHp(getInt(msg, 6), -1, -1, false, true);
        }
        actor.setScore(getInt(msg, 10), false);
    }

    /**
     * Host and clients deal the players at the start of a Bluetooth match. The host places one
     * actor for itself, one per client and the bots, gives the bots their brains and a weapon (a
     * bot takes another each time it respawns) and sends every client the start frame; a client
     * builds the same actors from it. Then each side fits out its own player from the Bluetooth
     * workshop's store and sets up the flags.
     */
    private void dealUnits() {
        if (isHost) {
            humans = 1 + session.getChannelCount();
            int count = humans + GameState.botCount;
            byte[] units = Actor.buildUnitData(count);
            for (int id = humans + 1; id <= count; id++) {
                Actor bot = Actor.findById(id);
                bot.controller = new BotBrain(bot, Math.min(8, GameState.tier * 3 + GameState.rng.nextInt(3)));
                BotBrain.assignRandomWeapon(bot);
                bot.spawnAt(bot.tileX, bot.tileY, true);
            }
            byte[] frame = new byte[units.length + 1];
            System.arraycopy(units, 0, frame, 0, units.length);
            frame[units.length] = (byte) humans;
            session.handleEvent(levelPath, count, frame, (byte) getMode(), false, GameState.friendlyFire);
            localId = 1;
        } else {
            Actor.loadUnits(unitData);
        }
        player = Actor.findById(localId);
        player.applyStats(GameState.btWeaponCounts, GameState.btStatLevels, GameState.btItemCounts, GameState.btCoins);
        player.name = GameState.playerName;
        for (int i = 0; i < left.length; i++) {
            left[i] = false;
            stopX[i] = -1;
        }
        if (getMode() == 2) {
            for (int i = 0; i < records.size(); i++) {
                Record goal = (Record) records.elementAt(i);
                if (goal.type == 4) {
                    homeFlag = makeFlag(0, goal);
                    BotBrain.goalBX = goal.x;
                    BotBrain.goalBY = goal.y;
                } else if (goal.type == 5) {
                    awayFlag = makeFlag(1, goal);
                    BotBrain.goalAX = goal.x;
                    BotBrain.goalAY = goal.y;
                }
            }
        }
        if (isHost) {
            for (int i = 0; i < actorList.size(); i++) {
                sendName((Actor) actorList.elementAt(i));
            }
        } else {
            sendName(player);
            sendActor(player.id, player);
            protocol.stream.sendSync();
        }
    }

    private static TileActor makeFlag(int team, Record home) {
        TileActor flag = new TileActor((byte) 6, home.x, home.y, true);
        flag.ownerId = (byte) team;
        flag.offsetX = flag.pixelX / 10;
        flag.offsetY = flag.pixelY / 10;
        flagHomeX[team] = home.x;
        flagHomeY[team] = home.y;
        return flag;
    }

    /**
     * The network's part of a tick: send and take the packets, let the players that left go,
     * stop the other side's actors where it reports them stopped and, on the host, bring the dead
     * back on a spawner after three seconds and drop a flag whose carrier died.
     */
    private void updateNetwork() {
        if (session != null) {
            session.update();
        } else if (protocol != null && protocol.stream != null) {
            protocol.flush();
            protocol.stream.processQueue();
        }
        while (leaving.size() > 0) {
            int id = ((Integer) leaving.elementAt(0)).intValue();
            leaving.removeElementAt(0);
            Actor actor = Actor.findById(id);
            if (actor != null && actor != player) {
                left[id] = true;
                actor.clearPosition();
                actor.mode = -1;
            }
        }
        for (int i = 0; i < actorList.size(); i++) {
            Actor actor = (Actor) actorList.elementAt(i);
            if (stopX[actor.id] != -1) {
                stopAt(actor, stopX[actor.id], stopY[actor.id]);
            }
            if (isHost && actor.type == 0 && actor.isRemoved() && !left[actor.id] && tickCount - actor.lastTurnTime >= 75L) {
                byte[] cell = Actor.findPlacement(actor);
                if (cell != null) {
                    if (actor.controller != null) {
                        BotBrain.assignRandomWeapon(actor);
                    }
                    byte[] p = packet(MSG_RESPAWN, actor.id, 4);
                    p[2] = cell[0];
                    p[3] = cell[1];
                    send(p);
                    if (actor == player) {
                        focusOn(player, false);
                    }
                }
            }
        }
        if (isHost && homeFlag != null && awayFlag != null) {
            if (homeFlag.targetUnit != null && homeFlag.targetUnit.isRemoved()) {
                homeFlag.release();
            }
            if (awayFlag.targetUnit != null && awayFlag.targetUnit.isRemoved()) {
                awayFlag.release();
            }
        }
    }

    /**
     * Stops the copy of an actor the other side reported stopped on (x, y): a walk toward that
     * cell ends on it; otherwise the actor is put there.
     */
    private void stopAt(Actor actor, byte x, byte y) {
        if (!actor.isStanding() && !actor.isRemoved() || actor.moveState == 1 || actor.moveState == 3) {
            // a turn, a push or the arrival ends first
            return;
        }
        if (actor.moveState == 2) {
            // the way left to the middle of (x, y), in tenths of a pixel
            int dx = x * 300 + 150 - actor.pixelX;
            int dy = y * 300 + 150 - actor.pixelY;
            if (dx * GameState.dirY[actor.dir] == dy * GameState.dirX[actor.dir] && dx * GameState.dirX[actor.dir] + dy * GameState.dirY[actor.dir] > 0) {
                // The walk stops at the next middle of a cell it reaches.
                if (actor.tileX == x && actor.tileY == y) {
                    actor.requestStop();
                    stopX[actor.id] = -1;
                }
                return;
            }
            actor.resetMovement();
        }
        if (!actor.isRemoved()) {
            actor.setTilePosition(x, y);
        }
        stopX[actor.id] = -1;
    }

    /**
     * The source of a packet about an actor is that actor (1 to the count of actors dealt), so a
     * failing actor only holds up its own packets; other packets have none.
     */
    public int sourceOf(byte[] buffer) {
        if (buffer[0] >= MSG_STEP && buffer[0] <= MSG_RESPAWN) {
            return buffer[1];
        }
        return 0;
    }

    public boolean isReady() {
        return isHost;
    }

    public void setTimestamp(long ts) {
        roundTrip = ts;
    }

    /**
     * The host passes a close notice {101, peer} on to the other clients.
     */
    public void write(byte[] data) {
        if (session != null) {
            session.send(data);
        }
    }

    /**
     * A client hears from the host: 0 the host paused, 1 it plays on, 2 the match is over (or
     * the link is gone), which brings the player back to the menu.
     */
    public void setState(int state) {
        if (state == 0) {
            hostPaused = true;
        } else if (state == 1) {
            hostPaused = false;
        } else if (started && !finished) {
            finished = true;
            levelActive = false;
            running = false;
            GameState.menu.returnToMenu(false);
        }
    }

    /**
     * The level is over (or not begun): a failing packet source is not counted against.
     */
    public boolean isClosed() {
        return finished || !started;
    }

    /**
     * On the host: client peer paused its game (true) or plays again (false); its actor stands
     * still meanwhile.
     */
    public void setFlag(int flagId, boolean value) {
        Actor actor = Actor.findById(flagId);
        if (value && actor != null) {
            actor.requestStop();
        }
    }
}
