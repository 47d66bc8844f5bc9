package raltetia.AntiCaps.mlib.data.legacy;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.lang.reflect.Constructor;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import raltetia.AntiCaps.mlib.data.DataMapper;
import raltetia.AntiCaps.mlib.data.convert.MappingException;
import raltetia.AntiCaps.mlib.data.ir.Node;
import raltetia.AntiCaps.mlib.data.item.ItemNbtCodec;
import raltetia.AntiCaps.mlib.data.meta.EntityMetamodel;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

/**
 * Reads a legacy serialized configuration section into the pivot {@link Node}.
 *
 * <p>Legacy saves wrap objects in {@code classname:} sections (e.g. an ItemStack becomes a
 * {@code classname: org.bukkit.inventory.ItemStack} block with nested serializable data). Nested
 * serializables are rebuilt <strong>bottom-up</strong> as live objects (a {@code Property}, a
 * {@code UUID}, a {@code GameProfile}, or anything {@code ConfigurationSerialization} can
 * deserialize) and then handed to the {@link DataMapper} to be converted to a {@link Node}.
 *
 * <p>Notes on the legacy shapes:
 * <ul>
 *   <li>{@code java.util.UUID} legacy shape is {@code value: "<string>"}.
 *   <li>{@code com.google.common.collect.*} classnames are repaired to {@code java.util.*}.
 *   <li>A {@code PropertyMap} is rebuilt by reflection over its constructors, since it may have no
 *       public constructor.
 *   <li>NMS classnames carry a {@code .v1_X_RY} build segment; it is repaired to the build segment
 *       running here.
 *   <li>The keys of a {@code fields:} block are kebab-cased via {@link EntityMetamodel#kebab}.
 * </ul>
 *
 * <p>Unrecognised shapes are <strong>preserved, never dropped</strong>: the subtree is kept as a
 * {@code legacy-unparsed} raw node and a warning is logged.
 */
public final class LegacyImporter {

	private static final Pattern NMS_VERSION = Pattern.compile("\\.v1_\\d{1,2}_R\\d+");
	private static final String CLASSNAME_KEY = "classname";

	private final DataMapper mapper;

	public LegacyImporter(DataMapper mapper) {
		this.mapper = mapper;
	}

	/** Converts the given legacy section into a Node (a MAP envelope for a top-level object). */
	public Node convert(ConfigurationSection root) {
		Object value = convertAny(root);
		if (value instanceof Node n && n.is(Node.NodeType.MAP))
			return n;
		// A non-map root is wrapped so the envelope check still passes.
		var wrapped = new LinkedHashMap<String, Node>();
		wrapped.put("value", toNode(value));
		return Node.map(wrapped);
	}

	/**
	 * The single recursive dispatcher <strong>for the Node-space pass</strong>. Returns a
	 * {@link Node} for every value it converts, routing every sub-object back here. Serializables
	 * and profiles are rebuilt in Java space by {@link #toJavaObject}, reached via
	 * {@link #serializableToEnvelope}.
	 */
	private Object convertAny(ConfigurationSection section) {
		String classname = section.getString(CLASSNAME_KEY);
		if (classname == null)
			return plainSection(section); // no classname: child -> a map Node

		String resolved = repairClassname(classname);

		// java.util.UUID: value is the string directly.
		if (classname.equals("java.util.UUID") && section.contains("value"))
			return Node.of(section.getString("value"));

		// A nested serializable carried as raw properties:
		// rebuild it bottom-up as a live object, then convert via the mapper.
		if (section.getConfigurationSection("properties") != null && !isPlainCollection(classname)) {
			return serializableToEnvelope(section);
		}

		// GameProfile / PlayerProfile: rebuild bottom-up, or preserve.
		if (classname.endsWith("GameProfile") || classname.endsWith("PlayerProfile"))
			return serializableToEnvelope(section);

		// entries.entryN -> ordered list, or an order-preserving map when keyed (map shape).
		ConfigurationSection entries = section.getConfigurationSection("entries");
		if (entries != null)
			return entriesToNode(entries);
		if (section.getConfigurationSection("entry0") != null)
			return entriesToNode(section);

		// POJO with a fields: block -> map with kebab-cased keys.
		ConfigurationSection fields = section.getConfigurationSection("fields");
		if (fields != null) {
			var out = new LinkedHashMap<String, Node>();
			for (String k : fields.getKeys(false))
				out.put(EntityMetamodel.kebab(k), toNode(convertChild(fields, k)));
			return Node.map(out);
		}

		// Location live shape: x/y/z (+ world/yaw/pitch) -> map (world carried for resolution).
		if (section.contains("x") && section.contains("y") && section.contains("z"))
			return convertLocation(section);

		// Generic value wrapper.
		if (section.contains("value"))
			return toNode(convertChild(section, "value"));

		return preserveUnparsed(section, "unrecognized legacy shape for " + resolved);
	}

