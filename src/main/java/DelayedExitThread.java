/**
 * Ends the match of the menu's session, sleeps two seconds, then calls closeHostSession with
 * true and whether pendingTarget is -3.
 */
final class DelayedExitThread extends Thread
{
    DelayedExitThread(GameMenu menu) { this.menu = menu; }

    public final void run()
    {
        menu.session.endMatch();
        try
        {
            Thread.sleep(2000L);
        }
        catch(Exception exception) { }
        menu.closeHostSession(true, (menu.pendingTarget == -3));
    }

    private final GameMenu menu;
}
