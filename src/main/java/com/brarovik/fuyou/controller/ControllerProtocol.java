/*
 * Defines the shared vocabulary for messages passed between the controller and its device modules
 * (UI, PIN pad, card reader, EMV, timer, data link, clock, printer, business logic). Each message
 * code is built from a sender unit plus a receiver unit plus a small suffix, so the sender and
 * receiver can be read back by integer division. The file also holds string keys for message
 * payload values, device ids and open states, print job kinds, and result codes that callers
 * compare against.
 */
package com.brarovik.fuyou.controller;

/**
 * Fields declared in an interface are implicitly public, static and final, so an implementing
 * class can use every name here unqualified.
 */
public interface ControllerProtocol {
	/**
	 * Each payload key's value starts with a letter that matches its name group: "s" for String,
	 * "i" for int, "l" for long, "a" for byte array and "b" for boolean. For example, TAG_STR_PAN
	 * is "sPan" and TAG_BA_PIN_BLOCK is "aPinBlock". All key values are distinct, so any new key
	 * must not reuse an existing string.
	 */
	final static String TAG_STR_TITLE 			= "sTitle";
	final static String TAG_STR_EXPIRY_DATE		= "sExpiry";
	final static String TAG_STR_OLD_VALUE 		= "sOldValue";
	final static String TAG_STR_TRANS_TYPE 		= "sTransType";
	final static String TAG_STR_ERROR_INFO		= "sError";
	final static String TAG_STR_PROMPT 			= "sPrompt";
	final static String TAG_STR_DEFAULT_VALUE 	= "sDefaultValue";
	final static String TAG_STR_IP  			= "sIp";
	final static String TAG_STR_SHOW_LINE1 		= "sLine1";
	final static String TAG_STR_SHOW_LINE2 		= "sLine2";
	final static String TAG_STR_SHOW_LINE3 		= "sLine3";
	final static String TAG_STR_SHOW_LINE4 		= "sLine4";
	final static String TAG_STR_SHOW_LINE5 		= "sLine5";
	final static String TAG_STR_SHOW_LINE6 		= "sLine6";
	final static String TAG_STR_SHOW_LINE7 		= "sLine7";
	final static String TAG_STR_SHOW_LINE8 		= "sLine8";
	final static String TAG_STR_PAN				= "sPan";
	final static String TAG_STR_SERVICE_CODE	= "sServiceCode";
	final static String TAG_STR_LIST_ITEM		= "sListItem";
	final static String TAG_STR_VALUE 			= "sValue";
	final static String TAG_STR_MESSAGE  		= "sMessage";
	final static String TAG_STR_TAG				= "sTag";
	
	final static String TAG_INT_TIMEOUT_MS 		= "iTimeout";

	final static String TAG_INT_INPUT_TYPE		= "iInputType";
	final static String TAG_INT_INPUT_OFFSET	= "iInputOffset";
	final static String TAG_INT_INPUT_LENGTH	= "iInputLength";
	final static String TAG_INT_MIN_LENGTH		= "iMinLength";
	final static String TAG_INT_MAX_LENGTH 		= "iMaxLength";
	final static String TAG_INT_PORT  			= "iPort";
	final static String TAG_INT_TRANS_AMOUNT 	= "iTransAmount";
	final static String TAG_INT_LIST_NUMBER 	= "iListNumber";
	/**
	 * The key value is exactly "iAdroidId", and code that reads this key must use the same
	 * spelling.
	 */
	final static String TAG_INT_ANDROID_ID		= "iAdroidId";
	final static String TAG_INT_REQUESTER		= "iRequester";
	final static String TAG_INT_MENU_PARENT_NODE = "iParentNodeId";
	final static String TAG_INT_MENU_NODE_ID	= "iMenuNodeId"; 

	final static String TAG_LNG_VALUE			= "lValue";

	final static String TAG_BA_INPUT 			= "aInput";
	final static String TAG_BA_OUTPUT 			= "aOutput";
	final static String TAG_BA_WORKING_KEY 		= "aWorkingKey";
	final static String TAG_BA_CHECKSUM 		= "aChecksum";
	final static String TAG_BA_PIN_BLOCK 		= "aPinBlock";
	final static String TAG_BA_TRACK2_DATA 		= "aTrack2Data";
	final static String TAG_BA_TRACK3_DATA 		= "aTrack3Data";

	final static String TAG_BOOL_MUST_COMPLETE 	= "bMustComplete";

	/**
	 * Device ids run from 0 to 6. Each id d matches the receiver unit MSG_TO_MASK * (d + 1) * 10,
	 * so for example DEVICE_PINPAD 2 pairs with MSG_TO_PINPAD 3000.
	 */
	final static int DEVICE_CONTROLLER	= 0;
	final static int DEVICE_UI			= 1;
	final static int DEVICE_PINPAD		= 2;
	final static int DEVICE_MSR			= 3;
	final static int DEVICE_EMV			= 4;
	final static int DEVICE_TIMER		= 5;
	final static int DEVICE_DATA_COMM	= 6;

