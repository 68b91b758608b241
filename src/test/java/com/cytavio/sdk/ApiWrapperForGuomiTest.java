/*
 * Exercises ApiWrapperForGuomi against the loaded xdsse library: business-key encryption, the
 * bypass, user and device key lifecycles, error answers, and the string2Map parsers of both
 * UtilWrapperForAlgorithm and UtilWrapperForAlgorithm_windows. New key material goes back to the
 * library wrapped with the business key, which cipherOf does. Every call answers with a map whose
 * "status" is "0" on success. The key tests destroy what they create and then check that it is
 * invalid again.
 */
package com.cytavio.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.welnerix.SignApi;

class ApiWrapperForGuomiTest {
    /**
     * Mixes CJK and ASCII text, so the round trips include multi-byte UTF-8 sequences.
     */
    private static final byte[] DATA = "业务数据 data".getBytes(StandardCharsets.UTF_8);
    /**
     * The string form of the code, because statuses come back as strings.
     */
    private static final String BAD_PARAM = String.valueOf(UtilWrapperForAlgorithm.ERROR_BAD_PARAM);

    @BeforeAll
    static void loadXdsse() throws Exception {
        // ApiWrapperForGuomi loads libxdsse.so, which UtilWrapperForAlgorithm's natives live in
        Class.forName(ApiWrapperForGuomi.class.getName());
    }

    /**
     * Encrypts with the business key of SignApi.businessId. The cipher is null when that ID has no
     * key, as the error test shows.
     */
    private static String cipherOf(byte[] plain) {
        return ApiWrapperForGuomi.sseGMEBusinessKeyEnc(SignApi.businessId, plain).get("cipher");
    }

