// Stand-in for the server's net.minecraft.core.component.DataComponentType: a named component of
// an item, which the stand-in's stack keeps as a plain value.
package net.minecraft.core.component;

import java.util.function.Function;

public final class DataComponentType<T> {

    private final String name;
    private final Function<T, Object> toPlain;
    private final Function<Object, T> fromPlain;

    DataComponentType(String name, Function<T, Object> toPlain, Function<Object, T> fromPlain) {
        this.name = name;
        this.toPlain = toPlain;
        this.fromPlain = fromPlain;
    }

    public String name() {
        return name;
    }

    /** The component's value as a plain value of its own. */
    public Object toPlain(T value) {
        return toPlain.apply(value);
    }

    /** The component's value from a plain value, which it does not keep. */
    public T fromPlain(Object plain) {
        return fromPlain.apply(plain);
    }
}
