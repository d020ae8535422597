// Each job of the plug-in, driven through the stand-in server's console lines.
package glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.bukkit.Server;
import org.junit.Test;

/**
 * JUnit builds a fresh instance for each test method, so each test gets its own stub server, with
 * worlds, players and tick count starting from scratch.
 */
public class ChunkGlideTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Server server = new Server(new PrintStream(out, true));

    public ChunkGlideTest() throws Exception {
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) {
        // Only the output is cleared; the server keeps its state, so later calls within one test
        // build on earlier ones.
        out.reset();
        for (var line : lines) server.run(line);
        return out.toString();
    }

    @Test
    public void windowsSetThePenalty() {
        // Fast windows keep 0; 45, 44 (ends the run), 45, 45, 45 add one.
        assertEquals("ChunkGlide active | Last 100 ticks: 45.0 ms avg, 70.0 ms peak, 50 over 50 ms | "
                + "Pressure reduction: up to 1 chunks | Limited players: 0\n", run("tick 400 20", "tick 100 45",
                "tick 100 44", "tick 200 45", "tick 50 20", "tick 50 70", "chunkglide"));
        // Ten windows at exactly 50 ms count no tick as over 50 ms, yet raise the reduction from 1
        // to 4.
        assertTrue(run("tick 1000 50", "chunkglide").contains(", 0 over 50 ms | Pressure reduction: up to 4 "));
        // 35 x3, 36 (ends the run), 35 x3 remove nothing; one more removes one.
        assertTrue(run("tick 300 35", "tick 100 36", "tick 300 35", "chunkglide").contains("up to 4 "));
        assertTrue(run("tick 100 35", "chunkglide").contains("up to 3 "));
    }

    @Test
    public void lowersOneChunkAPass() {
        // Each pass moves a player one chunk: c needs two passes to go from 32 to 30, b stops at
        // 6, and d in the 33-chunk world keeps -1.
        assertEquals("b w7 6\nc w32 30\nd w33 -1\n", run("world w6 6", "world w7 7", "world w32 32", "world w33 33",
                "join b w6", "join c w6", "join d w6", "tick 600 50", "move b w7", "move c w32", "move d w33", "tick 40 50", "players"));
    }

    @Test
    public void raisesWaitAndGoTwoAtATime() {
        // After 60 ticks only a and b have been raised to 7, and c follows one pass later; by 220
        // ticks all three show -1 again.
        assertEquals("a world 7\nb world 7\nc world 6\na world 7\nb world 7\nc world 7\na world -1\nb world -1\nc world -1\n",
                run("join a", "join b", "join c", "tick 60 20", "players", "tick 20 20", "players", "tick 140 20", "players"));
    }

    @Test
    public void joinStartsAtSix() {
        // b, in a world whose own distance is 6, keeps -1, while a in the default 10-chunk world
        // starts at 6 and then rises.
        assertEquals("a world 6\nb six -1\na world 7\nb six -1\n",
                run("world six 6", "join a", "join b six", "tick 40 20", "players", "tick 20 20", "players"));
    }

    @Test
    public void leavesValuesSetElsewhere() {
        // Once tracking begins with it, a world change, raising back and pausing hand it back.
        assertTrue(run("join a", "send a 12", "tick 400 50", "chunkglide pause", "chunkglide resume", "tick 220 50",
                "move a world", "tick 440 20", "tick 260 50", "chunkglide pause", "players").endsWith("\na world 12\n"));
    }

    @Test
    public void worldChangeRetracksAndQuitDrops() {
        // a shows -1 right after the move, then is tracked again and ends one below far's 16; b's
        // quit leaves one limited player.
        assertEquals("a far -1\nb world 6\na far 15\n", run("world far 16", "join a", "join b", "move a far", "players",
                "tick 220 50", "quit b", "players"));
        assertTrue(run("chunkglide").endsWith("Limited players: 1\n"));
    }

    @Test
    public void pauseHandsBackUntilResume() {
        assertTrue(run("tick 200 50", "join a", "chunkglide pause", "players").endsWith("up to 0 chunks | Limited players: 0\na world -1\n"));
        // While paused, windows don't feed the penalty and joins are ignored.
        assertTrue(run("join b", "tick 200 60", "chunkglide", "players").endsWith("up to 0 chunks | Limited players: 0\na world -1\nb world -1\n"));
        // After resume, b is lowered to 9 along with a, even though it joined while paused.
        assertTrue(run("chunkglide resume", "tick 220 50", "players").endsWith("\na world 9\nb world 9\n"));
    }

    @Test
    public void otherArgumentsGiveUsage() {
        // Extra words after pause, or an unknown word, make onCommand return false, so the stub
        // prints the plugin.yml usage line once for each.
        assertEquals("/chunkglide [status|pause|resume]\n".repeat(2), run("chunkglide pause now", "chunkglide foo"));
    }

    @Test
    public void stopHandsBack() {
        // stop calls onDisable, which hands a's distance back as -1.
        assertEquals("a world -1\n", run("join a", "stop", "players"));
    }
}
