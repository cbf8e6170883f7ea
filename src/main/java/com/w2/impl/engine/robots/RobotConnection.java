/*
 * Drives one robot's Bluetooth LE link through a stateless4j state machine and serves as the GATT
 * callback for that link. Public calls such as connect, disconnect and resetConnection fire
 * triggers. The entry actions open the GATT, clear the Android service cache through reflection,
 * request service discovery and retry it on a timer, then map the discovered characteristics to
 * W2Characteristic values. GATT callbacks from the current connection fire the next trigger, and
 * they turn reads, writes and notifications into robot events. Outgoing writes, notification
 * changes and disconnects go as Messages to a BTQueueWorker that exists only between connection
 * start and teardown. Events go out through the BTCallbackThread handler.
 */
package com.w2.impl.engine.robots;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.RobotEvent;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotConnectionFailed;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.connection.RobotConnectionException;
import com.w2.api.engine.robots.connection.RobotConnectionState;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.btle.RobotCharacteristicChanged;
import com.w2.impl.engine.events.btle.RobotCharacteristicEvent;
import com.w2.impl.engine.events.btle.RobotCharacteristicRead;
import com.w2.impl.engine.events.btle.RobotCharacteristicWritten;
import com.w2.impl.engine.events.btle.RobotDescriptorEvent;
import com.w2.impl.engine.events.btle.RobotDescriptorRead;
import com.w2.impl.engine.events.btle.RobotDescriptorWritten;
import com.w2.impl.engine.events.btle.W2Characteristic;
import com.w2.impl.engine.robots.connection.BTCallbackThread;
import com.w2.impl.engine.robots.connection.BTQueueWorker;
import com.w2.impl.engine.robots.connection.ByteArrayPacketWriter;
import com.w2.impl.engine.robots.connection.CommandMessage;
import com.w2.impl.engine.robots.connection.CommandMessageBuilder;
import com.w2.impl.engine.robots.connection.CommandPacketWriter;
import com.w2.impl.engine.robots.connection.DisconnectMessage;
import com.w2.impl.engine.robots.connection.EnableNotificationsMessage;
import com.w2.impl.engine.robots.connection.RobotConnectionStateInternal;
import com.w2.logging.LoggingHelper;
import com.w2.utils.Utils;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each instance is passed to connectGatt as the callback, so the on* overrides below run on the
 * thread Android uses for GATT callbacks, not on the thread that called connect.
 */
public class RobotConnection extends BluetoothGattCallback {
    private static final String TAG = "RobotConnection";
    
    /**
     * Upper bound on discoverServices requests before the retry timer gives up with
     * SERVICE_DISCOVERY_ERROR.
     */
    private static final int MAX_SERVICE_DISCOVERY_ATTEMPTS = 5;
    /**
     * Cap, in milliseconds, on the wait in AwaitingServiceDiscovery before the retry runnable
     * checks again.
     */
    private static final int SVC_DISCOVERY_RETRY_PERIOD_MILLIS = 15000;
    /**
     * Pause after a successful refresh before ServiceCacheCleared is fired, giving the stack time
     * to drop its cached services.
     */
    private static final int SVC_CACHE_SLEEP_PERIOD_MILLIS = 500;

    /**
     * Public methods fire Connect, Disconnect and ResetAndConnect. GATT callbacks fire
     * GattConnectionComplete, ServicesDiscovered, DisconnectComplete and ConnectionError. The
     * entry actions and the retry runnable fire the rest to move themselves forward.
     */
    enum Trigger {
        Connect,
        ConnectionError,
        GattConnectionComplete,
        ServiceCacheCleared,
        RequestServiceDiscovery,
        DiscoveryRequested,
        ServicesDiscovered,
        MissingExpectedServices,
        AllServicesFound,
        Disconnect,
        DisconnectComplete,
        Reset,
        ResetAndConnect
    }

    private final int deviceId;
    private final RobotManagerImpl robotMgr;
    private final EventBus systemBus;
    private final EventBus robotBus;
    private final EventBus internalRobotBus;
    private final StateMachine<RobotConnectionState, Trigger> state;
    private final BTCallbackThread btCallbackThread;
    private final Handler serviceDiscoveryHandler;

    /**
     * Replaced by initConnection on each connection attempt; onConnectionStateChange ignores
     * callbacks whose gatt is not this reference.
     */
    private BluetoothGatt gatt;
    /**
     * Created in initConnection and quit and nulled by the disconnect action, so sends made while
     * it is null are skipped.
     */
    private BTQueueWorker btQueueWorker;
    private Context ctxt;
    private APIException exception;
    /**
     * Set just before ConnectionError or MissingExpectedServices is fired, read by handleFailed to
     * build RobotConnectionFailed, and cleared again by the disconnect action.
     */
    private RobotConnectionException lastError;
    /**
     * Incremented once per discoverServices call and reset to zero only by the disconnect action,
     * so it counts across retries within one connection.
     */
    private int numServiceDiscoveryAttempts = 0;
    /**
     * Begin is set on entering Connected and end on entering Disconnecting;
     * getBluetoothSessionSeconds measures the span between them.
     */
    private Date btSessionBegin = null, btSessionEnd = null;
    /**
     * Filled by processCharacteristics and emptied by a successful refresh or by the disconnect
     * action. The synchronized wrapper lets GATT callbacks and the state machine touch it from
     * different threads.
     */
    private final Map<W2Characteristic, BluetoothGattCharacteristic> robotCharacteristics = Collections.synchronizedMap(new EnumMap<W2Characteristic, BluetoothGattCharacteristic>(W2Characteristic.class));
    /**
     * Maps characteristic UUIDs to W2Characteristic. Like any ConcurrentHashMap it rejects null
     * keys, so looking up a null UUID throws instead of returning null.
     */
    private final Map<UUID, W2Characteristic> characteristicIdLookupMap = new ConcurrentHashMap<UUID, W2Characteristic>();
    /**
     * The service UUIDs scanned in processCharacteristics, parsed once when the class loads.
     */
    private static final UUID[] SERVICE_IDS;

