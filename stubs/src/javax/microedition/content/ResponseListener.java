/*
 * Stand-in for JSR-211 (CHAPI) javax.microedition.content.ResponseListener,
 * which MicroEmulator 2.0.4 lacks.
 */
package javax.microedition.content;

public interface ResponseListener {

	/** A response is waiting in the registry (see Registry.getResponse). */
	void invocationResponseNotify(Registry registry);
}
