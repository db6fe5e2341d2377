/* Stand-in for the maker's separate model library (art.library): the text overlay drawn on the images of one name. */
package art.library.model.devices.gost.access.information;

public class AccessEnforcementInformation_OSD {

    // Image name, or the start of it
    public String name;
    public String font;
    // java.awt.Font style
    public int type;
    public int size;
}
