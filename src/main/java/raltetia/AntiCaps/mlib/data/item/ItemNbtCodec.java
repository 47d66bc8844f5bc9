package raltetia.AntiCaps.mlib.data.item;

import java.lang.reflect.Method;

import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/**
 * The shared raw-NBT item machinery, probed once (lazily) with minimal
 * reflection.
 *
 * Paths, in order of preference:
 *  <ul>
 *  <li>{@code ItemStack#serializeAsBytes()} / {@code ItemStack#deserializeBytes} -
 *      the raw NBT item form on Paper.</li>
 *  <li>the {@link ItemCodecAdapter} installed through
 *      {@link #install(ItemCodecAdapter)}, used when the Paper methods are
 *      absent.</li>
 *  <li>when neither is present, {@link #save(ItemStack)} returns null and
 *      {@link #load(byte[], int)} throws.</li>
 *  </ul>
 */
public final class ItemNbtCodec {

	private static volatile boolean initialized;

	/** Paper {@code ItemStack#serializeAsBytes()} - null when absent. */
	private static Method paperSerialize;
	/** Paper {@code ItemStack#deserializeBytes(byte[])} - null when absent. */
	private static Method paperDeserialize;
	/** {@code Bukkit.getUnsafe().getDataVersion()} (MC data version, reflective). */
	private static Method getDataVersion;

	/** The installed item codec adapter, used when the Paper path is absent.
	 * null when no adapter is installed. */
	private static volatile ItemCodecAdapter adapter;

	private ItemNbtCodec() {}

	private static void init() {
		if (initialized)
			return;
		synchronized (ItemNbtCodec.class) {
			if (initialized)
				return;
			// Paper raw-NBT item form - the primary path when present.
			try {
				paperSerialize = ItemStack.class.getMethod("serializeAsBytes");
				paperDeserialize = ItemStack.class.getMethod("deserializeBytes", byte[].class);
			} catch (ReflectiveOperationException ignored) {
				paperSerialize = null;
				paperDeserialize = null;
			}
			// data version - looked up reflectively
			try {
				Object unsafe = Bukkit.class.getMethod("getUnsafe").invoke(null);
				getDataVersion = unsafe.getClass().getMethod("getDataVersion");
				getDataVersion.setAccessible(true);
			} catch (Throwable ignored) {
				getDataVersion = null;
			}
			initialized = true;
		}
	}

	/**
	 * Installs the item codec adapter, used whenever the Paper raw-NBT path is
	 * absent. Replaces any previously installed adapter.
	 */
	public static void install(ItemCodecAdapter versionAdapter) {
		adapter = versionAdapter;
	}

	/** Whether any raw-NBT path is available (Paper API OR adapter). */
	public static boolean isAvailable() {
		init();
		return paperSerialize != null || (adapter != null && adapter.isAvailable());
	}

	/** Which raw-NBT path is active, for self-check / first-store logging. */
	public static String diagnostics() {
		init();
		if (paperSerialize != null)
			return "paper serializeAsBytes";
		if (adapter != null)
			return "version adapter: " + adapter.getClass().getSimpleName();
		return "no raw-NBT path installed";
	}

	/**
	 * Raw NBT bytes for the item, or null when no raw-NBT path is available or
	 * the active path fails.
	 */
	public static byte[] save(ItemStack item) {
		init();
		if (paperSerialize != null) {
			try {
				return (byte[]) paperSerialize.invoke(item);
			} catch (ReflectiveOperationException | RuntimeException e) {
				return null;
			}
		}
		ItemCodecAdapter versionAdapter = adapter;
		if (versionAdapter != null) {
			try {
				return versionAdapter.save(item, readDataVersion());
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/** The running server's MC data version, or 0 when it cannot be read. */
	public static int currentDataVersion() {
		init();
		return readDataVersion();
	}

	private static int readDataVersion() {
		if (getDataVersion == null)
			return 0;
		try {
			return ((Number) getDataVersion.invoke(Bukkit.getUnsafe())).intValue();
		} catch (Throwable t) {
			return 0;
		}
	}

	/**
	 * Reconstructs an item from its raw NBT bytes. {@code envelopeDataVersion}
	 * is the data version stamped next to the bytes.
	 *
	 * @throws IllegalStateException when no path is available or the bytes won't
	 *         parse - broken bytes never pose as a valid (empty) item
	 */
	public static ItemStack load(byte[] nbt, int envelopeDataVersion) {
		init();
		if (paperDeserialize != null) {
			try {
				return (ItemStack) paperDeserialize.invoke(null, (Object) nbt);
			} catch (ReflectiveOperationException e) {
				Throwable cause = e.getCause() != null ? e.getCause() : e;
				throw new IllegalStateException("NBT item deserialization failed: " + cause.getMessage(), cause);
			}
		}
		ItemCodecAdapter versionAdapter = adapter;
		if (versionAdapter != null) {
			try {
				return versionAdapter.load(nbt, readDataVersion());
			} catch (Exception e) {
				throw new IllegalStateException("NBT item deserialization failed: " + e.getMessage(), e);
			}
		}
		throw new IllegalStateException("Raw-NBT item path unavailable on this server");
	}
}
