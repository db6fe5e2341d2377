/*
 * Worker thread of one device. It keeps only the device's identifier, so getDevice always
 * returns the device as the model holds it now (null once it is gone).
 */
package art.servers.controller;

import art.library.model.devices.Device;
import art.servers.Shared;

public class ControllerDevice extends Controller {

    // Protected
    protected String identifier;

    public ControllerDevice(Device device) {
        this.identifier = device.getIdentifier();
    }

    public Device getDevice() {
        return Shared.model.getDevice(identifier);
    }

}
