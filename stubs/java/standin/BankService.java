package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.com.infosec.utils.sdk.IsecMAuth;
import cn.com.infosec.utils.sdk.IsecMAuthConfig;

/**
 * Stand-in for the bank's service at serviceIp:servicePort, listening on 127.0.0.1. Per
 * connection it reads the 8-digit length and that many characters, decrypts them with the xdsse
 * stand-in's business key, answers a registration (YQ0032), a signed request (signData and
 * versignData, answered with the service's own signature) or any other msg, and writes the
 * encrypted answer back in the same framing. A request that does not decrypt gets no answer.
 * Start: java -cp target/classes standin.BankService (settings from env.properties).
 */
public class BankService {
	private static final String USER = "bank-service";
	private static final String PIN = "bank-service-pin";

	private final String businessId;
	private final IsecMAuth mauth = new IsecMAuth();

	public static void main(String[] args) throws Exception {
		ResourceBundle env = ResourceBundle.getBundle("env");
		ServerSocket server = start(Integer.parseInt(env.getString("servicePort").trim()),
				env.getString("businessId"), env.getString("businessKeyToken"));
		System.out.println("bank service stand-in on 127.0.0.1:" + server.getLocalPort());
		Thread.currentThread().join();
	}

	/** Starts the service on the port (0: a free one) and serves it on a daemon thread. */
	public static ServerSocket start(int port, String businessId, String businessKeyToken) throws IOException {
		BankService service = new BankService(businessId, businessKeyToken);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> service.serve(server), "bank-service");
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	/** The registration code that the service issues for a user, and the one MAuth accepts. */
	public static String registerCode(String user) {
		return UUID.nameUUIDFromBytes(("register:" + user).getBytes(StandardCharsets.UTF_8)).toString()
				.substring(0, 8).toUpperCase();
	}

	private BankService(String businessId, String businessKeyToken) {
		this.businessId = businessId;
		Xdsse.processCmd(0, null, new Object[] { businessId, System.getProperty("java.io.tmpdir") });
		Xdsse.processCmd(49523, null, new Object[] { businessId, "001", businessKeyToken });
		IsecMAuthConfig config = new IsecMAuthConfig();
		config.user = USER;
		config.PIN = PIN;
		config.storePath = System.getProperty("java.io.tmpdir") + "/bank_service.store";
		mauth.createContext(config);
		if (mauth.checkDeviceState() != 0) {
			mauth.registerDevice(registerCode(USER));
		}
		if (mauth.checkCertState() != 0) {
			mauth.downloadCert(USER, "0", "", "1600", PIN);
		}
	}

	private void serve(ServerSocket server) {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				String request = new String(Base64.getDecoder().decode(xdsse(49511, readFrame(socket.getInputStream()))),
						StandardCharsets.UTF_8);
				String cipher = xdsse(49510, answer(request).getBytes(StandardCharsets.UTF_8));
				socket.getOutputStream().write((String.format("%08d", cipher.length()) + cipher).getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				if (!server.isClosed()) {
					System.err.println("bank service stand-in: " + e);
				}
			}
		}
	}

	/** Reads the 8-digit length and that many characters. */
	public static String readFrame(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		byte[] head = new byte[8];
		in.readFully(head);
		byte[] body = new byte[Integer.parseInt(new String(head, StandardCharsets.US_ASCII))];
		in.readFully(body);
		return new String(body, StandardCharsets.UTF_8);
	}

	/** Runs an xdsse business-key command and gives the field after its status. */
	private String xdsse(int cmdId, Object data) {
		String[] answer = ((String) Xdsse.processCmd(cmdId, null, new Object[] { businessId, data })).split("\\|");
		if (!"0".equals(answer[0])) {
			throw new IllegalStateException("xdsse status " + answer[0]);
		}
		return answer[1];
	}

	private String answer(String request) {
		String msg = field(request, "msg");
		String signData = field(request, "signData");
		String busiCode = tag(msg, "BusiCode");
		String serialNo = tag(msg, "CorpSerialNo");
		if ("YQ0032".equals(busiCode)) {
			String user = tag(msg, "username");
			boolean issued = !user.isEmpty() && !tag(msg, "email").isEmpty();
			return response(busiCode, serialNo, issued ? "S" : "F", "<resultcode>" + (issued ? "000000" : "000001")
					+ "</resultcode><code>" + (issued ? registerCode(user) : "") + "</code>");
		}
		if (signData == null) {
			return response(busiCode, serialNo, "S", "");
		}
		boolean verified = mauth.verify(3, signData.getBytes(StandardCharsets.UTF_8), field(request, "versignData"));
		String signedResponse = response(busiCode, serialNo, verified ? "S" : "F", "");
		return "{\"signData\":\"" + signedResponse + "\",\"versignData\":\""
				+ mauth.sign(3, PIN, signedResponse.getBytes(StandardCharsets.UTF_8)) + "\"}";
	}

	private static String response(String busiCode, String serialNo, String status, String body) {
		return "<Response><Head><BusiCode>" + busiCode + "</BusiCode><CorpSerialNo>" + serialNo
				+ "</CorpSerialNo><Status>" + status + "</Status></Head><Body>" + body + "</Body></Response>";
	}

	/** A "name":"value" field of the request, unescaped; msg may hold raw new lines. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"", Pattern.DOTALL).matcher(json);
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	private static String tag(String xml, String name) {
		int begin = xml == null ? -1 : xml.indexOf("<" + name + ">");
		int end = begin < 0 ? -1 : xml.indexOf("</" + name + ">", begin);
		return end < 0 ? "" : xml.substring(begin + name.length() + 2, end);
	}
}
