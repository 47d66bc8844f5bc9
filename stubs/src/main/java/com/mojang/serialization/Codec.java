// Stand-in for DataFixerUpper's com.mojang.serialization.Codec: encodes a value to plain values
// and decodes it back, through the DynamicOps of the wanted format.
package com.mojang.serialization;

import java.util.function.Function;

public final class Codec<A> {

    private final Function<A, Object> encoder;
    private final Function<Object, A> decoder;

    public Codec(Function<A, Object> encoder, Function<Object, A> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        try {
            return DataResult.success(ops.createValue(encoder.apply(input)));
        } catch (RuntimeException e) {
            return DataResult.error("cannot encode " + input + ": " + e);
        }
    }

    public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(decoder.apply(ops.readValue(input)));
        } catch (RuntimeException e) {
            return DataResult.error("cannot decode " + input + ": " + e);
        }
    }
}
