/*
 * Converts a Node tree to bytes and back. encode writes the header, then writeNode recurses over
 * the tree, emitting a tag byte and payload for each node and using writeVarLong for lengths,
 * counts and zigzag-encoded integers. decode checks the header, then readNode walks a Cursor over
 * the input in the same order, so the writer and reader branches must match tag for tag. Decoding
 * succeeds only if the cursor ends exactly at the last input byte. The gzip variants wrap encode
 * and decode in java.util.zip streams.
 */
package raltetia.AntiCaps.mlib.data.ir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A compact, self-describing binary encoding of a {@link Node}. Because a node
 * carries its own type, it round-trips with no schema.
 *
 * <p>It is tree-node ↔ bytes only and knows nothing of files.</p>
 *
 * <p><b>Wire format (version 1):</b></p>
 * <pre>
 *   magic   "MDOC"          (4 bytes)
 *   version                 (1 byte, currently 1)
 *   root node               (tagged, recursive — see below)
 * </pre>
 *
 * <p>Each node is a one-byte type tag followed by its payload:</p>
 * <ul>
 *   <li>{@code 0x00} NULL — no payload</li>
 *   <li>{@code 0x01} FALSE, {@code 0x02} TRUE — no payload</li>
 *   <li>{@code 0x03} INT — varint zigzag {@code long} (so {@code -1} stays small)</li>
 *   <li>{@code 0x04} DEC — 8-byte big-endian IEEE 754 {@code double}</li>
 *   <li>{@code 0x05} STR — varint byte-length, then UTF-8 bytes</li>
 *   <li>{@code 0x06} BYTES — varint byte-length, then raw bytes</li>
 *   <li>{@code 0x07} LIST — varint element-count, then that many nodes</li>
 *   <li>{@code 0x08} MAP — varint entry-count, then per entry a varint-length key + node</li>
 * </ul>
 *
 * <p>Lengths and counts are unsigned LEB128 varints. Map entries are written in
 * the map's iteration order.</p>
 */
public final class BinaryDocCodec {

	/** The 4-byte ASCII signature every binary document starts with. */
	private static final byte[] MAGIC = { 'M', 'D', 'O', 'C' };

	/** The format version this codec writes and reads. */
	private static final byte FORMAT_VERSION = 1;

	/**
	 * These tag values are part of the stored format, so changing one stops documents that were
	 * already written from decoding.
	 */
	private static final byte TAG_NULL = 0x00;
	private static final byte TAG_FALSE = 0x01;
	private static final byte TAG_TRUE = 0x02;
	private static final byte TAG_INT = 0x03;
	private static final byte TAG_DEC = 0x04;
	private static final byte TAG_STR = 0x05;
	private static final byte TAG_BYTES = 0x06;
	private static final byte TAG_LIST = 0x07;
	private static final byte TAG_MAP = 0x08;

	private BinaryDocCodec() {
	}

	/**
	 * Encodes a node tree to the binary wire format.
	 *
	 * @param node the root node
	 * @return the encoded bytes
	 * @throws IllegalStateException if the tree holds a node of an unhandled type
	 */
	public static byte[] encode(Node node) {
		// 256 is only the initial buffer size; the stream grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(256);
		out.write(MAGIC, 0, MAGIC.length);
		out.write(FORMAT_VERSION);
		writeNode(out, node);
		return out.toByteArray();
	}

	/**
	 * Decodes binary wire-format bytes back into a node tree.
	 *
	 * @param data the encoded bytes
	 * @return the decoded root node
	 * @throws IllegalArgumentException if the magic bytes are absent, the version
	 *                                  is unsupported, or the payload is corrupt or
	 *                                  truncated
	 */
	public static Node decode(byte[] data) {
		// Needs at least the 4 magic bytes plus the version byte; shorter input is rejected before
		// any of them are indexed.
		if (data.length < 5 || data[0] != MAGIC[0] || data[1] != MAGIC[1]
				|| data[2] != MAGIC[2] || data[3] != MAGIC[3])
			throw new IllegalArgumentException("Not an MDOC payload (bad magic)");
		byte version = data[4];
		if (version != FORMAT_VERSION)
			throw new IllegalArgumentException(
					"Unsupported MDOC format version " + version + " (this build reads " + FORMAT_VERSION + ")");
		// Reading starts right after the 5-byte header.
		Cursor cursor = new Cursor(data, 5);
		Node node = readNode(cursor);
		// Leftover bytes mean the input was more than one document, e.g. two encodings joined
		// together, and the input is rejected.
		if (cursor.pos != data.length)
			throw new IllegalArgumentException("Trailing bytes after MDOC payload");
		return node;
	}

