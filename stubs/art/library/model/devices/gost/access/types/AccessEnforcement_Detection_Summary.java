/* Stand-in for the maker's separate model library (art.library): one row of a detection list. */
package art.library.model.devices.gost.access.types;

public class AccessEnforcement_Detection_Summary {

    public long number;
    public long timestamp;
    public String deviceIdentifier;
    public String deviceName;
    public String plate;
    public int state;
    public String stateName;
    public String record;
    public int numberViolations;
}
