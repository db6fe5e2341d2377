/*
 * printDetection: the XLSX report filled from the bundled template of the detection's device
 * kind (the VPV one with its entry and exit plates and its fine), its PDF through LibreOffice, and
 * a language without templates.
 */
package art.servers;

import art.library.model.devices.gost.access.types.AccessEnforcement_Detection;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State_Violation;
import art.servers.gost.access.controller.StoredDetections;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Stores detections of three device kinds through StoredDetections, asks printDetection for each
 * as XLSX, and opens the answers with Apache POI to compare strings at fixed zero-based rows and
 * columns of each kind's template. The VPV detection also gets renamed images and a violation
 * amount, checked against a cell and against the bytes of the two embedded pictures. The same base
 * detection is then asked for as PDF, where only the type and the first four bytes are checked,
 * and with an unknown language, which yields an error.
 */
public class PrintTest {

    /**
     * Sets the device type after the helper builds the detection, so the report template is picked
     * by that type; returns the stored detection's number.
     */
    private static long store(ServerProcess server, String plate, long timestamp, String type) throws Exception {
        AccessEnforcement_Detection detection = StoredDetections.detection(server, plate, timestamp, 0);
        detection.device.type = type;
        return StoredDetections.store(server, detection);
    }

    private static XSSFSheet sheet(ServerProcess.Response response) throws Exception {
        // The message carries the server's answer text, so a failed print shows its error.
        assertEquals(200, response.status, response.text());
        // startsWith, since the content type may carry parameters after the media type.
        assertTrue(response.type.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        return new XSSFWorkbook(new ByteArrayInputStream(response.body)).getSheetAt(0);
    }

    private static String cell(XSSFSheet sheet, int row, int column) {
        // POI rows and cells are zero-based, and the value is read as a string, so numbers in the
        // template must be text cells.
        return sheet.getRow(row).getCell(column).getStringCellValue();
    }

    @Test
    public void printsTheReportOfTheDeviceKindAsXlsxAndPdf() throws Exception {
        try (ServerProcess server = ServerProcess.started(s -> {})) {
            // One minute in the past, with the three detections one second apart so each has its
            // own timestamp.
            long timestamp = System.currentTimeMillis() - 60000;
            // A type other than VPV and ZPR, whose report puts the plate at row 16.
            long base = store(server, "1234BCD", timestamp, "Quercus speed");
            AccessEnforcement_Detection detection = StoredDetections.detection(server, "5678FGH", timestamp + 1000, 0);
            detection.device.type = "VPV";
            // The helper's first image is blue and the second red; the VPV report is expected to
            // embed them in that order.
            detection.images.get(0).name = "Plate entry";
            detection.images.get(1).name = "Plate exit";
            // The amount is a string and is expected back unchanged at row 10, column 4 of the VPV
            // report.
            detection.getLastState().violation = new AccessEnforcement_Detection_State_Violation();
            detection.getLastState().violation.amount = "90";
            long vpv = StoredDetections.store(server, detection);
            long zpr = store(server, "9012JKL", timestamp + 2000, "ZPR");

            XSSFSheet report = sheet(server.request("printDetection", "number=" + base + "&format=xlsx", null));
            assertEquals("1234BCD", cell(report, 16, 1));
            // The report date is expected as day/month/year of the detection's timestamp,
            // formatted in this JVM's default time zone.
            assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(timestamp), cell(report, 2, 8));
            assertEquals("Main street", cell(report, 9, 1));
            // Two shapes, one for each of the helper's two images.
            assertEquals(2, report.getDrawingPatriarch().getShapes().size());
            XSSFSheet vpvReport = sheet(server.request("printDetection", "number=" + vpv + "&format=xlsx", null));
            assertEquals("5678FGH", cell(vpvReport, 15, 1));
            assertEquals("90", cell(vpvReport, 10, 4));
            assertArrayEquals(StoredDetections.jpeg(Color.BLUE), vpvReport.getWorkbook().getAllPictures().get(0).getData());
            assertArrayEquals(StoredDetections.jpeg(Color.RED), vpvReport.getWorkbook().getAllPictures().get(1).getData());
            // The ZPR template puts the plate one row lower than the base one, at row 17.
            assertEquals("9012JKL", cell(sheet(server.request("printDetection", "number=" + zpr + "&format=xlsx", null)), 17, 1));

            ServerProcess.Response pdf = server.request("printDetection", "number=" + base + "&format=pdf", null);
            assertEquals(200, pdf.status, pdf.text());
            assertEquals("application/pdf", pdf.type);
            // Every PDF file starts with the four bytes "%PDF".
            assertEquals("%PDF", new String(pdf.body, 0, 4));

            // Because the query names a language, the harness does not add language=en, so "xx"
            // reaches the server.
            ServerProcess.Response missing = server.request("printDetection", "number=" + base + "&format=xlsx&language=xx", null);
            assertEquals(400, missing.status);
            assertEquals("Template not found", missing.text());
        }
    }
}
