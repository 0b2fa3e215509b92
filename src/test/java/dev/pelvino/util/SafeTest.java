/*
 * Checks that Safe.run and Safe.get contain an ordinary runtime exception, with get returning its
 * fallback, while a StackOverflowError still reaches the caller.
 */
package dev.pelvino.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SafeTest {

    @Test
    void errorsAreContainedButFatalOnesAreRethrown() {
        assertDoesNotThrow(() -> Safe.run("test", () -> {
            throw new IllegalStateException("boom");
        }));
        assertEquals("fallback", Safe.get("test", () -> {
            throw new IllegalStateException("boom");
        }, "fallback"));
        // A StackOverflowError is an Error rather than an Exception, so this case checks that it
        // passes through.
        assertThrows(StackOverflowError.class, () -> Safe.run("test", () -> {
            throw new StackOverflowError();
        }));
    }
}
