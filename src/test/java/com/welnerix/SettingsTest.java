/*
 * Checks that SignApi's businessId and businessKeyToken default to the env bundle's values, that
 * only the first call of each setter takes effect, and what the logger receives.
 */
package com.welnerix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class SettingsTest {

	@Test
	void defaultsComeFromEnvPropertiesAndEachSetterTakesEffectOnce() {
		ResourceBundle env = ResourceBundle.getBundle("env");
		assertEquals(env.getString("businessId"), SignApi.businessId);
		assertEquals(env.getString("businessKeyToken"), SignApi.businessKeyToken);

		List<String> logged = new ArrayList<>();
		SignApi.setLogger(new LogInterface() {
			@Override
			public void log(String msg) {
				logged.add(msg);
			}
		});
		// The padded IP shows up trimmed in the log. The second calls of both setters change
		// nothing and log nothing, which leaves two log lines.
		SignApi.setMauthParam(" 127.0.0.1 ", 1, "dev-a", "pin-a", "id-a", 0, "ca-a.pem", "bid-a", "token-a");
		SignApi.setMauthParam("127.0.0.1", 2, "dev-b", "pin-b", "id-b", 1, "ca-b.pem", "bid-b", "token-b");
		SignApi.setRequestParam("127.0.0.1", 1234, "corp-a", "a@example.com");
		SignApi.setRequestParam("127.0.0.1", 5678, "corp-b", "b@example.com");

		// The first setMauthParam replaces the env defaults of businessId and businessKeyToken.
		assertEquals("bid-a", SignApi.businessId);
		assertEquals("token-a", SignApi.businessKeyToken);
		assertEquals(2, logged.size(), logged.toString());
		assertTrue(logged.get(0).contains("mauthIp:127.0.0.1; mauthPort:1; enName:dev-a"), logged.get(0));
		// With protocol 0 the CA file is logged as null, and neither the PIN nor the token
		// appears.
		assertTrue(logged.get(0).contains("caFile:null"), "protocol 0 drops caFile");
		assertFalse(logged.get(0).contains("pin-a") || logged.get(0).contains("token-a"), "secrets are masked");
		assertTrue(logged.get(1).contains("servicePort:1234; corpCode:corp-a"), logged.get(1));
	}
}
