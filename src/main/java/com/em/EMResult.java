/*
 * Carries one command's outcome: recode, plus whichever package-private fields EMClient copied
 * from the reply. The remaining fields stay null or 0, and the getters hand out the stored arrays
 * themselves.
 */
package com.em;

public class EMResult {

	/**
	 * Starts at -1, so a result nothing has set reads as failed.
	 */
	private int recode = -1;
	byte[] lmkKek;
	byte[] KEK;
	byte[] lmkWk;
	byte[] kekWk;
	byte[] data;
	int len;
	byte[] mac;
	byte[] pk;
	byte[] pinBlockByZPK;
	byte[] pinBlockByZPK2;

	public void setRecode(int recode) {
		this.recode = recode;
	}

	public int getRecode() {
		return recode;
	}

	public byte[] getLmkKek() {
		return lmkKek;
	}

	public byte[] getKEK() {
		return KEK;
	}

	public byte[] getLmkWk() {
		return lmkWk;
	}

	public byte[] getKekWk() {
		return kekWk;
	}

	public byte[] getData() {
		return data;
	}

	public int getLen() {
		return len;
	}

	public byte[] getMac() {
		return mac;
	}

	public byte[] getPk() {
		return pk;
	}

	public byte[] getPinBlockByZPK() {
		return pinBlockByZPK;
	}

	public byte[] getPinBlockByZPK2() {
		return pinBlockByZPK2;
	}
}
