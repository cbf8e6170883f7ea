/*
 * An abstract view of a bounded history of sensor sets. setLimit caps how many sets are kept, and
 * the index readers declare IndexOutOfBoundsException for when too few are stored.
 */
package com.w2.api.engine.operators;

/**
 * A robot's recent sensor sets, newest first.
 */
public abstract class RobotSensorHistory {

    public abstract void setLimit(int newLimit);

    public abstract int getCount();

    public abstract RobotSensorSet getCurrentState();

    public abstract RobotSensorSet getPreviousState() throws IndexOutOfBoundsException;

    public abstract RobotSensorSet pastStateAtIndex(int index) throws IndexOutOfBoundsException;
}
