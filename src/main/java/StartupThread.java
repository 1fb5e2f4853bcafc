/**
 * Starts the game on its own thread while GameState.paused holds the rest back. It reads an
 * application property whose name is assembled from a code table. The value passes only if the
 * character codes of its last six characters add up to a fixed total and no second property, named
 * by raising the table's last code by one, is present. Only when the check passes does it
 * initialize the midlet, fonts, Bomb tables and menu, start the music, unload the intro and clear
 * paused.
 */
final class StartupThread extends Thread {
    public final void run() {
        int valid = 1;
        GameState.paused = true;
        try {
            int[] codes = { 77, 73, 68, 108, 101, 116, 45, 49 };
            String propertyName = "";
            int index = 0;
            while ( index < codes.length ) {
                propertyName = propertyName + ( char ) codes[ index ];
                ++index;
            }

            // Check the checksum of the first property's tail
            String value = midlet.inst.getAppProperty( propertyName );
            if ( value != null ) {
                String suffix = value.substring( value.length() - 6, value.length() );
                int sum = 0;
                for ( int i = 0; i < suffix.length(); ++i ) {
                    sum += suffix.charAt( i );
                }
                valid = sum == 639 ? 1 : 0;

                // A second property must not be present
                ++codes[ 7 ];
                String secondName = "";
                for ( int i = 0; i < codes.length; ++i ) {
                    secondName = secondName + ( char ) codes[ i ];
                }
                if ( midlet.inst.getAppProperty( secondName ) != null ) {
                    valid = 0;
                }
            } else {
                valid = 0;
            }
        } catch ( Exception e ) {
        }

        // Launch
        if ( valid != 0 ) {
            midlet.inst.init();
            GameState.loadFonts();
            Bomb.initTables();
            GameState.menu = new GameMenu();
            GameState.menu.initialize();
            GameState.frameCount = 1;
            GameState.menu.playMusic( false );
            IntroScene.unloadIntro();
            GameState.paused = false;
        }
    }
}
