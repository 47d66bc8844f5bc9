// Stand-in for the server's net.minecraft.util.datafix.DataConverterRegistry: the server's data
// fixer, under the names of every version from 1.13 on.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;

public class DataConverterRegistry {

    public static DataFixer a() {
        return DataFixers.getDataFixer();
    }
}
