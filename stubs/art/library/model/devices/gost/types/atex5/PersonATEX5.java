/* Stand-in for the maker's separate model library (art.library): the person record of the ATEX5 vehicle register. */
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
