package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;
import com.w2.api.engine.errorhandling.APIException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sound command. The JSON "file" value is the 4-character directory followed by the file name,
 * and "volume" is kept within 0.0..1.0.
 */
public final class Speaker implements RobotCommand {

	private static final String COMMAND_VALUE_FILE = "file";
	private static final String COMMAND_VALUE_SOUND_VOLUME = "volume";
	private static final int SOUND_FILE_MAX_LENGTH = 14;
	private static final int SOUND_FILE_MIN_LENGTH = 1;
	private static final int SOUND_DIR_LENGTH = 4;
	private static final double DEFAULT_SOUND_VOLUME = 1.0;
	private static final String SOUND_SYSTEM_DIR = "SYST";	
	private static final String TAG = "Speaker";

	/**
	 * Confused
	 */
	public static final String SOUNDFILE_CONFUSED = "CONFUSED_1";

	/**
	 * Surprised
	 */
	public static final String SOUNDFILE_SURPRISED = "SURPRISE02";

	/**
	 * Giggle
	 */
	public static final String SOUNDFILE_GIGGLE = "HAPPYLAUGH";

	/**
	 * Aha
	 */
	public static final String SOUNDFILE_HAHA = "HAPPYLAUGH";

	/**
	 * Oooohh
	 */
	public static final String SOUNDFILE_OOH = "HAVINGFUN1";

	/**
	 * Woohoo
	 */
	public static final String SOUNDFILE_WOOHOO = "EXCITED-02";

	/**
	 * Wee
	 */
	public static final String SOUNDFILE_WEE = "EXCITED-01";

	/**
	 * WahWah
	 */
	public static final String SOUNDFILE_WAH = "DASH_WHAA1";

	/**
	 * Yipee
	 */
	public static final String SOUNDFILE_YIPPE = "YIPPEE";

	/**
	 * WeeHee
	 */
	public static final String SOUNDFILE_WEEHEE = "WHEEYEEYEE";

	/**
	 * Hmmm
	 */
	public static final String SOUNDFILE_HUH = "CURIOUS-04";

	/**
	 * Uh-Huh
	 */
	public static final String SOUNDFILE_UH_HUH = "YAUHHUH";

	/**
	 * Oh-Oh
	 */
	public static final String SOUNDFILE_UH_OH = "WHUH_OH_20";

	/**
	 * Sigh
	 */
	public static final String SOUNDFILE_SIGH = "BO_V7_YAWN";

	/**
	 * Beep
	 */
	public static final String SOUNDFILE_BEEP = "BOT_CUTE_0";

	/**
	 * Oh yea
	 */
	public static final String SOUNDFILE_COOL = "COOL";

	/**
	 * Hi
	 */
	public static final String SOUNDFILE_HI = "DASH_HI_VO";

	/**
	 * Bye
	 */
	public static final String SOUNDFILE_BYE = "BO_V7_VARI";

	/**
	 * Bragging
	 */
	public static final String SOUNDFILE_BRAGGING = "BRAGGING1A";

	/**
	 * Grunt
	 */
	public static final String SOUNDFILE_GRUNT = "HEAVYOBJEC";

	/**
	 * Yawn
	 */
	public static final String SOUNDFILE_YAWN = "TIRED_YAWN";

	/**
	 * Snoring
	 */
	public static final String SOUNDFILE_SNORING = "SNORING";

	/**
	 * Lasers
	 */
	public static final String SOUNDFILE_LASERS = "OT_CUTE_03";

	/**
	 * Squeak
	 */
	public static final String SOUNDFILE_SQUEAK = "OT_CUTE_04";

	/**
	 * VROWMMMM
	 */
	public static final String SOUNDFILE_ENGINE_REV = "ENGINE_REV";

	/**
	 * Tugboat
	 */
	public static final String SOUNDFILE_BOAT = "TUGBOAT_01";

	/**
	 * Airport Jet
	 */
	public static final String SOUNDFILE_AIRPLANE = "AIRPORTJET";

	/**
	 * Tah-Dah
	 */
	public static final String SOUNDFILE_TAH_DAH = "TAH_DAH_01";

	/**
	 * Cat
	 */
	public static final String SOUNDFILE_CAT = "FX_CAT_01";

	/**
	 * Cool again
	 */
	public static final String SOUNDFILE_WOW = "DASH_WOW_3";

	/**
	 * Lion
	 */
	public static final String SOUNDFILE_LION = "FX_LION_01";

	/**
	 * Buzz
	 */
	public static final String SOUNDFILE_BUZZ = "US_LIPBUZZ";

	/**
	 * Crocodile
	 */
	public static final String SOUNDFILE_CROCODILE = "CROCODILE";

	/**
	 * Elephant
	 */
	public static final String SOUNDFILE_ELEPHANT = "ELEPHANT_0";

	/**
	 * Train whistle
	 */
	public static final String SOUNDFILE_TRAIN = "TRAIN_WHIS";

