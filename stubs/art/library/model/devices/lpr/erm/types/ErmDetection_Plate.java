/* Stand-in for the maker's separate model library (art.library): the plate read in a Kielce camera detection. */
package art.library.model.devices.lpr.erm.types;

public class ErmDetection_Plate {

    public String plate;
    public float confidence;
}
