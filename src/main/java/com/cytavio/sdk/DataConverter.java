/*
 * Decodes standard Base64 with no line breaks; any other character throws
 * IllegalArgumentException.
 */
package com.cytavio.sdk;

import java.util.Base64;

/**
 * 数据转换工具类
 */
public class DataConverter {

    /**
     * base64解码
     *
     * @param inBase64 base64字符串
     * @return byte []
     */
    public static byte[] parseBase64Binary(String inBase64) {
        return Base64.getDecoder().decode(inBase64);
    }
}
