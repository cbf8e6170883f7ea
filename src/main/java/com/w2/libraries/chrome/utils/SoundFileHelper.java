/*
 * Builds names and paths for numbered user voice recording slots, both as files under a records
 * directory inside a base directory supplied by the caller and as names used on the robot. Each
 * file operation creates a FileManager on the given base directory and works with the relative
 * path "records/VOICE<n>" plus the pcm extension.
 */
package com.w2.libraries.chrome.utils;

import com.w2.utils.FileManager;

public class SoundFileHelper {

	private final static String TAG = SoundFileHelper.class.getSimpleName();
	private final static String NAME_FORMAT_FOR_AUDIO_RECORD = "VOICE%d";
	private final static String PREFIX_SYSTEM_FILE = "SYST";
	private final static String DIRECTORY_FOR_AUDIO_RECORDS = "records/";
	private static final String AUDIO_RECORD_EXTENSION = "pcm";


	public static String getFilenameForUserAudioSlot(int slotIndex) {
		// Example: slot 3 gives "VOICE3"; %d adds no padding, so slot 12 gives "VOICE12".
		return String.format(NAME_FORMAT_FOR_AUDIO_RECORD, slotIndex);
	}

	public static String getTransferringFileNameForAudioSlot(int slotIndex) {
		String slotName = getFilenameForUserAudioSlot(slotIndex);
		String soundDirectoryOnRobot = getSoundDirectoryOnRobot();
		// Example: slot 3 gives "SYSTVOICE3WA", which joins the robot directory prefix, the slot
		// name and a fixed suffix with no separators.
		return soundDirectoryOnRobot + slotName + "WA";
	}

	private static String getRelativePathToRecord(int index) {
		String fileName = getFilenameForUserAudioSlot(index);
		return String.format("%s%s", DIRECTORY_FOR_AUDIO_RECORDS, fileName);
	}

	public static String getFullPathToAudioFile(String applicationSupportDirectory, int index) {
		FileManager fileManager = new FileManager(applicationSupportDirectory, false);
		// The records directory is created first so the returned path can be written to straight
		// away.
		fileManager.createDirectoryIfNotExist(DIRECTORY_FOR_AUDIO_RECORDS);
		return fileManager.fileFullLocation(getRelativePathToRecord(index), AUDIO_RECORD_EXTENSION);
	}

	public static boolean removeUserRecordForSlot(String applicationSupportDirectory, int index) {
		FileManager fileManager = new FileManager(applicationSupportDirectory, false);
		// Unlike getFullPathToAudioFile, this does not create the records directory before acting
		// on the path.
		return fileManager.deleteFile(getRelativePathToRecord(index), AUDIO_RECORD_EXTENSION);
	}

	public static String getSoundDirectoryOnRobot() {
		return PREFIX_SYSTEM_FILE;
	}

	public static byte[] getContentForRecordWithIndex(String applicationSupportDirectory, int index) {
		FileManager fileManager = new FileManager(applicationSupportDirectory, false);
		return fileManager.loadFileAsByteArray(getRelativePathToRecord(index), AUDIO_RECORD_EXTENSION);
	}

}
