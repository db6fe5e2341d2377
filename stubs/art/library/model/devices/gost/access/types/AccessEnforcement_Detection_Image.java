/* Stand-in for the maker's separate model library (art.library): one image (or clip) of a detection. */
package art.library.model.devices.gost.access.types;

public class AccessEnforcement_Detection_Image {

    public String name;
    // File extension: "jpg", "avi", ...
    public String format;
    public byte[] data;
}
