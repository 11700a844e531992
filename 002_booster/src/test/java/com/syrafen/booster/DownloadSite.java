package com.syrafen.booster;

import com.sun.net.httpserver.HttpServer;
import com.syrafen.booster.stubs.DownloadServer;
import com.syrafen.booster.updater.UpdateListener;
import com.syrafen.booster.updater.UpdateUtil;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.junit.rules.TemporaryFolder;

/**
 * Test helper: a user home, and the download server stand-in serving a folder that holds the Booster stand-in's
 * jar as this platform's booster jar, and a launcher.jar.
 */
public class DownloadSite extends TemporaryFolder {

    /** what the Booster stand-in prints when a launcher starts it */
    static final String STARTED = "Booster stand-in started through ";

    public File home;
    public File served;
    public HttpServer server;

    @Override
    protected void before() throws Throwable {
        super.before();
        home = newFolder("home");
        served = newFolder("served");
        // The class path entry holding Booster is served under this platform's booster jar name,
        // so a launcher loads Booster from it.
        Files.copy(classPathOf(Booster.class).toPath(), new File(served, UpdateUtil.boosterJarForPlatform()).toPath());
        // launcher.jar is served only as bytes; the tests check that it is downloaded, never that
        // it runs.
        Files.write(new File(served, UpdateUtil.LAUNCHER_JAR).toPath(), "launcher".getBytes(StandardCharsets.UTF_8));
        // Port 0 takes a free port; callers read it back through server.getAddress().
        server = DownloadServer.start(served, 0);
    }

    @Override
    protected void after() {
        server.stop(0);
        super.after();
    }

    /** Stops the server, with the served booster jar in the user's app dir as an earlier start left it. */
    void stopServerWithBoosterInstalled() throws IOException {
        server.stop(0);
        final String jar = UpdateUtil.boosterJarForPlatform();
        // The app dir under the user's home, where the launchers and tests look for installed
        // files.
        final File appDir = new File(home, ".syrafen");
        Files.createDirectories(appDir.toPath());
        Files.copy(new File(served, jar).toPath(), new File(appDir, jar).toPath());
    }

    @Nonnull
    public static String baseUri(@Nonnull final HttpServer server) {
        // This reaches the server directly, with no proxy, so any host in the path is ignored.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/files/";
    }

    /** Starts the launcher that comes first on the class path in a JVM of its own, as a user starts it. */
    @Nonnull
    LauncherRun launch(@Nonnull final String... properties) throws IOException, URISyntaxException {
        // user.home and java.io.tmpdir point into the temporary folder, so a launch starts with an
        // empty app dir. The proxy options route every http URL to the local server, whatever its
        // host.
        final List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", classPathOf(Launcher.class) + File.pathSeparator + classPathOf(UpdateListener.class),
                "-Duser.home=" + home,
                "-Djava.io.tmpdir=" + home,
                "-Dhttp.proxyHost=" + server.getAddress().getHostString(),
                "-Dhttp.proxyPort=" + server.getAddress().getPort()));
        // The extra -D options must come before the main class name, or the JVM would pass them to
        // the launcher as program arguments.
        command.addAll(Arrays.asList(properties));
        command.add(Launcher.class.getName());
        // The log lies in the temporary root, so it is deleted with it. Merging stderr puts
        // uncaught exceptions in the same file.
        final File output = File.createTempFile("launcher", ".log", getRoot());
        return new LauncherRun(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start(), output);
    }

    @Nonnull
    private static File classPathOf(@Nonnull final Class<?> type) throws URISyntaxException {
        // The jar or class folder the class was loaded from.
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    static final class LauncherRun implements AutoCloseable {
        private final Process process;
        private final File output;

        private LauncherRun(@Nonnull final Process process, @Nonnull final File output) {
            this.process = process;
            this.output = output;
        }

        /** Waits until the launcher's output holds the text (null: until it ends), and returns that output. */
        @Nonnull
        String await(@Nullable final String text) throws IOException, InterruptedException {
            // Capped at one minute, so a text that never comes fails an assertion on the returned
            // output instead of hanging.
            final long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1);
            // This also stops when the process has ended, since no more text can come.
            while (process.isAlive() && (text == null || !output().contains(text)) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            return output();
        }

        @Nonnull
        private String output() throws IOException {
            return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        }

        @Override
        public void close() throws InterruptedException {
            // waitFor ensures the process has ended before TemporaryFolder deletes the files it
            // may still write.
            process.destroy();
            process.waitFor();
        }
    }
}
