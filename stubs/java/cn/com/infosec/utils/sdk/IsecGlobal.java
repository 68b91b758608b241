package cn.com.infosec.utils.sdk;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Stand-in for the Infosec MAuth SDK's global setup: remembers the log file that the stand-in
 * IsecMAuth appends its error lines to.
 */
public class IsecGlobal {
	private static String logFile;
	private static boolean console;

	public static void init(String logFile, boolean console) {
		IsecGlobal.logFile = logFile;
		IsecGlobal.console = console;
	}

	static synchronized void error(String line) {
		if (console) {
			System.err.println(line);
		}
		if (logFile == null) {
			return;
		}
		try (FileWriter writer = new FileWriter(logFile, true)) {
			writer.write(new Date() + ": " + line + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
