/* Stand-in for the maker's separate model library (art.library): a detection as a Kielce neural camera sends it. */
package art.library.model.devices.lpr.erm.types;

public class ErmDetection {

    // Identifier of the detection on the camera
    public long detection;
    public long timestamp;
    public int lane;
    public ErmDetection_Plate plate;
}
