/*
 * Binds AES in ECB mode with PKCS5Padding to the ECB block-cipher base, declaring that padding as
 * the only one accepted. processBlock makes the same Cryptography.processAESDES call as the
 * no-padding AES class, so padding is not applied inside it.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * AES encryption/decryption in ECB/PKCS5Padding mode
 */
public class BriviraAESECBPKCS5PaddingCipher extends BriviraECBBlockCipher {
	private static final int BLOCK_SIZE = 16;
	private static final int MAX_BLOCKS = 1000;
	
	public BriviraAESECBPKCS5PaddingCipher() {
		super("AES", "ECB", "PKCS5Padding", 
				new String[]{"PKCS5Padding"}, 
				new String[]{"ECB"}, 
				new int[]{Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE},
				null,
				BLOCK_SIZE,
				MAX_BLOCKS
			);
	}
	
	@Override
	protected void processBlock(int opmode, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception {
		// Any opmode other than ENCRYPT_MODE maps to ECB decryption; the iv argument is ignored,
		// since ECB uses none.
		Cryptography.processAESDES((opmode == Cipher.ENCRYPT_MODE) ? Cryptography.AES_ENCRYPT_ECB : Cryptography.AES_DECRYPT_ECB,
				input, output, null, key);
	}
}
