/*
 * Process-wide static state for the access server: the cleaner controllers, the detections
 * controller, the two detection database pools and the kielce flag. All of these are set during
 * start-up and read later by the controllers.
 */
package art.servers.gost.access;

import art.library.utils.licence.Licence;
import art.servers.gost.access.controller.Controller_Cleaner;
import art.servers.gost.access.controller.Controller_Detections;
import art.servers.gost.access.types.DatabasePoolConnection;

import java.util.ArrayList;
import java.util.List;

public class Shared extends art.servers.Shared {

    // Cleaners
    public static List<Controller_Cleaner> controllerCleaners = new ArrayList<>();

    // Detections
    public static Controller_Detections controllerDetections = null;

    // Databases
    public static DatabasePoolConnection databaseDetections1 = null;
    public static DatabasePoolConnection databaseDetections2 = null;

    // Kielce
    public static boolean isKielce = false;

    public static Model getModel() {
        return (Model) Shared.model;
    }


    /**
     * Returns the result of Licence.decrypt when it succeeds; if it throws for any reason, the
     * input is returned unchanged, so callers can pass either encrypted or plain values.
     */
    public static String getText(String text) {

        String result = null;

        try {

            result = Licence.decrypt(text);

        }catch (Exception e){

            result = text;

        }

        return result;

    }

}
