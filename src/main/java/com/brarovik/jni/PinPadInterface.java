/*
 * Java bindings to native pinpad libraries, which the static block loads when the class
 * initializes. The constants name the key types, the DES algorithms, the MAC methods and the valid
 * key ids that are passed as int arguments. The class also relays native pin-block callbacks to
 * one registered handler.
 */
package com.brarovik.jni;

public class PinPadInterface {

	public static final int KEY_TYPE_DUKPT = 0;  // DUKPT密钥
	public static final int KEY_TYPE_TDUKPT = 1; // TDUKPT密钥
	public static final int KEY_TYPE_MASTER = 2;  // 传统的主密钥，用于双主密钥输入
	public static final int KEY_TYPE_PUBLIC = 3;  // RSA 公钥输入
	public static final int KEY_TYPE_FIX = 4;  // 固定密钥输入
	
    public static final int ALGORITH_DES = 0;   //单密
    public static final int ALGORITH_3DES = 1;     //双密
	
    public static final int MAC_METHOD_X99 = 0;
    public static final int MAC_METHOD_ECB = 1;
    
    /**
     * Master key ids run from 0 to 9, and user key ids are 0 or 1.
     */
    public static final int []MASTER_KEY_ID = {0,1,2,3,4,5,6,7,8,9};
    public static final int []USER_KEY_ID = {0,1}; 
    public native static int open(byte[] sign,int signlen);
    public native static int close();
    public native static int setText(int id, byte[] text, int fontsize, int font);
    public native static int setKey(int userkeyid, int keytype, int masterkeyid, int mode);
    public native static int setPinLength(int min, int max);
    public native static int encrypt(byte[] panIn, int pinLen, byte[] pinOut);
    public native static int inputPIN(byte[] pan, int panLen, byte[] pinBlock, int timeout, int mode);
    public native static int calculateMac(byte[] macData, int datalen, int macMethod, byte[] outMac); 
    
    private static PinPadCallbackHandler callbackHandler;
    
    public native static int setPinblockCallback();
    
    
    /**
     * setPinblockCallback is called only when no handler was stored and the new handler is
     * non-null. Replacing a stored handler, even with null, only swaps the reference and returns
     * 0.
     */
    public static int setupCallbackHandler(PinPadCallbackHandler handler){
    	if(callbackHandler == null){
    		callbackHandler = handler;
    		if(handler != null){
   				return setPinblockCallback();
    		}
    	}else{
        	callbackHandler = handler;
    	}
    	return 0;
    }
    
    /**
     * Hands the registered handler a copy of the bytes, so the handler gets its own array. The
     * copy is made even when no handler is registered, in which case the bytes are dropped.
     */
    public static void pinpadCallback(byte[] data){
    	byte[] clone = new byte[data.length];
    	System.arraycopy(data, 0, clone, 0, data.length);
    	if(callbackHandler != null){
    		callbackHandler.processCallback(clone);
    	}
    }
    
    static{
    	// System.loadLibrary throws UnsatisfiedLinkError if a library cannot be found, which makes
    	// class initialization fail, so none of these methods can then be used.
    	System.loadLibrary("brarovik_pinpad");
    	System.loadLibrary("rsaDec");
    	System.loadLibrary("des");
    }
    
    
    public native static int updateUserKey(int keyID, int groupID,byte[] userKey, int dataLen);
    
    /**
     * 更新主密钥
     * @param keyID   --主密钥编号 0~9
     * @param inData  --密钥数据
     * @param encryptkeyLen  --密钥数据长度
     * @param keyCount  --密钥总数
     * @param checkValue 校验值
     */
    public native static int updateMasterKey(int keyID, byte[] inData,
			int encryptkeyLen, byte[] checkValue, int keyCount);
    
	public native static int updateCipherMasterKey(int keyIndex,
			byte[] inData, int mklen, byte[] checkValue,int keyCount);

	public native static int updateRsaCipherMasterkey(int keyIndex,
			byte[] inData, int mklen, byte[] checkValue,
			int keyCount);
};
