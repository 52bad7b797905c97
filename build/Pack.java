import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Build step: writes lang.dat from res/lang.txt (an int count, then each string as UTF) and
 * packs each folder res/resourceN into resourceN.pak, the format GameMidlet.openResource reads:
 * an int ident, the table length in bytes, 32-byte entries (24-byte name, offset, size), then
 * the files.
 */
public class Pack {
	public static void main(String[] args) throws Exception {
		File res = new File(args[0]), out = new File(args[1]);
		out.mkdirs();
		List<String> lines = Files.readAllLines(new File(res, "lang.txt").toPath());
		String[] strings = new String[lines.size()];
		int count = 0;
		for (String line : lines) {
			if (line.startsWith("#")) continue;
			int eq = line.indexOf('=');
			int index = Integer.parseInt(line.substring(0, eq));
			strings[index] = line.substring(eq + 1);
			count = Math.max(count, index + 1);
		}
		try (DataOutputStream dat = new DataOutputStream(new FileOutputStream(new File(out, "lang.dat")))) {
			dat.writeInt(count);
			for (int i = 0; i < count; i++) dat.writeUTF(strings[i]);
		}
		for (String pack : new String[] {"resource1", "resource2"}) {
			File[] files = new File(res, pack).listFiles();
			Arrays.sort(files);
			int offset = 8 + files.length * 32;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (DataOutputStream pak = new DataOutputStream(new FileOutputStream(new File(out, pack + ".pak")))) {
				pak.writeInt(0);
				pak.writeInt(files.length * 32);
				for (File f : files) {
					byte[] data = Files.readAllBytes(f.toPath());
					pak.write(Arrays.copyOf(f.getName().getBytes("US-ASCII"), 24));
					pak.writeInt(offset + body.size());
					pak.writeInt(data.length);
					body.write(data);
				}
				body.writeTo(pak);
			}
		}
	}
}
