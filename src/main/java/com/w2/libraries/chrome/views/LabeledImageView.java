package com.w2.libraries.chrome.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.w2.libraries.chrome.R;

/**
 * A reusable image view prompting an action (similar to a button) with a text label naming that action
 */
public class LabeledImageView extends FrameLayout {

    private ImageViewWithPressTintEffect backgroundImageView;
    private TextView labelTextView;
    private Paint testPaint;

    public LabeledImageView(Context context) {
        // Like the other constructors this runs init, here with no attributes.
        super(context);
        init(context, null, 0);
    }

    public LabeledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public LabeledImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public LabeledImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The style resource is passed where init expects a default style attribute.
        init(context, attrs, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {

        inflate(context, R.layout.view_labeled_image_view, this);

        backgroundImageView = (ImageViewWithPressTintEffect) findViewById(R.id.imageview);
        labelTextView = (TextView) findViewById(R.id.label_textview);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabeledImageView, defStyleAttr, 0);

        // background image
        Drawable drawable = a.getDrawable(R.styleable.LabeledImageView_background_image);
        backgroundImageView.setBackground(drawable);

        // tint color
        ColorStateList colorStateList = a.getColorStateList(R.styleable.LabeledImageView_image_tint);
        backgroundImageView.setColorFilter(colorStateList);

        // text size
        int textSize = a.getDimensionPixelSize(R.styleable.LabeledImageView_text_size, 0);
        // The dimension arrives in pixels, but this overload reads it as scaled units. The global
        // layout pass overwrites it in pixels anyway.
        labelTextView.setTextSize(textSize);

        // text label
        String labelText = a.getString(R.styleable.LabeledImageView_label_text);
        labelTextView.setText(labelText);

        // text font
        String textFont = a.getString(R.styleable.LabeledImageView_text_font);
        // Falls back to the bundled font when no font attribute is given or it is empty.
        if (textFont == null || textFont.length() == 0) {
            textFont = "fonts/bariol_bold2.otf";
        }

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), textFont);
        labelTextView.setTypeface(typeface);

        // text color
        ColorStateList textColorStateList = a.getColorStateList(R.styleable.LabeledImageView_text_color);
        if (textColorStateList != null) {
            labelTextView.setTextColor(textColorStateList);
        }

        // finish up
        a.recycle();

        // initialize the paint used for measuring the label text
        testPaint = new Paint();
        testPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), textFont));
        // Copying the label's paint also replaces the typeface set just above.
        testPaint.set(labelTextView.getPaint());

        // set initial text size
        adjustTextSize();
    }

    private void adjustTextSize() {
        // Width is 0 until layout, so sizing waits for the first global layout pass.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver observer = getViewTreeObserver();
                // Removed at once so the size is computed only once and does not retrigger on its
                // own text change.
                observer.removeOnGlobalLayoutListener(this);

                // The label may take up 40% of the view width, for example 100 px for a 250 px
                // view. A single digit is measured as the sample text.
                int maximumWidth = (int) (getWidth() * 0.4f);
                updateTextSize(maximumWidth, "5");
            }
        });
    }

    /**
     * Adjust the text size of the label so that it doesn't exceed the given width in pixels when displaying the given string.
     * <p/>
     * The size is found by a binary search between 2 and 400 pixels.
     *
     * @param width the maximum width available to the LabeledImageView
     * @param text  the text to display
     */
    public void updateTextSize(int width, String text) {

        final float MIN = 2;
        final float MAX = 400;

        // sanitize
        if (width <= 0) {
            return;
        }
        int targetWidth = width - labelTextView.getPaddingLeft() - labelTextView.getPaddingRight();

        // start with current paint configuration from TextView
        testPaint.set(labelTextView.getPaint());
        float defaultFontSize = MAX;
        float toSmall = MIN;
        float toBig = defaultFontSize;
        float textSize;

        // Stops once the interval is 0.5 px or narrower. The search takes about ten steps from the
        // 2 to 400 range.
        while (toBig - toSmall > 0.5f) {
            textSize = (toBig + toSmall) / 2f;
            testPaint.setTextSize(textSize);
            if (testPaint.measureText(text) >= targetWidth) {
                toBig = textSize;
            } else {
                toSmall = textSize;
            }
        }

        // toSmall is the largest size measured to fit, in pixels. If no size fits, it stays at the
        // 2 px minimum.
        labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, toSmall);
    }

    public ImageViewWithPressTintEffect getBackgroundImageView() {
        return backgroundImageView;
    }

    public TextView getLabelTextView() {
        return labelTextView;
    }
}
