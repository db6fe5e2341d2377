/*
 * ZPR and VPV review and day export: approvals drawing yearly record numbers, the same-day
 * duplicate turned into discard 20 (ZPR), getExport's reports and DEN lines, and listExports.
 */
package art.servers;

import art.servers.gost.access.controller.StoredDetections;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test stores detections directly, approves them through setDetection and then reads the
 * day's export.
 */
public class ExportTest {

    // Where the DEN line's plate field starts
    private static final int PLATE = 1058;
    /**
     * State 5 with a violation draws a record number; %s takes the plate, which must match the
     * stored one.
     */
    private static final String APPROVE = "{\"state\":5,\"vehicle\":{\"plate\":\"%s\"},\"violation\":{\"key\":\"A\",\"regulation\":\"R\"},\"validation\":{\"policeLicense\":\"P1\"}}";

    // Today at 10:00 plus the minutes; minute 1 stands for the last second of the day, 23:59:59.500
    private static long at(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Example for minute 1: 10:01:00.000 plus 14 hours is 00:01:00 of the next day, and minus
        // 60.5 seconds gives 23:59:59.500 of the same day; other minutes stay at 10:MM.
        return minutes == 1 ? calendar.getTimeInMillis() + 14 * 3600000L - 60500 : calendar.getTimeInMillis();
    }

    private static long store(ServerProcess server, String plate, int minutes) throws Exception {
        // Returns the number of the stored detection, which later calls use as identifier.
        return StoredDetections.store(server, StoredDetections.detection(server, plate, at(minutes), 0));
    }

    private static ServerProcess.Response set(ServerProcess server, long number, String state) throws Exception {
        // The state travels URL-encoded in body-content; the Response is returned unchecked so
        // callers can assert refusals.
        return server.request("setDetection", "number=" + number + "&body-content=" + URLEncoder.encode(state, StandardCharsets.UTF_8), null);
    }

    private static JsonNode lastState(ServerProcess server, long number) throws Exception {
        JsonNode states = server.call("getDetection", "identifier=" + number + "&images=false").get("states");
        // The newest state is the last of the list.
        return states.get(states.size() - 1);
    }

    // getExport for today: the reports, then the DEN lines; checks the reports' names and the
    // DEN lines' record and date fields.
    private static JsonNode export(ServerProcess server, String[] records, long[] numbers, String plate) throws Exception {
        String id = server.device.get("identifier").asText();
        // at(0) selects today's export.
        JsonNode export = server.call("getExport", "device=" + id + "&timestamp=" + at(0));
        // One report per record, then one array of DEN lines last, hence records plus one.
        assertEquals(records.length + 1, export.size(), export.toString());
        String day = new SimpleDateFormat("dd-MM-yyyy").format(at(0));
        JsonNode den = export.get(records.length);
        for (int i = 0; i < records.length; i++) {
            JsonNode report = export.get(i);
            assertEquals("Access 1 " + records[i] + " " + numbers[i] + " " + day + ".xlsx", report.get("name").asText());
            // An xlsx file is a ZIP archive, so its bytes start with PK.
            assertEquals("PK", new String(report.get("value").binaryValue(), 0, 2));
            String line = den.get(i).asText();
            // The first 37 characters: the place field, the record and the detection time;
            // detection i was stored at minute i, so record 2 carries 235959.
            assertEquals("CORU\u00d1A  " + records[i] + new SimpleDateFormat("ddMMyyyyHHmmss").format(at(i)), line.substring(0, 37));
            // Fixed-width plate field; the first record's 1234BCD is laid out as shown, and the
            // second uses the given layout.
            assertEquals(i == 1 ? plate : "  -1234  -BCD ", line.substring(PLATE, PLATE + 14));
        }
        return den;
    }

    // An approval with no violation: its report is exported with no record in its name, and no DEN line
    private static void exportsApprovalWithoutViolation(ServerProcess server, int reports) throws Exception {
        // Minute 3 is 10:03, after the other detections of the day.
        long number = store(server, "5555XYZ", 3);
        // No violation, so no record number is drawn.
        assertEquals("true", set(server, number, "{\"state\":5,\"vehicle\":{\"plate\":\"5555XYZ\"}}").text());
        JsonNode export = server.call("getExport", "device=" + server.device.get("identifier").asText() + "&timestamp=" + at(0));
        // The earlier reports, this report and the DEN array.
        assertEquals(reports + 2, export.size(), export.toString());
        // Two spaces after the device name: the record field is empty.
        assertEquals("Access 1  " + number + " " + new SimpleDateFormat("dd-MM-yyyy").format(at(0)) + ".xlsx", export.get(reports).get("name").asText());
        // The DEN array still holds only the lines of the earlier reports.
        assertEquals(reports, export.get(reports + 1).size());
    }

