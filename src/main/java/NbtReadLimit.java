/** The most bytes that one NBT read may take. */
public record NbtReadLimit(long maxBytes) {
    /**
     * 2 * 1024 * 1024 is 2,097,152 bytes, counted afresh for each read.
     */
    public static final NbtReadLimit DEFAULT = new NbtReadLimit(2 * 1024 * 1024);
}
