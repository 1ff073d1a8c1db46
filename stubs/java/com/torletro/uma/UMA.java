/*
 * Stand-in for the usage-analytics facade (its collection server can't be had here): counts and sends nothing.
 */
package com.torletro.uma;

public final class UMA {
    private UMA() {
    }

    public static void onStart() {
    }

    public static void onStop() {
    }
}
