/* Stand-in for the maker's separate model library (art.library): an access-enforcement device. */
package art.library.model.devices.gost.access;

import art.library.model.devices.Device;

import com.fasterxml.jackson.annotation.JsonSetter;

public class AccessEnforcement extends Device {

    public AccessEnforcement() {
        status = new AccessEnforcementStatus();
    }

    @Override
    public AccessEnforcementInformation getDeviceInformation() {
        return (AccessEnforcementInformation) information;
    }

    // JSON keeps the access-enforcement types of the information and status
    @JsonSetter("information")
    public void setInformation(AccessEnforcementInformation information) {
        this.information = information;
    }

    @JsonSetter("status")
    public void setStatus(AccessEnforcementStatus status) {
        this.status = status;
    }
}
