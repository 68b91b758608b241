/*
 * Calls each SignApi entry point once and prints the result: a business-key encryption round trip,
 * a signature made with registration and then verified, and a plain framed request and a signed
 * one. The library's log lines are sent to stdout through the logger.
 */
import com.welnerix.LogInterface;
import com.welnerix.SignApi;

/**
 * An example caller of the library. Start the stand-in bank service first (see README), then:
 * java -cp target/classes example/Example.java "text to send"
 */
public class Example {
	public static void main(String[] args) throws Exception {
		String text = args.length > 0 ? args[0] : "你好, Security";
		SignApi.setLogger(new LogInterface() {
			@Override
			public void log(String msg) {
				System.out.println("[log] " + msg);
			}
		});

		String cipher = SignApi.encryptBytes(text);
		System.out.println("encrypted: " + cipher);
		System.out.println("decrypted: " + SignApi.decryptBytes(cipher));

		String sign = SignApi.signatureWithRegister(text);
		System.out.println("signature: " + sign);
		System.out.println("verified: " + SignApi.verify(text, sign));

		// The serial number is the current time in milliseconds, so runs more than a millisecond
		// apart never send the same CorpSerialNo.
		String request = "<Request><Head><BusiCode>YQ0001</BusiCode><CorpSerialNo>" + System.currentTimeMillis()
				+ "</CorpSerialNo></Head></Request>";
		System.out.println("commonRequest: " + SignApi.commonRequest(request));
		System.out.println("signVerifyRequest: " + SignApi.signVerifyRequest(request, text));
	}
}
