/*
 * Provides a hostname verifier and an X509 trust manager that pass every decision to the JVM
 * defaults, so connections configured with them check hosts and certificates the way the platform
 * would. defaultTrustManager takes the first X509TrustManager from a factory set up with the
 * default algorithm and trust store, and each AcceptCertificatesManager looks it up once when
 * constructed.
 */
package com.adobe.connect.client.xmlapi;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SSLAcceptCertificatesUtil {

	/** Accepts a host name only where the JVM's default verifier does. */
	public static class AcceptHostsVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession ssl) {
			// The default verifier is fetched on every call, so a later change to it takes effect.
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, ssl);
		}
	}

	/** Accepts the certificates that the JVM's default trust manager accepts. */
	public static class AcceptCertificatesManager implements X509TrustManager {
		/**
		 * Looked up at construction, so a failure surfaces as an IllegalStateException from the
		 * constructor.
		 */
		private final X509TrustManager defaultManager = defaultTrustManager();

		@Override
		public void checkClientTrusted(X509Certificate[] certificate, String authentication) throws CertificateException {
			defaultManager.checkClientTrusted(certificate, authentication);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certificate, String authentication) throws CertificateException {
			defaultManager.checkServerTrusted(certificate, authentication);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return defaultManager.getAcceptedIssuers();
		}
	}

	private static X509TrustManager defaultTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException gse) {
			throw new IllegalStateException(gse.getMessage());
		}
		// Reached only when the factory returns no X509TrustManager.
		throw new IllegalStateException("No default X509 trust manager");
	}

}
