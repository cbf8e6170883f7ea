/*
 * Exposes the app's bundled assets through FileManagerInterface as a read-only store rooted at an
 * optional subdirectory. Each name is joined with its extension and the root directory, then
 * opened through the AssetManager of a weakly held context. Reads absorb I/O errors and return
 * empty arrays or false instead of throwing. loadFileAsString and loadFileAsJson build on
 * loadFileAsByteArray, so they share its path rules and its empty result for a missing file. The
 * write, delete and direct File access methods throw UnsupportedOperationException.
 */
package com.w2.libraries.chrome.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.w2.logging.LoggingHelper;
import com.w2.utils.FileManagerInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetsFileManager implements FileManagerInterface{

    /******************************************************************************************
     * implement FileManagerInterface
     ******************************************************************************************/

    public File getFileWithName(String fileName, String extension) throws IOException {
        throw new UnsupportedOperationException("Method is not supported");
    }

    /**
     * Lists the entries directly under the root directory; an empty root lists the top of the
     * assets tree, and an I/O failure gives an empty array.
     */
    public String[] getAllFileNames(){
        String[] result;
        try{
            result = getAssetManager().list(_rootDirectory);
        }catch(IOException e){
            result = new String[0];
        }
        return result;
    }

    public byte[] loadFileAsByteArray(String fileName, String extension){
        byte[] result;
        try {
            // A missing file makes open throw IOException, which is logged and turned into an
            // empty array rather than passed on.
            result = getContentOfFile(getAssetManager().open(convertToFileName(fileName, extension)));
        }catch(IOException e){
            LoggingHelper.logException(e);
            result = new byte[0];
        }
        return result;
    }

    public String loadFileAsString(String fileName, String extension){
        byte[] bytes = loadFileAsByteArray(fileName, extension);
        // Decodes with the default charset; a missing file becomes an empty string.
        return new String(bytes);
    }

    public JSONObject loadFileAsJson(String fileName, String extension) throws JSONException{
        // A missing file yields an empty string, which JSONObject rejects with a JSONException, so
        // callers see that exception rather than an empty object.
        return new JSONObject(loadFileAsString(fileName, extension));
    }

    public boolean isFileExist(String fileName, String extension){
        boolean result;
        try{
            // Applies the extension and root directory the same way as loadFileAsByteArray.
            getAssetManager().open(convertToFileName(fileName, extension)).close();
            result = true;
        } catch (IOException e){
            result = false;
        }
        return result;
    }

    public void saveContentToFile(String fileName, String extension, String content) throws IOException{
        throw new UnsupportedOperationException("Method is not supported");
    }

    public void saveContentToFile(String fileName, String extension, byte[] rawData) throws IOException{
        throw new UnsupportedOperationException("Method is not supported");
    }

    public boolean deleteFile(String fileName, String extension){
        throw new UnsupportedOperationException("Method is not supported");
    }

    public void deleteEntireFolder(){
        throw new UnsupportedOperationException("Method is not supported");
    }

    /**
     * Reads the whole stream into a buffer sized by available(). A null stream gives null, and a
     * failure during the read returns the buffer as it stands instead of throwing.
     */
    private byte[] getContentOfFile(InputStream stream){
        if (stream == null){
            return null;
        }
        byte[] result = new byte[0];
        try{
            try{
                result = new byte[stream.available()];
            }
            catch(FileNotFoundException e){
                LoggingHelper.e(TAG, "File is not found exception");
                return result;
            }
            catch(IOException e){
                LoggingHelper.e(TAG, "File reading exception");
                return result;
            }
            try{
                stream.read(result);
                stream.close();
            }
            catch(FileNotFoundException e){
                LoggingHelper.e(TAG, "File is not found exception");
            }
            catch(IOException e){
                LoggingHelper.e(TAG, "File reading exception");
            }
        } finally {
            return result;
        }
    }

    /******************************************************************************************
     * implement FileManagerInterface - end here
     ******************************************************************************************/


    /**
     * Constants
     */
    private static final String TAG = AssetsFileManager.class.getSimpleName();
    /**
     * Prefix that getPath puts in front of the root directory; asset lookups themselves use paths
     * relative to the assets root without it.
     */
    private static final String kAssetBase = "/android_asset/";

    /**
     * instance variables
     */
    private WeakReference<Context> _applicationContext;
    /**
     * Relative to the assets root and written without a trailing slash, because convertToFileName
     * inserts the separator; an empty string means the assets root itself.
     */
    private String _rootDirectory;

    /**
     * Constructor
     */
    public AssetsFileManager(Context context){
        // Held weakly so the manager does not keep the context alive; getAssetManager dereferences
        // it on every call.
        this._applicationContext = new WeakReference<>(context);
        this._rootDirectory = "";
    }

    /**
     * Constructor
     */
    public AssetsFileManager(Context context, String rootDirectory){
        this._applicationContext = new WeakReference<>(context);
        this._rootDirectory = rootDirectory;
    }

    /**
     * Helper Methods
     */
    /**
     * Get the root directory
     * @return Root directory path
     */
    public String getPath(){
        // Example: root "sounds" gives "/android_asset/sounds".
        return kAssetBase + _rootDirectory;
    }

    /**
     * Example: root "sounds", name "beep" and extension "wav" give "sounds/beep.wav"; an empty or
     * null extension leaves the name unchanged, and an empty root drops both the directory and the
     * slash.
     */
    private String convertToFileName(String fileName, String extension){
        if (!TextUtils.isEmpty(extension)){
            fileName = String.format("%s.%s", fileName, extension);
        }
        return (_rootDirectory.length() > 0)?String.format("%s/%s", _rootDirectory, fileName):fileName;
    }

    private AssetManager getAssetManager(){
        // The context must still be reachable: once it has been collected, get() returns null and
        // this call throws.
        return _applicationContext.get().getAssets();
    }
}
