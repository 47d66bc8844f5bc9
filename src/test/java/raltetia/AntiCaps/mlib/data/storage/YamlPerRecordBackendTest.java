/*
 * Checks that a record file the YAML-per-record backend cannot parse is moved into a quarantine
 * folder inside the entity's own folder. Its bytes are kept, and the file is renamed to start with
 * its original name and a dot. The unreadable id then reads as absent, and findAll still returns
 * the readable record. This differs from a document that parses but does not bind, which goes
 * under the plugin's data-quarantine folder.
 */
package raltetia.AntiCaps.mlib.data.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import raltetia.AntiCaps.mlib.TestServer;
import raltetia.AntiCaps.mlib.data.annotations.Entity;
import raltetia.AntiCaps.mlib.data.annotations.Id;
import raltetia.AntiCaps.mlib.data.repo.Repository;
import raltetia.AntiCaps.mlib.main.MLib;

class YamlPerRecordBackendTest {

	@Entity(name = "note")
	public static class Note {
		@Id
		String id;
		String text;

		public Note() {}
	}

	@TempDir
	File root;

	@Test
	void unreadableRecordFileIsMovedAside() throws Exception {
		JavaPlugin plugin = TestServer.plugin(root, "Notes");
		File dir = new File(plugin.getDataFolder(), "notes");
		File broken = new File(dir, "note/broken.yml");
		TestServer.write(broken, "text: [unclosed\n");
		TestServer.write(new File(dir, "note/fine.yml"), "text: hello\n");

		MLib lib = new MLib(plugin);
		Repository<Note, String> notes = lib.data().repository(Note.class, StorageConfig.yamlPerRecord(dir));
		assertFalse(notes.findById("broken").get().isPresent());
		assertEquals("hello", notes.findAll().get().get(0).text);
		// The broken file is gone from note/ and exactly one copy sits in note/quarantine with
		// unchanged text.
		assertFalse(broken.exists());
		File[] aside = new File(dir, "note/quarantine").listFiles();
		assertEquals(1, aside.length);
		assertEquals("text: [unclosed\n", Files.readString(aside[0].toPath()));
		assertTrue(aside[0].getName().startsWith("broken.yml."));
		lib.data().shutdown();
	}
}
