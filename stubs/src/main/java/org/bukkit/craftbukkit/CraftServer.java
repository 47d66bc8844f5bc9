// Stand-in for the server's org.bukkit.craftbukkit.CraftServer: a server with a main thread and a
// scheduler that runs tasks on it, worlds by name, offline players by id, a plug-in manager and a
// services manager. It plays the server's part for the project's tests and its example, no more.
package org.bukkit.craftbukkit;

import java.io.File;
import java.net.InetAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.SimpleServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Main-thread work runs on a single daemon executor thread that isPrimaryThread checks by
 * identity; unlike the real server, nothing ticks, so work runs only as it is queued, in order.
 */
public class CraftServer implements Server {

    private volatile String bukkitVersion = "1.21.11-R0.1-SNAPSHOT";
    private volatile int dataVersion = 4671;
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<UUID, Player> online = new ConcurrentHashMap<>();
    private final SimpleServicesManager services = new SimpleServicesManager();
    private final SimplePluginManager plugins = new SimplePluginManager(services);
    private final AtomicInteger taskIds = new AtomicInteger();
    private final ExecutorService mainThread;
    private volatile Thread primary;

    public CraftServer() {
        mainThread = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Server thread");
            thread.setDaemon(true);
            primary = thread;
            return thread;
        });
        sync(() -> null);
        Bukkit.setServer(this);
    }

    /** Loads the plug-in jar (or folder) with its plugin.yml, and enables it on the main thread. */
    public static void main(String[] args) throws Exception {
        CraftServer server = new CraftServer();
        JavaPlugin plugin = server.loadPlugin(new File(args[0]));
        server.enablePlugin(plugin);
        server.disablePlugin(plugin);
        server.shutdown();
    }

    public JavaPlugin loadPlugin(File file) throws Exception {
        JavaPlugin plugin = PluginClassLoader.load(this, file, getClass().getClassLoader());
        plugins.addPlugin(plugin);
        return plugin;
    }

    public void enablePlugin(Plugin plugin) {
        sync(() -> {
            plugins.enablePlugin(plugin);
            return null;
        });
    }

    public void disablePlugin(Plugin plugin) {
        sync(() -> {
            plugins.disablePlugin(plugin);
            return null;
        });
    }

    public void shutdown() {
        mainThread.shutdown();
    }

    /** Runs the work on the main thread and waits for its result. */
    public <T> T sync(Callable<T> work) {
        if (isPrimaryThread()) {
            try {
                return work.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        Future<T> result = mainThread.submit(work);
        try {
            return result.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    public void setBukkitVersion(String version) {
        this.bukkitVersion = version;
    }

    public void setDataVersion(int dataVersion) {
        this.dataVersion = dataVersion;
    }

    public World addWorld(String name) {
        return worlds.computeIfAbsent(name, key -> () -> key);
    }

    @Override
    public String getBukkitVersion() {
        return bukkitVersion;
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = online.get(id);
        return player != null ? player : new CraftOfflinePlayer(id);
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primary;
    }

    @Override
    public BukkitScheduler getScheduler() {
        // The plugin argument is ignored and the task is queued at once, whereas the server's
        // scheduler refuses a plug-in that is not enabled.
        return (plugin, task) -> {
            int id = taskIds.incrementAndGet();
            mainThread.execute(task);
            return () -> id;
        };
    }

    @Override
    public SimplePluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public SimpleServicesManager getServicesManager() {
        return services;
    }

    @Override
    public UnsafeValues getUnsafe() {
        // The data version is only the value set through setDataVersion, not the running game's.
        return () -> dataVersion;
    }

    /**
     * A player joins: AsyncPlayerPreLoginEvent is called off the main thread, then the player is
     * online.
     */
    public Player join(String name, UUID id) {
        InetAddress address = InetAddress.getLoopbackAddress();
        // The event's login result is never read, so the player joins even when a plug-in
        // disallows the login, which the server would refuse.
        CompletableFuture.runAsync(() -> plugins.callEvent(new AsyncPlayerPreLoginEvent(name, address, id))).join();
        Player player = new CraftPlayer(id, name);
        online.put(id, player);
        return player;
    }

    /** An online player quits: PlayerQuitEvent is called on the main thread, then the player is gone. */
    public void quit(UUID id) {
        Player player = online.get(id);
        sync(() -> {
            plugins.callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
            return null;
        });
        online.remove(id);
    }
}
