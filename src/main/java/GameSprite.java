/*
 * Holds one piece of intro scenery, a hill, cloud, leaf or star, drawn from IntroScene's shared
 * image arrays. The constructor picks an image index for the kind. For hills it also advances
 * IntroScene's static stage, loaded and pendingIndex fields, which can add a star sprite to
 * IntroScene.scenery and call initBirds. It then takes the sprite's size from the chosen image,
 * and paint draws at the stored position shifted by IntroScene's scroll values.
 */
import javax.microedition.lcdui.Graphics;

public final class GameSprite {
    // Sprite types: 0=hill, 1=cloudBig, 2=cloudSmall, 3=leaf, 4=star
    public int kind;
    public int x;
    private int y;
    public int width;
    private int height;
    // image index within the sprite type's image array
    private int frame;
    /**
     * Set only for leaves, to a random value from 2 to scrollStep + 1.
     */
    public int length;
    /**
     * Leaf animation counter from 0 to 17; paint divides it by 3 to get frame 0 to 5.
     */
    public int angle;

    public GameSprite(int kind, int x, int y) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        // Starting at 0 matters for the hill loop: with pendingIndex 2 the loop body never runs
        // and the hill keeps image 0, while with pendingIndex 0 it draws until it gets 1, 2 or 3.
        this.frame = 0;

        if (this.kind == 0) {
            // Hill sprite — stage-specific behavior
            if (IntroScene.stage == 1 && IntroScene.loaded) {
                // Stage 1: place a star in front of this hill
                IntroScene.loaded = false;
                IntroScene.stage = 2;
                GameSprite star = new GameSprite(4, this.x, IntroScene.groundY);
                IntroScene.scenery.addElement(star);
                // The star sits at the hill's old x and the hill moves right by the star's width,
                // so the two do not overlap and the birds start past the star.
                this.x += star.width;
                IntroScene.initBirds(this.x);
                this.frame = 4;
            } else if (IntroScene.stage == 3 && IntroScene.loaded) {
                IntroScene.loaded = false;
                IntroScene.stage = 4;
                IntroScene.initBirds(this.x);
                this.frame = 4;
            } else if (IntroScene.stage == 5 && IntroScene.loaded) {
                IntroScene.loaded = false;
                IntroScene.stage = 6;
                IntroScene.initBirds(this.x);
                this.frame = 4;
            } else {
                // Random hill variant (0-3), avoid repeating the previous index
                while (this.frame == IntroScene.pendingIndex) {
                    this.frame = GameState.rng.nextInt(4);
                }
                IntroScene.pendingIndex = this.frame;

                // From stage 2 on, each random hill sets loaded again, and at stage 7 it also sets
                // skipped.
                if (IntroScene.stage >= 2) {
                    if (IntroScene.stage == 7) {
                        IntroScene.skipped = true;
                    }
                    IntroScene.loaded = true;
                }
            }
        } else if (this.kind == 3) {
            // Leaf sprite
            this.angle = GameState.rng.nextInt(18); // animation counter 0-17
            this.frame = GameState.rng.nextInt(2);
            this.length = GameState.rng.nextInt(IntroScene.scrollStep) + 2;
        } else if (this.kind != 4) {
            // Cloud variants (1=big, 2=small)
            this.frame = GameState.rng.nextInt(3); // cloud variant 0-2
        }

        // Set dimensions based on type
        if (this.kind == 0) {
            this.width = IntroScene.hills[this.frame].getWidth();
            this.height = IntroScene.hills[this.frame].getHeight();
            // The y passed in is the ground line, so subtracting the height puts the image's
            // bottom edge on it.
            this.y -= this.height; // adjust Y to sit on ground
        } else if (this.kind == 1) {
            this.width = IntroScene.cloudsBig[this.frame].getWidth();
            this.height = IntroScene.cloudsBig[this.frame].getHeight();
        } else if (this.kind == 2) {
            this.width = IntroScene.cloudsSmall[this.frame].getWidth();
            this.height = IntroScene.cloudsSmall[this.frame].getHeight();
        } else if (this.kind == 3) {
            // Leaves use animated sprite objects, so the size is one frame, not the whole image.
            this.width = IntroScene.leaves[this.frame].frameWidth;
            this.height = IntroScene.leaves[this.frame].frameHeight;
        } else if (this.kind == 4) {
            this.width = IntroScene.starImage.getWidth();
            this.height = IntroScene.starImage.getHeight();
            this.y -= this.height; // star also sits on ground
            this.angle = 0;
        }
    }

    public final void paint(Graphics g) {
        int drawX = this.x + IntroScene.scrollX;
        // Horizontal scroll applies in full, vertical scroll at a tenth with integer division, so
        // scrollY 45 shifts by 4 and -45 by -4.
        int drawY = this.y + IntroScene.scrollY / 10;

        if (this.kind == 0) {
            g.drawImage(IntroScene.hills[this.frame], drawX, drawY, 0);
        } else if (this.kind == 1) {
            g.drawImage(IntroScene.cloudsBig[this.frame], drawX, drawY, 0);
        } else if (this.kind == 2) {
            g.drawImage(IntroScene.cloudsSmall[this.frame], drawX, drawY, 0);
        } else if (this.kind == 3) {
            // All leaves with the same variant share one sprite object, so its frame and position
            // are set right before each draw.
            IntroScene.leaves[this.frame].frameIndex = this.angle / 3;
            IntroScene.leaves[this.frame].setPosition(drawX, drawY);
            IntroScene.leaves[this.frame].draw(g);
        } else if (this.kind == 4) {
            g.drawImage(IntroScene.starImage, drawX, drawY, 0);
        }
    }
}
