package cn.com.infosec.utils.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

import standin.BankService;

/**
 * Stand-in for the Infosec MAuth SDK's client, with no MAuth server behind it: the registered
 * device and its certificate record (an EC secp256r1 key pair, its expiry and the PIN's hash) are
 * kept in a Properties file at storePath. A registration code is good when the stand-in bank
 * service issues it for the context's user. A signature is "base64(public key).base64(signature)",
 * SHA256withECDSA, so that any side can verify it.
 */
public class IsecMAuth {
	private static final int ERR_STORE = 0xA010000;
	private static final int ERR_NO_DEVICE = 0xA030000;
	private static final int ERR_BAD_REGISTER_CODE = 0xA030001;
	private static final int ERR_NO_CERT = 0xA050000;
	private static final int ERR_DOWNLOAD_CERT = 0xA050001;
	private static final int ERR_CERT_EXPIRED = 0xA050003;
	private static final int ERR_BAD_PIN = 0xA060001;
	private static final int ERR_BAD_SIGNATURE = 0xA060002;

	public int errCode;
	private IsecMAuthConfig config;

	public boolean createContext(IsecMAuthConfig config) {
		this.config = config;
		// international SSL (protocol 1) needs its CA certificate, as the SDK loads it here
		return config != null && config.user != null && config.storePath != null && (config.ssl == null
				|| config.ssl.protocol == 0 || config.ssl.caFile != null && new File(config.ssl.caFile).canRead());
	}

	public int checkDeviceState() {
		return config.user.equals(load().getProperty("device")) ? 0 : fail(ERR_NO_DEVICE, "no device registered");
	}

	public int registerDevice(String code) {
		if (!BankService.registerCode(config.user).equals(code)) {
			return fail(ERR_BAD_REGISTER_CODE, "registration code not issued for " + config.user);
		}
		Properties store = new Properties();
		store.setProperty("device", config.user);
		return save(store);
	}

	public int checkCertState() {
		return certState(load());
	}

	private int certState(Properties store) {
		if (store.getProperty("certPublic") == null) {
			return fail(ERR_NO_CERT, "no certificate");
		}
		if (Long.parseLong(store.getProperty("certExpiry")) < System.currentTimeMillis()) {
			return fail(ERR_CERT_EXPIRED, "certificate expired");
		}
		return 0;
	}

	/** validity is in days. */
	public int downloadCert(String user, String type, String idCard, String validity, String pin) {
		Properties store = load();
		if (!user.equals(store.getProperty("device"))) {
			return fail(ERR_NO_DEVICE, "no device registered for " + user);
		}
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec("secp256r1"));
			KeyPair pair = generator.generateKeyPair();
			store.setProperty("certPublic", base64(pair.getPublic().getEncoded()));
			store.setProperty("certPrivate", base64(pair.getPrivate().getEncoded()));
			store.setProperty("certIdCard", idCard);
			store.setProperty("certExpiry",
					String.valueOf(System.currentTimeMillis() + Long.parseLong(validity) * 24 * 3600 * 1000));
			store.setProperty("pinHash", hash(pin));
		} catch (Exception e) {
			return fail(ERR_DOWNLOAD_CERT, "certificate download failed: " + e);
		}
		return save(store);
	}

	public String sign(int alg, String pin, byte[] data) {
		Properties store = load();
		if (certState(store) != 0) {
			return null;
		}
		try {
			if (!hash(pin).equals(store.getProperty("pinHash"))) {
				fail(ERR_BAD_PIN, "wrong PIN");
				return null;
			}
			Signature signature = Signature.getInstance("SHA256withECDSA");
			signature.initSign(KeyFactory.getInstance("EC").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.getDecoder().decode(store.getProperty("certPrivate")))));
			signature.update(data);
			return store.getProperty("certPublic") + "." + base64(signature.sign());
		} catch (Exception e) {
			fail(ERR_STORE, "signing failed: " + e);
			return null;
		}
	}

	public boolean verify(int alg, byte[] data, String sign) {
		try {
			String[] parts = sign.split("\\.");
			Signature signature = Signature.getInstance("SHA256withECDSA");
			signature.initVerify(KeyFactory.getInstance("EC").generatePublic(
					new X509EncodedKeySpec(Base64.getDecoder().decode(parts[0]))));
			signature.update(data);
			if (signature.verify(Base64.getDecoder().decode(parts[1]))) {
				return true;
			}
		} catch (Exception e) {
			// a malformed signature fails like a wrong one
		}
		fail(ERR_BAD_SIGNATURE, "signature does not verify");
		return false;
	}

	private int fail(int code, String text) {
		errCode = code;
		IsecGlobal.error(String.format("0x%08X %s", code, text));
		return code;
	}

	private Properties load() {
		Properties store = new Properties();
		if (new File(config.storePath).exists()) {
			try (InputStream in = new FileInputStream(config.storePath)) {
				store.load(in);
			} catch (IOException e) {
				IsecGlobal.error("store unreadable: " + e);
			}
		}
		return store;
	}

	private int save(Properties store) {
		try (OutputStream out = new FileOutputStream(config.storePath)) {
			store.store(out, "MAuth stand-in store");
			return 0;
		} catch (IOException e) {
			return fail(ERR_STORE, "store not written: " + e);
		}
	}

	private static String hash(String pin) throws Exception {
		return base64(MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8)));
	}

	private static String base64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}
}
