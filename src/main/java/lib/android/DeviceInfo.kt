package lib.android

import rs.lib.mp.Platform

object DeviceInfo {
    /** The smaller side of the screen is at least 600dp. */
    @JvmField
    var isTablet = Platform.getContext().resources.configuration.smallestScreenWidthDp >= 600

    /** The screen is at least 600dp wide as it is held now. */
    @JvmStatic
    val isWideScreen: Boolean
        get() = Platform.getContext().resources.configuration.screenWidthDp >= 600
}
