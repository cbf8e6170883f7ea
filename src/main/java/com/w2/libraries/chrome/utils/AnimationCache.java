/*
 * Loads animation command sequences from JSON files in the app's assets and keeps each parsed
 * sequence in a map keyed by its asset path. Later requests for the same path reuse the stored
 * object instead of parsing again. A shared instance is created lazily with double-checked
 * locking, though the public constructor also allows separate caches.
 * getAnimationFromCacheOrLoadFromFile fills the map through cacheAnimation and then reads the
 * entry back.
 */
package com.w2.libraries.chrome.utils;

import android.content.Context;

import com.w2.api.engine.operators.CommandSetSequence;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnimationCache {
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile AnimationCache instance = null;
    private HashMap<String,CommandSetSequence> savedAnimations;

    public static AnimationCache getInstance(){
        if (instance == null) {
            synchronized (AnimationCache.class)
            {
                if (instance == null) {
                    instance = new AnimationCache();
                }
            }
        }
        return instance;
    }

    public AnimationCache()
    {
        savedAnimations = new HashMap<>();
    }

    public CommandSetSequence getAnimationFromCacheOrLoadFromFile(Context context, String assetsFilePath)
    {
        cacheAnimation(context, assetsFilePath);

        return savedAnimations.get(assetsFilePath);
    }

    public void cacheAnimation(Context context, String assetsFilePath)
    {
        // A path that is already cached is not reloaded; removeAnimationWithPath or clearCache
        // makes the next call parse the file again.
        if (savedAnimations.get(assetsFilePath) != null) return;

        try {
            CommandSetSequence animation = new CommandSetSequence();
            String strAnimation = WWUtil.loadJsonStringFromAssets(context, assetsFilePath);

            animation.fromJson(new JSONObject(strAnimation));
            savedAnimations.put(assetsFilePath, animation);

        } catch(IOException e){
            // Read and parse failures become unchecked exceptions and nothing is stored for that
            // path, so neither public load method returns null for a bad file.
            throw new RuntimeException(e);
        } catch(JSONException e){
            throw new RuntimeException(e);
        }
    }

    public void removeAnimationWithPath(String assetsFilePath)
    {
        savedAnimations.remove(assetsFilePath);
    }

    public void clearCache(){
        savedAnimations.clear();
    }
}
