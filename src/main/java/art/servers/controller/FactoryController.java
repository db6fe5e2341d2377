/*
 * Thread that creates the controller of every device of the model; the subclass decides which
 * controller, if any, a device gets, and registers and starts it.
 */
package art.servers.controller;

import art.library.model.devices.Device;
import art.servers.Shared;

public abstract class FactoryController extends Thread {

    public FactoryController() {
    }

    @Override
    public void run() {
        for (Device device : Shared.model.getDevices()) {
            addController(device);
        }
    }

    public abstract ControllerDevice addController(Device device);

    public abstract void removeController(ControllerDevice controller);

}
