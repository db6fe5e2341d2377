/* Stand-in for the maker's separate model library (art.library): one access-enforcement detection: the device, its states and its images. */
package art.library.model.devices.gost.access.types;

import art.library.model.devices.gost.access.AccessEnforcementInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccessEnforcement_Detection {

    public long number;
    // Epoch milliseconds
    public long timestamp;
    // Identifier of the detection on the camera, used to ask it for the images
    public long incidence;
    public int numberViolations;
    public AccessEnforcementInformation device;
    public List<AccessEnforcement_Detection_State> states = new ArrayList<>();
    public List<AccessEnforcement_Detection_Image> images = new ArrayList<>();
    public AccessEnforcement_Detection_VPV vpv;
    public AccessEnforcement_Detection_ZPR zpr;

    // The current state: the last one, or null when there is none
    public AccessEnforcement_Detection_State getLastState() {
        if (states == null || states.isEmpty())
            return null;
        return states.get(states.size() - 1);
    }

    // Puts the data under the image name; true when the images changed
    public boolean setImage(String name, byte[] data) {
        if (data == null || data.length == 0)
            return false;
        if (images == null)
            images = new ArrayList<>();
        for (AccessEnforcement_Detection_Image image : images) {
            if (name.equals(image.name)) {
                if (Arrays.equals(image.data, data))
                    return false;
                image.data = data;
                return true;
            }
        }
        AccessEnforcement_Detection_Image image = new AccessEnforcement_Detection_Image();
        image.name = name;
        image.format = "jpg";
        image.data = data;
        images.add(image);
        return true;
    }
}
