/*
 * Holds one two-factor channel: the channel description from the server, the push types it allows,
 * and callbacks that take a push type, a typed code string and a TwoFactorExpiration. The static
 * getValueType maps a channel's type to a TwoFactorValueType, with a fallback for types it does
 * not list.
 */
package com.veltalix.sso.apirest.datatype;

import com.veltalix.proto.Authentication;

import java.util.function.Consumer;

/**
 * Keeps track of a 2FA capable channel
 */

public class TwoFactorChannelData {
	/**
	 * The array is stored and returned as is, so changes made through either reference are shared.
	 */
	private Authentication.TwoFactorPushType[] availablePushes;
	private Authentication.TwoFactorChannelInfo channel;
	private Consumer<Authentication.TwoFactorPushType> sendPushFn;
	private Consumer<String> sendCodeFn;
	private Consumer<Authentication.TwoFactorExpiration> setExpirationFn;
	
	/**
	 * Nothing is validated here, so any argument may be null.
	 */
	public TwoFactorChannelData(Authentication.TwoFactorPushType[] availablePushes, Authentication.TwoFactorChannelInfo channel,
			Consumer<Authentication.TwoFactorPushType> sendPushFn, Consumer<String> sendCodeFn,
			Consumer<Authentication.TwoFactorExpiration> setExpirationFn) {
		this.availablePushes = availablePushes;
		this.channel = channel;
		this.sendPushFn = sendPushFn;
		this.sendCodeFn = sendCodeFn;
		this.setExpirationFn = setExpirationFn;
	}
	public Authentication.TwoFactorPushType[] getAvailablePushes() {
		return availablePushes;
	}
	public void setAvailablePushes(Authentication.TwoFactorPushType[] availablePushes) {
		this.availablePushes = availablePushes;
	}
	public Authentication.TwoFactorChannelInfo getChannel() {
		return channel;
	}
	public void setChannel(Authentication.TwoFactorChannelInfo channel) {
		this.channel = channel;
	}
	public Consumer<Authentication.TwoFactorPushType> getSendPushFn() {
		return sendPushFn;
	}
	public void setSendPushFn(Consumer<Authentication.TwoFactorPushType> sendPushFn) {
		this.sendPushFn = sendPushFn;
	}
	public Consumer<String> getSendCodeFn() {
		return sendCodeFn;
	}
	public void setSendCodeFn(Consumer<String> sendCodeFn) {
		this.sendCodeFn = sendCodeFn;
	}
	public Consumer<Authentication.TwoFactorExpiration> getSetExpirationFn() {
		return setExpirationFn;
	}
	
	public void setSetExpirationFn(Consumer<Authentication.TwoFactorExpiration> setExpirationFn) {
		this.setExpirationFn = setExpirationFn;
	}
	
	/**
	 * Picks the value type from the channel's type; for example, a TOTP channel yields
	 * TWO_FA_CODE_TOTP and a Duo channel yields TWO_FA_CODE_DUO. Any channel type not listed
	 * passes the default break and gets the SMS value type. A null channel throws
	 * NullPointerException at getChannelType.
	 */
	public static Authentication.TwoFactorValueType getValueType(Authentication.TwoFactorChannelInfo channel) {
		Authentication.TwoFactorChannelType channelType = channel.getChannelType();
		switch(channelType) {
		case TWO_FA_CT_DUO: return Authentication.TwoFactorValueType.TWO_FA_CODE_DUO;
		case TWO_FA_CT_DNA: return Authentication.TwoFactorValueType.TWO_FA_CODE_DNA;
		case TWO_FA_CT_KEEPER: return Authentication.TwoFactorValueType.TWO_FA_CODE_DNA;
		case TWO_FA_CT_SMS: return Authentication.TwoFactorValueType.TWO_FA_CODE_SMS;
		case TWO_FA_CT_TOTP: return Authentication.TwoFactorValueType.TWO_FA_CODE_TOTP;
		default: break;
		}
		return Authentication.TwoFactorValueType.TWO_FA_CODE_SMS;
	}
	
	
}
