/*
 * Stand-in for the phone's camera and microphone behind JSR-135's capture://video and capture://audio, which
 * MicroEmulator lacks: the camera sees a generated picture (stripes, the time, a shot counter); the microphone hears a
 * quiet 440 Hz tone, recorded as WAV (8 kHz, 8-bit mono) for as long as recording and the player run.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

/** A capture player with JSR-135's states; it is its own VideoControl (camera) or RecordControl (microphone). */
final class CapturePlayer implements Player, VideoControl, RecordControl {

	private static final int WIDTH = 320, HEIGHT = 240, RATE = 8000;
	private static int shots;

	private final boolean video;
	private int state = UNREALIZED;
	// the viewfinder as the caller set it
	private int x, y, width = WIDTH, height = HEIGHT;
	// the recording: where it goes, whether it runs, the time recorded so far
	private OutputStream stream;
	private String location;
	private boolean recording;
	private long since = -1, recordedMs;

	CapturePlayer(boolean video) {
		this.video = video;
	}

	/** Sets the recording flag and the state; recorded time grows while recording and started. */
	private void setRecordingAndState(boolean rec, int newState) {
		long now = System.currentTimeMillis();
		if (since >= 0) {
			recordedMs += now - since;
		}
		recording = rec;
		state = newState;
		since = rec && newState == STARTED ? now : -1;
	}

	public void realize() {
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	/**
	 * There is no closed check, so start() after close() sets STARTED again, where JSR-135 throws
	 * IllegalStateException.
	 */
	public void start() {
		prefetch();
		setRecordingAndState(recording, STARTED);
	}

	public void stop() {
		if (state == STARTED) {
			setRecordingAndState(recording, PREFETCHED);
		}
	}

	public void deallocate() {
		stop();
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public void close() {
		setRecordingAndState(false, CLOSED);
		MIDletBridge.removeMediaPlayer(this);
	}

	public long setMediaTime(long now) throws MediaException {
		throw new MediaException("a live source has no media time to set");
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return video ? "video/x-raw" : "audio/x-wav";
	}

	/**
	 * The count is ignored; a JSR-135 player rejects 0 with IllegalArgumentException and rejects
	 * calls while STARTED with IllegalStateException.
	 */
	public void setLoopCount(int count) {
	}

	/**
	 * Listeners are dropped, so no PlayerListener events ever arrive, unlike JSR-135 players.
	 */
	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	/** "VideoControl" for the camera, "RecordControl" for the microphone, plain or in full. */
	public Control getControl(String type) {
		return type.endsWith(video ? "VideoControl" : "RecordControl") ? this : null;
	}

	// VideoControl: the viewfinder keeps what it is given; snapshots are frames of the generated picture

	public Object initDisplayMode(int displayMode, Object arg) {
		// Unlike a real camera, the item shows one still frame, and USE_DIRECT_VIDEO draws
		// nothing.
		if (displayMode == USE_GUI_PRIMITIVE) {
			int[] rgb = frame().getRGB(0, 0, WIDTH, HEIGHT, null, 0, WIDTH);
			return new ImageItem(null, Image.createRGBImage(rgb, WIDTH, HEIGHT, false), ImageItem.LAYOUT_DEFAULT, "camera");
		}
		return null;
	}

	public void setDisplayLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getDisplayX() {
		return x;
	}

	public int getDisplayY() {
		return y;
	}

	public void setVisible(boolean visible) {
	}

	public void setDisplaySize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setDisplayFullScreen(boolean fullScreen) {
	}

	public int getSourceWidth() {
		return WIDTH;
	}

	public int getSourceHeight() {
		return HEIGHT;
	}

	public int getDisplayWidth() {
		return width;
	}

	public int getDisplayHeight() {
		return height;
	}

	/** A new frame, as "encoding=jpeg" or else PNG. */
	public byte[] getSnapshot(String imageType) throws MediaException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(frame(), imageType != null && imageType.indexOf("jp") >= 0 ? "jpeg" : "png", out);
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		return out.toByteArray();
	}

	/** What the camera sees: coloured stripes that shift per shot, the time and the shot number. */
	private static synchronized BufferedImage frame() {
		int n = ++shots;
		BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int i = 0; i < 8; i++) {
			g.setColor(Color.getHSBColor((i + n) / 8f, 0.6f, 0.95f));
			g.fillRect(i * WIDTH / 8, 0, WIDTH / 8, HEIGHT);
		}
		g.setColor(Color.BLACK);
		g.fillRect(0, HEIGHT - 50, WIDTH, 50);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
		g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()) + "   #" + n, 14, HEIGHT - 17);
		g.dispose();
		return img;
	}

	// RecordControl: the recording goes to a stream or a file:// location when committed

	public void setRecordStream(OutputStream stream) {
		this.stream = stream;
		location = null;
	}

	public void setRecordLocation(String locator) {
		location = locator;
		stream = null;
	}

	public void startRecord() {
		setRecordingAndState(true, state);
	}

	public void stopRecord() {
		setRecordingAndState(false, state);
	}

	/** Writes what was recorded as WAV and ends the recording. */
	public void commit() throws IOException {
		setRecordingAndState(false, state);
		// The data is a generated tone, not captured sound: 2500 ms recorded gives n = 20000
		// one-byte samples.
		int n = (int) (recordedMs * RATE / 1000);
		ByteArrayOutputStream wav = new ByteArrayOutputStream(44 + n);
		wav.write("RIFF".getBytes());
		writeLittleEndian(wav, 36 + n, 4);
		wav.write("WAVEfmt ".getBytes());
		writeLittleEndian(wav, 16, 4);
		writeLittleEndian(wav, 1, 2); // PCM
		writeLittleEndian(wav, 1, 2); // mono
		writeLittleEndian(wav, RATE, 4);
		writeLittleEndian(wav, RATE, 4); // bytes a second
		writeLittleEndian(wav, 1, 2);
		writeLittleEndian(wav, 8, 2);
		wav.write("data".getBytes());
		writeLittleEndian(wav, n, 4);
		for (int i = 0; i < n; i++) {
			wav.write((int) (128 + 6 * Math.sin(2 * Math.PI * 440 * i / RATE)));
		}
		OutputStream out = stream;
		FileConnection file = null;
		if (location != null) {
			file = (FileConnection) Connector.open(location, Connector.READ_WRITE);
			if (file.exists()) {
				file.truncate(0);
			} else {
				file.create();
			}
			out = file.openOutputStream();
		}
		wav.writeTo(out);
		out.flush();
		if (file != null) {
			out.close();
			file.close();
		}
		recordedMs = 0;
	}

	private static void writeLittleEndian(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write(value >> (8 * i));
		}
	}

	public int setRecordSizeLimit(int size) {
		return size;
	}

	/** Drops what was recorded; a running recording goes on from nothing. */
	public void reset() {
		setRecordingAndState(recording, state);
		recordedMs = 0;
	}
}
