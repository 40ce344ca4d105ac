/*
 * Stand-in for the Paper server: one flat world, the online players and one plug-in, driven from a
 * console. Each line of standard input stands for what the server or a player's client does; see
 * the README for the verbs.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File dir;
    private final PrintStream out;
    final World world = new World();
    final PluginManager pluginManager = new PluginManager();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, Set<String>> granted = new HashMap<>();
    /** Commands and default-false permission nodes of the plug-in's plugin.yml. */
    public final Map<String, PluginCommand> commands = new HashMap<>();
    public final Set<String> deniedByDefault = new HashSet<>();
    private final double[] tickMs = new double[100];
    private int ticks;
    private JavaPlugin plugin;

    final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print("[CONSOLE] " + message);
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }
    };

    /** A server whose plugins/ folder lies in dir and whose output goes to out. */
    public Server(File dir, PrintStream out) {
        this.dir = dir;
        this.out = out;
        // Each new server replaces the static one without complaint, so tests can start one after
        // another; Bukkit.setServer throws on a second server.
        Bukkit.server = this;
    }

    /** Usage: java -jar paper-server.jar PLUGIN.jar, then console lines on standard input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!server.run(line)) return;
        }
        server.stop();
    }

    /** Loads the plug-in from its jar and enables it. */
    public JavaPlugin load(File jar) throws Exception {
        plugin = JavaPlugin.load(jar, new File(dir, "plugins"));
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        plugin.onDisable();
    }

    /** Prints a line with its colour codes removed. */
    public void print(String text) {
        out.println(text.replaceAll("\u00a7.", ""));
    }

    /** The console holds every node; an op every node not declared default false; others what was granted. */
    public boolean allows(String name, String node) {
        String key = name.toLowerCase(Locale.ROOT);
        return granted.getOrDefault(key, Set.of()).contains(node) || ops.contains(key) && !deniedByDefault.contains(node);
    }

    /** Calls the event and prints it when it ends cancelled. */
    public Event fire(Event event) {
        pluginManager.callEvent(event);
        if (event.isCancelled()) print("cancelled: " + event.getClass().getSimpleName());
        return event;
    }

    public void position(Player p) {
        Location l = p.location;
        print(String.format(Locale.ROOT, "%s is at %.2f %.2f %.2f, yaw %.1f, pitch %.1f",
                p.getName(), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch()));
    }

    public void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        players.remove(p.getUniqueId());
        p.online = false;
        print(p.getName() + " left the game");
    }

    double averageTickTime() {
        int n = Math.min(ticks, tickMs.length);
        double sum = 0;
        for (int i = 0; i < n; i++) sum += tickMs[i];
        return n == 0 ? 0 : sum / n;
    }

    /** Carries out one console line; false once the server has stopped. */
    public boolean run(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "" -> { }
                case "join" -> join(a[1]);
                case "quit" -> quit(player(a[1]));
                case "op" -> ops.add(a[1].toLowerCase(Locale.ROOT));
                case "perm" -> granted.computeIfAbsent(a[1].toLowerCase(Locale.ROOT), k -> new HashSet<>()).add(a[2]);
                case "cmd", "tab" -> command(line.stripLeading().split(" ", 3));
                case "move" -> move(player(a[1]), a);
                case "block" -> block(a, 1).setType(material(a[4]));
                case "break" -> {
                    Block b = block(a, 2);
                    if (!fire(new BlockBreakEvent(b, player(a[1]))).isCancelled()) b.setType(Material.AIR);
                }
                case "place" -> {
                    Block b = block(a, 2);
                    // The event fires before the block takes its new type, so listeners still see
                    // the old one; in Bukkit the block is placed first and a cancel reverts it.
                    if (!fire(new BlockPlaceEvent(player(a[1]))).isCancelled()) b.setType(material(a[5]));
                }
                case "interact" -> fire(new PlayerInteractEvent(player(a[1])));
                case "swing" -> fire(new PlayerAnimationEvent(player(a[1])));
                case "attack" -> {
                    Player p = player(a[1]), target = player(a[2]);
                    if (!fire(new PrePlayerAttackEntityEvent(p, target)).isCancelled()) {
                        fire(new EntityDamageByEntityEvent(p, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK));
                    }
                }
                case "hand" -> player(a[1]).getInventory().setItemInMainHand(new ItemStack(material(a[2])));
                case "offhand" -> player(a[1]).getInventory().setItemInOffHand(new ItemStack(material(a[2])));
                case "use" -> player(a[1]).handRaised = a[2].equals("on");
                case "effect" -> {
                    Player p = player(a[1]);
                    PotionEffectType type = PotionEffectType.valueOf(a[2].toUpperCase(Locale.ROOT));
                    // Level 1 is amplifier 0; level 0 takes the effect away.
                    int level = Integer.parseInt(a[3]);
                    if (level > 0) p.effects.put(type, new PotionEffect(level - 1)); else p.effects.remove(type);
                }
                case "gamemode" -> {
                    Player p = player(a[1]);
                    GameMode mode = GameMode.valueOf(a[2].toUpperCase(Locale.ROOT));
                    if (!fire(new PlayerGameModeChangeEvent(p)).isCancelled()) p.gameMode = mode;
                }
                case "ping" -> player(a[1]).ping = Integer.parseInt(a[2]);
                case "teleport" -> player(a[1]).teleport(new Location(world, d(a[2]), d(a[3]), d(a[4])));
                case "velocity" -> fire(new PlayerVelocityEvent(player(a[1])));
                case "totem" -> totem(player(a[1]));
                case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "wait" -> Thread.sleep(Long.parseLong(a[1]));
                case "stop" -> {
                    stop();
                    return false;
                }
                default -> print("Unknown verb: " + a[0]);
            }
        } catch (RuntimeException | InterruptedException e) {
            print("Bad line '" + line + "': " + e);
        }
        return true;
    }

    private Player player(String name) {
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static Material material(String s) {
        return Material.valueOf(s.toUpperCase(Locale.ROOT));
    }

    private Block block(String[] a, int at) {
        return world.getBlockAt(Integer.parseInt(a[at]), Integer.parseInt(a[at + 1]), Integer.parseInt(a[at + 2]));
    }

    private void join(String name) {
        if (Bukkit.getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is online already");
        Player p = new Player(name, new Location(world, 0.5, 64, 0.5));
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, p.getUniqueId());
        // The pre-login event runs here on the console thread, while Paper fires
        // AsyncPlayerPreLoginEvent off the main thread.
        pluginManager.callEvent(pre);
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print(name + " could not log in: " + pre.getKickMessage());
            return;
        }
        players.put(p.getUniqueId(), p);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    /** "cmd|tab NAME|console LINE"; in a tab line a trailing space starts an empty argument. */
    private void command(String[] head) {
        CommandSender sender = head[1].equals("console") ? console : player(head[1]);
        String[] words = head[2].split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            print("Unknown command: " + words[0]);
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (head[0].equals("tab")) print("Tab: " + String.join(", ", command.tabComplete(sender, words[0], args)));
        else command.execute(sender, words[0], args);
    }

    /** One move packet from where the player is; ground or air is the client's claim, else the truth. */
    private void move(Player p, String[] a) {
        Location from = p.getLocation();
        String last = a[a.length - 1];
        boolean claim = last.equals("ground") || last.equals("air");
        boolean look = a.length - (claim ? 1 : 0) >= 7;
        Location to = new Location(world, d(a[2]), d(a[3]), d(a[4]),
                look ? Float.parseFloat(a[5]) : from.getYaw(), look ? Float.parseFloat(a[6]) : from.getPitch());
        p.onGround = claim ? last.equals("ground")
                : world.getType(to.getBlockX(), (int) Math.floor(to.getY() - 0.01), to.getBlockZ()).isSolid();
        PlayerMoveEvent e = new PlayerMoveEvent(p, from, to);
        // A cancelled move only leaves the player where they were, with no teleport back and no
        // position line; a real server teleports the player back to the from location.
        if (fire(e).isCancelled()) return;
        p.location = e.getTo().clone();
        if (e.getTo() != to) position(p);
    }

    /** Without a totem in a hand the event comes cancelled; the main hand's totem is used first. */
    private void totem(Player p) {
        PlayerInventory inv = p.getInventory();
        boolean main = inv.getItemInMainHand().getType() == Material.TOTEM_OF_UNDYING;
        EntityResurrectEvent e = new EntityResurrectEvent(p);
        e.setCancelled(!main && inv.getItemInOffHand().getType() != Material.TOTEM_OF_UNDYING);
        if (fire(e).isCancelled()) return;
        if (main) inv.setItemInMainHand(new ItemStack(Material.AIR)); else inv.setItemInOffHand(new ItemStack(Material.AIR));
    }

    /** Each tick runs the due tasks and lasts 50 ms of real time; only the run counts as tick time. */
    private void tick(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            long start = System.nanoTime();
            scheduler.tick();
            long busy = System.nanoTime() - start;
            // Only scheduler tasks count toward tick time; events from console lines such as move
            // or break run outside it, whereas a real server handles players' packets within its
            // ticks.
            tickMs[ticks++ % tickMs.length] = busy / 1e6;
            Thread.sleep(Math.max(0, 50 - busy / 1_000_000));
        }
    }
}
