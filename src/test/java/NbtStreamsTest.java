/*
 * Checks NbtStreams on the game's tag classes. Writing a tree with every tag type and reading it
 * back must give the same bytes, a small compound must have a known exact encoding, and gzip must
 * work both ways. Reads must also reject oversized arrays and unknown types. Trees are compared by
 * their written bytes, since the NBTBase shown does not override equals.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import dev.xdark.clientapi.nbt.*;
import org.junit.Test;

public class NbtStreamsTest {
    // A compound holding the int 7 under "a", written by hand.
    private static final byte[] SMALL = {10, 0, 0, 3, 0, 1, 'a', 0, 0, 0, 7, 0};

    private static byte[] write(NBTBase tag) {
        var out = new ByteArrayOutputStream();
        NbtStreams.write(tag, new DataOutputStream(out));
        return out.toByteArray();
    }

    private static NBTBase read(byte[] bytes) {
        return NbtStreams.read(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    /**
     * Holds types 1 through 12, a list of two compounds, an empty list, a nested compound and a
     * non-ASCII string, so one round trip reaches each branch of reading and writing.
     */
    private static NBTTagCompound everyType() {
        var inner = new NBTTagCompound();
        inner.put("s", new NBTBase(8, "héllo"));
        var root = new NBTTagCompound();
        root.put("b", new NBTBase(1, (byte) -1));
        root.put("sh", new NBTBase(2, (short) 300));
        root.put("i", new NBTBase(3, 7));
        root.put("l", new NBTBase(4, 1L << 40));
        root.put("f", new NBTBase(5, 1.5f));
        root.put("d", new NBTBase(6, -2.25));
        root.put("ba", new NBTBase(7, new byte[] {1, 2}));
        root.put("ia", new NBTBase(11, new int[] {3, 4}));
        root.put("la", new NBTBase(12, new long[] {5}));
        root.put("list", new NBTBase(9, List.of(inner, inner)));
        root.put("empty", new NBTBase(9, List.of()));
        root.put("nested", inner);
        return root;
    }

    @Test
    public void writeThenReadGivesTheSameTags() {
        var bytes = write(everyType());
        var back = (NBTTagCompound) read(bytes);
        // Writing again what was read must give back the first bytes.
        assertArrayEquals(bytes, write(back));
        assertEquals(1.5f, back.get("f").value);
        var element = (NBTTagCompound) ((List<?>) back.get("list").value).get(1);
        assertEquals("héllo", element.get("s").value);
    }

    @Test
    public void smallTagHasItsExactBytes() {
        var tag = new NBTTagCompound();
        tag.put("a", new NBTBase(3, 7));
        assertArrayEquals(SMALL, write(tag));
        assertEquals(7, ((NBTTagCompound) read(SMALL)).get("a").value);
        // A lone zero byte is the end tag, with no name.
        assertEquals(0, read(new byte[] {0}).type);
    }

    @Test
    public void compressedTagsComeBack() throws Exception {
        var out = new ByteArrayOutputStream();
        NbtStreams.writeCompressed(everyType(), out);
        var back = NbtStreams.readCompressed(new ByteArrayInputStream(out.toByteArray()));
        assertArrayEquals(write(everyType()), write(back));

        out.reset();
        // Compressed by the standard GZIPOutputStream rather than by writeCompressed, so reading
        // is checked on gzip data that the class did not write itself.
        try (var gzip = new GZIPOutputStream(out)) {
            gzip.write(SMALL);
        }
        assertEquals(7, NbtStreams.readCompressed(new ByteArrayInputStream(out.toByteArray())).get("a").value);
    }

    @Test
    public void readRefusesTooLargeArraysAndUnknownTypes() {
        // Byte arrays claiming 3 MiB, over the 2 MiB limit, and 1.5 MiB, twice under it.
        var tooLarge = assertThrows(IllegalStateException.class, () -> read(new byte[] {7, 0, 0, 0, 0x30, 0, 0}));
        // 2097152 is 2 × 1024 × 1024.
        assertTrue(tooLarge.getMessage().contains("2097152"));
        // Seven header bytes (type, two name-length bytes and four length bytes), then 0x180000 =
        // 1572864 elements; large[4] = 0x18 makes the big-endian length 0x00180000.
        var large = new byte[7 + 0x18_0000];
        large[0] = 7;
        large[4] = 0x18;
        read(large);
        // The second read passing shows that the limit counts each read on its own.
        read(large);

        // 13 is past the twelve known types; the two zeros are an empty name.
        var unknown = assertThrows(IllegalArgumentException.class, () -> read(new byte[] {13, 0, 0}));
        assertTrue(unknown.getMessage().contains("13"));
    }
}