    /**
     * publicKey must be X.509 DER, as X509EncodedKeySpec requires, and sign must be plain Base64
     * of the ECDSA signature. A key that cannot be parsed throws instead of returning false.
     */
    private static boolean verifies(byte[] publicKey, byte[] data, String sign) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey)));
        signature.update(data);
        return signature.verify(Base64.getDecoder().decode(sign));
    }

    @Test
    void initEnvImportsBusinessKeyAndReportsItsVersion() {
        // The JVM temp directory is the location argument, and 0 means success.
        assertEquals(0, ApiWrapperForGuomi.initEnv("business-b", System.getProperty("java.io.tmpdir")));
        // The version given at import is the one GetVersion reports: "007" in, "007" out.
        assertEquals("0", ApiWrapperForGuomi.sseGMEBusinessKeySet("business-b", "007", "token-b").get("status"));
        assertEquals("007", ApiWrapperForGuomi.sseGMEBusinessKeyGetVersion("business-b").get("version"));
    }

    @Test
    void businessKeyEncryptsAndDecryptsForCallerOrSignApiBusinessId() {
        // Both pairings are checked: encrypt by SignApi.businessId with the decrypt that takes no
        // ID, and the reverse. So the forms with no ID must use that same business ID.
        String cipher = cipherOf(DATA);
        assertArrayEquals(DATA, (byte[]) ApiWrapperForGuomi.sseGME2BusinessKeydec(cipher).get("data"));
        Map<String, String> encrypted = ApiWrapperForGuomi.sseGME2BusinessKeyEnc(DATA);
        assertEquals("0", encrypted.get("status"));
        Map<String, Object> decrypted = ApiWrapperForGuomi.sseGMEBusinessKeyDec(SignApi.businessId, encrypted.get("cipher"));
        assertArrayEquals(DATA, (byte[]) decrypted.get("data"));
    }

    @Test
    void bypassBusinessKeyIsRequestedUpdatedAndDestroyed() {
        String businessId = SignApi.businessId;
        // Starts from no valid bypass key, so a key left over from an earlier run fails the test.
        assertNotEquals("0", ApiWrapperForGuomi.sseGMEBypassBusinessKeyIsValid(businessId).get("status"));
        String request = ApiWrapperForGuomi.sseGMEBypassBusinessKeyRequest(businessId).get("request");
        // The request decodes to exactly 16 bytes.
        assertEquals(16, Base64.getDecoder().decode(request).length);
        // Sixteen zero bytes wrapped with the business key are accepted; eight bytes give
        // ERROR_BAD_PARAM in the error test.
        assertEquals("0", ApiWrapperForGuomi.sseGMEBypassBusinessKeyUpdate(businessId, cipherOf(new byte[16])).get("status"));
        assertEquals("0", ApiWrapperForGuomi.sseGMEBypassBusinessKeyIsValid(businessId).get("status"));
        assertEquals("0", ApiWrapperForGuomi.sseGMEBypassBusinessKeyDestroy(businessId).get("status"));
        assertNotEquals("0", ApiWrapperForGuomi.sseGMEBypassBusinessKeyIsValid(businessId).get("status"));
    }

    @Test
    void userKeyIsRequestedUpdatedSignsAndIsDestroyed() throws Exception {
        String businessId = SignApi.businessId;
        assertNotEquals("0", ApiWrapperForGuomi.sseGMEUserKeyIsValid(businessId, "user-1").get("status"));
        // The request is a Base64 X.509 public key. The same bytes are wrapped for update and
        // later used to verify the signature, which ties the signing key to this round trip.
        byte[] publicKey = Base64.getDecoder().decode(ApiWrapperForGuomi.sseGMEUserKeyRequest(businessId, "user-1").get("request"));
        assertEquals("0", ApiWrapperForGuomi.sseGMEUserKeyUpdate(businessId, "user-1", cipherOf(publicKey)).get("status"));
        assertEquals("0", ApiWrapperForGuomi.sseGMEUserKeyIsValid(businessId, "user-1").get("status"));
        assertTrue(verifies(publicKey, DATA, ApiWrapperForGuomi.sseGMEUserKeyDoSign(businessId, "user-1", DATA).get("sign")));
        assertEquals("0", ApiWrapperForGuomi.sseGMEUserKeyDestroy(businessId, "user-1").get("status"));
        assertNotEquals("0", ApiWrapperForGuomi.sseGMEUserKeyIsValid(businessId, "user-1").get("status"));
    }

    @Test
    void deviceKeyGivesEncryptedPublicKeySignsAndIsDestroyed() throws Exception {
        String businessId = SignApi.businessId;
        // The device public key arrives encrypted with the business key, so decrypting it with the
        // same ID yields the X.509 bytes that verifies needs.
        String encryptedPubkey = ApiWrapperForGuomi.sseGME2DeviceKeyGetEncryptedPubKey(businessId).get("encryptedPubkey");
        byte[] publicKey = (byte[]) ApiWrapperForGuomi.sseGMEBusinessKeyDec(businessId, encryptedPubkey).get("data");
        assertEquals("0", ApiWrapperForGuomi.sseGME2DeviceKeyIsValid(businessId).get("status"));
        // The user ID is passed to the device signer, but the signature is checked against the
        // device key alone.
        assertTrue(verifies(publicKey, DATA, ApiWrapperForGuomi.sseGME2DeviceKeyDosign(businessId, DATA, "user-1").get("sign")));
        assertEquals("0", ApiWrapperForGuomi.sseGME2DeviceKeyDestroy(businessId).get("status"));
        assertNotEquals("0", ApiWrapperForGuomi.sseGME2DeviceKeyIsValid(businessId).get("status"));
    }

    @Test
    void errorAnswersForMissingKeysChangedCiphersAndBadPackages() {
        String businessId = SignApi.businessId;
        Map<String, String> noKey = ApiWrapperForGuomi.sseGMEBusinessKeyEnc("business-without-key", DATA);
        assertNotEquals("0", noKey.get("status"));
        assertNull(noKey.get("cipher"));
        // Dropping 4 Base64 characters removes 3 whole bytes, so the string still decodes but the
        // cipher is broken, and decrypt reports ERROR_BAD_PARAM.
        String changed = cipherOf(DATA).substring(4);
        assertEquals(BAD_PARAM, ApiWrapperForGuomi.sseGMEBusinessKeyDec(businessId, changed).get("status"));
        assertEquals(BAD_PARAM, ApiWrapperForGuomi.sseGMEBypassBusinessKeyUpdate(businessId, cipherOf(new byte[8])).get("status"));
        // user-2 has a pending request, but the update carries DATA instead of the requested
        // public key, so it is refused.
        ApiWrapperForGuomi.sseGMEUserKeyRequest(businessId, "user-2");
        assertEquals(BAD_PARAM, ApiWrapperForGuomi.sseGMEUserKeyUpdate(businessId, "user-2", cipherOf(DATA)).get("status"));
        ApiWrapperForGuomi.sseGMEUserKeyDestroy(businessId, "user-2");
        // After destroy, signing gives a nonzero status and the map has no "sign" key at all, not
        // a null value.
        Map<String, String> destroyed = ApiWrapperForGuomi.sseGMEUserKeyDoSign(businessId, "user-2", DATA);
        assertNotEquals("0", destroyed.get("status"));
        assertFalse(destroyed.containsKey("sign"));
    }

    @Test
    void string2MapParsesStatusFieldsAndBase64InBothWrappers() {
        String bytes = Base64.getEncoder().encodeToString(DATA);
        // The Linux parser takes field names as varargs and the Windows one as an array; with
        // CLASS_TYPE_BYTE_ARR both decode the field from Base64 into a byte[].
        Map<String, Object> linux = UtilWrapperForAlgorithm.string2Map("0|" + bytes, UtilWrapperForAlgorithm.CLASS_TYPE_BYTE_ARR, "data");
        Map<String, Object> windows = UtilWrapperForAlgorithm_windows.string2Map("0|" + bytes, UtilWrapperForAlgorithm_windows.CLASS_TYPE_BYTE_ARR, new String[]{"data"});
        assertEquals("0", linux.get("status"));
        assertArrayEquals(DATA, (byte[]) linux.get("data"));
        assertArrayEquals(DATA, (byte[]) windows.get("data"));
        // Fields are named in order after the status: "0|a|b" with x, y gives x=a and y=b. TreeMap
        // sorts the keys so the string is stable.
        Map<String, String> fields = UtilWrapperForAlgorithm.string2Map("0|a|b", UtilWrapperForAlgorithm.CLASS_TYPE_STRING, "x", "y");
        assertEquals("{status=0, x=a, y=b}", new java.util.TreeMap<>(fields).toString());
        // A nonzero status drops the remaining fields, so "-5001|x" keeps only the status.
        assertEquals("{status=-5001}", UtilWrapperForAlgorithm.string2Map("-5001|x", UtilWrapperForAlgorithm.CLASS_TYPE_STRING).toString());
        assertEquals("{status=0}", UtilWrapperForAlgorithm_windows.string2Map("0|x", UtilWrapperForAlgorithm_windows.CLASS_TYPE_STRING, null).toString());
        // null, the empty string and a lone separator all give the same fixed status "-5200" in
        // both parsers.
        for (String empty : new String[]{null, "", "|"}) {
            assertEquals("-5200", UtilWrapperForAlgorithm.string2Map(empty, UtilWrapperForAlgorithm.CLASS_TYPE_STRING).get("status"));
            assertEquals("-5200", UtilWrapperForAlgorithm_windows.string2Map(empty, UtilWrapperForAlgorithm_windows.CLASS_TYPE_STRING, null).get("status"));
        }
    }
}
