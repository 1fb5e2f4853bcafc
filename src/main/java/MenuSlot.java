/*
 * A single menu entry that mirrors one game setting, shop entry or label, selected by its kind
 * code. The constructors call loadValue, which copies the current setting from GameState into
 * value or text and sizes the cell. Each frame, update eases the position towards targetX/targetY
 * and animates the arrow offsets, and draw renders the entry according to kind. The shared
 * GameMenu sprite sheets get a new frameIndex and position before every draw call. adjust steps
 * value, or buys and refunds for the shop kinds, and then writes the new value back to GameState.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Entries are told apart by slot, which draw, update and isReachable compare with
 * game.selectedIndex and which isReachable uses to index game.menuItems.
 */
public final class MenuSlot
{
    public int slot;
    
    /**
     * Position of the cell centre, relative to the parent offset passed to draw; draw subtracts
     * half the width and height to find the top-left corner.
     */
    private int posX;
    private int posY;
    
    /**
     * Set only by loadValue; getWidth and getHeight may report the menu cell size instead for kind
     * 53.
     */
    private int width;
    private int height;
    
    /**
     * Counts updates since this slot was last selected, capped at 9, and reset to 0 while it is
     * selected.
     */
    private int idleFrames;
    /**
     * Stays 0 until the entry first reaches its target, is then set to 1 and counts up on each
     * update; draw shows frame 3-moveTimer while moving.
     */
    public int moveTimer;
    /**
     * Cleared by update once moveTimer passes 3; while set, draw hides arrows, value captions and
     * lock signs, and update moves at half the step size.
     */
    public boolean moving;
    
    /**
     * Destination that update eases posX/posY towards; writing it starts a move, while setX/setY
     * jump at once.
     */
    public int targetX;
    public int targetY;
    
    /**
     * Its parity picks the layout: odd places arrows left/right and the caption beside the cell;
     * even places arrows up/down and the caption below.
     */
    public int frame;
    /**
     * Meaning depends on kind: a volume step 0..10, an on/off 0 or 1, a list index, or an owned
     * count for the shop kinds, where -1 shows the infinity image for kind 34.
     */
    public int value;
    public int kind;
    /**
     * Index into game.menuItems of the owning entry; isReachable treats -1 as the top of the
     * chain.
     */
    public int parentSlot;
    private GameMenu game;
   
    /**
     * Arrow distances from the cell centre. arrowX is used on the right or top side and arrowY on
     * the left or bottom side; update grows each by 4 per frame up to a limit and shrinks it back
     * when the matching atMax or atMin flag is set.
     */
    private int arrowX;
    private int arrowY;
    
    /**
     * Set by adjust and reset when value equals getMaxValue or getMinValue, so the arrow on that
     * side retracts and shows that no further step is possible.
     */
    private boolean atMax;
    public boolean atMin;
    
    public String text;
    public int extra;
    
    /**
     * Ten dot offsets from the icon's top-left corner, paired by index with volumeDotY; draw
     * places one dot for each volume step.
     */
    private static int volumeDotX[] = {
        16,9,3,0,0,4,10,17,24,28
    };
    
    private static int volumeDotY[] = {
        29,28,24,18,10,4,0,0,3,9
    };
    
    public int level;
    /**
     * For kinds 42 and 36 getMinValue returns maxLevel, so refunds cannot take value below it.
     */
    public int maxLevel;
    
    /**
     * When positive and the entry is neither moving nor selected, draw computes a state frame
     * above 5, which the later mapping folds into background column 0.
     */
    public int pendingFrames;
    
    /**
     * Checked first in isSelectable, so setting it locks the entry whatever its kind.
     */
    public boolean disabled = false;

    /**
     * The text is assigned before loadValue runs, so kind 54 measures its wrapped height from it;
     * kinds 33 and 39 then replace it inside loadValue.
     */
    public MenuSlot(int slot, GameMenu game, int kind, int ignored, String text)
    {
        this.text = "";
        
        
        this.slot = slot;
        this.game = game;
        this.kind = kind;
        parentSlot = 0;
        this.text = text;
        
        // Must come last, because it reads kind, game and text to pick the value and the size.
        loadValue();
        
    }
    
    /**
     * Leaves text empty unless loadValue sets it for kinds 33 and 39; parentSlot links the entry
     * into the menu tree used by isReachable.
     */
    public MenuSlot(int slot, GameMenu game, int kind, int parentSlot)
    {
        this.text = "";
        
        this.slot = slot;
        this.game = game;
        this.kind = kind;
        this.parentSlot = parentSlot;
        
        loadValue();
        
    }
    
    /**
     * The first half copies the setting that matches kind into value, or into text; the second
     * half picks width and height. Kinds that no branch matches keep value at 0 and get the
     * default cell size.
     */
    private void loadValue()
    {
        if (kind == 10)
        {
            // Volumes are kept as 0..100 in steps of ten; dividing gives the 0..10 step used by
            // the slider, so a volume of 70 reads as 7.
            value = GameState.getMusicVolume()/10;
        }
        else if (kind == 24)
        {
            value = GameState.getEffectsVolume()/10;
        }
        else if (kind == 11)
        {
            if (GameState.vibraOn)
                value = 1;
            else
                value = 0;
        }
        else if (kind == 37)
        {
            if (GameState.tipsOn)
                value = 1;
            else
                value = 0;
        }
        else if (kind == 18)
        {
            // The mapping is inverted here: low graphics reads as 0 and full graphics as 1. The
            // adjust method keeps the same mapping.
            if (GameState.lowGfx)
                value = 0;
            else
                value = 1;
        }
        else if (kind == 60)
        {
            value = GameState.soundDetail ? 1 : 0;
        }
        else if (kind == 29)
        {
            value = GameState.selectedSlot;
        }
        else if (kind == 28)
            value = GameState.mapIndex;
        else if (kind == 27)
            value = GameState.botCount;
        else if (kind == 33)
            text = GameState.playerName;
            else if (kind == 39)
                text = "SMS = "+game.computePrice()+"^41~";
            else if (kind == 17)
                value = GameState.subMode;
            else if (kind == 47)
            {
                if (GameState.weatherOn)
                    value = 1;
                else
                    value = 0;
            }
            else if (kind == 43)
            {
                if (GameState.extraFlag)
                    value = 1;
                else
                    value = 0;
            }
            else if (kind == 30)
            {
                if (GameState.friendlyFire)
                    value = 1;
                else
                    value = 0;
            }
            else if (kind == 58)
            {
                value = GameState.teamColor;
            }
            else if (kind == 59)
            {
                value = GameState.variant;
            }
            else if (kind == 57)
            {
                value = GameState.tier;
            }
        
        // Special text rows are 120 wide and at least 18 high, raised to the font height plus 4
        // when the font is larger; a 16-pixel font gives 20.
        if (isSpecial())
        {
            height = 18;
            
            if (height < GameState.smallFont.getHeight()+4)
                height = GameState.smallFont.getHeight()+4;
            
            width = 120;
        }
        else if (kind == 51)
        {
            width = GameMenu.iconSheet.frameWidth;
            height = GameMenu.iconSheet.frameHeight;
        }
        else if (kind == 54)
        {
            width = GameState.screenWidth-14;
            
            // The wrapped height must come from the same renderer draw uses for this layout, or
            // the cell would not match the drawn text; the 10 pixels are padding.
            if (game.wideLayout && game.menuState >= 0)
            {
                height = BitmapFont.staticWrappedHeight(text, getWidth())+10;
            }
            else
                height = GameState.fontCache.wrappedHeight(text, getWidth())+10;
        }
        else if (kind == 21)
        {
            width = GameMenu.phoneSheet.frameWidth;
            height = GameMenu.phoneSheet.frameHeight;
        }
        else if (kind == 34)
        {
            width = GameMenu.weaponsSheet.frameWidth;
            height = GameMenu.weaponsSheet.frameHeight;
        }
        else
        {
            // Every other kind uses the shared cell size from the menu.
            width = game.menuCellW;
            height = game.menuCellH;
        }
    }
    
