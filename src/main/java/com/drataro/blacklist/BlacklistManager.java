package com.drataro.blacklist;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Matches reported mod ids against the configured `blacklisted-mods`, ignoring case.
 */
public final class BlacklistManager {
    private final Set<String> bannedModIds;

    public BlacklistManager(List<String> bannedModIds) {
        this.bannedModIds = bannedModIds.stream()
                .map(id -> id.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
    }

    /**
     * Returns the first reported id that is blacklisted, or null when none is.
     */
    public String findFirstBannedMod(List<String> modIds) {
        for (String modId : modIds) {
            if (bannedModIds.contains(modId.toLowerCase(Locale.ROOT))) {
                return modId;
            }
        }
        return null;
    }
}
