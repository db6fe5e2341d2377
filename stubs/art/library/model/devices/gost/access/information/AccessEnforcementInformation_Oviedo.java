/* Stand-in for the maker's separate model library (art.library): the folder import of an Oviedo access-enforcement device. */
package art.library.model.devices.gost.access.information;

public class AccessEnforcementInformation_Oviedo {

    public String detectionsFolder;
    // Text that marks this device's files
    public String identifier;
    public int numberImages;
}
