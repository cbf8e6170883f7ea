/*
 * Runs a voice recorder dialog that takes the user from finding a connected robot, through
 * choosing a sound slot, a countdown, recording on the device and reviewing the take, to
 * transferring the file to the robot. A stateless4j state machine drives the flow. Each state's
 * entry action builds the view for the bottom placeholder, and for slot selection the top one too.
 * The exit actions remove that view again. View delegates, robot connection events, dialog
 * callbacks and lifecycle methods move the flow by firing triggers. Shared fields carry the chosen
 * robot, the slot index and the list of transferred slots, and that list is posted when the dialog
 * is dismissed.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.w2.api.engine.components.commands.Speaker;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.dialogfragments.ChromeBaseDialogFragment;
import com.w2.libraries.chrome.dialogfragments.DialogFragmentChooseRobot;
import com.w2.libraries.chrome.dialogfragments.RobotManagementViewDialogFragment;
import com.w2.libraries.chrome.events.EventDialogClosed;
import com.w2.libraries.chrome.events.SoundRecordedSlot;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.PermissionUtil;
import com.w2.libraries.chrome.utils.SoundFileHelper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.views.LabeledImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog displaying the UI for the Voice recorder.
 */
public class DialogFragmentRecordSound extends ChromeBaseDialogFragment{

    /**
     * Tag under which startFromActivity adds the dialog to the fragment manager.
     */
    public static final String DIALOG_TAG = "recordDialog";

    private static final String TAG = "DialogFragmentRecordSound";

    /**
     * Recording limit used only when no robot is active; otherwise the robot's own maximum
     * applies.
     */
    private static final int DEFAULT_RECORDING_MAX_DURATION = 5000;

    private TextView robotNameView;
    private TextView titleTextView;
    private FrameLayout roundedWhiteView;
    private FrameLayout bottomPlaceHolder;
    private ImageView robotPersonalImageView;
    private ImageButton closeButton;

    /**
     * Robot for this session. It is null until found or picked, and it is cleared on disconnect
     * and at the start of each search. Slot-selection entry reads it without a null check, so
     * SelectSlot is fired only after it has been assigned.
     */
    private RobotImpl activeRobot;
    /**
     * One recorder is reused for every take: it is prepared per slot when the countdown starts and
     * replayed on review.
     */
    private AudioRecorder recorder = new AudioRecorder();

    /**
     * Slot picked in the top view; -1 means none yet, which onResume checks to decide whether to
     * re-enter slot selection.
     */
    private int recordingSlotIndex = -1;
    /**
     * Slots whose transfer succeeded, each held once, ordered by latest success; dismiss posts
     * this list.
     */
    private List<Integer> slotWithNewRecords = new ArrayList<>();

    private StateMachine<VoiceRecordingState, Trigger> stateMachine;

    /**
     * Top placeholder view (slot selection) and bottom placeholder view (the control for the
     * current state); entry actions replace them.
     */
    private ViewLoadedFromXml topActiveView;
    private ViewLoadedFromXml bottobActiveView;

