/*
 * Holds the details another app passes in when it launches this one, read from the launching
 * intent's string extras, and launches that app's callback activity afterwards. getInvokeBundle
 * builds a Bundle with the same extra keys the constructor reads.
 */
package com.belnovio.android.model;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.belnovio.android.util.AnalyticsHelper;
import com.belnovio.android.util.Utility;

public class AppInvoke {
	public String appName;
	public String packageName;
	public String callBackClass;
	public boolean confirmQuit = true;
	public AppInvoke(Activity context)
	{
		Intent intent = context.getIntent();
		appName = intent.getStringExtra("appName");
		// Without an appName the launch is not treated as an invocation: the other fields stay
		// null, confirmQuit stays true and no analytics event is sent.
		if(Utility.stringIsEmpty(appName))
			return;
		
		packageName = intent.getStringExtra("packageName");
		callBackClass = intent.getStringExtra("callBackClass");
		String strConfirmQuit = intent.getStringExtra("confirmQuit");
		// Only the exact string "false" turns confirmation off; a missing or different value keeps
		// true.
		if("false".equals(strConfirmQuit)) {
			confirmQuit = false;
		}
		Utility.postInUIThread(new Runnable() {
			@Override
			public void run() {
				AnalyticsHelper.onEvent(Utility.getCurrentContext(), "AppInvoke", appName);
			}
		}, 500l);
	}
	
	public void invokeCallback(Context context, Bundle data)
	{
		try
		{
			// Needs both the package and the callback class, and the target activity must be
			// exported. A lookup failure, such as an unknown component, is caught and printed.
			if(context != null && !Utility.stringIsEmpty(packageName) && !Utility.stringIsEmpty(callBackClass))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				ComponentName cn = new ComponentName(packageName, callBackClass);
				ActivityInfo info = context.getPackageManager().getActivityInfo(cn, 0);
				if(info == null || !info.exported)
				{
					return;
				}
				intent.setComponent(cn);
				if(data != null)
				{
					intent.putExtras(data);
				}
				context.startActivity(intent);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	public static Bundle getInvokeBundle(String appName, String packageName, String callBackClass)
	{
		return getInvokeBundle(appName, packageName, callBackClass, true);
	}
	public static Bundle getInvokeBundle(String appName, String packageName, String callBackClass, boolean confirmQuit)
	{
		Bundle bundle = new Bundle();
		bundle.putString("appName", appName);
		bundle.putString("packageName", packageName);
		bundle.putString("callBackClass", callBackClass);
		// Writes the flag only when false, matching the constructor's default of true.
		if(!confirmQuit)
			bundle.putString("confirmQuit", "false");
		return bundle;
	}
}
