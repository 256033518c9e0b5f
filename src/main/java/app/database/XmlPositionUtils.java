package app.database;

/**
 * Turns an XmlPullParser position (1-based line and column, as getLineNumber/getColumnNumber give it)
 * into a character offset in the parsed text.
 */
public class XmlPositionUtils {

	public static int toOffset(String text, int line, int column) {
		int offset = 0;
		for (int i = 1; i < line; i++) {
			offset = text.indexOf('\n', offset) + 1;
		}
		return offset + column - 1;
	}
}
