/* Stand-in for the maker's separate model library (art.library): the site data of a ZPR access-enforcement device. */
package art.library.model.devices.gost.access.information;

public class AccessEnforcementInformation_ZPR {

    public String legislationCode;
    public String placeInformation;
    public String streetAcronyms;
    public String streetCode;
    public String streetName;
    public String streetNumber;
}
