/*
 * Provides static helpers for two jobs: checking the app's signing certificate against expected
 * fingerprints, and asking users on devices with Huawei's system manager to allow the app in its
 * protected apps list. checkCode calls getcode, which hashes the first signing certificate into
 * lowercase hex, then compares that hash with each argument after getMyValue decodes it from
 * Base64. On a mismatch it closes the activity's task or exits the process. ifHuaweiAlert reads a
 * preference flag, checks with isCallable that Huawei's ProtectActivity resolves, and shows a
 * dialog whose button launches that activity through the shell command built by
 * huaweiProtectedApps and getUserSerial.
 */
package com.cylanex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cylanex.manager.services.annotation.KeepMe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

public class Utils implements KeepMe{

	// Compares the SHA-1 of the signing certificate with the Base64-encoded expected values
	public static boolean checkCode(Context context, Activity thisisNull, String... securetycode){
		try{
			String code = getcode(context);
			// A null hash means the certificate could not be read, and the check then passes
			// instead of closing the app.
			if(code == null)
				return true;
			// Both sides are lowercased, so an expected value written as uppercase hex still
			// matches the lowercase output of getcode.
			for(String cd: securetycode)
				if(code.toLowerCase().equals(getMyValue(cd).toLowerCase()))
					return true;
			// With an activity, finishAffinity closes it and the activities below it in the same
			// task; without one the whole process exits.
			if(thisisNull != null)
				thisisNull.finishAffinity();
			else
				System.exit(0);
			return false;
		}catch(Throwable e){
			// Any error thrown during the check, such as a null argument array, counts as a pass.
			return true;
		}
	}
	
	/**
	 * Decodes a Base64 string as UTF-8; if decoding throws, the input comes back unchanged, so a
	 * plain hex value can be passed as well.
	 */
	private static String getMyValue(String myval){
		try{
			return  new String(Base64.decode(myval.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
		}catch(Throwable r){
			return myval;
		}
	}
	
	/**
	 * Gets the current user's serial number by reflection on Process.myUserHandle and the user
	 * service's getSerialNumberForUser, returning an empty string when the service is missing or a
	 * reflective step fails.
	 */
	private static String getUserSerial(Context x){
		Object userManager = x.getSystemService(Context.USER_SERVICE);
		
		if(userManager == null)
			return "";
		try{
			Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[])null);
			// myUserHandle is static, so the receiver passed to invoke is ignored.
			Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class);
			// The parameter type comes from the runtime class of the handle object, so the handle
			// class never has to be named in the code.
			Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
			Long userSerial = (Long)getSerialNumberForUser.invoke(userManager, myUserHandle);

			if(userSerial != null) {
				return String.valueOf(userSerial);
			} else {
				return "";
			}		
		}catch(NoSuchMethodException nsme){
		}catch(IllegalArgumentException iae){
		}catch(InvocationTargetException ite){
		}catch(IllegalAccessException iae){
		}
		return "";
	}
	
	/**
	 * Returns the SHA-1 of the first signing certificate as 40 lowercase hex characters, or null
	 * when the package, digest or encoding lookup fails.
	 */
	private static String getcode(Context context) {
		 try
		    {
		         PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
		         // Only the first signature is hashed, and any other signers are ignored.
		         byte[] signature = info.signatures[0].toByteArray();
		         InputStream input = new ByteArrayInputStream(signature);
		         CertificateFactory cf = null;
		         try {
		             cf = CertificateFactory.getInstance("X509");
		         } catch (CertificateException e) {
		             e.printStackTrace();
		         }
		         X509Certificate c = null;
		         try {
		             c = (X509Certificate) cf.generateCertificate(input);
		         } catch (CertificateException e) {
		             e.printStackTrace();
		         }
		        
		          MessageDigest md1 = MessageDigest.getInstance("SHA1");
		          // The digest covers the whole DER encoding of the certificate, not only its
		          // public key.
		          byte[] publicKey1 = md1.digest(c.getEncoded());
		          StringBuffer hexString1 = new StringBuffer();
		          for (int i=0; i<publicKey1.length; i++) {
		            // Masking with 0xFF turns the signed byte into 0 to 255, and values below 16
		            // get a leading zero, so byte 0x0A becomes "0a" rather than "a" and every byte
		            // stays two digits.
		            String appendString = Integer.toHexString(0xFF & publicKey1[i]);
		            if(appendString.length()==1) hexString1.append("0");
		            hexString1.append(appendString);
		          }
		         return hexString1.toString();
		        

		     }
		     catch (PackageManager.NameNotFoundException e1){
		         e1.printStackTrace();
		     }
		     catch (NoSuchAlgorithmException e){
		         e.printStackTrace();
		     }
		     catch (CertificateEncodingException e)
		     {
		         e.printStackTrace();
		     }
		return null;
		 
		 
	}

	
	 /**
	  * Opens Huawei's protected apps screen by running an am start shell command; on API 17 and
	  * later the current user's serial is added with --user, and launch errors are ignored.
	  */
	 private static void huaweiProtectedApps(Context context) {
         try {
             String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                 cmd += " --user " + getUserSerial(context);
             }
             Runtime.getRuntime().exec(cmd);
         } catch (IOException ignored) {
         }
     }
   
   
     public static void ifHuaweiAlert(final Context context) {
         final SharedPreferences settings = context.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
         final String saveIfSkip = "skipProtectedAppsMessage";
         boolean skipMessage = settings.getBoolean(saveIfSkip, false);
         // The prompt appears only while the skip flag is unset.
         if (!skipMessage) {
             final SharedPreferences.Editor editor = settings.edit();
             Intent intent = new Intent();
             intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
             if (isCallable(intent, context)) {
                 final CheckBox dontShowAgain = new CheckBox(context);
                 dontShowAgain.setText("Do not show again");
                 dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                         // The checkbox writes its state at once, so unchecking it after checking
                         // it clears the flag again.
                         editor.putBoolean(saveIfSkip, isChecked);
                         editor.apply();
                     }
                 });
                   
                 new AlertDialog.Builder(context)
                         .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Huawei Protected Apps")
                            .setMessage(String.format("this app requires to be enabled in 'Protected Apps' to function properly.%n"))
                            .setView(dontShowAgain)
                            .setPositiveButton("Protected Apps", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    huaweiProtectedApps(context);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null).show();
               
             } else {
                 // When the activity does not resolve, the flag is set, so later calls return
                 // without querying the package manager again.
                 editor.putBoolean(saveIfSkip, true);
                 editor.apply();
             }
         }
     }
   
     /**
      * True when at least one activity matches the intent under the default-only match rule.
      */
     private static boolean isCallable(Intent intent, Context context) {
         List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
         return list.size() > 0;
     }


	
}
