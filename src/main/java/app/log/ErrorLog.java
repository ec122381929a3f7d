package app.log;

/**
 * Every method ignores its argument, so logged exceptions and messages are dropped.
 */
public class ErrorLog {
        // Intentionally a no-op.
        public static void logException(Exception e){
        }

        // Intentionally a no-op.
        public static void logOutOfMemory(OutOfMemoryError e) {
        }

        // Intentionally a no-op.
        public static void logMessage(String message) {
        }

}
