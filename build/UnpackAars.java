import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper: unzips the classes of every AAR in AAR_DIR (classes.jar and libs/*.jar) into OUT,
 * so that the Android libraries land on Maven's class path.
 * Usage: java UnpackAars.java AAR_DIR OUT
 */
public class UnpackAars {

	public static void main(String[] args) throws IOException {
		File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
		Path out = Path.of(args[1]);
		// listFiles gives null when the first argument is not a readable directory, so nothing is
		// written.
		if (aars == null) return;
		for (File aar : aars) {
			try (ZipFile zip = new ZipFile(aar)) {
				for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
					String name = entry.getName();
					if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
						try (InputStream in = zip.getInputStream(entry)) {
							unpackJar(in, out);
						}
					}
				}
			}
		}
	}

	private static void unpackJar(InputStream jar, Path out) throws IOException {
		ZipInputStream in = new ZipInputStream(jar);
		for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
			String name = entry.getName();
			if (entry.isDirectory() || skipped(name)) continue;
			Path target = out.resolve(name).normalize();
			// An entry such as ../x normalizes to a path outside out and is dropped instead of
			// written.
			if (!target.startsWith(out)) continue;
			Files.createDirectories(target.getParent());
			// Files.copy reads the current entry to its end. A file name already written by an
			// earlier jar is overwritten, so the jar read last wins.
			Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static boolean skipped(String name) {
		// The manifest and signature checks compare upper case, so lower-case spellings also
		// match; the module-info check is case-sensitive.
		String upper = name.toUpperCase();
		return upper.equals("META-INF/MANIFEST.MF") || name.endsWith("module-info.class")
				|| (upper.startsWith("META-INF/") && (upper.endsWith(".SF") || upper.endsWith(".RSA")
				|| upper.endsWith(".DSA") || upper.endsWith(".EC")));
	}
}
