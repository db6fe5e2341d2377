/* Stand-in for the maker's separate model library (art.library): who validated a detection state, and when. */
package art.library.model.devices.gost.access.types;

public class AccessEnforcement_Detection_State_Validation {

    public String policeLicense;
    public String user;
    public long timestamp;
}
