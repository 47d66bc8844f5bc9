// Stand-in for the server's net.minecraft.util.datafix.DataFixers: the server's data fixer.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;

public final class DataFixers {

    private static final DataFixer FIXER = new DataFixer();

    private DataFixers() {
    }

    public static DataFixer getDataFixer() {
        return FIXER;
    }
}
