/*
 * Device model of a server: the devices read at start from data/<application name>/<name>.json,
 * a JSON array of device information entries, each wrapped in a new device of the given class.
 * Controllers replace a device with an updated clone through updateDevice.
 */
package art.servers;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.servers.configuration.Configuration;

import java.io.File;
import java.lang.reflect.Array;

public class Model {

    // Protected
    protected Device[] devices;

    public Model(Configuration configuration, String name, String deviceClassName, String deviceInformationClassName) throws Exception {
        Class<?> deviceClass = Class.forName(deviceClassName);
        Class<?> informationArrayClass = Array.newInstance(Class.forName(deviceInformationClassName), 0).getClass();
        Object[] informations = (Object[]) Serialization.deserialize(informationArrayClass, new File(new File("data", Shared.getApplicationName()), name + ".json"));
        devices = new Device[informations.length];
        for (int i = 0; i < informations.length; i++) {
            Device device = (Device) deviceClass.getDeclaredConstructor().newInstance();
            deviceClass.getField("information").set(device, informations[i]);
            devices[i] = device;
        }
    }

    public Device[] getDevices() {
        return devices;
    }

    // Null when no device has that identifier
    public synchronized Device getDevice(String identifier) {
        for (Device device : devices) {
            if (device.getIdentifier().equals(identifier))
                return device;
        }
        return null;
    }

    // No external devices are held by this model
    public Device getDeviceExternal(String identifier) {
        return null;
    }

    public boolean existsDevice(String identifier) {
        return getDevice(identifier) != null;
    }

    // The clone takes the place of the device with the same identifier
    public synchronized void updateDevice(Device current, Device clone) {
        for (int i = 0; i < devices.length; i++) {
            if (devices[i] == current || devices[i].getIdentifier().equals(current.getIdentifier())) {
                devices[i] = clone;
                return;
            }
        }
    }

}
