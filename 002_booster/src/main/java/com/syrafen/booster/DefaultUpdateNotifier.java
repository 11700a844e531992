/*
 * Shows a progress dialog while an update downloads: Downloading opens it once, Progress states
 * feed it a fraction, and Done closes it and forgets it.
 */
package com.syrafen.booster;

import com.syrafen.booster.updater.UpdateListener;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class DefaultUpdateNotifier implements UpdateListener {

    /**
     * Null before a download starts and again after Done, so a later download opens a new dialog
     * and Progress states with no dialog are dropped.
     */
    @Nullable
    private UpgradeDialog dialog = null;

    @Override
    public void handle(@Nonnull State state) {
        if(state == States.Downloading) {
            if(dialog == null) {
                this.dialog = UpgradeDialog.open();
            }
        } else if(state == States.Done) {
            if(dialog != null) {
                dialog.close();
                this.dialog = null;
            }
        } else if(state instanceof Progress) {
            if (dialog != null) {
                final Progress progress = (Progress) state;
                dialog.progress(progress.progress());
            }
        }
    }
}
