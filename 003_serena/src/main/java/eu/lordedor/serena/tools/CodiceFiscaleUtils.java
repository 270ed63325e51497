package eu.lordedor.serena.tools;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class CodiceFiscaleUtils {

    private static final List<Character> vocali = Arrays.asList('A', 'E', 'I', 'O', 'U');
    private static final List<Character> mesi = Arrays.asList('A', 'B', 'C',
	    'D', 'E', 'H', 'L', 'M', 'P', 'R', 'S', 'T');
    private static final List<Character> caratteri = Arrays.asList('A', 'B',
	    'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
	    'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1',
	    '2', '3', '4', '5', '6', '7', '8', '9');

    /**
     * Joins three surname letters, three name letters, five date characters, the place code
     * exactly as given, and a check letter computed over all of them.
     */
    public static String buildCode(String cognome, String nome, String sesso,
	    GregorianCalendar data_nascita, String comune) {

	String ret = getCodedSurName(cognome);
	ret += getCodedName(nome);

	ret += getCodedDateOfBirth(data_nascita, sesso);

	ret += comune;

	ret += getControlChar(ret);

	return ret;
    }

    private static char getControlChar(String parCF) {
	String cf = parCF;
	// Indexed in the same order as caratteri: one value per letter, then one per digit.
	int[] ValoriDispari = { 1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18,
		20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25, 24, 23, 1, 0, 5, 7, 9,
		13, 15, 17, 19, 21 };
	int[] ValoriPari = new int[36];

	// Even-position values: A..Z map to 0..25 and digits 0..9 map to 0..9.
	for (int i = 0; i < 26; i++)
	    ValoriPari[i] = i;
	for (int i = 26; i < 36; i++)
	    ValoriPari[i] = i - 26;

	char[] caratteriCF = cf.toCharArray();
	int valore = 0;
	for (int i = 0; i < caratteriCF.length; i++) {
	    // (i + 1) % 2 == 0 marks a 1-based even position, so the first character counts as odd.
	    if ((i + 1) % 2 == 0) {
		for (int j = 0; j < caratteri.size(); j++) {
		    // Characters not in caratteri, such as lowercase letters in comune, add nothing.
		    if (caratteriCF[i] == caratteri.get(j)) {
			valore += ValoriPari[j];
		    }
		}
	    } else {
		for (int j = 0; j < caratteri.size(); j++) {
		    if (caratteriCF[i] == caratteri.get(j)) {
			valore += ValoriDispari[j];
		    }
		}
	    }
	}
	// Example: a sum of 53 gives 53 % 26 = 1, so the check letter is B.
	valore = valore % 26;
	return (char) ('A' + valore);
    }

    private static String getCodedDateOfBirth(GregorianCalendar data, String sex) {
	String ret;
	ret = "" + data.get(Calendar.YEAR);
	// Keeps the last two digits of the year: 1980 gives 80.
	ret = ret.substring(ret.length() - 2);
	// Calendar.MONTH is 0-based, so January maps to A and September (8) maps to P.
	ret += mesi.get(data.get(Calendar.MONTH));
	int day = data.get(Calendar.DAY_OF_MONTH);
	// Only "f" or "F" adds 40 (day 2 becomes 42); any other value is treated
	// as male.
	if (sex.equalsIgnoreCase("f"))
	    day += 40;
	String d = "" + day;
	// Pads days 1..9 to two digits, so 2 becomes 02.
	if (d.length() < 2) {
	    d = "0" + d;
	}
	ret += d;
	return ret;
    }

    public static String getCodedSurName(String surname) {
	String ret = "";
	// normalizzo il nome
	surname = normalize(surname);
	surname = surname.replace(" ", "");

	// recupero le consonanti
	char[] consonanti = getConsonanti(surname);
	char[] vocali = getVocali(surname);

	// Consonants come first in order, then vowels, then X padding to exactly three letters.
	// Example: BIANCHI gives BNC.
	for (char carattere : consonanti) {
	    ret += carattere;
	    if (ret.length() == 3)
		break;
	}
	if (ret.length() < 3) {
	    // aggiungo le vocali
	    for (char carattere : vocali) {
		ret += carattere;
		if (ret.length() == 3)
		    break;
	    }
	}
	while (ret.length() < 3)
	    ret += 'X';

	return ret;
    }

    private static String normalize(String input) {
	// passa tutto in maiuscolo ed elimina gli spazi
	String ret = input.toUpperCase();
	ret = ret.replace(" ", "");
	return ret;
    }

    private static char[] getConsonanti(String input) {
	String ret = "";
	for (char c : input.toCharArray()) {
	    // Only A..Z and digits pass, so accented letters are dropped and digits count as
	    // consonants.
	    if (caratteri.contains(c) && !vocali.contains(c)) {
		ret += c;
	    }
	}
	return ret.toCharArray();
    }

    private static char[] getVocali(String input) {
	String ret = "";
	for (char c : input.toCharArray()) {
	    if (vocali.contains(c)) {
		ret += c;
	    }
	}
	return ret.toCharArray();
    }

    public static String getCodedName(String name) {
	String ret = "";

	// normalizzo il nome
	name = normalize(name);
	name = name.replace(" ", "");

	// recupero le consonanti
	char[] consonanti_nome = getConsonanti(name);
	char[] vocali_nome = getVocali(name);

	// With four or more consonants the code uses the 1st, 3rd and 4th (FRANCESCO gives FNC).
	// Otherwise the surname rule applies (LUCA gives LCU).
	if (consonanti_nome.length < 4) {
	    for (char carattere : consonanti_nome) {
		ret += carattere;
		if (ret.length() == 3)
		    break;
	    }
	    if (ret.length() < 3) {
		// aggiungo le vocali
		for (char carattere : vocali_nome) {
		    ret += carattere;
		    if (ret.length() == 3)
			break;
		}
	    }
	    while (ret.length() < 3)
		ret += 'X';

	    return ret;
	} else {
	    ret = "" + consonanti_nome[0] + consonanti_nome[2]
		    + consonanti_nome[3];
	}
	return ret;
    }

    public static void main(String[] args) {
	// Month 8 is September, because Calendar months start at 0.
	GregorianCalendar calendar = new GregorianCalendar(1980, 8, 2);
	String cf = CodiceFiscaleUtils.buildCode("bianchi", "luca", "m",
		calendar, "F206");
	System.out.println(cf);
    }

    public static boolean isAValidTaxCode(String cf) {
	/*
	 * number[i] corrisponde al valore dispari della lettera c, dove
	 * i = c - 'A'
	 */
	final char[] number = {
		1, 0, 5, 7, 9, 13, 15, 17, 19, 21, // A..J
		2, 4, 18, 20, 11, 3, 6, 8, 12, 14, // K..T
		16, 10, 22, 25, 24, 23 // U..Z
	};

	String cf2 = cf.toUpperCase();
	try {
	    int i;
	    // la stringa deve essere lunga 16 caratteri e deve contenere
	    // caratteri tra '0' e '9' oppure tra 'A' e 'Z'
	    if (cf2.length() > 16)
		return false;
	    for (i = 0; i < 16; i++) {
		// Input shorter than 16 throws IndexOutOfBoundsException here and is routed to the VAT
		// check. Longer input has already been rejected.
		char c = cf2.charAt(i);
		if ((c < '0' || c > '9') && (c < 'A' || c > 'Z'))
		    return false;
	    }
	    int s = 0;
	    // calcola i valori pari
	    for (i = 1; i <= 13; i += 2) {
		// Indexes 1..13 step 2 are the even positions; a digit counts its value, a letter counts
		// 0..25.
		char c = cf2.charAt(i); // c e' pari
		if (c >= '0' && c <= '9')
		    s += c - '0'; // converte c in numero
		else
		    s += c - 'A'; // converte c in numero
	    }
	    for (i = 0; i <= 14; i += 2) {
		// Indexes 0..14 step 2 are the odd positions. A digit is shifted to the letter at the same
		// offset, so '0' uses the value of A.
		char c = cf2.charAt(i); // c e' dispari
		if (c >= '0' && c <= '9')
		    c = (char) (c - '0' + 'A'); // converte c in 'A'..'Z'
		s += number[c - 'A']; // converte c in numero
	    }
	    // Index 15 must equal the check letter; the comparison uses the uppercased copy.
	    if ('A' + (s % 26) != cf2.charAt(15))
		return false;
	} catch (IndexOutOfBoundsException e) {
	    // Short input is validated as an 11-digit VAT number instead, using the original string.
	    return isAValidVAT(cf);
	}
	return true;
    }

    public static Boolean isAValidVAT(String pi) {
	int i, c, s;
	if (pi.length() == 0)
	    return false;
	if (pi.length() != 11)
	    return false;
	for (i = 0; i < 11; i++) {
	    if (pi.charAt(i) < '0' || pi.charAt(i) > '9')
		return false;
	}
	s = 0;
	// Digits at even indexes 0..8 are added unchanged.
	for (i = 0; i <= 9; i += 2)
	    s += pi.charAt(i) - '0';
	for (i = 1; i <= 9; i += 2) {
	    // Digits at odd indexes 1..9 are doubled and reduced by 9 when above 9, so 7 gives 14,
	    // then 5.
	    c = 2 * (pi.charAt(i) - '0');
	    if (c > 9)
		c = c - 9;
	    s += c;
	}
	// The last digit must equal (10 - s % 10) % 10: a sum of 30 requires 0 and a sum of 37
	// requires 3.
	if ((10 - s % 10) % 10 != pi.charAt(10) - '0')
	    return false;
	return true;
    }

}
