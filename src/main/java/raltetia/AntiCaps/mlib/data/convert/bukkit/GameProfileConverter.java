/*
 * Converts an authlib GameProfile to and from a map node, writing uuid and name only when they are
 * non-null, plus one map per property entry. Both directions reach the property multimap and the
 * Property fields reflectively, because either of two method names may exist. profileProperties
 * finds the multimap through getProperties or properties, and propertyPart reads each field
 * through a get-style getter or a record accessor. Deserialize builds the profile from uuid and
 * name first, then adds each stored property to that profile's multimap.
 */
package raltetia.AntiCaps.mlib.data.convert.bukkit;

import com.google.common.collect.Multimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import raltetia.AntiCaps.mlib.data.DataMapper;
import raltetia.AntiCaps.mlib.data.convert.MappingException;
import raltetia.AntiCaps.mlib.data.convert.TypeConverter;
import raltetia.AntiCaps.mlib.data.ir.Node;

/**
 * Serializes a GameProfile to {@code uuid}, {@code name} and its
 * {@code properties} (each {@code name} / {@code value} / optional
 * {@code signature}).
 * <p>
 * The property map and property fields are reached reflectively; property
 * fields come out via their {@code get*} accessors first, {@code record}
 * accessors second.
 */
public class GameProfileConverter implements TypeConverter<GameProfile> {
    @Override
    public Class<GameProfile> type() {
        return GameProfile.class;
    }

    @Override
    public Node serialize(GameProfile value, DataMapper mapper) {
        var out = new LinkedHashMap<String, Node>();

        if (value.getId() != null)
            out.put("uuid", Node.of(value.getId().toString()));
        if (value.getName() != null)
            out.put("name", Node.of(value.getName()));

        List<Node> properties = new ArrayList<>();

        // entries() yields every key-value pair, so several properties under one key each become
        // their own node.
        for (Map.Entry<String, Property> entry : profileProperties(value).entries()) {
            var prop = new LinkedHashMap<String, Node>();
            // The stored name is the Property's own name, not the multimap key; deserialize uses
            // it as both.
            prop.put("name", Node.of(propertyPart(entry.getValue(), "getName", "name")));
            prop.put("value", Node.of(propertyPart(entry.getValue(), "getValue", "value")));

            String signature = propertyPart(entry.getValue(), "getSignature", "signature");
            if (signature != null)
                prop.put("signature", Node.of(signature));

            properties.add(Node.map(prop));
        }

        // An empty property list is left out entirely; deserialize reads a missing properties
        // entry as none.
        if (!properties.isEmpty())
            out.put("properties", Node.list(properties));

        return Node.map(out);
    }

    @Override
    public GameProfile deserialize(Node node, DataMapper mapper) {
        Map<String, Node> map = node.asMap();

        // A uuid that is not in standard UUID form makes UUID.fromString throw
        // IllegalArgumentException.
        UUID uuid = map.containsKey("uuid") ? UUID.fromString(map.get("uuid").asString()) : null;
        String name = map.containsKey("name") ? map.get("name").asString() : null;

        GameProfile profile = new GameProfile(uuid, name);

        Node properties = map.get("properties");
        // A properties entry that is not a list is skipped without a warning.
        if (properties != null && properties.is(Node.NodeType.LIST)) {
            for (Node propNode : properties.asList()) {
                Map<String, Node> prop = propNode.asMap();
                String propName = prop.get("name").asString();
                String propValue = prop.get("value").asString();
                String signature = prop.containsKey("signature") ? prop.get("signature").asString() : null;

                // The multimap is looked up again for each property, and entries go in keyed by
                // the property's name.
                profileProperties(profile).put(propName, new Property(propName, propValue, signature));
            }
        }

        return profile;
    }

    private static Multimap<String, Property> profileProperties(GameProfile profile) {
        try {
            // Only a NoSuchMethodException from getProperties triggers the properties fallback;
            // any other reflective failure, or a failure of the fallback, becomes a
            // MappingException.
            try {
                return (Multimap<String, Property>) GameProfile.class.getMethod("getProperties").invoke(profile);
            } catch (NoSuchMethodException modern) {
                return (Multimap<String, Property>) GameProfile.class.getMethod("properties").invoke(profile);
            }
        } catch (ReflectiveOperationException e) {
            throw new MappingException("Cannot access GameProfile properties", e);
        }
    }

    private static String propertyPart(Object property, String getter, String recordAccessor) {
        try {
            // Any reflective failure of the getter, including an exception the getter throws,
            // moves on to the record accessor, and only the second failure is reported. A null
            // result, as for an unsigned property's signature, is passed through.
            return (String) property.getClass().getMethod(getter).invoke(property);
        } catch (ReflectiveOperationException first) {
            try {
                return (String) property.getClass().getMethod(recordAccessor).invoke(property);
            } catch (ReflectiveOperationException second) {
                throw new MappingException("Cannot read authlib Property." + recordAccessor, second);
            }
        }
    }
}
