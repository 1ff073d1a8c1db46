/*
 * Throws any Throwable, including a checked exception, without a throws clause. It casts to a
 * generic type parameter that erasure removes at runtime.
 */
package com.torletro.uma.internal;

public class Unchecked {
    public static void rethrow(Throwable checkedException) {
        thrownInsteadOf(checkedException);
    }

    @SuppressWarnings({"unchecked", "UnusedDeclaration"})
    private static <T extends Throwable> void thrownInsteadOf(Throwable t) throws T {
        //noinspection ConstantConditions
        throw (T) t;
    }

    private Unchecked() { /* Cannot be instantiated */ }
}
