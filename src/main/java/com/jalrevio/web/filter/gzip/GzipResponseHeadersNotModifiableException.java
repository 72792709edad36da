/*
 * ServletException subtype that carries only a message and adds no behaviour.
 */
package com.jalrevio.web.filter.gzip;

import javax.servlet.ServletException;

public class GzipResponseHeadersNotModifiableException extends ServletException {

	public GzipResponseHeadersNotModifiableException(final String message) {
		super(message);
	}

}