	/**
	 * The open-state bytes are not numbered in lifecycle order: CLOSING is 2 and OPENING is 3.
	 */
	final static byte DEVICE_CLOSED  	= 0;
	final static byte DEVICE_OPENED  	= 1;
	final static byte DEVICE_CLOSING  	= 2;
	final static byte DEVICE_OPENING  	= 3;

	final static int F_INPUT 		= 0;
	final static int F_SET 			= 1;
	final static int F_SHOW 		= 2;
	final static int F_MENU 		= 3;

	final static int F_SELECT_LIST  = 4;
	final static int F_SIGN 		= 5;

	/**
	 * Receiver units are multiples of 100 whose last two digits are always zero, which leaves 0 to
	 * 99 free for a per-message suffix. Index k (10 to 95) times 100 gives values from 1000 for C
	 * up to 9500 for business.
	 */
	final static int MSG_TO_MASK			= 100;
	final static int MSG_TO_NONE			= 0;
	final static int MSG_TO_C				= MSG_TO_MASK * 10;
	final static int MSG_TO_UI				= MSG_TO_MASK * 20;
	final static int MSG_TO_PINPAD			= MSG_TO_MASK * 30;
	final static int MSG_TO_MSR				= MSG_TO_MASK * 40;
	final static int MSG_TO_EMV				= MSG_TO_MASK * 50;
	final static int MSG_TO_TIMER			= MSG_TO_MASK * 60;
	final static int MSG_TO_DC				= MSG_TO_MASK * 70;
	final static int MSG_TO_CLOCK			= MSG_TO_MASK * 80;
	final static int MSG_TO_PRINTER			= MSG_TO_MASK * 90;
	final static int MSG_TO_BUSINESS		= MSG_TO_MASK * 95;

	/**
	 * Sender units are multiples of 10000, so a sender unit plus any receiver unit plus a suffix
	 * below 100 never spills into the next sender. For example, 10000 * 10 gives 100000 for C.
	 */
	final static int MSG_FROM_MASK			= 100 * 100;
	final static int MSG_FROM_C				= MSG_FROM_MASK * 10;
	final static int MSG_FROM_UI			= MSG_FROM_MASK * 20;
	final static int MSG_FROM_PINPAD 		= MSG_FROM_MASK * 30;
	final static int MSG_FROM_MSR			= MSG_FROM_MASK * 40;
	final static int MSG_FROM_EMV			= MSG_FROM_MASK * 50;
	final static int MSG_FROM_TIMER			= MSG_FROM_MASK * 60;
	final static int MSG_FROM_DC			= MSG_FROM_MASK * 70;
	final static int MSG_FROM_CLOCK			= MSG_FROM_MASK * 80;
	final static int MSG_FROM_PRINTER		= MSG_FROM_MASK * 90;
	final static int MSG_FROM_BUSINESS		= MSG_FROM_MASK * 95;

	/**
	 * IDLE appears only as a sender, with index 96. No MSG_TO constant shares that index.
	 */
	final static int MSG_FROM_IDLE 			= MSG_FROM_MASK * 96;

	/**
	 * This value is 1,000,000, which is above every sender unit plus any offset below 10000. The
	 * largest such code is 960000 + 9999.
	 */
	final static int MSG_FROM_ALL			= 100 * 100 * 100;

	//message from IDLE
	final static int IDLE_C_DEFAULT_TRANS					= MSG_FROM_IDLE + 1010;
	final static int IDLE_C_SHORTCUT_1						= MSG_FROM_IDLE + 1020;
	final static int IDLE_C_SHORTCUT_2						= MSG_FROM_IDLE + 1030;
	
	
	/**
	 * Worked example: C_UI_NEW_PAGE is 100000 + 2010 = 102010. Dividing by 10000 gives 10, which
	 * is the C sender. The remainder divided by 100 gives 20, which matches MSG_TO_UI. The
	 * remainder modulo 100 gives the suffix 10.
	 */
	final static int C_UI_NEW_PAGE 							= MSG_FROM_C + 2010;
	final static int C_UI_FLUSH_PAGE 						= MSG_FROM_C + 2020;
	final static int C_UI_QUIT 								= MSG_FROM_C + 2030;
	final static int C_UI_TOAST 							= MSG_FROM_C + 2040;
	final static int C_UI_DIALOG 							= MSG_FROM_C + 2050;
	final static int C_UI_TO_BACK							= MSG_FROM_C + 2060;

