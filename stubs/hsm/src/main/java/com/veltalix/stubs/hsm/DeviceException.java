/*
 * Stand-in for the hardware security module behind the caviumjca native library, used for
 * development and tests only; it is not the real device. A refused device call.
 */
package com.veltalix.stubs.hsm;

/**
 * Ends a device call with the given status code.
 */
final class DeviceException extends Exception {
	private static final long serialVersionUID = 1L;
	final int status;

	DeviceException(int status) {
		super(Integer.toHexString(status));
		this.status = status;
	}
}
