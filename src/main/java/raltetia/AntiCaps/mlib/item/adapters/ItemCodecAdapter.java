package raltetia.AntiCaps.mlib.item.adapters;

import org.bukkit.inventory.ItemStack;

/**
 * Codec contract for one native NMS item version: serialize an ItemStack to NBT bytes (stamping
 * the current data version) and back.
 */
public abstract class ItemCodecAdapter {

	protected static final String DATA_VERSION = "DataVersion";

	/**
	 * Serializes an item to NBT bytes, stamping the current data version.
	 *
	 * @param item             the item to serialize
	 * @param currentDataVersion the current Minecraft data version to stamp
	 * @return the NBT bytes
	 * @throws Exception if serialization fails
	 */
	public abstract byte[] save(ItemStack item, int currentDataVersion) throws Exception;

	/**
	 * Deserializes NBT bytes into an item, migrating older data up to {@code currentDataVersion}
	 * where the adapter supports it.
	 *
	 * @param data             the NBT bytes
	 * @param currentDataVersion the current Minecraft data version
	 * @return the deserialized item
	 * @throws Exception if deserialization fails
	 */
	public abstract ItemStack load(byte[] data, int currentDataVersion) throws Exception;

	/**
	 * @return whether this adapter is usable on the running server; defaults to true.
	 */
	public boolean isAvailable() {
		return true;
	}
}
