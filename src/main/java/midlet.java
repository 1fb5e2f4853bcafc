/*
 * Entry point: startApp builds the shared game objects once, and destroyApp clears the display,
 * drops the world and releases sound before exit.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class midlet extends MIDlet {
    
    public static midlet inst;
    public static boolean qPaused;
    public static boolean qAppStarted;
    
    public void init()
    {
        GameState.statusText = getAppProperty("MIDlet-Version");
        // Falls back to an empty string when the descriptor has no MIDlet-Version.
        if(GameState.statusText == null)
            GameState.statusText = "";
        GameState.updateMemoryStats();
    }

    public void exit()
    {
        // Cleanup runs before notifyDestroyed tells the platform that the MIDlet has ended.
        destroyApp(true);
        notifyDestroyed();
    }
    
    protected void startApp() 
    {
        // MIDP calls startApp again on resume, so setup runs only on the first call.
        if(!qAppStarted) 
        {
            qAppStarted = true;
            inst = this;
            GameState.rng = new Random();
            // System face, plain style, small size.
            GameState.smallFont = Font.getFont(0, 0, 8);
            GameState.menuScreen = new MainCanvas();
            MainCanvas.display = Display.getDisplay(inst);
            MainCanvas.display.setCurrent(GameState.menuScreen);
            MainCanvas.keysActive = true;
            GameState.menuScreen.setFullScreenMode(true);
            GameState.menuScreen.updateSize();
            IntroScene.loadIntroImages();
            GameState.frameCount = 2;
            GameState.soundPlayer = new SoundManager();
            Bomb.initTables();
            GameMenu.loadSettings();
            IntroScene.startIntro();
        }
    }
        
    protected void pauseApp() 
    {   
    }
    
    protected void destroyApp(boolean arg) 
    {
        GameState.visible = true;
        MainCanvas.display.setCurrent(null);
        GameState.world = null;
        if(GameState.soundPlayer != null)
            GameState.soundPlayer.release();
    }
    
}
