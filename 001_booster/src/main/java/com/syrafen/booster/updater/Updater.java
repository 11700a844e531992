/*
 * Downloads the platform booster jar, and a ".upd" copy of the launcher jar, from a base URI into
 * the app directory, using stored ETags so that unchanged files are skipped. update makes two
 * calls to download. Each call sends a GET, conditional on the stored ETag, and streams a 200 body
 * into a temp file while sending throttled progress events. It then moves that file over the
 * target and records the new ETag in a sidecar file. The listener receives state events
 * throughout, and any failure inside download surfaces as an UpdaterError.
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

/**
 * Stand-alone Updater for the booster. Downloads/updates booster jar in one thread synchronously.
 */
public final class Updater {

	public static void main(@Nonnull String[] args) throws IOException {
		Updater updater = new Updater(LogSink.SysOut(), UPDATE_BASE_URI);
		// Runs a non-forced update; the exit status is -1 when either file was replaced and 0 when
		// both were unchanged.
		boolean changed = updater.possiblyUpdate();
		System.exit(changed ? -1 : 0);
	}

	private static final String UPDATE_BASE_URI = "http://downloads.example/booster/";

	@Nonnull
	private final String updateBaseUri;
	private final LogSink log;
	private final File appDir;

	@Nonnull
	private UpdateListener listener = UpdateListener.None;

	public Updater(@Nonnull LogSink log, @Nonnull String updateBaseUri) {
		// Normalizes the base to end in a slash, so "a/b" becomes "a/b/" before file names are
		// appended.
		this.updateBaseUri = updateBaseUri.endsWith("/") ? updateBaseUri : updateBaseUri + "/";
		this.log = log;

		this.appDir = UpdateUtil.getAppDir();
		log.debug("using dir: " + appDir);
	}

	public void listener(@Nullable UpdateListener listener) {
		// A null listener is replaced by UpdateListener.None, so the listener field is never null.
		this.listener = (listener == null ? UpdateListener.None : listener);
	}

	public void forceUpdate() {
		update(true);
	}

	public boolean possiblyUpdate() {
		return update(false);
	}

	/** Synchronously updates booster jar. Returns true if changes were pulled. */
	public boolean update(boolean force) {

		// Starting and Done bracket the whole run; Done is sent from finally even when a download
		// throws.
		listener.handle(UpdateListener.States.Starting);
		try {
			// If this throws, the launcher download below is skipped and the error propagates to
			// the caller.
			boolean boosterUpdated = download(UpdateUtil.boosterJarForPlatform(), force);

			// self-update through .upd file
			boolean launcherUpdated = download(
					URI.create(updateBaseUri + UpdateUtil.LAUNCHER_JAR),
					new File(appDir, UpdateUtil.LAUNCHER_JAR + ".upd"),
					force);

			// Both downloads have already run, so the launcher is checked even when the booster
			// changed.
			return boosterUpdated || launcherUpdated;
		} finally {
			listener.handle(UpdateListener.States.Done);
		}
	}

	private boolean download(@Nonnull String file, boolean force) {
		File targetFile = new File(appDir, file);
		return download(URI.create(updateBaseUri + file), targetFile, force);
	}

