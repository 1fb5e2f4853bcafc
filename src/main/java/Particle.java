/*
 * Drives a short-lived effect sprite that counts down, plays its animation phases and drifts
 * upward until it flags itself finished. The constructor picks the frames, rise speed and hold
 * time by type and registers the particle in GameWorld.particles. Each move call steps the sprite
 * and the countdown, advances a small state machine and accumulates travel, which draw subtracts
 * from the screen y.
 */
import javax.microedition.lcdui.Graphics;

// Particle effect
public final class Particle extends WorldObject {
    public static int count = 0; // particles created
    private static byte[] frameSetA = {4, 5, 6, 7};
    private static byte[] frameSetB = {0, 1, 2, 3, 4};

    public byte type;
    private byte state;
    private byte frameDelay;
    public Animation sprite3;
    private int timer;
    public int originY;
    public int travel; // how far traveled
    /**
     * Added to travel every tick; since draw lifts the sprite by travel/10, type 0 rises 1 pixel a
     * tick and type 1 one pixel per 10 ticks.
     */
    private int step;
    public boolean finished;
    public boolean visible;

    public Particle(byte type, SpriteSheet sheet, int originY, int startX, int startY, int velocityX, int velocityY) {
        super((byte) -1, (byte) -1, startX, startY);
        this.type = type;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.step = 0;
        // -1 leaves the countdown off, because move only decrements a timer that is not -1.
        this.timer = -1;

        switch (this.type) {
            case 0:
                this.sprite3 = new Animation(sheet);
                this.sprite3.moveTo((byte) 4, (byte) 2);
                this.state = 0;
                // For type 0, originY is a hold time rather than a position: it is loaded into
                // timer when the opening animation stops, so the effect lingers the given value
                // plus 0 to 24 ticks.
                this.originY = originY + GameState.rng.nextInt(25);
                this.step = 10;
                this.frameDelay = 3;
                break;
            case 1:
                this.sprite3 = new Animation(sheet);
                this.sprite3.play(frameSetB, true, false, (byte) 1);
                this.state = 0;
                // Type 1 uses the same argument as its countdown, so passing -1 keeps the timer
                // off and the particle never reaches its closing frames.
                this.originY = originY;
                this.timer = originY; // expiry timer
                this.step = 1;
                this.frameDelay = 2;
                break;
        }

        // count grows only for particles that were actually registered.
        if (GameWorld.particles != null) {
            GameWorld.particles.addElement(this);
            count++;
        }
    }

    public final void move() {
        super.move();
        this.sprite3.update();
        boolean done = false;

        // The timer clamps at 0, so a check waiting for 0 stays true on later ticks.
        if (this.timer != -1) {
            this.timer--;
            if (this.timer < 0) this.timer = 0;
        }

        // state machine phases
        if (this.type == 0) {
            if (this.state == 0 && !this.sprite3.playing) {
                this.sprite3.play(frameSetA, true, false, this.frameDelay);
                this.state = 1;
                this.timer = this.originY;
            }
            if (this.state == 1 && this.timer == 0) {
                this.sprite3.stop();
                this.sprite3.moveTo((byte) (this.sprite3.sheet.frameCount - 1), this.frameDelay);
                this.state = 2;
            }
            if (this.state == 2 && !this.sprite3.playing) {
                done = true;
            }
        } else if (this.type == 1) {
            if (this.state == 0 && this.timer == 0) {
                this.sprite3.stop();
                this.sprite3.moveTo((byte) (this.sprite3.sheet.frameCount - 1), this.frameDelay);
                this.state = 1;
            }
            if (this.state == 1 && !this.sprite3.playing) {
                done = true;
            }
        }

        // travel keeps growing on the tick that sets finished.
        this.travel += this.step;
        if (done) this.finished = true;
    }

    public final void draw(Graphics graphics) {
        // Positions are kept in tenths of a pixel, hence the divisions by 10 before the camera
        // offset.
        this.sprite3.draw(graphics, this.pixelX / 10 - GameWorld.cameraX, this.pixelY / 10 - this.travel / 10 - GameWorld.cameraY);
    }
}