	/**
	 * Helicopter
	 */
	public static final String SOUNDFILE_HELICOPTER = "HELICOPTER";

	/**
	 * Dog
	 */
	public static final String SOUNDFILE_DOG = "FX_DOG_02";

	/**
	 * Gobble
	 */
	public static final String SOUNDFILE_GOBBLE = "GOBBLE_001";

	/**
	 * Speed boost
	 */
	public static final String SOUNDFILE_SPEED_BOOST = "SHORTBOOST";

	/**
	 * Horse
	 */
	public static final String SOUNDFILE_HORSE = "HORSEWHIN3";

	/**
	 * Trumpet
	 */
	public static final String SOUNDFILE_TRUMPET = "TRUMPET_01";
	
	/**
	 * Horn
	 */
	public static final String SOUNDFILE_HORN = "TRUCKHORN";

	/**
	 * Let's go
	 */
	public static final String SOUNDFILE_LETS_GO = "LETS_GO";

	/**
	 * Dinosaur
	 */
	public static final String SOUNDFILE_DINOSAUR = "DINOSAUR_3";

	/**
	 * Tire squeal
	 */
	public static final String SOUNDFILE_TIRE_SQUEAL = "TIRESQUEAL";

	/**
	 * Goat
	 */
	public static final String SOUNDFILE_GOAT = "FX_03_GOAT";

	/**
	 * Siren
	 */
	public static final String SOUNDFILE_SIREN = "X_SIREN_02";

	private String mFileName;
	private String mDirectory;
	private double mVolume;

	/**
	 * Plays the specified soundfile from the default directory
	 * 
	 * @param filename
	 *            The file name
	 * @param volume
	 *            The volume between 0 and 1 (0% to 100%)
	 * @throws APIException
	 *             If the <i>filename</i> parameter is too long
	 * 
	 */
	public Speaker(String filename, double volume) throws APIException {
		this(filename, SOUND_SYSTEM_DIR, volume);
	}

	/**
	 * Volume is set first, then directory, then file name. If the directory name is rejected, the
	 * file name is never set.
	 */
	public Speaker(String filename, String directory, double volume) throws APIException {
		setVolume(volume);
		setDirectory(directory);
		setFileName(filename);
	}

	/**
	 * Plays the specified soundfile from the specified directory
	 * 
	 * @param filename
	 *            The file name
	 * @param directory
	 *            The directory name of the system
	 * @throws APIException
	 */
	public Speaker(String filename, String directory) throws APIException {
		this(filename, directory, DEFAULT_SOUND_VOLUME);
	}

	public Speaker() throws APIException {
		// Null names normalize to empty strings, so toJson sends an empty "file" value with volume
		// 0.0.
		this(null, null, 0.0);
	}

	/**
	 * Plays the specified soundfile from the default directory
	 * 
	 * @param filename
	 *            The file name
	 * @throws APIException
	 *             If the <i>filename</i> parameter is too long
	 */
	public Speaker(String filename) throws APIException {
		this(filename, SOUND_SYSTEM_DIR, DEFAULT_SOUND_VOLUME);
	}

	public double getVolume() {
		return mVolume;
	}

	public void setVolume(double volume) {
		// Clamped to 0.0..1.0, so 1.5 becomes 1.0.
		this.mVolume = Math.max(0.0, Math.min(1.0, volume));
	}

	public String getDirectory() {
		return mDirectory;
	}

	/**
	 * This sets the new folder name in which a desired sound file is located.
	 * 
	 * @param folderName
	 *            The name of the folder, maximal four characters or symbols are
	 *            possible. If the length of <i>folderName</i> is smaller than the
	 *            maximal number the entered string will be aligned to right. The
	 *            free places will be filled with letter <i>X</i>.
	 * @throws APIException
	 *             If the input parameter is too long.
	 */
	public void setDirectory(String folderName) throws APIException {
		mDirectory = normalizedDirectoryName(folderName);
	}

	public String getFileName() {
		return mFileName;
	}

	/**
	 * This sets the new sound file name.
	 * 
	 * @param fileName
	 *            The name of sound file, maximal fourteen characters or symbols are
	 *            possible. If the length of <i>fileName</i> is smaller than the
	 *            minimal number the entered string will be aligned to right. The
	 *            free places will be filled with letter <i>X</i>.
	 * @throws APIException
	 *             If the input parameter is too long.
	 */
	public void setFileName(String fileName) throws APIException {
		mFileName = normalizeFileName(fileName);
	}

