/*
 * Draws on-screen touch controls in a panel and turns pointer presses, drags and releases into
 * keyPressed and keyReleased calls on a registered display canvas. The controls are a four-way
 * pad, a grid of up to six keypad buttons, auxiliary keys and soft keys. The panel runs along the
 * bottom in portrait or the right edge in landscape. All layout and press state is static, so
 * every instance shares one control set. The constructor loads sprites, setup fixes the layout and
 * calls sizeChanged to place it, and paint and the pointer handlers read that placement, while
 * getWidth and getHeight report the screen minus the panel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class BaseCanvas extends Canvas
{
	/**
	 * Gap in pixels kept around the panel's controls; it is doubled wherever both sides count, as
	 * in panelSize and the keypad spans.
	 */
	private static int		  margin		    = 3;
	public static boolean	pointerSupported	= false;
	private static boolean	keysEnabled		  = true;
	private static BaseCanvas displayCanvas;
	/**
	 * Panel rectangle in raw screen coordinates, set by sizeChanged; the game area is the rest of
	 * the screen.
	 */
	private static int		  areaX				= 0;
	private static int		  areaY				= 0;
	private static int		  areaWidth			= 0;
	private static int		  areaHeight		= 0;
	/**
	 * Thickness of the panel, its height in portrait and its width in landscape; 0 when neither
	 * pad nor keypad is active, which leaves getWidth and getHeight at full screen size.
	 */
	private static int		  panelSize			= 0;
	public static boolean	portrait			= true;
	/**
	 * Key code currently reported as pressed to the display canvas, 0 when none; each new press
	 * releases it first, so at most one key is down.
	 */
	private static int		  heldKey			= 0;
	private static boolean	hasLeftSoftKey	= false;
	private static boolean	hasRightSoftKey	= false;
	/**
	 * Button frame for a soft key; paint skips a soft key whose frame is negative.
	 */
	private static int		  leftSoftKeyFrame	= -1;
	private static int		  rightSoftKeyFrame	= -1;
	private static int		  leftSoftKeyCode	= -6;
	private static int		  rightSoftKeyCode	= -7;
	/**
	 * Height of the strip at the bottom of the game area where taps count as soft key presses.
	 */
	private static int		  softKeyBarHeight	= -1;
	private static boolean	hasDpad			  = false;
	private static Sprite	dpadDown		  = null;
	private static Sprite	dpadLeft		  = null;
	private static Sprite	dpadUp			  = null;
	private static Sprite	dpadRight		  = null;
	private static int		  dpadX				= 0;
	private static int		  dpadY				= 0;
	private static int		  dpadSize			= 0;
	/**
	 * Pad direction drawn with its pressed frame, numbered as in pointerPressed; -1 draws all four
	 * unpressed.
	 */
	private static int		  dpadPressedDir	= -1;
	private static boolean	hasKeyPad		  = false;
	private static int		  keyPadCount		= 0;
	/**
	 * Six-slot tables filled by setup; a negative frame leaves a slot undrawn, and a 0 code makes
	 * it send nothing.
	 */
	private static int[]      keyPadFrames	  = null;
	private static int[]      keyPadCodes		= null;
	private static Sprite	keyButtonSprite	= null;
	private static Sprite	keyPlateSprite	= null;
	/**
	 * Bottom-left corner of the keypad area; rows are counted upward from keyPadOriginY.
	 */
	private static int		  keyPadOriginX		= 0;
	private static int		  keyPadOriginY		= 0;
	private static int		  keyPadSpanX		= 0;
	private static int		  keyPadSpanY		= 0;
	private static int		  keyPadPressedIndex	= -1;
	private static boolean	hasAuxKeys		  = false;
	private static int		  auxCount			= 0;
	private static int[]      auxFrames		  = null;
	private static int[]      auxCodes			= null;
	private static int		  auxOriginX		= -1;
	private static int		  auxOriginY		= -1;
	private static boolean	auxVertical		  = true;
	private static boolean	softKeyDragging	  = false;
	private static boolean	dpadDragging	  = false;
	private static int		  auxSpacing		= -1;
	private static int		  auxPressedIndex	= -1;
	/**
	 * Last pointer position, used for the drag threshold; unlike the layout state it belongs to
	 * each instance.
	 */
	private int				lastPointerX;
	private int				lastPointerY;

	/**
	 * The tables are static and null-checked, so they are allocated once for all instances.
	 * Without pointer events nothing is allocated or loaded, and the canvas stays inert.
	 */
	public BaseCanvas()
	{
		pointerSupported = hasPointerEvents();
		if (pointerSupported)
		{
			hasPointerMotionEvents();
			if (keyPadFrames == null)
			{
				keyPadFrames = new int[6];
			}
			if (keyPadCodes == null)
			{
				keyPadCodes = new int[6];
			}
			if (auxFrames == null)
			{
				auxFrames = new int[6];
			}
			if (auxCodes == null)
			{
				auxCodes = new int[6];
			}
			loadSprites();
		}
	}

	/**
	 * Each pad and plate image holds two frames side by side, unpressed then pressed, so frame
	 * width is half the image width. The button image is a strip of square frames as wide as the
	 * image is tall. Sprites already loaded are kept. Any load failure turns pointer support off,
	 * which makes setup, sizeChanged, paint and pointerPressed do nothing.
	 */
	private static void loadSprites()
	{
		try
		{
			if (dpadDown == null)
			{
				Image image;
				dpadDown = new Sprite(image = Image.createImage("/kp_down.png"), image.getWidth() / 2, image.getHeight());
				// The pad is a square whose side equals one down frame's width.
				dpadSize = dpadDown.getWidth();
			}
			if (dpadLeft == null)
			{
				Image image;
				dpadLeft = new Sprite(image = Image.createImage("/kp_left.png"), image.getWidth() / 2, image.getHeight());
			}
			if (dpadUp == null)
			{
				Image image;
				dpadUp = new Sprite(image = Image.createImage("/kp_up.png"), image.getWidth() / 2, image.getHeight());
			}
			if (dpadRight == null)
			{
				Image image;
				dpadRight = new Sprite(image = Image.createImage("/kp_right.png"), image.getWidth() / 2, image.getHeight());
			}
			if (keyPlateSprite == null)
			{
				Image image;
				keyPlateSprite = new Sprite(image = Image.createImage("/kp_plate.png"), image.getWidth() / 2, image.getHeight());
			}
			if (keyButtonSprite == null)
			{
				Image image;
				keyButtonSprite = new Sprite(image = Image.createImage("/kp_buttons.png"), image.getHeight(), image.getHeight());
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			pointerSupported = false;
		}
	}

	public final void setup(BaseCanvas displayCanvas, boolean hasDpad, boolean hasLeftSoftKey, int leftSoftKeyFrame, int leftSoftKeyCode, boolean hasRightSoftKey, int rightSoftKeyFrame, int rightSoftKeyCode, int portraitKeyPadBottom, int keyCount, int[] keyPadFrames, int[] keyPadCodes, int auxCount, int[] auxFrames, int[] auxCodes, int auxOriginX, int auxOriginY, boolean auxVertical, int auxSpacing)
	{
		if (pointerSupported)
		{
			if (displayCanvas != null)
			{
				loadSprites();
				// Releases any key still held from the previous configuration; it goes to the
				// previously registered display canvas, since the static is replaced only on the
				// next line.
				pointerReleased(1, 1);
				BaseCanvas.displayCanvas = displayCanvas;
				BaseCanvas.hasDpad = hasDpad && dpadDown != null && dpadLeft != null && dpadUp != null && dpadRight != null;
				BaseCanvas.hasLeftSoftKey = hasLeftSoftKey;
				BaseCanvas.hasRightSoftKey = hasRightSoftKey;
				// soft key frames, bar height and the auxiliary keys are fixed and ignore their arguments
				BaseCanvas.leftSoftKeyFrame = -1;
				BaseCanvas.rightSoftKeyFrame = -1;
				BaseCanvas.leftSoftKeyCode = leftSoftKeyCode;
				BaseCanvas.rightSoftKeyCode = rightSoftKeyCode;
				softKeyBarHeight = -1;
				if (softKeyBarHeight == -1)
				{
					// Comes from getHeight, which still subtracts any earlier panelSize because
					// panelSize is recalculated further down; on a 320-pixel screen with no
					// earlier panel this gives 64.
					softKeyBarHeight = getHeight() / 5;
				}
				keyPadCount = keyCount;
				// The keypad needs 1 to 6 keys and tables at least that long; for example keyCount
				// 7, or a 3-element frame table with keyCount 4, disables it.
				hasKeyPad = keyPadCount > 0 && keyPadCount <= 6 && keyPadFrames != null && keyPadCodes != null && keyPadFrames.length >= keyPadCount && keyPadCodes.length >= keyPadCount;
				if (hasKeyPad)
				{
					hasKeyPad = keyButtonSprite != null;
				}
				BaseCanvas.auxCount = 0;
				hasAuxKeys = false;
				BaseCanvas.auxOriginX = 0;
				BaseCanvas.auxOriginY = 0;
				BaseCanvas.auxVertical = false;
				BaseCanvas.auxSpacing = 0;
				if (BaseCanvas.auxSpacing == -1)
				{
					BaseCanvas.auxSpacing = getHeight() / 5;
				}
				// All six slots are reset before copying, so slots beyond keyCount hold frame -1
				// and code 0 even if an earlier setup filled them.
				for (int i = 0; i < 6; i++)
				{
					BaseCanvas.keyPadFrames[i] = -1;
					BaseCanvas.keyPadCodes[i] = 0;
					BaseCanvas.auxFrames[i] = -1;
					BaseCanvas.auxCodes[i] = 0;
					if (hasKeyPad && i < keyPadCount)
					{
						BaseCanvas.keyPadFrames[i] = keyPadFrames[i];
						BaseCanvas.keyPadCodes[i] = keyPadCodes[i];
					}
					if (hasAuxKeys && i < BaseCanvas.auxCount)
					{
						BaseCanvas.auxFrames[i] = auxFrames[i];
						BaseCanvas.auxCodes[i] = auxCodes[i];
					}
				}
				// Uses the hasDpad argument: with a 60-pixel pad and margin 3 the panel is 60 + 6
				// = 66 thick, and without the pad 30 + 6 = 36.
				panelSize = dpadSize / (hasDpad ? 1 : 2) + (margin << 1);
				if (!hasKeyPad && !BaseCanvas.hasDpad)
				{
					panelSize = 0;
				}
				// Passes the raw screen size because sizeChanged picks orientation and panel
				// placement from the whole screen.
				sizeChanged(super.getWidth(), super.getHeight());
				if (BaseCanvas.auxOriginX == -1 || BaseCanvas.auxOriginY == -1)
				{
					BaseCanvas.auxOriginX = margin + 5;
					BaseCanvas.auxOriginY = getHeight() - margin - 5 - (hasLeftSoftKey ? softKeyBarHeight : 0);
				}
				repaint();
			}
		}
	}

	public void onSizeChanged(int width, int height)
	{
	}

	public void onOrientationChanged()
	{
	}

	public boolean canDraw()
	{
		return true;
	}

	/**
	 * Draws only the panel controls, after clearing the panel rectangle to black; the game area is
	 * left to the display canvas. When canDraw is false the panel is only blanked.
	 */
	protected void paint(Graphics graphics)
	{
		if (pointerSupported && displayCanvas != null)
		{
			if (canDraw())
			{
				if (hasDpad || hasKeyPad || hasAuxKeys)
				{
					graphics.setColor(0);
					graphics.fillRect(areaX, areaY, areaWidth, areaHeight);
					if (hasDpad && dpadDown != null && dpadLeft != null && dpadUp != null && dpadRight != null)
					{
						// Down and right are shifted by half the pad, so the four halves cover the
						// pad square; left and up start at its corner.
						dpadDown.setPosition(dpadX, dpadY + dpadSize / 2);
						dpadDown.setFrame(dpadPressedDir == 0 ? 1 : 0);
						dpadDown.paint(graphics);
						dpadLeft.setPosition(dpadX, dpadY);
						dpadLeft.setFrame(dpadPressedDir == 1 ? 1 : 0);
						dpadLeft.paint(graphics);
						dpadUp.setPosition(dpadX, dpadY);
						dpadUp.setFrame(dpadPressedDir == 2 ? 1 : 0);
						dpadUp.paint(graphics);
						dpadRight.setPosition(dpadX + dpadSize / 2, dpadY);
						dpadRight.setFrame(dpadPressedDir == 3 ? 1 : 0);
						dpadRight.paint(graphics);
					}
					if (hasKeyPad)
					{
						int rowHalf = 1;
						int columnHalf = 1;
						boolean fewKeys = keyPadCount < 5;
						// Beside the pad, portrait uses 2 rows of 2 or 3 columns and landscape
						// uses 2 columns of 2 or 3 rows. Without the pad the keys form one row in
						// portrait or one column in landscape.
						int columns = hasDpad ? portrait ? fewKeys ? 2 : 3 : 2 : portrait ? keyPadCount : 1;
						int rows = hasDpad ? portrait ? 2 : fewKeys ? 2 : 3 : portrait ? 1 : keyPadCount;
						int columnHalves = columns << 1;
						int rowHalves = rows << 1;
						for (int index = 0; index < keyPadCount; index++)
						{
							if (keyPadFrames[index] >= 0)
							{
								// Centers sit at odd half-cell steps, filling each column bottom
								// to top before moving right. For example, 4 keys in a 2 by 2 grid
								// get centers at quarter and three-quarter spans, with indexes 0
								// and 1 in the left column and 2 and 3 in the right.
								int centerX = keyPadOriginX + columnHalf * keyPadSpanX / columnHalves;
								int centerY = keyPadOriginY - rowHalf * keyPadSpanY / rowHalves;
								keyPlateSprite.setFrame(keyPadPressedIndex == index ? 1 : 0);
								keyPlateSprite.setPosition(centerX - keyPlateSprite.getWidth() / 2, centerY - keyPlateSprite.getHeight() / 2);
								keyPlateSprite.paint(graphics);
								keyButtonSprite.setFrame(keyPadFrames[index]);
								keyButtonSprite.setPosition(centerX - keyButtonSprite.getWidth() / 2, centerY - keyButtonSprite.getHeight() / 2);
								keyButtonSprite.paint(graphics);
								if (keyPadPressedIndex == index)
								{
									keyButtonSprite.paint(graphics);
								}
							}
							rowHalf += 2;
							if (rowHalf > rowHalves)
							{
								columnHalf += 2;
								rowHalf = 1;
							}
						}
					}
					if (hasAuxKeys)
					{
						int keyX = auxOriginX;
						int keyY = auxOriginY;
						for (int index = 0; index < auxCount; index++)
						{
							if (auxFrames[index] >= 0)
							{
								keyButtonSprite.setFrame(auxFrames[index]);
								// Each auxiliary key is an auxSpacing square with its bottom-left
								// corner at keyX, keyY and the button centered in it; successive
								// keys step up or right.
								keyButtonSprite.setPosition(keyX + auxSpacing / 2 - keyButtonSprite.getWidth() / 2, keyY - auxSpacing / 2 - keyButtonSprite.getHeight() / 2);
								keyButtonSprite.paint(graphics);
								keyButtonSprite.paint(graphics);
								if (auxPressedIndex == index)
								{
									keyButtonSprite.paint(graphics);
								}
							}
							if (auxVertical)
							{
								keyY -= auxSpacing;
							}
							else
							{
								keyX += auxSpacing;
							}
						}
					}
				}
				if (keyButtonSprite != null)
				{
					if (hasLeftSoftKey && leftSoftKeyFrame >= 0)
					{
						keyButtonSprite.setFrame(leftSoftKeyFrame);
						keyButtonSprite.setPosition(margin + softKeyBarHeight / 2 - keyButtonSprite.getWidth() / 2, getHeight() - margin - softKeyBarHeight / 2 - keyButtonSprite.getHeight() / 2);
						keyButtonSprite.paint(graphics);
					}
					if (hasRightSoftKey && rightSoftKeyFrame >= 0)
					{
						keyButtonSprite.setFrame(rightSoftKeyFrame);
						keyButtonSprite.setPosition(margin + softKeyBarHeight / 2 - keyButtonSprite.getWidth() / 2, getHeight() - margin - softKeyBarHeight / 2 - keyButtonSprite.getHeight() / 2);
						keyButtonSprite.paint(graphics);
					}
				}
			}
			else
			{
				graphics.setColor(0);
				graphics.fillRect(areaX, areaY, areaWidth, areaHeight);
			}
		}
	}

	/**
	 * A square screen counts as portrait. For example, 240 by 320 with panelSize 66 puts a 240 by
	 * 66 panel at y 254, the pad at 177, 257 and the keypad across the 174 pixels left of the pad.
	 * In landscape the panel takes the right edge and the keypad sits above the pad.
	 */
	public final void sizeChanged(int width, int height)
	{
		if (!pointerSupported)
		{
			return;
		}
		boolean wasPortrait = portrait;
		portrait = width <= height;
		areaY = areaX = 0;
		areaHeight = areaWidth = panelSize;
		if (portrait)
		{
			areaWidth = width;
			areaY = height - panelSize;
		}
		else
		{
			areaHeight = height;
			areaX = width - panelSize;
		}
		dpadX = dpadY = 0;
		if (hasDpad)
		{
			dpadX = areaX + areaWidth - margin - dpadSize;
			dpadY = areaY + areaHeight - margin - dpadSize;
		}
		keyPadOriginY = keyPadOriginX = 0;
		if (hasKeyPad)
		{
			if (portrait)
			{
				keyPadOriginX = margin;
				keyPadOriginY = areaY + areaHeight - margin;
				keyPadSpanX = areaWidth - (margin << 1) - (hasDpad ? dpadSize : 0);
				keyPadSpanY = areaHeight - (margin << 1);
			}
			else
			{
				keyPadOriginX = areaX + margin;
				keyPadOriginY = areaHeight - margin - (hasDpad ? dpadSize : 0);
				keyPadSpanX = areaWidth - (margin << 1);
				keyPadSpanY = areaHeight - (margin << 1) - (hasDpad ? dpadSize : 0);
			}
		}
		// The callback gets the reduced game-area size, and onOrientationChanged fires only when
		// the portrait flag flips.
		if (displayCanvas != null)
		{
			displayCanvas.onSizeChanged(getWidth(), getHeight());
			if (wasPortrait != portrait)
			{
				displayCanvas.onOrientationChanged();
			}
		}
	}

	/**
	 * The panel is subtracted only on the side it occupies, so a 320 by 240 landscape screen with
	 * a 66-pixel panel reports width 254.
	 */
	public int getWidth()
	{
		return super.getWidth() - (portrait ? 0 : panelSize);
	}

	public int getHeight()
	{
		return super.getHeight() - (portrait ? panelSize : 0);
	}

	/**
	 * Code 0 means no key and is never sent; keysEnabled lets pointerDragged run pointerPressed
	 * without dispatching.
	 */
	private void dispatchKey(int keyCode, boolean pressed)
	{
		if (keysEnabled && displayCanvas != null && keyCode != 0)
		{
			if (pressed)
			{
				displayCanvas.keyPressed(keyCode);
			}
			else
			{
				displayCanvas.keyReleased(keyCode);
			}
		}
	}

	/**
	 * Tests targets in a fixed order (pad, keypad, auxiliary keys, then soft keys) and sends a
	 * press for the first one that yields a nonzero code. Pad and keypad are tested only inside
	 * the panel rectangle.
	 */
	public void pointerPressed(int x, int y)
	{
		if (pointerSupported && displayCanvas != null && canDraw())
		{
			if (heldKey != 0)
			{
				dispatchKey(heldKey, false);
			}
			heldKey = 0;
			keyPadPressedIndex = auxPressedIndex = dpadPressedDir = -1;
			softKeyDragging = dpadDragging = false;
			lastPointerX = x;
			lastPointerY = y;
			if (x >= areaX && x <= areaX + areaWidth && y >= areaY && y <= areaY + areaHeight)
			{
				if (hasDpad)
				{
					int direction = -1;
					int pressY = y;
					int pressX = x;
					if (x >= dpadX && pressX <= dpadX + dpadSize && pressY >= dpadY && pressY <= dpadY + dpadSize)
					{
						// pick the triangle between the pad's diagonals: 0 down, 1 left, 2 up, 3 right
						int dx = pressX - dpadX;
						int dy = pressY - dpadY;
						// With a 60-pixel pad, a press at dx 30, dy 55 lies below both diagonals
						// and gives down, while dx 5, dy 30 gives left.
						direction = dy >= dx ? dx > -(dy - dpadSize) ? 0 : 1 : dy > -(dx - dpadSize) ? 3 : 2;
					}
					switch (direction)
					{
					case 0:
						// getKeyCode maps the Canvas game actions DOWN, LEFT, UP and RIGHT to this
						// device's key codes.
						heldKey = getKeyCode(6);
						dpadPressedDir = 0;
						break;
					case 1:
						heldKey = getKeyCode(2);
						dpadPressedDir = 1;
						break;
					case 2:
						heldKey = getKeyCode(1);
						dpadPressedDir = 2;
						break;
					case 3:
						heldKey = getKeyCode(5);
						dpadPressedDir = 3;
					}
				}
				if (heldKey != 0)
				{
					dispatchKey(heldKey, true);
					return;
				}
				int column = 0;
				int row = 0;
				if (hasKeyPad)
				{
					boolean fewKeys = keyPadCount < 5;
					int columns = hasDpad ? portrait ? fewKeys ? 2 : 3 : 2 : portrait ? keyPadCount : 1;
					int rows = hasDpad ? portrait ? 2 : fewKeys ? 2 : 3 : portrait ? 1 : keyPadCount;
					for (int index = 0; index < keyPadCount; index++)
					{
						// Cells follow the same column-major grid as paint, but the edges are
						// exclusive, so a press exactly on a border hits no key.
						int left = keyPadOriginX + column * keyPadSpanX / columns;
						int bottom = keyPadOriginY - row * keyPadSpanY / rows;
						if (x > left && x < left + keyPadSpanX / columns && y < bottom && y > bottom - keyPadSpanY / rows)
						{
							heldKey = keyPadCodes[index];
							keyPadPressedIndex = index;
							break;
						}
						if (++row >= rows)
						{
							column++;
							row = 0;
						}
					}
				}
				if (heldKey != 0)
				{
					dispatchKey(heldKey, true);
					return;
				}
			}
			// Runs whether or not the press fell inside the panel; with auxCount 0 the loop body
			// never executes.
			int keyX = auxOriginX;
			int keyY = auxOriginY;
			int index;
			for (index = 0; index < auxCount; index++)
			{
				if (x > keyX && x < keyX + auxSpacing && y < keyY && y > keyY - auxSpacing)
				{
					heldKey = auxCodes[index];
					auxPressedIndex = index;
					break;
				}
				if (auxVertical)
				{
					keyY -= auxSpacing;
				}
				else
				{
					keyX += auxSpacing;
				}
			}
			if (heldKey != 0)
			{
				dispatchKey(heldKey, true);
				return;
			}
			if (hasLeftSoftKey || hasRightSoftKey)
			{
				// The soft key strip lies above the panel, and only its outer thirds respond; on a
				// 240-wide area that means x up to 80 and from 160.
				if (y > getHeight() - softKeyBarHeight && y < getHeight())
				{
					if (hasLeftSoftKey && x >= 0 && x <= getWidth() / 3)
					{
						heldKey = leftSoftKeyCode;
					}
					else if (hasRightSoftKey && x >= 2 * getWidth() / 3 && x <= getWidth())
					{
						heldKey = rightSoftKeyCode;
					}
				}
			}
			if (heldKey != 0)
			{
				dispatchKey(heldKey, true);
			}
		}
	}

	/**
	 * Clears all pressed indicators and releases the held key, repainting only when a key was
	 * held. It does not check pointer support.
	 */
	public void pointerReleased(int x, int y)
	{
		if (displayCanvas == null)
		{
			return;
		}
		keyPadPressedIndex = auxPressedIndex = dpadPressedDir = -1;
		softKeyDragging = dpadDragging = false;
		if (heldKey != 0)
		{
			dispatchKey(heldKey, false);
			heldKey = 0;
			repaint();
		}
	}

	/**
	 * Acts only while a key is held and after the pointer moves more than 2 pixels on either axis.
	 * It reruns the press hit test with dispatching off and then sends a release and a press only
	 * if the key changed. Sliding onto empty space sets heldKey to 0, which releases the old key
	 * and ends drag tracking until the next press.
	 */
	public void pointerDragged(int x, int y)
	{
		if (Math.abs(x - lastPointerX) > 2 || Math.abs(y - lastPointerY) > 2)
		{
			if (heldKey != 0)
			{
				int previousKey = heldKey;
				keysEnabled = false;
				pointerPressed(x, y);
				keysEnabled = true;
				if (heldKey != previousKey)
				{
					dispatchKey(previousKey, false);
					dispatchKey(heldKey, true);
				}
				lastPointerX = x;
				lastPointerY = y;
			}
		}
	}
}
