package com.syrafen.booster;

import com.syrafen.booster.updater.LogSink;
import com.syrafen.booster.updater.UpdateListener;
import com.syrafen.booster.updater.UpdateUtil;
import com.syrafen.booster.updater.Updater;
import com.syrafen.booster.updater.UpdaterError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileLock;

import javax.annotation.Nonnull;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Application launcher. Updates the booster and launches it afterwards.
 */
public final class Launcher {

	/** name of #start() method in Booster class */
	private static final String BOOSTER_START_METHOD = "start";

	/** Booster class name */
	private static final String BOOSTER_CLASS_NAME = "com.syrafen.booster.Booster";

	private static final String UPDATE_BASE_URI = "http://downloads.example/booster/";

	/** lock on booster.lock, held while this launcher runs */
	private static FileLock instanceLock;

	/**
	 * Startup method.
	 */
	public static void main(@Nonnull String[] args) throws MalformedURLException {
		// On Windows only, a 32-bit JVM gets a dialog and exits with status -1. Other systems skip
		// this check.
		if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
			if ("32".equals(System.getProperty("sun.arch.data.model"))) {
				JOptionPane.showMessageDialog(new JFrame(), "A 64 bit Java JVM is needed to run this application.");
				System.exit(-1);
			}
		}

		LogSink log = LogSink.SysOut();

		Updater updater = new Updater(log, UPDATE_BASE_URI);

		// A second instance returns before any update, so only the lock holder downloads or
		// replaces jars.
		if (alreadyRunning()) {
			log.info("already running - exiting");
			return;
		}

		UpdateListener listener = createNotifier();
		updater.listener(listener);

		try {
			// force comes from the system property -Dforce=true, not from args. Update errors are
			// only printed, so the jar already on disk is still launched.
			updater.update(Boolean.getBoolean("force"));
		} catch (UpdaterError e) {
			e.printStackTrace();
		}
		// A failed launch forces a full download and launches once more. A second failure leaves
		// main.
		try {
			launchBooster();
		} catch (LaunchingFailedException e) {
			e.printStackTrace();
			updater.forceUpdate();
			launchBooster();
		}
	}

	private static boolean alreadyRunning() {
		try {
			// All launchers sharing this temp dir contend for one file. An IOException counts as
			// not running.
			File lockFile = new File(new File(System.getProperty("java.io.tmpdir")), "booster.lock");

			if (!lockFile.isFile()) {
				lockFile.createNewFile();
			}

			FileOutputStream output = new FileOutputStream(lockFile);
			try {
				FileLock lock = output.getChannel().tryLock();
				if (lock != null) {
					instanceLock = lock;
				}

				return lock == null;
			} finally {
				// The stream stays open while the lock is held, because closing its channel would
				// release the lock.
				if (instanceLock == null) {
					output.close();
				}
			}

		} catch (IOException e) {
			return false;
		}
	}

	@Nonnull
	private static UpdateListener createNotifier() {
		String os = System.getProperty("os.name");
		if (os != null && os.toLowerCase().startsWith("mac")) {
			return new MacOsUpdateNotifier();
		}

		// fallback notifier
		return new DefaultUpdateNotifier();
	}

	/**
	 * Launches booster in a separate class loader.
	 * @throws MalformedURLException
	 */
	private static void launchBooster() throws
	                                    MalformedURLException
	{
		File boosterJar = getBoosterJar();

		ClassLoader classLoader = initClassLoader(boosterJar);

		startBooster(classLoader);
	}

	/**
	 * Starts booster using the given class loader fresh for each launch.
	 */
	private static void startBooster(@Nonnull ClassLoader classLoader) {
		try {
			// init new class from booster jar using the classloader
			Class<?> boosterClass = Class.forName(
					BOOSTER_CLASS_NAME, true, // init booster class in the given class loader
					classLoader);

			// get start-method and create new booster instance
			Method method = boosterClass.getDeclaredMethod(BOOSTER_START_METHOD);

			Object instance = boosterClass.newInstance(); // create new booster instance each time
			method.invoke(instance);
		} catch (Exception e) {
			// Exceptions thrown by start itself also arrive here wrapped, so they too trigger the
			// forced update and retry.
			throw new LaunchingFailedException("error launching booster", e);
		}
	}

	/**
	 * Init class loader for the given booster jar
	 * @throws MalformedURLException
	 */
	@Nonnull
	private static ClassLoader initClassLoader(@Nonnull File boosterJar) throws MalformedURLException {
		// A new loader per launch means the retry reads the freshly downloaded jar instead of
		// classes already loaded.
		return new URLClassLoader(new URL[] { boosterJar.toURI().toURL() }, Launcher.class.getClassLoader());
	}

	/**
	 * Gets booster jar and checks if it exists. Returns file.
	 */
	@Nonnull
	private static File getBoosterJar() {
		File boosterJar = new File(UpdateUtil.getAppDir(), UpdateUtil.boosterJarForPlatform());
		if (boosterJar.isFile()) {
			return boosterJar;
		}

		// This is not a LaunchingFailedException, so a missing jar gets no forced-update retry.
		throw new RuntimeException("booster jar not found despite launching updater");
	}
}
