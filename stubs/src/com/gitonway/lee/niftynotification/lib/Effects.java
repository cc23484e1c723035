/* Stand-in for NiftyNotification's Effects (not served; see NiftyNotificationView). */
package com.gitonway.lee.niftynotification.lib;

public enum Effects {
    thumbSlider
}