    @Test
    public void zprApprovalsDrawRecordsDiscardSameDayDuplicateAndExport() throws Exception {
        try (ServerProcess server = ServerProcess.started(s -> {
            // Detections come from store below, not from the camera connection.
            s.device.put("type", "ZPR").put("polling", 3600);
            ObjectNode neural = s.device.putObject("neural");
            neural.putObject("connection").put("address", "127.0.0.1:9").put("port", 9).put("user", "u").put("password", "p");
            neural.putArray("llane").addObject().put("number", 1);
        })) {
            // first and third share a plate on the same day at 10:00 and 10:02; second is at the
            // last second of the day.
            long first = store(server, "1234BCD", 0), second = store(server, "M1234AB", 1), third = store(server, "1234BCD", 2);
            String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
            // The first two approvals draw records 00000001 and 00000002 of this year in order.
            assertEquals("true", set(server, first, String.format(APPROVE, "1234BCD")).text());
            assertEquals("true", set(server, second, String.format(APPROVE, "M1234AB")).text());

            // A second approval of the same plate on the same day is refused.
            ServerProcess.Response duplicate = set(server, third, String.format(APPROVE, "1234BCD"));
            assertEquals(400, duplicate.status);
            assertTrue(duplicate.text().startsWith("Evidence discarded"), duplicate.text());
            JsonNode discarded = lastState(server, third);
            // The refused approval is stored as state 2 with discard code 20.
            assertEquals(2, discarded.get("state").asInt());
            assertEquals(20, discarded.get("discarded").get("code").asInt());

            // After the discard, moving back to state 0 is rejected; only the text is checked.
            assertTrue(set(server, third, "{\"state\":0,\"vehicle\":{\"plate\":\"1234BCD\"}}").text().contains("Invalid state"));

            export(server, new String[] {year + "-P-00000001", year + "-P-00000002"}, new long[] {first, second}, "M -1234  -AB  ");
            // The third detection was discarded, so only the two earlier reports come before this
            // one.
            exportsApprovalWithoutViolation(server, 2);

            // listExports then lists the day
            Calendar day0 = Calendar.getInstance();
            // at(0) already has zero seconds and milliseconds, so clearing hour and minute gives
            // the start of today.
            day0.setTimeInMillis(at(0));
            day0.set(Calendar.HOUR_OF_DAY, 0);
            day0.set(Calendar.MINUTE, 0);
            JsonNode days = server.call("listExports", "device=" + server.device.get("identifier").asText() + "&year=" + day0.get(Calendar.YEAR));
            assertEquals(1, days.size());
            // Each listed day is its start in milliseconds since the epoch.
            assertEquals(day0.getTimeInMillis(), days.get(0).asLong());
        }
    }

    @Test
    public void vpvApprovalsDrawRecordsAndExport() throws Exception {
        try (ServerProcess server = ServerProcess.started(s -> {
            s.device.put("type", "VPV");
            s.device.putObject("vpv").put("path", s.path("vpv")).put("legislationCode", "0150").put("streetCode", "12")
                    .put("streetAcronyms", "CL").put("streetName", "REAL").put("streetNumber", "7").put("placeInformation", "CENTRO")
                    .putArray("vpvs").add("E").add("S");
            try {
                // createDirectories throws a checked IOException, rethrown unchecked below.
                Files.createDirectories(s.folder.resolve("vpv"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        })) {
            // Same plate at 10:00 and at the last second of the day.
            long first = store(server, "1234BCD", 0), second = store(server, "1234BCD", 1);
            String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
            assertEquals("true", set(server, first, String.format(APPROVE, "1234BCD")).text());
            assertEquals("true", set(server, second, String.format(APPROVE, "1234BCD")).text());
            // VPV has no same-day duplicate rule: both approvals of one plate keep their records
            JsonNode den = export(server, new String[] {year + "-C-00000001", year + "-C-00000002"}, new long[] {first, second}, "  -1234  -BCD ");
            // legislationCode from the vpv settings follows the date field, padded to six
            // characters.
            assertEquals("  0150", den.get(0).asText().substring(37, 43));
            exportsApprovalWithoutViolation(server, 2);
        }
    }
}
