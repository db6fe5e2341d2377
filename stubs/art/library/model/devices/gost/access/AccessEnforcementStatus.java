/* Stand-in for the maker's separate model library (art.library): the status of an access-enforcement device. */
package art.library.model.devices.gost.access;

import art.library.model.devices.DeviceStatus;

public class AccessEnforcementStatus extends DeviceStatus {
}
