/*
 * Callback for updater progress. A state is either a fixed step from the States enum or a Progress
 * value carrying a download fraction. None ignores everything and stands in as the default when no
 * listener is set.
 */
package com.syrafen.booster.updater;

import javax.annotation.Nonnull;

public interface UpdateListener {
    UpdateListener None = state -> {
    };

    void handle(@Nonnull State state);

    enum States implements State {
        Starting,
        TestForUpdate,
        Downloading,
        Downloaded,
        Done,
    }

    interface State {
    }

    final class Progress implements State {
        private final double progress;

        public Progress(final double progress) {
            this.progress = progress;
        }

        public double progress() {
            return progress;
        }
    }
}
