/*
 * Checks which booster jar name each operating system gets, and that a user home that is a plain
 * file makes getAppDir fail.
 */
package com.syrafen.booster.updater;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public final class UpdateUtilTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void boosterJarIsChosenByPlatform() {
        final String os = System.getProperty("os.name");
        // System properties are shared by the whole JVM, so each changed one is restored in
        // finally for the tests that follow.
        try {
            System.setProperty("os.name", "Windows 10");
            assertEquals("booster-swt-windows.jar", UpdateUtil.boosterJarForPlatform());
            System.setProperty("os.name", "Linux");
            assertEquals("booster-swt-linux.jar", UpdateUtil.boosterJarForPlatform());
            System.setProperty("os.name", "Mac OS X");
            // Only macOS gets the AWT jar; Windows and Linux each get their own SWT jar.
            assertEquals("booster-awt.jar", UpdateUtil.boosterJarForPlatform());
        } finally {
            System.setProperty("os.name", os);
        }
    }

    @Test
    public void userHomeThatIsNoDirectoryIsAnError() throws IOException {
        final String home = System.getProperty("user.home");
        try {
            // newFile creates an empty regular file, so the home exists but is no directory.
            System.setProperty("user.home", folder.newFile().getPath());
            assertThrows(UpdaterError.class, UpdateUtil::getAppDir);
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