	/** A classname-less plain section -> a map node of its keys. */
	private Node plainSection(ConfigurationSection section) {
		var out = new LinkedHashMap<String, Node>();
		for (String k : section.getKeys(false))
			out.put(k, toNode(convertChild(section, k)));
		return Node.map(out);
	}

	/**
	 * {@code entries.entryN} blocks -> an ordered {@link Node} list, or an order-preserving
	 * {@code map} Node when the entries are keyed ({@code key}/{@code value}). Document order of
	 * {@code entryN} is preserved by sorting child keys numerically.
	 */
	private Node entriesToNode(ConfigurationSection entries) {
		var ordered = new TreeMap<Integer, Object>();
		boolean keyed = false;
		for (String key : entries.getKeys(false)) {
			if (!key.startsWith("entry"))
				continue;
			int i;
			try {
				i = Integer.parseInt(key.substring("entry".length()));
			} catch (NumberFormatException ignored) {
				continue;
			}
			ConfigurationSection c = entries.getConfigurationSection(key);
			// A real map entry has a `key` & `value` and is never a classname-tagged object. A
			// list element that is itself a config block (e.g. an ItemStack) is treated as a value.
			if (c != null && c.contains("key") && c.contains("value") && !c.contains(CLASSNAME_KEY)) {
				keyed = true;
				Node k = toNode(convertChild(c, "key")), v = toNode(convertChild(c, "value"));
				String keyStr = k.is(Node.NodeType.STR) ? k.asString()
						: k.is(Node.NodeType.INT) ? String.valueOf(k.asLong()) : k.toString();
				ordered.put(i, new AbstractMap.SimpleImmutableEntry<>(keyStr, v));
			} else {
				ordered.put(i, toNode(convertChild(entries, key)));
			}
		}
		if (keyed) {
			var map = new LinkedHashMap<String, Node>();
			for (Object e : ordered.values()) {
				@SuppressWarnings("unchecked")
				var me = (Map.Entry<String, Node>) e;
				map.put(me.getKey(), me.getValue());
			}
			return Node.map(map);
		}
		var list = new ArrayList<Node>();
		for (Object e : ordered.values())
			list.add((Node) e);
		return Node.list(list);
	}

	/** A legacy Location section -> a map Node; world is carried when present. */
	private Node convertLocation(ConfigurationSection section) {
		var out = new LinkedHashMap<String, Node>();
		if (section.contains("world"))
			out.put("world", Node.of(section.getString("world")));
		out.put("x", Node.of(section.getDouble("x")));
		out.put("y", Node.of(section.getDouble("y")));
		out.put("z", Node.of(section.getDouble("z")));
		if (section.contains("yaw") || section.contains("pitch")) {
			out.put("yaw", Node.of(section.getDouble("yaw")));
			out.put("pitch", Node.of(section.getDouble("pitch")));
		}
		return Node.map(out);
	}

	/** A scalar value is returned as-is; a nested ConfigurationSection is routed via the dispatcher. */
	private Object convertChild(ConfigurationSection parent, String key) {
		Object val = parent.get(key);
		if (val instanceof ConfigurationSection cs)
			return convertAny(cs);
		return val;
	}

