/*
 * Holds a world entity's position in tenths of a pixel, with derived 30-pixel tile coordinates, a
 * velocity and a sprite picked by kind from the GameWorld object sprites. move() advances by the
 * velocity, refreshes speed every third tick and recomputes the tile, flagging changes for
 * consumeTileChange. draw and isInViewport convert the position back to screen pixels relative to
 * the camera. Static helpers test tile bounds, the view and border regions, and whether a box
 * overlaps the screen.
 */
import javax.microedition.lcdui.Graphics;

public class WorldObject {

    private SpriteSheet sprite;

    public int pixelX;

    public int pixelY;
    protected byte kind;
    /**
     * kind picks one of six object sprites (0–5), and variant is the frame drawn. A -1 in either
     * skips the lookup and leaves width and height at -1.
     */
    protected byte variant;
    public byte tileX;
    public byte tileY;
    private byte lastTileX;

    /**
     * Both start at (0, 0) rather than the constructor's tile, so the first move from any other
     * tile reports a change.
     */
    private byte lastTileY;
    private boolean tileChanged;
    public int velocityX;

    public int velocityY;
    /**
     * Velocity magnitude in tenths of a pixel per move, truncated; velocity (3, 4) gives 5. It is
     * refreshed only on ticks divisible by 3, so it can lag behind the velocity.
     */
    public int speed;
    private int width;
    private int height;

    /**
     * px and py are whole pixels: px 95 stores pixelX 950 and tileX 3. Kinds outside 0–5 leave the
     * sprite null, print an "ogr=" line and keep the -1 size.
     */
    public WorldObject(byte type, byte frame, int px, int py) {
        this.kind = type;
        this.variant = frame;
        this.pixelX = px * 10;
        this.pixelY = py * 10;
        this.tileX = (byte) (px / 30);
        this.tileY = (byte) (py / 30);
        this.width = -1;
        this.height = -1;
        if (this.kind != -1 && this.variant != -1) {
            if (this.kind == 0) {
                this.sprite = GameWorld.objectSprite0;
            }
            if (this.kind == 1) {
                this.sprite = GameWorld.objectSprite1;
            }
            if (this.kind == 2) {
                this.sprite = GameWorld.objectSprite2;
            }
            if (this.kind == 3) {
                this.sprite = GameWorld.objectSprite3;
            }
            if (this.kind == 4) {
                this.sprite = GameWorld.objectSprite4;
            }
            if (this.kind == 5) {
                this.sprite = GameWorld.objectSprite5;
            }
            if (this.sprite != null) {
                this.width = this.sprite.frameWidth;
                this.height = this.sprite.frameHeight;
                return;
            }
            System.out.println(new StringBuffer().append("ogr=").append(this.kind).toString());
        }
    }

    /**
     * Truncated distance in int arithmetic, so (0, 0) to (3, 4) gives 5. The squares overflow once
     * a coordinate difference passes 46340.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        return (int) Math.sqrt(((x2 - x1) * (x2 - x1)) + ((y2 - y1) * (y2 - y1)));
    }

    public static boolean isTileInBounds(byte tx, byte ty) {
        return tx >= 0 && tx < GameWorld.mapWidth && ty >= 0 && ty < GameWorld.mapHeight;
    }

    public final boolean isOnMap() {
        return isTileInBounds(this.tileX, this.tileY);
    }

    /**
     * Excludes the outermost ring of tiles: on a map 10 tiles wide, only columns 1 to 8 pass.
     */
    public final boolean isInsideBorders() {
        return this.tileX > 0 && this.tileX < GameWorld.mapWidth + -1 && this.tileY > 0 && this.tileY < GameWorld.mapHeight + -1;
    }

    public static boolean isInsideView(byte tx, byte ty) {
        return tx >= GameWorld.viewLeft && tx <= GameWorld.viewLeft + GameWorld.viewWidth && ty >= GameWorld.viewTop && ty <= GameWorld.viewTop + GameWorld.viewHeight;
    }

    public final boolean isInsideRegion() {
        byte tx = this.tileX;
        byte ty = this.tileY;
        return tx >= GameWorld.borderLeft && tx <= GameWorld.borderLeft + GameWorld.borderWidth && ty >= GameWorld.borderTop && ty <= GameWorld.borderTop + GameWorld.borderHeight;
    }

