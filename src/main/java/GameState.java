/*
 * Holds the game's global state in static fields and gathers the helpers that set it up and
 * convert it. initGameState fills default keys, options, a 14-character player id and a display
 * name, then calls resetLevelData and loadPlayerStats so the per-level and shop arrays exist
 * before play. Load helpers bring in fonts, sprites and sound effects, and playMusic picks a MIDI
 * track. Byte helpers pack ints into four big-endian bytes and back, as ProtocolHandler.sendInt
 * does. The gold helpers charge or award gold and clamp it at zero.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameState {
    public static boolean     debugEnabled  = false;
    public static boolean     showAllGoods  = true;
    public static boolean     soundReady;
    public static String      statusText    = "";
    public static boolean     initDone;
    public static String      platformName;
    public static String      deviceId;
    public static String      buildTag;
    public static long        startTime;
    public static int         frameCount;
    /**
     * isTeamGame reads this value: outside game type 0, only 1 and 2 count as team games.
     */
    public static byte        currentScreen = 0;
    public static boolean     busy;
    public static boolean     visible       = true;
    public static boolean     paused        = false;
    public static int         loadProgress  = 0;
    public static final int[] levelSizes    = new int[]{91, 109};
    public static byte        difficulty    = 1;
    public static int         lastKey       = -1;
    public static int         lastAction    = -1;
    public static boolean     loading       = false;
    public static boolean     gameOver      = false;
    public static int         killCount     = 0;
    public static int         deathCount    = 0;
    public static MainCanvas      menuScreen;
    public static GameWorld      world;
    public static GameMenu              menu;
    public static BitmapFont    fontCache;
    public static int         screenWidth;
    public static int         screenHeight;
    public static Font        smallFont     = null;
    public static SoundManager      soundPlayer;
    public static int         moveSoundId;
    public static int         openSoundId;
    public static int         pain1SoundId;
    public static int         pain2SoundId;
    public static int         death1SoundId;
    public static int         death2SoundId;
    public static int         jumpSoundId;
    public static int         buySoundId;
    public static int         boinkSoundId;
    public static int         eggSoundId;
    public static int         explosionSoundId;
    public static int         getSoundId;
    public static int         healSoundId;
    public static int         infectSoundId;
    public static int         putSoundId;
    public static int         rakeSoundId;
    public static int         stepSoundId;
    public static int         throwSoundId;
    public static int         deniedSoundId;
    public static int         thunderSoundId;
    public static int         memoryUsedKb  = 0;
    public static int         memoryFreeKb  = 0;
    public static int         peakMemoryKb  = 0;
    /**
     * Cached display capabilities, where 0 means not yet read; updateMemoryStats fills them on its
     * first call that gets a nonzero answer.
     */
    private static int        colorCount    = 0;
    private static int        alphaLevelCount = 0;
    /**
     * dirX and dirY are read together by index: 0 is (0, 1), 1 is (-1, 0), 2 is (0, -1) and 3 is
     * (1, 0), so each index is one of four grid steps and index (d + 2) % 4 is the reverse of d.
     */
    public static final byte[] dirX         = new byte[]{0, -1, 0, 1};
    public static final byte[] dirY         = new byte[]{1, 0, -1, 0};
    public static int         keyOne;
    public static int         softKeyLeft;
    public static int         softKeyRight;
    public static int         softKeyLeftAlt;
    public static int         softKeyRightAlt;
    public static int         keyDown;
    public static int         keyLeft;
    public static int         keyUp;
    public static int         keyRight;
    public static int         keyFire;
    public static int         keyStar;
    public static int         keyStarAlt;
    public static int         keyZero;
    public static int         keyZeroAlt;
    public static int         pointerX;
    public static int         pointerY;
    public static boolean     networkConnected;
    public static long        lastSaveTime;
    public static String      playerNameRaw;
    public static String      playerId;
    public static boolean     isEricsson;
    public static boolean     optionFlag;
    public static int         musicVolume;
    public static int         effectsVolume;
    public static boolean     musicOn;
    public static boolean     sfxOn;
    public static boolean     hintsOn;
    public static boolean     vibraOn;
    public static boolean     tipsOn;
    public static boolean     friendlyFire;
    public static boolean     soundDetail;
    public static boolean     weatherOn;
    public static boolean     soundState;
    public static boolean     lowGfx;
    public static String      playerName;
    public static int         botCount;
    public static int         mapIndex;
    public static int         selectedSlot;
    public static byte        primaryWeapon;
    public static byte        secondaryWeapon;
    public static int         rowCount;
    public static int         btCoins;
    public static long        seed;
    public static byte        mode;
    public static byte        subMode;
    /**
     * Per-level arrays sized 14 for weapons, 11 for stats and 6 for items; resetLevelData replaces
     * them with fresh arrays on each call.
     */
    public static int[]       weaponCounts;
    public static int[]       statLevels;
    public static int[]       itemCounts;
    public static boolean[]   weaponKnown;
    public static boolean[]   itemKnown;
    public static int         focusIndex    = 0;
    public static boolean     extraFlag;
    public static byte        tier;
    public static byte        teamColor;
    public static byte        variant;
    public static boolean     resetFlag;
    public static boolean     ericssonPlatform;
    public static int         timeLimit;
    /**
     * Shop-side copies of the counts and levels, refilled by loadPlayerStats from the Bomb start
     * tables.
     */
    public static int[]       btWeaponCounts;
    public static int[]       btStatLevels;
    public static int[]       btItemCounts;
    /**
     * Changed by applyDamage, applyDecay and addGold, and each of them clamps it at 0.
     */
    public static int         gold;
    public static int         btBm;
    public static boolean     statusFlag    = false;
    /**
     * playMusic draws from this, so it has to be set before a random track is chosen.
     */
    public static Random      rng;
    public static int         hitCount;
    public static int         missCount;
    public static int         comboCount;
    public static int         bestCombo;
    // Kill scoring is credited only while this is nonzero.
    public static int         scoreEnabled  = 1;
    // Nonzero marker for an open direction in BotBrain's free-direction table.
    public static byte        pathMark      = 1;
    // 0 while the level is played, 1 while a menu is open over it.
    public static int         gameMode;
    public static byte        stateMenu     = 0;
    public static byte        stateGame     = 2;
    public static byte        statePause    = 3;
    /**
     * appendLog adds each message to this buffer followed by one space.
     */
    private static String     logBuffer     = "";

    public static void loadFonts() {
        fontCache = new BitmapFont("/font/font.png", "/font/font.txt", "/font/font.cfg", null);
        fontCache.altTag   = "`1~";
        fontCache.closeTag = "`0~";
        // The path has no leading slash because loadSprite adds one. If the load fails,
        // symbolSprite is left null instead of an exception being thrown.
        BitmapFont.symbolSprite = loadSprite("font/numbers_big.png", 14, 17);
        BitmapFont.loadIcons();
    }

    public static void updateMemoryStats() {
        // Both readings are divided by 1000, not 1024. The peak keeps the largest total-minus-free
        // value seen across calls. For example, 2,000,000 total and 500,000 free give 2000 and
        // 500, which is a use of 1500.
        memoryUsedKb = (int) Runtime.getRuntime().totalMemory() / 1000;
        memoryFreeKb = (int) Runtime.getRuntime().freeMemory() / 1000;
        if (memoryUsedKb - memoryFreeKb > peakMemoryKb) {
            peakMemoryKb = memoryUsedKb - memoryFreeKb;
        }
        // The Display is queried only while the cached count is still 0, so later calls skip the
        // query once an answer is nonzero. midlet.inst must already exist.
        if (colorCount == 0) {
            colorCount = Display.getDisplay(midlet.inst).numColors();
        }
        if (alphaLevelCount == 0) {
            alphaLevelCount = Display.getDisplay(midlet.inst).numAlphaLevels();
        }
    }

    public static void initGameState() {
        initDone = true;
        soundReady = true;
        softKeyLeft = -6;
        softKeyRight = -7;
        softKeyLeftAlt = -21;
        softKeyRightAlt = -22;
        // Numeric key codes equal the key's character code, so up, left, fire, right and down are
        // the 2, 4, 5, 6 and 8 keys. 49 is the 1 key, 48 the 0 key and 42 the star key.
        keyUp = 50;
        keyDown = 56;
        keyLeft = 52;
        keyRight = 54;
        keyFire = 53;
        keyOne = 49;
        keyZero = 48;
        keyZeroAlt = 48;
        keyStar = 42;
        keyStarAlt = 42;
        hintsOn = true;
        vibraOn = true;
        tipsOn = true;
        selectedSlot = 0;
        currentScreen = 0;
        busy = false;
        botCount = 0;
        mapIndex = 0;
        optionFlag = true;
        teamColor = 0;
        tier = 1;
        variant = 0;
        resetFlag = false;
        // Both volumes start at 40 with their switches on; getMusicVolume and getEffectsVolume
        // report 0 whenever the matching switch is off.
        musicVolume = 40;
        effectsVolume = 40;
        musicOn = true;
        sfxOn = true;
        extraFlag = false;
        pointerX = -1;
        pointerY = -1;
        networkConnected = false;
        lastSaveTime = 0L;
        playerNameRaw = "";
        // The id comes from the stored device id, or from the current time in milliseconds when
        // that is empty. It is cut to its last 14 characters, left-padded with zeros to exactly
        // 14, then reversed. For example, "12345" becomes "00000000012345" and then
        // "54321000000000".
        String id = PersistentStore.getDeviceId();
        if (id.equals("")) {
            id = "" + System.currentTimeMillis();
        }
        if (id.length() > 14) {
            id = id.substring(id.length() - 14, id.length());
        }
        while (id.length() < 14) {
            id = "0" + id;
        }
        String reversed = "";
        for (int i = id.length() - 1; i >= 0; i--) {
            reversed = reversed + id.charAt(i);
        }
        playerId = reversed;
        lowGfx = false;
        try {
            String platform = System.getProperty("microedition.platform").toLowerCase();
            ericssonPlatform = platform.indexOf("ericsson") != -1;
            isEricsson = ericssonPlatform;
            if (ericssonPlatform) {
                isEricsson = true;
            }
        } catch (Exception e) {
            ericssonPlatform = false;
            isEricsson = false;
        }
        lowGfx = true;
        ericssonPlatform = false;
        isEricsson = false;
        // The Bluetooth name is transliterated, falls back to "Player" when empty, and is then
        // recased to one capital followed by lower case, so "aBC" becomes "Abc". The empty check
        // keeps substring(0, 1) from throwing.
        playerName = transliterate(PersistentStore.getBluetoothName());
        if (playerName.equals("")) {
            playerName = "Player";
        }
        playerName = playerName.substring(0, 1).toUpperCase()
                   + playerName.substring(1, playerName.length()).toLowerCase();
        // resetLevelData runs before loadPlayerStats. Both set gold to 0, and the first also
        // recomputes the level cap through GameMenu.
        resetLevelData();
        loadPlayerStats();
    }

    /**
     * Resets per-level state. Weapon 0 starts known with a count of 50, and item 5 starts
     * known with a count of 3. The level cap is computed last, after these arrays exist.
     */
    public static void resetLevelData() {
        mode = 0;
        subMode = 0;
        seed = 0L;
        weaponCounts = new int[14];
        weaponKnown = new boolean[14];
        int i = 0;
        while (i < 14) {
            weaponCounts[i] = 0;
            weaponKnown[i] = false;
            i++;
        }
        weaponCounts[0] = 50;
        weaponKnown[0] = true;
        timeLimit = 200;
        gold = 0;
        statLevels = new int[11];
        i = 0;
        while (i < 11) {
            statLevels[i] = 0;
            i++;
        }
        itemCounts = new int[6];
        itemKnown = new boolean[6];
        i = 0;
        while (i < 6) {
            itemCounts[i] = 0;
            itemKnown[i] = false;
            i++;
        }
        itemCounts[5] = 3;
        itemKnown[5] = true;
        primaryWeapon = 0;
        secondaryWeapon = -1;
        GameMenu.computeLevelCap();
    }

    /**
     * Copies the per-slot defaults from the Bomb tables into both GameMenu and the player
     * arrays. This needs at least 14 weaponStartCounts and 6 itemStartCounts entries, or the copy throws.
     */
    public static void loadPlayerStats() {
        GameMenu.btWeaponCounts = new int[14];
        GameMenu.btItemCounts = new int[6];
        GameMenu.btStatLevels = new int[11];
        btCoins = 0;
        GameMenu.btCoins = 0;
        // GameMenu's arrays and these bt arrays are filled from the same Bomb tables but are
        // separate arrays, so later changes to one set leave the other unchanged.
        btWeaponCounts = new int[14];
        int i = 0;
        while (i < 14) {
            GameMenu.btWeaponCounts[i] = Bomb.weaponStartCounts[i];
            btWeaponCounts[i] = Bomb.weaponStartCounts[i];
            i++;
        }
        gold = 0;
        btStatLevels = new int[11];
        i = 0;
        while (i < 11) {
            btStatLevels[i] = 0;
            GameMenu.btStatLevels[i] = 0;
            i++;
        }
        btItemCounts = new int[6];
        i = 0;
        while (i < 6) {
            GameMenu.btItemCounts[i] = Bomb.itemStartCounts[i];
            btItemCounts[i] = Bomb.itemStartCounts[i];
            i++;
        }
    }

    /**
     * True in the campaign (game type 0) and in the team modes, match modes 1 and 2.
     */
    public static boolean isTeamGame() {
        if (GameWorld.gameType == 0) {
            return true;
        }
        // Outside game type 0, currentScreen alone decides: 1 or 2 gives true, and any other value
        // gives false.
        if (currentScreen != 1 && currentScreen != 2) {
            return false;
        }
        return true;
    }

    /**
     * Writes the value most significant byte first, so 258 gives {0, 0, 1, 2} and -1 gives four
     * bytes of -1; bytesToInt reverses it.
     */
    public static byte[] intToBytes(int val) {
        byte[] result = new byte[4];
        result[3] = (byte) val;
        result[2] = (byte)(val >> 8 & 255);
        result[1] = (byte)(val >> 16 & 255);
        result[0] = (byte)(val >> 24);
        return result;
    }

    /**
     * Reads the first four bytes only, so a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public static int bytesToInt(byte[] data) {
        return packBytes(data[0], data[1], data[2], data[3]);
    }

    /**
     * Each byte is masked to 0..255 before shifting, so a byte of -1 adds 255 instead of spreading
     * sign bits. The top byte's shift can make the sum negative, which restores any int written by
     * intToBytes exactly.
     */
    public static int packBytes(byte a, byte b, byte c, byte d) {
        int[] arr = new int[4];
        arr[0] = a & 255;
        arr[1] = b & 255;
        arr[2] = c & 255;
        arr[3] = d & 255;
        return (arr[0] << 24) + (arr[1] << 16) + (arr[2] << 8) + arr[3];
    }

    /**
     * Lays each int out as four big-endian bytes in array order, so n ints give 4n bytes.
     */
    public static byte[] intArrayToBytes(int[] data) {
        byte[] bytes = new byte[data.length << 2];
        int idx = 0;
        for (int i = 0; i < data.length; i++) {
            byte[] b = intToBytes(data[i]);
            for (int j = 0; j < 4; j++) {
                bytes[idx] = b[j];
                idx++;
            }
        }
        return bytes;
    }

    /**
     * The length is data.length / 4 rounded down, so 1 to 3 trailing bytes are ignored; for
     * example, 10 bytes give 2 ints.
     */
    public static int[] bytesToIntArray(byte[] data) {
        int[] result = new int[data.length / 4];
        int idx = 0;
        for (int i = 0; i < result.length; i++) {
            result[i] = packBytes(data[idx], data[idx + 1], data[idx + 2], data[idx + 3]);
            idx += 4;
        }
        return result;
    }

    /**
     * Tests the point (x, y) against the inclusive range 0..bx by 0..by, so (bx, by) itself is
     * inside and (-1, 0) is not.
     */
    public static boolean inBounds(int x, int y, int w, int h, int bx, int by) {
        if (x < 0 || y < 0 || x > bx || y > by) {
            return false;
        }
        return true;
    }

    /**
     * Prepends "/" to read the path from the resource root. Returns null when either the image or
     * the sheet cannot be built, so callers must handle a null sheet.
     */
    public static SpriteSheet loadSprite(String path, int w, int h) {
        Image img;
        try {
            img = Image.createImage("/" + path);
        } catch (Exception e) {
            String msg = "ERROR: loading sprite: " + path;
            return null;
        }
        try {
            return new SpriteSheet(img, w, h);
        } catch (Exception e) {
            String msg = "ERROR: loading sprite: " + path;
            return null;
        }
    }

    /**
     * Returns before touching soundPlayer when WAV playback is unsupported, which leaves every
     * sound id at 0. Otherwise soundPlayer must already exist, and each id is whatever addEffect
     * hands back for that file.
     */
    public static void loadSounds() {
        if (!SoundManager.wavSupported) {
            return;
        }
        explosionSoundId = soundPlayer.addEffect("/explosion.wav", 1, 200);
        jumpSoundId = soundPlayer.addEffect("/jump.wav", 1, 190);
        healSoundId = soundPlayer.addEffect("/heal.wav", 1, 180);
        openSoundId = soundPlayer.addEffect("/open.wav", 1, 170);
        deniedSoundId = soundPlayer.addEffect("/denied.wav", 1, 175);
        eggSoundId = soundPlayer.addEffect("/egg.wav", 0, 160);
        thunderSoundId = soundPlayer.addEffect("/thunder.wav", 1, 155);
        putSoundId = soundPlayer.addEffect("/put.wav", 0, 150);
        rakeSoundId = soundPlayer.addEffect("/rake.wav", 1, 140);
        infectSoundId = soundPlayer.addEffect("/infect.wav", 1, 130);
        buySoundId = soundPlayer.addEffect("/buy.wav", 0, 120);
        getSoundId = soundPlayer.addEffect("/get.wav", 0, 110);
        boinkSoundId = soundPlayer.addEffect("/boink.wav", 0, 100);
        death1SoundId = soundPlayer.addEffect("/death1.wav", 0, 70);
        death2SoundId = soundPlayer.addEffect("/death2.wav", 0, 70);
        pain1SoundId = soundPlayer.addEffect("/pain1.wav", 0, 50);
        pain2SoundId = soundPlayer.addEffect("/pain2.wav", 0, 50);
        throwSoundId = soundPlayer.addEffect("/throw.wav", 0, 30);
        moveSoundId = soundPlayer.addEffect("/move.wav", 0, 20);
        stepSoundId = soundPlayer.addEffect("/step.wav", 0, 10);
    }

    /**
     * Returns 0 when effects are switched off, so callers test a single value; playMusic does the
     * same with getMusicVolume.
     */
    public static int getEffectsVolume() {
        if (sfxOn) {
            return effectsVolume;
        }
        return 0;
    }

    public static int getMusicVolume() {
        if (musicOn) {
            return musicVolume;
        }
        return 0;
    }

    public static void appendLog(String msg) {
        logBuffer = logBuffer + msg + " ";
    }

    /**
     * screenState is set to -1 before the thread starts, so the value is already in place when
     * StartupThread first runs.
     */
    public static void startGameThread() {
        MainCanvas.screenState = -1;
        Thread thread = new StartupThread();
        thread.start();
    }

    /**
     * Returns the text unchanged if it fits. Otherwise any icon markup, from the first
     * ICON_OPEN_CHAR to the end, is kept whole, and its width plus that of "..." is taken from the
     * budget before the plain text is cut.
     */
    public static String truncateText(String text, int maxW, BitmapFont font) {
        if (font.measureWidth(text) <= maxW) {
            return text;
        }
        int iconStart = text.indexOf(BitmapFont.ICON_OPEN_CHAR);
        String iconCode;
        String baseText;
        if (iconStart < 0) {
            iconCode = "";
            baseText = text;
        } else {
            iconCode = text.substring(iconStart, text.length());
            baseText = text.substring(0, iconStart);
        }
        maxW -= font.measureWidth(iconCode);
        maxW -= font.measureWidth("...");
        String result = "";
        int i = 0;
        // Characters are added one at a time, and the first one that pushes the width past the
        // reduced budget is replaced by "...". If the plain part fits because only the icon made
        // the whole too wide, it is kept without an ellipsis.
        while (i < baseText.length()) {
            result = result + baseText.charAt(i);
            if (font.measureWidth(result) > maxW) {
                result = result.substring(0, result.length() - 1) + "...";
                break;
            }
            i++;
        }
        return result + iconCode;
    }

    /**
     * The name without its icon markup, such as a bot's difficulty suffix: the text before the
     * first icon, or the whole name when it has none.
     */
    public static String shortName(String name) {
        int iconStart = name.indexOf(BitmapFont.ICON_OPEN_CHAR);
        if (iconStart < 0) {
            return name;
        }
        return name.substring(0, iconStart);
    }

    /**
     * Track 1 plays music_game0 and track 2 plays music_game1; 0 or any value above 2 picks one of
     * the two at random. Nothing plays while music is off, at volume 0, or without MIDI support.
     */
    public static void playMusic(int trackIndex) {
        if (getMusicVolume() == 0 || !SoundManager.midiSupported) {
            return;
        }
        if (trackIndex == 0 || trackIndex > 2) {
            int rnd = rng.nextInt(2);
            soundPlayer.playMusic("/midi/music_game" + rnd + ".mid", 0);
        } else {
            int trackNum = trackIndex - 1;
            soundPlayer.playMusic("/midi/music_game" + trackNum + ".mid", 0);
        }
    }

    /**
     * Each branch matches two or four character codes and emits a Latin letter, a letter group, an
     * apostrophe or nothing. Every other character is copied unchanged, so a string with none of
     * the listed codes comes back equal to the input.
     */
    public static String transliterate(String input) {
        String result = "";
        int i = 0;
        while (i < input.length()) {
            char ch = input.charAt(i);
            String replacement;
            if (ch == 1072 || ch == 1040) {
                replacement = "a";
            } else if (ch == 1073 || ch == 1041) {
                replacement = "b";
            } else if (ch == 1074 || ch == 1042) {
                replacement = "v";
            } else if (ch == 1075 || ch == 1043) {
                replacement = "g";
            } else if (ch == 1076 || ch == 1044) {
                replacement = "d";
            } else if (ch == 1077 || ch == 1045 || ch == 1105 || ch == 1025) {
                replacement = "e";
            } else if (ch == 1078 || ch == 1046) {
                replacement = "zh";
            } else if (ch == 1079 || ch == 1047) {
                replacement = "z";
            } else if (ch == 1080 || ch == 1048) {
                replacement = "i";
            } else if (ch == 1081 || ch == 1049) {
                replacement = "j";
            } else if (ch == 1082 || ch == 1050) {
                replacement = "k";
            } else if (ch == 1083 || ch == 1051) {
                replacement = "l";
            } else if (ch == 1084 || ch == 1052) {
                replacement = "m";
            } else if (ch == 1085 || ch == 1053) {
                replacement = "n";
            } else if (ch == 1086 || ch == 1054) {
                replacement = "o";
            } else if (ch == 1087 || ch == 1055) {
                replacement = "p";
            } else if (ch == 1088 || ch == 1056) {
                replacement = "r";
            } else if (ch == 1089 || ch == 1057) {
                replacement = "s";
            } else if (ch == 1090 || ch == 1058) {
                replacement = "t";
            } else if (ch == 1091 || ch == 1059) {
                replacement = "u";
            } else if (ch == 1092 || ch == 1060) {
                replacement = "f";
            } else if (ch == 1093 || ch == 1061) {
                replacement = "h";
            } else if (ch == 1094 || ch == 1062) {
                replacement = "ts";
            } else if (ch == 1095 || ch == 1063) {
                replacement = "ch";
            } else if (ch == 1096 || ch == 1064) {
                replacement = "sh";
            } else if (ch == 1097 || ch == 1065) {
                replacement = "sch";
            } else if (ch == 1098 || ch == 1066) {
                replacement = "";
            } else if (ch == 1099 || ch == 1067) {
                replacement = "y";
            } else if (ch == 1100 || ch == 1068) {
                replacement = "'";
            } else if (ch == 1101 || ch == 1069) {
                replacement = "e";
            } else if (ch == 1102 || ch == 1070) {
                replacement = "ju";
            } else if (ch == 1103 || ch == 1071) {
                replacement = "ja";
            } else {
                replacement = "" + ch;
            }
            result = result + replacement;
            i++;
        }
        return result;
    }

    public static String mapPath(int level) {
        return "campaign/map" + level + ".map";
    }

    public static boolean mapExists(int level) {
        try {
            // Level 3 is read from /maps/campaign/map3.map. A missing resource gives a null
            // stream, and the exception it causes is caught and reported as false. A stream
            // reporting 0 available bytes also counts as absent.
            InputStream stream = midlet.inst.getClass().getResourceAsStream("/maps/" + mapPath(level));
            boolean exists = stream.available() != 0;
            stream.close();
            return exists;
        } catch (Exception e) {
            return false;
        }
    }

    public static void applyDamage(int slot, int factor) {
        if (!GameWorld.isFrozen() && GameWorld.levelActive) {
            // The charge is factor*10*weaponPrices/weaponPackSizes, floored at 0. For example, factor 2
            // with price 30 and pack size 3 takes 200. Nothing is charged while the world is frozen or no
            // level is active.
            gold -= factor * 10 * Bomb.weaponPrices[slot] / Bomb.weaponPackSizes[slot];
            if (gold < 0) {
                gold = 0;
            }
        }
    }

    /**
     * Same charge as applyDamage, but priced from the item tables: factor 1 with price 20 and pack
     * size 4 takes 50, floored at 0.
     */
    public static void applyDecay(int slot, int factor) {
        if (!GameWorld.isFrozen() && GameWorld.levelActive) {
            gold -= factor * 10 * Bomb.itemPrices[slot] / Bomb.itemPackSizes[slot];
            if (gold < 0) {
                gold = 0;
            }
        }
    }

    /**
     * Each unit of amount is worth 500 gold, so 3 adds 1500. A negative amount can lower gold but
     * never below 0.
     */
    public static void addGold(int amount) {
        gold += amount * 500;
        if (gold < 0) {
            gold = 0;
        }
    }
}
