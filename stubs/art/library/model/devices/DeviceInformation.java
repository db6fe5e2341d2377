/* Stand-in for the maker's separate model library (art.library): the information every device carries. */
package art.library.model.devices;

public class DeviceInformation {

    public String identifier;
    public int number;
    public String name;

    public String getIdentifier() {
        return identifier;
    }
}
