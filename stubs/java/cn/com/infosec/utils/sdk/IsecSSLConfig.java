package cn.com.infosec.utils.sdk;

/**
 * Stand-in for the Infosec MAuth SDK's SSL settings: the fields that SignApi sets. The stand-in
 * talks to no MAuth server; it only checks that protocol 1 has a readable caFile.
 */
public class IsecSSLConfig {
	public boolean noVerify;
	public int protocol;
	public String caFile;
	public String caPath;
	public int timeoutMS;
}
