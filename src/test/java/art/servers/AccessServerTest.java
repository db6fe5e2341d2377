/*
 * Start and the requests that need no stored data: discard reasons, the refused commands, the
 * token check, and a start without the detail settings.
 */
package art.servers;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class AccessServerTest {

    @Test
    public void answersDiscardReasonsAndRefusesCommandsAndWrongTokens() throws Exception {
        // The empty customizer keeps the default device and settings.
        try (ServerProcess server = ServerProcess.started(s -> {})) {
            List<Integer> codes = new ArrayList<>();
            for (JsonNode reason : server.call("getDiscardReasons", "")) codes.add(reason.get("code").asInt());
            // Comparing lists checks the order of the reasons as well as their codes.
            assertEquals(List.of(1, 3, 5, 20), codes);

            // The request is answered with 400 and the fixed body, not served.
            ServerProcess.Response refused = server.request("sendCommands", "", null);
            assertEquals(400, refused.status);
            assertEquals("Not available", refused.text());

            // A token whose value doesn't match is refused with 400 before the request is
            // answered.
            ServerProcess.Response wrong = server.request("getDiscardReasons", "token=admin,wrong", null);
            assertEquals(400, wrong.status);
        }
    }

    @Test
    public void startWithoutDetailSettingsEndsAfterPrintingTheError() throws Exception {
        // The process is launched directly, without start, so the missing detail file is only seen
        // at startup.
        try (ServerProcess server = new ServerProcess()) {
            Files.createDirectories(server.folder.resolve("data/art.servers.gost-access-server"));
            // The accesses file holds the single configured device inside a JSON array.
            Files.writeString(server.folder.resolve("data/art.servers.gost-access-server/accesses.json"), "[" + server.device + "]");
            Files.delete(server.folder.resolve("art.servers.gost-access-server.detail.json"));
            Process process = server.launch();
            // waitFor returns false if the process is still running after 60 seconds, so a server
            // that stays up fails here.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            // The error names the missing file; the full output is the failure message.
            assertTrue(server.output().contains("art.servers.gost-access-server.detail.json"), server.output());
            assertFalse(process.isAlive());
        }
    }
}
