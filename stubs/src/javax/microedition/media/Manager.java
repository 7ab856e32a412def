/*
 * Stand-in for MicroEmulator 2.0.4's JSR-135 javax.microedition.media.Manager: plays sampled audio, MIDI and tones as
 * MicroEmulator's does, and adds the phone's camera and microphone (capture://video, capture://audio: CapturePlayer).
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final PCTone pcTone = new PCTone();

	public static String[] getSupportedContentTypes(String protocol) {
		return new String[] { "audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi", "video/x-raw" };
	}

	public static String[] getSupportedProtocols(String contentType) {
		return new String[] { "capture" };
	}

	/** capture://video and capture://audio (with or without parameters); no other locator has a player. */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (!locator.startsWith("capture://video") && !locator.startsWith("capture://audio")) {
			throw new MediaException("no player for " + locator);
		}
		Player p = new CapturePlayer(locator.startsWith("capture://video"));
		MIDletBridge.addMediaPlayer(p);
		return p;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
			SampledAudioPlayer p = new SampledAudioPlayer();
			p.open(stream, type);
			MIDletBridge.addMediaPlayer(p);
			return p;
		}
		if ("audio/midi".equals(type)) {
			MidiAudioPlayer p = new MidiAudioPlayer();
			p.open(stream, type);
			MIDletBridge.addMediaPlayer(p);
			return p;
		}
		// Returns null for any other type, where JSR-135 throws MediaException.
		return null;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		pcTone.play(note, duration, volume);
	}
}
