// Stand-in for DataFixerUpper's com.mojang.datafixers.DSL: the type references the fixer knows.
package com.mojang.datafixers;

public interface DSL {

    interface TypeReference {

        String typeName();
    }
}
