/*
 * Builds a decrypting JCE Cipher from string key and IV values and streams byte arrays through it.
 * FourPMFileService creates one cipher when it is constructed and passes it to getDecryptedData
 * for every encrypted column value.
 */
package com.braledex.getfileapi.service;

import com.braledex.crossroads.phoenix.common.StringTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DecryptManager {
	
	public static Cipher initCipher(String key, String cipher, String iv, String mode) throws Exception{
		// StringTools helpers turn the key and IV strings into bytes. The cipher argument names
		// the key algorithm and mode gives the full transformation.
		SecretKey bsecretKey = new SecretKeySpec(StringTools.toByteArray(key), cipher);
		Cipher decryptCipher = null;
		
		try{
			decryptCipher = Cipher.getInstance(mode);
			decryptCipher.init(Cipher.DECRYPT_MODE, bsecretKey, new IvParameterSpec(StringTools.packHex(iv)));
			
		}catch(Exception ex){
			throw ex;
		}
		finally{
			bsecretKey = null;
			
		}
		
		return decryptCipher;
	}
	
	public static final byte[] getDecryptedData(byte[] data, Cipher decryptCipher) throws Exception{
		ByteArrayInputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		CipherInputStream cipherInputStream = null;

		int l=0;
		byte [] outputData = null;
		try{
			inputStream = new ByteArrayInputStream(data);
			outputStream = new ByteArrayOutputStream();
			cipherInputStream = new CipherInputStream(inputStream, decryptCipher);
			byte[] buf = new byte[1024];
			
			// Reads 1 KB chunks until read returns -1. That last read finishes the cipher, which
			// resets it to its initialised state for the next array.
			while((l=cipherInputStream.read(buf))>=0){
				outputStream.write(buf,0,l);
			}
			
		}catch(Exception ex){
			throw ex;
		}finally{
			
			if(cipherInputStream!=null){
				try{cipherInputStream.close();}
				catch(Exception ex){}
				
				cipherInputStream = null;
			}
			
			if(inputStream!=null){
				try{inputStream.close();}
				catch(Exception ex){}
				
				inputStream = null;
			}
			
			if(outputStream!=null){
				try{
					// The bytes are captured before the stream is closed, and any close failure is
					// ignored.
					outputData = outputStream.toByteArray();
					outputStream.close();
				}catch(Exception ex){}
				
				outputStream = null;
			}
		}
		
		return outputData;
	}

}
