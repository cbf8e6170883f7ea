/*
 * Shows one PersonalizeRobotView per connected robot and opens the configure-robot dialog when a
 * connected robot's view is selected. onCreate subscribes the fragment to the robot manager and
 * onDestroy unsubscribes it. Between those two calls, the onEventMainThread handlers keep the
 * views current: a connection rebuilds the whole list from
 * Helper.getAllConnectedRobotsOrEmptyList, while a disconnection removes only the matching view.
 * robotViews mirrors the children of mRootView, and every add, remove and clear changes both
 * together.
 */
package com.w2.libraries.chrome.views;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.dialogfragments.RobotManagementConfigureRobotDialogFragment;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.logging.LoggingHelper;

import java.util.ArrayList;
import java.util.List;

public class PersonalizeRobotControl extends Fragment {

  private static final String LOG_TAG = "PersonalizeRobotControl";

  private ViewGroup mRootView;

  /**
   * Mirror of the child views, kept so a disconnected robot's view can be found by ID.
   */
  private List<PersonalizeRobotView> robotViews = new ArrayList<>();
  private PersonalizeRobotView.OnRobotSelectedListener onRobotSelectedListener = new PersonalizeRobotView.OnRobotSelectedListener() {
    @Override
    public void onSelected(Robot robot) {
      // Selecting a robot that is no longer connected does nothing, so the dialog never opens for
      // it.
      if (!robot.isConnected()) {
        return;
      }

      FragmentActivity activity = getActivity();
      FragmentManager fm = activity.getSupportFragmentManager();
      // The dialog receives only the robot ID and looks up the robot itself.
      RobotManagementConfigureRobotDialogFragment dialog = RobotManagementConfigureRobotDialogFragment.getInstance(robot.getRobotId());
      dialog.setStyle(DialogFragment.STYLE_NO_TITLE,
          android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
      dialog.show(fm, "RobotManagementConfigureRobotDialogFragment");
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_personalization_control,
        container,
        false);

    // The views are rebuilt whenever the view hierarchy is created, so a recreated fragment shows
    // the robots connected at that moment.
    generateRobotViews();

    return mRootView;
  }

  private void generateRobotViews() {
    List<Robot> allConnectedRobotsOrEmptyList = Helper.getAllConnectedRobotsOrEmptyList(getActivity());
    // Both the children and the list are cleared first, so repeated calls never show a robot
    // twice.
    mRootView.removeAllViews();
    robotViews.clear();

    for (Robot robot : allConnectedRobotsOrEmptyList) {
      addViewForRobot(robot);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    try {
      // If this fails, the error is logged and the fragment gets no connection events; the list
      // then changes only when the view is rebuilt.
      RobotManagerImpl robotManager = (RobotManagerImpl) RobotManagerFactory.getRobotManager(getActivity());
      robotManager.subscribe(this);
    } catch (APIException e) {
      LoggingHelper.logException(e);
    }

    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    try {
      RobotManagerImpl robotManager = (RobotManagerImpl) RobotManagerFactory.getRobotManager(getActivity());
      robotManager.unsubscribe(this);
    } catch (APIException e) {
      LoggingHelper.logException(e);
    }

    super.onDestroy();
  }

  public void onEventMainThread(RobotDisconnected ev) {
    int robotId = ev.getRobot().getRobotId();

    PersonalizeRobotView v = null;
    for (PersonalizeRobotView p : robotViews) {
      // Matching is by robot ID and stops at the first match; if no view matches, nothing is
      // removed.
      if (p.getRobot().getRobotId() == robotId) {
        v = p;
        break;
      }
    }

    // remove disconnected view
    if (v != null) {
      mRootView.removeView(v);
      robotViews.remove(v);
    }
  }

  public void onEventMainThread(RobotConnected ev) {
    // A connection rebuilds every view rather than appending one, so views for robots that were
    // already shown are replaced.
    generateRobotViews();
  }

  private void addViewForRobot(Robot robot) {
    // Null entries are skipped, so no view is created without a robot.
    if (robot == null) {
      return;
    }
    PersonalizeRobotView robotView = new PersonalizeRobotView(getActivity());
    robotView.setRobot(robot);
    robotView.setOnRobotSelectedListener(onRobotSelectedListener);
    mRootView.addView(robotView);

    robotViews.add(robotView);
  }
}
