/*
 * Encrypts bytes with AES under a key taken from a password string and renders bytes as hex;
 * encrypt returns null rather than throwing when any crypto step fails.
 */
package com.quarivio.client.lbs.android;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class AESEncrypt {

	/**
	 * 加密
	 * 
	 * @param byteContent 需要加密的内容
	 * @param password  加密密码
	 * @return 加密结果，失败时为null
	 */
	static byte[] encrypt(byte[] byteContent, String password) {
		byte[] result = null;
		try {
			// The key is the password's bytes in the default charset. It must be 16, 24 or 32
			// bytes long, or init fails and null is returned.
			SecretKeySpec key = new SecretKeySpec(password.getBytes(), "AES");
			// With NoPadding the input length must be a multiple of 16 bytes, or doFinal fails and
			// null is returned.
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			// 初始化
			cipher.init(Cipher.ENCRYPT_MODE, key);
			result = cipher.doFinal(byteContent);
		} catch (NoSuchAlgorithmException e) {
			// AES
		} catch (NoSuchPaddingException e) {
			// AES.getInstance
		} catch (InvalidKeyException e) {
			// cipher init
		} catch (IllegalBlockSizeException e) {
			// doFinal
		} catch (BadPaddingException e) {
			// doFinal
		}

		return result; // 加密
	}

	static String byte2HexString(byte[] enbyte) {		
		int enbyteLength = enbyte.length;
		StringBuffer encryptDatabuffer = new StringBuffer();
		
		for(int i =0 ;i<enbyteLength;++i) {
			// Masking gives a value from 0 to 255, which is padded to two lowercase digits: byte
			// -1 gives "ff", and byte 10 gives "a", padded to "0a".
			String temp = Integer.toHexString(0x00ff & enbyte[i]);
			if(temp.length()<2) encryptDatabuffer.append("0"); 
			encryptDatabuffer.append(temp);
		}
		return encryptDatabuffer.toString();
	}
}
