/*
 * Wraps a single view of a fixed subtype so that it can be stored and retrieved with its type.
 */
package com.w2.libraries.chrome.utils;

import android.view.View;

/**
 * Holds a view.
 */
public class ViewHolder<V extends View> {

    private final V view;

    public ViewHolder(V view) {
        this.view = view;
    }

    public V getView() {
        return view;
    }
}
