/*
 * Loads localized strings from a resource made of an int count followed by that many UTF strings,
 * then serves them by index. formatString fills %U placeholders from left to right. Loading
 * replaces the shared array, so it must run before any lookup.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class TextBundle {
	public static TextBundle instance = null;
	public static String[] strings;

	public TextBundle() {
		instance = this;
	}

	public static int loadBundle(String fileName) throws Exception {
		new TextBundle();
		strings = null;
		InputStream inputStream = instance.getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(inputStream);
		try {
			strings = new String[dis.readInt()]; // desired length of array
			for (int i = 0; i < strings.length; i++) {
				strings[i] = dis.readUTF();
			}
		} finally {
			dis.close();
		}
		return strings.length;
	}

	public static String getString(int key) {
		// A key at or past the end returns a marker instead: key 200 in a bundle of 150 strings
		// gives "No text: 200".
		if (key < strings.length)
			return strings[key];
		else
			return "No text: " + key;
	}

	public static String formatString(int key, String[] parameters) {
		String text = getString(key);
		// Each parameter replaces the first %U still left, so "%U of %U" with 3 and 5 becomes "3
		// of 5"; the one-parameter branch gives the same result as the loop.
		if (parameters.length == 1) {
			text = replacePlaceholder(text, "%U", parameters[0]);
			return text;
		} else {
			for (int i = 0; i < parameters.length; i++) {
				text = replacePlaceholder(text, "%U", parameters[i]);
			}
			return text;
		}
	}

	/**
	 * Only the first occurrence is replaced, and text without a match is returned unchanged.
	 */
	public static String replacePlaceholder(String str, String toBeReplaced,
			String replacement) {
		String replacedString;
		int index = str.indexOf(toBeReplaced);
		if (index != -1) {
			replacedString = str.substring(0, index);
			replacedString = replacedString + replacement;
			replacedString = replacedString
					+ str.substring(index + toBeReplaced.length());
		} else {
			replacedString = str;
		}

		return replacedString;
	}
}
