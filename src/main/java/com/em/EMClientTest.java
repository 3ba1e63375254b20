/*
 * Drives an EMClient through one fixed-input test per operation and prints the outcome of each.
 * Every test method works the same way: it builds its inputs from hex or text literals, calls one
 * EMClient operation, checks getRecode() against zero and prints either the returned fields or the
 * error code. All tests share the single client object that main obtains. The result argument is
 * only a local variable that each test overwrites, and only testGenMac hands its result back. Some
 * tests are meant to run together: testGenMac's MAC can feed testVerifyMac, and testHsmGenRSAPair
 * and testHsmGenSignature both use vkIndex "11".
 */
package com.em;

public class EMClientTest {

	public static void main(String[] args) {

		// A single client from getInstance() is passed to every test, so all calls in this run go
		// through the same object.
		EMClient hsm = EMClient.getInstance();
		EMResult result = new EMResult();
		
        //创建密钥对
		testHsmGenRSAPair(hsm,result);
		
		// This call uses vkIndex "02", not the "11" slot that the key pair step above writes to,
		// so it does not read the pair that was just generated.
		testHsmTranslatePinCharDataByPKToZpk2(hsm,result);

		hsm = null;
		result = null;
	}

	/**
	 * Repeats one operation count times on a shared client and reports the elapsed wall-clock
	 * time. Create it with the two-argument constructor to get the signature test, or pass iflag
	 * to choose another.
	 */
	static class TestThread extends Thread{
		EMClient hsm = null;
		int count = 0;
		/**
		 * Start and end timestamps in milliseconds, written by run() and read only in its
		 * printouts.
		 */
		long l1;
		long l2;
		/**
		 * Chooses the loop body: 1 runs testGenMAC, 2 runs testHsmGenSignature, and any other
		 * value runs testHsmTranslatePinNumDataByPKToZpk2.
		 */
		int flag = 2;
		TestThread(EMClient ihsm, int icount){
			this.hsm=ihsm;
			this.count = icount;
		}
		TestThread(EMClient ihsm, int icount,int iflag){
			this.hsm=ihsm;
			this.count = icount;
			this.flag = iflag;
		}
		
		@Override
		public void run() {
			// One EMResult serves every iteration, but each test reassigns its own parameter, so
			// this object is never filled.
			EMResult result = new EMResult();
			int i=0;
			
			// The timing covers only the loop, so thread start-up and the printing below are not
			// counted.
			l1=System.currentTimeMillis();
			for(i=0;i<this.count;i++){
				if(flag==1){
					testGenMAC(hsm,result);
				}else if(flag==2){
					testHsmGenSignature(hsm,result);
				}else {
					testHsmTranslatePinNumDataByPKToZpk2(hsm,result);
				}
			}	
			l2=System.currentTimeMillis();
			System.out.println("线程号:" + Thread.currentThread().getId() + "开始时间" + l1);
			System.out.println("线程号:" + Thread.currentThread().getId() + "结束时间" + l2);
			System.out.println("线程号:" + Thread.currentThread().getId() + "总的用时时间(毫秒)" + (l2-l1));
			System.out.println("线程号:" + Thread.currentThread().getId() + "循环次数:" + this.count);
			// Average cost per call: for example 5000 ms over count 1000 prints 5.0. With count 0
			// the division is done in double and gives NaN or Infinity instead of throwing.
			System.out.println("线程号:" + Thread.currentThread().getId() + "每笔交易消耗的平均时间(毫秒):" + ((l2 * 1.0- l1* 1.0)/this.count * 1.0));
			
		}
	}
	
