/*
 * Client for a real-time database server over one TCP socket. connect() logs in with a SHA-1
 * scrambled password and may then switch both directions to LZ4 frame streams. After that,
 * loadDynamic, writeDynamic, loadHisDatas and writeArchive each write one request framed by
 * MAGIC_NUMBER and read one reply framed the same way. The request methods and close() synchronize
 * on lock, so exchanges run one at a time. History replies are either reversed or resampled onto a
 * fixed time grid, by restoreHisData_AX (linear interpolation) or restoreHisData_DX (held values).
 */
package com.pellevel.net.lightning;

import com.pellevel.net.common.OPInputStream;
import com.pellevel.net.common.OPOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OPConnect extends OPConstantV3 {

	private String IP;
	private int PORT;
	private int TIMEOUT;
	private String USER_NAME;
	private String PASSWORD;
	/**
	 * The request methods and close() synchronize on this object, so only one request/reply
	 * exchange uses the shared streams at a time, and close() waits for a running exchange to
	 * finish.
	 */
	private Object lock = new Object();

	private boolean isConnected = false;
	/**
	 * Starts true, and close() sets it again, so any request made before connect() or after close()
	 * is rejected with "OPConnect Busy!!".
	 */
	private boolean isBusy = true;

	/**
	 * Set by connect(): during login these wrap OPOutputStream/OPInputStream, and when zip is set
	 * they are replaced by LZ4 frame streams over the same socket, so only the handshake uses the
	 * first pair.
	 */
	private DataOutputStream out;
	private DataInputStream in;
	/**
	 * Holds an unconnected socket until connect() stores the connected one; close() sets it to
	 * null.
	 */
	private Socket socket = new Socket();

	public static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	
	public OPConnect(String ip, int port, int timeout, String user,
			String password){
		this.IP = ip;
		this.PORT = port;
		this.TIMEOUT = timeout;
		this.USER_NAME = user;
		this.PASSWORD = password;
		this.isConnected = false;
	}
	
	/**
	 * 连接到实时数据库。
	 * @throws IOException 
	 */
	public OPConnect connect() throws IOException{
		// Compression is on by default.
		return connect(true);
	}

	/**
	 * 连接到实时数据库，参数设置是否使用分片数据压缩方式。
	 * @param zip 是否使用分片数据压缩方式
	 * @return
	 * @throws IOException
	 */
	public OPConnect connect(Boolean zip) throws IOException {
		// A call on an already connected instance returns at once without reconnecting; the socket
		// is kept in a local until every step succeeds, so a failed connect or login leaves the
		// fields untouched.
		if (!this.isConnected) {
			Socket socket = new Socket();
			InetAddress inetaddr = InetAddress.getByName(this.IP);
			socket.connect(new InetSocketAddress(inetaddr, this.PORT),
					this.TIMEOUT * 1000);
			// Connects and reads time out after TIMEOUT * 1000 milliseconds, so 5 gives 5000 ms.
			socket.setSoTimeout(this.TIMEOUT * 1000);
			OPInputStream op_in = new OPInputStream(socket.getInputStream());
			OPOutputStream op_out = new OPOutputStream(socket.getOutputStream());
			in = new DataInputStream(op_in);
			out = new DataOutputStream(op_out);
			String rv;
			try {
				rv = login(in, out, USER_NAME, PASSWORD);
			} catch (IOException e) {
				// The new socket is closed before rethrowing, and isConnected stays false.
				socket.close();
				throw e;
			}
			System.out.println("login: " + rv);
			// Compression starts only after login, so the handshake always uses the plain streams;
			// the new wrappers read and write the socket's raw streams directly.
			if (zip) {
				in = new DataInputStream(new OPLZ4FrameInputStream(
						socket.getInputStream()));
				out = new DataOutputStream(new OPLZ4FrameOutputStream(
						socket.getOutputStream()));
			}
			// Connection state is stored only after all steps succeeded, and clearing isBusy here
			// is what first allows requests.
			this.socket = socket;
			this.isConnected = true;
			this.isBusy = false;
		}
		return this;
	}
	
	/**
	 * 关闭与实时库的连接。
	 * @throws IOException 
	 */
	public void close() throws IOException {
		synchronized (lock) {
			this.isBusy = true;
			// isBusy is set before the connection check, so even close() on an unconnected
			// instance keeps later requests rejected.
			if (!this.isConnected) return;
			out.close();
			in.close();
			socket.close();
			socket = null;
			in = null;
			out = null;
			this.isConnected = false;
		}
	}

	/**
	 * 将short的值赋值到缓存数组中。
	 * @param buf 目标数组
	 * @param off 偏移量
	 * @param value 要赋值的short数值
	 */
	private static void putShort(byte[] buf, int off, short value) {
		// ByteBuffer writes big-endian by default, so 0x0102 stores 0x01 at off and 0x02 at off +
		// 1, matching the DataOutputStream byte order used for requests.
		ByteBuffer b = ByteBuffer.wrap(buf, off, 2);
		b.putShort(value);
	}

	/**
	 * 将int的值赋值到缓存数组中。
	 * @param buf 目标数组
	 * @param off 偏移量
	 * @param value 要赋值的int数值
	 */
	private static void putInt(byte[] buf, int off, int value) {
		ByteBuffer b = ByteBuffer.wrap(buf, off, 4);
		b.putInt(value);
	}

	/**
	 * 将数组中的一个值转为int类型返回。
	 * @param buf 目标数组
	 * @param i 偏移量
	 * @return
	 */
	private static int getInt(byte[] buf, int i) {
		// Big-endian decode: the top byte keeps its sign and the others are masked to 0..255, so
		// bytes 00 00 00 05 give 5 and FF FF FF FF give -1.
		return (buf[i] << 24) + ((buf[i + 1] & 0xFF) << 16)
				+ ((buf[i + 2] & 0xFF) << 8) + (buf[i + 3] & 0xFF);
	}

	/**
	 * 以用户名和密码登陆到实时库，返回服务端返回的地址。
	 * @param in 输入流
	 * @param out 输出流
	 * @param user 用户名
	 * @param password 密码
	 * @return
	 * @throws IOException
	 */
	private static String login(DataInputStream in, DataOutputStream out,
			String user, String password) throws IOException {

		int rv = 0;
		byte[] buf = new byte[100];
		byte[] reply = null;
		int passwd_len = 0;

		// The greeting must arrive in a single read of exactly 100 bytes; its bytes 64 to 83
		// become the seed string through the platform charset.
		rv = in.read(buf);
		if (rv != 100)
			throw new IOException("login phase 1 failed");
		String seed = new String(buf, 64, 20);

		// COOKIE AND PASSWORD
		if (user == null) {
			user = "guest";
		}

		// A null or empty password sends length 0 and no hash bytes.
		if ((password != null) && (password.length() != 0)) {
			try {
				reply = scramble(password, seed);
				passwd_len = reply.length;
			} catch (NoSuchAlgorithmException e) {
				throw new IOException("no digest algorithm");
			}
		}

		// Reply layout in a 100-byte block: at 40 an int (the current thread's hash code), at 44
		// the user name cut to 16 bytes, at 60 the password length as a short, and from 62 the
		// scrambled password; all other bytes stay zero.
		byte[] to = new byte[100];
		int thread_id = Thread.currentThread().hashCode();
		putInt(to, 40, thread_id);
		byte[] userb = user.getBytes();
		int len = userb.length > 16 ? 16 : userb.length;
		System.arraycopy(userb, 0, to, 44, len);
		putShort(to, 60, (short) passwd_len);
		if (passwd_len > 0) {
			System.arraycopy(reply, 0, to, 62, passwd_len);
		}
		out.write(to);
		out.flush();

		// The answer must be one 16-byte read: the int at offset 8 is the status, where 0 means
		// accepted, and bytes 4 to 7 are an IPv4 address that is returned as dotted text.
		rv = in.read(buf);
		if (rv != 16) {
			throw new IOException("login phase 2 failed");
		}

		rv = getInt(buf, 8);
		if (rv != 0) {
			throw new IOException("login is refused by server");
		}
		byte[] addressBytes = new byte[4];
		System.arraycopy(buf, 4, addressBytes, 0, 4);
		InetAddress address = InetAddress.getByAddress(addressBytes);
		return address.getHostAddress();
	}

	/**
	 * 用于计算登录时SHA-1混淆后的密码。
	 * @param password 密码（明文）
	 * @param seed 实时库返回的登录信息
	 * @return 密码（字节）
	 * @throws NoSuchAlgorithmException 密码加密失败异常
	 */
	private static byte[] scramble(String password, String seed)
			throws NoSuchAlgorithmException {
		// Computes SHA1(seed bytes followed by SHA1(SHA1(password))) XOR SHA1(password); every
		// digest here is 20 bytes, so the result and passwd_len in login are both 20.
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] passwordHashStage1 = md.digest(password.getBytes());
		md.reset();
		byte[] passwordHashStage2 = md.digest(passwordHashStage1);
		md.reset();

		md.update(seed.getBytes());
		md.update(passwordHashStage2);
		byte[] toBeXord = md.digest();
		int numToXor = toBeXord.length;

		for (int i = 0; i < numToXor; i++) {
			toBeXord[i] = (byte) (toBeXord[i] ^ passwordHashStage1[i]);
		}

		return toBeXord;
	}

	/**
	 * 获取实时库DBID。
	 * @param id int型点id
	 * @return 数据库id
	 */
	private static int getDataBaseID(int id) {
		// Takes bits 21 to 31 of the point id, masked to 11 bits (0 to 2047); for example, id (3
		// << 21) + 5 = 6291461 gives 3. The mask also removes sign extension for negative ids.
		return (id >> 21) & 0x07ff;
	}

	/**
	 * 读取实时库分片历史数据。
	 * @param idList 点id列表
	 * @param from 开始时间
	 * @param to 结束时间
	 * @param hisTypes 查询类型
	 * @param interval 时间段
	 * @param zip 是否在本地补点
	 * @return 补点后的历史数据
	 * @throws IOException
	 */
	public Map<Integer, List<ArchiveData>> loadHisDatas(List<Integer> idList,
			Date from, Date to, int hisTypes, int interval, Boolean zip)
					throws IOException {
		// An empty list is rejected before locking, so it never touches the stream.
		if (idList == null || idList.size() == 0) {
			throw new IOException("idList is null!!");
		}
		synchronized (lock) {
			if (this.isBusy) {
				throw new IOException("OPConnect Busy!!");
			}
			try {
				this.isBusy = true;
				Map<Integer, List<ArchiveData>> data_cache;
				try {
					boolean localReduction = false;
					// zip must not be null, because unboxing it would throw NullPointerException.
					// For span queries under 300 s with zip set, raw samples are fetched (type 0,
					// step 1) and resampled locally.
					if (zip && hisTypes == HIS_TYPE_SPAN && interval < 300) {
						localReduction = true;
					}
					// The database id comes from the first point only and is sent once for the
					// whole list.
					int db_id = getDataBaseID(idList.get(0));
					int count = idList.size();
					// Request: magic, select, archive by id, db id, a zero short, count, then per
					// point its id, type, 0, from and to in Unix seconds, and step; magic closes
					// it.
					out.writeInt(MAGIC_NUMBER);
					out.writeInt(REQUEST_SELECT);
					out.writeInt(OBJECT_ARCHIVE | OPR_BY_ID);
					out.writeShort(db_id);
					out.writeShort(0);
					out.writeInt(count);
					for (int i = 0; i < count; i++) {
						out.writeInt(idList.get(i));
						out.writeInt(localReduction ? HIS_TYPE_SAMPLE : hisTypes);
						out.writeInt(0);
						out.writeInt((int)(from.getTime()/1000));
						out.writeInt((int)(to.getTime()/1000));
						out.writeInt(localReduction ? 1 : interval);
					}
					out.writeInt(MAGIC_NUMBER);
					out.flush();

					// Reply header: magic, then a flag (-1 means an error code followed by one
					// more int), then one int that is read and ignored.
					if (in.readInt() != MAGIC_NUMBER) {
						throw new IOException("read head error");
					}
					int flag = in.readInt();
					if (flag == -1) {
						int error = in.readInt();
						in.readInt();
						throw new IOException("load Data error" + error);
					}
					in.readInt();
					// Each requested id starts with an empty list, so ids without records still
					// appear in the result; duplicate ids share one entry.
					data_cache = new HashMap<Integer, List<ArchiveData>>();
					for (Integer id : idList) {
						data_cache.put(id, new ArrayList<ArchiveData>());  
					}

					// Each record block starts with the byte 1, and any other byte ends the list.
					// A block holds an index into idList, a template id (-1 means no data plus one
					// int to skip), and a count of ArchiveData records parsed straight from the
					// stream.
					while (in.readByte() == 1) {
						int pointIndex = in.readInt();
						byte templateID = in.readByte();
						if (templateID == -1){
							in.readInt();
							continue;
						}
						int recordCount = in.readInt();
						if (pointIndex < 0 || pointIndex >= idList.size()) {
							throw new IOException("invalid point index: " + pointIndex);
						}
						int pointID = idList.get(pointIndex);
						List<ArchiveData> datas = data_cache.get(pointID);
						for (int j = 0; j < recordCount; j++) {
							datas.add(new ArchiveData(in, pointID, templateID));
						}
					}

					if (in.readInt() != MAGIC_NUMBER) {
						throw new IOException("read tail error");
					}

					// Lists are resampled on an interval-second grid (interval * 1000 ms), and the
					// first record's isNumber() chooses interpolation or held values. Putting new
					// values for keys that already exist does not change the key set, so calling
					// put while iterating keySet is allowed.
					if (localReduction) {
						for (Integer id : data_cache.keySet()) {
							List<ArchiveData> datas = data_cache.get(id);
							if (datas != null && datas.size()>0) {
								ArchiveData data = datas.get(0);
								if(data.isNumber()){
									data_cache.put(id,this.restoreHisData_AX(id, datas, interval * 1000, from, to));
								}else{
									data_cache.put(id,this.restoreHisData_DX(id, datas, interval * 1000, from, to));
								}
							}
						}
					} else {
						// Without resampling, each list is reversed in place; the restore methods
						// instead begin at the last element and walk toward index 0, so both treat
						// the server's order as the reverse of output order.
						for (Integer id : data_cache.keySet()) {
							data_cache.put(id,reverseList(data_cache.get(id)));
						}
					}
				} catch (IOException ioe) {
					throw ioe;
				} 
				return data_cache;
			} finally {
				// Runs even when an exception escapes, so a failed request does not leave later
				// requests rejected as busy.
				this.isBusy = false;
			}
		}
	}
	
	/**
	 * 读取实时库分片历史数据(默认不在本地补点)。
	 * @param idList 点id列表
	 * @param from 开始时间
	 * @param to 结束时间
	 * @param hisTypes 查询类型
	 * @param interval 时间段
	 * @return 历史数据
	 * @throws IOException
	 */
	public Map<Integer, List<ArchiveData>> loadHisDatas(List<Integer> idList,
			Date from, Date to, int hisTypes, int interval)
					throws IOException {
		// With zip false, hisTypes and interval are sent exactly as given.
		return this.loadHisDatas(idList,from,to,hisTypes, interval, false);
	}

	/**
	 * 将历史数据逆序。
	 * @param datas 历史数据列表
	 * @return 逆序后的数据列表
	 */
	private static List<ArchiveData> reverseList(List<ArchiveData> datas) {
		// Swaps elements from both ends toward the middle: for 4 elements it swaps 0 with 3 and 1
		// with 2, for 5 it swaps 0 with 4 and 1 with 3 and leaves 2 in place, and an empty list
		// comes back unchanged.
		int j = datas.size();
		for (int i = 0; i < j && j >= i; i++) {
			ArchiveData temp = datas.get(i);
			datas.set(i,datas.get(--j));
			datas.set(j,temp);
		}
		return datas;
	}

	/**
	 * 标准化模拟量历史数据。
	 * @param id 点ID
	 * @param datas 历史数据列表
	 * @param interval 时间段
	 * @param begin 开始时间
	 * @param end 结束时间
	 * @return 标准化模拟量历史数据列表
	 */
	private List<ArchiveData> restoreHisData_AX(int id,
			List<ArchiveData> datas, int interval, Date begin, Date end) {
		// Lists of zero or one record are returned as given. Otherwise the output starts at the
		// list's last record and adds points at interval-ms steps; for example, interval 10000
		// with samples at 0 s (value 0) and 25 s (value 50) gives points at 10 s (20) and 20 s
		// (40).
		if (datas == null || datas.size() <= 1) return datas;
		ArchiveData lastGridPoint = null;
		List<ArchiveData> newData = new ArrayList<ArchiveData>();
		int lastIndex = datas.size() - 1;
		// When the range is not a multiple of the interval, the leftover is used first: a point is
		// interpolated at start + remainder, written back into datas (which changes the caller's
		// list), and used to start the first pair.
		long remainder = (end.getTime() - begin.getTime()) % interval;
		if (remainder != 0) {
			ArchiveData first_value = datas.get(lastIndex);
			ArchiveData next_value = datas.get(lastIndex - 1);
			newData.add(first_value);
			ArchiveData n_first_value = calcDynamicData(id, remainder,
					first_value, next_value);
			//将计算好的值再次赋值给原始数据里的
			datas.set(lastIndex, n_first_value);
			newData.add(n_first_value);
		} else {
			newData.add(datas.get(datas.size() - 1));
		}

		for (int i = lastIndex; i > 0; i--) {
			ArchiveData first_value = datas.get(i);
			ArchiveData next_value = datas.get(i - 1);
			// lastGridPoint is the last grid point so far. The grid continues at lastGridPoint +
			// interval, so pairs do not restart the spacing; a pair that ends before that point is
			// skipped.
			if(lastGridPoint != null){
				long lastGridTime = lastGridPoint.getTM().getTime();
				if (lastGridTime + interval > next_value.getTM().getTime()) continue;
				// Continuing the example, 20 s is the last grid point, so for the next pair
				// starting at 25 s this is 10000 - 5000 = 5000 and the pair restarts at 30 s.
				remainder = interval - (first_value.getTM().getTime() - lastGridTime);
				first_value = calcDynamicData(id, remainder, first_value, next_value);
				newData.add(first_value);
			}
			double first_av = first_value.getAV();
			double next_av = next_value.getAV();
			long first_time = first_value.getTM().getTime();
			long next_time = next_value.getTM().getTime();
			long time = (next_time - first_time);
			// Long division, so count is the number of whole intervals inside the pair; difference
			// is the change in value per millisecond.
			int count = new Double(time / interval).intValue();
			double difference = (first_av - next_av) / (double) time;
			short first_ds = first_value.getDS();
			ArchiveData last = null;
			for (long step = 1;step <= count; step++) {
				long offset = step * interval;
				double row_value = first_av-(difference*offset);
				long row_tm = first_time + offset;
				last = new ArchiveData(id, new Date(row_tm), first_ds, row_value);
				newData.add(last);
			}
			// A zero remainder means the last point landed exactly on next_value, which then
			// starts the next pair without being added a second time.
			remainder = (time % interval);
			if (remainder > 0) {
				// With no grid point in the pair, its first point (on the grid) stays the anchor.
				lastGridPoint = last != null ? last : first_value;
			}else{
				lastGridPoint = null;
			}
		}
		return newData;
	}

	/**
	 * 标准化数字量历史数据。
	 * @param id 点id
	 * @param datas 历史数据列表
	 * @param interval 时间间隔
	 * @param begin 开始时间
	 * @param end 结束时间
	 * @return 标准化数字量历史数据列表
	 */
	private List<ArchiveData> restoreHisData_DX(int id,
			List<ArchiveData> datas, int interval, Date begin, Date end) {
		// Uses the same grid walk as restoreHisData_AX, but each new point repeats the value and
		// status of the record it starts from, so values step instead of ramping.
		if (datas == null || datas.size() <= 1) return datas;
		ArchiveData lastGridPoint = null;
		List<ArchiveData> newData = new ArrayList<ArchiveData>();
		int lastIndex = datas.size() - 1;
		long remainder = (end.getTime() - begin.getTime()) % interval;
		if (remainder != 0) {
			ArchiveData first_value = datas.get(lastIndex);
			newData.add(first_value);
			ArchiveData n_first_value = new ArchiveData(id,new Date(first_value.getTM().getTime()+remainder),first_value.getDS(),first_value.getAV());
			datas.set(lastIndex, n_first_value);
			newData.add(n_first_value);
		} else {
			newData.add(datas.get(datas.size() - 1));
		}

		for (int i = lastIndex; i > 0; i--) {
			ArchiveData first_value = datas.get(i);
			ArchiveData next_value = datas.get(i - 1);
			if(lastGridPoint != null){
				long lastGridTime = lastGridPoint.getTM().getTime();
				if (lastGridTime + interval > next_value.getTM().getTime()) continue;
				remainder = interval - (first_value.getTM().getTime() - lastGridTime);
				first_value = new ArchiveData(id,new Date(first_value.getTM().getTime()+remainder),first_value.getDS(),first_value.getAV());
				newData.add(first_value);
			}
			double first_av = first_value.getAV();
			long first_time = first_value.getTM().getTime();
			long next_time = next_value.getTM().getTime();
			long time = (next_time - first_time);
			int count = new Double(time / interval).intValue();
			short first_ds = first_value.getDS();
			ArchiveData last = null;
			for (long step = 1;step <= count; step++) {
				long offset = step * interval;
				double row_value = first_av;
				long row_tm = first_time + offset;
				last = new ArchiveData(id, new Date(row_tm), first_ds, row_value);
				newData.add(last);
			}
			remainder = (time % interval);
			if (remainder > 0) {
				// With no grid point in the pair, its first point (on the grid) stays the anchor.
				lastGridPoint = last != null ? last : first_value;
			}else{
				lastGridPoint = null;
			}
		}
		return newData;
	}

	/**
	 * 根据时间偏移量，通过两节点的历史数据线性插值算出该时刻的模拟量。
	 * @param id 点id
	 * @param remainder 相对first_value的时间偏移（毫秒）
	 * @param first_value 起始数据
	 * @param next_value 下一个数据
	 * @return 算出的模拟量
	 */
	private ArchiveData calcDynamicData(int id, long remainder,
			DynamicData first_value, DynamicData next_value) {
		// Interpolates in whole seconds. For samples 10 s apart valued 10 and 20, an offset of
		// 2500 ms gives 12 at +2500 ms. Samples within one second give first_value's value.
		long row_tm = first_value.getTM().getTime() + remainder;
		double first_av = first_value.getAV();
		double next_av = next_value.getAV();
		long first_time = first_value.getTM().getTime();
		long next_time = next_value.getTM().getTime();
		long time = (next_time - first_time) / 1000;
		double difference = time == 0 ? 0 : (first_av - next_av) / (double) time;
		long step = remainder / 1000;
		double row_value = first_av - (difference * step);
		short row_ds = first_value.getDS();
		return new ArchiveData(id, new Date(row_tm), row_ds,
				row_value);
	}

	/**
	 * 读取实时库实时数据。
	 * @param idList 点id
	 * @return 实时数据图
	 * @throws IOException
	 */
	public Map<Integer, DynamicData> loadDynamic(List<Integer> idList)
			throws IOException {

		if (idList == null || idList.size() == 0) {
			throw new IOException("idList is null");
		}

		synchronized (lock) {
			if (this.isBusy) {
				throw new IOException("OPConnect Busy!!");
			}
			try {
				this.isBusy = true;
				Map<Integer, DynamicData> dataMap;
				try {
					int db_id = getDataBaseID(idList.get(0));
					out.writeInt(MAGIC_NUMBER);
					out.writeInt(REQUEST_SELECT);
					out.writeInt(OPR_OBJECT_DYNAMIC | OPR_BY_ID);
					out.writeShort(db_id);
					out.writeShort(0);
					out.writeInt(idList.size());
					for (int i = 0; i < idList.size(); i++) {
						out.writeInt(idList.get(i));
					}
					out.writeInt(MAGIC_NUMBER);
					out.flush();
					if (in.readInt() != MAGIC_NUMBER) {
						throw new IOException("read head error");
					}
					int flag = in.readInt();
					if (flag == -1) {
						int error = in.readInt();
						in.readInt();
						throw new IOException("ERROR: " + error);
					}
					// Reply records follow idList order, so the i-th record belongs to
					// idList.get(i); a count larger than the list is refused.
					int count = in.readInt();
					if (count > idList.size()) {
						throw new IOException("invalid record count: " + count);
					}
					dataMap = new HashMap<Integer, DynamicData>();
					for (int i = 0; i < count; i++) {
						byte templateID = in.readByte();
						int point_id = idList.get(i);
						// Template -1 marks a missing point: one int is skipped and the id maps to
						// null. Otherwise the map key is the id that DynamicData reports.
						if (templateID == -1) {
							in.readInt();
							dataMap.put(idList.get(i), null);
						} else {
							DynamicData data = new DynamicData(in,
									point_id, templateID);
							dataMap.put(data.getID(), data);
						}
					}
					if (in.readInt() != MAGIC_NUMBER) {
						throw new IOException("read tail error");
					}
				} catch (IOException ioe) {
					// The original IOException becomes the cause of the new one.
					throw new IOException(ioe);
				}
				return dataMap;
			} finally {
				this.isBusy = false;
			}
		}
	}

	/**
	 * 写实时数据。
	 * @param dataList DynamicData的列表
	 * @return int,错误计数，0为成功
	 * @throws IOException
	 */
	public int writeDynamic(List<DynamicData> dataList) throws IOException {
		if (dataList == null || dataList.size() == 0) {
			throw new IOException("DynamicData is null.");
		}

		synchronized (lock) {
			if (this.isBusy) {
				throw new IOException("OPConnect Busy!!");
			}
			try {
				this.isBusy = true;
				int errors = 0;
				try {
					out.writeInt(MAGIC_NUMBER);
					out.writeInt(COMMAND_MODIFY);
					out.writeInt(OPR_OBJECT_DYNAMIC | OPR_BY_ID);
					out.writeShort(0);
					out.writeShort(0);
					out.writeInt(dataList.size());
					// After the count comes the byte 15; each record is its id, byte 0, int 0,
					// status as a short, and the value narrowed to float, so precision beyond
					// float is lost.
					out.writeByte(15);
					for (int k = 0; k < dataList.size(); k++) {
						DynamicData data = dataList.get(k);
						out.writeInt(data.getID());
						out.writeByte(0);
						out.writeInt(0);
						out.writeShort(data.getDS());
						out.writeFloat((float) data.getAV());
					}
					out.writeInt(MAGIC_NUMBER);
					out.flush();
					if (in.readInt() != MAGIC_NUMBER) {
						throw new IOException("read head error");
					}
					int flag = in.readInt();
					if (flag == -1) {
						int error = in.readInt();
						in.readInt();
						throw new IOException("ERROR: " + error);
					}
					int count = in.readInt();
					// Each nonzero per-record reply code counts as one error.
					for(int k=0;k<count;k++){
						if (in.readInt() != 0) errors++;
					}
					if(in.readInt()!=MAGIC_NUMBER){
						throw new IOException("read head error");
					}
				} catch (IOException ioe) {
					throw new IOException(ioe);
				}
				return errors;
			} finally {
				this.isBusy = false;
			}
		}
	}

	/**
	 * Maximum records per chunk in writeArchive; a point's list longer than this is split into
	 * several chunks.
	 */
	static private int maxModifyHistorySize = 99990;

	/**
	 * 获取修改历史数据次数。
	 * @param rowSize 数据大小
	 * @return 修改次数
	 */
	private Double calcPageCount(int rowSize) {
		// Result is ceil(rowSize / 99990) with a minimum of 1: 99990 rows give 1, 200000 give 3,
		// and an empty list still gives 1.
		Double runCount = 1.0;
		if (rowSize > maxModifyHistorySize) {
			runCount = Math.ceil(new Double(rowSize)/ new Double(maxModifyHistorySize));
		}
		return runCount;
	}

	/**
	 * 写存档数据(默认缓存).
	 * @param archiveData 存档数据
	 * @return 点id到返回码的映射，0为成功
	 * @throws IOException
	 */
	public Map<Integer,Integer> writeArchive(Map<Integer,List<ArchiveData>> archiveData)throws IOException{
		return this.writeArchive(archiveData,true);
	}

	/**
	 * 写存档数据.
	 * @param archiveData 存档数据
	 * @param cache 是否设置缓存标志
	 * @return 点id到返回码的映射，0为成功
	 * @throws IOException
	 */
	public Map<Integer,Integer> writeArchive(Map<Integer,List<ArchiveData>> archiveData, boolean cache) throws IOException {
		if (archiveData == null || archiveData.size() == 0) {
			throw new IOException("DynamicData is null.");
		}
		synchronized (lock) {
			if (this.isBusy) {
				throw new IOException("OPConnect Busy!!");
			}
			try {
				this.isBusy = true;
				Map<Integer,Integer> rc_map;
				try {
					int flag = 0;
					int pageCount = 0;
					// The header carries the total chunk count before any record, so a first pass
					// sums it over the same entry set that the second pass writes.
					Set<Map.Entry<Integer,List<ArchiveData>>> entrySet = archiveData.entrySet();
					for(Map.Entry<Integer,List<ArchiveData>> entry : entrySet){
						List<ArchiveData> datas = entry.getValue();
						pageCount += calcPageCount(datas.size());
					}

					// Bit 0x0004 of the flag int is set only when cache is true.
					if (cache == true) {
						flag |= 0x0004;
					}
					out.writeInt(MAGIC_NUMBER);
					out.writeInt(COMMAND_MODIFY);
					out.writeInt(OBJECT_HISTORY | OPR_BY_ID);
					out.writeInt(flag);
					out.writeInt(pageCount);
					List<Integer> idList = new ArrayList<Integer>();
					for(Map.Entry<Integer,List<ArchiveData>> entry : entrySet){
						List<ArchiveData> datas = entry.getValue();
						Integer point_id = entry.getKey();
						Double runCount = calcPageCount(datas.size());
						// Chunks start at i * 99990, and the last one takes whatever is left.
						// Every chunk after the first repeats the previous chunk's last record and
						// declares length + 1; for 200000 rows the chunks carry records 0-99989,
						// 99989-199979 (99991 records) and 199979-199999 (21 records).
						for (int i = 0; i < runCount; i++) {
							//分段
							int length = 0;
							int offset = i * maxModifyHistorySize;
							if(runCount - i == 1){
								length = datas.size() - offset;
							}else{
								length = maxModifyHistorySize;
							}
							// idList gets one entry per chunk in send order, so each reply code
							// can be matched back to its point.
							idList.add(point_id);
							out.writeInt(point_id);
							out.writeByte(0);
							if(i != 0){
								out.writeInt(length+1);
							}else{
								out.writeInt(length);
							}
							for (int j = 0; j < length; j++) {
								if(i != 0 && j == 0){
									datas.get(j+offset-1).write(out);
								}
								datas.get(j+offset).write(out);
							}
						}
					}
					out.writeInt(MAGIC_NUMBER);
					out.flush();
					if (in.readInt() != MAGIC_NUMBER) {
						throw new IOException(
								"read response start code error");
					}
					flag = in.readInt();
					if (flag == -1) {
						int error = in.readInt();
						in.readInt();
						throw new IOException("ERROR: " + error);
					}
					int count = in.readInt();
					if (count > idList.size()) {
						throw new IOException("invalid record count: " + count);
					}
					rc_map = new HashMap<Integer,Integer>();
					// One reply code per chunk, in chunk order. For each point the first code is
					// stored and any later nonzero code replaces it, so a point maps to 0 only
					// when every code read for it was 0.
					for(int i=0;i<count;i++){
						int rc = in.readInt();
						int id = idList.get(i);
						if(rc_map.containsKey(id)){
							if(rc != 0){
								rc_map.put(id, rc);
							}
						}else{
							rc_map.put(id, rc);
						}
					}
					if (in.readInt() != MAGIC_NUMBER) {
						throw new IOException(
								"read response end code error");
					}
				} catch (Exception ioe) {
					// Catches Exception, so runtime errors such as a null list value also surface
					// as an IOException.
					throw new IOException(ioe);
				}
				return rc_map;
			} finally {
				this.isBusy = false;
			}
		}
	}
}
