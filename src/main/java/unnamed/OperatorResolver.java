package unnamed;

import java.util.Hashtable;

/**
 * Resolves mobile country/network codes: the country calling code of an MCC, the
 * operator of an MCC/MNC pair ("TMO" for T-Mobile's own networks) and the portal
 * id of a country for the CSD document URL ($PORTAL-ID$).
 */
public final class OperatorResolver {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static OperatorResolver instance = null;

	/** MCC, country calling code. */
	private static final String[] COUNTRIES = {
		"262", "49",  // Germany
		"234", "44",  // United Kingdom
		"235", "44",
		"232", "43",  // Austria
		"204", "31",  // Netherlands
		"310", "1",   // USA
		"311", "1",
		"312", "1",
		"313", "1",
		"314", "1",
		"315", "1",
		"316", "1",
		"230", "420", // Czech Republic
		"216", "36",  // Hungary
		"260", "48",  // Poland
		"219", "385", // Croatia
		"231", "421", // Slovakia
		"297", "382", // Montenegro
		"294", "389", // Macedonia
		"226", "40",  // Romania
		"202", "30",  // Greece
	};

	/** MCC, network codes (without leading zeros), operator. */
	private static final String[] NETWORKS = {
		"262", "1 6", "TMO",
		"234", "30 31 32", "TMO",
		"232", "3 7", "TMO",
		"204", "16 20", "TMO",
		"310", "160 200 210 220 230 240 250 260 270 310 490 660 800", "TMO",
		"230", "1", "TMO",
		"216", "30", "TMO",
		"260", "2", "TMO",
		"219", "1", "TMO",
		"231", "2", "TMO",
		"297", "2", "TMO",
		"294", "1", "TMO",
		"262", "2 4 9", "VODAFONE",
		"262", "3 5 77", "E-PLUS",
		"262", "7 8 11", "O2",
		"234", "15", "VODAFONE",
		"234", "10 11", "O2",
		"234", "33 34", "ORANGE",
		"234", "20", "THREE",
		"232", "1", "A1",
		"232", "5", "ORANGE",
		"232", "10", "THREE",
		"204", "4", "VODAFONE",
		"204", "8", "KPN",
		"204", "12", "TELFORT",
		"310", "150 380 410", "AT&T",
	};

	/** Country calling code, portal id. */
	private static final String[] PORTALS = {
		"49", "TMODE",
		"44", "TMOUK",
		"43", "TMOAT",
		"31", "TMONL",
		"1", "TMOUS",
		"420", "TMOCZ",
		"36", "TMOHU",
		"48", "TMOPL",
		"385", "TMOHR",
		"421", "TMOSK",
		"382", "TMOME",
		"389", "TMOMK",
	};

	/**
	 * Keyed by MCC.
	 */
	private Hashtable countries = new Hashtable();
	/**
	 * Keyed by "MCC-MNC", with the MNC stripped of leading zeros (for example "262-1"). A later
	 * row with the same key replaces an earlier one.
	 */
	private Hashtable networks = new Hashtable();
	private Hashtable portals = new Hashtable();

	public static OperatorResolver getInstance() {
		if (instance == null) {
			instance = new OperatorResolver();
		}
		return instance;
	}

	private OperatorResolver() {
		for (int i = 0; i < COUNTRIES.length; i += 2) {
			countries.put(COUNTRIES[i], COUNTRIES[i + 1]);
		}
		for (int i = 0; i < NETWORKS.length; i += 3) {
			// The appended space lets the last code end at a space like the others: "1 6 " gives
			// "1" and "6".
			String codes = NETWORKS[i + 1] + " ";
			int start = 0;
			for (int end = codes.indexOf(' '); end != -1; end = codes.indexOf(' ', start)) {
				networks.put(NETWORKS[i] + "-" + codes.substring(start, end), NETWORKS[i + 2]);
				start = end + 1;
			}
		}
		for (int i = 0; i < PORTALS.length; i += 2) {
			portals.put(PORTALS[i], PORTALS[i + 1]);
		}
	}

	/** The country calling code of a mobile country code ("262" gives "49"), or "". */
	public String resolveCarrier(String mcc) {
		// mcc must not be null. Surrounding spaces are ignored.
		String code = (String) countries.get(mcc.trim());
		return code == null ? "" : code;
	}

	/** The operator of a network: "TMO" for T-Mobile's own networks, another name or "" otherwise. */
	public String resolveCarrier(String mcc, String mnc) {
		mnc = mnc.trim();
		// Leading zeros are dropped to match the table keys: "01" and "001" both become "1", while
		// a lone "0" stays.
		while (mnc.length() > 1 && mnc.charAt(0) == '0') {
			mnc = mnc.substring(1);
		}
		String operator = (String) networks.get(mcc.trim() + "-" + mnc);
		return operator == null ? "" : operator;
	}

	/** The portal id of a country calling code ("44" gives "TMOUK"), or "". */
	public String resolvePortalId(String operatorCode) {
		// The code is looked up exactly as given, without trimming.
		String portal = (String) portals.get(operatorCode);
		return portal == null ? "" : portal;
	}
}
