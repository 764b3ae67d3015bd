package com.hp.autopassj.exception.license;

/**
 * Thrown when a raw license string cannot be decrypted or its text does not parse.
 */
public class InvalidLicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidLicenseException(String message) {
		super(message);
	}

	public InvalidLicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
