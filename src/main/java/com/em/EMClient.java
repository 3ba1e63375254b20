/*
 * Sends HSM commands over one CommWithTcpsvr connection and turns each reply into an EMResult. A
 * single shared instance is built from hsm.properties on first use. Each public method makes a
 * fresh EMResult and passes its command code and arguments, in order, to call. It copies the
 * returned fields into named EMResult fields only when call returns non-null. Byte arrays go out
 * and come back as ISO-8859-1 text, which maps each byte to one character, so lengths count bytes
 * and bytes round-trip unchanged.
 */
package com.em;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The HSM's API. Each command is a 2-character code, then the arguments in the method's order,
 * each framed by its 4-digit length; the reply is the code with its second character raised by
 * one, "00" and the results framed alike, or that code and a 2-digit error code.
 */
public class EMClient {

	private static Log logger = LogFactory.getLog(EMClient.class);

	/**
	 * Set once by getInstance under the class lock; every caller after that shares its
	 * CommWithTcpsvr.
	 */
	private static EMClient instance = null;
	private CommWithTcpsvr comm = null;

	private EMClient(CommWithTcpsvr comm) {
		this.comm = comm;
	}

	/**
	 * 获取EMClient的单例对象, 加密机地址、端口和消息头长度取自 hsm.properties
	 */
	public static synchronized EMClient getInstance() {
		if (instance == null) {
			// If hsm.properties is absent from the classpath root or unreadable, the error is only
			// logged. The parses below then throw because port and messlen are null, and instance
			// stays null, so the next call tries again.
			Properties p = new Properties();
			try {
				InputStream in = EMClient.class.getResourceAsStream("/hsm.properties");
				p.load(in);
				in.close();
			} catch (Exception e) {
				logger.error("hsm.properties not read: " + e);
			}
			instance = new EMClient(CommWithTcpsvr.getInstance(p.getProperty("host"),
					Integer.parseInt(p.getProperty("port")), Integer.parseInt(p.getProperty("messlen"))));
		}
		return instance;
	}

	// sends one command; returns the reply's results, or null when result's recode is not 0
	private String[] call(String cmd, EMResult result, Object... args) throws Exception {
		// Builds cmd, then each argument as a 4-digit zero-padded length followed by its text. For
		// example, call("K0", r, 2) sends "K000012". An int goes as its decimal digits, so 0x14 is
		// sent as "0002" + "20". Each argument must stay under 10000 characters to fit the 4-digit
		// length.
		StringBuilder buf = new StringBuilder(cmd);
		for (Object arg : args) {
			// ISO-8859-1 turns each byte into exactly one char, so s.length() is the byte count.
			String s = arg instanceof byte[] ? new String((byte[]) arg, "ISO-8859-1") : String.valueOf(arg);
			buf.append(UnionUtil.LeftAddZero(Integer.toString(s.length()), 4)).append(s);
		}
		// The third argument is the start of a successful reply: the code with its second
		// character raised by one, then "00". So "K0" expects "K100" and "PA" expects "PB00".
		String reply = comm.commWithHsm(buf.length(), buf.toString(), cmd.charAt(0) + "" + (char) (cmd.charAt(1) + 1) + "00", result);
		// On null the public methods skip their field copies, so a failed command's EMResult
		// carries only its recode.
		if (reply == null || result.getRecode() != 0)
			return null;
		List<String> out = new ArrayList<String>();
		try {
			// Fields start after the 4 characters of reply code and "00"; each step moves past the
			// 4-digit length and the field just added. For "K1000002AB0001C": i=4 reads "0002"
			// giving "AB", i=10 reads "0001" giving "C", and i=15 ends the loop. A reply with no
			// fields gives an empty array, not null.
			for (int i = 4; i < reply.length(); i += 4 + out.get(out.size() - 1).length())
				out.add(reply.substring(i + 4, i + 4 + Integer.parseInt(reply.substring(i, i + 4))));
		} catch (Exception e) {
			// A length that is not a number or runs past the end throws here. The command then
			// counts as failed with recode -1, even though the status said "00".
			logger.error("reply does not parse: [" + reply + "]");
			result.setRecode(-1);
			return null;
		}
		return out.toArray(new String[0]);
	}

	/**
	 * Undoes the ISO-8859-1 decoding in call, giving back the reply's exact bytes.
	 */
	private static byte[] bytes(String s) throws Exception {
		return s.getBytes("ISO-8859-1");
	}

