/* Stand-in for the maker's separate model library (art.library): the status every device carries. */
package art.library.model.devices;

public class DeviceStatus {

    public int status;
}
