/*
 * Pairs one device approval method with the callbacks that act on it: one takes a JSON payload to
 * send the approval request, one takes a code string, and one takes a TwoFactorExpiration.
 * LoginResult holds a list of these for a login that needs device approval, and it can also hold a
 * single selected one. All fields are mutable, and nothing here checks them for null.
 */
package com.veltalix.sso.apirest.datatype;

import com.veltalix.proto.Authentication;

import java.util.function.Consumer;

import org.json.JSONObject;

public class DeviceApprovalChannel {
	private DeviceVerificationMethod channel;
	private Consumer<JSONObject> sendApprovalRequestFn;
	private Consumer<String> validateCodeFn;
	private Consumer<Authentication.TwoFactorExpiration> setExpirationFn;
	
	
	/**
	 * Stores the method and callbacks as given, without copying or invoking them.
	 */
	public DeviceApprovalChannel(DeviceVerificationMethod channel, Consumer<JSONObject> sendApprovalRequestFn,
			Consumer<String> validateCodeFn, Consumer<Authentication.TwoFactorExpiration> setExpirationFn) {
		this.channel = channel;
		this.sendApprovalRequestFn = sendApprovalRequestFn;
		this.validateCodeFn = validateCodeFn;
		this.setExpirationFn = setExpirationFn;
	}


	public DeviceVerificationMethod getChannel() {
		return channel;
	}


	public void setChannel(DeviceVerificationMethod channel) {
		this.channel = channel;
	}


	public Consumer<JSONObject> getSendApprovalRequestFn() {
		return sendApprovalRequestFn;
	}


	public void setSendApprovalRequestFn(Consumer<JSONObject> sendApprovalRequestFn) {
		this.sendApprovalRequestFn = sendApprovalRequestFn;
	}


	public Consumer<String> getValidateCodeFn() {
		return validateCodeFn;
	}


	public void setValidateCodeFn(Consumer<String> validateCodeFn) {
		this.validateCodeFn = validateCodeFn;
	}


	public Consumer<Authentication.TwoFactorExpiration> getSetExpirationFn() {
		return setExpirationFn;
	}


	public void setSetExpirationFn(Consumer<Authentication.TwoFactorExpiration> setExpirationFn) {
		this.setExpirationFn = setExpirationFn;
	}
}
