/*
 * Reads matching log rows from DB2 on the AS400, decrypts each row's AES payload and writes the
 * converted rows back with one insert. run opens a connection through Network, lets SQLExecutor
 * select and later insert, and turns each row into a String array in select-column order. Every
 * step reports only by setting the MemoryStorage status, and run catches exceptions itself.
 */
package com.braledex.getfileapi.service;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;

import javax.crypto.Cipher;

public class FourPMFileService {

	/**
	 * One cipher is shared by all rows. Finishing a decryption resets it to the same key and IV,
	 * so each value is decrypted on its own.
	 */
	private Cipher cipher;

	public FourPMFileService() throws Exception{
		cipher = DecryptManager.initCipher(System.getProperty("decrypt.key", "CHANGE_ME_16_CHR"), "AES", System.getProperty("decrypt.iv", "00000000000000000000000000000000"),"AES/CBC/NoPadding");
	}

	public void run(String date, String time, String srclibl){
		Connection con = null;
		ResultSet rsselect = null;

		Boolean haveRecord = false;

		try{
			//Connect as400 db2
			con = Network.ConnectAS400();

			//Execute Sql Statement
			rsselect = SQLExecutor.SelectExecute(date, time, srclibl, con);

			// Null means SelectExecute already recorded INVALID_INPUT_DATA or
			// SELECT_SQL_EXECUTION_ERROR.
			if(rsselect != null){
				//Get Column 
				ResultSetMetaData rsmd = rsselect.getMetaData();
				int columnCount = rsmd.getColumnCount();
				String[] columnLabels = new String[columnCount];
				for (int i = 1; i <= columnCount; i++ ) {
					columnLabels[i-1] = rsmd.getColumnLabel(i);
				}

				//Result 2D Array
				ArrayList<String[]> arrresult = new ArrayList<String[]>();

				while(rsselect.next()){

					haveRecord = true;
					//For each record/row
					String[] rowValue = new String[columnCount];

					//For each column 
					for (int i = 1; i <= columnCount; i++ ) {

						// Both RAW_DATA and HOST_TXCD are derived from the RAW_DATA column bytes,
						// with ENTRY_SIZE as the useful length. Other columns are copied as
						// strings.
						if(columnLabels[i-1].equalsIgnoreCase("RAW_DATA")){

							int data_len_org = rsselect.getInt("ENTRY_SIZE");

							byte[] bdata_raw = rsselect.getBytes("RAW_DATA");
							int data_len = data_len_org;

							if(bdata_raw.length < data_len){
								data_len = bdata_raw.length;
							}

							//Round up to the AES block size
							if((data_len & 0x0f) != 0){
								// NoPadding needs whole 16-byte blocks, so the length is rounded
								// up. For 300, the low bits are 12 and (300|15)+1 = 304.
								data_len = (data_len | 0x0f) + 1;
							}

							byte[] bdata_enc = new byte[data_len];
							System.arraycopy(bdata_raw, 0, bdata_enc, 0, bdata_enc.length);

							String sdata_dec = null;

							byte[] bdata_dec_raw = DecryptManager.getDecryptedData(bdata_enc, cipher);

							// The decrypted output is cut back to ENTRY_SIZE bytes, dropping
							// whatever the rounding added.
							if(bdata_dec_raw.length < data_len_org){
								data_len_org = bdata_dec_raw.length;
							}

							byte[] bdata_dec = new byte[data_len_org];

							System.arraycopy(bdata_dec_raw, 0, bdata_dec, 0, bdata_dec.length);

							int afsPos = 312;

							// Only bytes from offset 312 onward are kept. A shorter decrypted
							// value gives a negative array size, and the outer catch handles the
							// exception.
							byte[] afsDat = new byte[bdata_dec.length - afsPos];

							System.arraycopy(bdata_dec, afsPos, afsDat, 0, afsDat.length);

							try{
								sdata_dec = new String(afsDat, "ASCII");
							}catch (Exception ex){
								try{
									sdata_dec = new String(afsDat);
								}catch (Exception ex2){
									MemoryStorage.setStatus(CommonConstants.RAW_DATA_BYTE_TO_STRING_CONVERSION_ERROR);
									throw ex;
								}
							}

							rowValue[i-1] = sdata_dec;

						}else if(columnLabels[i-1].equalsIgnoreCase("HOST_TXCD")){

							int data_len_org = rsselect.getInt("ENTRY_SIZE");

							byte[] bdata_raw = rsselect.getBytes("RAW_DATA");
							int data_len = data_len_org;

							if(bdata_raw.length < data_len){
								data_len = bdata_raw.length;
							}

							//Round up to the AES block size
							if((data_len & 0x0f) != 0){
								data_len = (data_len | 0x0f) + 1;
							}

							byte[] bdata_enc = new byte[data_len];
							System.arraycopy(bdata_raw, 0, bdata_enc, 0, bdata_enc.length);

							String sdata_dec = null;

							byte[] bdata_dec_raw = DecryptManager.getDecryptedData(bdata_enc, cipher);

							if(bdata_dec_raw.length < data_len_org){
								data_len_org = bdata_dec_raw.length;
							}

							byte[] bdata_dec = new byte[data_len_org];

							System.arraycopy(bdata_dec_raw, 0, bdata_dec, 0, bdata_dec.length);

							int afsPos = 312;

							byte[] afsDat = new byte[bdata_dec.length - afsPos];
							System.arraycopy(bdata_dec, afsPos, afsDat, 0, afsDat.length);

							int afsTrxnPos = 3;

							byte[] afsTrxnDat = new byte[4];

							// The transaction code is the four bytes at offsets 3 to 6 of that
							// tail, which are bytes 315 to 318 of the decrypted value.
							System.arraycopy(afsDat, afsTrxnPos, afsTrxnDat, 0, afsTrxnDat.length);

							try{
								sdata_dec = new String(afsTrxnDat, "ASCII");
							}catch (Exception ex){
								try{
									sdata_dec = new String(afsTrxnDat);
								}catch (Exception ex2){
									MemoryStorage.setStatus(CommonConstants.TRANSCODE_BYTE_TO_STRING_CONVERSION_ERROR);
									throw ex;
								}
							}

							rowValue[i-1] = sdata_dec;

						}else if(columnLabels[i-1].equalsIgnoreCase("MNEC_FLAG")){
							// Exactly AFS1600FPM, in any case, gives N. Any other PH_MMAP value
							// the query lets through gives Y.
							if(rsselect.getString(i).equalsIgnoreCase("AFS1600FPM")){
								rowValue[i-1] = "N";
							}else{
								rowValue[i-1] = "Y";
							}
						}else{
							rowValue[i-1] = rsselect.getString(i);
						}
					}
					//Add To Result 2D Array
					arrresult.add(rowValue);
				}

				//Execute Insert Sql Statement
				if(haveRecord){
					// InsertExecute sets the final status when at least one row was read.
					SQLExecutor.InsertExecute(columnLabels, arrresult, srclibl, con);
				}else{
					MemoryStorage.setStatus(CommonConstants.NO_RECORD_FOUND);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			// This overwrites the status for any exception from the steps above, such as a null
			// connection or a failed decryption.
			MemoryStorage.setStatus(CommonConstants.DB2_CONNECTION_ERROR);
		}finally{
			if(con != null){
				try{Network.DisconnectAS400(con);}
				catch(Exception ex){}
				con = null;
			}
		}
	}
}
