/*
 * Runs SignApi against a BankService on a free port, using the registration code the service
 * issues for the env bundle's enName. Tests that involve registration first delete the device
 * store in the temp directory, so each starts unregistered. setInStore edits that Properties file
 * directly to force an expired certificate or a wrong PIN hash. Covers monthly log files,
 * encryption round trips, framing, the checkEnv and envInit branches, signing and the signed
 * exchange.
 */
package com.welnerix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.BankService;

class SignApiTest {
	private static final String TMP = System.getProperty("java.io.tmpdir");
	/**
	 * The tests rely on SignApi keeping its device store at this path; deleting the file
	 * unregisters the device.
	 */
	private static final File STORE = new File(TMP, "net_mauth.store_yqzl");
	private static final String ISSUED_CODE = BankService.registerCode(ResourceBundle.getBundle("env").getString("enName"));
	private static final String REQUEST = "<Request>\n<Head><BusiCode>YQ0001</BusiCode><CorpSerialNo>42</CorpSerialNo></Head>\n</Request>";
	private static final String DECLARED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + REQUEST;

	@BeforeAll
	static void startService() throws Exception {
		// The service picks its own port and is given SignApi's business ID and key token.
		int port = BankService.start(0, SignApi.businessId, SignApi.businessKeyToken).getLocalPort();
		SignApi.setRequestParam("127.0.0.1", port, "TESTCORP", "device@example.com");
	}

	@Test
	void logAppendsToThisMonthsFileDropsLastMonthsAndCallsTheLogger() throws Exception {
		// Files are named by two-digit month, for example "05-yqzl_info.log". Calendar.add rolls
		// January back to December, which gives "12" for last month's file.
		SimpleDateFormat month = new SimpleDateFormat("MM");
		Calendar calendar = Calendar.getInstance();
		File current = new File(TMP, month.format(calendar.getTime()) + "-yqzl_info.log");
		calendar.add(Calendar.MONTH, -1);
		File last = new File(TMP, month.format(calendar.getTime()) + "-yqzl_info.log");
		assertTrue(last.createNewFile());
		List<String> logged = new ArrayList<>();
		SignApi.setLogger(new LogInterface() {
			@Override
			public void log(String msg) {
				logged.add(msg);
			}
		});
		SignApi.log("日志 line");
		// Resetting the logger keeps later tests from writing into this list.
		SignApi.setLogger(null);

		assertEquals(Collections.singletonList("日志 line"), logged);
		assertFalse(last.exists());
		assertTrue(new String(Files.readAllBytes(current.toPath()), StandardCharsets.UTF_8).endsWith(": 日志 line\n"));
	}

	@Test
	void encryptBytesThenDecryptBytesGivesTheTextBack() {
		String cipher = SignApi.encryptBytes("报文 text");
		assertFalse(cipher.contains("text"));
		assertEquals("报文 text", SignApi.decryptBytes(cipher));
	}

	@Test
	void socketCallSendsTheFrameAndReturnsAllItReads() {
		String answer = SignApi.socketCall(SignApi.encryptBytes("{\"msg\":\"" + REQUEST + "\"}"));
		// The first 8 characters give the length of the rest: "00000012" precedes 12 characters.
		assertEquals(answer.length() - 8, Integer.parseInt(answer.substring(0, 8)));
		assertTrue(SignApi.decryptBytes(answer.substring(8)).contains("<CorpSerialNo>42</CorpSerialNo>"));
	}

	@Test
	void commonRequestReturnsTheDecryptedAnswer() {
		// The service echoes the request head, so BusiCode in the answer shows that the XML
		// declaration did not stop the request.
		String response = SignApi.commonRequest(DECLARED);
		assertTrue(response.contains("<BusiCode>YQ0001</BusiCode>"), response);
		assertTrue(response.contains("<Status>S</Status>"), response);
	}

