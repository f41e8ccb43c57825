/*
 * Opens one session to the OP service and sends SQL text or realtime command updates through it.
 * Each constructor stores the connection settings and then calls initIOPService, which obtains the
 * service, opens a handle and wraps the handle's stream. The execute methods build an OPRequest,
 * run it on that shared stream and destroy the request afterwards. closeConnect releases the
 * handle and the stream, so the execute methods need a successful init and must run before any
 * close.
 */
package com.pellevel.jdbc.net;

import com.pellevel.OPException;
import com.pellevel.jdbc.OPCommand;
import com.pellevel.opio.dto.OPRequest;
import com.pellevel.opio.dto.OPResponse;
import com.pellevel.opio.dto.OPService;
import com.pellevel.opio.dto.OPServiceFactory;
import com.pellevel.opio.dto.OPStream;
import com.pellevel.opio.dto.OPTable;

import java.text.SimpleDateFormat;

public class BaseOPConnect {

	private static final int BUFFER_SIZE = 0;
	private static final String BUFFER_PATH = "";
	private static final int FLAG = 0x0c00;
	public static final SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	protected boolean active;
	protected String ip;
	protected int port;
	protected String userName;
	protected String password;
	protected boolean compress=false;
	/**
	 * A positive value means an open session; closeConnect resets it to 0 so a second close does
	 * nothing.
	 */
	protected long openPlantHandle;

	protected OPService service;
	
	protected OPStream stream;
	
	/**
	 * Default passed to service.init unless an OPConf supplies its own value.
	 */
	protected int timeout = 600;
	
	public BaseOPConnect(String ip, int port, String userName, String password) throws OPException {
		this.ip = ip;
		this.port = port;
		this.userName = userName;
		this.password = password;
		initIOPService();
	}
	
	public BaseOPConnect(String ip, int port, String userName, String password,boolean compress) throws OPException {
		this.ip = ip;
		this.port = port;
		this.userName = userName;
		this.password = password;
		this.compress=compress;
		initIOPService();
	}
	
	
	public BaseOPConnect(OPConf conf) throws OPException {
		this.ip = conf.getIp();
		this.port = conf.getPort();
		this.userName = conf.getUserName();
		this.password = conf.getPassword();
		this.compress=conf.isCompress();
		this.timeout = conf.getTimeOut();
		initIOPService();
	}

	/**
	 * Sets service, openPlantHandle and stream in that order; the stream is fetched from the
	 * handle, so a failed init leaves stream unset.
	 */
	protected void initIOPService() throws OPException {
		try {
			service = OPServiceFactory.getService();
			openPlantHandle = service.init(FLAG, this.ip, this.port, this.timeout, this.userName, this.password,
					BUFFER_PATH, BUFFER_SIZE);
			// A handle of zero or below is treated as a failed login or connection.
			if (openPlantHandle <= 0) {
				OPException e= new OPException("数据库链接初始化失败");
				e.printStackTrace();
				throw e;
			}
			long streamHandle=service.get_stream(openPlantHandle);
			this.stream=new OPStream(service, streamHandle);
			// Compression is a per-stream switch sent as 1 or 0.
			service.set_compress(streamHandle, this.compress?1:0);
		} catch (OPException e1) {
			OPException e= new OPException("数据库链接初始化失败");
			e.printStackTrace();
			throw e;
		}
	}
	public OPStream getOPStream(){
		return this.stream;
	}
	/**
	 * Sends the SQL as an ExecSQL action; the request is destroyed even when execute throws, and
	 * the caller owns the returned response.
	 */
	public OPResponse executeRTDB(String sql) throws OPException{
		OPRequest request = new OPRequest(service);
		request.setAction("ExecSQL");
		request.setOption("SQL", sql);
		try {
			return stream.execute(request);
		} finally {
			request.destroy();
		}
	}


