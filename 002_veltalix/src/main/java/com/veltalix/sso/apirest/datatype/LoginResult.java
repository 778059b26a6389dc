/*
 * Describes where a login attempt stands after a server reply. It holds the LoginState and the raw
 * LoginResponse, an error flag with its message, JSON body and exception, and flags saying whether
 * a two-factor or device approval channel must still be chosen, along with the candidate channels
 * and the selected one. Static factories build each of these shapes, and the channel setters
 * return this so they can be chained. getLoginState and getLoginResponse wrap their fields in
 * Optional because error and channel results may carry no response.
 */
package com.veltalix.sso.apirest.datatype;

import com.veltalix.proto.Authentication;

import java.util.List;
import java.util.Optional;

import org.json.JSONObject;

public class LoginResult {
	private Authentication.LoginState loginState;
	private boolean isError = false;
	private String errorMessage = null;
	/**
	 * Only the Channel variants of these flags are raised by the factories; the plain flags change
	 * only through their setters.
	 */
	private boolean requires2FA = false;
	private boolean requires2FAChannel = false;
	private boolean requiresDeviceApproval = false;
	private boolean requiresDeviceApprovalChannel = false;
	
	private DeviceApprovalChannel selectedDeviceApprovalChannel = null;
	private TwoFactorChannelData selected2FaChannel = null;
	
	private List<TwoFactorChannelData> twoFactorChannelData = null;
	private List<DeviceApprovalChannel> deviceApprovalChannelData = null;
	
	private Authentication.LoginResponse loginResponse = null;
	private KeeperApiException exception = null;
	private JSONObject errorJson = null;
	
	public LoginResult() {} 
	/**
	 * Builds a bare error result with only a message, leaving the state and the response empty.
	 */
	public LoginResult(String errMessage) {
		setError(true);
		setErrorMessage(errMessage);
	}
	/**
	 * Expects a non-null response, since its state is read directly; no error flag is set.
	 */
	public static LoginResult from(Authentication.LoginResponse response) {
		LoginResult result = new LoginResult();
		result.loginState = response.getLoginState();
		result.loginResponse = response;
		return result;
	}
	public static LoginResult fromError(Authentication.LoginResponse response, String errorMessage) {
		return fromError(response, errorMessage, null);
	}
	/**
	 * Accepts a null response, in which case the login state stays empty; the exception is stored
	 * as given and may be null.
	 */
	public static LoginResult fromError(Authentication.LoginResponse response, String errorMessage, KeeperApiException kex) {
		LoginResult result = new LoginResult();
		result.setError(true);
		result.setErrorMessage(errorMessage);
		result.loginResponse = response;
		result.loginState = response != null ? response.getLoginState() : null;
		result.exception = kex;
		return result;
	}
	
	public static LoginResult fromError(Authentication.LoginResponse response, JSONObject errorJson) {
		return fromError(response, errorJson, null);
	}
	
	/**
	 * errorJson must not be null, because has() is called on it. Its message field becomes the
	 * error message, so {"result":"fail","message":"bad code"} gives bad code; without that key
	 * the message is Operation failed.
	 */
	public static LoginResult fromError(Authentication.LoginResponse response, JSONObject errorJson, KeeperApiException kex) {
		LoginResult result = new LoginResult();
		result.setError(true);
		result.errorJson = errorJson;
		result.loginResponse = response;
		result.loginState = response != null ? response.getLoginState() : null;
		if(errorJson.has("message")) {
			result.setErrorMessage(errorJson.getString("message"));
		} else {
			result.setErrorMessage("Operation failed");
		}
		result.exception = kex;
		return result;
	}
	
	/**
	 * Marks that one of the given device approval channels must be picked:
	 * requiresDeviceApprovalChannel becomes true, requiresDeviceApproval stays false, and no error
	 * is set.
	 */
	public static LoginResult fromDeviceApprovalRequest(Authentication.LoginResponse response, List<DeviceApprovalChannel> channels) {
		LoginResult result = new LoginResult();
		result.loginResponse = response;
		result.loginState = response != null ? response.getLoginState() : null;
		result.setRequiresDeviceApproval(false);
		result.setRequiresDeviceApprovalChannel(true);
		result.deviceApprovalChannelData = channels;
		return result;
	}
	
