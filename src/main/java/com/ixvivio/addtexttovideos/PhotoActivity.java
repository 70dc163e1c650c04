package com.ixvivio.addtexttovideos;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Base screen for taking a photo, picking one from the gallery or opening a collage, with each
 * action gated on the write-storage permission. Subclasses supply the layout, the showcase flag
 * and the showcase images.
 */
public abstract class PhotoActivity extends AppCompatActivity {

    private static final String TAG = "PhotoActivity";
    /**
     * Override and return true if display the tutorial showcase
     *
     * @return
     */
    protected abstract boolean isShowCaseActive();

    protected abstract int getLayoutResourceId();

    /**
     * Override and return your activity control to hide when opening camera or gallery.
     * If return null, nothing will happen
     *
     * @return
     */
    protected View getMainViewToHide() {
        return null;
    }

    /**
     * Override to return an array of images you want to display with show case.
     * Note: the code is:
     * int index = curIdx % length
     * Please create the size of your layout that match with the size of your image
     *
     * @return Integer - Array
     */
    protected abstract int[] getShowCaseImageArray();


    // Set while waiting for a second back press
    boolean doubleBackToExitPressedOnce = false;
    Activity thisActivity = this;
    public static final int REQUEST_WRITE_STORAGE_SCRAPBOOK = 115;
    public static final int REQUEST_WRITE_STORAGE_SCRAPBOOK_BLUR = 116;
    private Handler mHandler;

