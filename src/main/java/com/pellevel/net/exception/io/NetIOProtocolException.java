package com.pellevel.net.exception.io;

import com.pellevel.net.OPNetConst;
import com.pellevel.net.log.OPLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server answered a request with an error code, or its answer broke the frame.
 */
public class NetIOProtocolException extends IOException {

	private static final long serialVersionUID = 1L;

	private static Properties errors;

	private int errorCode = -1;

	public NetIOProtocolException(int errorCode) {
		super("ErrorCode " + errorCode + ": " + getError(errorCode));
		this.errorCode = errorCode;
	}

	public NetIOProtocolException(String message) {
		super(message);
	}

	/**
	 * @return the code the server sent, -1 for a broken frame
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Message of an error code, read once from the resource OPNetConst.ERROR_CODE_XML_URL.
	 */
	public static synchronized String getError(int errorCode) {
		if (errors == null) {
			errors = new Properties();
			InputStream in = NetIOProtocolException.class.getClassLoader()
					.getResourceAsStream(OPNetConst.ERROR_CODE_XML_URL);
			try {
				if (in != null) {
					errors.loadFromXML(in);
				}
			} catch (IOException e) {
				OPLogger.error(e);
			}
		}
		return errors.getProperty(String.valueOf(errorCode), "unknown error");
	}
}
