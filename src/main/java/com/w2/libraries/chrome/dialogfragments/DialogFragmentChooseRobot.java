/*
 * Shows a non-cancelable, full-screen dialog listing the connected robots and reports the user's
 * pick or cancellation to an OnRobotSelectedDialogInterface. showFromActivity builds the fragment
 * and hands it the listener. onConfigureView wires the list to an adapter that starts empty.
 * refreshRobotsList fills that adapter when the view is created, on each resume, and on each
 * RobotConnectionEvent while the fragment is registered on the system bus between onResume and
 * onPause. A row tap or a close tap reports to the listener and then dismisses, which lets the
 * base class drop this dialog from its open-chrome list.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnectionEvent;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.scanner.LeScanCallbackThread;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.views.BatteryImageView;
import com.w2.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DialogFragmentChooseRobot extends ChromeBaseDialogFragment
{
    public static final String DIALOG_TAG = "chooseRobotDialog";

    /**
     * A close tap calls onCancelled and a row tap calls onSelected; a dismissal triggered by
     * onPause calls neither.
     */
    public interface OnRobotSelectedDialogInterface
    {
        void onSelected(RobotImpl robot);
        void onCancelled();
    }

    // the close button that closes/cancels the Choose a robot dialog
    private ImageButton closeButton;

    // the callback listener that will be notified when a robot is selected or dialog is cancelled
    private OnRobotSelectedDialogInterface onRobotSelectedListener;

    // included in dialogfragment_select_robot.xml, it lists the connected robots, populates from EventBus
    private ListView robotsListView;

    // adapter to populate the robotsListView with connected Robots
    // inflates view_robot_select.xml
    private RobotsArrayListAdapter robotsArrayListAdapter;

    /**
     * The listener is held only in an instance field set here, so an instance created any other
     * way has a null listener, and the click handlers check for that. setCancelable(false) stops
     * back presses and outside touches from cancelling the dialog, so it closes only through the
     * close button, a row tap or onPause.
     */
    public static void showFromActivity(FragmentActivity activity, OnRobotSelectedDialogInterface onRobotSelectedListener)
    {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        DialogFragmentChooseRobot dialog = new DialogFragmentChooseRobot();
        dialog.onRobotSelectedListener = onRobotSelectedListener;
        dialog.setCancelable(false);

        dialog.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.show(fragmentManager, DIALOG_TAG);
    }

    @Override
    protected View onConfigureView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialogfragment_select_robot, container, false);

        closeButton = (ImageButton)view.findViewById(R.id.close_button_image);
        closeButton.setOnClickListener(closeButtonOnClickListener);


        TextView titleLabel = (TextView)view.findViewById(R.id.label_title2);
        Helper.setTypeFace("fonts/bariol_regular.ttf", titleLabel, getActivity());
        LocaManager.getInstance().setViewText(getActivity(), titleLabel, R.string.rm_view_dialog_message_selectrobot);


        robotsListView = (ListView)view.findViewById(R.id.robots_list_view);

        // The adapter starts on an immutable empty list. Its getItem and getCount read robotsList,
        // which refreshRobotsList replaces with a new list rather than changing the list held
        // here.
        robotsArrayListAdapter = new RobotsArrayListAdapter(getActivity(), R.layout.view_robot_select, Collections.<RobotImpl>emptyList());
        robotsListView.setAdapter(robotsArrayListAdapter);
        robotsListView.setOnItemClickListener(onRobotSelectedClickListener);

        // populate the listview with all connected Robots
        refreshRobotsList();

        return view;
    }

    @Override
    public void onResume()
    {
        // Refreshing before registering shows robots that connected while the dialog was paused,
        // even if no further connection event arrives. On a Chromebook it also has the scanner
        // thread load its scanned robots.
        refreshRobotsList();
        EventBusFactory.getSystemBus().register(this);
        if ( Utils.IsChromebook(this.getContext())) LeScanCallbackThread.LoadScannedRobots();
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Unregistering stops the onEventMainThread refreshes. The posted dismissal runs after
        // onPause returns, and dismissAllowingStateLoss avoids the exception a plain dismiss can
        // raise once state has been saved.
        EventBusFactory.getSystemBus().unregister(this);

        // dismiss through the main looper rather than directly
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                dismissAllowingStateLoss();
            }
        }, 0);

    }

    /**
     * Called through the system bus for each RobotConnectionEvent while registered; it re-reads
     * the whole connected list rather than applying the single event.
     */
    public void onEventMainThread(RobotConnectionEvent event)
    {
        refreshRobotsList();
    }

    private View.OnClickListener closeButtonOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(onRobotSelectedListener != null)
            {
                onRobotSelectedListener.onCancelled();
            }
            // dismiss ends in the base onDismiss, which removes this dialog from the open-chrome
            // list and posts ChromeClosed if it was the last one open.
            DialogFragmentChooseRobot.this.dismiss();

        }
    };

    private AdapterView.OnItemClickListener onRobotSelectedClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if(onRobotSelectedListener != null)
            {
                // position indexes robotsList through the overridden getItem, so it matches the
                // rows drawn from that same list.
                onRobotSelectedListener.onSelected(DialogFragmentChooseRobot.this.robotsArrayListAdapter.getItem(position));
            }
            DialogFragmentChooseRobot.this.dismiss();
        }
    };



    /**
     * Reload the robotsListView with all connected Robots
     */
    private void refreshRobotsList()
    {
        // Each connected Robot is cast to RobotImpl, so every robot returned must be a RobotImpl
        // or the cast throws ClassCastException. With no robots, the adapter gets an empty list
        // and shows no rows.
        List<Robot> connectedRobots = Helper.getAllConnectedRobotsOrEmptyList(getActivity());

        List<RobotImpl> converted = new ArrayList<RobotImpl>(connectedRobots.size());
        for(Robot robot : connectedRobots)
        {
            converted.add((RobotImpl) robot);
        }

        robotsArrayListAdapter.robotsList = converted;
        robotsArrayListAdapter.notifyDataSetChanged();

    }


    private class RobotsArrayListAdapter extends ArrayAdapter<RobotImpl>
    {
        List<RobotImpl> robotsList;
        Context context;
        int resource;

        private RobotsArrayListAdapter(Context context, int resource, List<RobotImpl> list)
        {
            super(context, resource, list);
            robotsList = list;
            this.context = context;
            this.resource = resource;
        }

        @Override
        public RobotImpl getItem(int location)
        {
            return robotsList.get(location);
        }

        @Override
        public int getCount()
        {
            return robotsList.size();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            RobotImpl robot = robotsList.get(i);
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call; the recycled view passed in is not reused.
            View row = inflater.inflate(resource, viewGroup, false);
            ImageView robotImageView = (ImageView)row.findViewById(R.id.robot_image_view);
            Helper.setPeronalityColorToRobotImage(robot.getPersonalityColorIndex().toString(), robot.getRobotTypeInternal(), robotImageView, true);

            TextView robotNameLabel = (TextView)row.findViewById(R.id.about_robot_name_label);
            robotNameLabel.setText(robot.getName());
            Helper.setTypeFace("fonts/bariol_regular.ttf", robotNameLabel, (Activity)context);

            BatteryImageView batteryIndicator = (BatteryImageView)row.findViewById(R.id.rm_item_battery);
            // The row layout may lack a battery indicator, so one is customized only when found.
            if(batteryIndicator != null)
                batteryIndicator.customizeForRobot(robot);
            return row;
        }
    }

}
