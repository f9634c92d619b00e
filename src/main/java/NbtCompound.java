import java.util.LinkedHashMap;
import java.util.Map;

/** A compound tag: named child tags, kept in insertion order. */
public class NbtCompound extends NbtTag {
    public final Map<String, NbtTag> tags = new LinkedHashMap<>();

    public NbtCompound() {
        // Type 10 marks a compound; its value stays null, and the children live in tags.
        super(10, null);
    }
}
