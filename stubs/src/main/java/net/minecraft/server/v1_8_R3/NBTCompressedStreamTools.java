// Stand-in for the server's net.minecraft.server.v1_8_R3.NBTCompressedStreamTools: the shared
// writer and reader, reading this version's compound.
package net.minecraft.server.v1_8_R3;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.nbt.NbtIo;

public class NBTCompressedStreamTools extends net.minecraft.nbt.NBTCompressedStreamTools {

    public static NBTTagCompound a(InputStream in) throws IOException {
        return new NBTTagCompound(NbtIo.read(in));
    }
}
