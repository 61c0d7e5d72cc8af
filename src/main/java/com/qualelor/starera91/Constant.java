/*
 * Holds a fixed numeric application id and a key string as static constants.
 */
package com.qualelor.starera91;

public class Constant {
	public final static int appID_91Bean = 115184;
	public final static String appKEY_91Bean = "YOUR_APP_KEY";
}
