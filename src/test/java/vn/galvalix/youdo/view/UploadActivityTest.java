/*
 * Drives the upload screen end to end against the test backend: Facebook login, loading
 * categories, picking or receiving a shared video, cropping a thumbnail, previewing and form
 * checks before the upload service starts. The public static helpers open, login, pickVideo,
 * fillForm and startUpload each perform one user step, and
 * validUploadShowsProgressAndStartsTheService chains them. The upload action checks login first,
 * then title, description, category and finally the video. Preferences written by login are read
 * back through pref, and results that arrive later are polled with Host.waitFor.
 */
package vn.galvalix.youdo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.facebook.login.widget.LoginButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import vn.galvalix.youdo.Host;
import vn.galvalix.youdo.R;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {
    /**
     * The application from Host.start(), used for resources, preferences and the started-service
     * queue.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    public static UploadActivity open(Intent intent) throws Exception {
        UploadActivity activity = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        Spinner categories = (Spinner) activity.findViewById(R.id.sp_cat);
        // Item 0 is the hint, so a count above 1 means the backend's categories have arrived.
        Host.waitFor(() -> categories.getAdapter().getCount() > 1);
        return activity;
    }

    /** Signs in with Facebook and waits for the backend's answer. */
    public static void login(UploadActivity activity) throws Exception {
        activity.findViewById(R.id.btn_login_fb).performClick();
        // Idles the main looper so the work queued by the click runs before polling.
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog must be non-null here, so the login must have shown a dialog. The wait
        // ends when that dialog is closed.
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication()).getString(key, "");
    }

    /** Picks a video through the picker as a person would; returns its first frame. */
    public static Bitmap pickVideo(UploadActivity activity, String name) throws Exception {
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // Host.addVideo registers a video whose first frame is this 320 x 240 bitmap and returns
        // its URI.
        Uri video = Host.addVideo(name, frame);
        activity.findViewById(R.id.btn_chose_video).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("video/mp4", picker.getType());
        // Answers the picker as a person would, with the video's URI as the result data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(video));
        return frame;
    }

    /** Fills in the form: title, description and the second category. */
    public static void fillForm(UploadActivity activity) {
        ((EditText) activity.findViewById(R.id.tv_title)).setText("My title");
        ((EditText) activity.findViewById(R.id.tv_description)).setText("My description");
        ((Spinner) activity.findViewById(R.id.sp_cat)).setSelection(2);
        // Idling lets the spinner report its new selection before the next step reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the upload action; returns the service intent it started. */
    public static Intent startUpload(UploadActivity activity) {
        // The upload action is the menu item with id action_settings.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // This is null when the action started no service, as uploadChecksLoginThenTheFormInOrder
        // expects.
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    static Bitmap shownBitmap(ImageView view) {
        // Throws ClassCastException unless the view holds a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void opensWithTheLoginPanelAndTracksTheScreen() throws Exception {
        UploadActivity activity = open(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sv_upload).getVisibility());
        assertEquals(R.drawable.btn_upload_selected,
                shadowOf(activity.findViewById(R.id.btn_home).getBackground()).getCreatedFromResId());

        // Gaining focus is what sizes the Facebook icon. A 40 px wide icon gets bounds 58 px wide,
        // since the product with 1.45 is cut to an int. The left padding comes from
        // fb_margin_override_lr.
        activity.onWindowFocusChanged(true);
        LoginButton button = (LoginButton) activity.findViewById(R.id.btn_login_fb);
        Drawable icon = button.getCompoundDrawables()[0];
        assertEquals((int) (icon.getIntrinsicWidth() * 1.45f), icon.getBounds().width());
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_lr), button.getPaddingLeft());

        Host.waitFor(() -> Host.analyticsHit("t=screenview", "cd=UploadActivity"));
    }

    @Test
    public void socialAndPersonalButtonsAreComingSoon() throws Exception {
        UploadActivity activity = open(null);
        for (int id : new int[]{R.id.btn_social, R.id.btn_persional}) {
            // Reset so each check sees the toast from its own click, not from the previous
            // button's.
            ShadowToast.reset();
            activity.findViewById(id).performClick();
            assertEquals("coming soon", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void facebookLoginStoresTheProfileAndShowsTheForm() throws Exception {
        UploadActivity activity = open(null);
        login(activity);
        // The stored profile is the Facebook JSON, and the backend's user id is kept as text
        // holding a positive number.
        assertTrue(pref("KEY_SAVE_DATA_FB").contains("\"birthday\":\"05/20/1990\""));
        assertTrue(pref("KEY_SAVE_DATA_FB").contains("\"gender\":\"male\""));
        assertTrue(Long.parseLong(pref("KEY_USER_YOUDO_ID")) > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.rl_login).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sv_upload).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // With login done, the first failing check is now the empty title.
        assertEquals(activity.getString(R.string.invalid_title), Host.shownMessage(activity));
    }

    @Test
    public void loginRefusedByTheBackendShowsItsMessage() throws Exception {
        File profile = File.createTempFile("profile", ".json");
        Files.write(profile.toPath(), "{\"name\": \"No Id\"}".getBytes());
        // Points the login at a profile with no id, which the backend refuses with its own
        // message.
        System.setProperty("youdo.fb.profile", profile.getPath());
        UploadActivity activity = open(null);
        login(activity);
        assertEquals("The Facebook profile has no id", Host.shownMessage(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_login).getVisibility());
    }

    @Test
    public void loginWithoutABackendShowsAnError() throws Exception {
        UploadActivity activity = open(null);
        // Port 0 takes a free port, and closing the socket at the end of the try leaves nothing
        // listening there, so the backend URL gets no connection. The trailing slash keeps paths
        // appended to it valid.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("youdo.backend", "http://localhost:" + closed.getLocalPort() + "/");
        }
        login(activity);
        // This lowercase error text differs from the one shown for a failed video pick.
        assertEquals("something went error :(", Host.shownMessage(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_login).getVisibility());
    }

    @Test
    public void cancelledOrFailedFacebookLoginIsToasted() throws Exception {
        UploadActivity activity = open(null);
        // A cancelled Facebook result under the login button's request code is toasted as a
        // cancel.
        activity.onActivityResult(LoginButton.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("Login cancelled by user!", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_login_fb).performClick();
        // With the profile property cleared, the login the looper then runs fails: its dialog
        // closes and the failure is toasted.
        System.clearProperty("youdo.fb.profile");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Login unsuccessful!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // A second attempt fails at once, toasting without the looper being idled.
        activity.findViewById(R.id.btn_login_fb).performClick();
        assertEquals("Login unsuccessful!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_login).getVisibility());
    }

    @Test
    public void cachedTokenShowsTheFormAndChecksTheProfileAgain() throws Exception {
        login(open(null));
        // Removes the backend id while the Facebook token stays cached, to test how the reopened
        // screen recovers.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("KEY_USER_YOUDO_ID").commit();
        UploadActivity again = Robolectric.buildActivity(UploadActivity.class).setup().get();
        // The cached token alone shows the form right away; the id is fetched from the backend
        // afterwards.
        assertEquals(View.VISIBLE, again.findViewById(R.id.sv_upload).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.rl_login).getVisibility());
        Host.waitFor(() -> !pref("KEY_USER_YOUDO_ID").isEmpty());

        // The backend refuses a cached profile without an id, which sends the screen back to the
        // login panel.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_SAVE_DATA_FB", "{\"name\":\"No Id\"}").commit();
        UploadActivity refused = Robolectric.buildActivity(UploadActivity.class).setup().get();
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, refused.findViewById(R.id.rl_login).getVisibility());
        assertEquals(View.GONE, refused.findViewById(R.id.sv_upload).getVisibility());
    }

    @Test
    public void categoriesComeFromTheBackendAfterTheHint() throws Exception {
        Spinner spinner = (Spinner) open(null).findViewById(R.id.sp_cat);
        // Six items: the hint plus five categories from the backend, the first of them Music.
        assertEquals(6, spinner.getCount());
        assertEquals(app.getString(R.string.hint_categories), spinner.getAdapter().getItem(0));
        assertEquals("Music", spinner.getAdapter().getItem(1));
    }

    @Test
    public void pickedVideoGivesItsFrameAsThumbnail() throws Exception {
        UploadActivity activity = open(null);
        Bitmap frame = pickVideo(activity, "picked.mp4");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_play).getVisibility());
        // sameAs compares size and every pixel, so the shown thumbnail is exactly the video's
        // first frame.
        assertTrue(frame.sameAs(shownBitmap((ImageView) activity.findViewById(R.id.img_video_thumb))));
        File thumb = new File(android.os.Environment.getExternalStorageDirectory(), "vn.galvalix.youdo/youdo_thumb.png");
        // The frame is also written as youdo_thumb.png under the package folder in external
        // storage.
        assertTrue(thumb.length() > 0);
    }

    @Test
    public void failingVideoPickOrShareShowsAnError() throws Exception {
        // No video is registered under this URI, so reading it fails.
        Uri unknown = Uri.parse("content://nobody/1");
        UploadActivity activity = open(null);
        activity.findViewById(R.id.btn_chose_video).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(unknown));
        assertEquals("Something went error :(", Host.shownMessage(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.img_play).getVisibility());

        // A shared stream with the same URI fails the same way when the screen opens.
        UploadActivity shared = open(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, unknown));
        assertEquals("Something went error :(", Host.shownMessage(shared));
        assertEquals(View.GONE, shared.findViewById(R.id.img_play).getVisibility());
    }

    @Test
    public void sharedVideoIsShownLikeAPickedOne() throws Exception {
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // Solid green, so a blank or default bitmap cannot pass for this frame.
        frame.eraseColor(0xff00ff00);
        Uri video = Host.addVideo("shared.mp4", frame);
        UploadActivity activity = open(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, video));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_play).getVisibility());
        assertTrue(frame.sameAs(shownBitmap((ImageView) activity.findViewById(R.id.img_video_thumb))));
    }

    @Test
    public void thumbnailComesFromTheCropperScaledToTheForm() throws Exception {
        UploadActivity activity = open(null);
        login(activity);
        activity.findViewById(R.id.btn_select_thumb).performClick();
        // Without a video, the thumbnail button only shows this message and starts nothing.
        assertEquals("Vui lòng chọn video trước!", Host.shownMessage(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        pickVideo(activity, "thumb.mp4");
        activity.findViewById(R.id.btn_select_thumb).performClick();
        Intent cropper = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), cropper.getComponent().getClassName());
        // A cropper result with no data URI opens the cropper again.
        shadowOf(activity).receiveResult(cropper, Activity.RESULT_OK, new Intent());
        assertEquals(CropImageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(cropper, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The shown thumbnail is scaled to the form's width less 150 px. In a 1000 px wide form,
        // the 400 x 300 photo is shown 850 px wide.
        int width = activity.findViewById(R.id.sv_upload).getWidth() - 150;
        assertEquals(width, shownBitmap((ImageView) activity.findViewById(R.id.img_video_thumb)).getWidth());
        fillForm(activity);
        // The upload is given the cropped photo's own file path.
        assertEquals(photo.getPath(), startUpload(activity).getStringExtra("KEY_THUMB_PATH"));
    }

    @Test
    public void previewPlaysTheVideoAndReturnsToTheThumbnail() throws Exception {
        UploadActivity activity = open(null);
        pickVideo(activity, "preview.mp4");
        View thumb = activity.findViewById(R.id.img_video_thumb);
        View video = activity.findViewById(R.id.video_content_body);
        thumb.performClick();
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, thumb.getVisibility());
        video.performClick();
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.VISIBLE, thumb.getVisibility());

        activity.findViewById(R.id.img_play).performClick();
        assertEquals(View.VISIBLE, video.getVisibility());
        // Three seconds of looper time are enough for the preview to end on its own and give way
        // to the thumbnail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.VISIBLE, thumb.getVisibility());
    }

    @Test
    public void uploadChecksLoginThenTheFormInOrder() throws Exception {
        UploadActivity activity = open(null);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Without login, the login message comes first, before any field is checked.
        assertEquals(activity.getString(R.string.invalid_login), Host.shownMessage(activity));
        login(activity);
        int[] fields = {R.id.tv_title, R.id.tv_description};
        int[] messages = {R.string.invalid_title, R.string.invalid_description, R.string.invalid_categories};
        // Each pass expects the next message and then fills the field it names. i = 0 wants the
        // title, i = 1 the description, and i = 2 the category, which has no text field.
        for (int i = 0; i < messages.length; i++) {
            shadowOf(activity).clickMenuItem(R.id.action_settings);
            assertEquals(activity.getString(messages[i]), Host.shownMessage(activity));
            if (i < fields.length) {
                ((EditText) activity.findViewById(fields[i])).setText("filled");
            }
        }
        ((Spinner) activity.findViewById(R.id.sp_cat)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(activity.getString(R.string.invalid_file), Host.shownMessage(activity));
        // The file check fails last, and no upload service has been started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void validUploadShowsProgressAndStartsTheService() throws Exception {
        UploadActivity activity = open(null);
        login(activity);
        fillForm(activity);
        pickVideo(activity, "valid.mp4");
        Intent service = startUpload(activity);
        assertEquals("My title", service.getStringExtra("KEY_TITLE"));
        assertEquals("My description", service.getStringExtra("KEY_DESCRIPTION"));
        // Spinner position 2 yields category id 2 with the test backend's categories.
        assertEquals(2, service.getLongExtra("KEY_CAT_ID", 0));
        assertEquals(Long.parseLong(pref("KEY_USER_YOUDO_ID")), service.getLongExtra("KEY_USER_ID", 0));
        assertTrue(service.getStringExtra("KEY_VIDEO_PATH").endsWith("valid.mp4"));
        // The progress dialog stays up and the screen stays open while the service runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }
}
