/* Stand-in for the 91 platform SDK: see NdCommplatform. It keeps whether the toolbar is shown. */
package com.nd.commplatform.gc.widget;

import android.content.Context;

public class NdToolBar {
	private boolean shown;

	public static NdToolBar create(Context context, int place) {
		return new NdToolBar();
	}

	public void show() {
		shown = true;
	}

	public boolean isShown() {
		return shown;
	}
}
