/*
 * Starts MLib on a test server that reports a chosen Bukkit version, then checks which adapter
 * classes the initializer picks for it. `start` builds a plugin named "Versions" with empty plugin
 * YAML on a fresh server. The test starts twice on the same temporary folder, and the first
 * instance's data layer is shut down before the second start.
 */
package raltetia.AntiCaps.mlib.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import raltetia.AntiCaps.mlib.TestServer;
import raltetia.AntiCaps.mlib.apis.CompatibilityAPI.Versions;
import raltetia.AntiCaps.mlib.main.MLib;

class AdapterInitializerTest {

	@TempDir
	File root;

	static MLib start(File root, String version) throws Exception {
		CraftServer server = new CraftServer();
		// The full version string is built from the short one, for example "1.16.5-R0.1-SNAPSHOT".
		server.setBukkitVersion(version + "-R0.1-SNAPSHOT");
		return new MLib(TestServer.plugin(server, root, "Versions", ""));
	}

	@Test
	void aVersionSharesItsInitializerAndAnUnknownOneIsRefused() throws Exception {
		MLib lib = start(root, "1.16.5");
		assertEquals(Versions.v1_16_5, lib.getCompatibilityAPI().getServerVersion());
		AdapterInitializer adapters = lib.getAdapters();
		// A 1.16.5 server is expected to get the classes named for 1.16.4, and the communication
		// adapter named for 1.11.2, so several versions share one initializer.
		assertEquals("NBTAdapter_v1_16_4", adapters.getNbtAdapter().getClass().getSimpleName());
		assertEquals("ItemCodecAdapter_v1_16_4", adapters.getItemCodecAdapter().getClass().getSimpleName());
		assertEquals("PacketAPI_v1_16_4", adapters.getPacketAPI().getClass().getSimpleName());
		assertEquals("CommunicationAdapter_v1_11_2", adapters.getCommunicationAdapter().getClass().getSimpleName());
		lib.data().shutdown();

		// 1.20.3 has no initializer, so MLib's constructor must fail with this exact message.
		IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> start(root, "1.20.3"));
		assertEquals("Server version not supported", refused.getMessage());
	}
}
