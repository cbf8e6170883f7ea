/*
 * Drives a connected robot through a firmware and resource update and tracks its progress. A
 * singleton keeps a local cache of firmware and resource bundles, can fetch newer versions from an
 * update server, and decides for each robot whether each part needs no update, an optional one or
 * a required one. updateRobotFirmware registers on the robot's event buses and the DFU listener,
 * builds a fresh stateless4j state machine and fires the first connect trigger. From there, entry
 * actions reboot the robot, start transfers and run a reconnect timer, while bus events, DFU
 * callbacks and the timer fire further triggers. Progress is a weighted sum of stage estimates,
 * posted to the caller's callback on the main thread, and the run ends by unregistering everything
 * and calling the success or failure callback.
 */
package com.w2.libraries.chrome.update;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.delegates.Func;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.w2.api.engine.components.commands.EyeRing;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotConnectionFailed;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.component.commands.SetPower;
import com.w2.impl.engine.constants.RobotCommandIdInternal;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.filetransfer.FileTransferComplete;
import com.w2.impl.engine.events.filetransfer.FileTransferFailed;
import com.w2.impl.engine.events.filetransfer.FileTransferProgress;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.connection.RobotAutoConnectWorker;
import com.w2.impl.engine.robots.filetransfer.TransferFileType;
import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.libraries.chrome.update.cache.CachedFirmware;
import com.w2.libraries.chrome.update.cache.CachedResource;
import com.w2.libraries.chrome.update.cache.FirmwareResourceCache;
import com.w2.libraries.chrome.utils.AppCompatibility;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.logging.LoggingHelper;
import com.w2.utils.LocaleUtility;

import cz.msebera.android.httpclient.Header;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All update state lives in single instance fields shared by the state machine actions, the bus
 * handlers, the DFU listener and the timer thread, so one robot is updated at a time; a new
 * updateRobotFirmware call replaces mRobot, mCallback and the machine.
 */
public class UpdateManager {

    /**
     * Ordered from weakest to strongest; escalateUpgrade combines a firmware option and a resource
     * option by keeping the stronger of the two.
     */
    public enum RobotUpdateOption {
        UPDATE_NONE, UPDATE_OPTIONAL, UPDATE_REQUIRED
    }

    /**
     * Machine states; toString returns text identical to each constant's name.
     */
    public enum UpdateState {
        // Wait for robot is connected and then start upgrade
        START("START"),
        // Reboot to dfu mode
        REBOOT_TO_DFU("REBOOT_TO_DFU"),
        // Wait for dfu mode to reconnect
        WAIT_FOR_DFU_RECONNECT("WAIT_FOR_DFU_RECONNECT"),
        // transfer firmware
        TRANSFER_FIRMWARE("TRANSFER_FIRMWARE"),
        // reboot to app mode
        REBOOT_TO_APP("REBOOT_TO_APP"),
        // wait for app mode to reconnect
        WAIT_FOR_APP_RECONNECT("WAIT_FOR_APP_RECONNECT"),
        // transfer resource
        TRANSFER_RESOURCES("TRANSFER_RESOURCES"),
        // update succeed
        UPDATE_COMPLETE("UPDATE_COMPLETE"),
        // update fail
        UPDATE_FAILURE("UPDATE_FAILURE");

        private final String name;

        private UpdateState(final String text) {
            this.name = text;
        }

        @Override
        public String toString() {
            return name;
        }


    }

    /**
     * Private so instances come only from initialize. The cache is initialised before the download
     * worker, which receives it. AppCompatibility is initialised here because the update-option
     * checks read their minimum versions from it.
     */
    private UpdateManager(Context context) {
        mContext = context;
        firmwareResourceCache = new FirmwareResourceCache();
        firmwareResourceCache.init(context);
        updateDownloadWorker = new UpdateDownloadWorker(context, firmwareResourceCache);
        updateDownloadWorker.init();
        mUpdateInfo = new UpdateInfo();
        AppCompatibility.init(mContext);
        mUpdateEstimates = new HashMap<RobotType, UpdateEstimate>();
    }

    /**
     * Creates the singleton only on the first call; later calls, even with another Context, keep
     * the first instance.
     */
    public static void initialize(final Context context) {
        if (sInstance == null) {
            sInstance = new UpdateManager(context);
        }
    }

    /**
     * Returns null until initialize has run.
     */
    public static UpdateManager getInstance() {
        return sInstance;
    }

    public boolean startBackgroundUpdateDownload() {
        return false;
    }

    /**
     * Computes the per-type stage weights once and caches them in mUpdateEstimates, so later runs
     * for the same type reuse the first result even if the cached files change. A size that cannot
     * be read counts as 0, which gives that stage no weight in the progress bar.
     */
    private void estimateUpdateTime(RobotType type) {
        if (mUpdateEstimates.containsKey(type)) {
            return;
        }

        int fwSize = getFirmwareSize(type);
        int rsSize = getResourceSize(type);
        UpdateEstimate estimate = new UpdateEstimate(type, fwSize, rsSize);
        mUpdateEstimates.put(type, estimate);
    }

    /**
     * Parses the cached resource metadata for the type and sums the file sizes of its operations.
     * Every failure path logs and returns 0 instead of throwing, so the estimate simply loses the
     * resource stage.
     */
    private int getResourceSize(RobotType type) {
        try {
            CachedResource resourceData = firmwareResourceCache.getResource(type);
            if (resourceData == null) {
                LoggingHelper.e(TAG, "Resource update could not be retrieved with the robot type %s.", type);
                return 0;
            }

            ResourceUpdateOperationList resourceOperationsList = ResourceUpdateOperationList.parseJsonData(resourceData.getResource(),
                    resourceData.getBaseDir());
            return resourceOperationsList.getTotalFileSizeForOperations();
        } catch (JSONException e) {
            LoggingHelper.e(e, TAG, "getResourceSize - Json error while reading Resource metadata file.");
        } catch (IOException e) {
            LoggingHelper.e(e, TAG, "getResourceSize - Could not open resources metadata file. Failed Update");
        } catch (InterruptedException e) {
            handleInterruptedException(e, "getResourceSize - Received Unexpected interrupted exception while fetching the resource update.");
        } catch (Throwable t) {
            LoggingHelper.e(t, TAG, "getResourceSize - Received Unexpected exception while starting the resource update.");
        }

        return 0;
    }

    /**
     * Reads the cached firmware image for the DFU variant of the type and returns its byte length;
     * a missing image or any read error yields 0.
     */
    private int getFirmwareSize(RobotType type) {
        // Firmware is cached under the internal DFU type, not the public robot type, so the
        // conversion must come before the lookup.
        RobotTypeInternal dfuType = type.toDFUType();
        try {
            CachedFirmware cachedFirmware = firmwareResourceCache.getDfuFirmware(dfuType);
            byte[] dfuFirmware = null;
            if (cachedFirmware == null) {
                LoggingHelper.e(TAG, "Firmware update could not be retrieved with the robot type %s.", type);
                return 0;
            }
            dfuFirmware = cachedFirmware.getFirmware();
            return dfuFirmware.length;
        } catch (IOException e) {
            LoggingHelper.e(e, TAG, "IOException reading dfu file content");
        } catch (InterruptedException e) {
            handleInterruptedException(e, "Received Unexpected interrupted exception while fetching the firmware update.");
        } catch (Throwable t) {
            LoggingHelper.e(t, TAG, "Received Unexpected throwable while getting firmware cache.");
        }

        return 0;
    }

    /**
     * Builds a new machine starting in START for every update run, so no state from a previous run
     * carries over. Triggers that a state has no rule for are logged and reported as an analytics
     * event through the action installed here.
     */
    private void resetStateMachine() {
        StateMachineConfig<UpdateState, UpdateTrigger> stateMachineConfig = configureFSM();

        // create state machine, and make it internal
        mStateMachine = new StateMachine<UpdateState, UpdateTrigger>(UpdateState.START, stateMachineConfig);

        mStateMachine.onUnhandledTrigger(new Action2<UpdateState, UpdateTrigger>() {
            @Override public void doIt(UpdateState state, UpdateTrigger updateTrigger) {
                LoggingHelper.e(TAG, "Unknown trigger %s while in state %s", updateTrigger.name(), state.name());

                Map<String, Object> firmwareResourceUpdateEvent = new HashMap<String, Object>();
                firmwareResourceUpdateEvent.put("current_state", state.name());
                firmwareResourceUpdateEvent.put("unhandled_trigger", updateTrigger.name());
                WWSignal.logEvent("fw_rs_update_unhandled_state", firmwareResourceUpdateEvent);
            }
        });
    }

