import lombok.AllArgsConstructor;

/** One NBT tag: its type id and its value (a List of NbtTag for a list). */
@AllArgsConstructor
public class NbtTag {
    public final int type;
    /**
     * Per type 1 to 12: Byte, Short, Integer, Long, Float, Double, byte[], String, List, null,
     * int[], long[].
     */
    public final Object value;
}
