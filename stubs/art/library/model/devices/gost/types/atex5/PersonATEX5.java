/* Stand-in for the maker's separate model library (art.library): the person record answered by
 * the ATEX5 vehicle register, with the personal data and the two addresses the access server
 * copies into a vehicle's holder. */
package art.library.model.devices.gost.types.atex5;

public class PersonATEX5 {

    public VehicleATEX5.DatosPersona datosPersona = null;
    public DatosGenerales datosGenerales = null;

    public PersonATEX5() {
    }

    public static class DatosGenerales {
        public VehicleATEX5.Domicilio domicilio = null;
        public VehicleATEX5.Domicilio domicilioIne = null;
    }

}
