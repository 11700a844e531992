/*
 * Runs a tray icon animation from the Downloading state until Done, keeping at most one running;
 * Progress and other states are ignored.
 */
package com.syrafen.booster;

import com.syrafen.booster.updater.UpdateListener;

import javax.annotation.Nonnull;

final class MacOsUpdateNotifier implements UpdateListener {

    SystemTrayUpgradeAnimation animation = null;

    @Override
    public void handle(@Nonnull State state) {
        if (state == States.Downloading && animation == null) {
            animation = new SystemTrayUpgradeAnimation();
            animation.start();
        } else if (state == States.Done && null != animation) {
            animation.stop();
            animation = null;
        }
    }
}