    static {
        // UUID.fromString throws on a malformed string, which would make class initialization fail
        // for every instance.
        String[] idArray = RobotControl.getServiceIds();
        SERVICE_IDS = new UUID[idArray.length];
        for (int i = 0; i < idArray.length; i++) {
            SERVICE_IDS[i] = UUID.fromString(idArray[i]);
        }
    }

    /**
     * Uses the shared system bus and this device's public and internal robot buses from the
     * factories.
     */
    public RobotConnection(final int deviceId, final RobotManagerImpl robotMgr) {
        this(deviceId,
                robotMgr,
                EventBusFactory.getSystemBus(),
                EventBusFactory.getRobotEventBus(deviceId),
                EventBusFactoryInternal.getRobotInternalEventBus(deviceId));
    }

    /**
     * Takes the three buses directly; the robot bus is used for subscribe/unsubscribe, and all
     * three are handed to the callback thread.
     */
    public RobotConnection(final int deviceId,
                           final RobotManagerImpl robotMgr,
                           final EventBus systemBus,
                           final EventBus robotBus,
                           final EventBus internalRobotBus) {
        this.deviceId = deviceId;
        this.robotMgr = robotMgr;
        this.systemBus = systemBus;
        this.robotBus = robotBus;
        this.internalRobotBus = internalRobotBus;
        // The action fields referenced by configureFSM are already set here, because Java runs
        // field initializers before the constructor body.
        final StateMachineConfig<RobotConnectionState, Trigger> cfg = configureFSM();

        // Every connection starts in Idle, where only Connect leads anywhere.
        state = new StateMachine<RobotConnectionState, Trigger>(RobotConnectionState.Idle, cfg);

        // Any trigger a state neither permits nor ignores is logged and turned into Reset. Each
        // state configured in configureFSM permits, re-enters or ignores Reset, so this fallback
        // does not recurse.
        state.onUnhandledTrigger(new Action2<RobotConnectionState, Trigger>() {

            @Override
            public void doIt(final RobotConnectionState currentState, final Trigger trigger) {
                LoggingHelper.d(TAG, "Unknown trigger %s while in state %s", trigger.name(), currentState.name());
                state.fire(Trigger.Reset);
            }
        });

        // Events from postEvent are handed to this thread's handler.
        btCallbackThread = new BTCallbackThread(systemBus, robotBus, internalRobotBus);

        // Both the 500 ms cache pause and the discovery retry timer run on this handler, posted as
        // runnables, so the state machine's entry actions return without waiting.
        serviceDiscoveryHandler = btCallbackThread.getHandler();
    }

