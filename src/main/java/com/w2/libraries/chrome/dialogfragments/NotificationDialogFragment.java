/*
 * Shows a localized notification dialog with a single yes button, which dismisses the dialog and
 * then passes the click on to an optional View.OnClickListener.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.localization.LocaManager;

public class NotificationDialogFragment extends ChromeBaseDialogFragment
{
    private View.OnClickListener _listener;

    /**
     * The framework rebuilds the dialog through this constructor, without a listener.
     */
    public NotificationDialogFragment()
    {
        this(null);
    }

    /**
     * The listener is kept only in this field, not in fragment arguments, so a dialog rebuilt
     * through the no-argument constructor has none and the yes button only dismisses it.
     */
    public NotificationDialogFragment(View.OnClickListener listener)
    {
        _listener = listener;

    }

    @Override
    protected View onConfigureView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View ret = inflater.inflate(R.layout.dialogfragment_notification, container);

        Button btn = (Button) ret.findViewById(R.id.dialog_yes);
        LocaManager.getInstance().setViewText(getActivity(), btn, R.string.dialog_yes);

        // The tv variable is reused for the message and then the title, each set from its own
        // string resource.
        TextView tv = (TextView) ret.findViewById(R.id.message);
        LocaManager.getInstance().setViewText(getActivity(), tv, R.string.notif_dialog_message);

        tv = (TextView) ret.findViewById(R.id.title);
        LocaManager.getInstance().setViewText(getActivity(), tv, R.string.notif_dialog_title);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Button yes = (Button) ret.findViewById(R.id.dialog_yes);
        yes.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v) {
                // Dismisses first, then calls the listener, which a rebuilt dialog lacks.
                NotificationDialogFragment.this.dismiss();
                if (_listener != null) {
                    _listener.onClick(v);
                }
            }
        });

        return ret;
    }
}
