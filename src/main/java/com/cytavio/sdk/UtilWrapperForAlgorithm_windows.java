/*
 * Offers the same constants and reply parser as UtilWrapperForAlgorithm for Windows, but
 * processCmd is an ordinary method that forwards to ApiNative.processCmd, and no static block
 * calls nativeInit. string2Map splits the reply on "|", stores the first field as "status" and
 * maps later fields onto the keys in order, writing trace lines through FileUtils.WriteLog.
 */
package com.cytavio.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Windows platform Algorithm基础用工具类
 *
 */
public class UtilWrapperForAlgorithm_windows {
	
	public static final String SPLIT_CHAR = "\\|";
    public static final int ERROR_CMD_NULL 	= -5200;
    public static final int ERROR_BAD_PARAM	= -5001;
	
	public static final int CLASS_TYPE_STRING = 1;
	public static final int CLASS_TYPE_BYTE_ARR = 2;

    public static native int nativeInit();
    /**
     * base64Decode
     *
     * @param inBase64
     * @return byte []
     */
	private static byte[] base64Decode(String inBase64){
		return DataConverter.parseBase64Binary(inBase64);
	}
	
	public static Object processCmd(int cmd_id, Object cmd_ctx, Object[] params) {
		return ApiNative.processCmd(cmd_id, cmd_ctx, params);
	}

    /**
     * string2Map
     * 封装成Map
     *
     * @param type CLASS_TYPE_STRING or CLASS_TYPE_BYTE_ARR
     * @return Map<K,V>
     */
	@SuppressWarnings("unchecked")
	public static <K,V> Map<K,V> string2Map(String result , int type , String [] key){
		// key is a plain array, not varargs, so callers pass a String[] or null, and it must have
		// an entry for every field after the status.
		FileUtils.WriteLog("string2Map--------------------enter");
		Map map = new HashMap<K,V>();
		if(result == null || result.isEmpty()){
			FileUtils.WriteLog("string2Map----------result.isEmpty()");
			map.put("status", String.valueOf(ERROR_CMD_NULL));
			return map;
		}
		String[] str_array = result.split(UtilWrapperForAlgorithm_windows.SPLIT_CHAR);
		FileUtils.WriteLog("string2Map----------str_array.length" + str_array.length);
		// split drops trailing empty fields, so a reply made only of separators, such as "||",
		// gives an empty array and the -5200 status.
		if(str_array == null || str_array.length <= 0) {
			FileUtils.WriteLog("string2Map----------str_array.length<=0");
			map.put("status", String.valueOf(ERROR_CMD_NULL));
			return map;			
		}
		for(int i = 0 ; i < str_array.length ; i++){
            if(i == 0) {
                map.put("status", str_array[i]);
				continue;
			} 
			// With null or empty keys, only the status is stored.
			if(null == key || key.length <= 0) continue;
			
			if(type == CLASS_TYPE_STRING){
				map.put(key[i - 1], str_array[i]);
			}else if (type == CLASS_TYPE_BYTE_ARR){
				FileUtils.WriteLog("string2Map----------type == 2-key:" + key[i - 1]);
				map.put(key[i - 1], base64Decode(str_array[i]));	
				FileUtils.WriteLog("string2Map--- map.put(key[i - 1], base64Decode(str_array[i]))");
			}
			
		}
		FileUtils.WriteLog("string2Map--------------------end");
		return map;
	}
		
}
