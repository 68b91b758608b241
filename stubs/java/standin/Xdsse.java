package standin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the native xdsse library: stubs/native/xdsse.c hands every native call of
 * com.cytavio.sdk to processCmd, which answers each command id with a "status|field" string.
 * Keys live in memory, per businessId (and uid); the crypto is the JDK's (AES/CBC business keys,
 * EC secp256r1 user and device keys). The stand-in bank service encrypts with this class too.
 */
public class Xdsse {

    /** Status for a key that is absent, or that has to be imported or updated first. */
    private static final int ERROR_KEY_INVALID = -5100;
    /** Status for a missing or bad argument, or a cipher that does not decrypt. */
    private static final int ERROR_BAD_PARAM = -5001;

    private static final Map<String, SecretKeySpec> businessKeys = new HashMap<>();
    private static final Map<String, String> businessKeyVersions = new HashMap<>();
    private static final Map<String, byte[]> bypassKeys = new HashMap<>();
    private static final Map<String, KeyPair> pendingUserKeys = new HashMap<>();
    private static final Map<String, KeyPair> userKeys = new HashMap<>();
    private static final Map<String, KeyPair> deviceKeys = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static int nativeInit() {
        return 0;
    }

    public static synchronized Object processCmd(int cmdId, Object cmdCtx, Object[] params) {
        try {
            String businessId = (String) params[0];
            if (businessId == null) {
                return String.valueOf(ERROR_BAD_PARAM);
            }
            switch (cmdId) {
                case 0: // init {businessId, dataPath}
                    return "0";
                case 49523: // business key import {businessId, version, token}
                    byte[] digest = MessageDigest.getInstance("SHA-256")
                            .digest((businessId + "|" + params[1] + "|" + params[2]).getBytes(StandardCharsets.UTF_8));
                    businessKeys.put(businessId, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
                    businessKeyVersions.put(businessId, (String) params[1]);
                    return "0";
                case 49507: // business key version
                    return "0|" + required(businessKeyVersions, businessId);
                case 49510: // encrypt {businessId, data}
                case 49517:
                    return "0|" + encrypt(businessId, (byte[]) params[1]);
                case 49524: // Windows encrypt {businessId, mode, data, env}
                    return "0|" + encrypt(businessId, (byte[]) params[2]);
                case 49511: // decrypt {businessId, cipher}
                case 49518:
                    return "0|" + base64(decrypt(businessId, (String) params[1]));
                case 49505: // bypass business key
                    return present(bypassKeys.containsKey(businessId));
                case 49506:
                    bypassKeys.remove(businessId);
                    return "0";
                case 49508:
                    return "0|" + base64(randomBytes(16));
                case 49509:
                    byte[] keyMaterial = decrypt(businessId, (String) params[1]);
                    if (keyMaterial.length != 16) {
                        return String.valueOf(ERROR_BAD_PARAM);
                    }
                    bypassKeys.put(businessId, keyMaterial);
                    return "0";
                case 49512: // user key {businessId, uid, ...}
                    return present(userKeys.containsKey(userId(params)));
                case 49513:
                    userKeys.remove(userId(params));
                    pendingUserKeys.remove(userId(params));
                    return "0";
                case 49514:
                    KeyPair pending = newKeyPair();
                    pendingUserKeys.put(userId(params), pending);
                    return "0|" + base64(pending.getPublic().getEncoded());
                case 49515:
                    byte[] publicKey = decrypt(businessId, (String) params[2]);
                    String userId = userId(params);
                    if (!Arrays.equals(publicKey, required(pendingUserKeys, userId).getPublic().getEncoded())) {
                        return String.valueOf(ERROR_BAD_PARAM);
                    }
                    userKeys.put(userId, pendingUserKeys.remove(userId));
                    return "0";
                case 49516:
                    return "0|" + sign(required(userKeys, userId(params)), (byte[]) params[2]);
                case 49519: // device key {businessId, ...}
                    return present(deviceKeys.containsKey(businessId));
                case 49520:
                    return "0|" + encrypt(businessId, deviceKey(businessId).getPublic().getEncoded());
                case 49521:
                    deviceKeys.remove(businessId);
                    return "0";
                case 49522: // {businessId, data, uid}
                    return "0|" + sign(deviceKey(businessId), (byte[]) params[1]);
                default:
                    return String.valueOf(ERROR_BAD_PARAM);
            }
        } catch (IllegalStateException e) {
            return String.valueOf(ERROR_KEY_INVALID);
        } catch (Exception e) {
            return String.valueOf(ERROR_BAD_PARAM);
        }
    }

    private static String userId(Object[] params) {
        if (params[1] == null) {
            throw new IllegalArgumentException("no uid");
        }
        return params[0] + "|" + params[1];
    }

    private static String present(boolean valid) {
        return valid ? "0" : String.valueOf(ERROR_KEY_INVALID);
    }

    /** The key kept under id; an absent one ends the command with ERROR_KEY_INVALID. */
    private static <V> V required(Map<String, V> keys, String id) {
        V key = keys.get(id);
        if (key == null) {
            throw new IllegalStateException("no key for " + id);
        }
        return key;
    }

    private static String encrypt(String businessId, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = randomBytes(16);
        cipher.init(Cipher.ENCRYPT_MODE, required(businessKeys, businessId), new IvParameterSpec(iv));
        byte[] out = Arrays.copyOf(iv, 16 + cipher.getOutputSize(data.length));
        cipher.doFinal(data, 0, data.length, out, 16);
        return base64(out);
    }

    private static byte[] decrypt(String businessId, String text) throws GeneralSecurityException {
        byte[] in = Base64.getDecoder().decode(text);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, required(businessKeys, businessId), new IvParameterSpec(in, 0, 16));
        return cipher.doFinal(in, 16, in.length - 16);
    }

    private static KeyPair deviceKey(String businessId) throws GeneralSecurityException {
        if (!deviceKeys.containsKey(businessId)) {
            deviceKeys.put(businessId, newKeyPair());
        }
        return deviceKeys.get(businessId);
    }

    private static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static String sign(KeyPair pair, byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(pair.getPrivate());
        signature.update(data);
        return base64(signature.sign());
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
