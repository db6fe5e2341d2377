/*
 * Builds fixed-width DEN text records from detections and moves detections between pending (0),
 * approved (5) and discarded (2) states, saving each change to the detections table. setDetection
 * checks the requested transition. When isDuplicatedEvidence finds another approved detection of
 * the same plate on the same local day, it turns the approval into a discard. It then appends the
 * new state and, for approvals, draws a yearly record number from getRecordNumber before writing
 * plate, state, JSON value and record. getRecordNumber holds the static mutex around the records
 * counter. getDEN reads the record, regulation, police license and plate from each detection's
 * last state, so it needs the validation and vehicle to be present; a detection with no violation
 * gives no line.
 */
package art.servers.gost.access.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.gost.access.AccessEnforcementInformation;
import art.library.model.devices.gost.access.information.AccessEnforcementInformation_ZPR;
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
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.postgresql.util.PGobject;

/**
 * Extends the Coruna detections controller and reuses the database, name and configuration fields
 * and the helpers called on this, such as getAccessEnforcementInformation and addImages. It
 * overrides setDetection with its own transition, duplicate and record-number rules.
 */
public class Controller_Detections_ZPR extends Controller_Detections_Coruna
{
    /*****************************************************************************************************************/
    /*****************************************************************************************************************/
    /*** VARIABLES                                                                                                 ***/
    /*****************************************************************************************************************/
    /*****************************************************************************************************************/
    private static ThreadLocal<SimpleDateFormat> filterYear = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy"));
    /**
     * Day, month, four-digit year, then 24-hour hours, minutes and seconds with no separators, so
     * every DEN timestamp takes exactly 14 characters.
     */
    private static ThreadLocal<SimpleDateFormat> filterDEN = ThreadLocal.withInitial(() -> new SimpleDateFormat("ddMMyyyyHHmmss"));
    /**
     * Static, so every instance shares one lock. getRecordNumber holds its write side across the
     * read, increment and write of the records counter, so two approvals in this process never
     * read the same stored value.
     */
    private static Mutex mutex = new Mutex();

    /*****************************************************************************************************************/
    /*****************************************************************************************************************/
    /***                                                                                                           ***/
    /*****************************************************************************************************************/
    /*****************************************************************************************************************/
    /* Constructor */
    public Controller_Detections_ZPR(DatabasePoolConnection database)
    {
        // The superclass also receives the pool. The assignments below run after it, so their
        // database, name and configuration values are the ones left once construction finishes.
        super(database);
        
        /* Set database */
        this.database = database;
        
        /* Set name */
        this.name = Shared.getMessage("Controller detections ZPR");
        this.setName(this.name);
        
        /* Set configuration */
        this.configuration = ((Configuration)Shared.configuration).detail;
    }
    
