/*
 * Chooses one set of four version-specific adapters (messaging, packets, NBT, item codec) for the
 * server version that CompatibilityAPI reports. The constructor first fills a map with one
 * Runnable per Versions constant. It then looks up the running server's version and runs that one
 * Runnable, which creates all four adapter instances and stores them in the fields. Several
 * version constants point to the same initializer, so a range of patch versions shares one adapter
 * set. Everything happens during construction; afterwards the object only hands out the chosen
 * adapters through the Lombok-generated getters.
 */
package raltetia.AntiCaps.mlib.adapter;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NonNull;

import raltetia.AntiCaps.mlib.apis.CompatibilityAPI;
import raltetia.AntiCaps.mlib.apis.CompatibilityAPI.Versions;
import raltetia.AntiCaps.mlib.apis.PacketAPI;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_10_2;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_11_2;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_12_2;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_13;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_13_2;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_14_4;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_15;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_16_1;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_16_3;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_16_4;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_17;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_18;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_18_2;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_19;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_19_1;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_19_2;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_19_3;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_19_4;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_20_1;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_20_2;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_20_4;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_20_6;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_21_1;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_21_10;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_21_11;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_21_3;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_21_4;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_21_5;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_21_6;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_21_8;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_8;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_8_3;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_8_8;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_9_2;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v1_9_4;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v26_1_2;
import raltetia.AntiCaps.mlib.apis.packet.PacketAPI_v26_2;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_10_2;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_11_2;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_12_2;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_13;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_13_2;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_14_4;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_15;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_16_1;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_16_3;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_16_4;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_17;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_18;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_18_2;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_19;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_19_1;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_19_2;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_19_3;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_19_4;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_20_1;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_20_2;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_20_4;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_20_6;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_21_1;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_21_10;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_21_11;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_21_3;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_21_4;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_21_5;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_21_6;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_21_8;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_8;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_8_3;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_8_8;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_9_2;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v1_9_4;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v26_1_2;
import raltetia.AntiCaps.mlib.item.adapters.ItemCodecAdapter_v26_2;
import raltetia.AntiCaps.mlib.messages.CommunicationAdapter;
import raltetia.AntiCaps.mlib.messages.adapters.CommunicationAdapter_v1_10_2;
import raltetia.AntiCaps.mlib.messages.adapters.CommunicationAdapter_v1_11_2;
import raltetia.AntiCaps.mlib.messages.adapters.CommunicationAdapter_v1_8;
import raltetia.AntiCaps.mlib.messages.adapters.CommunicationAdapter_v1_8_3;
import raltetia.AntiCaps.mlib.messages.adapters.CommunicationAdapter_v1_8_8;
import raltetia.AntiCaps.mlib.messages.adapters.CommunicationAdapter_v1_9_2;
import raltetia.AntiCaps.mlib.messages.adapters.CommunicationAdapter_v1_9_4;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_10_2;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_11_2;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_12_2;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_13;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_13_2;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_14_4;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_15;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_16_1;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_16_3;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_16_4;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_17;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_18;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_18_2;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_19;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_19_1;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_19_2;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_19_3;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_19_4;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_20_1;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_20_2;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_20_4;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_20_6;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_21_1;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_21_10;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_21_11;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_21_3;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_21_4;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_21_5;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_21_6;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_21_8;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_8;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_8_3;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_8_8;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_9_2;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v1_9_4;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v26_1_2;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter_v26_2;

public class AdapterInitializer {

	@Getter
	private CommunicationAdapter communicationAdapter;
	/**
	 * Packet API for the detected version; each initializer creates the class whose suffix matches
	 * its own method name.
	 */
	@Getter
	private PacketAPI packetAPI;
	/**
	 * NBT adapter chosen the same way as the packet API, one class per initializer.
	 */
	@Getter
	private NBTAdapter nbtAdapter;
	/**
	 * Item codec adapter; like the other three fields, it is only assigned inside the initializer
	 * selected by the constructor.
	 */
	@Getter
	private ItemCodecAdapter itemCodecAdapter;

	/**
	 * Maps each Versions constant to a method reference bound to this instance, so running an
	 * entry writes into this object's fields. The field initializer runs before the constructor
	 * body, so the map already exists when initializeInitializers fills it.
	 */
	private Map<Versions, Runnable> initializers = new HashMap<>();

