/* Stand-in for the maker's separate model library (art.library): the information of an access-enforcement device (site, storage, camera and overlay settings). */
package art.library.model.devices.gost.access;

import art.library.model.devices.DeviceInformation;
import art.library.model.devices.gost.access.information.AccessEnforcementInformation_Neural;
import art.library.model.devices.gost.access.information.AccessEnforcementInformation_OSD;
import art.library.model.devices.gost.access.information.AccessEnforcementInformation_Oviedo;
import art.library.model.devices.gost.access.information.AccessEnforcementInformation_Storage;
import art.library.model.devices.gost.access.information.AccessEnforcementInformation_VPV;
import art.library.model.devices.gost.access.information.AccessEnforcementInformation_ZPR;

import java.util.List;

public class AccessEnforcementInformation extends DeviceInformation {

    public String type;
    public String installation;
    public String location;
    public String model;
    public String serial;
    public String kilometricPoint;
    public String direction;
    // Seconds between status requests
    public int polling;
    public AccessEnforcementInformation_Storage storage;
    public AccessEnforcementInformation_Neural neural;
    public AccessEnforcementInformation_Oviedo oviedo;
    public AccessEnforcementInformation_VPV vpv;
    public AccessEnforcementInformation_ZPR zpr;
    public List<AccessEnforcementInformation_OSD> osd;

    // The overlay for an image: its name is the image name or a prefix of it ("overview" for "overview 2"); null = no overlay
    public AccessEnforcementInformation_OSD getOSD(String imageName) {
        if (osd == null)
            return null;
        for (AccessEnforcementInformation_OSD item : osd) {
            if (imageName.startsWith(item.name))
                return item;
        }
        return null;
    }
}
