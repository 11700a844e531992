/*
 * Keeps the booster jar and the launcher jar in the app directory in step with an HTTP server
 * using ETags. update fetches the platform booster jar under its own name and the launcher jar to
 * launcher.jar.upd, reports each step to the listener, and returns whether either changed. Each
 * request carries the stored ETag as If-None-Match: a 304 keeps the file, while a 200 streams the
 * body to a temp file, moves it over the target and stores the new ETag beside it. Failures
 * surface as UpdaterError.
 */
package com.syrafen.booster.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class Updater {

    public static void main(@Nonnull final String[] args) {
        final Updater updater = new Updater(LogSink.SysOut(), "http://downloads.example/files/");
        final boolean changed = updater.possiblyUpdate();
        // The exit status tells whether anything was replaced: -1 if so, 0 if not.
        System.exit(changed ? -1 : 0);
    }

    @Nonnull
    private final String updateBaseUri;
    private final LogSink log;
    private final File appDir;

    @Nonnull
    private UpdateListener listener = UpdateListener.None;

    public Updater(@Nonnull final LogSink log, @Nonnull final String updateBaseUri) {
        // The base always ends in a slash so file names can be appended directly; a base with or
        // without the slash gives the same URIs.
        this.updateBaseUri = updateBaseUri.endsWith("/") ? updateBaseUri : updateBaseUri + "/";
        this.log = log;
        // getAppDir may throw UpdaterError here, before any download is tried.
        this.appDir = UpdateUtil.getAppDir();

        log.debug("using dir: " + appDir);
    }

    public void listener(@Nullable final UpdateListener listener) {
        // Null resets to the no-op listener, so handle calls never need a null check.
        this.listener = (listener == null) ? UpdateListener.None : listener;
    }

    public void forceUpdate() {
        update(true);
    }

    private boolean possiblyUpdate() {
        return update(false);
    }

    public boolean update(final boolean force) {
        // Starting goes first and Done is sent from finally, so Done also follows a failed
        // download and a notifier can close its UI.
        listener.handle(UpdateListener.States.Starting);
        try {
            final boolean boosterUpdated = download(UpdateUtil.boosterJarForPlatform(), force);
            // The launcher goes to a .upd file next to launcher.jar, and its ETag file is keyed by
            // source URI, not by target name.
            final boolean launcherUpdated = download(URI.create(updateBaseUri + UpdateUtil.LAUNCHER_JAR), new File(appDir, UpdateUtil.LAUNCHER_JAR + ".upd"), force);
            return boosterUpdated || launcherUpdated;
        } finally {
            listener.handle(UpdateListener.States.Done);
        }
    }

    private boolean download(@Nonnull final String file, final boolean force) {
        return download(URI.create(updateBaseUri + file), new File(appDir, file), force);
    }

    private boolean download(@Nonnull final URI source, @Nonnull final File target, final boolean force) {
        log.debug((force ? "forced" : "possibly") + " updating " + source + " to " + target.getAbsolutePath());
        listener.handle(UpdateListener.States.TestForUpdate);

        final boolean targetExists = target.isFile();
        // Forced runs and missing targets send no ETag, so the server answers with the full file;
        // a stored ETag whose target was deleted is ignored.
        final Optional<String> currentEtag = (force || !targetExists) ? Optional.empty() : eTagFor(source);
        log.debug("current etag: " + currentEtag);

        try {
            final HttpURLConnection connection = (HttpURLConnection) source.toURL().openConnection();
            // When the server still has the same ETag it answers 304, and no body is read.
            currentEtag.ifPresent(s -> connection.setRequestProperty("If-None-Match", s));
            connection.connect();
            try {
                final String newEtag = connection.getHeaderField("ETag");
                final int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    log.debug("not changed: " + source);
                    listener.handle(UpdateListener.States.Done);
                    return false;
                }
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new UpdaterError("error downloading " + source + ": response code " + responseCode);
                }
                log.debug("file changed. downloading...");
                // Returns -1 when the header is absent or not a number, which makes every Progress
                // report 0.
                final int length = contentLengthOf(connection);
                if (newEtag == null) {
                    // This check comes before the temp file is created, so nothing is written when
                    // the server sends no ETag.
                    throw new UpdaterError("server did not send etag for " + source);
                }
                listener.handle(UpdateListener.States.Downloading);
                // Downloading to a temp file and moving it afterwards means a transfer that breaks
                // off leaves the old target untouched.
                final File tmpFile = File.createTempFile("at-" + target.getName(), "");
                tmpFile.deleteOnExit();
                log.debug("download to " + tmpFile);
                try (InputStream in = connection.getInputStream()) {
                    final ObservableInputStream obsIn = ObservableInputStream.create(in, new ObservableInputStream.ProgressListener() {
                        long last = -1L;

                        @Override
                        public void progress(final int bytesRead) {
                            // Fraction of Content-Length read so far, e.g. 512000 of 2048000 bytes
                            // gives 0.25; reports are limited to one per 250 ms, and the first
                            // read always reports because last starts at -1.
                            double percent = length > 0 ? (double) bytesRead / length : 0;
                            final long now = System.currentTimeMillis();
                            if (now - last > 250) {
                                last = now;
                                listener.handle(new UpdateListener.Progress(percent));
                            }
                        }
                    });
                    try (ReadableByteChannel rbc = Channels.newChannel(obsIn); FileOutputStream fos = new FileOutputStream(tmpFile)) {
                        // Asks for up to Long.MAX_VALUE bytes from offset 0 so the whole body is
                        // copied into the temp file.
                        fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                    }
                }

                log.debug("moving " + tmpFile + " to " + target);
                // REPLACE_EXISTING overwrites the old file; the ETag is stored only after the move
                // succeeds, so a failed move keeps the old ETag paired with the old file.
                Files.move(tmpFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                storeEtagFor(source, newEtag);
                listener.handle(UpdateListener.States.Downloaded);
                log.debug("download succeeded: " + source + " -> " + target.getAbsolutePath() + " (" + target.length() + " bytes)");
            } finally {
                connection.disconnect();
            }
            return true;
        } catch (final Exception e) {
            // Every exception, including the UpdaterErrors thrown above, is wrapped once more in
            // an UpdaterError naming the source.
            throw new UpdaterError("error downloading " + source, e);
        }
    }

    private void storeEtagFor(@Nonnull final URI uri, @Nonnull final String etag) {
        try {
            Files.write(etagFileFor(uri).toPath(), etag.getBytes(StandardCharsets.UTF_8));
        } catch (final IOException e) {
            // Raised as a plain RuntimeException, which download's catch turns into an
            // UpdaterError.
            throw new RuntimeException("error writing etag for " + uri, e);
        }
    }

    @Nonnull
    private Optional<String> eTagFor(@Nonnull final URI uri) {
        final File eTagFile = etagFileFor(uri);
        if (!eTagFile.isFile()) {
            return Optional.empty();
        }
        try {
            byte[] bytes = Files.readAllBytes(eTagFile.toPath());
            return Optional.of(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // An unreadable ETag file counts as no ETag, which leads to a full download.
            return Optional.empty();
        }
    }

    @Nonnull
    private File etagFileFor(@Nonnull final URI uri) {
        // Every character that is not a letter or digit becomes '-', so a URI like x:y/z.jar maps
        // to x-y-z-jar.etag in the app directory.
        final String name = uri.toString().replaceAll("[^a-zA-Z0-9]", "-");
        return new File(appDir, name + ".etag");
    }


    private int contentLengthOf(@Nonnull final HttpURLConnection connection) {
        final String lengthStr = connection.getHeaderField("Content-Length");
        try {
            System.out.println(lengthStr);
            return lengthStr == null ? -1 : Integer.parseInt(lengthStr);
        } catch (final Exception e) {
            return -1;
        }
    }
}
