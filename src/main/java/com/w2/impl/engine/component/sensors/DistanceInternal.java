package com.w2.impl.engine.component.sensors;

import com.w2.api.engine.components.sensors.Distance;

/**
 * A distance sensor reading with its distance readable by the engine.
 */
public class DistanceInternal extends Distance {

	/**
	 * Gives the engine read access to the inherited distance field.
	 */
	public double getDistance() {
		return distance;
	}
}
