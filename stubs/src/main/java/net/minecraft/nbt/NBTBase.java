// Stand-in for the server's net.minecraft.nbt.NBTBase: any NBT value; the stand-in has only
// compounds.
package net.minecraft.nbt;

public abstract class NBTBase {
}
