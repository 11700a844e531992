/*
 * Unchecked wrapper for a failed reflective start, which Launcher catches to retry after a forced
 * update.
 */
package com.syrafen.booster;

final class LaunchingFailedException extends RuntimeException {

    LaunchingFailedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