	public EMResult getHSMGenerateKEK(int Alg_flag) throws Exception {
		EMResult result = new EMResult();
		String[] r = call("K0", result, Alg_flag);
		if (r != null) {
			// The first field goes to lmkKek and the second to KEK. A reply with fewer fields
			// throws ArrayIndexOutOfBoundsException out of this method, as in the other
			// multi-field commands.
			result.lmkKek = bytes(r[0]);
			result.KEK = bytes(r[1]);
		}
		return result;
	}

	public EMResult getHSMGenerateWK(int WK_len, int WK_type, int KEK_len, byte[] kekByLmk) throws Exception {
		EMResult result = new EMResult();
		String[] r = call("K2", result, WK_len, WK_type, KEK_len, kekByLmk);
		if (r != null) {
			result.lmkWk = bytes(r[0]);
			result.kekWk = bytes(r[1]);
		}
		return result;
	}

	public EMResult getHSMGenerateMAC(int MAK_len, int MAK_type, byte[] makByLmk, int dataLen, byte[] data) throws Exception {
		EMResult result = new EMResult();
		// dataLen travels as its own field; call does not derive it from data.
		String[] r = call("K4", result, MAK_len, MAK_type, makByLmk, dataLen, data);
		if (r != null)
			result.mac = bytes(r[0]);
		return result;
	}

	public EMResult getHSMGenerateVerify(int MAK_len, int MAK_type, byte[] makByLmk, byte[] mac, int dataLen, byte[] data) throws Exception {
		EMResult result = new EMResult();
		// This reply carries no fields, so call's return value is dropped and recode alone tells
		// whether the MAC matched.
		call("K6", result, MAK_len, MAK_type, makByLmk, mac, dataLen, data);
		return result;
	}

	public EMResult getHSMSha_1(byte[] data) throws Exception {
		EMResult result = new EMResult();
		String[] r = call("H0", result, data);
		if (r != null)
			result.data = bytes(r[0]);
		return result;
	}

	public EMResult getHsmImportKey(int MkVer, int MkIndex, int MkDvsNum, byte[] mkDvsData, int CckVer, int CckIndex,
			int CckDvsNum, byte[] cckDvsData, int GCKEY_Flag, byte[] gcData, byte[] keyHeader, byte[] iv, byte[] macHeader) throws Exception {
		EMResult result = new EMResult();
		String[] r = call("I0", result, MkVer, MkIndex, MkDvsNum, mkDvsData, CckVer, CckIndex, CckDvsNum, cckDvsData,
				GCKEY_Flag, gcData, keyHeader, iv, macHeader);
		if (r != null) {
			result.data = bytes(r[0]);
			// len is the byte count of the returned data; this is the only command that sets it.
			result.len = result.data.length;
			result.mac = bytes(r[1]);
		}
		return result;
	}

	public EMResult getHsmMACGen(int MkVer, int MkIndex, int MkDvsNum, byte[] dvsData, int GCKEY_Flag, byte[] gcData,
			byte[] iv, byte[] data) throws Exception {
		EMResult result = new EMResult();
		String[] r = call("M0", result, MkVer, MkIndex, MkDvsNum, dvsData, GCKEY_Flag, gcData, iv, data);
		if (r != null)
			result.mac = bytes(r[0]);
		return result;
	}

	public EMResult getHsmMACVerify(int MkVer, int MkIndex, int MkDvsNum, byte[] dvsData, int GCKEY_Flag, byte[] gcData,
			byte[] iv, byte[] data, byte[] mac) throws Exception {
		EMResult result = new EMResult();
		// Like K6, the outcome is only in recode.
		call("M2", result, MkVer, MkIndex, MkDvsNum, dvsData, GCKEY_Flag, gcData, iv, data, mac);
		return result;
	}

	public EMResult getHsmDataEncryptDecrypt(int MkVer, int MkIndex, int MkDvsNum, byte[] dvsData, int GCKEY_Flag,
			byte[] gcData, int Alg_FLAG, int Alg_ID, byte[] iv, byte[] data) throws Exception {
		EMResult result = new EMResult();
		String[] r = call("E0", result, MkVer, MkIndex, MkDvsNum, dvsData, GCKEY_Flag, gcData, Alg_FLAG, Alg_ID, iv, data);
		if (r != null)
			result.data = bytes(r[0]);
		return result;
	}

