/*
 * Checks the NBT adapter that MLib picks for each server version string. Two tag builders are
 * applied one after the other to an item and to an entity. Values from the first builder that the
 * second does not touch survive, and shared keys take the second builder's value. On the 26.x
 * version, CustomModelData and Unbreakable become item components rather than custom tags. On
 * entities, and on items under the older versions, they stay plain readable tags.
 */
package raltetia.AntiCaps.mlib.nbt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import raltetia.AntiCaps.mlib.TestServer;
import raltetia.AntiCaps.mlib.main.MLib;
import raltetia.AntiCaps.mlib.nbt.adapters.NBTAdapter;

class NBTAdapterTest {

	@TempDir
	File root;

	/** An entity of the version's CraftBukkit package over a fresh server entity. */
	static Entity entity(String version) {
		// Each version maps to its own CraftBukkit package: v1_16_R3 over the old
		// net.minecraft.server entity, v1_18_R2, and the unversioned package for any other
		// version.
		if (version.equals("1.16.5"))
			return new org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity(new net.minecraft.server.v1_16_R3.Entity());
		if (version.equals("1.18.2"))
			return new org.bukkit.craftbukkit.v1_18_R2.entity.CraftEntity(new net.minecraft.world.entity.Entity());
		return new org.bukkit.craftbukkit.entity.CraftEntity(new net.minecraft.world.entity.Entity());
	}

	@ParameterizedTest
	@ValueSource(strings = {"1.16.5", "1.18.2", "26.2"})
	void tagsAreWrittenToAndReadFromItemsAndEntities(String version) throws Exception {
		CraftServer server = new CraftServer();
		// The version is given in Bukkit's "<version>-R0.1-SNAPSHOT" form, which the server
		// reports as its Bukkit version.
		server.setBukkitVersion(version + "-R0.1-SNAPSHOT");
		MLib lib = new MLib(TestServer.plugin(server, root, "Tags", ""));
		NBTAdapter nbt = lib.getAdapters().getNbtAdapter();
		TagBuilder first = new TagBuilder().addString("kept", "yes").addInt("level", 1);
		TagBuilder tags = new TagBuilder().addInt("level", 3).addString("owner", "alice").addBoolean("soulbound", true)
				.addInt("CustomModelData", 7).addBoolean("Unbreakable", true);

		// The first builder sets level 1 and kept "yes", and the second sets level 3. Reading back
		// 3 and "yes" shows that a later apply merges into the tags already there.
		ItemStack item = nbt.applyNBT(nbt.applyNBT(new ItemStack(Material.DIAMOND_SWORD, 2), first), tags);
		assertEquals(Material.DIAMOND_SWORD, item.getType());
		assertEquals(2, item.getAmount());
		assertEquals(3, nbt.readNBTInt(item, "level"));
		assertEquals("yes", nbt.readNBTString(item, "kept"));
		assertEquals("alice", nbt.readNBTString(item, "owner"));
		assertTrue(nbt.readNBTBoolean(item, "soulbound"));
		// A missing key reads as null, not as 0 or false.
		assertNull(nbt.readNBTInt(item, "missing"));
		if (version.startsWith("26")) {
			assertNull(nbt.readNBTInt(item, "CustomModelData"));
			assertNull(nbt.readNBTBoolean(item, "Unbreakable"));
			// On 26.x the model data 7 is stored as the float 7f in the component's "floats" list.
			Map<?, ?> modelData = (Map<?, ?>) item.getComponents().get("minecraft:custom_model_data");
			assertEquals(List.of(7f), modelData.get("floats"));
			assertTrue(item.getComponents().containsKey("minecraft:unbreakable"));
		} else {
			assertEquals(7, nbt.readNBTInt(item, "CustomModelData"));
			assertTrue(nbt.readNBTBoolean(item, "Unbreakable"));
		}

		Entity entity = entity(version);
		// applyNBT returns an entity equal to the one it was given.
		assertEquals(entity, nbt.applyNBT(nbt.applyNBT(entity, first), tags));
		assertEquals(3, nbt.readNBTInt(entity, "level"));
		assertEquals("yes", nbt.readNBTString(entity, "kept"));
		// Unlike on a 26.x item, Unbreakable on an entity stays an ordinary tag.
		assertTrue(nbt.readNBTBoolean(entity, "Unbreakable"));
		assertNull(nbt.readNBTString(entity, "missing"));
		lib.data().shutdown();
	}
}
