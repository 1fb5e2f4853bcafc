final class RepaintThread extends Thread
{
  public final void run()
  {
    IntroScene.state = 3;
    // Repaints every 50 ms until the intro stage drops below zero at its end, and keeps going
    // while paused.
    while ((IntroScene.stage >= 0) || (GameState.paused)) {
      GameState.menuScreen.repaint();
      try { sleep(50L); } catch (Exception e) {}
      Thread.yield();
    }
  }
}
