/*
 * Animates a system tray icon by cycling four image frames on a single scheduler thread. The
 * constructor loads the frames from the class path and adds the icon to the tray. start schedules
 * one frame step every 80 ms. stop cancels that step, shuts the executor down and removes the
 * icon. After stop the executor rejects new tasks, so an instance cannot be started again.
 */
package com.syrafen.booster;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.ImageIcon;

final class SystemTrayUpgradeAnimation {

    public static void main(@Nonnull String[] args) {
        // Standalone run for viewing the animation; nothing here stops it.
        new SystemTrayUpgradeAnimation().start();
    }

    private final ScheduledExecutorService scheduledExecutorService;
    private final Image[] frames;
    private final TrayIcon trayIcon;
    @Nullable
    private ScheduledFuture<?> scheduledFuture;
    private int index = 0;

    SystemTrayUpgradeAnimation() {
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        this.frames = new Image[]{
                getFrameImage("frame0.png"),
                getFrameImage("frame1.png"),
                getFrameImage("frame2.png"),
                getFrameImage("frame3.png")
        };

        this.trayIcon = new TrayIcon(frames[index]);
        trayIcon.setImageAutoSize(true);
        trayIcon.setToolTip("Upgrading Syrafen Booster...");
        try {
            // If the tray rejects the icon, the error is only printed and the object is still
            // built.
            SystemTray.getSystemTray().add(trayIcon);
        } catch (AWTException e) {
            e.printStackTrace();
        }
    }

    void start() {
        this.scheduledFuture = this.scheduledExecutorService.scheduleWithFixedDelay(() -> {
            // steps through the frames forwards and then backwards again
            this.index = (this.index + 1) % 6;
            this.trayIcon.setImage(this.frames[this.index > 3 ? 6 - this.index : this.index]);
        }, 80, 80, TimeUnit.MILLISECONDS);
    }

    void stop() {
        if (null != this.scheduledFuture) {
            // cancel(false) lets a frame step already running finish instead of interrupting it.
            this.scheduledFuture.cancel(false);
            this.scheduledFuture = null;
        }
        this.scheduledExecutorService.shutdown();
        SystemTray.getSystemTray().remove(this.trayIcon);
    }


    @Nonnull
    private static Image getFrameImage(@Nonnull final String name) {
        final ClassLoader classLoader = SystemTrayUpgradeAnimation.class.getClassLoader();
        // Frames are looked up at the class-path root by bare file name.
        final URL resource = classLoader.getResource(name);
        assert null != resource : name + " not in resources.";
        return new ImageIcon(resource).getImage();
    }
}
