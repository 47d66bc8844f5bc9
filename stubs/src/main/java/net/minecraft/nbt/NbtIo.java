// Stand-in for the server's net.minecraft.nbt.NbtIo: writes a compound as gzipped NBT bytes and
// reads it back. The compounds of every version hold plain values (maps for compounds, lists,
// strings, ints, floats and bytes), which the helpers here write, read and copy.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {

    private static final int END = 0, BYTE = 1, INT = 3, FLOAT = 5, STRING = 8, LIST = 9, COMPOUND = 10;

    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        write(tag.asMap(), out);
    }

    /**
     * The accounter is ignored, so a read has no size limit here, unlike the server's NbtIo, which
     * counts the bytes it reads against the quota and fails once they pass it.
     */
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return new CompoundTag(read(in));
    }

    /** Writes the plain compound as a gzipped, unnamed root compound. */
    public static void write(Map<String, Object> compound, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new GZIPOutputStream(out));
        data.writeByte(COMPOUND);
        data.writeUTF("");
        writePayload(data, compound);
        data.close();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new GZIPInputStream(in));
        if (data.readByte() != COMPOUND) {
            throw new IOException("the root is not a compound");
        }
        data.readUTF();
        return (Map<String, Object>) readPayload(data, COMPOUND);
    }

    /** A deep copy of a plain value. */
    @SuppressWarnings("unchecked")
    public static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((key, entry) -> copy.put(key, copy(entry)));
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            ((List<?>) value).forEach(entry -> copy.add(copy(entry)));
            return copy;
        }
        return value;
    }

    private static int typeOf(Object value) {
        if (value instanceof Byte) {
            return BYTE;
        } else if (value instanceof Integer) {
            return INT;
        } else if (value instanceof Float) {
            return FLOAT;
        } else if (value instanceof String) {
            return STRING;
        } else if (value instanceof List) {
            return LIST;
        } else if (value instanceof Map) {
            return COMPOUND;
        }
        // Only bytes, ints, floats, strings, lists and maps have a tag type here, so a Long,
        // Short, Double or array throws, though NBT has tags for all of them.
        throw new IllegalArgumentException("no tag type for " + value);
    }

    private static void writePayload(DataOutputStream out, Object value) throws IOException {
        switch (typeOf(value)) {
            case BYTE -> out.writeByte((Byte) value);
            case INT -> out.writeInt((Integer) value);
            case FLOAT -> out.writeFloat((Float) value);
            case STRING -> out.writeUTF((String) value);
            case LIST -> {
                List<?> list = (List<?>) value;
                out.writeByte(list.isEmpty() ? END : typeOf(list.get(0)));
                out.writeInt(list.size());
                for (Object entry : list) {
                    writePayload(out, entry);
                }
            }
            default -> {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.writeByte(typeOf(entry.getValue()));
                    out.writeUTF((String) entry.getKey());
                    writePayload(out, entry.getValue());
                }
                out.writeByte(END);
            }
        }
    }

    private static Object readPayload(DataInputStream in, int type) throws IOException {
        switch (type) {
            case BYTE:
                return in.readByte();
            case INT:
                return in.readInt();
            case FLOAT:
                return in.readFloat();
            case STRING:
                return in.readUTF();
            case LIST:
                int entryType = in.readByte();
                List<Object> list = new ArrayList<>();
                for (int i = in.readInt(); i > 0; i--) {
                    list.add(readPayload(in, entryType));
                }
                return list;
            case COMPOUND:
                Map<String, Object> compound = new LinkedHashMap<>();
                for (int entry = in.readByte(); entry != END; entry = in.readByte()) {
                    compound.put(in.readUTF(), readPayload(in, entry));
                }
                return compound;
            // Tag types the server reads, such as shorts, longs, doubles and arrays, end here with
            // an IOException.
            default:
                throw new IOException("unknown tag type " + type);
        }
    }
}
