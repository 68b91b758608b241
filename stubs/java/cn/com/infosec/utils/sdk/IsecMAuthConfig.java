package cn.com.infosec.utils.sdk;

/**
 * Stand-in for the Infosec MAuth SDK's context settings: the fields that SignApi sets. Of these
 * the stand-in uses user, PIN, storePath and the ssl protocol and caFile.
 */
public class IsecMAuthConfig {
	public String user;
	public String PIN;
	public String storePath;
	public String appID;
	public String secretKey;
	public String ip;
	public int port;
	public Object socket;
	public IsecSSLConfig ssl;
}
