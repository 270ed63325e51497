package eu.lordedor.serena.application.tokens;

import eu.lordedor.serena.application.index.util.ApplicationConfiguration;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Keeps a per-session set of one-time tokens in the session attribute "tokenMap". Every method is
 * a no-op when the USE_TOKEN parameter is "0". If reading that parameter throws, the warning is
 * logged and tokens stay enabled.
 */
public class SingleUseTokenService {

	public static final String TOKEN_QUERY_PARAM="token";
	
	private static final String TOKEN_MAP="tokenMap";
	
	static Random rand;

	static synchronized String getToken(HttpSession session) {
		
		// Se USE_TOKEN e' 0, questo servizio e' disabilitato.
		try {
			if(ApplicationConfiguration.GetInstance().getParametro("USE_TOKEN").equals("0")){
				return "";
			}
		} catch (SerenaException e) {
			LogService.getInstance().warn(e.getMessage());
		}
		
		// One generator is created lazily and shared by all sessions.
		if(rand==null){
			rand=new SecureRandom();
		}
		
		@SuppressWarnings("unchecked")
		HashSet<String> tokens=(HashSet<String>)session.getAttribute(TOKEN_MAP);

		if(tokens==null){
			tokens=new HashSet<String>();
			session.setAttribute(TOKEN_MAP, tokens);
		}
		
		// The int sum may overflow and wrap, so tokens can be negative, e.g. "-1834". Equal values
		// collapse in the set and can then be redeemed only once.
		int intToken=session.getId().hashCode()+rand.nextInt();
		String token=Integer.toString(intToken);
		
		tokens.add(token);
		
		return token;
	}

	private static synchronized boolean checkValidToken(HttpSession session, String token) {
		
		// Se USE_TOKEN e' 0, questo servizio e' disabilitato.
		try {
			if(ApplicationConfiguration.GetInstance().getParametro("USE_TOKEN").equals("0")){
				return true;
			}
		} catch (SerenaException e) {
			LogService.getInstance().warn(e.getMessage());
		}
		
		@SuppressWarnings("unchecked")
		HashSet<String> tokens=(HashSet<String>) session.getAttribute(TOKEN_MAP);
		
		// A session that never issued a token rejects every token.
		if(tokens==null)
			return false;
		
		// A matching token is removed, so each token passes exactly once.
		if(tokens.contains(token)){
			tokens.remove(token);
			return true;
		}else{
			return false;
		}
	}

	public static String addTokenToQueryString(HttpSession session,
			String queryString) {
		
		// Se USE_TOKEN e' 0, questo servizio e' disabilitato.
		try {
			if(ApplicationConfiguration.GetInstance().getParametro("USE_TOKEN").equals("0")){
				return queryString;
			}
		} catch (SerenaException e) {
			LogService.getInstance().warn(e.getMessage());
		}
		
		// A "?" anywhere in the string counts as an existing query. The "&amp;" separator suits
		// text written into HTML markup.
		if(queryString.contains("?")){
			queryString+="&amp;"+ TOKEN_QUERY_PARAM +"=";
		}else{
			queryString+="?"+ TOKEN_QUERY_PARAM +"=";
		}
		
		queryString+=SingleUseTokenService.getToken(session);
		
		return queryString;
	}

	/**
	 * Se il token fornito nella request e' corretto, 
	 * lo invalida e ritorna.
	 * Se e' sbagliato, lancia un'eccezzione.
	 */
	public static boolean checkToken(HttpServletRequest request)
			throws FailedTokenChekException {
		
		// Se USE_TOKEN e' 0, questo servizio e' disabilitato.
		try {
			if(ApplicationConfiguration.GetInstance().getParametro("USE_TOKEN").equals("0")){
				return true;
			}
		} catch (SerenaException e) {
			LogService.getInstance().warn(e.getMessage());
		}
		
		// Returns only true. Both a missing token and an unknown one throw.
		String token=request.getParameter(TOKEN_QUERY_PARAM);
		if(token!=null){
			if(SingleUseTokenService.checkValidToken(request.getSession(),token)) 
				return true;
			
			throw new FailedTokenChekException("Invalid token.");
		} else
			throw new FailedTokenChekException(
					"Request paramers do not include token parameter.");
	}
}