    /**
     * This method obtain a DEN string file for select detections.
     * 
     * @param detections
     * @return
     * @throws Exception
     */
    public String[] getDEN(AccessEnforcement_Detection[] detections) throws Exception
    {  
        // One fixed-width line per detection with a violation, kept in input order. An empty array
        // yields an empty result.
        List<String> lRecords = new ArrayList<String>();
        
        try
        {
            // Each detection is changed in place: its device's ZPR information is replaced and a
            // null regulation is filled in. Callers therefore see these values afterwards.
            for(AccessEnforcement_Detection detection : detections)
            {
                // An approval with no violation has no record to report
                if (detection.getLastState().violation == null) continue;

                /* MOCK */
                detection.device.zpr = new AccessEnforcementInformation_ZPR();                
                // All six ZPR fields get the same four-character literal, so each padding loop
                // below starts at length 4. Street code gets one leading zero, acronyms one
                // trailing space and street name 46 spaces, while street number needs no zeros.
                detection.device.zpr.legislationCode = "MOCK";
                detection.device.zpr.placeInformation = "MOCK";
                detection.device.zpr.streetAcronyms = "MOCK";
                detection.device.zpr.streetCode = "MOCK";
                detection.device.zpr.streetName = "MOCK";
                detection.device.zpr.streetNumber = "MOCK";
                // The regulation text is padded by measuring its length, so it must be non-null
                // before that loop. This fills it when the last state's violation has none.
                if (detection.getLastState().violation.regulation == null)
                {
                    detection.getLastState().violation.regulation = "NO OBECER SE\u00d1AL DE BLABLABLA";
                }

                // Every record starts with this fixed prefix, followed by the record number and
                // the 14-character timestamp. The record number is the one setDetection stored on
                // approval.
                String result = "CORU\u00d1A  ";
                result += detection.getLastState().violation.record;
                result += filterDEN.get().format(new Date(detection.timestamp));

                /*** CODIGO NORMATIVA ***/
                result += "  " + detection.device.zpr.legislationCode;

                /*** FORMATIVA ***/
                result += "5" + detection.getLastState().violation.key;
                result += "  C";
                result += "   ";
                // The loop below pads the regulation to 340 columns. Text of 340 characters or
                // more is kept whole and is not cut, so a longer regulation shifts every field
                // after it.
                result += detection.getLastState().violation.regulation;

                /* Regulation whitespaces */
                for (int i = detection.getLastState().violation.regulation.length(); i < 340; i++)
                {
                    result += " ";
                }
                // Fixed single-character and spacer markers close the regulation block before the
                // street section starts.
                result += "N";
                result += "7   ";

                /*** CODIGO CALLE ***/
                for (int i = detection.device.zpr.streetCode.length(); i < 5; i++)
                {
                    result += "0";
                }
                // Together with the zero loop above, the street code becomes five characters, e.g.
                // '12' gives '00012'. Codes longer than five are written as they are.
                result += detection.device.zpr.streetCode;

                /* - ACRONIMOS */
                result += detection.device.zpr.streetAcronyms;

                /* ACRONIMOS whitespaces */
                for (int i = detection.device.zpr.streetAcronyms.length(); i < 5; i++)
                {
                    result += " ";
                }
                // Acronyms were right-padded to five columns. The street name that follows is
                // right-padded to fifty by the next loop.
                result += detection.device.zpr.streetName;

                /* Street name whitespaces */
                for (int i = detection.device.zpr.streetName.length(); i < 50; i++)
                {
                    result += " ";
                }
                /* PORTAL */
                for (int i = detection.device.zpr.streetNumber.length(); i < 4; i++)
                {
                    result += "0";
                }
                // Street number is left-padded with zeros to four characters, e.g. '7' gives
                // '0007'.
                result += detection.device.zpr.streetNumber;

                /* INFORMACIÓN PORTAL */
                result += " ";
                // The next loop appends 100 minus the street number's length in spaces, regardless
                // of the place text's length. With the four-character street number set above,
                // that is 96 spaces.
                result += detection.device.zpr.placeInformation;

                /* INFORMACIÓN PORTAL whitespaces */
                for (int i = detection.device.zpr.streetNumber.length(); i < 100; i++)
                {
                    result += " ";
                }

                /*** INFRACTION OFICIAL LIT ***/

                /* debtor.firstName whitespaces */
                result +=whiteSpaces(60);

                /* debtor.surname1 whitespaces */
                result +=whiteSpaces(2);

                /* debtor.surname2 whitespaces */
                result +=whiteSpaces(15);

                /* debtor.gender whitespaces */
                result +=whiteSpaces(1);

                /* NIF whitespaces */
                result +=whiteSpaces(1);

                /* Debtor address acronyms whitespaces (3)*/
                result +=whiteSpaces(5);

                /* Debtor address street whitespaces */
                result +=whiteSpaces(5);

                /* Debtor address name whitespaces */
                result +=whiteSpaces(50);

                /* Debtor address number whitespaces (4)*/
                result +=whiteSpaces(4);

                /* Debtor address letter whitespaces */
                result +=whiteSpaces(1);

                /* Debtor address postal code whitespaces */
                result +=whiteSpaces(4);

                /* Debtor address city whitespaces */
                result +=whiteSpaces(1);

                /* Debtor address province whitespaces */
                result +=whiteSpaces(1);

                /* Debtor address country whitespaces */
                result +=whiteSpaces(6);

                /* Debtor address aditional informatin code */
                result +=whiteSpaces(1);

                /* Debtor address aditional informaiton whitespaces */
                result +=whiteSpaces(4);

                /* Debtor address aditional informaiton telephone whitespaces */
                result +=whiteSpaces(25);

                /* Separator blanks */
                result +=whiteSpaces(2);

                /* Tutor address acronyms whitespaces */
                result +=whiteSpaces(3);

                /* Tutor address street whitespaces */
                result +=whiteSpaces(4);

                /* Tutor address name whitespaces */
                result +=whiteSpaces(5);

                /* Tutor address number whitespaces (3)*/
                result +=whiteSpaces(3);

                /* Tutor address acronyms whitespaces */
                result +=whiteSpaces(60);

                /* Separator */
                result +=whiteSpaces(2);

                /* Representative organism blanks (60) */
                result +=whiteSpaces(60);

                /*EMail Tutor*/
                result +=whiteSpaces(3);

                /*EMail Tutor*/
                result +=whiteSpaces(60);

                /*Tutor Tel*/
                result +=whiteSpaces(15);

                /*Representative organism Tel*/
                result +=whiteSpaces(50);

                /* NE Debtor */
                result +=whiteSpaces(8);

                /* NE Tutor */
                result +=whiteSpaces(2);

                /* cif organismi nomina ZONA S.R. */
                result +=whiteSpaces(4);

                /* SEPARADIR */
                result +=whiteSpaces(1);
                
                /* PLACA MUNICIPAL */
                result +=detection.getLastState().validation.policeLicense;
                // The police license comes from the last state's validation and is right-padded to
                // eight columns. It needs a non-null validation with a non-null policeLicense,
                // which setDetection checks only when the next state is 3.
                for (int i = detection.getLastState().validation.policeLicense.length(); i < 8; i++)
                {
                    result += " ";
                }

                /* Número de referencia BOP anuncio publicación blancos (8) */
                result +=whiteSpaces(8);
                
                /* Fecha de Posición Blanco (6) */
                result +=whiteSpaces(6);
                
                /* Fecha de Cobro Blanco (6) */
                result +=whiteSpaces(6);
                
                /*** INFRACTION OFICIAL REAL ***/

                /* Portador */
                result +="1";

                /* Matrícula */
                result +=getPlate(detection.getLastState().vehicle.plate);
                // getPlate's output is followed by this fixed literal. Brand, model, document
                // dates and origin are then written as blank fields.
                result +="1   ";
                
                /* Marca */
                result +=whiteSpaces(20);

                /* Modelo */
                result +=whiteSpaces(20);

                /* FECHA DOCUMENTOS */
                result +=whiteSpaces(6);
                // Two consecutive six-column blank date fields.
                result +=whiteSpaces(6);

                /* Origen Inscripcion */
                result +=whiteSpaces(100);

                /* FECHA MULTA */
                result +=filterYear.get().format(new Date(detection.timestamp));

                /*** TERMINE EL PPORTACINO DE LA INFRACION ***/
                result +=whiteSpaces(12);
                // After only the four-digit year from filterYear, the closing block adds 12, 3, 2,
                // 8 and 11 blanks, 36 columns in total. The additional information block repeats
                // the same 36.
                result +=whiteSpaces(3);
                result +=whiteSpaces(2);
                result +=whiteSpaces(8);
                result +=whiteSpaces(11);

                /*** ADDITIONAL INFORMATION ***/
                result +=whiteSpaces(12);
                result +=whiteSpaces(3);
                result +=whiteSpaces(2);
                result +=whiteSpaces(8);
                result +=whiteSpaces(11);

                // Nothing is written to the database here; the caller receives the finished
                // strings.
                lRecords.add(result);
            }
            
            // Return 
            return lRecords.toArray(new String[0]);            
        }
        catch(Exception e)
        {
            // Rethrown unchanged, so a failure on any detection discards every record built so
            // far. Detections already processed keep the ZPR information and regulation set above.
            throw e;
        }
    }
    
