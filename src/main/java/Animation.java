/*
 * Plays frame sequences from a SpriteSheet, advancing on GameWorld.tickCount rather than wall
 * time. A run is started by play with an explicit frame list, by playDefault with every sheet
 * frame in order, or by moveTo, which steps from the current frame to a target and halts. All
 * three go through startSequence. After that, update is called repeatedly to advance currentFrame,
 * and draw renders that frame centred on a point. A run either walks the frames array or counts
 * frame numbers directly, and loopsLeft limits how many passes a looping run makes.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation {

    public Animation(SpriteSheet spriteSheet)
    {
        sheet = spriteSheet;
        frameWidth = sheet.frameWidth;
        frameHeight = sheet.frameHeight;
        // -1 means no loop limit, because update only decrements loopsLeft when it is zero or
        // more.
        loopsLeft = -1;
    }

    public void play(byte patterns[], boolean repeat, boolean backwards, byte animSpeed)
    {
        startSequence(patterns, (byte)0, (byte)0, (byte)0, (byte)0, repeat, backwards, animSpeed);
    }

    public void moveTo(byte pattern, byte animSpeed)
    {
        if(pattern == currentFrame)
        {
            return;
        } else
        {
            // Clears playing so that startSequence, which ignores calls while a run is active,
            // accepts this one.
            playing = false;
            // flag is true when the target is below the current frame, so the run counts downward.
            boolean flag = pattern - currentFrame < 0;
            // Downward, the target becomes the lower bound and update steps back onto it once
            // passed, so 5 to 2 shows 4, 3, 2. Upward, the count is target + 1 and update steps
            // back onto the target once reached, so 1 to 3 shows 2, 3.
            startSequence(null, currentFrame, flag ? pattern : -1, (byte)-1, flag ? (byte)sheet.frameCount : (byte)(pattern + 1), false, flag, animSpeed);
            return;
        }
    }

    public void playDefault(boolean repeat, boolean backwards, byte animSpeed)
    {
        // With low and high both -1, update bounds this run by 0 and sheet.frameCount. A backwards
        // run starts on the last sheet frame.
        startSequence(null, backwards ? (byte)(sheet.frameCount - 1) : 0, (byte)-1, (byte)-1, (byte)sheet.frameCount, repeat, backwards, animSpeed);
    }

    public void startSequence(byte patterns[], byte first, byte low, byte high, byte patternCount, boolean repeat, boolean backwards, byte animSpeed)
    {
        // A running sequence is not replaced here; stop() must run, or playing must be cleared,
        // first.
        if(playing)
        {
            return;
        }
        looping = repeat;
        reverse = backwards;
        delay = animSpeed;
        if(patterns != null)
        {
            frames = patterns;
            if(!backwards)
            {
                frameIndex = 0;
            } else
            {
                // frameIndex marks the entry update shows next; backwards runs begin at the last
                // entry.
                frameIndex = (byte)(frames.length - 1);
            }
            frameCount = (byte)frames.length;
            currentFrame = frames[frameIndex];
        } else
        {
            frames = null;
            firstFrame = first;
            lowFrame = low;
            highFrame = high;
            frameCount = patternCount;
            currentFrame = firstFrame;
            // In counting mode frameIndex is only a step counter, read by the highFrame range
            // case.
            frameIndex = 0;
        }
        // Starting from the current tick delays the first advance by delay ticks.
        lastTick = GameWorld.tickCount;
        playing = true;
    }

    public void stop()
    {
        playing = false;
        frames = null;
        loopsLeft = -1;
    }

    public void update()
    {
        // A delay of -1 freezes the animation on currentFrame.
        if(delay == -1)
        {
            return;
        }
        if(!playing || GameWorld.tickCount - lastTick < (long)delay)
        {
            return;
        }
        lastTick = GameWorld.tickCount;
        if(frames != null)
        {
            if(frameIndex >= frames.length || frameIndex < 0)
            {
                // With loopsLeft at 2, the first wrap leaves 1 and continues, and the second
                // leaves 0 and stops, giving two passes. A start of 0 drops to -1 and gives one
                // pass.
                if(looping && loopsLeft >= 0)
                {
                    loopsLeft--;
                    if(loopsLeft == 0 || loopsLeft == -1)
                    {
                        looping = false;
                    }
                }
                if(!looping)
                {
                    stop();
                    return;
                }
                if(frameIndex < 0)
                {
                    frameIndex = (byte)(frames.length - 1);
                } else
                {
                    frameIndex = 0;
                }
            }
            // The entry at frameIndex is shown, then the index moves toward the next one in the
            // run's direction.
            currentFrame = frames[frameIndex];
            if(reverse)
            {
                frameIndex--;
            } else
            {
                frameIndex++;
            }
            return;
        }
        if(reverse)
        {
            currentFrame--;
        } else
        {
            currentFrame++;
        }
        // With highFrame set, currentFrame cycles between lowFrame and highFrame, wrapping at
        // either end. frameIndex counts steps until frameCount of them end the pass.
        if(highFrame != -1)
        {
            if(currentFrame > highFrame)
            {
                currentFrame = lowFrame;
            } else
            if(currentFrame < lowFrame)
            {
                currentFrame = highFrame;
            }
            frameIndex++;
            if(frameIndex >= frameCount)
            {
                if(looping && loopsLeft >= 0)
                {
                    loopsLeft--;
                    if(loopsLeft == 0 || loopsLeft == -1)
                    {
                        looping = false;
                    }
                }
                if(looping)
                {
                    currentFrame = firstFrame;
                    frameIndex = 0;
                } else
                {
                    frameIndex = 0;
                    stop();
                }
                return;
            }
        } else
        if(currentFrame >= frameCount)
        {
            // Past the top frame, a loop resumes at lowFrame if it is set, else at firstFrame.
            // Otherwise the step is undone so the last valid frame stays shown.
            if(looping && loopsLeft >= 0)
            {
                loopsLeft--;
                if(loopsLeft == 0 || loopsLeft == -1)
                {
                    looping = false;
                }
            }
            if(looping)
            {
                if(lowFrame != -1)
                {
                    currentFrame = lowFrame;
                } else
                {
                    currentFrame = firstFrame;
                }
            } else
            {
                currentFrame--;
                stop();
            }
            return;
        } else
        if(currentFrame < (lowFrame != -1 ? lowFrame : (byte)0))
        {
            // Below lowFrame, or below 0 when lowFrame is -1, a loop resumes at frame frameCount -
            // 1. Otherwise the step is undone so currentFrame rests on the bound.
            if(looping && loopsLeft >= 0)
            {
                loopsLeft--;
                if(loopsLeft == 0 || loopsLeft == -1)
                {
                    looping = false;
                }
            }
            if(looping)
            {
                currentFrame = (byte)(frameCount - 1);
            } else
            {
                currentFrame++;
                stop();
            }
            return;
        }
    }

    public void draw(Graphics g, int xPos, int yPos)
    {
        // The sheet's frameIndex and position are overwritten on every draw. Subtracting half the
        // frame size centres it, so a 32x16 frame at (100, 50) draws from (84, 42).
        sheet.frameIndex = currentFrame;
        sheet.setPosition(xPos - frameWidth / 2, yPos - frameHeight / 2);
        sheet.draw(g);
    }

    public SpriteSheet sheet;
    public int frameWidth;
    public int frameHeight;
    public boolean playing;
    private long lastTick;
    public byte frames[];
    public byte frameCount;
    public byte frameIndex;
    public byte currentFrame;
    private boolean looping;
    private boolean reverse;
    private byte firstFrame;
    private byte lowFrame;
    private byte highFrame;
    /**
     * Ticks between frame changes; -1 means never advance.
     */
    public short delay;
    public byte loopsLeft;
}
