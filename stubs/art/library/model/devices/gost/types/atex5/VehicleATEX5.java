/* Stand-in for the maker's separate model library (art.library): the vehicle record of the ATEX5 vehicle register. */
package art.library.model.devices.gost.types.atex5;

import java.util.ArrayList;
import java.util.List;

public class VehicleATEX5 {

    public DatosGenerales datosGenerales = null;
    public DatosTramites datosTramites = null;

    public VehicleATEX5() {
    }

    public static class DatosGenerales {
        public Titular titular = null;
        public DescripcionVehiculo descripcionVehiculo = null;
    }

    public static class Titular {
        public DatosPersona datosPersona = null;
        public Domicilio domicilio = null;
        public Domicilio domicilioIne = null;
        public long desde = 0;
        public long hasta = 0;
    }

    public static class DatosPersona {
        public PersonaFisica personaFisica = null;
        public PersonaJuridica personaJuridica = null;
    }

    public static class PersonaFisica {
        public String idDocumento = null;
        public String nombre = null;
        public String apellido1 = null;
        public String apellido2 = null;
    }

    public static class PersonaJuridica {
        public String cif = null;
        public String razonSocial = null;
    }

    public static class Domicilio {
        public String calle = null;
        public String municipio = null;
        public int codPostal = 0;
        public Descripcion provincia = null;
    }

    public static class DescripcionVehiculo {
        public Descripcion tipoVehiculo = null;
        public Descripcion marca = null;
        public String modelo = null;
    }

    // A coded value (province, vehicle type, make) given by its description
    public static class Descripcion {
        public String descripcion = null;
    }

    public static class DatosTramites {
        public ListaTransferencias listaTransferencias = null;
    }

    public static class ListaTransferencias {
        public List<Transferencia> transferencia = new ArrayList<>();
    }

    public static class Transferencia {
        // Date of the transfer, epoch milliseconds
        public long fechaTransferencia = 0;
        // Document of the holder before the transfer
        public String idDocumentoAnterior = null;

        public long getFechaTransferencia() {
            return fechaTransferencia;
        }
    }

}
