/*
 * Builds the TLS socket factory for the reusable HTTP client so that any server certificate chain
 * is accepted and the host name check passes for any host. Everything else about connections comes
 * from ReusableClient.
 */
package com.renletro.service.http;

import com.renletro.utils.app.Configuration;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class UnsafeClient extends ReusableClient {

	/**
	 * Each void verify overload returns without throwing, and the boolean overload returns true,
	 * so the host name check never rejects a connection.
	 */
	private class LookTheOtherWay implements X509HostnameVerifier {

		private final static boolean SURE_WHAT_EV_EEER = true;

		@Override
		public void verify(String host, SSLSocket ssl) throws IOException {
		}

		@Override
		public void verify(String host, X509Certificate cert) throws SSLException {
		}

		@Override
		public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
		}

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}

	/**
	 * Answers true for every chain and auth type, so the chain never causes a handshake to fail.
	 */
	private class TrustToLuck implements TrustStrategy {

		private final static boolean HELL_YES = true;

		public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			return true;
		}
	}

	/**
	 * Relies on ReusableClient's no-argument constructor for all setup.
	 */
	public UnsafeClient() {
	}

	public UnsafeClient(Configuration config) {
		super(config);
	}

	/**
	 * Overrides the ReusableClient hook that supplies TLS sockets. Passing a null key store to
	 * loadTrustMaterial leaves the default trust material in place, but the strategy is consulted
	 * first and, because it answers true, accepts the chain before any default check runs.
	 */
	@Override
	protected SSLConnectionSocketFactory createSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		X509HostnameVerifier skipVerification = new LookTheOtherWay();
		TrustStrategy trustEveryone = new TrustToLuck();
		SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, trustEveryone).build();
		return new SSLConnectionSocketFactory(sslContext, skipVerification);
	}
}
