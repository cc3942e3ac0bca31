/*
 * Stand-in for the app's settings server, which can't be had here: a small HTTP server on this
 * machine's loopback. For GET <any path>?i=<id> it answers 200 with the file <folder>/<id>.txt, the
 * settings for that id one value a line as MainActivity reads them (0 mode, 1 GDPR flag "1:CC" or
 * "0:CC", 2 second link, 3 dialog title, 4 dialog message, 5 link), and 404 for an id it has no
 * file for. Run: java stubs/settings/SettingsServer.java 8088 stubs/settings
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class SettingsServer {

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            Path file = query != null && query.startsWith("i=") ? folder.resolve(query.substring(2) + ".txt") : null;
            boolean found = file != null && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("settings server on http://localhost:" + args[0] + "/, settings from " + folder);
    }
}
