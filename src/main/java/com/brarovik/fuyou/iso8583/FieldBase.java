/*
 * Holds a field's index, length and type byte; the default constructor sets index to -1.
 */
package com.brarovik.fuyou.iso8583;

public class FieldBase 
{
	protected int index;
	protected short length;
	protected byte type;
	
	public FieldBase()
	{
		this.index = -1;
	}
	
	public FieldBase(int index, short length, byte type)
	{
		this.index = index;
		this.length = length;
		this.type = type;
	}
}
