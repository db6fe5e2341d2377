/*
 * The review API on stored detections: listDetections, getDetections, getDetection and
 * setDetection, with their refusals, on one server with two stored detections of two plates.
 */
package art.servers;

import art.servers.gost.access.controller.StoredDetections;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the review operations against one server shared by all tests, started once with a guest
 * user and two detections stored before launch, and stopped after the last test. The static fields
 * keep the two detection numbers and the time they were stored at; the assertions on ordering
 * expect the second to have the higher number. Tests change the shared data:
 * changesStatesByTheRules adds states and an image to the second detection, and
 * getsOneDetectionWithItsImages overwrites the first one's checksum file. The helper set posts new
 * states for the second detection, with or without an image.
 */
public class ReviewTest {

    private static ServerProcess server;
    private static long first;
    private static long second;
    /**
     * One minute before class load; the second detection is one second later, and the first one's
     * storage path is derived from this value.
     */
    private static long time = System.currentTimeMillis() - 60000;

    @BeforeAll
    public static void start() throws Exception {
        // The constructor only prepares the folder and schema; nothing is listening until start().
        server = new ServerProcess();
        // A second user who may call every operation but sees no device
        server.addUser("guest");
        // Stored before the start, so the server's own table creation does not race the helper's
        first = StoredDetections.store(server, StoredDetections.detection(server, "1234 BCD", time, 0));
        // The first plate was stored as "1234 BCD" with a space; the listings and detections below
        // report it as "1234BCD".
        second = StoredDetections.store(server, StoredDetections.detection(server, "5678FGH", time + 1000, 0));
        // Writes the settings and waits until the listing answers and the monthly partitions
        // exist.
        server.start();
    }

    @AfterAll
    public static void stop() throws Exception {
        // Stops the process, drops the schema and deletes the temporary folder.
        server.close();
    }

    // The state as the body, or with an image as the body-content parameter
    private static ServerProcess.Response set(String query, String state, byte[] image) throws Exception {
        // For state "\"state\":1,\"revision\":{}" the posted JSON becomes
        // {"vehicle":{"plate":"5678FGH"},"state":1,"revision":{}}, so the plate stays the same
        // across updates.
        state = "{\"vehicle\":{\"plate\":\"5678FGH\"}," + state + "}";
        // With an image, the JSON moves into the URL-encoded body-content parameter and the JPEG
        // bytes become the POST body.
        if (image != null) query += "&body-content=" + URLEncoder.encode(state, StandardCharsets.UTF_8);
        // The body is never null here, so every call is a POST.
        return server.request("setDetection", "number=" + second + query, image != null ? image : state.getBytes());
    }

    @Test
    public void listsSummariesInPages() throws Exception {
        // Two detections at one per page make two pages; offset 1 in descending order is page 1,
        // which holds the lower number, the first detection.
        JsonNode page = server.call("listDetections", "limit=1&offset=1&order=number+DESC");
        assertEquals(2, page.get("total").asInt());
        assertEquals(2, page.get("pages").asInt());
        assertEquals(1, page.get("page").asInt());
        JsonNode summary = page.get("accessDetectionsSummary").get(0);
        assertEquals(first, summary.get("number").asLong());
        assertEquals("access-1", summary.get("deviceIdentifier").asText());
        assertEquals("Access 1", summary.get("deviceName").asText());
        assertEquals("1234BCD", summary.get("plate").asText());
        // A detection that was only stored is expected in the "Pending revision" state.
        assertEquals("Pending revision", summary.get("stateName").asText());

        // The filter is a condition on the plate, URL-encoded because it holds quotes and an
        // equals sign.
        JsonNode filtered = server.call("listDetections", "filter=" + URLEncoder.encode("plate='1234BCD'", StandardCharsets.UTF_8) + "&order=number+DESC");
        assertEquals(1, filtered.get("total").asInt());
        assertEquals(first, filtered.get("accessDetectionsSummary").get(0).get("number").asLong());

        // A limit of 10001 is refused with this text; the status is not checked.
        assertEquals("Limit value too high", server.request("listDetections", "limit=10001", null).text());
    }

    @Test
    public void getsWholeDetectionsInPages() throws Exception {
        // Without an offset the answer is page 0, and in descending order its one detection is the
        // second.
        JsonNode page = server.call("getDetections", "limit=1&order=number+DESC");
        assertEquals(2, page.get("total").asInt());
        assertEquals(2, page.get("pages").asInt());
        assertEquals(0, page.get("page").asInt());
        JsonNode detection = page.get("accessDetections").get(0);
        assertEquals(second, detection.get("number").asLong());
        // State 0 is the detection's first state, which keeps its plate even after later states
        // are added.
        assertEquals("5678FGH", detection.get("states").get(0).get("vehicle").get("plate").asText());

        assertEquals("Limit value too high", server.request("getDetections", "limit=10001", null).text());
    }

