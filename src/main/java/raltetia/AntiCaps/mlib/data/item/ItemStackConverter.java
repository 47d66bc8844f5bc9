package raltetia.AntiCaps.mlib.data.item;

import java.util.LinkedHashMap;
import java.util.Map;

import raltetia.AntiCaps.mlib.data.DataMapper;
import raltetia.AntiCaps.mlib.data.convert.MappingException;
import raltetia.AntiCaps.mlib.data.convert.TypeConverter;
import raltetia.AntiCaps.mlib.data.ir.Node;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Converter for {@link ItemStack}.
 *
 * <p>The item persists as an envelope
 * {@code {"fmt":1, "dv":<int>, "nbt":<bytes>, "bukkit":<yaml-string>}}. "fmt"
 * is the format marker, "dv" the data version the "nbt" bytes were written
 * against, "nbt" the primary raw-NBT bytes (omitted when the server has no such
 * path), and "bukkit" a YamlConfiguration snapshot of the item.
 *
 * <p><b>The load fallback chain.</b> On deserialize we try in order:
 * <ol>
 * <li>the raw-NBT {@code nbt} bytes via {@link ItemNbtCodec#load}.</li>
 * <li>the {@code bukkit} YAML snapshot via {@link YamlConfiguration#getItemStack}.</li>
 * <li>only if both are missing or broken is a {@link MappingException} thrown -
 *     never a fabricated item, never {@code null}.</li>
 * </ol>
 */
public class ItemStackConverter implements TypeConverter<ItemStack> {

	/** Envelope keys. "fmt" is the format marker ({@code "fmt":1}); "dv" is the
	 *  MC data version the {@code nbt} bytes were written against. */
	private static final String KEY_FMT = "fmt";
	private static final String KEY_DATA_VERSION = "dv";
	private static final String KEY_NBT = "nbt";
	private static final String KEY_BUKKIT = "bukkit";

	/** YAML root key the {@code bukkit} snapshot is stored under. */
	private static final String YAML_ROOT = "i";

	/**
	 * One-shot guard so the missing raw-NBT path is warned about only once per
	 * converter instance.
	 */
	private volatile boolean warnedNoPrimary;

	// --------------------------------------------------------------------------
	// Identity
	// --------------------------------------------------------------------------

	@Override
	public Class<ItemStack> type() {
		return ItemStack.class;
	}

	/**
	 * Kept true so this converter also matches {@link ItemStack} subclasses
	 * (such as the server's own implementation).
	 */
	@Override
	public boolean handlesSubtypes() {
		return true;
	}

	// --------------------------------------------------------------------------
	// Write
	// --------------------------------------------------------------------------

	/**
	 * Encodes the stack into the envelope
	 * {@code {"fmt":1, "dv":<int>, "nbt":<bytes>, "bukkit":<yaml>}}. "nbt" is
	 * omitted when the server has no raw-NBT path (warned once via {@code mapper});
	 * "bukkit" is the fallback {@link #deserialize(Node, DataMapper)} recovers
	 * through when "nbt" is absent or broken.
	 */
	@Override
	public Node serialize(ItemStack value, DataMapper mapper) {
		LinkedHashMap<String, Node> envelope = new LinkedHashMap<>();
		envelope.put(KEY_FMT, Node.of(1L));

		byte[] nbt = ItemNbtCodec.save(value);
		if (nbt != null) {
			// the data version is stamped next to the bytes
			envelope.put(KEY_DATA_VERSION, Node.of(ItemNbtCodec.currentDataVersion()));
			envelope.put(KEY_NBT, Node.of(nbt));
		} else if (!warnedNoPrimary) {
			warnedNoPrimary = true;
			mapper.warn("Raw-NBT item path unavailable on this server - items stored via "
					+ "Bukkit snapshot only (per-version adapters restore the primary "
					+ "path)");
		}

		try {
			// the Bukkit snapshot - the item's config-serialization, stored alongside
			YamlConfiguration yaml = new YamlConfiguration();
			yaml.set(YAML_ROOT, value);
			envelope.put(KEY_BUKKIT, Node.of(yaml.saveToString()));
		} catch (RuntimeException e) {
			// only fatal if there is no primary either - otherwise the nbt form is stored
			if (nbt == null) {
				throw new MappingException("Both item serialization paths failed", e);
			}
			mapper.warn("Bukkit fallback serialization failed for an item (primary NBT "
					+ "stored): " + e);
		}
		return Node.map(envelope);
	}

	// --------------------------------------------------------------------------
	// Read
	// --------------------------------------------------------------------------

	/**
	 * Tries the primary {@code nbt} bytes first, then the {@code bukkit} YAML
	 * snapshot, then throws only when both are missing or broken. Never yields
	 * a fake-clean item, and never {@code null}.
	 */
	@Override
	public ItemStack deserialize(Node node, DataMapper mapper) {
		if (!node.is(Node.NodeType.MAP))
			throw new MappingException("Expected item envelope MAP, got " + node.getType());
		Map<String, Node> envelope = node.asMap();

		Node nbtNode = envelope.get(KEY_NBT);
		Node dvNode = envelope.get(KEY_DATA_VERSION);
		int envelopeDv = dvNode != null && dvNode.is(Node.NodeType.INT) ? dvNode.asInt() : 0;

		// primary path - raw NBT
		RuntimeException primaryFailure = null;
		if (nbtNode != null && nbtNode.is(Node.NodeType.BYTES)) {
			try {
				return ItemNbtCodec.load(nbtNode.asBytes(), envelopeDv);
			} catch (RuntimeException e) {
				primaryFailure = e;
				mapper.warn("Primary NBT item load failed (" + e.getMessage() + ") - trying "
						+ "Bukkit fallback snapshot");
			}
		}

		// fallback - the Bukkit config-serialization snapshot of the item
		Node bukkitNode = envelope.get(KEY_BUKKIT);
		if (bukkitNode != null && bukkitNode.is(Node.NodeType.STR)) {
			try {
				YamlConfiguration yaml = new YamlConfiguration();
				yaml.loadFromString(bukkitNode.asString());
				ItemStack recovered = yaml.getItemStack(YAML_ROOT);
				if (recovered != null) {
					if (primaryFailure != null) {
						mapper.warn("Item recovered via Bukkit fallback - it will self-heal "
								+ "(primary re-saved) on next flush");
					}
					return recovered;
				}
			} catch (Exception e) {
				if (primaryFailure != null) {
					primaryFailure.addSuppressed(e);
				} else {
					primaryFailure = new MappingException("Bukkit fallback item load failed", e);
				}
			}
		}

		// both paths missing or broken - the item is unreadable
		throw new MappingException(
				"Item envelope unreadable by both paths"
						+ (primaryFailure != null ? ": " + primaryFailure.getMessage()
								: " (no nbt, no bukkit key)"),
				primaryFailure);
	}
}
