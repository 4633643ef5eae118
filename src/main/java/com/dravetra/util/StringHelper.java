/*
 * Formats ten-digit phone numbers, hashes strings to lowercase hex with SHA-1 (falling back to
 * MD5) and hex-encodes bytes. The hashing method produces its text through toHexString.
 */
package com.dravetra.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

public class StringHelper {
	
	public static String prettyPrintPhone(String phoneNumber) {
		String phone = "" ;
		
		if (StringUtils.isEmpty(phoneNumber)) {
			return phone;
		}
		
		String phoneRawString = phoneNumber;
		// Only one leading 1 is dropped, so "15551234567" becomes "5551234567" and prints as
		// "(555) 123-4567"; any other remaining length returns the empty string.
		if (phoneNumber.startsWith("1")) {
			phoneRawString = phoneNumber.substring(1);
		}
		if (phoneRawString.length() == 10) {
			MessageFormat phoneMsgFmt = new MessageFormat("({0}) {1}-{2}");
			String[] phoneNumArr = new String[] {
					phoneRawString.substring(0, 3),
		    		phoneRawString.substring(3,6),
		    		phoneRawString.substring(6)
		    	};
				phone = phoneMsgFmt.format(phoneNumArr);
			}
		return phone;
	}
		
	public static String sha1(String orig) {
		String sha1 = orig ;
		MessageDigest digest = null;
		try {
			digest = java.security.MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e1) {
			try {
				digest = java.security.MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		// When neither algorithm is available, the input comes back unhashed. Characters outside
		// ISO-8859-1 are replaced during encoding before hashing.
		if (digest != null) {
			try {
				byte[] bytes = sha1.getBytes("iso-8859-1");
				digest.update(bytes, 0, bytes.length);
				byte[] sha1hash = digest.digest();
				sha1 = StringHelper.toHexString(sha1hash);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return sha1;
	}
	
	public static String toHexString(byte[] bytes) {
		StringBuilder hexString = new StringBuilder();
		for (byte aByte : bytes) {
			// Masking stops sign extension, so byte -1 gives "ff", not "ffffffff". Padding turns
			// 10 into "0a", so every byte yields two characters.
			String hex = Integer.toHexString(0xFF & aByte);
			while (hex.length() < 2) {
				hex = "0" + hex;
			}
			hexString.append(hex);
		}
		return hexString.toString();
	}

}
