/*
 * Stand-in part of javax.microedition.media.Manager: MicroEmulator's MIDI player offers a volume
 * control that does nothing. This player hands everything else on to it and is its own volume
 * control, which sets the master volume of the synthesizer the MIDI player's sequencer plays on,
 * and closes that synthesizer with the player.
 */
package javax.microedition.media;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiDeviceReceiver;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequencer;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Transmitter;

final class VolumePlayer implements Player, VolumeControl {
	private final Player player;
	private int level = 100;
	private boolean muted;

	VolumePlayer(Player player) {
		this.player = player;
	}

	public void realize() throws MediaException {
		player.realize();
	}

	public void prefetch() throws MediaException {
		player.prefetch();
	}

	public void start() throws MediaException {
		player.start();
		apply();
	}

	public void stop() throws MediaException {
		player.stop();
	}

	public void deallocate() {
		player.deallocate();
	}

	/**
	 * Also closes the synthesizers the sequencer plays on: MicroEmulator's MIDI player opens one of
	 * its own and leaves it running when it is closed.
	 */
	public void close() {
		Iterator receivers = receivers().iterator();
		player.close();
		while (receivers.hasNext()) {
			Object receiver = receivers.next();
			if (receiver instanceof MidiDeviceReceiver) {
				((MidiDeviceReceiver) receiver).getMidiDevice().close();
			}
		}
	}

	public long setMediaTime(long now) throws MediaException {
		return player.setMediaTime(now);
	}

	public long getMediaTime() {
		return player.getMediaTime();
	}

	public int getState() {
		return player.getState();
	}

	public long getDuration() {
		return player.getDuration();
	}

	public String getContentType() {
		return player.getContentType();
	}

	public void setLoopCount(int count) {
		player.setLoopCount(count);
	}

	public void addPlayerListener(PlayerListener listener) {
		player.addPlayerListener(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		player.removePlayerListener(listener);
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		return type.endsWith("VolumeControl") ? this : player.getControl(type);
	}

	public void setMute(boolean mute) {
		muted = mute;
		apply();
	}

	public boolean isMuted() {
		return muted;
	}

	public int setLevel(int newLevel) {
		level = Math.max(0, Math.min(100, newLevel));
		apply();
		return level;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Sends the GM master volume (universal real-time SysEx) to every receiver the sequencer plays
	 * on. Without a sound device there is no sequencer and nothing to set.
	 */
	private void apply() {
		int volume = muted ? 0 : level * 16383 / 100;
		byte[] data = { (byte) 0xF0, 0x7F, 0x7F, 0x04, 0x01, (byte) (volume & 0x7F), (byte) (volume >> 7), (byte) 0xF7 };
		try {
			SysexMessage message = new SysexMessage(data, data.length);
			for (Iterator it = receivers().iterator(); it.hasNext();) {
				((Receiver) it.next()).send(message, -1);
			}
		} catch (Exception e) {
			// not a valid message: nothing to set
		}
	}

	/** The receivers the MIDI player's sequencer plays on; none without a sound device. */
	private List receivers() {
		List receivers = new ArrayList();
		try {
			Field field = player.getClass().getDeclaredField("sequencer");
			field.setAccessible(true);
			Sequencer sequencer = (Sequencer) field.get(player);
			if (sequencer == null) {
				return receivers;
			}
			for (Iterator it = sequencer.getTransmitters().iterator(); it.hasNext();) {
				Receiver receiver = ((Transmitter) it.next()).getReceiver();
				if (receiver != null) {
					receivers.add(receiver);
				}
			}
		} catch (Exception e) {
			// not MicroEmulator's MIDI player: no sequencer to reach
		}
		return receivers;
	}
}
