/*
 * Holds the app's custom permission names as string constants, nested under a permission class.
 */
package com.alterio.lovedance.auditionmobile;

public final class Manifest {
	public static final class permission {
		public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
		public static final String C2D_MESSAGE = "com.alterio.lovedance.auditionmobile.C2D_MESSAGE";
	}
}
