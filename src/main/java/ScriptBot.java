import javax.microedition.lcdui.Graphics;

/**
 * The tutorial pointer that scripted triggers drive. It hovers over the tile cursorX, cursorY;
 * phase says what the player is to do there: 1 use a weapon, 2 step into it, 3 wait for what
 * follows, 0 nothing and -1 hides it. While the player stands where it asks, the triggers set
 * requested and the pointer shows the action.
 */
public final class ScriptBot {
    public byte    cursorX = -1;
    public byte    cursorY = -1;
    public int     phase;
    public int     moveStep;
    public boolean requested;
    private boolean enabled;
    private boolean prompting;

    public final void setMode(boolean on, boolean clear) {
        this.enabled = on;
        if (clear) {
            this.reset();
        }
    }

    public final void reset() {
        this.phase = 0;
        this.cursorX = -1;
        this.cursorY = -1;
        this.moveStep = 0;
        this.requested = false;
        this.prompting = false;
    }

    /**
     * Makes weapon slot the player's selected weapon.
     */
    public final void selectSlot(byte slot) {
        Actor player = GameWorld.player;
        if (player != null && slot < player.skillLevels.length) {
            player.selectedSkill = slot;
            GameState.world.writeText(Bomb.weaponIcon(slot) + player.skillLevels[slot]);
        }
    }

    public final void update() {
        this.prompting = this.requested;
        this.requested = false;
        this.moveStep++;
    }

    public final void draw(Graphics g) {
        SpriteSheet sheet = GameWorld.cursorSheet;
        if (!this.enabled || this.phase <= 0 || sheet == null || !WorldObject.isTileInBounds(this.cursorX, this.cursorY)) {
            return;
        }
        sheet.frameIndex = this.prompting ? this.phase : 0;
        sheet.setPosition(this.cursorX * 30 - GameWorld.cameraX, this.cursorY * 30 - 24 - (this.moveStep / 4 % 2) * 3 - GameWorld.cameraY);
        sheet.draw(g);
    }
}