    @Test
    public void getsOneDetectionWithItsImages() throws Exception {
        JsonNode detection = server.call("getDetection", "identifier=" + first);
        assertEquals("1234BCD", detection.get("states").get(0).get("vehicle").get("plate").asText());
        assertEquals(2, detection.get("images").size());
        for (JsonNode image : detection.get("images")) {
            // The helper stores the image named "overview" as blue and the other one as red.
            Color color = image.get("name").asText().equals("overview") ? Color.BLUE : Color.RED;
            assertArrayEquals(StoredDetections.jpeg(color), Base64.getDecoder().decode(image.get("data").asText()));
        }
        // With images=false the field is null, not an empty array.
        assertTrue(server.call("getDetection", "identifier=" + first + "&images=false").get("images").isNull());

        // contains, since the expected text sits inside a longer error answer.
        assertTrue(server.request("getDetection", "identifier=999999", null).text().contains("Detection does not exists"));
        // The guest sees no device, so even an existing detection is refused.
        assertEquals("Not allowed", server.request("getDetection", "identifier=" + first + "&token=guest,guest", null).text());

        // A ZIP whose SHA-512 no longer matches gives no images
        String stamp = new SimpleDateFormat("yyyy/MM/dd/yyyyMMddHHmmssSSS").format(time);
        // The checksum file sits in the storage folder under year/month/day and a millisecond
        // stamp of the stored time; writing "0" over it makes the check fail, and the detection
        // comes back without images.
        Files.writeString(Paths.get(server.device.get("storage").get("storageFolder").asText(), stamp + ".sha"), "0");
        assertTrue(server.call("getDetection", "identifier=" + first).get("images").isNull());
    }

    @Test
    public void changesStatesByTheRules() throws Exception {
        // Used twice: refused while the detection has no revision state, accepted later once state
        // 1 is stored.
        String validation = "\"state\":3,\"validation\":{\"policeLicense\":\"P1\"}";
        assertEquals("Invalid state", set("", validation, null).text());
        // The guest is refused before the state itself is examined.
        assertEquals("Not allowed", set("&token=guest,guest", "\"state\":1,\"revision\":{}", null).text());

        // A state change with no image stores none
        assertEquals("true", set("", "\"state\":1,\"revision\":{}", null).text());
        // Still the helper's two images, since this update posted none.
        assertEquals(2, server.call("getDetection", "identifier=" + second).get("images").size());
        // A validation is refused when it carries no police license.
        assertEquals("Invalid police license", set("", "\"state\":3,\"validation\":{}", null).text());

        byte[] selected = StoredDetections.jpeg(Color.GREEN);
        // Sent with an image, so this one goes as body-content with the JPEG as the POST body.
        assertEquals("true", set("", validation, selected).text());
        JsonNode detection = server.call("getDetection", "identifier=" + second);
        // Index 2 is the third state: the stored one, the revision, then this validation; refused
        // calls added none.
        JsonNode state = detection.get("states").get(2);
        // The user comes from the admin token and the timestamp is set by the server, not by the
        // posted JSON.
        assertEquals("admin", state.get("validation").get("user").asText());
        assertTrue(state.get("validation").get("timestamp").asLong() > 0);
        assertEquals(3, detection.get("images").size());
        // The summary is expected to reflect the latest state and its name.
        JsonNode summary = server.call("listDetections", "filter=number=" + second).get("accessDetectionsSummary").get(0);
        assertEquals(3, summary.get("state").asInt());
        assertEquals("Validated", summary.get("stateName").asText());
        // The posted image is appended after the helper's two, at index 2, under the name
        // "selected".
        assertEquals("selected", detection.get("images").get(2).get("name").asText());
        assertArrayEquals(selected, Base64.getDecoder().decode(detection.get("images").get(2).get("data").asText()));

        assertEquals("true", set("", "\"state\":2,\"discarded\":{\"code\":3}", null).text());
        // The test expects discard code 3 to come back with this name on the fourth state.
        assertEquals("Low plate confidence", server.call("getDetection", "identifier=" + second + "&images=false").get("states").get(3).get("discarded").get("codeName").asText());
    }
}
