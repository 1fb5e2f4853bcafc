/*
 * Runs an on-screen keyboard for typing a name into a MenuSlot's text. open places the keyboard
 * below the menu and starts it sliding up from the bottom edge. handleKey moves a cursor over 40
 * key positions and edits the text, while animate and paint are driven each frame to ease the
 * keyboard and cursor toward the targets that updateCursor computes. loadImages must run first,
 * because open reads the keyboard sheet's size and owner receives the confirm or cancel call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NameInputMenu {
    public static MenuSlot currentMenu;
    private static int backKeyCode        = -8;
    private static int cursorIndex;
    /**
     * Highest cursor index, the bottom key whose character is a space.
     */
    private static int lastCursorIndex    = 39; // 0x27
    /**
     * Applies only while the owner's screen is 33; on other screens typing has no length cap.
     * Confirming needs at least minInputLength characters.
     */
    private static int maxInputLength     = 15; // 0xF
    private static int minInputLength     = 1;
    /**
     * currentX and currentY are where the cursor is drawn now, targetX and targetY where it should
     * end up, and stepX and stepY how far it moves per animate call.
     */
    private static int currentX;
    private static int currentY;
    private static int targetX;
    private static int targetY;
    private static int stepX;
    private static int stepY;
    /**
     * Frame of the cursor sheet: 3 for the confirm key, 1 for the bottom key, 2 for key 0 and 0
     * for every other key.
     */
    private static int cursorType;
    private static SpriteSheet keyboardImage     = null;
    private static SpriteSheet cursorImage    = null;
    private static GameMenu               owner;
    /**
     * posX and posY are the keyboard's drawn position, easing toward targetPosX and targetPosY;
     * offsetX eases toward offsetTargetX and shifts both sprites sideways.
     */
    private static int              posX;
    private static int              posY;
    private static int              targetPosX;
    private static int              targetPosY;
    private static int              offsetX;
    private static int              offsetTargetX;
    /**
     * When set, only keys 1 to 10, the digit row, type anything.
     */
    private static boolean          digitsOnly;

    public static void loadImages(GameMenu ownerMenu) {
        owner = ownerMenu;
        try {
            Image imgOpen = Image.createImage("/menu/keyboard.png");
            keyboardImage = new SpriteSheet(imgOpen);
            Image imgCursor = Image.createImage("/menu/keyb2.png");
            cursorImage = new SpriteSheet(imgCursor, 65, 37);
        } catch (Exception e) {
        }
    }

    /**
     * Cursor positions follow the character string below. 0 deletes, 1 to 10 are the digit row, 11
     * to 20, 21 to 29 and 31 to 38 are the letter rows, 30 confirms and 39 types a space.
     */
    public static void handleKey(int keyCode) {
        int action = MainCanvas.instance.getGameAction(keyCode);
        boolean backspace = false;
        String name = currentMenu.text;
        // getGameAction values 1, 6, 2, 5 and 8 are UP, DOWN, LEFT, RIGHT and FIRE, and key codes
        // 50, 56, 52, 54 and 53 are the 2, 8, 4, 6 and 5 keys, so either drives the cursor. Up
        // moves ten back and is clamped at 0, so 25 goes to 15, while 39 jumps to 35.
        if (action == 1 || keyCode == 50) {
            if (cursorIndex == 39) {
                cursorIndex = 35;
            } else {
                cursorIndex -= 10;
                if (cursorIndex < 0) {
                    cursorIndex = 0;
                }
            }
        } else if (action == 6 || keyCode == 56) {
            // Down from 29 lands on 38 instead of the confirm key; otherwise it moves ten forward,
            // capped at 39.
            if (cursorIndex == 29) {
                cursorIndex = 38;
            } else {
                cursorIndex += 10;
                if (cursorIndex > lastCursorIndex) {
                    cursorIndex = lastCursorIndex;
                }
            }
        } else if (action == 2 || keyCode == 52) {
            // Left from 39 goes to 31, and from 0 it moves to 1.
            if (cursorIndex == 39) {
                cursorIndex = 31;
            } else {
                if (cursorIndex == 0) {
                    cursorIndex = 1;
                } else {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                    }
                }
            }
        } else if (action == 5 || keyCode == 54) {
            // Right from 38 goes to 30, the confirm key; 29 also reaches 30 by the plain step.
            if (cursorIndex == 38) {
                cursorIndex = 30;
            } else {
                cursorIndex++;
                if (cursorIndex > lastCursorIndex) {
                    cursorIndex = lastCursorIndex;
                }
            }
        } else if (action == 8 || keyCode == 53) {
            // Fire on 0 deletes, and fire on 30 confirms through restartLevel(true) once the text
            // has at least minInputLength characters. Fire on any other key appends the character
            // at the cursor index, with the length limited only on screen 33.
            if (cursorIndex == 0) {
                backspace = true;
            } else if (cursorIndex == 30) {
                if (name.length() >= minInputLength) {
                    owner.restartLevel(true);
                    return;
                }
            } else if (name.length() < maxInputLength || owner.screen != 33) {
                String chars = "_1234567890qwertyuiopasdfghjkl_zxcvbnm- ";
                if (!digitsOnly || cursorIndex <= 10) {
                    name = name.concat(new StringBuffer().append(
                            chars.charAt(cursorIndex)).append("").toString());
                }
            }
        } else if (keyCode == backKeyCode) {
            backspace = true;
        } else if (keyCode == GameState.softKeyLeft
                || keyCode == GameState.softKeyRight
                || keyCode == GameState.softKeyLeftAlt
                || keyCode == GameState.softKeyRightAlt) {
            // Any soft key cancels through restartLevel(false) and leaves the text as it is.
            owner.restartLevel(false);
            return;
        }
        updateCursor();
        // A deletion drops the last character and does nothing on empty text.
        if (backspace && name.length() > 0) {
            name = name.substring(0, name.length() - 1);
        }
        // On screen 33 the first letter is forced to upper case and the rest is kept as typed, so
        // "abc" is stored as "Abc".
        if (!name.equals("") && owner.screen == 33) {
            if (name.length() == 1) {
                currentMenu.text = name.toUpperCase();
            } else {
                currentMenu.text = name.substring(0, 1).toUpperCase();
                currentMenu.text = currentMenu.text
                        + name.substring(1, name.length());
            }
        } else {
            currentMenu.text = name;
        }
    }

    public static void open(MenuSlot menuItem, boolean phoneNumber) {
        currentMenu = menuItem;
        digitsOnly = phoneNumber;
        int pad;
        // pad is a third of the height left over after the keyboard and the menu, and screens 132
        // pixels high or less add 20 before dividing. For example, height 220, keyboard 80 and
        // menu 40 give a pad of 33, so the menu scrolls down 33 and the keyboard stops 33 above
        // the bottom.
        if (GameState.screenHeight > 132) {
            pad = (GameState.screenHeight - keyboardImage.frameHeight
                    - currentMenu.getHeight())
                    / 3;
        } else {
            pad = (GameState.screenHeight - keyboardImage.frameHeight
                    - currentMenu.getHeight() + 20)
                    / 3;
        }
        owner.scrollY += pad;
        targetPosY = GameState.screenHeight - keyboardImage.frameHeight - pad;
        targetPosX = (GameState.screenWidth - keyboardImage.frameWidth) / 2;
        // The keyboard starts at the bottom edge and slides up. The cursor starts on index 1 and
        // is snapped to its target so it does not glide in from an old spot.
        posY = GameState.screenHeight;
        posX = targetPosX;
        offsetTargetX = 0;
        offsetX = offsetTargetX;
        cursorIndex = 1;
        updateCursor();
        currentX = targetX;
        currentY = targetY;
    }

    /**
     * Converts cursorIndex to the top-left of its key on a 13-pixel grid, measured from the
     * keyboard's target position, with each lower letter row shifted 3 further right; then moves 4
     * left and 1 up to frame the key. For example, index 15 is at x + 52, y + 26. Each step is a
     * third of the remaining distance.
     */
    private static void updateCursor() {
        int x = targetPosX;
        int y = targetPosY;
        int newX = targetPosX;
        int newY = targetPosY;
        cursorType = 0;
        if (cursorIndex <= 0 || cursorIndex > 10) {
            if (cursorIndex >= 11 && cursorIndex <= 20) {
                newX = x + (cursorIndex - 11) * 13;
                newY = y + 26;
            } else if (cursorIndex >= 21 && cursorIndex <= 29) {
                newX = x + (cursorIndex - 21) * 13 + 3;
                newY = y + 39;
            } else if (cursorIndex >= 31 && cursorIndex <= 38) {
                newX = x + (cursorIndex - 31) * 13 + 6;
                newY = y + 52;
            } else if (cursorIndex == 30) {
                newX = x + 104 + 7;
                newY = y + 39;
                cursorType = 3;
            } else if (cursorIndex == 39) {
                newX = x + (39 - 36) * 13;
                newY = y + 66;
                cursorType = 1;
            } else if (cursorIndex == 0) {
                newX = x + 104;
                newY = y - 1;
                cursorType = 2;
            }
        } else {
            newX = x + (cursorIndex - 1) * 13;
            newY = y + 13;
        }
        targetX = newX - 4;
        targetY = newY - 1;
        stepX = Math.abs(currentX - targetX) / 3;
        stepY = Math.abs(currentY - targetY) / 3;
        // Only a keyboard wider than the screen gets a sideways offset, up to 24 pixels, that
        // moves the cursor toward the middle. With width 176 and targetX 20 the offset is (88 -
        // 20) * 24 / 88 = 18.
        if (targetPosX < 0) {
            offsetTargetX = (GameState.screenWidth / 2 - targetX) * 24
                    / (GameState.screenWidth / 2);
        }
    }

    /**
     * Draws keyboard frame 0 and then the cursor over it, both moved by offsetX.
     */
    public static void paint(Graphics g) {
        keyboardImage.frameIndex = 0;
        keyboardImage.setPosition(posX + offsetX, posY);
        keyboardImage.draw(g);
        cursorImage.frameIndex = cursorType;
        cursorImage.setPosition(currentX + offsetX, currentY);
        cursorImage.draw(g);
    }

    /**
     * Called once per frame. The keyboard halves its distance to the target on each call and
     * offsetX moves a quarter of the way. The cursor moves by its fixed step and is clamped so it
     * never passes the target.
     */
    public static void animate() {
        posX = (targetPosX + posX) / 2;
        posY = (targetPosY + posY) / 2;
        offsetX = (offsetX * 3 + offsetTargetX) / 4;
        if (currentX < targetX) {
            currentX += stepX;
            if (currentX >= targetX) {
                currentX = targetX;
            }
        } else if (currentX > targetX) {
            currentX -= stepX;
            if (currentX <= targetX) {
                currentX = targetX;
            }
        }
        if (currentY < targetY) {
            currentY += stepY;
            if (currentY >= targetY) {
                currentY = targetY;
            }
        } else {
            if (currentY > targetY) {
                currentY -= stepY;
                if (currentY <= targetY) {
                    currentY = targetY;
                }
            }
        }
    }
}
