/* Stand-in for the maker's separate model library (art.library): the ZPR data of a detection: entry and exit. */
package art.library.model.devices.gost.access.types;

public class AccessEnforcement_Detection_ZPR {

    public String entryIdentifier;
    public String entryLocation;
    public String exitLocation;
    public Long entryTimestamp;
    public Long exitTimestamp;
}
