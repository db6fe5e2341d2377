/* Stand-in for the maker's separate model library (art.library): the VPV data of a detection: entry and exit. */
package art.library.model.devices.gost.access.types;

public class AccessEnforcement_Detection_VPV {

    public String entryIdentifier;
    public String exitIdentifier;
    public String entryLocation;
    public String exitLocation;
    public long entryTimestamp;
    public long exitTimestamp;
}
