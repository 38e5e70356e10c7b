/*
 * Tests the anti-cheat plug-in end to end through the console of the stub Server. Each test may
 * write a config.yml first, then builds a Server on a fresh folder, loads the plug-in from
 * target/classes and feeds it lines such as join, move, attack, eat and aegis commands. All
 * printed lines go into one shared buffer, so each run returns the whole transcript so far and
 * assertions search that text. Scheduled plug-in work only moves on during wait lines, so checks
 * on delayed effects such as kicks and announcements come after a wait. A test may stop the server
 * and start again on the same folder to see what outlived the first run.
 */
package com;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

// Each test starts the plug-in from target/classes on the stand-in server, in its own folder, and drives its console.
class AegisAntiCheatTest {
    // Every eat and shot past the first in a window counts; two distinct checks past 1.5 points flag.
    private static final String FLAG = "flag-threshold: 1.5\nfastconsume-per-3s: 1\nfastbow-shots-per-2s: 1\n";

    /**
     * JUnit gives each test a new empty folder, so config, logs and kick counts from one test
     * never reach another.
     */
    @TempDir
    File dir;
    /**
     * Never cleared: a second start in the same test keeps appending to it, so text from the first
     * run still matches.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Replaced by each start; stop after the test acts on the latest one.
     */
    private Server server;

    // config: the config.yml to start with, or null for the shipped one.
    private void start(String config) throws Exception {
        // With a config given, the data folder is made first so writeString has a parent; with
        // null the plug-in is left to write its own, which the first test checks.
        if (config != null) {
            data("").toFile().mkdirs();
            Files.writeString(data("config.yml"), config);
        }
        // Building the Server also sets it as Bukkit's static server, so Bukkit.getPlayerExact in
        // the tests looks at this one.
        server = new Server(dir, new PrintStream(output, true, UTF_8));
        // Loads the compiled classes folder, so the project must be built before these tests run.
        server.load(new File("target/classes"));
    }

    @AfterEach
    void stop() throws Exception {
        // Safe after a test that stopped the server itself, since Server.stop returns at once when
        // already stopped.
        server.stop();
    }

    /**
     * Lines run one after another on this thread; the result is the entire transcript, so a match
     * may come from an earlier call.
     */
    private String run(String... lines) {
        for (String line : lines) server.exec(line);
        return output.toString(UTF_8);
    }

    /**
     * Runs the line times times in all, times - 1 through exec and the last through run so the
     * transcript is returned; a times of 0 or less still runs it once.
     */
    private String repeat(int times, String line) {
        for (int i = 1; i < times; i++) server.exec(line);
        return run(line);
    }

    /**
     * The folder must match the name in plugin.yml, because the Server puts each plug-in's data
     * under plugins/<name>.
     */
    private Path data(String name) {
        return dir.toPath().resolve("plugins/AegisAntiCheat/" + name);
    }

    private String read(String name) throws Exception {
        return Files.readString(data(name));
    }

