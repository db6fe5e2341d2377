/*
 * ZPR-specific settings; waitingPeriod is an Integer, so it stays null rather than 0 when absent.
 */
package art.servers.gost.access.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({"Waiting period"})
public class ConfigurationDetail_ZPR {

    // Public
    @JsonProperty("Waiting period")
    public Integer waitingPeriod;

}
