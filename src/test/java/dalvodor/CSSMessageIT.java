package dalvodor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.*;
import java.nio.file.*;
import org.junit.Test;

/** Runs the built jar in the stand-in proxy (stubs/), as the README's start command does. */
public class CSSMessageIT {

    /**
     * With delay set to 1, the tests put a 1.5 s pause between two messages from one sender so
     * that the second gets through. They expect a message sent straight after another to be
     * dropped.
     */
    static final String EDITED = "sendformat: '&aTo {player}: '\nrecieveformat: '&aFrom {player}: '\ndelay: 1\n";

    /** A new plugins folder holding the built jar and, unless null, this config.yml. */
    static Path plugins(String config) throws IOException {
        Path dir = Files.createTempDirectory("plugins");
        Files.copy(Paths.get("target/plugins/CSSMessage.jar"), dir.resolve("CSSMessage.jar"));
        // With null, no CSSMessage folder is made, so the plug-in starts as on a first run.
        if (config != null) {
            Files.createDirectories(dir.resolve("CSSMessage"));
            Files.write(dir.resolve("CSSMessage/config.yml"), config.getBytes(UTF_8));
        }
        return dir;
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), UTF_8);
    }

    /** Types the lines at the stand-in's console once the plug-in is enabled ("pause" waits 1.5 s); returns all it printed. */
    static String run(Path plugins, String... lines) throws Exception {
        Path log = Files.createTempFile("proxy", ".log");
        Process proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", read(Paths.get("target/classpath.txt")),
                "stubs/StandInProxy.java", plugins.toString()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Polls the log up to 600 times at 50 ms, about 30 s. If the enable line never appears,
        // the script is typed anyway and the asserts fail on the log.
        for (int i = 0; i < 600 && !read(log).contains("Enabled plugin"); i++) {
            Thread.sleep(50);
        }
        // Closing the writer closes the proxy's stdin, which ends its read loop, so waitFor below
        // returns.
        try (Writer console = new OutputStreamWriter(proxy.getOutputStream(), UTF_8)) {
            for (String line : lines) {
                if (line.equals("pause")) {
                    Thread.sleep(1500);
                } else {
                    console.write(line + "\n");
                    console.flush();
                }
            }
        }
        proxy.waitFor();
        return read(log);
    }

    @Test
    public void firstStartWritesAndUsesDefaultConfigAndLaterStartsUseTheEditedOne() throws Exception {
        Path dir = plugins(null);
        String out = run(dir, "join alice", "join bob", "alice /msg bob hi");
        // The first start must write a config.yml identical to the bundled default.
        assertEquals(read(Paths.get("src/main/resources/config.yml")), read(dir.resolve("CSSMessage/config.yml")));
        assertTrue(out, out.contains("[bob] §6[alice -> me] §fhi\n"));

        Files.write(dir.resolve("CSSMessage/config.yml"), EDITED.getBytes(UTF_8));
        // The pause puts "two" outside the 1-second delay that "one" started.
        out = run(dir, "join alice", "join bob", "alice /msg bob one", "pause", "alice /msg bob two");
        assertTrue(out, out.contains("[alice] §aTo bob: one\n"));
        assertTrue(out, out.contains("[bob] §aFrom alice: two\n"));
    }

    @Test
    public void msgReachesOnlineTargetOnlyOutsideTheCooldown() throws Exception {
        String out = run(plugins(EDITED), "join alice", "join bob",
                "alice /tell bob hi &lall", "alice /msg bob again", "bob /t carol x");
        assertTrue(out, out.contains("[alice] §aTo bob: hi §lall\n"));
        assertTrue(out, out.contains("[bob] §aFrom alice: hi §lall\n"));
        // "again" follows "hi" from the same sender with no pause, so it must not appear anywhere.
        assertFalse(out, out.contains("again"));
        // carol never joined, so the target is not online.
        assertTrue(out, out.contains("[bob] §ccarol is not Online!\n"));
        // No chat line may reach the backend, so each command line is expected to be consumed by
        // the plug-in.
        assertFalse(out, out.contains("[server]"));
    }

    @Test
    public void replyReachesTheLastPartnerWhileOnline() throws Exception {
        String out = run(plugins(EDITED), "join alice", "join bob", "join carol",
                "alice /msg bob hi", "carol /msg alice yo", "bob /reply &lback", "pause",
                "alice /r again", "quit bob", "alice /r gone", "carol /r z", "alice /r");
        // bob's last partner is alice, so his /reply reaches her.
        assertTrue(out, out.contains("[alice] §aFrom bob: §lback\n"));
        // alice's latest exchange is with bob, even though carol messaged her earlier.
        assertTrue(out, out.contains("[bob] §aFrom alice: again\n"));
        // Once bob quits, replying to him reports him offline.
        assertTrue(out, out.contains("[alice] §cbob is not Online!\n"));
        assertTrue(out, out.contains("[alice] §aFrom carol: z\n"));
        // A bare /r with no text is expected to pass through to the server.
        assertTrue(out, out.contains("[server] alice: /r\n"));
    }
}