	// ---- writing ----

	private static void writeNode(ByteArrayOutputStream out, Node node) {
		switch (node.getType()) {
			case NULL:
				out.write(TAG_NULL);
				break;
			case BOOL:
				// Booleans carry no payload; the value is in the tag itself.
				out.write(node.asBoolean() ? TAG_TRUE : TAG_FALSE);
				break;
			case INT:
				out.write(TAG_INT);
				// Zigzag before the varint: -1 maps to 1 and takes one byte, instead of the ten
				// bytes a raw negative long needs.
				writeVarLong(out, zigzag(node.asLong()));
				break;
			case DEC: {
				out.write(TAG_DEC);
				// The raw IEEE bits are written most significant byte first and reassembled in
				// that order by readNode, so -0.0 and the infinities round-trip exactly.
				long bits = Double.doubleToLongBits(node.asDouble());
				for (int shift = 56; shift >= 0; shift -= 8)
					out.write((int) (bits >>> shift) & 0xFF);
				break;
			}
			case STR: {
				out.write(TAG_STR);
				// The length prefix counts UTF-8 bytes, not chars: "é" is 1 char but 2 bytes.
				byte[] bytes = node.asString().getBytes(StandardCharsets.UTF_8);
				writeVarLong(out, bytes.length);
				out.write(bytes, 0, bytes.length);
				break;
			}
			case BYTES: {
				out.write(TAG_BYTES);
				byte[] bytes = node.asBytes();
				writeVarLong(out, bytes.length);
				out.write(bytes, 0, bytes.length);
				break;
			}
			case LIST: {
				out.write(TAG_LIST);
				List<Node> list = node.asList();
				writeVarLong(out, list.size());
				for (Node child : list)
					writeNode(out, child);
				break;
			}
			case MAP: {
				out.write(TAG_MAP);
				Map<String, Node> map = node.asMap();
				writeVarLong(out, map.size());
				// Keys are written like STR payloads, as a length and UTF-8 bytes, but with no
				// tag, because a key is always a string.
				for (Map.Entry<String, Node> e : map.entrySet()) {
					byte[] key = e.getKey().getBytes(StandardCharsets.UTF_8);
					writeVarLong(out, key.length);
					out.write(key, 0, key.length);
					writeNode(out, e.getValue());
				}
				break;
			}
			default:
				throw new IllegalStateException("Unhandled node type " + node.getType());
		}
	}

	// ---- reading ----

	private static Node readNode(Cursor cursor) {
		// readByte returns 0 to 255, so the tag matches against the non-negative TAG constants.
		int tag = cursor.readByte();
		switch (tag) {
			case TAG_NULL:
				return Node.ofNull();
			case TAG_FALSE:
				return Node.of(false);
			case TAG_TRUE:
				return Node.of(true);
			case TAG_INT:
				return Node.of(unzigzag(readVarLong(cursor)));
			case TAG_DEC: {
				long bits = 0L;
				for (int i = 0; i < 8; i++)
					bits = (bits << 8) | (cursor.readByte() & 0xFFL);
				return Node.of(Double.longBitsToDouble(bits));
			}
			case TAG_STR: {
				// The length is bounded by the input size before any array is allocated; readBytes
				// then checks it against the bytes that remain.
				int len = checkedLength(readVarLong(cursor), cursor);
				return Node.of(new String(cursor.readBytes(len), StandardCharsets.UTF_8));
			}
			case TAG_BYTES: {
				int len = checkedLength(readVarLong(cursor), cursor);
				return Node.of(cursor.readBytes(len));
			}
			case TAG_LIST: {
				int count = checkedLength(readVarLong(cursor), cursor);
				// Initial capacity is capped at 4096, so a large declared count does not
				// preallocate memory before its elements are read; the list still grows past the
				// cap.
				List<Node> list = new ArrayList<>(Math.min(count, 4096));
				for (int i = 0; i < count; i++)
					list.add(readNode(cursor));
				return Node.list(list);
			}
			case TAG_MAP: {
				int count = checkedLength(readVarLong(cursor), cursor);
				// Entries keep their written order; a repeated key keeps its first position but
				// takes the later value.
				Map<String, Node> map = new LinkedHashMap<>();
				for (int i = 0; i < count; i++) {
					int keyLen = checkedLength(readVarLong(cursor), cursor);
					String key = new String(cursor.readBytes(keyLen), StandardCharsets.UTF_8);
					map.put(key, readNode(cursor));
				}
				return Node.map(map);
			}
			default:
				// pos - 1 is the offset of the tag byte just read.
				throw new IllegalArgumentException("Unknown MDOC tag " + tag + " at offset " + (cursor.pos - 1));
		}
	}