	private String normalizeFileName(String fileName) throws APIException {
		if (fileName == null) {
			return "";
		}
		// The name is trimmed and upper-cased before the length check, so surrounding spaces do
		// not count toward the 14-character limit.
		String correctValue = fileName.trim().toUpperCase();
		if (correctValue.length() > SOUND_FILE_MAX_LENGTH) {
			APIException.throwException(APIException.ErrorCode.SOUND_FILENAME_TOO_LONG,
					"The sound file name \"%s\" is too long, maximum %d characters are supported", fileName,
					SOUND_FILE_MAX_LENGTH);
			correctValue = fileName.substring(0, SOUND_FILE_MAX_LENGTH);
		}
		// With a minimum length of 1, only a name that is empty after trimming is padded. For
		// example, "  " becomes "X".
		if (correctValue.length() < SOUND_FILE_MIN_LENGTH) {
			StringBuffer stringBuffer = new StringBuffer(SOUND_FILE_MIN_LENGTH - correctValue.length());
			for (int index = 0; index < SOUND_FILE_MIN_LENGTH - correctValue.length(); index++) {
				stringBuffer.append('\0');
			}
			String filler = stringBuffer.toString();
			correctValue = filler.replace("\0", "X") + correctValue;
		}
		return correctValue;
	}

	private String normalizedDirectoryName(String folderName) throws APIException {
		if (folderName == null) {
			return "";
		}
		// The directory name is trimmed and upper-cased before its length is checked against 4.
		String correctValue = folderName.trim().toUpperCase();
		if (correctValue.length() > SOUND_DIR_LENGTH) {
			APIException.throwException(APIException.ErrorCode.SOUND_DIRECTORYNAME_TOO_LONG,
					"The sound directory name \"%s\" is too long, maximum %d characters are supported", folderName,
					SOUND_DIR_LENGTH);
			correctValue = folderName.substring(0, SOUND_DIR_LENGTH);
		}
		// Left-pads with 'X' to exactly 4 characters, so "ab" becomes "XXAB" and "" becomes
		// "XXXX". A 4-character name gets no padding.
		StringBuffer stringBuffer = new StringBuffer(SOUND_DIR_LENGTH - correctValue.length());
		for (int index = 0; index < SOUND_DIR_LENGTH - correctValue.length(); index++) {
			stringBuffer.append('\0');
		}
		String filler = stringBuffer.toString();
		correctValue = filler.replace("\0", "X") + correctValue;
		return correctValue;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		// Both parts must be non-empty, otherwise "file" is sent as an empty string.
		if ((mDirectory != null) && (mDirectory.length() != 0) && (mFileName != null) && (mFileName.length() != 0)) {
			// For example, "SYST" + "CONFUSED_1" gives "SYSTCONFUSED_1", which is 14 characters.
			jsonObject.put(COMMAND_VALUE_FILE, mDirectory + mFileName);
		}
		else {
			jsonObject.put(COMMAND_VALUE_FILE, "");
		}
		jsonObject.put(COMMAND_VALUE_SOUND_VOLUME, mVolume);
		return jsonObject;
	}

	@Override
	public void parseJson(JSONObject in) throws JSONException {
		if (in == null) {
			return;
		}
		// A missing volume defaults to full volume (1.0), unlike the no-argument constructor,
		// which uses 0.0.
		double volume = in.has(COMMAND_VALUE_SOUND_VOLUME) ? in.getDouble(COMMAND_VALUE_SOUND_VOLUME)
				: DEFAULT_SOUND_VOLUME;
		String fileNamePlusDirectory = null;
		if (in.has(COMMAND_VALUE_FILE)) {
			fileNamePlusDirectory = in.getString(COMMAND_VALUE_FILE);
		}
		String directory;
		String filename;
		/* If fileNamePlusDirectory is null or empty, don't parse either the filename
		 * or the directory name */
		if ((fileNamePlusDirectory == null) || (fileNamePlusDirectory.length() == 0)) {
			directory = null;
			filename = null;
		} else {
			// Each part is cut from the combined string independently. A part that is too short
			// comes back as null, and the setters turn null into an empty string.
			directory = parseDirectoryName(fileNamePlusDirectory);
			filename = parseFileName(fileNamePlusDirectory);
		}
		// Name errors are rethrown as JSONException with the APIException kept as the cause, so
		// callers of parseJson see only JSONException.
		try {
			setVolume(volume);
			setDirectory(directory);
			setFileName(filename);
		} catch (APIException exception) {
			JSONException jsonException = new JSONException(exception.getDescription());
			jsonException.initCause(exception);
			throw jsonException;
		}
	}

	private static String parseFileName(String in) {
		// The file name follows the 4-character directory. A string of 4 characters or fewer
		// yields null.
		final int SIZE_FILENAME = SOUND_DIR_LENGTH;
		if (in.length() <= SIZE_FILENAME) {
			return null;
		}
		return in.substring(SIZE_FILENAME, in.length());
	}

	private static String parseDirectoryName(String in) {
		// A string shorter than 4 characters yields no directory. Otherwise its first 4 characters
		// are used.
		if (in.length() < SOUND_DIR_LENGTH) {
			return null;
		}
		return in.substring(0, SOUND_DIR_LENGTH);
	}
}
