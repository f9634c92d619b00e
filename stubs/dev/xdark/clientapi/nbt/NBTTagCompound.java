package dev.xdark.clientapi.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Stand-in for the game client's NBT compound tag: named tags in insertion order. */
public class NBTTagCompound extends NBTBase {
    private final Map<String, NBTBase> tags = new LinkedHashMap<>();

    public NBTTagCompound() {
        super(10, null);
    }

    public void put(String name, NBTBase tag) {
        tags.put(name, tag);
    }

    public NBTBase get(String name) {
        return tags.get(name);
    }

    public Set<String> getKeys() {
        return tags.keySet();
    }
}
