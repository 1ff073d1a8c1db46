/*
 * Stand-in for the ad loading and showing calls that stood at these places (the ad SDK can't be had here):
 * requests nothing, shows nothing.
 */
package com;

public class PinkiePie {
    private PinkiePie() {
    }

    public static void DianePie() {
    }
}