	/** Guards a length read from untrusted input against the size of the input. */
	private static int checkedLength(long len, Cursor cursor) {
		// Bounding by the whole input length means the cast to int below cannot overflow, since an
		// array length always fits in an int.
		if (len < 0 || len > cursor.data.length)
			throw new IllegalArgumentException("Corrupt MDOC length " + len);
		return (int) len;
	}

	// ---- varints ----

	private static void writeVarLong(ByteArrayOutputStream out, long value) {
		// Emits 7 bits per byte, low bits first, with the high bit set on every byte except the
		// last; e.g. 300 becomes 0xAC 0x02. The unsigned shift makes a negative value end after
		// ten bytes.
		while ((value & ~0x7FL) != 0) {
			out.write((int) ((value & 0x7F) | 0x80));
			value >>>= 7;
		}
		out.write((int) value);
	}

	private static long readVarLong(Cursor cursor) {
		long result = 0L;
		int shift = 0;
		while (true) {
			int b = cursor.readByte();
			// Collects 7-bit groups, low first, the inverse of writeVarLong.
			result |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0)
				return result;
			shift += 7;
			// A tenth byte is still read at shift 63, but a continuation bit on it pushes the
			// shift to 70, so varints longer than ten bytes are rejected.
			if (shift > 63)
				throw new IllegalArgumentException("Corrupt MDOC varint");
		}
	}

	/** Maps a signed value to an unsigned one so small magnitudes stay short. */
	private static long zigzag(long v) {
		// v >> 63 is all ones for negative v, so 0→0, -1→1, 1→2, -2→3.
		return (v << 1) ^ (v >> 63);
	}

	private static long unzigzag(long v) {
		// The low bit carries the sign: e.g. 3 gives 1 ^ -1 = -2.
		return (v >>> 1) ^ -(v & 1);
	}

	/** A read cursor over the input bytes with bounds-checked reads. */
	private static final class Cursor {
		final byte[] data;
		/**
		 * Index of the next byte to read; decode compares it with data.length once the root node
		 * is read.
		 */
		int pos;

		Cursor(byte[] data, int pos) {
			this.data = data;
			this.pos = pos;
		}

		int readByte() {
			if (pos >= data.length)
				throw new IllegalArgumentException("Truncated MDOC payload");
			// Masking with 0xFF makes the byte unsigned, from 0 to 255.
			return data[pos++] & 0xFF;
		}

		byte[] readBytes(int len) {
			if (pos + len > data.length)
				throw new IllegalArgumentException("Truncated MDOC payload");
			byte[] result = new byte[len];
			System.arraycopy(data, pos, result, 0, len);
			pos += len;
			return result;
		}
	}

	/**
	 * Encodes a node tree to a <b>gzip-compressed</b> binary wire document —
	 * {@link #encode(Node)} piped through {@link GZIPOutputStream}.
	 *
	 * @param node the root node
	 * @return the gzip-compressed encoding
	 */
	public static byte[] encodeGzip(Node node) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(raw);
			gz.write(encode(node));
			// close() finishes the compressed stream and writes the gzip trailer, so raw is
			// complete only after this call.
			gz.close();
			return raw.toByteArray();
		} catch (IOException e) {
			// In-memory streams only; no real I/O can occur here.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Decodes a node tree from a <b>gzip-compressed</b> binary wire document — the
	 * inverse of {@link #encodeGzip(Node)}.
	 *
	 * @param data the gzip-compressed bytes
	 * @return the decoded node
	 * @throws UncheckedIOException     if the bytes are not valid gzip data
	 * @throws IllegalArgumentException if the decompressed bytes are not a
	 *                                  well-formed document
	 */
	public static Node decodeGzip(byte[] data) {
		try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int read;
			// Decompresses the whole payload into memory in 4 KB reads before decoding it as one
			// document.
			while ((read = gz.read(buf)) != -1)
				out.write(buf, 0, read);
			return decode(out.toByteArray());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

}
