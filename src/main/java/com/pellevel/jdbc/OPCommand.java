/*
 * Sends operator commands (alarm acknowledge, alarm inhibit, padlock, force on, force off and
 * control) to points chosen by integer id or by name. Each public overload, directly or through
 * another overload, wraps single arguments in one-element arrays and ends in one of two private
 * sendCommand methods. Those methods borrow a connection from the manager taken from an
 * SQLConnection at construction, run executeCommand, wrap its result in an OPResultSet and return
 * the connection to the pool. When the Connection given is not an SQLConnection, the manager stays
 * null and every command returns null.
 */
package com.pellevel.jdbc;

import com.pellevel.OPException;
import com.pellevel.jdbc.net.OPConnect;
import com.pellevel.jdbc.pool.OPConnectManage;

import java.sql.Connection;
import java.sql.ResultSet;

public class OPCommand {
	/**
	 * Command type codes 1 to 6, passed unchanged as the type argument of executeCommand.
	 */
	public final static byte CMD_ACK = 1;
	public final static byte CMD_INHIBIT = 2;
	public final static byte CMD_PADLOCK = 3;
	public final static byte CMD_FORCE_ON = 4;
	public final static byte CMD_FORCE_OFF = 5;
	public final static byte CMD_CONTROL = 6;

	/**
	 * Each of these status values is a single bit: 32 is bit 5, 64 is bit 6, 256 is bit 8 and 8192
	 * is bit 13.
	 */
	public final static short ALARM_UNACK = 32; 
	public final static short ALARM_OFF = 64;
	
	public final static short PADLOCK = 8192;
	public final static short FORCE = 256;
	
	
	public final static String OPTION_CONTROL = "control";
	public final static String OPTION_MMI = "mmi";
	
	/**
	 * Entries follow the command codes in order, so code minus one picks a mask. For example,
	 * CMD_PADLOCK (3) gives index 2, which is PADLOCK (8192). Force on and force off share FORCE,
	 * and control has no mask (0).
	 */
	public static int[] cmdMask = {ALARM_UNACK, ALARM_OFF, PADLOCK, FORCE, FORCE, 0};
	
	/**
	 * Null unless the constructor got an SQLConnection; both sendCommand methods check it before
	 * borrowing a connection.
	 */
	private OPConnectManage  opcm = null;
	
	public OPCommand(Connection conn) {
		 if(conn instanceof SQLConnection){
			 opcm = ((SQLConnection) conn).getOPConnectManage();
		 }
	}

	public ResultSet opAlarmACK(int id) throws OPException {
		int[] ids = {id};
		return opAlarmACK(ids);
	}
	
	public ResultSet opAlarmACK(String pointName) throws OPException {
		String[] names = {pointName};
		return opAlarmACK(names);
	}
	
	public ResultSet opAlarmACK(int[] ids) throws OPException {
		// Acknowledge carries no value, so null is sent with the ids.
		return sendCommand(CMD_ACK, ids, null);
	}
	
	public ResultSet opAlarmACK(String[] pointNames) throws OPException {
		return sendCommand(CMD_ACK, pointNames, null);
	}
	
	public ResultSet opAlarmInhibit(int id, boolean show) throws OPException {
		int[] ids = {id};
		return opAlarmInhibit(ids, show);
	}
	
	public ResultSet opAlarmInhibit(String name, boolean show) throws OPException {
		String[] pointNames = {name};
		return opAlarmInhibit(pointNames, show);
	}
	
	public ResultSet opAlarmInhibit(int[] ids, boolean show) throws OPException {
		// The sent value is the inhibit flag, the opposite of show. For example, opAlarmInhibit(7,
		// true) sends CMD_INHIBIT for id 7 with 0.0, and show false sends 1.0.
		double value = show ? 0 : 1;
		return sendCommand(CMD_INHIBIT, ids, Double.valueOf(value));
	}
	
	public ResultSet opAlarmInhibit(String[] pointNames, boolean show) throws OPException {
		double value = show ? 0 : 1;
		return sendCommand(CMD_INHIBIT, pointNames, Double.valueOf(value));
	}
	
