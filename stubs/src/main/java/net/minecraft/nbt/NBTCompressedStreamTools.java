// Stand-in for the server's net.minecraft.nbt.NBTCompressedStreamTools: writes a compound as
// gzipped NBT bytes and reads it back, through NbtIo.
package net.minecraft.nbt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NBTCompressedStreamTools {

    public static void a(NBTTagCompound tag, OutputStream out) throws IOException {
        NbtIo.write(tag.asMap(), out);
    }

    public static NBTTagCompound a(InputStream in) throws IOException {
        return new NBTTagCompound(NbtIo.read(in));
    }

    public static NBTTagCompound a(InputStream in, NBTReadLimiter limiter) throws IOException {
        return a(in);
    }
}
