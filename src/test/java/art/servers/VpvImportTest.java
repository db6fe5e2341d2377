/*
 * VPV folder import: a date folder with one record, its two plate images and six frames per
 * camera becomes one detection with both plate images and the entry and exit videos (frames in
 * name order), and its files move to the processed folder; a record whose exit plate image is
 * missing moves to the error folder, and the import goes on.
 */
package art.servers;

import art.servers.gost.access.controller.StoredDetections;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class VpvImportTest {

    @Test
    public void importsARecordWithPlateImagesAndVideosAndMovesItsFiles() throws Exception {
        // The server process is closed by try-with-resources when the test ends, whether it passes
        // or fails.
        try (ServerProcess server = new ServerProcess()) {
            server.device.put("type", "VPV");
            ObjectNode vpv = server.device.putObject("vpv");
            // The import folder lies under the server's own working folder, so the later checks
            // can resolve vpv, processed and error folders from server.folder.
            vpv.put("path", server.path("vpv"));
            // These two identifiers come back as entryIdentifier (E1) and exitIdentifier (S1) of
            // the stored detection.
            vpv.putArray("vpvs").add("E1").add("S1");
            vpv.put("streetCode", "123");
            // Record dates are today's date in the day.month.year form the record lines use, while
            // the folder name stays fixed at 20240305.
            String day = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            // The same date folder name appears again under processed and error in the checks at
            // the end.
            Path date = server.folder.resolve("vpv/20240305");
            Files.createDirectories(date.resolve("REG"));
            // Both arrays are kept so that the stored plate images can be compared byte for byte.
            byte[] entry = StoredDetections.jpeg(Color.RED), exit = StoredDetections.jpeg(Color.BLUE);
            for (String n : List.of("7", "8")) {
                // Each record line holds the number, the plate "1234 abc", then the exit date,
                // time and image, then the entry date, time and image; 10:00:05.250 minus
                // 10:00:00.500 gives the 4750 ms checked later.
                Files.writeString(date.resolve("REG/" + n + ".txt"), n + ",1234 abc," + day + ",10:00:05.250," + "exit.jpg," + day + ",10:00:00.500,entry.jpg\n");
                Files.createDirectories(date.resolve("FOTO/LPR/" + n));
                Files.write(date.resolve("FOTO/LPR/" + n + "/entry.jpg"), entry);
                // Only record 7 gets its exit plate image, so record 8 is the one that must end in
                // the error folder.
                if (n.equals("7")) Files.write(date.resolve("FOTO/LPR/7/exit.jpg"), exit);
                for (String camera : List.of("AMB", "AMB2")) {
                    Files.createDirectories(date.resolve("FOTO/" + camera + "/" + n));
                    // Each camera gets frames 1.jpg to 6.jpg in greys 40, 80, 120, 160, 200 and
                    // 240.
                    for (int i = 1; i <= 6; i++) Files.write(date.resolve("FOTO/" + camera + "/" + n + "/" + i + ".jpg"), StoredDetections.jpeg(new Color(i * 40, i * 40, i * 40)));
                }
            }
            server.start();

            JsonNode summaries = null;
            // Polls every 500 ms for up to 60 s and stops at the first 200 answer with at least
            // one summary.
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(500)) {
                ServerProcess.Response list = server.request("listDetections", "", null);
                if (list.status == 200 && (summaries = list.json().get("accessDetectionsSummary")).size() > 0) break;
            }
            // Exactly one detection is expected because record 8 must not be stored; the server
            // output is shown if this fails.
            assertEquals(1, summaries.size(), server.output());
            assertEquals("1234ABC", summaries.get(0).get("plate").asText());

            JsonNode detection = server.call("getDetection", "identifier=" + summaries.get(0).get("number").asLong());
            assertEquals("E1", detection.get("vpv").get("entryIdentifier").asText());
            assertEquals("S1", detection.get("vpv").get("exitIdentifier").asText());
            // 10:00:05.250 − 10:00:00.500 = 4.750 s, so the exit timestamp is 4750 ms after the
            // entry one.
            assertEquals(4750, detection.get("vpv").get("exitTimestamp").asLong() - detection.get("vpv").get("entryTimestamp").asLong());
            assertEquals(detection.get("vpv").get("entryTimestamp").asLong(), detection.get("timestamp").asLong());
            List<String> names = new ArrayList<>();
            for (JsonNode image : detection.get("images")) {
                names.add(image.get("name").asText() + "." + image.get("format").asText());
                byte[] data = image.get("data").binaryValue();
                if (image.get("format").asText().equals("jpg")) {
                    // A name containing "entry" must match the red entry image; any other jpg must
                    // match the blue exit image.
                    assertArrayEquals(image.get("name").asText().contains("entry") ? entry : exit, data);
                } else {
                    // Non-jpg images are the videos, decoded from memory by jcodec.
                    FrameGrab grab = FrameGrab.createFrameGrab(new ByteBufferSeekableByteChannel(ByteBuffer.wrap(data), data.length));
                    // Frame n is n*40 grey: each comes out brighter than the one before
                    for (int i = 1, previous = 0; i <= 6; i++) {
                        Picture frame = grab.getNativeFrame();
                        assertNotNull(frame);
                        // The source frames are 64x48, so a width of 1280 shows the frames were
                        // scaled; the sample at (640, 360) also needs a height above 360.
                        assertEquals(1280, frame.getWidth());
                        int grey = new Color(AWTUtil.toBufferedImage(frame).getRGB(640, 360)).getRed();
                        // The margin of 20 leaves room for encoding changes: frame 2 at about 80
                        // must still beat frame 1 at about 40 plus 20.
                        assertTrue(grey > previous + 20, "frame " + i + ": " + grey);
                        previous = grey;
                    }
                    // A seventh read must give null, so each video has exactly six frames.
                    assertNull(grab.getNativeFrame());
                }
            }
            // Plates come before videos and entry before exit.
            assertEquals(List.of("Plate entry.jpg", "Plate exit.jpg", "Video entry.avi", "Video exit.avi"), names);

            Path processed = server.folder.resolve("processed/20240305");
            // Frame 3.jpg stands for each camera's frames; each file must be in processed under
            // the same relative path and gone from the date folder.
            for (String file : List.of("REG/7.txt", "FOTO/LPR/7/entry.jpg", "FOTO/LPR/7/exit.jpg", "FOTO/AMB/7/3.jpg", "FOTO/AMB2/7/3.jpg")) {
                assertTrue(Files.exists(processed.resolve(file)), file);
                assertFalse(Files.exists(date.resolve(file)), file);
            }
            assertFalse(Files.exists(date.resolve("FOTO/AMB/7/temp.avi")));
            // Record 8 may be handled after record 7 is listed, so this waits up to 10 s for its
            // record file to leave.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && Files.exists(date.resolve("REG/8.txt")); ) Thread.sleep(250);
            // The failed record's entry image and frames go to the error folder along with its
            // record file.
            for (String file : List.of("REG/8.txt", "FOTO/LPR/8/entry.jpg", "FOTO/AMB2/8/3.jpg")) assertTrue(Files.exists(server.folder.resolve("error/20240305").resolve(file)), file);
        }
    }
}
