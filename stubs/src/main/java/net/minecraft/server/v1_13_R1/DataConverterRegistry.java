// Stand-in for the server's net.minecraft.server.v1_13_R1.DataConverterRegistry: the shared
// data fixer under this version's name.
package net.minecraft.server.v1_13_R1;

public class DataConverterRegistry extends net.minecraft.util.datafix.DataConverterRegistry {
}
