/*
 * Keeps a pool of TCP connections to one or more HSMs and sends each request over one borrowed
 * connection, returning the reply bytes. Sockets and their streams live in Global arrays indexed
 * [hsm][socket], and each HSM's free socket indices wait in its Global.hsmSocketQueue. Either init
 * overload sets the port, counts and timeout, closes old connections with ZAYK_End, and calls
 * ZAYK_Init, which connects empty slots and queues them. ZAYK_SendAndReceive picks a random usable
 * HSM, borrows an index, writes, reads and returns the index. A failed send or receive closes and
 * reconnects that slot; if the reconnect fails, the HSM is marked failed until the next ZAYK_Init.
 */
package com.rentetia.tsa.api.socket;

import com.rentetia.tsa.api.debug.Log;
import com.rentetia.tsa.api.exception.ZAYKException;
import com.rentetia.tsa.api.provider.Global;
import com.rentetia.tsa.org.bouncycastle.asn1.ASN1InputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SocketService {

	/**
	 * For each HSM, 0 means usable and any other value is the time in milliseconds of its last
	 * failure. Only ZAYK_Init sets it back to 0. Sized for the most HSMs, since init sets HSMNUM
	 * after this class has loaded.
	 */
	private static long[] HsmState = new long[Global.MAXHSMNUM];

	/**
	 * Counts the runs of ZAYK_Init, which queues every socket anew.
	 */
	private static volatile int initCount = 0;

	/**
	 * One address per HSM, in the same order as the HSM indices; ZAYK_Repair reads it again to
	 * reconnect a slot.
	 */
	private static String[] serverIP = null;

	/**
	 * Port shared by every HSM; ZAYK_Create parses it before its try, so a non-numeric value
	 * throws NumberFormatException to the caller instead of returning 1.
	 */
	private static String localPlatPort = null;

	private static String socketnum = null;

	/**
	 * Raw string only; init copies it into Global.SELECTTIME after a range check.
	 */
	private static String selectTime = null;

	/**
	 * Seconds; ZAYK_Init and ZAYK_Repair multiply it by 1000 for setSoTimeout, so a blocked read
	 * ends in SocketTimeoutException.
	 */
	private static int socketTimeOut = 5; // default is 5 seconds

	private static String os = System.getProperty("os.name");

	// default config file: /etc on Linux, the user's home directory elsewhere
	private static String configPath = (os.toLowerCase().indexOf("linux") >= 0 ? "/etc" : System.getProperty("user.home"))
			+ "/zayktsa.ini";
	
	
	static {
		// Queues exist only for HSM indices below MAXHSMNUM. Each holds up to MAXSOCKETNUM socket
		// indices, which is above the cap of 1000 on SOCKETNUM.
		for (int i = 0; i < Global.MAXHSMNUM; i++)
			Global.hsmSocketQueue[i] = new ArrayBlockingQueue<Integer>(Global.MAXSOCKETNUM);
	}
	
	/**
	 * reads one item from the default config file; the value ends at the first ';'
	 * **/
	public static String[] ZAYK_ReadConfig(String Item) {
		Log.LOG_DEBUG("==========>ZAYKSocketService.ZAYK_ReadConfig().");
		String path = configPath;
		Properties prop = new Properties();
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(path));
			prop.load(in);

			// Keys match case-insensitively, so "hsmip" finds HsmIp.
			Iterator<String> it = prop.stringPropertyNames().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (key.equalsIgnoreCase(Item)) {
					String str = prop.getProperty(key);
					// A value without ';' gives -1 here, the allocation throws, and the catch
					// below makes the method return null.
					int semicolon = str.indexOf(";");
					byte[] content = new byte[semicolon];
					System.arraycopy(str.getBytes(), 0, content, 0,content.length);
					String[] itemStr = null;
					Log.LOG_DEBUG("==========>ZAYKSocketService.ZAYK_ReadConfig()"+Item+"="+ new String(content));
					// Only HsmIp is split, so "a,b;" gives {"a","b"}; any other item is returned
					// whole as one element.
					if(Item.equalsIgnoreCase("HsmIp")){
						itemStr  = new String(content).split(",");
						return itemStr;
					}else{
						itemStr  = new String[1];
						itemStr[0] = new String(content);
						return itemStr;
					}

				}
			}

		} catch (Exception e) {
			System.out.println(e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		// Also reached when the item is absent or the file can't be read.
		return null;
	}

	private static int ZAYK_Create(String[] serverIP, String localPlatPort,
			int HsmNum, int SocketNum) throws Exception {
		Log.LOG_DEBUG("==========>ZAYKSocketService.ZAYK_Create() => SocketNum: "+ SocketNum+" & HsmNum:" + HsmNum);
		// Returns 1 for an empty address slot; ZAYK_Init counts that as a failed socket.
		if (serverIP[HsmNum] == null) {
			Log.LOG_ERROR("----------> serverIP[HsmNum] == null");
			return 1;
		}
		int ServerPort = Integer.parseInt(localPlatPort);
		try {
			Log.LOG_DEBUG("==========>ZAYKSocketService.ZAYK_Create() => Server_IP : "+ serverIP[HsmNum]);
			Log.LOG_DEBUG("==========>ZAYKSocketService.ZAYK_Create() => Server_Port : "+ ServerPort);
			Log.LOG_DEBUG("==========>ZAYKSocketService.ZAYK_Create() => HsmNum : "+ HsmNum);
			Log.LOG_DEBUG("==========>ZAYKSocketService.ZAYK_Create() => SocketNum : "+ SocketNum);
			
			// Proxy.NO_PROXY connects directly, ignoring any proxy settings of the JVM.
			Global.ZAYK_Socket[HsmNum][SocketNum] = new Socket(Proxy.NO_PROXY);
			// Waits at most 2000 ms for the connection.
			Global.ZAYK_Socket[HsmNum][SocketNum].connect(new InetSocketAddress(serverIP[HsmNum], ServerPort), 2000);
			
			// The streams are cached per slot, so ZAYK_Send and ZAYK_Receive use them directly.
			Global.ZAYK_InputStreams[HsmNum][SocketNum] = Global.ZAYK_Socket[HsmNum][SocketNum].getInputStream();
			Global.ZAYK_OutputStreams[HsmNum][SocketNum] = Global.ZAYK_Socket[HsmNum][SocketNum].getOutputStream();
			return 0;
		} catch (Exception e) {
			// A null slot is what ZAYK_Init looks for, so a later init tries this slot again.
			Global.ZAYK_Socket[HsmNum][SocketNum] = null;
			Log.LOG_ERROR("---------->> ZAYKSocketService.ZAYK_Create() => Error! SocketNum "+SocketNum+",HsmNum "+HsmNum+" IP:"+serverIP[HsmNum]+
					" port :"+ServerPort+"  " + e.getMessage());
		}
		return 1;
	}

	/**** for socket send data *****/
	private static void ZAYK_Send(byte[] sendData, int HsmNum, int SocketNum)
			throws IOException, ZAYKException {
		Log.LOG_DEBUG("==========>ZAYKSocketService.ZAYK_Send() => SocketNum: " + SocketNum + " HsmNum:"+ HsmNum+" Length : "+sendData.length);
		try {
			Global.ZAYK_OutputStreams[HsmNum][SocketNum].write(sendData);
			Global.ZAYK_OutputStreams[HsmNum][SocketNum].flush();
		} catch (Exception e) {
			Log.LOG_ERROR("---------->> ZAYKSocketService.ZAYK_Send() => Error! " + e.getMessage());
			// One retry only: the slot is rebuilt and the whole request is written again on the
			// new connection.
			try {
				ZAYK_Repair(HsmNum,SocketNum);
				Global.ZAYK_OutputStreams[HsmNum][SocketNum].write(sendData);
				Global.ZAYK_OutputStreams[HsmNum][SocketNum].flush();
			} catch (Exception ee) {
				// The timestamp makes HsmState non-zero, so ZAYK_SelectHsm skips this HSM until
				// ZAYK_Init resets it.
				HsmState[HsmNum] = System.currentTimeMillis();
				throw new ZAYKException("Send Data Error!"+ee.getMessage());
			}
		}
	}

	/**** for socket receive data *****/
	private static byte[] ZAYK_Receive(int HsmNum, int SocketNum)
			throws IOException, ZAYKException, SocketTimeoutException {
		Log.LOG_DEBUG("==========>ZAYKSocketService.ZAYK_Receive() => SocketNum: " + SocketNum + " HsmNum:" + HsmNum+".");
		try {
			int firstReadLen = 1024;
			// Twice the first read's size, so later reads in the loop take up to 2048 bytes at
			// once.
			byte[] reply = new byte[2048];
			byte[] replyTmp = null;
			int replyTmpLen = 0;
			int receiveAllLen = 0;
			int recvlen = Global.ZAYK_InputStreams[HsmNum][SocketNum].read(reply, 0, firstReadLen);
			// A blocking read of up to 1024 bytes returns at least 1 or -1, so this is end of
			// stream; it returns null without repairing the slot.
			if (recvlen < 1) {
				Log.LOG_ERROR("---------->> ZAYKSocketService.ZAYK_Receive() => Error! recvlen="+ recvlen);
				return null;
			}
			replyTmpLen = recvlen;
			// A first read shorter than 1024 bytes is taken as the whole reply; exactly 1024 means
			// more may follow.
			if (recvlen == firstReadLen)// recvlen = 1024 or is transferring.
			{
				byte[] tmpByte = new byte[firstReadLen];
				System.arraycopy(reply, 0, tmpByte, 0, firstReadLen);
				ASN1InputStream aInput = new ASN1InputStream(tmpByte);
				// Total reply size is the ASN.1 data length read from the first bytes plus 4; if
				// that gives 3000, reading goes on until at least 3004 bytes are collected.
				receiveAllLen = aInput.getDataLen() + 4;
				aInput.close();
				if (receiveAllLen < 0) {
					throw new IOException("Invalid reply length: " + receiveAllLen);
				}
				ByteArrayOutputStream replyBuf = new ByteArrayOutputStream(firstReadLen);
				replyBuf.write(reply, 0, recvlen);
				// Bytes past receiveAllLen in the last read are kept too, since the whole read is
				// appended.
				while (receiveAllLen > replyTmpLen) {
					recvlen = Global.ZAYK_InputStreams[HsmNum][SocketNum].read(reply, 0, reply.length);
					if (recvlen < 0) {
						throw new IOException("Connection closed before reply was complete");
					}
					replyBuf.write(reply, 0, recvlen);
					replyTmpLen += recvlen ;
				}
				replyTmp = replyBuf.toByteArray();
			} else {
				replyTmp = new byte[recvlen];
				System.arraycopy(reply, 0, replyTmp, 0, recvlen);
			}
			Log.LOG_DEBUG("==========>ZAYKSocketService.ZAYK_Receive() => replyTmpLen:"+replyTmpLen);
			byte[] getData = new byte[replyTmpLen];
			System.arraycopy(replyTmp, 0, getData, 0, replyTmpLen);
			return getData;

		} catch (Exception e) {
			// Also catches SocketTimeoutException once a read waits longer than socketTimeOut
			// seconds.
			Log.LOG_ERROR("---------->> ZAYKSocketService.ZAYK_Receive() => Error! "+ e.getMessage());
			try {
			    // The slot is rebuilt so the next borrower gets a fresh connection, but this call
			    // still throws.
			    ZAYK_Repair(HsmNum,SocketNum);
			} catch (Exception mm){
			    HsmState[HsmNum] = System.currentTimeMillis();
			    throw new ZAYKException("Receive Data from HSM Error!"+e.getMessage());
			    }
			throw new ZAYKException("Receive Data from HSM Error!"+e.getMessage());
		}
	}

	/**
	 * Math.random gives r in [0,1), so the result is 0..total-1; for example total 3 and r 0.7
	 * give 2.
	 */
	private static int ZAYK_Select(int total) {
		double r = 1;
		while (r == 1) {
			r = Math.random();
		}
		return (int) (total * r);
	}

	/**
	 * Closes input, output and socket in that order; if any close throws, for example on a
	 * never-connected slot, the rest are skipped, but after a 500 ms pause all three references
	 * still become null.
	 */
	private static void ZAYK_Clear(int HsmNum, int SocketNum) throws Exception {
		Log.LOG_DEBUG("==========>ZAYKSocketService.ZAYK_Clear() => SocketNum: "+SocketNum+" HsmNum:"+HsmNum+".");
		try {
			Global.ZAYK_InputStreams[HsmNum][SocketNum].close();
			Global.ZAYK_OutputStreams[HsmNum][SocketNum].close();
			Global.ZAYK_Socket[HsmNum][SocketNum].close();
			Global.ZAYK_InputStreams[HsmNum][SocketNum] = null;
			Global.ZAYK_OutputStreams[HsmNum][SocketNum] = null;
			Global.ZAYK_Socket[HsmNum][SocketNum] = null;
		} catch (Exception e) {
			Thread.sleep(500);
			Global.ZAYK_InputStreams[HsmNum][SocketNum] = null;
			Global.ZAYK_OutputStreams[HsmNum][SocketNum] = null;
			Global.ZAYK_Socket[HsmNum][SocketNum] = null;
			Log.LOG_ERROR("---------->> ZAYKSocketService.ZAYK_Clear() => Error! "+e.getMessage());
		}
	}

	/**
	 * Rebuilds one slot from the current serverIP and localPlatPort.
	 */
	private static void ZAYK_Repair(int HsmNum, int SocketNum) throws ZAYKException {
		Log.LOG_DEBUG("==========>ZAYKSocketService.ZAYK_Repair() => SocketNum: " + SocketNum + " HsmNum:"+ HsmNum);
		try {
			ZAYK_Clear(HsmNum, SocketNum);
			ZAYK_Create(serverIP, localPlatPort, HsmNum, SocketNum);
			// If ZAYK_Create returned 1 the slot is null, so this call throws and the repair fails
			// with ZAYKException.
			Global.ZAYK_Socket[HsmNum][SocketNum].setSoTimeout(socketTimeOut*1000);
			Log.LOG_DEBUG("==========>ZAYKSocketService.ZAYK_Repair() OK => SocketTimeOut: " + socketTimeOut + " seconds.");
		} catch (Exception e) {
			Log.LOG_ERROR("---------->> ZAYKSocketService.ZAYK_Repair() => Connecting Error! "+ e.getMessage());
			throw new ZAYKException("Connecting HSM Error!"+e.getMessage());
		}
	}

	/**
	 * All state is static, so this runs only when an instance is collected and closes every slot
	 * of every HSM.
	 */
	@Override
	protected void finalize() {
			Log.LOG_DEBUG("finalize().");

		for (int j = 0; j < Global.HSMNUM; j++) {
			try {
				for (int i = 0; i < Global.SOCKETNUM; i++) {
					ZAYK_Clear(j, i);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * True when at least one of the first HSMNUM HSMs has state 0.
	 */
	private static boolean ZAYK_HsmIsOK() {
		for (int h = 0; h < Global.HSMNUM; h++) {
			if (HsmState[h] == 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean ZAYK_HsmIsOK(int hsmIndex) {
		if (HsmState[hsmIndex] == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns an HSM index 0..HSMNUM-1, or -1 when there are no HSMs, -2 when every HSM is marked
	 * failed, -5 when none is found in the scan.
	 */
	public static int ZAYK_SelectHsm() {
		boolean hsmIsOk = false;
		int hsmIndex = 0;
		try {
			if (Global.HSMNUM == 0)
				return -1;
			hsmIsOk = ZAYK_HsmIsOK();
			if (!hsmIsOk) {
				hsmIsOk = ZAYK_HsmIsOK();
				if (!hsmIsOk) {
					return -2;
				}
			}
			// A random start spreads requests over the usable HSMs.
			hsmIndex = ZAYK_Select(Global.HSMNUM);

			// starting at a random HSM, take the first one that is OK
			for (int h = 0; h < Global.HSMNUM; h++) {
				// The modulo wraps the scan; with HSMNUM 3, start 2 and HSM 2 failed, the index
				// becomes 3 and 3 % 3 picks HSM 0.
				if (ZAYK_HsmIsOK(hsmIndex % Global.HSMNUM)) {
					hsmIndex = hsmIndex % Global.HSMNUM;
					return hsmIndex;
				} else {
					hsmIndex++;
				}
			}
			return -5;
		} catch (Exception e) {
			;
		}
		return -5;
	}

	/**
	 * Returns null when there are no HSMs, when none is usable even after a full re-init, when no
	 * socket frees up within 3 s, or when the send or receive fails.
	 */
	public static byte[] ZAYK_SendAndReceive(byte[] sendData) throws Exception, ZAYKException {
		Log.LOG_DEBUG("==========>ZAYKSocketService.ZAYK_SendAndReceive() begin.");
		if (Global.HSMNUM == 0) {
			Log.LOG_ERROR("---------->> ZAYKSocketService.ZAYK_Transport() => ZAYKJceGlobal.HSMNUM==0");
			return null;
		}
		int hsmIdx = 0;
		int socketIdx = 0;
		int initRun = 0;
		Integer t = null;
		byte[] recvData = null;
		try {
			hsmIdx = ZAYK_SelectHsm();
			if (hsmIdx < 0) {
				// No usable HSM: every connection is closed and rebuilt, and ZAYK_Init resets all
				// HsmState entries to 0.
				ZAYK_End();
				ZAYK_Init();
				hsmIdx = ZAYK_SelectHsm();
				if (hsmIdx < 0)
					return null;
			}

			// Read before borrowing, so the finally block can tell whether a ZAYK_Init ran while
			// the index was out.
			initRun = initCount;
			// Each index is held by one caller at a time, so requests and replies on one socket do
			// not interleave.
			t = Global.hsmSocketQueue[hsmIdx].poll(3000L, TimeUnit.MILLISECONDS);
			if (t == null)
				return null;
			socketIdx = t.intValue();
			ZAYK_Send(sendData, hsmIdx, socketIdx);
			recvData = ZAYK_Receive(hsmIdx, socketIdx);
		} catch (Exception e) {
			// A failed send or receive returns null, as when no socket could be had.
			Log.LOG("---------->> ZAYKSocketService.ZAYK_Transport() => ZAYK_Send", Global.LOG_ERR);
			e.printStackTrace();
		} finally {
			// The index goes back to the queue even on error; otherwise the socket would drop out
			// of the pool. A ZAYK_Init since it was taken has queued it again already.
			if (t != null && initRun == initCount)
				Global.hsmSocketQueue[hsmIdx].offer(t);
		}
		return recvData;
	}

	public static synchronized void ZAYK_Init() throws Exception {
		int failedSocketNum = 0;
		if (Global.HSMNUM == 0) {
			Log.LOG_ERROR("---------->>>> ZAYKSocketService.ZAYK_Init() => ZAYKJceGlobal.HSMNUM==0");
			return;
		}
		try {
			Log.LOG_DEBUG("==========>ZAYKSocketService.ZAYK_Init()");
			// Raised before the queues are refilled, so callers still holding an index from the
			// earlier run see the change and do not add a duplicate.
			initCount++;
			for (int j = 0; j < Global.HSMNUM; j++) {
				HsmState[j] = 0;
				Global.hsmSocketQueue[j].clear();

				for (int i = 0; i < Global.SOCKETNUM; i++) {
					try {
						Log.LOG_DEBUG("==========>ZAYKSocketService.ZAYK_Init():j=" + j+",i=" + i);
						// Only empty slots are connected; one that a repair has connected again
						// since ZAYK_End is queued as it is. SocketState is 1 for a slot that
						// failed and 0 otherwise.
						if (Global.ZAYK_Socket[j][i] == null) {
							Global.ZAYK_SocketState[j][i] = 0;
							// A failed create leaves the slot null and out of the queue, so it is
							// never lent out.
							if (ZAYK_Create(serverIP, localPlatPort, j, i) != 0) {
								failedSocketNum += 1;
								Global.ZAYK_SocketState[j][i] = 1;
							} else {
								Log.LOG_DEBUG("==========>ZAYKSocketService.ZAYK_Init() => SocketTimeOut: " + socketTimeOut + " seconds.");
								Global.ZAYK_Socket[j][i].setSoTimeout(socketTimeOut*1000);
								Global.hsmSocketQueue[j].add(i);
							}
						} else {
							Global.hsmSocketQueue[j].add(i);
						}
					} catch (Exception e) {
						// Reached when ZAYK_Create throws, for example on a non-numeric port.
						failedSocketNum += 1;
						Global.ZAYK_SocketState[j][i] = 1;
						Log.LOG_ERROR("---------->> ZAYKSocketService.ZAYK_Init() => Connecting HSM Error! "+e.getMessage());
						e.printStackTrace();
					}
				}
			}
			// failedSocketNum counts failed slots; if every slot failed, the error is only logged.
			if (failedSocketNum == (Global.HSMNUM * Global.SOCKETNUM))
				throw new ZAYKException("Connecting All HSM Error!");
		} catch (Exception e) {
			Log.LOG_ERROR("---------->> ZAYKSocketService.ZAYK_Init() => ZAYK_Init Error! "+ e.getMessage());
		}
	}

	/**
	 * Synchronized with ZAYK_Init so a full close and reconnect do not interleave; queues and
	 * HsmState are left alone here, since ZAYK_Init clears and resets them.
	 */
	public static synchronized void ZAYK_End() {
		Log.LOG_WARN("ZAYKSocketService.ZAYK_End().");
		for (int j = 0; j < Global.HSMNUM; j++) {
			try {
				for (int i = 0; i < Global.SOCKETNUM; i++) {
					if (Global.ZAYK_Socket[j][i] != null) {
						ZAYK_Clear(j,i);
						Global.ZAYK_Socket[j][i] = null;
					}
				}
			} catch (Exception e) {
				Log.LOG_ERROR("---------->>>> ZAYKSocketService.ZAYK_End() => Error! "+ e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * common method for read config
	 */
	public static String _ReadConfig(String path, String item,String defaultValue) {
		// Loads the whole file on each call and matches the key by exact case, unlike
		// ZAYK_ReadConfig.
		Log.LOG_DEBUG("==========>ZAYKSocketService._ReadConfig().");
		Properties prop = new Properties();//属性集合对象
		InputStream in = null;
		String value=null;
		try {
			in = new FileInputStream(path);
			prop.load(in);
			value = prop.getProperty(item, defaultValue);	
		} catch (Exception e) {
			// On any error value stays null, so the default is not returned when the file is
			// missing.
			Log.LOG_ERROR("==========>ZAYKSocketService._ReadConfig() = "+e.getMessage());
		}finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		return value;
	}
	 
	/**
	 * initial method
	 */
	public static int init(String ip, int port){
		// Returns 0 even when no connection came up, since ZAYK_Init only logs that.
		try{
			if (ip == null || ip.length() < 1) {
				Log.LOG_ERROR("---------->>>> ZAYKSocketService.init ip == null");
				return -1;
			}
			// ZAYK_Init connects only empty slots, so the connections of an earlier init are closed
			// first; otherwise they would stay on its address.
			ZAYK_End();
			localPlatPort = String.valueOf(port);
			
			// Settings come from system properties here: 5 connections, selectTime 5 and a 60 s
			// timeout unless set.
			socketnum = System.getProperty("com.rentetia.svs.ConnectCount", "5");
			selectTime = System.getProperty("com.rentetia.svs.selectTime", "5");
			// A non-numeric timeout throws here and init returns -1, with the old connections
			// already closed.
			socketTimeOut = Integer.valueOf(System.getProperty("com.rentetia.svs.SocketTimeOut", "60"));
			
			Global.SOCKETNUM = Integer.valueOf(socketnum);
			// Out-of-range counts fall back to 5, so 0 or 2000 both become 5.
			if (Global.SOCKETNUM > 1000 || Global.SOCKETNUM < 1)
				Global.SOCKETNUM = 5;
			serverIP = ip.split(",");
			// The HSM count is the number of comma-separated entries, so "a,b" gives 2.
			Global.HSMNUM = serverIP.length;

			Global.SELECTTIME = Integer.valueOf(selectTime);
			if (Global.SELECTTIME > 100 || Global.SELECTTIME < 1)
				Global.SELECTTIME = 5;
			ZAYK_Init();
			return 0;
		}catch (Exception e) {
			Log.LOG_ERROR("---------->>>> ZAYKSocketService.init ip port() => Error! "+ e.getMessage());
			return -1;
		}
	}
	
	/**
	 * initial method
	 */
	public static int init(String cfgPath){
		try{
			// as in init(ip, port)
			ZAYK_End();
			 // A null or empty path means the default file beside configPath.
			 if (cfgPath == null || cfgPath.length() == 0) {
				cfgPath = configPath;
			 }
			 //配置文件中的   com.rentetia.svs.HsmIp

			String strServerIP = null;
			String timeOutStr = null;
			strServerIP = _ReadConfig(cfgPath, "com.rentetia.svs.HsmIp", null);
			// If com.rentetia.svs.HsmIp is present, the prefixed keys are read; otherwise the
			// unprefixed ones are. Both sets default to a 60 s timeout, port 13559, 5 connections
			// and selectTime 5.
			if (strServerIP == null) { //old config file
				strServerIP = _ReadConfig(cfgPath, "HsmIp", null);
				timeOutStr = _ReadConfig(cfgPath,"SocketTimeOut", "60");
				localPlatPort = _ReadConfig(cfgPath, "HsmPort","13559");
				socketnum = _ReadConfig(cfgPath, "ConnectCount","5");
				selectTime = _ReadConfig(cfgPath, "selectTime", "5");
			} else { //new config file
				// Re-reads the key just found, so the value is the same.
				strServerIP = _ReadConfig(cfgPath, "com.rentetia.svs.HsmIp", null);
				timeOutStr = _ReadConfig(cfgPath,"com.rentetia.svs.SocketTimeOut", "60");
				localPlatPort = _ReadConfig(cfgPath, "com.rentetia.svs.HsmPort","13559");				
				socketnum = _ReadConfig(cfgPath,"com.rentetia.svs.ConnectCount","5");
				selectTime = _ReadConfig(cfgPath,"com.rentetia.svs.selectTime", "5");		
			}
			// A missing or unreadable file leaves timeOutStr null, so Integer.valueOf throws and
			// init returns -1.
			socketTimeOut = Integer.valueOf(timeOutStr);
			Log.LOG_WARN("==========>>>> ZAYKSocketService.readConfig() => strServerIP = "+ strServerIP);
			Log.LOG_WARN("==========>>>> ZAYKSocketService.readConfig() => localPlatPort = "+ localPlatPort);
			Log.LOG_WARN("==========>>>> ZAYKSocketService.readConfig() => socketNum = "+ socketnum);
			Log.LOG_WARN("==========>>>> ZAYKSocketService.readConfig() => selectTime = "+ selectTime);
			Log.LOG_WARN("==========>>>> ZAYKSocketService.readConfig() => socketTimeOut = "+ socketTimeOut);
			
			Global.SOCKETNUM = Integer.valueOf(socketnum);
			if (Global.SOCKETNUM > 1000 || Global.SOCKETNUM < 1)
				Global.SOCKETNUM = 5;
			if (strServerIP == null) {
				// With no address there are no HSMs: ZAYK_Init returns at once and
				// ZAYK_SendAndReceive returns null.
				Global.HSMNUM = 0;
			} else {
				serverIP = strServerIP.split(",");
				Global.HSMNUM = serverIP.length;
			}

			Global.SELECTTIME = Integer.valueOf(selectTime);
			if (Global.SELECTTIME > 100 || Global.SELECTTIME < 1)
				Global.SELECTTIME = 5;
			ZAYK_Init();
			return 0;
		}catch (Exception e) {
			Log.LOG_ERROR("---------->>>> ZAYKSocketService.readConfig() => Error! "+ e.getMessage());
			return -1;
		}
	}
	
}
