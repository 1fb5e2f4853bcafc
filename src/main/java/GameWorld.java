import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level being played: the tile grid and every entity list of the current map, the camera, the
 * level's sprite sheets, its own update thread, input, drawing, and the Channel the Bluetooth
 * classes send game packets through. Statics hold the world the entity classes read; the instance
 * is GameState.gameCanvas.
 */
public final class GameWorld implements Channel, Runnable {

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
    public static boolean levelActive;
    public static boolean instantSpawn;
    public static boolean specialFlag;
    public static boolean bountyEnabled = true;
    public static int     scoreFreeze;
    public static String  levelPath;
    public static int     cps;
    public static int     fps;
    public static int     actionCount;
    public static long    tickCount;

    // map and tiles
    public static byte        mapWidth;
    public static byte        mapHeight;
    public static changed[][] tiles;
    /**
     * Nonzero where a cell can be entered: no tile unit stands on it.
     */
    public static byte[][]    walkMap;
    public static int         typeThreeCount;

    // entity lists, filled by the constructors of the entity classes
    public static Vector actorList;
    public static Vector actors2;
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
    public static SpriteSheet shieldSprite, rocketSprite, sparkImage, cursorEffect, idleSprite, damagedSprite, explosionSprite;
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
        GameState.gameCanvas = this;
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
            shieldSprite = load("shop", 30, 48);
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
        tiles = new changed[mapWidth][mapHeight];
        walkMap = new byte[mapWidth][mapHeight];
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                tiles[x][y] = new changed(this);
            }
        }
        actorList = new Vector();
        actors2 = new Vector();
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
        Actor2.occupied = null;
        TileActor.tileKinds = null;
        scriptBot = new ScriptBot();
    }

    /**
     * Reads /maps/<path> into the world, then places the players: the campaign player, or in a
     * Bluetooth game every player and bot as the host deals them.
     */
    public void loadMap(byte type, String path) {
        loadCommonAssets();
        GameState.selectedIndex++;
        if (!MapLoader.loadMapFromResource("/maps/" + path, false)) {
            loadState = 1;
            GameState.visible = false;
            GameState.hud.openMenu(-1);
            return;
        }
        refreshTiles();
        GameState.selectedIndex++;
        if (isCampaign()) {
            Actor.buildUnitData(1);
            player = Actor.findById(1);
            player.applyStats(GameState.itemPrices, GameState.itemCounts, GameState.itemLevels, GameState.gold);
            player.selectedSkill = GameState.stateByte;
            player.lastSkill = GameState.lastStateByte;
        }
        player.setLabel(GameState.playerName);
        if (player.selectedSkill != -1) {
            writeText(Actor2.typeTag(player.selectedSkill) + player.skillLevels[player.selectedSkill]);
        }
        scoreText = "^41~" + player.score;
        focusOn(player, false);
        followCamera(true);
        loadState = 0;
        levelActive = true;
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
                walkMap[x][y] = (byte) (tiles[x][y].unit == null && tiles[x][y].x > 0 ? 1 : 0);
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
        int type = tiles[x][y].x;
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
        return (byte) tiles[x][y].y;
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
            if (running && loadState == 0 && tiles != null) {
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
        } else if (GameState.gameMode == 0 && GameState.frameCount == 1 && GameState.hud.inGame) {
            showLevel();
        }
    }

    private void showMenu() {
        heldDir = -1;
        if (player != null) {
            player.requestStop();
        }
        GameState.frameCount = 1;
        GameState.hud.playMusic(false);
    }

    private void showLevel() {
        GameState.hud.stopThread();
        GameState.frameCount = 0;
        MainCanvas.showOptions();
    }

    private void update() {
        tickCount++;
        if (transitionTicks > 0) {
            transitionTicks--;
        }
        if (session != null) {
            session.update();
        }
        int i;
        for (i = 0; i < actorList.size(); i++) {
            ((Actor) actorList.elementAt(i)).update();
        }
        for (i = 0; i < actors2.size(); i++) {
            Actor2 item = (Actor2) actors2.elementAt(i);
            item.update();
            if (item.finished) {
                actors2.removeElementAt(i--);
            }
        }
        for (i = 0; i < tileObjects.size(); i++) {
            TileActor tile = (TileActor) tileObjects.elementAt(i);
            tile.move();
            if (tile.removed) {
                tileObjects.removeElementAt(i--);
            }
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
            // older decals of a crowded cell make room.
            if (decal.crowded || decal.timer > 0 && --decal.timer == 0) {
                mapObjects.removeElementAt(i--);
            }
        }
        scriptBot.update();
        if (heldDir != -1 && player != null && !GameState.gameOver && transitionTicks == 0) {
            player.tryStep(heldDir, true);
        }
        scoreText = "^41~" + player.score;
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
            if (++line.hits > 100) {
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
                if (spawner.level != player.owner && spawner.remaining > 0) {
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
        GameState.hud.showResult(won ? 45 : 46, !GameState.mapExists(level + 1));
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
                if (tiles[x][y].x > 0 && groundSheet != null) {
                    groundSheet.frameIndex = tiles[x][y].x;
                    groundSheet.setPosition(x * 30 - cameraX, y * 30 - cameraY);
                    groundSheet.draw(g);
                }
            }
        }
        drawDecals(g, false);
        for (y = firstY; y <= lastY; y++) {
            for (x = firstX; x <= lastX; x++) {
                drawObjects(g, tiles[x][y].ys);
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
            for (i = 0; i < actors2.size(); i++) {
                Actor2 item = (Actor2) actors2.elementAt(i);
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
                drawObjects(g, tiles[x][y].xs);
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
            ((ParticleEffect) effects.elementAt(i)).render(g);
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
     * Arrows and 2, 4, 6, 8 walk while held; fire or 5 uses the selected weapon, * the second
     * weapon; # opens the weapon and item grid and a soft key the pause menu.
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
            GameState.hud.resetLevel();
            return;
        }
        if (keyCode == 35) {
            GameState.hud.closeSelectionAndSave(player);
            showMenu();
            return;
        }
        if (GameState.gameOver || transitionTicks > 0 || player.isRemoved()) {
            return;
        }
        int gameAction = MainCanvas.instance.getGameAction(keyCode);
        if (gameAction == 8 || keyCode == GameState.keyFire) {
            if (!player.tryMove(false, (byte) -1, (byte) -1, false, false) && GameState.gameMode == 0) useWeapon(player.selectedSkill);
            return;
        }
        if (keyCode == GameState.keyStar || keyCode == GameState.keyStarAlt) {
            useWeapon(player.lastSkill);
            return;
        }
        byte dir = keyToDirection(gameAction, keyCode);
        if (dir != -1) {
            if (heldDir != -1 && heldDir != dir) {
                player.requestStop();
            }
            heldDir = dir;
            player.tryStep(dir, true);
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
        byte dir = keyToDirection(MainCanvas.instance.getGameAction(keyCode), keyCode);
        if (dir != -1 && dir == heldDir) {
            heldDir = -1;
            player.requestStop();
        }
    }

    private void useWeapon(int skill) {
        if (skill >= 0) {
            player.useSkill((byte) skill, false, player.tileX, player.tileY, null);
        }
    }

    private static byte keyToDirection(int gameAction, int keyCode) {
        if (gameAction == 6 || keyCode == GameState.keyDown) {
            return 0;
        }
        if (gameAction == 2 || keyCode == GameState.keyLeft) {
            return 1;
        }
        if (gameAction == 1 || keyCode == GameState.keyUp) {
            return 2;
        }
        if (gameAction == 5 || keyCode == GameState.keyRight) {
            return 3;
        }
        return -1;
    }

    /**
     * The answer to the level's pop-up: either soft key closes it and play goes on.
     */
    public void playMusic(boolean right) {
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
        }
    }

    /**
     * Stops the level under a menu that opens over it.
     */
    public void endSession() {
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
        }
    }

    /**
     * Gives the screen back to the level when the menu over it closes, and goes on playing.
     */
    public void finishRound(boolean a, boolean b) {
        showLevel();
        resume(a, b);
    }

    /**
     * Ends the level's loop and frees it.
     */
    public void shutdown() {
        alive = false;
        running = false;
        levelActive = false;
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

    public boolean isHumanPlayer(byte playerNo) {
        if (isCampaign()) {
            return playerNo == 1;
        }
        return playerNo >= 1 && playerNo <= 1 + (session != null ? session.getChannelCount() : 0);
    }

    public boolean isRemote(byte actorId) {
        return false;
    }

    public void sendMove(byte id, int px, int py, byte killer, byte cause, boolean big, boolean flag) {
    }

    public void sendMove(byte id, byte x, byte y, byte dir, boolean fast) {
    }

    public void sendSpawn(byte kind, byte x, byte y) {
    }

    public void sendTurnEnd() {
    }

    public void sendPush(byte id, byte fx, byte fy, byte dir, byte steps, boolean sliding, boolean fast, boolean spin, byte extra, byte attacker, byte sound, byte effect) {
    }

    public void sendAction(byte id, byte skill, int count) {
    }

    public void sendTileChange(byte id, byte x, byte y, boolean proj, boolean tilesOnly) {
    }

    public void sendSkillUse(byte id, byte x, byte y, byte skill, byte[] payload) {
    }

    public void sendScore(byte id, int score) {
    }

    public void sendItemUse(byte id, byte item) {
    }

    public void sendItemCount(byte id, byte item, int count) {
    }

    public void sendPosition(byte id, byte x, byte y) {
    }

    public void sendStatus(byte id, byte kind, byte[] data) {
    }

    public void sendHealth(byte id, int hp, boolean fromPlayer, boolean fromEnemy) {
    }

    public void onPlayerSpawned() {
    }

    public void sendActor(byte id, Actor actor) {
    }

    public void relay(byte src, byte src2, byte code) {
    }

    public void requestSync(byte peer) {
    }

    public void issueOrder(byte owner, byte action, int who, byte x, byte y, byte code) {
    }

    public void record(byte x, byte y, int health) {
    }

    public boolean sendBytes(byte[] data, boolean hasName) {
        return true;
    }

    public boolean isReady() {
        return isHost;
    }

    public void setTimestamp(long ts) {
    }

    public void write(byte[] data) {
    }

    public int read(byte[] buffer) {
        return 0;
    }

    public void setState(int state) {
    }

    public boolean isClosed() {
        return finished;
    }

    public void setFlag(int flagId, boolean value) {
    }
}
