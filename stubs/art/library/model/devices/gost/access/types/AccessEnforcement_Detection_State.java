/* Stand-in for the maker's separate model library (art.library): one state of a detection (pending revision, revised, discarded, validated, approved). */
package art.library.model.devices.gost.access.types;

import art.servers.Shared;

public class AccessEnforcement_Detection_State {

    // 0 pending revision, 1 revised, 2 discarded, 3 validated, 5 approved
    public short state;
    public long timestamp;
    public AccessEnforcement_Detection_State_Vehicle vehicle;
    public AccessEnforcement_Detection_State_Processed processed;
    public AccessEnforcement_Detection_State_Violation violation;
    public AccessEnforcement_Detection_State_Validation validation;
    public AccessEnforcement_Detection_State_Revision revision;
    public AccessEnforcement_Detection_State_Discarded discarded;

    public static String getDescription(String language, int state) {
        switch (state) {
            case 0:
                return Shared.getMessage(language, "Pending revision");
            case 1:
                return Shared.getMessage(language, "Revised");
            case 2:
                return Shared.getMessage(language, "Discarded");
            case 3:
                return Shared.getMessage(language, "Validated");
            case 5:
                return Shared.getMessage(language, "Approved");
            default:
                return Shared.getMessage(language, "Unknown");
        }
    }
}