	//message from UI
	final static int UI_C_CANCEL 							= MSG_FROM_UI + 1010;
	/**
	 * Every message to C uses an offset in the 1000 to 1099 range, which matches MSG_TO_C.
	 * UI_C_DIALOG_EXIT uses 1099 instead of the step of ten, but it still divides back to receiver
	 * 10.
	 */
	final static int UI_C_ENTER 							= MSG_FROM_UI + 1020;
	final static int UI_C_BACK 								= MSG_FROM_UI + 1030;
	final static int UI_C_MENU_SELECTED 					= MSG_FROM_UI + 1040;
	final static int UI_C_NEW_BUSINESS 						= MSG_FROM_UI + 1050;
	final static int UI_C_PAUSE 							= MSG_FROM_UI + 1060;
	final static int UI_C_RESUME 							= MSG_FROM_UI + 1070;
	final static int UI_C_BACKSPACE 						= MSG_FROM_UI + 1080;
	final static int UI_C_KEY_PRESSED 						= MSG_FROM_UI + 1090;
	final static int UI_C_DIALOG_EXIT 						= MSG_FROM_UI + 1099;

	//message from C
	final static int C_PINPAD_OPEN 							= MSG_FROM_C + 3010;
	final static int C_PINPAD_CLOSE 						= MSG_FROM_C + 3020;
	/**
	 * PREPIN (3029) and SET_SAFEMODULE (3091) fall between the usual steps of ten. They still stay
	 * inside the 3000 to 3099 PIN pad receiver range.
	 */
	final static int C_PINPAD_PREPIN 						= MSG_FROM_C + 3029;
	final static int C_PINPAD_PIN 							= MSG_FROM_C + 3030;
	final static int C_PINPAD_MAC 							= MSG_FROM_C + 3040;
	final static int C_PINPAD_ENC	 						= MSG_FROM_C + 3050;
	final static int C_PINPAD_UPDATE_MK 					= MSG_FROM_C + 3060;
	final static int C_PINPAD_UPDATE_WK 					= MSG_FROM_C + 3070;
	final static int C_PINPAD_ENC_TRACK 					= MSG_FROM_C + 3080;
	final static int C_PINPAD_SERIAL 						= MSG_FROM_C + 3090;

	final static int C_PINPAD_SET_SAFEMODULE 				= MSG_FROM_C + 3091;
	
	//message from PINPAD
	final static int PINPAD_C_OPEN_RESULT					= MSG_FROM_PINPAD + 1010;
	final static int PINPAD_C_CLOSE_RESULT					= MSG_FROM_PINPAD + 1020;
	final static int PINPAD_C_PIN_RESULT 					= MSG_FROM_PINPAD + 1030;
	final static int PINPAD_C_MAC_RESULT 					= MSG_FROM_PINPAD + 1040;
	final static int PINPAD_C_ENC_RESULT 					= MSG_FROM_PINPAD + 1050;
	final static int PINPAD_C_UPDATE_MK_RESULT 				= MSG_FROM_PINPAD + 1060;
	final static int PINPAD_C_UPDATE_WK_RESULT 				= MSG_FROM_PINPAD + 1070;
	final static int PINPAD_C_ENC_TRACK_RESULT 				= MSG_FROM_PINPAD + 1080;
	final static int PINPAD_C_SERIAL_RESULT 				= MSG_FROM_PINPAD + 1090;

	final static int PINPAD_C_SAFEMODULE_RESULT 			= MSG_FROM_PINPAD + 1091;
	
	//message from PINPAD
	final static int PINPAD_DC_MAC_RESULT 					= MSG_FROM_PINPAD + 7010;

	//message from C
	final static int C_MSR_READ 							= MSG_FROM_C + 4010;
	final static int C_MSR_CANCEL 							= MSG_FROM_C + 4020;

	//message from MSR
	final static int MSR_C_READ_RESULT 						= MSG_FROM_MSR + 1010;
	final static int MSR_C_CANCEL_RESULT 					= MSG_FROM_MSR + 1020;

	//message from C
	final static int C_EMV_PROCESS_NEXT 					= MSG_FROM_C + 5010;
	final static int C_EMV_OPEN_CONTACT_CARD 				= MSG_FROM_C + 5020;
	final static int C_EMV_OPEN_CONTACTLESS_CARD 			= MSG_FROM_C + 5030;
	final static int C_EMV_CLOSE_CONTACT_CARD 				= MSG_FROM_C + 5040;
	final static int C_EMV_CLOSE_CONTACTLESS_CARD 			= MSG_FROM_C + 5050;
	final static int C_EMV_READ_UPCARD						= MSG_FROM_C + 5060;