    /**
     * Builds the transition table. The happy path is Connecting, ClearServiceCache,
     * RequestingServiceDiscovery, AwaitingServiceDiscovery, ProcessingServices, Connected. Almost
     * every state sends Disconnect and Reset to Disconnecting, and ConnectionError and
     * DisconnectComplete to Failed.
     */
    private StateMachineConfig<RobotConnectionState, Trigger> configureFSM() {
        final StateMachineConfig<RobotConnectionState, Trigger> cfg = new StateMachineConfig<RobotConnectionState, Trigger>();
        // Idle has no entry action, so Reset or Disconnect before the first connect does nothing.
        cfg.configure(RobotConnectionState.Idle)
                .permit(Trigger.Connect, RobotConnectionState.Connecting)
                .ignore(Trigger.Reset)
                .ignore(Trigger.Disconnect);
        
        // Entering Disconnected runs the teardown action. Late DisconnectComplete or
        // ServiceCacheCleared callbacks from the old link are ignored instead of reaching the
        // unhandled-trigger reset.
        cfg.configure(RobotConnectionState.Disconnected)
                .onEntry(disconnect)
                .permit(Trigger.Connect, RobotConnectionState.Connecting)
                .ignore(Trigger.Reset)
                .ignore(Trigger.Disconnect)
                .ignore(Trigger.DisconnectComplete)
                .ignore(Trigger.ServiceCacheCleared);
                
        // DisconnectComplete while still connecting means the link never came up, so it goes to
        // Failed rather than Disconnected. Connect re-enters and reruns initConnection, which
        // closes the previous gatt first.
        cfg.configure(RobotConnectionState.Connecting)
                .onEntry(connect)
                .permit(Trigger.GattConnectionComplete, RobotConnectionStateInternal.ClearServiceCache)
                .permit(Trigger.Disconnect, RobotConnectionStateInternal.Disconnecting)
                .permit(Trigger.Reset, RobotConnectionStateInternal.Disconnecting)
                .ignore(Trigger.ServicesDiscovered)
                .permit(Trigger.DisconnectComplete, RobotConnectionState.Failed)
                .permit(Trigger.ConnectionError, RobotConnectionState.Failed)
                .permitReentry(Trigger.Connect);
        
        // Reached only from ResetConnection after the old link reports DisconnectComplete; it
        // reconnects with the same transitions as Connecting except that Connect is ignored.
        cfg.configure(RobotConnectionStateInternal.AutoConnect)                
                .onEntry(autoConnect)
                .permit(Trigger.GattConnectionComplete, RobotConnectionStateInternal.ClearServiceCache)
                .permit(Trigger.Disconnect, RobotConnectionStateInternal.Disconnecting)
                .permit(Trigger.Reset, RobotConnectionStateInternal.Disconnecting)
                .permit(Trigger.DisconnectComplete, RobotConnectionStateInternal.Failed)
                .permit(Trigger.ConnectionError, RobotConnectionStateInternal.Failed)
                .ignore(Trigger.Connect);
        
        // Entry refreshes the cache. ServiceCacheCleared comes later from a posted runnable, and a
        // second GattConnectionComplete is ignored while waiting.
        cfg.configure(RobotConnectionStateInternal.ClearServiceCache)
                .onEntry(clearServiceCache)
                .permit(Trigger.ServiceCacheCleared, RobotConnectionStateInternal.RequestingServiceDiscovery)
                .permit(Trigger.Disconnect, RobotConnectionStateInternal.Disconnecting)
                .permit(Trigger.Reset, RobotConnectionStateInternal.Disconnecting)
                .permit(Trigger.DisconnectComplete, RobotConnectionStateInternal.Failed)
                .permit(Trigger.ConnectionError, RobotConnectionStateInternal.Failed)
                .ignore(Trigger.GattConnectionComplete)
                .ignore(Trigger.Connect);
        
        // The entry action itself fires DiscoveryRequested, so this state is normally left at
        // once. ServicesDiscovered may still arrive first, and GattConnectionComplete re-enters to
        // request discovery again.
        cfg.configure(RobotConnectionStateInternal.RequestingServiceDiscovery)
        
        .onEntry(requestServiceDiscovery)
        .permit(Trigger.DiscoveryRequested, RobotConnectionStateInternal.AwaitingServiceDiscovery)
        .permit(Trigger.ServicesDiscovered, RobotConnectionStateInternal.ProcessingServices)
        .permit(Trigger.Disconnect, RobotConnectionStateInternal.Disconnecting)
        .permit(Trigger.DisconnectComplete, RobotConnectionStateInternal.Failed)
        .permit(Trigger.Reset, RobotConnectionStateInternal.Disconnecting)
        .permit(Trigger.ConnectionError, RobotConnectionStateInternal.Failed)
        .permit(Trigger.Connect, RobotConnectionStateInternal.Connecting)
        .permitReentry(Trigger.GattConnectionComplete);
        
        // Entry arms the retry timer and exit cancels it, so any way out of this state stops a
        // pending retry.
        cfg.configure(RobotConnectionStateInternal.AwaitingServiceDiscovery)
        .onEntry(registerDiscoveryRetry)
        .permit(Trigger.RequestServiceDiscovery, RobotConnectionStateInternal.RequestingServiceDiscovery)
        .permit(Trigger.ServicesDiscovered, RobotConnectionStateInternal.ProcessingServices)
        .permit(Trigger.Disconnect, RobotConnectionStateInternal.Disconnecting)
        .permit(Trigger.DisconnectComplete, RobotConnectionStateInternal.Failed)
        .permit(Trigger.Reset, RobotConnectionStateInternal.Disconnecting)
        .permit(Trigger.ConnectionError, RobotConnectionStateInternal.Failed)
        .permit(Trigger.Connect, RobotConnectionStateInternal.Connecting)
        .permit(Trigger.GattConnectionComplete, RobotConnectionStateInternal.RequestingServiceDiscovery)
        .onExit(cancelDiscoveryRetry);
        
        // Entry decides between AllServicesFound and MissingExpectedServices. A repeated
        // ServicesDiscovered callback is ignored so processing is not restarted.
        cfg.configure(RobotConnectionStateInternal.ProcessingServices)
        .onEntry(processServices)
        .permit(Trigger.AllServicesFound, RobotConnectionStateInternal.Connected)
        .permit(Trigger.MissingExpectedServices, RobotConnectionStateInternal.Failed)
        .permit(Trigger.Disconnect, RobotConnectionStateInternal.Disconnecting)
        .permit(Trigger.DisconnectComplete, RobotConnectionStateInternal.Failed)
        .permit(Trigger.Reset, RobotConnectionStateInternal.Disconnecting)
        .permit(Trigger.ConnectionError, RobotConnectionStateInternal.Failed)
        .ignore(Trigger.ServicesDiscovered)
        .ignore(Trigger.Connect);
        
        // ResetAndConnect is accepted only here, via resetConnection(). Duplicate connection
        // callbacks and Connect are ignored.
        cfg.configure(RobotConnectionStateInternal.Connected)
        .onEntry(connectionEstablished)
        .permit(Trigger.Disconnect, RobotConnectionStateInternal.Disconnecting)
        .permit(Trigger.ConnectionError, RobotConnectionStateInternal.Failed)
        .permit(Trigger.DisconnectComplete, RobotConnectionStateInternal.Failed)
        .permit(Trigger.ResetAndConnect, RobotConnectionStateInternal.ResetConnection)
        .permit(Trigger.Reset, RobotConnectionStateInternal.Disconnecting)
        .ignore(Trigger.GattConnectionComplete)
        .ignore(Trigger.Connect);
        
        // Disconnect and Reset re-enter, which sends another disconnect request. Only
        // DisconnectComplete reaches Disconnected, where teardown happens.
        cfg.configure(RobotConnectionStateInternal.Disconnecting)
        .onEntry(handleDisconnected)
        .permit(Trigger.DisconnectComplete, RobotConnectionStateInternal.Disconnected)
        .permitReentry(Trigger.Disconnect)
        .permit(Trigger.ConnectionError, RobotConnectionStateInternal.Failed)
        .permitReentry(Trigger.Reset)
        .ignore(Trigger.Connect);
        
        // Leaving this state by any permitted trigger runs the teardown action first.
        // DisconnectComplete then reconnects through AutoConnect, while ConnectionError goes to
        // Connecting.
        cfg.configure(RobotConnectionStateInternal.ResetConnection)
        .onEntry(resetConnection)
        .permit(Trigger.DisconnectComplete, RobotConnectionStateInternal.AutoConnect)
        .permit(Trigger.ConnectionError, RobotConnectionStateInternal.Connecting)
        .permitReentry(Trigger.Reset)
        .permitReentry(Trigger.ResetAndConnect)
        .onExit(disconnect);
        
        // Entry reports the error and tears down. Late discovery triggers from the abandoned
        // attempt are ignored, and Connect starts a fresh attempt.
        cfg.configure(RobotConnectionStateInternal.Failed)
        .onEntry(handleFailed)
        .permit(Trigger.Disconnect, RobotConnectionState.Disconnected)
        .permit(Trigger.DisconnectComplete, RobotConnectionState.Disconnected)
        .permit(Trigger.Connect, RobotConnectionState.Connecting)
        .ignore(Trigger.ServiceCacheCleared)
        .ignore(Trigger.RequestServiceDiscovery)
        .ignore(Trigger.ServicesDiscovered)
        .permit(Trigger.Reset, RobotConnectionState.Disconnected);
        
        return cfg;
    }
    
