/*
 * Checks that HttpConnector.formatHttpDate renders epoch milliseconds as RFC 1123 text in GMT,
 * both at zero and at a later instant.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class HttpConnectorTest {

	@Test
	public void httpDatesAreRfc1123() {
		assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", HttpConnector.formatHttpDate(0L));
		// 2024-03-05 09:07:03 GMT
		assertEquals("Tue, 05 Mar 2024 09:07:03 GMT", HttpConnector.formatHttpDate(1709629623000L));
	}
}
