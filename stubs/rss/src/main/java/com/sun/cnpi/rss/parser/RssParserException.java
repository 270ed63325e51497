/* Stand-in for the com.sun.cnpi.rss RSS library, served by no registry: only the members RssModule calls, parsing RSS 2.0 with the JDK XML parser. */
package com.sun.cnpi.rss.parser;

public class RssParserException extends Exception {
	public RssParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
