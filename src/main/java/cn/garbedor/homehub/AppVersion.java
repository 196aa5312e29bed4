/*
 * Reads this package's version name and code, with fallbacks when either is unavailable, and
 * builds an agent string from a fixed prefix, a caller-supplied component and the version name.
 */
package cn.garbedor.homehub;

import android.content.Context;

final class AppVersion {
    final String name;

    final int code;

    private AppVersion(String name, int code) {
        this.name = name;
        this.code = code;
    }

    static AppVersion read(Context context) {
        try {
            android.content.pm.PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // getLongVersionCode exists from Android P; older releases use the int field.
            long versionCode = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            return new AppVersion(
                    packageInfo.versionName == null ? "版本信息暂不可用" : packageInfo.versionName,
                    versionCode > Integer.MAX_VALUE ? 0 : (int) versionCode);
        } catch (Exception ignored) {
            // Any lookup failure yields the placeholder name and code 0 instead of throwing.
            return new AppVersion("版本信息暂不可用", 0);
        }
    }

    static String name(Context context) {
        return read(context).name;
    }

    static String agent(Context context, String component) {
        // Each call queries the package manager again; nothing is cached.
        return "MiaoHome-" + component + "/" + name(context);
    }
}
