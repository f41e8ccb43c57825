/*
 * Declares the native client API as plain functions on long handles: connections, streams, tables,
 * requests and responses are all referred to by handle. A request is built with set_option,
 * set_table, filters and indices, sent with write_request and write_content, and answered through
 * get_response, get_table and next_content. A table is read by choosing a row with set_rowid and
 * then calling the column_ getters. It is written with append_row and the bind_ setters. The
 * constants are error codes, option keys, and action names that are passed as option values.
 */
package com.pellevel.opio.dto;

import com.pellevel.OPException;
import com.pellevel.jdbc.security.OPLicense;

public interface OPService {

	/**
	 * ERROR_OK is zero and every other code here is negative.
	 */
	int ERROR_OK=0;
	int ERROR_ERROR=-1;
	int ERROR_TIMEOUT=-2;
	int ERROR_EOF=-3;
	int ERROR_MEMORY=-96;
	int ERROR_NET_IO=-97;
	int ERROR_NET_CLOSED=-98;
	int ERROR_NET_CONNECT=-99;
	int ERROR_COMMAND=-101;
	int ERROR_EXIST=-102;
	int ERROR_NEXIST=-103;
	int ERROR_DUP_KEY=-104;
	int ERROR_READ=-105;
	int ERROR_WRITE=-108;
	int ERROR_LIMIT=-106;
	int ERROR_FOREIGN_KEY=-107;
	int ERROR_ACCESS=-109;
	int ERROR_BUSY=-111;
	int ERROR_INVALID_TYPE=-112;
	int ERROR_PARAM=-113;
	int ERROR_OUTDATED=-114;
	int ERROR_LOCKED=-115;
	int ERROR_NOT_INIT=-116;
	int ERROR_PARTIAL=-117;

	/**
	 * These are keys for set_option and get_option; OPRequest sets KEY_SERVICE, KEY_REQID and
	 * KEY_ACTION this way.
	 */
	String KEY_REQID="Reqid";
	String KEY_SERVICE="Service";
	String KEY_ACTION="Action";
	String KEY_TABLE="Table";
	String KEY_FILTERS="Filters";
	String KEY_ORDERBY="OrderBy";
	String KEY_LIMIT="Limit";
	String KEY_OPTION="Option";
	String KEY_COLUMNS="Columns";
	String KEY_INDEXES="Indexes";
	String KEY_ERRNO="Errno";
	String KEY_ERROR="Error";
	String KEY_SQL="SQL";

	/**
	 * These values are given under KEY_ACTION, as OPRequest.setAction does.
	 */
	String ACTION_SELECT="Select";
	String ACTION_INSERT="Insert";
	String ACTION_UPDATE="Update";
	String ACTION_REPLACE="Replace";
	String ACTION_DELETE="Delete";
	String ACTION_CREATE="Create";
	String ACTION_DROP="Drop";
	String ACTION_EXECSQL="ExecSQL";
	String ACTION_RUN="Run";
	String ACTION_SCHEDULE="Schedule";
	String ACTION_ECHO="Echo";
	String ACTION_LOGIN="Login";

	int UID_AUTO=1;
	int UID_USB_KEY=2;

	/**
	 * Returns a connection handle; get_stream, get_service_info and open_async take such a handle.
	 */
	long init(int protocol,String host,int port,int timeout,String name,String pin,String device_name ,int key_type) throws OPException;

	void close(long handle);

	long new_table(String name);

	long copy_table(long handle);

	void clear_table(long handle);

	void free_table(long handle);

	int add_column(long handle,String name,int type,int encode,int length);

	int column_count(long handle);

	int column_type(long handle,int ndx);

	int column_length(long handle,int ndx);

	String column_name(long handle,int ndx);

	int row_count(long handle);

	int append_row(long handle);

	int rollback(long handle);

	/**
	 * Chooses the current row that the column_ getters read; OPTable calls it before each read.
	 */
	int set_rowid(long handle,int rowid);

	long column_int(long handle,int ndx);

	double column_double(long handle,int ndx);

	String column_string(long handle,int ndx);

	byte[] column_binary(long handle,int ndx);

	OPValue column_value(long handle,int ndx);

	boolean column_null(long handle,int ndx);

	void bind_bool(long handle,int ndx,int bvalue);

	/**
	 * The last argument of the integer binds receives the mask that OPTable.bind passes through.
	 */
	void bind_int8(long handle,int ndx,int ivalue,long rid);

	void bind_int16(long handle,int ndx,int ivalue,long rid);

	void bind_int32(long handle,int ndx,int ivalue,long rid);

	void bind_int(long handle,int ndx,long ivalue,long rid);

	void bind_float(long handle,int ndx,float fvalue);

	void bind_double(long handle,int ndx,double dvalue);

	void bind_string(long handle,int ndx,String svalue);

	void bind_binary(long handle,int ndx,byte[] bvalue);

	void bind_value(long handle,int ndx,OPValue value);

	long new_request();

	void free_request(long handle);

	void set_table(long handle,long table);

	long get_table(long handle);

	void set_option(long handle,String name,String option);

	void set_option_int(long handle,String name, int value);

	void set_option_value(long handle,String name,OPValue value);

	String get_option(long handle,String name);

	OPValue get_option_value(long handle,String name);

	String get_error(long handle);

	int get_errno(long handle);

	void add_filter(long handle,String column,int oper,String lvalue,int ltype);

	void add_filter_t(long handle,OPFilter filter);

	int get_filter_count(long handle);

	OPFilter get_filter(long handle,int ndx);

	void set_indices(long handle,String source,long[] item);

	void set_indices_string(long handle,String source,String[] item);

	Object get_indices(long handle);

	long get_request(long stream) throws OPException;

	void write_request(long stream, long request) throws OPException;

	long get_response(long stream) throws OPException;

	void write_response(long stream, long response) throws OPException;

	void free_response(long handle);

	void read_echo(long stream) throws OPException;

	void write_content(long stream,long table) throws OPException;

	void flush_content(long stream) throws OPException;

	/**
	 * OPTable passes clear as true and treats a non-zero result as the last batch.
	 */
	int next_content(long stream,long table,boolean clear) throws OPException;

	long get_stream(long connection);

	void set_compress(long stream,int level);

	void flush(long handle) throws OPException;

	int get_status(long handle);

	int reset_session(long handle);

	long exec(String sql) throws OPException;

	long make_uuid(String id);

	String make_uuid_string(String id);

	String get_unique_id(int type);

	OPServiceInfo get_service_info(long connection);

	OPLicense[] get_licenses(String name);

	long open_async(long connection, long request, OPCallback status_callback);

	void close_async(long async_stream);

	int async_subscribe(long async_stream, long[] indices, boolean is_add);

	int async_subscribe_string(long async_stream, String[] indices, boolean is_add);
}
