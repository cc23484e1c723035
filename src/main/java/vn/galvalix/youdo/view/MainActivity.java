package vn.galvalix.youdo.view;

/**
 * The screen a finished upload's notification opens: the upload screen, which is the app's home.
 */
public class MainActivity extends UploadActivity {
}
