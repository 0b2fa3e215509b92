package dev.pelvino.util;

import dev.pelvino.PelviNo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Centralized exception containment for PelviNo hooks.
 *
 * PelviNo must not break the main server because of its own error. Therefore:
 *
 *  - Hooks run wrapped in {@link #run(String, Runnable)} or {@link #get(String, Supplier, Object)}.
 *    Any exception (NPE, ClassCastException, etc.) is caught, logged and the flow continues.
 *  - Errors are never swallowed silently: a count is kept per 'what' key, and only the first
 *    few occurrences and then every 500th are logged, to signal the error to the operator
 *    without flooding the console.
 *
 * NOTE: VirtualMachineError (e.g., OutOfMemory, StackOverflow) is NOT swallowed;
 * it is rethrown.
 */
public final class Safe {
    private Safe() {}

    /** Executes the runnable by containing any exception. */
    public static void run(String what, Runnable action) {
        try {
            action.run();
        } catch (VirtualMachineError fatal) {
            // Rethrown before the Throwable catch; otherwise an OutOfMemoryError or
            // StackOverflowError would be counted and logged as an ordinary hook error.
            throw fatal;
        } catch (Throwable t) {
            log(what, t);
        }
    }

    /** Gets the value or returns 'fallback' if the supplier throws an exception. */
    public static <T> T get(String what, Supplier<T> action, T fallback) {
        try {
            return action.get();
        } catch (VirtualMachineError fatal) {
            throw fatal;
        } catch (Throwable t) {
            log(what, t);
            // The caller receives 'fallback' as given, which may be null.
            return fallback;
        }
    }

    private static void log(String what, Throwable t) {
        // Logs the first few and then sparse ones (every 500) to avoid flooding.
        int n = ERROR_COUNTS.merge(what, 1, Integer::sum);
        // Logged occurrences are 1 to 5, then 500, 1000, 1500 and so on. A key that fails 1200
        // times produces 7 log lines. Counts are never reset or removed, so each distinct 'what'
        // string keeps its own entry for the life of the class.
        if (n <= 5 || n % 500 == 0) {
            PelviNo.LOG.error("[PelviNo] Error in '{}' (occurrence {}). It was caught and ignored; the server is unaffected.",
                    what, n, t);
        }
    }

    /**
     * ConcurrentHashMap.merge increments atomically, so hooks failing on several threads at once
     * do not lose counts.
     */
    private static final Map<String, Integer> ERROR_COUNTS = new ConcurrentHashMap<>();
}
