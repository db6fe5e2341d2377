/* Stand-in for the maker's separate model library (art.library): the vehicle of a contract. */
package art.library.model.devices.gost.types.permissions;

public class Access_Contract_Vehicle {

    // Plate, or a pattern ending in "*"
    public String plate;
}
