/*
 * Event payload that keeps the list of slot numbers it was given and returns that same list.
 */
package com.w2.libraries.chrome.events;

import java.util.List;

public class SoundRecordedSlot {

    private List<Integer> _slots;

    public SoundRecordedSlot(List<Integer> slots) {
        _slots = slots;
    }

    public List<Integer> getSlots() {
        return _slots;
    }

}
