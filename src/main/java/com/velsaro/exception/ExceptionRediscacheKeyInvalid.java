package com.velsaro.exception;

/**
 * <p>
 * Thrown when a redis key template resolves to an invalid key
 * </p>
 */
public class ExceptionRediscacheKeyInvalid extends Exception {
	private static final long serialVersionUID = 1L;

	public ExceptionRediscacheKeyInvalid(String message) {
		super(message);
	}
}