    /**
     * Kind 53 acts as a plain text row unless the current screen is 53 itself, where it becomes a
     * normal menu cell; isSpecial applies the same test.
     */
    public final int getWidth()
    {
        if (kind == 53 && game.screen == kind)
            return game.menuCellW;
        
        return width;
    }
    
    public final int getHeight()
    {
        if (kind == 53 && game.screen == kind)
            return game.menuCellH;
                
        return height;
    }
    
    /**
     * Special rows take 6 more pixels when the menu stacks them, so text rows are spaced more
     * loosely than their drawn height.
     */
    public final int getDrawHeight()
    {
        if (isSpecial())
        {
            return getHeight()+6;
        }
        
        return getHeight();
    }
    
    /**
     * True for kinds 49, 50 and 52, and for kind 53 off its own screen; these rows draw centred
     * text with an optional title bar.
     */
    private boolean isSpecial()
    {
        if( kind == 49 ||
            kind == 50 ||
            kind == 52 ||
            (kind == 53 && game.screen != kind))
            return true;
                        
        return false;
    }
    
    
    /**
     * Each kind branch returns once done, so only one layout is drawn. The generic cell path
     * draws, in order, the background, the icon and its overlays, numeric values, the lock sign
     * and the value caption.
     */
    public final void draw(Graphics g, int parentX, int parentY)
    {
        int xToDraw = posX;
        int yToDraw = posY;
        
        if (isSliderKind())
        {
            // Slider kinds are centred on the screen horizontally, because xToDraw+parentX then
            // equals screenWidth/2 whatever posX holds.
            xToDraw = GameState.screenWidth/2-parentX;
        }
        
        // Top-left corner from the centre: a 40-wide cell centred at 100 starts at 80.
        int tempX = xToDraw+parentX-getWidth()/2;
        int tempY = yToDraw+parentY-getHeight()/2;
        
        // Visibility is tested at the item's own position
        int visibleX = posX+parentX-getWidth()/2;
        int visibleY = posY+parentY-getHeight()/2;
        
        // Skips entries whose rectangle misses the screen; a 40-wide cell with visibleX at -40
        // ends at 0, which is not greater than 0, so it is skipped.
        if (!(visibleX+getWidth() > 0 && visibleX < GameState.screenWidth
            && visibleY+getHeight() > 0 && visibleY < GameState.screenHeight))
            return;
        
        if (kind == 54)
        {
            if (game.wideLayout && game.menuState >= 0)
            {
                // newText holds the part between the first and last newline, so "A\nB\nC" gives
                // "B"; with fewer than two newlines it stays empty.
                String newText = "";
                
                if (text.indexOf("\n")+1 >= 0 &&
                    text.lastIndexOf('\n') >= 0 &&
                    text.indexOf("\n") != text.lastIndexOf('\n'))
                {
                    newText = text.substring(text.indexOf("\n")+1,
                                             text.lastIndexOf('\n'));
                }

                
                g.setColor(255, 255, 255);



                // The three-part highlighted layout is used only when a middle line exists and
                // contains "ppy"; any other text is wrapped and drawn in one piece.
                if (newText.equals("") || newText.indexOf("ppy") < 0)
                {
                    BitmapFont.drawWrappedText(g, text, xToDraw+parentX, tempY, getWidth(), 2);
                }

                else
                {
                    // The middle line is drawn in a highlight colour
                    
                    String top =  text.substring(0, text.indexOf("\n"));
                    String bottom =  text.substring(text.lastIndexOf('\n')+1,text.length());

                    BitmapFont.drawWrappedText(g, top, xToDraw+parentX, tempY, getWidth(), 2);
                    
                    // Each later part starts below the wrapped height of the parts above it,
                    // pulled up a pixel each time to tighten the spacing.
                    int offsetY = BitmapFont.staticWrappedHeight(top, getWidth())-1;
                    
                    // setColor(int) uses only the low 24 bits as RGB, so the leading FF byte has
                    // no effect.
                    g.setColor(0xFF80FF00);
                    BitmapFont.drawWrappedText(g, newText, xToDraw+parentX, tempY+offsetY, getWidth(), 2);
                    
                    offsetY += BitmapFont.staticWrappedHeight(newText, getWidth());
                    
                    g.setColor(255, 255, 255);
                    BitmapFont.drawWrappedText(g, bottom, xToDraw+parentX, tempY+offsetY-1, getWidth(), 2);
                }
            }
            else
                GameState.fontCache.drawText(g, text, xToDraw+parentX-2, tempY, getWidth(), 2);
                
            return;
        }
        
        if (isSpecial())
        {
            // Special rows draw centred text; the selected row also gets a cursor bar from
            // drawTitle behind it.
            String drawText = text;
            
            if (!drawText.equals(""))
            {
                // In the wide layout the bar is drawn whenever the row is selected, even while it
                // is moving or locked, unlike the other path below.
                if (game.wideLayout && game.menuState >= 0)
                {        
                    if (slot == game.selectedIndex)
                    {
                        drawTitle(g, drawText, yToDraw+parentY, height);
                    }
                    
                    g.setColor(255,255,255);
                    BitmapFont.drawWrappedText(g, drawText,
                                               (GameState.screenWidth-GameState.smallFont.stringWidth(drawText))/2,
                                               yToDraw+3+parentY,
                                               -1,
                                               0);
                    
                    GameState.smallFont.stringWidth(drawText);
                    
                    return;
                }
                
                // Measured before the font tag is prepended, so centring uses the width of the
                // visible text only.
                int textWidth = GameState.fontCache.measureWidth(drawText);
                
                // Unselected or locked text uses the alternate font tag
                if (!(game.selectedIndex == slot && !moving && isSelectable()))
                {
                    drawText = GameState.fontCache.altTag+"~"+drawText;
                }
                else if (slot == game.selectedIndex)
                {
                    // The title bar shows only for the selected row that is also still and
                    // selectable, since the condition above handles every other case.
                    drawTitle(g, drawText, yToDraw+parentY, height);
                }
                
                
                
                GameState.fontCache.drawText(g, drawText,
                                             (GameState.screenWidth-textWidth)/2,
                                             yToDraw+3+parentY,
                                             -1,
                                             0);
                                             
            }
            
            return;
        }
        else if (kind == 21)
        {
            // Frame 0 marks the selected phone entry; otherwise the frame is 2 plus value.
            GameMenu.phoneSheet.frameIndex = game.selectedIndex == slot ? 0 : 2 + value;
            GameMenu.phoneSheet.setPosition(tempX, tempY);
            GameMenu.phoneSheet.draw(g);
            
            String drawText = getValueText();
            
            if (!drawText.equals(""))
            {
                // Unselected or locked text uses the alternate font tag
                if (!(game.selectedIndex == slot && !moving && isSelectable()))
                {
                    drawText = GameState.fontCache.altTag+"~"+drawText;
                }
                
                // The caption sits 4 pixels right of the sprite and is centred vertically on the
                // entry's y.
                GameState.fontCache.drawText(g, drawText,
                                             tempX+getWidth()+4,
                                             yToDraw-GameState.fontCache.getLineHeight()/2+parentY,
                                             -1,
                                             0);
            }
            
            return;
        }
        else if (kind == 34)
        {
            // Weapon sheet frames are offset by 3 from the icon index, so the fallback index 4
            // from getIconIndex shows frame 1.
            int iconIndex = getIconIndex();
            
            GameMenu.weaponsSheet.setPosition(xToDraw+parentX, yToDraw+parentY);
            GameMenu.weaponsSheet.frameIndex = iconIndex-3;
            GameMenu.weaponsSheet.draw(g);
            
            // Marks the weapon the workshop target has selected (frame 0) or set as secondary
            // (frame 1); slots start at 1, hence slot-1 as the weapon index.
            if (slot <= 14 && game.workshopTarget.selectedSkill == slot-1)
            {
                GameMenu.weaponsPsSheet.setPosition(xToDraw+parentX, yToDraw+parentY);
                GameMenu.weaponsPsSheet.frameIndex = 0;
                GameMenu.weaponsPsSheet.draw(g);
            }
            
            else if (game.workshopTarget.secondarySkill == slot-1)
            {
                GameMenu.weaponsPsSheet.setPosition(xToDraw+parentX, yToDraw+parentY);
                GameMenu.weaponsPsSheet.frameIndex = 1;
                GameMenu.weaponsPsSheet.draw(g);
            }
            
            
            // A count of 0 shows nothing; -1 shows the infinity image with its right edge at x+39,
            // and other counts are drawn as digits there.
            if (value != 0)
            {
                if (value == -1)
                {
                    g.drawImage(GameMenu.infImage,
                            xToDraw+parentX+39-GameMenu.infImage.getWidth(),
                            yToDraw+parentY+30, 0);
                }
                else
                {
                    BitmapFont.drawDigits(g, new StringBuffer().append("").append(value).toString(), xToDraw+parentX+39, yToDraw+parentY+30, 1);
                }
            }
            return;
        }
        else if (kind == 51)
        {
            // Drawn at a fixed spot in the bottom-left screen corner, ignoring its own position
            // and the parent offset.
            GameMenu.iconSheet.frameIndex = 22;
            GameMenu.iconSheet.transform = 0;
            GameMenu.iconSheet.setPosition(2, GameState.screenHeight-GameMenu.iconSheet.frameHeight-2);
            GameMenu.iconSheet.draw(g);
            GameMenu.iconSheet.transform = 0;
            return;
        }
        
        // Works out a state frame first: 3-moveTimer while moving, 5 when selected. The mapping
        // below turns 5 into background column 1 and every other value into column 0.
        int drawnFrame = 4;
        
        if (isSliderKind())
        {
            // Slider items keep the default frame
        }
        else if (moving)
        {
            // For example moveTimer 1 gives frame 2; moveTimer above 3 would go negative and is
            // clamped to 0.
            drawnFrame = 3-moveTimer;
            
            if (drawnFrame < 0)
                drawnFrame = 0;
        }
        else if (game.selectedIndex == slot)
        {
            // Odd frames draw left and right arrows (types 1 and 3), even frames draw up and down
            // arrows (types 4 and 2); arrowX sets the right or top gap and arrowY the left or
            // bottom gap.
            if (canShowArrows())
            {
                if (frame % 2 == 1)
                {
                    drawArrow(g, 1, xToDraw+parentX-arrowY-game.arrowCellW, yToDraw+parentY-game.arrowCellH/2);
                    drawArrow(g, 3, xToDraw+parentX+arrowX, yToDraw+parentY-game.arrowCellH/2);
                }
                else
                {
                    drawArrow(g, 4, xToDraw+parentX-game.arrowCellW/2, yToDraw+parentY-arrowX-game.arrowCellH);
                    drawArrow(g, 2, xToDraw+parentX-game.arrowCellW/2, yToDraw+parentY+arrowY);
                }
            }
                    
            drawnFrame = 5;
        }
        else if (pendingFrames > 0)
        {
            drawnFrame = 5 + pendingFrames;
        }

        if (drawnFrame == 5)
            drawnFrame = 1;
        else
            drawnFrame = 0;
        
        // menuIconsImage holds background columns of cell width side by side; the frame picks
        // which column is copied.
        g.drawRegion(GameMenu.menuIconsImage, drawnFrame*getWidth(), 0, getWidth(), getHeight(), 0, tempX, tempY, 0);
        
        // Shop kinds 42 and 36 use the weapon layout in the else branch; all other kinds draw an
        // icon from iconSheet.
        if (kind != 42 && kind != 36)
        {
            // Pick the icon frame shown for this kind
            int iconFrame = -1;
            
            if (kind == 1)
                iconFrame = 0;
            else if (kind == 31)
                iconFrame = game.screen == 42 && GameMenu.btMode ? 11 : 0;
            else if (kind == 3)
                iconFrame = 1;
            else if (kind == 26)
                iconFrame = 2;
            else if (kind == 29)
                iconFrame = value+3;
            else if (kind == 28)
                iconFrame = 6;
            else if (kind == 27 || kind == 57)
                iconFrame = 7;
            else if (kind == 58)
                iconFrame = value == 0 ? 9 : 8;
            else if (kind == 59 && value == 2)
                iconFrame = 29;
            else if (kind == 59)
                iconFrame = 10;
            else if (kind == 4)
                iconFrame = 11;
            else if (kind == 23)
            {
                // The connected icon shows only when the session is in state 1 with at least one
                // connection.
                if (game.session.state == 1 && game.session.getConnectionCount() > 0)
                    iconFrame = 11;
                else
                    iconFrame = 36;
            }
            else if (kind == 5)
                iconFrame = 12;
            else if (kind == 33)
                iconFrame = 13;
            else if (kind == 56)
                iconFrame = 14;
            else if (kind == 30)
                iconFrame = 15;
            else if (kind == 9)
                iconFrame = 16;
            else if (kind == 10)
                iconFrame = 17;
            else if (kind == 11)
                iconFrame = 18;
            else if (kind == 25 || (kind == 0 && game.screen == 25))
                iconFrame = 19;
            else if (kind == 37)
                iconFrame = 37;
            else if (kind == 38)
                iconFrame = 20;
            else if (kind == 35)
                iconFrame = 21;
            else if (kind == 13 || kind == 20)
                iconFrame = 22;
            else if (kind == 15)
                iconFrame = 23;
            else if (kind == 16)
                iconFrame = 24;
            else if (kind == 0 && (game.screen == 45 || game.screen == 46))
                iconFrame = 0;
            else if (kind == 19 || kind == 22)
                iconFrame = 26;
            else if (kind == 2)
                iconFrame = 25;
            else if (kind == 32)
                iconFrame = game.screen == 63 ? 25 : 27;
            else if (kind == 0)
                iconFrame = 27;
            else if (kind == 14)
                iconFrame = 30;
            else if (kind == 61)
                iconFrame = 31;
            else if (kind == 62)
                iconFrame = 32;
            else if (kind == 53)
                iconFrame = 33;
            else if (kind == 55)
                iconFrame = 34;
            else if (kind == 39)
                iconFrame = 38;
            else if (kind == 40)
                iconFrame = 40;
            else if (kind == 41)
                iconFrame = 39;
            else if (kind == 17)
                iconFrame = 35;
            else if (kind == 44)
                iconFrame = 41;
            else if (kind == 64)
                iconFrame = 47;
            
            // The icon is placed from the cell's top-left corner using the menu's icon offsets.
            int iconX = tempX+game.menuIconOffX;
            int iconY = tempY+game.menuIconOffY;
            
            // Kinds with no matching branch keep -1 and show only their background.
            if (iconFrame != -1)
            {
                GameMenu.iconSheet.frameIndex = iconFrame;
                GameMenu.iconSheet.setPosition(iconX, iconY);
                GameMenu.iconSheet.draw(g);
            }
            
            // The overlays below are drawn on top of the icon and depend on value: a bot icon for
            // kind 57 and the kind 30 overlay when value is 1. Kind 31 never gets the group after
            // that.
            if (kind == 57)
            {
                GameMenu.botIconsSheet.frameIndex = value;
                GameMenu.botIconsSheet.setPosition(iconX+14, iconY+14);
                GameMenu.botIconsSheet.draw(g);
            }
            else if (kind == 30 && value == 1)
            {
                g.drawImage(GameMenu.ffIconsImage, iconX+18, iconY+8, 0);
            }
            else if (kind != 31)
            {
                if (kind == 59 && value == 1)
                    g.drawImage(GameMenu.tbIconsImage, iconX, iconY+15, 0);
                else if (kind == 37 && value == 0)
                    g.drawImage(GameMenu.tipOffImage, iconX+10, iconY+7, 0);
                else if (kind == 11 && value == 0)
                    g.drawImage(GameMenu.vibroImage, iconX+18, iconY+23, 0);
                else if (kind == 10)
                {
                    if (value == 0)
                        g.drawImage(GameMenu.volOffImage, iconX+21, iconY+17, 0);
                    else
                    {
                        // Draws one dot per volume step, at most 10 because of the offset tables;
                        // a value above 10 would go past the end of volumeDotX.
                        for (int step = 0; step < value; step++)
                            g.drawImage(GameMenu.volDotImage, iconX+volumeDotX[step], iconY+volumeDotY[step], 0);
                    }
                }
            }
        }
        else
        {
            // Kind 42 takes its weapon icon from getIconIndex; kind 36 looks it up in
            // Stats.ICON_INDICES, counted from gadgetStartIndex.
            int upgradeID = -1;
            
            if (kind == 42)
            {
                upgradeID = getIconIndex();
            }
            else
                upgradeID = Stats.ICON_INDICES[slot-GameMenu.gadgetStartIndex];
            
            
            if (upgradeID != -1)
            {
                GameMenu.weaponsSheet.frameIndex = upgradeID-3;
                GameMenu.weaponsSheet.setPosition(tempX+game.weaponOffX, tempY+game.weaponOffY);
                GameMenu.weaponsSheet.draw(g);
            }
                    
            if (kind == 36)
            {
                // The skills sprite uses frame 0 for the selected entry and frame 1 for the
                // others.
                if (game.selectedIndex != slot)
                    GameMenu.skillsSheet.frameIndex = 1;
                else
                    GameMenu.skillsSheet.frameIndex = 0;
                
                GameMenu.skillsSheet.setPosition(tempX+32, tempY+36);
                GameMenu.skillsSheet.draw(g);
            
                
                if (!moving)
                {
                    int statID = slot-GameMenu.gadgetStartIndex;
                            
                    // The caption follows the arrow: arrowX of 0 gives an offset of -5 and arrowX
                    // of 12 gives 7, with -10 as the lowest.
                    int offset = -5;

                    if (canShowArrows() && game.selectedIndex == slot)
                    {
                        offset = arrowX-5;

                        if (offset < -10)
                            offset = -10;
                    }


                    int textCenterX = tempX+getWidth()+offset+3;
                    
                    // Shows the current level over the stat's maximum, for example "2/5".
                    String tempStr = new StringBuffer().append("").append(value).append("/").append(Stats.getMaxLevel(statID)).toString();
                    
                    GameState.fontCache.drawText(g, tempStr,
                        textCenterX,
                        yToDraw +parentY-GameState.fontCache.getLineHeight()/2,
                        -1,
                        0);
                }

            }
        }
        
        
        // Kinds 27 and 17 print their number inside the cell, using the alternate font tag unless
        // the entry is selected, still and selectable.
        if (kind == 27)
        {
            String tempStr = new StringBuffer().append("").append(value).toString();
            if (!(game.selectedIndex == slot && !moving && isSelectable()))
                tempStr = GameState.fontCache.altTag+"~"+tempStr;
            
            GameState.fontCache.drawText(g, tempStr,
                xToDraw+parentX+6,
                yToDraw+parentY,
                -1,
                2);
            
        }
        else if (kind == 17)
        {
            String tempStr = new StringBuffer().append("").append(value).toString();
            if (!(game.selectedIndex == slot && !moving && isSelectable()))
                tempStr = GameState.fontCache.altTag+"~"+tempStr;
            
            GameState.fontCache.drawText(g, tempStr,
                xToDraw+parentX-1,
                yToDraw+parentY-5,
                -1,
                2);
        }
        
        
        // Locked entries get sign frame 1; kinds 38 and 13 get sign frame 0 while the network is
        // connected. Shop kinds never show the lock sign.
        if (!isSelectable() && !moving && kind != 42 && kind != 36)
        {
            GameMenu.signSheet.frameIndex = 1;
            GameMenu.signSheet.setPosition(tempX, tempY);
            GameMenu.signSheet.draw(g);
        }
        else if ((kind == 38
            || kind == 13) && GameState.networkConnected && !moving)
        {
            GameMenu.signSheet.frameIndex = 0;
            GameMenu.signSheet.setPosition(tempX, tempY);
            GameMenu.signSheet.draw(g);
        }
        
        // The caption comes from getValueText, except that kind 53 prints its own text; an empty
        // caption draws nothing.
        if (!moving)
        {
            String drawText = getValueText();
            
            if (kind == 53)
            {
                drawText = text;
            }
            
            if (!drawText.equals(""))
            {
                // Unselected or locked text uses the alternate font tag
                if (!(game.selectedIndex == slot && !moving && isSelectable()))
                {
                    drawText = GameState.fontCache.altTag+"~"+drawText;
                }
                
                
                int offset = -5;
                
                if (canShowArrows() && game.selectedIndex == slot)
                {
                    offset = arrowX-5;
                    
                    if (offset < -10)
                        offset = -10;
                }
                
                // Even frames, and kind 53 always, put the caption below the cell; odd frames put
                // it to the right, centred on the entry's y.
                if (frame % 2 == 0 || kind == 53)
                {
                    GameState.fontCache.drawText(g, drawText,
                        xToDraw+parentX+2,
                        tempY+getHeight()+offset+5,
                        -1,
                        2);
                }
                else
                {
                    GameState.fontCache.drawText(g, drawText,
                        tempX+getWidth()+offset,
                        yToDraw +parentY-GameState.fontCache.getLineHeight()/2,
                        -1,
                        0);
                }
            }
        }
    }
    
