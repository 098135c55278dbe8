package com.adobe.connect.client.xmlapi;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

public final class SSLAcceptCertificatesUtil {

	public static class AcceptHostsVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession ssl) {
			return true;
		}
	}

	public static class AcceptCertificatesManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] certificate, String authentication) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certificate, String authentication) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

}
