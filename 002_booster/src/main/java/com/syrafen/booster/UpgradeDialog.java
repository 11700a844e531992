/*
 * Shows a small always-on-top window with a 0–100 progress bar during updates. open builds and
 * shows the window synchronously on the Swing event thread and returns a wrapper, or null if
 * building it threw. progress posts bar updates asynchronously. close hides and disposes the
 * dialog and its owner frame, again waiting on the event thread. Because invokeAndWait cannot be
 * called from the event thread itself, open and close must be called from other threads.
 */
package com.syrafen.booster;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

class UpgradeDialog {

    public static void main(final String[] args) {
        // Manual check: opens the dialog for three seconds and then closes it.
        final UpgradeDialog dialog = UpgradeDialog.open();
        try {
            Thread.sleep(3000);
        } catch (final InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (dialog != null) {
            dialog.close();
        }
    }

    private final JDialog dialog;
    private final JProgressBar progressBar;

    private UpgradeDialog(
            @Nonnull final JDialog dialog,
            @Nonnull final JProgressBar progressBar) {
        this.dialog = dialog;
        this.progressBar = progressBar;
    }

    void close() {
        try {
            SwingUtilities.invokeAndWait(() -> {
                dialog.setVisible(false);
                dialog.dispose();
                // Each dialog gets its own new JFrame as owner in open, so that frame is disposed
                // here as well.
                dialog.getOwner().dispose();
            });
        } catch (InterruptedException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    @Nullable
    public static UpgradeDialog open() {
        // Carries the wrapper out of the lambda; it stays empty if anything inside throws, which
        // is how open ends up returning null.
        final AtomicReference<UpgradeDialog> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                final JDialog dialog = new JDialog(new JFrame(), "Updating Syrafen Booster");
                final JProgressBar progressBar = new JProgressBar(0, 100);

                final JPanel panel = new JPanel();

                // Reuses the first tray animation frame as the window icon, and skips it when the
                // resource is absent.
                URL imgResource = UpgradeDialog.class.getClassLoader().getResource("frame0.png");
                if (imgResource != null) {
                    final Image img = new ImageIcon(imgResource).getImage();
                    dialog.setIconImage(img);
                }

                panel.setPreferredSize(new Dimension(350, 80));
                panel.add(progressBar);
                // With no constraints, GridBagLayout centres the single progress bar in the 350x80
                // panel.
                panel.setLayout(new GridBagLayout());

                dialog.add(panel);
                dialog.setAlwaysOnTop(true);
                dialog.pack();
                dialog.setLocationRelativeTo(null);
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                dialog.setVisible(true);

                result.set(new UpgradeDialog(dialog, progressBar));
            });
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return result.get();
    }


    public void progress(final double progress) {
        SwingUtilities.invokeLater(() -> {
            if (dialog.isShowing()) {
                // progress is a fraction and ceil rounds it up, so 0.421 becomes 43 and any
                // nonzero fraction shows at least 1; updates that arrive after the dialog stops
                // showing are dropped.
                progressBar.setValue((int) Math.ceil(progress * 100));
            }
        });
    }
}
