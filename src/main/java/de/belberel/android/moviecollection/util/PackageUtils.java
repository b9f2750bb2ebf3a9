/*
 * Checks whether any installed application's package name equals the Java package name of a given
 * class.
 */
package de.belberel.android.moviecollection.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

public final class PackageUtils {

	public static final class AppInstalledCheck {

		public static final boolean isInstalled(final Context context, Class<?> mainActivity) {
			final PackageManager packageManager = context.getPackageManager();
			final List<ApplicationInfo> packages = packageManager
					.getInstalledApplications(PackageManager.GET_META_DATA);
			for (final ApplicationInfo packageInfo : packages) {
				if (packageInfo.packageName.equals(mainActivity.getPackage().getName())) {
					return true;
				}
			}
			return false;
		}
	}
}
