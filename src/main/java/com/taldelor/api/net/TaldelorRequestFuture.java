/*
 * Wraps a Callable so that it runs once when run() is called and its result or cancellation can be
 * awaited.
 */
package com.taldelor.api.net;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A request running in the background, which its holder may cancel.
 */
public class TaldelorRequestFuture extends FutureTask<Object> {

	public TaldelorRequestFuture(Callable<Object> request) {
		super(request);
	}
}
