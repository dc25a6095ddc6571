// Stand-in of the server's start: it loads the plugin with its folder under ./plugins, then takes
// join, send and raw commands from standard input.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.drataro.network.PayloadListener;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ServerMain {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server();
        JavaPlugin plugin;
        try {
            plugin = server.load(Path.of("plugins"));
        } catch (Exception ex) {
            Logger.getLogger("Server").log(Level.SEVERE, "Error occurred while enabling plugin: " + ex.getMessage(), ex);
            // Any exception while loading or enabling the plugin ends the whole process with exit
            // status 1 here, whereas a Paper server logs the error, disables only that plugin and
            // keeps running.
            System.exit(1);
            return;
        }

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            String[] words = line.trim().split("\\s+", 3);
            Player player = words.length > 1 ? server.getPlayerExact(words[1]) : null;
            String rest = words.length > 2 ? words[2] : "";
            if (words[0].equals("join") && words.length == 2) {
                server.join(words[1]);
            } else if ((words[0].equals("send") || words[0].equals("raw")) && player != null) {
                String payload = words[0].equals("raw") ? rest : ClientMod.signedPayload(
                        plugin.getConfig().getString("hmac-secret"),
                        player.getUniqueId(),
                        player.getName(),
                        Instant.now().getEpochSecond(),
                        UUID.randomUUID().toString(),
                        List.of(rest.split("\\s+"))
                );
                server.getMessenger().dispatchIncomingMessage(
                        player,
                        PayloadListener.VERIFY_CHANNEL,
                        payload.getBytes(StandardCharsets.UTF_8)
                );
            } else {
                System.out.println("usage: join <name> | send <name> <mod>... | raw <name> <text>");
            }
        }
        server.disable();
    }
}
