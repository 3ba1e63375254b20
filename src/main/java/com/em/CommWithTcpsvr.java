/*
 * Sends commands to an encryption device over pooled TCP sockets and checks the replies.
 * commWithHsm builds a frame from three parts: a two-byte length, a numeric message head taken
 * from a shared counter, and the command body. ExchangeData sends the frame through a socket
 * borrowed from ConnectPool and retries once on a fresh connection. CheckMessHeadAndResult then
 * confirms the echoed head and derives a two-character return code, which is stored in the
 * EMResult.
 */
package com.em;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommWithTcpsvr {
	
	private static Log logger = LogFactory.getLog("CommWithTcpsvr.class");
	
	private static CommWithTcpsvr instance = null;
	private String HsmHost = "";
	private int	   HsmPort = 0;
	private int	   HsmMessHeadLen = 0;
	/**
	 * The counter behind the message heads is static, so it keeps counting across calls.
	 */
	private static int messhead = 0;
	/**
	 * Only the constructor that takes an address sets this; the no-argument constructor leaves it
	 * null.
	 */
	private static ConnectPool connPool = null;
	private static Object lock = new Object();			

	/**
	* 获取CommWithTcpsvr的单例对象
	*
	* @return CommWithTcpsvr的单例对象
	*/		
	public static synchronized CommWithTcpsvr getInstance(){

		synchronized (lock) {
			if (instance == null) {
				instance = new CommWithTcpsvr();
			}
			return instance;		
		}

	}
	
	/**
	* 获取CommWithTcpsvr的单例对象
	*
	* @param ip 加密机地址
	* @param port 加密机端口
	* @param messlen 消息头长度
	* @return CommWithTcpsvr的单例对象
	*/		
	public static synchronized CommWithTcpsvr getInstance(String ip, int port, int messlen){

		// The arguments only matter on the first call; once an instance exists they are ignored
		// and that instance is returned.
		synchronized (lock) {
			if (instance == null) {
				instance = new CommWithTcpsvr(ip, port, messlen);
			}
			return instance;		
		}

	}
	
	private CommWithTcpsvr(){

	}
	
	private CommWithTcpsvr(String ip, int port, int messlen){

		HsmHost = ip;
		HsmPort	= port; 
		HsmMessHeadLen = messlen;
		
		synchronized(lock) {
			// The pool is tied to the same host and port that ExchangeData uses to reconnect a
			// pooled socket.
			connPool = ConnectPool.getInstance(HsmHost, HsmPort, 20);
		}

	}	
	
	private synchronized String genHsmMessageHead(){

		String HsmMessageHead="";
		
		long maxVal = 99999999;
		long val = 0;
		
		// With no head length set, frames carry no head and the counter is left unchanged.
		if (HsmMessHeadLen <= 0)
			return "";
		
		messhead++;
		
		// largest value that fits into HsmMessHeadLen digits
		val = Long.parseLong("1"+ UnionUtil.LeftAddZero("0", HsmMessHeadLen)) - 1;
		
		// The counter wraps to 0 before reaching the largest value of HsmMessHeadLen digits; e.g.
		// with 4 digits the heads run 0001 to 9998, then 0000.
		if (messhead >= maxVal || messhead >= val)
			messhead = 0;

		HsmMessageHead = HsmMessageHead + UnionUtil.LeftAddZero(Integer.toString(messhead), HsmMessHeadLen);
			
		return HsmMessageHead;
	}	
	
	// two-byte big-endian length prefix
	private String getPackageLen( int cmdLen )throws Exception {

		String cmdLenStr = null;
		byte[] head = new byte[2];
		// For example, cmdLen 300 gives bytes 1 and 44, and ISO-8859-1 maps each byte to one char,
		// so the prefix is two characters.
		head[ 0 ] = (byte)( cmdLen / 256 );
		head[ 1 ] = (byte)( cmdLen % 256 );
		cmdLenStr = new String( head, "ISO-8859-1" );
		return cmdLenStr;
	
	}
	
	private String CheckResult(String recv, String cmdHeaderSrc){
		
		String cmdHeaderDest = "";
		String retcode = "";
		
		if (recv == null){
			logger.error("接收数据为空");
			return null;
		}
		
		if (recv.trim() == "" || recv.trim().length() < 4){
			logger.error("接收数据长度小于4");
			return null;
		}
		
		// For example, with cmdHeaderSrc "AB00", a reply starting "AB00" yields "00", while one
		// starting "AB05" yields "05", its third and fourth characters.
		cmdHeaderDest = recv.substring(0,4);

		if (cmdHeaderDest.equals(cmdHeaderSrc))
			retcode = "00";
		else
			retcode = recv.substring(2,4);
				
		return retcode;
		
	}
	
	private String CheckMessHeadAndResult(String recv, String MessHead, String cmdHeaderSrc){
		
		String MessHeadDest = "";
		String cmdHeaderDest = "";
		String retcode = "";		
		
		if (recv == null){
			logger.error("接收数据为空");
			return null;
		}
		
		// Without a head length, only the command code is checked.
		if (HsmMessHeadLen <= 0)
			return CheckResult(recv, cmdHeaderSrc);
		
		if (recv.trim() == "" || recv.trim().length() < HsmMessHeadLen + 4){
			logger.error("接收数据长度小于" + (HsmMessHeadLen + 4));
			return null;
		}
		
		MessHeadDest = recv.substring(0,HsmMessHeadLen);
		
		// The reply must start with the exact head that was sent; any other head rejects it.
		if (!MessHead.equals(MessHeadDest)){
			logger.error("接收数据的消息头不一致.收到的MessHead[" + MessHead + " 期望的MessHeadDest:[" + MessHeadDest + "]");
			return null;
		}
		
	
		// The head is stripped so the code check reads the four characters that follow it.
		return CheckResult(recv.substring(HsmMessHeadLen), cmdHeaderSrc);
	
	}

	protected String ExchangeData(String cmdStr, String messHead,  String CommRet, EMResult result){
		
		UnionSocket sock = null;		
		String outStr = null;
		
		
		sock = this.connPool.getConnect();

		// With no socket from the pool, the method returns null without touching the pool, and the
		// caller's recode stays as preset.
		if (sock == null)
			return null;		

		logger.info("getConnect ["+sock.serial+"]");
				
		if (sock.IsConnected() == false && sock.connectHSM(HsmHost, HsmPort) == false){
			logger.error("加密机连接失败.HsmHost["+HsmHost+"] HsmPort["+HsmPort+"]");
			this.connPool.putConnect(sock);
			return null;
		}
		// If this first send fails, the socket is closed, reconnected and the command resent once;
		// a second null falls to the check below, which records -1.
		outStr = sock.ExchangeData(cmdStr);
		if (outStr == null){
			logger.error("CommWithTcpSvr ExchangeData failed!");
			sock.Close();
			logger.info("CommWithTcpSvr try reconnect...");
			if (sock.connectHSM(HsmHost, HsmPort) == false){
				logger.error("加密机连接失败.HsmHost["+HsmHost+"] HsmPort["+HsmPort+"]");
				this.connPool.putConnect(sock);
				return null;
			}
			outStr = sock.ExchangeData(cmdStr);
		}

		String retcode = CheckMessHeadAndResult(outStr, messHead,  CommRet);
		
		// Each failure path still returns the socket to the pool, so it stays available for later
		// calls.
		if (retcode == null){
			result.setRecode(-1);
			sock.Close();
			this.connPool.putConnect(sock);			
			return null;
		}
		logger.info("ExchangeData retcode=["+retcode+"]");
		if (retcode.equals("00")){
			result.setRecode(0);			
		}else{
			// A code that is no number, or parses to zero but is not "00", is treated as a failure,
			// and the socket is closed before it goes back to the pool.
			if (!retcode.matches("[0-9]{2}") || Integer.parseInt(retcode) == 0){
				result.setRecode(-1);
				sock.Close();
				this.connPool.putConnect(sock);			
				return null;				
			} 
			// A nonzero numeric code such as "05" is stored as 5, the reply is still returned and
			// the socket goes back unclosed.
			result.setRecode(Integer.parseInt(retcode));
		}
		
		this.connPool.putConnect(sock);

		return outStr;
	}
	
	public String commWithHsm(int cmdLen, String cmdBuff, String CommRet, EMResult result) throws Exception {
		
		String cmdStr = "";
		String outStr = "";
		String messHead = "";		
		
		// The recode is preset to -1 so every early return reports failure.
		result.setRecode(-1);

		if (HsmMessHeadLen < 0)
			HsmMessHeadLen = 0;
		
		messHead = genHsmMessageHead();
	
		logger.info("commWithHsm messHead=["+messHead+ " len["+(cmdLen+messHead.length())+"]");
		// The length counts the head plus cmdLen but not the two prefix bytes; for example, an
		// 8-digit head with cmdLen 20 gives 28.
		cmdStr = getPackageLen( cmdLen + messHead.length() );
		cmdStr = cmdStr + messHead + cmdBuff;
		logger.info("cmdStr=[" + cmdStr + "]");
		
		outStr = ExchangeData(cmdStr, messHead, CommRet, result);
		
		logger.info("outStr=[" + outStr + "]");
		
		if (outStr == null){
			logger.error("commWithHsm failed!");
			return null;
		}

		// The caller gets the reply without the message head, starting at the command code.
		return outStr.substring(HsmMessHeadLen);	
	}	

 
}
