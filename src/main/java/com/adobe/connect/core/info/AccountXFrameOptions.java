/*
 * Holds one account's frame settings: an enable flag and four strings for an allow-from value, an
 * allow-from URI, a publish URI and an account URI. The constructor sets all five once, with no
 * checks or defaults, and the getters only read them back.
 */
package com.adobe.connect.core.info;

public class AccountXFrameOptions {

	private boolean	enableXFrame;
	private String	allowFrom;
	private String allowFromURI;
	private String cqPublishURI;
	private String accountURI;

	public AccountXFrameOptions(final boolean pEnableXFrame, final String pAllowFrom, final String pAllowFromURI,
	        final String pCqPublishURI, final String pAccountURI) {
		this.enableXFrame = pEnableXFrame;
		this.allowFrom = pAllowFrom;
		this.allowFromURI = pAllowFromURI;
		this.cqPublishURI = pCqPublishURI;
		this.accountURI = pAccountURI;
	}

	public boolean isEnableXFrame() {
		return enableXFrame;
	}

	public String getAllowFrom() {
		return allowFrom;
	}

	public String getAllowFromURI() {
		return allowFromURI;
	}

	public String getCqPublishURI() {
		return cqPublishURI;
	}

	public String getAccountURI() {
		return accountURI;
	}
	
	
}
