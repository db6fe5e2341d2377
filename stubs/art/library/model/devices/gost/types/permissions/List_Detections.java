/* Stand-in for the maker's separate model library (art.library): one page of a detection list, with its filter and order. */
package art.library.model.devices.gost.types.permissions;

import art.library.model.devices.gost.access.types.AccessEnforcement_Detection;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_Summary;

import java.util.List;

public class List_Detections {

    public String filter;
    public String order;
    // Null until the caller or the defaults set them
    public Integer offset;
    public Integer limit;
    public Long total;
    public int pages;
    public int page;
    public List<AccessEnforcement_Detection_Summary> accessDetectionsSummary;
    public List<AccessEnforcement_Detection> accessDetections;
}
