/*
 * Test helper: makes detections with small JPEG images and stores them as the program does,
 * through Controller_ACCESS.updateDatabaseDetection (the row and the encrypted ZIP), in the
 * schema and storage folder of a started test server.
 */
package art.servers.gost.access.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.gost.access.AccessEnforcement;
import art.library.model.devices.gost.access.AccessEnforcementInformation;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_Image;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State_Vehicle;
import art.servers.ServerProcess;
import art.servers.gost.access.configuration.ConfigurationDetail_Database;
import art.servers.gost.access.types.DatabasePoolConnection;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

public class StoredDetections {

    /**
     * One solid colour on a 64x48 picture, encoded as JPEG in memory; the returned bytes are what
     * tests compare stored images against.
     */
    public static byte[] jpeg(Color color) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 64, 48);
        graphics.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bos);
        return bos.toByteArray();
    }

    // A detection of the server's device with an overview and a plate image.
    public static AccessEnforcement_Detection detection(ServerProcess server, String plate, long timestamp, int state) throws Exception {
        AccessEnforcement_Detection detection = new AccessEnforcement_Detection();
        // The detection carries the server's own device configuration, read from its device JSON
        // into AccessEnforcementInformation.
        detection.device = Serialization.deserialize(AccessEnforcementInformation.class, server.device.toString());
        detection.timestamp = timestamp;
        AccessEnforcement_Detection_State detectionState = new AccessEnforcement_Detection_State();
        // The state is cast to short, so values outside its range wrap: 70000 becomes 4464.
        detectionState.state = (short) state;
        detectionState.timestamp = timestamp;
        detectionState.vehicle = new AccessEnforcement_Detection_State_Vehicle();
        detectionState.vehicle.plate = plate;
        detectionState.vehicle.confidence = 90f;
        detection.states.add(detectionState);
        // Images are added in this order: a blue overview, then a red plate.
        String[] names = {"overview", "plate"};
        Color[] colors = {Color.BLUE, Color.RED};
        for (int i = 0; i < names.length; i++) {
            AccessEnforcement_Detection_Image image = new AccessEnforcement_Detection_Image();
            image.name = names[i];
            image.format = "jpg";
            image.data = jpeg(colors[i]);
            detection.images.add(image);
        }
        return detection;
    }

    // Stores the detection; returns its number.
    public static long store(ServerProcess server, AccessEnforcement_Detection detection) throws Exception {
        ConfigurationDetail_Database configuration = new ConfigurationDetail_Database();
        // The local PostgreSQL database is used with the server's schema, so the row lands where
        // the started server reads.
        configuration.connectionString = "jdbc:postgresql://localhost:5432/access?currentSchema=" + server.schema;
        configuration.user = "access";
        configuration.password = "access";
        configuration.pool = 1;
        // An empty device is built from "{}" and given the detection's information, giving the
        // controller the same device data as the detection.
        AccessEnforcement access = Serialization.deserialize(AccessEnforcement.class, "{}");
        access.information = detection.device;
        Controller_ACCESS controller = new Controller_ACCESS(access, new DatabasePoolConnection("test", configuration));
        // The controller is initialised before it stores the detection.
        controller.initialise();
        controller.updateDatabaseDetection(detection.device, detection);
        try (java.sql.Connection connection = server.connect();
             java.sql.ResultSet result = connection.createStatement().executeQuery("SELECT max(number) FROM detections")) {
            result.next();
            return result.getLong(1);
        }
    }
}
