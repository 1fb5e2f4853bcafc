/*
 * Builds, lays out, animates and dispatches every menu of the game: the main and pause menus, the
 * workshop list, the paged weapon grid, credits, text entry, Bluetooth lobbies and the
 * registration pages. Each menu is an array of MenuSlot entries. Each entry holds its own index, a
 * kind that activateItem switches on, and a parent index. layoutItem turns parent links into a
 * cascading tree, selectItem focuses one entry and aims the camera, and update eases the camera
 * toward that aim. A thread started by playMusic calls update and repaints every 40 ms. Key events
 * go to keyPressed, which picks navigation or an action depending on the current screen code.
 * Settings, campaign and Bluetooth inventories are read and written through PersistentStore and
 * shared with the rest of the game through static GameState fields.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameMenu implements DiscoveryCallback, Runnable {
    /**
     * While true, keyPressed and keyReleased drop every key. buildMenu sets it for menuState 7,
     * and only the unblockInput accessor clears it again.
     */
    private boolean inputBlocked;
    /**
     * Sub-state of screens 0 and 42. It is -1 after buildItems and 0 for the workshop list built
     * by closeSelectionAndReset. Values 1 to 7 pick the page buildMenu draws: country list,
     * country instructions, after sending, code accepted, code rejected, workshop purchase,
     * workshop message sent.
     */
    public int menuState;
    public static SpriteSheet softButtons;
    /**
     * While non-null this panel owns the screen: paint, update, keyPressed and keyReleased hand
     * everything to it. closePopup clears it and reacts to its menuMode.
     */
    public ScrollPanel popup = null;
    /**
     * Action kind that the workshop's fire key replays through activateItem(null).
     * closeSelectionAndReset sets it from its mode argument; -1 means no action. Kinds 4 and 5
     * come back here to start a Bluetooth host or client after the workshop is closed.
     */
    private int pendingAction = -1;
    /**
     * Index of the host entry, recorded by buildItems so a later return can reselect it through
     * returnScreen. btItemIndex and btWorkshopIndex serve the same purpose for the client and
     * Bluetooth workshop entries.
     */
    private int hostItemIndex;
    private int btItemIndex;
    /**
     * Slot to reselect in the main menu when the workshop is left with a soft key while not in a
     * game; set by the kind 4, 5 and 64 actions.
     */
    private int returnIndex;
    /**
     * Bluetooth-mode inventory kept apart from the campaign one, sized by the loops that fill it:
     * 14 weapon counts, 6 item counts and 11 stat levels. saveBtProgress copies it into the
     * matching GameState arrays, and loadBtAutosave fills it back.
     */
    public static int[] btWeaponCounts;
    public static int[] btItemCounts;
    public static int[] btStatLevels;
    public static int btCoins;
    private int btWorkshopIndex;
    public static boolean btMode;
    /**
     * Cleared only around the registerCheck call in closeSelectionAndReset. While cleared,
     * parseRegistration refreshes the country data without saving it, stamping the time or
     * rebuilding the menu, and tryRemoteRegistration reports no failure.
     */
    private static boolean persistRegistration = true;
    /**
     * Highest level index for which a map exists, found by computeLevelCap.
     */
    public static int levelCap;
    private boolean workshopMode;
    public int earnedCoins = 0;
    /**
     * Pixel offsets of the blinking dot drawn over statusBt1Sheet, indexed by the host's
     * connection count 0 to 6. Count 7 is the last icon and gets no dot.
     */
    private static final int[][] cornerOffsets = {
            { 24, 4 },
            { 28, 14 },
            { 24, 24 },
            { 14, 28 },
            { 4, 24 },
            { 0, 14 },
            { 4, 4 } };
    /**
     * True unless the code stored under "rk" matches the one derived from playerId. While true,
     * buildItems adds the kind 14 entry and records its index as settingsIndex.
     */
    private boolean unregistered = true;
    /**
     * Weapon-grid paging: nine cells per page. pageCount is 3 because the grid has twenty cells
     * (1-9, 10-18, 19-20).
     */
    private int pageIndex;
    private int pageCount = 3;
    /**
     * Position of the grid cursor. update eases it toward the selected cell, and paint draws
     * weaponsSheet frame 0 there.
     */
    private int viewportX;
    private int viewportY;
    /**
     * Device row waiting for the result of selectDevice. handleAction reads it once, resets it to
     * -1, and for action 1 marks that row's value.
     */
    public int pendingIndex = -1;
    /**
     * Key repeat. A direction press sets holdTicks to 8, so the first repeat fires after 8 update
     * ticks and later ones every 4. resetHold disarms it on every key event.
     */
    private int holdTicks = 0;
    private int holdDirection = -1;
    /**
     * One frame counter shared by the Bluetooth blink, which cycles 0 to 4, and the spinner and
     * result icon, which cycle 0 to 11.
     */
    private int animTick = -1;
    private int countryIndex;
    private int settingsIndex = 0;
    /**
     * Coins just gained in the workshop, set through setCoinGain. paint draws them rising by
     * coinGainTicks pixels, and update drops them after 40 ticks.
     */
    private int coinGain;
    private int coinGainTicks;
    public int creditsIndex;
    /**
     * Chosen by buildMenu: true for the country list, and for a country page when the system font
     * is used or the country's field 2 is "1".
     */
    public boolean wideLayout = false;
    /**
     * Pending SMS. update polls its status: 0 keeps waiting, 1 and 2 end the wait in different
     * ways on screens 52 and 55.
     */
    public SmsSender dialog = null;
    /**
     * Pending HTTP request, for the update check on screen 13 or the country data on screen 14.
     * While it is not done, run sleeps 100 ms each loop, and update consumes the response once
     * done is set.
     */
    private NetworkConnector httpRequest = null;
    /**
     * Set once parseRegistration has written the registration text to the record store. After
     * that, enterLevelSelect reads the stored copy instead of asking the network.
     */
    private boolean registered = false;
    public static SpriteSheet iconSheet;
    public static SpriteSheet signSheet;
    public static SpriteSheet loadingSpinner;
    private static SpriteSheet statusSheet;
    private static SpriteSheet statusBt1Sheet;
    private static SpriteSheet statusBt2Sheet;
    public static SpriteSheet bigIconsSheet;
    public static SpriteSheet phoneSheet;
    public static SpriteSheet charArrowsSheet;
    private static SpriteSheet smallArrowsSheet;
    private static SpriteSheet pagesSheet;
    public static SpriteSheet weaponsSheet;
    public static SpriteSheet menuCursorSheet;
    public static Image fragsWinImage;
    private static Image transparentImage;
    private static Image lineImage;
    public static Image infImage;
    public static Image bigIconsCircle;
    public static Image twIconImage;
    public static Image menuIconsImage;
    public static Image menuArrowsImage;
    public static SpriteSheet skillsSheet;
    public static SpriteSheet botIconsSheet;
    public static Image ffIconsImage;
    public static Image tbIconsImage;
    public static Image tipOffImage;
    public static Image vibroImage;
    public static Image volDotImage;
    public static Image volOffImage;
    public static SpriteSheet weaponsPsSheet;
    public static int fragCellW;
    public static int fragCellH;
    public boolean inGame;
    private boolean threadRunning;
    private boolean keyLocked;
    public static boolean noBluetooth;
    private int marginX;
    private int marginY;
    public int menuCellW;
    public int menuCellH;
    public int menuIconOffX;
    public int menuIconOffY;
    public int weaponOffX;
    public int weaponOffY;
    private int itemCount;
    public MenuSlot[] menuItems;
    /**
     * cameraX and cameraY are the offsets items are drawn with. targetCameraX and scrollY are
     * where update eases them to; selectItem sets both targets.
     */
    private int cameraX;
    private int cameraY;
    private int targetCameraX;
    public int scrollY;
    /**
     * Right and bottom extent of all reachable items in pixels, recomputed by selectItem and used
     * for camera clamping. On screen 34 these hold instead a count of nine-slice cells, 8 by 8.
     */
    private int worldW;
    private int worldH;
    /**
     * Index into menuItems of the focused entry; -1 means nothing is focused and paint then draws
     * no entries.
     */
    public int selectedIndex = -1;
    private boolean selectionChanged;
    private int camVelX;
    private int camVelY;
    private Thread animThread;
    public static GameMenu instance;
    public int arrowCellW;
    public int arrowCellH;
    /**
     * Current screen code. paint, update and keyPressed all branch on it first. For text entry it
     * equals the slot kind (33, 53 or 55).
     */
    public int screen;
    private boolean topBarVisible;
    public MenuSlot topBar;
    private boolean bottomBarVisible;
    public MenuSlot bottomBar;
    /**
     * Slot that the next builder or closePopup selects first; builders select it only when it is
     * above 0.
     */
    public int returnScreen;
    private ProtocolHandler protocol;
    public BluetoothServer session;
    /**
     * Last code passed to handleAction, or -1. paint maps it to a status icon; moveCursor and
     * activateItem clear it.
     */
    private int resultCode;
    public String[] mapNames;
    public Actor workshopTarget;
    /**
     * Credits scroll state. textScroll is the text's top y and textHeight the height drawColumn
     * returned last frame. textScrollMode turns true after the first key switches to manual
     * scrolling. scrollDone turns true once the text rests within bounds.
     */
    private int textScroll;
    private boolean textScrollMode = false;
    private int scrollVelocity = 0;
    /**
     * Held up and down flags that drive the accelerating scroll of the credits and of a long
     * country page; keyReleased and stopScroll clear them.
     */
    private boolean downHeld = false;
    private boolean upHeld = false;
    private int textHeight;
    private String creditsText;
    private boolean scrollDone;
    /**
     * First workshop index of the fourteen kind 42 weapon entries (6). gadgetStartIndex is the
     * first of the eleven kind 36 entries (26). Both are set by closeSelectionAndReset and used to
     * turn a slot index into a price-table index.
     */
    public static int weaponStartIndex;
    public static int gadgetStartIndex;
    /**
     * Flags and targets handed to the helper threads through the static accessors at the end of
     * the class.
     */
    private boolean connectDone;
    private int pendingMode;
    private int pendingLevel;
    public int pendingTarget;
    private boolean restartFlag;
    private boolean exitFlag;
    private boolean clientOutdated;
    private boolean hostOutdated;
    public boolean prevSoundState;
    public int popupVariant;
    /**
     * Source of the registration text being parsed: 0 the HTTP reply, 1 the stored record, 2 the
     * bundled file, 3 the descriptor properties. parseRegistration honours yes/no lines only for 0
     * and skips the ten-field check for 3.
     */
    private int registrationState;
    /**
     * Country records kept as raw ';'-separated lines, plus the split fields of the chosen one.
     * Fields used here: 0 name, 1 id, 2 wide flag, 3 and 4 message texts, 5 and 6 numbers, 7 and 8
     * cost texts, 9 price.
     */
    private Vector countryLines;
    private String[] countryFields;
    /**
     * 14 consonants times 5 vowels give the 70 syllables that encodeDigits uses as base-70 digits.
     */
    private static String[] consonants = { "b", "d", "f", "g", "h", "k", "l", "m", "n", "p", "s", "t", "v", "z" };
    private static String[] vowels = { "a", "e", "i", "o", "u" };
    /**
     * Base price from the last computePrice call, before the coin surcharge.
     */
    private int cachedPrice = 0;

    public GameMenu() {
        // Only the last constructed menu is reachable through instance; initialize must run before
        // any screen is used.
        instance = this;
    }

    public final void initialize() {
        // A sixth of the screen on each axis. selectItem uses these margins to keep the menu's
        // outer edges near the screen border.
        this.marginX = GameState.screenWidth / 6;
        this.marginY = GameState.screenHeight / 6;
        DataInputStream stream = null;
        try {
            // available() is taken as the whole size of the resource. The ';'-split fields used
            // are 0 platform name, 3 device id, 4 start time in milliseconds and 5 build tag. Any
            // failure, including a short line, leaves the values that were already assigned.
            byte[] data = new byte[(stream = new DataInputStream(this.getClass().getResourceAsStream("/info.txt")))
                    .available()];
            stream.read(data);
            String[] fields = NetworkConnector.split(new String(data, "UTF-8"), ";".charAt(0));
            GameState.platformName = fields[0];
            GameState.deviceId = fields[3];
            GameState.startTime = Long.parseLong(fields[4]);
            GameState.buildTag = fields[5];
        } catch (Exception e) {
        }
        long lastCheck;
        // The later of the last saved time and the start time is the reference for the age test.
        if (GameState.lastSaveTime > GameState.startTime) {
            lastCheck = GameState.lastSaveTime;
        } else {
            lastCheck = GameState.startTime;
        }
        // 30 days since the last update check
        if (System.currentTimeMillis() - lastCheck > 2592000000L) {
            GameState.networkConnected = true;
        }
        // stream stays null when the resource is missing, and the catch absorbs the resulting
        // exception.
        try {
            stream.close();
        } catch (Exception ignore) {
        }
        // Strings load before anything that shows text. The two autosave loads then fill the
        // campaign and Bluetooth inventories before any menu reads them.
        Strings.loadStrings();
        loadAutosave();
        loadBtAutosave();
        GameState.loadSounds();
        GameState.optionFlag = false;
        // Credits text drawn on screen 15. The font cache's closeTag and openTag switch style
        // around each heading, altTag follows the title, and statusText supplies the version line.
        this.creditsText = "Pipy vs Boba" + GameState.fontCache.altTag + "\nversion " + GameState.statusText
                + "\n\n" + GameState.fontCache.closeTag + "Directed by:" + GameState.fontCache.openTag
                + "\nPetrov Anton\nSidorov Oleg\n\n" + GameState.fontCache.closeTag + "Produced by:"
                + GameState.fontCache.openTag + "\nKuznetsov Ilya\n\n" + GameState.fontCache.closeTag
                + "Programmed by:" + GameState.fontCache.openTag
                + "\nSmirnov Denis\nKuznetsov Ilya\nVolkova Anna\n\n" + GameState.fontCache.closeTag
                + "Art by:" + GameState.fontCache.openTag + "\nPopov Igor\nLebedev Roman\n\n"
                + GameState.fontCache.closeTag + "Music by:" + GameState.fontCache.openTag
                + "\nDJ Sample\nwww.music.example\n\n" + GameState.fontCache.closeTag + "Marketing by:"
                + GameState.fontCache.openTag + "\nMorozov Yuri\n\n" + GameState.fontCache.closeTag
                + "Level design by:" + GameState.fontCache.openTag
                + "\nSmirnov Denis\nVolkova Anna\n\nhello@studio.example\nstudio.example\nm.studio.example\n\n(c) 2010-2011\nExample Studio Ltd.";
        // Devices with pointer input get 40-pixel soft buttons, all others 20-pixel ones.
        if (BaseCanvas.pointerSupported) {
            softButtons = GameState.loadSprite("sscrbuttons_big.png", 40, 40);
        } else {
            softButtons = GameState.loadSprite("sscrbuttons.png", 20, 20);
        }
        // A single try guards these loads: the first failure stops there and leaves every later
        // image field null. weaponsSheet and iconSheet sit in their own try, so their failure does
        // not cut the sequence short.
        try {
            menuCursorSheet = GameState.loadSprite("menu/menu_cursor.png", 14, 26);
            skillsSheet = GameState.loadSprite("menu/skills_shevron.png", 11, 10);
            transparentImage = Image.createImage("/menu/transparent.png");
            charArrowsSheet = GameState.loadSprite("char_arrows.png", 20, 20);
            smallArrowsSheet = GameState.loadSprite("menu/small_arrows.png", 5, 5);
            lineImage = Image.createImage("/menu/line.png");
            fragsWinImage = Image.createImage("/menu/fragswin.png");
            try {
                weaponsSheet = new SpriteSheet(Image.createImage("/menu/weapons.png"), 44, 44);
            } catch (Exception ignore) {
            }
            statusSheet = GameState.loadSprite("menu/status.png", 22, 22);
            statusBt1Sheet = GameState.loadSprite("menu/status_bt1.png", 34, 34);
            statusBt2Sheet = GameState.loadSprite("menu/status_bt2.png", 6, 6);
            bigIconsSheet = GameState.loadSprite("menu/big_icons.png", 38, 38);
            bigIconsCircle = Image.createImage("/menu/big_icons_circle.png");
            twIconImage = Image.createImage("/menu/icon_tw.png");
            phoneSheet = GameState.loadSprite("menu/phone.png", 22, 30);
            try {
                iconSheet = new SpriteSheet(Image.createImage("/menu/icons.png"), 34, 34);
            } catch (Exception ignore) {
            }
            menuIconsImage = Image.createImage("/menu/menu_icons.png");
            infImage = Image.createImage("/menu/inf.png");
            menuArrowsImage = Image.createImage("/menu/menu_arrows.png");
            // The frame image is a 3 by 3 nine-slice, so one cell is a third of each dimension.
            fragCellW = fragsWinImage.getWidth() / 3;
            fragCellH = fragsWinImage.getHeight() / 3;
            // The menu icon image holds two cells side by side. The offsets centre a 34-pixel icon
            // in one cell; for example, a 50-pixel cell gives (50 - 34) / 2 = 8.
            this.menuCellW = menuIconsImage.getWidth() / 2;
            this.menuCellH = menuIconsImage.getHeight();
            this.menuIconOffX = (this.menuCellW - 34) / 2;
            this.menuIconOffY = (this.menuCellH - 34) / 2;
            if (weaponsSheet != null) {
                // The same centring for a weapon frame inside a menu cell, skipped when the weapon
                // sheet failed to load.
                this.weaponOffX = (this.menuCellW - weaponsSheet.frameWidth) / 2;
                this.weaponOffY = (this.menuCellH - weaponsSheet.frameHeight) / 2;
            }
            this.arrowCellW = menuArrowsImage.getWidth() / 4;
            this.arrowCellH = menuArrowsImage.getHeight();
            pagesSheet = GameState.loadSprite("menu/pages.png", 6, 6);
            signSheet = GameState.loadSprite("menu/signs.png", 12, 12);
            botIconsSheet = GameState.loadSprite("menu/icons_bot.png", 18, 18);
            weaponsPsSheet = GameState.loadSprite("menu/weapons_ps.png", 10, 10);
            ffIconsImage = Image.createImage("/menu/icons_ff.png");
            Image.createImage("/menu/icons_play.png");
            tbIconsImage = Image.createImage("/menu/icons_tb.png");
            tipOffImage = Image.createImage("/menu/icons_tip-off.png");
            vibroImage = Image.createImage("/menu/icons_vibro.png");
            volDotImage = Image.createImage("/menu/icons_vol-dot.png");
            volOffImage = Image.createImage("/menu/icons_vol-off.png");
        } catch (Exception ignore) {
        }
        NameInputMenu.loadImages(this);
        this.resultCode = -1;
        startLevelHelper();
        this.returnScreen = 1;
        // The code stored under "rk" is compared with one derived from playerId. The same steps
        // are repeated in enterWithCheck, activateItem's cases 4 and 5, restartLevel,
        // reloadSettings and continueGame.
        PersistentStore store = new PersistentStore("settings", true);
        try {
            GameState.playerNameRaw = store.getString("rk");
        } catch (Exception _ex) {
            GameState.playerNameRaw = "";
        }

        if (GameState.playerNameRaw == null) {
            GameState.playerNameRaw = "";
        }
        String stored = GameState.playerId;
        String digits = "";
        String digits2 = "";

        // Keeps the digits at even positions, each replaced by 9 minus itself. For example,
        // "123456" keeps 1, 3 and 5 and gives "864".
        for (int pos = 0; pos < stored.length(); pos++) {
            if (pos % 2 == 0) {
                digits = digits + (9 - Integer.parseInt(stored.substring(pos, pos + 1)));
            }
        }

        // Reads digits from the end and inverts each again, so digits2 is the even-position digits
        // in reverse order. Continuing the example, "864" becomes "531". A non-digit in playerId
        // makes parseInt throw.
        for (int pos = 0; pos < digits.length(); pos++) {
            digits2 = digits2
                    + (9 - Integer.parseInt(digits.substring(
                            digits.length() - 1 - pos, digits.length()
                                    - pos)));
        }

        String enc = encodeDigits(digits2);
        String entered = "";

        // Spaces in the stored code are dropped before comparing, so a code typed with spaces
        // still matches.
        for (int pos = 0; pos < GameState.playerNameRaw.length(); pos++) {
            if (GameState.playerNameRaw.charAt(pos) != ' ') {
                entered = entered + GameState.playerNameRaw.charAt(pos);
            }
        }

        if (enc.equals(entered)) {
            this.unregistered = false;
        } else {
            this.unregistered = true;
        }

        try {
            store.dispose();
        } catch (Exception _ex) {
        }

        // Room for 100 entries. Every builder writes from index 0 upward and keeps itemCount as
        // the last index it used.
        this.menuItems = new MenuSlot[100];
        Strings.currentIndex = -1;
        // The condition is constant, so this always marks the selection changed and builds the
        // main menu.
        if (-1 == -1) {
            this.selectionChanged = true;
            buildItems();
        } else if (Strings.currentIndex != -2) {
            GameState.pointerY = Strings.currentIndex;
            this.selectionChanged = true;
            buildItems();
        }

        // Clearing the flag ends the splash: paint, update and input run normally from here.
        GameState.visible = false;
    }

    private void updateCamera() {
        // Sets the camera velocity fields from the gap between camera and target, five units per
        // pixel; update later adds each frame's movement to them.
        this.camVelX = (this.cameraX - this.targetCameraX) * 5;
        this.camVelY = (this.cameraY - this.scrollY) * 5;
    }

    public final void buildItems() {
        try {
            // Any Throwable from the class lookup or the local device query, including a missing
            // class, marks Bluetooth unavailable. Nothing in this method sets the flag back.
            Class.forName("javax.bluetooth.LocalDevice");
            LocalDevice.getLocalDevice().getFriendlyName();
        } catch (Throwable _ex) {
            noBluetooth = true;
        }

        // Returning to the main menu resets the screen, hides both soft-key bars and leaves
        // in-game mode.
        this.screen = 0;
        this.topBarVisible = false;
        this.bottomBarVisible = false;
        this.inGame = false;
        this.menuState = -1;
        // Slot 0 is the invisible root with parent -1, and top-level entries use parent 0. In this
        // method every parent is created before its children, which layoutItem's first pass needs
        // because it reads the parent's frame.
        this.menuItems[0] = new MenuSlot(0, this, -1, -1);
        this.menuItems[1] = new MenuSlot(1, this, 1, 0);
        this.menuItems[2] = new MenuSlot(2, this, 3, 0);
        int mainMenuIdx = 3;
        // The kind 17 entry under slot 1 exists only once at least one level is completed.
        if (GameState.mode > 0) {
            this.menuItems[3] = new MenuSlot(3, this, 17, 1);
            mainMenuIdx++;
        }

        this.settingsIndex = -1;
        // The kind 14 entry appears only while unregistered, and its index is kept so the
        // save-error screen can return to it.
        if (this.unregistered) {
            this.menuItems[mainMenuIdx] = new MenuSlot(mainMenuIdx, this, 14, 0);
            this.settingsIndex = mainMenuIdx;
            mainMenuIdx++;
        }

        // g1 to g4 remember group parents so later entries can hang off them. Indices shift by one
        // for each optional entry above.
        int g1 = mainMenuIdx;
        this.menuItems[mainMenuIdx] = new MenuSlot(mainMenuIdx, this, 9, 0);
        mainMenuIdx++;
        int g2 = mainMenuIdx;
        this.menuItems[mainMenuIdx] = new MenuSlot(mainMenuIdx, this, 38, 0);
        mainMenuIdx++;
        this.menuItems[mainMenuIdx] = new MenuSlot(mainMenuIdx, this, 10, g1);
        mainMenuIdx++;
        this.menuItems[mainMenuIdx] = new MenuSlot(mainMenuIdx, this, 11, g1);
        mainMenuIdx++;
        int g3 = mainMenuIdx;
        this.menuItems[mainMenuIdx] = new MenuSlot(mainMenuIdx, this, 26, 2);
        mainMenuIdx++;
        this.btItemIndex = mainMenuIdx;
        this.menuItems[mainMenuIdx] = new MenuSlot(mainMenuIdx, this, 5, 2);
        mainMenuIdx++;
        this.btWorkshopIndex = mainMenuIdx;
        this.menuItems[mainMenuIdx] = new MenuSlot(mainMenuIdx, this, 64, 2);
        mainMenuIdx++;
        this.menuItems[mainMenuIdx] = new MenuSlot(mainMenuIdx, this, 33, 2);
        mainMenuIdx++;
        this.creditsIndex = mainMenuIdx;
        this.menuItems[mainMenuIdx] = new MenuSlot(mainMenuIdx, this, 15, g2);
        mainMenuIdx++;
        this.menuItems[mainMenuIdx] = new MenuSlot(mainMenuIdx, this, 35, g2);
        mainMenuIdx++;
        // Builds tagged NOUPD leave out the kind 13 update entry.
        if (GameState.buildTag.indexOf("NOUPD") == -1) {
            this.menuItems[mainMenuIdx] = new MenuSlot(mainMenuIdx, this, 13, g2);
            mainMenuIdx++;
        }

        this.menuItems[mainMenuIdx] = new MenuSlot(mainMenuIdx, this, 29, g3);
        mainMenuIdx++;
        this.menuItems[mainMenuIdx] = new MenuSlot(mainMenuIdx, this, 28, g3);
        mainMenuIdx++;
        int g4 = mainMenuIdx;
        this.menuItems[mainMenuIdx] = new MenuSlot(mainMenuIdx, this, 56, g3);
        mainMenuIdx++;
        this.menuItems[mainMenuIdx] = new MenuSlot(mainMenuIdx, this, 16, 0);
        mainMenuIdx++;
        this.menuItems[mainMenuIdx] = new MenuSlot(mainMenuIdx, this, 37, g1);
        mainMenuIdx++;
        this.menuItems[mainMenuIdx] = new MenuSlot(mainMenuIdx, this, 25, g1);
        mainMenuIdx++;
        // The kind 55 entry needs a build tag without NOF and a non-empty device id read from
        // info.txt.
        if (GameState.buildTag.indexOf("NOF") == -1
                && !GameState.deviceId.equals("")) {
            this.menuItems[mainMenuIdx] = new MenuSlot(mainMenuIdx, this, 55, g2);
            mainMenuIdx++;
        }

        // The last six entries go at fixed offsets: hostItemIndex is the kind 4 entry under g3,
        // and the last four hang under g4.
        this.hostItemIndex = mainMenuIdx;
        this.menuItems[mainMenuIdx] = new MenuSlot(mainMenuIdx, this, 4, g3);
        this.menuItems[mainMenuIdx + 1] = new MenuSlot(mainMenuIdx + 1, this, 58, 2);
        this.menuItems[mainMenuIdx + 2] = new MenuSlot(mainMenuIdx + 2, this, 27, g4);
        this.menuItems[mainMenuIdx + 3] = new MenuSlot(mainMenuIdx + 3, this, 57, g4);
        this.menuItems[mainMenuIdx + 4] = new MenuSlot(mainMenuIdx + 4, this, 59, g4);
        this.menuItems[mainMenuIdx + 5] = new MenuSlot(mainMenuIdx + 5, this, 30, g4);
        mainMenuIdx += 6;
        // mainMenuIdx is the next free index, so itemCount becomes the last used one; slot 0 is
        // never counted.
        this.itemCount = mainMenuIdx - 1;
        this.selectedIndex = -1;

        this.worldW = 0;
        this.worldH = 0;

        // Laid out in index order, so each parent has its frame and position before its children
        // are placed.
        for (int i = 0; i <= this.itemCount; ++i) {
            layoutItem(i, true);
        }

        // Reselects the entry remembered in returnScreen, which initialize sets to 1.
        if (this.returnScreen > 0) {
            selectItem(this.returnScreen);
        }

        MainCanvas.showLevelSelect();
        updateCamera();
    }

    private void layoutItem(int itemIdx, boolean firstPass) {
        // Places one slot relative to its parent. frame is its depth: odd depths stack downward in
        // a column under the parent, even depths run rightward in a row. The parent's extra holds
        // the running offset and level counts the children placed. Only the first pass derives
        // frame from the parent.
        if (this.menuItems == null) {
            return;
        }

        if (itemIdx < 0) {
            return;
        }

        if (this.menuItems[itemIdx] == null) {
            return;
        }

        // The first pass gives each child a depth one more than its parent; the root has frame 0
        // in the main menu, so top-level entries get 1.
        if (this.menuItems[itemIdx].parentSlot >= 0 && firstPass) {
            this.menuItems[itemIdx].frame = this.menuItems[this.menuItems[itemIdx].parentSlot].frame + 1;
        }

        if (this.menuItems[itemIdx].frame != 0
                && this.menuItems[itemIdx].parentSlot >= 0) {
            // Column case, where extra == 0 marks the first child of this pass. For example, a
            // parent 20 high at y 0 and children 16 high: extra starts at 20 / 2 + 8 = 18, the
            // first child lands at 18 + 8 = 26 and extra becomes 30, so the next such child lands
            // at 38. Consecutive children overlap by 4 pixels.
            if (this.menuItems[itemIdx].frame % 2 == 1) {
                this.menuItems[itemIdx].targetX = this.menuItems[this.menuItems[itemIdx].parentSlot].targetX;
                if (this.menuItems[this.menuItems[itemIdx].parentSlot].extra == 0) {
                    this.menuItems[this.menuItems[itemIdx].parentSlot].extra = this.menuItems[this.menuItems[itemIdx].parentSlot].getDrawHeight()
                            / 2 + 8;
                }

                this.menuItems[itemIdx].targetY = this.menuItems[this.menuItems[itemIdx].parentSlot].targetY
                        + this.menuItems[this.menuItems[itemIdx].parentSlot].extra
                        + this.menuItems[itemIdx].getDrawHeight() / 2;
                (this.menuItems[this.menuItems[itemIdx].parentSlot].level)++;
                this.menuItems[this.menuItems[itemIdx].parentSlot].extra += this.menuItems[itemIdx].getDrawHeight() - 4;
                return;
            }
            // Row case: the same steps with widths and x, starting half the parent's width plus 8
            // to its right.
            this.menuItems[itemIdx].targetY = this.menuItems[this.menuItems[itemIdx].parentSlot].targetY;
            if (this.menuItems[this.menuItems[itemIdx].parentSlot].extra == 0) {
                this.menuItems[this.menuItems[itemIdx].parentSlot].extra = this.menuItems[this.menuItems[itemIdx].parentSlot].getWidth()
                        / 2 + 8;
            }

            this.menuItems[itemIdx].targetX = this.menuItems[this.menuItems[itemIdx].parentSlot].targetX
                    + this.menuItems[this.menuItems[itemIdx].parentSlot].extra
                    + this.menuItems[itemIdx].getWidth() / 2;
            (this.menuItems[this.menuItems[itemIdx].parentSlot].level)++;
            this.menuItems[this.menuItems[itemIdx].parentSlot].extra += this.menuItems[itemIdx].getWidth() - 4;
            return;
        }
        // The root, and anything at depth 0, sits at the origin.
        this.menuItems[itemIdx].targetX = 0;
        this.menuItems[itemIdx].targetY = 0;
    }

    public final void paint(Graphics graphics) {
        // While the splash is up, only it is drawn. loading is set so the first frame that draws
        // entries afterwards can clear it.
        if (GameState.visible) {
            GameState.loading = true;
            MainCanvas.drawSplash(graphics);
            return;
        }

        if (this.popup != null) {
            this.popup.paint(graphics);
            return;
        }

        // Screen 34 is the weapon grid, drawn over the running game world with no black clear.
        if (this.screen == 34) {
            GameState.world.paint(graphics);
            int panelY = this.cameraY;

            // A nine-slice panel worldW by worldH cells. The first row and column use the left or
            // top slice, the last ones the right or bottom slice, and all others the middle. For
            // example, with worldW 8, column 1 takes x 0, columns 2 to 7 take fragCellW and column
            // 8 takes 2 * fragCellW.
            for (int i = 1; i <= this.worldH; ++i) {
                int panelX = this.cameraX;

                for (int j = 1; j <= this.worldW; ++j) {
                    int cellX;
                    if (j == 1) {
                        cellX = 0;
                    } else if (j == this.worldW) {
                        cellX = fragCellW << 1;
                    } else {
                        cellX = fragCellW;
                    }

                    int cellY;
                    if (i == 1) {
                        cellY = 0;
                    } else if (i == this.worldH) {
                        cellY = fragCellH << 1;
                    } else {
                        cellY = fragCellH;
                    }

                    graphics.drawRegion(fragsWinImage, cellX, cellY,
                            fragCellW, fragCellH, 0, panelX, panelY, 0);
                    panelX += fragCellW;
                }

                panelY += fragCellH;
            }

            // The cursor sits at the viewport plus the camera's remaining gap to its target; once
            // the camera settles the gap is zero.
            if (this.selectedIndex != -1) {
                weaponsSheet.frameIndex = 0;
                weaponsSheet.setPosition(this.viewportX + this.cameraX - this.targetCameraX,
                        this.viewportY + this.cameraY - this.scrollY);
                weaponsSheet.draw(graphics);
            }

            // Only the current page's nine cells are drawn; page 1, for example, covers indices 10
            // to 18.
            for (int itemIdx = 1; itemIdx <= this.itemCount; ++itemIdx) {
                if (itemIdx >= this.pageIndex * 9 + 1
                        && itemIdx <= this.pageIndex * 9 + 9
                        && this.menuItems[itemIdx].isReachable()) {
                    this.menuItems[itemIdx].draw(
                            graphics,
                            this.cameraX - this.targetCameraX,
                            this.cameraY - this.scrollY);
                }
            }

            // The page dots are centred under the panel. The start is the panel width minus the
            // dot widths minus the one-pixel gaps between dots, halved.
            int itemX = this.cameraX
                    + (this.worldW * fragCellW
                            - pagesSheet.frameWidth * this.pageCount
                            - this.pageCount + 1) / 2;
            int itemY;
            // Dots sit 10 pixels above the panel's bottom, pulled back onto the screen when they
            // would run past its lower edge.
            if ((itemY = this.cameraY + this.worldH * fragCellH
                    - pagesSheet.frameHeight - 10) + pagesSheet.frameHeight + 1 > GameState.screenHeight) {
                itemY = GameState.screenHeight - pagesSheet.frameHeight - 1;
            }

            for (int dotIdx = 0; dotIdx < this.pageCount; ++dotIdx) {
                pagesSheet.frameIndex = dotIdx == this.pageIndex ? 0 : 1;
                pagesSheet.setPosition(itemX, itemY);
                pagesSheet.draw(graphics);
                itemX += pagesSheet.frameWidth + 1;
            }

            return;
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, GameState.screenWidth,
                GameState.screenHeight);
        // Screens 33, 53, and 55 before its dialog exists are text entry, drawn at the end by
        // NameInputMenu; everything else takes this branch.
        if (this.screen != 33 && this.screen != 53
                && (this.screen != 55 || this.dialog != null)) {
            // Credits: drawText returns the drawn height, and a negative value restarts the text
            // from the bottom edge.
            if (this.screen == 15) {
                this.textHeight = GameState.fontCache.drawText(
                        graphics,
                        this.creditsText,
                        GameState.screenWidth / 2, this.textScroll,
                        GameState.screenWidth - 4, 2);
                if (this.textHeight < 0) {
                    this.textScroll = GameState.screenHeight - 1;
                }

                return;
            }

            // Entries are drawn only while something is focused; the first such frame after the
            // splash clears loading.
            if (this.selectedIndex != -1) {
                if (GameState.loading) {
                    GameState.loading = false;
                }

                for (int i = 1; i <= this.itemCount; ++i) {
                    if (this.menuItems[i].isReachable()) {
                        this.menuItems[i].draw(
                                graphics,
                                this.cameraX, this.cameraY);
                    }
                }
            }

            if (this.topBarVisible) {
                this.topBar.draw(graphics, 0, 0);
            }

            if (this.bottomBarVisible) {
                this.bottomBar.draw(graphics, 0, 0);
            }

            // frame picks a statusSheet icon drawn inside the spinner: -1 draws nothing, and 10
            // draws the spinner alone.
            int frame = -1;
            // Every screen except the client screens 5 and 8 while a protocol object exists; those
            // take the else-if below.
            if (this.screen != 5 && this.screen != 8 || this.protocol == null) {
                // Host lobby: the icon shows the connection count capped at 7, and counts below 7
                // add a dot that blinks at that count's corner.
                if (this.screen == 4 && this.session != null) {
                    if (!this.session.stopped) {
                        int iconIdx = -1;
                        this.animTick++;
                        if (this.animTick > 4) {
                            this.animTick = 0;
                        }
                        int blink = this.animTick;
                        // States 0, 1, 3 and 4 show the same count icon; any other state shows
                        // none.
                        switch (this.session.state) {
                        case 0:
                        case 1:
                            if ((iconIdx = this.session.getConnectionCount()) > 7) {
                                iconIdx = 7;
                            }
                            break;
                        case 3:
                        case 4:
                            if ((iconIdx = this.session.getConnectionCount()) > 7) {
                                iconIdx = 7;
                            }
                            break;
                        default:
                            break;
                        }
                        if (iconIdx != -1) {
                            int iconX = GameState.screenWidth
                                    - statusBt1Sheet.frameWidth - 12;
                            statusBt1Sheet.frameIndex = iconIdx;
                            statusBt1Sheet.setPosition(iconX, 12);
                            statusBt1Sheet.draw(graphics);
                            if (iconIdx != 7) {
                                statusBt2Sheet.frameIndex = blink;
                                statusBt2Sheet.setPosition(
                                        iconX + cornerOffsets[iconIdx][0],
                                        12 + cornerOffsets[iconIdx][1]);
                                statusBt2Sheet.draw(graphics);
                            }
                        }

                        // In state 1 with tips on, the waiting text and the current count appear
                        // under the icon.
                        if (GameState.tipsOn && this.session.state == 1) {
                            if (Strings.systemFont) {
                                graphics.setColor(255, 255, 255);
                                BitmapFont.drawWrappedText(
                                        graphics,
                                        Strings.getSpecialString(15)
                                                + "\n"
                                                + Strings.getSpecialString(16)
                                                + " "
                                                + this.session.getConnectionCount(), 6,
                                        22 + loadingSpinner.frameHeight,
                                        GameState.screenWidth - 12, 0);
                            } else {
                                GameState.fontCache.drawText(
                                        graphics,
                                        Strings.getSpecialString(15)
                                                + "\n"
                                                + Strings.getSpecialString(16)
                                                + " "
                                                + this.session.getConnectionCount(), 6,
                                        22 + loadingSpinner.frameHeight,
                                        GameState.screenWidth - 12, 0);
                            }
                        }
                    }
                } else if (this.screen == 13 && this.resultCode == -1) {
                    frame = 4;
                } else if (this.screen == 14 && this.resultCode == -1
                        && this.httpRequest != null) {
                    frame = 4;
                } else if (this.screen != 52
                        && (this.screen != 55 || this.dialog == null)
                        || this.resultCode != -1) {
                    // The message picked depends on the screen: 70 and 71 for version mismatches,
                    // 32, 25 and 63 for the confirmation and save-error screens, and 45 and 46 for
                    // results. The workshop-purchase page in state 7 shows only the spinner.
                    if (this.screen == 70) {
                        drawMessage(graphics, 1, "Old version! Please update (menu or wap.example)", true);
                    } else if (this.screen == 71) {
                        drawMessage(graphics, 1, "Server is old! Please update it (menu or wap.example)", true);
                    } else if (this.screen == 32) {
                        drawMessage(graphics, 0, Strings.getSpecialString(24), GameState.tipsOn);
                    } else if (this.screen == 25) {
                        drawMessage(graphics, 0, Strings.getSpecialString(37), true);
                    } else if (this.screen == 63) {
                        drawMessage(graphics, 4, Strings.getSpecialString(20), GameState.tipsOn);
                    } else if (this.screen == 46) {
                        drawMessage(graphics, 3, Strings.getSpecialString(22), GameState.tipsOn);
                    } else if (this.screen == 45) {
                        // popupVariant 2, set by showResult after the last level, swaps the
                        // winning text and icon.
                        if (this.popupVariant == 2) {
                            drawMessage(graphics, 1, Strings.getSpecialString(23), GameState.tipsOn);
                        } else {
                            drawMessage(graphics, 3, Strings.getSpecialString(21), GameState.tipsOn);
                        }
                    } else if (this.screen == 42 && this.menuState == 7) {
                        frame = 10;
                    }
                } else {
                    frame = 6;
                }
            } else if (!this.protocol.connected) {
                switch (this.protocol.status) {
                case 1:
                    frame = 0;
                    break;
                case 3:
                case 4:
                    frame = 1;
                    break;
                case 5:
                    frame = 2;
                    break;
                default:
                    break;
                }
            }

            // The spinner cycles frames 0 to 11 in the top-right corner, and the status icon is
            // centred inside it.
            if (frame != -1) {
                this.animTick++;
                if (this.animTick > 11) {
                    this.animTick = 0;
                }

                loadingSpinner.frameIndex = this.animTick;
                loadingSpinner.setPosition(GameState.screenWidth - loadingSpinner.frameWidth
                        - 12, 12);
                loadingSpinner.draw(graphics);
                if (frame != 10) {
                    statusSheet.frameIndex = frame;
                    statusSheet.setPosition(GameState.screenWidth
                            - loadingSpinner.frameWidth - 12
                            + (loadingSpinner.frameWidth - statusSheet.frameWidth) / 2, 12
                            + (loadingSpinner.frameHeight - statusSheet.frameHeight) / 2);
                    statusSheet.draw(graphics);
                }

                // Tip shown while the client is still searching and has found no device.
                if (GameState.tipsOn && this.screen == 5 && this.protocol != null
                        && !this.protocol.connected
                        && this.protocol.status == 1
                        && this.protocol.getDeviceCount() == 0) {
                    if (Strings.systemFont) {
                        graphics.setColor(255, 255, 255);
                        BitmapFont.drawWrappedText(
                                graphics,
                                Strings.getSpecialString(17),
                                GameState.screenWidth / 2, 22
                                        + loadingSpinner.frameHeight,
                                GameState.screenWidth - 12, 2);
                    } else {
                        GameState.fontCache.drawText(
                                graphics,
                                Strings.getSpecialString(17),
                                GameState.screenWidth / 2, 22
                                        + loadingSpinner.frameHeight,
                                GameState.screenWidth - 12, 2);
                    }
                }
            }

            // Result icon: codes 0 to 5 map to 3, 6 and 7 to 5, 9 to 9, 10 to 8, 12 to 7, and any
            // other code to 10. For example, handleAction(8) leaves resultCode 8 and shows icon 10
            // in the spinner's place, without the spinner.
            if (this.resultCode != -1) {
                int popupFrame;
                if (this.resultCode != 0 && this.resultCode != 1
                        && this.resultCode != 2 && this.resultCode != 3
                        && this.resultCode != 4 && this.resultCode != 5) {
                    if (this.resultCode != 6 && this.resultCode != 7) {
                        if (this.resultCode == 9) {
                            popupFrame = 9;
                        } else if (this.resultCode == 12) {
                            popupFrame = 7;
                        } else if (this.resultCode == 10) {
                            popupFrame = 8;
                        } else {
                            popupFrame = 10;
                        }
                    } else {
                        popupFrame = 5;
                    }
                } else {
                    popupFrame = 3;
                }

                this.animTick++;
                if (this.animTick > 11) {
                    this.animTick = 0;
                }

                statusSheet.frameIndex = popupFrame;
                statusSheet.setPosition(GameState.screenWidth - loadingSpinner.frameWidth
                        - 12
                        + (loadingSpinner.frameWidth - statusSheet.frameWidth) / 2, 12
                        + (loadingSpinner.frameHeight - statusSheet.frameHeight) / 2);
                statusSheet.draw(graphics);
            }

            // Small marks at the right edge tell that a long country page scrolls with up and
            // down.
            if (this.isScrollAllowedHorizontally()) {
                smallArrowsSheet.frameIndex = 0;
                smallArrowsSheet.setPosition(
                        GameState.screenWidth - 6,
                        1);
                smallArrowsSheet.draw(graphics);
                smallArrowsSheet.frameIndex = 1;
                smallArrowsSheet.setPosition(
                        GameState.screenWidth - 6,
                        GameState.screenHeight - 6);
                smallArrowsSheet.draw(graphics);
            }

            // Workshop list (screen 42, state 0): the coin total at bottom left, a recent gain
            // rising above it, and the price of the focused entry at bottom right. The method
            // returns before the generic tip.
            if (this.selectedIndex > 0) {
                if (this.screen == 42 && this.menuState == 0) {
                    String hint = "^40~" + this.getCoins();
                    boolean wide = Strings.systemFont;
                    // The backdrop line spans a third of lineImage's width, and the band is one
                    // text line plus 8 pixels high.
                    int boxWidth = lineImage.getWidth() / 3;
                    int hintHeight = wide ? BitmapFont.staticWrappedHeight(
                            hint, boxWidth) : GameState.fontCache
                            .wrappedHeight(hint, boxWidth);
                    drawBackdrop(graphics,
                            boxWidth, GameState.fontCache.getLineHeight()
                                    + 8);
                    BitmapFont.drawIcons(graphics, hint, 4, GameState.screenHeight
                            - hintHeight - 2, 0);
                    // The gain text climbs one pixel per tick for up to 40 ticks, until update
                    // drops coinGain.
                    if (this.coinGain > 0) {
                        String gainText = "^41~" + GameState.fontCache.altTag + "+"
                                + this.coinGain;
                        GameState.fontCache.drawText(graphics,
                                gainText, 4, GameState.screenHeight
                                        - GameState.fontCache.getLineHeight()
                                        - 2 - this.coinGainTicks, -1, 0);
                    }

                    String priceText = "";
                    if (this.menuItems[this.selectedIndex].isSelectable()) {
                        if (this.menuItems[this.selectedIndex].kind == 42) {
                            // The first 14 kind 42 entries are weapons, the next 6 items. For
                            // example, slot 8 is weapon 2 and slot 22 is item 22 - 6 - 14 = 2.
                            // Screens wider than 132 pixels show pack size and icon before the
                            // price.
                            if (this.selectedIndex < 14 + weaponStartIndex) {
                                int weaponIdx = this.selectedIndex - weaponStartIndex;
                                if (GameState.screenWidth > 132) {
                                    priceText = "" + Bomb.weaponPackSizes[weaponIdx]
                                            + Bomb.weaponIcon(weaponIdx) + " = "
                                            + Bomb.weaponPrices[weaponIdx]
                                            + "^41~";
                                } else {
                                    priceText = "" + Bomb.weaponPrices[weaponIdx]
                                            + "^41~";
                                }
                            } else {
                                int gadgetIdx = this.selectedIndex
                                        - weaponStartIndex - 14;
                                if (GameState.screenWidth > 132) {
                                    priceText = "" + Bomb.itemPackSizes[gadgetIdx]
                                            + Bomb.itemIcon(gadgetIdx)
                                            + " = "
                                            + Bomb.itemPrices[gadgetIdx]
                                            + "^41~";
                                } else {
                                    priceText = "" + Bomb.itemPrices[gadgetIdx]
                                            + "^41~";
                                }
                            }
                        } else if (this.menuItems[this.selectedIndex].kind == 36) {
                            // Kind 36 entries are stats, indexed from gadgetStartIndex, and Stats
                            // supplies the price.
                            int statIdx = this.selectedIndex - gadgetStartIndex;
                            priceText = Stats.getPrice(statIdx) + "^41~";
                        }
                    }

                    // A kind 39 entry shows a plus before the coin mark.
                    if (this.menuItems[this.selectedIndex].kind == 39) {
                        priceText = "+^41~";
                    }

                    // An empty price text draws nothing, as for disabled or unpriced entries.
                    if (!priceText.equals("")) {
                        GameState.fontCache.drawText(graphics, priceText,
                                GameState.screenWidth - 4, GameState.screenHeight
                                        - GameState.fontCache.getLineHeight()
                                        - 2, -1, 1);
                    }
                    return;
                }

                String hint;
                // The focused entry's description shows at the bottom when tips are on; both ""
                // and "_" mean there is none.
                if (GameState.tipsOn && !(hint = this.menuItems[this.selectedIndex].getDescription()).equals("")
                        && !hint.equals("_")) {
                    // With the system font the hint is a single centred line (anchor 17);
                    // otherwise the font cache draws it centred.
                    if (Strings.systemFont) {
                        int fontH = GameState.smallFont.getHeight();
                        drawBackdrop(graphics, 0, fontH + 8);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(
                                hint,
                                GameState.screenWidth / 2,
                                GameState.screenHeight - fontH - 2, 17);
                        return;
                    }
                    int lineH = GameState.fontCache.getLineHeight();
                    drawBackdrop(graphics, 0, lineH + 8);
                    GameState.fontCache.drawText(
                            graphics,
                            hint,
                            GameState.screenWidth / 2,
                            GameState.screenHeight - lineH - 2, -1,
                            2);
                }
            }
            return;
        }

        // Text-entry screens draw the current input menu at the camera offset, then its own
        // overlay.
        NameInputMenu.currentMenu.draw(graphics, this.cameraX,
                this.cameraY);
        NameInputMenu.paint(graphics);
    }

    public final void update() {
        // Called about every 40 ms by run; nothing moves while the splash is up.
        if (GameState.visible) {
            return;
        }

        // An open popup only scrolls; the menu behind it is frozen.
        if (!GameState.visible && this.popup != null) {
            this.popup.scroll();
            return;
        }

        if (this.screen != 33 && this.screen != 53
                && (this.screen != 55 || this.dialog != null)) {
            if (this.screen == 15) {
                // Manual credits scrolling. Text shorter than the screen is simply centred.
                if (this.textScrollMode) {
                    int desiredScroll;
                    if (this.textHeight < GameState.screenHeight) {
                        desiredScroll = (GameState.screenHeight - this.textHeight) / 2;
                    } else {
                        // A held direction grows the speed by half plus one while it is under 20
                        // in size. For example, holding up from -1 gives -2, -4, -7, -11, -17,
                        // -26, and it stays at -26.
                        if (this.upHeld && this.scrollVelocity < 0) {
                            if (this.scrollVelocity > -20) {
                                this.scrollVelocity = this.scrollVelocity * 3 / 2 - 1;
                            }
                        } else if (this.downHeld && this.scrollVelocity > 0) {
                            if (this.scrollVelocity < 20) {
                                this.scrollVelocity = this.scrollVelocity * 3 / 2 + 1;
                            }
                        } else {
                            // With nothing held, or the other direction held, speed decays to two
                            // thirds: 26, 17, 11, 7, 4, 2, 1, 0. At 0 a held key starts a new step
                            // of one.
                            this.scrollVelocity = (this.scrollVelocity << 1) / 3;
                            if (this.scrollVelocity == 0) {
                                if (this.upHeld) {
                                    this.scrollVelocity = -1;
                                } else if (this.downHeld) {
                                    this.scrollVelocity = 1;
                                }
                            }
                        }

                        this.textScroll += this.scrollVelocity;
                        // Bounds: the bottom may not rise above one line from the screen's bottom,
                        // and the top may not sink below one line from its top. Within both, the
                        // position is kept and scrollDone is set.
                        if (this.textScroll + this.textHeight < GameState.screenHeight
                                - GameState.fontCache.getLineHeight()) {
                            desiredScroll = GameState.screenHeight
                                    - GameState.fontCache.getLineHeight()
                                    - this.textHeight;
                        } else if (this.textScroll > GameState.fontCache.getLineHeight()) {
                            desiredScroll = GameState.fontCache.getLineHeight();
                        } else {
                            desiredScroll = this.textScroll;
                            this.scrollDone = true;
                        }
                    }

                    // Until scrollDone, each tick moves halfway to the wanted position. Once it is
                    // set, the text snaps there directly until toggleCreditsScroll clears it.
                    if (!this.scrollDone) {
                        this.textScroll = (desiredScroll + this.textScroll) / 2;
                        return;
                    }

                    this.textScroll = desiredScroll;
                } else {
                    // Automatic credits roll up one pixel per tick; paint restarts it from the
                    // bottom when drawText reports a negative height.
                    --this.textScroll;
                }

                return;
            }
        } else {
            // Text-entry screens let the input menu update and animate, then go on with the shared
            // camera code.
            NameInputMenu.currentMenu.update();
            NameInputMenu.animate();
        }

        int originalCameraX = this.cameraX;
        int originalCameraY = this.cameraY;
        // The camera moves a quarter of the remaining gap each tick, at least one pixel. For
        // example, from 0 toward 100 it goes 25, 43, 57, 67.
        if (this.cameraX != this.targetCameraX) {
            int deltaX;
            if ((deltaX = (this.targetCameraX - this.cameraX) / 4) == 0) {
                if (this.cameraX > this.targetCameraX) {
                    deltaX = -1;
                } else {
                    deltaX = 1;
                }
            }

            this.cameraX += deltaX;
        }

        if (this.cameraY != this.scrollY) {
            int deltaY;
            if ((deltaY = (this.scrollY - this.cameraY) / 4) == 0) {
                if (this.cameraY > this.scrollY) {
                    deltaY = -1;
                } else {
                    deltaY = 1;
                }
            }

            this.cameraY += deltaY;
        }

        // The frame's camera movement adds into the velocity fields set by updateCamera.
        this.camVelX += (this.cameraX - originalCameraX) * 5;
        this.camVelY += (this.cameraY - originalCameraY) * 5;
        // Only reachable entries animate, and only while something is focused.
        if (this.selectedIndex != -1) {
            for (int itemIdx = 1; itemIdx <= this.itemCount; ++itemIdx) {
                if (this.menuItems[itemIdx].isReachable()) {
                    this.menuItems[itemIdx].update();
                }
            }
        }

        if (this.topBarVisible) {
            this.topBar.update();
        }

        if (this.bottomBarVisible) {
            this.bottomBar.update();
        }

        // A long country page scrolls with the same acceleration as the credits once the camera
        // has settled. scrollY is kept between screenHeight - maxScrollY() and 0, and the camera
        // follows at once.
        if (this.isScrollAllowedHorizontally() && this.cameraX == this.targetCameraX
                && this.cameraY == this.scrollY) {
            if (this.upHeld && this.scrollVelocity < 0) {
                if (this.scrollVelocity > -20) {
                    this.scrollVelocity = this.scrollVelocity * 3 / 2 - 1;
                }
            } else if (this.downHeld && this.scrollVelocity > 0) {
                if (this.scrollVelocity < 20) {
                    this.scrollVelocity = this.scrollVelocity * 3 / 2 + 1;
                }
            } else {
                this.scrollVelocity = (this.scrollVelocity << 1) / 3;
                if (this.scrollVelocity == 0) {
                    if (this.upHeld) {
                        this.scrollVelocity = -1;
                    } else if (this.downHeld) {
                        this.scrollVelocity = 1;
                    }
                }
            }

            this.scrollY += this.scrollVelocity;
            if (this.scrollY > 0) {
                this.scrollY = 0;
            }

            if (this.scrollY < GameState.screenHeight
                    - this.maxScrollY()) {
                this.scrollY = GameState.screenHeight - this.maxScrollY();
            }

            this.cameraY = this.scrollY;
            // Scrolling up focuses slot 3 once its top edge shows above the screen bottom.
            // Scrolling down focuses slot 2 and stops the scroll and both held keys.
            if (this.scrollVelocity < 0) {
                if (this.selectedIndex != 3
                        && this.menuItems[3].getY() + this.cameraY
                                - this.menuItems[3].getHeight() / 2 < GameState.screenHeight) {
                    this.selectedIndex = 3;
                }
            } else if (this.scrollVelocity > 0 && this.selectedIndex != 2) {
                this.scrollVelocity = 0;
                this.upHeld = false;
                this.downHeld = false;
                this.selectedIndex = 2;
            }
        }

        screenUpdate: {
            // Update check finished.
            if (this.screen == 13) {
                if (this.httpRequest != null && this.httpRequest.done) {
                    String response = this.httpRequest.response;
                    this.httpRequest = null;
                    this.topBarVisible = false;
                    // A null reply goes through handleAction(7), which hides the top bar and
                    // returns to screen 0.
                    if (response == null) {
                        this.handleAction(7);
                    } else {
                        GameState.lastSaveTime = System.currentTimeMillis();
                        // A "no" reply clears the update flag, saves settings and reports action
                        // 8. Any other reply is opened with platformRequest and the game exits,
                        // unless that call throws.
                        if (response.equals("no")) {
                            GameState.networkConnected = false;
                            startSaveThread();
                            this.screen = 0;
                            this.handleAction(8);
                        } else {
                            GameState.networkConnected = true;
                            startSaveThread();
                            try {
                                midlet.inst.platformRequest(response);
                            } catch (Exception _ex) {
                                this.screen = 0;
                                break screenUpdate;
                            }

                            this.exitGame();
                        }
                    }
                }
            } else if (this.screen == 14) {
                // Country data finished. A null reply falls back to registerCheck and the local
                // copies.
                if (this.httpRequest != null && this.httpRequest.done) {
                    if (this.httpRequest.response == null) {
                        this.registerCheck();
                    } else {
                        String response = this.httpRequest.response;
                        this.httpRequest = null;
                        // State 0 lets parseRegistration honour the yes/no lines. The reply is
                        // re-decoded as UTF-8 and accepted only when both the checksum and the
                        // parse succeed.
                        this.registrationState = 0;
                        if (response != null) {
                            try {
                                String decoded;
                                if (checkRegistrationKey(decoded = new String(response.getBytes(), "UTF-8"))
                                        && this.parseRegistration(decoded)) {
                                    break screenUpdate;
                                }
                            } catch (Exception _ex) {
                            }
                        }

                        this.registerCheck();
                    }
                }
            } else if (this.screen == 52 && this.dialog != null) {
                // Registration or purchase SMS. Status 2 shows page 3, or 7 in workshop mode.
                // Status 1 returns to the previous screen and shows result icon 7 through code 12.
                if (this.dialog.status == 2) {
                    if (!this.workshopMode) {
                        this.menuState = 3;
                    } else {
                        this.menuState = 7;
                    }

                    this.buildMenu();
                } else if (this.dialog.status == 1) {
                    if (this.workshopMode) {
                        this.screen = 42;
                    } else {
                        this.screen = 0;
                    }

                    this.dialog = null;
                    this.handleAction(12);
                }
            } else if (this.screen == 55 && this.dialog != null) {
                // SMS to a typed number: any non-zero status ends it, and status 1 also reports
                // code 12.
                if (this.dialog.status != 0) {
                    this.screen = 0;
                    this.selectItem(this.selectedIndex);
                    if (this.dialog.status == 1) {
                        this.handleAction(12);
                    }

                    this.dialog = null;
                }
            } else if (this.screen == 34 && this.selectedIndex != -1) {
                // The grid cursor eases halfway to the selected cell and snaps when the half-step
                // rounds to zero. For example, from 10 toward 20 it goes 15, 17, 18, 19, 20.
                int needX = (this.menuItems[this.selectedIndex].getX() - this.viewportX) / 2;
                int needY = (this.menuItems[this.selectedIndex].getY() - this.viewportY) / 2;
                if (needX == 0) {
                    this.viewportX = this.menuItems[this.selectedIndex].getX();
                } else {
                    this.viewportX += needX;
                }

                if (needY == 0) {
                    this.viewportY = this.menuItems[this.selectedIndex].getY();
                } else {
                    this.viewportY += needY;
                }
            }
        }

        // Key repeat. skipInvalid is false, so a repeat never wraps around the list or changes
        // depth; the grid has no repeat.
        if (this.screen != 34 && this.holdTicks > 0) {
            --this.holdTicks;
            if (this.holdTicks <= 0) {
                this.holdTicks = 4;
                this.moveCursor(this.holdDirection, false);
            }
        }

        // The coin-gain label counts its ticks and disappears after 40.
        if (this.screen == 42 && this.coinGain > 0) {
            ++this.coinGainTicks;
            if (this.coinGainTicks > 40) {
                this.coinGain = 0;
            }
        }
    }

    private void moveCursor(int direction, boolean skipInvalid) {
        // direction codes come from keyToDirection: 0 down, 1 left, 2 up, 3 right, and -1 does
        // nothing. Any move clears the last result icon.
        if (this.selectedIndex != -1 && direction != -1) {
            this.resultCode = -1;
            // Adjustable entries take the keys across their layout axis. In a column, left and
            // right step the value by -1 and +1; in a row, up steps +1 and down -1.
            if (this.menuItems[this.selectedIndex].canShowArrows()) {
                if (this.menuItems[this.selectedIndex].frame % 2 == 1) {
                    if (direction == 1) {
                        this.menuItems[this.selectedIndex].adjust(-1, false);
                        return;
                    }

                    if (direction == 3) {
                        this.menuItems[this.selectedIndex].adjust(1, false);
                        return;
                    }
                } else {
                    if (direction == 2) {
                        this.menuItems[this.selectedIndex].adjust(1, false);
                        return;
                    }

                    if (direction == 0) {
                        this.menuItems[this.selectedIndex].adjust(-1, false);
                        return;
                    }
                }
            }

            // selectItem runs again when the selection was flagged as changed, so a freshly built
            // menu's layout is refreshed first.
            if (this.selectionChanged) {
                this.selectItem(this.selectedIndex);
            }

            // In the grid the move goes through adjustCursor using the dirX and dirY step tables.
            if (this.screen == 34) {
                GameState.soundPlayer.playEffect(
                        GameState.moveSoundId, 1);
                this.adjustCursor(GameState.dirX[direction],
                        GameState.dirY[direction]);
                return;
            }

            // Up and down move along columns (axis 1) and left and right along rows (axis 0); a
            // negative step goes toward lower indices.
            if (direction == 2) {
                this.navigate(-1, 1, skipInvalid, this.selectedIndex);
                return;
            }

            if (direction == 0) {
                this.navigate(1, 1, skipInvalid, this.selectedIndex);
                return;
            }

            if (direction == 1) {
                this.navigate(-1, 0, skipInvalid, this.selectedIndex);
                return;
            }

            if (direction == 3) {
                this.navigate(1, 0, skipInvalid, this.selectedIndex);
            }
        }
    }

    // Moves the cursor within the 3x3 grid of the current page.
    private void adjustCursor(int column, int row) {
        // Cells are numbered from 1, nine per page, so page 1 starts at index 10.
        int firstIndex = 1 + this.pageIndex * 9;
        int newColumn = (this.selectedIndex - firstIndex) % 3 + column;
        int newRow = (this.selectedIndex - firstIndex) / 3 + row;
        // Column and row wrap around within the 3 by 3 page.
        if (newColumn >= 3) {
            newColumn = 0;
        }

        if (newRow >= 3) {
            newRow = 0;
        }

        if (newColumn < 0) {
            newColumn = 2;
        }

        if (newRow < 0) {
            newRow = 2;
        }

        int target;
        // For example, on page 0 with slot 3 selected (column 2, row 0), moving right wraps to
        // column 0 and targets slot 1. An unreachable target becomes the new start, and the same
        // step is taken again from it.
        if ((target = newRow * 3 + newColumn + firstIndex) > 0 && target <= this.itemCount) {
            if (!this.menuItems[target].isReachable()) {
                this.selectedIndex = target;
                this.adjustCursor(column, row);
                return;
            }
            this.selectItem(target);
        }
    }

    private void navigate(int direction, int axis, boolean allowSlide, int index) {
        while (true) {
            // Finds the next focusable entry from index. axis is the frame parity the move runs
            // along: along its own axis the search steps to a sibling, and across it goes to the
            // parent or to the children. Landing on an adjustable entry, a kind 54 text entry or
            // an unreachable one repeats the search from there.
            this.selectionChanged = false;
            int next;
            // Same axis: walk the array by direction until an entry with the same parent turns up.
            if (this.menuItems[index].frame % 2 == axis) {
                next = index;

                do {
                    next += direction;
                    // Children of a depth-0 parent (the main menu's top level) wrap between the
                    // list ends when sliding is allowed; a key repeat stops instead.
                    if (this.menuItems[this.menuItems[index].parentSlot].frame == 0) {
                        if (next <= 0) {
                            if (!allowSlide) {
                                return;
                            }

                            next = this.itemCount;
                        } else if (next > this.itemCount) {
                            if (!allowSlide) {
                                return;
                            }

                            next = 1;
                        }
                    } else if (next <= 0 || next > this.itemCount) {
                        // Deeper entries at an array end: under a root that has a non-zero frame
                        // (the workshop), the move wraps to the first or last top-level entry.
                        if (this.menuItems[index].parentSlot == 0) {
                            if (!allowSlide) {
                                return;
                            }

                            if (direction > 0) {
                                next = this.findFirstChild(this.menuItems[index].parentSlot);
                                break;
                            }
                            next = this.findLastChild(this.menuItems[index].parentSlot);
                            break;
                        }

                        // Otherwise the move climbs to the parent, and the climb cancels any key
                        // repeat.
                        if (!allowSlide && next > this.itemCount) {
                            return;
                        }

                        resetHold();
                        next = this.menuItems[index].parentSlot;
                        break;
                    }
                } while (this.menuItems[next].parentSlot != this.menuItems[index].parentSlot);
            } else {
                // Changing depth needs a real key press; repeats never do it.
                if (!allowSlide) {
                    return;
                }

                // level 0 means no children were laid out under this entry. Going back reaches the
                // parent, or the first top-level entry when the parent is the root. Going forward
                // reaches the last sibling, and the root itself cannot move.
                if (this.menuItems[index].level == 0) {
                    if (direction < 0) {
                        if (this.menuItems[index].parentSlot <= 0) {
                            next = this.findFirstChild(0);
                        } else {
                            next = this.menuItems[index].parentSlot;
                        }
                    } else {
                        if (this.menuItems[index].parentSlot < 0) {
                            return;
                        }

                        next = this.findLastChild(this.menuItems[index].parentSlot);
                    }
                } else if (direction > 0) {
                    // With laid-out children, forward enters the first child and back enters the
                    // last one.
                    next = this.findFirstChild(index);
                } else {
                    next = this.findLastChild(index);
                }
            }

            // Only a reachable entry that is neither adjustable nor kind 54 takes the focus, with
            // the move sound.
            if (!this.menuItems[next].isSliderKind() && this.menuItems[next].kind != 54 && this.menuItems[next].isReachable()) {
                GameState.soundPlayer.playEffect(GameState.moveSoundId, 1);
                this.selectItem(next);
                return;
            }

            index = next;
        }
    }

    private void layoutCellsItem(int itemIdx) {
        // Starts a newly placed child from its final spot, except along its stacking axis, where
        // it sits just past the parent: parent draw height plus 8 below it, or parent width plus 8
        // to its right.
        this.menuItems[itemIdx].setX(this.menuItems[itemIdx].targetX);
        this.menuItems[itemIdx].setY(this.menuItems[itemIdx].targetY);
        if (this.menuItems[itemIdx].frame != 0) {
            if (this.menuItems[itemIdx].frame % 2 == 1) {
                this.menuItems[itemIdx].setY(this.menuItems[this.menuItems[itemIdx].parentSlot].targetY + this.menuItems[this.menuItems[itemIdx].parentSlot].getDrawHeight() + 8);
                return;
            }
            this.menuItems[itemIdx].setX(this.menuItems[this.menuItems[itemIdx].parentSlot].targetX + this.menuItems[this.menuItems[itemIdx].parentSlot].getWidth() + 8);
        }
    }

    public final void selectItem(int itemIdx) {
        // -1 clears the focus without any layout work.
        if (itemIdx == -1) {
            this.selectedIndex = itemIdx;
            return;
        }

        // The grid only records the index; its positions are fixed by openWeaponGrid.
        if (this.screen == 34) {
            this.selectedIndex = itemIdx;
            return;
        }

        boolean subtreeUnchanged = false;
        if (this.selectedIndex > 0 && this.selectedIndex != itemIdx) {
            // When the focus leaves an entry for something other than one of its children, those
            // children get moving set and are sent back to the parent's edge, which folds them in.
            // pendingFrames is cleared on every entry.
            for (int i = 1; i <= this.itemCount; ++i) {
                if (this.menuItems[itemIdx].parentSlot != this.selectedIndex
                        && this.menuItems[i].parentSlot == this.selectedIndex) {
                    this.menuItems[i].moveTimer = 0;
                    this.menuItems[i].moving = true;
                    this.menuItems[i].targetX = this.menuItems[this.menuItems[i].parentSlot].targetX;
                    this.menuItems[i].targetY = this.menuItems[this.menuItems[i].parentSlot].targetY;
                    if (this.menuItems[i].frame != 0) {
                        if (this.menuItems[i].frame % 2 == 1) {
                            this.menuItems[i].targetY = this.menuItems[this.menuItems[i].parentSlot].targetY + this.menuItems[this.menuItems[i].parentSlot].getHeight() + 8;
                        } else {
                            this.menuItems[i].targetX = this.menuItems[this.menuItems[i].parentSlot].targetX + this.menuItems[this.menuItems[i].parentSlot].getWidth() + 8;
                        }
                    }
                }

                this.menuItems[i].pendingFrames = 0;
            }

            // Returning from a child to its parent keeps the parent's children where they are, so
            // no relayout is needed.
            subtreeUnchanged = this.menuItems[this.selectedIndex].parentSlot == itemIdx;
        }

        this.selectedIndex = itemIdx;

        // Targets that centre the newly focused entry on screen.
        this.targetCameraX = GameState.screenWidth / 2 - this.menuItems[this.selectedIndex].targetX;
        this.scrollY = GameState.screenHeight / 2 - this.menuItems[this.selectedIndex].targetY;
        // The focused entry's children are laid out again from zero, keeping their frames and
        // starting beside it.
        if (!subtreeUnchanged) {
            this.menuItems[this.selectedIndex].level = 0;
            this.menuItems[this.selectedIndex].extra = 0;

            for (int i = 1; i <= this.itemCount; ++i) {
                if (this.menuItems[i].parentSlot == this.selectedIndex) {
                    this.layoutItem(i, false);
                    this.layoutCellsItem(i);
                }
            }
        }

        // Extent of everything reachable, used by the clamps below and by paint's scroll test.
        this.worldW = 0;
        this.worldH = 0;

        for (int idx = 1; idx <= this.itemCount; ++idx) {
            if (this.menuItems[idx].isReachable()) {
                if (this.menuItems[idx].targetX + this.menuItems[idx].getWidth() / 2 > this.worldW) {
                    this.worldW = this.menuItems[idx].targetX + this.menuItems[idx].getWidth() / 2;
                }

                if (this.menuItems[idx].targetY + this.menuItems[idx].getHeight() / 2 > this.worldH) {
                    this.worldH = this.menuItems[idx].targetY + this.menuItems[idx].getHeight() / 2;
                }
            }
        }

        // Neighbours get a pendingFrames code for previous sibling, next sibling and first child,
        // with different codes for a column and a row. findPrevSibling falls back to the parent,
        // so a first child marks its parent as the previous neighbour.
        int y = itemIdx;
        if (this.menuItems[y].frame % 2 == 1) {
            int neighbour;
            if ((neighbour = this.findPrevSibling(y)) != -1) {
                this.menuItems[neighbour].pendingFrames = 2;
            }

            if ((neighbour = this.findNextSibling(y)) != -1) {
                this.menuItems[neighbour].pendingFrames = 4;
            }

            if ((neighbour = this.findFirstChild(y)) != -1) {
                this.menuItems[neighbour].pendingFrames = 1;
            }
        } else {
            int neighbour;
            if ((neighbour = this.findPrevSibling(y)) != -1) {
                this.menuItems[neighbour].pendingFrames = 3;
            }

            if ((neighbour = this.findNextSibling(y)) != -1) {
                this.menuItems[neighbour].pendingFrames = 1;
            }

            if ((neighbour = this.findFirstChild(y)) != -1) {
                this.menuItems[neighbour].pendingFrames = 4;
            }
        }

        // On menu screens the camera is clamped: the content's right edge stays at least marginX
        // from the screen's right side, and slot 1's left edge stays within marginX of the left.
        // For example, with a 240-wide screen, marginX 40 and worldW 100, a target of 0 leaves the
        // right edge at 100, short of 200, so the target becomes 100.
        if (this.screen == 0 || this.screen == 42) {
            // On the country page (state 2) the horizontal clamp applies only when the content is
            // wider than the screen.
            if (this.menuState == 2 && this.worldW > GameState.screenWidth || this.menuState != 2) {
                if (this.worldW + this.targetCameraX < GameState.screenWidth - this.marginX) {
                    this.targetCameraX = GameState.screenWidth - this.marginX - this.worldW;
                }

                if (this.menuItems[1].targetX + this.targetCameraX - this.menuItems[1].getWidth() / 2 > this.marginX) {
                    this.targetCameraX = this.marginX - this.menuItems[1].targetX + this.menuItems[1].getWidth() / 2;
                }
            }

            // The same two clamps vertically, using worldH, marginY and slot 1's top edge.
            if (this.worldH + this.scrollY < GameState.screenHeight - this.marginY) {
                this.scrollY = GameState.screenHeight - this.marginY - this.worldH;
            }

            if (this.menuItems[1].targetY + this.scrollY - this.menuItems[1].getHeight() / 2 > this.marginY) {
                this.scrollY = this.marginY - this.menuItems[1].targetY + this.menuItems[1].getHeight() / 2;
            }
        }

        String desc;
        // Stat entries shift 30 pixels left to leave room for their price, but keep their left
        // edge at least 10 pixels from the screen edge.
        if (this.menuItems[this.selectedIndex].kind == 36) {
            this.targetCameraX -= 30;
            if (this.menuItems[this.selectedIndex].getX() + this.targetCameraX - this.menuItems[this.selectedIndex].getWidth() / 2 < 10) {
                this.targetCameraX = this.menuItems[this.selectedIndex].getWidth() / 2 - this.menuItems[this.selectedIndex].getX() + 10;
            }
        } else if (!(desc = this.menuItems[this.selectedIndex].getDescription()).equals("")
                && this.menuItems[this.selectedIndex].frame % 2 == 1) {
            this.targetCameraX -= GameState.fontCache.measureWidth(desc) / 2 + 2;
            if (this.menuItems[this.selectedIndex].canShowArrows()) {
                this.targetCameraX -= 12;
            }

            if (this.menuItems[this.selectedIndex].getX() + this.targetCameraX - this.menuItems[this.selectedIndex].getWidth() / 2 < 10) {
                this.targetCameraX = this.menuItems[this.selectedIndex].getWidth() / 2 - this.menuItems[this.selectedIndex].getX() + 10;
            }
        }

        // An adjustable entry resets its display whenever it gains the focus.
        if (this.menuItems[this.selectedIndex].canShowArrows()) {
            this.menuItems[this.selectedIndex].reset();
        }
    }

    private int findPrevSibling(int idx) {
        // Nearest earlier entry with the same parent. When there is none, the method returns the
        // parent's index, which is 0 for a top-level entry.
        for (int i = idx - 1; i > 0; --i) {
            if (this.menuItems[idx].parentSlot == this.menuItems[i].parentSlot) {
                return i;
            }
        }

        return this.menuItems[idx].parentSlot; // parent's index
    }

    private int findNextSibling(int idx) {
        // Nearest later entry with the same parent, or -1 when none follows.
        for (int i = idx + 1; i <= this.itemCount; ++i) {
            if (this.menuItems[idx].parentSlot == this.menuItems[i].parentSlot) {
                return i;
            }
        }

        return -1;
    }

    private int findFirstChild(int idx) {
        // First reachable, non-adjustable child of idx in index order, or -1. findLastChild
        // applies the same test scanning from the end.
        for (int i = 1; i <= this.itemCount; ++i) {
            if (this.menuItems[i].parentSlot == idx
                    && this.menuItems[i].isReachable()
                    && !this.menuItems[i].isSliderKind()) {
                return i;
            }
        }

        return -1;
    }

    private int findLastChild(int idx) {
        for (int i = this.itemCount; i > 0; --i) {
            if (this.menuItems[i].parentSlot == idx
                    && this.menuItems[i].isReachable()
                    && !this.menuItems[i].isSliderKind()) {
                return i;
            }
        }

        return -1;
    }

    public final void stopScroll() {
        // The fire key on ordinary menus stops any held scrolling and runs the focused entry's
        // action.
        this.downHeld = false;
        this.upHeld = false;
        this.scrollVelocity = 0;
        if (this.selectedIndex != -1) {
            this.activateItem(this.menuItems[this.selectedIndex]);
        }
    }

    private void exitGame() {
        // The splash covers shutdown: the animation loop stops, settings are written
        // synchronously, then the MIDlet exits.
        GameState.visible = true;
        this.stopThread();
        saveSettings();
        midlet.inst.exit();
    }

    public final void enterWithCheck(int mode, boolean damageOnEnter,
            boolean resetPosition) {
        // From level index 5 on, starting a level needs the registration code to match, otherwise
        // the save-error screen opens. damageOnEnter and resetPosition are not read here.
        if (GameState.subMode >= 5) {
            PersistentStore store = new PersistentStore("settings", true);
            try {
                GameState.playerNameRaw = store.getString("rk");
            } catch (Exception _ex) {
                GameState.playerNameRaw = "";
            }

            if (GameState.playerNameRaw == null) {
                GameState.playerNameRaw = "";
            }
            String stored = GameState.playerId;
            String digits = "";
            String digits2 = "";

            for (int pos = 0; pos < stored.length(); pos++) {
                if (pos % 2 == 0) {
                    digits = digits + (9 - Integer.parseInt(stored.substring(pos, pos + 1)));
                }
            }

            for (int pos = 0; pos < digits.length(); pos++) {
                digits2 = digits2 + (9 - Integer.parseInt(digits.substring(digits.length() - 1 - pos, digits.length() - pos)));
            }

            String enc = encodeDigits(digits2);
            String entered = "";

            for (int pos = 0; pos < GameState.playerNameRaw.length(); pos++) {
                if (GameState.playerNameRaw.charAt(pos) != ' ') {
                    entered = entered + GameState.playerNameRaw.charAt(pos);
                }
            }

            try {
                store.dispose();
            } catch (Exception _ex) {
            }

            if (!enc.equals(entered)) {
                this.openSaveError();
                return;
            }
        }

        // The splash shows while NewGameThread starts the level; the thread reads pendingMode and
        // connectDone through the accessors.
        GameState.visible = true;
        GameState.menuScreen.repaint();
        this.pendingMode = mode;
        this.connectDone = false;
        (new NewGameThread(this)).start();
    }

    private void activateItem(MenuSlot slot) {
        // Runs the action of slot, or of pendingAction when slot is null. Entries that act in
        // place (volume toggles, workshop info, other adjustable entries) return early; every
        // other entry falls through to the switch on its kind.
        int actionId;
        if (slot != null) {
            // Entries that are not selectable only play the denied sound.
            if (!slot.isSelectable()) {
                GameState.soundPlayer.playEffect(GameState.deniedSoundId, 1);
                return;
            }

            this.keyLocked = false;
            this.resultCode = -1;
            // Kind 10 toggles music. Turning on restores the stored volume in tenths (volume 70
            // gives 7), or 1 when it was 0. Turning off sets the value to 0 and stops the music.
            if (slot.kind == 10) {
                if (slot.value == 0) {
                    GameState.musicOn = true;
                    if (GameState.musicVolume == 0) {
                        slot.adjust(1, true);
                    } else {
                        slot.adjust(GameState.musicVolume / 10, true);
                    }

                    this.playMenuMusic();
                    return;
                }
                slot.value = 0;
                GameState.musicOn = false;
                slot.atMin = true;
                GameState.soundPlayer.stopMusic();
                return;
            }

            // Kind 24 does the same for sound effects and plays a sample once effects are audible.
            if (slot.kind == 24) {
                if (slot.value == 0) {
                    GameState.sfxOn = true;
                    if (GameState.effectsVolume == 0) {
                        slot.adjust(1, true);
                    } else {
                        slot.adjust(GameState.effectsVolume / 10, true);
                    }
                } else {
                    slot.value = 0;
                    GameState.sfxOn = false;
                    slot.atMin = true;
                    if (GameState.soundPlayer != null) {
                        GameState.soundPlayer.applyEffectVolume();
                    }
                }

                if (GameState.soundPlayer != null && GameState.getEffectsVolume() > 0) {
                    GameState.soundPlayer.playEffect(GameState.openSoundId, 1);
                }

                return;
            }

            if (slot.kind == 42 || slot.kind == 36) {
                GameState.visible = true;
                this.returnScreen = slot.slot;
                this.popup = new ScrollPanel();
                this.popup.menuMode = 3;
                if (slot.kind == 42) {
                    int drawValue = slot.getIconIndex();
                    weaponsSheet.frameIndex = drawValue - 3;
                    this.popup.addSheet(weaponsSheet);
                    if (slot.slot < 14 + weaponStartIndex) {
                        int weaponIdx = slot.slot - weaponStartIndex;
                        this.popup.addText(Strings.getStringFromFile(
                                "/lang_workshop.txt",
                                weaponIdx + 1));
                        this.popup.addText("");
                        this.popup.addText(Strings.getSpecialString(58)
                                + Bomb.weaponPrices[weaponIdx]
                                + Strings.getSpecialString(59)
                                + Bomb.weaponPackSizes[weaponIdx]
                                + Strings.getSpecialString(60));
                    } else {
                        int gadgetIdx = slot.slot - weaponStartIndex - 14;
                        this.popup.addText(Strings.getStringFromFile(
                                "/lang_workshop.txt",
                                gadgetIdx + 15));
                        this.popup.addText("");
                        this.popup.addText(Strings.getSpecialString(58)
                                + Bomb.itemPrices[gadgetIdx]
                                + Strings.getSpecialString(59)
                                + Bomb.itemPackSizes[gadgetIdx]
                                + Strings.getSpecialString(60));
                    }
                } else if (slot.kind == 36) {
                    int statIdx = slot.slot - gadgetStartIndex;
                    byte statValue = Stats.ICON_INDICES[statIdx];
                    weaponsSheet.frameIndex = statValue - 3;
                    this.popup.addSheet(weaponsSheet);
                    this.popup.addText(Strings.getStringFromFile(
                            "/lang_workshop.txt", statIdx + 21));
                    this.popup.addText("");
                    this.popup.addText(Strings.getSpecialString(61)
                            + Stats.getMaxLevel(statIdx));
                    this.popup.addText(Strings.getSpecialString(62)
                            + Stats.getPrice(statIdx)
                            + Strings.getSpecialString(63));
                }

                this.popup.layout();
                GameState.visible = false;
                return;
            }

            // Any other adjustable entry except kind 17 steps its value up by one.
            if (slot.kind != 17 && slot.canShowArrows()) {
                GameState.soundPlayer.playEffect(GameState.openSoundId, 1);
                slot.adjust(1, true);
                return;
            }

            GameState.soundPlayer.playEffect(GameState.openSoundId, 1);
            if (this.selectionChanged) {
                this.selectionChanged = false;
            }

            // From here the entry's kind is the action id.
            actionId = slot.kind;
        } else {
            actionId = this.pendingAction;
        }

        switch (actionId) {
        case 0:
            // Kind 0 is the OK bar. On screens 70 and 71 it returns to the menu at returnScreen.
            // Screen 25 starts ResetThread under the splash, 32 returns through openMenu(-1), 45
            // goes to continueGame and 46 to openMenu(-2). On any other screen it does nothing.
            if (this.screen != 70 && this.screen != 71) {
                if (this.screen == 25) {
                    GameState.visible = true;
                    MainCanvas.instance.repaint();
                    (new ResetThread(this)).start();
                    GameState.visible = false;
                    this.screen = 0;
                    return;
                }

                if (this.screen == 32) {
                    this.returnScreen = 1;
                    this.openMenu(-1);
                    return;
                }

                if (this.screen == 45) {
                    this.continueGame();
                    return;
                }

                if (this.screen == 46) {
                    this.openMenu(-2);
                    return;
                }
                break;
            }

            this.topBarVisible = false;
            this.bottomBarVisible = false;
            this.screen = 0;
            this.selectItem(this.returnScreen);
            return;
        case 1:
        // Reloads the autosave but keeps the level index currently chosen, then starts that level
        // through the registration check.
        case 17: {
            byte savedLevel = GameState.subMode;
            loadAutosave();
            GameState.subMode = savedLevel;
            enterWithCheck(GameState.subMode, false, false);
            return;
        }
        case 2:
            this.screen = 0;
            this.topBarVisible = false;
            this.bottomBarVisible = false;
            this.selectItem(this.returnScreen);
            return;
        case 4: {
            // Bluetooth host, only with a matching registration code. From a menu entry it first
            // opens the workshop with pendingAction 4. The workshop's fire key then calls
            // activateItem(null), which lands here with slot null and builds the host screen.
            PersistentStore store = new PersistentStore("settings", true);
            try {
                GameState.playerNameRaw = store.getString("rk");
                store.dispose();
            } catch (Exception _ex) {
                GameState.playerNameRaw = "";
            }

            if (GameState.playerNameRaw == null) {
                GameState.playerNameRaw = "";
            }

            String stored = GameState.playerId;
            String digits = "";
            String digits2 = "";

            for (int pos = 0; pos < stored.length(); pos++) {
                if (pos % 2 == 0) {
                    digits = digits + (9 - Integer.parseInt(stored.substring(pos, pos + 1)));
                }
            }

            for (int pos = 0; pos < digits.length(); pos++) {
                digits2 = digits2 + (9 - Integer.parseInt(digits.substring(digits.length() - 1 - pos, digits.length() - pos)));
            }

            String enc = encodeDigits(digits2);
            String entered = "";

            for (int pos = 0; pos < GameState.playerNameRaw.length(); pos++) {
                if (GameState.playerNameRaw.charAt(pos) != ' ') {
                    entered = entered + GameState.playerNameRaw.charAt(pos);
                }
            }

            if (enc.equals(entered)) {
                if (slot != null) {
                    this.returnIndex = slot.slot;
                    this.closeSelectionAndReset(null, false, true, false, 4);
                } else {
                    // Host screen: cancel and restart bars, a fresh world loading the chosen map,
                    // and a BluetoothServer shared with the world.
                    this.screen = 4;
                    this.openScreen(22);
                    this.openItemScreen(23);
                    this.returnScreen = this.hostItemIndex;
                    this.resetBoard();
                    GameState.world = new GameWorld();
                    GameWorld.levelPath = this.mapNames[GameState.mapIndex] + ".map";
                    GameWorld.isHost = true;
                    GameWorld.gameType = 1;
                    startSaveThread();
                    this.session = new BluetoothServer(GameState.world, this);
                    GameState.world.session = this.session;
                }
            } else {
                this.showSaveErrorDialog();
            }

            try {
                store.dispose();
                return;
            } catch (Exception _ex) {
                return;
            }
        }
        case 5: {
            // Bluetooth client, the same two-step path as case 4, ending in a discovery screen
            // with a BluetoothDiscovery protocol.
            PersistentStore store = new PersistentStore("settings", true);
            try {
                GameState.playerNameRaw = store.getString("rk");
                store.dispose();
            } catch (Exception _ex) {
                GameState.playerNameRaw = "";
            }

            if (GameState.playerNameRaw == null) {
                GameState.playerNameRaw = "";
            }

            String stored = GameState.playerId;
            String digits = "";
            String digits2 = "";

            for (int pos = 0; pos < stored.length(); pos++) {
                if (pos % 2 == 0) {
                    digits = digits + (9 - Integer.parseInt(stored.substring(pos, pos + 1)));
                }
            }

            for (int pos = 0; pos < digits.length(); pos++) {
                digits2 = digits2 + (9 - Integer.parseInt(digits.substring(digits.length() - 1 - pos, digits.length() - pos)));
            }

            String enc = encodeDigits(digits2);
            String entered = "";

            for (int pos = 0; pos < GameState.playerNameRaw.length(); pos++) {
                if (GameState.playerNameRaw.charAt(pos) != ' ') {
                    entered = entered + GameState.playerNameRaw.charAt(pos);
                }
            }

            if (enc.equals(entered)) {
                if (slot != null) {
                    this.returnIndex = slot.slot;
                    this.closeSelectionAndReset(null, false, true, false, 5);
                } else {
                    this.screen = 5;
                    this.openScreen(19);
                    this.returnScreen = this.btItemIndex;
                    this.resetBoard();
                    GameState.world = new GameWorld();
                    GameWorld.isHost = false;
                    GameWorld.gameType = 1;
                    startSaveThread();
                    this.protocol = new BluetoothDiscovery(GameState.world, this);
                    GameState.world.protocol = this.protocol;
                }
            } else {
                this.showSaveErrorDialog();
            }

            try {
                store.dispose();
                return;
            } catch (Exception _ex) {
                return;
            }
        }
        case 13:
            // Starts the update check, sending platform, version, device maker and model,
            // completed levels, pointer support and the cps and fps counters as query values.
            // update handles the reply on screen 13.
            this.screen = 13;
            this.httpRequest = new NetworkConnector(
                    "http://update.example/check.php?p=4&dn="
                            + GameState.platformName + "&vr=" + GameState.statusText + "&build=0" + "&manufacturer=" + MapCell.getPlatformName() + "&model=" + MapCell.getDeviceModel() + "&level_completed=" + GameState.mode + "&hasPointerEvents=" + MainCanvas.instance.hasPointerEvents() + "&cps=" + GameWorld.cps + "&fps=" + GameWorld.fps, 120000L);
            return;
        case 14:
            this.enterLevelSelect(false);
            return;
        case 15:
            this.textScroll = GameState.screenHeight - 1;
            this.screen = 15;
            return;
        case 16:
            this.exitGame();
            return;
        case 19:
            this.closeClientSession(false, false);
            return;
        case 20:
            this.bottomBarVisible = false;
            this.resetBoard();
            // Refresh clears the device rows; addRow refills them as devices are found.
            this.protocol.refreshDevices();
            return;
        case 21:
            this.bottomBarVisible = false;
            this.keyLocked = true;
            // Device rows start at index 1, so the device index is one less than the row. Keys
            // stay locked until handleAction reports the outcome.
            this.pendingIndex = this.selectedIndex;
            this.protocol.selectDevice(this.selectedIndex - 1);
            return;
        case 22:
            this.closeHostSession(false, false);
            return;
        case 23:
            this.topBarVisible = false;
            this.bottomBarVisible = false;
            this.session.resetListening();
            return;
        case 25:
            // Confirmation screens 25 and 32 show a message with both bars and nothing focused;
            // the focus to restore is kept in returnScreen.
            this.screen = 25;
            this.openScreen(2);
            this.openItemScreen(0);
            this.returnScreen = this.selectedIndex;
            this.selectedIndex = -1;
            return;
        case 31:
            this.handleFire();
            return;
        case 32:
            // On the save-error screen, the same kind leaves for the settings entry instead.
            if (this.screen == 63) {
                this.screen = 0;
                this.topBarVisible = false;
                this.bottomBarVisible = false;
                this.selectItem(this.settingsIndex);
                this.updateCamera();
                return;
            }

            this.screen = 32;
            this.openScreen(2);
            this.openItemScreen(0);
            this.returnScreen = this.selectedIndex;
            this.selectedIndex = -1;
            return;
        case 33:
        case 53:
        case 55:
            // Text entry: kind 53 starts with empty text. The camera puts the entry near the top
            // of the screen, 20 pixels higher on screens at most 132 tall.
            if (slot.kind == 53) {
                slot.text = "";
            }

            this.screen = slot.kind;
            this.targetCameraX = GameState.screenWidth / 2 - this.menuItems[this.selectedIndex].targetX;
            this.scrollY = this.menuItems[this.selectedIndex].getHeight() / 2 - this.menuItems[this.selectedIndex].targetY;
            if (GameState.screenHeight <= 132) {
                this.scrollY -= 20;
            }

            NameInputMenu.open(slot, slot.kind == 55);
            return;
        case 35:
            // Help popup, closed back to this entry through menuMode 3.
            GameState.visible = true;
            this.returnScreen = slot.slot;
            this.popup = new ScrollPanel();
            this.popup.menuMode = 3;
            bigIconsSheet.frameIndex = 0;
            this.popup.addSheet(bigIconsSheet);
            this.popup.addText(Strings.getStringFromFile(
                    "/lang_help.txt", 0));
            this.popup.layout();
            GameState.visible = false;
            return;
        case 39:
            this.enterLevelSelect(true);
            break;
        case 50:
            // Country entries start at index 2, so line slot - 2 holds the record.
            this.countryIndex = slot.slot;
            this.countryFields = NetworkConnector.split((String) this.countryLines.elementAt(slot.slot - 2), ";".charAt(0));
            if (this.workshopMode) {
                this.menuState = 6;
            } else {
                this.menuState = 2;
            }

            this.buildMenu();
            return;
        case 51:
            // Back goes one page up the registration flow. A country page goes to the list, or to
            // the main menu when there is only one country. The list goes to the main menu or the
            // workshop, and the purchase page goes to the workshop. After an accepted code (state
            // 4) the main menu reopens at slot 1.
            if (this.menuState == 2) {
                if (this.countryLines.size() == 1) {
                    this.buildItems();
                    return;
                }

                this.menuState = 1;
                this.buildMenu();
                return;
            }

            if (this.menuState == 1) {
                if (this.workshopMode) {
                    this.openWorkshopMatch();
                    return;
                }

                this.buildItems();
                return;
            }

            if (this.menuState == 6) {
                this.openWorkshopMatch();
                return;
            }

            if (this.menuState == 4) {
                this.returnScreen = 1;
            }

            this.buildItems();
            return;
        case 52:
            // Sends the SMS. A workshop purchase uses number field 6 and text field 4 with code
            // index 2; registration uses field 5 and field 3 with index 1.
            this.screen = 52;
            if (this.workshopMode) {
                this.dialog = new SmsSender(
                        this.countryFields[6],
                        this.countryFields[4] + " "
                                + activationCode(2));
                return;
            }

            this.dialog = new SmsSender(
                    this.countryFields[5],
                    this.countryFields[3]
                            + " " + activationCode(1));
            System.out.println(this.dialog.text);
            return;
        case 64:
            // The Bluetooth workshop, opened from the main menu with the Bluetooth inventory
            // loaded and no pending action.
            if (slot != null) {
                this.returnIndex = slot.slot;
            }

            loadBtAutosave();
            this.closeSelectionAndReset(null, false, true, false, -1);
            return;
        default:
            break;
        }
    }

    private void handleFire() {
        // The grid in a non-campaign game type only sets the game mode back; everything else ends
        // in resumeFromMenu.
        if (this.screen == 34 && GameWorld.gameType != 0) {
            GameState.gameMode = 0;
            return;
        }

        if (this.screen == 42) {
            // Workshop outside the campaign, or in Bluetooth mode.
            if (!GameWorld.isCampaign() || btMode) {
                if (this.inGame) {
                    // In a game, the Bluetooth inventory is saved and the play time since the last
                    // tick is added. A client also sends its actor to the host.
                    GameState.gameMode = 0;
                    saveBtProgress(this.workshopTarget);
                    this.workshopTarget.totalTime += this.workshopTarget.getTicks() - this.workshopTarget.lastTick;
                    this.workshopTarget.lastTick = this.workshopTarget.getTicks();
                    if (!GameWorld.isHost) {
                        GameState.world.sendActor(this.workshopTarget.id, this.workshopTarget);
                        return;
                    }
                    return;
                }

                // Opened from the menu, the pending action runs if there is one. Otherwise the
                // inventory is saved and the main menu returns at the Bluetooth workshop entry.
                if (this.pendingAction != -1) {
                    this.activateItem((MenuSlot) null);
                    return;
                }

                saveBtProgress((Actor) null);
                this.returnScreen = this.btWorkshopIndex;
                this.buildItems();
                return;
            }

            GameState.gameMode = 0;
            // Campaign workshop: coins earned here are added to the gold and written to the
            // autosave store at once.
            int coins = GameState.gold + this.earnedCoins;
            if (btMode) {
                GameState.btCoins = coins;
                PersistentStore store = new PersistentStore("btautosave", true);

                try {
                    store.setLong("btcoins", coins);
                    store.save();
                    store.dispose();
                } catch (Exception _ex) {
                }
            } else {
                GameState.gold = coins;
                PersistentStore store = new PersistentStore("autosave", true);

                try {
                    store.setLong("coins", coins);
                    store.save();
                    store.dispose();
                } catch (Exception _ex) {
                }
            }

            // Play time grows by the ticks since lastTick, and lastTick moves to now.
            this.workshopTarget.totalTime += this.workshopTarget.getTicks() - this.workshopTarget.lastTick;
            this.workshopTarget.lastTick = this.workshopTarget.getTicks();
        } else {
            GameState.gameMode = 0;
            // Other screens resume music when leaving an in-game menu, except the grid.
            if (this.inGame && this.screen != 34) {
                GameState.soundPlayer.resumeMusic();
            }
        }

        GameState.world.resumeFromMenu(false, false);
    }

    private void resetBoard() {
        // Empties the list but keeps a fresh root; used before the device lists fill in.
        this.selectedIndex = -1;
        this.itemCount = 0;
        this.menuItems[0] = new MenuSlot(0, this, -1, -1);
        this.updateCamera();
    }

    private void openScreen(int labelId) {
        // The left soft-key button, anchored at bottom left and starting below the screen edge.
        // labelId becomes its kind for activateItem. openItemScreen builds the right soft-key
        // button at bottom right the same way.
        this.topBar = new MenuSlot(-2, this, labelId, -1);
        this.topBar.targetX = 2 + this.topBar.getWidth() / 2;
        this.topBar.targetY = GameState.screenHeight - this.topBar.getHeight() / 2 - 2;
        this.topBar.setX(this.topBar.getWidth() / 2);
        this.topBar.setY(GameState.screenHeight + this.topBar.getHeight() / 2);
        this.topBarVisible = true;
    }

    public final void openItemScreen(int labelId) {
        this.bottomBar = new MenuSlot(-2, this, labelId, -1);
        this.bottomBar.targetX = GameState.screenWidth - 2 - this.bottomBar.getWidth() / 2;
        this.bottomBar.targetY = GameState.screenHeight - 2 - this.bottomBar.getHeight() / 2;
        this.bottomBar.setX(GameState.screenWidth + this.bottomBar.getWidth() / 2);
        this.bottomBar.setY(GameState.screenHeight + this.bottomBar.getHeight() / 2);
        this.bottomBarVisible = true;
    }

    public final void playMusic(boolean restart) {
        // Optionally restarts the menu music, then starts a new thread on run. stopThread ends the
        // loop.
        if (restart) {
            GameState.soundPlayer.playMusic(
                    "/midi/music_menu.mid", 1);
        }

        this.threadRunning = true;
        this.animThread = new Thread(this);
        this.animThread.start();
    }

    public final void run() {
        long lastFrame = 0L;
        long lastSync = 0L;

        while (this.threadRunning) {
            // update and repaint run at most every 40 ms, about 25 per second.
            if (System.currentTimeMillis() - lastFrame >= 40L) {
                this.update();
                MainCanvas.instance.repaint();
                lastFrame = System.currentTimeMillis();
            }

            if (System.currentTimeMillis() - lastSync >= 8000L) {
                lastSync = System.currentTimeMillis();
            }

            Thread.yield();
            // A pending HTTP request adds a 100 ms sleep to each loop.
            if (this.httpRequest != null && !this.httpRequest.done) {
                try {
                    Thread.sleep(100L);
                } catch (Exception _ex) {
                }
            }
        }
    }

    public final void stopThread() {
        // The loop ends at its next check of the flag; the thread reference is dropped.
        this.threadRunning = false;

        try {
            this.animThread = null;
        } catch (Exception _ex) {
        }
    }

    public final void keyPressed(int keyCode) {
        // Routes keys by screen: popup first, then text entry, then network waits, then the grid,
        // workshop and ordinary menus.
        this.resetHold();
        if (!GameState.visible && !this.inputBlocked) {
            if (this.popup != null) {
                this.popup.keyPressed(keyCode);
                return;
            }

            if (this.screen != 33 && this.screen != 53
                    && (this.screen != 55 || this.dialog != null)) {
                // While the update check or the country download runs, only the left soft key
                // works, through the top bar.
                if (this.screen != 13 && this.screen != 14) {
                    // An SMS in progress on screen 52 or 55 ignores keys.
                    if (this.screen != 52 && this.screen != 55) {
                        // '#' (code 35) turns the grid page, wrapping after the last page, and
                        // focuses that page's first cell.
                        if (this.screen == 34 && keyCode == 35) {
                            GameState.soundPlayer.playEffect(GameState.moveSoundId, 1);
                            this.pageIndex++;
                            if (this.pageIndex >= this.pageCount) {
                                this.pageIndex = 0;
                            }

                            this.selectItem(this.pageIndex * 9 + 1);
                            return;
                        }

                        // keyOne leaves the workshop list, except from the Bluetooth workshop
                        // opened outside a game.
                        if (keyCode == GameState.keyOne && this.screen == 42
                                && this.menuState == 0) {
                            if (!btMode || this.inGame) {
                                this.handleFire();
                            }
                            return;
                        }

                        int gameAction;
                        // Game action 8 is MIDP's FIRE; the fire key code counts as fire too.
                        if ((gameAction = MainCanvas.instance.getGameAction(keyCode)) != 8 && keyCode != GameState.keyFire) {
                            if (keyCode != GameState.softKeyLeft
                                    && keyCode != GameState.softKeyLeftAlt) {
                                if (keyCode != GameState.softKeyRight
                                        && keyCode != GameState.softKeyRightAlt) {
                                    if (keyCode != GameState.keyStar
                                            && keyCode != GameState.keyStarAlt) {
                                        byte direction = keyToDirection(gameAction, keyCode);
                                        // On the credits and a long country page, up and down set
                                        // held flags instead of moving the focus.
                                        if (this.screen != 15 && !this.isScrollAllowedHorizontally()) {
                                            if (!this.keyLocked) {
                                                // Only the four directions arm key repeat, and
                                                // locked keys neither move nor repeat.
                                                if (direction == 0 || direction == 2 || direction == 1 || direction == 3) {
                                                    this.holdDirection = direction;
                                                    this.holdTicks = 8;
                                                }

                                                this.moveCursor(direction, true);
                                            }
                                        } else {
                                            if (direction == 0) {
                                                this.downHeld = false;
                                                this.upHeld = true;
                                                return;
                                            }

                                            if (direction == 2) {
                                                this.upHeld = false;
                                                this.downHeld = true;
                                                return;
                                            }
                                        }
                                    } else if (this.screen == 34) {
                                        this.attemptItem(false);
                                        return;
                                    }
                                } else {
                                    // Right soft key: it toggles credits scrolling, presses the
                                    // bottom bar, or leaves the pause or workshop menu when no bar
                                    // is shown.
                                    if (this.screen == 15) {
                                        this.toggleCreditsScroll();
                                        return;
                                    }

                                    if (this.bottomBarVisible) {
                                        this.activateItem(this.bottomBar);
                                        return;
                                    }

                                    // Not in a game, leaving returns to the main menu at
                                    // returnIndex; in a game it goes through handleFire. Result
                                    // screens 45 and 46 are excluded.
                                    if (!this.topBarVisible && (this.inGame || this.screen == 42)
                                            && this.screen != 46 && this.screen != 45
                                            && (this.screen != 42 || this.menuState == 0)) {
                                        if (!this.inGame) {
                                            this.returnScreen = this.returnIndex;
                                            this.buildItems();
                                            return;
                                        }

                                        this.handleFire();
                                        return;
                                    }
                                }
                            } else {
                                // Left soft key: the same rules, pressing the top bar.
                                if (this.screen == 15) {
                                    this.toggleCreditsScroll();
                                    return;
                                }

                                if (this.topBarVisible) {
                                    this.activateItem(this.topBar);
                                    return;
                                }

                                if (!this.bottomBarVisible && (this.inGame || this.screen == 42)
                                        && (this.screen != 42 || this.menuState == 0)) {
                                    if (!this.inGame) {
                                        this.returnScreen = this.returnIndex;
                                        this.buildItems();
                                        return;
                                    }

                                    this.handleFire();
                                    return;
                                }
                            }
                        } else {
                            // Fire equips in the grid, toggles the credits, and otherwise
                            // activates the focused entry unless keys are locked.
                            if (this.screen == 34) {
                                this.attemptItem(true);
                                return;
                            }

                            if (this.screen == 15) {
                                GameState.soundPlayer.playEffect(GameState.openSoundId, 1);
                                this.toggleCreditsScroll();
                                return;
                            }

                            if (!this.keyLocked) {
                                this.stopScroll();
                                return;
                            }
                        }
                        return;
                    }
                    return;
                }

                // The only key accepted during network waits.
                if ((keyCode == GameState.softKeyLeft || keyCode == GameState.softKeyLeftAlt)
                        && this.topBarVisible) {
                    this.activateItem(this.topBar);
                }
                return;
            }

            NameInputMenu.handleKey(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        // Only releasing up or down matters; it clears the matching held flag.
        this.resetHold();
        if (!GameState.visible && !this.inputBlocked) {
            if (this.popup != null) {
                this.popup.keyReleased(keyCode);
                return;
            }

            int gameAction;
            byte dir;
            if ((dir = keyToDirection(gameAction = MainCanvas.instance.getGameAction(keyCode), keyCode)) == 0) {
                this.upHeld = false;
                return;
            }

            if (dir == 2) {
                this.downHeld = false;
            }
        }
    }

    private void toggleCreditsScroll() {
        // The first key press switches credits to manual scrolling; the second returns to the main
        // menu.
        this.scrollDone = false;
        if (this.textScrollMode) {
            this.textScrollMode = false;
            this.screen = 0;
            this.selectItem(this.selectedIndex);
            return;
        }

        this.textScrollMode = true;
        this.scrollVelocity = 0;
    }

    static byte keyToDirection(int gameAction, int keyCode) {
        // Maps MIDP game actions DOWN 6, LEFT 2, UP 1 and RIGHT 5, or the keypad keys '8', '4',
        // '2' and '6', to directions 0 to 3; anything else gives -1. When the action and the key
        // disagree, the later test wins.
        int dir = -1;
        if (gameAction == 6 || keyCode == 56) {
            dir = 0;
        }

        if (gameAction == 2 || keyCode == 52) {
            dir = 1;
        }

        if (gameAction == 1 || keyCode == 50) {
            dir = 2;
        }

        if (gameAction == 5 || keyCode == 54) {
            dir = 3;
        }

        return (byte) dir;
    }

    public final void addRow(String text) {
        // Called as devices are found, only on the client screen. Each device becomes a kind 21
        // row under the root, the extent follows the newest row, and the first row takes the
        // focus.
        if (this.screen != 5) {
            return;
        }

        ++this.itemCount;
        this.menuItems[this.itemCount] = new MenuSlot(
                this.itemCount, this, 21, 0, text);
        this.layoutItem(this.itemCount, true);
        this.layoutCellsItem(this.itemCount);
        this.worldW = this.menuItems[this.itemCount].targetX + this.menuItems[this.itemCount].getWidth()
                / 2;
        this.worldH = this.menuItems[this.itemCount].targetY + this.menuItems[this.itemCount].getHeight()
                / 2;
        if (this.selectedIndex == -1) {
            this.selectItem(this.itemCount);
        }
    }

    public final void refreshRows() {
        if (this.screen != 5) {
            return;
        }

        // Shows the refresh button once discovery has finished.
        openItemScreen(20);
    }

    public final void launchLevel(int level, boolean reload) {
        // pendingLevel is narrowed to a byte. GameStartThread reads it through getPendingLevel
        // while the splash shows.
        GameWorld.loadState = 0;
        GameState.visible = true;
        this.pendingIndex = -1;
        if (reload) {
            loadAutosave();
        }

        this.pendingLevel = (byte) level;
        GameState.gameMode = 0;
        GameState.menuScreen.repaint();
        (new GameStartThread(this)).start();
    }

    public final void handleAction(int actionId) {
        // Every code is kept as resultCode for paint. Codes 0, 2, 4 and 5 also mark Bluetooth
        // unavailable. Codes 0, 4, 9 and 10 close the client session and 2, 3 and 5 the host
        // session, while 9 and 10 set the outdated flags and clear the icon. Code 1 marks the
        // waiting device row. Codes 7, 8 and 11 hide the top bar and return to screen 0.
        this.resultCode = actionId;
        this.keyLocked = false;
        int targetIndex = this.pendingIndex;
        this.pendingIndex = -1;
        if (actionId == 0) {
            noBluetooth = true;
            this.closeClientSession(false, false);
            return;
        }

        if (actionId == 1) {
            this.menuItems[targetIndex].value = 1;
            this.openItemScreen(20);
            return;
        }

        if (actionId == 2) {
            noBluetooth = true;
            this.closeHostSession(false, false);
            return;
        }

        if (actionId == 3) {
            this.closeHostSession(false, false);
            return;
        }

        if (actionId == 4) {
            noBluetooth = true;
            this.closeClientSession(false, false);
            return;
        }

        if (actionId == 9) {
            this.clientOutdated = true;
            this.resultCode = -1;
            this.closeClientSession(false, false);
            return;
        }

        if (actionId == 10) {
            this.hostOutdated = true;
            this.resultCode = -1;
            this.closeClientSession(false, false);
            return;
        }

        if (actionId == 5) {
            noBluetooth = true;
            this.closeHostSession(false, false);
            return;
        }

        if (actionId == 8 || actionId == 7 || actionId == 11) {
            this.topBarVisible = false;
            this.screen = 0;
        }
    }

    public final void openMenu(int levelIdx) {
        // Leaves a game for the menu. pendingTarget is -1 for the menu, -2 for a retry, -3 after a
        // failed code check, or a level index. The splash shows while a thread suited to the game
        // type and role finishes; a client closes its session directly.
        GameState.visible = true;
        this.pendingTarget = levelIdx;
        GameState.menuScreen.repaint();
        if (GameWorld.gameType == 0) {
            (new CleanupThread(this)).start();
            return;
        }

        if (GameWorld.isHost) {
            (new DelayedExitThread(this)).start();
            return;
        }

        this.closeClientSession(true, this.pendingTarget == -3);
    }

    public final void resumeMenu(boolean paused) {
        // Restarts the menu music and the animation thread; paused is not read.
        this.playMusic(true);
    }

    private void closeClientSession(boolean reset, boolean skipSave) {
        // Flags read by LevelResetThread. Setting connected stops paint from showing discovery
        // status, and the registration flag is refreshed before the main menu is rebuilt.
        this.restartFlag = reset;
        this.exitFlag = skipSave;
        this.pendingIndex = -1;
        this.protocol.connected = true;
        this.reloadSettings();
        this.buildItems();
        (new LevelResetThread(this)).start();
    }

    public final void closeHostSession(boolean reset, boolean skipSave) {
        // Host variant: marks the session stopped so paint stops drawing the lobby icon, then
        // rebuilds the menu and starts LevelCleanupThread.
        this.restartFlag = reset;
        this.exitFlag = skipSave;
        this.session.stopped = true;
        this.reloadSettings();
        this.buildItems();
        (new LevelCleanupThread(this)).start();
    }

    public final void startLevelHelper() {
        // Clears the value of any kind 28 entry, then reloads the map list for the selected mode;
        // during initialize no entries exist yet.
        for (int itemIdx = 1; itemIdx <= this.itemCount; ++itemIdx) {
            if (this.menuItems[itemIdx].kind == 28) {
                this.menuItems[itemIdx].value = 0;
            }
        }

        this.mapNames = getMapList(GameState.selectedSlot);
    }

    private static String[] getMapList(int mode) {
        // Reads map names for a game mode from the /maps/list resource. The first line must be the
        // expected header, otherwise nothing is read. Sections start at a mode header and end at
        // an "end" line. Mode 0 takes [DM], [TM] and [CTF] sections, mode 1 [TM] and [CTF], and
        // mode 2 [CTF] only.
        DataInputStream mapStream = null;

        boolean nameFound = false;
        Vector mapNames = null;

        try {
            String line;
            if (!(line = MapLoader.readLine(mapStream = new DataInputStream(
                    ((Object) midlet.inst).getClass().getResourceAsStream(
                            "/maps/list")))).equals("[XXXYAKAS]")) {
                throw new Exception();
            }

            mapNames = new Vector();

            while ((line = MapLoader.readLine(mapStream)) != null) {
                if (!nameFound) {
                    if (mode == 0) {
                        if (line.equals("[DM]") || line.equals("[TM]") || line.equals("[CTF]")) {
                            nameFound = true;
                        }
                    } else if (mode == 1) {
                        if (line.equals("[TM]") || line.equals("[CTF]")) {
                            nameFound = true;
                        }
                    } else if (mode == 2 && line.equals("[CTF]")) {
                        nameFound = true;
                    }
                } else {
                    // Blank lines inside a section are skipped, and names keep their file order
                    // across sections.
                    if (line.equals("end")) {
                        nameFound = false;
                    } else if (!line.equals("")) {
                        mapNames.addElement(line);
                    }
                }
            }
        } catch (Exception ex) {
            try {
                if (mapStream != null) {
                    mapStream.close();
                }
            } catch (Exception ignore) {
            }
        }

        try {
            if (mapStream != null) {
                mapStream.close();
            }
        } catch (Exception ignore) {
        }

        // No names, or a read failure before any name, gives the single entry "no map".
        if (mapNames != null && mapNames.size() > 0) {
            String[] result = new String[mapNames.size()];

            for (int i = 0; i < mapNames.size(); i++) {
                result[i] = (String) mapNames.elementAt(i);
            }

            return result;
        }
        return new String[] { "no map" };
    }

    public final void openPauseMenu() {
        // Pauses the world, mutes music and builds the pause menu: three top-level entries and
        // three more under slot 2. It reuses the main menu's layout steps, and itemCount 5 is the
        // last index.
        this.inGame = true;
        GameState.gameMode = 1;
        GameState.world.pauseForMenu();
        GameState.soundPlayer.muteMusic();
        GameState.visible = true;
        this.screen = 0;
        this.topBarVisible = false;
        this.bottomBarVisible = false;
        this.keyLocked = false;
        this.resultCode = -1;
        this.returnScreen = 1;
        this.menuItems[0] = new MenuSlot(0, this, -1, -1);
        this.menuItems[1] = new MenuSlot(1, this, 31, 0);
        this.menuItems[2] = new MenuSlot(2, this, 9, 0);
        this.menuItems[3] = new MenuSlot(3, this, 32, 0);
        this.menuItems[4] = new MenuSlot(4, this, 10, 2);
        this.menuItems[5] = new MenuSlot(5, this, 11, 2);
        this.menuItems[6] = new MenuSlot(6, this, 37, 2);
        this.itemCount = 5;
        this.selectedIndex = -1;
        this.worldW = 0;
        this.worldH = 0;

        for (int i = 0; i <= this.itemCount; ++i) {
            this.layoutItem(i, true);
        }

        if (this.returnScreen > 0) {
            this.selectItem(this.returnScreen);
        }

        this.updateCamera();
        MainCanvas.showLevelSelect();
        GameState.visible = false;
    }

    public final void restartLevel(boolean confirmed) {
        // Ends text entry; confirmed decides whether the typed text is kept.
        if (this.screen == 33) {
            // Nickname entry: confirming stores it, cancelling puts the old name back.
            if (confirmed) {
                GameState.playerName = this.menuItems[this.selectedIndex].text;
            } else {
                this.menuItems[this.selectedIndex].text = GameState.playerName;
            }
        } else if (this.screen == 53) {
            // Code entry: the entry goes back to its placeholder label. A confirmed code is
            // checked with the same derivation from playerId as initialize.
            String entered = this.menuItems[this.selectedIndex].text;
            this.menuItems[this.selectedIndex].text = Strings.getSpecialString(30);
            if (confirmed) {
                this.screen = 0;
                NameInputMenu.currentMenu = null;
                String stored = GameState.playerId;
                String digits = "";
                String digits2 = "";

                for (int pos = 0; pos < stored.length(); pos++) {
                    if (pos % 2 == 0) {
                        digits = digits + (9 - Integer.parseInt(stored.substring(pos, pos + 1)));
                    }
                }

                for (int pos = 0; pos < digits.length(); pos++) {
                    digits2 = digits2 + (9 - Integer.parseInt(digits.substring(digits.length() - 1 - pos, digits.length() - pos)));
                }

                String enc = encodeDigits(digits2);
                String code = "";

                for (int pos = 0; pos < entered.length(); pos++) {
                    if (entered.charAt(pos) != ' ') {
                        code = code + entered.charAt(pos);
                    }
                }

                // A matching code is stored and saved, giving state 4; a wrong one gives state 5,
                // and both rebuild the page.
                if (enc.equals(code)) {
                    GameState.playerNameRaw = entered;
                    startSaveThread();
                    this.unregistered = false;
                    this.menuState = 4;
                } else {
                    this.unregistered = true;
                    this.menuState = 5;
                }

                this.buildMenu();
                return;
            }

            // Cancelling restores the bottom-left bar.
            this.topBarVisible = true;
        } else if (this.screen == 55) {
            // Phone number entry: confirming sends an SMS to "+" and the number, carrying the
            // device id. The dialog then drives the screen through update.
            String number = this.menuItems[this.selectedIndex].text;
            this.menuItems[this.selectedIndex].text = "";
            if (confirmed) {
                this.dialog = new SmsSender("+" + number, Strings
                        .getSpecialString(38)
                        + GameState.deviceId);
                NameInputMenu.currentMenu = null;
                return;
            }
        }

        // Cancelled or finished entry returns to screen 0 with the same focus.
        this.screen = 0;
        NameInputMenu.currentMenu = null;
        this.selectItem(this.selectedIndex);
    }

    public final void closeSelectionAndReset(Actor workshopData, boolean skipLaunch, boolean fromBt, boolean inGame, int mode) {
        // Opens the workshop list, screen 42. skipLaunch is true when rebuilding the list: it
        // keeps earned coins and neither pauses the world nor saves. The sound state is saved in
        // prevSoundState and switched off meanwhile.
        this.prevSoundState = GameState.soundState;
        GameState.soundState = false;
        btMode = fromBt;
        this.inGame = inGame;
        this.pendingAction = mode;
        GameState.gameMode = 1;
        if (!skipLaunch && GameWorld.gameType == 0 && this.inGame) {
            GameState.world.pauseForMenu();
        }

        GameState.visible = true;
        if (btMode && workshopData != null && !skipLaunch) {
            saveBtProgress(workshopData);
        }

        // Refreshes the country data quietly so the purchase flow has it ready.
        persistRegistration = false;
        this.registerCheck();
        persistRegistration = true;
        this.screen = 42;
        this.topBarVisible = false;
        this.bottomBarVisible = false;
        this.keyLocked = false;
        this.resultCode = -1;
        this.returnScreen = 1;
        this.coinGain = 0;
        this.menuState = 0;
        if (!skipLaunch) {
            this.earnedCoins = 0;
        }

        this.workshopTarget = workshopData;

        // 36 = 5 top-level entries + 14 weapons + 6 items + 11 stats.
        this.itemCount = 36;
        this.menuItems[0] = new MenuSlot(0, this, -1, -1);
        // A root frame of 1 makes the top level a row (frame 2) and the goods columns (frame 3)
        // under slots 2, 3 and 4.
        this.menuItems[0].frame = 1;
        this.menuItems[1] = new MenuSlot(1, this, 39, 0);
        this.menuItems[2] = new MenuSlot(2, this, 40, 0);
        this.menuItems[3] = new MenuSlot(3, this, 41, 0);
        this.menuItems[4] = new MenuSlot(4, this, 44, 0);
        this.menuItems[5] = new MenuSlot(5, this, 31, 0);
        this.returnScreen = 1;
        weaponStartIndex = 6;

        for (int i1 = 0; i1 < 14; i1++) {
            this.menuItems[weaponStartIndex + i1] = new MenuSlot(
                    weaponStartIndex + i1, this, 42, 2);
            // Values come from the actor, or from the Bluetooth copies when there is none. A
            // weapon with a count of 0 that was never seen is hidden unless showAllGoods is set.
            if (this.workshopTarget != null) {
                this.menuItems[weaponStartIndex + i1].value = this.workshopTarget.skillLevels[i1];
                this.menuItems[weaponStartIndex + i1].maxLevel = this.workshopTarget.skillLevels[i1];
                if (!GameState.showAllGoods && this.workshopTarget.skillLevels[i1] == 0
                        && !GameState.weaponKnown[i1]) {
                    this.menuItems[weaponStartIndex + i1].disabled = true;
                }
            } else {
                this.menuItems[weaponStartIndex + i1].value = btWeaponCounts[i1];
                this.menuItems[weaponStartIndex + i1].maxLevel = btWeaponCounts[i1];
            }
        }

        for (int i1 = 0; i1 < 6; i1++) {
            this.menuItems[weaponStartIndex + 14 + i1] = new MenuSlot(
                    weaponStartIndex + 14 + i1,
                    this, 42, 3);
            if (this.workshopTarget != null) {
                this.menuItems[weaponStartIndex + 14 + i1].value = this.workshopTarget.itemCounts[i1];
                this.menuItems[weaponStartIndex + 14 + i1].maxLevel = this.workshopTarget.itemCounts[i1];
                if (!GameState.showAllGoods && this.workshopTarget.itemCounts[i1] == 0
                        && !GameState.itemKnown[i1]) {
                    this.menuItems[weaponStartIndex + 14 + i1].disabled = true;
                }
            } else {
                this.menuItems[weaponStartIndex + 14 + i1].value = btItemCounts[i1];
                this.menuItems[weaponStartIndex + 14 + i1].maxLevel = btItemCounts[i1];
            }
        }

        gadgetStartIndex = weaponStartIndex + 14 + 6;

        for (int i1 = 0; i1 < 11; i1++) {
            this.menuItems[gadgetStartIndex + i1] = new MenuSlot(
                    gadgetStartIndex + i1, this, 36, 4);
            if (this.workshopTarget != null) {
                this.menuItems[gadgetStartIndex + i1].value = this.workshopTarget.statLevels[i1];
                this.menuItems[gadgetStartIndex + i1].maxLevel = this.workshopTarget.statLevels[i1];
            } else {
                this.menuItems[gadgetStartIndex + i1].value = btStatLevels[i1];
                this.menuItems[gadgetStartIndex + i1].maxLevel = btStatLevels[i1];
            }
        }

        this.selectedIndex = -1;

        this.worldW = 0;
        this.worldH = 0;

        for (int i1 = 0; i1 <= this.itemCount; ++i1) {
            this.layoutItem(i1, true);
        }

        if (this.returnScreen > 0) {
            this.selectItem(this.returnScreen);
        }

        this.updateCamera();
        MainCanvas.showLevelSelect();
        // The workshop help popup shows once; hintsOn is cleared afterwards.
        if (GameState.hintsOn) {
            this.popup = new ScrollPanel();
            this.popup.menuMode = 3;
            bigIconsSheet.frameIndex = 0;
            this.popup.addSheet(bigIconsSheet);
            this.popup.addText(Strings.getStringFromFile("/lang_workshop.txt", 0));
            this.popup.layout();
        }

        GameState.hintsOn = false;
        GameState.visible = false;
    }

    public final void openWeaponGrid(Actor bot) {
        // Opens the 20-cell grid over the game: cells 1 to 14 hold weapon counts and 15 to 20 item
        // counts. Campaign games pause; others save the Bluetooth inventory.
        this.workshopTarget = bot;
        MainCanvas.releaseTouchKey();
        this.inGame = true;
        GameState.gameMode = 1;
        if (GameWorld.isCampaign()) {
            GameState.world.pauseForMenu();
        } else {
            saveBtProgress(bot);
        }

        this.screen = 34;
        this.topBarVisible = false;
        this.bottomBarVisible = false;
        this.keyLocked = false;
        this.resultCode = -1;
        // Focus starts on the actor's current weapon; a selectedSkill of -1 gives 0 and is raised
        // to 1.
        this.returnScreen = bot.selectedSkill + 1;
        if (this.returnScreen == 0) {
            this.returnScreen = 1;
        }

        this.itemCount = 20;
        this.menuItems[0] = new MenuSlot(0, this, -1, -1);
        this.pageIndex = 0;
        this.worldW = 8;
        this.worldH = 8;
        // Panel and cells are centred on screen. The camera starts at its target, and cells
        // overlap by 2 pixels.
        this.targetCameraX = (GameState.screenWidth - this.worldW * fragCellW) / 2;
        this.scrollY = (GameState.screenHeight - this.worldH * fragCellH) / 2;
        this.cameraX = this.targetCameraX;
        this.cameraY = this.scrollY;
        int offsetX = (this.worldW * fragCellW - weaponsSheet.frameWidth * 3) / 2 + 1;
        int offsetY = (this.worldH * fragCellH - weaponsSheet.frameHeight * 3) / 2 + 1;

        for (int i2 = 1; i2 <= this.itemCount; ++i2) {
            int cell = (i2 - 1) % 9;
            this.menuItems[i2] = new MenuSlot(i2, this, 34, 0);
            int col = cell % 3;
            int row = cell / 3;
            this.menuItems[i2].targetX = this.targetCameraX + offsetX + (weaponsSheet.frameWidth - 2) * col;
            this.menuItems[i2].targetY = this.scrollY + offsetY + (weaponsSheet.frameHeight - 2) * row;
            this.menuItems[i2].setX(this.menuItems[i2].targetX);
            this.menuItems[i2].setY(this.menuItems[i2].targetY);
            if (i2 <= 14) {
                this.menuItems[i2].value = bot.skillLevels[i2 - 1];
            } else {
                this.menuItems[i2].value = bot.itemCounts[i2 - 1 - 14];
            }
        }

        // Page of the focused cell; for example, cell 15 is on page 1.
        this.pageIndex = (this.returnScreen - 1) / 9;
        if (this.pageIndex < 0) {
            this.pageIndex = 0;
        }

        this.selectItem(this.returnScreen);
        this.viewportX = this.menuItems[this.selectedIndex].getX();
        this.viewportY = this.menuItems[this.selectedIndex].getY();
        GameState.visible = false;
    }

    public final void restartCameraLayout() {
        // Repeats openWeaponGrid's positioning for the existing cells, without new entries or
        // values.
        this.worldW = 8;
        this.worldH = 8;
        this.targetCameraX = (GameState.screenWidth - this.worldW * fragCellW) / 2;
        this.scrollY = (GameState.screenHeight - this.worldH * fragCellH) / 2;
        this.cameraX = this.targetCameraX;
        this.cameraY = this.scrollY;
        int offsetX = (this.worldW * fragCellW - weaponsSheet.frameWidth * 3) / 2 + 1;
        int offsetY = (this.worldH * fragCellH - weaponsSheet.frameHeight * 3) / 2 + 1;

        for (int i2 = 1; i2 <= this.itemCount; ++i2) {
            int cell;
            int col = (cell = (i2 - 1) % 9) % 3;
            int row = cell / 3;
            this.menuItems[i2].targetX = this.targetCameraX + offsetX + (weaponsSheet.frameWidth - 2) * col;
            this.menuItems[i2].targetY = this.scrollY + offsetY + (weaponsSheet.frameHeight - 2) * row;
            this.menuItems[i2].setX(this.menuItems[i2].targetX);
            this.menuItems[i2].setY(this.menuItems[i2].targetY);
        }

        this.pageIndex = (this.returnScreen - 1) / 9;
        if (this.pageIndex < 0) {
            this.pageIndex = 0;
        }

        this.selectItem(this.returnScreen);
        this.viewportX = this.menuItems[this.selectedIndex].getX();
        this.viewportY = this.menuItems[this.selectedIndex].getY();
        GameState.visible = false;
    }

    private void attemptItem(boolean equip) {
        // Uses the focused grid cell. Cells with a count of 0 are refused. Weapons (1 to 14)
        // become the equipped or the secondary choice, and items are used or set as secondary.
        // Afterwards the grid closes through handleFire.
        if (this.selectedIndex <= 0) {
            return;
        }

        if (this.menuItems[this.selectedIndex].value == 0) {
            GameState.soundPlayer.playEffect(GameState.deniedSoundId, 1);
            return;
        }

        if (this.selectedIndex <= 14) {
            GameState.soundPlayer.playEffect(GameState.openSoundId, 1);
            if (equip) {
                this.workshopTarget.selectedSkill = this.selectedIndex - 1;
                GameState.world.writeText("" + Bomb.weaponIcon(this.workshopTarget.selectedSkill)
                        + this.workshopTarget.skillLevels[this.workshopTarget.selectedSkill]);
            } else {
                this.workshopTarget.secondarySkill = this.selectedIndex - 1;
            }
        } else {
            byte idx;
            // The sixth item (index 5) does nothing and leaves the grid open.
            if ((idx = (byte) (this.selectedIndex - 1 - 14)) == 5) {
                return;
            }

            GameState.soundPlayer.playEffect(GameState.openSoundId, 1);
            if (equip) {
                this.workshopTarget.useItem(idx, false);
            } else {
                this.workshopTarget.secondarySkill = this.selectedIndex - 1;
            }
        }

        this.handleFire();
    }

    public static void loadSettings() {
        // Reads every setting from the "settings" store into GameState. Any read failure restores
        // defaults and saves them, and so does an empty playerId.
        GameState.initGameState();
        PersistentStore store = new PersistentStore("settings", true);

        try {
            GameState.optionFlag = store.getBoolean("first");
            GameState.musicVolume = store.getInt("music volume");
            GameState.effectsVolume = store.getInt("sfx volume");
            GameState.vibraOn = store.getBoolean("vibra");
            GameState.lowGfx = store.getBoolean("gfx level");
            // The stored value is overwritten here, so lowGfx is true after this line whatever was
            // stored.
            GameState.lowGfx = true;
            GameState.playerName = store.getString("nickname");
            GameState.botCount = store.getInt("bots");
            GameState.mapIndex = store.getInt("map id");
            GameState.currentScreen = (byte) (GameState.selectedSlot = store
                    .getInt("mp mode"));
            GameState.busy = GameState.friendlyFire;
            GameState.musicOn = store.getBoolean("music on");
            GameState.sfxOn = store.getBoolean("sfx on");
            GameState.extraFlag = store.getBoolean("blood");
            GameState.pointerX = store.getInt("country");
            GameState.pointerY = store.getInt("lang");
            GameState.networkConnected = store.getBoolean("need update");
            GameState.lastSaveTime = store.getLong("last update");
            String savedVersion = store.getString("version");
            GameState.playerNameRaw = store.getString("rk");
            GameState.playerId = store.getString("gk");
            GameState.teamColor = store.getByte("team color");
            GameState.tier = store.getByte("bots level");
            GameState.friendlyFire = store.getBoolean("friendly fire");
            GameState.variant = store.getByte("team balance");
            GameState.soundDetail = store.getBoolean("sound detail");
            GameState.tipsOn = store.getBoolean("tips");
            GameState.weatherOn = store.getBoolean("weather");
            GameState.hintsOn = store.getBoolean("wshelp");
            // A saved version that differs from the running one clears the update flag.
            if (!savedVersion.equals(GameState.statusText)) {
                GameState.networkConnected = false;
            }

            store.dispose();
        } catch (Exception _ex) {
            GameState.initGameState();
            startSaveThread();
        }

        if (GameState.playerId == null) {
            GameState.playerId = "";
        }

        if (GameState.playerId.equals("")) {
            GameState.initGameState();
            startSaveThread();
        }
    }

    public static void computeLevelCap() {
        // Counts down from the completed-level count to the first index for which mapExists is
        // true.
        levelCap = GameState.mode;

        while (!GameState.mapExists(levelCap)) {
            --levelCap;
        }
    }

    private static void loadAutosave() {
        // Resets the campaign data, then reads it from "autosave".
        GameState.resetLevelData();
        PersistentStore store = new PersistentStore("autosave", true);

        try {
            GameState.mode = (byte) store.getInt("levels completed");
            GameState.subMode = (byte) store.getInt("cur level");
            GameState.seed = store.getLong("xpn");
            computeLevelCap();
            GameState.gold = store.getInt("coins");
            byte weaponTypes = store.getByte("wtypes");

            for (int i = 0; i < weaponTypes; ++i) {
                GameState.weaponCounts[i] = store.getInt("wcount" + i);
                GameState.weaponKnown[i] = store.getBoolean("wknown" + i);
            }

            byte skillCount = store.getByte("sks");

            for (int i = 0; i < skillCount; ++i) {
                GameState.statLevels[i] = store.getInt("sk" + i);
            }

            byte pickupTypes = store.getByte("pitypes");

            for (int i = 0; i < pickupTypes; ++i) {
                GameState.itemCounts[i] = store.getInt("picount" + i);
                GameState.itemKnown[i] = store.getBoolean("piknown" + i);
            }

            GameState.primaryWeapon = (byte) store.getInt("primr");
            GameState.secondaryWeapon = (byte) store.getInt("secnd");
            GameState.timeLimit = store.getInt("lc");
            store.dispose();
            return;
        } catch (MissingKeyException missing) {
            store.dispose();
            return;
        } catch (Exception _ex) {
            GameState.resetLevelData();
            saveAutosave();
            return;
        }
    }

    private static void loadBtAutosave() {
        // Bluetooth counterpart of loadAutosave, reading "btautosave" into both GameState and the
        // static copies.
        GameState.loadPlayerStats();
        PersistentStore store = new PersistentStore("btautosave", true);

        try {
            btCoins = GameState.btCoins = store.getInt("btcoins");
            byte weaponTypes = store.getByte("wtypes");

            for (int i = 0; i < weaponTypes; ++i) {
                GameState.btWeaponCounts[i] = store.getInt("wcount" + i);
                btWeaponCounts[i] = GameState.btWeaponCounts[i];
            }

            byte skillCount = store.getByte("sks");

            for (int i = 0; i < skillCount; ++i) {
                GameState.btStatLevels[i] = store.getInt("sk" + i);
                btStatLevels[i] = GameState.btStatLevels[i];
            }

            byte pickupTypes = store.getByte("pitypes");

            for (int i = 0; i < pickupTypes; ++i) {
                GameState.btItemCounts[i] = store.getInt("picount" + i);
                btItemCounts[i] = GameState.btItemCounts[i];
            }

            GameState.btBm = store.getInt("bm");
            store.dispose();
            return;
        } catch (MissingKeyException missing) {
            store.dispose();
            return;
        } catch (Exception _ex) {
            GameState.loadPlayerStats();
            saveBtAutosave();
            return;
        }
    }

    public static void startSaveThread() {
        (new LevelLoaderThread()).start();
    }

    private static void saveSettings() {
        // Writes every setting synchronously; the key names must match loadSettings.
        PersistentStore store;
        (store = new PersistentStore("settings", false)).setBoolean("first", GameState.optionFlag);
        store.setLong("music volume", GameState.musicVolume);
        store.setLong("sfx volume", GameState.effectsVolume);
        store.setBoolean("vibra", GameState.vibraOn);
        store.setBoolean("gfx level", GameState.lowGfx);
        store.setString("nickname", GameState.playerName);
        store.setLong("bots", GameState.botCount);
        store.setLong("map id", GameState.mapIndex);
        store.setLong("mp mode", GameState.selectedSlot);
        store.setBoolean("music on", GameState.musicOn);
        store.setBoolean("sfx on", GameState.sfxOn);
        store.setBoolean("blood", GameState.extraFlag);
        store.setLong("country", GameState.pointerX);
        store.setLong("lang", GameState.pointerY);
        store.setBoolean("need update", GameState.networkConnected);
        store.setLong("last update", GameState.lastSaveTime);
        store.setString("version", GameState.statusText);
        store.setString("rk", GameState.playerNameRaw);
        store.setString("gk", GameState.playerId);
        store.setByte("team color", GameState.teamColor);
        store.setByte("bots level", GameState.tier);
        store.setBoolean("friendly fire", GameState.friendlyFire);
        store.setByte("team balance", GameState.variant);
        store.setBoolean("sound detail", GameState.soundDetail);
        store.setBoolean("tips", GameState.tipsOn);
        store.setBoolean("weather", GameState.weatherOn);
        store.setBoolean("wshelp", GameState.hintsOn);
        store.save();
        store.dispose();
    }

    public static void saveProgress(Actor bot) {
        // Copies an actor's inventory and coins into the campaign state and saves it, only while
        // gameMode is 0.
        if (GameState.gameMode != 0) {
            return;
        }

        for (int i = 0; i < 14; i++) {
            GameState.weaponCounts[i] = bot.skillLevels[i];
        }

        for (int i = 0; i < 11; i++) {
            GameState.statLevels[i] = bot.statLevels[i];
        }

        for (int i = 0; i < 6; i++) {
            GameState.itemCounts[i] = bot.itemCounts[i];
        }

        GameState.primaryWeapon = (byte) bot.selectedSkill;
        GameState.secondaryWeapon = (byte) bot.secondarySkill;
        GameState.gold = bot.score;
        saveAutosave();
    }

    public static void saveBtProgress(Actor bot) {
        // A null actor keeps the static copies and only pushes them into GameState before the save
        // thread starts.
        for (int i = 0; i < 14; i++) {
            if (bot != null) {
                btWeaponCounts[i] = bot.skillLevels[i];
            }

            GameState.btWeaponCounts[i] = btWeaponCounts[i];
        }

        for (int i = 0; i < 11; i++) {
            if (bot != null) {
                btStatLevels[i] = bot.statLevels[i];
            }

            GameState.btStatLevels[i] = btStatLevels[i];
        }

        for (int i = 0; i < 6; i++) {
            if (bot != null) {
                btItemCounts[i] = bot.itemCounts[i];
            }

            GameState.btItemCounts[i] = btItemCounts[i];
        }

        if (bot != null) {
            btCoins = bot.score;
        }

        GameState.btCoins = btCoins;
        saveBtAutosave();
    }

    public static void saveAutosave() {
        (new AutoSaveThread()).start();
    }

    private static void saveBtAutosave() {
        (new BtAutoSaveThread()).start();
    }

    private void registerCheck() {
        // State 1: the stored record is tried first, then tryRemoteRegistration.
        this.registrationState = 1;
        String stored;
        if ((stored = readStoredRegistration()) != null
                && checkRegistrationKey(stored)
                && this.parseRegistration(stored)) {
            return;
        }

        this.tryRemoteRegistration();
    }

    private void tryRemoteRegistration() {
        // State 2: the bundled /reg.txt is tried next. When it also fails and persistence is on,
        // handleAction(11) returns to screen 0.
        this.registrationState = 2;
        String bundled;
        if ((bundled = this.readBundledRegistration()) != null
                && checkRegistrationKey(bundled)
                && this.parseRegistration(bundled)) {
            return;
        }

        if (persistRegistration) {
            GameState.visible = false;
            this.handleAction(11);
        }
    }

    private static String readStoredRegistration() {
        // Record 1 of the "registration" store, or null on any failure, including a missing store.
        try {
            RecordStore store = RecordStore.openRecordStore("registration", false);
            String data = new String(store.getRecord(1), "UTF-8");
            store.closeRecordStore();
            return data;
        } catch (Exception _ex) {
            return null;
        }
    }

    private String readBundledRegistration() {
        // Whole /reg.txt resource as UTF-8, or null on any failure.
        try {
            DataInputStream reader;
            byte[] data = new byte[(reader = new DataInputStream(this.getClass().getResourceAsStream("/reg.txt"))).available()];
            reader.read(data);
            return new String(data, "UTF-8");
        } catch (Exception _ex) {
            return null;
        }
    }

    private boolean parseRegistration(String text) {
        // Lines split on carriage return. [GameInfo] and [Countries] open sections, and [end]
        // closes them. GameInfo lines containing "no" or "yes" set the update flag, but only for
        // an HTTP reply.
        String[] lines = NetworkConnector.split(text, '\r');
        int section = -1;
        this.countryLines = new Vector();

        try {
            for (int c = 0; c < lines.length; c++) {
                String line;
                if (!(line = lines[c]).equals("")) {
                    if (section == -1) {
                        if (line.indexOf("[GameInfo]") != -1) {
                            section = 0;
                        } else if (line.indexOf("[Countries]") != -1) {
                            section = 1;
                        }
                    } else if (line.indexOf("[end]") != -1) {
                        section = -1;
                    } else if (section == 0) {
                        if (this.registrationState == 0) {
                            if (line.indexOf("no") != -1) {
                                GameState.networkConnected = false;
                            } else if (line.indexOf("yes") != -1) {
                                GameState.networkConnected = true;
                            }
                        }
                    } else if (section == 1) {
                        this.countryLines.addElement(line);
                    }
                }
            }

            // With persistence on, the parse time is stamped and saved.
            if (persistRegistration) {
                GameState.lastSaveTime = System.currentTimeMillis();
                startSaveThread();
            }

            // A text with no country lines is rejected.
            if (this.countryLines.size() == 0) {
                return false;
            }

            this.countryIndex = 0;
            for (int c = 0; c < this.countryLines.size(); c++) {
                String[] fields;
                // Keeps lines with at least ten fields (descriptor lines skip this check) and
                // drops the rest. countryIndex becomes the slot of the line whose id matches the
                // saved country, as line index plus 2.
                if ((fields = NetworkConnector.split((String) this.countryLines.elementAt(c), ";".charAt(0))) != null
                        && (fields.length >= 10 || this.registrationState == 3)) {
                    if (Integer.parseInt(fields[1]) == GameState.pointerX) {
                        this.countryIndex = c + 2;
                    }
                } else {
                    this.countryLines.removeElementAt(c);
                    c--;
                }
            }

            if (persistRegistration) {
                try {
                    // The accepted text goes to record 1: it is added while the store is empty and
                    // overwritten after that.
                    RecordStore store = RecordStore.openRecordStore("registration", true);
                    byte[] bytes = text.getBytes("UTF-8");
                    if (store.getNextRecordID() == 1) {
                        store.addRecord(bytes, 0, bytes.length);
                    } else {
                        store.setRecord(1, bytes, 0, bytes.length);
                    }

                    store.closeRecordStore();
                    this.registered = true;
                } catch (Exception _ex) {
                }

                // A single country skips the list and opens its page directly.
                if (this.countryLines.size() == 1) {
                    this.countryFields = NetworkConnector.split((String) this.countryLines.elementAt(0), ";".charAt(0));
                    if (!this.workshopMode) {
                        this.menuState = 2;
                    } else {
                        this.menuState = 6;
                    }
                } else {
                    this.menuState = 1;
                }

                this.buildMenu();
            }

            return true;
        } catch (Exception _ex) {
            return false;
        }
    }

    private void buildMenu() {
        // Rebuilds screen 0 or 42 as the registration page for menuState under the splash, then
        // selects the page's main entry.
        GameState.visible = true;
        if (this.workshopMode) {
            this.screen = 42;
        } else {
            this.screen = 0;
        }

        this.dialog = null;
        int selected = 1;
        this.menuItems[0] = new MenuSlot(0, this, -1, -1);
        if (this.menuState == 1) {
            this.wideLayout = true;
            // One entry per country from slot 2, with slot 1 above them; the focus returns to the
            // saved country.
            this.itemCount = this.countryLines.size() + 2;

            for (int i = 0; i < this.countryLines.size(); i++) {
                String line = (String) this.countryLines.elementAt(i);
                this.menuItems[i + 2] = new MenuSlot(i + 2, this, 50, 0, NetworkConnector.split(line, ";".charAt(0))[0]);
            }

            if (this.countryIndex > 0) {
                selected = this.countryIndex;
            } else {
                selected = 2;
            }

            this.menuItems[1] = new MenuSlot(1, this, 62, 0);
        } else if (this.menuState == 2) {
            this.wideLayout = Strings.systemFont || this.countryFields[2].equals("1");
            String defaultLink = ".";
            // A full stop is appended to the cost text unless it already ends with one.
            if (this.countryFields[7].substring(this.countryFields[7].length() - 1, this.countryFields[7].length()).equals(".")) {
                defaultLink = "";
            }

            this.itemCount = 4;
            if (this.wideLayout) {
                this.menuItems[1] = new MenuSlot(1, this, 54, 0,
                        Strings.getSpecialString(25)
                                + " \n" + this.countryFields[3] + " "
                                + activationCode(1) + "\n "
                                + Strings.getSpecialString(26)
                                + " " + this.countryFields[5] + ". "
                                + Strings.getSpecialString(27) + " "
                                + this.countryFields[7] + defaultLink);
            } else {
                this.menuItems[1] = new MenuSlot(1, this, 54, 0,
                        Strings.getSpecialString(25) + "\n "
                                + GameState.fontCache.closeTag
                                + this.countryFields[3] + " "
                                + activationCode(1) + "\n"
                                + GameState.fontCache.openTag + " "
                                + Strings.getSpecialString(26) + GameState.fontCache.closeTag + " "
                                + this.countryFields[5] + GameState.fontCache.openTag
                                + ". " + Strings.getSpecialString(27) + " "
                                + this.countryFields[7] + defaultLink);
            }

            this.menuItems[2] = new MenuSlot(2, this, 52, 0, Strings.getSpecialString(29));
            this.menuItems[3] = new MenuSlot(3, this, 53, 0, Strings.getSpecialString(30));
            selected = 2;
        } else if (this.menuState == 3) {
            // Sending succeeded, so the chosen country's id is remembered and saved.
            GameState.pointerX = Integer.parseInt(this.countryFields[1]);
            startSaveThread();
            this.itemCount = 3;
            this.menuItems[1] = new MenuSlot(1, this, 54, 0, Strings.getSpecialString(28) + "\n" + Strings.getSpecialString(34));
            this.menuItems[2] = new MenuSlot(2, this, 53, 0, Strings.getSpecialString(30));
            selected = 2;
        } else if (this.menuState == 4) {
            this.itemCount = 2;
            this.menuItems[1] = new MenuSlot(1, this, 54, 0, Strings.getSpecialString(31));
            selected = 1;
        } else if (this.menuState == 5) {
            this.itemCount = 3;
            this.menuItems[1] = new MenuSlot(1, this, 54, 0, Strings.getSpecialString(32));
            this.menuItems[2] = new MenuSlot(2, this, 53, 0, Strings.getSpecialString(30));
            selected = 2;
        } else if (this.menuState == 6) {
            this.wideLayout = Strings.systemFont || this.countryFields[2].equals("1");
            String defaultLink = ".";
            if (this.countryFields[7].substring(this.countryFields[7].length() - 1, this.countryFields[7].length()).equals(".")) {
                defaultLink = "";
            }

            this.itemCount = 3;
            if (this.wideLayout) {
                this.menuItems[1] = new MenuSlot(1, this, 54, 0,
                        Strings.getSpecialString(35) + " " + this.computePrice() + " "
                                + Strings.getSpecialString(36) + Strings.getSpecialString(27)
                                + " " + this.countryFields[8] + defaultLink);
            } else {
                this.menuItems[1] = new MenuSlot(1, this, 54, 0,
                        Strings.getSpecialString(35) + " " + this.computePrice() + " "
                                + Strings.getSpecialString(36) + Strings.getSpecialString(27)
                                + " " + this.countryFields[8] + defaultLink);
            }

            this.menuItems[2] = new MenuSlot(2, this, 52, 0, Strings.getSpecialString(29));
            selected = 2;
        } else if (this.menuState == 7) {
            this.itemCount = 2;
            this.menuItems[1] = new MenuSlot(1, this, 54, 0, Strings.getSpecialString(28) + "\n" + Strings.getSpecialString(33));
            selected = 1;
            // State 7 blocks keys while DelayedStartThread runs.
            this.topBarVisible = false;
            this.inputBlocked = true;
            (new DelayedStartThread(this)).start();
        }

        // Each branch sets itemCount one past its last slot; for example, state 2 sets 4 for slots
        // 1 to 3, so it becomes 3.
        --this.itemCount;
        if (this.menuState != 7) {
            this.openScreen(51);
        }

        this.worldW = 0;
        this.worldH = 0;

        for (int i = 0; i <= this.itemCount; ++i) {
            this.layoutItem(i, true);
        }

        this.selectedIndex = -1;
        GameState.visible = false;
        this.selectItem(selected);
        // A long country page starts scrolled to its top.
        if (this.isScrollAllowedHorizontally()) {
            this.cameraY = 0;
            this.scrollY = 0;
        }

        this.updateCamera();
    }

    // Each line holding data ends in a 10-digit checksum of all data lines.
    private static boolean checkRegistrationKey(String text) {
        // Concatenates every line that contains ';', minus its last ten characters, and sums over
        // the UTF-8 bytes.
        new StringBuffer().append("str=").append(text).toString();

        try {
            if (text.equals("")) {
                return false;
            }

            String[] lines = NetworkConnector.split(text, '\r');
            String buffer = "";

            for (int i = 0; i < lines.length; i++) {
                if (lines[i].indexOf(";") != -1) {
                    buffer = buffer + lines[i].substring(0, lines[i].length() - 10);
                }
            }

            byte[] bytes = buffer.getBytes("UTF-8");
            long sum = 0L;

            // Each byte adds its unsigned value, plus 719 modulo that value, plus its position.
            // For example, byte 65 at position 0 adds 65 + 69 + 0 = 134. A zero byte divides by
            // zero and the catch returns false.
            for (int j = 0; j < bytes.length; j++) {
                int value;
                if (bytes[j] < 0) {
                    value = bytes[j] + 256;
                } else {
                    value = bytes[j];
                }

                sum += (long) (value + 719 % value + j);
            }

            // The expected number is a fixed constant modulo the sum, then modulo 987654321.
            long remainder = 479001599L % sum;
            long key = remainder % 987654321L;
            new StringBuffer().append("k=").append(key).toString();

            // One data line whose last ten characters equal that number is enough.
            for (int j = 0; j < lines.length; j++) {
                if (lines[j].indexOf(";") != -1 && key == Long.parseLong(lines[j].substring(lines[j].length() - 10, lines[j].length()))) {
                    return true;
                }
            }

            return false;
        } catch (Exception _ex) {
            return false;
        }
    }

    private static String activationCode(int index) {
        // The platform name is cut or left-padded with zeros to 5 characters; encodeDigits parses
        // it, so it must be all digits. The mode digit (2 in Bluetooth mode, else 1) and index
        // follow. For example, "123" gives "00123", then "0012311". The second part is playerId's
        // even-position digits, each inverted.
        String deviceCode;
        if ((deviceCode = GameState.platformName).length() > 5) {
            deviceCode = deviceCode.substring(0, 5);
        }

        for (; deviceCode.length() < 5; deviceCode = "0" + deviceCode) {
        }

        String gk = GameState.playerId;
        String digits = "";

        for (int i = 0; i < gk.length(); i++) {
            if (i % 2 == 0) {
                digits = digits + (9 - Integer.parseInt(gk.substring(i, i + 1)));
            }
        }

        int modeDigit;
        if (btMode) {
            modeDigit = 2;
        } else {
            modeDigit = 1;
        }
        return "ppy a" + encodeDigits("" + deviceCode + modeDigit + index)
                + "r " + encodeDigits(digits);
    }

    // Writes a decimal number as consonant-vowel syllables (base 70).
    private static String encodeDigits(String digits) {
        // Null or empty input gives an empty string, and so do "0" and leading zeros, which add no
        // syllables.
        if (digits == null) {
            return "";
        }

        if (digits.equals("")) {
            return "";
        }

        int letterCount = consonants.length * vowels.length;
        Vector parts = new Vector();
        long q = Long.parseLong(digits);

        // Base-70 digits are collected least significant first, then reversed into values.
        while (q > 0L) {
            long r = q % letterCount;
            q /= (long) letterCount;
            parts.addElement(new Integer((int) r));
        }

        int[] values = new int[parts.size()];

        for (int i = 0; i < parts.size(); i++) {
            values[i] = ((Integer) parts.elementAt(parts.size() - i - 1)).intValue();
        }

        String buffer = "";

        // Each digit v becomes consonant v / 5 then vowel v % 5. For example, 75 = 1 × 70 + 5
        // gives digits 1 and 5, which produce "be" and "da", so "beda".
        for (int index = 0; index < values.length; index++) {
            buffer = buffer
                    + consonants[values[index] / vowels.length]
                    + vowels[values[index] % vowels.length];
        }

        return buffer;
    }

    private void resetHold() {
        // Stops key repeat.
        this.holdDirection = -1;
        this.holdTicks = 0;
    }

    public static void drawMessage(Graphics graphics,
            int icon, String msg, boolean showText) {
        int textY;
        // Small screens (at most 132 wide and under 160 tall) that show text skip the icon and
        // start the text at y 20.
        if (!msg.equals("") && showText && GameState.screenWidth <= 132 && GameState.screenHeight < 160) {
            textY = 20;
        } else {
            // The circle is one quarter image drawn four times, with Sprite transforms 0, ROT90
            // (5), ROT270 (6) and ROT180 (3). The icon is centred 20 pixels above the middle and
            // the text starts 4 pixels below the circle.
            int size = bigIconsCircle.getWidth() << 1;
            int top = (GameState.screenHeight - size) / 2 - 20;
            int left = (GameState.screenWidth - (bigIconsCircle.getHeight() << 1)) / 2;
            graphics.drawRegion(bigIconsCircle, 0, 0,
                    bigIconsCircle.getWidth(), bigIconsCircle.getWidth(),
                    0, left, top, 0);
            graphics.drawRegion(bigIconsCircle, 0, 0,
                    bigIconsCircle.getWidth(), bigIconsCircle.getWidth(),
                    5, left + bigIconsCircle.getWidth(),
                    top, 0);
            graphics.drawRegion(bigIconsCircle, 0, 0,
                    bigIconsCircle.getWidth(), bigIconsCircle.getWidth(),
                    6, left, top + bigIconsCircle.getHeight(), 0);
            graphics.drawRegion(bigIconsCircle, 0, 0,
                    bigIconsCircle.getWidth(), bigIconsCircle.getWidth(),
                    3, left + bigIconsCircle.getWidth(),
                    top + bigIconsCircle.getHeight(), 0);
            bigIconsSheet.frameIndex = icon;
            bigIconsSheet.setPosition(
                    (GameState.screenWidth - bigIconsSheet.frameWidth) / 2, (GameState.screenHeight - bigIconsSheet.frameHeight) / 2 - 20);
            bigIconsSheet.draw(graphics);
            textY = top + (size + 4);
        }

        if (!msg.equals("") && showText) {
            if (Strings.systemFont) {
                graphics.setColor(255, 255, 255);
                BitmapFont.drawWrappedText(
                        graphics, msg, GameState.screenWidth / 2, textY,
                        GameState.screenWidth - 12, 2);
                return;
            }
            GameState.fontCache
                    .drawText(graphics, msg, GameState.screenWidth / 2, textY,
                            GameState.screenWidth - 12, 2);
        }
    }

    public final void playMenuMusic() {
        if (!this.inGame) {
            GameState.soundPlayer.playMusic(
                    "/midi/music_menu.mid", 1);
        }
    }

    private boolean isScrollAllowedHorizontally() {
        // True only on the country page of screen 0 when it is taller than the screen; then up and
        // down scroll it.
        if (this.menuState == 2 && this.screen == 0
                && this.worldH > GameState.screenHeight) {
            return true;
        }
        return false;
    }

    private int maxScrollY() {
        // The lowest scroll limit is the content height plus the vertical margin.
        return this.worldH + this.marginY;
    }

    private void reloadSettings() {
        // Recomputes unregistered from the stored code, with the same derivation as initialize.
        PersistentStore store = new PersistentStore("settings", true);

        try {
            GameState.playerNameRaw = store.getString("rk");
        } catch (Exception _ex) {
            GameState.playerNameRaw = "";
        }

        if (GameState.playerNameRaw == null) {
            GameState.playerNameRaw = "";
        }
        String stored = GameState.playerId;
        String digits = "";
        String digits2 = "";

        for (int pos = 0; pos < stored.length(); pos++) {
            if (pos % 2 == 0) {
                digits = digits + (9 - Integer.parseInt(stored.substring(pos, pos + 1)));
            }
        }

        for (int pos = 0; pos < digits.length(); pos++) {
            digits2 = digits2 + (9 - Integer.parseInt(digits.substring(digits.length() - 1 - pos, digits.length() - pos)));
        }

        String enc = encodeDigits(digits2);
        String entered = "";

        for (int pos = 0; pos < GameState.playerNameRaw.length(); pos++) {
            if (GameState.playerNameRaw.charAt(pos) != ' ') {
                entered = entered + GameState.playerNameRaw.charAt(pos);
            }
        }

        if (enc.equals(entered)) {
            this.unregistered = false;
        } else {
            this.unregistered = true;
        }

        try {
            store.dispose();
            return;
        } catch (Exception _ex) {
            return;
        }
    }

    public final void returnToMenu(boolean ignored) {
        // Pauses the world and leaves for the main menu at slot 1.
        GameState.gameMode = 1;
        GameState.world.pauseForMenu();
        this.keyLocked = false;
        this.resultCode = -1;
        this.openMenu(-1);
    }

    public final void openSaveError() {
        // Save-error screen: the right bar (kind 14) opens registration, and the left bar (kind
        // 32) returns to the settings entry.
        this.screen = 63;
        this.openItemScreen(14);
        this.openScreen(32);
        this.returnScreen = this.settingsIndex;
        this.selectedIndex = -1;
    }

    /**
     * Opens a finished level's result over it: screen 45 when it is won (with the game-complete
     * text after the last level), 46 when it is lost. OK then goes on through continueGame, or
     * retries with openMenu(-2), which starts item 1 again.
     */
    /**
     * Shows a level's result over it: screen 45 when it was won (popupVariant 2 after the last
     * level), 46 when it was lost. OK goes on to continueGame or back to the menu.
     */
    public final void showResult(int resultScreen, boolean lastLevel) {
        // inGame and gameMode 1 keep the level paused under the result. With no entry focused,
        // only the message and the OK bar show.
        this.inGame = true;
        GameState.gameMode = 1;
        this.screen = resultScreen;
        this.popupVariant = lastLevel ? 2 : 0;
        this.topBarVisible = false;
        this.keyLocked = false;
        this.resultCode = -1;
        this.returnScreen = 1;
        this.selectedIndex = -1;
        this.openItemScreen(0);
        MainCanvas.showLevelSelect();
    }

    private static void drawBackdrop(Graphics graphics, int offsetX, int height) {
        // Tiles the translucent image across a band of the given height at the bottom, with the
        // line image centred above it and shifted by offsetX.
        int imageWidth = transparentImage.getWidth();
        int imageHeight = transparentImage.getHeight();

        for (int x = 0; x < GameState.screenWidth; x += imageWidth) {
            for (int y = GameState.screenHeight - height; y < GameState.screenHeight; y += imageHeight) {
                graphics.drawImage(transparentImage, x, y, 0);
            }
        }

        graphics.drawImage(lineImage, (GameState.screenWidth - lineImage.getWidth()) / 2 + offsetX,
                GameState.screenHeight - height - lineImage.getHeight(), 0);
    }

    private void enterLevelSelect(boolean workshop) {
        // Starts registration or a workshop purchase on screen 14. Back returns to the settings
        // entry, or to slot 2 for the workshop.
        this.screen = 14;
        this.topBarVisible = false;
        this.bottomBarVisible = false;
        this.workshopMode = workshop;
        if (!this.workshopMode) {
            this.returnScreen = this.settingsIndex;
        } else {
            this.returnScreen = 2;
        }

        if (GameState.buildTag.indexOf("JAD") != -1) {
            // Country list comes from the application descriptor properties.
            this.registrationState = 3;
            boolean complete = true;
            String data = "";
            // Counts consecutive country1, country2 and so on properties. For each, the six
            // _text1, _text2, _number1, _number2, _cost1 and _cost2 properties must all exist. Any
            // gap falls back to tryRemoteRegistration.
            if (midlet.inst.getAppProperty("country1") != null) {
                int count = 0;
                while (true) {
                    String key = "country" + (count + 1);
                    if (midlet.inst.getAppProperty(key) == null) {
                        break;
                    }
                    count++;
                }

                if (count == 0) {
                    complete = false;
                }

                for (int c = 0; c < count; c++) {
                    String key = "country" + (c + 1);
                    String name;
                    if ((name = midlet.inst.getAppProperty(key)) == null) {
                        complete = false;
                        break;
                    }

                    int sep;
                    String prefix;
                    if ((sep = name.indexOf(";")) == -1) {
                        prefix = data + name.trim();
                    } else {
                        prefix = data + name.substring(0, sep).trim();
                    }

                    // Each record takes the name before any ';', its 0-based position as id, and
                    // wide flag 1.
                    data = prefix + ";" + c + ";1;";
                    String text1Key = "country" + (c + 1) + "_text1";
                    String text1;
                    if ((text1 = midlet.inst.getAppProperty(text1Key)) == null) {
                        complete = false;
                        break;
                    }

                    data = data + text1.trim() + " ;";
                    String text2Key = "country" + (c + 1) + "_text2";
                    String text2;
                    if ((text2 = midlet.inst.getAppProperty(text2Key)) == null) {
                        complete = false;
                        break;
                    }

                    data = data + text2.trim() + " ;";
                    String number1Key = "country" + (c + 1) + "_number1";
                    String number1;
                    if ((number1 = midlet.inst.getAppProperty(number1Key)) == null) {
                        complete = false;
                        break;
                    }

                    data = data + number1.trim() + ";";
                    String number2Key = "country" + (c + 1) + "_number2";
                    String number2;
                    if ((number2 = midlet.inst.getAppProperty(number2Key)) == null) {
                        complete = false;
                        break;
                    }

                    data = data + number2.trim() + ";";
                    String cost1Key = "country" + (c + 1) + "_cost1";
                    String cost1;
                    if ((cost1 = midlet.inst.getAppProperty(cost1Key)) == null) {
                        complete = false;
                        break;
                    }

                    data = data + cost1.trim() + ";";
                    String cost2Key = "country" + (c + 1) + "_cost2";
                    String cost2;
                    if ((cost2 = midlet.inst.getAppProperty(cost2Key)) == null) {
                        complete = false;
                        break;
                    }

                    String withCost = data + cost2.trim() + ";";
                    // Price field 9 is fixed at 225, and each record ends with a carriage return.
                    String withPrice = withCost + "225;";
                    data = withPrice + '\r';
                }
            } else {
                complete = false;
            }

            if (complete) {
                if (!this.parseRegistration("[Countries]\r" + data + "[end]" + '\r')) {
                    this.tryRemoteRegistration();
                }
                return;
            }

            this.tryRemoteRegistration();
        } else {
            // Once registered, or in builds tagged NOGPRS, only the stored and bundled copies are
            // tried.
            if (this.registered || GameState.buildTag.indexOf("NOGPRS") != -1) {
                this.registerCheck();
                return;
            }

            // Otherwise the country data comes over HTTP, and update handles the reply on screen
            // 14.
            this.httpRequest = new NetworkConnector(
                    "http://update.example/check.php?p=4&dn="
                            + GameState.platformName + "&vr=" + GameState.statusText + "&build=0" + "&manufacturer=" + MapCell.getPlatformName() + "&model=" + MapCell.getDeviceModel() + "&level_completed=" + GameState.mode + "&hasPointerEvents=" + MainCanvas.instance.hasPointerEvents() + "&cps=" + GameWorld.cps + "&fps=" + GameWorld.fps, 120000L);
        }
    }

    public final void openWorkshopMatch() {
        // Rebuilds the workshop list without losing earned coins or the pending action.
        this.closeSelectionAndReset(this.workshopTarget, true, btMode, this.inGame, this.pendingAction);
    }

    public final int getCoins() {
        // Outside a game, Bluetooth mode uses its own coin total; otherwise the actor's score
        // counts.
        if (btMode && !this.inGame) {
            return btCoins;
        }
        return this.workshopTarget.score;
    }

    public final void addCoins(int amount) {
        if (btMode && !this.inGame) {
            btCoins += amount;
            return;
        }

        // The actor's coins also refresh the in-game score text.
        this.workshopTarget.score += amount;
        GameState.world.scoreText = "^41~" + this.workshopTarget.score;
    }

    public final int computePrice() {
        // Base price is field 9, or timeLimit when it is missing or not a number; 0 becomes 200.
        // From 700 coins on, 5 is added for every full 50 coins. For example, base 200 with 730
        // gold gives 200 + 14 × 5 = 270.
        int price;
        try {
            price = Integer.parseInt(this.countryFields[9]);
        } catch (Exception _ex) {
            price = GameState.timeLimit;
        }

        if (price == 0) {
            price = 200;
        }

        this.cachedPrice = price;
        try {
            if (btMode) {
                if (GameState.btCoins >= 700) {
                    price += GameState.btCoins / 50 * 5;
                }
            } else if (GameState.gold >= 700) {
                price += GameState.gold / 50 * 5;
            }
            return price;
        } catch (Exception _ex) {
            return price;
        }
    }

    public final void retryLevel() {
        // Retry returns through openMenu(-2).
        this.openMenu(-2);
    }

    public final void continueGame() {
        // From level index 5 on, continuing needs the registration code, otherwise openMenu(-3).
        // The target is the current level index.
        if (GameState.subMode >= 5) {
            PersistentStore store = new PersistentStore("settings", true);
            try {
                GameState.playerNameRaw = store.getString("rk");
                store.dispose();
            } catch (Exception _ex) {
                GameState.playerNameRaw = "";
            }

            if (GameState.playerNameRaw == null) {
                GameState.playerNameRaw = "";
            }
            String stored = GameState.playerId;
            String digits = "";
            String digits2 = "";

            for (int pos = 0; pos < stored.length(); pos++) {
                if (pos % 2 == 0) {
                    digits = digits + (9 - Integer.parseInt(stored.substring(pos, pos + 1)));
                }
            }

            for (int pos = 0; pos < digits.length(); pos++) {
                digits2 = digits2 + (9 - Integer.parseInt(digits.substring(digits.length() - 1 - pos, digits.length() - pos)));
            }

            String enc = encodeDigits(digits2);
            String entered = "";

            for (int pos = 0; pos < GameState.playerNameRaw.length(); pos++) {
                if (GameState.playerNameRaw.charAt(pos) != ' ') {
                    entered = entered + GameState.playerNameRaw.charAt(pos);
                }
            }

            try {
                store.dispose();
            } catch (Exception _ex) {
            }

            if (!enc.equals(entered)) {
                this.openMenu(-3);
                return;
            }

            this.openMenu(GameState.subMode);
        } else {
            this.openMenu(GameState.subMode);
        }
    }

    public final void closePopup() {
        // Info popups (mode 3) reselect their entry; the save-error popup (mode 7) opens
        // registration.
        int menuMode = this.popup.menuMode;
        this.popup.close();
        this.popup = null;
        if (menuMode == 3) {
            this.selectItem(this.returnScreen);
            return;
        }

        if (menuMode == 7) {
            this.enterLevelSelect(false);
        }
    }

    private void showSaveErrorDialog() {
        // Popup shown when a Bluetooth action is refused for want of registration; closing it
        // opens registration.
        GameState.visible = true;
        this.popup = new ScrollPanel();
        this.popup.menuMode = 7;
        bigIconsSheet.frameIndex = 4;
        this.popup.addSheet(bigIconsSheet);
        this.popup.addText(Strings.getSpecialString(64));
        this.popup.layout();
        GameState.visible = false;
    }

    // Accessors used by the helper classes.
    static boolean isConnectDone(GameMenu menu) {
        return menu.connectDone;
    }

    static int getPendingMode(GameMenu menu) {
        return menu.pendingMode;
    }

    static int getPendingLevel(GameMenu menu) {
        return menu.pendingLevel;
    }

    static void reloadSettingsOf(GameMenu menu) {
        menu.reloadSettings();
    }

    static boolean isRestartFlag(GameMenu menu) {
        return menu.restartFlag;
    }

    static ProtocolHandler getProtocol(GameMenu menu) {
        return menu.protocol;
    }

    static ProtocolHandler clearProtocol(GameMenu menu, ProtocolHandler unused) {
        // Always returns null; only the clearing matters. The boolean helpers below likewise
        // return false after their change.
        menu.protocol = null;
        return null;
    }

    static boolean isExitFlag(GameMenu menu) {
        return menu.exitFlag;
    }

    static boolean isClientOutdated(GameMenu menu) {
        return menu.clientOutdated;
    }

    static boolean hideTopBar(GameMenu menu, boolean unused) {
        menu.topBarVisible = false;
        return false;
    }

    static boolean isHostOutdated(GameMenu menu) {
        return menu.hostOutdated;
    }

    static boolean clearClientOutdated(GameMenu menu, boolean unused) {
        menu.clientOutdated = false;
        return false;
    }

    static boolean clearHostOutdated(GameMenu menu, boolean unused) {
        menu.hostOutdated = false;
        return false;
    }

    static void saveSettingsNow() {
        saveSettings();
    }

    static int setCoinGain(GameMenu menu, int amount) {
        menu.coinGain = amount;
        return amount;
    }

    static int getCachedPrice(GameMenu menu) {
        return menu.cachedPrice;
    }

    static int resetCoinGainTicks(GameMenu menu, int unused) {
        menu.coinGainTicks = 0;
        return 0;
    }

    static boolean unblockInput(GameMenu menu, boolean unused) {
        menu.inputBlocked = false;
        return false;
    }
}
