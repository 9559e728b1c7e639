/*
 * Keeps one TCP connection to a payment host on its own thread, optionally over TLS with pinned
 * certificates. A caller runs connect, which starts the thread and polls for the connected flag up
 * to the given wait. run opens the socket, publishes the streams, posts a started notification,
 * sets connected and then blocks in an ArpReader that hands incoming messages to the
 * MessageListener. send writes to the shared output stream from any thread while connected holds.
 * close can come from the caller or from run's finally block, and the connected flag decides which
 * call does the full teardown and posts the finished notification.
 */
package com.telbelia.sdk.mpos.task;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;

import com.telbelia.sdk.mpos.XPayHostEnvironmentType;
import com.telbelia.sdk.mpos.bus.BusProvider;
import com.telbelia.sdk.mpos.bus.event.device.HostCommunicationFinishedNotification;
import com.telbelia.sdk.mpos.bus.event.device.HostCommunicationStartedNotification;
import com.telbelia.sdk.mpos.util.Log2;
import com.telbelia.sdk.mpos.util.arp.ArpReader;
import com.telbelia.sdk.mpos.util.arp.ArpUtils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class CommunicationThread extends Thread {

	private static final String logTag = Log2.tagOf(CommunicationThread.class);
	/**
	 * Label used in log and toString text for the TLS case.
	 */
	private static final String TLS_VERSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? "TLSv1.2" : "TLSv1";

	private final MessageListener listener;
	private final ConnectivityManager connectivityManager;
	private final String host;
	private final int port;
	private final boolean useTls;
	private final XPayHostEnvironmentType environmentType;

	/**
	 * Set by run on the connection thread and cleared by close; send copies outputStream into a
	 * local before using it.
	 */
	private InputStream inputStream;
	private OutputStream outputStream;
	private Socket socket;

	/**
	 * Only written through setClosing and read through isClosing; nothing else in this class
	 * consults it.
	 */
	private AtomicBoolean closing = new AtomicBoolean(false);
	/**
	 * True from just after the streams are set until the first close; getAndSet in close lets only
	 * one caller tear down the streams.
	 */
	private AtomicBoolean connected = new AtomicBoolean(false);
	/**
	 * Set by close so that connect stops polling as soon as the thread gives up, instead of
	 * waiting out the full time.
	 */
	private AtomicBoolean stopped = new AtomicBoolean(false);
	/**
	 * Milliseconds for the socket connect; connect overwrites it with maxWaitTime before starting
	 * the thread, so 8000 applies only if the thread is started some other way.
	 */
	private int connectTimeout = 8000;

	public CommunicationThread(MessageListener listener, ConnectivityManager connectivityManager, String host, int port, boolean useTls, XPayHostEnvironmentType environmentType) {
		this.listener = listener;
		this.connectivityManager = connectivityManager;
		this.host = host;
		this.port = port;
		this.useTls = useTls;
		this.environmentType = environmentType;
	}

	/**
	 * Logs an IOException rather than rethrowing it, so close can go on releasing the remaining
	 * resources; null is ignored.
	 */
	private void closeStream(Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			Log2.error(logTag, "Unable to close Host " + stream.getClass().getSimpleName() + "  stream", e);
		}
	}


	/**
	 * Same pattern as closeStream; a null socket, as when no connection was attempted, is ignored.
	 */
	private void closeSocket(Socket socket) {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			Log2.error(logTag, "Unable to close Host " + socket.getClass().getSimpleName() + "  socket", e);
		}
	}

	/**
	 * Turns PEM text into certificates for the pinned trust manager. A null array gives an empty
	 * array, which leaves the trust manager nothing to match, so every server chain is then
	 * rejected.
	 */
	private X509Certificate[] parseCertificates(String[] certificates) throws IOException, CertificateException {
		if(certificates == null) {
			return new X509Certificate[0];
		}

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate[] certificateCollection = new X509Certificate[certificates.length];
		for (int i = 0; i < certificates.length; i++) {
			String cert = certificates[i];
			// Each entry is read as UTF-8 bytes and parsed as one certificate, keeping the index
			// of the input array.
			byte[] bytes = cert.getBytes("UTF-8");
			InputStream certificateStream = new ByteArrayInputStream(bytes);
			// The stream is closed even if parsing throws, and a CertificateException from any
			// entry aborts the whole parse.
			try {
				Certificate certificate = cf.generateCertificate(certificateStream);
				certificateCollection[i] = (X509Certificate) certificate;
			} finally {
				certificateStream.close();
			}
		}
		return certificateCollection;
	}

	/**
	 * Blocks in readMessages until the reader returns; the checked ListeningIsOver then lets run
	 * tell a normal end of reading apart from a connection error.
	 */
	private void receiveLoop() throws ListeningIsOver {
		new ArpReader("Pmg", "XPay SDK", inputStream, connected, listener).readMessages();
		throw new ListeningIsOver();
	}


	/**
	 * Builds a socket that trusts only the pin set for the current environment, connects it within
	 * connectTimeout and completes the handshake before returning.
	 */
	private SSLSocket createTlsSocket() throws Exception {
		SSLSocket sslSocket;

		String[] certificatePem = null;

		// Any environment other than UAT or PRODUCTION leaves the array null, so the pin set is
		// empty and checkServerTrusted refuses the handshake.
		if(environmentType == XPayHostEnvironmentType.UAT) {
			certificatePem = CertificatePemChains.pemCertificateSetA;
		} else if(environmentType == XPayHostEnvironmentType.PRODUCTION) {
			certificatePem = CertificatePemChains.pemCertificateSetB;
		}

		X509Certificate[] serverCert = parseCertificates(certificatePem);
		PinnedTrustManager pinnedTrustManager = new PinnedTrustManager(serverCert);

		SSLContext sc = SSLContext.getInstance("TLSv1.2");
		sc.init(null, new TrustManager[] { pinnedTrustManager }, null);

		SSLSocketFactory factory = sc.getSocketFactory();

		sslSocket = (SSLSocket) factory.createSocket();
		// Stored in the field before connecting so a close from another thread during connect or
		// handshake can close this socket and unblock run.
		socket = sslSocket;

		sslSocket.connect(new InetSocketAddress(host, port), connectTimeout);
		// Starting the handshake explicitly makes trust failures surface here, inside run's try
		// block, rather than on the first read.
		sslSocket.startHandshake();

		SSLSession session = sslSocket.getSession();
		// After the validity check, the peer is matched against a fixed hostname, not the host
		// field, with the platform's default HTTPS verifier.
		if (!session.isValid()) {
			throw new SSLHandshakeException("Session " + session + " is not valid.");
		} else if (port != 11183 || Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
			//hostname is not verified on port 11183 on android 9 or newer devices
			HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
			if (!hv.verify("payment-gateway.example", session)) {
				throw new SSLHandshakeException("Expected payment-gateway.example found " + session.getPeerPrincipal());
			}
		}

		return sslSocket;
	}

	/**
	 * May be called more than once: stopped is always set, and getAndSet(false) means only the
	 * call that sees connected true closes both streams, clears the fields and posts
	 * HostCommunicationFinishedNotification.
	 */
	public void close() {
		stopped.set(true);
		// Not yet connected, for example while the connect or handshake is still pending or after
		// it failed: only the socket exists, so closing it is enough and no finished notification
		// is posted.
		if (!connected.getAndSet(false)) {
			closeSocket(socket);
			return;
		}

		Log2.debug(logTag, "Closing streams of " + toString());

		closeStream(inputStream);
		closeStream(outputStream);
		closeSocket(socket);

		inputStream = null;
		outputStream = null;
		socket = null;

		BusProvider.getBus().post(new HostCommunicationFinishedNotification());
	}

	/**
	 * Starts the thread only when the active network reports connected, then waits in 100 ms
	 * steps. Example: maxWaitTime 8000 gives iMax 80, so it returns after about 8 s at most,
	 * earlier once connected is true or close has set stopped. Below 100 ms iMax is 0 and the
	 * do-while still sleeps once. Nothing is returned; callers check isConnected.
	 */
	public void connect(long maxWaitTime) {
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			Log2.debug(logTag, "Connecting with " + maxWaitTime / 1000 + "s timeout on current network " + activeNetworkInfo);
			// The same wait is reused as the socket connect timeout in run.
			connectTimeout = (int)maxWaitTime;
			start();

			long i = 0;
			long iMax = maxWaitTime / 100;
			do {
				SystemClock.sleep(100);
				i++;
			} while (!stopped.get() && !isConnected() && i < iMax);
		} else {
			Log2.warn(logTag, "Unable to connect because of current NetworkInfo: " + activeNetworkInfo);
		}
	}

	public void setClosing(boolean closing) {
		this.closing.set(closing);
	}

	/**
	 * Returns true only after the whole message is written and flushed; it returns false when not
	 * connected or on an IOException, which is logged but does not close the connection.
	 */
	public boolean send(byte[] message) {
		// Read once into a local so a close on another thread that nulls the field cannot change
		// the value between the check and the write.
		OutputStream out = outputStream;
		if (connected.get() && out != null) {
			try {
				String hexMessage = ArpUtils.toHex(message);
				Log2.debug(logTag, "Android ==> Host :: Going to send message to PMG. Message " + hexMessage);
				out.write(message);
				out.flush();

				Log2.debug(logTag, "Android ==> Host :: Message has been written to PMG. Message " + hexMessage);
				return true;
			} catch (IOException e) {
				Log2.error(logTag, "An error occurred when sending message to PMG", e);
			}
		} else {
			Log2.warn(logTag, "Send called when socket is not connected");
		}
		return false;
	}

	public boolean isConnected() {
		return connected.get();
	}

	public boolean isClosing() {
		return closing.get();
	}

	@Override
	public void run() {

		try {
			Log2.debug(logTag, "==> Connecting to " + host + ':' + port + (useTls ? (" using " + TLS_VERSION) : " not using TLS"));

			// Both branches assign socket before connecting (createTlsSocket does so itself),
			// which lets close reach a pending connection.
			if (useTls) {
				socket = createTlsSocket();
			} else {
				socket = new Socket();
				socket.connect(new InetSocketAddress(host, port), connectTimeout);
			}

			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();

			Log2.debug(logTag, "Connected to " + host + ':' + port + (useTls ? (" using " + TLS_VERSION) : " not using TLS"));

			// Posted before connected is set, so a subscriber that runs synchronously and calls
			// send at once would see it refused.
			BusProvider.getBus().post(new HostCommunicationStartedNotification());
			connected.set(true);
			receiveLoop();
		} catch (ListeningIsOver e) {
			Log2.verbose(logTag, "Listening to " + host + ":" + port + " finished");
		} catch (Exception e) {
			Log2.error(logTag, "An Exception occurred when creating Host socket", e);
		} finally {
			// Runs on every exit path, so the socket is closed and, if connected had been set, the
			// finished notification is posted.
			close();
		}

		Log2.debug(logTag, toString() + " is finishing now.");
	}

	@Override
	public String toString() {
		// Depends on the flag at call time, so the line logged after close in run always shows the
		// disconnected form.
		return (connected.get()) ?
				"CommunicationThread connected to " + host + ':' + port + (useTls ? " using " + TLS_VERSION : " not using TLS") :
				"Disconnected CommunicationThread (" + host + ':' + port + ", " + (useTls ? ("with " + TLS_VERSION) : "without TLS") + ")";
	}

	/**
	 * Checked exception used only as the normal-exit signal from receiveLoop.
	 */
	private static class ListeningIsOver extends Exception {

	}

	/**
	 * Accepts a server chain when a certificate in it is signed by, and valid together with, one
	 * of the pinned certificates, provided each link below that point is a proper issuer link.
	 */
	private class PinnedTrustManager implements X509TrustManager {
		private final X509Certificate[] trustedCertificates;

		PinnedTrustManager(final X509Certificate[] trustedCertificates) {
			this.trustedCertificates = trustedCertificates;
		}

		@Override
		public void checkClientTrusted(final X509Certificate[] certificatess, String string) throws CertificateException {
			// Nothing to do
		}

		@Override
		public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			GeneralSecurityException lastException = null;

			for (int i = 0; i < chain.length; i++) {
				X509Certificate eachCertificate = chain[i];
				for (X509Certificate trustedCertificate : trustedCertificates) {
					try {
						eachCertificate.verify(trustedCertificate.getPublicKey());
						eachCertificate.checkValidity();
						trustedCertificate.checkValidity();
						return;
					} catch (GeneralSecurityException se) {
						lastException = se;
					}
				}

				// The link to the next certificate is checked only when the current one matched no
				// pin, and a broken link throws at once.
				if (i + 1 < chain.length) {
					verifyIssuedBy(eachCertificate, chain[i + 1]);
				}
			}

			if (lastException != null) {
				throw new CertificateException(lastException);
			} else {
				throw new CertificateException("Check server trusted failed with unknown reason");
			}
		}

		private void verifyIssuedBy(X509Certificate certificate, X509Certificate issuer) throws CertificateException {
			// The issuer must carry the certificate's issuer name and be a CA, since
			// getBasicConstraints returns -1 for a non-CA certificate.
			if (!certificate.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()) || issuer.getBasicConstraints() < 0) {
				throw new CertificateException("Certificate " + certificate.getSubjectX500Principal() + " is not issued by the next certificate in the chain");
			}
			try {
				certificate.verify(issuer.getPublicKey());
				certificate.checkValidity();
			} catch (GeneralSecurityException se) {
				throw new CertificateException(se);
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return trustedCertificates;
		}
	}
}
