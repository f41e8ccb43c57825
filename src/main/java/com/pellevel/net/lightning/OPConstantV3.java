/*
 * Protocol constants that OPConnect inherits: the frame marker, request command codes, object
 * selectors that are OR'ed with an addressing mode, and history query and statistic types.
 */
package com.pellevel.net.lightning;

/**
 * 常量集合
 * 
 */
public class OPConstantV3 {
	/**
	 * Written at the start and end of every request and checked at the start and end of every
	 * reply; any mismatch ends the call with an IOException.
	 */
	static final int MAGIC_NUMBER = 0x10203040;
	
	/* 查询点记录 */
	static final int REQUEST_SELECT     = 110;   
	/* 更新点记录 */
	static final int REQUEST_UPDATE     = 120;   
	/* 创建点记录 */
	static final int REQUEST_INSERT     = 130;                          
	/* 删除点记录 */
	static final int REQUEST_DELETE   = 140;   
	/* 替换点记录 */
	static final int REQUEST_REPLACE    = 250;

	/* 根据点ID,子模板ID,属性ID */
	static final int OPR_BY_ID      = 0x00000000;  
	/* 根据点名，子模板名，属性名 */
	static final int OPR_BY_NAME    = 0x00000001;            
	
	/**
	 * Selectors occupy the high byte and are OR'ed with OPR_BY_ID or OPR_BY_NAME to form a
	 * request's third int; for example, OPR_OBJECT_DYNAMIC | OPR_BY_ID is 0x23000000.
	 */
	static final int OPR_DB_SCHEME = 0x20000000;
	
	/* 基本模板*/
	
	static final int OPR_OBJECT_ID = 0x21000000; 
	
	static final int OPR_OBJECT_STATIC = 0x22000000; 
 
	static final int OPR_OBJECT_DYNAMIC = 0x23000000; 
	 
	static final int OPR_CHILD_ID = 0x24000000; 
	 
	static final int OPR_CHILD_STATIC = 0x25000000; 
	
	static final int OPR_CHILD_DYNAMIC = 0x26000000; 
	
	static final int OPR_CHILD_ALARM = 0x2B000000;  

	static final int OP_CLOUD_VERSION = 0x00030200;         
	        
	static final int OPR_CLOUD_NODE_LIST = 0x40000000;   
	static final int OPR_CLOUD_NODE = 0x41000000;                

	static final int OPR_CLOUD_DB_LIST = 0x42000000;     
	static final int OPR_CLOUD_DB = 0x43000000;  

	static final int OPR_CLOUD_TIME = 0x44000000;  
	
	/* 控制器Module */
	static final int OPR_CHILD_CONTROLLER = -1;
	
	 
	static final int OP_PKT_LEN = 16384;      
	static final int OP_HEAD_LEN = 14;
	
	/* 点ID,子模板ID,属性ID */
	public static final int KEY_ID                = 0;   
	/* 点名，子模板名，属性名 */
	public static final int KEY_NAME              = 1;  
	
	/*查询操作*/
	public static final int COMMAND_SELECT		= REQUEST_SELECT;
	/*更新操作*/
	public static final int COMMAND_UPDATE		= REQUEST_UPDATE;
	/*插入操作*/
	public static final int COMMAND_INSERT		= REQUEST_INSERT;
	/*删除操作*/
	public static final int COMMAND_DELETE		= REQUEST_DELETE;
	/*更新点数据*/
	public static final int COMMAND_MODIFY		= 150;
	
	/**
	 * Several names share a value: OBJECT_DYNAMIC equals OPR_OBJECT_DYNAMIC,
	 * OBJECT_CHILD_STATIC_IN equals OBJECT_CHILD_STATIC, and OBJECT_LINKED_STATIC equals
	 * OBJECT_CHILD_STATIC_OUT, so either name gives the same selector.
	 */
	static final int OBJECT_TIME             =  0x00000000;
	static final int OBJECT_SCHEME             = 0X20000000;
	static final int OBJECT_ID             =  0x21000000;
	static final int OBJECT_STATIC         =  0x22000000;
	static final int OBJECT_DYNAMIC        =  0x23000000;
	static final int OBJECT_CHILD_ID_NAME  =  0x24000000;
	static final int OBJECT_CHILD_STATIC   =  0x25000000;
	static final int OBJECT_CHILD_STATIC_IN  =  0x25000000;
	static final int OBJECT_CHILD_DYNAMIC  =  0x26000000;
	static final int OBJECT_CHILD_ALARM    =  0x2B000000; /* 报警参数        */
	static final int OBJECT_LINKED_STATIC  =  0x2F000000;
	static final int OBJECT_CHILD_STATIC_OUT  =  0x2F000000;
	static final int OBJECT_HISTORY        =  0x29000000;
	static final int OBJECT_ARCHIVE        =  0x30000000;
	
	static final int OBJECT_ACL_USER       =  0x2C000000;
	static final int OBJECT_ACL_GROUP      =  0x2D000000;
	static final int OBJECT_ACL_ACCESS     =  0x2E000000;

	
	static final int NODE_ALL =255;
	/*************
	 * 历史数据查询类型
	 **************/
	/** 选点历史 */
	public static final int HIS_TYPE_SAMPLE = 0;
	/** 区间历史 */
	public static final int HIS_TYPE_SPAN   = 1;
	/** 重采样历史 */
	public static final int HIS_TYPE_PLOT   = 2;
	 /** 求和 */
	public final static int HIS_STAT_SUM                	= 8;
	/** 取最大值 */
	public final static int HIS_STAT_MAX                 = 9;
	/** 取最小值 */
	public final static int HIS_STAT_MIN                 = 10;
	/** 时间加权平均 */
	public final static int HIS_STAT_AVG_TIME            = 11;
	/** 算术平均 */
	public final static int HIS_STAT_AVG_ARITHMETICAL    = 12;
	/** 方差 */
	public final static int HIS_STAT_VARIANCE            = 13;
	/*** API内部使用 */
	static final int HIS_TYPE_STAT_ALL = 0x0F;
}
