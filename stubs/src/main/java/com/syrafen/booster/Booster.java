/*
 * Stand-in for the Booster application, which is not part of this code. Built into a jar that the download
 * server stand-in serves as the platform's booster jar. It prints how the launcher started it and stays up for
 * -Dbooster.stay-seconds (default 0).
 */
package com.syrafen.booster;

import javax.annotation.Nonnull;

public final class Booster {

    /** called by 002_booster's launcher */
    public static void create() throws InterruptedException {
        run("create()");
    }

    /** called by 001_booster's launcher */
    public void start() throws InterruptedException {
        run("start()");
    }

    private static void run(@Nonnull final String how) throws InterruptedException {
        System.out.println("Booster stand-in started through " + how);
        Thread.sleep(Long.getLong("booster.stay-seconds", 0L) * 1000L);
    }
}
