/*
 * Plays music and sound effects through the Mobile Media API: playMusic builds a looping player
 * for one MIDI resource path, while addEffect registers WAV sources in a table of 30 and
 * playEffect builds or reuses a single effect player for them. Volumes come from GameState, and a
 * failure to create a player turns the matching support flag off. The public play calls act only
 * when their delay argument equals GameState.frameCount and MainCanvas is not paused; release
 * closes both players.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {

	
	
	public static boolean midiSupported = true;

	
	public static boolean wavSupported = true;

	
	/**
	 * Stored even when playMusic is gated, so resumeMusic can start the last requested track.
	 */
	private String currentMusicPath;
	
	/**
	 * Index of the effect the effect player holds, or -1; a repeat of that effect reuses the
	 * player.
	 */
	private int playingEffect;

	
	private int effectCount;

	
	private MidiDataSource musicSource;

	
	private Player musicPlayer;

	
	private MidiDataSource[] effects;

	
	private Player effectPlayer;

	
	public SoundManager() {
		playingEffect = -1;
		effectCount = 0;
		effects = new MidiDataSource[30];
		midiSupported = supportsType("audio/midi");
		wavSupported = supportsType("audio/x-wav");
		System.getProperty("supports.mixing").equals("true");
		wavSupported = false;
		// without mixing the effect sources are always dropped
		reset();
	}
	
	/**
	 * With soundDetail off, only effects registered with nonzero flags play, and a running effect
	 * is never interrupted.
	 */
	public final void playEffect(int id, int delay) {
		if ((delay != GameState.frameCount) || MainCanvas.paused) {
			return;
		}
		if ((((effects == null) || (id < 0)) || (GameState.getEffectsVolume() == 0)) || (wavSupported == false)) {
			return;
		}
		
		if (id >= effects.length) {
			
			return;
		}
		
		if (effects[id] == null) {
			
			return;
		}
		
		if ((GameState.soundDetail == false) && (effects[id].mediaFlags == 0)) {
			
			return;
		}
		if (effectPlayer != null) {
			if (effectPlayer.getState() == Player.STARTED) {
				if (GameState.soundDetail == false) {
					return;
				}
				// a playing effect is only interrupted by one of higher priority
				int oldfx = playingEffect;
				if ((oldfx != -1) && (effects[oldfx].priority >= effects[id].priority)) {
					return;
				}
			}
		} else {
			playingEffect = -1;
		}
		// When id matches the held effect the rewound source plays on the existing player instead
		// of a rebuilt one.
		effects[id].rewind();
		if (id != playingEffect) {
			closePlayer(effectPlayer);
			effectPlayer = createEffectPlayer(effects[id]);
			if (effectPlayer == null) {
				return;
			}
		}
		startPlayer(effectPlayer, id);
	}

	
	/**
	 * Records id as the playing effect unless it is -1; any failure clears playingEffect and
	 * closes the player.
	 */
	private void startPlayer(Player player, int id) {
		if (player == null) {
			return;
		}
		try {
			int st = player.getState();
			if (st == Player.UNREALIZED) {
				player.prefetch();
				player.realize();
			}
			st = player.getState();
			if (st != Player.CLOSED) {
				if (id != -1) {
					playingEffect = id;
				}
				player.start();
			}
		} catch (Exception e) {
			if (id != -1) {
				playingEffect = -1;
			}
			closePlayer(player);
			new StringBuffer().append("play ex ").append(e).append("ps =").append(effectPlayer.getState()).toString();
			return;
		}
	}

	
	/**
	 * A null protocol lists types for all protocols; a type matches if it appears anywhere within
	 * a listed entry.
	 */
	private static boolean supportsType(String t) {
		String[] sup = Manager.getSupportedContentTypes(null);
		for (int i = 0; i < sup.length; i++) {
			if (sup[i].indexOf(t) >= 0) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Closes any current music first; the new player gets the music volume and loops without end
	 * (loop count -1).
	 */
	public final void playMusic(String path, int delay) {
		currentMusicPath = path;
		if ((delay != GameState.frameCount) || MainCanvas.paused) {
			return;
		}
		if ((midiSupported == false) || (GameState.getMusicVolume() == 0)) {
			return;
		}
		
		closePlayer(musicPlayer);
		musicSource = null;

		try {
			musicSource = new MidiDataSource(currentMusicPath, "audio/midi");
			musicSource.rewind();
			musicPlayer = Manager.createPlayer(musicSource);
			musicPlayer.realize();
			setVolume(musicPlayer, GameState.getMusicVolume());
		} catch (Exception e) {
			// A creation failure disables music for good; GameState.musicVolume is cleared together with
			// GameState.musicOn as its paired flag.
			midiSupported = false;
			
			GameState.musicOn = false;
			GameState.musicVolume = 0;
			musicPlayer = null;
			musicSource = null;
			return;
		}

		try {
			int st = musicPlayer.getState();
			if (st == Player.UNREALIZED) {
				musicPlayer.prefetch();
				musicPlayer.realize();
			}
			st = musicPlayer.getState();
			if (st != Player.CLOSED) {
				musicPlayer.setLoopCount(-1);
				musicPlayer.start();
			}
		} catch (Exception e) {
			closePlayer(musicPlayer);
			new StringBuffer().append("musicplay ex ").append(e).append("ps =").append(musicPlayer.getState()).toString();
			return;
		}
	}

	
	/**
	 * A creation failure marks WAV unsupported and clears the effect table through reset; prefetch
	 * failures are ignored and the player is still returned.
	 */
	private Player createEffectPlayer(MidiDataSource s) {
		Player p;
		try {
			p = Manager.createPlayer(s);
			p.realize();
			setVolume(p, GameState.getEffectsVolume());
		} catch (Exception e) {
			wavSupported = false;
			reset();
			return null;
		}

		try {
			p.realize();
			p.prefetch();
		} catch (Exception e) {
		}

		return p;
	}

	
	/**
	 * Returns the slot used, 0 for the first registration, then 1, and so on; -1 when effects are
	 * off.
	 */
	public final int addEffect(String path, int flags, int priority) {
		if ((wavSupported == false) || (effects == null)) {
			return -1;
		}

		effects[effectCount] = new MidiDataSource(path, "audio/x-wav");
		effects[effectCount].mediaFlags = flags;
		effects[effectCount].priority = priority;
		return ++effectCount - 1;
	}

	
	private static void closePlayer(Player p) {
		if (p == null) {
			return;
		}
		try {
			p.close();
		} catch (Exception e) {
		}
	}

	
	public final void applyMusicVolume() {
		if (musicPlayer != null) {
			setVolume(musicPlayer, GameState.getMusicVolume());
		}
	}

	
	public final void applyEffectVolume() {
		if (effectPlayer != null) {
			setVolume(effectPlayer, GameState.getEffectsVolume());
		}
	}

	
	/**
	 * Level uses the VolumeControl scale of 0 to 100; a player without the control is left
	 * unchanged.
	 */
	private static void setVolume(Player p, int level) {
		if (p == null) {
			return;
		}
		try {
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(level);
			}
		} catch (Exception e) {
		}
	}

	
	public final void release() {
		closePlayer(effectPlayer);
		closePlayer(musicPlayer);
		// reset runs before the music fields are cleared, and also turns sound effects off in
		// GameState.
		reset();
		musicPlayer = null;
		musicSource = null;
	}

	
	private void reset() {
		GameState.sfxOn = false;
		GameState.effectsVolume = 0;
		if (effects != null) {
			for (int i = 0; i < effects.length; i++) {
				effects[i] = null;
			}
			effects = null;
		}
		System.gc();
	}

	
	/**
	 * Closes but keeps the player, so resumeMusic finds it not started and rebuilds the track.
	 */
	public final void stopMusic() {
		closePlayer(musicPlayer);
	}

	
	public final void muteMusic() {
		setVolume(musicPlayer, 0);
	}

	 
	/**
	 * Passing the current frame count satisfies playMusic's delay gate.
	 */
	public final void resumeMusic() {
		if (MainCanvas.paused) {
			return;
		}
		if ((midiSupported == false) || (GameState.getMusicVolume() == 0)) {
			return;
		}
		if ((musicPlayer == null) || (musicPlayer.getState() != Player.STARTED)) {
			playMusic(currentMusicPath, GameState.frameCount);
		} else {
			setVolume(musicPlayer, GameState.getMusicVolume());
		}
	}

	 
	public final void playerUpdate(Player sourcePlayer, String event, Object eventData) {
	}
}
