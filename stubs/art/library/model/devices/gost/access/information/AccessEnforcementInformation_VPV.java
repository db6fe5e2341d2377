/* Stand-in for the maker's separate model library (art.library): the site data of a VPV access-enforcement device. */
package art.library.model.devices.gost.access.information;

public class AccessEnforcementInformation_VPV {

    public String path;
    // Entry and exit identifiers
    public String[] vpvs;
    public String legislationCode;
    public String streetCode;
    public String streetAcronyms;
    public String streetName;
    public String streetNumber;
    public String placeInformation;
}
