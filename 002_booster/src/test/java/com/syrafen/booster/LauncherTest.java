/*
 * Runs the launcher as its own JVM against the site's local server and checks what it leaves in
 * the home's .syrafen folder, how it behaves with the server down or updates turned off, and that
 * a broken booster jar forces a second download instead of a start.
 */
package com.syrafen.booster;

import com.syrafen.booster.updater.UpdateUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.syrafen.booster.DownloadSite.STARTED;

public final class LauncherTest {

    @Rule
    public final DownloadSite site = new DownloadSite();

    @Test
    public void startDownloadsAndLaunchesBoosterThatASecondStartLeavesAlone() throws Exception {
        // Sixty seconds of stay keep this process alive while the second launch checks for a
        // running one.
        try (DownloadSite.LauncherRun first = site.launch("-Dbooster.stay-seconds=60")) {
            assertTrue(first.await(STARTED).contains(STARTED + "create()"));
            final File appDir = new File(site.home, ".syrafen");
            assertTrue(new File(appDir, UpdateUtil.boosterJarForPlatform()).isFile());
            assertTrue(new File(appDir, "launcher.jar.upd").isFile());
            // Two ETag files match the two files the site serves.
            assertEquals(2, appDir.list((dir, name) -> name.endsWith(".etag")).length);

            try (DownloadSite.LauncherRun second = site.launch()) {
                final String output = second.await(null);
                assertTrue(output.contains("already running - exiting"));
                assertFalse(output.contains(STARTED));
            }
        }
    }

    @Test
    public void installedBoosterLaunchesWhileTheServerIsDownAndNoUpdateDoesNotAskIt() throws Exception {
        site.stopServerWithBoosterInstalled();
        // The runs are sequential; the first, with no-update set, must start the installed jar
        // without logging any updating.
        try (DownloadSite.LauncherRun run = site.launch("-Dno-update=true")) {
            final String output = run.await(STARTED);
            assertTrue(output.contains(STARTED + "create()"));
            assertFalse(output.contains("updating"));
        }
        // Without the property the launcher tries the stopped server, logs the failed download and
        // still starts the installed jar.
        try (DownloadSite.LauncherRun run = site.launch()) {
            final String output = run.await(STARTED);
            assertTrue(output.contains("UpdaterError: error downloading"));
            assertTrue(output.contains(STARTED + "create()"));
        }
    }

    @Test
    public void brokenBoosterJarIsDownloadedAgainByForce() throws Exception {
        final String jar = UpdateUtil.boosterJarForPlatform();
        Files.write(new File(site.served, jar).toPath(), "no jar".getBytes(StandardCharsets.UTF_8));
        try (DownloadSite.LauncherRun run = site.launch()) {
            final String output = run.await("forced updating http://downloads.example/files/launcher.jar");
            final String downloaded = "download succeeded: http://downloads.example/files/" + jar;
            // Unequal first and last positions mean the booster jar was downloaded at least twice,
            // and no start line may appear.
            assertNotEquals(output.indexOf(downloaded), output.lastIndexOf(downloaded));
            assertFalse(output.contains(STARTED));
        }
    }
}