    /**
     * Teardown shared by the Disconnected entry, the ResetConnection exit and handleFailed. It
     * resets per-connection state at once and closes the gatt two seconds later.
     */
    Action disconnect = new Action() {

        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.Disconnected");
            lastError = null;
            numServiceDiscoveryAttempts = 0;
            // Emptied so getCharacteristic returns null until the next discovery fills the map
            // again.
            robotCharacteristics.clear();
            // quitSafely lets messages already queued on the worker finish; nulling the field
            // stops new ones being sent.
            if (btQueueWorker != null) {
                btQueueWorker.quitSafely();
            }
            btQueueWorker = null;
            ctxt = null;
            // Give bluetooth some time to reset.
            final BluetoothGatt gattToClose = getGatt();
            connectionHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    final BluetoothGatt gatt = getGatt();
                    // Closes only if no newer gatt was opened and the link has not reached
                    // Connected again. Otherwise a reconnect started within the two seconds would
                    // lose its gatt, and no RobotDisconnected is posted.
                    if(gatt != null && gatt == gattToClose && (state.getState() != RobotConnectionState.Connected)) {

                        LoggingHelper.i(TAG, "closing gatt upon disconnect, in state: %s",  state.getState().name());
                        gatt.close();
                        postEvent(new RobotDisconnected(getRobot(), "Robot disconnected"));
                    }
                }
            }, 2000);

        }
    };

    /**
     * Entry action for Connecting; ctxt must already be set by connect(Context), because
     * connectGatt uses it.
     */
    Action connect = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.Connecting from model " + Build.MODEL);
            initConnection(false);
        }
    };

    /**
     * Connected is announced after a one second delay on the main looper, and only if the robot is
     * known and the link is still Connected then. A drop within that second means no
     * RobotConnected event is posted.
     */
    Action connectionEstablished = new Action() {

        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.Connected");
            // connectionHandler is bound to the main looper, so onRobotConnected runs on the UI
            // thread.
            connectionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Robot robot = getRobot();
                    final String connectionStr = String.format("Connected to %s", (robot == null) ? "UNKNOWN" : robot.getName());
                    if(robot != null && isConnected()) {
                        LoggingHelper.i(TAG, "now letting everyone know that robot is now connected!");
                        ((RobotImpl)robot).onRobotConnected();
                        postEvent(new RobotConnected(robot, connectionStr));
                    }
                }
            }, 1000);
            // The session clock starts at state entry, not when the delayed event is posted.
            btSessionBegin = new Date();
            btSessionEnd = null;
        }
    };

    /**
     * Reconnect step after a reset. The short sleep runs on the thread that fired the trigger and
     * then opens a new gatt just like connect.
     */
    Action autoConnect = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.AutoConnecting");
            try {
                // An interrupt just cuts the pause short; the connection still proceeds.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            initConnection(false);
        }
    };
    
    /**
     * Entry action for ClearServiceCache. On success it waits SVC_CACHE_SLEEP_PERIOD_MILLIS in a
     * posted runnable and fires ServiceCacheCleared. On failure it records a
     * SERVICE_DISCOVERY_ERROR and fires ConnectionError, which leads to Failed.
     */
    Action clearServiceCache = new Action() {

        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.ClearServiceCache");
            // Clear the service cache before discovering services.
            // This is done inside the BluetoothGatt.refresh() method.
            if (refreshServices()) {

                // Posting moves the 500 ms sleep off the state machine call, so the GATT callback
                // that caused this transition is not blocked.
                serviceDiscoveryHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            Thread.sleep(SVC_CACHE_SLEEP_PERIOD_MILLIS);
                        } catch (InterruptedException e) {
                            LoggingHelper.w(e, TAG, "clearServiceCache interrupted while sleeping");
                        }
                        // Fired even when the sleep was interrupted, so the flow keeps moving to
                        // discovery.
                        state.fire(Trigger.ServiceCacheCleared);
                    }
                });
            } else {
                // A false result covers both a refresh that reported failure and an exception
                // inside refreshServices.
                String message = "Failed to clear service cache before connection, refreshServices returned false.";
                lastError = new RobotConnectionException(message, getState(), APIException.ErrorCode.SERVICE_DISCOVERY_ERROR);
                state.fire(Trigger.ConnectionError);
            }
        }
    };
    
    /**
     * Entry action for RequestingServiceDiscovery. It requests discovery, counts the attempt, then
     * moves itself on to AwaitingServiceDiscovery.
     */
    Action requestServiceDiscovery = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.RequestServiceDiscovery");
            // Holding the state lock keeps the retry runnable and processServices from running
            // between the request and the count update.
            synchronized (state) {
                getGatt().discoverServices();
                // Counted before DiscoveryRequested is fired, so registerDiscoveryRetry always
                // sees at least one attempt.
                numServiceDiscoveryAttempts++;
                // The result of discoverServices is not checked; if discovery never reports back,
                // the retry timer handles it.
                state.fire(Trigger.DiscoveryRequested);
            }
        }
    };
    
    /**
     * Entry action for AwaitingServiceDiscovery. It replaces any pending retry with a new one.
     */
    Action registerDiscoveryRetry = new Action() {
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.AwaitingServiceDiscovery");
            synchronized (state) {
                // Removing first ensures no more than one retry is pending when this state is
                // re-entered.
                serviceDiscoveryHandler.removeCallbacks(serviceDiscoveryRunnable);
                // Attempt count times the period, capped at the period. For example, after the
                // first request the count is 1, so min(1 × 15000, 15000) gives a 15 s wait.
                int delay = Math.min(numServiceDiscoveryAttempts * SVC_DISCOVERY_RETRY_PERIOD_MILLIS, SVC_DISCOVERY_RETRY_PERIOD_MILLIS);
                // If onServicesDiscovered arrives first, leaving the state runs
                // cancelDiscoveryRetry and this post is removed.
                serviceDiscoveryHandler.postDelayed(serviceDiscoveryRunnable, delay);
            }
        };
    };
    
    /**
     * Runs after each wait. It does nothing unless the state is still AwaitingServiceDiscovery, so
     * a stale run after a transition has no effect.
     */
    Runnable serviceDiscoveryRunnable = new Runnable() {
        
        @Override
        public void run() {
            synchronized (state) {
                
                // Checked under the state lock so a concurrent ServicesDiscovered transition
                // cannot interleave with this decision.
                if (getState() == RobotConnectionStateInternal.AwaitingServiceDiscovery) {
                    // If the gatt already holds services even though no callback arrived,
                    // processing goes ahead as if discovery had succeeded.
                    if (!getGatt().getServices().isEmpty()) {
                        state.fire(Trigger.ServicesDiscovered);
                    } else if (numServiceDiscoveryAttempts < MAX_SERVICE_DISCOVERY_ATTEMPTS) {

                        // Example: after request 3 times out with no services, 3 < 5, so a fourth
                        // request is sent. Once the fifth request has also timed out, the next
                        // branch raises the error, roughly 75 s after the first request.
                        state.fire(Trigger.RequestServiceDiscovery);
                    } else {
                        // The message always names the configured maximum, not the live count.
                        String message = String.format("Failed to discover services after %d attempts", MAX_SERVICE_DISCOVERY_ATTEMPTS);
                        lastError = new RobotConnectionException(message, getState(), APIException.ErrorCode.SERVICE_DISCOVERY_ERROR);
                        state.fire(Trigger.ConnectionError);
                    }
                }
            }
        }
    };
    
    /**
     * Exit action for AwaitingServiceDiscovery, so a timer armed for a state already left cannot
     * fire.
     */
    Action cancelDiscoveryRetry = new Action() {
        
        @Override
        public void doIt() {
            synchronized (state) {
                serviceDiscoveryHandler.removeCallbacks(serviceDiscoveryRunnable);
            }
        }
    };
    
    /**
     * Entry action for ProcessingServices. It fills robotCharacteristics from the discovered
     * services, then compares the result with the robot type's expected set to choose the next
     * trigger.
     */
    Action processServices = new Action() {
        
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.ProcessingServices");
            synchronized (state) {
                
                // Reads the field directly under the lock; a null gatt means a teardown raced
                // ahead, so the attempt fails with SERVICE_DISCOVERY_ERROR.
                BluetoothGatt gatt = RobotConnection.this.gatt;
                if (gatt == null) {
                    String message = "BluetoothGatt undefined while attempting to process services";
                    lastError = new RobotConnectionException(message, getState(), APIException.ErrorCode.SERVICE_DISCOVERY_ERROR);
                    state.fire(Trigger.ConnectionError);
                    return;
                }
                
                // Also queues notification enabling for sensor and shell characteristics on
                // btQueueWorker.
                processCharacteristics(gatt);
                
                // check if we have the services we expect
                final RobotTypeInternal robotType = ((RobotImpl)getRobot()).getRobotTypeInternal();
                // getRobot() is cast to RobotImpl here, so a null robot or another Robot
                // implementation would throw inside the state transition.
                LoggingHelper.d(TAG, "Checking if all characteristics found for robotType: %s", robotType.name());

                // List characteristics
                LoggingHelper.d(TAG, "Characteristics: ");
                for (Map.Entry<W2Characteristic, BluetoothGattCharacteristic> entry : robotCharacteristics.entrySet()) {
                    LoggingHelper.d(TAG, "%s  ---> %s", entry.getKey().name(), entry.getValue());
                }

                // A live view of the synchronized map's keys, used only for removeAll below.
                Set<W2Characteristic> foundCharSet = robotCharacteristics.keySet();

                // Copied into an ArrayList because Arrays.asList returns a fixed-size list that
                // would throw on removeAll.
                List<W2Characteristic> charsExpectedList = new ArrayList<W2Characteristic>(Arrays.asList(W2Characteristic.getCharacteristicsFor(robotType)));
                // What remains is the set of expected characteristics that were not found. Extra
                // ones found on the robot do not matter.
                charsExpectedList.removeAll(foundCharSet);

                // A single missing characteristic fails the whole connection.
                if (!charsExpectedList.isEmpty()) {
                    String errorString= "Robot connection failed because some expected services were not found";
                    lastError = new RobotConnectionException(errorString, getState(), APIException.ErrorCode.SERVICE_DISCOVERY_ERROR);
                    state.fire(Trigger.MissingExpectedServices);
                } else {
                    state.fire(Trigger.AllServicesFound);
                }
            }
        }
        
        // Synchronized on this Action instance; runs under the state lock already held by doIt.
        private synchronized void processCharacteristics(BluetoothGatt gatt) {
            
            // Map the characteristic IDs to the W2Characteristic enum
            int robotId = getRobotAdvertisementData().getRobotId();
            // Adds this robot id's UUID mapping; the map is only cleared by a successful refresh,
            // so entries from earlier calls stay.
            characteristicIdLookupMap.putAll(RobotControl.idToCharacteristicMap(robotId));
            LoggingHelper.v(TAG, "Found %d characteristics for robot type: %s", characteristicIdLookupMap.size(), getRobot().getRobotType().name());
            
            // Load the robot characteristics from the Services
            for (final UUID id : SERVICE_IDS) {
                // Services not present on this robot return null and are skipped, so the
                // expected-set check in doIt catches anything missing.
                final BluetoothGattService tempMainSvc = gatt.getService(id);

                // Lists every characteristic of the service at verbose level before filtering.
                if(tempMainSvc == null) {
                    continue;
                } else {

                    for(BluetoothGattCharacteristic svcChar : tempMainSvc.getCharacteristics()) {
                        LoggingHelper.v(TAG, "Found Service -> characteristic: %s -> %s", tempMainSvc.getUuid(), svcChar.getUuid());
                    }

                    for (BluetoothGattCharacteristic robotChar : tempMainSvc.getCharacteristics()) {
                        final UUID w2CharId = robotChar.getUuid();
                        LoggingHelper.v(TAG, "Checking robot characteristic: %s", w2CharId.toString());

                        // A null result means the UUID is not in the id mapping; such
                        // characteristics are skipped and their callbacks are later dropped by
                        // postIfW2CharIsValid.
                        final W2Characteristic w2Char = characteristicIdLookupMap.get(w2CharId);
                        final W2Characteristic[] supportedCharacteristics = W2Characteristic.getCharacteristicsFor(((RobotImpl)getRobot()).getRobotTypeInternal());

                        // A characteristic must both be known by UUID and be supported by this
                        // robot type to be stored.
                        if (w2Char == null) {
                            LoggingHelper.w(TAG, "Found unknown robot characteristic with UUID: %s", w2CharId);
                            continue;
                        } else if (!Arrays.asList(supportedCharacteristics).contains(w2Char)) {

                            LoggingHelper.w(TAG, "Found unsupported robot characteristic with UUID: %s - %s for robotType %s", w2CharId, w2Char.toString(), getRobot().getRobotType().toString());
                            continue;

                        }

                        // Stored before notification setup, so getCharacteristic can already
                        // return it.
                        robotCharacteristics.put(w2Char, robotChar);

                        // Turn on notifications for the characteristics that will send app
                        // notifications on change
                        if (w2Char == W2Characteristic.SENSOR_1_PACKET
                                || w2Char == W2Characteristic.SENSOR_2_PACKET
                                || w2Char == W2Characteristic.SHELL_PACKET) {
                            // Sends an EnableNotificationsMessage to btQueueWorker; without
                            // notifications on these three, onCharacteristicChanged would not be
                            // called for them.
                            setEnableNotifications(robotChar, true);
                            robotCharacteristics.put(w2Char, robotChar);
                        }
                    }
                }
            }
        }
    };
    
    /**
     * Entry action for Disconnecting; Disconnected is reached only when the GATT reports
     * DisconnectComplete.
     */
    Action handleDisconnected = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.Disconnecting");
            // Goes through the worker queue when it exists, so writes already queued are handled
            // before the disconnect.
            sendDisconnect();
            // Ends the session clock so getBluetoothSessionSeconds stops growing.
            btSessionEnd = new Date();
        }
    };
    
    /**
     * Entry action for ResetConnection. It only asks the link to drop; teardown runs on exit, and
     * the reconnect starts in AutoConnect.
     */
    Action resetConnection = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.ResetConnection");
            sendDisconnect();
        }
    };
    
    /**
     * Entry action for Failed. It drops the link, reports lastError if one was recorded, and runs
     * the same teardown as Disconnected.
     */
    Action handleFailed = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.Failed");
            // Assumes initConnection already stored a gatt.
            final BluetoothGatt gatt = getGatt();
            gatt.disconnect();
            // Failed states reached without a recorded error, such as an unexpected
            // DisconnectComplete during connect, post no RobotConnectionFailed.
            if (lastError != null) {
                postEvent(new RobotConnectionFailed(getRobot(), lastError));
            }
            // Runs teardown directly, which also clears lastError after it has been posted.
            disconnect.doIt();
        }
    };
    
    /**
     * the current android context, set by connect(ctxt).
     * @param ctxt The android Context
     * @return This instance for chaining
     */
    public RobotConnection connect(final Context ctxt) {
        // Stored before firing so the Connecting entry action can pass it to connectGatt.
        this.ctxt = ctxt;
        // Valid from Idle, Disconnected and Failed; during discovery or after Connected it is
        // ignored, and from some discovery states it restarts the attempt.
        state.fire(Trigger.Connect);
        return this;
    }

    /**
     * Test if to see if this robot is connected or not
     * @return True, if connected; False, otherwise
     */
    public boolean isConnected() {
        // True only in the internal Connected state, which is reached after all expected
        // characteristics are found.
        return (state.getState() == RobotConnectionStateInternal.Connected);
    }

    /**
     * Move the connection to disconnecting state, then disconnecting
     */
    public void disconnect() {
        // From Connected this sends a disconnect request; Disconnected follows once the GATT
        // reports it.
        state.fire(Trigger.Disconnect);
    }

    /**
     * Force a reset of the connection, moving to ResetConnection, then reconnecting
     */
    public void resetConnection() {
        // Allowed from Connected and ResetConnection; in other states the unhandled-trigger action
        // converts it to Reset.
        state.fire(Trigger.ResetAndConnect);
    }

    /**
     * Get the BT device ID for this robot
     * @return
     */
    public int getRobotId() {
        return deviceId;
    }

    /**
     * Get the connection state for this robot
     * @return
     */
    public RobotConnectionState getState() {
        return this.state.getState();
    }

    /**
     * Get the connection context. Cleared once disconnected
     * @return
     */
    public Context getContext() {
        return ctxt;
    }

    /**
     * Returns null until processServices has stored the characteristic, and again after teardown
     * or a successful refresh.
     */
    public BluetoothGattCharacteristic getCharacteristic(final W2Characteristic characteristic) {
        return robotCharacteristics.get(characteristic);
    }
    
    /**
     * Translates a callback UUID; null means the UUID is not mapped for this robot.
     */
    public W2Characteristic getCharacteristicName(final UUID id) {
        return characteristicIdLookupMap.get(id);
    }
    
    /**
     * Supplies the robot id used to choose the UUID mapping in processCharacteristics.
     */
    public RobotAdvertisementData getRobotAdvertisementData() {
        return robotMgr.getRobotAdvertisementData(deviceId);
    }
    
    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * Private so only initConnection replaces the gatt that callbacks are compared against.
     */
    private void setGatt(final BluetoothGatt gatt) {
        this.gatt = gatt;
    }
    
    /**
     * Registers with both robot buses, so unsubscribe must be called to remove the object from
     * each.
     */
    public void subscribe(final Object object) {
        robotBus.register(object);
        internalRobotBus.register(object);
    }

    public void unsubscribe(final Object object) {
        robotBus.unregister(object);
        internalRobotBus.unregister(object);
    }

    /**
     * Resolves the enum through robotCharacteristics; before discovery the map has no entry, so
     * the message carries a null characteristic.
     */
    public void setEnableNotifications(final W2Characteristic characteristic, final boolean enable) {
        setEnableNotifications(robotCharacteristics.get(characteristic), enable);
    }
    
    /**
     * Applied asynchronously by the worker, so when this returns, notifications are not yet
     * changed on the device.
     */
    public void setEnableNotifications(final BluetoothGattCharacteristic characteristic, final boolean enable) {
        Message msg = new Message();
        msg.obj = new EnableNotificationsMessage(characteristic, enable);
        // With no worker, before connect or after teardown, the request is silently dropped.
        if (btQueueWorker != null) {
            btQueueWorker.getHandler().sendMessage(msg);
        }
    }
    
    /**
     * Prefers the worker queue so the disconnect is ordered after pending operations; without a
     * worker it falls back to disconnecting the gatt directly, and does nothing if neither exists.
     */
    private void sendDisconnect() {
        if (btQueueWorker != null) {
            Message msg = new Message();
            msg.obj = new DisconnectMessage();
            btQueueWorker.getHandler().sendMessage(msg);
        } else if (getGatt() != null) {
            getGatt().disconnect();
        }
    }
    
    /**
     * Requires Connected; otherwise the write is logged as an error and dropped. A null writer is
     * skipped silently.
     */
    public void writeCommandPacket(final W2Characteristic characteristic, final CommandPacketWriter writer, CommandMessage.WriteType writeType) {
        
        // isConnected ensures btQueueWorker is set, since the worker is only nulled by teardown,
        // which leaves Connected first.
        if (isConnected()) {
            if (writer != null) {
                Message msg = CommandMessageBuilder.newBuilder()
                        .setW2Characteristic(characteristic)
                        .setWriteType(writeType)
                        .setCommandPacketWriter(writer)
                        .build();
                // The worker performs the write later; this call does not wait for
                // onCharacteristicWrite.
                btQueueWorker.getHandler().sendMessage(msg);
            }
        } else {
            LoggingHelper.e(TAG, "RobotConnection must be in connected state to write a command packet");
        }
    }

    /**
     * Each packet becomes its own queued message, sent in array order. Every packet re-checks
     * isConnected, so if the link drops mid-loop the remaining packets are logged and dropped.
     */
    public void sendPackets(W2Characteristic aCharacteristic, byte[][] aPacketArray,  CommandMessage.WriteType aWriteType) {

        LoggingHelper.d(TAG, "Writing %d packets", aPacketArray.length);
        for (byte[] thePacket : aPacketArray) {
            LoggingHelper.d(TAG, "Writing packet: %s", Utils.byteArrayToHexString(thePacket));

            ByteArrayPacketWriter apw = new ByteArrayPacketWriter(thePacket);
            writeCommandPacket(aCharacteristic, apw, aWriteType);
        }
    }
    
    /*
     Gatt callback methods
     */

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {

        // Read once so the comparison and the mismatch log refer to the same reference.
        final BluetoothGatt myGatt = getGatt();

        LoggingHelper.d(TAG, "onConnectionStateChange: deviceId: %d, gatt: %s, status; %d, newState: %d",deviceId, gatt.getDevice().getAddress(),  status, newState);

        // Callbacks from a gatt that was closed and replaced still arrive here; only the current
        // one may fire triggers.
        if(gatt == myGatt) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                LoggingHelper.i(TAG, "onConnectionStateChange: connected to gatt (%s) from state: %s", gatt.getDevice().getAddress(), this.state.getState().name());
                this.state.fire(Trigger.GattConnectionComplete);
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // Status 0 is GATT_SUCCESS: an orderly disconnect becomes DisconnectComplete. Any
                // other status is recorded as CONNECTION_GATT_FAILURE with that status and becomes
                // ConnectionError.
                if(status == 0) {
                    LoggingHelper.i(TAG, "onConnectionStateChange: disconnected from gatt (%s) from state: %s", gatt.getDevice().getAddress(), this.state.getState().name());
                    this.state.fire(Trigger.DisconnectComplete);
                } else {

                    LoggingHelper.e(TAG, "onConnectionStateChange: disconnected from gatt (%s) from state: %s, triggering connection error, status:%s", gatt.getDevice().getAddress(), this.state.getState().name(), status);
                    String message = "Bluetooth disconnected with status: " + status;
                    lastError = new RobotConnectionException(message, getState(), APIException.ErrorCode.CONNECTION_GATT_FAILURE, status);
                    // From most states this leads to Failed; from ResetConnection it leads to
                    // Connecting instead.
                    this.state.fire(Trigger.ConnectionError);
                }
            } else {
                LoggingHelper.d(TAG, "onConnectionStateChange: connection state changed to (%d) from state: %s", newState, this.state.getState().name());
            }
        } else {
            // Logs "empty" when no gatt is held yet.
            LoggingHelper.w(TAG, "onConnectionStateChange: myGatt (%s) is not pointing to the current gatt (%s)",
                    (myGatt != null) ? myGatt.getDevice().getAddress() : "empty",
                    gatt.getDevice().getAddress());
        }
    }

    /**
     * Unlike onConnectionStateChange, this does not check which gatt sent the callback; the
     * trigger is fired and the state table decides whether it applies.
     */
    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {

        LoggingHelper.d(TAG, "(%s) onServicesDiscovered: %d", state.getState().name(), status);

        // Exceptions thrown by the transitions fired here are caught and turned into
        // ConnectionError, so they do not reach the Bluetooth stack.
        try {

            // Respond to ServicesDiscovered regardless of state
            if (status == BluetoothGatt.GATT_SUCCESS) {
                state.fire(Trigger.ServicesDiscovered);
            } else {

                String message = "Error during service discovery. BluetoothGatt status code: " + status;
                lastError = new RobotConnectionException(message, getState(), APIException.ErrorCode.SERVICE_DISCOVERY_ERROR);
                state.fire(Trigger.ConnectionError);
            }
        } catch (Exception e) {

            String message = "Unexpected exception during service discovery. Status code: " + status;
            lastError = new RobotConnectionException(message, getState(), APIException.ErrorCode.SERVICE_DISCOVERY_ERROR);
            LoggingHelper.w(e, TAG, message);
            state.fire(Trigger.ConnectionError);
        }
    }

    /**
     * Read results are posted with their status dropped; unmapped UUIDs are discarded.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        W2Characteristic c = getCharacteristicName(characteristic.getUuid());
        postIfW2CharIsValid(new RobotCharacteristicRead(getRobot(), c, characteristic));
    }

    /**
     * The write status is kept on the event.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        W2Characteristic c = getCharacteristicName(characteristic.getUuid());
        postIfW2CharIsValid(new RobotCharacteristicWritten(getRobot(), c, characteristic, status));
    }

    /**
     * The value is read from the characteristic when the callback arrives and passed into the
     * event alongside the characteristic.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        W2Characteristic c = getCharacteristicName(characteristic.getUuid());

        postIfW2CharIsValid(new RobotCharacteristicChanged(getRobot(), c, characteristic, characteristic.getValue()));
    }

        /**
         * Descriptor callbacks are keyed by their parent characteristic's UUID.
         */
        @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        W2Characteristic c = getCharacteristicName(descriptor.getCharacteristic().getUuid());
        postIfW2CharIsValid(new RobotDescriptorRead(getRobot(), c, descriptor, status));
    }

    /**
     * The status is kept on the event.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        W2Characteristic c = getCharacteristicName(descriptor.getCharacteristic().getUuid());
        postIfW2CharIsValid(new RobotDescriptorWritten(getRobot(), c, descriptor, status));
    }

    /*
        Helper methods
     */

    public Robot getRobot() {
        // May return null; callers such as connectionEstablished check this, while some processing
        // steps cast it directly.
        return robotMgr.getRobot(deviceId);
    }
    /**
     * The worker is created on the calling thread. connectGatt runs on the UI thread later, so the
     * gatt field stays the old value until that runnable executes.
     */
    private void initConnection(final boolean autoConnect) {

        // Created before any gatt exists, so messages queued early are held until the worker
        // processes them.
        btQueueWorker = new BTQueueWorker(this);
        // If the manager has no device for this id, no gatt is opened and no trigger is fired,
        // leaving the state as it is.
        Utils.runOnUIThread(new Runnable() {
            public void run() {
                final BluetoothDevice dev = robotMgr.getDevice(deviceId);
                if (dev != null) {

                    BluetoothGatt gatt = getGatt();
                    // Closes the previous gatt so its callbacks stop; any late ones are filtered
                    // by the gatt check in onConnectionStateChange.
                    if(gatt != null) {
                        LoggingHelper.i(TAG, "closing existing gatt before initializing connection: %s", gatt.getDevice().getAddress());
                        gatt.close();
                    }

                    // Passes the autoConnect argument straight to Android; both callers here pass
                    // false, so the stack makes a direct connection attempt.
                    gatt = dev.connectGatt(ctxt, autoConnect, RobotConnection.this);
                    setGatt(gatt);
                }
            }
        });
    }

    /**
     * Returns 0 before the first Connected. While still connected the end is now. Example: begin
     * at 10 000 ms, end at 12 500 ms gives 2500 / 1000.0 = 2.5 seconds.
     */
    public double getBluetoothSessionSeconds() {
        if(btSessionBegin == null) {
            return 0.0;
        }
        final Date endDate = (btSessionEnd == null) ? (new Date()) : btSessionEnd;
        long diff = (endDate.getTime() - btSessionBegin.getTime());
        return diff / 1000.0;
    }
    /**
     * Bound to the main looper; used for the delayed close in teardown and the delayed connected
     * announcement.
     */
    private final Handler connectionHandler = new Handler(Looper.getMainLooper());

    /**
     * Drops events whose characteristic UUID had no mapping.
     */
    private void postIfW2CharIsValid(RobotCharacteristicEvent event) {
        if(event.getW2Char() != null)
            postEvent(event);
    }

    /**
     * Descriptor counterpart of the filter above.
     */
    private void postIfW2CharIsValid(RobotDescriptorEvent event) {
        if(event.getW2Char() != null)
            postEvent(event);
    }

    /**
     * Events are not delivered on the caller's thread; they are handed to the callback thread's
     * handler as the Message object.
     */
    private void postEvent(RobotEvent event) {

        Message msg = new Message();
        msg.obj = event;
        // Shares the handler queue with the discovery runnables, so a cache pause delays event
        // delivery.
        btCallbackThread.getHandler().sendMessage(msg);
    }

    /**
     * Calls BluetoothGatt.refresh by reflection because it is not public API. A true result clears
     * both characteristic maps, so the following discovery starts empty.
     */
    private boolean refreshServices() {

        boolean result = false;
        try {
            final BluetoothGatt gatt = getGatt();
            // getMethod throws if refresh is absent, which lands in the catch below; the null
            // check after it only guards the invoke.
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                // The Boolean is unboxed, so a null return would throw and also be handled by the
                // catch.
                result = (Boolean) refreshMethod.invoke(gatt);
                if (result) {
                    characteristicIdLookupMap.clear();
                    robotCharacteristics.clear();
                }
            }
        } catch (Exception e) {
            // The exception path records BLUETOOTH_ERROR, fires ConnectionError and returns false.
            LoggingHelper.e(e, TAG, "An exception occurred while refreshing device services");
            String message = "An exception occurred while refreshing device services";
            lastError = new RobotConnectionException(message, getState(), APIException.ErrorCode.BLUETOOTH_ERROR);
            state.fire(Trigger.ConnectionError);
        }

        return result;
    }
}
