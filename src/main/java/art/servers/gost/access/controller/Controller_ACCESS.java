/*
 * Device controller that stores access enforcement detections in a PostgreSQL table partitioned by
 * month. initialise creates the detections table, its indexes and 48 monthly partitions around the
 * current month, then vacuums the table. updateDatabaseDetection then writes each detection's
 * images to a ZIP in the device's storage folder, strips them from the detection, and inserts the
 * detection as a JSON row. Both methods borrow a connection from the shared pool and release it in
 * a finally block. initialise has to run before the first insert so that the table and a partition
 * exist for the row's datetime.
 */
package art.servers.gost.access.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.gost.access.AccessEnforcement;
import art.library.model.devices.gost.access.AccessEnforcementInformation;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State;
import art.library.utils.licence.Licence;
import art.servers.controller.ControllerDevice;
import art.servers.gost.access.Shared;
import art.servers.gost.access.types.DatabasePoolConnection;
import art.servers.gost.access.utils.ZIP;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.postgresql.util.PGobject;

public class Controller_ACCESS extends ControllerDevice {

    // Protected
    protected DatabasePoolConnection database = null;

    // Constructor
    public Controller_ACCESS(Device device, DatabasePoolConnection database) {
        super(device);
        this.database = database;
    }

    /**
     * Errors are traced, not rethrown, so callers never learn that set-up failed; the connection
     * is released either way.
     */
    protected void initialise() {
        Connection connection = null;
        // The primary key must include datetime because PostgreSQL requires the partition key in
        // unique constraints of a partitioned table; it also means a device can store a given
        // plate only once per timestamp.
        try {

            // Open
            connection = database.getConnection(true);

            // Create
            database.executeUpdate(connection, "CREATE TABLE IF NOT EXISTS detections(" +
                    "number BIGSERIAL, " +
                    "datetime TIMESTAMP, " +
                    "device TEXT, " +
                    "type TEXT, " +
                    "plate TEXT NOT NULL, " +
                    "state SMALLINT, " +
                    "record TEXT, " +                                                                             // Sometimes record = null
                    "value JSONB, " +
                    "PRIMARY KEY (datetime, device, plate)) " +
                    "PARTITION BY RANGE (datetime)");
            // Indexes
            database.executeUpdate(connection, "CREATE INDEX IF NOT EXISTS detections_index_1 ON detections (number)");
            // IF NOT EXISTS lets each of these statements run again at every start without error.
            database.executeUpdate(connection, "CREATE INDEX IF NOT EXISTS detections_index_2 ON detections (datetime)");
            database.executeUpdate(connection, "CREATE INDEX IF NOT EXISTS detections_index_3 ON detections (datetime, device)");
            database.executeUpdate(connection, "CREATE INDEX IF NOT EXISTS detections_index_4 ON detections (datetime, type)");
            database.executeUpdate(connection, "CREATE INDEX IF NOT EXISTS detections_index_6 ON detections (datetime, state)");
            database.executeUpdate(connection, "CREATE INDEX IF NOT EXISTS detections_index_7 ON detections (datetime, plate)");
            database.executeUpdate(connection, "CREATE INDEX IF NOT EXISTS detections_index_8 ON detections (datetime, record)");
            database.executeUpdate(connection, "CREATE INDEX IF NOT EXISTS detections_index_9 ON detections (record)");
            database.executeUpdate(connection, "CREATE INDEX IF NOT EXISTS detections_index_10 ON detections (state)");

            // Partition
            SimpleDateFormat formato1 = new SimpleDateFormat("yyyy_MM");
            SimpleDateFormat formato2 = new SimpleDateFormat("yyyy-MM-dd");
            // calendar1 is moved to the first day of the current month at 00:00 and then 24 months
            // back; calendar2 starts one month after it. For a current month M, this gives the
            // first of M-24 and the first of M-23.
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTimeInMillis(System.currentTimeMillis());
            calendar1.set(Calendar.DAY_OF_MONTH, 1);
            calendar1.set(Calendar.HOUR_OF_DAY, 0);
            calendar1.set(Calendar.MINUTE, 0);
            calendar1.set(Calendar.SECOND, 0);
            calendar1.set(Calendar.MILLISECOND, 0);
            calendar1.add(Calendar.MONTH, -24);
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTimeInMillis(calendar1.getTimeInMillis());
            calendar2.add(Calendar.MONTH, 1);
            // The 48 steps cover 24 past months, the current month and 23 future months. Each
            // creates detections_yyyy_MM for the range from the first of its month up to the first
            // of the next month. PostgreSQL treats the upper bound as exclusive, so neighbouring
            // partitions never overlap. A row whose datetime falls outside every partition has no
            // table to go to, and its insert fails.
            for (int i = 0; i < 48; i++) {
                String tablename = "detections_" + formato1.format(calendar1.getTimeInMillis());
                String month1 = formato2.format(calendar1.getTimeInMillis());
                String month2 = formato2.format(calendar2.getTimeInMillis());
                // Partitions that already exist are skipped, so each start only adds the months
                // that have newly entered the window.
                database.executeUpdate(connection, "CREATE TABLE IF NOT EXISTS " + tablename + " PARTITION OF detections FOR VALUES FROM ('" + month1 + "') TO ('" + month2 + "')");
                calendar1.add(Calendar.MONTH, 1);
                calendar2.add(Calendar.MONTH, 1);
            }

            // Vacuum
            database.vacuum("detections", connection);

        } catch (Exception exception) {

            // Trace

            Shared.traceError(getName(), Shared.getMessage("Initialise"), exception);

        } finally {

            // Close
            database.releaseConnection(connection);

        }
    }

