/*
 * Unchecked error for update failures, from a missing home directory to failed downloads; Launcher
 * catches it around the first update.
 */
package com.syrafen.booster.updater;

public final class UpdaterError extends RuntimeException {
    public UpdaterError() {
    }

    public UpdaterError(String message) {
        super(message);
    }

    public UpdaterError(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdaterError(Throwable cause) {
        super(cause);
    }
}