	// ===== Java-space bottom-up build (nested serializables) =====

	/**
	 * Builds a nested serializable bottom-up as a <em>live</em> object, then hands it to the
	 * mapper. If the mapper has no converter for it, a {@link ConfigurationSerializable} is
	 * converted from its {@code serialize()} map; if anything fails, the subtree is preserved with
	 * a warning — never dropped.
	 */
	private Object serializableToEnvelope(ConfigurationSection section) {
		try {
			Object java = toJavaObject(section);
			if (java == null)
				throw new MappingException("bottom-up rebuild returned null");
			if (java instanceof Node n)
				return n;
			try {
				return mapper.toNode(java, java.getClass());
			} catch (RuntimeException converterMissing) {
				// No converter for the rebuilt object: fall back to its serialize() map as a raw node.
				if (java instanceof ConfigurationSerializable cs) {
					var map = new LinkedHashMap<String, Object>(cs.serialize());
					return toNode(map);
				}
				throw converterMissing;
			}
		} catch (Throwable t) {
			return preserveUnparsed(section, section.getString(CLASSNAME_KEY) + ": " + t.getMessage());
		}
	}

	/**
	 * Bottom-up rebuild for the Java-space pass. May return any Java object (including a live
	 * Bukkit/NMS object the mapper then converts).
	 */
	private Object toJavaObject(ConfigurationSection section) throws Exception {
		String classname = section.getString(CLASSNAME_KEY);
		if (classname == null) {
			var map = new LinkedHashMap<String, Object>();
			for (String k : section.getKeys(false))
				map.put(k, javaChild(section, k));
			return map;
		}

		if (classname.equals("java.util.UUID"))
			return UUID.fromString(section.getString("value"));
		if (classname.endsWith("properties.Property"))
			return new Property(section.getString("name"), section.getString("value"),
					section.getString("signature", null));
		if (classname.endsWith("GameProfile"))
			return buildGameProfile(section);
		if (classname.endsWith("PlayerProfile")) {
			ConfigurationSection inner = section.getConfigurationSection("profile");
			GameProfile profile = inner != null ? buildGameProfile(inner) : null;
			if (profile == null)
				throw new MappingException("wrapped profile without inner GameProfile");
			return wrapPlayerProfile(profile);
		}

		// Keyed or ordered entries (map or list shape).
		ConfigurationSection entries = section.getConfigurationSection("entries");
		if (entries != null || section.getConfigurationSection("entry0") != null)
			return javaEntries(entries != null ? entries : section);

		// A nested serializable's `properties:` -> rebuild via generic ConfigurationSerialization.
		ConfigurationSection props = section.getConfigurationSection("properties");
		if (props != null) {
			Object p = toJavaObject(props);
			if (!(p instanceof Map))
				throw new MappingException("properties did not rebuild to a map");
			@SuppressWarnings("unchecked")
			Map<String, Object> rebuilt = (Map<String, Object>) p;
			// An ItemStack written by a NEWER server can't be deserialized here; instead of
			// throwing, it is stored as a dv-tagged envelope. The data version is read from
			// DataVersion, falling back to v.
			boolean isItemStack = classname.endsWith("org.bukkit.inventory.ItemStack");
			int dataVersion = isItemStack ? intArg(rebuilt, "DataVersion", intArg(rebuilt, "v", 0)) : 0;
			int currentDv = ItemNbtCodec.currentDataVersion();
			if (isItemStack && dataVersion > 0 && currentDv > 0 && dataVersion > currentDv) {
				return futureItemEnvelope(rebuilt, dataVersion);
			}
			try {
				Class<?> type = resolveSerializableClass(repairClassname(classname));
				Object built = ConfigurationSerialization.deserializeObject(rebuilt, castSerializable(type));
				if (built == null)
					throw new MappingException("deserializeObject returned null for " + classname);
				return built;
			} catch (Throwable t) {
				// Fallback for an ItemStack the generic path can't rebuild: keep it as a dv-tagged envelope.
				if (isItemStack && dataVersion > 0)
					return futureItemEnvelope(rebuilt, dataVersion);
				if (isItemStack)
					throw new MappingException("ItemStack deserialize failed (type=" + rebuilt.get("type")
							+ ", v=" + rebuilt.get("v") + "): " + t.getMessage(), t);
				throw t;
			}
		}

		// Non-config value nested deep (e.g. {value: ...}).
		if (section.contains("value"))
			return section.get("value");

		throw new MappingException("unrecognized java-space shape for " + classname);
	}

