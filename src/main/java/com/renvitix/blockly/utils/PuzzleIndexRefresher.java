/*
 * Scans every puzzle file. Then, for each profile, it records the puzzle count in that profile's
 * details and rewrites the profile's ALL_PUZZLES_INDEX.json by parsing it and serializing it back.
 * loadAllPuzzles is the shared scan: a puzzle whose JSON fails to parse is logged and left out, so
 * the count covers only parsable puzzles. createDefaultPuzzleIndexes returns the JSON of a new
 * PuzzleStatusList, or "[]" if serialization throws.
 */
package com.renvitix.blockly.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.renvitix.blockly.models.Puzzle;
import com.renvitix.blockly.models.PuzzleStatusList;
import com.w2.logging.LoggingHelper;
import com.w2.utils.FileManagerInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Align index file of all puzzles for each profile.
 */
public class PuzzleIndexRefresher {

    private static final String TAG = "PuzzleIndexRefresher";
    /**
     * Appended to each puzzle id to form the file name read from the PUZZLE store.
     */
    private static final String kPuzzleExtension = ".json";

    /**
     * Create default puzzle index file for specific profile.
     *
     * @param fileManager file manager holding profile in which the file resides
     * @return the default puzzle index file
     */
    public static String createDefaultPuzzleIndexes(@NonNull BlocklyFileManager fileManager) {
        PuzzleStatusList indexList = new PuzzleStatusList();
        loadAllPuzzles(fileManager);

        String result = "[]";
        try {
            result = indexList.toJson();
        } catch (JSONException e) {
            LoggingHelper.e(e, TAG, "Failed to create default puzzle index.");
        }
        return result;
    }

    /**
     * Update index of all puzzle files for each profile.
     *
     * @param context     {@link Context}
     * @param fileManager BlocklyFileManager
     */
    public static void updatePuzzleIndexes(Context context, @NonNull BlocklyFileManager fileManager) {

        Map<String, Puzzle> puzzles = loadAllPuzzles(fileManager);

        // Example: three parsable puzzles give {"puzzlesTotal":3}, and that same string goes to
        // every profile.
        String puzzleObj = generatePuzzleCountObject(puzzles.size());

        FileManagerInterface fmProfiles = fileManager.getManagerForType(BlocklyFileManager
                .BlocklyFileType
                .PROFILES);
        // Each name in the profiles store is used as a user id and as the directory holding that
        // user's index file.
        String[] users = fmProfiles.getAllFileNames();

        for (String uid : users) {
            BlocklyProfileManager.getInstance().updateProfileWithDetails(uid, puzzleObj);

            String indexFileName = uid + "/ALL_PUZZLES_INDEX.json";
            // A profile without an index file still gets its details updated, but no index file is
            // created for it.
            if (fmProfiles.isFileExist(indexFileName, "")) {
                try {
                    PuzzleStatusList indexList = PuzzleStatusList.parseJsonData(
                            fmProfiles.loadFileAsString(indexFileName, ""));
                    // A null parse result is replaced by an empty list, which is then saved in
                    // place of the old contents.
                    if (indexList == null) {
                        indexList = new PuzzleStatusList();
                    }

                    fmProfiles.saveContentToFile(indexFileName, "", indexList.toJson());
                } catch (Throwable t) {
                    LoggingHelper.e(t, TAG, "Failed to update puzzle index for profile: " + uid);
                }
            }
        }
    }

    private static Map<String, Puzzle> loadAllPuzzles(@NonNull BlocklyFileManager fileManager) {
        // TODO: Eliminate full scan
        List<String> puzzleFiles = fileManager.loadAllPuzzleIds();

        // Keyed by puzzle id; if an id repeats, the puzzle parsed later replaces the earlier one.
        Map<String, Puzzle> puzzles = new HashMap<>();
        for (String fileName : puzzleFiles) {
            String data = fileManager.loadFileWithType(
                    fileName + kPuzzleExtension, BlocklyFileManager.BlocklyFileType.PUZZLE);
            try {
                Puzzle puzzle = Puzzle.parseJsonData(data);
                puzzles.put(fileName, puzzle);
            } catch (JSONException e) {
                LoggingHelper.e(e, TAG, "Failed to load puzzle: " + fileName);
            }
        }
        return puzzles;
    }

    private static String generatePuzzleCountObject(int size) {
        JSONObject result = new JSONObject();

        try {
            result.put("puzzlesTotal", size);
        } catch (JSONException e) {
            LoggingHelper.e(e, TAG, "Failed to generate puzzleCount object");
        }

        // If put failed, this returns an empty object, "{}".
        return result.toString();
    }
}
