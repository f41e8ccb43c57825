/*
 * Static facade that forwards licensing, identity and login calls to one OPServiceJNI instance
 * created at class initialisation.
 */
package com.pellevel.jdbc.security;

import com.pellevel.opio.dto.OPServiceJNI;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class AuthorityProxy {

	private static OPServiceJNI OPService = new OPServiceJNI();

	public static String getUniqueId() {
		return OPService.get_unique_id(1);
	}

	public static int check(String xmlLicense, AuthorizedInfo info) {
		return OPService.check(xmlLicense, info);
	}

	public static OPLicense[] loadLicense(String licensePath) {
		return OPService.get_licenses(licensePath);
	}

	/**
	 * The login exchange runs over the given streams; the int result passes through unchanged.
	 */
	public static int login(DataInputStream in, DataOutputStream out,
							AuthorizedInfo info) {
		return OPService.login(in, out, info);
	}
}
