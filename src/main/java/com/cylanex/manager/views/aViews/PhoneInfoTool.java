/*
 * Static helpers that read device details from Build, the window and telephony services and the
 * package manager, and return them as short strings, most of them joined with colons. Several
 * helpers use reflection checks and catch blocks to fall back to older APIs or a default value
 * instead of throwing.
 */
package com.cylanex.manager.views.aViews;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.List;

public class PhoneInfoTool {
	
	/**
	 * Upper-cases only the first character, so "acme" becomes "Acme"; null or empty input gives
	 * "".
	 */
	private static String capitalize(String s) {
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	}
	
	
	public static String getDeviceName(){
		String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    // Avoids repeating the brand: manufacturer "acme" with model "acme X1" gives "Acme X1",
	    // and model "X1" also gives "Acme X1".
	    if (model.startsWith(manufacturer)) {
	        return capitalize(model);
	    } else {
	        return capitalize(manufacturer) + " " + model;
	    }
	}
	
	public static String getVersionDetail(){
		String sdkversion = "";
		try {
			// getField throws when SDK_INT is absent, which sends control to the older string
			// field.
			Build.VERSION.class.getField("SDK_INT");
			sdkversion = Build.VERSION.SDK_INT + "";
		} catch (Exception e) {
			sdkversion = Build.VERSION.SDK + "";
		}
		// Result has the form "SDK:RELEASE:CODENAME:INCREMENTAL".
		sdkversion += ":" + Build.VERSION.RELEASE + ":" + Build.VERSION.CODENAME + ":" + Build.VERSION.INCREMENTAL;  
		return sdkversion;
	}
	

	public static String getdisplaysize(Context context){
		int width, height;
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		try {
			Point size = new Point();
			// getMethod throws when getSize is absent, so the catch block takes the older getWidth
			// and getHeight path.
			Method m = Display.class.getMethod("getSize", Point.class);
			if (m != null){
				display.getSize(size);
				width = size.x;
				height = size.y;
			}else{
				width = display.getWidth();
				height = display.getHeight();
			}
		} catch (Exception e) {
			width = display.getWidth();
			height = display.getHeight();
		}
		return width + ":" + height;
	}
	
	public static boolean isSystemPackage(ApplicationInfo pInfo){
	    // Tests the FLAG_SYSTEM bit of the flags word.
	    return ((pInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}
	
	public static int getsdk(){
		int sdk;
		try {
			Build.VERSION.class.getField("SDK_INT");
			sdk = Build.VERSION.SDK_INT;
		} catch (Exception e) {
			try {
				sdk = Integer.parseInt(Build.VERSION.SDK);
			} catch (Exception e1) {
				// 10 is the last-resort value when neither field can be read as a number.
				sdk = 10;
			}
		}
		return sdk;
	}
	
	private static String getoperator(Context context){
		String operator = "unknown";
		try {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception leaves "unknown"; otherwise the SIM name is returned as the service
			// gives it.
			operator = tm.getSimOperatorName();
		} catch (Exception e) {}
		
		return operator;
	}
	
	public static final String INSTALL_TIME = "install_time";
	public static final String INSTALLed_APPS = "INSTALLed_APPS";
	
	public static String getinstalledpackages(Context context){
		String packagesinfo = "";
		try {
			PackageManager pm = context.getPackageManager();
			List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo applicationInfo : apps) {
				if (!isSystemPackage(applicationInfo)){
					// Each name gets a trailing colon, so two apps give "a.b:c.d:"; no apps, or an
					// exception, give "".
					packagesinfo += applicationInfo.packageName + ":"; 
				}
			}
		} catch (Exception e) {}
		return packagesinfo;
	}
	
}
