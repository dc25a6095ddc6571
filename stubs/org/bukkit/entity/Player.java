// Stand-in of the Paper server API, only what the plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** An online player until kicked. */
public class Player {
    private final String name;
    private final UUID uniqueId;
    private volatile Component kickReason;

    public Player(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isOnline() {
        return kickReason == null;
    }

    /** Takes the player offline and prints the kick message as plain text. */
    public void kick(Component message) {
        kickReason = message;
        System.out.println(name + " kicked: " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public Component getKickReason() {
        return kickReason;
    }
}
