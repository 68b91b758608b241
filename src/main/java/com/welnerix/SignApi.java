/*
 * Loads connection and credential settings from an "env" resource bundle when the class loads,
 * lets callers override them once through setter methods, and drives an IsecMAuth context for
 * device registration, certificate download, signing and verification. Outgoing requests are
 * wrapped in a small JSON object, encrypted with the business key (through WindowsApi on Windows,
 * ApiWrapperForGuomi elsewhere), prefixed with an eight-digit length and sent over a plain socket.
 * Responses are length-checked and decrypted the same way. Signing creates the MAuth context
 * lazily. If the device or certificate is not ready, it fetches a registration code through a
 * request, runs envInit, and only then signs. All state is static and shared, and every step
 * writes to a monthly log file in the temp directory and to an optional callback.
 */
package com.welnerix;

import cn.com.infosec.utils.sdk.IsecGlobal;
import cn.com.infosec.utils.sdk.IsecMAuth;
import cn.com.infosec.utils.sdk.IsecMAuthConfig;
import cn.com.infosec.utils.sdk.IsecSSLConfig;

import com.cytavio.sdk.ApiWrapperForGuomi;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SignApi {
	/**
	 * Defaults come from the static block below; setMauthParam and setRequestParam overwrite them
	 * only on their first call.
	 */
	private static String mauthIp = null; // MAuth 服务端 IP
	private static int mauthPort = 0; // MAuth 服务端端口
	private static String enName = null; // 设备英文名字
	private static String userPin = null; // 签名私钥口令
	private static String idCard = null; // 用户身份证号/证件号, 用于下载证书时校验
	private static String caFile = null; // 证书路径
	/**
	 * When this is 0, setMauthParam clears caFile, so the SSL config gets a null CA file for that
	 * protocol.
	 */
	private static int protocol = 0; // 国密SSL = 0; 国际SSL=1
	private static String serviceIp = null; // 服务端 IP
	private static int servicePort = 0; // 服务端端口
	private static String corpCode = null; // 企业代码, 获取注册码用
	private static String email = null; // 注册码邮箱号
	/**
	 * Stays null until checkEnv or envInit first runs, and stays null again if createContext
	 * fails.
	 */
	private static IsecMAuth isecMAuth = null;

	/**
	 * Holds the last successfully fetched code; getRegisterCode returns it when a later request
	 * comes back unsuccessful.
	 */
	private static String registerCode = null; // 返回的注册码

	/**
	 * Once set, later calls to the matching setter return at once, so parameters can be set only
	 * once per class load.
	 */
	private static boolean mauthParamFlag = false;
	private static boolean requestParamFlag = false;

	/**
	 * Month-only pattern, so March gives "03" and log file names cycle through twelve names across
	 * years.
	 */
	private static SimpleDateFormat formatter = new SimpleDateFormat("MM");
	/**
	 * Base directory for the log files, the MAuth store file and the SDK error log.
	 */
	private static String filePath = System.getProperty("java.io.tmpdir") + "/";
	private static LogInterface logger;

	public static String businessKeyToken;// 国密加密密钥
	public static String businessId;// 业务id

	private static String system;// 操作系统

	static {
		// Required keys use getString, which throws MissingResourceException when the key is
		// absent; that lands in the same "not found" branch, and every key after the missing one
		// keeps its default.
		try {
			ResourceBundle bundle = ResourceBundle.getBundle("env", Locale.ENGLISH);
			mauthIp = bundle.getString("mauthIp");
			// Optional numeric keys are trimmed before parsing; a non-numeric value throws into
			// the generic catch and also skips the remaining keys.
			mauthPort = bundle.containsKey("mauthPort") ? Integer.parseInt(bundle.getString("mauthPort").trim()) : 0;
			enName = bundle.getString("enName");
			userPin = bundle.getString("userPin");
			idCard = bundle.getString("idCard");
			caFile = bundle.getString("caFile");
			protocol = bundle.containsKey("protocol") ? Integer.parseInt(bundle.getString("protocol").trim()) : 0;
			serviceIp = bundle.containsKey("serviceIp") ? bundle.getString("serviceIp") : "";
			servicePort = bundle.containsKey("servicePort") ? Integer.parseInt(bundle.getString("servicePort").trim())
					: 0;
			corpCode = bundle.containsKey("corpCode") ? bundle.getString("corpCode") : "";
			email = bundle.containsKey("email") ? bundle.getString("email") : "";
			businessId = bundle.getString("businessId");
			businessKeyToken = bundle.getString("businessKeyToken");

			// No callback can be registered yet at class load, so this line goes only to the log
			// file.
			log("读取默认env.properties配置: " + "businessId:" + businessId + "; businessKeyToken:" + mask(businessKeyToken));
		} catch (MissingResourceException ex) {
			log("未找到env.properties 配置文件! ");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Set outside the try, so the encryption path is chosen even when the bundle fails to
		// load.
		system = System.getProperties().getProperty("os.name");
	}

	private static void initMAuthParam() {
		// May leave the field null; callers check for that afterwards.
		isecMAuth = new_mauth_context();
	}

	/**
	 * 设置日志回调接口
	 * 
	 * @param log
	 *            传入设置业务日志回调接口，回调接口实现方法 log(String log)参数为(业务日志数据)
	 */
	public static void setLogger(LogInterface log) {
		logger = log;
	}

	/**
	 * 签名组件连接mauth参数设置
	 * 
	 * @param mIp
	 *            字符串 签名服务端mauth IP地址
	 * @param mPort
	 *            整型 签名服务端mauth端口
	 * @param device_enName
	 *            字符串 签名设备名称
	 * @param device_userPin
	 *            字符串 设备签名私钥口令
	 * @param id_card
	 *            字符串
	 *            用户身份证号/证件号
	 * @param net_protocol
	 *            整型 国密SSL=0; 国际SSL=1
	 * @param cf
	 *            字符串 证书路径
	 * @param bid
	 *            字符串
	 *            业务id
	 * @param btk
	 *            字符串
	 *            国密加密密钥
	 */
	public static void setMauthParam(String mIp, int mPort, String device_enName, String device_userPin,
			String id_card, int net_protocol, String cf, String bid, String btk) {

		if (mauthParamFlag) {
			return;
		}

		// trim() is called on every string argument, so none of them may be null; bid and btk are
		// stored untrimmed.
		mauthIp = mIp.trim();
		mauthPort = mPort;
		enName = device_enName.trim();
		userPin = device_userPin.trim();
		idCard = id_card.trim();
		protocol = net_protocol;
		caFile = cf.trim();
		// Protocol 0 drops the CA file even if one was passed.
		if (0 == net_protocol) {
			caFile = null;
		}
		businessId = bid;
		businessKeyToken = btk;
		mauthParamFlag = true;

		log("初始化mauth参数为: " + "mauthIp:" + mauthIp + "; mauthPort:" + mauthPort + "; enName:" + enName + "; userPin:"
				+ mask(userPin) + "; idCard:" + idCard + "; protocol:" + protocol + "; caFile:" + caFile + "; businessId:"
				+ businessId + "; businessKeyToken:" + mask(businessKeyToken));
	}

	/**
	 * 请求签名原文时连接签名服务端相关参数设置
	 * 
	 * @param serverIp
	 *            字符串 签名服务端IP
	 * @param serverPort
	 *            整型 签名端口, 0-65535
	 * @param corpcode
	 *            字符串 企业代码
	 * @param emailAddr
	 *            字符串
	 *            证书注册码邮箱地址
	 */
	public static void setRequestParam(String serverIp, int serverPort, String corpcode, String emailAddr) {

		if (requestParamFlag) {
			return;
		}

		serviceIp = serverIp.trim();
		servicePort = serverPort;
		corpCode = corpcode.trim();
		email = emailAddr.trim();
		requestParamFlag = true;

		log("初始化request参数: " + "serviceIp:" + serviceIp + "; servicePort:" + servicePort + "; corpCode:" + corpCode
				+ "; email:" + email);
	}

	/**
	 * 日志中隐藏敏感值
	 * 
	 * @param value
	 * @return
	 */
	private static String mask(String value) {
		// Any non-null value, including an empty one, becomes six asterisks; null stays null, so
		// the log shows "null".
		return value == null ? null : "******";
	}

	/**
	 * JSON 字符串中转义反斜杠和双引号
	 * 
	 * @param value
	 * @return
	 */
	private static String escape(String value) {
		// Backslashes must be doubled before quotes are escaped. Example: a\"b first becomes
		// a\\"b, then a\\\"b. In the reverse order, the backslash added for the quote would be
		// doubled as well.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * 日志接口, 将业务日志按月保存到临时目录下的 MM-yqzl_info.log
	 * 
	 * @param str
	 */
	public static void log(String str) {
		// Derives this month's and last month's file names. In March, it appends to
		// 03-yqzl_info.log and deletes 02-yqzl_info.log if that file exists.
		Calendar calendar = Calendar.getInstance();
		String month = formatter.format(calendar.getTime());
		calendar.add(Calendar.MONTH, -1);
		String lastMonth = formatter.format(calendar.getTime());

		String fileName = filePath + month + "-yqzl_info.log";
		String lastFileName = filePath + lastMonth + "-yqzl_info.log";

		try {
			File file = new File(fileName);
			File lastFile = new File(lastFileName);

			if (!file.exists()) {
				file.createNewFile();
			}

			// 删除上个月生成的文件
			if (lastFile.exists()) {
				lastFile.delete();
			}

			// Opens in append mode and closes after each entry, so every call does its own file
			// open.
			FileWriter fileWriter = new FileWriter(file, true);
			BufferedWriter bw = new BufferedWriter(fileWriter);

			bw.write(new Date() + ": " + str + "\n");
			bw.close();
			fileWriter.close();

			// Runs after the file write and gets the text without the date prefix; exceptions from
			// the callback are caught and printed here.
			if (logger != null) {// 业务日志保存回调
				logger.log(str);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送请求 收到响应码处理并国密解密
	 * 
	 * @param requestXml
	 * @return
	 */
	public static String commonRequest(String requestXml) {
		String userJson = "{\"msg\":\"" + escape(requestXml) + "\"}";
		// May return null when encryption reports a non-zero status.
		String enStr = encryptBytes(userJson);

		// Returns an empty string on connection errors, which the length check below rejects.
		String returnStr = socketCall(enStr);
		log("发送commonRequest请求完成! 返回结果: " + returnStr);

		// The response is an eight-digit decimal length followed by the body. "00000005abcde"
		// passes: the length is 5 and the body is "abcde". Anything of eight characters or fewer
		// is rejected.
		if (returnStr.length() <= 8) {
			log("接收返回结果异常! " + returnStr);
			return null;
		}

		// A non-numeric header throws NumberFormatException, which this method does not catch.
		int length = Integer.parseInt(returnStr.substring(0, 8));
		String lastStr = returnStr.substring(8);

		if (lastStr.length() != length) {
			log("应答报文长度不一致!");
			return null;
		}

		// Null here means decryption reported a non-zero status.
		return decryptBytes(lastStr);
	}

	/**
	 * 发送请求 收到响应码处理并国密解密, 收到返回结果后, 检查当前设备是否存在, 证书是否存在, 不存在或过期则下载证书。 签名返回数据, 根据返回的签名数据和签名原文对返回的签名数据进行验签 签名和验签需成功, 否则抛出异常。
	 * 
	 * @param requestXml
	 * @return
	 */
	public static String signVerifyRequest(String requestXml, String signStr) throws Exception {

		// The plain text is signed first; signatureWithRegister swallows its exceptions, so null
		// is the only failure signal here.
		String signedStr = signatureWithRegister(signStr);
		if (signedStr == null) {
			log("签名失败!");
			throw new Exception("签名失败!");
		}

		// The server receives the request, the signed plain text and its signature under the keys
		// msg, signData and versignData.
		String userJson = "{\"msg\":\"" + escape(requestXml) + "\", " + "\"signData\": \"" + escape(signStr) + "\",\n"
				+ "\"versignData\": \"" + signedStr + "\"}";
		String enStr = encryptBytes(userJson);

		String returnStr = socketCall(enStr);
		log("发送signRequest请求完成! 返回结果: " + returnStr);

		if (returnStr.length() <= 8) {
			log("接收返回结果异常!");
			throw new Exception("接收返回结果异常!");
		}

		int length = Integer.parseInt(returnStr.substring(0, 8));
		String lastStr = returnStr.substring(8);

		// Unlike commonRequest, a length mismatch is only logged and decryption still goes ahead.
		if (lastStr.length() != length) {
			log("收到应答报文长度不一致!");
		}

		String responseXml = decryptBytes(lastStr);

		// The first pattern turns "<" plus two backslashes plus "/" into "</"; the second handles
		// the single-backslash form "<\/".
		responseXml = responseXml.replaceAll("<\\\\\\\\/", "</");
		responseXml = responseXml.replaceAll("<\\\\/", "</");

		// The split uses the quote-comma-quote separator between JSON fields, so signData is
		// expected in the first piece and versignData in the second.
		String[] strArray = responseXml.split("\",\"");

		String signData = "";
		String verSignData = "";

		String signDataBeginStr = "signData\":\"";

		// Takes everything after signData":" to the end of the first piece; if the key is missing
		// or nothing follows it, the whole response is used as the signed data.
		if (strArray[0].contains(signDataBeginStr)
				&& strArray[0].length() > strArray[0].indexOf(signDataBeginStr) + signDataBeginStr.length()) {
			signData = strArray[0].substring(strArray[0].indexOf(signDataBeginStr) + signDataBeginStr.length());

		} else {
			signData = responseXml;

		}

		String versignDataBeginStr = "versignData\":\"";

		// Takes the text between the key and the last quote of the second piece. For
		// versignData":"ABC"} that is ABC; verSignData stays empty if there is no second piece.
		if (strArray.length > 1 && strArray[1].length() > strArray[1].indexOf(versignDataBeginStr)
				+ versignDataBeginStr.length()) {
			verSignData = strArray[1].substring(
					strArray[1].indexOf(versignDataBeginStr) + versignDataBeginStr.length(),
					strArray[1].lastIndexOf("\""));
		}

		// The returned data is verified against the returned signature with the local MAuth
		// context; a mismatch is an exception, not a null.
		if (!verify(signData, verSignData)) {
			log("应答报文验签失败!");
			throw new Exception("应答报文验签失败!");
		}

		return signData;
	}

	/**
	 * 国密通信, 业务密钥加密
	 * 
	 * @param requestStr
	 *            需要加密的信息
	 * @return 加密后的密文
	 */
	public static String encryptBytes(String requestStr) {
		// os.name decides the backend. On Windows, status "0" means success; any other status logs
		// every map entry and yields null.
		if (system.toLowerCase().contains("windows")) {
			Map<String, String> map = WindowsApi.enEncrypt(requestStr);
			if ("0".equalsIgnoreCase(map.get("status"))) {
				log("加密报文: " + map.get("cipher"));
				return map.get("cipher");
			} else {
				for (String key : map.keySet()) {
					String value = map.get(key);
					log("获取加密异常! " + key + " , " + value);
				}
				return null;
			}
		} else {
			// The non-Windows path encodes the text as UTF-8 and returns "cipher" without checking
			// a status.
			Map<String, String> map = ApiWrapperForGuomi
					.sseGME2BusinessKeyEnc(requestStr.getBytes(Charset.forName("UTF-8")));
			log("加密报文: " + map.get("cipher"));

			return map.get("cipher");
		}

	}

	/**
	 * 国密通信, 业务密钥解密
	 * 
	 * @param responseStr
	 *            加密信息
	 * @return 解密后的明文
	 */
	public static String decryptBytes(String responseStr) {
		if (system.toLowerCase().contains("windows")) {
			// Both backends return the plain text as bytes under "data", decoded here as UTF-8; a
			// non-"0" status gives null.
			Map<String, Object> map = WindowsApi.enDecrypt(responseStr);
			if ("0".equalsIgnoreCase((String) map.get("status"))) {
				byte[] obj = (byte[]) map.get("data");
				return new String(obj, Charset.forName("UTF-8"));
			} else {
				log("获取解密异常! status:" + map.get("status"));

				return null;
			}

		} else {
			Map<String, Object> map = ApiWrapperForGuomi.sseGME2BusinessKeydec(responseStr);
			if (!"0".equalsIgnoreCase((String) map.get("status"))) {
				log("获取解密异常! status:" + map.get("status"));
				return null;
			}
			return new String((byte[]) map.get("data"), Charset.forName("UTF-8"));
		}
	}

	private static IsecMAuth new_mauth_context() {

		// Runs on every context creation and points SDK errors to a file in the temp directory.
		IsecGlobal.init(filePath + "yqzl_error.log", false);
		IsecMAuth isecMAuth = new IsecMAuth();
		IsecMAuthConfig isecMAuthConfig = new IsecMAuthConfig();

		isecMAuthConfig.user = enName;
		isecMAuthConfig.PIN = userPin;

		// The device store is kept in the temp directory, so it is shared by every use of this
		// class on the machine.
		isecMAuthConfig.storePath = filePath + "net_mauth.store_yqzl";
		isecMAuthConfig.appID = "";
		isecMAuthConfig.secretKey = "";

		isecMAuthConfig.ip = mauthIp;
		isecMAuthConfig.port = mauthPort;
		isecMAuthConfig.socket = null;

		isecMAuthConfig.ssl = new IsecSSLConfig();

		// Server verification stays on with a 3000 ms timeout; caFile is null when protocol is 0
		// (see setMauthParam).
		isecMAuthConfig.ssl.noVerify = false;
		isecMAuthConfig.ssl.protocol = protocol; // 此处填写连接协议，0代表国密协议
		isecMAuthConfig.ssl.caFile = caFile; // CA 证书路径
		isecMAuthConfig.ssl.caPath = null; // 不使用 CA 目录
		isecMAuthConfig.ssl.timeoutMS = 3000;

		log("连接MAuth参数: " + isecMAuthConfig.user + ", " + mask(isecMAuthConfig.PIN) + ", " + isecMAuthConfig.ssl.protocol
				+ ", " + isecMAuthConfig.ssl.caFile);
		log("Connect MAuth: " + isecMAuthConfig.ip + ":" + isecMAuthConfig.port);

		// A failed context yields null rather than an exception; checkEnv turns that into false.
		if (!isecMAuth.createContext(isecMAuthConfig)) {
			log("isecMAuth 创建上下文异常! ");
			return null;
		}

		return isecMAuth;
	}

	/**
	 * 检查设备状态和证书状态
	 * 
	 * @return
	 */
	public static boolean checkEnv() {

		// Creates the context on first use; the second check covers a failed creation.
		if (isecMAuth == null) {
			initMAuthParam();
		}
		if (isecMAuth == null) {
			return false;
		}

		// The device state must be 0.
		int errCode = isecMAuth.checkDeviceState();
		if (errCode != 0) {
			log("检查设备状态: " + errCode);
			return false;
		}

		errCode = isecMAuth.checkCertState();
		// For the certificate, 0 or 0xA050002 counts as ready; any other code means envInit is
		// needed.
		if (errCode != 0 && errCode != 0xA050002) {
			log("检查证书状态: " + errCode);
			return false;
		}

		return true;
	}

	/**
	 * 检查环境(私钥/证书)并处理异常
	 * 
	 * @throws Exception
	 */
	public static boolean envInit(String regCode) throws Exception {

		int errCode = 0;

		if (isecMAuth == null) {
			initMAuthParam();
		}

		try {
			// A zero device state means the device exists. 0xA030000 triggers registration with
			// regCode. Any other code throws and points to the connection settings.
			errCode = isecMAuth.checkDeviceState();
			if (errCode == 0) {
				log("设备存在");
			} else if (0xA030000 == errCode) {
				log("设备不存在, 注册码为: " + regCode);
				errCode = isecMAuth.registerDevice(regCode);
				if (errCode != 0) {
					log(String.format("注册设备失败, 错误码0x%08X ", errCode));
					throw new Exception(String.format("注册设备失败, 错误码0x%08X ", errCode));
				}
				log("注册设备成功");
			} else {
				log(String.format("检查设备状态失败, 错误码0x%08X , 请检查 mauthIp/mauthPort/caFile 配置是否正确! ", errCode));
				throw new Exception(String.format("检查设备状态失败, 错误码0x%08X , 请检查 mauthIp/mauthPort/caFile 配置是否正确! ", errCode));
			}

			// A zero certificate state means the certificate is present. 0xA050000 or 0xA050003
			// triggers a download with the device name, ID number and PIN. Other codes throw.
			errCode = isecMAuth.checkCertState();
			if (0 == errCode) {
				log("证书已存在");
			} else if (0xA050000 == errCode || 0xA050003 == errCode) {
				errCode = isecMAuth.downloadCert(enName, "0", idCard, "1600", userPin);
				if (errCode != 0) {
					log(String.format("下载证书失败，错误码0x%08X ", errCode));
					throw new Exception(
							String.format("下载证书失败, 错误码0x%08X , 请先再试一次! ",
									errCode));
				}
				log("下载证书成功");
			} else {
				log(String.format("检测证书状态失败，错误码0x%08X ", errCode));
				throw new Exception(
						String.format("检测证书状态失败, 错误码0x%08X , 请先获取注册码进行设备注册, 然后再进行证书下载! ",
								errCode));
			}

		} catch (Exception e) {
			e.printStackTrace();
			log("envInit 异常! " + e.getMessage());
			throw new Exception("envInit 异常! " + e.getMessage());
		}

		return true;
	}

	/**
	 * 签名接口, 不含二次签名
	 * 
	 * @param plain
	 * @return
	 */
	@Deprecated
	public static String signature(byte[] plain) {
		// Uses signing mode 3 like the other sign and verify calls. The exception thrown inside is
		// caught here too, so a failure returns null or an empty string instead of throwing.
		String sign = "";

		try {

			sign = isecMAuth.sign(3, userPin, plain);

			if (sign == null || sign.length() < 1) {
				log("签名失败: " + isecMAuth.errCode);
				throw new Exception("签名失败! 请确认是否调用 envInit 进行环境初始化! ");

			} else {
				log("签名成功! ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sign;
	}

	/**
	 * 验签接口, 不含二次验签
	 * 
	 * @param plain
	 * @param sign
	 * @return
	 */
	@Deprecated
	public static boolean verify(byte[] plain, String sign) {

		int errCode = 0;
		// Failure is reported through isecMAuth.errCode, which is read right after the call.
		if (!isecMAuth.verify(3, plain, sign)) {
			errCode = isecMAuth.errCode;
			log("签名验证失败: " + errCode);
			return false;

		} else {
			log("签名验证成功! ");
		}

		return true;
	}

	/**
	 * 签名并处理异常
	 * 
	 * @throws Exception
	 */
	public static String signature(String plain) throws Exception {
		String sign = "";

		try {
			// The first attempt runs without checking the environment. On an empty result, the
			// environment is repaired only if checkEnv fails, and then signing is retried exactly
			// once.
			sign = isecMAuth.sign(3, userPin, plain.getBytes(Charset.forName("UTF-8")));

			if (sign == null || sign.length() < 1) {
				log("签名失败: " + isecMAuth.errCode);

				if (!checkEnv()) {
					String tmpCode = getRegisterCode(corpCode, enName, email);

					if (null != tmpCode) {
						envInit(tmpCode);
					}
				}
				sign = isecMAuth.sign(3, userPin, plain.getBytes(Charset.forName("UTF-8")));

				if (sign == null || sign.length() < 1) {
					log("二次签名失败: " + isecMAuth.errCode);
					// A second empty result is an exception, rethrown after printing by the catch
					// below.
					throw new Exception("二次签名失败: " + isecMAuth.errCode + ", 请稍后重试...");
				} else {
					return sign;
				}
			} else {
				return sign;
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * 验签并处理异常
	 */
	public static boolean verify(String plain, String sign) {

		// Returns the MAuth verification result directly, without logging.
		if (!isecMAuth.verify(3, plain.getBytes(Charset.forName("UTF-8")), sign)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 签名接口, 含二次签名
	 * 
	 * @param str
	 * @return
	 */
	public static String signatureWithRegister(String str) {

		try {
			// The environment is checked before every signature; a failed code fetch or envInit
			// lands in the catch and gives null.
			if (!checkEnv()) {
				String tmpCode = getRegisterCode(corpCode, enName, email);

				if (null != tmpCode) {
					envInit(tmpCode);
				}
			}

			return signature(str);
		} catch (Exception ex) {
			log(ex.getMessage());
		}

		return null;
	}

	/**
	 * 获取注册码
	 * 
	 * @param corpCode
	 *            客户简称
	 * @param username
	 *            群办运行用户名
	 * @param email
	 *            邮箱
	 * @return
	 * @throws Exception
	 */
	private static String getRegisterCode(String corpCode, String username, String email) throws Exception {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		// Four S letters zero-pad milliseconds to four digits, so 123 ms gives 0123 at the end of
		// the serial number.
		SimpleDateFormat serialNoFormat = new SimpleDateFormat("yyyyMMddHHmmssSSSS");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");

		String corpTransDate = dateFormat.format(new Date());
		String corpSerialNo = serialNoFormat.format(new Date());
		String corpTime = timeFormat.format(new Date());

		// The codes, the date and time, and the caller's corpCode, username and email are inserted
		// into the XML as they are.
		String registerXml = "<Request>\n" + "    <Head>\n" + "        <MsgType>RQ</MsgType>\n"
				+ "        <BankTransCode>YQ0032</BankTransCode>\n" + "        <BusiCode>YQ0032</BusiCode>\n"
				+ "        <CorpCode>" + corpCode + "</CorpCode>\n" + "        <CorpTransCode/>\n"
				+ "        <CorpTransDate>" + corpTransDate + "</CorpTransDate>\n"
				+ "        <CorpTransTime>" + corpTime + "</CorpTransTime>\n" + "        <CorpSerialNo>"
				+ corpSerialNo + "</CorpSerialNo>\n" + "        <CorpCustID/>\n" + "        <CorpFhyID/>\n"
				+ "        <CorpTermId/>\n" + "        <CorpTermIP/>\n" + "        <ChanFlag>QD0001</ChanFlag>\n"
				+ "        <AddFld1>1</AddFld1>\n" + "        <AddFld2/>\n" + "        <AddFld3/>\n" + "    </Head>\n"
				+ "    <Body>\n" + "        <username>" + username + "</username>\n" + "        <email>" + email
				+ "</email>\n" + "        <code/>\n" + "        <flag/>\n" + "    </Body>\n" + "</Request>";

		// Null means a transport, length or decryption failure, which leads to the exception at
		// the end.
		String returnXml = commonRequest(registerXml);
		log("getRegisterCode 返回xml: " + returnXml);

		if (returnXml != null) {
			String statusBeginStr = "<Status>";
			String statusEndStr = "</Status>";
			String resultCodeBeginStr = "<resultcode>";
			String resultCodeEndStr = "</resultcode>";

			// Tag contents are cut out with indexOf; if a tag is absent, substring throws
			// StringIndexOutOfBoundsException, which propagates to the caller.
			String status = returnXml.substring(returnXml.indexOf(statusBeginStr) + statusBeginStr.length(),
					returnXml.indexOf(statusEndStr));
			String resultCode = returnXml.substring(
					returnXml.indexOf(resultCodeBeginStr) + resultCodeBeginStr.length(),
					returnXml.indexOf(resultCodeEndStr));

			// Success needs status "S", in any case, and result code "000000"; only then is the
			// code read and cached.
			if (status.equalsIgnoreCase("S") && resultCode.equals("000000")) {
				String codeBeginStr = "<code>";
				String codeEndStr = "</code>";

				String code = returnXml.substring(returnXml.indexOf(codeBeginStr) + codeBeginStr.length(),
						returnXml.indexOf(codeEndStr));
				registerCode = code;
				log("获取注册码: " + code);
				return code;
			} else {
				// An unsuccessful reply falls back to the cached code when one exists; otherwise
				// it throws with the whole reply.
				if (registerCode != null) {
					log("返回上次的注册码: " + registerCode);
					return registerCode;
				} else {
					log(corpCode + "-" + username + "-" + email + " 获取注册码失败! ");
					throw new Exception(corpCode + "-" + username + "-" + email + " 获取注册码失败! " + returnXml);
				}
			}
		} else {
			throw new Exception(corpCode + "-" + username + "-" + email + " 获取注册码失败! " + returnXml);
		}
	}

	/**
	 * 调用 socket
	 * 
	 * @param str
	 * @return
	 */
	public static String socketCall(String str) {
		StringBuilder result = new StringBuilder();

		Socket socket = null;
		OutputStream outputStream = null;
		InputStream inputStream = null;

		try {
			// Each call opens a new connection to the configured service address.
			socket = new Socket(serviceIp, servicePort);
			outputStream = socket.getOutputStream();
			// The frame header is the character count in eight zero-padded digits: "abc" becomes
			// "00000003abc".
			str = String.format("%08d", str.length()) + str;

			outputStream.write(str.getBytes(Charset.forName("UTF-8")));

			inputStream = socket.getInputStream();
			byte[] buf = new byte[4096];
			int len;

			// Reads until the server closes the stream, decoding each chunk as UTF-8 and appending
			// it.
			while ((len = inputStream.read(buf)) > 0) {
				result.append(new String(buf, 0, len, Charset.forName("UTF-8")));
			}

		} catch (Exception e) {
			// Errors are logged, and whatever was read so far, possibly an empty string, is still
			// returned.
			e.printStackTrace();
			log(e.getMessage());
		} finally {
			// Each resource is closed in its own try, so a failed close does not stop the others.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			if (socket != null) {
				try {
					socket.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return result.toString();
	}

}
