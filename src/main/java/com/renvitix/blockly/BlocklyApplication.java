/*
 * Application subclass whose only customization is to initialize WWSignal with itself in the base
 * class's willCreateApplication hook.
 */
package com.renvitix.blockly;

import com.w2.libraries.chrome.signal.WWApplication;
import com.w2.libraries.chrome.signal.WWSignal;

public class BlocklyApplication extends WWApplication {
    @Override
    public void willCreateApplication() {
        WWSignal.initialize(this);
    }
}