    // true if the box centred on (px, py) touches the screen: a corner inside it, or an edge spanning it
    public static boolean overlapsViewport(int px, int py, int w, int h) {
        int cx = px - GameWorld.cameraX;
        int cy = py - GameWorld.cameraY;
        if (GameState.inBounds(cx, cy, 0, 0, GameState.screenWidth, GameState.screenHeight)) {
            return true;
        }
        if (GameState.inBounds(cx - w / 2, cy - h / 2, 0, 0, GameState.screenWidth, GameState.screenHeight)) {
            return true;
        }
        if (GameState.inBounds(cx + w / 2, cy - h / 2, 0, 0, GameState.screenWidth, GameState.screenHeight)) {
            return true;
        }
        if (GameState.inBounds(cx + w / 2, cy + h / 2, 0, 0, GameState.screenWidth, GameState.screenHeight)) {
            return true;
        }
        if (GameState.inBounds(cx - w / 2, cy + h / 2, 0, 0, GameState.screenWidth, GameState.screenHeight)) {
            return true;
        }
        // At this point neither the centre nor any corner is on screen. A box smaller than the
        // screen in both directions cannot overlap it then, so only larger boxes reach the edge
        // tests.
        if (w < GameState.screenWidth && h < GameState.screenHeight) {
            return false;
        }
        // A top edge with its y on screen that spans the full width overlaps. The next three tests
        // do the same for the bottom, left and right edges.
        if (cy - h / 2 >= 0 && cy - h / 2 <= GameState.screenHeight && cx - w / 2 <= 0 && cx + w / 2 >= GameState.screenWidth) {
            return true;
        }
        if (cy + h / 2 >= 0 && cy + h / 2 <= GameState.screenHeight && cx - w / 2 <= 0 && cx + w / 2 >= GameState.screenWidth) {
            return true;
        }
        if (cx - w / 2 >= 0 && cx - w / 2 <= GameState.screenWidth && cy - h / 2 <= 0 && cy + h / 2 >= GameState.screenHeight) {
            return true;
        }
        if (cx + w / 2 >= 0 && cx + w / 2 <= GameState.screenWidth && cy - h / 2 <= 0 && cy + h / 2 >= GameState.screenHeight) {
            return true;
        }
        // What remains is a box that covers the whole screen. For example, a 1000×1000 box centred
        // at (-50, -50) on a 240×320 screen returns true.
        if (cx - w / 2 > 0 || cx + w / 2 < GameState.screenWidth || cy - h / 2 > 0 || cy + h / 2 < GameState.screenHeight) {
            return false;
        }
        return true;
    }

    public boolean isInViewport() {
        // Without a size the error is only printed. Since -1 / 2 is 0, the test collapses to the
        // centre point, which must then be on screen.
        if (this.width == -1 || this.height == -1) {
            try {
                throw new Exception("ERROR: only object class can use this function. u can initialize w & h params in subclass constructor of object");
            } catch (Exception ex ) {
                ex.printStackTrace();
            }
        }
        return overlapsViewport(this.pixelX / 10, this.pixelY / 10, this.width, this.height);
    }

    public boolean isMoving() {
        return (this.velocityX != 0) | (this.velocityY != 0);
    }

    /**
     * Clears the flag as it returns it, so each tile change is reported only to the first caller.
     */
    public final boolean consumeTileChange() {
        boolean tileChanged = this.tileChanged;
        this.tileChanged = false;
        return tileChanged;
    }

    public final void setPixelPosition(int px, int py) {
        this.pixelX = px * 10;
        this.pixelY = py * 10;
    }

    /**
     * Places the object at the tile centre: tile 2 gives pixel 75 and pixelX 750. lastTileX/Y are
     * left untouched, so the next move reports a change if the tile differs from them.
     */
    public void setTilePosition(byte tx, byte ty) {
        this.tileX = tx;
        this.tileY = ty;
        setPixelPosition((tx * 30) + 15, (ty * 30) + 15);
    }

    /**
     * Velocity is in tenths of a pixel per call. Tiles come from truncating division, so pixel
     * positions from -29 to 29 all map to tile 0.
     */
    public void move() {
        this.pixelX += this.velocityX;
        this.pixelY += this.velocityY;
        if (GameWorld.tickCount % 3 == 0) {
            this.speed = (int) Math.sqrt((this.velocityX * this.velocityX) + (this.velocityY * this.velocityY));
        }
        this.tileX = (byte) ((this.pixelX / 10) / 30);
        this.tileY = (byte) ((this.pixelY / 10) / 30);
        if (this.lastTileX != this.tileX || this.lastTileY != this.tileY) {
            this.tileChanged = true;
            this.lastTileX = this.tileX;
            this.lastTileY = this.tileY;
        }
    }

    public void draw(Graphics g) {
        int cx = -GameWorld.cameraX;
        int cy = -GameWorld.cameraY;
        if (this.sprite != null) {
            this.sprite.frameIndex = this.variant;
            this.sprite.setPosition(cx + (this.pixelX / 10) - (this.width / 2), cy + (this.pixelY / 10) - (this.height / 2));
            this.sprite.draw(g);
        }
    }
}
