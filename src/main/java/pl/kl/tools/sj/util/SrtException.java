package pl.kl.tools.sj.util;

import java.io.IOException;

/**
 * Error in SRT data, e.g. a line or a time stamp of invalid format
 */
public class SrtException extends IOException {

	private static final long serialVersionUID = 1L;

	public SrtException(String message) {
		super(message);
	}

	public SrtException(String message, Throwable cause) {
		super(message, cause);
	}
}
