/*
 * Stand-in for the Renren Connect SDK (com.renren.api.connect.android), written from
 * this app's calls (PhotoView); not the published SDK. No network: nothing here opens
 * a connection.
 */
package com.renren.api.connect.android.exception;

/** An error answer of the Renren service. */
public class RenrenError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RenrenError(String message) {
		super(message);
	}
}
