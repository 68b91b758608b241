/*
 * Wraps the native xdsse commands for Windows. initEnv extracts the library from the classpath,
 * loads it once, and then runs command 0 with the business ID and ResLocationPath. The key-import,
 * encrypt and decrypt calls each hand their arguments to
 * UtilWrapperForAlgorithm_windows.processCmd and split its "status|field..." answer with
 * string2Map. Only initEnv here triggers loadLibrary. The static fields are shared with FileUtils,
 * which reads blogoff and ResLocationPath.
 */
package com.cytavio.sdk;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

/**
 * Windows 平台国密加密算法相关操作
 */
public class ApiWrapperForAlgorithmSSE {

    public static int platform;
    /**
     * When true, FileUtils.WriteLog writes nothing.
     */
    public static boolean blogoff;
    /**
     * Given to the library by initEnv, and used by FileUtils.WriteLog as the directory prefix of
     * its log file; while it is null, WriteLog writes nothing.
     */
    public static String ResLocationPath;

    /**
     * Set only after System.load succeeds, so a failed load is tried again on the next initEnv.
     */
    private static boolean libraryLoaded = false;

    /**
     * 加载 xdsse 库并初始化加密算法环境
     *
     * @param ctx        命令上下文
     * @param businessId 业务方ID
     * @return 成功时返回0，失败返回@errno
     */
    public static synchronized int initEnv(Object ctx, String businessId) {
        if (!libraryLoaded) {
            loadLibrary();
        }
        // ResLocationPath is read at this point, so it must be set before initEnv or null goes to
        // the library.
        String ret_str = (String) UtilWrapperForAlgorithm_windows.processCmd(0, ctx, new Object[]{businessId, ResLocationPath});
        Map<String, String> map = UtilWrapperForAlgorithm_windows.string2Map(ret_str, UtilWrapperForAlgorithm_windows.CLASS_TYPE_STRING, null);
        // With null field names only "status" is kept, and it is parsed to the int result; a
        // non-numeric status throws NumberFormatException.
        return Integer.parseInt(map.get("status"));
    }

    /**
     * 从 classpath 取出 xdsse 库, 写到临时目录后加载
     */
    private static void loadLibrary() {
        // Gives the platform's file name, for example "xdsse.dll" on Windows or "libxdsse.so" on
        // Linux; the same name serves as the resource and as the copied file.
        String srcName = System.mapLibraryName("xdsse");
        try (InputStream is = ApiWrapperForAlgorithmSSE.class.getClassLoader().getResourceAsStream(srcName)) {
            // A new directory on each load means the target file never exists yet, so Files.copy,
            // which is given no REPLACE_EXISTING option, cannot fail with
            // FileAlreadyExistsException.
            File libDir = Files.createTempDirectory("srcutmp").toFile();
            // Registered before the file: deleteOnExit deletes in reverse order of registration,
            // so the file goes first and the directory is empty when its turn comes.
            libDir.deleteOnExit();
            File lib = new File(libDir, srcName);
            Files.copy(is, lib.toPath());
            System.load(lib.getPath());
            lib.deleteOnExit();
            libraryLoaded = true;
        } catch (IOException e) {
            // The failure is only logged and printed, and libraryLoaded stays false; initEnv still
            // goes on to call processCmd.
            FileUtils.WriteLog("loadLibrary----------" + e);
            e.printStackTrace();
        }
    }

    /**
     * 业务方密钥导入
     *
     * @param businessId         业务方唯一标识
     * @param businessKeyVersion 业务方密钥版本
     * @param businessKeyToken   密钥校验码
     * @return status:@errno
     */
    public static Map<String, String> setAppKey(String businessId, String businessKeyVersion, String businessKeyToken) {
        // Runs with a null context, and only the status is kept from the answer.
        String ret_str = (String) UtilWrapperForAlgorithm_windows.processCmd(49523, null, new Object[]{businessId, businessKeyVersion, businessKeyToken});
        return UtilWrapperForAlgorithm_windows.string2Map(ret_str, UtilWrapperForAlgorithm_windows.CLASS_TYPE_STRING, null);
    }

    /**
     * 通过业务密钥加密
     *
     * @param ctx        命令上下文
     * @param businessId 业务方ID
     * @param mode       加密模式
     * @param data       待加密数据
     * @param env        运行环境
     * @return status:@errno|cipher: data密文
     */
    public static Map<String, String> enEncryptByAppKey2(Object ctx, String businessId, String mode, byte[] data, String env) {
        // The first field after the status becomes "cipher".
        String ret_str = (String) UtilWrapperForAlgorithm_windows.processCmd(49524, ctx, new Object[]{businessId, mode, data, env});
        return UtilWrapperForAlgorithm_windows.string2Map(ret_str, UtilWrapperForAlgorithm_windows.CLASS_TYPE_STRING, new String[]{"cipher"});
    }

    /**
     * 通过业务密钥解密
     *
     * @param ctx        命令上下文
     * @param businessId 业务方ID
     * @param cipher     待解密的data密文
     * @return status:@errno|data:plaint_data
     */
    public static Map<String, Object> enDecryptByAppKey2(Object ctx, String businessId, String cipher) {
        String ret_str = (String) UtilWrapperForAlgorithm_windows.processCmd(49511, ctx, new Object[]{businessId, cipher});
        // CLASS_TYPE_BYTE_ARR turns "data" into a byte[] decoded from Base64, as the tests check,
        // which is why the map holds Objects.
        return UtilWrapperForAlgorithm_windows.string2Map(ret_str, UtilWrapperForAlgorithm_windows.CLASS_TYPE_BYTE_ARR, new String[]{"data"});
    }
}