	public AdapterInitializer(@NonNull CompatibilityAPI compatibilityAPI) {
		// Must come before the lookup, because the map starts empty and get would otherwise return
		// null for every version.
		initializeInitializers();
		Versions serverVersion = compatibilityAPI.getServerVersion();
		// If getServerVersion returned null, HashMap.get finds no entry, because no null key is
		// ever stored, and the check below throws.
		Runnable initializer = this.initializers.get(serverVersion);
		if (initializer == null)
			throw new IllegalArgumentException("Server version not supported");
		// Exactly one initializer runs, and it assigns all four fields with new instances, so
		// every getter returns a non-null adapter afterwards. Example: v1_16_5 maps to
		// initializeV1_16_4, giving PacketAPI_v1_16_4, NBTAdapter_v1_16_4,
		// ItemCodecAdapter_v1_16_4 and CommunicationAdapter_v1_11_2.
		initializer.run();
	}

	/**
	 * Builds the whole table at once by walking every constant of Versions and choosing an
	 * initializer through the switch. Any constant that reaches the default branch makes this
	 * method throw. A new Versions constant without a matching case therefore stops construction
	 * for every server, not just the new version.
	 */
	private void initializeInitializers() {
		for (Versions version : Versions.values()) {
			// Starts as null so the check after the switch can tell whether a case matched.
			Runnable result = null;
			// Cases that fall through to a shared assignment reuse one initializer. Each case ends
			// with break so that a later case cannot overwrite result.
			switch (version) {
			case v1_8:
				result = this::initializeV1_8;
				break;
			case v1_8_3:
				result = this::initializeV1_8_3;
				break;
			case v1_8_8:
				result = this::initializeV1_8_8;
				break;
			case v1_9_2:
				result = this::initializeV1_9_2;
				break;
			case v1_9_4:
				result = this::initializeV1_9_4;
				break;
			case v1_10_2:
				result = this::initializeV1_10_2;
				break;
			case v1_11_2:
				result = this::initializeV1_11_2;
				break;
			case v1_12_2:
				result = this::initializeV1_12_2;
				break;
			case v1_13:
				result = this::initializeV1_13;
				break;
			case v1_13_2:
				result = this::initializeV1_13_2;
				break;
			// All five 1.14 constants fall through to the 1.14.4 adapters.
			case v1_14:
			case v1_14_1:
			case v1_14_2:
			case v1_14_3:
			case v1_14_4:
				result = this::initializeV1_14_4;
				break;
			// The three 1.15 constants share initializeV1_15.
			case v1_15:
			case v1_15_1:
			case v1_15_2:
				result = this::initializeV1_15;
				break;
			case v1_16_1:
				result = this::initializeV1_16_1;
				break;
			// v1_16_2 has no initializer of its own and uses the 1.16.3 set, while v1_16_1 keeps
			// its own.
			case v1_16_2:
			case v1_16_3:
				result = this::initializeV1_16_3;
				break;
			case v1_16_4:
			// v1_16_5 shares the 1.16.4 adapters.
			case v1_16_5:
				result = this::initializeV1_16_4;
				break;
			case v1_17:
			case v1_17_1:
				result = this::initializeV1_17;
				break;
			case v1_18:
			case v1_18_1:
				result = this::initializeV1_18;
				break;
			case v1_18_2:
				result = this::initializeV1_18_2;
				break;
			case v1_19:
				result = this::initializeV1_19;
				break;
			case v1_19_1:
				result = this::initializeV1_19_1;
				break;
			case v1_19_2:
				result = this::initializeV1_19_2;
				break;
			case v1_19_3:
				result = this::initializeV1_19_3;
				break;
			case v1_19_4:
				result = this::initializeV1_19_4;
				break;
			// Plain v1_20 uses the v1_20_1 adapters. The same pattern applies to v1_21 below.
			case v1_20:
			case v1_20_1:
				result = this::initializeV1_20_1;
				break;
			case v1_20_2:
				result = this::initializeV1_20_2;
				break;
			case v1_20_4:
				result = this::initializeV1_20_4;
				break;
			case v1_20_6:
				result = this::initializeV1_20_6;
				break;
			case v1_21:
			case v1_21_1:
				result = this::initializeV1_21_1;
				break;
			case v1_21_3:
				result = this::initializeV1_21_3;
				break;
			case v1_21_4:
				result = this::initializeV1_21_4;
				break;
			case v1_21_5:
				result = this::initializeV1_21_5;
				break;
			case v1_21_6:
				result = this::initializeV1_21_6;
				break;
			// v1_21_7 uses initializeV1_21_8, the same method as the v1_21_8 case that follows,
			// written as a separate case rather than a fall-through.
			case v1_21_7:
				result = this::initializeV1_21_8;
				break;
			case v1_21_8:
				result = this::initializeV1_21_8;
				break;
			// v1_21_9 likewise reuses initializeV1_21_10.
			case v1_21_9:
				result = this::initializeV1_21_10;
				break;
			case v1_21_10:
				result = this::initializeV1_21_10;
				break;
			case v1_21_11:
				result = this::initializeV1_21_11;
				break;
			case v26_1_2:
				result = this::initializeV26_1_2;
				break;
			case v26_2:
				result = this::initializeV26_2;
				break;
			// Reached by any constant without a case above; result stays null, and the check below
			// rejects it.
			default:
				break;
			}
			// Throws on the first unmatched constant while the map is still being filled. The
			// constructor's own lookup is then never reached.
			if (result == null)
				throw new IllegalArgumentException("Server version not supported");
			// Each constant is visited once by values(), so every key is stored exactly once and
			// none is overwritten.
			this.initializers.put(version, result);
		}
	}

