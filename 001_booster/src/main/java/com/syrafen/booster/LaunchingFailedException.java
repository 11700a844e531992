/*
 * Unchecked exception for a failure to load or start the booster.
 */
package com.syrafen.booster;

public final class LaunchingFailedException extends RuntimeException {

	public LaunchingFailedException(String message) {
		super(message);
	}

	public LaunchingFailedException(String message, Throwable e) {
		super(message, e);
	}
}
