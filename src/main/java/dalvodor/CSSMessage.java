/*
 * Handles private-message commands on a BungeeCord proxy: /msg, /tell and /t send to a player by
 * name, and /r or /reply answers the last conversation partner. Chat commands are intercepted in
 * onChat and cancelled so they go no further. Two maps hold the shared state: the last accepted
 * send time for each sender, which enforces a cooldown, and each player's reply partner. onEnable
 * loads the message formats and delay from config.yml into static fields, which the handlers read
 * on every message.
 */
package dalvodor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class CSSMessage extends Plugin implements Listener {

    /**
     * Colour-translated prefix shown to the sender, with {player} replaced by the recipient's
     * name. Stays empty if the config never loads.
     */
    public static String sendformat = "";
    /**
     * Cooldown in seconds between accepted messages from one sender, multiplied by 1000 before it
     * is compared with millisecond times.
     */
    public static int delay = 0;
    public static String recieveformat = "";
    public boolean answered;

    /**
     * If loading the config throws, the stack trace is printed and the plugin keeps running with
     * whatever values the static fields already hold.
     */
    public void onEnable() {
        ProxyServer.getInstance().getPluginManager().registerListener(this, this);
        try
        {
            loadConfig();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        ProxyServer.getInstance().getPluginManager().registerListener(this, this);
    }

    /**
     * Last accepted send time for each sender, in epoch milliseconds. It is written only when a
     * message actually goes out.
     */
    ConcurrentHashMap<ProxiedPlayer, Long> playertime = new ConcurrentHashMap<ProxiedPlayer, Long>();
    /**
     * Maps each player to the player their /r goes to. /msg sets the entry in both directions,
     * while /r sets only the recipient's entry.
     */
    ConcurrentHashMap<ProxiedPlayer, ProxiedPlayer> reply = new ConcurrentHashMap<ProxiedPlayer, ProxiedPlayer>();

    /** Drops a leaving player's own entries; a partner's /r still reports them not online. */
    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event)
    {
        playertime.remove(event.getPlayer());
        reply.remove(event.getPlayer());
    }

    @EventHandler
    public void onChat(ChatEvent event)
    {
        ProxiedPlayer p = (ProxiedPlayer) event.getSender();

        if ((event.getSender() instanceof ProxiedPlayer) && (event.isCommand())) {
            // Splitting on runs of whitespace collapses repeated spaces, and args[0] is the
            // command with its slash.
            String[] args = event.getMessage().split("\\s+");
            String cmd = args[0].toLowerCase();

            // A bare /r with no text fails this test and is not cancelled. A sender with no
            // partner has the command cancelled and gets no reply.
            if ((args.length >= 2) && (cmd.equals("/r") || cmd.equals("/reply"))) {
                event.setCancelled(true);

                if (reply.containsKey(p)) {
                    ProxiedPlayer p2 = reply.get(p);
                    Collection<ProxiedPlayer> list = ProxyServer.getInstance().getPlayers();
                    if (list.contains(p2)) {
                        // Messages sent within the cooldown are dropped
                        if (playertime.containsKey(p)) {
                            // Example: with delay 3 and a last send at 10000 ms, a try at 12500 ms
                            // gives a difference of 2500, which is <= 3000, so it is dropped and
                            // the stored time stays unchanged. With delay 0, only a repeat within
                            // the same millisecond is dropped.
                            if (System.currentTimeMillis() - playertime.get(p) <= delay * 1000) {
                                return;
                            }
                            playertime.put(p, System.currentTimeMillis());
                        } else {
                            playertime.put(p, System.currentTimeMillis());
                        }

                        // Points the recipient's /r back at the sender, so the recipient can
                        // answer.
                        reply.put(p2, p);

                        StringBuilder sb = new StringBuilder();
                        for (int i = 1; i < args.length; i++) {
                            sb.append(args[i]).append(" ");
                        }
                        String allArgs = sb.toString().trim();
                        // Words are joined again with single spaces, and & becomes §, which lets
                        // senders use colour codes in the body.
                        String message = allArgs.replace("&", "§");

                        String send = sendformat.replace("{player}", p2.getName());
                        String recieve = recieveformat.replace("{player}", p.getName());

                        p.sendMessage(send + message);
                        p2.sendMessage(recieve + message);
                    } else {
                        p.sendMessage("§c" + p2.getName() + " is not Online!");
                    }
                }

            }

            if ((args.length >= 2) && (cmd.equals("/msg") || cmd.equals("/tell") || cmd.equals("/t"))) {
                event.setCancelled(true);
                Collection<ProxiedPlayer> list = ProxyServer.getInstance().getPlayers();
                // The player is looked up by name, and the membership check decides whether they
                // count as online.
                if (list.contains(ProxyServer.getInstance().getPlayer(args[1]))) {
                    if (playertime.containsKey(p)) {
                        if (System.currentTimeMillis() - playertime.get(p) <= delay * 1000) {
                            return;
                        }
                        playertime.put(p, System.currentTimeMillis());
                    } else {
                        playertime.put(p, System.currentTimeMillis());
                    }
                    ProxiedPlayer p2 = ProxyServer.getInstance().getPlayer(args[1]);
                    reply.put(p, p2);
                    reply.put(p2, p);

                    StringBuilder sb = new StringBuilder();
                    // Index 1 holds the target's name, so the message body starts at index 2.
                    for (int i = 2; i < args.length; i++) {
                        sb.append(args[i]).append(" ");
                    }
                    String allArgs = sb.toString().trim();
                    String message = allArgs.replace("&", "§");

                    String send = sendformat.replace("{player}", p2.getName());
                    String recieve = recieveformat.replace("{player}", p.getName());

                    p.sendMessage(send + message);
                    p2.sendMessage(recieve + message);
                } else {
                    p.sendMessage("§c" + args[1] + " is not Online!");
                    return;
                }
            }
        }
    }

    /**
     * Copies the bundled config.yml into the data folder only when no copy exists there, so edits
     * to an existing file are kept. It then reads all three keys from disk.
     */
    public void loadConfig() throws IOException {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }
        File file = new File(getDataFolder(), "config.yml");
        if (!file.exists()) {
            try (InputStream in = getResourceAsStream("config.yml")) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Configuration configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(this.getDataFolder(), "config.yml"));
        // Turns &-style colour codes in the configured format into section-sign codes.
        sendformat = ChatColor.translateAlternateColorCodes('&', configuration.getString("sendformat"));
        recieveformat = ChatColor.translateAlternateColorCodes('&', configuration.getString("recieveformat"));
        delay = configuration.getInt("delay");
    }
}
