package com.cytavio.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Algorithm基础用工具类
 *
 */
public class UtilWrapperForAlgorithm {
	
	/**
	 * split takes a regex, so the backslash makes the pipe literal. A bare "|" would split between
	 * every character.
	 */
	public static final String SPLIT_CHAR = "\\|";
    public static final int ERROR_CMD_NULL 	= -5200;
    public static final int ERROR_BAD_PARAM	= -5001;
	
	public static final int CLASS_TYPE_STRING = 1;
	public static final int CLASS_TYPE_BYTE_ARR = 2;
	
    static{
    	// Runs once when the class loads, before any processCmd call made through this class.
    	nativeInit();
    }

    /**
     * Runs a command in the native library.
     *
     * @param cmd_id  command id
     * @param cmd_ctx command context
     * @param params  command arguments
     * @return native result
     */
	public static native Object processCmd(int cmd_id, Object cmd_ctx, Object[] params);

    /**
     * Initialises the native library.
     *
     * @return int
     */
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
	
	/**
     * Convert the string input to the map type result. If the base64 parameter has parameters,that Need to base64 decoding.
     *
     * @param  type CLASS_TYPE_STRING or CLASS_TYPE_BYTE_ARR
     * @return map with "status" and the given keys
     */
	@SuppressWarnings("unchecked")
	public static <K,V> Map<K,V> string2Map(String result , int type , String ... key){
		Map map = new HashMap<K,V>();
		if(null == result || result.length() <= 0){
			map.put("status", String.valueOf(ERROR_CMD_NULL));
			return map;
		}
		// split drops trailing empty fields. "0|" gives ["0"], and "|" gives an empty array, which
		// the next check turns into -5200.
		String[] str_array = result.split(UtilWrapperForAlgorithm.SPLIT_CHAR);
		if (str_array == null || str_array.length <= 0) {
			map.put("status", String.valueOf(ERROR_CMD_NULL));
			return map;
		}
		for(int i = 0 ; i < str_array.length ; i++){
            if(i == 0) {
                map.put("status", str_array[i]);
				continue;
			} 
			if(null == key || key.length <= 0) continue;
			
			if(type == CLASS_TYPE_STRING){
				// Field i goes under key[i - 1]. A result with more fields than keys throws
				// ArrayIndexOutOfBoundsException.
				map.put(key[i - 1], str_array[i]);
			}else if (type == CLASS_TYPE_BYTE_ARR){
				// Only fields after the status are decoded; status always stays a String.
				map.put(key[i - 1], base64Decode(str_array[i]));
			}
			
		}
		return map;
	}
	

}
