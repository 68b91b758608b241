/*
 * Appends a timestamped line to xdsse_sdk.log. The method is synchronized on the class, so writers
 * in one JVM never interleave, and an I/O failure only prints a stack trace.
 */
package com.cytavio.sdk;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * 日志文件工具类
 */
public class FileUtils {

    /**
     * 追加一行带时间的日志到 ApiWrapperForAlgorithmSSE.ResLocationPath 下的 xdsse_sdk.log, blogoff 为 true 时不写
     *
     * @param msg 日志内容
     */
    public static synchronized void WriteLog(String msg) {
        if (ApiWrapperForAlgorithmSSE.blogoff || ApiWrapperForAlgorithmSSE.ResLocationPath == null) {
            return;
        }
        // The path is built by plain concatenation, so it needs a trailing separator: "/tmp/"
        // gives "/tmp/xdsse_sdk.log", but "/tmp" gives "/tmpxdsse_sdk.log".
        try (FileWriter writer = new FileWriter(ApiWrapperForAlgorithmSSE.ResLocationPath + "xdsse_sdk.log", true)) {
            writer.write(new Date() + ": " + msg + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
