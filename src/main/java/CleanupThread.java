/**
 * Runs the teardown after a session ends, then routes on game.resultCode: -2 returns to the saved
 * level, -3 shows the update screen, -1 returns to the menu, and any other value is launched as an
 * entry.
 */
final class CleanupThread extends Thread {

    private final GameMenu game;

    CleanupThread( GameMenu game ) {
        this.game = game;
    }

    public final void run() {
		// Reset the menu
		GameMenu.instance( this.game );

		// Restore menu items
		this.game.buildItems();

		// Free the backbuffer
        Engine.gameCanvas.release();
		// Nulling the reference after release lets the following System.gc() reclaim the
		// backbuffer.
		Engine.gameCanvas = null;

		// Free memory
		System.gc();
        
        // Return to world map if needed
        if ( this.game.resultCode == -2 ) {
            // The saved level is selected before startLevel so the restart begins from it.
            this.game.selectItem( this.game.savedLevel );
            this.game.stopScroll();
            Engine.hudShowing = false;
       		this.game.startLevel( true );

        // Show update screen if needed
        } else if ( this.game.resultCode == -3 ) {
            this.game.showUpdateScreen();
            Engine.hudShowing = false;
            this.game.startLevel( true );

		// Return to menu
        } else if ( this.game.resultCode == -1 ) {
        	Engine.hudShowing = false;
            this.game.startLevel( true );

        // Launch the selected entry
        } else {
            // Here resultCode is used as the entry to launch rather than as a status code.
            this.game.launch( this.game.resultCode, false, false );
        }
    }
}
