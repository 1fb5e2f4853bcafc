/**
 * Runs the teardown after a session ends, then routes on game.pendingTarget: -2 returns to the saved
 * level, -3 shows the registration screen, -1 returns to the menu, and any other value is launched as
 * an entry.
 */
final class CleanupThread extends Thread {

    private final GameMenu game;

    CleanupThread( GameMenu game ) {
        this.game = game;
    }

    public final void run() {
		// Reset the menu
		GameMenu.reloadSettingsOf( this.game );

		// Restore menu items
		this.game.buildItems();

		// Free the backbuffer
        GameState.world.release();
		// Nulling the reference after release lets the following System.gc() reclaim the
		// backbuffer.
		GameState.world = null;

		// Free memory
		System.gc();
        
        // Return to world map if needed
        if ( this.game.pendingTarget == -2 ) {
            // The saved level is selected before resumeMenu so the restart begins from it.
            this.game.selectItem( this.game.returnScreen );
            this.game.stopScroll();
            GameState.visible = false;
       		this.game.resumeMenu( true );

        // Show update screen if needed
        } else if ( this.game.pendingTarget == -3 ) {
            this.game.openSaveError();
            GameState.visible = false;
            this.game.resumeMenu( true );

		// Return to menu
        } else if ( this.game.pendingTarget == -1 ) {
        	GameState.visible = false;
            this.game.resumeMenu( true );

        // Launch the selected entry
        } else {
            // Here pendingTarget is the level to launch.
            this.game.enterWithCheck( this.game.pendingTarget, false, false );
        }
    }
}
