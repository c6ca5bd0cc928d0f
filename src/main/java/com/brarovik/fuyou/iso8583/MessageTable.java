/*
 * Maps numeric message codes to the MTI and processing-code byte arrays held in a fixed table of
 * MessageDef entries. findMessage scans that table in a linear search, and getMti and getProcCode
 * both go through it, returning null when no entry carries the requested code. No setup call is
 * needed before using any of the static methods, because the table is filled when the class is
 * initialised.
 */
package com.brarovik.fuyou.iso8583;

import com.brarovik.fuyou.app.ByteConstants;

public class MessageTable implements ByteConstants
{
	// Message type id, MTI and processing code of each message.
	public static MessageDef[] messages = 
		{
			new MessageDef(0, "0200", "310000"), 
			new MessageDef(1, "0200", "000000"),
			new MessageDef(2, "0200", "200000"),
			new MessageDef(3, "0220", "200000"),
			new MessageDef(4, "0100", "030000"),
			new MessageDef(5, "0100", "200000"),
			new MessageDef(6, "0220", "000000"),
			new MessageDef(7, "0200", "000000"),
			new MessageDef(8, "0200", "200000"),
			new MessageDef(9, "0220", "000000"),
			new MessageDef(10, "0220", "090000"),
			new MessageDef(11, "0800", "      "),
			new MessageDef(12, "0820", "      "),
			new MessageDef(13, "0200", "200000"),
			new MessageDef(14, "0200", "200000"),
			new MessageDef(15, "0220", "000000"),
			new MessageDef(16, "0220", "000000"),
			new MessageDef(17, "0200", "000000"),
			new MessageDef(18, "0200", "200000"),
			new MessageDef(19, "0220", "200000"),
			new MessageDef(20, "0200", "000000"),
			new MessageDef(21, "0200", "200000"),
			new MessageDef(22, "0200", "310000"), 
			new MessageDef(23, "0220", "200000"), 
			new MessageDef(24, "0200", "000000"), 
			new MessageDef(25, "0200", "200000"), 
			new MessageDef(26, "0200", "000000"), 
			new MessageDef(27, "0200", "200000"), 
			new MessageDef(28, "0220", "200000"), 
			new MessageDef(29, "0100", "030000"),
			new MessageDef(30, "0100", "200000"),
			new MessageDef(31, "0200", "000000"),
			new MessageDef(32, "0200", "200000"),
			new MessageDef(33, "0220", "000000"),
			new MessageDef(34, "0100", "330000"),
			new MessageDef(35, "0200", "000000"),
			new MessageDef(36, "0220", "200000"),
			new MessageDef(37, "0200", "630000"),
			new MessageDef(38, "0200", "170000"),
			new MessageDef(39, "0200", "600000"),
			new MessageDef(40, "0200", "620000"),
			new MessageDef(41, "0100", "330000"),
			new MessageDef(42, "0200", "630000"),
			new MessageDef(43, "0220", "630000"),
			new MessageDef(44, "0200", "400000"),
			new MessageDef(45, "0820", "      "), 
			new MessageDef(46, "0200", "000000"),
			new MessageDef(47, "0200", "200000"),
			new MessageDef(48, "0220", "200000"),
			new MessageDef(49, "0100", "030000"),
			new MessageDef(50, "0100", "200000"),
			new MessageDef(51, "0200", "000000"),
			new MessageDef(52, "0200", "200000"),
			new MessageDef(53, "0220", "000000"),
			new MessageDef(54, "0200", "310000"),
			new MessageDef(55, "0320", "      "),
			new MessageDef(56, "0200", "000000"),
			new MessageDef(57, "0620", "      "),
			new MessageDef(58, "0820", "      "),
			new MessageDef(59, "0500", "      "),
			new MessageDef(60, "0320", "      "),
			new MessageDef(61, "0320", "      "),
			new MessageDef(62, "0320", "      "),
			new MessageDef(63, "0320", "      "),
			new MessageDef(64, "0320", "      "),
			new MessageDef(65, "0320", "      "),
			new MessageDef(66, "0320", "      "),
			new MessageDef(67, "0320", "      "),
			new MessageDef(68, "0320", "      "),
			new MessageDef(69, "0800", "      "),
			new MessageDef(70, "0820", "      "),
			new MessageDef(71, "0820", "      "),
			new MessageDef(72, "0800", "      "),
			new MessageDef(73, "0800", "      "),
			new MessageDef(74, "0800", "      "),
			new MessageDef(76, "0800", "      "),
	    };
	
	/**
	 * Returns the MTI bytes of the matching entry; for example, code 3 gives the bytes of "0220".
	 * The result is the stored array itself, so a caller that writes into it changes the table for
	 * every later lookup.
	 */
	public static byte[] getMti(int code)
    {
	    MessageDef md = findMessage(code);
	    return md == null ? null : md.mti;
    }
	
	/**
	 * Works like getMti but for the processing code. Entries such as code 11 hold six space bytes
	 * rather than null, so a non-null result can still be blank.
	 */
	public static byte[] getProcCode(int code)
    {
	    MessageDef md = findMessage(code);
	    return md == null ? null : md.processingCode;
    }
	
	/**
	 * Walks the array in order and returns the first entry whose code equals the argument. Each
	 * code in the table appears only once, so the scan order does not change the result. An
	 * unknown code such as -1 falls through to null.
	 */
	public static MessageDef findMessage(int code)
    {
	    for(MessageDef md : messages)
	    {
		    if(code == md.code)
		    	return md;
	    }
	    
	    return null;
    }
}
