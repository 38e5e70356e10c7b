/*
 * Watches player movement, combat, block breaking, arrows, eating, armor pickup and chat on a
 * Bukkit server, and turns suspicious patterns into a per-player violation score. Each detection
 * goes through recordCheckStreak, which calls handleViolation only after the check has fired a
 * configured number of times in a row; an event that does not fire the check resets its streak.
 * handleViolation adds a per-check weight to the score, records the check name, alerts and logs,
 * and flags and may kick once both score and distinct-check count reach their thresholds. A
 * repeating task lowers every score and streak, while kick counts persist in the config file and
 * lead to a timed name ban. All per-player state lives in concurrent maps keyed by UUID.
 */
package com;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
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
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * AegisAntiCheat
 *
 * - Per-check streak buffering (streak.*): a check must trigger N times consecutively
 *   before it counts; streaks decay over time.
 * - Timer detection uses interval windows: mean deviation and low stddev are both required.
 * - Per-check weighting of violation scores.
 * - Requires >= required-distinct-checks distinct checks before final flag/kick.
 */
public class AegisAntiCheat extends JavaPlugin implements Listener, PluginMessageListener {

    /**
     * Cached plugin configuration, replaced on reload; most thresholds are read from it at the
     * moment a check runs, so reloaded values apply at once, but the decay task keeps the interval
     * and amount it read when it was started.
     */
    private FileConfiguration config;

    // Score / flags
    private final Map<UUID, Double> violationScore = new ConcurrentHashMap<>();
    /**
     * Distinct check names that produced a confirmed violation since the score last decayed to
     * zero or the player was kicked or unflagged; its size is compared with
     * required-distinct-checks.
     */
    private final Map<UUID, Set<String>> violationTypes = new ConcurrentHashMap<>();
    /**
     * Membership means currently flagged; a true result from add marks the transition that bumps
     * flagCounts. Only a kick or unflagPlayer removes an entry, so decay alone does not clear a
     * flag.
     */
    private final Set<UUID> flaggedPlayers = ConcurrentHashMap.newKeySet();

    // Flag counts (number of times a player toggles from unflagged -> flagged)
    private final Map<UUID, Integer> flagCounts = new ConcurrentHashMap<>();

    // Kick count & punishments
    private final Map<UUID, Integer> kickCounts = new ConcurrentHashMap<>();

    // Client brand detection
    private final Map<UUID, String> clientBrand = new ConcurrentHashMap<>();

    // Check streak buffers: UUID -> (check -> consecutive count)
    private final Map<UUID, Map<String, Integer>> checkStreaks = new ConcurrentHashMap<>();

    // Tracking for checks
    private final Map<UUID, Long> airTime = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastPlaceTime = new ConcurrentHashMap<>();
    /**
     * Time of the previous player hit, used as the reference for the KillAura interval.
     */
    private final Map<UUID, Long> lastAttackTime = new ConcurrentHashMap<>();
    /**
     * Previous accepted move sample; speed is measured against this stored point and time rather
     * than against the event's own from location.
     */
    private final Map<UUID, Long> lastMoveTime = new ConcurrentHashMap<>();
    private final Map<UUID, Location> lastMoveLocation = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastTotem = new ConcurrentHashMap<>();
    /**
     * Written on every armor pickup; the AutoArmor decision itself is made by the delayed task in
     * onItemPickup.
     */
    private final Map<UUID, Long> lastArmorEquipTime = new ConcurrentHashMap<>();
    /**
     * Written after each counted break.
     */
    private final Map<UUID, Long> lastBreakTime = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastTeleportTime = new ConcurrentHashMap<>();

    // Combat/interaction trackers
    private final Map<UUID, Deque<Long>> attackTimestamps = new ConcurrentHashMap<>();
    /**
     * Arrow launch times; the handler drops entries older than 2000 ms so the size equals shots in
     * the last two seconds.
     */
    private final Map<UUID, Deque<Long>> arrowTimestamps = new ConcurrentHashMap<>();
    /**
     * Consume times; entries older than 3000 ms are dropped on each new consume.
     */
    private final Map<UUID, Deque<Long>> consumeTimestamps = new ConcurrentHashMap<>();
    /**
     * Break times within the last 2000 ms; FastBreak also filters this deque for its shorter
     * window.
     */
    private final Map<UUID, Deque<Long>> breakTimestamps = new ConcurrentHashMap<>();

    // Timer / jitter helpers
    private final Map<UUID, Deque<Long>> actionIntervals = new ConcurrentHashMap<>();
    /**
     * Absolute per-move yaw change in degrees, trimmed to the 40 newest samples; AimAssist reads
     * its spread.
     */
    private final Map<UUID, Deque<Float>> yawChanges = new ConcurrentHashMap<>();
    /**
     * Absolute per-move pitch change in degrees, kept to the same 40-sample cap as yaw.
     */
    private final Map<UUID, Deque<Float>> pitchChanges = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Long>> toolSwitchTimestamps = new ConcurrentHashMap<>();

    /**
     * Stays null if setupLogFile failed before assigning it, and logToFile then writes nothing.
     */
    private File logFile;
    /**
     * Kept so onDisable can stop the repeating decay timer.
     */
    private BukkitTask decayTask;

    /**
     * Blocks treated as passable by insideSolidBlock and nearSolidWall even though some report
     * isSolid.
     */
    private static final List<Material> CLIMBABLE = Arrays.asList(
            Material.LADDER, Material.VINE, Material.SCAFFOLDING, Material.SWEET_BERRY_BUSH
    );

    /**
     * setDefaultsIfMissing must run before anything reads thresholds, including the decay interval
     * and amount captured by startDecayTask.
     */
    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when no file exists yet; getConfig then loads it.
        saveDefaultConfig();
        config = getConfig();
        setDefaultsIfMissing();

        // Load persistent kick counts from config
        loadPersistentKickCounts();

        // Register events
        getServer().getPluginManager().registerEvents(this, this);

        setupLogFile();
        startDecayTask();

        // Register plugin messaging channel for client brand detection (best-effort)
        try {
            // Both the namespaced and the legacy brand channel names are registered and routed to
            // onPluginMessageReceived; if registration fails, brands simply stay Unknown.
            getServer().getMessenger().registerIncomingPluginChannel(this, "minecraft:brand", this);
            getServer().getMessenger().registerIncomingPluginChannel(this, "MC|Brand", this);
        } catch (Exception ex) {
            getLogger().warning("Brand channel registration failed: " + ex.getMessage());
        }

        // getCommand returns null when plugin.yml does not declare the command, so the executor is
        // only attached when it exists.
        if (getCommand("aegis") != null) {
            // handleAegisCommand returns true on every path, so Bukkit never prints the plugin.yml
            // usage text.
            getCommand("aegis").setExecutor((sender, cmd, label, args) -> handleAegisCommand(sender, args));
        } else {
            getLogger().warning("Command 'aegis' not found in plugin.yml");
        }