	@Test
	void checkEnvIsFalseOnAFreshStoreUntilEnvInitRegisters() throws Exception {
		STORE.delete();
		assertFalse(SignApi.checkEnv());
		assertTrue(SignApi.envInit(ISSUED_CODE));
		assertTrue(SignApi.checkEnv());
	}

	@Test
	void envInitBranchesByErrorCode() throws Exception {
		STORE.delete();
		SignApi.checkEnv();
		// A code the service never issued throws with the error code in hex in its message, and
		// checkEnv stays false.
		Exception refused = assertThrows(Exception.class, () -> SignApi.envInit("MADEUP01"));
		assertTrue(refused.getMessage().contains("0x0A030001"), refused.getMessage());
		assertFalse(SignApi.checkEnv());

		assertTrue(SignApi.envInit(ISSUED_CODE));
		// Once the device is registered with a valid certificate, envInit succeeds whatever code
		// it is given.
		assertTrue(SignApi.envInit("MADEUP01"), "a registered device with its certificate needs no code");

		// An expiry of 0 ms lies in the past, so checkEnv fails until envInit downloads the
		// certificate again.
		setInStore("certExpiry", "0");
		assertFalse(SignApi.checkEnv());
		assertTrue(SignApi.envInit("MADEUP01"), "an expired certificate is downloaded again");
		assertTrue(SignApi.checkEnv());
	}

	@Test
	void signatureRegistersAgainWhenSigningFailsAndVerifyHoldsOnlyForTheText() throws Exception {
		STORE.delete();
		SignApi.checkEnv();
		String sign = SignApi.signature("签名原文");
		assertTrue(SignApi.verify("签名原文", sign));
		assertFalse(SignApi.verify("签名原文!", sign));

		byte[] plain = "bytes".getBytes(StandardCharsets.UTF_8);
		// The byte[] overloads are checked on their own; changing one letter, "bytes" to "bytez",
		// must fail verification.
		String deprecatedSign = SignApi.signature(plain);
		assertTrue(SignApi.verify(plain, deprecatedSign));
		assertFalse(SignApi.verify("bytez".getBytes(StandardCharsets.UTF_8), deprecatedSign));
	}

	@Test
	void signatureWithRegisterRegistersThroughTheServiceThenSigns() {
		STORE.delete();
		// No checkEnv or envInit first: on a deleted store, signatureWithRegister has to register
		// by itself.
		String sign = SignApi.signatureWithRegister("原文");
		assertNotNull(sign);
		assertTrue(SignApi.verify("原文", sign));
	}

	@Test
	void signVerifyRequestReturnsTheServicesVerifiedResponse() throws Exception {
		STORE.delete();
		// The text holds a quote and a backslash, which must survive JSON escaping in signData.
		String response = SignApi.signVerifyRequest(DECLARED, "原文 \"quoted\" \\");
		assertTrue(response.startsWith("<Response>") && response.endsWith("</Response>"), response);
		assertTrue(response.contains("<CorpSerialNo>42</CorpSerialNo><Status>S</Status>"), response);
	}

	@Test
	void signVerifyRequestThrowsWhenItCannotSign() throws Exception {
		STORE.delete();
		SignApi.checkEnv();
		SignApi.envInit(ISSUED_CODE);
		// Any value other than the stored hash fails the PIN check, so signing fails and
		// signVerifyRequest throws.
		setInStore("pinHash", "not the PIN's");
		assertThrows(Exception.class, () -> SignApi.signVerifyRequest(REQUEST, "原文"));
	}

	/**
	 * Rewrites one key of the store file and keeps the others; the file must already exist, or
	 * FileInputStream throws.
	 */
	private static void setInStore(String key, String value) throws Exception {
		Properties store = new Properties();
		try (InputStream in = new FileInputStream(STORE)) {
			store.load(in);
		}
		store.setProperty(key, value);
		try (OutputStream out = new FileOutputStream(STORE)) {
			store.store(out, null);
		}
	}
}
