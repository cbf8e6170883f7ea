/*
 * Keeps a bounded history of sensor readings, newest first. addState pushes each reading to the
 * front and drops the oldest once the limit is reached, and the getters index from the front.
 */
package com.w2.impl.engine.operators;

import com.w2.api.engine.operators.RobotSensorHistory;
import com.w2.api.engine.operators.RobotSensorSet;

import java.util.LinkedList;
import java.util.List;

public class RobotSensorHistoryInternal extends RobotSensorHistory {
    private final int DEFAULT_LIMIT_HISTORY = 900;
    public int limit = DEFAULT_LIMIT_HISTORY;
    private List<RobotSensorSet> stateHistoryList = new LinkedList<RobotSensorSet>();

    @Override
    public void setLimit(int newLimit) {
        // A limit of 0 is final: once set, later calls are ignored and addState stores nothing
        // more.
        if (this.limit == 0) {
            return; // Have already been set to 0, don't do anything, you can't turn it back on.
        }
        this.limit = newLimit;
    }

    @Override
    public int getCount() {
        return stateHistoryList.size();
    }

    @Override
    public RobotSensorSet getCurrentState() {
        // Index 0 is the newest reading; this throws IndexOutOfBoundsException on an empty
        // history, as index 1 does with fewer than two readings.
        return stateHistoryList.get(0);
    }

    @Override
    public RobotSensorSet getPreviousState() throws IndexOutOfBoundsException {
        return stateHistoryList.get(1);
    }

    @Override
    public RobotSensorSet pastStateAtIndex(int index) throws IndexOutOfBoundsException {
        return stateHistoryList.get(index);
    }

    public void addState(RobotSensorSet sensorSet) {
        if (limit == 0) {
            return;
        }
        // With limit 3 and three entries, the oldest at index 2 is removed before the new one goes
        // in at index 0, so the size stays at 3.
        if (stateHistoryList.size() == limit) {
            stateHistoryList.remove(stateHistoryList.size() - 1);
        }
        stateHistoryList.add(0, sensorSet);
    }
}
