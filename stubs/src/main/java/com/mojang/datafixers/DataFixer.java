// Stand-in for DataFixerUpper's com.mojang.datafixers.DataFixer: upgrades data of a type from one
// data version to another. The stand-in knows no fixes, so the data comes back as it is.
package com.mojang.datafixers;

import com.mojang.serialization.Dynamic;

public class DataFixer {

    public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
        return input;
    }
}
