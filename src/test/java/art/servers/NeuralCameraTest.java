/*
 * Neural cameras against the neural-unit stand-in (a child process on a data folder of two lanes):
 * a Neural, a Neural-Kielce and a ZPR device import its detections with their images and the states
 * their rules give; the stand-in stopped turns the Neural device offline.
 */
package art.servers;

import art.servers.gost.access.controller.StoredDetections;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class NeuralCameraTest {

    private static final long NOW = System.currentTimeMillis();
    private final List<Process> units = new ArrayList<>();

    // 100 detections without images on lane 1, a second apart from the time given: the unit's cap
    // for one request, ahead of the case's own
    private static void fullLane(Path data, boolean kielce, long from) throws Exception {
        for (int i = 0; i < 100; i++) detection(data, kielce, 100 + i, from + i * 1000, 1, "C" + i, 90);
    }

    // A detection of the stand-in's folder (in Kielce form when kielce), with the named images
    private static void detection(Path data, boolean kielce, int incidence, long timestamp, int lane, String plate, int confidence, String... images) throws Exception {
        String vehicle = String.format("{\"plate\":\"%s\",\"confidence\":%d,\"lane\":%d}", plate, confidence, lane);
        Files.createDirectories(data.resolve("images/" + incidence));
        Files.createDirectories(data.resolve("detections"));
        Files.writeString(data.resolve("detections/" + incidence + ".json"), String.format(kielce
                ? "{\"detection\":%d,\"timestamp\":%d,\"lane\":%d,\"plate\":%s}" : "{\"incidence\":%d,\"timestamp\":%d,\"states\":[{\"vehicle\":%4$s}]}",
                incidence, timestamp, lane, vehicle));
        for (String image : images) Files.write(data.resolve("images/" + incidence + "/" + image), StoredDetections.jpeg(Color.GREEN));
    }

    // Starts the stand-in on the folder as a child process (stopped after the test) and waits for its port
    private Process unit(Path data, int port, boolean kielce) throws Exception {
        Files.writeString(data.resolve("status.json"), "{\"alarms\":{\"alarm_ntp\":false,\"alarm_vid\":false}}");
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "stubs.neural.NeuralUnit", "" + port, data.toString()));
        if (kielce) command.add("kielce");
        units.add(new ProcessBuilder(command).inheritIO().start());
        for (int i = 0; i < 150; i++, Thread.sleep(200)) {
            try (Socket socket = new Socket("localhost", port)) {
                return units.get(units.size() - 1);
            } catch (Exception e) {
                // Not listening yet
            }
        }
        throw new IllegalStateException("Neural unit did not start");
    }

    @AfterEach
    public void stopUnits() {
        units.forEach(Process::destroy);
    }

    // A server (not started) with one camera of the type on the stand-in, lanes 1 and 2
    private static ServerProcess server(String type, String address, int port) throws Exception {
        ServerProcess server = new ServerProcess();
        server.device.put("identifier", "camera-1").put("type", type).put("name", type + " 1").put("polling", 1);
        ObjectNode neural = server.device.putObject("neural");
        neural.putObject("connection").put("address", address).put("port", port).put("user", "write").put("password", "secret");
        neural.putArray("llane").add(ServerProcess.JSON.createObjectNode().put("number", 1)).add(ServerProcess.JSON.createObjectNode().put("number", 2));
        ((ObjectNode) server.detail.get("ZPR Configuration")).put("Waiting period", 1);
        return server;
    }

    // The imported detections by plate, once there are as many as expected: the listed state and
    // the detection with its images
    private static Map<String, JsonNode> detections(ServerProcess server, int count) throws Exception {
        JsonNode list = null;
        for (int i = 0; i < 300 && (list == null || list.get("total").asInt() < count); i++) {
            Thread.sleep(200);
            list = server.call("listDetections", "");
        }
        assertEquals(count, list.get("total").asInt(), server.output());
        Map<String, JsonNode> detections = new HashMap<>();
        for (JsonNode summary : list.get("accessDetectionsSummary")) {
            ObjectNode detection = (ObjectNode) server.call("getDetection", "identifier=" + summary.get("number").asLong());
            detections.put(summary.get("plate").asText(), detection.put("listed", summary.get("state").asInt()));
        }
        return detections;
    }

    private static void assertDetection(JsonNode detection, int state, int code, int images) {
        assertEquals(state, detection.get("listed").asInt());
        assertEquals(code, detection.get("states").get(0).path("discarded").path("code").asInt(0));
        assertEquals(images, detection.get("images").size());
        if (images > 0) assertTrue(detection.get("images").get(0).get("data").asText().length() > 100);
    }

    // Lane 1 fills the cap before its own detections, which are older than lane 2's
    @Test
    public void neuralImportsTwoLanesByTheRulesAndGoesOfflineWhenTheUnitStops() throws Exception {
        int port = ServerProcess.freePort();
        try (ServerProcess server = server("Neural", "127.0.0.1:" + port, 0)) {
            Path data = server.folder.resolve("unit");
            fullLane(data, false, NOW - 400000);
            detection(data, false, 1, NOW - 240000, 1, "1111AAA", 90, "overview", "plate");
            detection(data, false, 2, NOW - 180000, 2, "2222BBB", 50, "overview", "plate");
            detection(data, false, 3, NOW - 120000, 1, "3333CCC", 90);
            detection(data, false, 4, NOW - 60000, 2, "ALLOWED", 90, "overview", "plate");
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(NOW - 60000);
            try (Connection connection = server.connect(); PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO timetables VALUES (1, array_fill(1, ARRAY[1440])); INSERT INTO calendars_timetables VALUES (1, ?, ?, 1);"
                            + " INSERT INTO contracts (device, plate, calendar, commencement, expiration, value) VALUES ('camera-1', 'ALLOWED', 1, now() - interval '1 day', now() + interval '1 day', '{}')")) {
                statement.setInt(1, day.get(Calendar.YEAR));
                statement.setInt(2, day.get(Calendar.DAY_OF_YEAR));
                statement.execute();
            }
            Process unit = unit(data, port, false);
            server.start();
            Map<String, JsonNode> detections = detections(server, 104);
            assertDetection(detections.get("1111AAA"), 0, 0, 2);
            assertDetection(detections.get("2222BBB"), 2, 3, 2);
            assertDetection(detections.get("3333CCC"), 2, 5, 0);
            assertDetection(detections.get("ALLOWED"), 2, 1, 2);

            assertTrue(server.awaitOutput("[Controller access Neural 1] Access online", 20000), server.output());
            String offline = "ERROR [Controller access Neural 1] ";
            assertFalse(server.output().contains(offline), server.output());
            unit.destroy();
            unit.waitFor();
            assertTrue(server.awaitOutput(offline, 20000), server.output());
        }
    }

    // Lane 1 fills the unit's 100-a-request cap before a record without a plate and 1111AAA, both
    // older than lane 2's detections: 1111AAA is read all the same
    @Test
    public void kielceKeepsEveryDetectionWithAnImagePending() throws Exception {
        int port = ServerProcess.freePort();
        try (ServerProcess server = server("Neural-Kielce", "127.0.0.1", port)) {
            Path data = server.folder.resolve("unit");
            fullLane(data, true, NOW - 400000);
            Files.writeString(data.resolve("detections/4.json"), "{\"detection\":4,\"timestamp\":" + (NOW - 200000) + ",\"lane\":1}");
            detection(data, true, 1, NOW - 180000, 1, "1111AAA", 10, "overview", "plate");
            detection(data, true, 2, NOW - 120000, 2, "2222BBB", 90, "plate");
            detection(data, true, 3, NOW - 60000, 2, "3333CCC", 90);
            unit(data, port, true);
            server.start("-kielce");
            Map<String, JsonNode> detections = detections(server, 103);
            assertDetection(detections.get("1111AAA"), 0, 0, 2);
            assertDetection(detections.get("2222BBB"), 0, 0, 1);
            assertDetection(detections.get("3333CCC"), 2, 5, 0);
        }
    }

    // The ZPR camera asks for status and detections at its address alone: the stand-in on 443.
    // Lane 1 fills the cap before 1111AAA, which is older than lane 2's 2222BBB.
    @Test
    public void zprReadsDetectionsOlderThanTheWaitingPeriodWithTheirImages() throws Exception {
        try (ServerProcess server = server("ZPR", "127.0.0.1", 443)) {
            Path data = server.folder.resolve("unit");
            fullLane(data, false, NOW - 7600000);
            detection(data, false, 1, NOW - 7200000, 1, "1111AAA", 90, "overview", "plate");
            detection(data, false, 2, NOW - 600000, 1, "3333CCC", 90, "overview", "plate");
            detection(data, false, 3, NOW - 7100000, 2, "2222BBB", 50, "overview", "plate");
            unit(data, 443, false);
            server.start();
            Map<String, JsonNode> detections = detections(server, 102);
            assertDetection(detections.get("1111AAA"), 0, 0, 2);
            JsonNode zpr = detections.get("1111AAA").get("zpr");
            assertEquals("ZPR 1", zpr.get("entryLocation").asText());
            assertEquals(NOW - 7200000, zpr.get("entryTimestamp").asLong());
            assertDetection(detections.get("2222BBB"), 2, 3, 2);
            assertFalse(detections.containsKey("3333CCC"));
        }
    }
}
