package art.servers.gost.access.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.gost.access.AccessEnforcementInformation;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State_Discarded;
import art.library.utils.licence.Licence;
import art.library.utils.synchro.Mutex;
import art.servers.ServerException;
import art.servers.gost.access.Shared;
import art.servers.gost.access.configuration.Configuration;
import art.servers.gost.access.types.DatabasePoolConnection;
import art.servers.gost.access.utils.ZIP;
import art.servers.types.HttpAuthentication;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.postgresql.util.PGobject;

public class Controller_Detections_VPV extends Controller_Detections_Coruna {


  //-------------------------------------------------------------------------------------------------


  private static ThreadLocal<SimpleDateFormat> filterYear = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy"));
  /**
   * Produces 14 digits, day first. For example, 5 March, 14:07:09 gives "05" "03" then the year,
   * then "140709".
   */
  private static ThreadLocal<SimpleDateFormat> filterDEN = ThreadLocal.withInitial(() -> new SimpleDateFormat("ddMMyyyyHHmmss"));

  /**
   * Serializes record-number allocation inside this process, so that the read and the increment of
   * the yearly counter in getRecordNumber cannot interleave between threads. It is shared by every
   * instance because it is static.
   */
  private static Mutex mutex = new Mutex();


  //-------------------------------------------------------------------------------------------------


  public Controller_Detections_VPV(
          DatabasePoolConnection database){

    // The fields are set again after the superclass constructor, so this class's name and
    // configuration take effect.
    super(database);

    this.database = database;
    this.name = Shared.getMessage("Controller detections VPV");
    this.setName(name);
    this.configuration = ((Configuration)Shared.configuration).detail;
  }


  //-------------------------------------------------------------------------------------------------


