/*
 * Under protocol 1, a CA file that cannot be read must make checkEnv return false instead of
 * throwing.
 */
package com.welnerix;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class MAuthContextTest {

	@Test
	void checkEnvIsFalseWhenTheMAuthContextCannotBeCreated() {
		SignApi.setMauthParam("127.0.0.1", 8443, "dev", "pin", "id", 1, "no-such-ca.pem", "bid", "token");
		assertFalse(SignApi.checkEnv());
	}
}
