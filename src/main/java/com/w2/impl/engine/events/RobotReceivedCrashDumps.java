package com.w2.impl.engine.events;

import android.text.TextUtils;

import com.w2.api.engine.events.RobotEvent;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.utils.WWUtilityCore;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Will contain the raw string record of the crash logs received from the Robot, generally consisting of one or more
 * text chunks.
 */
public class RobotReceivedCrashDumps implements RobotEvent {

	/**
	 * Current format is "key:value" per line; the lazy value stops at the first newline.
	 */
	public static final String _PARAMETERS_LINE_REGEX = "(\\w+):(.+?)\\n";
	public static final String _OLD_PARAMETERS_LINE_REGEX = "(\\w+)\\s+(.*?)\\n";
	public static final String _OLD_CRASHLOG_FORMAT_REGEX = "\\+\\+\\+\\+\\n(.*?)----";
	/**
	 * Captures exactly eight word characters after "_CRS", read as a hex timestamp, for example
	 * "5A0B1C2D" becomes 1510677549.
	 */
	public static final String _FILENAME_REGEX = "_CRS(\\w\\w\\w\\w\\w\\w\\w\\w)";
	public static final String _PREFIX_DEC = "0d";
	public static final String _PREFIX_HEX = "0x";

	private static class ParameterName {
		public static final String VALID = "valid";
		public static final String METADATA = "metadata";
		public static final String FILENAME = "filename";
		public static final String CRASH_TIMESTAMP = "crash_timestamp";
		public static final String FULL_TEXT = "full_text";
		public static final String CRASHV1 = "crashv1";
		public static final String CRASHV0 = "crashv0";
	}

	private final String crashLog;
	private final Robot robot;
	private Map<String, Object> formattedHashMap = new HashMap<>();

	public RobotReceivedCrashDumps(Robot target, String crashLogParam) {
		super();
		crashLog = crashLogParam;
		robot = target;
	}

	/**
	 * Returns the currentLog String sent from the robot.
	 */
	public String getCrashLogString() {
		return crashLog;
	}

	/**
	 * Returns the currentLog HashMap from the String from the robot.
	 */
	public Map<String, Object> getFormattedHashMap() throws Exception {
		// Parsing runs only while the map is empty, so a log with no recognised block is parsed
		// again on every call.
		if (formattedHashMap.size() == 0) {
			createFormattedHashMap();
		}
		return formattedHashMap;
	}


	@Override
	public Robot getRobot() {
		return robot;
	}

	private void createFormattedHashMap() {

		// Check for current crash logs.
 		Pattern currentLogPattern = Pattern.compile("\\+\\+(\\w+)\\+\\+\\n(.*?)--(\\w+)--", Pattern.DOTALL | Pattern.MULTILINE);
		Matcher matcher = currentLogPattern.matcher(crashLog);

		if (matcher.find()) {
			String filename = matcher.group(1);
			String full_text = matcher.group(2);
			String expectedChecksumLong = matcher.group(3);

			//See if the checksum is valid
			boolean valid = false;
			long expectedChecksum = 0;
			try {
				// The checksum is hex; Fletcher hash is masked to unsigned 32 bits so it compares
				// with the parsed positive long.
				expectedChecksum = Long.parseLong(expectedChecksumLong, 16);
				long actualChecksum = WWUtilityCore.getFletcherHash(full_text.getBytes("UTF-8")) & 0xFFFFFFFFL;
				if (actualChecksum == expectedChecksum) {
					valid = true;
				}
			} catch (NumberFormatException | UnsupportedEncodingException e) {
				//Do not fail on this.
			}

			// 4 metadata values
			// 1. Filename
			// 2. The timestamp that is embedded in the crash dump name and will indicate
			//    the time it ostensibly actually occurred.
			// 3. The full raw text block in case it is not processed (without the checksum)
			// 4. Whether the checksum matched.

			Map<String, Object> metaDataHashMap = new HashMap<>();
			metaDataHashMap.put(ParameterName.VALID, 					valid ? 1 : 0);
			metaDataHashMap.put(ParameterName.FILENAME, 				filename);

			//Get the DEC value of the hex string
			Pattern filenamePattern = Pattern.compile(_FILENAME_REGEX, Pattern.DOTALL);
			Matcher filenameMatcher = filenamePattern.matcher(filename);

			if (filenameMatcher.find()) {
				String timeHex = filenameMatcher.group(1);
				try {
					// The timestamp is omitted when the filename lacks the _CRS pattern or the hex
					// does not parse.
					metaDataHashMap.put(ParameterName.CRASH_TIMESTAMP, 		Long.parseLong(timeHex, 16));
				} catch (NumberFormatException nfex) {
					//Do nothing.
				}
			}
			metaDataHashMap.put(ParameterName.FULL_TEXT, 				full_text);

			// A line that contains the key:value of this line parsed out and made into a hashmap accessable by key
			formattedHashMap.put(ParameterName.CRASHV1, convertStringToHashMap(full_text, _PARAMETERS_LINE_REGEX));
			formattedHashMap.put(ParameterName.METADATA, metaDataHashMap);
		}

		// Check for old crash logs.
		Pattern oldLogPattern = Pattern.compile(_OLD_CRASHLOG_FORMAT_REGEX, Pattern.DOTALL | Pattern.MULTILINE);
		Matcher oldMatcher = oldLogPattern.matcher(crashLog);

		String log;
		// Every old-format block overwrites the same key, so only the last block's fields are
		// kept.
		while (oldMatcher.find()) {
			log = oldMatcher.group();

			formattedHashMap.put(ParameterName.CRASHV0, convertStringToHashMap(log, _OLD_PARAMETERS_LINE_REGEX));
		}

	}

	/**
	 * Given a string with a set of key:val pairs, this function extracts each key:val pair and turns it
	 * into a map entry. Basically, this breaks out a single log line into its parameters in a hashmap for easy
	 * access. This assumes there is one key:val pair per line.
	 * @param line The string containing key:val pairs.
	 * @param regex The regex pattern that should match. If able, the first matching group is used for the key, and the
	 *              second matching group is used for the value.
	 * @return A hashmap that contains the key:val pairs for the line.
	 */
	private Map<String, Object> convertStringToHashMap(String line, String regex) {
		Map<String, Object> result = new HashMap<>();
		Matcher matcher;
		Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
		matcher = pattern.matcher(line);

		while (matcher.find()) {
			String value = matcher.group(2);
			int radix = 0;
			// "0x" values are parsed as hex and "0d" as decimal, both stored as Long; for example
			// "0x1F" becomes 31. A prefixed value that fails to parse is dropped rather than kept
			// as text.
			if (value.startsWith(_PREFIX_HEX)) {
				radix = 16;
			} else if (value.startsWith(_PREFIX_DEC)) {
				radix = 10;
			}

			//Store as number
			if (radix > 0) {
				try {
					Long decVal = Long.parseLong(value.substring(2), radix);
					String key = matcher.group(1);
					result.put(key, decVal);
				} catch (NumberFormatException e) {
					//Do nothing, will not be added to the Map
				}
			}
			//Store as string
			else if (!TextUtils.isEmpty(value)) {
				String key = matcher.group(1);
				result.put(key, value);
			}
		}

		return result;
	}

}
