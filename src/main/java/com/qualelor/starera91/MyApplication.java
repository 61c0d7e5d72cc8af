/*
 * Sets up the voice SDK when the application process starts. It builds a Properties object
 * carrying the app key, hands it with the application context to the Taldelor singleton, then
 * starts TaldelorService with the same context.
 */
package com.qualelor.starera91;

import android.app.Application;

import com.taldelor.api.Taldelor;

import java.util.Properties;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("voice api init ......");
	   Properties init_properties = new Properties(); 
	   init_properties.put("taldelor.app.appkey", 
					"YOUR_TALDELOR_APP_KEY");
	   
	    // Configured once in onCreate, before any activity starts; init runs before
	    // TaldelorService.appStart.
	    Taldelor taldelor = Taldelor.getInstance();
	    taldelor.init(this, init_properties);
	    TaldelorService.appStart(this);
 	}
}
