/*
 * Converts between the client API's NBT types and NbtTag/NbtCompound through NbtConverter, and
 * lets NbtIo do the stream work. read uses NbtReadLimit.DEFAULT. If the converter returns another
 * type, each cast throws ClassCastException.
 */
import dev.xdark.clientapi.nbt.NBTBase;
import dev.xdark.clientapi.nbt.NBTTagCompound;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides static methods for reading and writing {@link NBTBase} instances to streams.
 * <p>
 * This class cannot be instantiated.
 */
public final class NbtStreams {

    public static NBTBase read(DataInput input) {
        NbtTag tag = NbtIo.read(input, NbtReadLimit.DEFAULT);
        return (NBTBase) NbtConverter.convert(tag);
    }

    public static void write(NBTBase tag, DataOutput output) {
        NbtTag nbtTag = (NbtTag) NbtConverter.convert(tag);
        NbtIo.write(nbtTag, output);
    }

    public static NBTTagCompound readCompressed(InputStream input) {
        NbtCompound tagCompound = NbtIo.readCompressed(input);
        return (NBTTagCompound) NbtConverter.convert(tagCompound);
    }

    public static void writeCompressed(NBTTagCompound tag, OutputStream output) {
        NbtCompound nbtTag = (NbtCompound) NbtConverter.convert(tag);
        NbtIo.writeCompressed(nbtTag, output);
    }

    /**
     * Throws even when called through reflection, so no instance can exist.
     */
    private NbtStreams() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