	/** A scalar value passes through; a nested section/list is rebuilt bottom-up. */
	private Object javaChild(ConfigurationSection parent, String key) throws Exception {
		Object val = parent.get(key);
		if (val instanceof ConfigurationSection cs)
			return toJavaObject(cs);
		if (val instanceof List<?> list) {
			var out = new ArrayList<>();
			for (Object o : list)
				out.add(o instanceof ConfigurationSection s ? toJavaObject(s) : o);
			return out;
		}
		return val;
	}

	/**
	 * Rebuilds keyed entries as an insertion-preserving {@link Map}; bare entries as an ordered
	 * list.
	 */
	private Object javaEntries(ConfigurationSection entries) throws Exception {
		var ordered = new TreeMap<Integer, Object>();
		boolean keyed = false;
		for (String key : entries.getKeys(false)) {
			if (!key.startsWith("entry"))
				continue;
			int i;
			try {
				i = Integer.parseInt(key.substring("entry".length()));
			} catch (NumberFormatException ignored) {
				continue;
			}
			ConfigurationSection c = entries.getConfigurationSection(key);
			if (c != null && c.contains("key") && c.contains("value") && !c.contains(CLASSNAME_KEY)) {
				keyed = true;
				Object k = javaChild(c, "key"), v = javaChild(c, "value");
				ordered.put(i, new AbstractMap.SimpleImmutableEntry<>(String.valueOf(k), v));
			} else {
				ordered.put(i, javaChild(entries, key));
			}
		}
		if (keyed) {
			var map = new LinkedHashMap<String, Object>();
			for (Object e : ordered.values()) {
				@SuppressWarnings("unchecked")
				var me = (Map.Entry<String, Object>) e;
				map.put(me.getKey(), me.getValue());
			}
			return map;
		}
		return new ArrayList<>(ordered.values());
	}

	private static int intArg(Map<String, Object> m, String key, int dflt) {
		Object v = m.get(key);
		return v instanceof Number n ? n.intValue() : dflt;
	}

