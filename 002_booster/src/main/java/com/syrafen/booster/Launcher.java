/*
 * Starts the application. It refuses a 32-bit JVM on Windows and exits if another instance holds
 * the lock file in the temp directory. It then runs the updater unless told not to, with a
 * listener chosen by operating system. Next it loads the platform booster jar into a new class
 * loader and calls that jar's static create method by reflection. If that fails, it forces a fresh
 * download (unless updates are off) and tries once more, showing an error dialog if the second
 * attempt also fails.
 */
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

public final class Launcher {
    private static final String BOOSTER_CREATE_METHOD = "create";
    private static final String BOOSTER_CLASS_NAME = "com.syrafen.booster.Booster";
    private static final String UPDATE_BASE_URI = "http://downloads.example/files/";

    /** lock on booster.lock, held while this launcher runs */
    private static FileLock instanceLock;

    public static void main(@Nonnull final String[] args) throws MalformedURLException {
        checkJvm();
        final LogSink log = LogSink.SysOut();

        if (alreadyRunning()) {
            log.info("already running - exiting");
            return;
        }

        // Both flags come from Boolean.getBoolean, so they are system properties such as
        // -Dno-update=true, not program arguments; force skips the ETag check on the first update.
        final boolean noUpdate = Boolean.getBoolean("no-update");
        final Updater updater = new Updater(log, UPDATE_BASE_URI);
        updater.listener(createNotifier());
        if (!noUpdate) {
            try {
                updater.update(Boolean.getBoolean("force"));
            } catch (final UpdaterError e) {
                // An update failure is only printed, and launching goes ahead with whatever jar is
                // already on disk.
                e.printStackTrace();
            }
        }

        try {
            launchBooster();
        } catch (final LaunchingFailedException e) {
            e.printStackTrace();
            if (!noUpdate) {
                // Replaces the jar on disk whatever ETag is stored, before the second launch
                // attempt.
                updater.forceUpdate();
            }
            try {
                launchBooster();
            } catch (final LaunchingFailedException e2) {
                JOptionPane.showMessageDialog(null, "Error launching booster. Please file a bug!", "Booster", JOptionPane.ERROR_MESSAGE);
            }
        }

    }

    private static void checkJvm() {
        // Only Windows with a 32-bit data model is rejected; every other system passes this check.
        final boolean is32Bit = System.getProperty("os.name").toLowerCase().startsWith("windows") && "32".equals(System.getProperty("sun.arch.data.model"));
        if (is32Bit) {
            JOptionPane.showMessageDialog(new JFrame(), "A 64 bit Java JVM is needed to run this application.");
            System.exit(-1);
        }
    }

    private static boolean alreadyRunning() {
        boolean alreadyRunning = false;
        try {
            final File lockFile = new File(new File(System.getProperty("java.io.tmpdir")), "booster.lock");
            if (!lockFile.isFile()) {
                lockFile.createNewFile();
            }

            // The stream and lock are kept open for the life of the process, because closing the
            // stream would release the lock.
            final FileOutputStream output = new FileOutputStream(lockFile);
            final FileLock lock;
            try {
                lock = output.getChannel().tryLock();
                if (lock != null) {
                    instanceLock = lock;
                }
            } finally {
                // The stream is closed only when no lock was taken, either because another process
                // holds it or because tryLock threw.
                if (instanceLock == null) {
                    output.close();
                }
            }

            // tryLock returns null when another process already holds the lock; an IOException
            // leaves the result false, so launching goes ahead.
            alreadyRunning = lock == null;
        } catch (IOException ignore) {
            // don't treat as already running
        }

        return alreadyRunning;
    }

    @Nonnull
    private static UpdateListener createNotifier() {
        final String os = System.getProperty("os.name");
        // macOS gets the tray animation and everything else the dialog; a null os.name falls
        // through to the dialog.
        if (os != null && os.toLowerCase().startsWith("mac")) {
            return new MacOsUpdateNotifier();
        }
        return new DefaultUpdateNotifier();
    }

    private static void launchBooster()
            throws MalformedURLException {

        final File boosterJar = getBoosterJar();
        final ClassLoader classLoader = initClassLoader(boosterJar);
        startBooster(classLoader);
    }

    private static void startBooster(@Nonnull final ClassLoader classLoader) {
        try {
            // initialize=true runs the class's static initializers in the new loader; any failure
            // in lookup, invocation or create itself becomes LaunchingFailedException, which main
            // catches to retry.
            final Class<?> boosterClass = Class.forName(BOOSTER_CLASS_NAME, true, classLoader);
            final Method method = boosterClass.getMethod(BOOSTER_CREATE_METHOD);
            method.invoke(null);
        } catch (final Exception e) {
            throw new LaunchingFailedException("error launching booster", e);
        }
    }

    @Nonnull
    private static ClassLoader initClassLoader(@Nonnull final File boosterJar)
            throws MalformedURLException {

        // The launcher's own loader is the parent, so classes visible to the launcher are also
        // visible to code in the booster jar.
        return new URLClassLoader(new URL[]{boosterJar.toURI().toURL()}, Launcher.class.getClassLoader());
    }

    @Nonnull
    private static File getBoosterJar() {
        final File boosterJar = new File(UpdateUtil.getAppDir(), UpdateUtil.boosterJarForPlatform());
        if (!boosterJar.isFile()) {
            // This is a plain RuntimeException, so main's LaunchingFailedException handler does
            // not catch it.
            throw new RuntimeException("booster jar not found despite launching updater");
        }
        return boosterJar;
    }
}
