/*
 * Writes messages and exceptions to GameScreen.logStream while the static enabled flag is true,
 * and also prints each exception's stack trace.
 */
package unnamed;

public final class Log {
    private static boolean enabled = true;

    public static void log(String s) {
        if (enabled) {
            GameScreen.logStream.println(s);
        }
    }

    public static void logException(Exception e) {
        if (enabled) {
            e.printStackTrace();
            GameScreen.logStream.println("EXCEPTION: " + e);
        }
    }
}
