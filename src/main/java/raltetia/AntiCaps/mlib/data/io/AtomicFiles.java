package raltetia.AntiCaps.mlib.data.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * File helpers for the data subsystem. Writes go to a temporary file beside the target and are
 * renamed into place, so a reader never sees half a file. Failures are thrown as
 * {@link UncheckedIOException}.
 */
public final class AtomicFiles {

	private AtomicFiles() {}

	public static String readString(File file) {
		try {
			return Files.readString(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + file, e);
		}
	}

	public static void writeString(File file, String content) {
		write(file, content.getBytes(StandardCharsets.UTF_8));
	}

	/** Creates missing parent folders, writes a temporary file and renames it over the target. */
	public static void write(File file, byte[] content) {
		Path target = file.toPath().toAbsolutePath();
		try {
			Files.createDirectories(target.getParent());
			// The temporary name ends in .tmp so folders listed by suffix never pick it up.
			Path temp = Files.createTempFile(target.getParent(), "." + target.getFileName(), ".tmp");
			try {
				Files.write(temp, content);
				try {
					Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				} catch (AtomicMoveNotSupportedException e) {
					Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
				}
			} finally {
				Files.deleteIfExists(temp);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write " + file, e);
		}
	}

	/**
	 * A legal file name for any key: [A-Za-z0-9_-] stay as they are, every other UTF-8 byte
	 * becomes %XX. {@link #decodeFileSafe(String)} is its exact inverse.
	 */
	public static String fileSafe(String key) {
		StringBuilder out = new StringBuilder(key.length());
		for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xFF);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-')
				out.append(c);
			else
				out.append('%').append(String.format("%02X", b & 0xFF));
		}
		return out.toString();
	}

	public static String decodeFileSafe(String name) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '%' && i + 2 < name.length()) {
				out.write(Integer.parseInt(name.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.write(c);
			}
		}
		return out.toString(StandardCharsets.UTF_8);
	}
}
