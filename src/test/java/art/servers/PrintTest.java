/*
 * printDetection: the XLSX report filled from the bundled template of the detection's device
 * kind, its PDF through LibreOffice, and a language without templates.
 */
package art.servers;

import art.library.model.devices.gost.access.types.AccessEnforcement_Detection;
import art.servers.gost.access.controller.StoredDetections;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class PrintTest {

    private static long store(ServerProcess server, String plate, long timestamp, String type) throws Exception {
        AccessEnforcement_Detection detection = StoredDetections.detection(server, plate, timestamp, 0);
        detection.device.type = type;
        return StoredDetections.store(server, detection);
    }

    private static XSSFSheet sheet(ServerProcess.Response response) throws Exception {
        assertEquals(200, response.status, response.text());
        assertTrue(response.type.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        return new XSSFWorkbook(new ByteArrayInputStream(response.body)).getSheetAt(0);
    }

    private static String cell(XSSFSheet sheet, int row, int column) {
        return sheet.getRow(row).getCell(column).getStringCellValue();
    }

    @Test
    public void printsTheReportOfTheDeviceKindAsXlsxAndPdf() throws Exception {
        try (ServerProcess server = ServerProcess.started(s -> {})) {
            long timestamp = System.currentTimeMillis() - 60000;
            long base = store(server, "1234BCD", timestamp, "Quercus speed");
            long vpv = store(server, "5678FGH", timestamp + 1000, "VPV");
            long zpr = store(server, "9012JKL", timestamp + 2000, "ZPR");

            XSSFSheet report = sheet(server.request("printDetection", "number=" + base + "&format=xlsx", null));
            assertEquals("1234BCD", cell(report, 16, 1));
            assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(timestamp), cell(report, 2, 8));
            assertEquals("Main street", cell(report, 9, 1));
            assertEquals(2, report.getDrawingPatriarch().getShapes().size());
            assertEquals("5678FGH", cell(sheet(server.request("printDetection", "number=" + vpv + "&format=xlsx", null)), 15, 1));
            assertEquals("9012JKL", cell(sheet(server.request("printDetection", "number=" + zpr + "&format=xlsx", null)), 17, 1));

            ServerProcess.Response pdf = server.request("printDetection", "number=" + base + "&format=pdf", null);
            assertEquals(200, pdf.status, pdf.text());
            assertEquals("application/pdf", pdf.type);
            assertEquals("%PDF", new String(pdf.body, 0, 4));

            ServerProcess.Response missing = server.request("printDetection", "number=" + base + "&format=xlsx&language=xx", null);
            assertEquals(400, missing.status);
            assertEquals("Template not found", missing.text());
        }
    }
}