	//message from EMV
	final static int EMV_C_CALLBACK 						= MSG_FROM_EMV + 1010;
	final static int EMV_C_CARD_EVENT 						= MSG_FROM_EMV + 1020;
	final static int EMV_C_READ_UPCARD_COMPLETED			= MSG_FROM_EMV + 1030;
	final static int EMV_C_CLOSE_CONTACTLESS_COMPLETED		= MSG_FROM_EMV + 1040;
	
	//message from C
	final static int C_TIMER_OPEN							= MSG_FROM_C + 6010;
	final static int C_TIMER_CLOSE							= MSG_FROM_C + 6020;
	final static int C_TIMER_RESET 							= MSG_FROM_C + 6030;

	final static int C_TIMER_PAUSE 							= MSG_FROM_C + 6070;
	final static int C_TIMER_RESUME			 				= MSG_FROM_C + 6080;

	//messages from TIMER
	final static int TIMER_C_OCCURED 						= MSG_FROM_TIMER + 1010;

	//messages from C
	final static int C_DC_SEND 								= MSG_FROM_C + 7010;
	final static int C_DC_DISCONNECT 						= MSG_FROM_C + 7020;

	//messages from DC
	final static int DC_C_HOST_CONNECTED 					= MSG_FROM_DC + 1010;
	final static int DC_C_READ_DATA_COMPLETED 				= MSG_FROM_DC + 1020;
	final static int DC_C_PACK_8583_ERROR 					= MSG_FROM_DC + 1030;
	final static int DC_C_UNPACK_8583_ERROR 				= MSG_FROM_DC + 1040;
	final static int DC_C_CONNECT_ERROR 					= MSG_FROM_DC + 1050;
	final static int DC_C_READ_ERROR  						= MSG_FROM_DC + 1060;
	final static int DC_C_MAC_ERROR 						= MSG_FROM_DC + 1070;
	final static int DC_C_HOST_CONNECTING					= MSG_FROM_DC + 1080;
	final static int DC_C_HOST_READING						= MSG_FROM_DC + 1090;

	//messages from C
	final static int C_CLOCK_OPEN 							= MSG_FROM_C + 8010;

	//messages from Clock
	final static int CLOCK_C_TICK 							= MSG_FROM_CLOCK + 1010;

	//messages from C
	final static int C_PRINTER_PRINT 						= MSG_FROM_C + 9010;
	
	//messages from printer
	final static int PRINTER_C_PRINT_COMPLETED 				= MSG_FROM_PRINTER + 1010;

	/**
	 * Business requests use offsets from 9510 up. These lie in MSG_TO_BUSINESS's 9500 band and
	 * stay apart from printer offsets, which start at 9010 in the 9000 band.
	 */
	final static int C_BUSINESS_CANCEL 						= MSG_FROM_C + 9510;
	final static int C_BUSINESS_CARD_INSERTED 				= MSG_FROM_C + 9520;
	final static int C_BUSINESS_CARD_TAPED					= MSG_FROM_C + 9521;
	final static int C_BUSINESS_CARD_POWERON_ERROR			= MSG_FROM_C + 9522;
	final static int C_BUSINESS_CARD_REMOVED				= MSG_FROM_C + 9523;
	final static int C_BUSINESS_MORE_CARDS_TAPED			= MSG_FROM_C + 9524;


	final static int BUSINESS_C_COMPLETED 					= MSG_FROM_BUSINESS + 1010;
	
	
	
	//---------Print--------------------------
	final static int P_RECEIPT						= 0;
	final static int P_TOTAL_REPORT					= 1;
	final static int P_CURRENT_SETTLE				= 2;
	final static int P_LAST_SETTLE					= 3;
	final static int P_TRANS_DETAIL					= 4;
	final static int P_PARAM						= 5;
	final static int P_UPLOAD_UNSUCCESS_DETAIL		= 6;
	final static int P_UPLOAD_DENIED_DETAIL				= 7;
	//--------- end ------------------
	
	final static int RET_DEVICE_OK  						= 0;
	/**
	 * Zero means success, and the small negatives -1 to -5 name distinct failures.
	 */
	final static int RET_DEVICE_ERROR 						= -1;
	final static int RET_INVALID_DATA 						= -2;
	final static int RET_PINPAD_NO_PIN 						= -3;
	final static int RET_PINPAD_CHECKSUM_ERROR 				= -4;
	final static int RET_CARD_ERROR 						= -5;
	
	/**
	 * These evaluate to -65792 (cancel), -65646 (timeout) and -65538 (TIMEOUT_POS). All three are
	 * far below -5, so they never collide with the small result codes.
	 */
	final static int RET_PINPAD_CANCEL						= -256 * 257;
	final static int RET_PINPAD_TIMEOUT						= -256 * 257 + 146;
	final static int RET_PINPAD_TIMEOUT_POS					= -65538;
	
	
	
}
