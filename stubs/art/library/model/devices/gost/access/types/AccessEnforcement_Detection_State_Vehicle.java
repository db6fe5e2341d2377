/* Stand-in for the maker's separate model library (art.library): the vehicle seen in a detection state. */
package art.library.model.devices.gost.access.types;

import art.library.model.devices.gost.types.atex5.VehicleATEX5;

public class AccessEnforcement_Detection_State_Vehicle {

    public String plate;
    public float confidence;
    public int lane;
    public VehicleATEX5 atex5;

    public String getPlate() {
        return plate;
    }
}