	/**
	 * Each initializer follows the same pattern: it assigns all four fields in one go. A new
	 * initializer must set every field, or its getter would return null.
	 */
	private void initializeV1_8() {
		this.communicationAdapter = new CommunicationAdapter_v1_8();
		this.packetAPI = new PacketAPI_v1_8();
		this.nbtAdapter = new NBTAdapter_v1_8();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_8();
	}

	private void initializeV1_8_3() {
		this.communicationAdapter = new CommunicationAdapter_v1_8_3();
		this.packetAPI = new PacketAPI_v1_8_3();
		this.nbtAdapter = new NBTAdapter_v1_8_3();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_8_3();
	}

	private void initializeV1_8_8() {
		this.communicationAdapter = new CommunicationAdapter_v1_8_8();
		this.packetAPI = new PacketAPI_v1_8_8();
		this.nbtAdapter = new NBTAdapter_v1_8_8();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_8_8();
	}

	private void initializeV1_9_2() {
		this.communicationAdapter = new CommunicationAdapter_v1_9_2();
		this.packetAPI = new PacketAPI_v1_9_2();
		this.nbtAdapter = new NBTAdapter_v1_9_2();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_9_2();
	}

	private void initializeV1_9_4() {
		this.communicationAdapter = new CommunicationAdapter_v1_9_4();
		this.packetAPI = new PacketAPI_v1_9_4();
		this.nbtAdapter = new NBTAdapter_v1_9_4();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_9_4();
	}

	private void initializeV1_10_2() {
		this.communicationAdapter = new CommunicationAdapter_v1_10_2();
		this.packetAPI = new PacketAPI_v1_10_2();
		this.nbtAdapter = new NBTAdapter_v1_10_2();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_10_2();
	}

