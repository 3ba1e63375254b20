/*
 * Stand-in for the HSM, which these machines lack: a small TCP server on loopback that answers
 * EMClient's commands, computing with the JDK's own crypto and holding its keys in memory.
 * Start it from the project's folder: java stubs/HsmStub.java (port and head length from
 * src/main/resources/hsm.properties).
 *
 * Its own forms:
 * - a key under the LMK (or under a KEK) is the hex text of the key 3DES-ECB-encrypted under it;
 *   the LMK is random, made at start.
 * - a PIN under the LMK is its digits, each raised by 5 mod 10.
 * - a character PIN block is its length as one byte, its characters, then 'F's to 16 bytes,
 *   XORed with the account number's last 16 characters, left-padded with '0', under the ZPK.
 * - getHsmDataEncryptDecrypt: Alg_FLAG 1 encrypts, 0 decrypts; Alg_ID 0x8F is CBC with the IV,
 *   0x0F is ECB.
 * Error codes: 01 a check fails, 02 no RSA pair at the index, 15 the request does not parse.
 */
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.security.*;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HsmStub {

	static final String ISO = "ISO-8859-1";
	static final SecureRandom RANDOM = new SecureRandom();
	static final byte[] LMK = random(16);
	static final Map<String, byte[]> KEYS = new ConcurrentHashMap<>();
	static final Map<String, KeyPair> PAIRS = new ConcurrentHashMap<>();
	static int headLen;

	static class Refused extends Exception {
		Refused(String code) {
			super(code);
		}
	}

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream("src/main/resources/hsm.properties")) {
			p.load(in);
		}
		headLen = Integer.parseInt(p.getProperty("messlen"));
		ServerSocket server = new ServerSocket(Integer.parseInt(p.getProperty("port")), 50, InetAddress.getLoopbackAddress());
		System.out.println("HSM stand-in listening on " + server.getLocalSocketAddress());
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static void serve(Socket s) {
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			DataOutputStream out = new DataOutputStream(sock.getOutputStream());
			while (true) {
				byte[] req = new byte[in.readUnsignedShort()];
				in.readFully(req);
				byte[] reply = answer(new String(req, ISO)).getBytes(ISO);
				out.writeShort(reply.length);
				out.write(reply);
				out.flush();
			}
		} catch (IOException e) {
			// the client closed the connection
		}
	}

	static String answer(String req) {
		String head = req.substring(0, Math.min(headLen, req.length()));
		String cmd = req.length() >= headLen + 2 ? req.substring(headLen, headLen + 2) : "??";
		String code = cmd.charAt(0) + "" + (char) (cmd.charAt(1) + 1);
		try {
			List<String> f = new ArrayList<>();
			for (int i = headLen + 2; i < req.length(); i += 4 + f.get(f.size() - 1).length())
				f.add(req.substring(i + 4, i + 4 + Integer.parseInt(req.substring(i, i + 4))));
			StringBuilder sb = new StringBuilder(head + code + "00");
			for (byte[] r : run(cmd, f.toArray(new String[0])))
				sb.append(String.format("%04d", r.length)).append(new String(r, ISO));
			return sb.toString();
		} catch (Refused e) {
			return head + code + e.getMessage();
		} catch (Exception e) {
			return head + code + "15";
		}
	}

	static byte[][] run(String cmd, String[] f) throws Exception {
		switch (cmd) {
		case "K0": {
			byte[] kek = random(8 * Integer.parseInt(f[0]));
			return new byte[][] { underLmk(kek), kek };
		}
		case "K2": {
			byte[] kek = fromLmk(f[3]), wk = random(8 * Integer.parseInt(f[0]));
			if (kek.length != 8 * Integer.parseInt(f[2]))
				throw new Refused("15");
			return new byte[][] { underLmk(wk), hex(crypt("ECB", true, kek, null, wk)).getBytes(ISO) };
		}
		case "K4":
		case "K6": {
			String mac = hex(mac(fromLmk(f[2]), new byte[8], zeroPad(f[f.length - 1])));
			return cmd.equals("K4") ? new byte[][] { mac.getBytes(ISO) } : check(mac.equalsIgnoreCase(f[3]));
		}
		case "H0":
			return new byte[][] { MessageDigest.getInstance("SHA-1").digest(f[0].getBytes(ISO)) };
		case "M0":
		case "M2": {
			byte[] mac = mac(cardKey(f, 0, f[4], f[5]), f[6].getBytes(ISO), pad80(f[7].getBytes(ISO)));
			return cmd.equals("M0") ? new byte[][] { mac } : check(Arrays.equals(mac, f[8].getBytes(ISO)));
		}
		case "E0": {
			String mode = f[7].equals("143") ? "CBC" : f[7].equals("15") ? "ECB" : null;
			if (mode == null || !f[6].matches("[01]"))
				throw new Refused("15");
			return new byte[][] { crypt(mode, f[6].equals("1"), cardKey(f, 0, f[4], f[5]), f[8].getBytes(ISO), f[9].getBytes(ISO)) };
		}
		case "I0": {
			byte[] key = cardKey(f, 0, f[8], f[9]), iv = f[11].getBytes(ISO);
			byte[] data = crypt("CBC", true, key, iv, pad80(concat(f[10].getBytes(ISO), cardKey(f, 4, "0", ""))));
			return new byte[][] { data, mac(key, iv, pad80(concat(f[12].getBytes(ISO), data))) };
		}
		case "R0": {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(Integer.parseInt(f[1]));
			KeyPair pair = g.generateKeyPair();
			PAIRS.put(f[0], pair);
			RSAPublicKey pk = (RSAPublicKey) pair.getPublic();
			return new byte[][] { der(0x30, der(2, pk.getModulus().toByteArray()), der(2, pk.getPublicExponent().toByteArray())) };
		}
		case "R2": {
			Signature s = sha1withRsa(f[0]);
			s.initSign(pair(f[1]).getPrivate());
			s.update(f[3].getBytes(ISO));
			return new byte[][] { s.sign() };
		}
		case "R4": {
			Signature s = sha1withRsa(f[0]);
			byte[] spki = der(0x30, unhex("300D06092A864886F70D0101010500"), der(3, new byte[1], f[5].getBytes(ISO)));
			s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki)));
			s.update(f[4].getBytes(ISO));
			return check(s.verify(f[2].getBytes(ISO)));
		}
		case "P0":
			format(f[4]);
			return block(f[3], pinOf(zpk(f[1]), f[6], f[7], false), f[7], false, f[5]);
		case "P2": {
			char[] pin = f[4].toCharArray();
			if (!f[4].matches("\\d*"))
				throw new Refused("15");
			for (int i = 0; i < pin.length; i++)
				pin[i] = (char) ('0' + (pin[i] - '0' + 5) % 10);
			return block(f[1], new String(pin), f[3], false, f[2]);
		}
		case "P4":
			return block(f[4], pinOf(byPk(f[0], f[2]).getBytes(ISO), f[5], f[7], false), f[7], false, f[6]);
		case "P6":
			return block(f[3], byPk(f[0], f[6]), f[4], false, "01");
		case "P8":
			return block(f[5], pinOf(zpk(f[2]), f[0], f[3], true), f[6], true, "01");
		case "PA":
			return block(f[3], byPk(f[0], new String(unhex(f[1]), ISO)), f[5], false, f[4]);
		case "PC":
			return block(f[3], byPk(f[0], new String(unhex(f[1]), ISO)), f[4], true, "01");
		}
		throw new Refused("15");
	}

	static byte[][] check(boolean ok) throws Refused {
		if (!ok)
			throw new Refused("01");
		return new byte[0][];
	}

	static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	static String hex(byte[] b) {
		return String.format("%0" + 2 * b.length + "X", new BigInteger(1, b));
	}

	static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	// 3DES with a single, double or triple-length key; a single-length key is plain DES
	static byte[] crypt(String mode, boolean encrypt, byte[] k, byte[] iv, byte[] d) throws Exception {
		byte[] k24 = Arrays.copyOf(k, 24);
		for (int i = k.length; i < 24; i++)
			k24[i] = k[i % k.length];
		Cipher c = Cipher.getInstance("DESede/" + mode + "/NoPadding");
		SecretKeySpec key = new SecretKeySpec(k24, "DESede");
		if (mode.equals("CBC"))
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		else
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
		return c.doFinal(d);
	}

	static byte[] underLmk(byte[] key) throws Exception {
		return hex(crypt("ECB", true, LMK, null, key)).getBytes(ISO);
	}

	static byte[] fromLmk(String hex) throws Exception {
		return crypt("ECB", false, LMK, null, unhex(hex));
	}

	// ISO 9797-1 MAC algorithm 3 (ANSI X9.19 retail MAC) over padded data
	static byte[] mac(byte[] k, byte[] iv, byte[] d) throws Exception {
		byte[] k1 = Arrays.copyOf(k, 8), h = crypt("CBC", true, k1, iv, d);
		h = Arrays.copyOfRange(h, h.length - 8, h.length);
		return k.length == 8 ? h : crypt("ECB", true, k1, null, crypt("ECB", false, Arrays.copyOfRange(k, 8, 16), null, h));
	}

	static byte[] zeroPad(String d) throws Exception {
		return Arrays.copyOf(d.getBytes(ISO), Math.max(8, (d.length() + 7) / 8 * 8));
	}

	// ISO 9797-1 padding method 2: 0x80, then zeros
	static byte[] pad80(byte[] d) {
		byte[] p = Arrays.copyOf(d, (d.length + 8) / 8 * 8);
		p[d.length] = (byte) 0x80;
		return p;
	}

	static byte[] disperse(byte[] k, byte[] d) throws Exception {
		byte[] not = new byte[8];
		for (int i = 0; i < 8; i++)
			not[i] = (byte) ~d[i];
		return concat(crypt("ECB", true, k, null, d), crypt("ECB", true, k, null, not));
	}

	// the master key at f[i] (version), f[i+1] (index), dispersed f[i+2] times with the data in
	// f[i+3], then once more with the process-key data when its flag is 1
	static byte[] cardKey(String[] f, int i, String flag, String gcData) throws Exception {
		byte[] k = KEYS.computeIfAbsent("MK " + f[i] + " " + f[i + 1], x -> random(16)), dvs = f[i + 3].getBytes(ISO);
		int n = Integer.parseInt(f[i + 2]);
		if (dvs.length < 8 * n)
			throw new Refused("15");
		for (int j = 0; j < n; j++)
			k = disperse(k, Arrays.copyOfRange(dvs, 8 * j, 8 * j + 8));
		return flag.equals("1") ? disperse(k, Arrays.copyOf(gcData.getBytes(ISO), 8)) : k;
	}

	static byte[] zpk(String name) {
		return KEYS.computeIfAbsent("ZPK " + name, x -> random(16));
	}

	static KeyPair pair(String index) throws Refused {
		KeyPair pair = PAIRS.get(index);
		if (pair == null)
			throw new Refused("02");
		return pair;
	}

	static Signature sha1withRsa(String flag) throws Exception {
		if (!flag.equals("1"))
			throw new Refused("15");
		return Signature.getInstance("SHA1withRSA");
	}

	// the clear text of data encrypted, PKCS#1 v1.5, with the public key of the pair at the index
	static String byPk(String index, String data) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, pair(index).getPrivate());
		return new String(c.doFinal(data.getBytes(ISO)), ISO);
	}

	static byte[] der(int tag, byte[]... parts) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			body.write(p);
		int n = body.size();
		out.write(tag);
		if (n > 255)
			out.write(new byte[] { (byte) 0x82, (byte) (n >> 8), (byte) n });
		else if (n > 127)
			out.write(new byte[] { (byte) 0x81, (byte) n });
		else
			out.write(n);
		body.writeTo(out);
		return out.toByteArray();
	}

	static void format(String pinFormat) throws Refused {
		if (!pinFormat.equals("01"))
			throw new Refused("15");
	}

	// what the account number is XORed with: for a numeric PIN, ISO 9564 format 0's 12 rightmost
	// digits before the check digit; for a character PIN, its last 16 characters
	static byte[] mask(String acct, boolean chr) throws Exception {
		String a = "0000000000000000" + acct;
		return chr ? a.substring(a.length() - 16).getBytes(ISO) : unhex("0000" + acct.substring(acct.length() - 13, acct.length() - 1));
	}

	static byte[] xor(byte[] p, byte[] mask) {
		for (int i = 0; i < mask.length; i++)
			p[i] ^= mask[i];
		return p;
	}

	// the PIN block, as hex text, of the PIN under the named ZPK
	static byte[][] block(String zpkName, String pin, String acct, boolean chr, String pinFormat) throws Exception {
		format(pinFormat);
		return new byte[][] { block(zpk(zpkName), pin, acct, chr).getBytes(ISO) };
	}

	static String block(byte[] zpk, String pin, String acct, boolean chr) throws Exception {
		if (!pin.matches(chr ? "\\p{Graph}{4,12}" : "\\d{4,12}"))
			throw new Refused("15");
		String p = (chr ? (char) pin.length() : "0" + Integer.toHexString(pin.length())) + pin + "FFFFFFFFFFFFFFFF";
		return hex(crypt("ECB", true, zpk, null, xor(chr ? p.substring(0, 16).getBytes(ISO) : unhex(p.substring(0, 16)), mask(acct, chr))));
	}

	static String pinOf(byte[] zpk, String block, String acct, boolean chr) throws Exception {
		byte[] p = xor(crypt("ECB", false, zpk, null, unhex(block)), mask(acct, chr));
		String pin = chr ? new String(p, 1, p[0], ISO) : hex(p).substring(2, 2 + (p[0] & 0x0f));
		if (!block(zpk, pin, acct, chr).equalsIgnoreCase(block))
			throw new Refused("01");
		return pin;
	}
}
