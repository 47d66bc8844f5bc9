package raltetia.AntiCaps.mlib.data.convert.bukkit;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import raltetia.AntiCaps.mlib.data.DataMapper;
import raltetia.AntiCaps.mlib.data.convert.MappingException;
import raltetia.AntiCaps.mlib.data.convert.TypeConverter;
import raltetia.AntiCaps.mlib.data.ir.Node;
import com.cryptomorin.xseries.XPotion;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * The effect type is stored as an {@link XPotion} <em>constant name</em>
 * and translated back through XPotion on restore; raw server names are
 * accepted as a fallback. If an effect can't be mapped at write time,
 * the server's own name is stored with a warning.
 */
public class PotionEffectConverter implements TypeConverter<PotionEffect> {
    @Override
    public Class<PotionEffect> type() {
        return PotionEffect.class;
    }

    @Override
    public Node serialize(PotionEffect value, DataMapper mapper) {
        String serverName = serverName(value.getType());

        String stored = XPotion.of(serverName)
                .map(Enum::name)
                .orElse(null);

        if (stored == null) {
            mapper.warn("Potion effect \"" + serverName
                    + "\" has no XPotion mapping, storing the server's own name (it may not resolve on a different version)");
            stored = serverName.toUpperCase(Locale.ROOT);
        }

        Map<String, Node> out = new LinkedHashMap<>();
        out.put("type", Node.of(stored));
        out.put("duration", Node.of(value.getDuration()));
        out.put("amplifier", Node.of(value.getAmplifier()));
        out.put("ambient", Node.of(value.isAmbient()));
        out.put("particles", Node.of(value.hasParticles()));
        return Node.map(out);
    }

    @Override
    public PotionEffect deserialize(Node node, DataMapper mapper) {
        Map<String, Node> map = node.asMap();

        String storedName = map.get("type").asString();
        PotionEffectType type = resolve(storedName);
        if (type == null)
            throw new MappingException("Unknown potion effect type \"" + storedName
                    + "\" (not an XPotion constant, and absent from this server's registry)");

        return new PotionEffect(
                type,
                map.get("duration").asInt(),
                map.get("amplifier").asInt(),
                map.containsKey("ambient") && map.get("ambient").asBoolean(),
                !map.containsKey("particles") || map.get("particles").asBoolean());
    }

    // Prefers the registry key via getKey(), then getName(), then toString(),
    // all looked up reflectively.
    private static String serverName(PotionEffectType type) {
        try {
            Object key = PotionEffectType.class.getMethod("getKey").invoke(type);
            String value = String.valueOf(key.getClass().getMethod("getKey").invoke(key));
            if (!value.isEmpty())
                return value;
        } catch (ReflectiveOperationException | RuntimeException ignore) {
            // No usable registry key on this server
        }

        try {
            return String.valueOf(PotionEffectType.class.getMethod("getName").invoke(type));
        } catch (ReflectiveOperationException | RuntimeException ignore) {
            return String.valueOf(type);
        }
    }

    private static PotionEffectType resolve(String storedName) {
        XPotion potion = XPotion.of(storedName).orElse(null);

        if (potion != null) {
            try {
                PotionEffectType type = potion.get();
                if (type != null)
                    return type;
            } catch (RuntimeException ignore) {
                // Mapped constant, absent from this server → fall through
            }
        }

        // Last resort: treat it as a raw server name.
        return byServerName(storedName);
    }

    @SuppressWarnings("deprecation")
    private static PotionEffectType byServerName(String name) {
        try {
            PotionEffectType byName = PotionEffectType.getByName(name);
            if (byName != null)
                return byName;
        } catch (RuntimeException | NoSuchMethodError ignore) {
            // Lookup by name unavailable, scan all types instead
        }

        for (PotionEffectType candidate : PotionEffectType.values())
            if (candidate != null && serverName(candidate).equalsIgnoreCase(name))
                return candidate;

        return null;
    }
}
