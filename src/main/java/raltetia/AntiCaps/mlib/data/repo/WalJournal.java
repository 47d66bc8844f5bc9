package raltetia.AntiCaps.mlib.data.repo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import raltetia.AntiCaps.mlib.data.io.AtomicFiles;
import raltetia.AntiCaps.mlib.data.ir.BinaryDocCodec;
import raltetia.AntiCaps.mlib.data.ir.Node;
import raltetia.AntiCaps.mlib.data.storage.StorageBackend;

/**
 * Preserve-first write journal. When a backend is unreachable, a write must NOT be dropped.
 * Each write is appended to its own {@code .mdoc} file under the journal directory, and a small
 * patch overlay lets reads return the latest journalled state immediately. Sequence-stamped
 * filenames make replay a simple, ordered loop.
 *
 * <p>Replay never destroys anything. A successfully replayed entry is <em>moved aside</em> to
 * {@code .done/} (swept after a week), and an undeserializable entry is likewise preserved as-is
 * rather than deleted.</p>
 */
public class WalJournal {

	private static final long DONE_RETENTION_MS = 7L * 24 * 60 * 60 * 1000;

	private final File dir;
	private final Consumer<String> logger;
	private final AtomicLong sequence = new AtomicLong();
	private final Map<String, Node> patch = new ConcurrentHashMap<>();
	private volatile boolean warnedPending;

	public WalJournal(File dir, Consumer<String> logger) {
		this.dir = dir;
		this.logger = logger;
		// Crash recovery: rebuild the patch overlay from whatever pending journal survived a restart,
		// so reads stay consistent even before the backend is reachable again.
		long maxSeq = 0;
		for (File file : listPending()) {
			Long seq = sequenceOf(file);
			if (seq != null) maxSeq = Math.max(maxSeq, seq);
		}
		sequence.set(maxSeq);
		for (File file : sortedPending()) {
			Parsed parsed = parse(file);
			if (parsed != null) patch.put(parsed.id, parsed.doc == null ? Node.ofNull() : parsed.doc);
		}
		if (!patch.isEmpty()) logger.accept("WAL journal has " + patch.size() + " pending record(s) at "
				+ dir + " - will replay when the backend is reachable");
	}

	/** Journals a write locally. {@code doc == null} journals a deletion. */
	public void append(String id, Node doc) {
		long seq = sequence.incrementAndGet();
		String op = doc == null ? "d" : "s";
		File file = new File(dir, String.format("%016d-%s-%s.mdoc", seq, op, AtomicFiles.fileSafe(id)));
		byte[] payload = doc == null ? new byte[0] : BinaryDocCodec.encode(doc);
		AtomicFiles.write(file, payload);
		patch.put(id, doc == null ? Node.ofNull() : doc);
		if (!warnedPending) {
			warnedPending = true;
			logger.accept("Backend unreachable - journaling writes to " + dir
					+ " (no data is lost; replay happens automatically)");
		}
	}

	public boolean hasPending() {
		return !patch.isEmpty();
	}

	/** The latest state for {@code id}: the journalled patch if present (null for a pending delete), otherwise the backend load. */
	public Node patched(String id, StorageBackend backend) {
		Node pending = patch.get(id);
		if (pending != null) return pending.isNull() ? null : pending;
		return backend.load(id);
	}

	/** Overlays the pending patch onto a full {@code loadAll} result. */
	public void overlay(Map<String, Node> all) {
		for (Map.Entry<String, Node> entry : patch.entrySet()) {
			if (entry.getValue().isNull()) all.remove(entry.getKey());
			else all.put(entry.getKey(), entry.getValue());
		}
	}

	/** Replays the journal in sequence order. Stops at the first failure (backend down again) without losing entries. */
	public synchronized void replayPending(StorageBackend backend) {
		List<File> files = sortedPending();
		if (files.isEmpty()) return;
		int replayed = 0;
		for (File file : files) {
			Parsed parsed = parse(file);
			// Unreadable entries are preserved (moved aside), never deleted.
			if (parsed == null) {
				moveToDone(file);
				continue;
			}
			try {
				if (parsed.doc == null) backend.delete(parsed.id);
				else backend.save(parsed.id, parsed.doc);
			} catch (RuntimeException e) {
				// Still unavailable; leave this entry (and the rest) in place for the next attempt.
				if (replayed > 0) logger.accept("WAL replay interrupted after " + replayed + " record(s): " + e.getMessage());
				return;
			}
			moveToDone(file);
			replayed++;
			patch.remove(parsed.id, parsed.doc == null ? Node.ofNull() : parsed.doc);
		}
		if (patch.isEmpty()) warnedPending = false;
		logger.accept("WAL journal replayed " + replayed + " record(s) - backend is caught up");
		pruneDone();
	}

	private static final class Parsed {
		final String id;
		final Node doc; // null => delete

		Parsed(String id, Node doc) {
			this.id = id;
			this.doc = doc;
		}
	}

	private Parsed parse(File file) {
		String name = file.getName();
		if (!name.endsWith(".mdoc")) return null;
		String base = name.substring(0, name.length() - ".mdoc".length());
		String[] parts = base.split("-", 3);
		if (parts.length != 3) return null;
		String op = parts[1];
		String id = AtomicFiles.decodeFileSafe(parts[2]);
		if ("d".equals(op)) return new Parsed(id, null);
		try {
			byte[] payload = Files.readAllBytes(file.toPath());
			return new Parsed(id, BinaryDocCodec.decode(payload));
		} catch (Exception e) {
			logger.accept("WAL entry " + name + " unreadable (" + e.getMessage() + ") - preserved in .done");
			return null;
		}
	}

	private static Long sequenceOf(File file) {
		String name = file.getName();
		int dash = name.indexOf('-');
		if (dash <= 0) return null;
		try {
			return Long.parseLong(name.substring(0, dash));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private File[] listPending() {
		File[] files = dir.listFiles((d, name) -> name.endsWith(".mdoc"));
		return files != null ? files : new File[0];
	}

	private List<File> sortedPending() {
		File[] files = listPending();
		Arrays.sort(files, Comparator.comparing(File::getName));
		return new ArrayList<>(Arrays.asList(files));
	}

	/** Archives a successfully replayed entry — moved, never deleted. */
	private void moveToDone(File file) {
		File done = new File(dir, ".done");
		done.mkdirs();
		if (!file.renameTo(new File(done, file.getName()))) logger.accept("Could not archive WAL entry " + file.getName());
	}

	/** Sweeps archived entries older than a week. */
	private void pruneDone() {
		File done = new File(dir, ".done");
		File[] files = done.listFiles();
		if (files == null) return;
		long cutoff = System.currentTimeMillis() - DONE_RETENTION_MS;
		for (File file : files) {
			if (file.lastModified() < cutoff && !file.delete()) logger.accept("Could not prune archived WAL entry " + file.getName());
		}
	}
}
