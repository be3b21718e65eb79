import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Builds the game's packs: each folder under the first argument becomes <folder>.bin in the
 * second, one entry a file, in the format ResourceLoader reads. A .map file is a map in words:
 * its first line is the title, the rest are byte values, and # starts a comment; its entry is
 * /<name>.bin. Other files are copied as they are.
 */
public class PackBuilder {
	public static void main(String[] args) throws Exception {
		new File(args[1]).mkdirs();
		for (File folder : new File(args[0]).listFiles(File::isDirectory)) {
			File[] files = folder.listFiles();
			Arrays.sort(files);
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(args[1], folder.getName() + ".bin")))) {
				for (File file : files) {
					byte[] data = Files.readAllBytes(file.toPath());
					String name = "/" + file.getName();
					if (name.endsWith(".map")) {
						name = name.replace(".map", ".bin");
						data = map(new String(data, StandardCharsets.UTF_8));
					}
					out.writeUTF(name);
					out.writeInt(data.length);
					out.write(data);
				}
			}
		}
	}

	private static byte[] map(String text) {
		String title = text.substring(0, text.indexOf('\n'));
		String[] values = text.substring(title.length()).replaceAll("#.*", "").trim().split("\\s+");
		byte[] data = new byte[1 + title.length() + values.length];
		data[0] = (byte) title.length();
		System.arraycopy(title.getBytes(StandardCharsets.US_ASCII), 0, data, 1, title.length());
		for (int i = 0; i < values.length; i++) {
			data[1 + title.length() + i] = (byte) Integer.parseInt(values[i]);
		}
		return data;
	}
}
