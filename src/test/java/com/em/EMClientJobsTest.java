/*
 * Runs EMClient's commands against a local HSM server process started from stubs/HsmStub.java.
 * Replies are checked against the JDK's own RSA, DES and 3DES computed here, by round trips, and
 * by the error codes failures must give. Some tests call EMClientTest's helpers and match what
 * they print. The singleton client and the server's in-memory keys are shared by all tests while
 * one server process lives, so any test that needs an RSA pair generates it first.
 */
package com.em;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** EMClient's jobs against the stand-in HSM, started as the README says. */
public class EMClientJobsTest {

	static Process hsm;
	static EMClient client = EMClient.getInstance();

	@BeforeClass
	public static void startHsm() throws Exception {
		hsm = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HsmStub.java")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the server prints its first line, which it does only after binding its
		// port, so no test sends before it listens. A null line would mean the process ended
		// first.
		assertNotNull(new BufferedReader(new InputStreamReader(hsm.getInputStream())).readLine());
	}

	@AfterClass
	public static void stopHsm() throws Exception {
		hsm.destroy();
		// waitFor makes sure the process has exited and released the port before a restart binds
		// it again.
		hsm.waitFor();
	}

	// what job prints
	static String out(Runnable job) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes println output land in buf; finally restores the real stream even when
		// job throws.
		System.setOut(new PrintStream(buf, true));
		try {
			job.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	/**
	 * Starts four EMClientTest.TestThread instances with 10 and flag, all sharing client, and
	 * joins each; an interrupt while waiting is rethrown unchecked.
	 */
	static void threads(int flag) {
		EMClientTest.TestThread[] t = new EMClientTest.TestThread[4];
		for (int i = 0; i < t.length; i++)
			(t[i] = new EMClientTest.TestThread(client, 10, flag)).start();
		for (int i = 0; i < t.length; i++)
			try {
				t[i].join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
	}

	// a 1024-bit PKCS#1 RSAPublicKey behind its X.509 header
	static PublicKey publicKey(byte[] pkcs1) throws Exception {
		// The fixed header's lengths fit only the byte count of a 1024-bit key's encoding, so
		// pkcs1 of any other length fails in generatePublic.
		byte[] spki = UnionUtil.HexString2Bytes("30819F300D06092A864886F70D010101050003818D00" + UnionUtil.Bytes2HexString(pkcs1));
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki));
	}