  public String[] getDEN(
          AccessEnforcement_Detection[] detections)
          throws Exception {

    List<String> lRecords = new ArrayList();

    // PROCESS
    try {
      // PROCESS ALL DETECTIONS
      for(AccessEnforcement_Detection detection:detections){
        // An approval with no violation has no record to report
        if(detection.getLastState().violation == null) continue;
        // Each record is one fixed-width line. Every field below must keep its exact width, or all
        // later fields shift position.
        String result = "CORUÑA  ";

        // NUMERO FORMULARIO
        result = result + detection.getLastState().violation.record;

        // FECHA DE LA DENUNCIA
        result = result + filterDEN.get().format(new Date(detection.timestamp));

        // CODIGO ORGANISMO DENUNCIANTE
        result = result + "  " + detection.device.vpv.legislationCode;

        // TIPO DENUNCIA
        result = result + "5" + detection.getLastState().violation.key;

        // EXCEPCION DE LA DENUNCIA
        result = result + "  C";

        // INFRACCION
        result = result + "   ";

        // CODIGO BREVE DE LA INFRACCION
        result = result + detection.getLastState().violation.regulation;

        // ESPACIO PARA COMPLETAR HASTA LA LONGITUD DE 340
        for(int i=detection.getLastState().violation.regulation.length(); i<340; i++){
          result = result + " ";
        }

        result = result + "N";

        // ALFANUMERICO GENERAL
        result = result + "7   ";

        // ALFANUMERICO GENERAL
        for(int i=detection.device.vpv.streetCode.length(); i<5; i++){
          result = result + "0";
        }
        result = result + detection.device.vpv.streetCode;

        // ALFANUMERICO GENERAL
        result = result + detection.device.vpv.streetAcronyms;
        // Acronyms are right-padded with spaces to 5 characters.
        for(int i=detection.device.vpv.streetAcronyms.length(); i<5; i++){
          result = result + " ";
        }

        // LUGAR
        result = result + detection.device.vpv.streetName;
        // The street name is right-padded to 50 characters.
        for(int i=detection.device.vpv.streetName.length(); i<50; i++){
          result = result + " ";
        }

        // PORTAL
        for(int i=detection.device.vpv.streetNumber.length(); i<4; i++){
          result = result + "0";
        }
        result = result + detection.device.vpv.streetNumber;

        // ESPACIO
        result = result + " ";

        // LUGAR COMPLEMENTARIO
        result = result + detection.device.vpv.placeInformation;
        // The place information is right-padded to 100 characters.
        for(int i=detection.device.vpv.placeInformation.length(); i<100; i++){
          result = result + " ";
        }

        // DESLINDE, KM, ...
        result = result + whiteSpaces(60);

        // CODIGO CARRIL, ...
        result = result + whiteSpaces(2);

        // LITERAL DEL DENUNCIANTE PARA NORMAS Y TIPIFICACION ESPECIALES
        result = result + whiteSpaces(15);

        // CODIGO MOTIVO DE DENUNCIA MANUAL
        result = result + whiteSpaces(1);

        // CODIGO MOTIVO DE DENUNCIA
        result = result + whiteSpaces(1);

        // RESERVADO PARA USO FUTURO
        result = result + whiteSpaces(5);

        // RESERVADO PARA USO FUTURO
        result = result + whiteSpaces(5);

        // LUGAR DE LOS HECHOS CON FORMATO ABREVIADO
        result = result + whiteSpaces(50);

        // EXPEDIENTE
        result = result + whiteSpaces(4);

        // TIPO DE EXPEDIENTE
        result = result + whiteSpaces(1);

        // CODIGO DE LA VELOCIDAD REGLAMENTARIA
        result = result + whiteSpaces(4);

        // CODIGO DE UTILIZACION
        result = result + whiteSpaces(1);

        // COEF. CORRECTOR
        result = result + whiteSpaces(1);

        // DERECHOS ACREDITADOS
        result = result + whiteSpaces(6);

        // PUNTOS
        result = result + whiteSpaces(1);

        // RESERVADO PARA USO FUTURO
        result = result + whiteSpaces(4);

        // FECHA RUBRICA AGENTE (Firma agente)
        result = result + whiteSpaces(25);

        // CODIGO ESPECIFICO DEL AGENTE (Firma agente)
        result = result + whiteSpaces(2);

        // NUMERO DE AGENTE DENUNCIANTE
        result = result + whiteSpaces(3);

        // CARACTERISTICAS EDIFICIO (Firma agente)
        result = result + whiteSpaces(4);

        // CODIGO DEL INFORME (Firma agente)
        result = result + whiteSpaces(5);

        // PLACA OFICIAL
        result = result + whiteSpaces(3);

        // OBSERVACIONES
        result = result + whiteSpaces(60);

        // CODIGO DE ACCION TOMADA (cabecera)
        result = result + whiteSpaces(2);

        // CONDUCCION SOCIAL (cabecera)
        result = result + whiteSpaces(60);

        // CODIGO POSTAL
        result = result + whiteSpaces(3);

        // LUGAR DE RESIDENCIA
        result = result + whiteSpaces(60);

        // NACIONALIDAD
        result = result + whiteSpaces(15);

        // APELLIDOS Y NOMBRE DENUNCIANTE (Firma agente)
        result = result + whiteSpaces(50);

        // LICENCIA DENUNCIANTE (Firma agente)
        result = result + whiteSpaces(8);

        // LETRA TANTEO
        result = result + whiteSpaces(2);

        // CODIGO PARENTESCO
        result = result + whiteSpaces(4);

        // CODIGO TIPO DE DOCUMENTO
        result = result + whiteSpaces(1);

        // DOCUMENTO ACREDITATIVO
        result = result + detection.getLastState().validation.policeLicense;
        // The police license is right-padded to 8 characters. It must not be null here, or
        // length() throws.
        for(int i=detection.getLastState().validation.policeLicense.length(); i<8; i++){
          result = result + " ";
        }

        // MARCA
        result = result + whiteSpaces(8);

        // FECHA EXTRAVIO TARJETA (Firma agente)
        result = result + whiteSpaces(6);

        // FECHA CADUCADIDAD DOCUMENTO (Firma agente)
        result = result + whiteSpaces(6);

        // FOTOGRAFÍA TARJETA (Firma agente)
        result = result + "1";

        // MATRÍCULA DEFINITIVA
        result = result + getPlate(detection.getLastState().vehicle.plate);

        // TIPO DE TRANSPORTE
        result = result + "1   ";

        // NOMBRE COMERCIAL (cabecera)
        result = result + whiteSpaces(20);

        // MODELO Y VERSIÓN (cabecera)
        result = result + whiteSpaces(20);

        // FECHA PRIMERA MATRIC. (cabecera)
        result = result + whiteSpaces(6);

        // FECHA CADUC. PERMISO (cabecera)
        result = result + whiteSpaces(6);

        // RAZÓN SOCIAL (cabecera)
        result = result + whiteSpaces(100);

        // AÑO DE LA DENUNCIA
        result = result + filterYear.get().format(new Date(detection.timestamp));

        // TELÉFONO
        result = result + whiteSpaces(12);

        // ELECTRONICA
        result = result + whiteSpaces(3);

        // RESERVADO PARA USO FUTURO
        result = result + whiteSpaces(2);

        // DOCUMENTOS
        result = result + whiteSpaces(8);

        // ALFANUMERICO
        result = result + whiteSpaces(11);

        // TELÉFONO
        result = result + whiteSpaces(12);

        // ELECTRONICA
        result = result + whiteSpaces(3);

        // RESERVADO PARA USO FUTURO
        result = result + whiteSpaces(2);

        // DOCUMENTOS
        result = result + whiteSpaces(8);

        // ALFANUMERICO
        result = result + whiteSpaces(11);


        lRecords.add(result);
      }


      // Records come out in the same order as the input detections. An empty input gives an empty
      // array.
      return lRecords.toArray(new String[0]);

    }

    catch(Exception exception){
      throw exception;
    }
  }


