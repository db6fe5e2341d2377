/*
 * Disk cleaner: a cleaner whose minimum free space can't be reached empties its folder (a file, a
 * folder with a file and a file); one with a minimum of 0 deletes nothing; one without paths
 * traces its failure.
 */
package art.servers;

import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class CleanerTest {

    // A folder of three entries: old.txt, middle/ (holding a file), new.txt.
    private static Path folder(ServerProcess server, String name) throws Exception {
        Path folder = Files.createDirectories(server.folder.resolve(name));
        Files.createDirectories(folder.resolve("middle"));
        Files.writeString(folder.resolve("middle/inner.txt"), "inner");
        Files.writeString(folder.resolve("old.txt"), "old");
        Files.writeString(folder.resolve("new.txt"), "new");
        return folder;
    }

    private static void cleaner(ServerProcess server, String name, Path folder, long minimum) {
        ObjectNode cleaner = server.detail.withArray("Cleaners").addObject();
        cleaner.put("Name", name).put("Polling", 1).put("Minimum free space", minimum).put("Disk", folder.toString());
        cleaner.putArray("Paths").add(folder.toString());
    }

    @Test
    public void aMinimumAboveTheFreeSpaceEmptiesTheFolderAndAMinimumOfZeroKeepsIt() throws Exception {
        try (ServerProcess server = new ServerProcess()) {
            Path full = folder(server, "full"), free = folder(server, "free");
            cleaner(server, "full", full, full.toFile().getTotalSpace() / 1073741824 + 1);
            cleaner(server, "free", free, 0);
            server.detail.withArray("Cleaners").addObject().put("Name", "none").put("Polling", 1).put("Minimum free space", Integer.MAX_VALUE).put("Disk", full.toString());
            server.start();

            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end && full.toFile().list().length > 0) Thread.sleep(250);
            assertEquals(0, full.toFile().list().length, server.output());
            // Two more polling periods of the other cleaner.
            Thread.sleep(2500);
            assertEquals(3, free.toFile().list().length);
            assertTrue(Files.exists(free.resolve("middle/inner.txt")));
            assertTrue(server.output().contains("ERROR [Controller cleaner] Clean"), server.output());
        }
    }
}
