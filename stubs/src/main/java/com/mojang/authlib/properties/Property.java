// Stand-in for Mojang authlib's com.mojang.authlib.properties.Property.
package com.mojang.authlib.properties;

import java.util.Objects;

public class Property {

    private final String name;
    private final String value;
    private final String signature;

    public Property(String name, String value, String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Property && Objects.equals(((Property) other).name, name)
                && Objects.equals(((Property) other).value, value) && Objects.equals(((Property) other).signature, signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, signature);
    }
}
