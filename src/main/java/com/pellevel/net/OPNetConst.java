/*
 * Holds the constants the net package shares: two timestamp formats, resource and config paths,
 * statistic filter kinds, point type codes with their IDs, connection markers, request command
 * codes, URL request codes, request and response flags, and history and statistic data kinds.
 * Every member is static, so any class reads them without an instance, and each date format is one
 * object shared by every caller.
 */
package com.pellevel.net;

import java.text.SimpleDateFormat;

public class OPNetConst {

	/**
	 * Second precision; DATAFORMAT_MS below adds a three-digit millisecond field after the
	 * seconds.
	 */
	public static final SimpleDateFormat DATAFORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public static final SimpleDateFormat DATAFORMAT_MS = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	public static final String ERROR_CODE_XML_URL = "com/pellevel/net/resource/errorcode.xml";// 错误代码信息文件所在的路径

	/**
	 * Not final, unlike the path above, so any code may reassign it at run time and later readers
	 * see the new path.
	 */
	public static String NET_CONFIG_XML_URL = "config/net.xml";

	public static final byte STAT_TYPE_ALL = 0;

	public static final byte STAT_TYPE_FILTER_BAD = 1;

	public static final byte STAT_TYPE_FILTER_TIMEOUT = 2;

	/**
	 * Value 3 equals STAT_TYPE_FILTER_BAD | STAT_TYPE_FILTER_TIMEOUT (1 | 2), so a bit test for
	 * either single filter also matches it.
	 */
	public static final byte STAT_TYPE_FILTER_BAD_TIMEOUT = 3;

	/**
	 * Each type code pairs with an ID equal to the code plus 32: AX 0 goes with 32, DX 1 with 33,
	 * and so on up to R8 4 with 36.
	 */
	public static final byte RT_AX_TYPE = 0;
	public static final byte RT_AX_TYPE_ID = 32;

	public static final byte RT_DX_TYPE = 1;
	public static final byte RT_DX_TYPE_ID = 33;

	public static final byte RT_I2_TYPE = 2;
	public static final byte RT_I2_TYPE_ID = 34;

	public static final byte RT_I4_TYPE = 3;
	public static final byte RT_I4_TYPE_ID = 35;

	public static final byte RT_R8_TYPE = 4;
	public static final byte RT_R8_TYPE_ID = 36;

	public static final byte SYSTEM_TYPE_ID = 17;

	public static final int CONNECT_START = 0x10203040;

	/**
	 * The end marker holds the same value as the start marker.
	 */
	public static final int CONNECT_END = 0x10203040;

	/**
	 * The command codes step by ten in decimal: 110, 120, 130, 140, 150.
	 */
	public static final int REQUEST_CMD_SELECT = 0x6E;

	public static final int REQUEST_CMD_UPDATE = 0x78;

	public static final int REQUEST_CMD_INSERT = 0x82;

	public static final int REQUEST_CMD_DELETE = 0x8C;

	public static final int REQUEST_CMD_MODIFY = 0x96;

	/**
	 * Every URL code keeps its low 24 bits zero and differs only in the upper bits; they run 0x0
	 * to 0x16, then 0x20 to 0x2E with URL_OBJECT_ARCHIVE at 0x30, and the cloud codes take 0x40 to
	 * 0x44.
	 */
	public static final int URL_POINT_DYNAMIC = 0x0000000;

	public static final int URL_POINT_INFO = 0x1000000;

	public static final int URL_POINT_HISTORY = 0x2000000;

	public static final int URL_GROUP_DYNAMIC = 0x3000000;

	public static final int URL_GROUP_PNTINFO = 0x4000000;

	public static final int URL_GROUP_HISTORY = 0x5000000;

	public static final int URL_GROUP_INFO = 0x6000000;

	public static final int URL_NODE_INFO = 0x7000000;

	public static final int URL_NODE_CHILD = 0x8000000;

	public static final int URL_UNIT_INFO = 0x9000000;

	public static final int URL_UNIT_CHILD = 0xa000000;

	public static final int URL_ROOT_INFO = 0xb000000;

	public static final int URL_ROOT_CHILD = 0xc000000;

	public static final int URL_HISTORY_FILE = 0xd000000;

	public static final int URL_DIR_SERVICE = 0xe000000;

	public static final int URL_FILE_SERVICE = 0xf000000;

	public static final int URL_USER_INFO = 0x10000000;

	public static final int URL_SECURITY_INFO = 0x11000000;

	public static final int URL_LICENSE_INFO = 0x12000000;

	public static final int URL_SYSTEM_INFO = 0x13000000;

	public static final int URL_CLIENT_INFO = 0x14000000;

	public static final int URL_POINT_ID = 0x15000000;

	public static final int URL_POINT_HISTORY2 = 0x16000000;

	public static final int URL_DB_CONFIG = 0x20000000;

	public static final int URL_OBJECT_ID = 0x21000000;

	public static final int URL_OBJECT_STATIC_INFO = 0x22000000;

	public static final int URL_OBJECT_DYNAMIC = 0x23000000;

	public static final int URL_CHILD_ID = 0x24000000;

	public static final int URL_CHILDPOINT_STATIC_INFO = 0x25000000;

	public static final int URL_CHILDPOINT_DYNAMIC = 0x26000000;

	public static final int URL_CHILDPOINT_STATIC_INFO_S = 0x27000000;

	public static final int URL_OBJECT_FIELD = 0x28000000;

	public static final int URL_OBJECT_HISTORY = 0x29000000;

	public static final int URL_OBJECT_ARCHIVE = 0x30000000;

	public static final int URL_OBJECT_ALARM = 0x2A000000;

	public static final int URL_CHILD_ALARM = 0x2B000000;

	public static final int OP_CLOUD_VERSION = 0x00030200;

	public static final int URL_CLOUD_NODE_LIST = 0x40000000;

	public static final int URL_CLOUD_NODE = 0x41000000;

	public static final int URL_CLOUD_DB_LIST = 0x42000000;

	public static final int URL_CLOUD_DB = 0x43000000;

	public static final int URL_CLOUD_TIME = 0x44000000;
	
	// 访问控制列表

	public static final int URL_OPR_ACL_USER = 0x2C000000;// 每个操作单位的用户

	public static final int URL_OPR_ACL_GROUP = 0x2D000000;// 每个操作单位的用户组

	public static final int URL_OPR_ACL_ACCESS = 0x2E000000;// 每个操作单位的权限

	public static final int REQUEST_FLAG_ID = 0;

	public static final int REQUEST_FLAG_NAME = 1;

	public static final int REQUEST_FLAG_NAME_WITH_TIME = 16;

	public static final int RESPONSE_FLAG_ERROR = -1;


	public static final int HISTORY_DATA_SAMPLE = 0;

	public static final int HISTORY_DATA_SPAN = 1;

	public static final int HISTORY_DATA_PLOT = 2;

	/**
	 * The statistic kinds run from 8 to 13 and then jump to 15, with no code defined for 14.
	 */
	public static final int STAT_DATA_FLOW = 8;

	public static final int STAT_DATA_MAX = 9;

	public static final int STAT_DATA_MIN = 10;

	public static final int STAT_DATA_AVG = 11;

	public static final int STAT_DATA_CAVG = 12;

	public static final int STAT_DATA_VARIANCE = 13;

	public static final int STAT_DATA_SUMSTAT = 15;
	
	
	/**
	 * Prints CONNECT_START in decimal, 270544960.
	 */
	public static void main(String args[]) {
		System.out.println(OPNetConst.CONNECT_START);

	}

}
