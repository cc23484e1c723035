/*
 * Drives the crop screen through its image picker. On start it must ask for an image; after any
 * picker result it must finish, returning either a file URI of the cropped image or no image at
 * all.
 */
package vn.galvalix.youdo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    /**
     * Builds and resumes the cropper and answers the picker request it started with the given
     * result. Returns its shadow so the caller can check the result it set.
     */
    private static ShadowActivity pick(int resultCode, Intent data) {
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class).setup().get();
        Intent picker = shadowOf(cropper).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(cropper).receiveResult(picker, resultCode, data);
        assertEquals(true, cropper.isFinishing());
        return shadowOf(cropper);
    }

    @Test
    public void cropsThePickedImageToTheThumbnailFrame() throws Exception {
        // The host's media store hands every picked image over as 100 x 100.
        ShadowActivity cropper = pick(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://host.media/images/1")));
        assertEquals(Activity.RESULT_OK, cropper.getResultCode());
        Uri cropped = cropper.getResultIntent().getData();
        assertEquals("file", cropped.getScheme());
        Bitmap thumb = BitmapFactory.decodeFile(cropped.getPath());
        assertEquals(100, thumb.getWidth());
        // A 100 x 100 picked image comes back 100 x 75: the width is kept and the height is cut to
        // a 4:3 frame.
        assertEquals(75, thumb.getHeight());
    }

    @Test
    public void cancelledOrEmptyPickReturnsNoImage() {
        assertEquals(Activity.RESULT_CANCELED, pick(Activity.RESULT_CANCELED, null).getResultCode());
        ShadowActivity empty = pick(Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, empty.getResultCode());
        // A result with no data URI still answers RESULT_OK, but with no result intent.
        assertNull(empty.getResultIntent());
    }
}
