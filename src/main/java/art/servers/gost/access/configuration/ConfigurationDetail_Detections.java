/*
 * Options for detection handling from the Detections section. All fields are primitives, so
 * missing keys leave detection disabled, both confidences at 0.0, multiple plates disallowed and
 * expireDays at 0.
 */
package art.servers.gost.access.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({"Enabled", "Plate confidence", "Plate confidence carmen", "Allow multiple plates", "Expire days"})
public class ConfigurationDetail_Detections {

    // Public
    @JsonProperty("Enabled")
    public boolean enabled = false;
    @JsonProperty("Plate confidence")
    public double plateConfidence = 0.0;
    @JsonProperty("Plate confidence carmen")
    public double plateConfidenceCarmen = 0.0;
    @JsonProperty("Allow multiple plates")
    public boolean allowMultiplePlates = false;
    @JsonProperty("Expire days")
    public int expireDays = 0;

}
