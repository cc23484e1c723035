/*
 * Shows images in ImageViews and prefetches them through one Picasso instance, built on first use
 * and shared by every method. displayImage handles a null URL and one fixed URL with local
 * drawables, rewrites asset URLs, then requests with placeholder and error images. Each load goes
 * through getRequestCreator, where blank URLs become empty requests. Prefetches from
 * loadImage(Context, String) carry a tag, so cancelDownload can stop them without touching display
 * requests.
 */
package vn.galvalix.youdo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.concurrent.Executors;

import vn.galvalix.youdo.R;

public class PicassoImageLoader {

	/**
	 * Null until getPicasso first runs, so cancelDownload does nothing before any image has been
	 * requested.
	 */
	private static Picasso picasso = null;

	public static void cancelDownload() {
		if (picasso != null) {
			// Only requests tagged by loadImage(Context, String) are cancelled.
			picasso.cancelTag("TAG_DOWNLOAD");
		}
	}

	public static void displayImage(String imageUrl, ImageView imageView) {
		displayImage(imageUrl, imageView, R.drawable.bg_video_sample,
				R.drawable.bg_video_sample,
				R.drawable.bg_video_sample, null);
	}

	public static void displayImage(String imageUrl, ImageView imageView,
			int defaultImage, int errorImage, int defaultImageEmpty,
			Callback callback) {
		if (imageView == null) { return; }
		// A null URL shows defaultImage directly and never reaches Picasso.
		if (imageUrl == null) {
			imageView.setImageResource(defaultImage);
		} else if ("https://s3-ap-southeast-1.amazonaws.com/paktorprod/logo.png".equalsIgnoreCase(imageUrl)) {
			imageView.setImageResource(R.drawable.bg_video_sample);
		} else {
			if (imageUrl.startsWith("assets://")) {
				imageUrl = imageUrl.replace("assets://", "file:///android_asset/");
			}
			RequestCreator requestCreator = getRequestCreator(
					imageView.getContext(), imageUrl);
			if (imageUrl != null) {
				try {
					requestCreator.priority(Picasso.Priority.HIGH)
							.placeholder(defaultImageEmpty).error(errorImage)
							.into(imageView, callback);
				} catch (Exception e) {
					// A failed request is only logged, so the view keeps whatever image it had.
					Log.e("", imageView + "/" + callback);
				}
			}
		}
	}

    private static Picasso getPicasso(Context context) {
		if (picasso == null) {
            // The cached pool creates threads as needed and reuses idle ones.
            picasso = new Picasso.Builder(context).executor(Executors.newCachedThreadPool()).build();
		}
		return picasso;
	}

	private static RequestCreator getRequestCreator(Context context,
			String url) {
		// A blank or whitespace-only URL gives a request with no image, which only sets the
		// placeholder.
		if (url == null || url.trim().equals("")) {
			return getPicasso(context).load((String) null);
		} else {
			// RGB_565 uses 2 bytes per pixel instead of 4 and drops transparency; noFade shows the
			// image without an animation.
			return getPicasso(context).load(url).noFade().config(Bitmap.Config.RGB_565);
		}
	}

	public static void loadImage(Context context, String url) {
		// fetch downloads into Picasso's cache with no view.
		getRequestCreator(context, url).tag("TAG_DOWNLOAD").fetch();
	}

	public static void loadImage(Context context, String url, Target target) {
		// The Target receives the bitmap or failure callbacks instead of a view.
		getRequestCreator(context, url).into(target);
	}
}