    /**
     * Returns a weapon sheet index, with 4 as the fallback for entries the player has neither
     * owned nor seen. For kind 34, slots 1..14 check weapon levels and slots above 14 check item
     * counts at slot-15; slot 3 gives 7, which draws frame 4.
     */
    public final int getIconIndex()
    {
        int upgradeID = 4;
        boolean available = true;
        
        if (kind == 34 && slot <= 14)
        {
            if (game.workshopTarget.skillLevels[slot-1] == 0 && !(GameState.weaponKnown[slot-1]))
            {
                available = false;
            }
            
            upgradeID = slot+4;
        }
        else if (kind == 34)
        {
            
            if (game.workshopTarget.itemCounts[slot-1-14] == 0 && !(GameState.itemKnown[slot-1-14]))
            {
                available = false;
            }
            
            upgradeID = slot+4;
        }
                
                
        else if (kind == 42)
        {
            // Kind 42 counts from weaponStartIndex, so its first slot gives 5.
            upgradeID = slot-GameMenu.weaponStartIndex+5;
        }
        
        
        // Only the kind 34 branches clear available, so this fallback applies to kind 34 entries
        // that are not yet known.
        if ((!GameState.showAllGoods || kind != 42) && !available)
            upgradeID = 4;
        
        return upgradeID;
    }
    
