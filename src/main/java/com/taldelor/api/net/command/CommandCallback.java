/*
 * Each hook takes what its stage has: an int code, or the body stream and its byte length.
 */
package com.taldelor.api.net.command;

import java.io.InputStream;

/**
 * What a request's runner calls as the request goes: start, the result code, the response
 * body, finish.
 */
public interface CommandCallback {
	boolean isReady();

	void onStart();

	void onResultCode(int code);

	boolean parseResponse(InputStream in, long dataLength);

	void onFinish();
}
