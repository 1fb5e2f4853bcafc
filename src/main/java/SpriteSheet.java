/*
 * Draws one frame at a time from a horizontal strip image, with frame i starting at x = i *
 * frameWidth. An image 100 wide with 24-pixel frames gives 4 frames, leaving 4 columns unused. The
 * single-argument constructor treats the whole image as one frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{

    private void computeFrames()
    {
        frameCount = image.getWidth() / frameWidth;
        frameOffsets = new int[frameCount];
        for(int i = 0; i < frameCount; i++)
        {
            frameOffsets[i] = i * frameWidth;
        }

    }

    public SpriteSheet(Image image, int frameWidth, int frameHeight)
    {
        this.frameIndex = 0;
        this.transform = 0;
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        computeFrames();
    }

    public SpriteSheet(Image image)
    {
        this.frameIndex = 0;
        this.transform = 0;
        this.image = image;
        frameWidth = this.image.getWidth();
        frameHeight = this.image.getHeight();
        computeFrames();
    }

    public final void draw(Graphics g)
    {
        // An index at or past frameCount draws nothing; anchor 0 puts the frame's top-left at
        // posX, posY.
        if(frameIndex < frameOffsets.length)
        {
            g.drawRegion(image, frameOffsets[frameIndex], 0, frameWidth, frameHeight, transform, posX, posY, 0);
        }
    }

    public final void setPosition(int xPos, int yPos)
    {
        posX = xPos;
        posY = yPos;
    }

    public int frameWidth;
    public int frameHeight;
    public int frameIndex;
    public int posX;
    public int posY;
    public int transform;
    public int frameCount;
    private int frameOffsets[];
    private Image image;
}
