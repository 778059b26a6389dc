/*
 * Base for ECB-mode ciphers that forwards both constructor forms unchanged to
 * BriviraSymmetricBlockCipher and turns IV setting into a no-op.
 */
package com.brivira.crypto;

public abstract class BriviraECBBlockCipher extends BriviraSymmetricBlockCipher {

	public BriviraECBBlockCipher(String algorithm, String mode, String padding, String supportedPaddings[],
			String supportedModes[], int[] supportedOpmodes, Class<?>[] supportedAlgorithmSpecs, int blockSize,
			int maxBlocks) {
		super(algorithm, mode, padding, supportedPaddings, supportedModes, supportedOpmodes, supportedAlgorithmSpecs,
				blockSize, maxBlocks);
	}

  	public BriviraECBBlockCipher(
		String algorithm,
		String mode,
		String padding,
		String supportedPaddings[],
		String supportedModes[],
		int supportedOpmodes[],
		Class<?>[] supportedAlgorithmSpecs,
		int blockSize,
		int maxBlocks,
		int aadBlockSize,
		int aadMaxBlocks
	) {
		super(algorithm, mode, padding, supportedPaddings, supportedModes, supportedOpmodes, supportedAlgorithmSpecs,
			blockSize, maxBlocks, aadBlockSize, aadMaxBlocks);
	}

	/**
	 * Replaces BriviraCipher's setCurrentIv, which reset and doFinal call, so those calls neither
	 * draw a random block-size IV nor store one.
	 */
	@Override
	protected void setCurrentIv(byte[] iv, boolean initial) {
		// ECB mode has no IV, so this does nothing.
	}

}
