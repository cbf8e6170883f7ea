package com.w2.impl.engine.component.sensors;

import com.w2.api.engine.components.sensors.Microphone;

/**
 * A microphone reading with its clap flag and direction confidence readable by the engine.
 */
public class MicrophoneInternal extends Microphone {

	/**
	 * Give the engine read access to the inherited clap and confidence fields.
	 */
	public boolean getClapDetected() {
		return clapDetected;
	}

	public int getTriangulationConfidence() {
		return triangulationConfidence;
	}
}
