/*
 * Starts the access server process. It initialises the GUI and the base server state, builds the
 * device model, attaches one listener to whichever HTTP or HTTPS listeners exist, and loads the
 * detail configuration from its own JSON file. It then opens the detection database pools and
 * starts the controller factory, the detections controller and any cleaners. All parts are reached
 * through static fields on Shared, so the steps must keep this order, because later steps read
 * fields that earlier ones set. Any exception during start-up is shown in a dialog and ends the
 * process.
 */
package art.servers;

import art.library.gui.FlatGUI;
import art.library.gui.flat.FlatDialog;
import art.library.interop.serialization.Serialization;
import art.library.model.devices.gost.access.AccessEnforcement;
import art.servers.gost.access.Model;
import art.servers.gost.access.Shared;
import art.servers.gost.access.configuration.Configuration;
import art.servers.gost.access.configuration.ConfigurationDetail;
import art.servers.gost.access.configuration.ConfigurationDetail_Cleaner;
import art.servers.gost.access.controller.Controller_Cleaner;
import art.servers.gost.access.controller.Controller_Detections;
import art.servers.gost.access.controller.Controller_Detections_VPV;
import art.servers.gost.access.controller.Controller_Detections_ZPR;
import art.servers.gost.access.controller.FactoryController;
import art.servers.gost.access.controller.ListenerImplementation;
import art.servers.gost.access.types.DatabasePoolConnection;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class AccessServer extends Server {

    // Main
    public static void main(String[] args) {
        try {

            // Initialize
            FlatGUI.initialise();

            Shared.setApplicationCode("YOUR_APPLICATION_CODE");
            Shared.setApplicationName("art.servers.gost-access-server");
            // The model below is built from Shared.configuration, so it is created only after
            // preinitialise, which is given the Configuration class to use.
            preinitialise(args, Configuration.class);

            // Model
            Shared.model = new Model(Shared.configuration);

            // Shared
            postinitialise(args);

            // One listener instance serves both listeners; either of them may be null, hence the
            // checks.
            ListenerImplementation listenerImplementation = new ListenerImplementation();
            if (Shared.controllerListenerHttps != null)
                Shared.controllerListenerHttps.setListenerImplementation(listenerImplementation);
            if (Shared.controllerListener != null)
                Shared.controllerListener.setListenerImplementation(listenerImplementation);

            // Configuration
            Configuration configuration = (Configuration) Shared.configuration;
            // The detail section is read from a file named from the application name, for example
            // art.servers.gost-access-server.detail.json, and replaces the detail field of the
            // main configuration.
            configuration.detail = Serialization.deserialize(ConfigurationDetail.class, new File(Shared.getApplicationName() + ".detail.json"));

            // Databases
            Shared.databaseDetections1 = new DatabasePoolConnection(Shared.getMessage("Database detections"), configuration.detail.databaseDetections);
            // Both pools are built from the same database settings; only the first is handed to
            // the detections controller here.
            Shared.databaseDetections2 = new DatabasePoolConnection(Shared.getMessage("Database detections"), configuration.detail.databaseDetections);

            // Factory
            Shared.factory = new FactoryController();
            Shared.factory.start();

            // Kielce
            Shared.isKielce = existParameter(args, "-kielce");

            // Detections
            if (((AccessEnforcement) Shared.model.getDevices()[0]).getDeviceInformation().type.equalsIgnoreCase("VPV")) {
                Shared.controllerDetections = new Controller_Detections_VPV(Shared.databaseDetections1);
            } else if (((AccessEnforcement) Shared.model.getDevices()[0]).getDeviceInformation().type.equalsIgnoreCase("ZPR")) {
                Shared.controllerDetections = new Controller_Detections_ZPR(Shared.databaseDetections1);
            } else {
                Shared.controllerDetections = new Controller_Detections(Shared.databaseDetections1);
            }

            // Start
            if (!Shared.isKielce) {
                Shared.controllerDetections.start();
            }

            // Clean
            if (configuration.detail.cleaners != null) {
                for (ConfigurationDetail_Cleaner configurationCleaner : configuration.detail.cleaners) {
                    Controller_Cleaner cleaner = new Controller_Cleaner(configurationCleaner);
                    Shared.controllerCleaners.add(cleaner);
                    cleaner.start();
                }

            }

        } catch (Exception exception) {

            // Trace
            exception.printStackTrace();

            // The stack trace is captured as text so the dialog can show it below the message; the
            // process then exits with status 0.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);
            FlatDialog.showDialog(null, Shared.getMessage("Error"), exception.getMessage() + "\n\n" + sw.toString(), true, (byte) 0);
            System.exit(0);

        }
    }

}
