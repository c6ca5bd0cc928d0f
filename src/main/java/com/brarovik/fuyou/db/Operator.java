/*
 * Holds one operator's id and password as OperatorDao stores and reads them; only the
 * three-argument constructor sets recordId.
 */
package com.brarovik.fuyou.db;

public class Operator {
	private int recordId;
	private String operId;
	private String password;
	
	public Operator(int recordId, String operId, String password){
		this(operId, password);
		this.recordId = recordId;
	}
	
	public Operator(String operId, String password){
		this.operId = operId; 
		this.password = password;
	}
	
	public String getOperId(){
		return this.operId;
	}
	
	public String getPassword(){
		return this.password;
	}
}
