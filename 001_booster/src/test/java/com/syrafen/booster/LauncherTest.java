/*
 * End-to-end checks of the launcher, each started as its own JVM whose HTTP proxy is the site's
 * local server, so downloads come from the served folder and land in the temporary home;
 * try-with-resources destroys each process and waits for its end.
 */
package com.syrafen.booster;

import com.syrafen.booster.updater.UpdateUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.syrafen.booster.DownloadSite.STARTED;

/** Runs this part's own Launcher, which comes first on its class path. */
public final class LauncherTest {

	@Rule
	public final DownloadSite site = new DownloadSite();

	@Test
	public void startDownloadsFromItsOwnAddressAndStartsBoosterThatASecondStartLeavesAlone() throws Exception {
		// Sixty seconds of stay keep the first process alive while the second launch checks for a
		// running one.
		try (DownloadSite.LauncherRun run = site.launch("-Dbooster.stay-seconds=60")) {
			final String output = run.await(STARTED);
			assertTrue(output.contains("download succeeded: http://downloads.example/booster/" + UpdateUtil.boosterJarForPlatform()));
			assertTrue(output.contains(STARTED + "start()"));

			try (DownloadSite.LauncherRun second = site.launch()) {
				// With null, await returns when the second process ends, or after one minute.
				final String secondOutput = second.await(null);
				assertTrue(secondOutput.contains("already running - exiting"));
				assertFalse(secondOutput.contains(STARTED));
			}
		}
	}

	@Test
	public void installedBoosterStartsWhileTheServerIsDown() throws Exception {
		// Copies the jar into the app folder, so the launcher logs the failed download and still
		// starts it.
		site.stopServerWithBoosterInstalled();
		try (DownloadSite.LauncherRun run = site.launch()) {
			final String output = run.await(STARTED);
			assertTrue(output.contains("UpdaterError: error downloading"));
			assertTrue(output.contains(STARTED + "start()"));
		}
	}

	@Test
	public void brokenBoosterJarIsDownloadedAgainThenLaunchFails() throws Exception {
		final String jar = UpdateUtil.boosterJarForPlatform();
		Files.write(new File(site.served, jar).toPath(), "no jar".getBytes(StandardCharsets.UTF_8));
		try (DownloadSite.LauncherRun run = site.launch()) {
			final String output = run.await("Exception in thread \"main\" " + LaunchingFailedException.class.getName());
			assertTrue(output.contains("Exception in thread \"main\" " + LaunchingFailedException.class.getName()));
			final String downloaded = "download succeeded: http://downloads.example/booster/" + jar;
			// Unequal first and last positions mean the jar was downloaded at least twice.
			assertNotEquals(output.indexOf(downloaded), output.lastIndexOf(downloaded));
			assertFalse(output.contains(STARTED));
		}
	}
}
