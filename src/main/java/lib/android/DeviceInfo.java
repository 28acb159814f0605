package lib.android;

import android.content.Context;

// TEMPORARY (area D's) until area-D lands
public class DeviceInfo {
    public static boolean isTablet;

    public static void init(Context context) {
        isTablet = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
