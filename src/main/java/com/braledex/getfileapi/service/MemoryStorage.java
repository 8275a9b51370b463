/*
 * Holds the single process-wide status code, which each step overwrites and Caller returns.
 */
package com.braledex.getfileapi.service;

public class MemoryStorage {

	private static int status;

	public static int getStatus() {
		return status;
	}

	public static void setStatus(int status) {
		MemoryStorage.status = status;
	}
	
	public static void initStatus(){
		MemoryStorage.status = CommonConstants.INITIALIZE;
	}
	
}
