/*
 * Turns binary NBT from a DataInput into trees of NbtTag and NbtCompound, and writes such trees
 * back, optionally through gzip. A read builds one private NbtIo whose counter holds the bytes
 * taken so far. Every primitive, array length and string goes through take, which adds its size
 * first and throws once the total passes the limit, so the check runs before the data is read or
 * an array is allocated. Writes are static and carry no limit. The root is a type byte, then a
 * name that read drops and write leaves empty, then the payload.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lombok.SneakyThrows;

/** Reads and writes tags in the binary NBT format; each read counts its own bytes against its limit. */
public final class NbtIo {
    /**
     * The stream that take hands back; all reads of one call share it and the counter below.
     */
    private final DataInput in;
    private final NbtReadLimit limit;
    /**
     * Bytes counted so far; it starts at 0 for each read call because each call makes a new
     * instance.
     */
    private long read;

    private NbtIo(DataInput in, NbtReadLimit limit) {
        this.in = in;
        this.limit = limit;
    }

    @SneakyThrows
    public static NbtTag read(DataInput input, NbtReadLimit limit) {
        var io = new NbtIo(input, limit);
        // Worked count for a compound holding the int 7 under "a": root type 1, name length 2,
        // entry type 1, "a" 2+1, int 4, end byte 1, giving 12 bytes, so a limit of 11 throws at
        // the end byte.
        var type = io.take(1).readByte();
        // Type 0 is the end tag, which has no name or payload, so a single zero byte reads as a
        // whole tag.
        if (type == 0) return new NbtTag(0, null);
        // The root's name is counted against the limit but not kept.
        io.string();
        return io.tag(type);
    }

    @SneakyThrows
    public static NbtCompound readCompressed(InputStream input) {
        // Long.MAX_VALUE leaves the limit out of reach for compressed reads; a root that is not a
        // compound fails the cast with ClassCastException.
        return (NbtCompound) read(new DataInputStream(new GZIPInputStream(input)), new NbtReadLimit(Long.MAX_VALUE));
    }

    @SneakyThrows
    public static void write(NbtTag tag, DataOutput output) {
        output.writeByte(tag.type);
        if (tag.type == 0) return;
        output.writeUTF("");
        payload(tag, output);
    }

    @SneakyThrows
    public static void writeCompressed(NbtCompound tag, OutputStream output) {
        var gzip = new GZIPOutputStream(output);
        write(tag, new DataOutputStream(gzip));
        // finish writes the remaining deflated data and the gzip trailer without closing the
        // caller's stream.
        gzip.finish();
    }

    // Counts n more bytes of this read before they are taken from the input.
    private DataInput take(long n) {
        // The size is added before reading, so a claimed size over the limit throws without
        // touching the input.
        read += n;
        if (read > limit.maxBytes()) throw new IllegalStateException("NBT read over its limit of " + limit.maxBytes() + " bytes");
        return in;
    }

    // Reads an array's element count and counts its elements before the array is allocated.
    @SneakyThrows
    private int length(int width) {
        var n = take(4).readInt();
        // The width is widened to long, so width times n cannot overflow int. With the default
        // limit of 2097152, a byte array claiming 0x300000 elements adds 3145728 here and throws
        // before its array is made.
        take((long) width * n);
        return n;
    }

    @SneakyThrows
    private String string() {
        // readUTF reads its own two-byte length and then the bytes; the text is then counted by
        // its char count.
        var s = take(2).readUTF();
        take(s.length());
        return s;
    }

    @SneakyThrows
    private NbtTag tag(int type) {
        if (type == 10) {
            var compound = new NbtCompound();
            // Each entry is a type byte, a name and a payload, and a zero type byte ends the
            // compound. A repeated name replaces the earlier value, which keeps its first position
            // in the map.
            for (int t; (t = take(1).readByte()) != 0; ) compound.tags.put(string(), tag(t));
            return compound;
        }
        return new NbtTag(type, switch (type) {
            // Each fixed-size value counts its width in bytes first.
            case 1 -> take(1).readByte();
            case 2 -> take(2).readShort();
            case 3 -> take(4).readInt();
            case 4 -> take(8).readLong();
            case 5 -> take(4).readFloat();
            case 6 -> take(8).readDouble();
            case 7 -> {
                var a = new byte[length(1)];
                // These bytes were already counted by length.
                in.readFully(a);
                yield a;
            }
            case 8 -> string();
            case 9 -> {
                // One element type for the whole list; unlike compound entries, elements carry no
                // type byte or name.
                var t = take(1).readByte();
                var list = new ArrayList<NbtTag>();
                // Only the four count bytes are charged here, and each element charges its own
                // bytes as it is read. A count of zero or less gives an empty list.
                for (var n = take(4).readInt(); n > 0; n--) list.add(tag(t));
                yield list;
            }
            case 11 -> {
                var a = new int[length(4)];
                for (var i = 0; i < a.length; i++) a[i] = in.readInt();
                yield a;
            }
            case 12 -> {
                var a = new long[length(8)];
                for (var i = 0; i < a.length; i++) a[i] = in.readLong();
                yield a;
            }
            // Also reached for a list whose element type is 0 and whose count is positive, since
            // type 0 only ends compounds.
            default -> throw new IllegalArgumentException("Unknown NBT tag type " + type);
        });
    }

    @SneakyThrows
    @SuppressWarnings("unchecked")
    private static void payload(NbtTag tag, DataOutput out) {
        var v = tag.value;
        switch (tag.type) {
            // The value must be boxed as exactly this type, or the cast throws ClassCastException.
            case 1 -> out.writeByte((Byte) v);
            case 2 -> out.writeShort((Short) v);
            case 3 -> out.writeInt((Integer) v);
            case 4 -> out.writeLong((Long) v);
            case 5 -> out.writeFloat((Float) v);
            case 6 -> out.writeDouble((Double) v);
            case 7 -> {
                out.writeInt(((byte[]) v).length);
                out.write((byte[]) v);
            }
            // writeUTF writes modified UTF-8 after a two-byte length and throws
            // UTFDataFormatException past 65535 encoded bytes.
            case 8 -> out.writeUTF((String) v);
            case 9 -> {
                var list = (List<NbtTag>) v;
                // The first element's type is written for all, so the elements are expected to
                // share it; an empty list is written with type 0.
                out.writeByte(list.isEmpty() ? 0 : list.get(0).type);
                out.writeInt(list.size());
                // Elements are written as payload only, matching the read side.
                for (var t : list) payload(t, out);
            }
            case 10 -> {
                // Entries come out in insertion order, so names are written in the order they were
                // put.
                for (var e : ((NbtCompound) tag).tags.entrySet()) {
                    out.writeByte(e.getValue().type);
                    out.writeUTF(e.getKey());
                    payload(e.getValue(), out);
                }
                out.writeByte(0);
            }
            case 11 -> {
                out.writeInt(((int[]) v).length);
                for (var i : (int[]) v) out.writeInt(i);
            }
            case 12 -> {
                out.writeInt(((long[]) v).length);
                for (var l : (long[]) v) out.writeLong(l);
            }
            default -> throw new IllegalArgumentException("Unknown NBT tag type " + tag.type);
        }
    }
}
