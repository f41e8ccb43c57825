/*
 * Reads license and certificate bytes from URLs and hands them to native code that encrypts or
 * decrypts. The static block loads the native library through OPServiceJNI before any instance is
 * built. Each init stores the mode and passes the stored bytes to the native initKey. The native
 * update and doFinal methods then process the data.
 */
package com.pellevel.jdbc.security;

import com.pellevel.OPException;
import com.pellevel.opio.dto.OPServiceJNI;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class OPCipher {

	static {
		// A load failure is only printed, so class initialisation does not fail here.
		try {
			OPServiceJNI.load();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static final int ENCRYPT_MODE = 0x01;
	public static final int DECRYPT_MODE = 0x02;

	protected byte[] license;
	protected byte[] certificate;
	protected int mode;
	protected String project;
	protected String password;

	/**
	 * Reset to null by each init before initKey; no Java code here reads it.
	 */
	private Object context;

	public OPCipher(URL authFile) throws IOException {
		super();

		license = getContent(authFile);
		String path = authFile.toString();
		// replaceAll takes a regex, hence the escaped dot; every ".xml" is replaced, e.g.
		// file:/a/auth.xml becomes file:/a/auth.cer.
		String cert = path.replaceAll("\\.xml", ".cer");
		URL certFile = new URL(cert);
		if (certFile != null) {
			certificate = getContent(certFile);
		}
	}

	public OPCipher(URL authFile, URL certFile) throws IOException {
		super();

		license = getContent(authFile);
		if (certFile != null) {
			certificate = getContent(certFile);
		}
	}

	private byte[] getContent(URL url) throws IOException {
		InputStream in = url.openStream();

		byte[] data = new byte[4096];
		byte[] tmp = null;
		int len = 0;
		int siz = 0;
		while (true) {
			// The buffer doubles once fewer than 64 free bytes remain, so each 64-byte read fits;
			// e.g. at siz 4033 the 4096 buffer grows to 8192.
			if (siz > data.length - 64) {
				tmp = new byte[data.length * 2];
				System.arraycopy(data, 0, tmp, 0, siz);
				data = tmp;
			}

			if ((len = in.read(data, siz, 64)) == -1) {
				break;
			}
			siz += len;
		}

		// Trims the result to the exact number of bytes read.
		tmp = new byte[siz];
		System.arraycopy(data, 0, tmp, 0, siz);
		return tmp;
	}

	public void init(int mode) throws OPException {
		this.mode = mode;
		context = null;
		// Certificate may be null here when the two-URL constructor received a null certificate
		// URL.
		initKey(license, certificate);
	}

	public void init(int mode, String project, String password)
			throws OPException {
		this.mode = mode;
		this.project = project;
		this.password = password;
		context = null;
		initKey(license, certificate);
	}

	private native void initKey(byte[] authfile, byte[] certfile)
			throws OPException;

	public native byte[] update(byte[] buffer, int start, int size)
			throws IllegalStateException;

	public native byte[] doFinal() throws IllegalStateException,
			IllegalBlockSizeException, BadPaddingException;

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
