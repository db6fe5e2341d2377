/* Stand-in for the maker's separate model library (art.library): the neural camera of an access-enforcement device. */
package art.library.model.devices.gost.access.information;

import java.util.List;

public class AccessEnforcementInformation_Neural {

    public AccessEnforcementInformation_Neural_Connection connection;
    public List<AccessEnforcementInformation_Neural_Lane> llane;
}
