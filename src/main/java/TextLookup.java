/*
 * Splits the /texts.txt entry of the current pack into a key-to-text table on the first get and
 * answers each key from it, with a fixed placeholder for keys it lacks.
 */
import java.util.Hashtable;

/**
 * The game's texts, read from the entry /texts.txt of dat.bin: one "key=text" a line.
 */
public final class TextLookup {
	private static Hashtable texts;
	
	public static String get(String key) {
		if (texts == null) {
			texts = new Hashtable();
			String table = new String(ResourceLoader.readEntry("/texts.txt"));
			int start = 0;
			while (start < table.length()) {
				int end = table.indexOf('\n', start);
				if (end < 0) {
					end = table.length();
				}
				// Only the first = in the line splits it; lines with none, or with = first, are
				// skipped.
				int equals = table.indexOf('=', start);
				if (equals > start && equals < end) {
					texts.put(table.substring(start, equals), table.substring(equals + 1, end));
				}
				start = end + 1;
			}
		}
		String text = (String) texts.get(key);
		return text == null ? "Text is missing!" : text;
	}
}
