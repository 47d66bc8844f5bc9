// Stand-in for the server's net.minecraft.core.HolderLookup: its provider a gives the
// serialization context (RegistryOps) for a format.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.RegistryOps;

public interface HolderLookup {

    class a {

        public <T> RegistryOps<T> a(DynamicOps<T> ops) {
            return new RegistryOps<>(ops);
        }

        public <T> RegistryOps<T> createSerializationContext(DynamicOps<T> ops) {
            return a(ops);
        }
    }
}
