// Stand-in for the server's net.minecraft.nbt.NbtAccounter: the quota of a read. The stand-in's
// reader reads without a limit.
package net.minecraft.nbt;

public final class NbtAccounter {

    private final long quota;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }
}
