/*
 * Folder imports of the Oviedo devices: a Quercus speed folder (.txt, .idx, 0000NNN.jpg) and
 * Lector vision zips (@-tagged text, _001/_003.jpg) dropped before start become detections with
 * the OSD banner on their images: pending, discarded 1 (allowed plate) or 5 (missing image); a
 * broken folder or a zip of another serial ends in the error folder.
 */
package art.servers;

import art.servers.gost.access.controller.StoredDetections;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class FolderImportTest {

    // Whole seconds, an hour ago; detection i is i minutes later.
    private static final long TIME = (System.currentTimeMillis() / 1000 - 3600) * 1000;
    /**
     * Index 1 gets a contract in assertImported (discard 1), index 2 gets a single image (discard
     * 5), index 0 stays pending.
     */
    private static final String[] PLATES = {"1234ABC", "5678DEF", "9999XYZ"};

    @Test
    public void importsQuercusSpeedFolders() throws Exception {
        try (ServerProcess server = new ServerProcess()) {
            // QS_1, QS_2 and QS_3 are imported in turn from the detections folder.
            Path folder = Files.createDirectories(Path.of(server.path("detections"), "QS_1"));
            StringBuilder txt = new StringBuilder(), idx = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                // Each line holds the number, time and lowercase plate; the plates are read back
                // in upper case.
                txt.append(i + 1).append(' ').append(date("ddMMyyyyHHmmss", i)).append(' ').append(PLATES[i].toLowerCase()).append(" 92 87\n");
                // Detection 2 gets only image type 1, the others types 1 and 2.
                for (int type = 1; type <= (i == 2 ? 1 : 2); type++) {
                    // Image number i*2+type, then the detection number i+1: i=1, type=2 writes
                    // image 4 for detection 2.
                    idx.append(i * 2 + type).append(' ').append(i + 1).append(" 1 ").append(type).append('\n');
                    // %07d gives 0000004.jpg for image 4, matching the idx line.
                    Files.write(folder.resolve(String.format("%07d.jpg", i * 2 + type)), StoredDetections.jpeg(Color.WHITE));
                }
            }
            Files.writeString(folder.resolve("QS.txt"), txt);
            Files.writeString(folder.resolve("QS.idx"), idx);
            Path again = Files.createDirectories(folder.resolveSibling("QS_2"));
            // QS_2 repeats QS_1, so its detections are logged as already imported.
            for (File file : folder.toFile().listFiles()) Files.copy(file.toPath(), again.resolve(file.getName()));
            // An empty folder is broken and must end in the error folder.
            Files.createDirectories(folder.resolveSibling("QS_3"));
            server.start();
            assertImported(server, "QS_3");
            assertTrue(server.output().contains("Already imported, plate = 1234ABC"), server.output());
        }
    }

    @Test
    public void importsLectorVisionZips() throws Exception {
        try (ServerProcess server = new ServerProcess()) {
            server.device.put("type", "Lector vision");
            Path drop = Files.createDirectories(Path.of(server.path("detections")));
            for (int i = 0; i < 4; i++) {
                // @03 date, @04 time, @06 serial, @08 plate; zip 3 carries another serial and its
                // own plate, so it goes to the error folder.
                String text = "@03 " + date("dd/MM/yyyy", i) + "\n@04 " + date("HH:mm:ss", i) + "\n@06 " + (i == 3 ? "QS-0002" : "QS-0001") + "\n@08 " + (i == 3 ? "1111AAA" : PLATES[i]) + "\n@102 87.5\n";
                try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(drop.resolve("QS_" + i + ".zip")))) {
                    zip.putNextEntry(new ZipEntry("QS_" + i + ".txt"));
                    zip.write(text.getBytes());
                    // Zip 2 gets only _001, leaving its detection one image short.
                    for (String suffix : i == 2 ? new String[] {"_001"} : new String[] {"_001", "_003"}) {
                        zip.putNextEntry(new ZipEntry("QS_" + i + suffix + ".jpg"));
                        zip.write(StoredDetections.jpeg(Color.WHITE));
                    }
                }
            }
            server.start();
            // The zip of another serial is the one expected in the error folder.
            assertImported(server, "QS_3.zip");
        }
    }

    private static String date(String pattern, int i) {
        // Formatted in the local time zone, like the parsing during import.
        return new SimpleDateFormat(pattern).format(TIME + i * 60000L);
    }

    // Lets the second plate pass the device all day, waits for the pass, then reads back.
    private static void assertImported(ServerProcess server, String error) throws Exception {
        Calendar calendar = Calendar.getInstance();
        // The calendar row is set for the year and day of the second detection.
        calendar.setTimeInMillis(TIME + 60000);
        // One entry per minute of the day, all 1, so the plate is allowed at any time of that day.
        Integer[] minutes = new Integer[1440];
        Arrays.fill(minutes, 1);
        try (Connection connection = server.connect()) {
            PreparedStatement timetable = connection.prepareStatement("INSERT INTO timetables VALUES (1, ?)");
            timetable.setArray(1, connection.createArrayOf("integer", minutes));
            timetable.execute();
            PreparedStatement calendars = connection.prepareStatement("INSERT INTO calendars_timetables VALUES (1, ?, ?, 1)");
            calendars.setInt(1, calendar.get(Calendar.YEAR));
            calendars.setInt(2, calendar.get(Calendar.DAY_OF_YEAR));
            calendars.execute();
            PreparedStatement contract = connection.prepareStatement("INSERT INTO contracts (device, plate, calendar, commencement, expiration, value) VALUES (?, ?, 1, ?, ?, ?::jsonb)");
            // The contract is tied to the default device, access-1.
            contract.setString(1, "access-1");
            contract.setString(2, PLATES[1]);
            // Valid from a day before to a day after the detections.
            contract.setTimestamp(3, new Timestamp(TIME - 86400000L));
            contract.setTimestamp(4, new Timestamp(TIME + 86400000L));
            contract.setString(5, "{\"vehicle\":{\"plate\":\"" + PLATES[1] + "\"}}");
            contract.execute();
        }
        File drop = new File(server.path("detections"));
        // Waits up to 150 seconds for the drop folder to empty, checking every 500 ms.
        long end = System.currentTimeMillis() + 150000;
        while (System.currentTimeMillis() < end && drop.list().length > 0) Thread.sleep(500);
        assertEquals(0, drop.list().length, server.output());
        // Entries that can't be imported are moved to the error folder, not deleted.
        assertTrue(new File(server.path("error"), error).exists());

        Map<String, Integer> codes = new HashMap<>();
        for (JsonNode summary : server.call("listDetections", "").get("accessDetectionsSummary")) {
            JsonNode detection = server.call("getDetection", "identifier=" + summary.get("number").asLong());
            JsonNode state = detection.get("states").get(detection.get("states").size() - 1);
            // path yields a missing node instead of null, so a pending detection reads as code 0.
            int code = state.path("discarded").path("code").asInt();
            codes.put(summary.get("plate").asText(), code);
            // Pending detections are listed as state 0 and discarded ones as state 2.
            assertEquals(code == 0 ? 0 : 2, summary.get("state").asInt());
            assertEquals(summary.get("plate").asText().equals(PLATES[2]) ? 1 : 2, detection.get("images").size());
            for (JsonNode image : detection.get("images")) {
                BufferedImage read = ImageIO.read(new ByteArrayInputStream(image.get("data").binaryValue()));
                // The low byte of getRGB is blue: near the top the white image must be dark under
                // the banner, and below it must still be white.
                assertTrue((read.getRGB(1, 2) & 0xff) < 64, image.get("name") + " has no banner");
                assertTrue((read.getRGB(1, 46) & 0xff) > 192);
            }
        }
        // One detection per plate is expected in the map: allowed plate discarded 1, missing image
        // discarded 5, the other pending.
        assertEquals(Map.of(PLATES[0], 0, PLATES[1], 1, PLATES[2], 5), codes);
    }
}
