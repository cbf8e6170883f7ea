package com.renvitix.blockly.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvitix.blockly.R;
import com.w2.libraries.chrome.signal.WWApplication;
import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.libraries.chrome.utils.PermissionUtil;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.utils.WWUtil;
import com.w2.logging.LoggingHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * Displays a splash screen and, after a delay, an animated start button.
 * Clicking the start button transitions to the BlocklyWebViewActivity.
 */
public class SplashScreenActivity extends AppCompatActivity {

    private static final String TAG = "SplashScreenActivity";
    private static final int[][] imgIdTpls = {{R.id.first_screen_button, R.drawable.splash_text2}};

    private View rootView;
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
    private Animation mResize;

    private final int SPLASH_DISPLAY_LENGTH = 1200;
    private final int SPLASH_DISPLAY_BUTTON_LENGTH = 2000;
    private final int SPLASH_DISPLAY_BUTTON_ANIMATION_FREQUENCY = 1000;
    private final int SPLASH_DISPLAY_DELAY_START_NEW_ACTIVITY = 500;
    private List<Handler> handlers = new LinkedList<>();

    private boolean startButtonClicked = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WWConfiguration.initialize(this);
        WWConfiguration.getInstance().setFirstUserExperience(false, getApplicationContext());
        // Setup and display splash screen view
        rootView = getLayoutInflater().inflate(R.layout.activity_splash_screen, null, false);

        WWUtil.applyImages(rootView, imgIdTpls);
        setContentView(rootView);
        final ViewTreeObserver observer = rootView.getViewTreeObserver();
        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LoggingHelper.d(TAG, "onGlobalLayout");
                    // Global layout fires on every layout pass, so the listener is removed first
                    // to run the splash sequence only once.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
                    showSplashScreen();
            }
        };
        // The sequence waits for the first layout because loadBitmap and findViewById need the
        // laid-out window and views.
        observer.addOnGlobalLayoutListener(mLayoutListener);

        // Finish if launched again from the launcher while not the task root.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            // A duplicate launcher entry would stack a second splash over the running task; the
            // return skips the setup below.
            finish();
            return;
        }

        PermissionUtil.setAppName(getString(R.string.app_name));
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoggingHelper.d(TAG, "onResume");
        // On resume, try again if the start button has been clicked.
        if(startButtonClicked) {
            if(PermissionUtil.checkMediaAndLocationPermission(this)) {
                goToWebViewActivity();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The splash never stays in the back stack; leaving it always ends it, so onResume only
        // sees a click while the activity is still visible.
        finish();
    }

    @Override
    public void onDestroy() {
        LoggingHelper.d(TAG, "LifeCycle: onDestroy");
        super.onDestroy();
        WWUtil.unbindDrawables(rootView);
        if (handlers != null) {
            for(Handler h : handlers) {
                // A null token clears every pending runnable, so no delayed step touches views or
                // starts an activity after destroy.
                h.removeCallbacksAndMessages(null);
            }
            // Set to null after cleanup, so any later handlers.add would throw rather than queue
            // work.
            handlers = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /**
     * Displays the first splash image, waits for 1200ms, then shows the second image,
     * the background color and the start button, which is turned into a real button
     * after another 2000ms.
     */
    private void showSplashScreen(){
        final ImageView mainFrameTmage = (ImageView)findViewById(R.id.first_screen_frame_image);
        final FrameLayout mainScreenBg = (FrameLayout)findViewById(R.id.first_screen_background);
        final ImageView startButton = (ImageView)findViewById(R.id.first_screen_button);

        loadBitmap(mainFrameTmage, R.drawable.splash_screen1);
        // Each handler is recorded so onDestroy can cancel its pending callbacks.
        Handler h = new Handler();
        handlers.add(h);
        // Timing: the second image and the button appear at 1200 ms, and the button becomes
        // clickable at 1200 + 2000 = 3200 ms after layout.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadBitmap(mainFrameTmage, R.drawable.blockly_splash_16x10);
                mainScreenBg.setBackgroundColor(getResources().getColor(R.color.splash_screen_background));
                startButton.setVisibility(View.VISIBLE);
                Handler h = new Handler();
                handlers.add(h);
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        transformButton(startButton);
                    }
                }, SPLASH_DISPLAY_BUTTON_LENGTH);
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    /**
     * Switches the start button image to an actual button and adds an onClickListener.
     *
     * @param startButton The start button image.
     */
    private void transformButton(ImageView startButton) {
        startButton.setImageResource(R.drawable.splashbutton);
        startButtonAnimation(startButton);
        // The listener is attached only here, so taps before the transformation do nothing.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call the PermissionUtil to check permissions on button click.
                startButtonClicked = true;
                WWSignal.logEvent("splash_screen_start_button_touched");
                // mResize is always set by startButtonAnimation just above, so it is non-null when
                // a click arrives.
                mResize.cancel();
                if(PermissionUtil.checkMediaAndLocationPermission(SplashScreenActivity.this)) {
                    goToWebViewActivity();
                }
            }
        });
    }

    /**
     * Creates the intent for the BlocklyWebViewActivity and transitions to it.
     */
    private void goToWebViewActivity() {
        Handler h = new Handler();
        handlers.add(h);
        // The 500 ms delay comes before the activity switch; a second click during it posts
        // another start.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                WWConfiguration.initialize(SplashScreenActivity.this);
                Intent i = new Intent(getApplicationContext(), BlocklyWebViewActivity.class);
                startActivity(i);
                finish();
            }
        }, SPLASH_DISPLAY_DELAY_START_NEW_ACTIVITY);
    }

    private void startButtonAnimation(ImageView startButton){
        // The button pulses between 100% and 120% around its centre, taking 1000 ms each way and
        // reversing forever until a click cancels it.
        mResize = new ScaleAnimation(

                1f, 1.2f   , // Start and end values for the X axis scaling
                1f, 1.2f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        mResize.setDuration(SPLASH_DISPLAY_BUTTON_ANIMATION_FREQUENCY);
        mResize.setRepeatCount(Animation.INFINITE);
        mResize.setRepeatMode(Animation.REVERSE);
        startButton.startAnimation(mResize);
    }

    public void loadBitmap(ImageView iv, int resourceId){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The screen size is read at call time, so orientation at that moment sets the target
        // size.
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        WWApplication.getPicasso()
                .load(resourceId)
                .resize(height,width)
                .into(iv);
    }
}
