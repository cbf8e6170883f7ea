/*
 * Moves robot events from the caller onto event buses through one background looper thread. The
 * constructor starts the thread and binds a Handler to its looper, and callers post Messages
 * carrying a RobotEvent to getHandler(). Connection events go to the system bus and then the robot
 * bus. File-transfer, characteristic and descriptor events go only to the internal bus, and all
 * others go to the robot bus. Other message objects are ignored.
 */
package com.w2.impl.engine.robots.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.w2.api.engine.events.RobotEvent;
import com.w2.api.engine.events.connection.RobotConnectionEvent;
import com.w2.impl.engine.events.btle.RobotCharacteristicEvent;
import com.w2.impl.engine.events.btle.RobotDescriptorEvent;
import com.w2.impl.engine.events.filetransfer.FileTransferEvent;

import de.greenrobot.event.EventBus;

public class BTCallbackThread extends HandlerThread {
    private static final String TAG = "BTCallbackThread";

    private final EventBus systemBus;
    private final EventBus robotBus;
    private final EventBus internalRobotBus;
    private final Handler mHandler;

    public BTCallbackThread(EventBus systemBus, EventBus robotBus, EventBus internalRobotBus) {
        super(TAG);
        this.systemBus = systemBus;
        this.robotBus = robotBus;
        this.internalRobotBus = internalRobotBus;

        // start() must come before getLooper(), because getLooper() returns null for a thread that
        // has not been started.
        start();
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj instanceof RobotEvent) {
                    RobotEvent robotEvent = (RobotEvent) msg.obj;
                    if(robotEvent instanceof RobotConnectionEvent){
                        BTCallbackThread.this.systemBus.post(robotEvent);
                        BTCallbackThread.this.robotBus.post(robotEvent);
                    }
                    else if(robotEvent instanceof FileTransferEvent
                            || robotEvent instanceof RobotCharacteristicEvent
                            || robotEvent instanceof RobotDescriptorEvent){
                        BTCallbackThread.this.internalRobotBus.post(robotEvent);
                    }
                    else{
                        BTCallbackThread.this.robotBus.post(robotEvent);
                    }
                }
            }
        };
    }

    public Handler getHandler() {
        return mHandler;
    }
}