	/** Downloads file from source to target if it has been changed. Returns true if updated, false if not changed */
	private boolean download(@Nonnull URI source, @Nonnull File target, boolean force) {
		log.debug((force ? "forced" : "possibly") + " updating " + source + " to " + target.getAbsolutePath());

		listener.handle(UpdateListener.States.TestForUpdate);

		boolean targetExists = target.isFile();
		// Without the stored ETag, the request is unconditional, so a forced update or a missing
		// target always gets a full 200 download.
		Optional<String> currentEtag = force || !targetExists
		                               ? Optional.empty()
		                               : eTagFor(source);

		log.debug("current etag: " + currentEtag);

		try {
			HttpURLConnection connection = (HttpURLConnection) source.toURL().openConnection();
			// Sent with a stored ETag, the server can answer 304 instead of sending the body
			// again.
			currentEtag.ifPresent(s -> connection.setRequestProperty("If-None-Match", s));
			connection.connect();
			try {
				final String newEtag = connection.getHeaderField("ETag");
				final int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
					// not changed
					log.debug("not changed: " + source);
					listener.handle(UpdateListener.States.Done);
					return false;
				} else if (responseCode == HttpURLConnection.HTTP_OK) {
					log.debug("file changed. downloading...");

					// changed
					final int length = contentLengthOf(connection);

					// A 200 without an ETag is rejected before anything is written, since none
					// could be stored for the next check.
					if (newEtag == null) {
						throw new UpdaterError("server did not send etag for " + source);
					}

					listener.handle(UpdateListener.States.Downloading);
					// download to temp file
					File tmpFile = File.createTempFile("at-" + target.getName(), "");
					tmpFile.deleteOnExit();
					log.debug("download to " + tmpFile);

					try (
							InputStream in = connection.getInputStream();
							ReadableByteChannel rbc = Channels.newChannel(ObservableInputStream.create(
									in,
									new ObservableInputStream.ProgressListener() {
										// Starts at -1, so the first progress call always reports.
										long last = -1;

										@Override
										public void progress(int bytesRead) {
											// Fraction from 0 to 1, e.g. 512 of 2048 bytes gives
											// 0.25; an unknown or zero length reports 0.
											final double percent = length > 0 ? (double) bytesRead / length : 0;

											final long now = System.currentTimeMillis();
											// Throttles listener calls to at most one per 250 ms.
											if (now - last > 250) { // sample every 250ms
												last = now;
												Updater.this.listener.handle(new UpdateListener.Progress(percent));
											}
										}
									}));
							FileOutputStream fos = new FileOutputStream(tmpFile))
					{
						fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
					}

					log.debug("moving " + tmpFile + " to " + target);

					// after successful download. use temp file
					Files.move(tmpFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);

					// store new etag when file has been updated
					storeEtagFor(source, newEtag);

					// The ETag is stored only after the move succeeds, so a failed move leaves the
					// old ETag and the file is fetched again next time.
					listener.handle(UpdateListener.States.Downloaded);

					log.debug("download succeeded: " + source + " -> " + target.getAbsolutePath() + " (" + target.length() + " bytes)");
					return true;
				} else {
					throw new UpdaterError("error downloading " + source + ": response code " + responseCode);
				}
			} finally {
				connection.disconnect();
			}

		} catch (Exception e) {
			// Every failure in this method, including the UpdaterErrors thrown above, is wrapped
			// here with the source URI.
			throw new UpdaterError("error downloading " + source, e);
		}
	}

	private void storeEtagFor(@Nonnull URI uri, @Nonnull String etag) {
		try {
			Files.write(
					etagFileFor(uri).toPath(),
					etag.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException("error writing etag for " + uri, e);
		}
	}

	@Nonnull
	private Optional<String> eTagFor(@Nonnull URI uri) {
		File eTagFile = etagFileFor(uri);
		if (!eTagFile.isFile()) {
			return Optional.empty();
		}
		try {
			final byte[] bytes = Files.readAllBytes(eTagFile.toPath());
			return Optional.of(new String(bytes, StandardCharsets.UTF_8));
		} catch (IOException e) {
			// An unreadable ETag file is treated as absent, which forces a full download.
			return Optional.empty();
		}
	}

	@Nonnull
	private File etagFileFor(@Nonnull URI uri) {
		String name = uri.toString().replaceAll("[^a-zA-Z0-9]", "-");
		return new File(appDir, name + ".etag");
	}

	private int contentLengthOf(@Nonnull HttpURLConnection connection) {
		String lengthStr = connection.getHeaderField("Content-Length");
		try {
			System.out.println(lengthStr);
			// A missing or unparsable header gives -1.
			return lengthStr == null ? -1 : Integer.parseInt(lengthStr);
		} catch (Exception e) {
			return -1;
		}
	}
}
