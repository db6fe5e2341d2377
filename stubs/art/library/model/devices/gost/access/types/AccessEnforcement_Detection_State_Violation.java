/* Stand-in for the maker's separate model library (art.library): the violation recorded in a detection state. */
package art.library.model.devices.gost.access.types;

public class AccessEnforcement_Detection_State_Violation {

    public String record;
    public String amount;
    public String bonus;
    public String points;
    public String description;
    public String LSV;
    public String RGC;
    public String type;
    public String key;
    public String regulation;
}
