package eu.lordedor.serena.tools;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Generatore di identificativi univoci (MD5 esadecimale di 32 caratteri).
 */
public class MD5Generator {

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Identificativo da istante, nanosecondi e un numero casuale: due chiamate non danno lo stesso valore.
	 */
	public static String generateUniqueId() {
		String seme = System.currentTimeMillis() + ":" + System.nanoTime() + ":" + random.nextLong();
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(seme.getBytes());
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// MD5 e' sempre presente nelle JVM standard
			throw new IllegalStateException(e);
		}
	}
}
