/*
 * Main drawing and input surface, whose single instance is kept in a static field. Painting and
 * key events are routed by GameState.frameCount: 0 goes to the world, 1 to the menu and 2 to the
 * intro, and everything else falls back to a splash with a loading spinner. Music and the world
 * are paused and resumed as the canvas is hidden and shown, and popups and bars are laid out again
 * when the size changes. The static show methods configure the base canvas keys for one of five
 * screens and record which one in screenState. The constructor must run before any static method
 * that uses instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends BaseCanvas
{

	public static MainCanvas instance;
	public static Display display;
	public static boolean paused = false;
	/**
	 * Counts splash paints made while loading and is never reset, so the spinner continues from
	 * where it stopped.
	 */
	private static int frame = 0;
	protected static boolean keysActive;//key presses are ignored while false
	/**
	 * Guards paint against re-entry: a paint that arrives while another is running returns without
	 * drawing.
	 */
	public boolean painting = false;
	/**
	 * Stays -1 until a show method runs, then holds 0 to 4 for main menu, level select, options,
	 * help and about.
	 */
	public static int screenState = -1;
	public MainCanvas()
	{
		instance = this;//allows static access to the canvas
	}
	public final void paint(Graphics g)
	{
		if (this.painting)	return;
		this.painting = true;
		g.setFont(GameState.smallFont);
		if ((GameState.frameCount == 0) && (GameState.world != null)) {//frameCount is the current screen index, 0 being in game
			g.setColor(0);
			g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
			// The world draws first, the base canvas paints over it, and only then does afterPaint
			// run.
			GameState.world.draw(g);
			super.paint(g);
			GameState.world.afterPaint();
		} else if ((GameState.frameCount == 1) && (GameState.menu != null))
		{
			GameState.menu.paint(g);
			super.paint(g);
		} else if (GameState.frameCount == 2)	{
			IntroScene.paintIntro(g);
			super.paint(g);
		} else {
			// Any other frameCount, or 0 or 1 while the world or menu is still null, shows the
			// splash.
			drawSplash(g);
			super.paint(g);
		}
		painting = false;
	}

	public final void keyPressed(int keyCode)
	{
		if (!keysActive) return;
		// Key -20 is remapped to the right soft key and -21 is dropped, both before any routing.
		if (keyCode == -20) keyCode = GameState.softKeyRight; if (keyCode == -21) return;
		if ((GameState.frameCount == 0) && (GameState.world != null)) GameState.world.onKeyPressed(keyCode);
		else if ((GameState.frameCount == 1) && (GameState.menu != null)) GameState.menu.keyPressed(keyCode);
		else if (GameState.frameCount == 2) IntroScene.onKey(keyCode);
	}
	public final void keyReleased(int keyCode)
	{
		// Unlike presses, releases are not gated by keysActive, and on frameCount 2 they go
		// nowhere.
		if (keyCode == -20) keyCode = GameState.softKeyRight; if (keyCode == -21) return;
		if ((GameState.frameCount == 0) && (GameState.world != null)) GameState.world.onKeyReleased(keyCode);
		else if ((GameState.frameCount == 1) && (GameState.menu != null)) GameState.menu.keyReleased(keyCode);
	}
	/**
	 * resumeframe is the frameCount the caller saw. Any exception, including one from a null
	 * display, is swallowed.
	 */
	public static void vibrate(int time, int resumeframe) {
		try {
			// Vibrates only with vibration on, while not paused, and if the screen has not changed
			// since the caller asked.
			if ((GameState.vibraOn) && (paused == false) && (resumeframe == GameState.frameCount))
				display.vibrate(time);
		} catch (Exception e) {
		}
	}
	public final void updateSize()
	{
		GameState.screenWidth = getWidth();
		GameState.screenHeight = getHeight();
	}
	public final void showNotify()
	{
		// The paused flag makes showNotify and hideNotify idempotent: repeated calls do nothing
		// until the opposite one arrives.
		if (!paused) return;
		paused = false;
		if (GameState.soundPlayer != null) GameState.soundPlayer.resumeMusic();
		// The world resumes only on the game screen, when it is not running and GameState.visible
		// is false.
		if ((GameState.frameCount == 0) && (!GameWorld.running) && (!GameState.visible) && (GameState.world != null)) GameState.world.resume(false, false);
		
	}
	public final void hideNotify()
	{
		if (paused) return;
		paused = true;
		if (GameState.soundPlayer != null) GameState.soundPlayer.muteMusic();
		if ((GameState.frameCount == 0) && (GameState.world != null) && (GameWorld.running)) GameState.world.pause();
		
	}
	public final void onSizeChanged(int w, int h)
	{
		// Nothing is redone when the reported size matches the stored one.
		if ((w != GameState.screenWidth) || (h != GameState.screenHeight)) {
			updateSize();
			if (GameState.world != null) {
				GameWorld.setView(GameWorld.viewX, GameWorld.viewY, GameWorld.viewMode);
				if (GameState.world.popup != null) GameState.world.popup.relayout();
			}
			if (GameState.menu != null) {
				if (GameState.menu.popup != null) GameState.menu.popup.relayout();
				if (GameState.menu.screen == 34) GameState.menu.restartCameraLayout();
				// The top bar goes half its width from the left edge and half its height past the
				// bottom edge, so a 40x20 bar on a 240x320 screen is placed at (20, 330).
				if (GameState.menu.topBar != null) {GameState.menu.topBar.setX(GameState.menu.topBar.getWidth() / 2); GameState.menu.topBar.setY(GameState.screenHeight + GameState.menu.topBar.getHeight() / 2);}
				// The bottom bar uses the same rule from the right edge, so a 40-wide bar on a
				// 240-wide screen gets x 260.
				if (GameState.menu.bottomBar != null) {GameState.menu.bottomBar.setX(GameState.screenWidth + GameState.menu.bottomBar.getWidth() / 2); GameState.menu.bottomBar.setY(GameState.screenHeight + GameState.menu.bottomBar.getHeight() / 2);}
			}
		}
	}
	public static void drawSplash(Graphics g)
	{
		GameState.updateMemoryStats();
		g.setColor(0);
		g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
		if ((GameState.loadProgress > 0) && (GameMenu.loadingSpinner != null)) {
			// The loading spinner cycles through 12 frames, one per splash paint, e.g. paint 13 shows frame
			// 1.
			GameMenu.loadingSpinner.frameIndex = (frame % 12);
			// The spinner sits 12 pixels in from the top and right edges, so a 24-wide frame on a
			// 240-wide screen gets x 204.
			GameMenu.loadingSpinner.setPosition(GameState.screenWidth - GameMenu.loadingSpinner.frameWidth - 12, 12);
			GameMenu.loadingSpinner.draw(g);
			frame += 1;
		}
	}
	/**
	 * Releases the touch key still held from the level, so the screen opened over it does not
	 * see it as pressed; the touch layout itself is kept.
	 */
	public static void releaseTouchKey()
	{
		instance.pointerReleased(1, 1);
	}
	public static void switchScreen(int scr)
	{
		// Values outside 0 to 4, including the initial -1, change nothing.
		if (scr == 0) showMainMenu();
		else if (scr == 1) showLevelSelect();
		else if (scr == 2) showOptions();
		else if (scr == 3)	showHelp();
		else if (scr == 4) showAbout();
	}
	public final void refreshScreen()
	{
		// Reapplies the keys of the current screen, and on the main menu also advances the intro
		// by one tick.
		switchScreen(screenState);
		if (screenState == 0) 
			IntroScene.tick();
	}
	public static void showMainMenu()
	{
		screenState = 0;
		instance.setup(instance, false, true, -1, GameState.softKeyLeft, true, -1, GameState.softKeyRight, -1, 0, null, null, 0, null, null, 0, 0, false, 0);
	}
	public static void showLevelSelect()
	{
		screenState = 1;
		// keyIndices and keyCodes pair up by position, with -1 and 0 marking an empty entry. Here
		// only key 53 is set, with index 0.
		int[] keyIndices = {-1, -1, 0, -1, -1, -1}; int[] keyCodes = {0, 0, 53, 0, 0, 0};
		boolean b = !portrait;
		if (b) {
			// In landscape the same pair moves from the third entry to the second.
			keyIndices[0] = -1; keyIndices[1] = 0; keyIndices[2] = -1; keyCodes[0] = 0; keyCodes[1] = 53; keyCodes[2] = 0;
		}
		instance.setup(instance, true, true, -1, GameState.softKeyLeft, true, -1, GameState.softKeyRight, -1, 6, keyIndices, keyCodes, 0, null, null, 0, 0, false, 0);
	}
	public static void showOptions()
	{
		screenState = 2;
		// Landscape keeps the same six index and code pairs in a new order, for example index 3
		// with the star key moves first.
		int[] keyIndices = {2, 5, 4, 3, 6, 7}; int[] keyCodes = {53, 48, GameState.softKeyRight, GameState.keyStar, 35, 57};
		boolean b = !portrait;
		if (b) {
			keyIndices[0] =3; keyIndices[1] = 2; keyIndices[2] = 6; keyIndices[3] = 5; keyIndices[4] = 7; keyIndices[5] = 4;
			keyCodes[0] = GameState.keyStar; keyCodes[1] = 53; keyCodes[2] = 35; keyCodes[3] = 48; keyCodes[4] = 57; keyCodes[5] = GameState.softKeyRight;
		}
		// Options passes 53 where the other screens pass the left soft key.
		instance.setup(instance, true, true, -1, 53, true, -1, GameState.softKeyRight, -1, 6, keyIndices, keyCodes, 0, null, null, 0, 0, false, 0);
	}
	public static void showHelp()
	{
		screenState = 3;
		// Landscape reorders the same pairs here as well, including the two empty ones.
		int[] keyIndices = {2, -1, 6, 3, -1, 1}; int[] keyCodes = {53, 0, 35, GameState.keyStar, 0, GameState.softKeyRight};
		boolean b = !portrait;
		if (b) {
			keyIndices[3] = -1; keyIndices[0] = 3; keyIndices[1] = 2; keyIndices[2] = -1; keyIndices[4] = 6; keyIndices[5] = 1;
			keyCodes[2] = 0; keyCodes[3] = 0; keyCodes[4] = 35; keyCodes[5] = GameState.softKeyRight; keyCodes[0] = GameState.keyStar; keyCodes[1] = 53;
		}
		// Help passes false and 0 in place of the two soft key settings the other screens use.
		instance.setup(instance, true, false, -1, 0, false, -1, 0, -1, 6, keyIndices, keyCodes, 0, null, null, 0, 0, false, 0);
	}
	public static void showAbout()
	{
		screenState = 4;
		boolean b = !portrait;
		instance.setup(instance, true, true, -1, GameState.softKeyLeft, true, -1, GameState.softKeyRight, -1, 0, null, null, 0, null, null, 0, 0, false, 0);
	}
	public final boolean isInputAllowed() {
		// Input is refused only while GameState.visible is set on a screen other than the main
		// menu.
		if ( GameState.visible && screenState != 0 )
			return false;
		else
			return true;
	}
}
