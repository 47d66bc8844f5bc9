// Stand-in for the server's net.minecraft.nbt.Tag (26.x names): any NBT value; the stand-in has
// only compounds.
package net.minecraft.nbt;

public interface Tag {
}