    /** Runnable to set back the state of double click back. */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            doubleBackToExitPressedOnce = false;
        }
    };

    /**
     * Call back user double click back when exit the application to warn them close the app
     *
     * @return
     */
    public boolean checkDoubleClickWhenExit(){
        return false;
    }




    public Activity activity = this;
    public Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, so it stays ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(this.getLayoutResourceId());

        if(isShowCaseActive()) {
            // Increase index of tutorial
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // The stored counter rises by one on each creation and the index cycles through the
            // images: with 3 images, counters 0, 1, 2, 3 give indexes 0, 1, 2, 0. An empty image
            // array makes the modulo throw ArithmeticException, so it must be non-empty when the
            // showcase is active.
            int curIdx = sharedPref.getInt("colmir_show_case_index", 0);
            int index = curIdx % (this.getShowCaseImageArray().length);



            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("colmir_show_case_index", ++curIdx);
            // commit writes synchronously, so the next creation reads the raised counter.
            editor.commit();
        }

        this.getGoogleAnalyticsTracker();
    }


    @Override
    public void onStart() {
        super.onStart();

        this.hitGoogleAnalyticsTracker();
        isOnActivityResult = false;
    }

    @Override
    public void onStop() {
        this.stopHitGoogleAnalyticsTracker();
        super.onStop();
    }

    @Override
    public void onResume(){
        super.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
    =======================================
    Google Analytics
    ==========================================
     */
    private void getGoogleAnalyticsTracker(){

    }

    private void hitGoogleAnalyticsTracker(){

    }

    private void stopHitGoogleAnalyticsTracker(){

    }


    boolean isOnActivityResult = false;

    /*
    =======================================
    Take photo from camera
    ==========================================
     */


    private Uri getImageUri(boolean isPublicDirectory){
        Uri photoUri;
        File photo = new File(Environment.getExternalStorageDirectory(),  "pic.jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isPublicDirectory){
            //using File Provider for 7.0+
            photoUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", photo);
        }else {
            photoUri = Uri.fromFile(photo);
        }
        return photoUri;
    }

    /*handle back button*/
    @Override
    public void onBackPressed() {
        // With the default false, one press exits. Otherwise the first press shows a toast and a
        // second press within 2000 ms exits; mRunnable clears the flag after that.
        if(checkDoubleClickWhenExit()){
            if (doubleBackToExitPressedOnce) {
                this.finish();
            } else {
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.save_image_lib_press_back, Toast.LENGTH_SHORT).show();
                //Set the flag to false in 2 sec
                mHandler = new Handler();
                mHandler.postDelayed(mRunnable, 2000);
            }
        }else{
            this.finish();
        }
    }



    // Open user camera
    /**
     * Open camera for user to take photo
     *
     * @param request
     */
    public void takePhoto(int request) {

        // Check permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermission(request)) {
                return;
            }
        }

        try {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                // setFlags replaces any flags already on the intent.
                camera.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            camera.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri(false));//pass the image file Uri

            startActivityForResult(camera, request);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.photo_activity_no_camera), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Open Gallery to select photo
     */
    public void openGallery(int request) {

        // Check permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermission(request)) {
                return;
            }
        }

        // A grant only reaches this method again when the request code lies in 100..199 and is not
        // one of the collage codes 112, 114, 115 or 116.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), request);
        }
        catch (ActivityNotFoundException e){
            Toast.makeText(context, getString(R.string.save_image_lib_no_gallery), Toast.LENGTH_SHORT).show();
        }
    }

    Handler galleryVisibilityHandler = new Handler();
    /**
     * Hide Layout
     */
    void hideMainLayout(){
        final View v = getMainViewToHide();
        if (v != null){
            if (galleryVisibilityHandler == null)
                galleryVisibilityHandler = new Handler();

            // The main view is hidden 100 ms later, not at once.
            galleryVisibilityHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setVisibility(View.INVISIBLE);
                }
            }, 100);
        }
    }
    /**
     * Show Layout
     */
    void showMainLayout(){
        View v = getMainViewToHide();
        if (v != null){
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Open collage
     *
     * @param addFrame
     * @param addBlurBackground
     */
    public void openCollage(boolean addFrame,
                            boolean addBlurBackground,
                            boolean isWatermarkActive) {

        hideMainLayout();

        // Codes map as 112 neither, 114 frame only, 115 blur only, 116 both.
        // onRequestPermissionsResult decodes the same mapping, so the two places must stay in
        // sync.
        int request = 112;
        if (addFrame && !addBlurBackground) {
            request = 114;//Scrapbook with frame
        } else if (!addFrame && addBlurBackground) {
            request = REQUEST_WRITE_STORAGE_SCRAPBOOK;//Scrapbook with blur background
        }else if (addFrame && addBlurBackground){
            request = REQUEST_WRITE_STORAGE_SCRAPBOOK_BLUR;//Scrapbook with blur background & frame
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermission(request)) {
                return;
            }
        }
    }

    /**
     * We need write external storage
     *
     * @return
     */
    public boolean checkPermission(int requestCode) {
        // Returns true only when already granted. Otherwise it starts a request, directly or after
        // the rationale dialog, and returns false; the answer arrives in
        // onRequestPermissionsResult under the same request code.
        int permissionCheck = ContextCompat.checkSelfPermission(
                thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                        thisActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            educateUser(requestCode);
        } else {
            ActivityCompat.requestPermissions(
                    thisActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        boolean scrapbookRequest =
                requestCode == 112 ||
                        requestCode == 114 ||
                        requestCode == REQUEST_WRITE_STORAGE_SCRAPBOOK ||
                        requestCode == REQUEST_WRITE_STORAGE_SCRAPBOOK_BLUR;
        // Collage codes are tested first because 112 to 116 also fall in the gallery range
        // 100..199.
        if (scrapbookRequest) {
            boolean addFrame = requestCode == 114
                    || requestCode == REQUEST_WRITE_STORAGE_SCRAPBOOK_BLUR;

            boolean addBlurBackground = requestCode == REQUEST_WRITE_STORAGE_SCRAPBOOK
                    || requestCode == REQUEST_WRITE_STORAGE_SCRAPBOOK_BLUR;

            // A cancelled request gives empty results and counts as denied; a denial restores the
            // view hidden by openCollage.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCollage(addFrame, addBlurBackground, false);
            } else {
                showMainLayout();
            }

        } else if (isRequestSelectPicture(requestCode)) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery(requestCode);
            }

        }else if (isRequestTakePicture(requestCode)){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto(requestCode);
            }
        }


    }

    /**
     * Select photo from gallery request
     * @param requestCode
     * @return
     */
    boolean isRequestSelectPicture(int requestCode){
        // Codes in [100, 200) are gallery requests and codes in [50, 100) are camera requests. A
        // code outside both ranges is never retried after a grant.
        return requestCode < 200 && requestCode >= 100;
    }

    /**
     * Take photo from camera request
     * @param requestCode
     * @return
     */
    boolean isRequestTakePicture(int requestCode){
        return requestCode < 100 && requestCode >= 50;
    }

    // Educate user
    /**
     * Show dialog to ask user to grant write storage permission
     *
     * @param requestCode
     */
    public void educateUser(final int requestCode) {
        // The dialog cannot be cancelled and has only a yes button, so closing it always leads to
        // the system permission prompt.
        new AlertDialog.Builder(context).setCancelable(false)
                .setTitle(R.string.permission_education_title)
                .setMessage(R.string.permission_education_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
                    }
                })
                .show();
    }
}
