package com.drataro.mod;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reduces reported mod entries such as `Sodium@0.5.8` to simple ids such as `sodium`.
 */
public final class ModListSanitizer {
    private ModListSanitizer() {
    }

    /**
     * Trims, lower-cases and cuts the version after the first `@`; blanks and repeats are dropped,
     * the order is kept.
     */
    public static List<String> toSimpleModIds(List<String> mods) {
        Set<String> modIds = new LinkedHashSet<>();
        for (String mod : mods) {
            int versionStart = mod.indexOf('@');
            String modId = (versionStart < 0 ? mod : mod.substring(0, versionStart)).trim().toLowerCase(Locale.ROOT);
            if (!modId.isEmpty()) {
                modIds.add(modId);
            }
        }
        return List.copyOf(modIds);
    }
}
