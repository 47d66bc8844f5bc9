// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: turns the stand-in's plain
// values (maps, lists, strings and numbers) into one format's values and back.
package com.mojang.serialization;

public interface DynamicOps<T> {

    T createValue(Object plain);

    Object readValue(T value);
}