	static byte[] rsa(PublicKey pk, String clear) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, pk);
		return c.doFinal(clear.getBytes("ISO-8859-1"));
	}

	static byte[] des(String alg, int mode, byte[] key, byte[] data) throws Exception {
		if (alg.equals("DESede")) {
			// Expands a 16-byte key K1K2 to K1K2K1, the 24 bytes DESede needs: copyOf pads to 24,
			// then bytes 0-7 are copied to 16-23. DES keys are used as given.
			key = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, key, 16, 8);
		}
		Cipher c = Cipher.getInstance(alg + "/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(key, alg));
		return c.doFinal(data);
	}

	@Test
	public void mainMakesAPairAndAnswersTheSecondCallWithAnErrorCode() {
		String printed = out(() -> EMClientTest.main(null));
		assertTrue(printed.contains("Test getHSMHSMGenerateWK OK!"));
		// Error code 2 is what the server answers when no RSA pair exists at an index.
		assertTrue(printed.contains("Error code=2\n"));
	}

	@Test
	public void rsaPairSignatureAndItsCheck() throws Exception {
		// Index "21" gets a new pair, which the server keeps in memory under that index for the
		// calls below.
		byte[] pk = client.getHsmGenRSAPair("21", 1024).getPk(), data = "1234567890123456".getBytes();
		byte[] sign = client.getHsmGenSignature("1", "21", 16, data).getData();
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(publicKey(pk));
		s.update(data);
		// The JDK verifies the HSM's signature with the returned key, so it must be a standard
		// SHA1withRSA signature.
		assertTrue(s.verify(sign));
		// 128 is the byte length of a 1024-bit signature.
		assertEquals(0, client.getHsmVerifySignature("1", 128, sign, 16, data, pk).getRecode());
		sign[5] ^= 1;
		// One flipped bit must fail the check with code 1.
		assertEquals(1, client.getHsmVerifySignature("1", 128, sign, 16, data, pk).getRecode());
		// Index "29" was never generated, so signing gets code 2.
		assertEquals(2, client.getHsmGenSignature("1", "29", 16, data).getRecode());
		assertTrue(out(() -> EMClientTest.testHsmVerifySignature(client, null)).contains("Test HsmVerifySignature OK!"));
	}

	@Test
	public void threadsShareTheClient() {
		// testHsmGenRSAPair runs before any thread starts.
		EMClientTest.testHsmGenRSAPair(client, null);
		String printed = out(() -> {
			threads(2);
			threads(1);
		});
		// Any "false" in the output fails the test, with the whole output as the message.
		assertFalse(printed, printed.contains("false"));
		// Two calls of four threads make 8, and "循环次数:10" must appear exactly that often.
		assertEquals(8, printed.split("循环次数:10").length - 1);
	}

	@Test
	public void unreachableHsmOrAnErrorCodeThatIsNoNumberGivesMinusOne() throws Exception {
		// With the server gone, getHSMSha_1 must report -1.
		stopHsm();
		Properties p = new Properties();
		p.load(EMClient.class.getResourceAsStream("/hsm.properties"));
		// messlen is the head length the server echoes in every reply; the one-shot server below
		// echoes it too.
		int head = Integer.parseInt(p.getProperty("messlen"));
		try {
			assertEquals(-1, client.getHSMSha_1("0".getBytes()).getRecode());
			// Binds the server's port to answer exactly one request.
			try (ServerSocket server = new ServerSocket(Integer.parseInt(p.getProperty("port")))) {
				// answers with the request's head and "H1XY"
				new Thread(() -> {
					try (Socket s = server.accept()) {
						DataInputStream in = new DataInputStream(s.getInputStream());
						byte[] req = new byte[in.readUnsignedShort()];
						in.readFully(req);
						DataOutputStream out = new DataOutputStream(s.getOutputStream());
						// Reply length is head plus four: the echoed head, then "H1XY", whose code
						// matches H0's reply code but whose status is not a number.
						out.writeShort(head + 4);
						out.write(req, 0, head);
						out.writeBytes("H1XY");
					} catch (IOException e) {
					}
				}).start();
				// That non-numeric status must also give -1.
				assertEquals(-1, client.getHSMSha_1("0".getBytes()).getRecode());
			}
		} finally {
			// Restarted even after a failure, so later tests, in any order, find a server. The new
			// process has a fresh LMK and none of the earlier RSA pairs or card keys.
			startHsm();
		}
	}

	@Test
	public void keysUnderLmkTheirMacAndSha1() throws Exception {
		assertTrue(out(() -> EMClientTest.testGenKEK(client, null)).contains("Test getHSMHSMGenerateKEK OK!"));
		assertTrue(out(() -> EMClientTest.testGenWK(client, null)).contains("Test getHSMHSMGenerateWK OK!"));
		assertTrue(out(() -> EMClientTest.testHash(client, null)).contains("result=B02132081808B493C61E86626EE6C2E29326A662"));
		// Alg_flag 2 and lengths 2 make 16-byte keys at this server. kekWk is hex text of the
		// working key 3DES-encrypted under the clear KEK, so decrypting it yields the clear key.
		EMResult kek = client.getHSMGenerateKEK(2);
		EMResult wk = client.getHSMGenerateWK(2, 2, 2, kek.getLmkKek());
		byte[] key = des("DESede", Cipher.DECRYPT_MODE, kek.getKEK(), UnionUtil.HexString2Bytes(new String(wk.getKekWk())));
		byte[] k1 = Arrays.copyOf(key, 8), data = "0123456789".getBytes(), h = new byte[8];
		// Recomputes the MAC by hand: the 10 data bytes plus 6 zeros fill two blocks. Each byte is
		// XORed into h, and h is DES-encrypted under the left half after i = 7 and i = 15.
		for (int i = 0; i < 16; i++) {
			h[i % 8] ^= i < data.length ? data[i] : 0;
			if (i % 8 == 7)
				h = des("DES", Cipher.ENCRYPT_MODE, k1, h);
		}
		// Final step: decrypt under the right half, then encrypt under the left. The HSM's MAC
		// comes back as uppercase hex text, so hex strings are compared.
		h = des("DES", Cipher.ENCRYPT_MODE, k1, des("DES", Cipher.DECRYPT_MODE, Arrays.copyOfRange(key, 8, 16), h));
		byte[] mac = client.getHSMGenerateMAC(2, 2, wk.getLmkWk(), 10, data).getMac();
		assertEquals(UnionUtil.Bytes2HexString(h), new String(mac));
		assertEquals(0, client.getHSMGenerateVerify(2, 2, wk.getLmkWk(), mac, 10, data).getRecode());
		// Changing the last data byte must make verification return 1.
		data[9] ^= 1;
		assertEquals(1, client.getHSMGenerateVerify(2, 2, wk.getLmkWk(), mac, 10, data).getRecode());
	}

	@Test
	public void cardKeyMacEncryptionAndImport() throws Exception {
		String mac = UnionUtil.Bytes2HexString(EMClientTest.testGenMac(client, null).getMac());
		assertTrue(out(() -> EMClientTest.testVerifyMac(client, null, mac)).contains("Verify Mac OK!"));
		// Swaps the first hex digit for a different one, so the MAC is wrong and no "OK" may be
		// printed.
		assertFalse(out(() -> EMClientTest.testVerifyMac(client, null, (mac.charAt(0) == '0' ? "1" : "0") + mac.substring(1))).contains("OK"));

		assertTrue(out(() -> EMClientTest.test_D_E(client, null)).contains("HsmDataEncryptDecrypt OK!"));
		byte[] dvs = UnionUtil.HexString2Bytes("0010000000000249"), gc = UnionUtil.HexString2Bytes("0012D68700018000");
		byte[] iv = new byte[8], in = UnionUtil.HexString2Bytes("12345678123456781234567812345678");
		// Alg_FLAG 1 encrypts and 0x8F selects CBC with iv. The 32-byte input is a multiple of 8,
		// as the unpadded cipher needs.
		byte[] enc = client.getHsmDataEncryptDecrypt(0, 0x14, 1, dvs, 1, gc, 1, 0x8F, iv, in).getData();
		assertArrayEquals(in, client.getHsmDataEncryptDecrypt(0, 0x14, 1, dvs, 1, gc, 0, 0x8F, iv, enc).getData());
		// Dispersing with gc instead of dvs derives another card key, so the ciphertext differs.
		assertFalse(Arrays.equals(enc, client.getHsmDataEncryptDecrypt(0, 0x14, 1, gc, 1, gc, 1, 0x8F, iv, in).getData()));
		// 0x8E is no mode the server knows, so it answers 15.
		assertEquals(15, client.getHsmDataEncryptDecrypt(0, 0x14, 1, dvs, 1, gc, 1, 0x8E, iv, in).getRecode());

		assertTrue(out(() -> EMClientTest.testImportKey(client, null)).contains("Import key OK!"));
		byte[] header = UnionUtil.HexString2Bytes("84D400001C"), keyHeader = UnionUtil.HexString2Bytes("030182");
		EMResult r = client.getHsmImportKey(0, 0x11, 1, dvs, 0, 0x13, 1, dvs, 1, gc, keyHeader, iv, header);
		// 24 comes from keyHeader's 3 bytes plus the 16-byte key, 19 bytes, padded with 0x80 and
		// zeros to the next multiple of 8.
		assertEquals(24, r.getLen());
		byte[] signed = Arrays.copyOf(header, 5 + r.getLen());
		System.arraycopy(r.getData(), 0, signed, 5, r.getLen());
		// The MAC covers header followed by the encrypted data, so rebuilding that 29-byte message
		// lets M2 verify it under the same card key and iv.
		assertEquals(0, client.getHsmMACVerify(0, 0x11, 1, dvs, 1, gc, iv, signed, r.getMac()).getRecode());
		// Other dispersion data for the imported key gives other encrypted data.
		assertFalse(Arrays.equals(r.getData(), client.getHsmImportKey(0, 0x11, 1, dvs, 0, 0x13, 1, gc, 1, gc, keyHeader, iv, header).getData()));
	}

	@Test
	public void pinTranslations() throws Exception {
		PublicKey pk = publicKey(client.getHsmGenRSAPair("31", 1024).getPk());
		String acct = "6222020000000001234", acct2 = "7777777777777777";
		// z3 and z4 name zone keys that the server creates at random on first use and keeps.
		byte[] pin = rsa(pk, "1234"), z3 = "003".getBytes(), z4 = "004".getBytes();
		// The PIN goes RSA-encrypted under the public key; 16 is the hex text of one 8-byte PIN
		// block.
		byte[] a = client.getHsmTranslatePinByPKToZpk("31", "1", 3, z4, acct, 128, pin).getPinBlockByZPK2();
		assertEquals(16, a.length);
		String hexPin = UnionUtil.Bytes2HexString(pin);
		// The same ciphertext, sent as hex text, with the same account and key gives the same
		// block, since the block is ECB-encrypted without randomness.
		assertArrayEquals(a, client.getHsmTranslatePinNumDataByPKToZpk2("31", hexPin, 3, z4, "01", acct).getPinBlockByZPK2());
		byte[] zpk1 = UnionUtil.HexString2Bytes("0123456789ABCDEFFEDCBA9876543210");
		// Builds a format 0 block by hand: "04", PIN 1234 and F-padding, XORed with "0000" and
		// acct's 12 digits before the check digit, here 000000000123.
		byte[] block1 = UnionUtil.HexString2Bytes("041234FFFFFFFFFF"), pan = UnionUtil.HexString2Bytes("0000000000000123");
		for (int i = 0; i < 8; i++)
			block1[i] ^= pan[i];
		block1 = UnionUtil.Bytes2HexString(des("DESede", Cipher.ENCRYPT_MODE, zpk1, block1)).getBytes();
		// ISO-8859-1 keeps the 16 raw key bytes intact through rsa().
		String clearZpk1 = new String(zpk1, "ISO-8859-1");
		// The server recovers zpk1 with the private key, reads the PIN, and re-encrypts it under
		// z4, so the result must equal a.
		assertArrayEquals(a, client.getHsmTranslatePinFromZpk1ByPKToZpk2("31", 128, rsa(pk, clearZpk1), 3, z4, block1, "01", acct).getPinBlockByZPK2());
		assertFalse(Arrays.equals(a, client.getHsmTranslatePinByPKToZpk("31", "1", 3, z4, acct, 128, rsa(pk, "1235")).getPinBlockByZPK2()));
		// Index "39" has no pair, so the server answers code 2.
		assertEquals(2, client.getHsmTranslatePinByPKToZpk("39", "1", 3, z4, acct, 128, pin).getRecode());
		// PIN format "02" is refused with 15.
		assertEquals(15, client.getHsmTranslatePinNumDataByPKToZpk2("31", hexPin, 3, z4, "02", acct).getRecode());

		byte[] b = client.getHsmTranslatePinFromZpk1ToZpk2(3, z4, 3, z3, "01", "01", a, acct).getPinBlockByZPK2();
		assertArrayEquals(a, client.getHsmTranslatePinFromZpk1ToZpk2(3, z3, 3, z4, "01", "01", b, acct).getPinBlockByZPK2());
		// a is under z4, not z3, so decrypting it under z3 fails. The code depends on what the
		// wrong key yields, so only nonzero is checked.
		assertNotEquals(0, client.getHsmTranslatePinFromZpk1ToZpk2(3, z3, 3, z4, "01", "01", a, acct).getRecode());

		byte[] x = client.getHsmTranslatePinCharDataByPKToZpk2("31", UnionUtil.Bytes2HexString(rsa(pk, "abc123")), 3, z4, acct).getPinBlockByZPK2();
		// A character PIN block is 16 bytes, so its hex text is 32 characters.
		assertEquals(32, x.length);
		byte[] y = client.getHsmTranslateCharPinFromZpk1ToZpk2(x, 3, z4, acct, 3, z3, acct2).getPinBlockByZPK2();
		// Moving the block to z3 and acct2, then back, must restore it exactly.
		assertArrayEquals(x, client.getHsmTranslateCharPinFromZpk1ToZpk2(y, 3, z3, acct2, 3, z4, acct).getPinBlockByZPK2());

		assertTrue(out(() -> EMClientTest.testHsmTranslatePinFromLmk0203ToZpk(client, null)).contains("Test HsmTranslatePinFromLmk0203ToZpk OK!"));
		String acct3 = "11111234567890129";
		// In the server's LMK form each digit is raised by 5 mod 10, so "5591640" holds the PIN
		// 0046195.
		byte[] p = client.getHsmTranslatePinFromLmk0203ToZpk(3, "002".getBytes(), "01", acct3, "5591640".getBytes()).getPinBlockByZPK();
		byte[] q = client.getHsmTranslatePinFromZpk1ToZpk2(3, "002".getBytes(), 3, z3, "01", "01", p, acct3).getPinBlockByZPK2();
		// A round trip from "002" to z3 and back must give p again.
		assertArrayEquals(p, client.getHsmTranslatePinFromZpk1ToZpk2(3, z3, 3, "002".getBytes(), "01", "01", q, acct3).getPinBlockByZPK2());
	}
}
