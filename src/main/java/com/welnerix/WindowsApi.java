/*
 * Static initialisation sets platform to 64, sets blogoff to false and points ResLocationPath at
 * the temp directory, then initialises ApiWrapperForAlgorithmSSE and sets the app key under
 * version "001", so both methods run on a prepared environment.
 */
package com.welnerix;

import com.cytavio.sdk.ApiWrapperForAlgorithmSSE;

import java.nio.charset.Charset;
import java.util.Map;

public class WindowsApi {
	static{
		ApiWrapperForAlgorithmSSE.platform = 64;
		ApiWrapperForAlgorithmSSE.blogoff = false;
		ApiWrapperForAlgorithmSSE.ResLocationPath = System.getProperty("java.io.tmpdir")+"\\"; 
		ApiWrapperForAlgorithmSSE.initEnv(null,SignApi.businessId);
		String sseAppKey_version = "001";
		ApiWrapperForAlgorithmSSE.setAppKey(SignApi.businessId,sseAppKey_version,SignApi.businessKeyToken);
	}
	
	/**
	 * The request text is encoded as UTF-8 bytes before encryption, and a null reqstr throws
	 * NullPointerException.
	 */
	public static Map<String, String> enEncrypt(String reqstr) {
		return ApiWrapperForAlgorithmSSE.enEncryptByAppKey2(
				null, SignApi.businessId, "w", reqstr.getBytes(Charset.forName("UTF-8")), "dev");
	}
	
	public static Map<String, Object> enDecrypt(String resultstr) {
		return ApiWrapperForAlgorithmSSE.enDecryptByAppKey2(null,SignApi.businessId, resultstr);
	}
}
