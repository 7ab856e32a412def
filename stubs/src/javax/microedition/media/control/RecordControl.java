/*
 * Stand-in for JSR-135 (MMAPI) javax.microedition.media.control.RecordControl,
 * which MicroEmulator 2.0.4 lacks. MicroEmulator's players never hand out a
 * RecordControl; the interface is here so RecordControlWrapper compiles.
 * Only the members the project calls.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface RecordControl extends Control {

	void setRecordStream(OutputStream stream);

	void setRecordLocation(String locator) throws IOException, MediaException;

	String getContentType();

	void startRecord();

	void stopRecord();

	void commit() throws IOException;

	/** Returns the limit actually set, in bytes. */
	int setRecordSizeLimit(int size) throws MediaException;

	void reset() throws IOException;
}
