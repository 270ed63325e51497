package eu.lordedor.serena.common;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * This class wraps a request and makes it modifiable. So no matter if the object is initialized
 * with null or an actual request, later operations on it will take place only on its params and session, 
 * thus maintaining the contract of a normal request.
 *
 */
public class FakeServletRequest extends HttpServletRequestWrapper {
	
	/**
	 * Parameters are read only from this map, never from the wrapped request.
	 */
	private Map<String, String[]> fakeParameters;
	private HttpSession fakeSession;

	/**
	 * Stands for the missing request of the no-argument constructor: every call that reaches it
	 * throws, so getSession falls back to the local session.
	 */
	private static final InvocationHandler NO_REQUEST = new InvocationHandler() {
		public Object invoke(Object proxy, Method method, Object[] args) {
			throw new UnsupportedOperationException("[FakeServletRequest] nessuna request: " + method.getName());
		}
	};

	/**
	 * Creates a new instance without a real request, i.e. the object will behave like a request
	 * which has no parameters
	 *
	 */
	public FakeServletRequest() {
		super((HttpServletRequest) Proxy.newProxyInstance(FakeServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, NO_REQUEST));
		setFakeParameters(new HashMap<String, String[]>());
	}
	
	
	/**
	 * Creates a new instance with the specified request. Its content will be duplicated, so that later
	 * access to the object will not operate on the real request content
	 * @param req
	 */
	public FakeServletRequest(HttpServletRequest req) {
		super(req);		
		// The map is copied, so setParameter and removeParameter leave the wrapped request
		// unchanged.
		setFakeParameters(new HashMap<String, String[]>(req.getParameterMap()));
	}

	/**
	 * Returns the live map: changes made by the caller show up in this request.
	 */
	public Map getParameterMap() {
		return getFakeParameters();
	}

	public String getQueryString() {
		
		String ret = "";
		// Values are not URL-encoded and order follows HashMap iteration; {a=[1,2]} gives
		// "a=1&a=2".
		for (String key : fakeParameters.keySet()) {
			for (String val : fakeParameters.get(key))
			ret += key + "=" + val + "&";
		}
		
		if (ret.isEmpty())
			return ret;
		
		// remove trailing &
		return ret.substring(0, ret.length() - 1);
		
	}
	
	/**
	 * Returns the first value of the specified parameter, or null if the parameter is not present
	 * @param name
	 * @return
	 */
	public String getParameter(String name) {
		
		String ret = null;
		
		try {
			// An absent name yields null through the caught NullPointerException.
			ret = getFakeParameters().get(name)[0];
		} catch (NullPointerException ex) { }
		
		return ret;
	}
	
	/**
	 * Sets the specified parameter to a single value
	 * @param name
	 * @param value
	 */
	public void setParameter(String name, String value) {
		
		String[] values = new String[1];
		values[0] = value;
		
		getFakeParameters().put(name, values);				
	}

	/**
	 * Removes the specified parameter
	 * @param name
	 */
	public void removeParameter(String name) {
		getFakeParameters().remove(name);
	}
	
	/**
	 * This method tries to get and return the session referred to this wrapped request
	 * If the session is unavailable, it returns the session contained locally in
	 * this class, unless there's none, in which case it instantiates a fake session and
	 * returns that
	 * @see javax.servlet.http.HttpServletRequest#getSession()
	 */
	@Override
	public HttpSession getSession() {
		
		HttpSession ret = null;
		
		try {
			// Any exception from the wrapped request falls back to a local session, created on
			// first use.
			ret = super.getSession();
		} catch (Exception ex) {			
			ret = getFakeSession();				
		}
		
		return ret;
		
	}
	
	/**
	 * Sets the session to be used instead of the one of the request
	 */
	public void setSession(HttpSession session) {
		// This session is used only when the wrapped request's getSession throws.
		setFakeSession(session);				
	}

	/**
	 * Returns the parameters of the contained request (it is a copy)
	 * @return
	 */
	private Map<String, String[]> getFakeParameters() {
		return fakeParameters;
	}
	
	/**
	 * Sets the parameters of this fake request
	 * @param fakeParameters
	 */
	private void setFakeParameters(Map<String, String[]>  fakeParameters) {
		this.fakeParameters = fakeParameters;
	}

	/**
	 * Returns the fake session if present. Instantiates a new fake session if necessary
	 * @return
	 */
	private HttpSession getFakeSession() {
		
		if (fakeSession == null)
			setFakeSession(new FakeServletSession());
		
		return fakeSession;
	}
	
	/**
	 * Sets the fake session to be used 
	 * @param fakeSession
	 */
	private void setFakeSession(HttpSession fakeSession) {
		this.fakeSession = fakeSession;
	}
}
