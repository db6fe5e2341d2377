/*
 * Permissions of the users of the base settings: the devices and operations each may use.
 */
package art.servers.controller;

import art.library.model.devices.user.UserPermission;
import art.servers.configuration.ConfigurationUser;

import java.util.ArrayList;
import java.util.List;

public class ControllerUserPermissions {

    // Private
    private final List<ConfigurationUser> users;

    public ControllerUserPermissions(List<ConfigurationUser> users) {
        this.users = (users != null) ? users : new ArrayList<>();
    }

    // An unknown user gets no device and no operation
    public UserPermission getUserPermission(String profile, String username) {
        List<String> devices = new ArrayList<>();
        List<String> operations = new ArrayList<>();
        for (ConfigurationUser user : users) {
            if (user.username != null && user.username.equals(username)) {
                if (user.devices != null)
                    devices.addAll(user.devices);
                if (user.operations != null)
                    operations.addAll(user.operations);
                break;
            }
        }
        return new UserPermission(username, profile, devices, operations);
    }

}
