package android.support.percent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Stand-in for the support library's PercentRelativeLayout (com.android.support:percent, which no
 * registry serves): a plain RelativeLayout. The app sizes it through its layout params.
 */
public class PercentRelativeLayout extends RelativeLayout {

    public PercentRelativeLayout(Context context) {
        super(context);
    }

    /**
     * Percent attributes on children are ignored here, unlike the support library's class, which
     * sizes children by them.
     */
    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
