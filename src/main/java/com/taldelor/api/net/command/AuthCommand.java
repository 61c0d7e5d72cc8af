/*
 * A request for the auth URL whose callbacks do nothing. isReady and parseResponse both return
 * true unconditionally. encrypt applies CryptoUtils with the key stored in Request when encryption
 * is on.
 */
package com.taldelor.api.net.command;

import com.taldelor.api.net.TaldelorRequestFuture;

import java.io.InputStream;

public class AuthCommand extends Request implements CommandCallback {
	public static String UID_PARAM = "UID";
	public static String UKEY_PARAM = "UKEY";
    
	private static int STATUS_OK = 200;
	private static int STATUS_REDIRECT = 300;
	private static int STATUS_RETRY = 310;
	private static int STATUS_ERROR = 500;
	private static int VERSION = 1;

	private TaldelorRequestFuture	future;

	public AuthCommand(String url) {
		super(url);
	}

	@Override
	public boolean isEncrypted() {
		return super.isEncrypted();
	}

	@Override
	public final boolean isReady() {
		return true;
	}

	@Override
	public boolean parseResponse(InputStream in, long dataLength) {
		return true;
	}

	@Override
	public void onStart() {
		
	}
	
	@Override
	public void onResultCode(int code) {
	}
	
	@Override
	public void onFinish() {
	}

	public final TaldelorRequestFuture getFuture() {
		return future;
	}

	public final void setFuture(TaldelorRequestFuture future) {
		this.future = future;
	}

	/**
	 * Encryption is on by default in Request, so setKey must be called before this. Otherwise
	 * getKey returns null when it reaches CryptoUtils.
	 */
	public final byte[] encrypt(byte[] body) throws Exception {
		if (isEncrypted()) {
			return com.taldelor.api.utils.CryptoUtils.encrypt(getKey(), body);
		} else {
			return body;
		}
	}

}
