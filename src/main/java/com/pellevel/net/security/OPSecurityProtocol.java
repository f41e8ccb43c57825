package com.pellevel.net.security;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Security requests of a connection, over the same streams as its protocol.
 */
public class OPSecurityProtocol {

	protected DataInputStream in;

	protected DataOutputStream out;

	public OPSecurityProtocol(DataInputStream in, DataOutputStream out) {
		this.in = in;
		this.out = out;
	}
}
