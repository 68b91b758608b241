/*
 * Checks SignApi's framing and signed-exchange rules against a loopback server that handles one
 * connection at a time. For each connection it stores the frame that BankService.readFrame returns
 * in requests and writes the next queued answer back unchanged. setRequestParam points SignApi at
 * this server, and envInit registers once for the class, so signing works in every test.
 */
package com.welnerix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.BankService;

/** The framing, length and signData/versignData rules, against a service that answers what each test queues. */
class ExchangeRulesTest {
	/**
	 * Answers are written verbatim, so a test can send wrong lengths. take() blocks the server
	 * until the test has queued one, so each call needs its answer queued first.
	 */
	private static final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
	private static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

	@BeforeAll
	static void startScriptedService() throws Exception {
		// Port 0 picks a free port, bound to loopback only, with a backlog of 50.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					requests.add(BankService.readFrame(socket.getInputStream()));
					socket.getOutputStream().write(answers.take().getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					// Any exception ends the loop. As a daemon, the thread never keeps the JVM
					// running.
					return;
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		SignApi.setRequestParam("127.0.0.1", server.getLocalPort(), "TESTCORP", "device@example.com");
		// envInit before any checkEnv, as its callers are told to
		SignApi.envInit(BankService.registerCode(ResourceBundle.getBundle("env").getString("enName")));
	}

	private static String frame(String text) {
		// An eight-digit zero-padded length, then the text: "<R/>" becomes "00000004<R/>". The
		// length counts Java chars, which equal UTF-8 bytes only for ASCII.
		return String.format("%08d", text.length()) + text;
	}

	@BeforeEach
	void clearRequests() {
		requests.clear();
	}

	@Test
	void framingSendsTheLengthAndCommonRequestRejectsShortOrMismatchedAnswers() throws Exception {
		answers.add("any answer");
		// The server reads back exactly the 13 characters sent, so whatever framing socketCall
		// adds, readFrame removes.
		assertEquals("any answer", SignApi.socketCall("0123456789abc"));
		assertEquals("0123456789abc", requests.take());

		// A bare zero length, and a frame with one extra trailing character so that the length and
		// the body disagree, both make commonRequest return null.
		answers.add("00000000");
		assertNull(SignApi.commonRequest("<Request/>"));
		answers.add(frame(SignApi.encryptBytes("<Response/>")) + "x");
		assertNull(SignApi.commonRequest("<Request/>"));
		// The two rejected calls each left a request, so clearing here leaves only the next one to
		// check.
		requests.clear();
		answers.add(frame(SignApi.encryptBytes("<Response/>")));
		assertEquals("<Response/>", SignApi.commonRequest("<Request/>"));
		// commonRequest wraps the XML as {"msg":...} and encrypts it before framing.
		assertEquals("{\"msg\":\"<Request/>\"}", SignApi.decryptBytes(requests.take()));
	}

	@Test
	void signVerifyRequestSplitsSignDataAndVersignDataAndVerifiesTheAnswer() throws Exception {
		String response = "<Response><Head><Status>S</Status></Head></Response>";
		// The answer's JSON escapes "</" as "<\/". The signature covers the unescaped response, so
		// signVerifyRequest must undo the escape.
		String escaped = response.replace("</", "<\\/");
		answers.add(frame(SignApi.encryptBytes("{\"signData\":\"" + escaped + "\",\"versignData\":\""
				+ SignApi.signature(response) + "\"}")));
		assertEquals(response, SignApi.signVerifyRequest("<Request/>", "原文"));
		String request = SignApi.decryptBytes(requests.take());
		// The request JSON carries the text to sign as signData, then a newline, then versignData.
		assertTrue(request.startsWith("{\"msg\":\"<Request/>\", \"signData\": \"原文\",\n\"versignData\": \""), request);

		// versignData signs different text than signData, so the call must throw.
		answers.add(frame(SignApi.encryptBytes("{\"signData\":\"" + response + "\",\"versignData\":\""
				+ SignApi.signature("another response") + "\"}")));
		assertThrows(Exception.class, () -> SignApi.signVerifyRequest("<Request/>", "原文"));
		// An empty answer also throws, whereas commonRequest's bad answers gave null.
		answers.add("");
		assertThrows(Exception.class, () -> SignApi.signVerifyRequest("<Request/>", "原文"));
	}
}
