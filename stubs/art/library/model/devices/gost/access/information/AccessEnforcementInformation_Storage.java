/* Stand-in for the maker's separate model library (art.library): where an access-enforcement device keeps its evidence files. */
package art.library.model.devices.gost.access.information;

public class AccessEnforcementInformation_Storage {

    public String storageFolder;
    // Password of the evidence ZIP files, as written for Licence.decrypt
    public String storagePassword;
    public String errorFolder;
    public String processedFolder;
}
