/*
 * Computes lowercase hexadecimal MD5 digests of a file or an input stream, reading 1024 bytes at a
 * time, and converts digest bytes to hex text. Both digest methods return null on any failure, so
 * callers must check for null.
 */
package com.cm.depends;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * A utility class for md5
 * 
 */
public class Md5Util {


	/**
	 * calculate md5 of a special file
	 * @param file
	 * @return
	 */
    public static String getFileMD5(File file)  {
    	int len;
        String hexMD5 = null;
        // Directories and nonexistent paths are not regular files and return null.
        if (file.isFile()) {
            byte[] buffer = new byte[1024];
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
            }
            catch(Exception e) {
            	return hexMD5;
            }    
            // The stream is closed by try-with-resources; a read error returns null rather than a
            // partial digest.
            try (FileInputStream in = new FileInputStream(file)) {
                while ((len = in.read(buffer, 0, 1024)) != -1) {    
                    digest.update(buffer, 0, len);    
                }    
            }
            catch(Exception e) {
            	return hexMD5;
            }            
            hexMD5 = encodeHex(digest.digest());    

        }
        return hexMD5;
    }	    

	/**
	 * get md5 of a stream
	 * 
	 * @param input
	 * @return
	 */
	public static String getStreamMD5(final InputStream input) {

		int len;
        String hexMD5 = null;
        // The stream is read in 1024-byte chunks and closed afterwards, also after a read error.
        if (input != null) {
            byte[] buffer = new byte[1024];
            MessageDigest digest;
            try (input) {
                digest = MessageDigest.getInstance("MD5");
                
                while ((len = input.read(buffer, 0, 1024)) != -1) {    
                    digest.update(buffer, 0, len);    
                }    
            } catch (Exception e) {
                return hexMD5;
            }  
            hexMD5 = encodeHex(digest.digest());    

        }
        return hexMD5;
	}

	final static private String HEX_DIGITS = "0123456789abcdef";
	
	/**
	 * Null input gives null and an empty array gives "". Each byte becomes two characters, so an
	 * MD5 digest of 16 bytes yields 32.
	 */
	public static String encodeHex(byte[] input) {
        
	    String s = null;
        
	    if(input != null){
            
	        int len = input.length;
            
	        StringBuilder sb = new StringBuilder(len * 2);
            
            for (int i = 0; i < len; i++) {
                // Masking before the shift stops a negative byte from sign-extending: 0xA7 gives
                // high nibble 0xA ('a') and low nibble 7, so "a7".
                sb.append(HEX_DIGITS.charAt((input[i] & 0xf0) >>> 4));
                sb.append(HEX_DIGITS.charAt((input[i] & 0x0f)));
            }
            s = sb.toString();
        }
        
        return s;
    }	
}
