/* Stand-in for the maker's separate model library (art.library): a contract that lets a vehicle through an access. */
package art.library.model.devices.gost.types.permissions;

public class Access_Contract {

    public Access_Contract_Vehicle vehicle;
}
