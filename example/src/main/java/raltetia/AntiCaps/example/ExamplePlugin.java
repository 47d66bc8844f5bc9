package raltetia.AntiCaps.example;

import java.io.File;

import raltetia.AntiCaps.mlib.data.annotations.Entity;
import raltetia.AntiCaps.mlib.data.annotations.Id;
import raltetia.AntiCaps.mlib.data.repo.Repository;
import raltetia.AntiCaps.mlib.data.storage.StorageConfig;
import raltetia.AntiCaps.mlib.main.MLib;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stores two records in a YAML-per-record repository, reads them back and prints them.
 */
public class ExamplePlugin extends JavaPlugin {

	@Entity
	public static class Warp {
		@Id
		String name;
		double x;
		double z;

		public Warp() {}

		Warp(String name, double x, double z) {
			this.name = name;
			this.x = x;
			this.z = z;
		}
	}

	private MLib lib;

	@Override
	public void onEnable() {
		lib = new MLib(this);
		Repository<Warp, String> warps =
				lib.data().repository(Warp.class, StorageConfig.yamlPerRecord(new File(getDataFolder(), "warps")));
		warps.save(new Warp("spawn", 0, 0));
		warps.save(new Warp("market", 120.5, -42));
		warps.flush();
		for (Warp warp : warps.findAll().join())
			System.out.println("warp " + warp.name + " at " + warp.x + ", " + warp.z);
	}

	@Override
	public void onDisable() {
		lib.data().shutdown();
	}
}
