/*
 * Drives both update notifiers through downloading, progress and done, checking the dialog or tray
 * icon each one shows; the tray test assumes the tray holds no other icon.
 */
package com.syrafen.booster;

import com.syrafen.booster.updater.UpdateListener;

import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

/** Needs a display, and a system tray running on it. */
public final class NotifierTest {

    @Test
    public void defaultNotifierShowsProgressDialogWhileDownloading() throws Exception {
        final DefaultUpdateNotifier notifier = new DefaultUpdateNotifier();
        notifier.handle(UpdateListener.States.Downloading);
        JDialog dialog = null;
        // Keeps the last showing dialog found among all windows.
        for (final Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) {
                dialog = (JDialog) window;
            }
        }
        assertNotNull(dialog);

        notifier.handle(new UpdateListener.Progress(0.5));
        // The empty task on the event thread returns only after events queued before it have run,
        // so the bar is read after any update the notifier posted there.
        SwingUtilities.invokeAndWait(() -> {
        });
        final JPanel panel = (JPanel) dialog.getContentPane().getComponent(0);
        // A fraction of 0.5 is expected as bar value 50, inside the panel that is the content
        // pane's first component.
        assertEquals(50, ((JProgressBar) panel.getComponent(0)).getValue());

        notifier.handle(UpdateListener.States.Done);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void macOsNotifierAnimatesTrayIconWhileDownloading() throws Exception {
        final MacOsUpdateNotifier notifier = new MacOsUpdateNotifier();
        notifier.handle(UpdateListener.States.Downloading);
        final TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        assertEquals(1, icons.length);
        final Image first = icons[0].getImage();
        // After 200 ms an animated icon must hold a different image object.
        Thread.sleep(200);
        assertNotSame(first, icons[0].getImage());

        notifier.handle(UpdateListener.States.Done);
        assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
    }
}
