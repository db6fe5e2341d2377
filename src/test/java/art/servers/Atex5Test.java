/*
 * getVehicleATEX5 through the server and the signed SOAP client, against the ATEX5 register
 * stand-in serving the sample data of stubs/atex5-data.
 */
package art.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.Test;
import stubs.atex5.ATEX5Register;

import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class Atex5Test {

    @Test
    public void looksUpVehiclesAndTheOwnerAtATime() throws Exception {
        // The register is served in this JVM on a free port, and the server is pointed at it
        // through Endpoint below.
        int port = ServerProcess.freePort();
        ATEX5Register.main(new String[]{String.valueOf(port), "stubs/atex5-data"});
        try (ServerProcess server = new ServerProcess()) {
            // keytool writes an RSA key pair under the alias atex5 into a PKCS12 store in the
            // server folder for the signed SOAP client; its output is inherited so failures show
            // in the test log.
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "atex5", "-keyalg", "RSA", "-dname", "CN=test", "-storetype", "PKCS12",
                    "-keystore", server.path("atex5.p12"), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            // A non-zero keytool exit stops the test before the server starts without a key.
            assertEquals(0, keytool.waitFor());
            ((ObjectNode) server.detail.get("ATEX5")).put("Endpoint", "http://localhost:" + port + "/atex5").put("Debug", true);
            // Starting after the settings edits ensures the process reads the Endpoint and Debug
            // values.
            server.start();

            JsonNode vehicle = server.call("getVehicleATEX5", "plate=1234BCD");
            // titular is the holder, read from the general data of the answer.
            JsonNode holder = vehicle.get("datosGenerales").get("titular");
            assertEquals("22222222J", holder.get("datosPersona").get("personaFisica").get("idDocumento").asText());
            assertEquals("IBIZA", vehicle.get("datosGenerales").get("descripcionVehiculo").get("modelo").asText());
            // Shows that with Debug on, the vehicle handler traced the exchange under its source
            // name, which ends with the plate.
            assertTrue(server.output().contains("ATEX5 vehicle 1234BCD"), "Debug traces the exchange");

            // Before the transfer of 2023-03-15 the holder is the previous owner, until that day
            holder = server.call("getVehicleATEX5", "plate=1234BCD&timestamp=1600000000000").get("datosGenerales").get("titular");
            // With an earlier timestamp the answer gives a different holder than for the present.
            assertEquals("11111111H", holder.get("datosPersona").get("personaFisica").get("idDocumento").asText());
            // hasta is the end of that holder's period in milliseconds since the epoch.
            assertEquals(1678838400000L, holder.get("hasta").asLong());

            // An unknown plate ends in 400, and the message names the plate.
            ServerProcess.Response unknown = server.request("getVehicleATEX5", "plate=0000XXX", null);
            assertEquals(400, unknown.status);
            assertTrue(unknown.text().contains("0000XXX"), unknown.text());
        }
    }
}
