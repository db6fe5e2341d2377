/*
 * Exposes the access-enforcement server's request handlers, turning interop parameters into calls
 * on the shared detections controller, permission store, report generators and ATEX5 lookups.
 * Almost every handler first authenticates through the private getHttpAuthentication, which also
 * checks parameter permissions, then checks device permission before touching data. getExport
 * reuses printDetection for every detection of one device on one day, adds a DEN file for ZPR or
 * VPV controllers, and records the export. Failures leave as SerializationException with a message
 * translated for the request language. ServerException keeps only its message, while other
 * exceptions also keep the cause.
 */
package art.servers.gost.access.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.Device;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State_Discarded;
import art.library.model.devices.gost.types.atex5.PersonATEX5;
import art.library.model.devices.gost.types.atex5.VehicleATEX5;
import art.library.model.devices.gost.types.permissions.List_Detections;
import art.library.model.devices.user.UserPermission;
import art.library.utils.synchro.Mutex;
import art.servers.ServerException;
import art.servers.gost.access.Shared;
import art.servers.gost.access.reports.ReportAccess;
import art.servers.gost.access.reports.ReportAccessVPV;
import art.servers.gost.access.reports.ReportAccessZPR;
import art.servers.gost.atex5.ATEX5;
import art.servers.types.HttpAuthentication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ListenerImplementation extends art.servers.controller.ListenerImplementation
{
    /**
     * Static, so it is shared by every listener instance; only setDetection takes it, in write
     * mode, so state changes to detections made through this class run one at a time.
     */
    private static Mutex mutex=new Mutex();
    
    /**
     * Always refuses. The only work done is translating the refusal into the request language.
     */
    public InteropResponse sendCommands(InteropParameters parameters) throws SerializationException
    {
        String language=(String)parameters.getParameterValue("language");
        throw new SerializationException(Shared.getMessage(language, "Not available"));
    }
    
    /**
     * Paged listing. offset defaults to 0 and limit to 10000 when absent. A non-numeric offset or
     * limit throws NumberFormatException, which the generic catch turns into a translated
     * SerializationException. The controller fills message in place, including total, and that
     * same object is serialized as JSON.
     */
    public InteropResponse listDetections(InteropParameters parameters) throws SerializationException
    {
        Shared.println("Listener", "1.listDetections");
        String language=(String)parameters.getParameterValue("language");
        Shared.println("Listener", "2.listDetections: "+language);
        try
        {
            HttpAuthentication authentication=getHttpAuthentication(parameters, language);
            Shared.println("Listener", "3.listDetections: "+authentication);
            List_Detections message=new List_Detections();
            message.filter=(parameters.hasParameter("filter"))?(String)parameters.getParameterValue("filter"):null;
            message.order=(parameters.hasParameter("order"))?(String)parameters.getParameterValue("order"):null;
            message.offset=(parameters.hasParameter("offset"))?Integer.parseInt((String)parameters.getParameterValue("offset")):0;
            message.limit=(parameters.hasParameter("limit"))?Integer.parseInt((String)parameters.getParameterValue("limit")):10000;
            
            Shared.controllerDetections.listDetections(authentication, language, message);
            Shared.println("Listener", "5.listDetections: "+message.total);
            InteropResponse response=new InteropResponse(message, "application/json", false);
            return(response);
        }
        catch(SerializationException ex)
        {
            Shared.printstack("Listener", ex);
            throw ex;
        }
        catch(Exception ex)
        {
            Shared.printstack("Listener", ex);
            throw new SerializationException(Shared.getMessage(language, ex.getMessage()), ex);
        }
    }
    
    /**
     * Same paging defaults as listDetections (offset 0, limit 10000), but it calls the
     * controller's getDetections and writes no trace output.
     */
    public InteropResponse getDetections(InteropParameters parameters) throws SerializationException
    {
        String language=(String)parameters.getParameterValue("language");
        try
        {
            HttpAuthentication authentication=getHttpAuthentication(parameters, language);
            List_Detections message=new List_Detections();
            message.filter=(parameters.hasParameter("filter"))?(String)parameters.getParameterValue("filter"):null;
            message.order=(parameters.hasParameter("order"))?(String)parameters.getParameterValue("order"):null;
            message.offset=(parameters.hasParameter("offset"))?Integer.parseInt((String)parameters.getParameterValue("offset")):0;
            message.limit=(parameters.hasParameter("limit"))?Integer.parseInt((String)parameters.getParameterValue("limit")):10000;
            Shared.controllerDetections.getDetections(authentication, language, message);
            InteropResponse response=new InteropResponse(message, "application/json", false);
            return(response);
        }
        catch(SerializationException ex)
        {
            throw ex;
        }
        catch(Exception ex)
        {
            throw new SerializationException(Shared.getMessage(language, ex.getMessage()), ex);
        }
    }
    
    /**
     * Fetches one detection by its "identifier" parameter. Images are included unless "images" is
     * given; any value other than "true" (case-insensitive) is read as false by
     * Boolean.parseBoolean.
     */
    public InteropResponse getDetection(InteropParameters parameters) throws SerializationException
    {
        String language=(String)parameters.getParameterValue("language");
        try
        {
            HttpAuthentication authentication=getHttpAuthentication(parameters, language);
            boolean images=true;
            if(parameters.hasParameter("images")==true)
            {
                images=Boolean.parseBoolean((String)parameters.getParameterValue("images"));
            }
            Shared.println("Listener", "1.GetDetection");
            long identifier=Long.parseLong((String)parameters.getParameterValue("identifier"));
            Shared.println("Listener", "2.GetDetection: "+identifier);
            AccessEnforcement_Detection message=Shared.controllerDetections.getDetection(identifier, images);
            Shared.println("Listener", "3.GetDetection: "+message);
            // A missing detection is reported with the text "Invalid discard detection" rather
            // than a not-found message.
            if(message==null)
            {
                throw new SerializationException(Shared.getMessage(language, "Invalid discard detection"));
            }
            Shared.println("Listener", "4.GetDetection: "+(new Date(message.timestamp)).toString());
            // The device check happens only after loading, because the device comes from the
            // detection itself. A user without that device gets "Not allowed" even for an
            // identifier that exists.
            UserPermission permission=Shared.controllerUserPermissions.getUserPermission(authentication.profile, authentication.username);
            if(permission.hasPermissionsDevice(message.device.getIdentifier())==false)
            {
                throw new SerializationException(Shared.getMessage(language, "Not allowed"));
            }
            Shared.println("Listener", "5.GetDetection: "+(new Date(message.timestamp)).toString());
            InteropResponse response=new InteropResponse(message, "application/json", true);
            Shared.println("Listener", "6.GetDetection: "+response);
            return(response);
        }
        catch(ServerException ex)
        {
            Shared.printstack("Listener", ex);
            throw new SerializationException(Shared.getMessage(language, ex.getMessage()));
        }
        catch(Exception ex)
        {
            Shared.printstack("Listener", ex);
            throw new SerializationException(Shared.getMessage(language, ex.getMessage()), ex);
        }
    }
    
    /**
     * Applies a new state, deserialized from the "body-content" string, to the detection keyed by
     * "number". The raw body bytes are passed along as the image. The write lock is taken before
     * anything else and released in finally, so it is freed even when parsing, permission or the
     * controller throws.
     */
    public InteropResponse setDetection(InteropParameters parameters) throws SerializationException
    {
        mutex.lockWrite();
        String language=(String)parameters.getParameterValue("language");
        try
        {
            HttpAuthentication authentication=getHttpAuthentication(parameters, language);
            long timestamp=Long.parseLong((String)parameters.getParameterValue("number"));
            // Loaded without images, since only its device and identity are needed here. If no
            // detection matches, the device lookup below throws, and that is wrapped by the
            // generic catch.
            AccessEnforcement_Detection detection=Shared.controllerDetections.getDetection(timestamp, false);
            AccessEnforcement_Detection_State state=Serialization.deserialize(AccessEnforcement_Detection_State.class, (String)parameters.getParameterValue("body-content"));
            UserPermission permission=Shared.controllerUserPermissions.getUserPermission(authentication.profile, authentication.username);
            // Both checks must pass: the user must own the detection's device, and the request
            // parameters must be allowed for this application.
            if(permission.hasPermissionsDevice(detection.device.getIdentifier())==false || permission.hasPermissionsParameters(Shared.getApplicationName(), parameters)==false)
            {
                throw new SerializationException(Shared.getMessage(language, "Not allowed")); 
            }
            byte[] image=parameters.getBodyContent();
            // The controller's boolean result is returned as the whole response body.
            return(new InteropResponse(Shared.controllerDetections.setDetection(authentication, detection, state, image, language)));
        }
        catch(ServerException ex)
        {
            throw new SerializationException(Shared.getMessage(language, ex.getMessage()));
        }
        catch(Exception ex)
        {
            throw new SerializationException(Shared.getMessage(language, ex.getMessage()), ex);
        }
        finally
        {
            mutex.releaseWrite();
        }
    }
    
    /**
     * Builds one response listing a spreadsheet per detection of the given device on the calendar
     * day containing "timestamp". A DEN document is appended when the controller is a ZPR or VPV
     * variant.
     */
    public InteropResponse getExport(InteropParameters parameters) throws SerializationException 
    {
        String language=(String)parameters.getParameterValue("language");
        try
        {    
            HttpAuthentication authentication=getHttpAuthentication(parameters, language);            
            Device device=Shared.model.getDevice((String)parameters.getParameterValue("device"));
            Long timestamp=Long.parseLong((String)parameters.getParameterValue("timestamp"));
            UserPermission permission=Shared.controllerUserPermissions.getUserPermission(authentication.profile, authentication.username);
            if(permission.hasPermissionsDevice(device.getIdentifier())==false || permission.hasPermissionsParameters(Shared.getApplicationName(), parameters)==false)
            {
                throw new SerializationException(Shared.getMessage(language, "Not allowed")); 
            }
            // Truncates to local midnight in the JVM default time zone. For example, a timestamp
            // at 14:30 on some day gives a start of 00:00:00.000 that day.
            Calendar calendar1=Calendar.getInstance();
            calendar1.setTimeInMillis(timestamp);
            calendar1.set(Calendar.HOUR_OF_DAY, 0);
            calendar1.set(Calendar.MINUTE, 0);
            calendar1.set(Calendar.SECOND, 0);
            calendar1.set(Calendar.MILLISECOND, 0);
            // Copies the start and moves it to 23:59:59.999 the same day, so the range covers the
            // whole day inclusively without reaching into the next midnight.
            Calendar calendar2=Calendar.getInstance();
            calendar2.setTimeInMillis(calendar1.getTimeInMillis());
            calendar2.set(Calendar.HOUR_OF_DAY, 23);
            calendar2.set(Calendar.MINUTE, 59);
            calendar2.set(Calendar.SECOND, 59);
            calendar2.set(Calendar.MILLISECOND, 999);
            // The cast assumes the running controller is a Controller_Detections_Coruna. If it is
            // not, the ClassCastException reaches the generic catch and the caller gets a
            // translated error.
            Controller_Detections_Coruna controller=(Controller_Detections_Coruna)Shared.controllerDetections;
            AccessEnforcement_Detection[] detections=controller.getDetections(authentication, language, device, calendar1.getTimeInMillis(), calendar2.getTimeInMillis());
            List<Object> list=new ArrayList<>();
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd-MM-yyyy");
            for(AccessEnforcement_Detection detection : detections)
            {
                // Each detection gets its own clone of the request with "number" and "format"
                // added, so printDetection sees an xlsx request for just that detection.
                // printDetection re-runs authentication and permission checks for each one.
                InteropParameters parameters2=(InteropParameters)Serialization.clone(parameters);
                parameters2.addParameter("number", String.valueOf(detection.number));
                parameters2.addParameter("format", "xlsx");
                InteropResponse response=printDetection(parameters2);
                // File name is device name, violation record, detection number and dd-MM-yyyy
                // date. An approval with no violation has no record, and that part is empty.
                response.name=detection.device.name+" "+(detection.getLastState().violation!=null?detection.getLastState().violation.record:"")+" "+detection.number+" "+simpleDateFormat.format(detection.timestamp)+".xlsx";
                list.add(response);
            }
            // ZPR is tested before VPV. A controller that is neither adds no DEN entry, so the
            // list then holds only the per-detection spreadsheets.
            if(Shared.controllerDetections instanceof Controller_Detections_ZPR)
            {
                list.add(((Controller_Detections_ZPR)Shared.controllerDetections).getDEN(detections));
            }
            else if(Shared.controllerDetections instanceof Controller_Detections_VPV)
            {
                list.add(((Controller_Detections_VPV)Shared.controllerDetections).getDEN(detections));
            }
            InteropResponse response=new InteropResponse(list);
            // The export is recorded only after every report and the DEN built without error. Any
            // failure above leaves no record for that day.
            controller.addExport(device, calendar1.getTimeInMillis());
            return(response);
        }
        catch(Exception ex)
        {
            throw new SerializationException(Shared.getMessage(language, ex.getMessage()), ex);
        }
    }

    /**
     * Returns the day-start timestamps that addExport recorded for a device in the given year,
     * taken from the Coruna controller. The cast fails into the generic catch for any other
     * controller type.
     */
    public InteropResponse listExports(InteropParameters parameters) throws SerializationException 
    {
        String language=(String)parameters.getParameterValue("language");
        try
        {    
            HttpAuthentication authentication=getHttpAuthentication(parameters, language);            
            Device device=Shared.model.getDevice((String)parameters.getParameterValue("device"));
            int year=Integer.parseInt((String)parameters.getParameterValue("year"));
            UserPermission permission=Shared.controllerUserPermissions.getUserPermission(authentication.profile, authentication.username);
            if(permission.hasPermissionsDevice(device.getIdentifier())==false || permission.hasPermissionsParameters(Shared.getApplicationName(), parameters)==false)
            {
                throw new SerializationException(Shared.getMessage(language, "Not allowed")); 
            }
            Controller_Detections_Coruna controller=(Controller_Detections_Coruna)Shared.controllerDetections;
            Long[] timestamps=controller.listExports(device, year);
            InteropResponse response=new InteropResponse(timestamps);
            return(response);
        }
        catch(Exception ex)
        {
            throw new SerializationException(Shared.getMessage(language, ex.getMessage()), ex);
        }
    }

    /**
     * Loads the detection named by "number" with images and renders it in the requested format.
     * The report class is chosen from the device type or installation: VPV first, then ZPR,
     * otherwise the base ReportAccess.
     */
    public InteropResponse printDetection(InteropParameters parameters) throws SerializationException
    {
        String language=(String)parameters.getParameterValue("language");
        String format=(String)parameters.getParameterValue("format");
        ReportAccess report=null;
        try
        {
            HttpAuthentication authentication=getHttpAuthentication(parameters, language);
            long timestamp=Long.parseLong((String)parameters.getParameterValue("number"));
            AccessEnforcement_Detection detection=Shared.controllerDetections.getDetection(timestamp, true);
            UserPermission permission=Shared.controllerUserPermissions.getUserPermission(authentication.profile, authentication.username);
            if(permission.hasPermissionsDevice(detection.device.getIdentifier())==false || permission.hasPermissionsParameters(Shared.getApplicationName(), parameters)==false)
            {
                throw new SerializationException(Shared.getMessage(language, "Not allowed")); 
            }
            // Either field equal to "VPV" selects the VPV report. A device whose type is ZPR but
            // whose installation is VPV therefore gets the VPV report.
            if(detection.device.type.equals("VPV")==true || detection.device.installation.equals("VPV")==true)
            {
                report=new ReportAccessVPV(language, format, detection);
            }
            else if(detection.device.type.equals("ZPR")==true || detection.device.installation.equals("ZPR")==true)
            {
                report=new ReportAccessZPR(language, format, detection);
            }
            else
            {
                report=new ReportAccess(language, format, detection);
            }
            byte[] data=report.generate();
            InteropResponse response=new InteropResponse(data);
            // Only xlsx and pdf get a specific MIME type, matched without regard to case. Any
            // other format keeps whatever default InteropResponse(byte[]) sets.
            if(format.equalsIgnoreCase("xlsx")==true)
            {
                response.mime="application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            }
            if(format.equalsIgnoreCase("pdf")==true)
            {
                response.mime="application/pdf";
            }
            // The name uses the format string exactly as given, so "PDF" yields a name ending in
            // ".PDF".
            response.name=this.getDetectionName(detection)+"."+format;
            return(response);
        }
        catch(ServerException ex)
        {
            throw new SerializationException(Shared.getMessage(language, ex.getMessage()));
        }
        catch(Exception ex)
        {
            throw new SerializationException(Shared.getMessage(language, ex.getMessage()), ex);
        }
        finally
        {
            // Closed once the bytes are made, and also when generate throws
            if(report!=null)
            {
                report.close();
            }
        }
    }
    
    /**
     * Answers whether a plate was permitted on a device at a given time. The timestamp is parsed
     * as "yyyy-MM-dd HH:mm:ss" in the default time zone. The plate is upper-cased and all
     * whitespace removed, so "abc 123" is looked up as "ABC123".
     */
    public InteropResponse getPermission(InteropParameters parameters) throws SerializationException
    {
        String language=(String)parameters.getParameterValue("language");
        try
        {
            HttpAuthentication authentication=getHttpAuthentication(parameters, language);
            long timestamp=getTimestamp((String)parameters.getParameterValue("timestamp"));
            String plate=((String)parameters.getParameterValue("plate")).toUpperCase();
            String device=(String)parameters.getParameterValue("device");
            UserPermission permission=Shared.controllerUserPermissions.getUserPermission(authentication.profile, authentication.username);
            // Here the device identifier comes straight from the request, not from a stored
            // detection.
            if(permission.hasPermissionsDevice(device)==false || permission.hasPermissionsParameters(Shared.getApplicationName(), parameters)==false)
            {
                throw new SerializationException(Shared.getMessage(language, "Not allowed")); 
            }
            // When Shared.isKielce is set, the answer is always true and the controller is not
            // consulted.
            if(Shared.isKielce==true)
            {
                return(new InteropResponse(Boolean.TRUE, true));
            }
            // Permission means the controller returned any non-null value. The response is true
            // exactly in that case.
            return(new InteropResponse(Shared.controllerDetections.hasPermission(timestamp, device, plate.replaceAll("\\s+","")) != null, true));
        }
        catch(ServerException ex)
        {
            throw new SerializationException(Shared.getMessage(language, ex.getMessage()));
        }
        catch(Exception ex)
        {
            throw new SerializationException(Shared.getMessage(language, ex.getMessage()), ex);
        }
    }

    /**
     * Looks up a vehicle through ATEX5 by plate. Without "timestamp" the result is returned as
     * received. With it, the holder fields may be replaced by the owner taken from a transfer
     * record, as the loop below does.
     */
    public InteropResponse getVehicleATEX5(InteropParameters parameters) throws SerializationException
    {
        String language=(String)parameters.getParameterValue("language");
        try
        {
            // Called only to authenticate and check parameter permissions. No device check is done
            // here because no device is involved.
            getHttpAuthentication(parameters, language);
            ATEX5 atex5=new ATEX5();
            String plate=(String)parameters.getParameterValue("plate");
            if(parameters.hasParameter("timestamp")==false)
            {
                VehicleATEX5 message=atex5.solicitudConsultaVehiculoAtex(plate);
                InteropResponse response=new InteropResponse(message, "application/json", false);
                return(response);
            }
            long timestamp=Long.parseLong((String)parameters.getParameterValue("timestamp"));
            VehicleATEX5 message=atex5.solicitudConsultaVehiculoAtex(plate);
            if(message.datosTramites!=null && message.datosTramites.listaTransferencias!=null)
            {
                // Find the owner at the given time, searching from the latest transfer backwards
                for(int k=message.datosTramites.listaTransferencias.transferencia.size()-1;k>=0;--k)
                {
                    long ts=message.datosTramites.listaTransferencias.transferencia.get(k).getFechaTransferencia();
                    if(timestamp<ts)
                    {
                        String id=message.datosTramites.listaTransferencias.transferencia.get(k).idDocumentoAnterior;
                        // A second ATEX5 request fetches the person by the previous document id.
                        // Their personal data and both addresses overwrite the holder in the
                        // vehicle message.
                        PersonATEX5 owner_person=atex5.solicitudConsultaPersonaAtex(id);
                        message.datosGenerales.titular.datosPersona=owner_person.datosPersona;
                        message.datosGenerales.titular.domicilio=owner_person.datosGenerales.domicilio;
                        message.datosGenerales.titular.domicilioIne=owner_person.datosGenerales.domicilioIne;
                        message.datosGenerales.titular.hasta=ts;
                        // desde is set only when a later transfer exists, using that next
                        // transfer's date.
                        if(k<message.datosTramites.listaTransferencias.transferencia.size()-1)
                        {
                            message.datosGenerales.titular.desde=message.datosTramites.listaTransferencias.transferencia.get(k+1).getFechaTransferencia();
                        }
                        break;
                    }
                }
            }
            InteropResponse response=new InteropResponse(message, "application/json", false);
            return(response);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw new SerializationException(Shared.getMessage(language, ex.getMessage()), ex);
        }
    }

    /**
     * Returns every discard reason, with each description passed through Shared.getMessage for the
     * request language. The descriptions on the objects returned by getDiscardings are overwritten
     * in place.
     */
    public InteropResponse getDiscardReasons(InteropParameters parameters) throws SerializationException 
    {
        String language=(String)parameters.getParameterValue("language");
        try
        {    
            getHttpAuthentication(parameters, language);
            List<AccessEnforcement_Detection_State_Discarded> discardings=AccessEnforcement_Detection_State_Discarded.getDiscardings();
            for(AccessEnforcement_Detection_State_Discarded discarding : discardings)
            {
                discarding.description=Shared.getMessage(language, discarding.description);
            }
            return(new InteropResponse(discardings));
        }
        catch(Exception ex)
        {
            throw new SerializationException(Shared.getMessage(language, ex.getMessage()), ex);
        }
    }

    /**
     * Wraps the base authentication with a check that the request parameters are allowed for this
     * application, and throws "Not allowed" otherwise. Many handlers repeat the parameter check
     * alongside their device check.
     */
    private HttpAuthentication getHttpAuthentication(InteropParameters parameters, String language) throws SerializationException
    {
        HttpAuthentication authentication=super.getHttpAuthentication(parameters);
        UserPermission permission=Shared.controllerUserPermissions.getUserPermission(authentication.profile, authentication.username);
        if(permission.hasPermissionsParameters(Shared.getApplicationName(), parameters)==false)
        {
            throw new SerializationException(Shared.getMessage(language, "Not allowed")); 
        }
        return(authentication);
    }
    
    /**
     * Prefers the processed record, then the violation record. If neither is set, or if reading
     * the state throws (for example when getLastState returns null), the detection number is used.
     * It never throws.
     */
    private String getDetectionName(AccessEnforcement_Detection detection)
    {
        try
        {
            AccessEnforcement_Detection_State state=detection.getLastState();
            if(state.processed!=null)
            {
                return(state.processed.record);
            }
            else if(state.violation!=null)
            {
                return(state.violation.record);
            }
        }
        catch(Exception ex)
        {
        }
        return(""+detection.number);
    }
    
    /**
     * Milliseconds since the epoch, parsed from "yyyy-MM-dd HH:mm:ss" in the JVM default time
     * zone. A new formatter is made on every call because SimpleDateFormat is not thread-safe.
     */
    public static long getTimestamp(String sdate) throws Exception 
    {
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return(simpleDateFormat.parse(sdate).getTime());
    }    
}