    /**
     * This method set new state for a detection.
     * 
     * @param authentication
     * @param detection
     * @param nextDetectionState
     * @param selectedImage
     * @param language
     * @return
     * @throws Exception 
     */
    @Override
    public boolean setDetection(HttpAuthentication authentication, AccessEnforcement_Detection detection, AccessEnforcement_Detection_State nextDetectionState, byte[] selectedImage, String language) throws ServerException, Exception
    {
        // Declared outside the try so the finally block can release whatever was acquired, even
        // when a check fails before any statement exists.
        Connection connection = null;
        PreparedStatement statement = null;
        // Holds a deferred error. A duplicate approval is still stored as a discard, and this
        // exception reaches the caller only after the update and image handling.
        Exception throwException = null;

        // images is cleared on the passed detection, and a next state equal to the current one
        // then returns true without any write. Pending 0 may move only to 5 or 2; 5 and 2 may move
        // to each other or stay the same. Any other pair, including a return to 0, fails with
        // 'Invalid state'.
        try
        {   
            // Get connection
            connection = this.database.getConnection(true);                         

            // Detection not exist
            if (detection == null) throw new Exception(Shared.getMessage(language, "Invalid detection"));
            
            // Get device information
            AccessEnforcementInformation information = this.getAccessEnforcementInformation(detection.device.getIdentifier());
            
            // Current detection state
            AccessEnforcement_Detection_State currentDetectionState = detection.getLastState();
            
            /* Clean image */
            detection.images = null;
            
            // Objects are equals
            if (Serialization.equals(currentDetectionState, nextDetectionState) == true)  return true;            

            // Check correct transtions (0 pending, 5 approved, 2 discarded)
            boolean correct =
                ((currentDetectionState.state == 0) && (nextDetectionState.state == 5)) ||
                ((currentDetectionState.state == 0) && (nextDetectionState.state == 2)) ||
                ((currentDetectionState.state == 5) && (nextDetectionState.state == 2)) ||
                ((currentDetectionState.state == 5) && (nextDetectionState.state == 5)) ||
                ((currentDetectionState.state == 2) && (nextDetectionState.state == 2)) ||
                ((currentDetectionState.state == 2) && (nextDetectionState.state == 5));      

            /* If not is correct transition throw exception */
            if (correct == false) throw new ServerException(Shared.getMessage(language, "Invalid state"));

            // Check user
            if (authentication.username == null) throw new ServerException(Shared.getMessage(language, "Invalid username"));
             
            // New revision state
            if (nextDetectionState.state == 1)
            {
                // Revision object does not exist.
                if (nextDetectionState.revision == null) throw new ServerException(Shared.getMessage(language, "Invalid state"));
                    
                // Set user and timestamp.
                nextDetectionState.revision.user = authentication.username;
                nextDetectionState.revision.timestamp = System.currentTimeMillis();                    
            }
            
            // New validation state
            if (nextDetectionState.state == 3)
            {
                // Validation object does not exist.
                if (nextDetectionState.validation == null) throw new ServerException(Shared.getMessage(language, "Invalid state"));

                // Check police license
                if (nextDetectionState.validation.policeLicense == null) throw new ServerException(Shared.getMessage(language, "Invalid police license"));
               
                // Set user and timestamp
                nextDetectionState.validation.user = authentication.username;
                nextDetectionState.validation.timestamp = System.currentTimeMillis();   
            }

            // New apprroved state
            if (nextDetectionState.state == 5)
            {   
                // Check if this detection has other detection approved with another infraction from the same vehicle in the same day
                if (this.isDuplicatedEvidence(detection) == true)
                {
                    // Clear violation object
                    nextDetectionState.state = 2;
                    // An approval that duplicates another approved detection of the same plate and
                    // day becomes discard code 20 with no violation. The state-2 branch below then
                    // fills its code name, user and timestamp, and no record number is drawn.
                    nextDetectionState.violation = null;
                    nextDetectionState.discarded = new AccessEnforcement_Detection_State_Discarded();
                    nextDetectionState.discarded.code = 20;
                    
                    /* Set exception that will be thrown after */
                    throwException = new ServerException(Shared.getMessage(language, "Evidence discarded, this vehicle has another infraction processed for current day"));
                }        
            }

            // New discarded state
            if (nextDetectionState.state == 2)
            {
                // Discarded object does not exist.
                if (nextDetectionState.discarded == null) throw new ServerException(Shared.getMessage(language, "Invalid reason"));
                // Set code name.
                nextDetectionState.discarded.codeName = AccessEnforcement_Detection_State_Discarded.getDescription(nextDetectionState.discarded.code);
                // Set user and timestamp.
                nextDetectionState.discarded.user = authentication.username;
                // The discard code name is looked up from the code, so the caller only has to send
                // the code. The user and timestamp are always taken from the server side.
                nextDetectionState.discarded.timestamp = System.currentTimeMillis();                
            }

            /*** Add next state ***/
            detection.states.add(nextDetectionState);

            /* Get record number, only for approved */
            if (detection.getLastState().state == 5 && detection.getLastState().violation != null && detection.getLastState().violation.record == null)
            {
                // Drawn only for an approved last state whose violation has no record yet, so
                // re-approving keeps the existing number. getRecordNumber commits the counter on a
                // separate connection before the detection update below runs.
                detection.getLastState().violation.record = this.getRecordNumber(detection);
            }

            /* Remove whitespaces from plate number */
            if (nextDetectionState.vehicle.plate != null) nextDetectionState.vehicle.plate = nextDetectionState.vehicle.plate.replaceAll("\\s+","");
  
            /* If exist violation object and record for approved, save record field =/ null */
            if (detection.getLastState().violation != null && detection.getLastState().violation.record != null)
            {
                // Generate next query
                statement = connection.prepareStatement("UPDATE detections SET plate = ?, state = ?, value = ?, record = ? WHERE number = ?");

                // Set parameters plate
                statement.setString(1, nextDetectionState.vehicle.getPlate());

                // Set parameters state
                statement.setShort(2, nextDetectionState.state);

                // Set parameters
                PGobject jsonObject = new PGobject();
                // The whole detection, including its appended state, is stored as a PostgreSQL
                // json value. images was set to null earlier, before serialising.
                jsonObject.setType("json");
                jsonObject.setValue(Serialization.toString(detection));
                statement.setObject(3, jsonObject);
                // Only this branch writes the record column. The other branch leaves any stored
                // record as it is.
                statement.setString(4, detection.getLastState().violation.record);

                // Set where parameters
                statement.setLong(5,detection.number);
            }
            /* If not exist violation object /record NULL */
            else
            {
                // Generate next query
                statement = connection.prepareStatement("UPDATE detections SET plate = ?, state = ?, value = ? WHERE number = ?");

                // Set parameters plate
                statement.setString(1, nextDetectionState.vehicle.getPlate());

                // Set parameters state
                statement.setShort(2, nextDetectionState.state);

                // Set parameters
                PGobject jsonObject = new PGobject();
                // Same JSON serialisation as the approved branch, without touching the record
                // column.
                jsonObject.setType("json");
                jsonObject.setValue(Serialization.toString(detection));
                statement.setObject(3, jsonObject);

                // Set where parameters
                statement.setLong(4,detection.number);
            }
            
            // Execute query
            statement.executeUpdate();
            
            /* Trace information */
            Shared.traceInformation(this.name, Shared.getMessage("Set detection"), statement.toString(), authentication, language);
            
            /* If exist selected image, save */
            if (selectedImage != null && selectedImage.length > 0)
            {
                /* Add original images */
                this.addImages(detection);

                /* Set selected image */
                if (detection.setImage("selected", selectedImage) == true)
                {
                    /* Recreate image zip file */
                    ZIP.zip(detection, Licence.decrypt(information.storage.storagePassword), information.storage.storageFolder);
                }
            }
            
            /* If exist exception throw */
            if (throwException != null) throw throwException;
            
            // Return
            return true;
        }        
        catch(ServerException e)
        {
            // Both catches trace and rethrow the same exception. The deferred duplicate-evidence
            // error also passes through here, after the update has already run.
            Shared.traceError(this.name, Shared.getMessage("Set detection"), e);
            throw e;
        }
        catch(Exception e)
        {
            Shared.traceError(this.name, Shared.getMessage("Set detection"), e);
            throw e;
        }
        finally
        {
            // Release database connection
            this.database.releaseConnection(connection, statement);
        }    
    }
    