        getLogger().info("AegisAC v2.6-alpha enabled.");
    }

    @Override
    public void onDisable() {
        // The timer is stopped before kick counts are written so no decay run overlaps the save.
        if (decayTask != null) decayTask.cancel();
        // Writes every in-memory kick count; counts cleared earlier were already removed from the
        // config by the code that cleared them.
        savePersistentKickCounts();
        try {
            getServer().getMessenger().unregisterIncomingPluginChannel(this, "minecraft:brand", this);
            getServer().getMessenger().unregisterIncomingPluginChannel(this, "MC|Brand", this);
        } catch (Exception ignored) { }
        HandlerList.unregisterAll(this);
    }

    // ---------------- COMMAND HANDLER ----------------
    private boolean handleAegisCommand(CommandSender sender, String[] args) {
        // Either permission unlocks every subcommand, including unflag and resetkicks.
        if (!sender.hasPermission("aegis.admin") && !sender.hasPermission("aegis.reload")) {
            sender.sendMessage(ChatColor.RED + "[AegisAC] No permission.");
            return true;
        }
        // A bare /aegis only prints usage.
        if (args == null || args.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /aegis reload|status|info|unflag|resetkicks <player>");
            return true;
        }
        // Locale.ROOT lowercasing lets "RELOAD" or "Reload" match the same case.
        String sub = args[0].toLowerCase(Locale.ROOT);
        try {
            switch (sub) {
                case "reload" -> {
                    // reloadConfig rereads the file, so config must be reassigned to the fresh
                    // object before kick counts are reloaded.
                    reloadConfig();
                    config = getConfig();
                    // Loading only adds or overwrites positive counts; entries already in memory
                    // but absent from the file are kept.
                    loadPersistentKickCounts();
                    sender.sendMessage(ChatColor.GREEN + "[AegisAC] Reloaded.");
                }
                case "status" -> sender.sendMessage(ChatColor.GREEN + "[AegisAC] Enabled. Flag threshold: " + config.getDouble("flag-threshold"));
                case "unflag" -> {
                    if (args.length < 2) { sender.sendMessage(ChatColor.YELLOW + "Usage: /aegis unflag <player>"); return true; }
                    // Resolves an online player only, so an offline player cannot be unflagged,
                    // reset or inspected by name here.
                    Player t = Bukkit.getPlayer(args[1]);
                    if (t == null) { sender.sendMessage(ChatColor.RED + "Player not found."); return true; }
                    unflagPlayer(t.getUniqueId());
                    sender.sendMessage(ChatColor.GREEN + "Player " + t.getName() + " unflagged.");
                }
                case "resetkicks" -> {
                    if (args.length < 2) { sender.sendMessage(ChatColor.YELLOW + "Usage: /aegis resetkicks <player>"); return true; }
                    Player t = Bukkit.getPlayer(args[1]);
                    if (t == null) { sender.sendMessage(ChatColor.RED + "Player not found."); return true; }
                    resetKickCount(t.getUniqueId());
                    sender.sendMessage(ChatColor.GREEN + "Kick count reset for " + t.getName());
                }
                case "info" -> {
                    if (args.length < 2) { sender.sendMessage(ChatColor.YELLOW + "Usage: /aegis info <player>"); return true; }
                    Player t = Bukkit.getPlayer(args[1]);
                    if (t == null) { sender.sendMessage(ChatColor.RED + "Player not found."); return true; }
                    sendDiagnostics(sender, t.getUniqueId());
                }
                default -> sender.sendMessage(ChatColor.YELLOW + "Usage: /aegis reload|status|info|unflag|resetkicks <player>");
            }
        } catch (Exception ex) {
            // Any runtime failure in a subcommand is reported to the sender and logged instead of
            // propagating to the command system.
            sender.sendMessage(ChatColor.RED + "AegisAC: command failed: " + ex.getMessage());
            getLogger().warning("Aegis command error: " + ex.getMessage());
        }
        return true;
    }

    // ---------------- DEFAULT CONFIG ----------------
    private void setDefaultsIfMissing() {
        // addDefault only registers fallback values; copyDefaults at the end writes the missing
        // ones into the saved file.
        config.addDefault("alerts", true);
        config.addDefault("flag-threshold", 10.0);
        // Required distinct checks
        config.addDefault("required-distinct-checks", 2);

        config.addDefault("decay-interval-seconds", 30);
        config.addDefault("decay-amount", 0.5);

        config.addDefault("kick-enabled", true);
        config.addDefault("kick-flag-count", 10);
        config.addDefault("kick-violation-threshold", 36.0);

        // PUNISHMENT DEFAULTS: 5 kicks -> ban 3 days
        config.addDefault("ban.enabled", true);
        config.addDefault("ban.kicks-to-ban", 5);
        config.addDefault("ban.days-duration", 3);
        config.addDefault("ban.reason", "Unfair Advantage");

        // Client join alerts
        config.addDefault("client-join-alerts.enabled", true);
        config.addDefault("client-join-alerts.delay-ticks", 20);

        // Timer defaults
        config.addDefault("timer-interval-samples", 16);
        config.addDefault("timer-deviation-threshold-ms", 24); // min deviation of the mean interval from 50 ms
        config.addDefault("timer-stddev-threshold-ms", 6);     // max interval stddev (low jitter)
        config.addDefault("timer-confirm-streak", 3);
        config.addDefault("timer-min-speed-threshold-bps", 0.3);

        // Per-check streak thresholds configurable (check-name => required consecutive count)
        config.addDefault("streak.FastBreak", 2);
        config.addDefault("streak.Nuker", 2);
        config.addDefault("streak.AutoClicker", 3);
        config.addDefault("streak.Timer", 4);
        config.addDefault("streak.Speed", 3);
        config.addDefault("streak.Fly", 3);
        config.addDefault("streak.KillAura", 3);
        config.addDefault("streak.AimAssist", 4);
        config.addDefault("streak.VelocitySpoof", 3);
        config.addDefault("streak.VClip", 4);
        config.addDefault("streak.AutoBlock", 3);
        config.addDefault("streak.AutoTool", 2);

        // Defaults for other checks
        config.addDefault("speed-threshold-bps", 8.0);
        config.addDefault("autoclicker-cps-threshold", 22.0);
        config.addDefault("autoclicker-window-ms", 1000);
        config.addDefault("fastbreak-breaks-per-window", 6);
        config.addDefault("fastbreak-window-ms", 500);
        config.addDefault("nuker-breaks-per-2s", 76);
        config.addDefault("reach-limit", 4.0);
        config.addDefault("killaura-hit-delay-ms", 160);
        config.addDefault("fly-threshold-ms", 1800);
        config.addDefault("elytra-speed-threshold-bps", 26.0);
        config.addDefault("velocity-delay-ticks", 12);
        config.addDefault("autotool-switch-window-ms", 800);
        config.addDefault("autotool-switch-threshold", 3);

        // Violation weight defaults
        if (config.getConfigurationSection("violation-weight") == null) {
            config.createSection("violation-weight");
        }
        // These are written as real values rather than defaults, so config.contains becomes true
        // and getWeight returns them before reaching its switch.
        setDefaultIfMissingDouble("violation-weight.Timer", 1.4);
        setDefaultIfMissingDouble("violation-weight.AimAssist", 2.6);
        setDefaultIfMissingDouble("violation-weight.VelocitySpoof", 2.2);
        setDefaultIfMissingDouble("violation-weight.VClip", 2.2);
        setDefaultIfMissingDouble("violation-weight.AutoBlock", 1.6);
        setDefaultIfMissingDouble("violation-weight.AutoTool", 1.2);

        // copyDefaults makes every registered default appear in the saved file, so an admin can
        // see and edit all keys.
        config.options().copyDefaults(true);
        saveConfig();
    }

    /**
     * Sets a real value only when the path is absent, leaving any value an admin already chose
     * untouched.
     */
    private void setDefaultIfMissingDouble(String path, double value) {
        if (!config.contains(path)) config.set(path, value);
    }

    /**
     * Creates the data folder's logs/violations.log; failures are logged and the plugin keeps
     * running without a file log if logFile was never assigned.
     */
    private void setupLogFile() {
        try {
            File folder = new File(getDataFolder(), "logs");
            if (!folder.exists())
                if (!folder.mkdirs()) getLogger().warning("Could not create logs directory");
            logFile = new File(folder, "violations.log");
            if (!logFile.exists()) logFile.createNewFile();
        } catch (Exception ex) {
            getLogger().warning("Failed to setup log file: " + ex.getMessage());
        }
    }

    /**
     * synchronized serialises appends, since callers include delayed tasks and the asynchronous
     * chat handler; each call reopens the file in append mode and prefixes the line with an
     * ISO-8601 UTC instant.
     */
    private synchronized void logToFile(String line) {
        if (logFile == null) return;
        try (FileWriter fw = new FileWriter(logFile, true)) {
            fw.write("[" + Instant.now() + "] " + line + System.lineSeparator());
        } catch (IOException e) {
            getLogger().warning("Failed to write log: " + e.getMessage());
        }
    }

    /**
     * Runs on the main thread every interval seconds, converted to ticks at 20 per second. With
     * defaults, 30 s becomes 600 ticks and a score of 10 loses 0.5 per run, reaching zero after 20
     * runs, about ten minutes.
     */
    private void startDecayTask() {
        // Clamped to at least one second so the timer period is never zero ticks.
        int interval = Math.max(1, config.getInt("decay-interval-seconds"));
        double decay = config.getDouble("decay-amount");
        decayTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            try {
                // Iterates over a copy of the keys so entries can be removed inside the loop;
                // streaks are only decayed for players that currently have a score entry.
                for (UUID id : new HashSet<>(violationScore.keySet())) {
                    double v = violationScore.getOrDefault(id, 0.0) - decay;
                    // Once the score reaches zero the distinct-check set is dropped too, so the
                    // required-distinct-checks count starts over.
                    if (v <= 0) {
                        violationScore.remove(id);
                        violationTypes.remove(id);
                    } else violationScore.put(id, v);

                    // decay streak counters a bit too (each decay cycle reduces streak by 1)
                    Map<String, Integer> streak = checkStreaks.get(id);
                    if (streak != null) {
                        for (String k : new ArrayList<>(streak.keySet())) {
                            // Each run lowers every streak by one; a Timer streak of 3 under a
                            // threshold of 4 drops to 2, and a streak reaching 0 is removed.
                            int val = Math.max(0, streak.getOrDefault(k, 0) - 1);
                            if (val == 0) streak.remove(k); else streak.put(k, val);
                        }
                    }
                }
            } catch (Exception ex) {
                getLogger().warning("Error in decay task: " + ex.getMessage());
            }
        }, 20L * interval, 20L * interval);
    }

    // ---------------- WEBHOOK SUPPORT ----------------
    private void notifyWebhook(String title, String content) {
        if (!config.getBoolean("webhook.enabled", false)) return;
        // A missing or blank url turns webhook sending off even when webhook.enabled is true.
        String url = config.getString("webhook.url", "").trim();
        if (url.isEmpty()) return;

        boolean notifyFlag = config.getBoolean("webhook.notify_on_flag", true);
        boolean notifyKick = config.getBoolean("webhook.notify_on_kick", true);
        boolean notifyJoin = config.getBoolean("webhook.notify_on_join", true);

        boolean isKick = title != null && title.toLowerCase(Locale.ROOT).contains("kick");
        boolean isJoin = title != null && title.toLowerCase(Locale.ROOT).contains("joined");

        if (isKick && !notifyKick) return;
        if (isJoin && !notifyJoin) return;
        if (!isKick && !isJoin && !notifyFlag) return;

        // Username and avatar are read here on the calling thread and captured by the async task.
        String username = config.getString("webhook.username", "AegisAC");
        String avatar = config.getString("webhook.avatar_url", "");

        // The HTTP request runs on an async scheduler thread so a slow endpoint does not stall the
        // server tick.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            HttpURLConnection conn = null;
            try {
                URL u = new URL(url);
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                // The JSON body is assembled by hand; every inserted string goes through
                // escapeJson, and the avatar_url field is included only when an avatar is
                // configured. The title and content are joined by a newline into the message text.
                String json = "{"
                        + "\"username\":\"" + escapeJson(username) + "\","
                        + ((avatar != null && !avatar.isEmpty()) ? "\"avatar_url\":\"" + escapeJson(avatar) + "\"," : "")
                        + "\"content\":\"" + escapeJson(title + "\n" + content) + "\""
                        + "}";

                byte[] out = json.getBytes(StandardCharsets.UTF_8);
                // Declares the exact body length so the request is sent with a Content-Length
                // header rather than chunked.
                conn.setFixedLengthStreamingMode(out.length);
                conn.connect();
                try (OutputStream os = new BufferedOutputStream(conn.getOutputStream())) {
                    os.write(out);
                }
                // Reading the response code completes the exchange; a non-2xx status is only
                // logged, with no retry.
                int responseCode = conn.getResponseCode();
                if (responseCode < 200 || responseCode >= 300) {
                    getLogger().warning("Discord webhook returned HTTP " + responseCode);
                }
            } catch (Exception ex) {
                getLogger().warning("Failed to send Discord webhook: " + ex.getMessage());
            } finally {
                // Disconnect runs in finally so the connection is released after success or
                // failure.
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled; the text a"b becomes a\"b, and a line break becomes \n. Null yields an empty
     * string.
     */
    private String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    // ---------------- UTILS ----------------
    public void alertAdmins(String msg) {
        if (msg == null) return;
        if (!config.getBoolean("alerts", true)) return;
        for (Player admin : Bukkit.getOnlinePlayers()) {
            if (admin.hasPermission("aegis.alerts") || admin.hasPermission("aegis.admin")) {
                // A failure to message one admin is swallowed so the remaining admins still
                // receive the alert.
                try { admin.sendMessage(ChatColor.RED + "[AegisAC] " + ChatColor.GRAY + msg); } catch (Exception ignored) { }
            }
        }
        getLogger().info("[AegisAC] " + msg);
    }

    /**
     * A null player counts as ignored; otherwise bypass permission, allowed flight, creative mode
     * or riding a vehicle exempts the player from the checks that consult this.
     */
    private boolean shouldIgnore(Player p) {
        if (p == null) return true;
        return p.hasPermission("aegis.bypass") || p.getAllowFlight() || p.getGameMode() == GameMode.CREATIVE || p.isInsideVehicle();
    }

    // weight lookup
    private double getWeight(String reason) {
        String path = "violation-weight." + reason;
        if (config.contains(path)) return config.getDouble(path);
        // defaults (match config set)
        switch (reason) {
            case "Timer": return config.getDouble("violation-weight.Timer", 1.4);
            case "AimAssist": return config.getDouble("violation-weight.AimAssist", 2.6);
            case "VelocitySpoof": return config.getDouble("violation-weight.VelocitySpoof", 2.2);
            case "VClip": return config.getDouble("violation-weight.VClip", 2.2);
            case "AutoBlock": return config.getDouble("violation-weight.AutoBlock", 1.6);
            case "AutoTool": return config.getDouble("violation-weight.AutoTool", 1.2);
            default: return 1.0;
        }
    }

    // streak-aware increments per-check
    private int getStreakThreshold(String check) {
        String path = "streak." + check;
        return Math.max(1, config.getInt(path, 1));
    }

    /**
     * Increments the check's consecutive count and, on reaching the threshold, stores 0 and
     * reports one violation. With Speed at threshold 3, three fast moves in a row give counts 1,
     * 2, 3 and one violation; a normal move in between removes the count, so counting restarts at
     * 1.
     */
    private void recordCheckStreak(Player p, String check) {
        if (p == null || check == null) return;
        UUID id = p.getUniqueId();
        // The inner map is concurrent because decay, move, combat and delayed tasks all update the
        // same player's streaks.
        checkStreaks.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        Map<String, Integer> map = checkStreaks.get(id);
        int cur = map.getOrDefault(check, 0) + 1;
        map.put(check, cur);
        int threshold = getStreakThreshold(check);
        if (cur >= threshold) {
            // confirmed per-check; reset streak and call handleViolation
            map.put(check, 0);
            handleViolation(p, check);
        }
    }

    /**
     * Removes the entry outright, unlike a confirmed streak, which is stored as 0.
     */
    private void resetCheckStreak(UUID id, String check) {
        Map<String, Integer> map = checkStreaks.get(id);
        if (map == null) return;
        map.remove(check);
    }

    // ---------------- CLIENT BRAND DETECTION ----------------
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (player == null || message == null) return;
        try {
            String brand = "";
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
                brand = in.readUTF();
            } catch (Exception ex) {
                brand = new String(message, StandardCharsets.UTF_8).trim();
            }
            String normalized = mapBrandToClient(brand);
            clientBrand.put(player.getUniqueId(), normalized);
            logToFile("BRAND: " + player.getName() + " -> " + brand);
        } catch (Exception ex) {
            getLogger().warning("Failed to parse brand message: " + ex.getMessage());
        }
    }

    /**
     * The first matching substring in the listed order decides, so "fabric-forge" maps to Fabric;
     * null or blank gives Unknown, and an unmatched brand is returned unchanged in its original
     * case.
     */
    private String mapBrandToClient(String brand) {
        if (brand == null || brand.isBlank()) return "Unknown";
        String b = brand.toLowerCase(Locale.ROOT);
        if (b.contains("fabric")) return "Fabric";
        if (b.contains("forge") || b.contains("fml")) return "Forge";
        if (b.contains("meteor")) return "Meteor";
        if (b.contains("lunar")) return "Lunar";
        if (b.contains("badlion")) return "Badlion";
        if (b.contains("vanilla") || b.contains("minecraft")) return "Vanilla";
        return brand;
    }

    // ---------------- PLAYER JOIN ----------------
    @EventHandler(ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        int delay = Math.max(1, config.getInt("client-join-alerts.delay-ticks"));
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // The player may have left during the delay, in which case nothing is announced or
            // logged.
            if (!p.isOnline()) return;
            String client = clientBrand.getOrDefault(p.getUniqueId(), "Unknown");
            String msg = p.getName() + " joined using " + client;
            if (config.getBoolean("client-join-alerts.enabled", true)) {
                alertAdmins(msg);
            }
            // The join line is written to the log even when join alerts are disabled.
            logToFile("JOIN: " + p.getName() + " client=" + client);
            if (config.getBoolean("webhook.enabled", false) && config.getBoolean("webhook.notify_on_join", true)) {
                notifyWebhook("Player Joined: " + p.getName(), "Client: " + client);
            }
        }, delay);
    }

    // ---------------- MOVEMENT-RELATED CHECKS + TIMER (window-based) ----------------
    @EventHandler(ignoreCancelled = true)
    public void onMoveTrackAir(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        UUID id = p.getUniqueId();
        if (!p.isOnGround()) airTime.putIfAbsent(id, System.currentTimeMillis());
        else airTime.remove(id);
    }

    /**
     * Every move event runs each check and, when it does not fire, resets that check's streak, so
     * a streak counts consecutive move events that fired.
     */
    @EventHandler(ignoreCancelled = true)
    public void onMoveChecks(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        UUID id = p.getUniqueId();
        long now = System.currentTimeMillis();
        Location to = e.getTo();
        Location from = e.getFrom();
        if (to == null || from == null) return;

        // record yaw/pitch changes
        float yawDiff = Math.abs(normalizeAngle(to.getYaw() - from.getYaw()));
        float pitchDiff = Math.abs(normalizeAngle(to.getPitch() - from.getPitch()));
        yawChanges.computeIfAbsent(id, k -> new ArrayDeque<>()).addLast(yawDiff);
        pitchChanges.computeIfAbsent(id, k -> new ArrayDeque<>()).addLast(pitchDiff);
        // Both deques are trimmed from the front to the 40 newest samples.
        Deque<Float> yq = yawChanges.get(id);
        while (yq != null && yq.size() > 40) yq.pollFirst();
        Deque<Float> pq = pitchChanges.get(id);
        while (pq != null && pq.size() > 40) pq.pollFirst();

        Location prev = lastMoveLocation.get(id);
        Long prevTime = lastMoveTime.get(id);
        // A clone is stored because Bukkit locations are mutable and the event's object may change
        // after the handler returns.
        lastMoveLocation.put(id, to.clone());
        lastMoveTime.put(id, now);
        // The first move for a player only seeds the previous sample.
        if (prev == null || prevTime == null) return;
        long dt = now - prevTime;
        // Two samples in the same millisecond are skipped to avoid a zero time base; the Timer
        // window is not updated for such an event either.
        if (dt < 1) return;

        double dx = to.getX() - prev.getX();
        double dz = to.getZ() - prev.getZ();
        // Only horizontal distance counts toward speed; 0.5 blocks in 50 ms gives 10 blocks per
        // second, above the default 8.
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double dtSec = Math.max(0.001, dt / 1000.0);
        double speedBps = horizontal / dtSec;

        // Speed
        if (speedBps > config.getDouble("speed-threshold-bps") && !shouldIgnore(p)) recordCheckStreak(p, "Speed");
        else resetCheckStreak(id, "Speed");

        // Fly (airborne hanging)
        double dy = to.getY() - prev.getY();
        // A player with no airTime entry counts as on the ground, giving inAir 0.
        long airSince = airTime.getOrDefault(id, now);
        long inAir = now - airSince;
        // Fly fires only for a move with no vertical change while airborne longer than
        // fly-threshold-ms, for example hovering at one height for two seconds under the 1800 ms
        // default.
        if (!p.isOnGround() && Math.abs(dy) < 1e-6 && inAir > config.getInt("fly-threshold-ms") && !shouldIgnore(p)) recordCheckStreak(p, "Fly");
        else resetCheckStreak(id, "Fly");

        // Spider
        double verticalPerTick = dy / (Math.max(1, dt) / 50.0);
        // The radius is clamped to at least 1 so nearSolidWall always inspects the eight
        // neighbouring columns or more.
        if (!shouldIgnore(p) && verticalPerTick > config.getDouble("spider-vertical-threshold") && nearSolidWall(to, Math.max(1, config.getInt("spider-near-wall-radius")))) recordCheckStreak(p, "Spider");
        else resetCheckStreak(id, "Spider");

        // Jesus
        boolean feetInWater = isInLiquid(to.clone().subtract(0, 0.1, 0));
        double vertVel = p.getVelocity().getY();
        if (feetInWater && !p.isSwimming() && !p.isOnGround() && Math.abs(vertVel) < config.getDouble("jesus-vertical-tolerance") && inAir > config.getInt("jesus-min-air-ms") && !shouldIgnore(p)) recordCheckStreak(p, "Jesus");
        else resetCheckStreak(id, "Jesus");

        // Phase / NoClip
        if (!shouldIgnore(p) && insideSolidBlock(p)) {
            long insideSince = airTime.getOrDefault(id, now);
            long insideTime = now - insideSince;
            if (insideTime > config.getInt("phase-inside-block-threshold-ms")) recordCheckStreak(p, "Phase");
            else resetCheckStreak(id, "Phase");
        } else resetCheckStreak(id, "Phase");

        // Elytra Fly
        if (p.isGliding() && !shouldIgnore(p) && speedBps > config.getDouble("elytra-speed-threshold-bps")) recordCheckStreak(p, "Elytra");
        else resetCheckStreak(id, "Elytra");

        // VClip/PhaseTeleport
        double vertAbs = Math.abs(to.getY() - prev.getY());
        if (!shouldIgnore(p) && vertAbs > config.getDouble("phase-teleport-distance")) recordCheckStreak(p, "VClip");
        else resetCheckStreak(id, "VClip");

        // Timer: window-based statistical check
        // Build interval deque of recent movement samples (we will store timestamps and compute intervals)
        Deque<Long> dq = actionIntervals.computeIfAbsent(id, k -> new ArrayDeque<>());
        dq.addLast(now);
        int samples = Math.max(3, config.getInt("timer-interval-samples"));
        while (dq.size() > samples) dq.pollFirst();
        // Statistics are only computed once the window is full, so each player's first samples
        // never count.
        if (dq.size() == samples) {
            // compute intervals
            long[] intervals = new long[samples - 1];
            Long prevTs = null;
            int idx = 0;
            for (Long t : dq) {
                if (prevTs != null) intervals[idx++] = t - prevTs;
                prevTs = t;
            }
            if (idx == intervals.length) {
                double sum = 0;
                for (long it : intervals) sum += it;
                // Population mean and standard deviation of the intervals, compared with 50 ms,
                // one server tick. Fifteen intervals of exactly 25 ms give mean 25, stddev 0 and
                // deviation 25, which meets the default 24 and fires; intervals of 50 ms give
                // deviation 0 and reset.
                double mean = sum / intervals.length;
                // stddev
                double var = 0;
                for (long it : intervals) var += (it - mean) * (it - mean);
                double stddev = Math.sqrt(var / intervals.length);
                double meanDev = Math.abs(mean - 50.0);
                double meanThreshold = Math.max(1, config.getDouble("timer-deviation-threshold-ms"));
                // Thresholds are clamped so a zero or negative setting cannot make the test
                // trivially true.
                double stddevThreshold = Math.max(0.5, config.getDouble("timer-stddev-threshold-ms"));

                boolean envOK = !p.isInsideVehicle() && !p.isGliding() && !isInLiquid(to) && !shouldIgnore(p);
                // The floor of 0.5 wins over the default 0.3, so with defaults the Timer check
                // only runs while the player moves at 0.5 blocks per second or slower.
                boolean speedCalm = speedBps <= Math.max(0.5, config.getDouble("timer-min-speed-threshold-bps"));
                // require both meanDev and low stddev (stable over window) before counting
                if (envOK && speedCalm && meanDev >= meanThreshold && stddev <= stddevThreshold) {
                    recordCheckStreak(p, "Timer");
                } else {
                    resetCheckStreak(id, "Timer");
                }
            }
        }
    }

    // ---------------- COMBAT ----------------
    @EventHandler(ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player)) return;
        Player attacker = (Player) e.getDamager();
        if (attacker == null) return;
        UUID id = attacker.getUniqueId();
        long now = System.currentTimeMillis();

        // AutoClicker rate
        Deque<Long> dq = attackTimestamps.computeIfAbsent(id, k -> new ArrayDeque<>());
        dq.addLast(now);
        long window = Math.max(100, config.getInt("autoclicker-window-ms"));
        while (!dq.isEmpty() && now - dq.peekFirst() > window) dq.pollFirst();
        double cps = dq.size() * (1000.0 / Math.max(1, window));
        if (cps > config.getDouble("autoclicker-cps-threshold") && !shouldIgnore(attacker)) recordCheckStreak(attacker, "AutoClicker");
        else resetCheckStreak(id, "AutoClicker");

        // KillAura (too-fast hit)
        long last = lastAttackTime.getOrDefault(id, 0L);
        if (now - last < config.getInt("killaura-hit-delay-ms")) recordCheckStreak(attacker, "KillAura");
        else resetCheckStreak(id, "KillAura");
        lastAttackTime.put(id, now);

        // Reach + Aim checks
        if (e.getEntity() instanceof Player victim) {
            // Distance between the two players' feet positions, not eye to hitbox.
            double reach = attacker.getLocation().distance(victim.getLocation());
            if (reach > config.getDouble("reach-limit") && !shouldIgnore(attacker)) recordCheckStreak(attacker, "Reach");
            else resetCheckStreak(id, "Reach");

            // getOrDefault with a fresh deque does not store it, and the test needs at least 8
            // rotation samples of each kind before judging.
            Deque<Float> yq = yawChanges.getOrDefault(id, new ArrayDeque<>());
            Deque<Float> pq = pitchChanges.getOrDefault(id, new ArrayDeque<>());
            if (yq.size() >= 8 && pq.size() >= 8) {
                double yawStd = stddevFloats(yq);
                double pitchStd = stddevFloats(pq);
                // Fires when both the yaw and pitch changes over the last up to 40 moves vary by
                // less than one degree.
                if (yawStd < 1.0 && pitchStd < 1.0 && !shouldIgnore(attacker)) {
                    recordCheckStreak(attacker, "AimAssist");
                } else resetCheckStreak(id, "AimAssist");
            }
        }
    }

    // ---------------- VELOCITY / KNOCKBACK ----------------
    @EventHandler(ignoreCancelled = true)
    public void onKnockback(EntityDamageEvent e) {
        // Only damage from an entity (a hit, an arrow, an explosion) knocks back.
        if (!(e instanceof EntityDamageByEntityEvent) || !(e.getEntity() instanceof Player)) return;
        // The velocity is sampled now and again after velocity-delay-ticks, 12 by default or about
        // 0.6 s; an equal vector counts toward VelocitySpoof and any change resets it.
        Player p = (Player) e.getEntity();
        Vector before = p.getVelocity();
        int delay = Math.max(1, config.getInt("velocity-delay-ticks"));
        Bukkit.getScheduler().runTaskLater(this, () -> {
            try {
                // The player may have logged out before the delayed comparison runs.
                if (!p.isOnline()) return;
                Vector after = p.getVelocity();
                if (before.equals(after) && !shouldIgnore(p)) recordCheckStreak(p, "VelocitySpoof");
                else resetCheckStreak(p.getUniqueId(), "VelocitySpoof");
            } catch (Exception ex) {
                getLogger().warning("Error in knockback check: " + ex.getMessage());
            }
        }, delay);
    }

    // ---------------- BLOCK BREAK ----------------
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent e) {
        // Ignored players return before their break history is updated, so their breaks are never
        // counted.
        Player p = e.getPlayer();
        if (p == null || shouldIgnore(p)) return;
        UUID id = p.getUniqueId();
        long now = System.currentTimeMillis();

        // Nuker
        Deque<Long> dq = breakTimestamps.computeIfAbsent(id, k -> new ArrayDeque<>());
        dq.addLast(now);
        while (!dq.isEmpty() && now - dq.peekFirst() > 2000) dq.pollFirst();
        int breaks = dq.size();
        if (breaks > config.getInt("nuker-breaks-per-2s")) recordCheckStreak(p, "Nuker");
        else resetCheckStreak(id, "Nuker");

        // FastBreak rapid short window
        int fastWindow = Math.max(50, config.getInt("fastbreak-window-ms"));
        int fastLimit = Math.max(1, config.getInt("fastbreak-breaks-per-window"));
        Deque<Long> fastDeque = new ArrayDeque<>();
        for (Long t : dq) if (now - t <= fastWindow) fastDeque.addLast(t);
        if (fastDeque.size() >= fastLimit) recordCheckStreak(p, "FastBreak");
        else resetCheckStreak(id, "FastBreak");

        lastBreakTime.put(id, now);
    }

    // ---------------- BOW / PROJECTILE / CONSUME ----------------
    @EventHandler(ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent e) {
        // Only arrows whose shooter is a player are counted.
        if (!(e.getEntity() instanceof Arrow)) return;
        if (!(e.getEntity().getShooter() instanceof Player p)) return;
        if (p == null || shouldIgnore(p)) return;
        long now = System.currentTimeMillis();
        Deque<Long> dq = arrowTimestamps.computeIfAbsent(p.getUniqueId(), k -> new ArrayDeque<>());
        dq.addLast(now);
        while (!dq.isEmpty() && now - dq.peekFirst() > 2000) dq.pollFirst();
        // Fires when more arrows than fastbow-shots-per-2s were launched in the last two seconds.
        if (dq.size() > config.getInt("fastbow-shots-per-2s")) recordCheckStreak(p, "FastBow");
        else resetCheckStreak(p.getUniqueId(), "FastBow");
    }

    @EventHandler(ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent e) {
        Player p = e.getPlayer();
        if (p == null || shouldIgnore(p)) return;
        long now = System.currentTimeMillis();
        Deque<Long> dq = consumeTimestamps.computeIfAbsent(p.getUniqueId(), k -> new ArrayDeque<>());
        dq.addLast(now);
        while (!dq.isEmpty() && now - dq.peekFirst() > 3000) dq.pollFirst();
        // Fires when more items than fastconsume-per-3s were consumed in the last three seconds.
        if (dq.size() > config.getInt("fastconsume-per-3s")) recordCheckStreak(p, "FastConsume");
        else resetCheckStreak(p.getUniqueId(), "FastConsume");
    }

    // ---------------- ARMOR PICKUP / AUTO ARMOR ----------------
    @EventHandler(ignoreCancelled = true)
    public void onItemPickup(EntityPickupItemEvent e) {
        // Only armor items picked up by players are checked; two ticks later the task tests
        // whether a worn slot holds the same material.
        if (!(e.getEntity() instanceof Player)) return;
        Player p = (Player) e.getEntity();
        if (p == null || shouldIgnore(p)) return;
        Item item = e.getItem();
        if (item == null) return;
        ItemStack stack = item.getItemStack();
        if (stack == null) return;
        Material mat = stack.getType();
        if (!isArmorMaterial(mat)) return;
        UUID id = p.getUniqueId();
        lastArmorEquipTime.put(id, System.currentTimeMillis());
        Bukkit.getScheduler().runTaskLater(this, () -> {
            try {
                if (!p.isOnline()) return;
                if (shouldIgnore(p)) return;
                // Matches on material type alone across the four armor slots.
                boolean equipped = checkEquippedArmor(p, mat);
                if (equipped) {
                    // picked-up armor already worn shortly after pickup counts toward the AutoArmor streak
                    recordCheckStreak(p, "AutoArmor");
                } else {
                    resetCheckStreak(id, "AutoArmor");
                }
            } catch (Exception ex) {
                getLogger().warning("AutoArmor check error: " + ex.getMessage());
            }
        }, 2L);
    }

    // ---------------- CHAT: BAD WORD KICK ----------------
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onPlayerChat(AsyncPlayerChatEvent e) {
        if (e == null) return;
        Player p = e.getPlayer();
        if (p == null) return;
        // Exempt permission holders skip the blacklist entirely.
        if (p.hasPermission("aegis.chat.bypass") || p.hasPermission("aegis.kick.exempt") || p.hasPermission("aegis.admin")) return;
        if (!config.getBoolean("chat-blacklist-kick-enabled", true)) return;
        String message = e.getMessage();
        if (message == null || message.isEmpty()) return;

        for (String token : config.getStringList("chat-blacklist")) {
            if (token == null) continue;
            String t = token.toLowerCase(Locale.ROOT).trim();
            if (t.isEmpty()) continue;
            if (message.toLowerCase(Locale.ROOT).contains(t)) {
                e.setCancelled(true);
                String kickMsg = config.getString("chat-blacklist-kick-message", "You cannot use this command.");
                logToFile("CHAT KICK: " + p.getName() + " message matched: " + t);
                alertAdmins(p.getName() + " kicked for blacklisted phrase.");
                if (config.getBoolean("webhook.enabled", false) && config.getBoolean("webhook.notify_on_kick", true)) {
                    notifyWebhook("Chat Kick: " + p.getName(), "Message: " + message);
                }
                final String playerName = p.getName();
                Bukkit.getScheduler().runTask(this, () -> {
                    try {
                        Player np = Bukkit.getPlayerExact(playerName);
                        if (np != null && np.isOnline()) np.kickPlayer(ChatColor.RED + kickMsg);
                    } catch (Exception ex) {
                        getLogger().warning("Failed to kick player for chat: " + ex.getMessage());
                    }
                });
                // The kick count is raised immediately, before the scheduled kick has run.
                incrementKickCountAndMaybeBan(p.getUniqueId(), p.getName());
                return;
            }
        }
    }

    // ---------------- CENTRAL VIOLATION HANDLER ----------------
    private synchronized void handleViolation(Player p, String reason) {
        if (p == null) return;
        // Exemption is checked again because delayed checks report after conditions may have
        // changed.
        if (shouldIgnore(p)) return;
        UUID id = p.getUniqueId();

        // Add weighted score (per-check weighting)
        double weight = getWeight(reason);
        double newScore = violationScore.getOrDefault(id, 0.0) + weight;
        violationScore.put(id, newScore);

        // Track distinct check that fired
        violationTypes.computeIfAbsent(id, k -> Collections.synchronizedSet(new HashSet<>())).add(reason);

        // The distinct count is read after adding the current reason, so a violation can itself
        // satisfy the requirement.
        int distinct = violationTypes.getOrDefault(id, Collections.emptySet()).size();
        double flagThreshold = config.getDouble("flag-threshold");
        int requiredDistinct = Math.max(1, config.getInt("required-distinct-checks"));

        String shortMsg = p.getName() + " -> " + reason + " (+" + weight + ") score=" + String.format("%.2f", newScore) + " distinct=" + distinct + "/" + requiredDistinct + " flagThreshold=" + flagThreshold;
        alertAdmins(shortMsg);
        logToFile(shortMsg);

        // Final flagging requires BOTH score threshold and distinct checks count
        if (newScore >= flagThreshold && distinct >= requiredDistinct) {
            // add returns true only on the unflagged-to-flagged transition, so flagCounts rises
            // once per transition; while still flagged, later violations skip the alert but still
            // reach evaluateKick.
            boolean newlyFlagged = flaggedPlayers.add(id);
            if (newlyFlagged) {
                int prev = flagCounts.getOrDefault(id, 0);
                flagCounts.put(id, prev + 1);
                String m = p.getName() + " flagged as suspicious (score=" + String.format("%.2f", newScore) + ").";
                alertAdmins(m);
                logToFile(m);
                if (config.getBoolean("webhook.enabled", false) && config.getBoolean("webhook.notify_on_flag", true)) {
                    notifyWebhook("Player Flagged: " + p.getName(), shortMsg);
                }
            }
            evaluateKick(p, id, newScore);
        }
    }

    // ---------------- KICK LOGIC ----------------
    private void evaluateKick(Player p, UUID id, double currentScore) {
        if (p == null) return;
        if (!config.getBoolean("kick-enabled")) return;
        if (p.hasPermission("aegis.kick.exempt") || p.hasPermission("aegis.admin")) return;

        int kickFlagCount = Math.max(1, config.getInt("kick-flag-count"));
        double kickScore = config.getDouble("kick-violation-threshold");

        int playerFlagCount = flagCounts.getOrDefault(id, 0);
        int distinct = violationTypes.getOrDefault(id, Collections.emptySet()).size();
        int requiredDistinct = Math.max(1, config.getInt("required-distinct-checks"));

        boolean shouldKick = (playerFlagCount >= kickFlagCount || currentScore >= kickScore) && distinct >= requiredDistinct;
        if (shouldKick) {
            // The kick message reuses the ban.reason text.
            String reason = config.getString("ban.reason", "Unfair Advantage");
            String details = "score=" + String.format("%.2f", currentScore) + " flags=" + playerFlagCount;
            logToFile("KICK: " + p.getName() + " -> " + details);
            alertAdmins(p.getName() + " was kicked for " + reason + " (" + details + ")");
            final String playerName = p.getName();
            // The kick runs on the main thread, looked up by exact name, so it is skipped if the
            // player already left.
            Bukkit.getScheduler().runTask(this, () -> {
                try {
                    Player np = Bukkit.getPlayerExact(playerName);
                    if (np != null && np.isOnline()) np.kickPlayer(ChatColor.RED + "[AegisAC] " + reason);
                } catch (Exception ex) {
                    getLogger().warning("Failed to kick player: " + ex.getMessage());
                }
            });
            if (config.getBoolean("webhook.enabled", false) && config.getBoolean("webhook.notify_on_kick", true)) {
                notifyWebhook("Player Kicked: " + p.getName(), p.getName() + " was kicked: " + details);
            }
            // All scoring state is cleared after the kick, so a returning player starts from zero
            // score, streaks and flags while the persistent kick count remains.
            incrementKickCountAndMaybeBan(id, p.getName());
            flaggedPlayers.remove(id);
            violationScore.remove(id);
            violationTypes.remove(id);
            flagCounts.remove(id);
            checkStreaks.remove(id);
        }
    }

    // ---------------- KICK COUNTS & BAN LOGIC (persistent) ----------------
    private void incrementKickCountAndMaybeBan(UUID id, String playerName) {
        if (id == null || playerName == null) return;
        int newCount = kickCounts.getOrDefault(id, 0) + 1;
        kickCounts.put(id, newCount);
        config.set("kick-counts." + id.toString(), newCount);
        saveConfig();

        getLogger().info("Kick count for " + playerName + " is now " + newCount);

        if (config.getBoolean("ban.enabled", true)) {
            int banKickThreshold = Math.max(1, config.getInt("ban.kicks-to-ban"));
            if (newCount >= banKickThreshold) {
                int banDays = Math.max(1, config.getInt("ban.days-duration"));
                String banReason = config.getString("ban.reason", "Unfair Advantage");
                // The ban is applied on the main thread; the expiry is computed there from the
                // current calendar date.
                Bukkit.getScheduler().runTask(this, () -> {
                    try {
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DAY_OF_YEAR, banDays);
                        Date expires = cal.getTime();
                        Bukkit.getBanList(BanList.Type.NAME).addBan(playerName, banReason, expires, "AegisAC");
                        logToFile("BAN: " + playerName + " banned for " + banDays + " day(s) due to " + newCount + " kicks.");
                        alertAdmins(playerName + " was banned for " + banDays + " day(s): " + banReason);
                        if (config.getBoolean("webhook.enabled", false) && config.getBoolean("webhook.notify_on_kick", true)) {
                            notifyWebhook("Player Banned: " + playerName, playerName + " was banned for " + banDays + " day(s) - reason: " + banReason);
                        }
                    } catch (Exception ex) {
                        getLogger().warning("Failed to ban player: " + ex.getMessage());
                    }
                });
                // The count is cleared as soon as the ban is scheduled, in memory and in the file.
                kickCounts.remove(id);
                config.set("kick-counts." + id.toString(), null);
                saveConfig();
            }
        }
    }

    /**
     * Reads the kick-counts section; each key must parse as a UUID and each value must be a number
     * or a numeric string. A bad entry is logged and skipped, and counts of zero or less are not
     * loaded.
     */
    private void loadPersistentKickCounts() {
        // Defensive: ensure config is present
        if (config == null) config = getConfig();
        if (!config.contains("kick-counts")) return;
        try {
            if (config.getConfigurationSection("kick-counts") == null) return;
            Map<String, Object> map = config.getConfigurationSection("kick-counts").getValues(false);
            for (Map.Entry<String, Object> e : map.entrySet()) {
                try {
                    UUID id = UUID.fromString(e.getKey());
                    Object val = e.getValue();
                    int count = 0;
                    if (val instanceof Number) count = ((Number) val).intValue();
                    else if (val instanceof String) count = Integer.parseInt((String) val);
                    if (count > 0) kickCounts.put(id, count);
                } catch (Exception ex) {
                    getLogger().warning("Failed to load kick-count for key " + e.getKey() + ": " + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            getLogger().warning("Failed loading kick-counts: " + ex.getMessage());
        }
    }

    /**
     * Writes each in-memory count back under its UUID key and saves the file once.
     */
    private void savePersistentKickCounts() {
        try {
            for (Map.Entry<UUID, Integer> e : kickCounts.entrySet()) {
                config.set("kick-counts." + e.getKey().toString(), e.getValue());
            }
            saveConfig();
        } catch (Exception ex) {
            getLogger().warning("Failed to save kick counts: " + ex.getMessage());
        }
    }

    // ---------------- HELPERS ----------------
    private double stddevFloats(Deque<Float> dq) {
        if (dq == null || dq.isEmpty()) return 0.0;
        double sum = 0;
        int n = 0;
        for (Float f : dq) { sum += f; n++; }
        double mean = sum / n;
        double var = 0;
        for (Float f : dq) var += (f - mean) * (f - mean);
        return Math.sqrt(var / n);
    }

    /**
     * Wraps an angle into the range -180 to 180; 540 becomes 180 and -190 becomes 170.
     */
    private float normalizeAngle(float angle) {
        angle %= 360.0f;
        if (angle < -180.0f) angle += 360.0f;
        if (angle > 180.0f) angle -= 360.0f;
        return angle;
    }

    /**
     * Clears score, distinct checks, flag count and streaks but keeps the kick count and client
     * brand; the admin alert appears only if the player was actually flagged.
     */
    public void unflagPlayer(UUID id) {
        if (id == null) return;
        boolean wasFlagged = flaggedPlayers.remove(id);
        violationScore.remove(id);
        violationTypes.remove(id);
        flagCounts.remove(id);
        checkStreaks.remove(id);
        String name = id.toString();
        Player p = Bukkit.getPlayer(id);
        if (p != null) name = p.getName();
        if (wasFlagged) {
            alertAdmins("Player " + name + " has been unflagged by admin.");
            logToFile("UNFLAG: " + name + " unflagged by admin.");
        } else {
            logToFile("UNFLAG: attempt for " + name + " (no active flag).");
        }
    }

    /**
     * Removes the count from memory and from the config file, saving it immediately.
     */
    private void resetKickCount(UUID id) {
        if (id == null) return;
        kickCounts.remove(id);
        config.set("kick-counts." + id.toString(), null);
        saveConfig();
    }

    /**
     * Prints a snapshot of the in-memory state; a value missing from any map is shown as 0, none
     * or Unknown.
     */
    private void sendDiagnostics(CommandSender sender, UUID id) {
        if (sender == null || id == null) return;
        String name = id.toString();
        Player p = Bukkit.getPlayer(id);
        if (p != null) name = p.getName();
        double score = violationScore.getOrDefault(id, 0.0);
        int flags = flagCounts.getOrDefault(id, 0);
        int kicks = kickCounts.getOrDefault(id, 0);
        Set<String> types = violationTypes.getOrDefault(id, Collections.emptySet());
        Map<String, Integer> streaks = checkStreaks.getOrDefault(id, Collections.emptyMap());
        sender.sendMessage(ChatColor.AQUA + "AegisAC info for: " + name);
        sender.sendMessage(ChatColor.YELLOW + "Score: " + String.format("%.2f", score) + "  Flags: " + flags + "  Kicks: " + kicks);
        sender.sendMessage(ChatColor.YELLOW + "Active detections: " + String.join(", ", types.isEmpty() ? Collections.singleton("none") : types));
        sender.sendMessage(ChatColor.YELLOW + "Streaks: " + (streaks.isEmpty() ? "none" : streaks.toString()));
        sender.sendMessage(ChatColor.YELLOW + "Client brand: " + clientBrand.getOrDefault(id, "Unknown"));
        sender.sendMessage(ChatColor.YELLOW + "Last teleport (ms since epoch): " + lastTeleportTime.getOrDefault(id, 0L));
    }

    /**
     * Recognises only the listed helmets, chestplates, leggings and boots plus the turtle helmet.
     */
    private boolean isArmorMaterial(Material m) {
        if (m == null) return false;
        switch (m) {
            case LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS,
                    CHAINMAIL_HELMET, CHAINMAIL_CHESTPLATE, CHAINMAIL_LEGGINGS, CHAINMAIL_BOOTS,
                    IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS,
                    GOLDEN_HELMET, GOLDEN_CHESTPLATE, GOLDEN_LEGGINGS, GOLDEN_BOOTS,
                    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
                    NETHERITE_HELMET, NETHERITE_CHESTPLATE, NETHERITE_LEGGINGS, NETHERITE_BOOTS,
                    TURTLE_HELMET -> {
                return true;
            }
            default -> { return false; }
        }
    }

    /**
     * Looks at the four worn armor slots only, not the hands or the rest of the inventory.
     */
    private boolean checkEquippedArmor(Player p, Material picked) {
        if (p == null || picked == null) return false;
        ItemStack head = p.getInventory().getHelmet();
        ItemStack chest = p.getInventory().getChestplate();
        ItemStack legs = p.getInventory().getLeggings();
        ItemStack boots = p.getInventory().getBoots();
        return (head != null && head.getType() == picked)
                || (chest != null && chest.getType() == picked)
                || (legs != null && legs.getType() == picked)
                || (boots != null && boots.getType() == picked);
    }

    /**
     * Counts water and bubble columns only; lava and other liquids return false.
     */
    private boolean isInLiquid(Location loc) {
        if (loc == null) return false;
        Material m = loc.getBlock().getType();
        return m == Material.WATER || m == Material.BUBBLE_COLUMN;
    }

    /**
     * Tests only the block at the player's feet position.
     */
    private boolean insideSolidBlock(Player p) {
        if (p == null) return false;
        Location loc = p.getLocation();
        if (loc == null) return false;
        Material m = loc.getBlock().getType();
        return m.isSolid() && !CLIMBABLE.contains(m);
    }

    /**
     * Scans the square of columns at feet level around the position, skipping the centre; radius 1
     * inspects 8 neighbours and radius 2 inspects 24, returning on the first solid, non-climbable
     * block.
     */
    private boolean nearSolidWall(Location loc, int radius) {
        if (loc == null) return false;
        World w = loc.getWorld();
        if (w == null) return false;
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (Math.abs(dx) + Math.abs(dz) == 0) continue;
                Material t = w.getBlockAt(x + dx, y, z + dz).getType();
                if (t.isSolid() && !CLIMBABLE.contains(t)) return true;
            }
        }
        return false;
    }
}
