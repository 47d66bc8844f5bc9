// Stand-in for the older DataFixerUpper's com.mojang.datafixers.Dynamic: the Dynamic that later
// moved to com.mojang.serialization, under its older name.
package com.mojang.datafixers;

import com.mojang.serialization.DynamicOps;

public class Dynamic<T> extends com.mojang.serialization.Dynamic<T> {

    public Dynamic(DynamicOps<T> ops, T value) {
        super(ops, value);
    }
}
