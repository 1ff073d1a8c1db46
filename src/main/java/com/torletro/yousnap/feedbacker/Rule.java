/*
 * Contract for a counter-based trigger: advance its state, then test it.
 */
package com.torletro.yousnap.feedbacker;

public interface Rule {
    boolean isRuleSatisfied();

    void moveToNextState();
}
