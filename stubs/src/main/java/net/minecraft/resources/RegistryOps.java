// Stand-in for the server's net.minecraft.resources.RegistryOps: a format's DynamicOps with the
// registries at hand; the stand-in hands on to the format.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

public class RegistryOps<T> implements DynamicOps<T> {

    private final DynamicOps<T> delegate;

    public RegistryOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public T createValue(Object plain) {
        return delegate.createValue(plain);
    }

    @Override
    public Object readValue(T value) {
        return delegate.readValue(value);
    }
}
