/* Stand-in for the maker's separate model library (art.library): what one user may use: devices and operations ("*": all). */
package art.library.model.devices.user;

import art.library.interop.InteropParameters;

import java.util.List;

public class UserPermission {

    public String username;
    public String profile;
    public List<String> devices;
    public List<String> operations;

    public UserPermission(String username, String profile, List<String> devices, List<String> operations) {
        this.username = username;
        this.profile = profile;
        this.devices = devices;
        this.operations = operations;
    }

    public boolean hasPermissionsDevice(String deviceIdentifier) {
        return devices.contains("*") || devices.contains(deviceIdentifier);
    }

    // The users' operations are not kept per application: the request's operation must be among them
    public boolean hasPermissionsParameters(String application, InteropParameters parameters) {
        return operations.contains("*") || operations.contains((String) parameters.getParameterValue("operation"));
    }
}
