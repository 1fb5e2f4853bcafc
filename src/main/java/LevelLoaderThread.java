/**
 * Runs GameMenu.saveSettingsNow on a separate thread when started.
 */
final class LevelLoaderThread extends Thread
{
  public final void run() { GameMenu.saveSettingsNow(); }
}
