/*
 * String constants, each equal to its own name, so a stored or logged value shows directly which
 * constant produced it.
 */
package vn.galvalix.youdo.utils;

public class Constants {

	public static final String KEY_SAVE_DATA_FB = "KEY_SAVE_DATA_FB";
	public static final String KEY_VIDEO_PATH = "KEY_VIDEO_PATH";
	public static final String KEY_THUMB_PATH = "KEY_THUMB_PATH";
	public static final String KEY_USER_ID = "KEY_USER_ID";
	public static final String KEY_CAT_ID = "KEY_CAT_ID";
	public static final String KEY_DESCRIPTION = "KEY_DESCRIPTION";
	public static final String KEY_TITLE = "KEY_TITLE";
	public static final String KEY_USER_YOUDO_ID = "KEY_USER_YOUDO_ID";
}
