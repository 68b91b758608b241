/*
 * Exposes key management, encryption, decryption and signing as static methods. Each method sends
 * a numeric command id and an argument array to UtilWrapperForAlgorithm.processCmd, then turns the
 * pipe-separated reply string into a map through string2Map. Class initialisation does the setup
 * every call depends on. On systems other than Windows it copies libxdsse.so from the classpath
 * into a fresh temporary directory and loads it. It then initialises the native environment with
 * SignApi.businessId and a data path under the temp directory, and imports the business key under
 * version "001". Every returned map holds "status" from the first reply field, and methods that
 * expect a payload name a second key such as "cipher", "sign" or "request".
 */
package com.cytavio.sdk;

import com.welnerix.SignApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

/**
 * 国密加密算法相关操作
 */
public class ApiWrapperForGuomi {


    static {
        // Extraction runs only when os.name, lower-cased, lacks "windows"; on Windows the block
        // goes straight to the native initialisation below.
        String system = System.getProperties().getProperty("os.name");
        if (!system.toLowerCase().contains("windows")) {
            // This is the same path later given to initEnv as its data directory, so it is created
            // here if absent.
            String dataDirPath = System.getProperty("java.io.tmpdir")
                    + "/srcutmp/";
            String srcName = "libxdsse.so";

            File dataDir = new File(dataDirPath);
            if (!dataDir.exists()) {
                dataDir.mkdirs();
            }


            try {
                // libxdsse.so is looked up at the root of the classpath through the class loader,
                // so it must be packaged as a top-level resource.
                InputStream is = ApiWrapperForGuomi.class.getClassLoader()
                        .getResourceAsStream(srcName);
                // The library goes into a uniquely named directory from createTempDirectory with
                // the prefix srcutmp, separate from dataDir.
                File libDir = Files.createTempDirectory("srcutmp").toFile();
                libDir.deleteOnExit();
                File tmpso = new File(libDir, srcName);

                FileOutputStream os = new FileOutputStream(tmpso);
                byte[] buffer = new byte[1024];
                int len = 0;
                // Because the buffer has 1024 bytes, read blocks until it returns at least one
                // byte or -1 at end of stream, so the loop stops only at end of stream.
                while ((len = is.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
                // The file is flushed and closed before System.load so the loader reads the
                // complete library.
                os.flush();
                os.close();
                is.close();

                // Loading happens before initEnv, which initialises UtilWrapperForAlgorithm, whose
                // static block calls the native nativeInit.
                System.load(tmpso.getPath());
                // Exit deletion hooks run in reverse order of registration, so this file is
                // removed before libDir, registered earlier, which must be empty to be deleted.
                tmpso.deleteOnExit();
                dataDir.deleteOnExit();
            } catch (IOException e) {
                // An IOException is only printed, and the block still goes on to initEnv.
                e.printStackTrace();
            }

        }

        // This is rebuilt here so the path also exists on Windows, where dataDirPath above is
        // never set.
        String dataPath = System.getProperty("java.io.tmpdir")
                + "/srcutmp/";
        // The int status is discarded, and the key import on the next line runs regardless.
        initEnv(SignApi.businessId, dataPath);
        // The result map is discarded too, so a failed import is not reported during class
        // initialisation.
        sseGMEBusinessKeySet(SignApi.businessId,"001",SignApi.businessKeyToken);
    }

    /**
     * 初始化基础md加密算法环境
     *
     * @param businessId 业务方ID
     * @param path       数据文件存储路径
     * @return 成功时返回0，失败返回@errno
     */
    public static synchronized int initEnv(String businessId, String path) {
        // Command id 0 is sent with a null context, and the reply is a pipe-separated string whose
        // first field is the status.
        String ret_str = (String) UtilWrapperForAlgorithm.processCmd(0, null, new Object[]{businessId, path});

        // status|result
        Map<String, String> map = UtilWrapperForAlgorithm.string2Map(ret_str, UtilWrapperForAlgorithm.CLASS_TYPE_STRING);
        // Only the status field is kept, parsed to int: a reply "0|x" gives 0, and a null or empty
        // reply gives -5200 (ERROR_CMD_NULL); a non-numeric status throws NumberFormatException.
        return Integer.parseInt(map.get("status"));
    }

    /**
     * 业务方密钥导入
     *
     * @param businessId         业务方唯一标识
     * @param businessKeyVersion 业务方密钥版本
     * @param businessKeyToken   密钥校验码
     * @return status:@errno
     */
    public static Map<String, String> sseGMEBusinessKeySet(String businessId, String businessKeyVersion, String businessKeyToken) {
        String ret_str = (String) UtilWrapperForAlgorithm.processCmd(49523, null, new Object[]{businessId, businessKeyVersion, businessKeyToken});
        // No keys are passed, so any fields after the status are skipped and the map holds only
        // "status".
        return UtilWrapperForAlgorithm.string2Map(ret_str, UtilWrapperForAlgorithm.CLASS_TYPE_STRING);
    }

    /**
     * 判断是否需要更新旁路业务密钥
     *
     * @param businessId 业务方唯一标识
     * @return status:@errno
     */
    public static Map<String, String> sseGMEBypassBusinessKeyIsValid(String businessId) {
        String ret_str = (String) UtilWrapperForAlgorithm.processCmd(49505, null, new Object[]{businessId});
        return UtilWrapperForAlgorithm.string2Map(ret_str, UtilWrapperForAlgorithm.CLASS_TYPE_STRING);
    }

    /**
     * 销毁旁路业务密钥
     *
     * @param businessId 业务方唯一标识
     * @return status:@errno
     */
    public static Map<String, String> sseGMEBypassBusinessKeyDestroy(String businessId) {
        String ret_str = (String) UtilWrapperForAlgorithm.processCmd(49506, null, new Object[]{businessId});
        return UtilWrapperForAlgorithm.string2Map(ret_str, UtilWrapperForAlgorithm.CLASS_TYPE_STRING);
    }

    /**
     * 获取业务密钥版本号
     *
     * @param businessId 业务方唯一标识
     * @return status:@errno|version
     */
    public static Map<String, String> sseGMEBusinessKeyGetVersion(String businessId) {
        String ret_str = (String) UtilWrapperForAlgorithm.processCmd(49507, null, new Object[]{businessId});
        // For example, the reply "0|002" becomes {status="0", version="002"}, and the version
        // stays a String.
        return UtilWrapperForAlgorithm.string2Map(ret_str, UtilWrapperForAlgorithm.CLASS_TYPE_STRING, "version");
    }

    /**
     * 生成旁路业务密钥更新请求
     *
     * @param businessId 业务方ID
     * @return status:@errno|request:@gme_combined_request
     */
    public static Map<String, String> sseGMEBypassBusinessKeyRequest(String businessId) {
        String ret_str = (String) UtilWrapperForAlgorithm.processCmd(49508, null, new Object[]{businessId});
        // The request string is returned exactly as the native layer produced it, with no
        // decoding.
        return UtilWrapperForAlgorithm.string2Map(ret_str, UtilWrapperForAlgorithm.CLASS_TYPE_STRING, "request");
    }

    /**
     * 更新旁路业务密钥
     *
     * @param businessId 业务方ID
     * @param update     gme_combined_update_package
     * @return status:@errno
     */
    public static Map<String, String> sseGMEBypassBusinessKeyUpdate(String businessId, String update) {
        // The update package is passed through as a String, unchanged.
        String ret_str = (String) UtilWrapperForAlgorithm.processCmd(49509, null, new Object[]{businessId, update});
        return UtilWrapperForAlgorithm.string2Map(ret_str, UtilWrapperForAlgorithm.CLASS_TYPE_STRING);
    }

    /**
     * 通过业务密钥加密
     *
     * @param businessId 业务方ID
     * @param data       待加密数据
     * @return status:@errno|cipher: data密文
     */
    public static Map<String, String> sseGMEBusinessKeyEnc(String businessId, byte[] data) {
        // data goes to the native layer as a byte array, while the cipher comes back as a String
        // taken from the second reply field.
        String ret_str = (String) UtilWrapperForAlgorithm.processCmd(49510, null, new Object[]{businessId, data});
        return UtilWrapperForAlgorithm.string2Map(ret_str, UtilWrapperForAlgorithm.CLASS_TYPE_STRING, "cipher");
    }

    /**
     * 通过业务密钥解密
     *
     * @param businessId 业务方ID
     * @param cipher     待解密的data密文
     * @return status:@errno|data:plaint_data
     */
    public static Map<String, Object> sseGMEBusinessKeyDec(String businessId, String cipher) {
        String ret_str = (String) UtilWrapperForAlgorithm.processCmd(49511, null, new Object[]{businessId, cipher});
        // CLASS_TYPE_BYTE_ARR makes string2Map Base64-decode the second field, so "data" is a
        // byte[] while "status" stays a String, hence Map<String, Object>; for example, "0|aGk="
        // yields a 2-byte array.
        return UtilWrapperForAlgorithm.string2Map(ret_str, UtilWrapperForAlgorithm.CLASS_TYPE_BYTE_ARR, "data");
    }

    /**
     * 判断是否需要更新用户密钥
     *
     * @param businessId 业务方ID
     * @param uid        用户ID
     * @return status:@errno
     */
    public static Map<String, String> sseGMEUserKeyIsValid(String businessId, String uid) {
        String ret_str = (String) UtilWrapperForAlgorithm.processCmd(49512, null, new Object[]{businessId, uid});
        // A method with a status-only reply passes no key, so only the status is read.
        return UtilWrapperForAlgorithm.string2Map(ret_str, UtilWrapperForAlgorithm.CLASS_TYPE_STRING);
    }

    /**
     * 销毁特定用户密钥
     *
     * @param businessId 业务方ID
     * @param uid        用户ID
     * @return status:errno
     */
    public static Map<String, String> sseGMEUserKeyDestroy(String businessId, String uid) {
        String ret_str = (String) UtilWrapperForAlgorithm.processCmd(49513, null, new Object[]{businessId, uid});
        return UtilWrapperForAlgorithm.string2Map(ret_str, UtilWrapperForAlgorithm.CLASS_TYPE_STRING);
    }

    /**
     * 生成用户密钥更新请求
     *
     * @param businessId 业务方ID
     * @param uid        用户ID
     * @return status:@errno|request:@gme_combined_request
     */
    public static Map<String, String> sseGMEUserKeyRequest(String businessId, String uid) {
        String ret_str = (String) UtilWrapperForAlgorithm.processCmd(49514, null, new Object[]{businessId, uid});
        // This follows the same request pattern as the bypass business key, but also sends the
        // user id.
        return UtilWrapperForAlgorithm.string2Map(ret_str, UtilWrapperForAlgorithm.CLASS_TYPE_STRING, "request");
    }

    /**
     * 更新用户密钥
     *
     * @param businessId 业务方ID
     * @param uid        用户ID
     * @param update     gme_combined_update_package
     * @return status:@errno
     */
    public static Map<String, String> sseGMEUserKeyUpdate(String businessId, String uid, String update) {
        String ret_str = (String) UtilWrapperForAlgorithm.processCmd(49515, null, new Object[]{businessId, uid, update});
        return UtilWrapperForAlgorithm.string2Map(ret_str, UtilWrapperForAlgorithm.CLASS_TYPE_STRING);
    }

    /**
     * 对数据使用用户密钥进行签名
     *
     * @param businessId 业务方ID
     * @param uid        用户ID
     * @param data       待签名的data
     * @return status:@errno|sign: sign
     */
    public static Map<String, String> sseGMEUserKeyDoSign(String businessId, String uid, byte[] data) {
        String ret_str = (String) UtilWrapperForAlgorithm.processCmd(49516, null, new Object[]{businessId, uid, data});
        // The signature is returned as a String from the second reply field.
        return UtilWrapperForAlgorithm.string2Map(ret_str, UtilWrapperForAlgorithm.CLASS_TYPE_STRING, "sign");
    }

    /**
     * 通过业务密钥加密
     *
     * @param data 待加密数据
     * @return status:@errno|cipher: data密文
     */
    public static Map<String, String> sseGME2BusinessKeyEnc(byte[] data) {
        // Unlike sseGMEBusinessKeyEnc, the business id is not a parameter here; SignApi.businessId
        // is read at call time and sent with its own command id.
        String ret_str = (String) UtilWrapperForAlgorithm.processCmd(49517, null, new Object[]{SignApi.businessId, data});
        return UtilWrapperForAlgorithm.string2Map(ret_str, UtilWrapperForAlgorithm.CLASS_TYPE_STRING, "cipher");
    }

    /**
     * 通过业务密钥解密
     *
     * @param cipher 待解密的data密文
     * @return status:@errno|data:plaint_data
     */
    public static Map<String, Object> sseGME2BusinessKeydec(String cipher) {
        String ret_str = (String) UtilWrapperForAlgorithm.processCmd(49518, null, new Object[]{SignApi.businessId, cipher});
        // This decrypts like sseGMEBusinessKeyDec, with SignApi.businessId implied, and "data"
        // comes back Base64-decoded to byte[].
        return UtilWrapperForAlgorithm.string2Map(ret_str, UtilWrapperForAlgorithm.CLASS_TYPE_BYTE_ARR, "data");
    }

    /**
     * 判断是否需要更新设备密钥
     *
     * @param businessId 业务方ID
     * @return status:@errno
     */
    public static Map<String, String> sseGME2DeviceKeyIsValid(String businessId) {
        String ret_str = (String) UtilWrapperForAlgorithm.processCmd(49519, null, new Object[]{businessId});
        return UtilWrapperForAlgorithm.string2Map(ret_str, UtilWrapperForAlgorithm.CLASS_TYPE_STRING);
    }

    /**
     * 获取设备密钥的公钥
     *
     * @param businessId 业务方ID
     * @return status:@errno|encryptedPubkey:encrypted public key
     */
    public static Map<String, String> sseGME2DeviceKeyGetEncryptedPubKey(String businessId) {
        String ret_str = (String) UtilWrapperForAlgorithm.processCmd(49520, null, new Object[]{businessId});
        // The result key is spelled "encryptedPubkey", with a lower-case k, and callers must read
        // it with that spelling.
        return UtilWrapperForAlgorithm.string2Map(ret_str, UtilWrapperForAlgorithm.CLASS_TYPE_STRING, "encryptedPubkey");
    }

    /**
     * 销毁设备密钥
     *
     * @param businessId 业务方ID
     * @return status:errno
     */
    public static Map<String, String> sseGME2DeviceKeyDestroy(String businessId) {
        String ret_str = (String) UtilWrapperForAlgorithm.processCmd(49521, null, new Object[]{businessId});
        return UtilWrapperForAlgorithm.string2Map(ret_str, UtilWrapperForAlgorithm.CLASS_TYPE_STRING);
    }

    /**
     * 对数据使用设备密钥进行签名
     *
     * @param businessId 业务方ID
     * @param data       待签名的data
     * @param uid        用户ID
     * @return status:@errno|sign: sign
     */
    public static Map<String, String> sseGME2DeviceKeyDosign(String businessId, byte[] data, String uid) {
        // The arguments are forwarded in the order businessId, data, uid, unlike
        // sseGMEUserKeyDoSign, where uid comes before data.
        String ret_str = (String) UtilWrapperForAlgorithm.processCmd(49522, null, new Object[]{businessId, data, uid});
        return UtilWrapperForAlgorithm.string2Map(ret_str, UtilWrapperForAlgorithm.CLASS_TYPE_STRING, "sign");
    }
}
