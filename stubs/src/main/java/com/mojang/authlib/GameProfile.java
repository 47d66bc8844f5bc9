// Stand-in for Mojang authlib's com.mojang.authlib.GameProfile: an id, a name and properties.
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

import com.mojang.authlib.properties.PropertyMap;

public class GameProfile {

    private final UUID id;
    private final String name;
    private final PropertyMap properties = new PropertyMap();

    /**
     * No argument is checked here, while authlib rejects a profile whose id and name are both
     * null.
     */
    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PropertyMap getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GameProfile && Objects.equals(((GameProfile) other).id, id)
                && Objects.equals(((GameProfile) other).name, name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