  //-------------------------------------------------------------------------------------------------


  @Override
  public boolean setDetection(
          HttpAuthentication authentication,
          AccessEnforcement_Detection detection,
          AccessEnforcement_Detection_State nextDetectionState,
          byte[] selectedImage,
          String language)

    throws ServerException, Exception{

    Connection connection = null;
    PreparedStatement statement = null;

    try{

      // CONNECTION
      connection = this.database.getConnection(true);


      // GET ACCESS ENFORCEMENT INFORMATION
      AccessEnforcementInformation information = this.getAccessEnforcementInformation(detection.device.getIdentifier());


      // ESTADO ACTUAL
      AccessEnforcement_Detection_State currentDetectionState = detection.getLastState();

      // simplificar la transaccion
      detection.images = null;

      // CHECK DETECTION
      if(detection == null) throw new Exception(Shared.getMessage(language,"Invalid detection"));

      // DETECCION IGUAL A LA ACTUAL
      if(Serialization.equals(currentDetectionState,nextDetectionState)) return true;

      // GET CORRECT
      boolean correct = false;

      // DEBE SEGUIR UN ORDEN
      if(currentDetectionState.state == 0 && nextDetectionState.state == 5){
        correct = true;
      }

      // DEBE SEGUIR UN ORDEN
      else if(currentDetectionState.state == 0 && nextDetectionState.state == 2){
        correct = true;
      }

      // DEBE SEGUIR UN ORDEN
      else if(currentDetectionState.state == 5 && nextDetectionState.state == 2){
        correct = true;
      }

      // DEBE SEGUIR UN ORDEN
      else if(currentDetectionState.state == 5 && nextDetectionState.state == 5){
        correct = true;
      }

      // DEBE SEGUIR UN ORDEN
      else if(currentDetectionState.state == 2 && nextDetectionState.state == 2){
        correct = true;
      }

      // DEBE SEGUIR UN ORDEN
      else if(currentDetectionState.state == 2 && nextDetectionState.state == 5){
        correct = true;
      }

      // ESTADO INVALIDO
      if(!correct) throw new ServerException(Shared.getMessage(language,"Invalid state"));

      // IDENTIFICADOR INVALIDO
      if(authentication.username == null) throw new ServerException(Shared.getMessage(language,"Invalid username"));

      // MODIFICADO
      if(nextDetectionState.state == 1){

        // ESTADO INVALIDO
        if(nextDetectionState.revision == null) throw new ServerException(Shared.getMessage(language,"Invalid state"));

        // SET DATA
        nextDetectionState.revision.user = authentication.username;
        nextDetectionState.revision.timestamp = System.currentTimeMillis();
      }

      // VALIDACION
      if(nextDetectionState.state == 3){

        // ESTADO INVALIDO
        if(nextDetectionState.validation == null) throw new ServerException(Shared.getMessage(language,"Invalid state"));

        // IDENTIFICADOR DE POLICIA INVALIDO
        if(nextDetectionState.validation.policeLicense == null) throw new ServerException(Shared.getMessage(language,"Invalid police license"));

        // SET DATA
        nextDetectionState.validation.user = authentication.username;
        nextDetectionState.validation.timestamp = System.currentTimeMillis();
      }

      // DESCARTADO
      if(nextDetectionState.state == 2){

        // ESTADO INVALIDO
        if(nextDetectionState.discarded == null) throw new ServerException(Shared.getMessage(language,"Invalid reason"));

        // SET DATA
        nextDetectionState.discarded.codeName = AccessEnforcement_Detection_State_Discarded.getDescription(nextDetectionState.discarded.code);
        nextDetectionState.discarded.user = authentication.username;
        nextDetectionState.discarded.timestamp = System.currentTimeMillis();
      }

      // AÑADIR ESTADO
      detection.states.add(nextDetectionState);

      // sin numero de registro
      if(detection.getLastState().state == 5 && detection.getLastState().violation != null && detection.getLastState().violation.record == null){
        detection.getLastState().violation.record = getRecordNumber(detection);
      }


      // RETIRAR ESPACIOS
      if(nextDetectionState.vehicle.plate != null) nextDetectionState.vehicle.plate = nextDetectionState.vehicle.plate.replaceAll("\\s+","");


      // can update the number of the record
      if(detection.getLastState().violation != null && detection.getLastState().violation.record != null){

        // The record column is written only when a record exists. Otherwise the statement below
        // leaves any stored record untouched.
        statement = connection.prepareStatement("UPDATE detections SET plate = ?, state = ?, value = ?, record = ? WHERE number = ?");
        statement.setString(1, nextDetectionState.vehicle.getPlate());
        statement.setShort(2, nextDetectionState.state);
        PGobject jsonObject = new PGobject();
        jsonObject.setType("json");
        // The whole detection, including all its states, is stored as JSON. Images were cleared
        // earlier, so they are not part of this value.
        jsonObject.setValue(Serialization.toString(detection));
        statement.setObject(3, jsonObject);
        statement.setString(4, detection.getLastState().violation.record);
        statement.setLong(5,detection.number);
      }

      // transaccion para la actualizacion de la deteccion
      else{
        statement = connection.prepareStatement("UPDATE detections SET plate = ?, state = ?, value = ? WHERE number = ?");
        statement.setString(1, nextDetectionState.vehicle.getPlate());
        statement.setShort(2, nextDetectionState.state);
        PGobject jsonObject = new PGobject();
        jsonObject.setType("json");
        jsonObject.setValue(Serialization.toString(detection));
        statement.setObject(3, jsonObject);
        statement.setLong(4,detection.number);
      }

      // The connection was obtained with true and no commit is issued here, so this update does
      // not wait for the image step below.
      statement.executeUpdate();


      // TRAZA
      Shared.traceInformation(this.name,Shared.getMessage("Set detection"),statement.toString(),authentication,language);

      // seleccion de la imagen
      if(selectedImage != null && selectedImage.length > 0){

        // add images
        this.addImages(detection);

        // update selected image
        if(detection.setImage("selected",selectedImage)){

          // zip update
          ZIP.zip(
                  detection,
                  Licence.decrypt(information.storage.storagePassword),
                  information.storage.storageFolder
          );
        }
      }


      return true;

    }
    catch(ServerException exception){
      Shared.traceError(this.name,Shared.getMessage("Set detection"),exception);
      throw exception;
    }

    catch(Exception exception){
      Shared.traceError(this.name,Shared.getMessage("Set detection"),exception);
      throw exception;
    }
    finally{
      // The connection and statement are released on every path, including thrown exceptions.
      this.database.releaseConnection(connection,statement);
    }
  }


