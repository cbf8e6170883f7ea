/*
 * A view holder that also serves as a Picasso load target and puts the loaded image behind its
 * layout as the background. On success the bitmap is wrapped in a drawable built with the view's
 * resources. On failure the error drawable that Picasso supplies is used instead, and nothing
 * changes when loading starts.
 */
package com.w2.libraries.chrome.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * ViewHolder for target background view
 */
public class BackgroundViewHolder<G extends ViewGroup> extends ViewHolder<G> implements Target{


    public BackgroundViewHolder(G layout){
        super(layout);
    }

    /** Picasso implementation **/
    public void onPrepareLoad(Drawable placeHolderDrawable){

    }

    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from){
        ViewGroup inflatedView = (ViewGroup) this.getView();
        Bitmap currentMap = bitmap;
        Drawable drawable = new BitmapDrawable(inflatedView.getResources(), currentMap);

        inflatedView.setBackground(drawable);
    }

    /**
     * A null error drawable clears the current background.
     */
    public void onBitmapFailed(Drawable errorDrawable){
        ViewGroup inflatedView = (ViewGroup) this.getView();
        inflatedView.setBackground(errorDrawable);
    }
    /** Picasso implementation - ends here **/
}
