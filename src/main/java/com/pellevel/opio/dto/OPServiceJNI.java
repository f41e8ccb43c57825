/*
 * Binds OPService to a native library: every interface method is declared native, and the library
 * is loaded when the class is first initialised. The static block calls load, which checks a done
 * flag under the class lock, so later explicit calls to load skip JNILoader. An IOException from
 * loading is only printed, so the class still initialises, and if the library is absent the first
 * native call throws UnsatisfiedLinkError. The native methods check and login are not part of the
 * interface and are reachable only through this concrete type.
 */
package com.pellevel.opio.dto;

import com.pellevel.JNILoader;
import com.pellevel.OPException;
import com.pellevel.jdbc.security.AuthorizedInfo;
import com.pellevel.jdbc.security.OPLicense;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class OPServiceJNI implements OPService {
	/**
	 * Set once the library has loaded; it is read and written only inside the synchronized load.
	 */
	private static volatile boolean done=false;
	static {
		try {
			OPServiceJNI.load();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized static void load() throws IOException{
		if(!done){
			JNILoader.loadLib(OPServiceJNI.class,"lib/opapi4j");
			done=true;
		}
	}

	@Override
	public native long init(int protocol, String host, int port, int timeout,
			String name, String pin, String device_name,int key_type)
					throws OPException;

	@Override
	public native void close(long handle);

	/**
	 * Table handles are created, copied, cleared and freed by these four calls; OPTable is the
	 * Java wrapper that holds one.
	 */
	@Override
	public native long new_table(String name);

	@Override
	public native long copy_table(long handle);

	@Override
	public native void clear_table(long handle);

	@Override
	public native void free_table(long handle);

	@Override
	public native int add_column(long handle, String name, int type,
			int encode, int length);

	@Override
	public native int column_count(long handle);

	@Override
	public native int column_type(long handle, int ndx);

	@Override
	public native int column_length(long handle, int ndx);

	@Override
	public native String column_name(long handle, int ndx);

	@Override
	public native int row_count(long handle);

	@Override
	public native int append_row(long handle);

	@Override
	public native int rollback(long handle);

	@Override
	public native int set_rowid(long handle, int rowid);

	/**
	 * The column getters read from the row last chosen with set_rowid; OPTable narrows column_int
	 * for its short, int and byte getters.
	 */
	@Override
	public native long column_int(long handle, int ndx);

	@Override
	public native double column_double(long handle, int ndx);

	@Override
	public native String column_string(long handle, int ndx);

	@Override
	public native byte[] column_binary(long handle, int ndx);

	@Override
	public native OPValue column_value(long handle, int ndx);

	@Override
	public native boolean column_null(long handle, int ndx);

	/**
	 * The bind setters take a column index, and the integer forms also take the mask that OPTable
	 * passes through bind.
	 */
	@Override
	public native void bind_bool(long handle, int ndx, int bvalue);

	@Override
	public native void bind_int8(long handle, int ndx, int ivalue, long rid);

	@Override
	public native void bind_int16(long handle, int ndx, int ivalue, long rid);

	@Override
	public native void bind_int32(long handle, int ndx, int ivalue, long rid);

	@Override
	public native void bind_int(long handle, int ndx, long ivalue, long rid);

	@Override
	public native void bind_float(long handle, int ndx, float fvalue);

	@Override
	public native void bind_double(long handle, int ndx, double dvalue);

	@Override
	public native void bind_string(long handle, int ndx, String svalue);

	@Override
	public native void bind_binary(long handle, int ndx, byte[] bvalue);

	@Override
	public native void bind_value(long handle, int ndx, OPValue value);

	/**
	 * Request handles come from new_request and are released with free_request, as OPRequest does
	 * in its constructor and in destroy.
	 */
	@Override
	public native long new_request();

	@Override
	public native void free_request(long handle);

	@Override
	public native void set_table(long handle, long table);

	@Override
	public native long get_table(long handle);

	@Override
	public native void set_option(long handle, String name, String option);

	@Override
	public native void set_option_int(long handle, String name, int value);

	@Override
	public native void set_option_value(long handle, String name, OPValue value);

	@Override
	public native String get_option(long handle, String name);

	@Override
	public native OPValue get_option_value(long handle, String name);

	@Override
	public native String get_error(long handle);

	@Override
	public native int get_errno(long handle);

	@Override
	public native void add_filter(long handle, String column, int oper,
			String lvalue, int ltype);

	@Override
	public native void add_filter_t(long handle, OPFilter filter);

	@Override
	public native int get_filter_count(long handle);

	@Override
	public native OPFilter get_filter(long handle, int ndx);

	@Override
	public native void set_indices(long handle, String source, long[] item);

	@Override
	public native void set_indices_string(long handle, String source,String[] item);

	@Override
	public native Object get_indices(long handle);

	/**
	 * OPStream calls write_request, write_content and flush_content in that order, and then
	 * get_response reads the reply.
	 */
	@Override
	public native long get_request(long stream) throws OPException;

	@Override
	public native void write_request(long stream, long request)
			throws OPException;

	@Override
	public native long get_response(long stream) throws OPException;

	@Override
	public native void write_response(long stream, long response)
			throws OPException;

	/**
	 * OPResponse.destroy releases its handle here.
	 */
	@Override
	public native void free_response(long handle);

	@Override
	public native void read_echo(long stream) throws OPException;

	@Override
	public native void write_content(long stream, long table)
			throws OPException;

	@Override
	public native void flush_content(long stream) throws OPException;

	/**
	 * OPTable.loadContent calls this with clear set to true after clearing the table itself, and
	 * it stops iterating when the result is non-zero.
	 */
	@Override
	public native int next_content(long stream, long table, boolean clear)
			throws OPException;

	@Override
	public native long get_stream(long connection);

	@Override
	public native void set_compress(long stream, int level);

	@Override
	public native void flush(long handle) throws OPException;

	@Override
	public native int get_status(long handle);

	@Override
	public native int reset_session(long handle);

	@Override
	public native long exec(String sql) throws OPException;

	@Override
	public native long make_uuid(String name);

	@Override
	public native String make_uuid_string(String name);

	@Override
	public native String get_unique_id(int type);

	@Override
	public native OPServiceInfo get_service_info(long connection);
	
	@Override
	public native OPLicense[] get_licenses(String target);

	/**
	 * This method is not part of OPService, so callers need an OPServiceJNI reference rather than
	 * the factory's interface type.
	 */
	public native int check(String password,AuthorizedInfo authorizedInfo);

	public native int login(DataInputStream dataInputStream,DataOutputStream dataOutputStream,AuthorizedInfo authorizedInfo);

	/**
	 * An asynchronous stream is opened against a connection and a request, reports status through
	 * the callback, and is closed with close_async.
	 */
	@Override
	public native long open_async(long connection, long request, OPCallback status_callback);

	@Override
	public native void close_async(long async_stream);

	/**
	 * Subscription takes index ids or names, and is_add is passed through unchanged.
	 */
	@Override
	public native int async_subscribe(long async_stream, long[] indices, boolean is_add);

	@Override
	public native int async_subscribe_string(long async_stream, String[] indices, boolean is_add);
}
