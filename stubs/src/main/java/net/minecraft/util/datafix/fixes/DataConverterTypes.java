// Stand-in for the server's net.minecraft.util.datafix.fixes.DataConverterTypes: the item stack
// type under its names of 1.17 (m), 1.20.2 (t), 1.21.6 (u), 1.21.10 (v) and 1.21.11 (x).
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

public final class DataConverterTypes {

    public static final DSL.TypeReference m = References.ITEM_STACK;
    public static final DSL.TypeReference t = References.ITEM_STACK;
    public static final DSL.TypeReference u = References.ITEM_STACK;
    public static final DSL.TypeReference v = References.ITEM_STACK;
    public static final DSL.TypeReference x = References.ITEM_STACK;

    private DataConverterTypes() {
    }
}
