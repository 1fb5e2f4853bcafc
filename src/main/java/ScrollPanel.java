/*
 * Shows a vertically scrolling popup of centred sprites and word-wrapped text over black, with a
 * scroll bar and soft-key icons. Content is added with addSheet and addText. layout then measures
 * it, picks either a top-aligned scrolling view or a centred static one, and shows the about
 * screen. relayout repeats this from the stored text. While ready, scroll is called repeatedly to
 * move the view at an eased speed that keyPressed and keyReleased steer, and paint draws the
 * current view. close switches back to the screen recorded by layout.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollPanel
{
    /**
     * Parallel to labels: entry i here is drawn, and entry i there holds the unwrapped text
     * relayout needs, so both must grow together.
     */
    private Vector items;
    private Vector labels;
    /**
     * Total pixel height: a 4-pixel top margin, plus each item's height with a 4-pixel gap after
     * it.
     */
    private int contentHeight;
    /**
     * Pixel shift applied to every item. It lies between viewHeight - contentHeight and 0 while
     * scrolling, or is a positive centring margin when everything fits.
     */
    private int scrollOffset;
    private int viewHeight;
    /**
     * Selects which soft-key icons paint shows and how keyPressed routes the soft keys; it is -1
     * until a caller sets it.
     */
    public int menuMode;
    private boolean ready;
    private int scrollBarY;
    private int scrollBarHeight;
    /**
     * Pixels moved per scroll call, from -12 to 12; positive moves the content up.
     */
    private int scrollSpeed;
    private boolean scrollingDown;
    private boolean scrollingUp;
    private int savedState;

    public ScrollPanel()
    {
        scrollOffset = 0;
        ready = false;
        items = new Vector();
        labels = new Vector();
        contentHeight = 4;
        menuMode = -1;
    }

    public final void addSheet(SpriteSheet sheet)
    {
        items.addElement(sheet);
        contentHeight += sheet.frameHeight + 4;
        // An empty label keeps labels index-aligned with items.
        labels.addElement("");
    }

    public final void addText(String text)
    {
        // Wrapped to the screen width less 8 pixels. The lines are kept for drawing and the raw
        // text for relayout.
        String lines[] = wrapText(text, GameState.screenWidth - 8);
        items.addElement(lines);
        contentHeight += lines.length * GameState.smallFont.getHeight() + 4;
        labels.addElement(text);
    }

    public final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        // items is null after close and ready is false until layout, so at those times only the
        // black background is drawn.
        if(items == null || !ready)
            return;
        g.setColor(0xffffff);
        g.setFont(GameState.smallFont);
        // xPos is the vertical drawing cursor: the top margin plus scrollOffset plus one pixel,
        // advanced by each item's height and gap.
        int xPos = 4 + scrollOffset + 1;
        for(int i = 0; i < items.size(); i++)
        {
            Object obj;
            if((obj = items.elementAt(i)) instanceof Image)
            {
                Image image = (Image)obj;
                g.drawImage(image, (GameState.screenWidth - image.getWidth()) / 2, xPos, 0);
                xPos += image.getHeight() + 4;
            } else
            if(obj instanceof String[])
            {
                String lines[] = (String[])obj;
                for(int j = 0; j < lines.length; j++)
                {
                    g.drawString(lines[j], (GameState.screenWidth - GameState.smallFont.stringWidth(lines[j])) / 2, xPos, 0);
                    xPos += GameState.smallFont.getHeight();
                }

                xPos += 4;
            } else
            if(obj instanceof SpriteSheet)
            {
                SpriteSheet sheet = (SpriteSheet)obj;
                sheet.setPosition((GameState.screenWidth - sheet.frameWidth) / 2, xPos);
                // The sheet is drawn untransformed, and transform is set again in each soft-key
                // branch below.
                sheet.transform = 0;
                sheet.draw(g);
                xPos += sheet.frameHeight + 4;
            }
        }

        g.setColor(0);
        // Repaints black below the view so that items scrolled past the bottom do not overlap the
        // soft-key strip.
        g.fillRect(0, viewHeight, GameState.screenWidth, GameState.screenHeight - viewHeight);
        g.setColor(0x808080);
        // The scroll bar is 2 pixels wide and 3 from the right edge, placed at the position and
        // height that layout and updateScrollBar computed.
        g.fillRect(GameState.screenWidth - 3, scrollBarY, 2, scrollBarHeight);
        // Modes 0 and 1 show frame 0 bottom right and frame 1 bottom left, and mode 5 puts frame 2
        // on the right. Any other mode shows only frame 1 on the right, mirrored by transform 2.
        if(menuMode == 0 || menuMode == 1)
        {
            GameMenu.softButtons.transform = 0;
            GameMenu.softButtons.frameIndex = 0;
            GameMenu.softButtons.setPosition(GameState.screenWidth - 1 - GameMenu.softButtons.frameWidth, GameState.screenHeight - 1 - GameMenu.softButtons.frameHeight);
            GameMenu.softButtons.draw(g);
            GameMenu.softButtons.frameIndex = 1;
            GameMenu.softButtons.setPosition(1, GameState.screenHeight - 1 - GameMenu.softButtons.frameHeight);
            GameMenu.softButtons.draw(g);
            return;
        }
        if(menuMode == 5)
        {
            GameMenu.softButtons.transform = 0;
            GameMenu.softButtons.frameIndex = 2;
            GameMenu.softButtons.setPosition(GameState.screenWidth - 1 - GameMenu.softButtons.frameWidth, GameState.screenHeight - 1 - GameMenu.softButtons.frameHeight);
            GameMenu.softButtons.draw(g);
            GameMenu.softButtons.frameIndex = 1;
            GameMenu.softButtons.setPosition(1, GameState.screenHeight - 1 - GameMenu.softButtons.frameHeight);
            GameMenu.softButtons.draw(g);
            return;
        } else
        {
            GameMenu.softButtons.frameIndex = 1;
            GameMenu.softButtons.setPosition(GameState.screenWidth - 1 - GameMenu.softButtons.frameWidth, GameState.screenHeight - 1 - GameMenu.softButtons.frameHeight);
            GameMenu.softButtons.transform = 2;
            GameMenu.softButtons.draw(g);
            return;
        }
    }

    public final void layout()
    {
        // Reserves the soft-button strip plus 3 pixels at the bottom.
        viewHeight = GameState.screenHeight - 3 - GameMenu.softButtons.frameHeight;
        if(contentHeight > viewHeight)
        {
            scrollOffset = 0;
            // The thumb is the visible share of the view: viewHeight 200 with contentHeight 400
            // gives 100. When content fits, it is centred instead, so 120 pixels in 200 gives an
            // offset of 40.
            scrollBarHeight = (viewHeight * viewHeight) / contentHeight;
            updateScrollBar();
        } else
        {
            scrollOffset = (viewHeight - contentHeight) / 2;
        }
        // Recorded before showAbout() is called; close() switches back to it.
        savedState = MainCanvas.screenState;
        MainCanvas.showAbout();
        // Only from here do paint, scroll and the key handlers act.
        ready = true;
    }

    public final void close()
    {
        ready = false;
        try
        {
            // Dropping items stops painting from then on. A second close finds items null, catches
            // the resulting exception, and still switches screen.
            items.removeAllElements();
            items = null;
        }
        catch(Exception e) { }
        MainCanvas.switchScreen(savedState);
    }

    /**
     * Greedy wrap measured in smallFont glyph widths. Letters build currentWord, and a space
     * commits the word to currentLine if line, space and word together fit within width. If they
     * do not fit, the line is stored and the word starts a new one. A word wider than width is
     * never split, '\r' forces a break, and '\n' is ignored.
     */
    private static String[] wrapText(String text, int width)
    {
        String currentLine = "";
        int lineWidth = 0;
        String currentWord = "";
        int wordWidth = 0;
        int spaceWidth = GameState.smallFont.charWidth(' ');
        Vector lines = new Vector();
        // The appended '\r' flushes the last line. At that final position an empty line is not
        // stored, so text ending in its own break gains no extra blank line.
        String hack = (new StringBuffer()).append(text).append('\r').toString();
        for(int i = 0; i < hack.length(); i++)
        {
            char ch;
            if((ch = hack.charAt(i)) == '\r')
            {
                // With 5-pixel glyphs and spaces, "ab cd ef" reaches here with line "ab cd" (25)
                // and word "ef" (10). At width 40, 25 + 5 + 10 fits, giving one line; at width 30,
                // "ab cd" and "ef" are stored separately.
                if(lineWidth + spaceWidth + wordWidth <= width)
                {
                    if(lineWidth == 0)
                    {
                        if(wordWidth == 0)
                        {
                            if(i != hack.length() - 1)
                                lines.addElement("");
                        } else
                        {
                            lines.addElement(currentWord);
                        }
                    } else
                    if(wordWidth == 0)
                        lines.addElement(currentLine);
                    else
                        lines.addElement((new StringBuffer()).append(currentLine).append(" ").append(currentWord).toString());
                } else
                {
                    if(lineWidth > 0)
                        lines.addElement(currentLine);
                    if(wordWidth > 0)
                        lines.addElement(currentWord);
                }
                currentLine = "";
                lineWidth = 0;
                currentWord = "";
                wordWidth = 0;
            } else
            if(ch == ' ')
            {
                if(lineWidth + spaceWidth + wordWidth <= width)
                {
                    if(lineWidth == 0)
                    {
                        if(wordWidth == 0)
                        {
                            // A space at the start of a line is kept, so leading and repeated
                            // spaces survive.
                            currentLine = " ";
                            lineWidth = spaceWidth;
                        } else
                        {
                            currentLine = currentWord;
                            lineWidth = wordWidth;
                        }
                    } else
                    if(wordWidth == 0)
                    {
                        currentLine = (new StringBuffer()).append(currentLine).append(" ").toString();
                        lineWidth += spaceWidth;
                    } else
                    {
                        currentLine = (new StringBuffer()).append(currentLine).append(" ").append(currentWord).toString();
                        lineWidth += spaceWidth + wordWidth;
                    }
                } else
                {
                    if(lineWidth > 0)
                        lines.addElement(currentLine);
                    // The word that did not fit starts the next line.
                    currentLine = currentWord;
                    lineWidth = wordWidth;
                }
                currentWord = "";
                wordWidth = 0;
            } else
            if(ch != '\n')
            {
                currentWord = (new StringBuffer()).append(currentWord).append(ch).toString();
                wordWidth += GameState.smallFont.charWidth(ch);
            }
        }

        String result[];
        // Empty text still yields one empty line, so the result always has at least one element.
        if(lines.size() == 0)
        {
            result = new String[1];
            result[0] = "";
        } else
        {
            result = new String[lines.size()];
            for(int i = 0; i < lines.size(); i++)
                result[i] = (String)lines.elementAt(i);

        }
        return result;
    }

    public final void scroll()
    {
        if(!ready)
            return;
        if(scrollSpeed != 0 && contentHeight > viewHeight)
        {
            // Positive speed scrolls toward the end. The offset is clamped to [viewHeight -
            // contentHeight, 0], so 200 pixels of view over 500 of content allows -300 to 0.
            scrollOffset -= scrollSpeed;
            if(scrollOffset > 0)
                scrollOffset = 0;
            else
            if(scrollOffset < viewHeight - contentHeight)
                scrollOffset = viewHeight - contentHeight;
            updateScrollBar();
        }
        // Speed changes after the move: it builds by 2 per call up to 12 while a direction is
        // held, and decays by 2 to 0 once released, easing the view in and out.
        if(scrollingDown)
        {
            scrollSpeed += 2;
            if(scrollSpeed > 12)
                scrollSpeed = 12;
        } else
        if(scrollingUp)
        {
            scrollSpeed -= 2;
            if(scrollSpeed < -12)
                scrollSpeed = -12;
        } else
        if(scrollSpeed > 0)
        {
            scrollSpeed -= 2;
            if(scrollSpeed < 0)
                scrollSpeed = 0;
        } else
        if(scrollSpeed < 0)
        {
            scrollSpeed += 2;
            if(scrollSpeed > 0)
                scrollSpeed = 0;
        }
    }

    public final void keyPressed(int button)
    {
        if(!ready)
            return;
        int action;
        // Game action 6 is Canvas.DOWN and 1 is Canvas.UP; the raw key codes from GameState are
        // accepted as well.
        if((action = MainCanvas.instance.getGameAction(button)) == 6 || button == GameState.keyDown)
        {
            // Pressing the opposite direction drops the speed straight to 2 instead of decaying
            // through zero.
            if(scrollSpeed < 0)
                scrollSpeed = 2;
            scrollingDown = true;
            return;
        }
        if(action == 1 || button == GameState.keyUp)
        {
            if(scrollSpeed > 0)
                scrollSpeed = -2;
            scrollingUp = true;
            return;
        }
        // The left soft key acts only in modes 0, 1 and 5, the modes in which paint draws a left
        // icon.
        if(button == GameState.softKeyLeft || button == GameState.softKeyLeftAlt)
        {
            if(menuMode == 0 || menuMode == 1 || menuMode == 5)
                GameState.world.dismissPopup(false);
            return;
        }
        if(button == GameState.softKeyRight || button == GameState.softKeyRightAlt)
        {
            // Modes 3 and 7 close the menu popup; any other mode dismisses the world popup with
            // true.
            if(menuMode == 3 || menuMode == 7)
                GameState.menu.closePopup();
            else
                GameState.world.dismissPopup(true);
        }
    }

    public final void keyReleased(int button)
    {
        if(!ready)
            return;
        int action;
        // Releasing only clears the held flag; scroll then decays the speed.
        if((action = MainCanvas.instance.getGameAction(button)) == 6 || button == GameState.keyDown)
            scrollingDown = false;
        else
        if(action == 1 || button == GameState.keyUp)
            scrollingUp = false;
    }

    private void updateScrollBar()
    {
        // Maps scrollOffset from 0..(viewHeight - contentHeight) onto a thumb top of 1..(1 +
        // viewHeight - scrollBarHeight). With view 200, content 400, thumb 100 and offset -100,
        // this gives 1 + 100 * -100 / -200 = 51. Callers invoke it only when contentHeight exceeds
        // viewHeight, so the divisor is negative and nonzero.
        scrollBarY = 1 + (((viewHeight - scrollBarHeight) * scrollOffset) / (viewHeight - contentHeight));
    }

    public final void relayout()
    {
        // Not ready while items is rebuilt, so paint, scroll and keys skip the half-built state.
        ready = false;
        contentHeight = 4;
        Vector temp = new Vector();
        for(int i = 0; i < items.size(); i++)
        {
            Object obj;
            if((obj = items.elementAt(i)) instanceof Image)
            {
                temp.addElement((Image)obj);
                contentHeight += ((Image)obj).getHeight() + 4;
                continue;
            }
            if(obj instanceof SpriteSheet)
            {
                temp.addElement((SpriteSheet)obj);
                contentHeight += ((SpriteSheet)obj).frameHeight + 4;
                continue;
            }
            if(obj instanceof String[])
            {
                // Text is rewrapped at the current screen width from labels, where entry i is the
                // text added alongside items entry i.
                String lines[] = wrapText((String)labels.elementAt(i), GameState.screenWidth - 8);
                temp.addElement(lines);
                contentHeight += lines.length * GameState.smallFont.getHeight() + 4;
            }
        }

        items = temp;
        viewHeight = GameState.screenHeight - 3 - GameMenu.softButtons.frameHeight;
        if(contentHeight > viewHeight)
        {
            scrollOffset = 0;
            scrollBarHeight = (viewHeight * viewHeight) / contentHeight;
            updateScrollBar();
        } else
        {
            scrollOffset = (viewHeight - contentHeight) / 2;
        }
        // The about screen is shown again only when this panel is the world's popup with
        // frameCount 0, or the menu's popup with frameCount 1.
        if(GameState.world != null && GameState.world.popup == this && GameState.frameCount == 0)
            MainCanvas.showAbout();
        if(GameMenu.instance != null && GameMenu.instance.popup == this && GameState.frameCount == 1)
            MainCanvas.showAbout();
        ready = true;
    }
}
