/*
 * Tracks every live HTTP session in a shared list: the servlet container calls sessionCreated and
 * sessionDestroyed, which add and remove the session, and destruction also drops that session's id
 * from the TextSerenaChallenge singleton.
 */
package eu.lordedor.serena.auth.listeners;

import eu.lordedor.serena.application.captcha.TextSerenaChallenge;

import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SerenaSessionListener implements HttpSessionListener {

	public static Vector<HttpSession> activesessions = new Vector<HttpSession>();

	@Override
	public void sessionCreated(HttpSessionEvent se) {
		activesessions.add(se.getSession());
		
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		activesessions.remove(se.getSession());
		TextSerenaChallenge.getInstance().removeSession(se.getSession().getId());
		
	}
	
	public static Vector<HttpSession> getActiveSessions() {
		// Returns the live list itself, so callers see later additions and removals.
		return activesessions;
	}

}