    /**
     * The tests run in order and the first failing one locks the entry. Kind 34 needs a workshop
     * target holding some of the weapon or item; item index 0 is also locked while hp is at maxHp.
     */
    public final boolean isSelectable()
    {
        if (disabled)
            return false;
        
        if ((kind == 4 || kind == 5 || kind == 26) && GameMenu.noBluetooth)
            return false;
        
        if (kind == 10 && !SoundManager.midiSupported)
                return false;
        
        if (kind == 24 && !SoundManager.wavSupported)
                return false;
            
        if (kind == 34 && game.workshopTarget != null)
        {
            if (slot <= 14)
            {
                if (game.workshopTarget.skillLevels[slot-1] == 0)
                    return false;
            }
            else
            {
                if (game.workshopTarget.itemCounts[slot-1-14] == 0)
                    return false;
                
                if (slot-1-14 == 0)
                {
                    if (game.workshopTarget.hp >= game.workshopTarget.maxHp)
                        return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Expected once per frame. Each axis closes a quarter of the remaining gap, or half while
     * moving, and steps by 1 when the division rounds to zero, so it never stalls short of the
     * target.
     */
    public final void update()
    {
        int movementSpeed = 4;
        
        if (moving)
            movementSpeed = 2;
        
        
        // Once the arrival below sets moveTimer to 1, three more updates raise it to 4, and moving
        // is then cleared.
        if (moveTimer > 0 )
        {
            moveTimer++;
            
            if (moveTimer > 3)
                moving = false;
        }
        
        int moveToX = targetX;
        int moveToY = targetY;
        
        if (posX != moveToX)
        {
            // For example a gap of 20 with speed 4 steps 5, then 3, 3, 2, 1 and so on; a gap of 3
            // gives 0, which is turned into a single-pixel step.
            int difference = (moveToX-posX)/movementSpeed;
            
            if (difference == 0)
            {
                if (posX > moveToX)
                {
                    difference = -1;
                }
                else
                {
                    difference = 1;
                }
            }
            
            posX += difference;
        }
        
        if (posY != moveToY)
        {
            int difference = (moveToY-posY)/movementSpeed;
            
            if (difference == 0)
            {
                if (posY > moveToY)
                    difference = -1;
                else
                    difference = 1;
            }
            
            posY += difference;
        }
        
        // The arrows may run out to half the cell size minus 14, using height for vertical arrows
        // and width for horizontal ones; a height of 60 gives 16, reached in steps 0, 4, 8, 12,
        // 16.
        int maxArrowRun = getHeight()/2-14;
        
        if (frame % 2 == 1)
            maxArrowRun = getWidth()/2-14;
        
        if (atMax)
        {
            if (arrowX > 0)
                arrowX-= 4;
        }
        else if (arrowX < maxArrowRun)
            arrowX+= 4;
        
        
        if (atMin)
        {
            if (arrowY > 0)
                arrowY-= 4;
        }
        else if (arrowY < maxArrowRun)
            arrowY+= 4;
        
        // Starts the settle countdown the first time the entry is still at its target.
        if (moveTimer == 0 && posX == moveToX && posY == moveToY)
            moveTimer = 1;
        
        // Only the selected entry keeps idleFrames at 0; the others count up to 9.
        if (game.selectedIndex == slot)
            idleFrames = 0;
        else
        {
            idleFrames++;
            
            if (idleFrames > 9)
                idleFrames = 9;
        }
    }
    
    /**
     * An entry is reachable when it is moving, or when its parent is the selected entry, the
     * selected entry's parent, its grandparent, or, checked last, its great-grandparent. Kind 21
     * is also blocked while another slot is pending.
     */
    public final boolean isReachable()
    {
        if (kind == 21 && game.pendingIndex != -1 && game.pendingIndex != slot)
            return false;
        
        // With nothing selected, or a selected entry at the top (parent -1), no entry counts as
        // reachable.
        if (game.selectedIndex == -1 || game.menuItems[game.selectedIndex] == null
            || game.menuItems[game.selectedIndex].parentSlot == -1)
        {
            return false;
        }
        
        
        boolean reachable = moving || parentSlot == game.menuItems[game.selectedIndex].parentSlot
            || parentSlot == game.menuItems[game.menuItems[game.selectedIndex].parentSlot].parentSlot
            || parentSlot == game.selectedIndex;
        
        // The extra level is tried only when the grandparent exists, because a parent of -1 cannot
        // be used to index menuItems.
        if (!reachable && game.menuItems[game.menuItems[game.selectedIndex].parentSlot].parentSlot != -1)
        {
            reachable = parentSlot == game.menuItems[game.menuItems[game.menuItems[game.selectedIndex].parentSlot].parentSlot].parentSlot;
            
            if (reachable)
                return true;
            else
                return false;
        }
        
        return reachable;
    }
    
    /**
     * Arrows appear only on selectable entries whose kind adjust can step; every other kind
     * returns false.
     */
    public final boolean canShowArrows()
    {
        if (!isSelectable())
            return false;
        
        if (kind != 10 && kind != 24
            && kind != 47 && kind != 43 && kind != 11
            && kind != 18 && kind != 37
            && kind != 27 && kind != 29 && kind != 28
            && kind != 42 && kind != 36
            && kind != 58
            && kind != 59
            && kind != 57
            && kind != 30
            && kind != 60
            && kind != 17)
            return false;

        return true;
    }
    
    /**
     * Upper bound used by adjust, reset and the arrow flags; kinds with no rule return 0.
     */
    private int getMaxValue()
    {
        if (kind == 10 || kind == 24)
            return 10;

        if (kind == 11
            || kind == 47
            || kind == 58
            || kind == 30
            || kind == 60
            || kind == 37
            || kind == 43)
            return 1;

        if (kind == 18)
            return 1;

        if (kind == 27)
            return 10;

        // Map indices run from 0 to the number of map names minus 1.
        if (kind == 28)
            return game.mapNames.length-1;

        if (kind == 29 || kind == 59)
        {
            return 2;
        }

        // For shop weapons the bound is one above the current count when the coins cover at least
        // one unit, since coins/price is above 0 only when coins >= price; 150 coins at price 100
        // give value+1. A count of -1 stays -1.
        if (kind == 42)
        {
            if (value == -1)
                return value;

            if (slot < 14+GameMenu.weaponStartIndex)
            {
                if (game.getCoins()/Bomb.weaponPrices[slot-GameMenu.weaponStartIndex] > 0)
                    return value+1;
            }
            else if (game.getCoins()/Bomb.itemPrices[slot-GameMenu.weaponStartIndex-14] > 0)
                return value+1;
            
            return value;
        }
        // Returns the stat's maximum level while one level is affordable and the stat is below it;
        // otherwise it returns value, so the up arrow retracts.
        if (kind == 36)
        {
            int statID = slot-GameMenu.gadgetStartIndex;
            
            if (Stats.getMaxLevel(statID) <= value)
                return value;
            
            if (game.getCoins()/Stats.getPrice(statID)  > 0)
                return Stats.getMaxLevel(statID);
            else
                return value;
        }

        if (kind == 17)
            return GameMenu.levelCap;

        if (kind == 57)
        {
            return 3;
        }
        
        return 0;
    }

    /**
     * Shop kinds use maxLevel as the floor, so refunds stop there; a count of -1 stays -1. All
     * other kinds start at 0.
     */
    private int getMinValue()
    {
        if (kind == 42)
        {
            if (value == -1)
                return value;

            return maxLevel;
        }

        if (kind == 36)
            return maxLevel;
        
        return 0;
    }

    /**
     * The value parameter is the step and shadows the field; this.value is the stored value. Shop
     * kinds buy or refund, the others wrap or clamp. A change that is refused returns before the
     * flags and the GameState write-back below.
     */
    public final void adjust(int value, boolean wrap)
    {
        if (kind == 42)
        {
            if (slot < 14+GameMenu.weaponStartIndex)
            {
                // Buying needs coins for price times step; a negative step refunds, because
                // addCoins gets minus price times a negative step, so price 50 and step -1 add 50
                // coins.
                if ( (value > 0 && game.getCoins() >= Bomb.weaponPrices[slot-GameMenu.weaponStartIndex]*value)
                    || (value < 0 && this.value > getMinValue()))
                {
                    // Purchase
                    
                    game.addCoins(-Bomb.weaponPrices[slot-GameMenu.weaponStartIndex]*value);
                        
                    // This local kind is the weapon index and hides the field only inside this
                    // block; the checks after the purchase code read the field again.
                    int kind = slot-GameMenu.weaponStartIndex;

                    // Outside the bt mode, or once in game, purchases go to the workshop target;
                    // otherwise they go to the GameMenu bt arrays.
                    if (!GameMenu.btMode || game.inGame)
                    {
                        game.workshopTarget.skillLevels[kind]+= Bomb.weaponPackSizes[kind]*value;

                        // Refreshes the on-screen weapon text when the changed weapon is the one
                        // currently selected.
                        if (game.workshopTarget.selectedSkill == kind)
                            GameState.world.writeText(Bomb.weaponIcon(game.workshopTarget.selectedSkill)+
                                                            game.workshopTarget.skillLevels[game.workshopTarget.selectedSkill]);
                    }
                    else
                    {
                        GameMenu.btWeaponCounts[kind]+= Bomb.weaponPackSizes[kind]*value;
                    }
                        
                    
                    // The count moves by whole packs: a pack of 5 bought once adds 5.
                    this.value+= Bomb.weaponPackSizes[kind]*value;
                    
                    GameState.soundPlayer.playEffect(GameState.buySoundId, 1);
                    
                }
                else
                    return;
            }
            else
            {
                
                // Items follow the same rules as weapons, indexed from 14 slots past
                // weaponStartIndex.
                if ( (value > 0 && game.getCoins() >= Bomb.itemPrices[slot-GameMenu.weaponStartIndex-14]*value)
                    || (value < 0 && this.value > getMinValue()))
                {
                    // Purchase
                    
                    game.addCoins(-Bomb.itemPrices[slot-GameMenu.weaponStartIndex-14]*value);
                    
                    int kind = slot-GameMenu.weaponStartIndex-14;
                    
                    if (!GameMenu.btMode || game.inGame)
                    {
                        game.workshopTarget.itemCounts[kind]+= Bomb.itemPackSizes[kind]*value;
                    }
                    else
                        GameMenu.btItemCounts[kind]+= Bomb.itemPackSizes[kind]*value;
                    this.value+= Bomb.itemPackSizes[kind]*value;
                    
                    GameState.soundPlayer.playEffect(GameState.buySoundId, 1);
                    
                }
                else
                    return;
            }
            
        }
        else if (kind == 36)
        {
            // Shadows the field kind; this is the stat index counted from GameMenu.gadgetStartIndex.
            int kind = slot-GameMenu.gadgetStartIndex;
            
            int cost = Stats.getPrice(kind)* value;
            
            // A level is bought only if it is affordable and stays within getMaxValue; with value
            // 2, a maximum of 5 and step 1, the new level 3 is allowed.
            if ( (value > 0 && game.getCoins() >= cost && this.value+value <= getMaxValue())
                    || (value < 0 && this.value > getMinValue()))
            {
                // Purchase
                
                game.addCoins(-cost);
                
                if (!GameMenu.btMode || game.inGame)
                    game.workshopTarget.statLevels[kind]+= value;
                else
                    GameMenu.btStatLevels[kind]+= value;
                
                this.value+= value;
                
                GameState.soundPlayer.playEffect(GameState.buySoundId, 1);
            }
            else
                return;
        }
        else if (wrap)
        {
            // Wrapping jumps to the other end: with kind 29 (maximum 2), 2+1 becomes 0 and 0-1
            // becomes 2.
            this.value+= value;

            if (this.value < getMinValue())
                this.value = getMaxValue();
            else if (this.value > getMaxValue())
                this.value = getMinValue();
        }
        else
        {
            // Without wrap, a step that would push past the current end is refused, so unit steps
            // stay inside the range.
            if (!((this.value == getMinValue() && value < 0))
                && !((this.value == getMaxValue() && value > 0)))
            {
                this.value+= value;
            }
            else
                return;
        }


        // Computed after the change so the arrows reflect the new value, for example a volume of
        // 10 retracts the up arrow.
        atMax = this.value == getMaxValue();
        atMin = this.value == getMinValue();

        if (kind == 10)
        {
            // The old volume is read before the write so that a change up from 0 can be told
            // apart: it turns music on and restarts the menu music; a change that keeps the volume
            // above 0 only reapplies it, and a change to 0 stops the music.
            int oldVolume = GameState.getMusicVolume();

            GameState.musicVolume = this.value*10;

            if (oldVolume == 0 && GameState.musicVolume != 0)
            {
                GameState.musicOn = true;
                game.playMenuMusic();
            }
            else if (GameState.getMusicVolume() != 0)
                GameState.soundPlayer.applyMusicVolume();
            else
                GameState.soundPlayer.stopMusic();
        }
        else if (kind == 24)
        {
            GameState.effectsVolume = this.value*10;

            // A value above 0 switches effects on; a value of 0 leaves the on flag unchanged.
            if (this.value > 0)
                GameState.sfxOn = true;

            // Guarded because the sound player may be absent; when the volume is above 0 a sample
            // effect is played at the new level.
            if (GameState.soundPlayer != null)
            {
                GameState.soundPlayer.applyEffectVolume();


                if (GameState.getEffectsVolume() > 0)
                    GameState.soundPlayer.playEffect(GameState.openSoundId, 1);
            }
        }
        else if (kind == 11)
        {
            GameState.vibraOn = this.value == 1;

            // Vibrates briefly as feedback when vibration is switched on.
            if (GameState.vibraOn)
                MainCanvas.vibrate(200, 1);
        }
        else if (kind == 37)
        {
            GameState.tipsOn = this.value == 1;
        }
        else if (kind == 18)
        {
            GameState.lowGfx = this.value == 0;
            
            GameState.lowGfx = true;
        }
        else if (kind == 60)
        {
            GameState.soundDetail = this.value == 1;
        }
        else if (kind == 27)
        {
            GameState.botCount = this.value;
        }
        else if (kind == 29)
        {
            // Changing this entry also writes currentScreen, resets the map choice to the first
            // map and calls game.startLevelHelper.
            GameState.selectedSlot = this.value;
            GameState.currentScreen = (byte)this.value;
            GameState.mapIndex = 0;
            game.startLevelHelper();
        }
        else if (kind == 28)
        {
            GameState.mapIndex = this.value;
        }
        else if (kind == 47)
        {
            GameState.weatherOn = this.value == 1;
        }
        else if (kind == 43)
        {
            GameState.extraFlag = this.value == 1;
        }
        else if (kind == 58)
        {
            GameState.teamColor = (byte)this.value;
        }
        else if (kind == 57)
        {
            GameState.tier = (byte)this.value;
        }
        else if (kind == 30)
        {
            // Both flags follow the same on/off value.
            GameState.friendlyFire = this.value == 1;
            GameState.busy = this.value == 1;
        }
        else if (kind == 59)
        {
            GameState.variant = (byte)this.value;
        }
        else if (kind == 17)
        {
            GameState.subMode = (byte)this.value;
        }
        
        
    }

    /**
     * Pulls both arrows back to the centre, so they grow out again on the next updates, and
     * recomputes the end flags from the current value.
     */
    public final void reset()
    {
        arrowX = 0;
        arrowY = 0;
        
        atMax = value == getMaxValue();
        atMin = value == getMinValue();
    }
    
    /**
     * Arrow types 1..4 choose a column of the arrow image, each one cell wide.
     */
    private void drawArrow(Graphics g, int type, int x, int y)
    {
        g.drawRegion(GameMenu.menuArrowsImage, (type-1)*game.arrowCellW, 0, game.arrowCellW, game.arrowCellH, 0, x, y, 0);
    }
    
    /**
     * Draws a cursor bar centred on the screen behind the text: a left cap (frame 0), middle
     * frames (frame 1) and a right cap (frame 2). The bar width is the smallest multiple of the
     * frame width above the text width, so a 50-pixel text with 16-pixel frames gives 64.
     */
    private void drawTitle(Graphics g, String text, int y, int height)
    {
        int widthOfText = 0;
        
        // Centres the cursor's height on the row by moving up half the height difference.
        y = y-((GameMenu.menuCursorSheet.frameHeight-height)>>1);
        
        if (game.wideLayout && game.menuState >= 0)
        {
            widthOfText = BitmapFont.textWidth(text);

            // Small vertical nudges line the bar up with the font used by each layout.
            y++;
        }
        else
        {
            widthOfText = GameState.fontCache.measureWidth(text);
            
            if (!game.wideLayout)
                y--;
        }
                    
        int lineWidth = 0;
        
        while (lineWidth <= widthOfText)
            lineWidth+= GameMenu.menuCursorSheet.frameWidth;
        
        // With a 240 screen and a 64 bar, the left cap starts at 72, the middles fill 88, 104, 120
        // and 136, and the right cap lands at 152.
        int startX = (GameState.screenWidth-lineWidth)/2-GameMenu.menuCursorSheet.frameWidth;
        
        GameMenu.menuCursorSheet.frameIndex = 0;
        GameMenu.menuCursorSheet.setPosition(startX, y);
        GameMenu.menuCursorSheet.draw(g);
        
        startX+= GameMenu.menuCursorSheet.frameWidth;
        
        while (startX < (GameState.screenWidth+lineWidth)/2)
        {
            GameMenu.menuCursorSheet.frameIndex = 1;
            GameMenu.menuCursorSheet.setPosition(startX, y);
            GameMenu.menuCursorSheet.draw(g);
            startX+= GameMenu.menuCursorSheet.frameWidth;
        }
        
        GameMenu.menuCursorSheet.frameIndex = 2;
        GameMenu.menuCursorSheet.setPosition(startX, y);
        GameMenu.menuCursorSheet.draw(g);
        
    }
    
    /**
     * Moves the entry at once; update then eases it towards targetX from here.
     */
    public final void setX(int i)
    {
        posX = i;
    }
    
    public final void setY(int i)
    {
        posY = i;
    }
    
    public final int getX()
    {
        return posX;
    }
    
    public final int getY()
    {
        return posY;
    }
    
    /**
     * Returns the caption drawn under or beside a cell: the entry text for kinds 33, 39 and 21,
     * the map name for kind 28, "+" and the text for kind 55 on its own screen with no dialog, and
     * the count for kind 42. All other kinds return "", which draws no caption.
     */
    public final String getValueText()
    {
        String drawText = "";
        
        if (kind == 33 || kind == 39)
        {
            return text;
        }
        
        if (kind == 28)
        {
            return game.mapNames[value];
        }
        
        if (kind == 21)
        {
            return text;
        }
        
        if (kind == 55 && game.screen == kind && game.dialog == null)
        {
            return "+"+text;
        }
        
        if (kind == 42)
        {
            return ""+value;
        }
        
        
        return drawText;
    }
    
    /**
     * Slider kinds are centred on the screen by draw and keep the default background frame.
     */
    public final boolean isSliderKind()
    {
        if ( kind == 61 || kind == 62)
            return true;
        
        return false;
    }
    
    /**
     * Builds the help line for the selected entry: empty on screen 49, a special string for kinds
     * 29, 64 and 59, and otherwise the kind's name plus the current setting. Kind 10 at value 7
     * gives the name followed by ": 7".
     */
    public final String getDescription()
    {
        String description = "";
        
        if (game.screen == 49)
            return description;

        if (kind == 29)
            return Strings.getSpecialString(value);
        else if (kind == 64)
            return Strings.getSpecialString(39);
        else if (kind == 59)
            return Strings.getSpecialString(value+3);
        
        description = Strings.getString(kind);
        
        if (kind == 10 || kind == 24)
        {
            if (value == 0)
                description+= ": "+Strings.getSpecialString(7);
            else
                description+= ": "+value;
            
        }
        
        else if (kind == 47 || kind == 11
                || kind == 37 || kind == 43)
        {
            if (value == 0)
                description+= ": "+Strings.getSpecialString(7);
            else
                description+= ": "+Strings.getSpecialString(6);
            
        }
        
        else if (kind == 18)
        {
            if (value == 0)
                description+= ": "+Strings.getSpecialString(8);
            else
                description+= ": "+Strings.getSpecialString(10);
        }
        else if (kind == 58)
        {
            // The label is picked by value, so value 1 uses special string 13.
            description+= ": "+Strings.getSpecialString(12+value);
        }
        else if (kind == 57)
        {
            // Value 0 uses string 14 and higher values count from 7, so value 2 uses string 9.
            if (value == 0)
                description+= ": "+Strings.getSpecialString(14);
            else
                description+= ": "+Strings.getSpecialString(7+value);
        }
        else if (kind == 60)
        {
            if (value == 0)
                description+= ": "+Strings.getSpecialString(8);
            else
                description+= ": "+Strings.getSpecialString(10);
        }
        else if (kind == 30)
        {
            if (value == 1)
                description+= ": "+Strings.getSpecialString(6);
            else
                description+= ": "+Strings.getSpecialString(7);
        }
        
        return description;
    }
}