	public EMResult getHsmGenRSAPair(String vkIndex, int lenOfVK) throws Exception {
		EMResult result = new EMResult();
		// Only the public key comes back, into pk; later commands name the pair by the same
		// vkIndex.
		String[] r = call("R0", result, vkIndex, lenOfVK);
		if (r != null)
			result.pk = bytes(r[0]);
		return result;
	}

	public EMResult getHsmGenSignature(String flag, String vkIndex, int dataLen, byte[] data) throws Exception {
		EMResult result = new EMResult();
		String[] r = call("R2", result, flag, vkIndex, dataLen, data);
		if (r != null)
			result.data = bytes(r[0]);
		return result;
	}

	public EMResult getHsmVerifySignature(String flag, int signLen, byte[] signature, int dataLen, byte[] data, byte[] pk) throws Exception {
		EMResult result = new EMResult();
		// No fields come back; recode tells whether the signature checked.
		call("R4", result, flag, signLen, signature, dataLen, data, pk);
		return result;
	}

	public EMResult getHsmTranslatePinFromZpk1ToZpk2(int zpk1Length, byte[] zpk1, int zpk2Length, byte[] zpk2,
			String pinFormat1, String pinFormat2, byte[] pinBlockByZPK1, String accNo) throws Exception {
		EMResult result = new EMResult();
		String[] r = call("P0", result, zpk1Length, zpk1, zpk2Length, zpk2, pinFormat1, pinFormat2, pinBlockByZPK1, accNo);
		if (r != null)
			result.pinBlockByZPK2 = bytes(r[0]);
		return result;
	}

	public EMResult getHsmTranslatePinFromLmk0203ToZpk(int zpkLength, byte[] zpk, String pinFormat, String accNo,
			byte[] pinByLmk) throws Exception {
		EMResult result = new EMResult();
		// This one fills pinBlockByZPK; every other PIN translation here fills pinBlockByZPK2.
		String[] r = call("P2", result, zpkLength, zpk, pinFormat, accNo, pinByLmk);
		if (r != null)
			result.pinBlockByZPK = bytes(r[0]);
		return result;
	}

	public EMResult getHsmTranslatePinFromZpk1ByPKToZpk2(String vkIndex, int zpk1Length, byte[] zpk1ByPK, int zpk2Length,
			byte[] zpk2, byte[] pinBlockByZPK1, String pinFormat2, String acctNo) throws Exception {
		EMResult result = new EMResult();
		String[] r = call("P4", result, vkIndex, zpk1Length, zpk1ByPK, zpk2Length, zpk2, pinBlockByZPK1, pinFormat2, acctNo);
		if (r != null)
			result.pinBlockByZPK2 = bytes(r[0]);
		return result;
	}

	public EMResult getHsmTranslatePinByPKToZpk(String vkIndex, String flag, int zpkLength, byte[] zpk, String accNo,
			int pinByPKLength, byte[] pinByPK) throws Exception {
		EMResult result = new EMResult();
		String[] r = call("P6", result, vkIndex, flag, zpkLength, zpk, accNo, pinByPKLength, pinByPK);
		if (r != null)
			result.pinBlockByZPK2 = bytes(r[0]);
		return result;
	}

	public EMResult getHsmTranslateCharPinFromZpk1ToZpk2(byte[] pinBlockByZPK1, int zpk1Length, byte[] zpk1, String acctNo,
			int zpk2Length, byte[] zpk2, String acctNo2) throws Exception {
		EMResult result = new EMResult();
		String[] r = call("P8", result, pinBlockByZPK1, zpk1Length, zpk1, acctNo, zpk2Length, zpk2, acctNo2);
		if (r != null)
			result.pinBlockByZPK2 = bytes(r[0]);
		return result;
	}

	public EMResult getHsmTranslatePinNumDataByPKToZpk2(String vkIndex, String dataHexStr, int zpk2Length, byte[] zpk2,
			String pinFormat2, String acctNo) throws Exception {
		EMResult result = new EMResult();
		String[] r = call("PA", result, vkIndex, dataHexStr, zpk2Length, zpk2, pinFormat2, acctNo);
		if (r != null)
			result.pinBlockByZPK2 = bytes(r[0]);
		return result;
	}

	public EMResult getHsmTranslatePinCharDataByPKToZpk2(String vkIndex, String dataHexStr, int zpkLength, byte[] zpk,
			String acctNo) throws Exception {
		EMResult result = new EMResult();
		String[] r = call("PC", result, vkIndex, dataHexStr, zpkLength, zpk, acctNo);
		if (r != null)
			result.pinBlockByZPK2 = bytes(r[0]);
		return result;
	}
}