    /**
     * This method check if exist other detection with same plate at same day.
     * 
     * @param detection
     * @return
     * @throws ServerException 
     */
    private boolean isDuplicatedEvidence(AccessEnforcement_Detection detection) throws ServerException
    {
        // Initialize variables
        Connection        connection   = null;        
        // It is a duplicate when any other detection (different number) with the same upper-cased
        // plate is in state 5 within the local calendar day of this detection's timestamp.
        PreparedStatement statement    = null;
        ResultSet         resultset    = null;
        
        try
        {           
            try
            {              
                /* Get database connection */
                connection = this.database.getConnection(true);  
                
                /* Get from and to calendar */
                Calendar calFrom = Calendar.getInstance(); 
                // Day bounds use the JVM default time zone. A detection at 14:30 gives that day's
                // 00:00:00.000 to 23:59:59.999, and both ends are inclusive in the query.
                calFrom.setTimeInMillis(detection.timestamp);
                calFrom.set(Calendar.HOUR_OF_DAY,0);
                calFrom.set(Calendar.MINUTE,0);
                calFrom.set(Calendar.SECOND,0);
                calFrom.set(Calendar.MILLISECOND,0);
                
                Calendar calTo = Calendar.getInstance(); 
                // calTo starts from the truncated midnight, so only its time fields change and it
                // stays on the same date.
                calTo.setTimeInMillis(calFrom.getTimeInMillis());
                calTo.set(Calendar.HOUR_OF_DAY,23);
                calTo.set(Calendar.MINUTE,59);
                calTo.set(Calendar.SECOND,59);
                calTo.set(Calendar.MILLISECOND,999);
                
                /* Get other approved detections with the same plate in the same day */                
                statement = connection.prepareStatement(

                    "SELECT value FROM detections WHERE number != ? AND plate = ? AND state = ? AND datetime >= ? AND datetime <= ?"
                );

                /* Set parameters */
                statement.setLong(1, detection.number);
                // The plate comes from the current last state, because setDetection calls this
                // before appending the next state and before stripping its whitespace. A null
                // plate throws and is wrapped as ServerException.
                statement.setString(2, detection.getLastState().vehicle.plate.toUpperCase());                
                // 5 is the approved state code used in setDetection's transition checks.
                statement.setInt(3, 5);
                statement.setTimestamp(4, new Timestamp(calFrom.getTimeInMillis()));
                statement.setTimestamp(5, new Timestamp(calTo.getTimeInMillis()));
 
                /* Execute query */             
                resultset = statement.executeQuery();

                // Return    
                return resultset.next();
            }          
            catch(Exception e)
            {
                // Any failure, SQL errors included, becomes a ServerException carrying only the
                // exception text. The outer catch then wraps it once more.
                throw new ServerException(e.toString());
            }           
            finally
            {  
                /* Release connection */
                this.database.releaseConnection(connection, statement, resultset);
            }   
        }
        catch(Exception e)
        {
            throw new ServerException(e.toString());
        }
    }
    
