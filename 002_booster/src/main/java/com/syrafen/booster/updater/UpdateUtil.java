/*
 * Locates the per-user application directory and picks the booster jar file name from os.name.
 * getAppDir creates a .syrafen folder under user.home on first use. It throws UpdaterError when
 * home is missing, is not a directory, or the folder cannot be made.
 */
package com.syrafen.booster.updater;

import java.io.File;

import javax.annotation.Nonnull;

public final class UpdateUtil {

    public static final String LAUNCHER_JAR = "launcher.jar";
    private static final String MAC_OS_X = "mac os x";
    private static final String LINUX = "linux";
    private static final String WINDOWS = "windows";

    public static String boosterJarForPlatform() {
        final String os = System.getProperty("os.name").toLowerCase();
        if (os.startsWith(WINDOWS)) {
            return "booster-swt-windows.jar";
        } else if (os.startsWith(LINUX)) {
            return "booster-swt-linux.jar";
        } else {
            // Any system not starting with windows or linux, macOS included, gets the AWT jar.
            return "booster-awt.jar";
        }
    }

    @Nonnull
    public static File getAppDir() {
        final String home = System.getProperty("user.home");
        if (home == null) {
            throw new UpdaterError("unable to determine users home directory");
        }
        final File dir = new File(home);
        if (!dir.isDirectory()) {
            throw new UpdaterError("user home directory is not a directory: " + dir.getAbsolutePath());
        }
        final File appDir = new File(dir, ".syrafen");
        // mkdirs runs only when the folder is missing, so an existing directory is returned at
        // once.
        if (!appDir.isDirectory() && !appDir.mkdirs()) {
            throw new UpdaterError("error creating syrafen directory in " + appDir.getAbsolutePath());
        }
        return appDir;
    }
}
