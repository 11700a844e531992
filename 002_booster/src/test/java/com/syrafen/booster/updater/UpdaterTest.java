/*
 * Exercises the updater against the site's local server, which answers each file with a content
 * ETag and gives 304 when the request repeats it; user.home is moved to the site's home for each
 * test so the app folder is a temporary one.
 */
package com.syrafen.booster.updater;

import com.sun.net.httpserver.HttpServer;
import com.syrafen.booster.DownloadSite;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Runs against the Updater that comes first on the class path: 001_booster runs it against its own. */
public class UpdaterTest {

    @Rule
    public final DownloadSite site = new DownloadSite();

    private String userHome;
    private Updater updater;

    @Before
    public void setUp() {
        userHome = System.getProperty("user.home");
        // The rule's before() has already run, so the home and server exist here.
        System.setProperty("user.home", site.home.getPath());
        updater = new Updater(LogSink.SysOut(), DownloadSite.baseUri(site.server));
    }

    @After
    public void tearDown() {
        System.setProperty("user.home", userHome);
    }

    @Test
    public void downloadsWhatChangedOrIsForced() throws IOException {
        assertTrue(updater.update(false));
        final String jar = UpdateUtil.boosterJarForPlatform();
        final File appDir = UpdateUtil.getAppDir();
        assertArrayEquals(Files.readAllBytes(new File(site.served, jar).toPath()), Files.readAllBytes(new File(appDir, jar).toPath()));
        assertTrue(new File(appDir, UpdateUtil.LAUNCHER_JAR + ".upd").isFile());

        // Unchanged files give false, while force downloads again and gives true.
        assertFalse(updater.update(false));
        assertTrue(updater.update(true));
    }

    @Test
    public void missingFileOrETagIsAnError() throws IOException {
        assertTrue(new File(site.served, UpdateUtil.LAUNCHER_JAR).delete());
        // The server answers 404 for the deleted file, which must end as an UpdaterError.
        assertThrows(UpdaterError.class, () -> updater.update(false));

        // This server answers every path with 200, no body and no ETag header.
        final HttpServer noETag = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        noETag.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        noETag.start();
        try {
            assertThrows(UpdaterError.class, () -> new Updater(LogSink.SysOut(), DownloadSite.baseUri(noETag)).update(false));
        } finally {
            // Stopped in finally so the server ends even when the assertion fails.
            noETag.stop(0);
        }
    }
}
