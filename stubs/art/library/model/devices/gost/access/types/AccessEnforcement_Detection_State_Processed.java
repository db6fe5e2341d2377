/* Stand-in for the maker's separate model library (art.library): the processed (fined) data of a detection state. */
package art.library.model.devices.gost.access.types;

public class AccessEnforcement_Detection_State_Processed {

    public String record;
    public String amount;
    public String points;
    public String description;
}
