/*
 * Stand-in for the Booster application, which is not part of this code. Built into a jar that the download
 * server stand-in serves as the platform's booster jar. It prints how the launcher started it, holds the lock
 * on booster.lock in java.io.tmpdir while its process runs, and stays up for -Dbooster.stay-seconds (default 0).
 */
package com.syrafen.booster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

import javax.annotation.Nonnull;

public final class Booster {

    private static FileLock lock;

    /** called by 002_booster's launcher */
    public static void create() throws IOException, InterruptedException {
        run("create()");
    }

    /** called by 001_booster's launcher */
    public void start() throws IOException, InterruptedException {
        run("start()");
    }

    private static void run(@Nonnull final String how) throws IOException, InterruptedException {
        System.out.println("Booster stand-in started through " + how);
        final File lockFile = new File(System.getProperty("java.io.tmpdir"), "booster.lock");
        lock = new FileOutputStream(lockFile).getChannel().tryLock();
        Thread.sleep(Long.getLong("booster.stay-seconds", 0L) * 1000L);
    }
}
