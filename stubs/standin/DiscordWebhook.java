// Stand-in of a Discord webhook: it answers every request with 204 and keeps the bodies.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Listens on 127.0.0.1 and prints each body it receives. */
public final class DiscordWebhook {
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public DiscordWebhook(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("webhook received: " + body);
            received.add(body);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Takes the port to listen on. */
    public static void main(String[] args) throws IOException {
        System.out.println("webhook listening on " + new DiscordWebhook(Integer.parseInt(args[0])).url());
    }
}
