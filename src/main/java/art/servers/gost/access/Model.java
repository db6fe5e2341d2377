/*
 * Device model for access enforcement devices, built on the server Model with the name accesses
 * and the AccessEnforcement device and information classes.
 */
package art.servers.gost.access;

import art.library.model.devices.Device;
import art.library.model.devices.gost.access.AccessEnforcement;
import art.library.model.devices.gost.access.AccessEnforcementInformation;
import art.servers.configuration.Configuration;

public class Model extends art.servers.Model {

    public Model(Configuration configuration) throws Exception {
        super(configuration, "accesses", AccessEnforcement.class.getName(), AccessEnforcementInformation.class.getName());
    }

    /**
     * Scans the devices of Shared.model, not this instance, in order; returns the first device
     * whose number matches, or null when none does.
     */
    public AccessEnforcement getDevice(int number) {
        for (Device device : Shared.model.getDevices()) {
            if (device.getDeviceInformation().number == number) {
                return (AccessEnforcement) device;
            }
        }
        return null;
    }
}
