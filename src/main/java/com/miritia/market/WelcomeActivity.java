/*
 * Splash screen that fades in the welcome image after one second, then opens the main activity
 * after three seconds and finishes itself. The launch is cancelled in onStop and rescheduled with
 * the full delay in onRestart, so the main activity is not opened while the screen is stopped. Two
 * further helpers prepare an image loader and fetch a welcome picture from the server into the
 * same image view; the fetch needs the loader to be prepared first.
 */
package com.miritia.market;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class WelcomeActivity extends Activity {
    private ImageView welcome_img;
    private ObjectAnimator objectAnimator;
    private Runnable launchRunnable;
    private boolean firstLaunch;
    private String picUrl;
    private String picTitle;
    ImageLoader imageLoader;
    DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcomeactivity);
        // Reads the FIRST flag from the INTRO preferences, which is false when it was never
        // stored.
        firstLaunch = MyApplication.getInstance(this).getSharedPreferences("INTRO", 0)
                .getBoolean("FIRST", false);
        welcome_img = (ImageView) findViewById(R.id.welcome_img);
        initAinamtion();
        // The fade starts at alpha 0, so the image appears at the one-second mark and is fully
        // shown at 1.5 seconds.
        welcome_img.postDelayed(new Runnable() {

            @Override
            public void run() {
                welcome_img.setVisibility(View.VISIBLE);
                objectAnimator.start();
            }
        }, 1000);
        launchRunnable = new Runnable() {

            @Override
            public void run() {
                MainActivity.launch(WelcomeActivity.this);
                finish();
            }
        };
        // Kept in a field so that onStop can remove this exact runnable by reference.
        welcome_img.postDelayed(launchRunnable, 3000);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the launch is removed; the fade runnable posted in onCreate is left in place.
        welcome_img.removeCallbacks(launchRunnable);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The delay restarts from three seconds on each return, not from the time that remained.
        welcome_img.postDelayed(launchRunnable, 3000);
    }

    private void initimageloader() {
        imageLoader = ImageLoader.getInstance();
        // RGB_565 drops the alpha channel and uses half the memory of ARGB_8888; images are cached
        // both in memory and on disk.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @SuppressLint("NewApi")
    private void initAinamtion() {
        objectAnimator = new ObjectAnimator();
        objectAnimator.setTarget(welcome_img);
        objectAnimator.setPropertyName("alpha");
        // Animates alpha from 0 to 1 over 500 ms.
        objectAnimator.setFloatValues(0, 1);
        objectAnimator.setDuration(500);
    }

    /**
     * initimageloader must run first, since imageLoader is assigned nowhere else.
     */
    void getwelcome_pic() {
        // Sends the three form fields as a POST body and parses the reply as a JSON object.
        Ion.with(getApplicationContext(), "http://market.example/shouji/index.php")
                .setBodyParameter("m", "catlist")
                .setBodyParameter("c", "index").setBodyParameter("a", "welcome_pic")
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {

                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // On failure nothing happens and the splash image stays as it is.
                        if (e == null) {
                            JsonArray array = result.getAsJsonArray("data");
                            // Each element overwrites picUrl and picTitle and starts another
                            // display into the same view, so later elements replace earlier ones.
                            for (int i = 0; i < array.size(); i++) {
                                JsonObject jsonObject = array.get(i).getAsJsonObject();
                                picUrl = jsonObject.get("thumb").getAsString();
                                picTitle = jsonObject.get("title").getAsString();
                                imageLoader.displayImage(picUrl, welcome_img, new ImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                            Bitmap loadedImage) {
                                        // The view is made visible once a picture has loaded;
                                        // failures and cancellations leave it unchanged.
                                        welcome_img.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                    }
                                });
                            }
                        }
                    }
                });
    }
}
