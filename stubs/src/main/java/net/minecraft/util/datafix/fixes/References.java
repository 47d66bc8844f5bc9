// Stand-in for the server's net.minecraft.util.datafix.fixes.References (26.x names): the types
// the data fixer knows.
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

public final class References {

    public static final DSL.TypeReference ITEM_STACK = () -> "item_stack";

    private References() {
    }
}
