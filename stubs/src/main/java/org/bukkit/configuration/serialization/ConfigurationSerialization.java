// Stand-in for the server's org.bukkit.configuration.serialization.ConfigurationSerialization:
// classes registered by name and alias, rebuilt through deserialize(Map) or valueOf(Map).
package org.bukkit.configuration.serialization;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps serializable classes by alias and rebuilds them from "==" maps; getAlias always gives the
 * class name, where the server's class first uses a SerializableAs alias.
 */
public final class ConfigurationSerialization {

    public static final String SERIALIZED_TYPE_KEY = "==";

    private static final Map<String, Class<? extends ConfigurationSerializable>> ALIASES = new ConcurrentHashMap<>();

    static {
        registerClass(ItemStack.class);
        registerClass(Location.class);
    }

    private ConfigurationSerialization() {
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> type) {
        ALIASES.put(type.getName(), type);
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> type, String alias) {
        ALIASES.put(alias, type);
        registerClass(type);
    }

    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
        return ALIASES.get(alias);
    }

    public static String getAlias(Class<? extends ConfigurationSerializable> type) {
        return type.getName();
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (alias == null) {
            throw new IllegalArgumentException("Args doesn't contain type key ('" + SERIALIZED_TYPE_KEY + "')");
        }
        Class<? extends ConfigurationSerializable> type = getClassByAlias(alias.toString());
        if (type == null) {
            throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
        }
        return deserializeObject(args, type);
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args,
            Class<? extends ConfigurationSerializable> type) {
        for (String name : new String[] {"deserialize", "valueOf"}) {
            try {
                Method method = type.getDeclaredMethod(name, Map.class);
                if (Modifier.isStatic(method.getModifiers())) {
                    return (ConfigurationSerializable) method.invoke(null, args);
                }
            } catch (NoSuchMethodException ignored) {
                // try the next factory
            } catch (ReflectiveOperationException e) {
                // A factory that fails is thrown here as IllegalArgumentException, while the
                // server's class logs it and returns null.
                throw new IllegalArgumentException("Could not call " + type.getName() + "." + name, e);
            }
        }
        try {
            return type.getConstructor(Map.class).newInstance(args);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
