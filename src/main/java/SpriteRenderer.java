/*
 * Draws an Actor with a SpriteSheet: it writes a frame index into the sheet, centres the sheet on
 * the actor's screen point and calls its draw. The type fixed at construction picks the path. Type
 * 0 adds per-renderer offsets and, unless ignoreFacing is set, a frame and nudges that depend on
 * the actor's frame set. Type 1 draws the actor's current frame with no offset, and any other type
 * draws nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteRenderer {
    public static byte[][] frameOffsets = {{0, -13, 0, 1}, {0, -19, 0, 1}, {0, -9, 0, 1}, {0, -10, 0, 1}, {0, -12, 0, 1}, {0, -2, 0, 1}, {0, -10, 0, 1}, {0, -2, 0, 1}, {0, -2, 0, 1}, {0, 0, 0, 1}, {0, -2, 0, 1}, {0, 0, 0, 0}, {0, -6, 0, 1}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    private byte type;
    private SpriteSheet sprite;
    private byte offsetX;
    private byte offsetY;
    private boolean ignoreFacing;

    /**
     * params is read only for type 0: [0] and [1] are the x and y offsets, and [2] equal to 1 sets
     * ignoreFacing.
     */
    public SpriteRenderer(byte type, SpriteSheet sprite, byte[] params) {
        this.type = type;
        this.sprite = sprite;
        switch (this.type) {
            case 0:
                this.offsetX = params[0];
                this.offsetY = params[1];
                this.ignoreFacing = params[2] == 1;
                break;
        }
    }

    public final void draw(Graphics g, Actor actor) {
        switch (this.type) {
            case 0: {
                // Actor positions are stored in tenths of a pixel, so dividing by 10 gives screen
                // pixels before the camera offset is removed; energyLevel raises the sprite above
                // the ground point.
                int cx = actor.pixelX / 10 - GameWorld.cameraX;
                int cy = actor.pixelY / 10 - GameWorld.cameraY - actor.energyLevel;
                Animation anim = actor.sprite4;
                Graphics g2 = g;
                int cy2 = cy;
                int cx2 = cx;
                SpriteRenderer sr = this;
                byte frameIdx = anim.currentFrame;
                byte offX = sr.offsetX;
                byte offY = sr.offsetY;
                // shift the overlay to follow the actor's facing direction and walk frame
                if (!sr.ignoreFacing) {
                    // The animation's frame array is matched by identity against the first array
                    // of each Actor frame set. A match replaces the frame with that set's
                    // stepOffsets entry and shifts the offsets; no match keeps the current frame
                    // unshifted.
                    if (anim.frames == Actor.frameSetA[0]) {
                        frameIdx = Actor.stepOffsets[0];
                        if (anim.currentFrame - 12 == 2) {
                            offX--;
                        }
                        if (anim.currentFrame - 12 == 3) {
                            offX--;
                        }
                    } else if (anim.frames == Actor.frameSetB[0]) {
                        // Example for this set: offsets (3, -5) at current frame 20 (17 + 3)
                        // become (5, -6).
                        frameIdx = Actor.stepOffsets[1];
                        if (anim.currentFrame - 17 == 2) {
                            offY--;
                        }
                        if (anim.currentFrame - 17 == 3) {
                            offY--;
                        }
                        offX++;
                        offX++;
                    } else if (anim.frames == Actor.frameSetC[0]) {
                        frameIdx = Actor.stepOffsets[2];
                        if (anim.currentFrame - 22 == 2) {
                            offX--;
                        }
                        if (anim.currentFrame - 22 == 3) {
                            offX--;
                        }
                        offY++;
                        offY++;
                    } else if (anim.frames == Actor.frameSetD[0]) {
                        frameIdx = Actor.stepOffsets[3];
                        if (anim.currentFrame - 27 == 0) {
                            offY--;
                        }
                        if (anim.currentFrame - 27 == 1) {
                            offY--;
                        }
                        offX--;
                        offX--;
                    }
                }
                // frameIndex lives on the sheet, so it is set immediately before each draw.
                sr.sprite.frameIndex = frameIdx;
                // The top-left is the centre point minus half the frame. With frameWidth 24,
                // screen x 100 and offX 2, the frame starts at x 90.
                sr.sprite.setPosition(cx2 - sr.sprite.frameWidth / 2 + offX, cy2 - sr.sprite.frameHeight / 2 + offY);
                sr.sprite.draw(g2);
                return;
            }
            case 1: {
                int cx = actor.pixelX / 10 - GameWorld.cameraX;
                int cy = actor.pixelY / 10 - GameWorld.cameraY - actor.energyLevel;
                Animation anim = actor.sprite4;
                Graphics g2 = g;
                int cy2 = cy;
                int cx2 = cx;
                SpriteRenderer sr = this;
                byte frameIdx = anim.currentFrame;
                // Same centring as type 0, but with the actor's own current frame and no offsets.
                sr.sprite.frameIndex = frameIdx;
                sr.sprite.setPosition(cx2 - sr.sprite.frameWidth / 2, cy2 - sr.sprite.frameHeight / 2);
                sr.sprite.draw(g2);
                return;
            }
        }
    }
}
