/*
 * Stand-in for the 91 platform SDK (sign-in, account and billing service), with only what Starera
 * calls. Nobody is signed in until a test's own call to signIn; login and account management then
 * report 0, else -12 (cancelled). Pay answers unpaid unless a test's own call to setPaid(true).
 * The exit and pause pages complete at once, as if the person had confirmed.
 */
package com.nd.commplatform;

import android.app.Activity;
import android.content.Context;

import com.nd.commplatform.entry.NdAppInfo;
import com.nd.commplatform.entry.NdBuyInfo;

public class NdCommplatform {
	public static final int PAY_UNPAID = -1;
	private static final NdCommplatform INSTANCE = new NdCommplatform();

	private String loginUin;
	private String sessionId;
	private boolean paid;

	public static NdCommplatform getInstance() {
		return INSTANCE;
	}

	/** Test hook: the account that the sign-in pages sign in. */
	public void signIn(String uin, String session) {
		loginUin = uin;
		sessionId = session;
	}

	/** Test hook: whether the pay page reports paid. */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public void ndSetScreenOrientation(int orientation) {
	}

	public void ndInit(Activity activity, NdAppInfo appInfo, OnInitCompleteListener listener) {
		listener.onComplete(0);
	}

	public void ndLogin(Context context, NdMiscCallbackListener.OnLoginProcessListener listener) {
		listener.finishLoginProcess(loginUin != null ? 0 : -12);
	}

	public void ndEnterAccountManage(Context context, NdMiscCallbackListener.OnLoginProcessListener listener) {
		listener.finishLoginProcess(loginUin != null ? 0 : -12);
	}

	public String getLoginUin() {
		return loginUin;
	}

	public String getSessionId() {
		return sessionId;
	}

	/** Non-zero for a request that cannot be taken: no product id, or a price of 0 or less. */
	public int ndUniPayAsyn(NdBuyInfo buyInfo, Context context, NdMiscCallbackListener.OnPayProcessListener listener) {
		if (buyInfo.getProductId() == null || buyInfo.getProductId().isEmpty() || buyInfo.getProductPrice() <= 0) {
			return -1;
		}
		listener.finishPayProcess(paid ? 0 : PAY_UNPAID);
		return 0;
	}

	public void ndExit(NdPageCallbackListener.OnExitCompleteListener listener) {
		listener.onComplete();
	}

	public void ndPause(NdPageCallbackListener.OnPauseCompleteListener listener) {
		listener.onComplete();
	}
}
