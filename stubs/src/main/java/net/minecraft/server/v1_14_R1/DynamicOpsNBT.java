// Stand-in for the server's net.minecraft.server.v1_14_R1.DynamicOpsNBT: the shared NBT ops under
// this version's name.
package net.minecraft.server.v1_14_R1;

public class DynamicOpsNBT extends net.minecraft.nbt.DynamicOpsNBT {
}
