/*
 * Command-line entry point that resets the shared status and reads up to three optional arguments:
 * date, time and source library. It passes them to FourPMFileService, which records its outcome in
 * MemoryStorage. The process then exits with that status, or with EXCEPTION_FIRST_LAYER_ERROR when
 * an exception escapes the service.
 */
package com.braledex.getfileapi.service;

public class Caller {

	public static void main(String args[]){
		// This must run first, so that a run in which no step records a result exits with
		// INITIALIZE (99).
		MemoryStorage.initStatus();
		//-----------------------Receive Input Data---------------------/

		//Date Receive
		String date = "";
		if(args.length >= 1){
			// A missing or empty argument stays empty. An empty time is later padded to 000000,
			// while an empty date is rejected as invalid input.
			if(args[0].length() > 0){
				date = args[0];
				date = date.trim();
			}
		}

		//Time Receive
		String time = "";
		if(args.length >= 2){
			if(args[1].length() > 0){
				time = args[1];
				time = time.trim();
			}
		}

		//Source Library Receive
		String srclibl = "";
		if(args.length >= 3){
			if(args[2].length() > 0){
				srclibl = args[2];
				srclibl = srclibl.trim();
			}
		}

		System.out.println("Date Receive : " + date);
		System.out.println("Time Receive : " + time);
		System.out.println("Source Library Receive : " + srclibl);
		System.out.println("Current Timeout Stamp: " + System.currentTimeMillis());

		try{
			//Initialize Four PM File Service Class
			FourPMFileService s = new FourPMFileService();
			//Run
			s.run(date, time, srclibl);

			//Output
			System.out.println("Response : " + MemoryStorage.getStatus());
			// The exit code is the last status any step recorded, so 0 means rows were inserted.
			System.exit(MemoryStorage.getStatus());

		} catch(Exception ex){
			ex.printStackTrace();

			MemoryStorage.setStatus(CommonConstants.EXCEPTION_FIRST_LAYER_ERROR);
			System.out.println("Response : " + CommonConstants.EXCEPTION_FIRST_LAYER_ERROR);
			System.exit(CommonConstants.EXCEPTION_FIRST_LAYER_ERROR);
		}
	}
}
