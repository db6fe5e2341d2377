/* Stand-in for the maker's separate model library (art.library): who revised a detection state, and when. */
package art.library.model.devices.gost.access.types;

public class AccessEnforcement_Detection_State_Revision {

    public String user;
    public long timestamp;
}
