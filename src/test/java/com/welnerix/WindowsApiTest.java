/*
 * Puts SignApi on its Windows route by setting os.name before SignApi loads, then checks that
 * route's business-key encryption through SignApi and WindowsApi, and against ApiWrapperForGuomi's
 * decryption. The property only has an effect if SignApi is not yet loaded in this JVM.
 */
package com.welnerix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.cytavio.sdk.ApiWrapperForGuomi;

class WindowsApiTest {
	static {
		// read by SignApi when it loads; lower case leaves the JDK's own platform code alone
		System.setProperty("os.name", "windows");
	}

	@Test
	void windowsRouteEncryptsAndDecryptsWithTheSameBusinessKey() {
		String cipher = SignApi.encryptBytes("报文 text");
		assertEquals("报文 text", SignApi.decryptBytes(cipher));
		// Text that is not a cipher decrypts to null instead of throwing.
		assertNull(SignApi.decryptBytes("bm90IGEgY2lwaGVy"));

		Map<String, String> encrypted = WindowsApi.enEncrypt("直接 direct");
		assertEquals("0", encrypted.get("status"));
		byte[] plain = "直接 direct".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(plain, (byte[]) WindowsApi.enDecrypt(encrypted.get("cipher")).get("data"));
		// The cipher also decrypts through ApiWrapperForGuomi with SignApi.businessId, so both
		// routes share one key.
		assertArrayEquals(plain, (byte[]) ApiWrapperForGuomi.sseGMEBusinessKeyDec(SignApi.businessId, encrypted.get("cipher")).get("data"));
	}
}