	public ResultSet opPadlock(int id, boolean lock) throws OPException {
		int[] ids = {id};
		return opPadlock(ids, lock);
	}
	
	public ResultSet opPadlock(int[] ids, boolean lock) throws OPException {
		// Lock true is sent as 1.0 and false as 0.0.
		return sendCommand(CMD_PADLOCK, ids, Double.valueOf(lock ? 1 : 0));
	}

	public ResultSet opPadlock(String name, boolean lock) throws OPException {
		String[] pointNames = {name};
		return opPadlock(pointNames, lock);
	}
	
	public ResultSet opPadlock(String[] pointNames, boolean lock) throws OPException {
		return sendCommand(CMD_PADLOCK, pointNames, Double.valueOf(lock ? 1 : 0));
	}
	
	public ResultSet opForceOn(int id, double value) throws OPException {
		int[] ids = {id};
		// Unlike the other single-target overloads, this calls sendCommand directly, with the
		// caller's value as the forced value.
		return sendCommand(CMD_FORCE_ON, ids, Double.valueOf(value));
	}
	
	public ResultSet opForceOn(String name, double value) throws OPException {
		String[] names = {name};
		return sendCommand(CMD_FORCE_ON, names, Double.valueOf(value));
	}
	
	public ResultSet opForceOn(int[] ids, double value) throws OPException {
		return sendCommand(CMD_FORCE_ON, ids, Double.valueOf(value));
	}
	
	public ResultSet opForceOn(String[] names, double value) throws OPException {
		return sendCommand(CMD_FORCE_ON, names, Double.valueOf(value));
	}
	
	public ResultSet opForceOff(int id) throws OPException {
		int[] ids = {id};
		return opForceOff(ids);
	}

	public ResultSet opForceOff(int[] ids) throws OPException {
		// Releasing a force needs no value, so null is sent.
		return sendCommand(CMD_FORCE_OFF, ids, null);
	}
	
	public ResultSet opForceOff(String name) throws OPException {
		String[] names = {name};
		return opForceOff(names);
	}

	public ResultSet opForceOff(String[] pointNames) throws OPException {
		return sendCommand(CMD_FORCE_OFF, pointNames, null);
	}
	
	public ResultSet opControl(int id, double value) throws OPException {
		int[] ids = {id};
		return opControl(ids, value);
	}
	
	public ResultSet opControl(int[] ids, double value) throws OPException {
		// The control value is passed through unchanged.
		return sendCommand(CMD_CONTROL, ids, Double.valueOf(value));
	}
	
	public ResultSet opControl(String name, double value) throws OPException {
		String[] names = {name};
		return opControl(names, value);
	}
	
	public ResultSet opControl(String[] names, double value) throws OPException {
		return sendCommand(CMD_CONTROL, names, Double.valueOf(value));
	}

	/**
	 * Returns null when there is no manager or the pooled connection is inactive. The connection
	 * goes back to the pool after the command runs or fails, or immediately if it is inactive.
	 */
	private ResultSet sendCommand(int type, String[] pointNames, Double value) throws OPException {
		ResultSet rs = null;
		if(opcm !=null){
			OPConnect conn  = opcm.getConnect();
			try {
				// An inactive connection is not used; rs stays null and the finally block still
				// returns the connection.
				if(conn.isActive()){
					rs =  new OPResultSet(conn.executeCommand(type, pointNames, value));
				}
			} finally {
				opcm.freeConnect(conn);
			}
			return rs;
		}
		return rs;
	}
	
	/**
	 * Works the same way as the name-based overload. getConnect runs before the try, so
	 * freeConnect is called only for a connection actually obtained, and it is still called when
	 * executeCommand throws.
	 */
	private ResultSet sendCommand(int type, int[] ids, Double value) throws OPException {
		ResultSet rs = null;
		if(opcm !=null){
			OPConnect conn  = opcm.getConnect();
			try {
				if(conn.isActive()){
					rs =   new OPResultSet(conn.executeCommand(type, ids, value));
				}
			} finally {
				opcm.freeConnect(conn);
			}
			return rs;
		}
		return rs;
	}
}