    /**
     * Name-based UUID built from "OfflinePlayer:" plus the name; the tests expect kick counts in
     * config.yml under this key.
     */
    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8)).toString();
    }

    @Test
    void enableWritesConfigAndLogAndRegistersCommand() throws Exception {
        start(null);
        String config = read("config.yml");
        // Shipped defaults later tests rely on: threshold 10.0, VClip 2.2, three bow shots per two
        // seconds, and a list item "free op".
        assertTrue(config.contains("flag-threshold: 10.0") && config.contains("VClip: 2.2")
                && config.contains("fastbow-shots-per-2s: 3") && config.contains("- free op"), config);
        assertTrue(Files.isRegularFile(data("logs/violations.log")));
        assertTrue(run("aegis status").contains("[AegisAC] Enabled."), output.toString(UTF_8));
    }

    @Test
    void commandNeedsPermissionAndPlayer() throws Exception {
        start(null);
        // bob is not op and his /aegis goes through chat with him as sender; the bare aegis and
        // the info on an absent name run as the console, which has every permission.
        String out = run("join bob", "chat bob /aegis status", "aegis", "aegis info nobody");
        assertTrue(out.contains("[bob] [AegisAC] No permission."), out);
        assertTrue(out.contains("Usage: /aegis reload|status|info|unflag|resetkicks <player>"), out);
        assertTrue(out.contains("Player not found."), out);
    }

    @Test
    void statusShowsThresholdReadAgainOnReload() throws Exception {
        start(null);
        assertTrue(run("aegis status").contains("Flag threshold: 10.0"));
        // Edits the file on disk while the plug-in runs; status is then read after reload to see
        // the new value.
        Files.writeString(data("config.yml"), read("config.yml").replace("flag-threshold: 10.0", "flag-threshold: 7.5"));
        assertTrue(run("aegis reload", "aegis status").contains("Flag threshold: 7.5"), output.toString(UTF_8));
    }

    @Test
    void infoShowsScoreDetectionsAndBrand() throws Exception {
        start(null);
        run("join alice fabric");
        // Three quick meals on the shipped config are expected to score 1.00 without a flag and
        // leave FastConsume active.
        String out = run("eat alice", "eat alice", "eat alice", "aegis info alice");
        assertTrue(out.contains("Score: 1.00  Flags: 0  Kicks: 0") && out.contains("Active detections: FastConsume")
                && out.contains("Client brand: Fabric"), out);
    }

    @Test
    void unflagClearsScoreAndResetKicksClearsStoredCount() throws Exception {
        // Seeds a stored kick count of 2 under alice's UUID before the plug-in starts, together
        // with the low FLAG limits.
        start(FLAG + "kick-counts:\n  " + uuid("alice") + ": 2\n");
        String out = run("join alice", "aegis info alice", "aegis resetkicks alice");
        assertTrue(out.contains("Kicks: 2") && out.contains("Kick count reset for alice"), out);
        // resetkicks must also drop her entry from config.yml on disk, not only the shown count.
        assertFalse(read("config.yml").contains(uuid("alice")));
        // Two meals give 1.00 and two shots another 1.00, so 2.00 from two distinct checks passes
        // 1.5 and flags alice before unflag clears it.
        out = run("eat alice", "eat alice", "shoot alice", "shoot alice", "aegis unflag alice", "aegis info alice");
        assertTrue(out.contains("alice flagged as suspicious") && out.contains("Player alice unflagged."), out);
        assertTrue(out.contains("Score: 0.00  Flags: 0  Kicks: 0") && out.contains("Active detections: none"), out);
        assertTrue(read("logs/violations.log").contains("UNFLAG: alice unflagged by admin."));
    }

    @Test
    void brandIsAnnouncedToOpsAndLogged() throws Exception {
        start(null);
        // The announcement to the op is checked only after a 1500 ms wait, during which the server
        // ticks.
        String out = run("join admin", "op admin", "join bob fabric", "wait 1500");
        assertTrue(out.contains("[admin] [AegisAC] bob joined using Fabric"), out);
        String log = read("logs/violations.log");
        assertTrue(log.contains("BRAND: bob -> fabric") && log.contains("JOIN: bob client=Fabric"), log);
    }

    @Test
    void movementChecksSpareExemptPlayers() throws Exception {
        start(null);
        // carol in creative, fred allowed to fly and oscar as op should get no detections; alice
        // and victor have none of these.
        run("join alice", "join carol", "set carol gamemode CREATIVE", "join fred", "set fred flight true",
                "join oscar", "op oscar", "join victor");
        // Each round the four walkers jump 10 blocks further along x (10, 20, ... 50) from spawn
        // at 0.5, while victor alternates between y 74 and 64 on the spot, a 10-block rise or drop
        // per move, 100 ms apart.
        for (int i = 1; i <= 5; i++) {
            // VClip needs a streak of 4 jumps, so the fourth does not count yet.
            if (i == 5) assertFalse(output.toString(UTF_8).contains("victor -> VClip"));
            for (String name : List.of("alice", "carol", "fred", "oscar")) run("move " + name + " " + 10 * i + " 64 0.5");
            run("move victor 0.5 " + (i % 2 == 1 ? 74 : 64) + " 0.5", "wait 100");
        }
        String out = output.toString(UTF_8);
        assertTrue(out.contains("alice -> Speed") && out.contains("victor -> VClip"), out);
        assertFalse(out.contains("carol -> ") || out.contains("fred -> ") || out.contains("oscar -> "), out);
    }

    @Test
    void steadySlowMoveIntervalsGiveTimer() throws Exception {
        start(null);
        run("join tim");
        // 26 moves to the same spot, one every 100 ms; Timer is expected from this steady rhythm.
        for (int i = 0; i < 26; i++) run("move tim 0.5 64 0.5", "wait 100");
        assertTrue(output.toString(UTF_8).contains("tim -> Timer"), output.toString(UTF_8));
    }

    @Test
    void rapidFarHitsGiveAutoClickerKillAuraAndReach() throws Exception {
        start(null);
        // bob stands at x 10.5 against alice's 0.5, 10 blocks away, and the 30 hits then come with
        // no wait between them.
        run("join alice", "join bob", "move bob 10.5 64 0.5");
        String out = repeat(30, "attack alice bob");
        assertTrue(out.contains("alice -> AutoClicker") && out.contains("alice -> KillAura")
                && out.contains("alice -> Reach"), out);
    }

    @Test
    void unchangedVelocityAfterHitsGivesVelocitySpoof() throws Exception {
        start(null);
        run("join alice", "join bob", "join carol", "join dave");
        // Three rounds: alice hits bob and carol, while dave only takes damage with no attacker.
        for (int i = 0; i < 3; i++) run("attack alice bob", "attack alice carol", "hurt dave");
        // Only carol's velocity changes before the 1000 ms wait, so bob, hit but unchanged, is
        // expected to show VelocitySpoof and carol not.
        String out = run("set carol velocity 0.4 0.3 0", "wait 1000");
        assertTrue(out.contains("bob -> VelocitySpoof"), out);
        assertFalse(out.contains("carol -> VelocitySpoof"), out);
        // A fall or poison gives no knockback, so an unchanged velocity proves nothing.
        assertFalse(out.contains("dave -> VelocitySpoof"), out);
    }

    @Test
    void rapidBreaksGiveFastBreak() throws Exception {
        start(null);
        run("join alice");
        // Eight breaks with no pause between them.
        assertTrue(repeat(8, "break alice").contains("alice -> FastBreak"), output.toString(UTF_8));
    }

    @Test
    void fastShotsAndMealsGiveFastBowAndFastConsume() throws Exception {
        start(null);
        run("join alice");
        // Three shots stay within the shipped limit of three per two seconds; the fourth in the
        // same window should give FastBow.
        assertFalse(repeat(3, "shoot alice").contains("alice -> FastBow"));
        assertTrue(run("shoot alice").contains("alice -> FastBow"), output.toString(UTF_8));
        // Three meals right after, on the shipped config, should give FastConsume.
        assertTrue(repeat(3, "eat alice").contains("alice -> FastConsume"), output.toString(UTF_8));
    }

    @Test
    void pickingUpWornArmourGivesAutoArmor() throws Exception {
        start(null);
        // alice already wears an iron helmet when she picks one up and bob does not, so only alice
        // is expected to show AutoArmor.
        String out = run("join alice", "join bob", "equip alice IRON_HELMET", "pickup alice IRON_HELMET",
                "pickup bob IRON_HELMET", "wait 300");
        assertTrue(out.contains("alice -> AutoArmor"), out);
        assertFalse(out.contains("bob -> AutoArmor"), out);
    }

    @Test
    void blacklistedChatIsCancelledAndKicks() throws Exception {
        start(null);
        // The plain message is printed as chat; the second holds a blacklisted phrase, so its
        // event is cancelled and never printed, and the kick is checked after a 300 ms wait.
        String out = run("join alice", "chat alice hello all", "chat alice get Meteor Client now", "wait 300");
        assertTrue(out.contains("alice hello all") && !out.contains("alice get Meteor"), out);
        assertTrue(out.contains("alice was kicked: Your message contained a blacklisted phrase."), out);
        assertNull(Bukkit.getPlayerExact("alice"));
        // The chat kick is counted in config.yml under alice's UUID while the server still runs.
        assertTrue(read("config.yml").contains(uuid("alice") + ": 1"));
    }

    @Test
    void flagNeedsASecondDistinctCheck() throws Exception {
        start(FLAG);
        // Three meals pass the limit of 1 twice, 2.00 points from FastConsume alone: above 1.5,
        // but one check is not enough to flag.
        String out = run("join alice", "eat alice", "eat alice", "eat alice");
        assertTrue(out.contains("score=2.00") && !out.contains("flagged"), out);
        // Two shots add 1.00 from FastBow, a second distinct check, so the total of 3.00 flags.
        assertTrue(run("shoot alice", "shoot alice").contains("alice flagged as suspicious (score=3.00)."), output.toString(UTF_8));
    }

    @Test
    void kickIsCountedAndKeptAcrossRuns() throws Exception {
        // Two meals give 1.00 and three shots 2.00, reaching the kick limit of 3 at 3.00.
        start(FLAG + "kick-violation-threshold: 3\n");
        String out = run("join alice", "eat alice", "eat alice", "shoot alice", "shoot alice", "shoot alice", "wait 200");
        assertTrue(out.contains("alice was kicked: [AegisAC] Unfair Advantage"), out);
        assertNull(Bukkit.getPlayerExact("alice"));
        // The first server is stopped and the file checked, then a second server starts on the
        // same folder with config.yml as written.
        server.stop();
        assertTrue(read("config.yml").contains(uuid("alice") + ": 1"));
        start(null);
        assertTrue(run("join alice", "aegis info alice").contains("Kicks: 1"), output.toString(UTF_8));
    }

    @Test
    void enoughKicksBanTheNameForItsDays() throws Exception {
        // kicks-to-ban of 1 turns the first kick, from the same 3.00 points as above, into a
        // two-day ban.
        start(FLAG + "kick-violation-threshold: 3\nban:\n  kicks-to-ban: 1\n  days-duration: 2\n");
        String out = run("join alice", "eat alice", "eat alice", "shoot alice", "shoot alice", "shoot alice",
                "wait 200", "join alice");
        // The stub BanList prints the expiry as an ISO instant, which Instant.parse reads back.
        Matcher ban = Pattern.compile("alice banned until (\\S+): Unfair Advantage").matcher(out);
        assertTrue(ban.find(), out);
        long hours = Duration.between(Instant.now(), Instant.parse(ban.group(1))).toHours();
        // Two days is 48 hours, but time passes between the ban and now and toHours truncates, so
        // 47 is accepted too.
        assertTrue(hours >= 47 && hours <= 48, ban.group(1));
        // The second join is refused because the name is banned.
        assertTrue(out.contains("alice is banned"), out);
        assertNull(Bukkit.getPlayerExact("alice"));
    }

    @Test
    void scoreDecaysEachInterval() throws Exception {
        start(FLAG + "decay-interval-seconds: 2\ndecay-amount: 0.5\n");
        // Three meals give 2.00; 2500 ms covers one 2 s interval, and one decay of 0.5 leaves
        // 1.50.
        String out = run("join alice", "eat alice", "eat alice", "eat alice", "aegis info alice", "wait 2500", "aegis info alice");
        assertTrue(out.contains("Score: 2.00") && out.contains("Score: 1.50"), out);
    }

    @Test
    void flagIsPostedToWebhook() throws Exception {
        // Holds each request body the local HTTP server receives.
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, read back below to build the webhook url.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // 204 with a length of -1 answers with no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        try {
            start(FLAG + "webhook:\n  enabled: true\n  url: http://127.0.0.1:" + http.getAddress().getPort()
                    + "/hook\n  username: AegisTest\n");
            // The same 2.00 from two checks as in flagNeedsASecondDistinctCheck, enough to flag
            // and post.
            run("join alice", "eat alice", "eat alice", "shoot alice", "shoot alice");
            // The post may arrive from another thread, so this waits up to 10 seconds rather than
            // reading at once.
            String post = posts.poll(10, TimeUnit.SECONDS);
            assertNotNull(post);
            // The body is JSON; the Java \\n matches the escaped newline right after the player
            // name.
            assertTrue(post.contains("\"username\":\"AegisTest\"") && post.contains("\"content\":\"Player Flagged: alice\\n"), post);
        } finally {
            // Stops the HTTP server at once even when an assertion fails.
            http.stop(0);
        }
    }
}
