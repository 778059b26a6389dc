package com.veltalix.sso.apirest.datatype;

/**
 * Each value is paired with its callbacks in DeviceApprovalChannel.
 */
public enum DeviceVerificationMethod {

	/**
	 * Email invite to approve the device
	 */
	Email,
	
	/**
	 * Send Keeper Push approval request
	 */
	KeeperPush,
	
	/**
	 * Request 2FA code
	 */
	TFA,
	
	/**
	 * Request admin device approval
	 */	
	AdminApproval
}