    // Detection
    protected int updateDatabaseDetection(AccessEnforcementInformation deviceInformation, AccessEnforcement_Detection detection) throws Exception {

        // Returns 0 when a row already exists for this device and timestamp; otherwise it returns
        // the insert count, which is 1 for a new row or 0 when ON CONFLICT skipped it. Exceptions
        // reach the caller; the connection is released in finally.
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultset = null;

        try {

            // Open
            connection = database.getConnection(true);

            // Exists
            String command = "SELECT EXISTS(SELECT 1 FROM  detections WHERE datetime = ? AND device = ?)";
            statement = connection.prepareStatement(command);
            statement.setTimestamp(1, new Timestamp(detection.timestamp));
            statement.setString(2, deviceInformation.getIdentifier());
            resultset = statement.executeQuery();
            // SELECT EXISTS always yields exactly one row, so the result of next() is not checked.
            resultset.next();
            if (resultset.getBoolean(1))
                return 0;

            // Storage
            ZIP.zip(detection, Licence.decrypt(deviceInformation.storage.storagePassword), deviceInformation.storage.storageFolder);

            // Clean
            detection.images = null;

            // State
            AccessEnforcement_Detection_State detectionState = detection.getLastState();
            // By this point the images have been zipped and set to null, so the JSON column
            // carries no image data. Whitespace of any kind is then removed from the plate,
            // turning 1234 ABC into 1234ABC. This changes the detection object itself, so both the
            // plate column and the JSON get the trimmed value.
            if (detectionState.vehicle.plate != null)
                detectionState.vehicle.plate = detectionState.vehicle.plate.replaceAll("\\s+", "");

            // Write
            String command1 = "INSERT INTO detections (datetime, device, type, plate, state, record , value) VALUES (?,?,?,?,?,?,?) ON CONFLICT DO NOTHING";
            // ON CONFLICT DO NOTHING turns a primary-key clash on datetime, device and plate into
            // 0 affected rows instead of an exception.
            database.close(statement);
            statement = connection.prepareStatement(command1);
            // The JSON is sent as a PGobject typed json, which PostgreSQL converts when storing it
            // in the JSONB column.
            PGobject jsonObject = new PGobject();
            jsonObject.setType("json");
            jsonObject.setValue(Serialization.toString(detection));
            statement.setTimestamp(1, new Timestamp(detection.timestamp));
            statement.setString(2, deviceInformation.getIdentifier());
            // The type column always holds the AccessEnforcement class name.
            statement.setString(3, AccessEnforcement.class.getName());
            statement.setString(4, detectionState.vehicle.getPlate());
            statement.setShort(5, detectionState.state);
            // The record is optional: when there is no violation, or the violation has no record,
            // the column is set to SQL NULL.
            if (detectionState.violation != null && detectionState.violation.record != null) {
                statement.setString(6, detectionState.violation.record);
            } else {
                statement.setNull(6, Types.VARCHAR);
            }
            statement.setObject(7, jsonObject);
            int result = statement.executeUpdate();

            // Close
            database.close(statement);

            return result;

        } finally {

            // Close
            database.releaseConnection(connection, statement);

        }

    }

    /**
     * Deletes a folder tree depth first, removing files and subfolders before the folder itself,
     * because File.delete removes only empty directories; the boolean results of the deletes are
     * not checked.
     */
    protected void delete(File folder) {
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                delete(file);
            } else {
                file.delete();
            }
        }
        folder.delete();
    }

}
