/*
 * Start-up of a server, in two steps around the creation of the device model: preinitialise
 * reads the base settings, postinitialise builds the user permissions and starts the HTTP
 * listener, after which the server is enabled.
 */
package art.servers;

import art.library.interop.serialization.Serialization;
import art.servers.configuration.Configuration;
import art.servers.controller.ControllerListener;
import art.servers.controller.ControllerUserPermissions;

import java.io.File;

public class Server {

    public Server() {
    }

    // Reads <application name>.json from the working folder into Shared.configuration
    public static void preinitialise(String[] args, Class<? extends Configuration> configurationClass) throws Exception {
        Shared.configuration = Serialization.deserialize(configurationClass, new File(Shared.getApplicationName() + ".json"));
    }

    // Needs Shared.configuration (and the model, for the controllers that follow)
    public static void postinitialise(String[] args) throws Exception {
        Shared.controllerUserPermissions = new ControllerUserPermissions(Shared.configuration.users);
        Shared.controllerListener = new ControllerListener(Shared.configuration.listenerPort);
        Shared.controllerListener.start();
        Shared.serverEnabled = true;
    }

    public static boolean existParameter(String[] args, String name) {
        for (String arg : args) {
            if (arg.equals(name))
                return true;
        }
        return false;
    }

}
