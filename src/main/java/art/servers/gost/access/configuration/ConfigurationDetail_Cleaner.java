/*
 * Settings for one cleaner, taken from the Cleaners list in the detail file; each entry drives one
 * Controller_Cleaner started at server start-up.
 */
package art.servers.gost.access.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({"Name", "Polling", "Minimum free space", "Disk", "Paths"})
public class ConfigurationDetail_Cleaner {

    // No-argument constructor for Jackson; when keys are missing, the int fields stay 0 and the
    // others stay null.
    public ConfigurationDetail_Cleaner() {
    }

    // Public
    @JsonProperty("Name")
    public String name;
    @JsonProperty("Polling")
    public int polling;
    @JsonProperty("Minimum free space")
    public int minimumFreeSpace;
    @JsonProperty("Disk")
    public String disk;
    @JsonProperty("Paths")
    public String[] paths;

}
