/*
 * Two concurrent maps keyed by UUID hold the verification outcome and the reported mod ids; a UUID
 * never set reads as null from either.
 */
package com.drataro.state;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds each player's verification state and reported mods, keyed by UUID.
 */
public final class StateManager {
    private final Map<UUID, PlayerState> states = new ConcurrentHashMap<>();
    private final Map<UUID, List<String>> verifiedMods = new ConcurrentHashMap<>();

    public void setState(UUID playerId, PlayerState state) {
        states.put(playerId, state);
    }

    public PlayerState getState(UUID playerId) {
        return states.get(playerId);
    }

    public void setVerifiedMods(UUID playerId, List<String> mods) {
        // Stored as an unmodifiable copy, so later changes to the caller's list do not show here.
        verifiedMods.put(playerId, List.copyOf(mods));
    }

    public List<String> getVerifiedMods(UUID playerId) {
        return verifiedMods.get(playerId);
    }
}
