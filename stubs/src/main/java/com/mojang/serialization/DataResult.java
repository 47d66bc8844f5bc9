// Stand-in for DataFixerUpper's com.mojang.serialization.DataResult: a value or an error.
package com.mojang.serialization;

import java.util.Optional;

public final class DataResult<R> {

    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, message);
    }

    /** The value, empty when this is an error. */
    public Optional<R> result() {
        return error == null ? Optional.of(value) : Optional.empty();
    }
}
