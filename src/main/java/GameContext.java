/*
 * Keeps at most three text lines, newest first, and draws them centred across the screen, one
 * lineHeight apart, starting at baseY. addLine drops the oldest line when three are held.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameContext {
    public Vector lines = new Vector();
    public int baseY;
    private int lineHeight;

    public GameContext() {
        baseY = 1;
        lineHeight = GameState.fontCache.getLineHeight() + GameState.fontCache.lineSpacing;
    }

    public final void draw(Graphics g) {
        int y = baseY;
        int spacing = lineHeight;
        for (int i = 0; i < lines.size(); i++) {
            SettingEntry entry = (SettingEntry) lines.elementAt(i);
            GameState.fontCache.drawText(g, entry.name, GameState.screenWidth / 2, y, -1, 2);
            y += spacing;
        }
    }

    public final void addLine(String text) {
        if(lines.size() == 3)
            lines.removeElementAt(2);
        // baseY moves up on every add, even when a line is dropped. With lineHeight 12, three adds
        // leave baseY at 1 - 36 = -35.
        baseY -= lineHeight;
        SettingEntry entry = new SettingEntry(this, text);
        lines.insertElementAt(entry, 0);
    }

}
