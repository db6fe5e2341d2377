/* Stand-in for the maker's separate model library (art.library): why a detection was discarded. */
package art.library.model.devices.gost.access.types;

import java.util.ArrayList;
import java.util.List;

public class AccessEnforcement_Detection_State_Discarded {

    // 1 vehicle with permission, 3 low plate confidence, 5 missing images, 20 duplicated evidence
    public int code;
    public String codeName;
    public String description;
    public String user;
    public long timestamp;

    public static String getDescription(int code) {
        switch (code) {
            case 1:
                return "Vehicle with permission";
            case 3:
                return "Low plate confidence";
            case 5:
                return "Missing images";
            case 20:
                return "Duplicated evidence";
            default:
                return "Unknown";
        }
    }

    // A new list on each call, since callers overwrite the descriptions
    public static List<AccessEnforcement_Detection_State_Discarded> getDiscardings() {
        List<AccessEnforcement_Detection_State_Discarded> discardings = new ArrayList<>();
        for (int code : new int[] {1, 3, 5, 20}) {
            AccessEnforcement_Detection_State_Discarded discarded = new AccessEnforcement_Detection_State_Discarded();
            discarded.code = code;
            discarded.codeName = getDescription(code);
            discarded.description = getDescription(code);
            discardings.add(discarded);
        }
        return discardings;
    }
}
