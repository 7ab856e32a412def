/*
 * Stand-in for JSR-211 (CHAPI) javax.microedition.content.ContentHandlerServer,
 * which MicroEmulator 2.0.4 lacks: the handler as its own application sees it
 * (returned by Registry.register and Registry.getServer).
 */
package javax.microedition.content;

public interface ContentHandlerServer extends ContentHandler {
}
