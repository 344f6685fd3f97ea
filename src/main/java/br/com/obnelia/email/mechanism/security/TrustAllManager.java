/*
 * Wraps the platform's default X509 trust manager. The factory is initialized with a null
 * KeyStore, which selects the system's default trust store. Both certificate checks are forwarded
 * to that manager, so an untrusted chain raises its CertificateException.
 */
package br.com.obnelia.email.mechanism.security;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Implementação da classe X509TrustManager que delega a validação dos certificados
 * ao TrustManager padrão da plataforma.
 */
public final class TrustAllManager implements X509TrustManager {
	/** TrustManager padrão da plataforma. */
	private final X509TrustManager platformTrustManager = loadPlatformTrustManager();

	private static X509TrustManager loadPlatformTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			// The first X509TrustManager found is used. If there is none, or the factory fails,
			// construction throws IllegalStateException.
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platformTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platformTrustManager.checkServerTrusted(chain, authType);
	}
	
	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		// Returns an empty array instead of the platform manager's issuers.
		return new X509Certificate[0];
	}
}