    /**
     * This method return the last record number, increment it and save new last number.
     * 
     * @param detection
     * @return
     * @throws Exception 
     */
    private String getRecordNumber(AccessEnforcement_Detection detection) throws Exception
    {
        /* Initialize variables*/
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultset = null;
        
        /* Lock mutex */
        mutex.lockWrite();
        
        // The lock is taken before the try, so the finally always releases a lock this thread
        // holds. On failure the connection is rolled back and the error traced and rethrown. The
        // finally still calls commitConnection before releasing the mutex.
        try
        {
            /* Get detection date */
            Calendar cal = Calendar.getInstance();
            // The year comes from the default calendar, so each local calendar year has its own
            // sequence.
            cal.setTimeInMillis(detection.timestamp);
            
            /* Get database connection */
            connection = this.database.getConnection(false);

            /* Prepare query */
            statement = connection.prepareStatement("SELECT number FROM records WHERE type = ? AND year = ?");            
            
            /* Set parameters */
            statement.setString(1, "ZPR");
            statement.setInt(2, cal.get(Calendar.YEAR));

            /* Execute query */
            resultset = statement.executeQuery();

            /* Record number */
            int recordNumber = 1;
            
            /* Exist previous record number */
            if (resultset.next() == true)
            {
                /* Get record number */
                recordNumber = resultset.getInt(1);
                
                /* Increment number by one */
                recordNumber++;
                
                /* Prepare query */
                statement.close();
                statement = connection.prepareStatement("UPDATE records SET number = ? WHERE type = ? AND year = ?");            

                /* Set parameters */
                statement.setInt(1, recordNumber);
                // The stored value is the last number issued, so the next one is that plus one.
                // For example, a stored 41 gives 42, the row is updated to 42, and the result is
                // year, '-P-' and '00000042'.
                statement.setString(2, "ZPR");
                statement.setInt(3, cal.get(Calendar.YEAR));

                /* Execute query */
                statement.executeUpdate();               
            }
            /* Not exists record number */
            else
            {
                /* Prepare query */
                statement.close();
                statement = connection.prepareStatement("INSERT INTO records (type,year,number) VALUES (?,?,?)");            

                /* Set parameters */
                statement.setString(1, "ZPR");
                // No row for this year yet, so one is inserted starting at 1, which is also the
                // number returned.
                statement.setInt(2, cal.get(Calendar.YEAR));
                statement.setInt(3, recordNumber);

                /* Execute query */
                statement.executeUpdate();
            }

            /* Return record number */
            return cal.get(Calendar.YEAR) + "-P-" + String.format("%08d", recordNumber);
        }
        catch(Exception e)
        {
            /* rollback */
            this.database.rollback(connection);

            /* Trace error */
            Shared.traceError(this.name, Shared.getMessage("Set detection"), e);

            /* Rethrow */
            throw e;
        }
        finally
        {
            /* Commit connection */
            this.database.commitConnection(connection, statement, resultset);
            
            /* Release mutex */
            mutex.releaseWrite();
        }
    }
    
