import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's pack files from the classpath. A pack is a run of entries, each an entry name
 * (writeUTF), a length (writeInt) and that many bytes.
 */
public final class ResourceLoader {
	private static Hashtable entries = new Hashtable();
	
	/**
	 * Makes the pack the current one.
	 */
	public static void openPack(String name) {
		entries = new Hashtable();
		DataInputStream in = new DataInputStream(ResourceLoader.class.getResourceAsStream(name));
		try {
			for (;;) {
				String entry = in.readUTF();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				entries.put(entry, data);
			}
		} catch (IOException e) {
			// The end of the pack: readUTF meets the end of the stream
		}
		try {
			in.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * The bytes of the entry of the current pack, or null when it has none.
	 */
	public static byte[] readEntry(String name) {
		return (byte[]) entries.get(name);
	}
	
	public static Image loadImage(String name) {
		byte[] data = readEntry(name);
		return data == null ? null : Image.createImage(data, 0, data.length);
	}
}