	/**
	 * Stores an ItemStack whose DataVersion is newer than this server as a self-describing
	 * envelope ({@code fmt}, {@code dv}, and the item as Bukkit YAML under {@code bukkit}).
	 */
	private Node futureItemEnvelope(Map<String, Object> serializeArgs, int dataVersion) {
		mapper.warn("Legacy import: item written at DataVersion " + dataVersion
				+ " is newer than this server - preserved as a dv-tagged envelope, loadable once the data reaches a matching server");
		var args = new LinkedHashMap<String, Object>();
		args.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, "org.bukkit.inventory.ItemStack");
		args.putAll(serializeArgs);
		YamlConfiguration cfg = new YamlConfiguration();
		cfg.set("i", args);
		var env = new LinkedHashMap<String, Node>();
		env.put("fmt", Node.of(1L));
		env.put("dv", Node.of(dataVersion));
		env.put("bukkit", Node.of(cfg.saveToString()));
		return Node.map(env);
	}

	/**
	 * Rebuilds an authlib {@link GameProfile} live from its {@code id} (either {@code id:{value}} or
	 * a flat {@code id:} string), {@code name} and the {@code Property} values found under
	 * {@code properties.entries}.
	 */
	private GameProfile buildGameProfile(ConfigurationSection section) throws Exception {
		// id may be {value: uuid} (structured) or a flat string under `id`.
		UUID id = null;
		ConfigurationSection idSec = section.getConfigurationSection("id");
		if (idSec != null && idSec.contains("value"))
			id = UUID.fromString(idSec.getString("value"));
		else if (section.contains("id"))
			id = UUID.fromString(section.getString("id"));
		String name = section.getString("name", null);

		var map = LinkedHashMultimap.<String, Property>create();
		// Walk properties.entries, keeping each entry's `value` that rebuilds to a Property.
		ConfigurationSection propsSec = section.getConfigurationSection("properties");
		ConfigurationSection entries = propsSec != null ? propsSec.getConfigurationSection("entries") : null;
		if (entries != null) {
			for (String k : entries.getKeys(false)) {
				ConfigurationSection e = entries.getConfigurationSection(k);
				if (e == null)
					continue;
				Object val = javaChild(e, "value");
				if (val instanceof Property p)
					map.put(e.getString("key"), p);
			}
		}
		Object propMap = newPropertyMap(map);
		// Prefer the (UUID, String, PropertyMap) constructor; otherwise fall back to (UUID, String).
		try {
			Constructor<GameProfile> c = GameProfile.class.getConstructor(UUID.class, String.class,
					PropertyMap.class);
			return c.newInstance(id, name, propMap);
		} catch (NoSuchMethodException noProps) {
			GameProfile profile = new GameProfile(id, name);
			for (Map.Entry<String, Property> e : map.entries())
				profileProperties(profile).put(e.getKey(), e.getValue());
			return profile;
		}
	}

	/**
	 * Instantiates a {@link PropertyMap} and inserts the entries: a no-arg constructor + putAll
	 * first, else a 1-arg constructor taking the multimap.
	 */
	@SuppressWarnings("unchecked")
	private static Object newPropertyMap(Multimap<String, Property> source) throws Exception {
		Class<?> pm = PropertyMap.class;
		for (var c : pm.getDeclaredConstructors()) {
			if (c.getParameterCount() == 0) {
				c.setAccessible(true);
				Object inst = c.newInstance();
				((Multimap<String, Property>) inst).putAll(source);
				return inst;
			}
		}
		for (var c : pm.getDeclaredConstructors()) {
			if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isAssignableFrom(source.getClass())) {
				c.setAccessible(true);
				return c.newInstance(source);
			}
		}
		throw new MappingException("No usable PropertyMap constructor on this authlib");
	}

	/** {@code GameProfile.getProperties()}, or {@code properties()} where that is missing. */
	@SuppressWarnings("unchecked")
	private static Multimap<String, Property> profileProperties(GameProfile profile)
			throws Exception {
		try {
			return (Multimap<String, Property>) GameProfile.class
					.getMethod("getProperties").invoke(profile);
		} catch (NoSuchMethodException noGetter) {
			return (Multimap<String, Property>) GameProfile.class
					.getMethod("properties").invoke(profile);
		}
	}

	/**
	 * Wraps the GameProfile in a {@code CraftPlayerProfile}: Paper's public class if present,
	 * otherwise the CraftBukkit one via its (possibly non-public) {@code GameProfile} constructor.
	 */
	private Object wrapPlayerProfile(GameProfile profile) throws Exception {
		try { // Paper API
			Class<?> paper = Class.forName("com.destroystokyo.paper.profile.CraftPlayerProfile");
			return paper.getConstructor(GameProfile.class).newInstance(profile);
		} catch (ClassNotFoundException notPaper) { // CraftBukkit package of the running server
			String craftBukkitPackage = Bukkit.getServer().getClass().getPackage().getName();
			Class<?> cpp = Class.forName(craftBukkitPackage + ".profile.CraftPlayerProfile");
			Constructor<?> ctor = cpp.getDeclaredConstructor(GameProfile.class);
			ctor.setAccessible(true);
			return ctor.newInstance(profile);
		}
	}

	/**
	 * Unchecked cast of a {@code Class<?>} to {@code Class<? extends ConfigurationSerializable>} for
	 * {@code deserializeObject}.
	 */
	@SuppressWarnings("unchecked")
	private static Class<? extends ConfigurationSerializable> castSerializable(Class<?> c) {
		return (Class<? extends ConfigurationSerializable>) c;
	}

	/**
	 * Resolves the class to deserialize into. Item meta classes ({@code $SerializableMeta} or
	 * {@code CraftMetaItem*}) are resolved through the {@code "ItemMeta"} alias when registered;
	 * everything else via {@link Class#forName}.
	 */
	private Class<?> resolveSerializableClass(String classname) throws ClassNotFoundException {
		if (classname.endsWith("$SerializableMeta") || classname.contains("CraftMetaItem")) {
			Class<?> byAlias = ConfigurationSerialization.getClassByAlias("ItemMeta");
			if (byAlias != null)
				return byAlias;
		}
		return Class.forName(classname);
	}

	private static boolean isPlainCollection(String classname) {
		return classname.startsWith("java.util.") || classname.startsWith("com.google.common.collect.");
	}

	/** Never drop unmapped data: keep it as a verbatim raw node and warn. */
	private Node preserveUnparsed(ConfigurationSection section, String reason) {
		mapper.warn("Legacy import: preserving unparsed subtree at " + section.getCurrentPath() + " (" + reason + ")");
		var out = new LinkedHashMap<String, Node>();
		out.put("legacy-unparsed", plainSection(section));
		return Node.map(out);
	}

	/**
	 * Repairs a known-bad legacy classname: {@code com.google.common.collect.*} is mapped to
	 * {@code java.util.*}; a build-specific NMS segment (e.g. {@code .v1_12_R1}) is rewritten to the
	 * segment this server runs, or removed if there is none.
	 */
	public static String repairClassname(String classname) {
		String fixed = classname;
		if (fixed.startsWith("com.google.common.collect.")) {
			if (fixed.contains("Map") || fixed.contains("Multimap"))
				return "java.util.LinkedHashMap";
			if (fixed.contains("Set"))
				return "java.util.LinkedHashSet";
			return "java.util.ArrayList";
		}
		if (NMS_VERSION.matcher(fixed).find()) {
			String current = currentVersionSegment(); // e.g. "v1_21_R4", or null
			fixed = NMS_VERSION.matcher(fixed).replaceAll(current == null ? "" : "." + current);
		}
		return fixed;
	}

	/** The NMS build segment of the running server (e.g. {@code v1_21_R4}), or null. */
	private static String currentVersionSegment() {
		try {
			String pkg = Bukkit.getServer().getClass().getPackage().getName();
			String last = pkg.substring(pkg.lastIndexOf('.') + 1);
			return last.startsWith("v1_") ? last : null;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/** Lifts a raw YAML-ish value into a {@link Node} (sections already converted). */
	private Node toNode(Object v) {
		if (v instanceof Node n)
			return n;
		if (v == null)
			return Node.ofNull();
		if (v instanceof String s)
			return Node.of(s);
		if (v instanceof Boolean b)
			return Node.of(b.booleanValue());
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte)
			return Node.of(((Number) v).longValue());
		if (v instanceof Double || v instanceof Float)
			return Node.of(((Number) v).doubleValue());
		if (v instanceof byte[] b)
			return Node.of(b);
		if (v instanceof List<?> list) {
			var items = new ArrayList<Node>();
			for (Object o : list)
				items.add(toNode(o instanceof ConfigurationSection cs ? convertAny(cs) : o));
			return Node.list(items);
		}
		if (v instanceof Map<?, ?> map) {
			var out = new LinkedHashMap<String, Node>();
			for (Map.Entry<?, ?> e : map.entrySet())
				out.put(String.valueOf(e.getKey()), toNode(e.getValue()));
			return Node.map(out);
		}
		if (v instanceof ConfigurationSerializable) // a "==" value the configuration already rebuilt
			return mapper.toNode(v, v.getClass());
		return Node.of(String.valueOf(v));
	}
}
