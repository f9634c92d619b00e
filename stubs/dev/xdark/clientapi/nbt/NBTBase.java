package dev.xdark.clientapi.nbt;

import lombok.AllArgsConstructor;

/** Stand-in for the game client's NBT tag (the host program is not rebuilt): a type id and a value. */
@AllArgsConstructor
public class NBTBase {
    public final int type;
    public final Object value;
}