	private void initializeV1_11_2() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_11_2();
		this.nbtAdapter = new NBTAdapter_v1_11_2();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_11_2();
	}

	/**
	 * From this version on, the communication adapter stays CommunicationAdapter_v1_11_2, while
	 * the other three adapters keep changing per version.
	 */
	private void initializeV1_12_2() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_12_2();
		this.nbtAdapter = new NBTAdapter_v1_12_2();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_12_2();
	}

	private void initializeV1_13() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_13();
		this.nbtAdapter = new NBTAdapter_v1_13();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_13();
	}

	private void initializeV1_13_2() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_13_2();
		this.nbtAdapter = new NBTAdapter_v1_13_2();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_13_2();
	}

	/**
	 * Serves v1_14 through v1_14_4, as selected by the grouped cases in the switch.
	 */
	private void initializeV1_14_4() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_14_4();
		this.nbtAdapter = new NBTAdapter_v1_14_4();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_14_4();
	}

	private void initializeV1_15() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_15();
		this.nbtAdapter = new NBTAdapter_v1_15();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_15();
	}

	private void initializeV1_16_1() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_16_1();
		this.nbtAdapter = new NBTAdapter_v1_16_1();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_16_1();
	}

	private void initializeV1_16_3() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_16_3();
		this.nbtAdapter = new NBTAdapter_v1_16_3();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_16_3();
	}

	/**
	 * Serves both v1_16_4 and v1_16_5.
	 */
	private void initializeV1_16_4() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_16_4();
		this.nbtAdapter = new NBTAdapter_v1_16_4();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_16_4();
	}

	private void initializeV1_17() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_17();
		this.nbtAdapter = new NBTAdapter_v1_17();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_17();
	}

	private void initializeV1_18() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_18();
		this.nbtAdapter = new NBTAdapter_v1_18();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_18();
	}

	private void initializeV1_18_2() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_18_2();
		this.nbtAdapter = new NBTAdapter_v1_18_2();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_18_2();
	}

	private void initializeV1_19() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_19();
		this.nbtAdapter = new NBTAdapter_v1_19();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_19();
	}

	private void initializeV1_19_1() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_19_1();
		this.nbtAdapter = new NBTAdapter_v1_19_1();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_19_1();
	}

	private void initializeV1_19_2() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_19_2();
		this.nbtAdapter = new NBTAdapter_v1_19_2();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_19_2();
	}

	private void initializeV1_19_3() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_19_3();
		this.nbtAdapter = new NBTAdapter_v1_19_3();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_19_3();
	}

	private void initializeV1_19_4() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_19_4();
		this.nbtAdapter = new NBTAdapter_v1_19_4();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_19_4();
	}

	/**
	 * Serves v1_20 and v1_20_1.
	 */
	private void initializeV1_20_1() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_20_1();
		this.nbtAdapter = new NBTAdapter_v1_20_1();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_20_1();
	}

	private void initializeV1_20_2() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_20_2();
		this.nbtAdapter = new NBTAdapter_v1_20_2();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_20_2();
	}

	private void initializeV1_20_4() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_20_4();
		this.nbtAdapter = new NBTAdapter_v1_20_4();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_20_4();
	}

	private void initializeV1_20_6() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_20_6();
		this.nbtAdapter = new NBTAdapter_v1_20_6();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_20_6();
	}

	/**
	 * Serves v1_21 and v1_21_1.
	 */
	private void initializeV1_21_1() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_21_1();
		this.nbtAdapter = new NBTAdapter_v1_21_1();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_21_1();
	}

	private void initializeV1_21_3() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_21_3();
		this.nbtAdapter = new NBTAdapter_v1_21_3();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_21_3();
	}

	private void initializeV1_21_4() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_21_4();
		this.nbtAdapter = new NBTAdapter_v1_21_4();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_21_4();
	}

	private void initializeV1_21_5() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_21_5();
		this.nbtAdapter = new NBTAdapter_v1_21_5();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_21_5();
	}

	private void initializeV1_21_6() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_21_6();
		this.nbtAdapter = new NBTAdapter_v1_21_6();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_21_6();
	}

	/**
	 * Reached for both v1_21_7 and v1_21_8.
	 */
	private void initializeV1_21_8() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_21_8();
		this.nbtAdapter = new NBTAdapter_v1_21_8();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_21_8();
	}

	/**
	 * Reached for both v1_21_9 and v1_21_10.
	 */
	private void initializeV1_21_10() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_21_10();
		this.nbtAdapter = new NBTAdapter_v1_21_10();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_21_10();
	}

	private void initializeV1_21_11() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v1_21_11();
		this.nbtAdapter = new NBTAdapter_v1_21_11();
		this.itemCodecAdapter = new ItemCodecAdapter_v1_21_11();
	}

	/**
	 * Version numbers starting with 26 use the same structure: new packet, NBT and item codec
	 * classes, and the shared v1_11_2 communication adapter.
	 */
	private void initializeV26_1_2() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v26_1_2();
		this.nbtAdapter = new NBTAdapter_v26_1_2();
		this.itemCodecAdapter = new ItemCodecAdapter_v26_1_2();
	}

	/**
	 * Last entry in the switch. A Versions constant added after v26_2 needs both a case above and
	 * an initializer like this one.
	 */
	private void initializeV26_2() {
		this.communicationAdapter = new CommunicationAdapter_v1_11_2();
		this.packetAPI = new PacketAPI_v26_2();
		this.nbtAdapter = new NBTAdapter_v26_2();
		this.itemCodecAdapter = new ItemCodecAdapter_v26_2();
	}

}
