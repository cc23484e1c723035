/*
 * Lets a signed-in user pick or receive a video, choose a cropped thumbnail and a category, fill
 * in a title and description, and hand all of it to a background upload service. A Facebook login
 * produces a profile that is stored in preferences and then checked against the backend; only a
 * positive backend code sets isLogin, which gates the upload action. videoPath, thumbPath and
 * idCategory are shared by the share-intent path in onCreate, the picker results in
 * onActivityResult, the validation in checkValidate and the service extras in
 * processingDialogEvent. The upload can only start after login succeeds, a category list has
 * loaded and a category other than the hint is selected, and a video has been chosen.
 */
package vn.galvalix.youdo.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.gitonway.lee.niftynotification.lib.Effects;
import com.gitonway.lee.niftynotification.lib.NiftyNotificationView;
import com.google.gson.Gson;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import vn.galvalix.youdo.R;
import vn.galvalix.youdo.http.APIAuthen;
import vn.galvalix.youdo.http.UploadVideo;
import vn.galvalix.youdo.model.Category;
import vn.galvalix.youdo.model.fb.FacebookResponse;
import vn.galvalix.youdo.model.fb.ResponseAPI;
import vn.galvalix.youdo.task.UploadService;
import vn.galvalix.youdo.utils.GAUtils;
import vn.galvalix.youdo.utils.PreferenceUtils;
import vn.galvalix.youdo.utils.Util;

public class UploadActivity extends AppCompatActivity {

    private CallbackManager callbackManager;
    private ImageButton btnHome;
    private ImageButton btnSocial;
    private ImageButton btnPersonal;
    private ImageView imgThumb;
    private Button btnChoseThumb;
    private EditText tvTitle;
    private EditText tvDescription;
    private Spinner spCategories;
    private Button btnChoseVideo;
    private Activity activity;
    /**
     * Request code for the video picker; onActivityResult routes it to the video branch, and any
     * code other than the two request codes here is passed to the Facebook CallbackManager.
     */
    private final int SELECT_VIDEO = 710;
    private final int SELECT_PHOTO = 6789;
    /**
     * Filesystem path read from the MediaStore "_data" column, set by the share intent or the
     * picker; it stays null until one of those succeeds and is checked before cropping, playback
     * and upload.
     */
    private String videoPath;
    private ProgressDialog dialog;
    /**
     * Set to true only in updateViewLogin when the backend answers with a positive code; the
     * upload menu action refuses to run while it is false.
     */
    private boolean isLogin;
    private LoginButton fbLoginButton;
    private ScrollView svUpload;
    private RelativeLayout rlLogin;
    private ImageView imgPlay;
    private TextureVideoView textureVideoView;
    private LinearLayout llBottom;
    private GAUtils gaUtils;
    private final String LOG_TAG = this.getClass().getSimpleName();
    /**
     * Backing list of the spinner adapter: entry 0 is the hint text and category i sits at
     * position i + 1.
     */
    private List<String> cat;
    private Category[] categories;
    /**
     * -1 before the category list has loaded, 0 while the hint entry is selected, otherwise the
     * spinner position; checkValidate rejects both -1 and 0.
     */
    private int idCategory = -1;
    private Intent intentService;
    /**
     * Static so getCircleProgressView can reach the progress view of the most recently opened
     * upload dialog without holding the activity.
     */
    private static CircleProgressView mCircleView;
    private Button btnCancel;
    /**
     * Path of the thumbnail sent to the service: a bitmap file written from the picked video, or
     * the path part of the cropped image Uri.
     */
    private String thumbPath;
    /**
     * Prevents a second tap on the thumbnail or play icon from restarting playback while a video
     * is already playing.
     */
    private boolean isPlayVideo = false;

