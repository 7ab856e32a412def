/*
 * Stand-in for JSR-211 (CHAPI) javax.microedition.content.ContentHandler,
 * which MicroEmulator 2.0.4 lacks: a registered content handler, as the
 * Registry's lookups return it.
 */
package javax.microedition.content;

public interface ContentHandler {

	String getID();

	boolean hasType(String type);

	boolean hasSuffix(String suffix);

	boolean hasAction(String action);
}
