/*
 * Wraps a native table handle and reads or fills it through OPService, one current row at a time.
 * In multiple-request mode, the default, next() pulls content batches from the attached OPStream
 * into the same handle; otherwise it walks the rows already in the table. The typed getters read
 * the row chosen by setRowid, and rows are written with appendRow followed by bind for each
 * column. In multiple-request mode the stream must be set before next() is called.
 */
package com.pellevel.opio.dto;

import com.pellevel.OPException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class OPTable {


	/**
	 * 表名
	 */
	private String tableName;
	private OPService opService;
	private long tableHandle;
	/**
	 * Set once next_content reports the last batch; after that, next() returns false.
	 */
	private boolean eof=false;
	/**
	 * 当前内容的行数
	 */
	private int rowCount;
	private OPStream stream;
	private int index;
	/**
	 * 是否已经读取内容
	 */
	private boolean loadedContent=false;
	/**
	 * 多请求
	 */
	private boolean multipleRequest=true;

	public OPTable(String tableName){
		super();
		this.tableName = tableName;
	}

	public OPTable(OPService opService){
		super();
		this.opService = opService;
	}

	public OPTable(OPService opService,boolean multipleRequest){
		super();
		this.opService = opService;
		this.multipleRequest=multipleRequest;
	}

	public OPTable(OPService opService,String tableName){
		super();
		this.opService = opService;
		this.tableName = tableName;
		// Only this constructor allocates a native table; the others receive a handle through
		// setTableHandle.
		this.tableHandle=opService.new_table(tableName);
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public long getTableHandle() {
		return tableHandle;
	}

	public void setTableHandle(long tableHandle) {
		this.tableHandle = tableHandle;
		// Caches the row count so that single-mode next() knows how many rows to walk.
		this.rowCount=this.getRowCount();
	}

	public int addColumns(String[] columns) {
		for (String column : columns) {
			column=this.convertColumnName(column);
			opService.add_column(tableHandle, column , 0, 0, 0);
		}
		return 0;
	}

	private String convertColumnName(String column) {
		// A column named "AS" is added as "DS"; every other name passes through unchanged.
		if(column.equals("AS"))
			column="DS";
		return column;
	}

	public int addColumns(Set<String> columns) {
		// This overload always adds "EC" before the given columns, so "EC" becomes column 0.
		opService.add_column(tableHandle, "EC" , 0, 0, 0);
		for (String column : columns) {
			column=this.convertColumnName(column);
			opService.add_column(tableHandle, column , 0, 0, 0);
		}
		return 0;
	}

	public int addColumn(String column,int type) {
		return opService.add_column(tableHandle, column , type, 0, 0);
	}

	public int addColumn(String column,int type,int mask) {
		return opService.add_column(tableHandle, column , type, 0, mask);
	}

	public void clear(){
		opService.clear_table(tableHandle);
	}
	public int getRowCount(){
		return opService.row_count(tableHandle);
	}
	public void setRowid(int rowID){
		opService.set_rowid(tableHandle, rowID);
	}
	public double getDouble(int col){
		return opService.column_double(tableHandle, col);
	}
	public boolean getBoolean(int col) {
		return opService.column_int(tableHandle, col)!=0;
	}
	public short getShort(int col) {
		// Narrows the 64-bit value; for example, 70000 becomes 4464 as a short.
		return new Long(opService.column_int(tableHandle, col)).shortValue();
	}
	public int getInt(int col) {
		return new Long(opService.column_int(tableHandle, col)).intValue();
	}
	public OPValue getOPValue(int col){
		return opService.column_value(tableHandle, col);
	}

	public Object getObject(int col) {
		Object v = null;
		int type = opService.column_type(tableHandle,col);
			switch (type) {
			// A type 8 column is read as a double of seconds and multiplied by 1000 for
			// java.sql.Date, so 1.5 gives 1500 ms. Any other type goes through OPValue.getObject.
			case 8:v =  new Date(new Double(opService.column_double(tableHandle, col) * 1000).longValue());break;
			default:v =opService.column_value(tableHandle, col).getObject();break;
		}
		return v;
	}

	public long getLong(int col) {
		return opService.column_int(tableHandle, col);
	}

	public Date getDate(int col) {
		return new Date(new Double(opService.column_double(tableHandle, col)*1000).longValue());
	}

	public String getString(int col) {
		return opService.column_string(tableHandle, col);
	}
	public byte getByte(int col) {
		return new Long(opService.column_int(tableHandle, col)).byteValue();
	}
	public byte[] getBytes(int col) {
		return opService.column_binary(tableHandle, col);
	}

	public void setStream(OPStream stream) {
		this.stream=stream;
	}

	public OPStream getStream(){
		return this.stream;
	}

	/**
	 * In multiple mode, the first call loads a batch and sits on row 0. Later calls advance index
	 * and call loadContent once index reaches rowCount. For example, with 3-row batches, calls two
	 * and three move to rows 1 and 2, and call four loads the next batch. In single mode with
	 * rowCount 2, the first two calls select rows 0 and 1 and the third returns false.
	 */
	public boolean next() throws OPException {
		if(multipleRequest){
			//第一次读取内容
			if(!loadedContent){
				loadedContent=true;
				loadContent();
			}else{
				if(eof){
					return false;
				}
				if((++index) < rowCount){
					setRowid(index);
				}else{
					loadContent();
				}
			}
			return !eof;
		}else{
			if(rowCount>index){
				setRowid(index);
				index++;
				return true;
			}else{
				return false;
			}
		}

	}

	private void loadContent() throws OPException {
		if(!eof){
			clear();
			int eofCode= opService.next_content(stream.getStreamHandle(), tableHandle, true);
			// Any non-zero code from next_content counts as the end of content.
			eof=eofCode!=0;
			rowCount=getRowCount();
			index=0;
			setRowid(index);
		}
	}

	public List<OPColumn> getColumns() {
		List<OPColumn> columns=new ArrayList<OPColumn>();
		int columnCount=opService.column_count(tableHandle);
		for(int i=0;i<columnCount; i++){
			String column=opService.column_name(tableHandle, i);
			int type=opService.column_type(tableHandle, i);
			int length=opService.column_length(tableHandle, i);
			columns.add(new OPColumn(column,type,i,length));
		}
		return columns;
	}

	public int appendRow() {
		return opService.append_row(tableHandle);
	}


	public void bind(int index, Object value, int type) throws OPException {
		bind(index, value, type, 0);
	}

	/**
	 * Chooses the bind call by type and converts the value through its string form. Types 1 to 8
	 * parse numbers, 9 passes the text, 10 Java-serialises the object to bytes, and 11 expects an
	 * OPValue. A non-numeric string throws NumberFormatException, a non-OPValue for type 11 throws
	 * ClassCastException, and any other type throws OPException. The mask reaches only types 2 to
	 * 5 and 8.
	 */
	public void bind(int index, Object value, int type,int mask) throws OPException {
		switch (type) {
		case 1:opService.bind_bool(tableHandle,index, Integer.parseInt(value.toString()));break;
		case 2:opService.bind_int8(tableHandle, index,Integer.parseInt(value.toString()), mask);break;
		case 3:opService.bind_int16(tableHandle, index,Integer.parseInt(value.toString()), mask);break;
		case 4:opService.bind_int32(tableHandle, index, Integer.parseInt(value.toString()), mask);break;
		case 5:opService.bind_int(tableHandle, index,Long.parseLong(value.toString()), mask);break;
		case 6:opService.bind_float(tableHandle, index,Float.parseFloat(value.toString()));break;
		case 7:opService.bind_double(tableHandle, index,Double.parseDouble(value.toString()));break;
		// Type 8 is parsed as an int, so a value such as "1.5" throws NumberFormatException.
		case 8:opService.bind_int(tableHandle, index, Integer.parseInt(value.toString()), mask);break;
		case 9:opService.bind_string(tableHandle, index,value.toString());break;
		case 10:
			byte[] bytes=null;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos;
			try {
				oos = new ObjectOutputStream(bos);
				oos.writeObject(value);
				oos.flush();
				bytes = bos.toByteArray();
				oos.close();
				bos.close();
				opService.bind_binary(tableHandle, index,bytes);
				bytes=null;
			} catch (IOException ex) {
				// An IOException during serialisation, such as NotSerializableException, becomes
				// OPException.
				throw new OPException("byte数组转换有误!");
			}break;
		case 11:opService.bind_value(tableHandle, index, (OPValue) value);break;
		default:
			throw new OPException("字段类型匹配有误!");
		}
	}

	/**
	 * next() checks this flag on every call, so it should be set before iteration starts.
	 */
	public void setMultipleRequest(boolean multipleRequest) {
		this.multipleRequest = multipleRequest;
	}

}