  //-------------------------------------------------------------------------------------------------


  private String getRecordNumber(
          AccessEnforcement_Detection detection)

    throws Exception{

    // WRITE LOCK
    mutex.lockWrite();

    // RECORD NUMBER
    int recordNumber = 0;

    // transaction
    Connection connection = null;
    PreparedStatement statement = null;
    ResultSet resultset = null;




    try{

      // CALENDAR
      Calendar cal = Calendar.getInstance();
      // The year comes from the detection's own timestamp, not the current clock. A detection from
      // a previous year draws from that year's counter.
      cal.setTimeInMillis(detection.timestamp);

      // GET NEXT RECORD NUMBER FOR THIS TYPE
      connection = this.database.getConnection(false);


      // SQL SENTENCES
      statement = connection.prepareStatement("SELECT number FROM records WHERE type = ? AND year = ?");
      statement.setString(1,"VPV");
      statement.setInt(2,cal.get(Calendar.YEAR));

      resultset = statement.executeQuery();


      // counter already exists for this year: increment it, otherwise start at 1
      if(resultset.next()){

        // The counter is per type and per year. The next number is the stored value plus one, and
        // it is written back before the method returns.
        recordNumber = resultset.getInt(1) + 1;

        // SQL SENTENCE
        statement.close();
        statement = connection.prepareStatement("UPDATE records SET number = ? WHERE type = ? AND year = ?");
        statement.setInt(1,recordNumber);
        statement.setString(2,"VPV");
        statement.setInt(3,cal.get(Calendar.YEAR));

        // EXECUTE UPDATE
        statement.executeUpdate();
      }
      else{

        // No row exists yet for this year, so numbering restarts at 1 and the row is created.
        recordNumber = 1;

        // SQL SENTENCE
        statement.close();
        statement = connection.prepareStatement("INSERT INTO records (type,year,number) VALUES (?,?,?)");
        statement.setString(1,"VPV");
        statement.setInt(2,cal.get(Calendar.YEAR));
        statement.setInt(3,recordNumber);

        // EXECUTE UPDATE
        statement.executeUpdate();
      }


      // The record is the detection's year, "-C-", and the counter zero-padded to eight digits.
      // For example, year Y with counter 42 gives "Y-C-00000042". Counters above eight digits are
      // not truncated, so the string grows longer.
      return cal.get(Calendar.YEAR) + "-C-" + String.format("%08d",recordNumber);

    }
    catch(Exception exception){

      // ROLLBACK
      this.database.rollback(connection);

      // TRACE
      Shared.traceError(this.name,Shared.getMessage("Set detection"),exception);

      throw exception;
    }
    finally{

      // COMMIT connection
      this.database.commitConnection(connection,statement,resultset);

      // WRITE UNLOCK
      mutex.releaseWrite();
    }
  }


