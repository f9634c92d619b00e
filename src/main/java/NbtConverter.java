import java.util.List;

import dev.xdark.clientapi.nbt.NBTBase;
import dev.xdark.clientapi.nbt.NBTTagCompound;

/** Converts the mod's NBT tags to the game's and back, recursively through compounds and lists. */
public final class NbtConverter {
    /**
     * The argument's class picks the direction; anything else, null included, throws
     * IllegalArgumentException.
     */
    public static Object convert(Object tag) {
        // Compounds must be matched before the plain tag cases below, which would copy only their
        // null value and lose the children.
        if (tag instanceof NbtCompound compound) {
            var out = new NBTTagCompound();
            compound.tags.forEach((name, child) -> out.put(name, (NBTBase) convert(child)));
            return out;
        }
        if (tag instanceof NBTTagCompound compound) {
            var out = new NbtCompound();
            for (var name : compound.getKeys()) out.tags.put(name, (NbtTag) convert(compound.get(name)));
            return out;
        }
        if (tag instanceof NbtTag t) return new NBTBase(t.type, elements(t.value));
        if (tag instanceof NBTBase t) return new NbtTag(t.type, elements(t.value));
        throw new IllegalArgumentException("Not an NBT tag: " + tag);
    }

    // A list's value holds tags, which are converted too.
    private static Object elements(Object value) {
        // Other values, arrays included, are passed on as they are, so both tags share one array;
        // converted lists are unmodifiable.
        return value instanceof List<?> list ? list.stream().map(NbtConverter::convert).toList() : value;
    }
}
