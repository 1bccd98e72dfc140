/*
 * Looks up this app's own PackageInfo with no extra flags; NameNotFoundException is checked, so
 * the lookup must sit in a try.
 */
package com.fenmeno.wechatlock.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用信息
 */
public class AppUtil {

	/**
	 * The manifest's versionName, or "" when the package can't be read.
	 */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
