// Stand-in for the server's net.minecraft.nbt.NBTReadLimiter: the quota of a read; a() has none.
// The stand-in's reader reads without a limit.
package net.minecraft.nbt;

public final class NBTReadLimiter {

    private static final NBTReadLimiter UNLIMITED = new NBTReadLimiter();

    private NBTReadLimiter() {
    }

    public static NBTReadLimiter a() {
        return UNLIMITED;
    }
}
