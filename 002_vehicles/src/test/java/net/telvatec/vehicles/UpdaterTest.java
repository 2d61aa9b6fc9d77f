/*
 * Serves a version string from a local HTTP server, points the plugin's update_url at it by
 * rewriting config.yml, and restarts the plugin so it asks for that version. A semaphore released
 * after each response lets the test wait for the request. Then it checks the console notice and
 * the notice an opped player gets on joining. A second round serves the running version and
 * expects no notice.
 */
package net.telvatec.vehicles;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

public class UpdaterTest extends ServerTest {
    /**
     * volatile because the HttpServer handler reads it on the server's own thread while the test
     * thread sets it.
     */
    static volatile String served;

    @Test
    void opIsToldOfNewerVersion() throws Exception {
        Semaphore asked = new Semaphore(0);
        // Port 0 lets the system pick a free port, read back when the URL is built.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            byte[] body = (served + "\n").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
            // Released after close, so a successful acquire means the whole response has been
            // sent.
            asked.release();
        });
        http.start();
        try {
            Path config = dataFile("config.yml").toPath();
            String url = "update_url: 'http://127.0.0.1:" + http.getAddress().getPort() + "/version'";
            // The regex's dot does not match a line break, so only the rest of the update_url line
            // is replaced.
            Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
                    .replaceAll("update_url: .*", url).getBytes(StandardCharsets.UTF_8));

            served = "1.0.714";
            restart();
            assertTrue(asked.tryAcquire(5, TimeUnit.SECONDS));
            // The notice may be printed after the request is answered, so this polls for up to 50
            // × 100 ms = 5 s.
            for (int i = 0; i < 50 && !printed().contains("is available"); i++) Thread.sleep(100);
            assertTrue(printed().contains("CONSOLE> [Craftmoto] Craftmoto 1.0.714 is available on SpigotMC (you have 1.0.713)."), printed());
            run("op Steve");
            assertTrue(run("join Steve").contains("Steve> [Craftmoto] Version 1.0.714 is available (you have 1.0.713)"));
            assertFalse(run("join Alex").contains("Alex> [Craftmoto]"));

            // the same version as running (the newer one above was seen first)
            served = "1.0.713";
            restart();
            assertTrue(asked.tryAcquire(5, TimeUnit.SECONDS));
            // With equal versions no message appears to poll for, so a fixed wait gives the check
            // time to finish.
            Thread.sleep(300);
            run("op Steve");
            assertFalse(run("join Steve").contains("is available"));
        } finally {
            http.stop(0);
        }
    }
}
