/*
 * Server-specific settings read from the detail JSON file: the database, the cleaners, the ZPR and
 * ATEX5 sections, detection options and a binary path. Each section stays null when its key is
 * absent.
 */
package art.servers.gost.access.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonPropertyOrder({"Storage", "Cleaners", "ATEX5", "Database detections", "ZPR Configuration", "Detections"})
public class ConfigurationDetail {

    // Public
    @JsonProperty("Cleaners")
    public List<ConfigurationDetail_Cleaner> cleaners = null;
    @JsonProperty("Database detections")
    public ConfigurationDetail_Database databaseDetections = null;
    @JsonProperty("ZPR Configuration")
    public ConfigurationDetail_ZPR zprConfiguration = null;
    @JsonProperty("ATEX5")
    public ConfigurationDetail_ATEX5 atex5 = null;

    // This key is not in the @JsonPropertyOrder list, so Jackson writes it after the listed
    // properties.
    @JsonProperty("Libre Office binary path")
    public String libreOfficebinaryPath = null;

    @JsonProperty("Detections")
    public ConfigurationDetail_Detections detections = null;

}