    /**
     * First request of a two-step server check: it fetches build metadata and compares it with the
     * cached version info. Only when firmware or resources are newer does it call downloadUpdates,
     * with the same client, to get artifact URLs; the 15-second timeout therefore applies to both
     * requests.
     */
    private void startMetadataDownload() {
        final AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(UPDATE_CLIENT_TIMEOUT_MILLIS);
        client.get(UPDATE_URL_MAIN, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    // An empty array ends the check without logging or downloading anything.
                    if (response.length() == 0) {
                        return;
                    }

                    // Only the first build entry in the array is used.
                    JSONObject firmwareObj = response.getJSONObject(0);
                    String bid = firmwareObj.getString("id");
                    JSONObject versionInfo = firmwareObj.getJSONObject("buildInfo");
                    FirmwareResourceVersionInfo firmwareResourceVersionInfo = FirmwareResourceVersionInfo.parseJsonObject(versionInfo);
                    String serverBuildVersion = firmwareResourceVersionInfo.getBuildVersion();
                    int serverRSBundleVersion = firmwareResourceVersionInfo.getResourceBundleVersion();
                    String serverRSBundleHash = firmwareResourceVersionInfo.getResourceBundleHash();

                    FirmwareResourceVersionInfo appFirmwareVersion = firmwareResourceCache.getVersionInfo();

                    // Without cached version info the app side counts as having no firmware and
                    // resource bundle -1, so firmware is always fetched and any non-negative
                    // server bundle version wins.
                    FirmwareVersion appBuildVersion = appFirmwareVersion == null ? null : FirmwareVersion.fromString(appFirmwareVersion.getBuildVersion());
                    int appRSBundleVersion = appFirmwareVersion == null ? -1 : appFirmwareVersion.getResourceBundleVersion();
                    String appRSBundleHash = appFirmwareVersion == null ? null : appFirmwareVersion.getResourceBundleHash();

                    FirmwareVersion serverBuild = FirmwareVersion.fromString(serverBuildVersion);

                    if (bid != null) {
                        String downloadRequestUrl = String.format(UPDATE_URL_PATHS, bid);
                        boolean updateFirmware = false;
                        boolean updateResources = false;

                        if (appBuildVersion == null || serverBuild.laterVersionThan(appBuildVersion)) {
                            updateFirmware = true;
                        }

                        // Resources update on a higher bundle number, or on the same number with a
                        // different hash, e.g. server 12 with hash A against cached 12 with hash
                        // B; a lower server number never starts a resource download.
                        if (serverRSBundleVersion > appRSBundleVersion
                                || (serverRSBundleVersion == appRSBundleVersion && !serverRSBundleHash.equals(appRSBundleHash))) {
                            updateResources = true;
                        }

                        // The analytics event and the second request happen only when something
                        // will be downloaded.
                        if (updateFirmware || updateResources) {
                            Map<String, Object> firmwareResourceUpdateEvent = new HashMap<String, Object>(3);
                            firmwareResourceUpdateEvent.put("firmware_server_version", serverBuild.toString());
                            if (appBuildVersion != null) {
                                firmwareResourceUpdateEvent.put("firmware_app_version", appBuildVersion.toString());
                            } else {
                                firmwareResourceUpdateEvent.put("firmware_app_version", "0.0.0");
                            }
                            firmwareResourceUpdateEvent.put("resource_server_version", serverBuild.toString());
                            if (appRSBundleVersion != -1) {
                                firmwareResourceUpdateEvent.put("firmware_app_version", appRSBundleVersion);
                            } else {
                                firmwareResourceUpdateEvent.put("firmware_app_version", 0);
                            }

                            WWSignal.logEvent("firmware_server_request_url", firmwareResourceUpdateEvent);
                            // The parsed server version info is passed through to the download
                            // worker together with the artifact URLs.
                            downloadUpdates(client, downloadRequestUrl, updateFirmware, updateResources, firmwareResourceVersionInfo);
                        } else {
                            LoggingHelper.i(TAG, "Firmware and Resources are up to date. firmwareVersion: %s resourceVersion: %d.", serverBuildVersion, serverRSBundleVersion);
                        }
                    } else {
                        LoggingHelper.e(TAG, "id is missing from update metadata json %s", response.toString(4));
                    }
                } catch (JSONException e) {
                    LoggingHelper.e(e, TAG, "Error parsing update metadata json %s", response == null ? "Null" : response.toString());
                } catch (InterruptedException e) {
                    handleInterruptedException(e, "Received Unexpected interrupted exception while retrieving build info.");
                } catch (Throwable t) {
                    LoggingHelper.e(t, TAG, "Received Unexpected throwable while processing server build info.");

                    Map<String, Object> firmwareResourceUpdateEvent = new HashMap<String, Object>(3);
                    firmwareResourceUpdateEvent.put("unhandled_throwable_type", t.getClass().getName());
                    firmwareResourceUpdateEvent.put("unhandled_throwable_msg", t.getMessage());
                    firmwareResourceUpdateEvent.put("unhandled_throwable_stack", Log.getStackTraceString(t));

                    WWSignal.logEvent("firmware_server_url_unhandled_throwable", firmwareResourceUpdateEvent);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                String sErrorResponse = errorResponse == null ? "Null" : errorResponse.toString();
                String errorDescription = String.format("Error fetching buildInfo updates at %s. statusCode: %d, errorResp: %s", UPDATE_URL_MAIN, statusCode, sErrorResponse);

                Map<String, Object> firmwareResourceRequestEvent = new HashMap<String, Object>(3);
                firmwareResourceRequestEvent.put("firmware_server_request_url_status", statusCode);
                firmwareResourceRequestEvent.put("firmware_server_request_url_resp", sErrorResponse);
                if (throwable == null) {
                    LoggingHelper.e(TAG, errorDescription);
                } else {
                    LoggingHelper.e(throwable, TAG, errorDescription);
                    firmwareResourceRequestEvent.put("firmware_server_request_url_throwable", throwable.getMessage());
                }

                WWSignal.logEvent("firmware_server_request_url_failure", firmwareResourceRequestEvent);
            }
        });
    }

    /**
     * Second request of the check: the response object maps artifact file names to download URLs.
     * Only the artifacts flagged as needed are read, and the others stay null when passed to
     * startDownload.
     */
    private void downloadUpdates(AsyncHttpClient client, String url,
                                 final boolean updateFirmware,
                                 final boolean updateResources,
                                 final FirmwareResourceVersionInfo firmwareResourceVersionInfo) {
        LoggingHelper.i(TAG, "Requesting download urls from server call %s", url);
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                String fwDashUrl = null;
                String fwDotUrl = null;
                String rsUrl = null;
                try {
                    // Firmware needs both the Dash and the Dot image, so a response missing either
                    // key raises JSONException and no download starts at all, not even for
                    // resources.
                    if (updateFirmware) {
                        fwDashUrl = response.getString(UPDATE_ARTIFACT_DASH);
                        fwDotUrl = response.getString(UPDATE_ARTIFACT_DOT);
                    }

                    if (updateResources) {
                        rsUrl = response.getString(UPDATE_ARTIFACT_RESOURCES);
                    }

                    updateDownloadWorker.startDownload(firmwareResourceVersionInfo, fwDashUrl, fwDotUrl, rsUrl);
                } catch (JSONException e) {
                    LoggingHelper.w(TAG, "Error parsing update download URLs %s", response == null ? "Null" : response.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                String sErrorResponse = errorResponse == null ? "Null" : errorResponse.toString();
                String errorDescription = String.format("Error fetching download URLs at %s. statusCode: %d, errorResp: %s", url, statusCode, sErrorResponse);
                if (throwable == null) {
                    LoggingHelper.e(TAG, errorDescription);
                } else {
                    LoggingHelper.e(throwable, TAG, errorDescription);
                }
            }
        });
    }

    /**
     * Stops the reconnect timer and aborts the auto-connect worker, nulling both so a second call
     * does nothing. The reset, transfer, completion and failure actions call this so a countdown
     * left over from a reboot cannot time out a later stage.
     */
    private void cancelReconnectTimer() {
        if (mReconnectTimer != null) {
            mReconnectTimer.cancel();
            mReconnectTimer.purge();
            mReconnectTimer = null;
        }

        if (mAutoConnectWorker != null) {
            mAutoConnectWorker.abort();
            mAutoConnectWorker = null;
        }
    }

    /**
     * Starts a fresh java.util.Timer that ticks every 5 seconds, first after 5 seconds, on the
     * timer's own thread. Any earlier timer is cancelled first so only one countdown drives the
     * progress and the timeout.
     */
    private void startReconnectTimer() {
        if (mReconnectTimer != null) {
            mReconnectTimer.cancel();
            mReconnectTimer.purge();
            mReconnectTimer = null;
        }
        mReconnectTimer = new Timer();
        mReconnectTimer.schedule(new TimerTask() {
            // Tick counter local to this task, so each new timer restarts the countdown from zero.
            private int count = 0;

            @Override
            public void run() {
                count++;
                mReconnectRetryCount = count;
                // Times out once more than 90 seconds have passed with the robot still not
                // connected: tick 18 is exactly 90000 ms and not over the limit, so the trigger
                // fires on tick 19, at 95 seconds. The trigger is fired on the timer thread, not
                // the main thread.
                if (count * kRebootTimerTick > kRebootTimeout && !mRobot.isConnected()) {
                    reportFailureToFlurry(UpdateTrigger.RECONNECT_TIMEOUT);

                    // Fired before the timer is cancelled; in the reboot and wait states it leads
                    // to UPDATE_FAILURE, whose entry action also cancels the timer.
                    mStateMachine.fire(UpdateTrigger.RECONNECT_TIMEOUT);
                    cancelReconnectTimer();
                    LoggingHelper.e(TAG, "Auto connecting to robot failed after waiting " + count * kRebootTimerTick + " msecs");
                } else {
                    // Fills the reconnect share of the bar linearly with elapsed time. Example
                    // with a reconnect weight of 60 and a total of 1080: at tick 6, 30000/90000 of
                    // 60 is 20, and 20 * 100 / 1080 adds about 1.85 percent to the stage start.
                    mUpdatePercentageCompleted = mPrevStagePercentage +
                            count * kRebootTimerTick / (float) kRebootTimeout * mReconnectProgressEstimate * 100.0f / mWholeProgressEstimate;
                    _updateFirmwareProgress();
                    LoggingHelper.i(TAG, "Auto connecting to robot :" + count * kRebootTimerTick + " msecs");
                }
            }
        }, kRebootTimerTick, kRebootTimerTick);
    }

    // FSM actions
    Action reset = new Action() {
        // Entry action of START: clears any timer or auto-connect worker and zeroes both progress
        // values before posting progress.
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "start");
            cancelReconnectTimer();
            mUpdatePercentageCompleted = 0;
            mPrevStagePercentage = 0;
            _updateFirmwareProgress();
        }
    };

    Action cancelReconnectTimer = new Action() {
        @Override
        public void doIt() {

            cancelReconnectTimer();
            _updateFirmwareProgress();
        }
    };

    /**
     * Entry action of REBOOT_TO_DFU. mPrevStagePercentage records where the bar stands so the
     * reconnect share is added on top of it; then the reboot request is sent and the 90-second
     * reconnect countdown starts, to be stopped by a later stage or turned into RECONNECT_TIMEOUT.
     */
    Action rebootToDFU = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "reboot to DFU");
            mPrevStagePercentage = mUpdatePercentageCompleted;
            mRobot.rebootToFirmwareMode(false);
            startReconnectTimer();
            _updateFirmwareProgress();
        }
    };

    /**
     * Entry action of REBOOT_TO_APP, reached after every firmware or resource transfer outcome
     * other than final failure; same pattern as rebootToDFU but asking the robot for app mode.
     */
    Action rebootToApp = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "reboot to App");
            mPrevStagePercentage = mUpdatePercentageCompleted;
            mRobot.rebootToAppMode(false);
            startReconnectTimer();
            _updateFirmwareProgress();
        }
    };

    /**
     * Entry action of TRANSFER_FIRMWARE. The stage start is saved before the transfer begins so
     * per-percent progress is measured from it; the reconnect timer is stopped after the transfer
     * has been started.
     */
    Action transferFirmware = new Action() {
        @Override
        public void doIt() {
            mPrevStagePercentage = mUpdatePercentageCompleted;
            LoggingHelper.d(TAG, "transfer firmware");
            doStartFirmwareUpdate();
            cancelReconnectTimer();
            _updateFirmwareProgress();
        }
    };

    /**
     * Entry action of TRANSFER_RESOURCES; here the timer is cancelled before the transfer starts,
     * and the stage start is saved for the per-file progress formula.
     */
    Action transferResources = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "transfer resources");
            mPrevStagePercentage = mUpdatePercentageCompleted;
            cancelReconnectTimer();
            doStartResourceUpdate();
            _updateFirmwareProgress();
        }
    };

    /**
     * Entry action of UPDATE_COMPLETE. successfullyExitUpdate only posts its work to the main
     * thread, so the callback and unregistration happen after this action returns. The 100 set
     * here is still capped to 98 wherever progress is reported.
     */
    Action updateSucceed = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "update success");
            cancelReconnectTimer();
            successfullyExitUpdate(true);
            mUpdatePercentageCompleted = 100;
            _updateFirmwareProgress();
        }
    };

    /**
     * Entry action of UPDATE_FAILURE, reached from cancel, timeout or an exhausted transfer; it
     * posts the failure callback the same way.
     */
    Action updateFailed = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "update failure");
            cancelReconnectTimer();
            successfullyExitUpdate(false);
            _updateFirmwareProgress();
        }
    };

    /**
     * Entry action of WAIT_FOR_DFU_RECONNECT: starts a RobotAutoConnectWorker on the robot and its
     * manager, which cancelReconnectTimer later aborts. The timer started in REBOOT_TO_DFU keeps
     * running and bounds the wait.
     */
    Action waitForDfuReconnect = new Action() {
        @Override
        public void doIt() {
            mAutoConnectWorker = new RobotAutoConnectWorker(mRobot, mRobot.getManager());
            mAutoConnectWorker.start();
            LoggingHelper.d(TAG, "wait For Dfu Reconnect");
            _updateFirmwareProgress();
        }
    };

    /**
     * Entry action of WAIT_FOR_APP_RECONNECT, the app-mode counterpart of waitForDfuReconnect.
     */
    Action waitForAppReconnect = new Action() {
        @Override
        public void doIt() {
            mAutoConnectWorker = new RobotAutoConnectWorker(mRobot, mRobot.getManager());
            mAutoConnectWorker.start();
            _updateFirmwareProgress();
            LoggingHelper.d(TAG, "wait For App Reconnect");
        }
    };

    /**
     * Builds the transition table. Every non-terminal state sends CANCEL_UPDATE to UPDATE_FAILURE,
     * the reboot and wait states also send RECONNECT_TIMEOUT there, and the two terminal states
     * ignore late connect, disconnect and cancel events. Entry actions run on each entry,
     * including each re-entry of REBOOT_TO_DFU during firmware retries.
     */
    private StateMachineConfig<UpdateState, UpdateTrigger> configureFSM() {
        StateMachineConfig<UpdateState, UpdateTrigger> stateMachineConfig = new StateMachineConfig<UpdateState, UpdateTrigger>();
        // START: a robot already in DFU mode goes straight to the firmware transfer; for a normal
        // robot, the next state is chosen from the pending work, checked at the moment the trigger
        // fires.
        stateMachineConfig.configure(UpdateState.START)
                .onEntry(reset)
                .permit(UpdateTrigger.CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.DFU_ROBOT_CONNECTED, UpdateState.TRANSFER_FIRMWARE)
                .permitDynamic(UpdateTrigger.NORMAL_ROBOT_CONNECTED, new Func<UpdateState>() {
                    @Override
                    public UpdateState call() {
                        // Firmware is handled before resources; the resource stage can follow only
                        // after the robot has returned from the firmware cycle in app mode.
                        if (hasFirmwareUpdate(mRobot)) {
                            return UpdateState.REBOOT_TO_DFU;
                        } else if (hasResourceUpdate(mRobot)) {
                            return UpdateState.TRANSFER_RESOURCES;
                        } else if (!hasResourceUpdate(mRobot) && !hasResourceUpdate(mRobot)) {
                            return UpdateState.UPDATE_COMPLETE;
                        }
                        return null;
                    }
                });

        // REBOOT_TO_DFU waits for the robot to drop off: the disconnect moves on to waiting, while
        // a normal-mode connect event arriving meanwhile is ignored.
        stateMachineConfig.configure(UpdateState.REBOOT_TO_DFU)
                .onEntry(rebootToDFU)
                .ignore(UpdateTrigger.NORMAL_ROBOT_CONNECTED)
                .permit(UpdateTrigger.CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.RECONNECT_TIMEOUT, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.ROBOT_DISCONNECTED, UpdateState.WAIT_FOR_DFU_RECONNECT);

        // If the robot reconnects in app mode instead of DFU mode, the machine returns to
        // REBOOT_TO_DFU, whose entry action sends the reboot again and restarts the 90-second
        // timer.
        stateMachineConfig.configure(UpdateState.WAIT_FOR_DFU_RECONNECT)
                .onEntry(waitForDfuReconnect)
                .ignore(UpdateTrigger.ROBOT_DISCONNECTED)
                .permit(UpdateTrigger.CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.RECONNECT_TIMEOUT, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.DFU_ROBOT_CONNECTED, UpdateState.TRANSFER_FIRMWARE)
                .permit(UpdateTrigger.NORMAL_ROBOT_CONNECTED, UpdateState.REBOOT_TO_DFU);

        // A retry or a disconnect during the transfer goes back through REBOOT_TO_DFU for another
        // full reboot cycle; only FIRMWARE_TRANSFER_FAILED, sent once retries are used up, ends
        // the update.
        stateMachineConfig.configure(UpdateState.TRANSFER_FIRMWARE)
                .onEntry(transferFirmware)
                .permit(UpdateTrigger.CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.ROBOT_DISCONNECTED_ON_TRANSFER, UpdateState.REBOOT_TO_DFU)
                .permit(UpdateTrigger.FIRMWARE_TRANSFER_SUCCEED, UpdateState.REBOOT_TO_APP)
                .permit(UpdateTrigger.FIRMWARE_TRANSFER_RETRY, UpdateState.REBOOT_TO_DFU)
                .permit(UpdateTrigger.FIRMWARE_TRANSFER_FAILED, UpdateState.UPDATE_FAILURE);

        // REBOOT_TO_APP has no connect rules, so a connect event arriving before the disconnect
        // reaches the unhandled-trigger logger.
        stateMachineConfig.configure(UpdateState.REBOOT_TO_APP)
                .onEntry(rebootToApp)
                .permit(UpdateTrigger.CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.RECONNECT_TIMEOUT, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.ROBOT_DISCONNECTED, UpdateState.WAIT_FOR_APP_RECONNECT);

        // After the app-mode reconnect, the remaining work is checked again against the robot's
        // reported versions. This is how a finished firmware transfer leads on to the resource
        // stage, and a finished resource stage leads to completion.
        stateMachineConfig.configure(UpdateState.WAIT_FOR_APP_RECONNECT)
                .onEntry(waitForAppReconnect)
                .permit(UpdateTrigger.CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .ignore(UpdateTrigger.ROBOT_DISCONNECTED)
                .permit(UpdateTrigger.RECONNECT_TIMEOUT, UpdateState.UPDATE_FAILURE)
                .permitDynamic(UpdateTrigger.NORMAL_ROBOT_CONNECTED, new Func<UpdateState>() {
                    @Override
                    public UpdateState call() {
                        if (hasFirmwareUpdate(mRobot)) {
                            // Firmware still pending after returning to app mode restarts the
                            // firmware cycle with another reboot to DFU.
                            return UpdateState.REBOOT_TO_DFU;
                        } else if (hasResourceUpdate(mRobot)) {
                            return UpdateState.TRANSFER_RESOURCES;
                        } else if (!hasResourceUpdate(mRobot) && !hasFirmwareUpdate(mRobot)) {
                            return UpdateState.UPDATE_COMPLETE;
                        }
                        return null;
                    }
                });

        // Every resource outcome except final failure reboots the robot to app mode; the dynamic
        // rule in WAIT_FOR_APP_RECONNECT then decides whether to transfer again or complete, so a
        // stage retry repeats the whole resource transfer.
        stateMachineConfig.configure(UpdateState.TRANSFER_RESOURCES)
                .onEntry(transferResources)
                .permit(UpdateTrigger.CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.RESOURCES_TRANSFER_RETRY, UpdateState.REBOOT_TO_APP)
                .permit(UpdateTrigger.ROBOT_DISCONNECTED_ON_TRANSFER, UpdateState.REBOOT_TO_APP)
                .permit(UpdateTrigger.RESOURCES_TRANSFER_SUCCEED, UpdateState.REBOOT_TO_APP)
                .permit(UpdateTrigger.RESOURCES_TRANSFER_FAILED, UpdateState.UPDATE_FAILURE);

        // Terminal states keep the machine until the next updateRobotFirmware builds a new one.
        stateMachineConfig.configure(UpdateState.UPDATE_COMPLETE)
                .onEntry(updateSucceed)
                .ignore(UpdateTrigger.ROBOT_DISCONNECTED)
                .ignore(UpdateTrigger.NORMAL_ROBOT_CONNECTED)
                .ignore(UpdateTrigger.CANCEL_UPDATE);

        stateMachineConfig.configure(UpdateState.UPDATE_FAILURE)
                .onEntry(updateFailed)
                .ignore(UpdateTrigger.ROBOT_DISCONNECTED)
                .ignore(UpdateTrigger.NORMAL_ROBOT_CONNECTED)
                .ignore(UpdateTrigger.CANCEL_UPDATE);

        return stateMachineConfig;
    }

    /*
        Cancel the update process if the given robot is the one being updated
     */
    public void cancelUpdate(final Robot robot) {
        if (isCurrentUpdatingRobot(robot)) {
            mStateMachine.fire(UpdateTrigger.CANCEL_UPDATE);
            reportFailureToFlurry(UpdateTrigger.CANCEL_UPDATE);
        }
    }

    /* Update the robot firmware or resource with update flags. Must be used while robot connected
        @param robot - the robot being updated
        @param callback - called when update progress happens
        @param language - optional, if not empty it is set as the forced language
        @param forceFwUpdate - force firmware update
        @param forceRsUpdate - force resource update
     */
    public void updateRobotFirmware(Robot robot,
                                    final UpdateManagerCallback callback,
                                    String language,
                                    boolean forceFwUpdate,
                                    boolean forceRsUpdate) {
        mForceFwUpdate = forceFwUpdate;
        mForceRsUpdate = forceRsUpdate;
        // if a language is provide, set the force flag
        if (!language.isEmpty()) {
            LocaleUtility.setForceLang(language);
        }
        // calculate how much time the update will take
        estimateUpdateTime(robot.getRobotType());

        updateRobotFirmware(robot, callback);
    }

    /**
     * This will begin the firmware and resource update for a connected robot.
     *
     * @param robot
     */
    public void updateRobotFirmware(Robot robot, UpdateManagerCallback callback) {
        if (!robot.isConnected()) {
            LoggingHelper.e(TAG, "cannot upgrade robot if it is not connected to begin with");
            return;
        }

        mRobot = (RobotImpl) robot;

        // Drops the registrations of any earlier run before registering for this robot, so events
        // from a previous robot's bus stop arriving.
        unregisterEvents();

        mUpdatePercentageCompleted = 0;
        mResourceOperationsList = null;
        mCurrentIndexOfResourceOperation = 0;
        mFWRetryCount = 0;
        mRSRetryCount = 0;

        // register event listeners
        mRobotInternalBus = EventBusFactoryInternal.getRobotInternalEventBus(mRobot.getRobotId());
        // The isRegistered checks prevent registering twice, which greenrobot EventBus rejects
        // with an exception.
        if (!mRobotInternalBus.isRegistered(this)) {
            mRobotInternalBus.register(this);
        }
        mSystemBus = EventBusFactory.getSystemBus();
        if (!mSystemBus.isRegistered(this)) {
            mSystemBus.register(this);
        }
        // Progress and results for robots flashed through the DFU service arrive through this
        // listener rather than the event bus.
        DfuServiceListenerHelper.registerProgressListener(mContext, mDfuProgressListener);

        // set callback
        mCallback = callback;

        // The machine must exist before any trigger is fired below.
        resetStateMachine();

        // When estimateUpdateTime has not run for this type, the previous weights are kept; on a
        // first run these are the defaults of 300 for firmware and 600 for resources.
        if (mUpdateEstimates.get(mRobot.getRobotType()) != null) {
            mFirmwareProgressEstimate = mUpdateEstimates.get(mRobot.getRobotType()).firmwareUpdateEstimate;
            mResourceProgressEstimate = mUpdateEstimates.get(mRobot.getRobotType()).resourceUpdateEstimate;
        } else {
            LoggingHelper.e(TAG, "cannot find estimate for type: " + mRobot.getRobotType());
        }

        // Total weight of the planned path: a DFU robot needs one reconnect and the firmware, plus
        // a reconnect and the resources if those are pending. Example for a normal robot needing
        // both, with default weights: 60 * 2 + 300 = 420 for firmware, plus 60 + 600, giving 1080.
        if (mRobot.isDFU()) {
            mWholeProgressEstimate = mReconnectProgressEstimate + mFirmwareProgressEstimate;
            if (hasResourceUpdate(mRobot)) {
                mWholeProgressEstimate += mReconnectProgressEstimate + mResourceProgressEstimate;
            }
            mStateMachine.fire(UpdateTrigger.DFU_ROBOT_CONNECTED);
        } else {
            if (hasFirmwareUpdate(mRobot)) {
                mWholeProgressEstimate = mReconnectProgressEstimate * 2 + mFirmwareProgressEstimate;
            }
            if (hasResourceUpdate(mRobot)) {
                mWholeProgressEstimate += mReconnectProgressEstimate + mResourceProgressEstimate;
            }

            // Fired last, after the weights are set, because the START rule may immediately reboot
            // the robot and post progress that divides by the total.
            mStateMachine.fire(UpdateTrigger.NORMAL_ROBOT_CONNECTED);

        }
    }

    /**
     * Called from the TRANSFER_FIRMWARE entry action. Any background download is cancelled first,
     * then the cached image for the robot's internal type is sent. Failures to read the cache fire
     * FIRMWARE_TRANSFER_FAILED at once, without retries, while failures during the transfer come
     * back through the DFU listener or FileTransferFailed and are retried.
     */
    private void doStartFirmwareUpdate() {
        updateDownloadWorker.cancelDownload();
        WWSignal.logEvent("firmware_update_start_dfu");

        RobotTypeInternal robotType = mRobot.getRobotTypeInternal();

        try {
            // Get firmware from the cache
            CachedFirmware cachedFirmware = firmwareResourceCache.getDfuFirmware(robotType);
            if (cachedFirmware == null) {
                LoggingHelper.e(TAG, "Firmware update could not be retrieved with the robot type %s.", robotType);
                mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
                return;
            }

            LoggingHelper.i(TAG, "Starting firmware update for robot (" + mRobot.getName() + ") with build version: " + cachedFirmware.getVersionInfo().getBuildVersion());

            // disableResume is true below Android 5.0 (API 21); it switches on packet receipt
            // notifications, sent every 12 packets.
            final boolean disableResume = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

            // CUE robots are flashed through the DFU service from the cached zip path; other types
            // get the raw image through the robot's own file transfer, whose progress and result
            // arrive as FileTransfer events.
            if (mRobot.getRobotType() == RobotType.CUE) {
                //Create Dfu service to initiate nordic firmware lib
                final DfuServiceInitiator starter = new DfuServiceInitiator(mRobot.getAddress())
                        .setDeviceName(mRobot.getName())
                        .setKeepBond(false)
                        .setForceDfu(false)
                        .setPacketsReceiptNotificationsEnabled(disableResume)
                        .setPacketsReceiptNotificationsValue(12)
                        .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                starter.setZip(null, cachedFirmware.getFirmwarePath());
                starter.start(mContext, DfuService.class);
            } else {
                mRobot.sendFile(cachedFirmware.getFirmware(), "dfu_dash", TransferFileType.FILE_TYPE_FIRMWARE.getTransFerDestination());
            }
        } catch (IOException e) {
            LoggingHelper.e(e, TAG, "IOException reading dfu file content");
            mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
        } catch (InterruptedException e) {
            handleInterruptedException(e, "Received Unexpected interrupted exception while fetching the firmware update.");
            mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
        } catch (Throwable t) {
            LoggingHelper.e(t, TAG, "Received Unexpected throwable while starting firmware update.");

            Map<String, Object> firmwareResourceUpdateEvent = new HashMap<String, Object>(3);
            firmwareResourceUpdateEvent.put("unhandled_throwable_type", t.getClass().getName());
            firmwareResourceUpdateEvent.put("unhandled_throwable_msg", t.getMessage());
            firmwareResourceUpdateEvent.put("unhandled_throwable_stack", Log.getStackTraceString(t));

            WWSignal.logEvent("firmware_update_start_dfu_unhandled_throwable", firmwareResourceUpdateEvent);

            mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
        }
    }

    /**
     * Work of the TRANSFER_RESOURCES entry. The operation list is parsed only on the first entry
     * of a run and reused on retries; the start time is also kept from that first entry, so the
     * logged duration includes any retries.
     */
    private void doStartResourceUpdate() {
        updateDownloadWorker.cancelDownload();

        WWSignal.logEvent("fwresource_update_transfer_start");

        // check if locale changed after fw update and log audio lang change
        String canonicalLanguage = LocaleUtility.getCanonicalAudioLanguage();
        String robotLocale = mRobot.getRobotLocale();

        if (!canonicalLanguage.equals(robotLocale)) {
            // we have a robot lang change
            Map<String, Object> logMap = new HashMap<String, Object>(3);
            logMap.put("robot_lang_to", canonicalLanguage);
            logMap.put("robot_lang_from", robotLocale);
            WWSignal.logEvent("LOCA_RBT_LANG_CHANGE", logMap);
        }

        try {
            if (mResourceOperationsList == null) {
                _resourceUpdateStartTime = System.currentTimeMillis();

                RobotType robotType = mRobot.getRobotType();
                CachedResource resourceData = firmwareResourceCache.getResource(robotType);

                if (resourceData == null) {
                    LoggingHelper.e(TAG, "Resource update could not be retrieved with the robot type %s.", robotType);
                    mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_FAILED);
                    return;
                }

                ResourceUpdateOperationList resourceOperationsList = ResourceUpdateOperationList.parseJsonData(resourceData.getResource(),
                        resourceData.getBaseDir());
                mResourceOperationsList = resourceOperationsList.getUpdateOperations();
                mResourceFileNumber = resourceOperationsList.getFileCountForOperations();
            }

            // Both indices restart at zero on every entry, so a stage retry repeats all operations
            // from the first one.
            mCurResouceFileIndex = 0;
            mCurrentIndexOfResourceOperation = 0;
            // send a swirl eye ring command before the transfer starts
            RobotCommandSet commandSet = RobotCommandSet.emptySet();
            EyeRing command = new EyeRing("swirl");
            commandSet.addCommandEyeRing(command);
            mRobot.sendCommandSet(commandSet);

            // Starts the chain; each later operation is started from the previous one's success
            // handler.
            doNextResourceUpdateOperation();

        } catch (JSONException e) {
            LoggingHelper.e(e, TAG, "Json error while reading Resource metadata file.");
            mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_FAILED);
        } catch (IOException e) {
            LoggingHelper.e(e, TAG, "Could not open resources metadata file. Failed Update");
            mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_FAILED);
        } catch (InterruptedException e) {
            handleInterruptedException(e, "Received Unexpected interrupted exception while fetching the resource update.");
            mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_FAILED);
        } catch (Throwable t) {
            LoggingHelper.e(t, TAG, "Received Unexpected exception while starting the resource update.");

            Map<String, Object> firmwareResourceUpdateEvent = new HashMap<String, Object>(3);
            firmwareResourceUpdateEvent.put("unhandled_throwable_type", t.getClass().getName());
            firmwareResourceUpdateEvent.put("unhandled_throwable_msg", t.getMessage());
            firmwareResourceUpdateEvent.put("unhandled_throwable_stack", Log.getStackTraceString(t));

            WWSignal.logEvent("firmware_resource_update_start_unhandled_throwable", firmwareResourceUpdateEvent);
            mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_FAILED);
        }
    }

    /**
     * Starting a new operation clears the per-operation retry count.
     */
    private void doNextResourceUpdateOperation() {
        doNextResourceUpdateOperation(true);
    }


    /**
     * Runs the operation at mCurrentIndexOfResourceOperation. Each success advances the index and
     * calls back in, so the list is walked one operation at a time through the handlers rather
     * than in a loop. With an empty list, the first call ends the stage at once.
     */
    private void doNextResourceUpdateOperation(boolean operationChanged) {
        if (operationChanged) {
            mResourceOperationRetryCount = 0;
        }

        LoggingHelper.i(TAG, "START running a resource operation, index: " + mCurrentIndexOfResourceOperation);
        // Clearing mForceRsUpdate lets the next app-mode reconnect route to UPDATE_COMPLETE
        // instead of another resource stage.
        if (mResourceOperationsList.size() == mCurrentIndexOfResourceOperation) {
            // This is where the resource update actually ends
            mForceRsUpdate = false;
            long _resourceUpdateEndTime = System.currentTimeMillis();
            // Milliseconds to seconds, e.g. 45500 ms is logged as 45.5.
            float resourceUpdateTimeSeconds = (_resourceUpdateEndTime - _resourceUpdateStartTime) / 1000.0f;
            LoggingHelper.i(TAG, "Resource update finished in " + resourceUpdateTimeSeconds + " seconds, now trying to reconnect");

            Map<String, Object> firmwareUpdateMap = new HashMap<String, Object>(1);
            firmwareUpdateMap.put("firmware_update_transfer_duration", Double.toString(resourceUpdateTimeSeconds));
            WWSignal.logEvent("fwresource_update_transfer_completed", firmwareUpdateMap);

            // Leads to REBOOT_TO_APP, not straight to completion; completion is decided after the
            // reconnect.
            mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_SUCCEED);
        } else {
            ResourceUpdateOperation currentOperation = mResourceOperationsList.get(mCurrentIndexOfResourceOperation);

            currentOperation.setOperationResultHandler(new ResourceUpdateOperation.UpdateOperationResultHandler() {
                @Override
                public void updateOperationSucceeded(ResourceUpdateOperation operation) {
                    LoggingHelper.i(TAG, "SUCCESS running a resource operation, index: " + mCurrentIndexOfResourceOperation);
                    mCurrentIndexOfResourceOperation++; // Move to the next operation
                    doNextResourceUpdateOperation();
                }

                @Override
                public void updateOperationFailed(ResourceUpdateOperation operation) {

                    LoggingHelper.e(TAG, "FAIL running a resource operation");

                    // If the robot has dropped off, nothing is retried here; the RobotDisconnected
                    // handler drives the machine instead.
                    if (!mRobot.isConnected()) {
                        return;
                    }

                    // Up to 5 retries of the same operation (count 0 through 4 before
                    // incrementing), then the whole stage is retried by rebooting to app mode.
                    // mRSRetryCount starts at 0 each run, so the fifth exhausted operation sees 5
                    // and fails the update: four stage retries in total.
                    if (mResourceOperationRetryCount < kResourceOperationRetryMax) {
                        mResourceOperationRetryCount++;
                        // reset the progress to the start of this stage before retrying
                        mUpdatePercentageCompleted = mPrevStagePercentage;
                        doNextResourceUpdateOperation(false); // retry the same operation
                    } else {
                        mRSRetryCount++;
                        if (mRSRetryCount < kResourceRetryMax) {
                            mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_RETRY);
                        } else {
                            reportFailureToFlurry(UpdateTrigger.RESOURCES_TRANSFER_FAILED);
                            mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_FAILED);
                        }
                    }

                }

                @Override
                public void updateOperationProgress(ResourceUpdateOperation operation, String fileName, int filePercentComplete) {

                    // Only the file details are recorded here; the percentage comes from
                    // FileTransferProgress events.
                    mUpdateInfo.currentFileName = fileName;
                    mUpdateInfo.currentFileProgress = filePercentComplete;
                }
            });

            // Now that we've setup the delegate, start the operation
            currentOperation.runOperation(mRobot, mContext);
        }
    }

    /**
     * Undoes all the registrations made in updateRobotFirmware; the null checks make repeated
     * calls do nothing for the buses.
     */
    private void unregisterEvents() {
        if (mRobotInternalBus != null) {
            mRobotInternalBus.unregister(this);
            mRobotInternalBus = null;
        }

        if (mSystemBus != null) {
            mSystemBus.unregister(this);
            mSystemBus = null;
        }

        DfuServiceListenerHelper.unregisterProgressListener(mContext, mDfuProgressListener);
    }

    // check whether enough time has passed since the last update check
    private boolean enoughTimeHasPassed() {
        // Compares wall-clock time with the last check time kept in WWConfiguration; 10 minutes is
        // 600000 ms. If the clock has moved backwards, the difference is negative and the result
        // is false.
        long diff = System.currentTimeMillis() - WWConfiguration.getInstance().getLastUpdateCheckTimeMS();
        // don't check more often than every 10 minutes
        if (diff >= MIN_UPDATE_CHECK_INTERVAL_MINUTES * 60 * 1000) {
            return true;
        }

        return false;
    }

    /**
     * Returns the stronger of the two options: REQUIRED if either is required, else OPTIONAL if
     * either is optional, else NONE. Example: firmware OPTIONAL and resources NONE gives OPTIONAL.
     */
    private RobotUpdateOption escalateUpgrade(RobotUpdateOption fwUpgrade, RobotUpdateOption rsUpgrade) {
        RobotUpdateOption anyOptional = (fwUpgrade == RobotUpdateOption.UPDATE_OPTIONAL ||
                rsUpgrade == RobotUpdateOption.UPDATE_OPTIONAL ? RobotUpdateOption.UPDATE_OPTIONAL : RobotUpdateOption.UPDATE_NONE);
        RobotUpdateOption anyRequired = (fwUpgrade == RobotUpdateOption.UPDATE_REQUIRED ||
                rsUpgrade == RobotUpdateOption.UPDATE_REQUIRED ? RobotUpdateOption.UPDATE_REQUIRED : anyOptional);

        return anyRequired;
    }

    public RobotUpdateOption getUpdateOptionForFirmwareOrResource(final RobotImpl robot) {
        RobotUpdateOption fwUpdateOption = getUpdateOptionForFirmware(robot);
        RobotUpdateOption rsUpdateOption = getUpdateOptionForResource(robot);

        return escalateUpgrade(fwUpdateOption, rsUpdateOption);
    }

    /**
     * Decides firmware urgency in steps: a robot in DFU mode always needs firmware, and a version
     * below the app's minimum for the current audio language is required. A version below the
     * cached bundle's version for that language is only optional, and otherwise nothing is needed.
     */
    public RobotUpdateOption getUpdateOptionForFirmware(final RobotImpl robot) {
        if (robot.isDFU()) {
            return RobotUpdateOption.UPDATE_REQUIRED;
        }

        boolean laterVersion;
        String appLanguageStr = LocaleUtility.getCanonicalAudioLanguage();
        String minFwVersion = AppCompatibility.getInstance().getAppMinimumRobotFWVersionForLanguage(appLanguageStr);
        String robotFw = robot.getFirmwareVersion();

        FirmwareVersion appMinFwVer = FirmwareVersion.fromString(minFwVersion);
        FirmwareVersion robotMinFwVer = FirmwareVersion.fromString(robotFw);

        // compareTo >= 0 means the robot version is at least the app minimum.
        laterVersion = robotMinFwVer.compareTo(appMinFwVer) >= 0;

        if (!laterVersion) {
            return RobotUpdateOption.UPDATE_REQUIRED;
        }


        try {
            FirmwareResourceVersionInfo firmwareResourceVersionInfo = firmwareResourceCache.getVersionInfo();
            if (firmwareResourceVersionInfo == null) {
                return RobotUpdateOption.UPDATE_NONE;
            }
            String bundleMinFwVersionStr = firmwareResourceVersionInfo.getFWVersionForLocale(appLanguageStr);
            FirmwareVersion bundleMinFwVer = FirmwareVersion.fromString(bundleMinFwVersionStr);
            // Being below the cached bundle version is only optional. With no cached version
            // info there is no bundle to compare against, so no update is offered.
            laterVersion = robotMinFwVer.compareTo(bundleMinFwVer) < 0;
            if (laterVersion) {
                return RobotUpdateOption.UPDATE_OPTIONAL;
            }
        } catch (InterruptedException e) {
            handleInterruptedException(e, "Received Unexpected interrupted exception while fetching the version info.");

            // Assume an update is available, but not mandatory
            return RobotUpdateOption.UPDATE_OPTIONAL;
        }

        return RobotUpdateOption.UPDATE_NONE;
    }

    /**
     * A robot in DFU mode, or one whose locale is unknown, gets NONE. When the robot's audio
     * language differs from the app's, only the minimum for the robot's own language is checked
     * and the cached bundle is not consulted.
     */
    public RobotUpdateOption getUpdateOptionForResource(final RobotImpl robot) {

        RobotUpdateOption rsUpdateOption = RobotUpdateOption.UPDATE_NONE;

        if (robot.isDFU()) {
            return rsUpdateOption;
        }

        if (robot.getRobotLocale().equals(LocaleUtility.getUnknownLanguageString())) {
            return rsUpdateOption;
        }

        String appLanguageStr = LocaleUtility.getCanonicalAudioLanguage();

        if (!robot.getRobotLocale().equals(appLanguageStr)) {
            // The app language is not the same as the robot audio language. Check the robot
            // resource version against the minimum for the robot's own language.

            int appMinResourceForLang = AppCompatibility.getInstance().getAppMinimumRobotResourceVersionForLanguage(robot.getRobotLocale());
            // At or above the minimum for its own language, the robot is offered an optional
            // update only when the app is localized.
            if (robot.getRobotFirmwareResourceVersion() >= appMinResourceForLang) {
                // If we're not localized for this language, let's not assume the robot audio language
                // should be actually enforced.
                if (!AppCompatibility.getInstance().getAppIsLocalized()) {
                    return RobotUpdateOption.UPDATE_NONE;
                }

                return RobotUpdateOption.UPDATE_OPTIONAL;
            }

            return RobotUpdateOption.UPDATE_REQUIRED;
        }

        // Try to take all of the version information into account.
        int appMinResourceForLang = AppCompatibility.getInstance().getAppMinimumRobotResourceVersionForLanguage(appLanguageStr);
        // Below the app minimum for the app language is required; the cached bundle version is
        // checked only once that minimum is met. Example: minimum 10 and bundle 12, so robot 11
        // gives OPTIONAL and robot 9 gives REQUIRED.
        if (robot.getRobotFirmwareResourceVersion() < appMinResourceForLang) {
            return RobotUpdateOption.UPDATE_REQUIRED;
        }

        try {
            FirmwareResourceVersionInfo firmwareResourceVersionInfo = firmwareResourceCache.getVersionInfo();
            if (firmwareResourceVersionInfo == null) {
                return rsUpdateOption;
            }
            int resourceBundleMinVersion = firmwareResourceVersionInfo.getResourceVersionForLocale(appLanguageStr);

            if (robot.getRobotFirmwareResourceVersion() < resourceBundleMinVersion) {
                return RobotUpdateOption.UPDATE_OPTIONAL;
            }
        } catch (InterruptedException e) {
            handleInterruptedException(e, "Received Unexpected interrupted exception while fetching the version info.");

            // Assume an update is available, but not mandatory
            return RobotUpdateOption.UPDATE_OPTIONAL;
        }

        // The robot is at or above both the app minimum and the bundle version for the current language.

        return rsUpdateOption;
    }

    /**
     * Optional updates count as pending too, so a run installs them; the force flag overrides the
     * version checks.
     */
    private boolean hasFirmwareUpdate(final RobotImpl robot) {
        RobotUpdateOption upgradeOption = getUpdateOptionForFirmware(robot);

        return upgradeOption == RobotUpdateOption.UPDATE_OPTIONAL || upgradeOption == RobotUpdateOption.UPDATE_REQUIRED
                || mForceFwUpdate;
    }

    private boolean hasResourceUpdate(final RobotImpl robot) {
        RobotUpdateOption upgradeOption = getUpdateOptionForResource(robot);

        return upgradeOption == RobotUpdateOption.UPDATE_OPTIONAL || upgradeOption == RobotUpdateOption.UPDATE_REQUIRED
            || mForceRsUpdate;
    }

    /**
     * Capped at 98 so the bar never reads full; the end of a run is reported through the callback
     * instead.
     */
    public int getUpdateProgressPercent() {
        int progress = (int) mUpdatePercentageCompleted;
        return progress > 98 ? 98 : progress;
    }

    /**
     * mStateMachine is created by the first updateRobotFirmware call, so one must have run before
     * this. START counts as not updating, as do both terminal states.
     */
    public boolean isUpdating() {
        if (mStateMachine.isInState(UpdateState.UPDATE_COMPLETE)) {
            return false;
        }
        if (mStateMachine.isInState(UpdateState.UPDATE_FAILURE)) {
            return false;
        }
        return !mStateMachine.isInState(UpdateState.START);
    }

    /**
     * Operations parsed from the cached resource metadata; null until the first resource stage of
     * a run.
     */
    private ArrayList<ResourceUpdateOperation> mResourceOperationsList;
    private UpdateManagerCallback mCallback;
    /**
     * Reused across progress posts; its counters and state are refreshed on the main thread just
     * before each callback.
     */
    private UpdateInfo mUpdateInfo;
    private static UpdateManager sInstance;
    private boolean mForceFwUpdate = false;
    private boolean mForceRsUpdate = false;
    /*
        keep track of the whole percentage finished
     */
    private float mUpdatePercentageCompleted = 0;
    /**
     * Index of the resource operation now running; equals the list size when the stage is done.
     */
    private int mCurrentIndexOfResourceOperation = 0;
    /**
     * Robot being updated; replaced by the event's instance on every RobotConnected event for the
     * same robot.
     */
    private RobotImpl mRobot;
    private Context mContext;
    /**
     * Reconnect countdown, non-null only between a reboot action and the next cancel.
     */
    private Timer mReconnectTimer;
    private RobotAutoConnectWorker mAutoConnectWorker;
    private EventBus mRobotInternalBus;
    private EventBus mSystemBus;
    /**
     * Rebuilt for every run by resetStateMachine.
     */
    private StateMachine<UpdateState, UpdateTrigger> mStateMachine;
    /**
     * Set once per run, at the first resource stage.
     */
    private long _resourceUpdateStartTime = 0;

    private final UpdateDownloadWorker updateDownloadWorker;
    private final FirmwareResourceCache firmwareResourceCache;

    private final static String UPDATE_URL_MAIN = "https://firmware-update.example/v2/firmware";
    /**
     * The %s takes the build id from the metadata response.
     */
    private final static String UPDATE_URL_PATHS = UPDATE_URL_MAIN + "/%s/url";
    private final static String UPDATE_ARTIFACT_DASH = "DFU_Dash.wwfw";
    private final static String UPDATE_ARTIFACT_DOT = "DFU_Dot.wwfw";
    private final static String UPDATE_ARTIFACT_RESOURCES = "resources.wwz";
    private final static int MIN_UPDATE_CHECK_INTERVAL_MINUTES = 10;
    private final static int UPDATE_CLIENT_TIMEOUT_MILLIS = 15000;
    private final static String TAG = "UpdateManager";
    // estimated weight of the firmware transfer stage
    private float mFirmwareProgressEstimate = 300;
    // estimated weight of the resource transfer stage
    private float mResourceProgressEstimate = 600;
    // estimated weight of a robot reboot and reconnect
    private float mReconnectProgressEstimate = 60;
    // the sum of the estimates for all stages of this update
    private float mWholeProgressEstimate = 0;
    // reconnect timeout, via timer
    private final long kRebootTimeout = 90 * 1000;
    // reconnect timer tick, via timer
    private final long kRebootTimerTick = 5 * 1000;
    // tracking retries of fw transfer failure
    private int mFWRetryCount = 0;

    // tracking retries of resource transfer failure
    private int mRSRetryCount = 0;

    // tracking retries of each individual resource operation
    private int mResourceOperationRetryCount = 0;

    // tracking retries of reconnect
    private int mReconnectRetryCount = 0;

    // maximum of resource update retires
    private static final int kResourceRetryMax = 5;

    // maximum of firmware update retries
    private static final int kFirmwareRetryMax = 5;

    /*
        Number of tries for each rs operations, once reach this times, go out and
        retry whole resources transfer
    */
    private static final int kResourceOperationRetryMax = 5;

    private static final boolean FORCE_UPDATE_DOWNLOAD = false;

    // the total progress % this stage has been finished,
    // this progress depends on the previous stages
    private float mPrevStagePercentage = 0;

    /**
     * Stage weights per robot type, computed once per type.
     */
    private HashMap<RobotType, UpdateEstimate> mUpdateEstimates;

    /**
     * Number of files across all resource operations; divides the per-file progress.
     */
    private int mResourceFileNumber = 0;
    /**
     * Files completed in the current resource stage, advanced by FileTransferComplete.
     */
    private int mCurResouceFileIndex = 0;

    /**
     * Events fed to the machine. ROBOT_DISCONNECTED_ON_TRANSFER is fired separately from
     * ROBOT_DISCONNECTED so the transfer states can send the robot back through a reboot, while
     * other states react to the plain disconnect.
     */
    private enum UpdateTrigger {
        ROBOT_DISCONNECTED,
        ROBOT_DISCONNECTED_ON_TRANSFER,
        DFU_ROBOT_CONNECTED,
        NORMAL_ROBOT_CONNECTED,
        FIRMWARE_TRANSFER_SUCCEED,
        FIRMWARE_TRANSFER_FAILED,
        FIRMWARE_TRANSFER_RETRY,
        RESOURCES_TRANSFER_SUCCEED,
        RESOURCES_TRANSFER_FAILED,
        RESOURCES_TRANSFER_RETRY,
        RECONNECT_TIMEOUT,
        CANCEL_UPDATE
    }

    /*
        Progress details reported to the callback
        */
    public class UpdateInfo {
        /**
         * Set just before each callback, so it shows the state when the post runs.
         */
        public UpdateState currentState = UpdateState.START;
        // the name of file this stage is currently transferring
        public String currentFileName = "";
        // the progress of this file
        public int currentFileProgress = 0;
        // the progress of the whole operation
        public int totalProgress = 0;
        // fw retry count
        public int fwRetryCount = 0;
        // rs retry count
        public int rsRetryCount = 0;
        // reconnect retry count
        public int reconnectRetryCount = 0;
        // rs operation retry count
        public int rsOperationRetryCount = 0;
    }

    /**
     * Stage weights derived from byte sizes divided by 1000, e.g. a 150000-byte image weighs 150
     * against the fixed 60 of a reconnect.
     */
    private class UpdateEstimate {
        public RobotType robotType = RobotType.UNKNOWN;
        public float firmwareUpdateEstimate = 0.0f;
        public float resourceUpdateEstimate = 0.0f;

        public UpdateEstimate(RobotType robotType, float fwSize, float rsSize) {
            this.robotType = robotType;
            this.firmwareUpdateEstimate = fwSize / 1000.0f;
            this.resourceUpdateEstimate = rsSize / 1000.0f;
        }
    }

    /**
     * Receives progress and results from the DFU service used for CUE robots. The handlers that
     * act check the state first, so callbacks arriving outside TRANSFER_FIRMWARE change nothing.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {

        @Override
        public void onDeviceConnecting(String deviceAddress) {

        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {

        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {

        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {

        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            if (mStateMachine.getState() != UpdateState.TRANSFER_FIRMWARE) {
                LoggingHelper.e(TAG, "Not in transfer_firmware stage when firmware is transferring");
                return;
            }

            mUpdateInfo.currentFileName = FirmwareResourceCache.getFirmwareFileName(mRobot.getRobotTypeInternal());
            mUpdateInfo.currentFileProgress = percent;

            // Same weighting as the bus progress handler: 50 percent with weights 300 and 1080
            // adds about 13.9 to the stage start.
            float percentage = percent * mFirmwareProgressEstimate / mWholeProgressEstimate;
            LoggingHelper.i(TAG, "Firmware update percentage: " + percentage
                    + ", total: " + mFirmwareProgressEstimate * 100 / mWholeProgressEstimate);

            mUpdatePercentageCompleted = mPrevStagePercentage + percentage;
            _updateFirmwareProgress();
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {

        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            if (mStateMachine.getState() != UpdateState.TRANSFER_FIRMWARE) {
                LoggingHelper.e(TAG, "Not in transfer_firmware stage when firmware finish transferring");
                return;
            }
            // Clearing the force flag keeps the next app-mode reconnect from routing back to the
            // firmware stage.
            mForceFwUpdate = false;
            mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_SUCCEED);
            LoggingHelper.i(TAG, "Firmware update finished , now trying to reconnect");
            WWSignal.logEvent("firmware_update_transfer_completed");
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            LoggingHelper.i(TAG, "abort");
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            if (mStateMachine.getState() != UpdateState.TRANSFER_FIRMWARE) {
                LoggingHelper.e(TAG, "Not in transfer_firmware stage when firmware transferring error out:" + message);
                return;
            }

            // Uses > against the maximum of 5, so with the count starting at 0 the first six
            // errors each retry and the seventh fails the update.
            if (mFWRetryCount > kFirmwareRetryMax) {
                mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
                reportFailureToFlurry(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
            } else {
                mFWRetryCount++;
                mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_RETRY);
                mUpdatePercentageCompleted = mPrevStagePercentage;
            }
        }
    };


    /**
     * Completion of a raw file transfer on the robot's internal bus. In the firmware stage it ends
     * the transfer; in the resource stage it only counts a finished file for the progress formula,
     * since operations report their own results.
     */
    public void onEventMainThread(FileTransferComplete event) {
        if (mStateMachine.getState() == UpdateState.TRANSFER_FIRMWARE) {
            mForceFwUpdate = false;
            mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_SUCCEED);
            // Transfer time converted to whole seconds by truncation, e.g. 42800 ms gives 42.
            String seconds = String.valueOf(TimeUnit.SECONDS.convert(event.getTransferTimeMillis(), TimeUnit.MILLISECONDS));
            LoggingHelper.i(TAG, "Firmware update finished in " + seconds + " seconds, now trying to reconnect");
            Map<String, Object> map = new HashMap<String, Object>(1);
            map.put("firmware_update_transfer_duration", seconds);
            WWSignal.logEvent("firmware_update_transfer_completed", map);
        } else if (mStateMachine.getState() == UpdateState.TRANSFER_RESOURCES) {
            mCurResouceFileIndex++;
        }
    }

    /*
        Percentage update from robot file transfer.
    */

    public void onEventMainThread(FileTransferProgress event) {
        int percentage = event.getPercentComplete();


        if (mStateMachine.getState() == UpdateState.TRANSFER_FIRMWARE) {

            mUpdateInfo.currentFileName = FirmwareResourceCache.getFirmwareFileName(mRobot.getRobotTypeInternal());
            mUpdateInfo.currentFileProgress = percentage;

            // With default weights, percentage * 300 / 1080; at 100 percent the firmware stage
            // adds about 27.8.
            float firmwarePercentage = percentage * mFirmwareProgressEstimate / mWholeProgressEstimate;
            LoggingHelper.i(TAG, "Firmware update percentage: " + firmwarePercentage
                    + ", total: " + mFirmwareProgressEstimate * 100 / mWholeProgressEstimate);
            mUpdatePercentageCompleted = mPrevStagePercentage
                    + firmwarePercentage;
            _updateFirmwareProgress();
        } else if (mStateMachine.getState() == UpdateState.TRANSFER_RESOURCES) {
            // progress is reported for each resource file,
            // we use the file number and current index to get total # when updating UI
            float progressRatio = ((mCurResouceFileIndex * 100.0f + percentage) / mResourceFileNumber * (mResourceProgressEstimate / mWholeProgressEstimate));
            // Example: file 2 of 10 at 50 percent with weights 600 and 1080 gives (200 + 50) / 10
            // = 25, times about 0.556, so about 13.9 is added to the stage start.
            mUpdatePercentageCompleted = mPrevStagePercentage + progressRatio;
            _updateFirmwareProgress();
        }
    }

    /**
     * Only firmware failures are handled here; resource failures come back through each
     * operation's result handler. Retries are counted the same way as in the DFU listener's
     * onError.
     */
    public void onEventMainThread(FileTransferFailed error) {
        if (error.getCause() != null) {
            LoggingHelper.e(error.getCause(), TAG, "DFU: FileTransfer failed");
        }

        if (mStateMachine.getState() == UpdateState.TRANSFER_FIRMWARE) {
            if (mFWRetryCount > kFirmwareRetryMax) {
                mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
                reportFailureToFlurry(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
            } else {
                mFWRetryCount++;
                mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_RETRY);
                mUpdatePercentageCompleted = mPrevStagePercentage;
            }
        }
    }

    public void onEventMainThread(RobotConnectionFailed event) {
    }

    /**
     * Only events for the robot being updated count. During a transfer,
     * ROBOT_DISCONNECTED_ON_TRANSFER first moves the machine to the matching reboot state, and the
     * plain ROBOT_DISCONNECTED fired next moves it on to the matching wait state.
     */
    public void onEventMainThread(RobotDisconnected event) {

        if (this.isCurrentUpdatingRobot(event.getRobot())) {
            if (mStateMachine.isInState(UpdateState.TRANSFER_FIRMWARE) ||
                    mStateMachine.isInState(UpdateState.TRANSFER_RESOURCES)) {
                LoggingHelper.e(TAG, "Robot disconnected while transferring, try reconnecting");
                mUpdatePercentageCompleted = mPrevStagePercentage;
                _updateFirmwareProgress();
                mStateMachine.fire(UpdateTrigger.ROBOT_DISCONNECTED_ON_TRANSFER);
            }
            mStateMachine.fire(UpdateTrigger.ROBOT_DISCONNECTED);
        }
    }

    /**
     * Only for the robot being updated. In a wait state the bar jumps to the stage start plus the
     * full reconnect share, e.g. 60 * 100 / 1080 is about 5.6. mRobot is replaced so later
     * commands and transfers go to the instance from the event.
     */
    public void onEventMainThread(RobotConnected event) {

        if (this.isCurrentUpdatingRobot(event.getRobot())) {
            if (mStateMachine.isInState(UpdateState.WAIT_FOR_APP_RECONNECT) ||
                    mStateMachine.isInState(UpdateState.WAIT_FOR_DFU_RECONNECT)) {
                // this is a percentage of mReconnectProgressEstimate, just add it to progress bar
                mUpdatePercentageCompleted = mPrevStagePercentage + mReconnectProgressEstimate * 100.0f / mWholeProgressEstimate;
            }

            mRobot = (RobotImpl) event.getRobot();

            // The robot's mode after reconnecting picks the trigger; in WAIT_FOR_DFU_RECONNECT an
            // app-mode robot leads back to another reboot.
            if (mRobot.isDFU()) {
                mStateMachine.fire(UpdateTrigger.DFU_ROBOT_CONNECTED);
            } else {
                mStateMachine.fire(UpdateTrigger.NORMAL_ROBOT_CONNECTED);
            }
        }
    }

    /**
     * Posts a progress snapshot to the main thread. All fields are read when the runnable runs,
     * not when it is posted, so any values changed in between are the ones reported. It does
     * nothing once mCallback is null, as it is after a run ends.
     */
    private void _updateFirmwareProgress() {

        Handler mainHandler = new Handler(mContext.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mUpdateInfo.currentState = mStateMachine.getState();
                    mUpdateInfo.rsOperationRetryCount = mResourceOperationRetryCount;
                    mUpdateInfo.fwRetryCount = mFWRetryCount;
                    mUpdateInfo.rsRetryCount = mRSRetryCount;
                    mUpdateInfo.reconnectRetryCount = mReconnectRetryCount;
                    int progress = (int)mUpdatePercentageCompleted;
                    if (progress > 98) {
                        progress = 98;
                    }
                    mCallback.percentageUpdate(mRobot, progress, mUpdateInfo);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Null on either side means not the current robot, so events arriving before any run are
     * ignored.
     */
    private boolean isCurrentUpdatingRobot(final Robot robot) {
        return (mRobot != null && robot != null && mRobot.sameRobot(robot));
    }

    /**
     * Sends a single power command asking the robot to reset its peripherals; used after a
     * successful run.
     */
    private void resetRobotPeripherals() {
        SetPower setPower = new SetPower(SetPower.State.RESET_PERIPHERALS);
        RobotCommandSet consolidatedSet = RobotCommandSet.emptySet();
        consolidatedSet.addCommand(RobotCommandIdInternal.POWER, setPower);
        mRobot.sendCommandSet(consolidatedSet);
    }


    /**
     * Main-thread teardown for both outcomes: the timer and worker are stopped and all listeners
     * removed before the callback, so no further events reach this manager. mCallback is cleared
     * afterwards, which makes any later progress post do nothing.
     */
    private void successfullyExitUpdate(final boolean successful) {

        Handler mainHandler = new Handler(mContext.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                //Remove waiting connector if exists.
                cancelReconnectTimer();
                unregisterEvents();
                if (mCallback != null) {
                    if (successful) {
                        mCallback.didCompleteFirmwareUpdate(mRobot);
                        resetRobotPeripherals();
                        WWSignal.logEvent("firmware_resource_update_success");
                    } else {
                        mCallback.didFailFirmwareUpdate(mRobot);
                    }
                }
                mCallback = null;
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Restores the thread's interrupt flag, which was cleared when InterruptedException was
     * thrown, so callers further up can still see it.
     */
    private void handleInterruptedException(InterruptedException e, String details) {
        Thread.currentThread().interrupt();
        LoggingHelper.e(e, TAG, details);
    }

    /**
     * Records the name of the trigger that failed or cancelled the update as an analytics event
     * through WWSignal.
     */
    private void reportFailureToFlurry(UpdateTrigger trigger) {
        Map<String, Object> map = new HashMap<String, Object>(2);
        map.put("update_fail_trigger", trigger.toString());
        WWSignal.logEvent("firmware_resource_update_failed", map);
    }

}
