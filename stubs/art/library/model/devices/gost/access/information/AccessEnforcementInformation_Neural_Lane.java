/* Stand-in for the maker's separate model library (art.library): one lane watched by a neural camera. */
package art.library.model.devices.gost.access.information;

public class AccessEnforcementInformation_Neural_Lane {

    public int number;
}
