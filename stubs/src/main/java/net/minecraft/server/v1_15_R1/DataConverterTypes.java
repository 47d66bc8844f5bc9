// Stand-in for the server's net.minecraft.server.v1_15_R1.DataConverterTypes: the item stack type
// of the data fixer.
package net.minecraft.server.v1_15_R1;

import com.mojang.datafixers.DSL;

import net.minecraft.util.datafix.fixes.References;

public final class DataConverterTypes {

    public static final DSL.TypeReference ITEM_STACK = References.ITEM_STACK;

    private DataConverterTypes() {
    }
}
