/*
 * Pairs a numeric code with MTI and processing-code bytes from String.getBytes; the default
 * constructor sets code to -1.
 */
package com.brarovik.fuyou.iso8583;

public class MessageDef 
{
	protected int code;
	protected byte mti[];
	protected byte processingCode[];
	
	public MessageDef()
	{
		this.code = -1;
	}
	
	public MessageDef(int code, String mti, String procCode)
	{
		this.code = code;
		this.mti = mti.getBytes();
		this.processingCode = procCode.getBytes();
	}
}
