// Stand-in for a Bukkit server: loads a plug-in jar by its plugin.yml, ticks 20 times a second and lets a console drive players.
package org.bukkit;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private static final Set<String> PLAYER_VERBS =
            Set.of("op", "set", "move", "attack", "hurt", "break", "shoot", "eat", "pickup", "equip", "chat");

    final Map<String, Player> players = new ConcurrentHashMap<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final BanList banList = new BanList();
    private final PluginManager pluginManager = new PluginManager();
    private final Messenger messenger = new Messenger();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final World world = new World();
    private final File dir;
    private final PrintStream out;
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            print(message);
        }
    };
    private JavaPlugin plugin;
    private String pluginLabel;
    private long nextTick = System.currentTimeMillis() + 50;
    private volatile boolean stopped;

    public Server(File dir, PrintStream out) {
        this.dir = dir;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("Usage: java -jar bukkit-standin.jar <plugin.jar>");
            return;
        }
        Server server = new Server(new File("."), System.out);
        server.load(new File(args[0]));
        server.run(System.in);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public void print(String line) {
        out.println(ChatColor.stripColor(line));
    }

    // Reads plugin.yml from the jar (or classes folder), creates its main class and enables it.
    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(command -> commands.put((String) command, new PluginCommand((String) command)));
        }
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        pluginLabel = name + " v" + description.get("version");
        plugin.init(this, name, new File(dir, "plugins/" + name), commands);
        plugin.onEnable();
    }

    // The console: one line at a time on this (the main) thread, ticking between them, until stop or end of input.
    public void run(InputStream input) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (!stopped) {
            String line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line != null) exec(line);
            tick();
        }
    }

    /**
     * Unlike Bukkit, whose server ticks on its own, the scheduler here only advances inside run's
     * loop or a wait, so an exec call alone runs no scheduled task.
     */
    private void tick() {
        while (!stopped && System.currentTimeMillis() >= nextTick) {
            nextTick += 50;
            scheduler.tick();
        }
    }

    private void pause(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        for (long now; (now = System.currentTimeMillis()) < end; tick()) {
            Thread.sleep(Math.max(0, Math.min(end, nextTick) - now));
        }
    }

    public void stop() throws InterruptedException {
        if (stopped) return;
        stopped = true;
        if (plugin != null) {
            plugin.getLogger().info("Disabling " + pluginLabel);
            plugin.onDisable();
        }
        scheduler.shutdown();
    }

    /**
     * Bukkit has no such console language; a first word that is not a verb here goes to
     * dispatchCommand as a server command.
     */
    public void exec(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            Player p = PLAYER_VERBS.contains(a[0]) ? Bukkit.getPlayerExact(a[1]) : null;
            if (PLAYER_VERBS.contains(a[0]) && p == null) {
                print(a[1] + " is not online");
                return;
            }
            switch (a[0]) {
                case "" -> { }
                case "stop" -> stop();
                case "wait" -> pause(Long.parseLong(a[1]));
                case "join" -> join(a[1], a.length > 2 ? a[2] : null);
                case "block" -> world.setBlock(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Material.valueOf(a[4]));
                case "op" -> p.setOp(true);
                case "set" -> set(p, a);
                case "move" -> move(p, a);
                case "attack" -> attack(p, a[2]);
                case "hurt" -> pluginManager.callEvent(new EntityDamageEvent(p));
                case "break" -> pluginManager.callEvent(new BlockBreakEvent(p));
                case "shoot" -> pluginManager.callEvent(new ProjectileLaunchEvent(new Arrow(p)));
                case "eat" -> pluginManager.callEvent(new PlayerItemConsumeEvent(p));
                case "pickup" -> pluginManager.callEvent(new EntityPickupItemEvent(p, new Item(new ItemStack(Material.valueOf(a[2])))));
                case "equip" -> p.getInventory().equip(new ItemStack(Material.valueOf(a[2])));
                case "chat" -> chat(p, line.trim().split("\\s+", 3)[2]);
                default -> dispatchCommand(console, line.trim());
            }
        } catch (Exception ex) {
            print("Could not run '" + line + "': " + ex);
        }
    }

    /**
     * Unlike Bukkit, which returns whether the command was found, this stub returns nothing and
     * just sends Unknown command.
     */
    public void dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) sender.sendMessage("Unknown command");
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void join(String name, String brand) {
        // Unlike Bukkit, which refuses a banned name during login with the ban's reason, this stub
        // only prints a line.
        if (banList.isBanned(name)) {
            print(name + " is banned from this server");
            return;
        }
        // Unlike Bukkit, no login event comes before the join event, and every player starts at
        // 0.5, 64, 0.5.
        Player p = new Player(name, new Location(world, 0.5, 64, 0.5, 0, 0));
        players.put(name.toLowerCase(Locale.ROOT), p);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        if (brand == null) return;
        // As a client sends it: a VarInt length, then the UTF-8 bytes.
        byte[] bytes = brand.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int n = bytes.length;
        for (; n > 0x7F; n >>>= 7) payload.write(n & 0x7F | 0x80);
        payload.write(n);
        payload.writeBytes(bytes);
        messenger.dispatchIncomingMessage(p, "minecraft:brand", payload.toByteArray());
    }

    private void set(Player p, String[] a) {
        boolean on = Boolean.parseBoolean(a[3]);
        switch (a[2]) {
            case "gamemode" -> p.setGameMode(GameMode.valueOf(a[3].toUpperCase(Locale.ROOT)));
            case "flight" -> p.setAllowFlight(on);
            case "gliding" -> p.setGliding(on);
            case "swimming" -> p.setSwimming(on);
            case "vehicle" -> p.setInsideVehicle(on);
            case "velocity" -> p.setVelocity(new Vector(Double.parseDouble(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5])));
            default -> print("Unknown key " + a[2]);
        }
    }

    // The last word, ground or air, says what the client claims; else the block under the destination tells.
    private void move(Player p, String[] a) {
        String last = a[a.length - 1];
        boolean claimed = last.equals("ground") || last.equals("air");
        boolean facing = a.length - (claimed ? 1 : 0) > 6;
        Location from = p.getLocation();
        Location to = new Location(world, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]),
                facing ? Float.parseFloat(a[5]) : from.getYaw(), facing ? Float.parseFloat(a[6]) : from.getPitch());
        p.setOnGround(claimed ? last.equals("ground") : to.clone().subtract(0, 1, 0).getBlock().getType().isSolid());
        PlayerMoveEvent event = new PlayerMoveEvent(p, from, to);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) p.teleport(to);
    }

    private void attack(Player p, String targetName) {
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) print(targetName + " is not online");
        else pluginManager.callEvent(new EntityDamageByEntityEvent(p, target));
    }

    private void chat(Player p, String text) {
        if (text.startsWith("/")) {
            // Unlike Bukkit, which fires PlayerCommandPreprocessEvent for a player's slash
            // command, this stub dispatches it directly.
            dispatchCommand(p, text.substring(1));
            return;
        }
        // Unlike Bukkit, where player chat fires this event off the main thread, this stub fires
        // it on the calling thread.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(p, text);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) print(p.getName() + " " + text);
    }
}
