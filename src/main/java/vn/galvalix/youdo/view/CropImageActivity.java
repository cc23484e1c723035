/*
 * Runs a one-step flow: onCreate launches the picker, and onActivityResult decodes the chosen
 * image, crops it with cropCenter, writes it through Util.writeBitmap and finishes with the
 * result. Every branch of onActivityResult ends in finish, so the activity never stays on screen
 * after the picker returns.
 */
package vn.galvalix.youdo.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

import vn.galvalix.youdo.utils.Util;

/**
 * Picks an image with the system picker, crops its centre to the 4:3 frame of a video thumbnail
 * and returns the written file as a file Uri. A cancelled pick returns RESULT_CANCELED; a pick
 * without an image returns RESULT_OK with no data.
 */
public class CropImageActivity extends Activity {
    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation. After a recreation the picker is already open, and its result
        // still arrives here.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
        } else if (data == null || data.getData() == null) {
            setResult(RESULT_OK);
        } else {
            try {
                // Decodes the whole image at full size before cropping.
                Bitmap photo = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                String path = Util.writeBitmap(cropCenter(photo), this);
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
            } catch (Exception e) {
                Log.e("CropImageActivity", "crop", e);
                // A failed decode or write gives the same result as a pick without an image:
                // RESULT_OK with no data.
                setResult(RESULT_OK);
            }
        }
        finish();
    }

    /**
     * The largest centred 4:3 part of the photo.
     */
    private static Bitmap cropCenter(Bitmap photo) {
        int width = photo.getWidth();
        int height = photo.getHeight();
        // cropWidth is the smaller of the full width and what 4:3 allows for the full height. A
        // 1000x500 photo gives cropWidth 666, less than 1000, so cropHeight is the full 500 and
        // the x offset is 167. A 400x600 photo gives cropWidth 400, not less than the width, so
        // cropHeight is min(600, 300) = 300 and the y offset is 150.
        int cropWidth = Math.min(width, height * 4 / 3);
        int cropHeight = cropWidth < width ? height : Math.min(height, width * 3 / 4);
        return Bitmap.createBitmap(photo, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }
}
