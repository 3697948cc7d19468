// A stand-in for the BungeeCord proxy, not the proxy. It loads the plug-ins in the folder named on
// the command line with the API's own PluginManager, then reads console lines from standard input:
// "join NAME", "quit NAME", or "NAME TEXT" (that player types TEXT in chat). What a player is sent
// is printed as "[NAME] TEXT", and chat that reaches the backend server as "[server] NAME: TEXT".
import java.io.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.logging.Logger;
import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.*;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {
    final File pluginsFolder;
    final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    final Logger logger = Logger.getLogger("StandInProxy");
    final PluginManager pluginManager = new PluginManager(this);

    StandInProxy(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        StandInProxy proxy = new StandInProxy(new File(args[0]));
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 2);
            if (words.length < 2) {
                continue;
            }
            if (words[0].equals("join")) {
                proxy.players.put(words[1], player(words[1]));
            } else if (words[0].equals("quit")) {
                ProxiedPlayer gone = proxy.players.remove(words[1]);
                if (gone != null) {
                    proxy.pluginManager.callEvent(new PlayerDisconnectEvent(gone));
                }
            } else if (proxy.players.containsKey(words[0])) {
                ChatEvent chat = proxy.pluginManager.callEvent(new ChatEvent(proxy.players.get(words[0]), null, words[1]));
                if (!chat.isCancelled()) {
                    System.out.println("[server] " + words[0] + ": " + chat.getMessage());
                }
            }
        }
    }

    /** A connected player: equal only to itself, like each connection on the proxy. */
    static ProxiedPlayer player(String name) {
        return (ProxiedPlayer) Proxy.newProxyInstance(ProxiedPlayer.class.getClassLoader(), new Class<?>[] {ProxiedPlayer.class}, (self, method, args) -> {
            switch (method.getName()) {
                case "getName": case "toString": return name;
                case "equals": return self == args[0];
                case "hashCode": return System.identityHashCode(self);
                // Only prints the first argument to standard output, where a real proxy would
                // deliver the message to the player's client.
                case "sendMessage": System.out.println("[" + name + "] " + args[0]); return null;
                // Every other player method throws here, where a real ProxiedPlayer answers it.
                default: throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    public Logger getLogger() { return logger; }
    public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
    public ProxiedPlayer getPlayer(String name) { return players.get(name); }
    public PluginManager getPluginManager() { return pluginManager; }
    public File getPluginsFolder() { return pluginsFolder; }

    // Never called by the plug-in or the PluginManager.
    public String getName() { return null; }
    public String getVersion() { return null; }
    public String getTranslation(String name, Object... args) { return null; }
    /**
     * Always null in this stub, whereas the real proxy finds an online player by UUID.
     */
    public ProxiedPlayer getPlayer(UUID uuid) { return null; }
    public Map<String, ServerInfo> getServers() { return null; }
    public ServerInfo getServerInfo(String name) { return null; }
    public ConfigurationAdapter getConfigurationAdapter() { return null; }
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
    public ReconnectHandler getReconnectHandler() { return null; }
    public void setReconnectHandler(ReconnectHandler handler) { }
    public void stop() { }
    public void stop(String reason) { }
    public void registerChannel(String channel) { }
    public void unregisterChannel(String channel) { }
    public Collection<String> getChannels() { return null; }
    public String getGameVersion() { return null; }
    public int getProtocolVersion() { return 0; }
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
    /**
     * Null here, unlike the real proxy, which returns its console command sender.
     */
    public CommandSender getConsole() { return null; }
    public TaskScheduler getScheduler() { return null; }
    /**
     * Always 0 in this stub, unlike the real proxy, which counts online players.
     */
    public int getOnlineCount() { return 0; }
    public void broadcast(String message) { }
    public void broadcast(BaseComponent... message) { }
    public void broadcast(BaseComponent message) { }
    public Collection<String> getDisabledCommands() { return null; }
    public ProxyConfig getConfig() { return null; }
    public Collection<ProxiedPlayer> matchPlayer(String name) { return null; }
    public Title createTitle() { return null; }
    public Unsafe unsafe() { return null; }
}