  //-------------------------------------------------------------------------------------------------


  private static String whiteSpaces(
          int spaces){

    String result = "";

    // A zero or negative count returns an empty string.
    for(int i=0; i<spaces; i++){
      result = result + " ";
    }

    return result;
  }


  //-------------------------------------------------------------------------------------------------


  private static String getPlate(
          String matricula){

    String result = "";
    
    // A plate starting with a digit is split as four characters, then the rest. For example,
    // "1234ABC" gives "  -1234  -ABC ". The plate must be non-empty, or charAt(0) throws.
    if(matricula.charAt(0) >= '0' && matricula.charAt(0) <= '9'){
      result = result + "  -" + matricula.substring(0,4);
      result = result + "  -" + matricula.substring(4) + " ";
    }
    else{
      // Otherwise, the letters before the first digit form the prefix, padded to 2. Then come four
      // characters and the remaining suffix, padded to 4. For example, "M1234AB" gives "M -1234
      // -AB  ". At least four characters must follow the first digit, or substring throws.
      int posicionNumero = getNumberPosition(matricula);
      String provincia = matricula.substring(0,posicionNumero);

      result = result + provincia;
      for(int i=provincia.length(); i<2; i++){
        result = result + " ";
      }

      result = result + "-" + matricula.substring(posicionNumero,posicionNumero + 4);

      String chars = matricula.substring(posicionNumero + 4);
      result = result + "  -" + chars;
      for(int i=chars.length(); i<4; i++){
        result = result + " ";
      }
    }
    
    return result;
  }


  //-------------------------------------------------------------------------------------------------


  private static int getNumberPosition(
          String matricula){

    for(int i=0; i<matricula.length(); i++){
      if(matricula.charAt(i) >= '0' && matricula.charAt(i) <= '9'){
        return i;
      }
    }

    // Returns -1 when the plate has no digit, and the caller's substring(0,-1) then throws.
    return -1;
  }

}
