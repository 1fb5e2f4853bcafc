/*
 * Stand-in for javax.microedition.media.Manager: MicroEmulator's own Manager has no
 * createPlayer(DataSource) and lists no content types. This one keeps the members SoundManager
 * calls and hands the playing on to MicroEmulator's MidiAudioPlayer and SampledAudioPlayer (same
 * package); MIDI music gets a volume control that works (VolumePlayer). It must come before
 * microemu-midp on the class path.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

import org.microemu.MIDletBridge;

public final class Manager {
	private static final String[] TYPES = { "audio/midi", "audio/x-wav" };

	public static String[] getSupportedContentTypes(String protocol) {
		return (String[]) TYPES.clone();
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		Player player;
		if ("audio/midi".equals(type)) {
			MidiAudioPlayer midi = new MidiAudioPlayer();
			midi.open(stream, type);
			MIDletBridge.addMediaPlayer(midi);
			return new VolumePlayer(midi);
		} else if ("audio/x-wav".equals(type)) {
			SampledAudioPlayer sampled = new SampledAudioPlayer();
			sampled.open(stream, type);
			player = sampled;
		} else {
			throw new MediaException("unsupported type " + type);
		}
		MIDletBridge.addMediaPlayer(player);
		return player;
	}

	public static Player createPlayer(DataSource source) throws IOException, MediaException {
		source.connect();
		SourceStream in = source.getStreams()[0];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		int n;
		while ((n = in.read(buffer, 0, buffer.length)) > 0) {
			out.write(buffer, 0, n);
		}
		return createPlayer(new ByteArrayInputStream(out.toByteArray()), source.getContentType());
	}
}