	public static void testGenKEK(EMClient hsm,EMResult result){

		
		int Alg_flag=2;
		
		
		
		try {
			// Assigning to the parameter replaces only the local reference, so the caller's
			// EMResult stays unchanged.
			result=hsm.getHSMGenerateKEK(Alg_flag);
			if(result.getRecode()==0)
			{
				// ISO-8859-1 turns each byte into exactly one char, so raw key bytes print without
				// loss, and the hex line next to it shows the same bytes.
				System.out.println("lmkKek=["+new String(result.getLmkKek(), "ISO-8859-1")+"]");
				System.out.println("LmkKekHexStr=["+UnionUtil.Bytes2HexString(result.getLmkKek())+"]");
				System.out.println("Kek=["+new String(result.getKEK(), "ISO-8859-1")+"]");
				System.out.println("kekHexStr=["+UnionUtil.Bytes2HexString(result.getKEK())+"]");
				System.out.println("Test getHSMHSMGenerateKEK OK!");
			}else{
				System.out.println("Error code="+result.getRecode());
				System.out.println("Test getHSMHSMGenerateKEK false!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void testGenWK(EMClient hsm,EMResult result){

		
		int WK_len=2;
		int WK_type=2;
		int KEK_len=2;
		
		
		// getBytes() sends these 32 hex digits as 32 ASCII bytes rather than decoding them into 16
		// binary bytes.
		String data = "BD5FA4D1F5ED7AC29D172DB7EE6B64B9";
		

		
		
		try {
			// The three length and type codes are passed through unchanged. Only the key material
			// travels as a byte array.
			result=hsm.getHSMGenerateWK(WK_len, WK_type, KEK_len, data.getBytes());
			if(result.getRecode()==0)
			{
				System.out.println("LmkWk=["+new String(result.getLmkWk(), "ISO-8859-1")+"]");
				System.out.println("LmkWkHexStr=["+UnionUtil.Bytes2HexString(result.getLmkWk())+"]");
				System.out.println("KekWk=["+new String(result.getKekWk(), "ISO-8859-1")+"]");
				System.out.println("KekWkWkHexStr=["+UnionUtil.Bytes2HexString(result.getKekWk())+"]");
				System.out.println("Test getHSMHSMGenerateWK OK!");
			}else{
				System.out.println("Error code="+result.getRecode());
				System.out.println("Test getHSMHSMGenerateWK false!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void testGenMAC(EMClient hsm,EMResult result){

		
		int MAK_len=2;
		int MAK_type=2;
		
		
		// This key value is sent as text. The message below is turned into binary by
		// HexString2Bytes.
		String data = "EDCAB55FA601137D896163DD5B76F5EC";

		int MAC_len = 32;
		
		
		String data2 = "00005047000000020201020304050680";
		byte[] datab = UnionUtil.HexString2Bytes(data2);
		// The message length comes from the decoded array, so the 32 hex digits give datablen 16.
		int datablen = datab.length;
	        	

		
		
		try {

			// data is sent as its ASCII hex text, while the message itself is decoded binary.
			result=hsm.getHSMGenerateMAC(MAK_len, MAK_type, data.getBytes(), datablen, datab);
			// On success this test prints nothing, so TestThread loops that call it print only
			// failures and their timing summary.
			if(result.getRecode()!=0)
			{
				System.out.println("Error code="+result.getRecode());
				System.out.println("Test getHSMGenerateMAC false!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//验证MAC
	public static void testVerMAC(EMClient hsm,EMResult result){
		
		
		int MAK_len=2;
		int MAK_type=3;
		
		
		// The key text and the 16-digit MAC value are both sent as ASCII bytes through getBytes().
		// Only data2 is decoded from hex.
		String data = "30F6EFE36BE54F93D85F3567F52E8885";
		int MAC_len=32;
		
		String data3 = "E7B3F86E1DA7C48C";
		String data2 = "30818902818100A076ABEF2150F60DBE26BBECCB511E7C93BD578A2617FB60C78633F752FA7A1875";
		
		
		MAC_len = data2.length();
		
		byte[] datab = UnionUtil.HexString2Bytes(data2);
		// The 80 hex digits of data2 decode to 40 bytes, and that count is what the call receives
		// as the message length.
		int datablen = datab.length;
		
		try {
			
			result=hsm.getHSMGenerateVerify(MAK_len, MAK_type, data.getBytes(), data3.getBytes(), datablen, datab);
			if(result.getRecode()!=0)
			{
				System.out.println("Error code="+result.getRecode());
				System.out.println("Test getHSMGenerateVerify false!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void testHash(EMClient hsm,EMResult result){
		
		String data="0000000000000000";
					
		try {
			// The sixteen '0' characters are hashed as 16 ASCII bytes, not as 8 zero bytes,
			// because getBytes() is used instead of HexString2Bytes.
			result=hsm.getHSMSha_1(data.getBytes());
			if(result.getRecode()==0)
			{
				// The digest is printed as hex because it is binary data.
				System.out.println("result="+UnionUtil.Bytes2HexString(result.getData()));
				System.out.println("Test hash OK!");
			}else{
				System.out.println("Error code="+result.getRecode());
				System.out.println("Test hash false!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static void testImportKey(EMClient hsm,EMResult result){		   
		
		// Index and diversification counts are written as hex int literals: 0x11 is 17 and 0x13 is
		// 19.
		int MkVer=0x00;
		int MkIndex=0x11;
		int MkDvsNum=0x01;
		String a="0010000000000249";
		// Each diversification input is decoded from 16 hex digits into 8 bytes.
		byte[] byta = UnionUtil.HexString2Bytes(a); 
		
		int CckVer=0x00;
		int CckIndex=0x13;
		int CckDvsNum=0x01;
		String b="0010000000000249";
		byte[] bytb = UnionUtil.HexString2Bytes(b); 
		
		int GCKEY_Flag=1;
		
		String c="AABBCCDD80000000";
		byte[] bytc = UnionUtil.HexString2Bytes(c); 
        String d="030182";
        byte[] bytd = UnionUtil.HexString2Bytes(d); 
        // Two hex digits make one byte, so "030182" gives 6 / 2 = 3.
        int KeyHeaderLen=d.length()/2;
        String f="0000000000000000";
        byte[] bytf = UnionUtil.HexString2Bytes(f);
        
        String g="84D400001C";
        int MacHeaderLen = g.length() / 2;
        byte[] bytg = UnionUtil.HexString2Bytes(g);
        	        	

		
		try {
			// The call takes thirteen arguments in a fixed order, and each of the two key groups
			// is given as version, index, count and data.
			result=hsm.getHsmImportKey(MkVer, MkIndex, MkDvsNum, byta, CckVer, CckIndex, CckDvsNum, bytb, GCKEY_Flag, bytc, bytd, bytf, bytg);
			if (result.getRecode() == 0) {				
				// 操作成功，输出返回参数
				System.out.println(result.getLen());
				// getData() and getMac() are printed with the platform default charset, not as
				// hex, unlike the other tests.
				System.out.println(new String(result.getData()));
				System.out.println(new String(result.getMac()));	
				System.out.println("Import key OK!");
			} else {
				// 操作失败，输出返回码
				System.out.println("Import key error,ret=" + result.getRecode());
				System.out.println("Import key false!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the result it got back so a caller can take the MAC from it. For example, it can
	 * convert getMac() to hex and pass that to testVerifyMac.
	 */
	public static EMResult testGenMac(EMClient hsm,EMResult result){
		
		int MkVer=0x00;
		int MkIndex=0x14;
		int MkDvsNum=0x01;
		// Key version, index 0x14, diversification count and data must match testVerifyMac
		// exactly, because both tests must select the same key.
		String c="0010000000000249";
		byte[] bytc = UnionUtil.HexString2Bytes(c); 
		
		int GCKEY_Flag=1;
		

        String d="0012D68700018000";
        byte[] bytd = UnionUtil.HexString2Bytes(d); 
        String f="0000000000000000";
        byte[] bytf = UnionUtil.HexString2Bytes(f);
        
        
        // The 24 hex digits decode to the 12-byte message, the same message that testVerifyMac
        // checks.
        String a = "6F456143DDDB695A94BADB1F";
        byte[] byta = UnionUtil.HexString2Bytes(a);
        	        	

		
		try {
			result=hsm.getHsmMACGen(MkVer, MkIndex, MkDvsNum, bytc, GCKEY_Flag, bytd, bytf, byta);
			if (result.getRecode() == 0) {				
				// 操作成功，输出返回参数
		
				System.out.println(UnionUtil.Bytes2HexString(result.getMac()));
				System.out.println("Gen Mac OK!");
			} else {
				// 操作失败，输出返回码
				System.out.println("Gen Mac error,ret=" + result.getRecode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Checks a MAC over the same message and key settings that testGenMac uses. sMac must be a hex
	 * string, because it is decoded into bytes before the call.
	 */
	public static void testVerifyMac(EMClient hsm,EMResult result,String sMac){
		
		int MkVer=0x00;
		int MkIndex=0x14;
		int MkDvsNum=0x01;
		String c="0010000000000249";
		byte[] bytc = UnionUtil.HexString2Bytes(c); 
		
		int GCKEY_Flag=1;
		

        String d="0012D68700018000";
        byte[] bytd = UnionUtil.HexString2Bytes(d); 
        
        int MACPadflag = 1;
        String f="0000000000000000";
        byte[] bytf = UnionUtil.HexString2Bytes(f);
        
        
        String a = "6F456143DDDB695A94BADB1F";
        byte[] byta = UnionUtil.HexString2Bytes(a);
        	        	
        String m = sMac;
     
        // Two hex digits give one byte, so an empty sMac yields no MAC bytes for the call.
        byte[] bytm = UnionUtil.HexString2Bytes(m);
	
		try {
			// The MAC under test goes last, after the same seven key and message arguments that
			// testGenMac sends.
			result=hsm.getHsmMACVerify(MkVer,MkIndex,MkDvsNum,bytc,GCKEY_Flag,bytd,bytf, byta,bytm);
			if (result.getRecode() == 0) {				
				// 操作成功，输出返回参数
		
				System.out.println("Verify Mac OK!");
			} else {
				// 操作失败，输出返回码
				System.out.println("Verify Mac error,ret=" + result.getRecode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static void test_D_E(EMClient hsm,EMResult result){
		
	
		
		// Uses the same key index 0x14 as the MAC tests, but here the diversification count and
		// GCKEY_Flag are both zero.
		int MkVer=0x00;
		int MkIndex=0x14;
		int MkDvsNum=0x00;
		String c="0010000000000249";
		byte[] bytc = UnionUtil.HexString2Bytes(c); 
		
		int GCKEY_Flag=0;
		

        String d="0012D68700018000";
        byte[] bytd = UnionUtil.HexString2Bytes(d); 
        
        int Alg_FLAG = 1;
        // Alg_FLAG and Alg_ID are passed through unchanged. 0x8F is 143 as an int.
        int Alg_ID = 0x8F;
        String f="0000000000000000";
        byte[] bytf = UnionUtil.HexString2Bytes(f);
        
        	        	
        String INdata = "12345678123456781234567812345678";
     
        
        // The 32 hex digits become 16 bytes of input, two 8-byte blocks.
        byte[] bytg = UnionUtil.HexString2Bytes(INdata);
	
		try {
			result=hsm.getHsmDataEncryptDecrypt(MkVer, MkIndex, MkDvsNum, bytc, GCKEY_Flag, bytd, Alg_FLAG, Alg_ID, bytf, bytg);
			if (result.getRecode() == 0) {				
				// 操作成功，输出返回参数
				System.out.println("result="+new String(result.getData()));
				System.out.println("HsmDataEncryptDecrypt OK!");
			} else {
				// 操作失败，输出返回码
				System.out.println("HsmDataEncryptDecrypt error,ret=" + result.getRecode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 创建密钥对
	 * @param hsm  对象
	 * @param result  返回结果对象
	 */
	public static void testHsmGenRSAPair(EMClient hsm,EMResult result) {
        // This index is the same slot that testHsmGenSignature signs with.
        String vkIndex="11";
		int lenOfVK = 1024;
		try {
			result = hsm.getHsmGenRSAPair(vkIndex, lenOfVK);
			if (result.getRecode() == 0) {
				// Only the public key comes back, printed as hex.
				System.out.println("PKHexString=["+UnionUtil.Bytes2HexString(result.getPk())+"]");
				System.out.println("Test getHSMHSMGenerateWK OK!");
			} else {
				System.out.println("Error code=" + result.getRecode());
				System.out.println("Test getHSMHSMGenerateWK false!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
   }
	
	/**
	 * 生成签名
	 * @param hsm  对象
	 * @param result  返回结果对象
	 */
	public static void testHsmGenSignature(EMClient hsm,EMResult result) {
		
        String flag = "1";
        String vkIndex = "11";
		// dataLen is fixed at 16 and must equal the byte count of dataStr, which is 16 ASCII
		// characters.
		int dataLen = 16;
		
		String dataStr = "1234567890123456";
		
		try {
			result = 
					hsm.getHsmGenSignature(flag, vkIndex, dataLen, dataStr.getBytes());
			if (result.getRecode() != 0) {
				System.out.println("Error code=" + result.getRecode());
				System.out.println("Test getHsmGenSignature false!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
   }
	
	/**
	 * 验证签名
	 * @param hsm  对象
	 * @param result  返回结果对象
	 */
	public static void testHsmVerifySignature(EMClient hsm,EMResult result) {
		
        // Uses the same flag and the same 16-byte data as testHsmGenSignature, but the public key
        // and signature are literals, not values taken from that call.
        String flag = "1";
        int signLen = 0;
        byte[] signature = null;

		int dataLen = 16;
		
		String dataStr = "1234567890123456";
		
		String pkHexStr = "308188028180B550D74722C59CD12D2715F90953739175B7AF7B884B6E2A5EA35EED4BC1D5186053B4387FE7B592E18FD4816AF7774B8E61256432CF7F0EC9B36676FBC2BB0F24886A5337068B690FE5B0769F0B5981092E5176AB2CF1BAE96B6E65021DB5E20C5745FEE915F38A8A64A73A546AB33A5DE43D551DF5ABAE637BC380A0F80C110203010001";
		
		String signatureStr = "6638FDB083DEF5FABE74BCFDA08D1C4A4ADEB490E8AF9AB4F74DF3BCBFEAAD682486C6ADE6B602DB1B784BE23EB94F7DA9EF61A4A74F8B5AE8BABB19B843F59BE61D1722CE707F464116CDB16550665033B531778BECFBA6864370ECC7B77A5C4AC1A006D4A56905CD5996B95B50F732BBB52D4791072F2416974163A435D461";
		// Each byte takes two hex digits, so a 256-digit signature string would give signLen 128.
		signLen = signatureStr.length()/2;
		signature = UnionUtil.HexString2Bytes(signatureStr);
		byte[] pk = UnionUtil.HexString2Bytes(pkHexStr);
		try {
			result = 
					hsm.getHsmVerifySignature(flag, signLen, signature, dataLen, 
							dataStr.getBytes(), pk);
			if (result.getRecode() == 0) {
				System.out.println("Test HsmVerifySignature OK!");
			} else {
				System.out.println("Error code=" + result.getRecode());
				System.out.println("Test HsmVerifySignature false!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
   }
	
	/**
	 * ZPK1->ZPK2通道转加密
	 * @param hsm  对象
	 * @param result  返回结果对象
	 */
	public static void testHsmTranslatePinFromZpk1ToZpk2(EMClient hsm,EMResult result) {
		
		int zpk1Length = 32;
		// The key values are short ASCII strings sent through getBytes(). The lengths are given as
		// 32, not as the 3 bytes that each of these strings yields.
		String zpk1Str = "004";

		
		int zpk2Length = 32;
		String zpk2Str = "003";
	
		String pinFormat1 = "01";
		String pinFormat2 = "01";
	
        String pinBlockByZPK1Str = "2EF8098B68469A91";
        String accNo = "0000000000000000";
		
		
		try {
			result = 
					hsm.getHsmTranslatePinFromZpk1ToZpk2(zpk1Length, zpk1Str.getBytes(), 
								zpk2Length, zpk2Str.getBytes(), pinFormat1, pinFormat2, 
								pinBlockByZPK1Str.getBytes(), accNo);
			if (result.getRecode() != 0) {
				System.out.println("Error code=" + result.getRecode());
				System.out.println("Test HsmTranslatePinFromZpk1ToZpk2 false!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
   }
	
	/**
	 * LMK->ZPK通道转加密
	 * @param hsm  对象
	 * @param result  返回结果对象
	 */
	public static void testHsmTranslatePinFromLmk0203ToZpk(EMClient hsm,EMResult result) {
		
		int zpkLength = 32;
		String zpkStr = "002";

		String pinFormat = "01";
		String accNo = "11111234567890129";
		
		String pinByLmkStr = "5591640";
		
		
		try {
			result = 
					hsm.getHsmTranslatePinFromLmk0203ToZpk(zpkLength, zpkStr.getBytes(), 
							pinFormat, accNo, pinByLmkStr.getBytes("ISO-8859-1"));
			if (result.getRecode() == 0) {
				System.out.println("PinBlockByZPKStr=["+new String(result.getPinBlockByZPK(),"ISO-8859-1")+"]");
				System.out.println("PinBlockByZPKHexString=["+UnionUtil.Bytes2HexString(result.getPinBlockByZPK())+"]");
				System.out.println("Test HsmTranslatePinFromLmk0203ToZpk OK!");
			} else {
				System.out.println("Error code=" + result.getRecode());
				System.out.println("Test HsmTranslatePinFromLmk0203ToZpk false!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
   }
	
	public static void testHsmTranslatePinFromZpk1ByPKToZpk2(EMClient hsm,EMResult result) {
		String vkIndex = "02";
		String zpk1ByPKHexStr = "7FA27DC695116A51FB202391481A091DA5C2888A9362D887C56ABA1215B3E9AB9090434E2B58DD27BF0AFED837EA73EA308ADC0956E80B8E85340739AEE33931E1911EA182D45BC2C81900C4F72D8216442CC2309AC1353CE17E6DD1C8552C1E686F2588FE1C5F772546C6A95C60674CE1248A144A1BE533BCCB491A6EC82E26";
		int zpk1Length = 0;
		
		String zpk2Str = "004";
		// String length equals byte length here because every character is ASCII, so zpk2Length is
		// 3.
		int zpk2Length = zpk2Str.length();
		
		String pinBlockByZPK1Str = "542B35034F9227DC";
		String pinFormat2 = "01";
		String acctNo = "0000000000000000";
		
		byte[] zpk1ByPK = UnionUtil.HexString2Bytes(zpk1ByPKHexStr);
		// The starting value 0 is replaced with the decoded size, so the length always matches the
		// bytes actually sent.
		zpk1Length = zpk1ByPK.length;
		try {
			result = hsm.getHsmTranslatePinFromZpk1ByPKToZpk2(vkIndex, zpk1Length, zpk1ByPK,
					zpk2Length, zpk2Str.getBytes(), pinBlockByZPK1Str.getBytes("ISO-8859-1"),
					pinFormat2, acctNo);
			if (result.getRecode() == 0) {
				System.out.println("PinBlockByZPK2Str=["+new String(result.getPinBlockByZPK2(),"ISO-8859-1")+"]");
				System.out.println("PinBlockByZPK2HexString=["+UnionUtil.Bytes2HexString(result.getPinBlockByZPK2())+"]");
				System.out.println("Test HsmTranslatePinFromZpk1ByPKToZpk2 OK!");
			} else {
				System.out.println("Error code=" + result.getRecode());
				System.out.println("Test HsmTranslatePinFromZpk1ByPKToZpk2 false!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void testHsmTranslatePinByPKToZpk(EMClient hsm,EMResult result) {
		String vkIndex = "02";
		String flag = "1";
		
		String zpkStr = "004";
		// Counting getBytes() gives the encoded byte count, 3 for "004".
		int zpkLength = zpkStr.getBytes().length;
		
		String accNo = "0000000000000000";
		
		String DesKeyByPKStr = "A602AC700DD2904D00F7DBFFC709DEBEAA70DAA816482606E459F60598350133AA73144EE62921DE45D457B567BB22967AE5090FE31C7CF69788ED554AAAF9A976B0562D80E7EEEC19502C2A6F6996682C49268B6FD6E3119FED8D555861352803AF480CCDA29455ABDF807A85EF4090E697BC705F151BE7F9DFAB296C58335A";
		
		byte[] DesKeyByPK = UnionUtil.HexString2Bytes(DesKeyByPKStr);
		// The length sent is the decoded byte count, half the number of hex digits.
		int DesKeyByPKLength = DesKeyByPK.length;
		
		try {
			result = hsm.getHsmTranslatePinByPKToZpk(vkIndex, flag, zpkLength, 
					zpkStr.getBytes("ISO-8859-1"), accNo, DesKeyByPKLength, DesKeyByPK);
			if (result.getRecode() == 0) {
				System.out.println("PinBlockByZPK2Str=["+new String(result.getPinBlockByZPK2(),"ISO-8859-1")+"]");
				System.out.println("PinBlockByZPK2HexString=["+UnionUtil.Bytes2HexString(result.getPinBlockByZPK2())+"]");
				System.out.println("Test HsmTranslatePinByPKToZpk OK!");
			} else {
				System.out.println("Error code=" + result.getRecode());
				System.out.println("Test HsmTranslatePinByPKToZpk false!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void testHsmTranslateCharPinFromZpk1ToZpk2(EMClient hsm,EMResult result) {
		String zpk1Str = "003";
		String zpk2Str = "004";

		
		String pinBlockByZPK1Str = "E75396084E21FFE4D9C16453504FC40D";
        String acctNo = "0000000000000000";

		byte[] zpk1 = zpk1Str.getBytes();
		int zpk1Length = zpk1.length;

		byte[] zpk2 = zpk2Str.getBytes();
		int zpk2Length = zpk2.length;
		// A second account number is sent for the target side, so the two sides use different
		// accounts.
		String acctNo2 = "7777777777777777";
		try {
			result = 
					hsm.getHsmTranslateCharPinFromZpk1ToZpk2(pinBlockByZPK1Str.getBytes("ISO-8859-1"), zpk1Length, 
								zpk1, acctNo, zpk2Length, zpk2, acctNo2);
			if (result.getRecode() == 0) {
				System.out.println("PinBlockByZPK2Str=["+new String(result.getPinBlockByZPK2(),"ISO-8859-1")+"]");
				System.out.println("PinBlockByZPK2HexString=["+UnionUtil.Bytes2HexString(result.getPinBlockByZPK2())+"]");
				System.out.println("Test HsmTranslateCharPinFromZpk1ToZpk2 OK!");
			} else {
				System.out.println("Error code=" + result.getRecode());
				System.out.println("Test HsmTranslateCharPinFromZpk1ToZpk2 false!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
   }
	
	public static void testHsmTranslatePinNumDataByPKToZpk2(EMClient hsm,EMResult result) {
		String vkIndex = "11";
		// This ciphertext is passed as a hex String. Unlike the tests that decode first, no byte
		// array is built here.
		String dataHexStr = "8D1BFB7FCCB5617744E4B727938E53BFA289580ECCA95A63EC56E73B908E6F9B699D484FE9DC2D597C5D35F5ECD4686DE26BA17905E26DC7FE70A2D9BBDB2D012F60893A1413B05980B89D7DC6594135FCEF8F6B32C0CEF30E2B32CC40FF12AE7824CEC623F534E4F0EE67FDCDB9250168BDC8F219580F1648989450A12DC75E10943C12959E5BF5";
		
		String zpk2Str = "002";
		// zpk2Length is 3, the length of "002".
		int zpk2Length = zpk2Str.length();
		
		
		String pinFormat2 = "01";
		String acctNo = "1234567890121";
		
		try {
			result = 
					hsm.getHsmTranslatePinNumDataByPKToZpk2(vkIndex, dataHexStr, 
								zpk2Length, zpk2Str.getBytes(), pinFormat2, acctNo);
			if (result.getRecode() == 0) {
				System.out.println("PinBlockByZPK2Str=["+new String(result.getPinBlockByZPK2(),"ISO-8859-1")+"]");
				System.out.println("PinBlockByZPK2HexString=["+UnionUtil.Bytes2HexString(result.getPinBlockByZPK2())+"]");
				System.out.println("Test HsmTranslatePinFromZpk1ByPKToZpk2 OK!");
			} else {
				System.out.println("Error code=" + result.getRecode());
				System.out.println("Test HsmTranslatePinFromZpk1ByPKToZpk2 false!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
   }
	
	public static void testHsmTranslatePinCharDataByPKToZpk2(EMClient hsm,EMResult result) {
		String vkIndex = "02";
		String zpkStr = "004";
		// zpkLength comes from the encoded bytes, while the key itself is encoded with ISO-8859-1
		// in the call. For ASCII "004" both give 3.
		int zpkLength = zpkStr.getBytes().length;
		
		String accNo = "0000000000000000";
		String PinCharByPKStr = "A602AC700DD2904D00F7DBFFC709DEBEAA70DAA816482606E459F60598350133AA73144EE62921DE45D457B567BB22967AE5090FE31C7CF69788ED554AAAF9A976B0562D80E7EEEC19502C2A6F6996682C49268B6FD6E3119FED8D555861352803AF480CCDA29455ABDF807A85EF4090E697BC705F151BE7F9DFAB296C58335A";
		
		
		
		try {
			result = 
					hsm.getHsmTranslatePinCharDataByPKToZpk2(vkIndex, PinCharByPKStr, 
								zpkLength, zpkStr.getBytes("ISO-8859-1"), accNo);
			if (result.getRecode() == 0) {
				System.out.println("PinBlockByZPK2Str=["+new String(result.getPinBlockByZPK2(),"ISO-8859-1")+"]");
				System.out.println("PinBlockByZPK2HexString=["+UnionUtil.Bytes2HexString(result.getPinBlockByZPK2())+"]");
				System.out.println("Test HsmTranslatePinCharDataByPKToZpk2 OK!");
			} else {
				System.out.println("Error code=" + result.getRecode());
				System.out.println("Test HsmTranslatePinCharDataByPKToZpk2 false!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
   }
}