    /**
     * Takes a SHA digest of the first signing certificate, Base64-encodes it and logs it; it
     * returns after the first signature and yields an empty string when there are no signatures or
     * the lookup or algorithm fails.
     */
    private String getFbKeyHash(Activity activity) {
        final String TAG = "YourKeyHashFB: ";
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = Base64.encodeToString(md.digest(), 0);
                Log.e(TAG, keyHash);
                return keyHash;
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized before the CallbackManager is created and before setContentView
        // inflates the layout that holds the LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // Its return value is discarded, so the hash only reaches the log.
        getFbKeyHash(activity);
        setContentView(R.layout.activity_upload);
        getSupportActionBar().setTitle("");
        // Assigned here, after the key-hash call; every listener and task set up below uses this
        // field as its context.
        activity = UploadActivity.this;
        isLogin = false;
        gaUtils = new GAUtils(activity, LOG_TAG);

        this.imgThumb = (ImageView) findViewById(R.id.img_video_thumb);
        this.btnChoseThumb = (Button) findViewById(R.id.btn_select_thumb);
        this.tvTitle = (EditText) findViewById(R.id.tv_title);
        this.tvDescription = (EditText) findViewById(R.id.tv_description);
        this.spCategories = (Spinner) findViewById(R.id.sp_cat);
        this.imgPlay = (ImageView) findViewById(R.id.img_play);
        this.btnChoseVideo = (Button) findViewById(R.id.btn_chose_video);
        this.rlLogin = (RelativeLayout) findViewById(R.id.rl_login);
        this.svUpload = (ScrollView) findViewById(R.id.sv_upload);
        this.llBottom = (LinearLayout) findViewById(R.id.ll_bottom);
        this.textureVideoView = (TextureVideoView) findViewById(R.id.video_content_body);

        // When playback ends, the view goes back to the thumbnail and play icon.
        textureVideoView.setListener(new TextureVideoView.MediaPlayerListener() {
            @Override
            public void onVideoPrepared() {
            }

            @Override
            public void onVideoEnd() {
                reSetView();
                System.gc();
            }
        });

        // Tapping the playing video stops it and shows the thumbnail again.
        textureVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reSetView();
                textureVideoView.stop();
            }
        });

        this.fbLoginButton = (LoginButton) findViewById(R.id.btn_login_fb);
        fbLoginButton.setReadPermissions(Arrays.asList("public_profile, email, user_birthday"));
        // Receives the login results that onActivityResult forwards to callbackManager in its
        // default branch.
        fbLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // Fetches the profile with the new token; a successful response is stored as JSON
                // under KEY_SAVE_DATA_FB, and updateViewLogin reads it back from there to sign in
                // to the backend.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A failed request, as on a network error, has no JSON object.
                        if (response.getJSONObject() == null) {
                            dialog.dismiss();
                            Toast.makeText(activity, "Login unsuccessful!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        String data = response.getJSONObject().toString();
                        FacebookResponse facebookResponse = new Gson().fromJson(data, FacebookResponse.class);
                        PreferenceUtils.getInstant(activity).putData("KEY_SAVE_DATA_FB", facebookResponse);
                        updateViewLogin();
                    }
                });
                Bundle parameters = new Bundle();
                // These fields make up the JSON that is parsed into FacebookResponse.
                parameters.putString("fields", "id,name,email,gender, birthday");
                request.setParameters(parameters);
                request.executeAsync();
                // The progress dialog opens once the request is under way; the failure branch
                // above or updateViewLogin dismisses it.
                showDialogLogin();
            }

            @Override
            public void onCancel() {
                Toast.makeText(activity, "Login cancelled by user!", Toast.LENGTH_LONG).show();
                System.out.println("Facebook Login failed!!");
            }

            @Override
            public void onError(FacebookException e) {
                Toast.makeText(activity, "Login unsuccessful!", Toast.LENGTH_LONG).show();
                System.out.println("Facebook Login failed!!");
            }
        });

        // The form is visible by default, and the login panel replaces it below when no token is
        // cached.
        rlLogin.setVisibility(View.GONE);
        svUpload.setVisibility(View.VISIBLE);

        // With a cached token the form is shown straight away and the stored profile is checked
        // against the backend again; the login panel comes back if that fails. Without one, only
        // the login panel is visible.
        if (AccessToken.getCurrentAccessToken() != null) {
            showDialogLogin();
            updateViewLogin();
        } else {
            rlLogin.setVisibility(View.VISIBLE);
            svUpload.setVisibility(View.GONE);
        }

        // Share-intent path: a video sent from another app arrives as EXTRA_STREAM. Only videoPath
        // and the preview are set here, so thumbPath keeps its current value until a thumbnail is
        // picked.
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            Uri videoUri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
            if (videoUri != null) {
                try {
                    imgPlay.setVisibility(View.VISIBLE);
                    this.videoPath = getRealPathFromURI(this, videoUri);
                    Log.e("x", this.videoPath);
                    // MINI_KIND asks for a small, display-sized frame from the video, shown as the
                    // preview.
                    Bitmap bMap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                    Drawable img = new BitmapDrawable(getResources(), bMap);
                    imgThumb.setImageDrawable(img);
                } catch (Exception ex) {
                    imgPlay.setVisibility(View.GONE);
                    showToastMessage("Something went error :(");
                }
            } else {
                imgPlay.setVisibility(View.GONE);
            }
        } else {
            imgPlay.setVisibility(View.GONE);
        }

        // Starts the background category fetch; until it finishes the spinner holds only the hint
        // entry.
        getDataSpinner();
        btnHome = (ImageButton) findViewById(R.id.btn_home);
        btnSocial = (ImageButton) findViewById(R.id.btn_social);
        btnPersonal = (ImageButton) findViewById(R.id.btn_persional);

        setupEventButtonHome(btnHome);
        setupEventButtonSocial(btnSocial);
        setupEventButtonPersonal(btnPersonal);
        setupBtnSelectThumb(btnChoseThumb);
        setupBtnChoseVideo(btnChoseVideo);
        setupEventPlayVideo(imgThumb, imgPlay);

        // The bottom bar stays hidden on this screen.
        llBottom.setVisibility(View.GONE);
    }

    /**
     * Ends playback and shows the thumbnail again; the play icon returns only if a video path is
     * set. It runs when a video ends, when the video is tapped and in onStop.
     */
    private void reSetView() {
        if (videoPath != null && !videoPath.isEmpty()) {
            imgPlay.setVisibility(View.VISIBLE);
        }
        imgThumb.setVisibility(View.VISIBLE);
        textureVideoView.setVisibility(View.GONE);
        textureVideoView.stop();
        isPlayVideo = false;
        System.gc();
    }

    /**
     * The same listener goes on the thumbnail and on the play icon. The stored filesystem path
     * gets a "file:" prefix so it can be used as the data source.
     */
    private void setupEventPlayVideo(ImageView... imgView) {
        for (ImageView img : imgView) {
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isPlayVideo) {
                        imgPlay.setVisibility(View.GONE);
                        imgThumb.setVisibility(View.GONE);
                        textureVideoView.setVisibility(View.VISIBLE);
                        textureVideoView.setDataSource("file:" + videoPath);
                        textureVideoView.play();
                        isPlayVideo = true;
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics start here and stop in onStop, so each visible period of the screen is
        // tracked.
        gaUtils.start();
    }

    @Override
    protected void onStop() {
        gaUtils.stop();
        // Playback is stopped whenever the activity leaves the screen.
        reSetView();
        super.onStop();
    }

    /**
     * Each call creates a new dialog that the user cannot dismiss and stores it in the field,
     * replacing the previous one; only the field's current dialog is dismissed later.
     */
    private void showDialogLogin() {
        this.dialog = new ProgressDialog(activity);
        this.dialog.setMessage(getString(R.string.dialog_message));
        this.dialog.setCancelable(false);
        this.dialog.show();
    }

    /**
     * In the background it parses the stored Facebook profile and sends it to APIAuthen. On the UI
     * thread, a positive code shows the form, saves the backend user id under KEY_USER_YOUDO_ID
     * and sets isLogin. Otherwise the backend message, or a generic one when there is no response,
     * is shown, and the login panel returns unless an earlier call already set isLogin. For
     * example, code 0 with a message gives a notification with that message and shows the login
     * panel.
     */
    private void updateViewLogin() {
        new AsyncTask<Void, Void, ResponseAPI>() {

            @Override
            protected ResponseAPI doInBackground(Void... params) {
                String data = PreferenceUtils.getInstant(activity).getData("KEY_SAVE_DATA_FB");
                FacebookResponse facebookResponse = new Gson().fromJson(data, FacebookResponse.class);
                return APIAuthen.getInstant().execute(facebookResponse);
            }

            @Override
            protected void onPostExecute(ResponseAPI responseAPI) {
                super.onPostExecute(responseAPI);
                if (responseAPI != null && responseAPI.getCode() > 0) {
                    rlLogin.setVisibility(View.GONE);
                    svUpload.setVisibility(View.VISIBLE);
                    PreferenceUtils.getInstant(activity).putData("KEY_USER_YOUDO_ID", responseAPI.getUserId());
                    isLogin = true;
                } else if (responseAPI != null) {
                    showToastMessage(responseAPI.getMessage());
                } else {
                    showToastMessage("something went error :(");
                }
                if (!isLogin) {
                    rlLogin.setVisibility(View.VISIBLE);
                    svUpload.setVisibility(View.GONE);
                }
                dialog.dismiss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupEventButtonPersonal(ImageButton btnPersonal) {
        btnPersonal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(activity, "coming soon", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupEventButtonSocial(ImageButton btnSocial) {
        btnSocial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(activity, "coming soon", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupEventButtonHome(ImageButton btnHome) {
        // Marks the upload tab as selected; this button gets no click handler.
        btnHome.setBackgroundResource(R.drawable.btn_upload_selected);
    }

    /**
     * Fills the spinner with the hint entry at once, then loads the categories on a worker thread
     * and appends their names on the UI thread.
     */
    private void getDataSpinner() {
        cat = new ArrayList<>();
        cat.add(getString(R.string.hint_categories));
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item, cat);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spCategories.setAdapter(adapter);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                categories = UploadVideo.getInstant().getCategories();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With three categories the list becomes [hint, c0, c1, c2], so spinner
                        // position 2 refers to categories[1].
                        for (int i = 0, length = categories.length; i < length; i++) {
                            cat.add(categories[i].getName());
                        }
                        adapter.notifyDataSetChanged();
                        // The list has just loaded but nothing real is selected yet, so the index
                        // goes back to the hint, which validation still rejects.
                        idCategory = 0;
                        Log.e("", "haha");
                    }
                });
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                cancel(true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        spCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.e("", "" + id);
                // The spinner position is stored as is; processingDialogEvent subtracts one to get
                // the index into categories.
                idCategory = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setupBtnSelectThumb(Button btnChoseThumb) {
        btnChoseThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cropping a thumbnail is only offered after a video path exists; otherwise the
                // user is told to pick a video first.
                if (videoPath != null && videoPath.length() > 0) {
                    Intent photoPickerIntent = new Intent(activity, CropImageActivity.class);
                    activity.startActivityForResult(photoPickerIntent, SELECT_PHOTO);
                } else {
                    showToastMessage("Vui lòng chọn video trước!");
                }
            }
        });
    }

    /**
     * Opens the crop screen again without the video check; the photo branch of onActivityResult
     * calls it when the crop returns no Uri.
     */
    private void setupBtnChoseThumb() {
        Intent photoPickerIntent = new Intent(activity, CropImageActivity.class);
        activity.startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    private void setupBtnChoseVideo(Button btnChoseVideo) {
        btnChoseVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a picker limited to mp4 videos; the result comes back under SELECT_VIDEO.
                Intent videoPickerIntent = new Intent(Intent.ACTION_PICK);
                videoPickerIntent.setType("video/mp4");
                activity.startActivityForResult(videoPickerIntent, SELECT_VIDEO);
            }
        });
    }

    /**
     * Reads the file path from the "_data" column, which image and video rows share. The cursor is
     * closed in finally even when the query or column lookup throws. Such exceptions are caught by
     * onActivityResult on the picker path and by onCreate on the share path.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case SELECT_VIDEO:
                // Resolves the picked video to a path, builds its thumbnail, writes that bitmap to
                // a file as the default upload thumbnail and shows it. Any exception, including a
                // failed path lookup, hides the play icon and shows an error notification.
                if (resultCode == RESULT_OK) {
                    try {
                        final Uri videoUri = imageReturnedIntent.getData();
                        if (videoUri != null) {
                            imgPlay.setVisibility(View.VISIBLE);
                            this.videoPath = getRealPathFromURI(this, videoUri);
                            Bitmap bMap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                            this.thumbPath = Util.writeBitmap(bMap, this);
                            Drawable img = new BitmapDrawable(getResources(), bMap);
                            imgThumb.setImageDrawable(img);
                            textureVideoView.setScaleType(TextureVideoView.ScaleType.FIT_CENTER);
                        } else {
                            imgPlay.setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                        imgPlay.setVisibility(View.GONE);
                        showToastMessage("Something went error :(");
                    }
                } else {
                    // A cancelled pick hides the play icon, even when an earlier video is still
                    // selected.
                    imgPlay.setVisibility(View.GONE);
                }
                break;
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK) {
                    try {
                        final Uri imageUri = imageReturnedIntent.getData();
                        if (imageUri != null) {
                            imgPlay.setVisibility(View.VISIBLE);
                            // Only the path part of the Uri is kept for the service, so it names a
                            // real file only when the crop screen returns a file Uri.
                            thumbPath = imageUri.getPath();
                            Bitmap photo = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                            int width = photo.getWidth();
                            int height = photo.getHeight();
                            // Scales the image to the scroll view width minus 150 px. For example,
                            // a 1080 px wide view and a 1860 px wide photo give (1080 - 150) /
                            // 1860 = 0.5, so the preview is 930 px wide and half as tall.
                            float scale = ((float) svUpload.getWidth() - 150) / width;

                            Matrix matrix = new Matrix();
                            matrix.postScale(scale, scale);

                            Bitmap scaledBitmap = Bitmap.createBitmap(photo, 0, 0, width, height, matrix, true);
                            Drawable img = new BitmapDrawable(getResources(), scaledBitmap);
                            imgThumb.setImageDrawable(img);
                        } else {
                            // A successful result without a Uri sends the user straight back to
                            // the crop screen.
                            setupBtnChoseThumb();
                        }
                    } catch (Exception ex) {
                        showToastMessage("Something went error :(");
                    }
                }
                break;
            default:
                // Any other request code belongs to the Facebook login button and is passed on so
                // its callback fires.
                callbackManager.onActivityResult(requestCode, resultCode, imageReturnedIntent);
                break;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_upload, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // This menu item starts the upload, but only when the user is logged in and every field
        // passes checkValidate.
        if (id == R.id.action_settings) {
            if (!isLogin) {
                showToastMessage(getString(R.string.invalid_login));
            } else if (checkValidate()) {
                try {
                    final Dialog dialog = new Dialog(UploadActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.custom_progress);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setCancelable(false);
                    // The custom progress dialog is shown and cannot be dismissed before
                    // processingDialogEvent wires its cancel button and progress view.
                    dialog.show();
                    processingDialogEvent(dialog);
                } catch (Exception ex) {
                    Log.e("", ex.getMessage());
                }
            }
            // The item counts as handled even when login or validation fails and no upload starts.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the shared progress view back to 0 with animation and returns it; mCircleView is
     * assigned only in processingDialogEvent, so an upload dialog must already exist.
     */
    public static CircleProgressView getCircleProgressView() {
        mCircleView.setValueAnimated(0);
        return mCircleView;
    }

    /**
     * Packs the form state into extras for UploadService, starts it, and sets up the dialog's
     * cancel button and the 0–100 percent progress view.
     */
    private void processingDialogEvent(Dialog dialog) {
        mCircleView = (CircleProgressView) dialog.findViewById(R.id.circle_view);

        showToastMessage("uploading please check notification");

        intentService = new Intent(activity, UploadService.class);

        intentService.putExtra("KEY_DESCRIPTION", tvDescription.getText().toString());
        intentService.putExtra("KEY_TITLE", tvTitle.getText().toString());
        intentService.putExtra("KEY_VIDEO_PATH", videoPath);
        intentService.putExtra("KEY_THUMB_PATH", thumbPath);
        // spinner position 0 is the hint entry, categories start at position 1
        intentService.putExtra("KEY_CAT_ID", categories[idCategory - 1].getId());

        // The backend id saved by updateViewLogin is read back and parsed as a long; a non-numeric
        // value throws NumberFormatException, which reaches the catch in onOptionsItemSelected.
        String userId = PreferenceUtils.getInstant(activity).getData("KEY_USER_YOUDO_ID");
        intentService.putExtra("KEY_USER_ID", Long.parseLong(userId));
        SharedPreferences mSpf = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mSpf.edit();
        // Resets the shared "file" preference to an empty string before the service starts.
        editor.putString("file", "");
        editor.apply();

        startService(intentService);

        btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel interrupts the service's task only if it exists and is not already
                // cancelled, then stops the service; the dialog closes in every case.
                if (UploadService.uploadTask != null && !UploadService.uploadTask.isCancelled()) {
                    UploadService.uploadTask.cancel(true);
                    if (intentService != null) {
                        stopService(intentService);
                    }
                }
                dialog.dismiss();
            }
        });

        // Progress runs from 0 to 100 and is shown with a percent sign in the app's primary
        // colour.
        mCircleView.setMaxValue(100);
        mCircleView.setValue(0);
        mCircleView.setUnit("%");
        mCircleView.setShowUnit(true);
        mCircleView.setTextSize(20);
        mCircleView.setUnitSize(15);
        mCircleView.setAutoTextSize(true);
        mCircleView.setBarColor(getResources().getColor(R.color.youdo_primary));
        mCircleView.setTextColor(getResources().getColor(R.color.youdo_primary));

        mCircleView.checkDismiss();
        // The progress view receives the dialog it is shown in.
        mCircleView.dismissProgress(dialog);

        CircleProgressView.ResetView resetView = new CircleProgressView.ResetView() {
            @Override
            public void reset() {
                // When the progress view calls reset, this activity is replaced by a new instance,
                // so the form starts empty.
                Intent mIntent = new Intent(activity, UploadActivity.class);
                activity.startActivity(mIntent);
                activity.finish();
            }
        };
        mCircleView.setResetView(resetView);
    }

    /**
     * Checks the fields in a fixed order and shows the message for the first one that fails; with
     * an empty title and an empty description, only the title message appears.
     */
    private boolean checkValidate() {
        boolean result = false;
        if (this.tvTitle.getText().toString().isEmpty()) {
            showToastMessage(getString(R.string.invalid_title));
        } else if (this.tvDescription.getText().toString().isEmpty()) {
            showToastMessage(getString(R.string.invalid_description));
        } else if (this.idCategory == -1 || this.idCategory == 0) {
            showToastMessage(getString(R.string.invalid_categories));
        } else if (this.videoPath == null || this.videoPath.isEmpty()) {
            showToastMessage(getString(R.string.invalid_file));
        } else {
            result = true;
        }
        return result;
    }

    private void showToastMessage(String msg) {
        // Messages appear as a slide-in notification inside this activity, not as a system Toast.
        NiftyNotificationView.build(this, msg, Effects.thumbSlider, 0).setIcon(R.mipmap.ic_launcher).show();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window gains focus, the Facebook icon is enlarged by 1.45 and the button
        // padding is set from dimension resources. For example, a 24 px icon becomes (int) 34.8 =
        // 34 px, and the right padding is 0.
        if (hasFocus) {
            float mul = 1.45f;
            Drawable d = activity.getResources().getDrawable(R.drawable.com_facebook_button_icon);
            d.setBounds(0, 0,
                    (int)(d.getIntrinsicWidth() * mul),
                    (int)(d.getIntrinsicHeight() * mul));
            fbLoginButton.setCompoundDrawables(d, null, null, null);
            fbLoginButton.setCompoundDrawablePadding(activity.getResources().
                    getDimensionPixelSize(R.dimen.fb_margin_override_textpadding));
            fbLoginButton.setPadding(activity.getResources().
                            getDimensionPixelSize(R.dimen.fb_margin_override_lr),
                    activity.getResources().
                            getDimensionPixelSize(R.dimen.fb_margin_override_top),
                    0,
                    activity.getResources().
                            getDimensionPixelSize(R.dimen.fb_margin_override_bottom));
        }
    }
}
