/*
 * Checks the shared OperatorResolver from getInstance. The two-argument resolveCarrier maps a pair
 * of network codes to the carrier string "TMO" or to something else. The one-argument form maps
 * the first code alone to a shorter code, and resolvePortalId turns that code into a portal ID.
 * Empty or zero input gives an empty string at each step.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class OperatorResolverTest {

	private final OperatorResolver resolver = OperatorResolver.getInstance();

	@Test
	public void onlyTMobileNetworksAreTMO() {
		assertEquals("TMO", resolver.resolveCarrier("262", "01"));
		// The second code matches with or without its leading zero: "01" and "1" both give "TMO".
		assertEquals("TMO", resolver.resolveCarrier("262", "1"));
		assertEquals("TMO", resolver.resolveCarrier("234", "30"));
		assertEquals("TMO", resolver.resolveCarrier("310", "260"));
		assertEquals("TMO", resolver.resolveCarrier("204", "16"));
		// other operators in the same countries
		assertFalse("TMO".equals(resolver.resolveCarrier("262", "02")));
		assertFalse("TMO".equals(resolver.resolveCarrier("234", "15")));
		assertFalse("TMO".equals(resolver.resolveCarrier("310", "410")));
		// The digits must still match: "026" is not taken as the "260" accepted for "310" above.
		assertFalse("TMO".equals(resolver.resolveCarrier("310", "026")));
		// the MNC of T-Mobile in one country is not T-Mobile in another
		assertFalse("TMO".equals(resolver.resolveCarrier("208", "01")));
		// defaults when there is no network
		assertEquals("", resolver.resolveCarrier("0", "0"));
	}

	@Test
	public void countryCodesAndPortals() {
		assertEquals("49", resolver.resolveCarrier("262"));
		assertEquals("44", resolver.resolveCarrier("234"));
		assertEquals("44", resolver.resolveCarrier("235"));
		assertEquals("43", resolver.resolveCarrier("232"));
		assertEquals("31", resolver.resolveCarrier("204"));
		assertEquals("1", resolver.resolveCarrier("316"));
		assertEquals("", resolver.resolveCarrier("0"));
		// Two first codes can share one result, as "234" and "235" both give "44". The portal ID
		// is lowercased before comparing here, while "49" must give "TMODE" exactly.
		assertEquals("tmouk", resolver.resolvePortalId(resolver.resolveCarrier("234")).toLowerCase());
		assertEquals("TMODE", resolver.resolvePortalId("49"));
		assertEquals("", resolver.resolvePortalId(""));
	}
}