    /*****************************************************************************************************************/
    /*****************************************************************************************************************/
    /***                                                                                                           ***/
    /*****************************************************************************************************************/
    /*****************************************************************************************************************/
    
    /**
     * This method create multiples white spaces.
     * 
     * @param spaces
     * @return 
     */
    private static String whiteSpaces(int spaces)
    {
        // Builds the given number of spaces. Zero or a negative count returns an empty string.
        String result = "";
        for(int i=0;i<spaces;i++) result += " ";        
        return result;
    }

    /**
     * This method formated a original string matricula.
     * 
     * @param matricula
     * @return 
     */
    private static String getPlate(String matricula)
    {
         // Two layouts. With a leading digit, the first four characters are the number and the
         // rest the letters, e.g. '1234ABC' gives '  -1234  -ABC '. Otherwise the letters before
         // the first digit are the province padded to two, then four digits and the trailing
         // letters padded to four, e.g. 'M1234AB' gives 'M -1234  -AB  '.
         String resultado = "";
         
         // A null or empty plate throws here.
         if (matricula.charAt(0) >= '0' && matricula.charAt(0) <= '9')
         {
             String numeros = matricula.substring(0, 4);
             resultado += "  -" + numeros;
             
             String chars = matricula.substring(4);
             resultado += "  -" + chars + " ";
         }
         else
         {
               // With no digit this is -1 and the substring below throws. Fewer than four
               // characters after the first digit also throw.
               int posicionNumero = getNumberPosition(matricula);

               String provincia = matricula.substring(0, posicionNumero);
             resultado += provincia;
             for (int i = provincia.length(); i < 2; i++)
                  resultado += " ";

             String numeros = matricula.substring(posicionNumero, posicionNumero +4);
             resultado += "-" + numeros;

             String chars = matricula.substring(posicionNumero + 4);
             resultado += "  -" + chars;
             for (int i = chars.length(); i < 4; i++)
                  resultado += " ";
         }
         return resultado;
    }  

    /**
     * This method return position of numeric character.
     * 
     * @param matricula
     * @return 
     */
    private static int getNumberPosition(String matricula)
    {
         // Index of the first ASCII digit 0 to 9, or -1 when there is none.
         for (int i = 0; i < matricula.length(); i++)
              if (matricula.charAt(i) >= '0' && matricula.charAt(i) <= '9')
                   return i;
         return -1;
    }   
}
