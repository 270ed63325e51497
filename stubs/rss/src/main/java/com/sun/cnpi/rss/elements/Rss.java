/* Stand-in for the com.sun.cnpi.rss RSS library, served by no registry: only the members RssModule calls, parsing RSS 2.0 with the JDK XML parser. */
package com.sun.cnpi.rss.elements;

public class Rss {
	private final Channel channel;

	public Rss(Channel channel) {
		this.channel = channel;
	}

	public Channel getChannel() {
		return channel;
	}
}
