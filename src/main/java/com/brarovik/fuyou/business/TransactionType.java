package com.brarovik.fuyou.business;

/**
 * Transaction type
 * 
 */
public class TransactionType {
	/** The code */
	public int code;
	/** The group */
	public byte group;
	/** The sub-code */
	public byte subCode;
	/** The Chinese name */
	public String chineseName;
	/** The English name */
	public String englishName;
	/** The flags */
	public int flags;

	/**
	 * Each argument is stored exactly as given, without range or null checks; an empty English
	 * name is a legal value and is used in the table.
	 */
	public TransactionType(int code, byte group, byte subCode, String chineseName,
			String englishName, int flags) {
		this.code = code;
		this.group = group;
		this.subCode = subCode;
		this.chineseName = chineseName;
		this.englishName = englishName;
		this.flags = flags;
	}

}