    /**
     * Shared by the close button and the back-to-application layout. From every state except Idle,
     * Close leads to Stopped, which deletes the slot's local record and dismisses the dialog.
     */
    private View.OnClickListener closeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stateMachine.fire(Trigger.Close);
        }
    };

    /**
     * Starts the voice recorder UI
     *
     * @param activity the activity hosting this dialog
     * @param appName  application name used to store the record file.
     */
    public static void startFromActivity(FragmentActivity activity, String appName) {
        // Stored before showing because the stop and transfer actions look up record files by this
        // application name.
        WWConfiguration.setApplicationName(appName);

        FragmentManager fm = activity.getSupportFragmentManager();
        DialogFragmentRecordSound dialogFragment = new DialogFragmentRecordSound();
        // Full-screen translucent theme with no title bar, so the dialog covers the host activity.
        dialogFragment.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialogFragment.show(fm, DIALOG_TAG);
    }

    @Override
    protected View onConfigureView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Built before the views are looked up. Its actions use those views, but no trigger fires
        // until onResume, by which time they are assigned.
        stateMachine = createStateMachine();

        View view = inflater.inflate(R.layout.dialogfragment_record_audio, container, false);
        // Back press and outside touches cannot dismiss the dialog, so it closes through the Close
        // trigger or an explicit dismiss.
        setCancelable(false);

        roundedWhiteView = (FrameLayout) view.findViewById(R.id.active_place_top);
        bottomPlaceHolder = (FrameLayout) view.findViewById(R.id.active_place_bottom);

        robotNameView = (TextView) view.findViewById(R.id.about_robot_name_label);
        LocaManager.getInstance().setViewText(getActivity(), robotNameView, R.string.robot_name);

        titleTextView = (TextView) view.findViewById(R.id.label_title2);
        LocaManager.getInstance().setViewText(getActivity(), titleTextView, R.string.choose_robot_title2);

        Helper.setTypeFace("fonts/bariol_regular.ttf", robotNameView, getActivity());
        Helper.setTypeFace("fonts/bariol_regular.ttf", titleTextView, getActivity());

        robotPersonalImageView = (ImageView) view.findViewById(R.id.image_view_personality);

        closeButton = (ImageButton) view.findViewById(R.id.close_button_image);
        closeButton.setOnClickListener(closeOnClickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // If a robot dropped while paused, the flow goes back to searching. If there is no robot,
        // the first search starts. If there is a robot but no slot, slot selection is re-entered.
        // The app bus is registered only in the first two cases, so EventDialogClosed reaches this
        // dialog while a robot is being looked for.
        if (activeRobot != null && !activeRobot.isConnected()) {
            WWEventBus.getInstance().register(this);
            stateMachine.fire(Trigger.RobotDisconnected);

        } else if (activeRobot == null) {
            WWEventBus.getInstance().register(this);
            stateMachine.fire(Trigger.SearchRobot);

        } else if (recordingSlotIndex < 0) {
            stateMachine.fire(Trigger.SelectSlot);
        }

        // The system bus delivers robot connect and disconnect events while the dialog is resumed.
        EventBusFactory.getSystemBus().register(this);
    }

    @Override
    public void onPause() {
        // Pausing while searching, counting down, recording, reviewing or transferring fires
        // Close. That ends in Stopped, which deletes the slot's local take and dismisses. A pause
        // during slot selection keeps the session.
        if (stateMachine.getState() != VoiceRecordingState.SelectingSlot &&
                stateMachine.getState() != VoiceRecordingState.Stopped) {
            stateMachine.fire(Trigger.Close);
        }
        // Both buses are dropped here; only onResume registers them again.
        EventBusFactory.getSystemBus().unregister(this);
        WWEventBus.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void dismiss() {
        // Listeners hear about transferred slots once, at dismissal, and only when at least one
        // transfer succeeded.
        if (slotWithNewRecords.size() > 0) {
            WWEventBus.getInstance().post(new SoundRecordedSlot(slotWithNewRecords));
        }
        super.dismiss();
    }

    public void onEventMainThread(RobotDisconnected event) {
        // Only the active robot's disconnect matters. From any mid-flow state the trigger returns
        // to SearchingRobot, and within SearchingRobot it re-enters and reruns the search.
        if (event.getRobot().isSameRobot(activeRobot)) {
            activeRobot = null;
            stateMachine.fire(Trigger.RobotDisconnected);
        }
    }

    public void onEventMainThread(RobotConnected event) {
        // A newly connected robot is adopted only while searching with none chosen, for example
        // after the discovery dialog connects one. In every other state the event is ignored.
        if (activeRobot == null && stateMachine.getState() == VoiceRecordingState.SearchingRobot) {
            activeRobot = (RobotImpl) event.getRobot();
            stateMachine.fire(Trigger.SelectSlot);
        }
    }

    public void onEventMainThread(EventDialogClosed event) {
        // Listening stops after the first closed dialog. If it left no connected robot, the
        // recorder dismisses directly, without passing through Stopped, so no record is deleted.
        WWEventBus.getInstance().unregister(this);
        if (activeRobot == null || !activeRobot.isConnected()) {
            this.dismiss();
        }
    }

    /**
     * Plays the recorded file on the active robot
     */
    private void playSoundOnRobot() {
        try {
            // The command is built even with no robot, but it is sent only when one is active.
            // With a null robot nothing reaches a device.
            RobotCommandSet robotCommandSet = RobotCommandSet.emptySet();
            Speaker speaker = new Speaker(SoundFileHelper.getFilenameForUserAudioSlot(recordingSlotIndex), SoundFileHelper.getSoundDirectoryOnRobot(),0.7);
            robotCommandSet.addCommandSound(speaker);

            if (activeRobot != null) {
                activeRobot.sendCommandSet(robotCommandSet);
            }
        } catch (APIException e) {
            // The exception's trace is replaced with the current thread's before it is reported
            // through WWSignal.
            e.setStackTrace(Thread.currentThread().getStackTrace());
            WWSignal.onError("APIException", e.getDescription(), e);
        }
    }

    /**
     * Plays the recorded file on the device.
     */
    private void playRecord() {
        recorder.playRecord();
    }

    private void _addCurrentSlotToUpdateList() {
        // Moves the slot to the end without duplicating it: with [2, 0] and slot 2, index 0 is
        // removed and 2 appended, giving [0, 2]. The int argument selects remove by position, not
        // by value.
        int indexInUpdateList = slotWithNewRecords.indexOf(recordingSlotIndex);
        if (indexInUpdateList >= 0) {
            slotWithNewRecords.remove(indexInUpdateList);
        }
        slotWithNewRecords.add(recordingSlotIndex);
    }

    Action actionSearchRobot = new Action() {
        @Override
        public void doIt() {
            // Cleared first so the search result alone decides the robot.
            activeRobot = null;
            List<Robot> robots = Helper.getAllConnectedRobotsOrEmptyList(getActivity());
            // No robot: the discovery dialog opens and the slot view is dropped. The flow waits in
            // SearchingRobot for a RobotConnected event or a dialog close.
            if (robots.size() == 0) {
                RobotManagementViewDialogFragment.showRobotDiscoveryDialog(getActivity());
                if (topActiveView != null) {
                    topActiveView.removeFromParentView();
                    topActiveView = null;
                }
            } else if (robots.size() == 1) {
                activeRobot = ((RobotImpl) robots.get(0));
                stateMachine.fire(Trigger.SelectSlot);

            } else {
                // Several robots: the user chooses one. Cancelling the chooser ends the session
                // through Close.
                DialogFragmentChooseRobot.showFromActivity(getActivity(), new DialogFragmentChooseRobot.OnRobotSelectedDialogInterface() {
                    @Override
                    public void onSelected(RobotImpl robot) {
                        activeRobot = (robot);
                        stateMachine.fire(Trigger.SelectSlot);
                    }

                    @Override
                    public void onCancelled() {
                        stateMachine.fire(Trigger.Close);
                    }
                });
            }
        }
    };

    Action actionStop = new Action() {
        @Override
        public void doIt() {
            // Runs on entry and again on every Close re-entry. It deletes the local take for
            // recordingSlotIndex, which is still -1 if the session closed before a slot was
            // picked, then dismisses.
            SoundFileHelper.removeUserRecordForSlot(WWConfiguration.getApplicationName(), recordingSlotIndex);
            dismiss();
        }
    };

    Action actionSelectSlotEntry = new Action() {
        @Override
        public void doIt() {
            // Fills the header with the robot's name, the slot prompt and the robot image tinted
            // by its personality colour.
            robotNameView.setText(activeRobot.getName());
            LocaManager.getInstance().setViewText(getActivity(), titleTextView, R.string.record_sound_select_slot_label);

            Helper.setPeronalityColorToRobotImage(activeRobot.getPersonalityColorIndex().toString(),
                    activeRobot.getRobotTypeInternal(), robotPersonalImageView, true);

            // The top view is rebuilt on each entry. This is also what re-enables it after the
            // countdown disabled it.
            if (topActiveView != null) {
                topActiveView.removeFromParentView();
            }
            topActiveView = new SlotSelectionLinearLayout(getActivity(), slotSelectionDelegate);
            topActiveView.addToParentView(roundedWhiteView);

            // The bottom view starts as the back-to-application control; the slot delegate swaps
            // it for record controls once a slot is picked.
            bottobActiveView = new BackToApplicationFrameLayout(getActivity(), closeOnClickListener);
            bottobActiveView.addToParentView(bottomPlaceHolder);
            closeButton.setVisibility(View.VISIBLE);
        }
    };

    Action actionPrepareRecordingEntry = new Action() {
        @Override
        public void doIt() {
            // The slot list stays visible but disabled, so the slot cannot change during a take.
            topActiveView.setEnabled(false);
            recorder.prepareForRecordingInSlot(recordingSlotIndex);
            LocaManager.getInstance().setViewText(getActivity(), titleTextView, R.string.vr_prepare_recording_text);
            // Countdown view; its delegate fires StartRecording when the animation ends.
            bottobActiveView = new CounterLinearLayout(getActivity(), counterViewDelegate);
            bottobActiveView.addToParentView(bottomPlaceHolder);
        }
    };

    Action actionRecordingEntry = new Action() {
        @Override
        public void doIt() {
            // The recording view ends the take through its delegate, which fires StopRecording.
            RecordingFrameLayout recordingFrameLayout =
                    new RecordingFrameLayout(getActivity(), recorder, recordingViewDelegate);

            // With a robot, its own maximum applies; without one, 5000 is used.
            int maximumRecordingTime = activeRobot != null ? activeRobot.getRecordingMaxDuration() : DEFAULT_RECORDING_MAX_DURATION;

            recordingFrameLayout.setRecordingMaxDuration(maximumRecordingTime);

            bottobActiveView = recordingFrameLayout;
            bottobActiveView.addToParentView(bottomPlaceHolder);
            LocaManager.getInstance().setViewText(getActivity(), titleTextView, R.string.vr_recording_text);
        }
    };

    Action actionDoneRecordingEntry = new Action() {
        @Override
        public void doIt() {
            DoneRecordingLinearLayout doneRecordingLinearLayout =
                    new DoneRecordingLinearLayout(getActivity(), doneRecordingViewDelegate);

            bottobActiveView = doneRecordingLinearLayout;
            bottobActiveView.addToParentView(bottomPlaceHolder);

            // The take plays on the device each time review is entered. This includes after a
            // failed transfer, because TransmitFailed returns here.
            playRecord();
            LocaManager.getInstance().setViewText(getActivity(), titleTextView, R.string.vr_save_sound_text);
        }
    };

    Action actionTransmittingEntry = new Action() {
        @Override
        public void doIt() {
            // The close button stays hidden during the transfer; the transmitting exit action
            // shows it again.
            final TransmittingFrameLayout transmittingLinearLayout = new TransmittingFrameLayout(getActivity());
            bottobActiveView = transmittingLinearLayout;
            bottobActiveView.addToParentView(bottomPlaceHolder);
            LocaManager.getInstance().setViewText(getActivity(), titleTextView, R.string.vr_transferring_text);
            closeButton.setVisibility(View.INVISIBLE);

            AudioTransmitter transmitter = new AudioTransmitter();
            // Sends the slot's stored recording to the robot under the slot's transfer file name.
            transmitter.startTransferAudioFile(activeRobot, SoundFileHelper.getContentForRecordWithIndex(WWConfiguration.getApplicationName(), recordingSlotIndex),
                    SoundFileHelper.getTransferringFileNameForAudioSlot(recordingSlotIndex), new AudioTransmitter.FileUploadCallback() {
                        @Override
                        public void OnProgressUpdated(int percent) {
                            transmittingLinearLayout.setNewProgress(percent);
                        }

                        @Override
                        public void OnFinished(boolean success) {
                            // A result that arrives after the flow has left Transmitting, through
                            // disconnect or close, is dropped so it cannot fire a trigger in
                            // another state.
                            if (stateMachine.getState() != VoiceRecordingState.Transmitting) {
                                return;
                            }
                            // On success, the slot is noted, its local take deleted and the flow
                            // returns to slot selection; the exit action first asks the robot to
                            // play the slot. On failure the flow returns to review.
                            if (success) {
                                _addCurrentSlotToUpdateList();
                                SoundFileHelper.removeUserRecordForSlot(WWConfiguration.getApplicationName(), recordingSlotIndex);
                                stateMachine.fire(Trigger.SelectSlot);

                            } else {
                                stateMachine.fire(Trigger.TransmitFailed);
                            }
                        }
                    });
        }
    };

    Action actionRemoveCurrentActiveViewGroup = new Action() {
        @Override
        public void doIt() {
            // Exit action of the four middle states. It removes whatever the state's entry action
            // or the slot delegate put in the bottom placeholder.
            bottobActiveView.removeFromParentView();
        }
    };

    /**
     * Runs on every exit from Transmitting: success, failure, disconnect or close. It restores the
     * close button hidden on entry. It then asks the
     * robot to play the slot's file. With no active robot that play is skipped.
     */
    Action actionTransmittingExit = new Action() {
        @Override
        public void doIt() {
            closeButton.setVisibility(View.VISIBLE);
            bottobActiveView.removeFromParentView();
            playSoundOnRobot();
        }
    };

    private SlotSelectionLinearLayout.SlotSelectionDelegate slotSelectionDelegate =
            new SlotSelectionLinearLayout.SlotSelectionDelegate() {
                @Override
                public void onSlotSelected(SlotSelectionLinearLayout slotSelectionLayout,
                                           int slotIndex, LabeledImageView slotView) {
                    // Picking a different slot only updates the index. The record controls replace
                    // the back-to-application view once and are kept after that.
                    recordingSlotIndex = slotIndex;
                    if (!(bottobActiveView instanceof RecordControlLinearLayout)) {
                        bottobActiveView.removeFromParentView();
                        bottobActiveView = new RecordControlLinearLayout(getActivity(),
                                recordControlViewDelegate);
                        bottobActiveView.addToParentView(bottomPlaceHolder);
                    }
                }
            };

    private CounterLinearLayout.CounterViewDelegate counterViewDelegate =
            new CounterLinearLayout.CounterViewDelegate() {
                @Override
                public void onAnimationFinished(CounterLinearLayout view) {
                    // The recorder session is reset just before Recording is entered, so every
                    // countdown, re-records included, starts a new session.
                    recorder.resetCurrentRecordingSession();
                    stateMachine.fire(Trigger.StartRecording);
                }
            };

    private RecordingFrameLayout.RecordingViewDelegate recordingViewDelegate =
            new RecordingFrameLayout.RecordingViewDelegate() {

                @Override
                public void onRecordingFinished(RecordingFrameLayout view) {
                    stateMachine.fire(Trigger.StopRecording);
                }
            };

    private DoneRecordingLinearLayout.DoneRecordingViewDelegate doneRecordingViewDelegate =
            new DoneRecordingLinearLayout.DoneRecordingViewDelegate() {
                @Override
                public void onReRecordButtonClick(DoneRecordingLinearLayout view) {
                    // Re-record goes back to the countdown for the same slot.
                    stateMachine.fire(Trigger.PrepareForRecording);
                }

                @Override
                public void onPlayButtonClick(DoneRecordingLinearLayout view) {
                    // Asks the robot to play the slot's file; a new take reaches the robot only
                    // after a successful transfer.
                    playSoundOnRobot();
                }

                @Override
                public void onDoneButtonClick(DoneRecordingLinearLayout view) {
                    // Done starts the transfer of the current take.
                    stateMachine.fire(Trigger.Transmit);
                }
            };

    private RecordControlLinearLayout.RecordControlViewDelegate recordControlViewDelegate =
            new RecordControlLinearLayout.RecordControlViewDelegate() {

                @Override
                public void onRecordButtonClick(RecordControlLinearLayout view) {
                    // While permission must be requested, the flow does not advance; the user taps
                    // record again once it is granted.
                    if (PermissionUtil.shouldAskPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                        PermissionUtil.requestMicrophonePermission(getActivity());
                    } else {
                        stateMachine.fire(Trigger.PrepareForRecording);
                    }
                }

                @Override
                public void onPlayButtonClick(RecordControlLinearLayout view) {
                    playSoundOnRobot();
                }

                @Override
                public void onTransferClick(RecordControlLinearLayout view) {
                    // Do nothing
                }
            };

    /**
     * The machine starts in Idle, which no state returns to; Stopped accepts only Close, which
     * re-enters it.
     */
    private enum VoiceRecordingState {
        Idle,
        SearchingRobot,
        SelectingSlot,
        PrepareToRecording,
        Recording,
        DoneRecording,
        Transmitting,
        Stopped // the dialog were either close or remove from manager
    }

    private enum Trigger {
        SearchRobot,
        SelectSlot,
        CancelRecording,
        PrepareForRecording,
        StartRecording,
        StopRecording,
        Transmit,
        TransmitFailed,
        RobotDisconnected,
        Close
    }

    /**
     * Each configure block lists the triggers that state accepts. permit moves to another state,
     * running the old state's exit action and then the new state's entry action. permitReentry
     * leaves and re-enters the same state, so its exit and entry actions run again.
     */
    private StateMachine<VoiceRecordingState, Trigger> createStateMachine() {
        StateMachineConfig<VoiceRecordingState, Trigger> config = new StateMachineConfig<>();
        config.configure(VoiceRecordingState.Idle)
                .permit(Trigger.SearchRobot, VoiceRecordingState.SearchingRobot)
                .permit(Trigger.SelectSlot, VoiceRecordingState.SelectingSlot);

        // Re-entering on Close runs actionStop again, deleting the record and dismissing once
        // more.
        config.configure(VoiceRecordingState.Stopped)
                .onEntry(actionStop)
                .permitReentry(Trigger.Close);

        // SearchingRobot has no exit action. Either re-entry trigger reruns actionSearchRobot from
        // a cleared robot.
        config.configure(VoiceRecordingState.SearchingRobot)
                .onEntry(actionSearchRobot)
                .permitReentry(Trigger.SearchRobot)
                .permitReentry(Trigger.RobotDisconnected)
                .permit(Trigger.SelectSlot, VoiceRecordingState.SelectingSlot)
                .permit(Trigger.Close, VoiceRecordingState.Stopped);

        // Re-entry on SelectSlot removes the bottom view and then rebuilds the header and both
        // views.
        config.configure(VoiceRecordingState.SelectingSlot)
                .onEntry(actionSelectSlotEntry)
                .onExit(actionRemoveCurrentActiveViewGroup)
                .permitReentry(Trigger.SelectSlot)
                .permit(Trigger.PrepareForRecording, VoiceRecordingState.PrepareToRecording)
                .permit(Trigger.RobotDisconnected, VoiceRecordingState.SearchingRobot)
                .permit(Trigger.Close, VoiceRecordingState.Stopped);

        config.configure(VoiceRecordingState.PrepareToRecording)
                .onEntry(actionPrepareRecordingEntry)
                .onExit(actionRemoveCurrentActiveViewGroup)
                .permit(Trigger.StartRecording, VoiceRecordingState.Recording)
                .permit(Trigger.RobotDisconnected, VoiceRecordingState.SearchingRobot)
                .permit(Trigger.Close, VoiceRecordingState.Stopped);

        config.configure(VoiceRecordingState.Recording)
                .onEntry(actionRecordingEntry)
                .onExit(actionRemoveCurrentActiveViewGroup)
                .permit(Trigger.StopRecording, VoiceRecordingState.DoneRecording)
                .permit(Trigger.RobotDisconnected, VoiceRecordingState.SearchingRobot)
                .permit(Trigger.Close, VoiceRecordingState.Stopped);

        config.configure(VoiceRecordingState.DoneRecording)
                .onEntry(actionDoneRecordingEntry)
                .onExit(actionRemoveCurrentActiveViewGroup)
                .permit(Trigger.PrepareForRecording, VoiceRecordingState.PrepareToRecording)
                .permit(Trigger.Transmit, VoiceRecordingState.Transmitting)
                .permit(Trigger.RobotDisconnected, VoiceRecordingState.SearchingRobot)
                .permit(Trigger.Close, VoiceRecordingState.Stopped);

        // Leaving Transmitting by any route runs actionTransmittingExit. That exit plays the slot
        // on the robot, so it also runs when a failed transfer returns to DoneRecording.
        config.configure(VoiceRecordingState.Transmitting)
                .onEntry(actionTransmittingEntry)
                .onExit(actionTransmittingExit)
                .permit(Trigger.SelectSlot, VoiceRecordingState.SelectingSlot)
                .permit(Trigger.TransmitFailed, VoiceRecordingState.DoneRecording)
                .permit(Trigger.RobotDisconnected, VoiceRecordingState.SearchingRobot)
                .permit(Trigger.Close, VoiceRecordingState.Stopped);

        return new StateMachine<>(VoiceRecordingState.Idle, config);
    }

    /**
     * Contract for the views the state machine swaps into and out of the top and bottom
     * placeholders.
     */
    public interface ViewLoadedFromXml {
        void addToParentView(ViewGroup viewGroup);

        void removeFromParentView();

        void setEnabled(boolean enabled);
    }
}
