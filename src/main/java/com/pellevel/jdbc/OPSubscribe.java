/*
 * Subscribes asynchronously to rows of a table and hands each arriving response to a
 * SubscribeResultSet. A constructor borrows a pooled connection and builds a request: Reqid 1, a
 * table, its columns and optional id indices. It opens the request with openAsync, passing this
 * object as the callback, and stores the returned handle in ah. It then returns the connection to
 * the pool but keeps a reference to it. The service calls onEvent for each response. subscription
 * and unsubscribe change the ids on the open handle, and close ends it.
 */
package com.pellevel.jdbc;

import com.foundationdb.sql.StandardException;
import com.pellevel.OPException;
import com.pellevel.jdbc.net.OPConnect;
import com.pellevel.jdbc.pool.OPConnectManage;
import com.pellevel.jdbc.utils.SQLPraseResult;
import com.pellevel.jdbc.utils.SQLPraseUtils;
import com.pellevel.opio.dto.OPCallback;
import com.pellevel.opio.dto.OPResponse;
import com.pellevel.opio.dto.OPService;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class OPSubscribe implements OPCallback {
	
	private OPService service = null;
	private SubscribeResultSet subscribeResultSet = null;
	
	private OPConnect connect;
	private String sql;
	/**
	 * Handle returned by openAsync; async_subscribe and close_async act on the subscription
	 * through it.
	 */
	private long ah;
	public long getAh() {
		return ah;
	}

	public void setAh(long ah) {
		this.ah = ah;
	}

	static final double SKEWING = 0.0005;
	static SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Subscribes to every column ("*") of tableName with Snapshot set to "1". OPException is
	 * thrown when conn is not an SQLConnection or the borrowed connection is not valid.
	 */
	public OPSubscribe(Connection conn,String tableName,ArrayList<Integer> idList,SubscribeResultSet subscribeResultSet) throws StandardException, OPException{	
		if(conn instanceof SQLConnection){
			OPConnectManage  manage = ((SQLConnection) conn).getOPConnectManage();
			OPConnect connect  = manage.getConnect();
			if ( connect.isValid()){
				this.subscribeResultSet = subscribeResultSet;
				this.connect = connect;
				
				long table;
				long[] idArray = null;
				
				// A null or empty idList sets no id indices; each Integer is widened to long.
				if(idList != null && idList.size()>0){
					 idArray = new long[idList.size()];
					 for(int i=0;i<idList.size();i++){
						 Integer id = idList.get(i);
						 idArray[i] = id.intValue();
					 }
				}
				
				service = connect.getService();
				long request = service.new_request();
				service.set_option_int(request, "Reqid", 1);
				
				table = service.new_table(tableName);
				service.add_column(table, "*", 0, 0, 0);
				
				if(idArray != null&&idArray.length > 0){
					 service.set_indices(request, "id", idArray);
				}
				service.set_table(request, table);
				service.set_option(request, "Snapshot", "1");
				
				ah = connect.openAsync(request,this);
				
				// The connection goes back to the pool right after openAsync, while this.connect
				// is kept so onEvent can read its stream.
				manage.freeConnect(connect);
			}else{
				throw new OPException("SQLConnection error");
			}
		}else{
			throw new OPException("SQLConnection error");
		}		
	}
	
	/**
	 * Builds the request from parsed SQL: the first table name and each parsed field as a column,
	 * with no Snapshot option. When the SQL cannot be parsed, OPException is thrown before any
	 * connection is borrowed.
	 */
	OPSubscribe(SQLConnection  sqlConnection,String sql,SubscribeResultSet subscribeResultSet) throws StandardException, OPException{

		long request;
		long table;
		
		SQLPraseUtils parser = new SQLPraseUtils();
		SQLPraseResult result = parser.sqlPrase(sql);
		if(result == null){
			throw new OPException("无法解析该sql");
		}	
		
		OPConnectManage manage = sqlConnection.getOPConnectManage();
		OPConnect connect = manage.getConnect();
		
		this.subscribeResultSet = subscribeResultSet;
		this.sql = sql;
		this.connect = connect;
		
		List<String> fieldList = result.getFieldList();
		List<String> tableNameList = result.getTableNameList();
		List<Long> idList = result.getIdList();
		
		long[] idArray = null;
		
		if(idList != null && idList.size() >0){
			 idArray = new long[idList.size()];
			 for(int i=0;i< idList.size();i++){
				 idArray[i] = idList.get(i).longValue();
			 }
		}	
		
		service = connect.getService();
		request = service.new_request();
		service.set_option_int(request, "Reqid", 1);
		
		// Only the first table is used; an empty table list makes get(0) throw.
		table =  service.new_table(tableNameList.get(0));
		
		for(String column:fieldList){
			service.add_column(table, column, 0, 0, 0);
		}
		
		if(idArray != null&&idArray.length > 0){
			 service.set_indices(request, "id", idArray);
		}
		service.set_table(request, table);

		ah = connect.openAsync(request,this);
		
		// As above: back to the pool right after openAsync, still referenced for onEvent.
		manage.freeConnect(connect);
	}
	/**
	 * Sends the ids with false on the open handle; a null or empty list passes a null array.
	 * Returns true only when the service returns ERROR_OK.
	 */
	public Boolean unsubscribe(ArrayList<Integer> idList){
		long[] idArray = null;
		
		if(idList != null && idList.size()>0){
			 idArray = new long[idList.size()];
			 for(int i=0;i<idList.size();i++){
				 Integer id = idList.get(i);
				 idArray[i] = id.intValue();
			 }
		}
		return service.async_subscribe(ah,idArray,false) == OPService.ERROR_OK;
	}
	

	
	/**
	 * Same as unsubscribe but passes true; returns true only on ERROR_OK.
	 */
	public Boolean subscription(ArrayList<Integer> idList){

		long[] idArray = null;
		
		if(idList != null && idList.size()>0){
			 idArray = new long[idList.size()];
			 for(int i=0;i<idList.size();i++){
				 Integer id = idList.get(i);
				 idArray[i] = id.intValue();
			 }
		}	
		return service.async_subscribe(ah,idArray,true) == OPService.ERROR_OK;
	}
	

	@Override
	public void onEvent(long response) {
		long tableResult = service.get_table(response);  //获得table
		if (tableResult == 0) {
			int error = service.get_errno(response); //获得错误编号
			service.free_response(response);
			return;
		}
			
		OPResponse resp = new OPResponse(service, connect.getOPStream(), response);		
		OPResultSet result = new OPResultSet(resp);
	
		try {	
			subscribeResultSet.onResponse(result);
		} catch (SQLException e) {
			e.printStackTrace();
		}	
		
		service.free_response(response);
	}

	/**
	 * Ends the async subscription through ah; the connection was already returned to the pool by
	 * the constructor.
	 */
	public void close() {
		service.close_async(ah);
	}
}