	/**
	 * Same shape for two-factor: requires2FAChannel becomes true, requires2FA stays false, and the
	 * channel list is stored as passed.
	 */
	public static LoginResult from2faRequest(Authentication.LoginResponse response, List<TwoFactorChannelData> channels) {
		LoginResult result = new LoginResult();
		result.loginResponse = response;
		result.loginState = response != null ? response.getLoginState() : null;
		result.setRequires2FA(false);
		result.setRequires2FAChannel(true);
		result.twoFactorChannelData = channels;
		return result;
	}
	
	public Optional<Authentication.LoginState> getLoginState() {
		return Optional.ofNullable(this.loginState);
	}
	public void setLoginState(Authentication.LoginState loginState) {
		this.loginState = loginState;
	}
	public Optional<Authentication.LoginResponse> getLoginResponse() {
		return Optional.ofNullable(this.loginResponse);
	}
	
	public boolean isError() {
		return isError;
	}
	public void setError(boolean isError) {
		this.isError = isError;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public boolean isRequires2FA() {
		return requires2FA;
	}
	public void setRequires2FA(boolean newValue) {
		this.requires2FA = newValue;
	}
	public boolean isRequires2FAChannel() {
		return requires2FAChannel;
	}
	
	public void setRequires2FAChannel(boolean newValue) {
		this.requires2FAChannel = newValue;
	}
	
	
	public boolean isRequiresDeviceApproval() {
		return requiresDeviceApproval;
	}
	public void setRequiresDeviceApproval(boolean requiresDeviceApproval) {
		this.requiresDeviceApproval = requiresDeviceApproval;
	}
	
	public boolean isRequiresDeviceApprovalChannel() {
		return requiresDeviceApprovalChannel;
	}
	public void setRequiresDeviceApprovalChannel(boolean newValue) {
		requiresDeviceApprovalChannel = newValue;
	}
	public DeviceApprovalChannel getSelectedDeviceApprovalChannel() {
		return selectedDeviceApprovalChannel;
	}
	/**
	 * Stores the selected channel without checking it against deviceApprovalChannelData.
	 */
	public LoginResult setDeviceApprovalChannel(DeviceApprovalChannel newValue) {
		this.selectedDeviceApprovalChannel = newValue;
		return this;
	}
	
	public TwoFactorChannelData getSelected2FaChannel() {
		return selected2FaChannel;
	}
	/**
	 * Stores the selected 2FA channel, likewise without checking it against twoFactorChannelData.
	 */
	public LoginResult set2FaChannel(TwoFactorChannelData newValue) {
		this.selected2FaChannel = newValue;
		return this;
	}
	
	public List<TwoFactorChannelData> getTwoFactorChannelData() {
		return twoFactorChannelData;
	}
	public LoginResult setTwoFactorChannelData(List<TwoFactorChannelData> newValue) {
		this.twoFactorChannelData = newValue;
		return this;
	}
	
	public List<DeviceApprovalChannel> getDeviceApprovalChannelData() {
		return deviceApprovalChannelData;
	}
	public LoginResult setDeviceApprovalChannelData(List<DeviceApprovalChannel> newValue) {
		this.deviceApprovalChannelData = newValue;
		return this;
	}
	
	public KeeperApiException getException() {
		return this.exception;
	}
	
	public JSONObject getErrorJson() {
		return this.errorJson;
	}
	
	public LoginResult setErrorJson(JSONObject newValue) {
		this.errorJson = newValue;
		return this;
	}
	
	@Override
	public String toString() {
		// Only the core fields are printed; the channel lists, the selections, the exception and
		// the Channel flags are left out, and the string ends with a newline.
		return String.format("LoginResult: loginState=%s, isError=%s, requires2FA=%s, requiresDeviceApproval=%s, errorMessage=%s, errorJson=%s, loginResponse=%s\n", 
				loginState, 
				isError,
				requires2FA,
				requiresDeviceApproval,
				errorMessage,
				errorJson,
				loginResponse);
	}
}
