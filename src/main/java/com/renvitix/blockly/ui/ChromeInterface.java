/*
 * Declares a two-method contract that implementers fulfil to open and close chrome.
 */
package com.renvitix.blockly.ui;

public interface ChromeInterface{
    void openChrome();
    void closeChrome();
}
