package com.velsaro.exception;

/**
 * <p>
 * Thrown when a redis condition expression cannot be evaluated
 * </p>
 */
public class ExceptionRediscacheInvalid extends Exception {
	private static final long serialVersionUID = 1L;

	public ExceptionRediscacheInvalid(String message) {
		super(message);
	}
}
