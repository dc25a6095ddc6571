package com.drataro.state;

/**
 * Outcome of a player's verification.
 */
public enum PlayerState {
    /** Sent a valid payload with no blacklisted mod. */
    FABRIC,
    /** Sent a valid payload that reports a blacklisted mod. */
    BANNED
}
