package com.w2.api.engine.events.gesture;

/**
 * The phase a gesture is in; each value is its own bit, so phases combine into a mask.
 */
public enum EventPhase {
	/**
	 * Values are 1, 2, 4, 8 and 16, e.g. STARTED | COMPLETED = 18.
	 */
	IDLE(1),
	STARTED(1 << 1),
	ESTABLISHED(1 << 2),
	CANCELLED(1 << 3),
	COMPLETED(1 << 4);

	private final int value;

	EventPhase(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
