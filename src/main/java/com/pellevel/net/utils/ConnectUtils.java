package com.pellevel.net.utils;

import com.pellevel.net.OPNetConst;
import com.pellevel.net.exception.io.NetIOProtocolException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Frames of a request and of its response.
 * <p>
 * Request: MAGIC, command, object code | key flag, option, count, items, MAGIC. Response: MAGIC,
 * flag (0 ok; -1 is followed by an error code and the closing MAGIC), count, items, MAGIC.
 */
public class ConnectUtils {

	/**
	 * @param flag
	 *            bit 0 the key flag (1 by name, 0 by id), the other bits the option (0x20 write
	 *            to device, 0x04 cache, or the server id as sid &lt;&lt; 16)
	 */
	public static void beginRequest(DataOutputStream out, int cmd, int code, int flag, int count)
			throws IOException {
		out.writeInt(OPNetConst.CONNECT_START);
		out.writeInt(cmd);
		out.writeInt(code | (flag & 0x01));
		out.writeInt(flag & ~0x01);
		out.writeInt(count);
	}

	public static void endRequest(DataOutputStream out) throws IOException {
		out.writeInt(OPNetConst.CONNECT_END);
		out.flush();
	}

	/**
	 * Reads MAGIC and flag.
	 * 
	 * @throws NetIOProtocolException
	 *             with the server's error code when the flag is -1
	 */
	public static void beginResponseWithoutCount(DataInputStream in) throws IOException {
		if (in.readInt() != OPNetConst.CONNECT_START)
			throw new NetIOProtocolException("bad response head");
		int flag = in.readInt();
		if (flag == OPNetConst.RESPONSE_FLAG_ERROR) {
			int errorCode = in.readInt();
			endResponse(in);
			throw new NetIOProtocolException(errorCode);
		}
	}

	/**
	 * Reads MAGIC, flag and count.
	 * 
	 * @return the count of items
	 */
	public static int beginResponse(DataInputStream in) throws IOException {
		beginResponseWithoutCount(in);
		return in.readInt();
	}

	public static void endResponse(DataInputStream in) throws IOException {
		if (in.readInt() != OPNetConst.CONNECT_END)
			throw new NetIOProtocolException("bad response tail");
	}
}