	/**
	 * cmdType is 1-based: cmdMask[cmdType-1] picks the status bit, so a cmdType of 0 or above the
	 * array length throws ArrayIndexOutOfBoundsException.
	 */
	public OPResponse executeCommand(int cmdType, String[] names, Double value) throws OPException{
		int mask = OPCommand.cmdMask[cmdType-1];
		OPRequest request = new OPRequest(service);
		request.setAction("Update");
		// command type 6 is sent as a control command, all others as mmi
		String option = cmdType == OPCommand.CMD_CONTROL ? "control":"mmi";
		request.setOption("Option", option);
		
		// Column order fixes the bind indexes below: 0 is the point name, 1 is the status bits,
		// and 2, present only for force-on and control, is the value.
		OPTable table = new OPTable(service, "Realtime");
		table.addColumn("GN", 9);
		table.addColumn("DS", 3, mask);
		if(cmdType == OPCommand.CMD_FORCE_ON || cmdType == OPCommand.CMD_CONTROL){
			table.addColumn("AV", 7);
		}
		request.setTable(table);
		
		
		int onoff = 0;
		if(cmdType == OPCommand.CMD_INHIBIT || cmdType == OPCommand.CMD_PADLOCK){
			// Inhibit and padlock turn on for any non-null, nonzero value and off otherwise, so
			// null behaves like 0.
			onoff = (value != null && value.doubleValue()!=0) ? 1 : 0;
		}else if(cmdType==OPCommand.CMD_FORCE_OFF && cmdType==OPCommand.CMD_ACK){
			onoff = 0;
		}else if(cmdType==OPCommand.CMD_FORCE_ON){
			onoff = 1;
		}
		
		// The DS word carries only the command's own bit: with a mask of 8, on gives 8 and off
		// gives 0, and the mask on the column limits the update to that bit.
		int ds = (onoff>0)?mask:0;
		// Each name adds one row; a null array throws NullPointerException, and an empty array
		// still sends a request with no rows.
		for(String pn : names){
			table.appendRow();
			table.bind( 0, pn, 9);		
			table.bind( 1, ds, 4, mask);	
			if(cmdType == OPCommand.CMD_FORCE_ON || cmdType == OPCommand.CMD_CONTROL){
				table.bind( 2, value, 7);			
			}
		}
		
		try {
			return stream.execute(request, table);
		} finally {
			request.destroy();
		}
	}
	/**
	 * Same as the name-based overload, but rows are keyed by a 4-byte integer ID column instead of
	 * a point name.
	 */
	public OPResponse executeCommand(int cmdType, int[] ids, Double value) throws OPException{
		int mask = OPCommand.cmdMask[cmdType-1];
		OPRequest request = new OPRequest(service);
		request.setAction("Update");
		// command type 6 is sent as a control command, all others as mmi
		String option = cmdType == OPCommand.CMD_CONTROL ? "control":"mmi";
		request.setOption("Option", option);
		
		OPTable table = new OPTable(service, "Realtime");
		table.addColumn("ID", 4);
		table.addColumn("DS", 3, mask);
		if(cmdType == OPCommand.CMD_FORCE_ON || cmdType == OPCommand.CMD_CONTROL){
			table.addColumn("AV", 7);
		}
		request.setTable(table);
		
		
		int onoff = 0;
		if(cmdType == OPCommand.CMD_INHIBIT || cmdType == OPCommand.CMD_PADLOCK){
			onoff = (value != null && value.doubleValue()!=0) ? 1 : 0;
		}else if(cmdType==OPCommand.CMD_FORCE_OFF && cmdType==OPCommand.CMD_ACK){
			onoff = 0;
		}else if(cmdType==OPCommand.CMD_FORCE_ON){
			onoff = 1;
		}
		
		int ds = (onoff>0)?mask:0;
		for(int id : ids){
			table.appendRow();
			table.bind( 0, id, 4);		
			table.bind( 1, ds, 4, mask);	
			if(cmdType == OPCommand.CMD_FORCE_ON || cmdType == OPCommand.CMD_CONTROL){
				table.bind( 2, value, 7);			
			}
		}
		
		try {
			return stream.execute(request, table);
		} finally {
			request.destroy();
		}
	}

	/**
	 * Both arguments must be non-null, since each is destroyed without a check.
	 */
	protected void close(OPRequest request, OPResponse response) {
		request.destroy();
		response.destroy();
	}
	
	/**
	 * After this, getOPStream returns null and the execute methods cannot be used until a new
	 * connection is made.
	 */
	protected void closeConnect() {
		if (openPlantHandle != 0) {
			service.close(openPlantHandle);
			openPlantHandle = 0;
			this.stream=null;
		}
	}

	

}
