/*
 * Imports vehicle detections for one access enforcement device by polling a folder for zip files.
 * The run loop calls update() once per polling period while the server is enabled. update() lists
 * the folder and passes each zip whose name begins with the configured identifier to update(File).
 * That method reads every zip entry into memory and uses readInformation() on the text entry to
 * build the timestamp and vehicle state. It attaches the images, decides whether the detection is
 * discarded or pending revision, and stores it through updateDatabaseDetection(). Accepted zips
 * are deleted, and zips that throw are moved to the error folder.
 */
package art.servers.gost.access.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.gost.access.AccessEnforcement;
import art.library.model.devices.gost.access.AccessEnforcementInformation;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_Image;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State_Discarded;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State_Vehicle;
import art.servers.gost.access.Shared;
import art.servers.gost.access.configuration.Configuration;
import art.servers.gost.access.configuration.ConfigurationDetail;
import art.servers.gost.access.types.DatabasePoolConnection;
import art.servers.gost.access.utils.OSD;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

/**
 * This class extends the superclass {@link Controller_ACCESS} and implements the control of the access enforcement device of type Oviedo. 
 */
public class Controller_ACCESS_LectorVision_Oviedo extends Controller_ACCESS {

	/**
	 * Configuration.
	 */
	private ConfigurationDetail configuration = null;

	/**
	 * Constructor.
	 * @param access Access enforcement.
	 * @param database Database.
	 */
	public Controller_ACCESS_LectorVision_Oviedo(AccessEnforcement access, DatabasePoolConnection database) {
		super(access, database);
		configuration = ((Configuration) Shared.configuration).detail;
		setName(Shared.getMessage("Controller access")+" "+access.information.name);
	}

	/**
	 * Gets the access enforcement controlled.
	 * @return Access enforcement.
	 */
	public AccessEnforcement getAccessEnforcement() {
		return (AccessEnforcement) getDevice();
	}

	/**
	 * Run of the thread.
	 */
	public void run() {

		long timetowait;
		long lastTimestampUpdate;

		Shared.traceInformation(getName(), Shared.getMessage("Starting"));

		initialise();

		// Update as server
		AccessEnforcement access = getAccessEnforcement();			
		// The device is changed through a serialised clone passed to Shared.model.updateDevice
		// with the current object, setting status 1 and clearing all alarms once before polling
		// starts.
		AccessEnforcement clon = (AccessEnforcement) Serialization.clone(access);
		clon.getDeviceStatus().status = 1;
		clon.getDeviceAlarms().clear();
		Shared.model.updateDevice(access, clon);

		// Iterate
		while (!isInterrupted() && !exit) {
			// The timestamp is taken before update(), so time spent importing, including its fixed
			// 15 s pause, is subtracted from the polling wait.
			lastTimestampUpdate = System.currentTimeMillis();
			try {
				if(Shared.isServerEnabled())
					update();
			}
			catch (Exception exception) {}
			// Wait next time
			AccessEnforcement current = getAccessEnforcement();
			// Example: with polling 60 and an update that took 20 000 ms, the wait is 60 000 - 20
			// 000 = 40 000 ms; an update longer than 60 s gives a negative value and the next
			// cycle starts at once.
			timetowait = ((current.getDeviceInformation().polling*1000)-(System.currentTimeMillis()-lastTimestampUpdate));
			// Caps the wait at one full polling period, which only matters if the clock reading
			// moves backwards and the elapsed time comes out negative.
			timetowait = Math.min(timetowait, (current.getDeviceInformation().polling*1000));
			if (timetowait>0) {
				try {sleep(timetowait);} catch (Exception exception) {}
			}
			// Check if device is created (does not exists then finishes)
			if (!Shared.model.existsDevice(getAccessEnforcement().getIdentifier())) {
				Shared.traceInformation(getName(), Shared.getMessage("Device no longer exists"));
				exit = true;
			}			
		}

		Shared.traceInformation(getName(), Shared.getMessage("Finishing"));
	}

	/**
	 * Imports the detection files found in the detections folder.
	 */
	private void update() {

		// countNO counts every entry listed in the folder, matching or not, while countImported
		// counts only those update(File) accepted, so the trace reads as imported of listed.
		int countImported = 0;
		int countNO = 0;
		AccessEnforcement access = getAccessEnforcement();
		AccessEnforcementInformation information = access.getDeviceInformation();
		try {
			File carpeta = new File(information.oviedo.detectionsFolder);	
			if(carpeta.exists()) {			
				// The listing is taken before the 15 s pause, so files that arrive during the
				// pause are left for the next cycle.
				File[] files = carpeta.listFiles();			
				try {sleep(15000);} catch (Exception e) {}

				for (File file : files) {
					countNO++;
					// Only names ending in "zip" and beginning with the configured identifier are
					// imported; other files stay in the folder and are counted again on every
					// cycle.
					if (file.getName().endsWith("zip") && file.getName().indexOf(information.oviedo.identifier)==0) {
						// A true result also covers discarded and already-imported detections, so
						// those zips are deleted too; on false, update(File) has already tried to
						// move the zip to the error folder.
						if (update(file)) {
							file.delete();
							countImported++;
						}
					}
				}			
			}
		}
		catch (Exception exception) {
			Shared.traceError(getName(), Shared.getMessage("Update"), exception);
		}
		if (countNO>0)
		{
			String mensaje = " "+countImported+ " "+ Shared.getMessage("of")+" "+countNO;
			Shared.traceInformation(getName(), Shared.getMessage("Import"), mensaje );
		}
	}


	/**
	 * Imports one zip file with detection information and images.
	 * On error the file is moved to the error folder.
	 * @param file Zip file.
	 * @return True if the file was processed.
	 */
	private boolean update(File file) {

		AccessEnforcement access = getAccessEnforcement();
		AccessEnforcementInformation information = access.getDeviceInformation();
		try
		{

			ZipFile zipFile = new ZipFile(file, null);
			
			AccessEnforcement_Detection detection = new AccessEnforcement_Detection();					
			detection.states = new  ArrayList<>();
			detection.device = information;
			
			// Entries are handled in archive order; images are recognised only by the suffixes
			// _001, _002 and _003, and any other entry that is not text is read and ignored.
			for (FileHeader fileHeader : zipFile.getFileHeaders()) {				
				byte[] filedata = null;
			    String filename = fileHeader.getFileName();
			    
		        // Each entry is copied fully into memory in 8 KB chunks before its name decides
		        // how it is used.
		        ByteArrayOutputStream bos = new ByteArrayOutputStream();
		        ZipInputStream zis = zipFile.getInputStream(fileHeader);
		        int length = 0;
		        byte[] buffer = new byte[8192];
		        while ((length = zis.read(buffer))!= -1) {
		        	bos.write(buffer, 0, length);
		        }
		        zis.close();
		        bos.close();
		        filedata = bos.toByteArray();
			        
			    if (filename.endsWith("txt")) {
			    	String texto = new String(filedata);
			    	readInformation(detection, file, texto);
			    }
			    else if(filename.endsWith("_001.jpg")) {
			    	if (detection.images == null)
						detection.images = new ArrayList<>();
					AccessEnforcement_Detection_Image image = new AccessEnforcement_Detection_Image();
					image.data = filedata;
			    	image.format = "jpg";
			    	image.name = "plate";
				    // OSD settings are looked up by the image's name, so plate, clip and overview
				    // images can each have their own overlay.
				    OSD.osd(detection, image, access.getDeviceInformation().getOSD(image.name));
					detection.images.add(image);
			    }
			    else if(filename.endsWith("_002.jpg")) {
			    	if (detection.images == null)
						detection.images = new ArrayList<>();
					AccessEnforcement_Detection_Image image = new AccessEnforcement_Detection_Image();
					image.data = filedata;
			    	image.format = "jpg";
			    	image.name = "clip";
				    OSD.osd(detection, image, access.getDeviceInformation().getOSD(image.name));
					detection.images.add(image);
			    }
			    else if(filename.endsWith("_003.jpg")) {
			    	if (detection.images == null)
						detection.images = new ArrayList<>();
					AccessEnforcement_Detection_Image image = new AccessEnforcement_Detection_Image();
					image.data = filedata;
			    	image.format = "jpg";
			    	image.name = "overview";
				    OSD.osd(detection, image, access.getDeviceInformation().getOSD(image.name));
					detection.images.add(image);
			    }
			}
			
			// This is the state readInformation() appended; the decisions below change that state
			// in place.
			AccessEnforcement_Detection_State detectionState = detection.getLastState();
			
			// Example: with numberImages set to 3, a zip holding only _001.jpg and _003.jpg yields
			// 2 images, so the detection is still stored, but as state 2 with discard code 5.
			if (detection.images == null || detection.images.size()!=information.oviedo.numberImages) {
				detectionState.state = 2;
				detectionState.discarded = new AccessEnforcement_Detection_State_Discarded();	
				detectionState.discarded.code = 5;
				detectionState.discarded.timestamp = System.currentTimeMillis();
				detectionState.discarded.description = AccessEnforcement_Detection_State_Discarded.getDescription(detectionState.discarded.code);
			}
			else {		
				SimpleDateFormat formato = new SimpleDateFormat(Shared.getMessage("dd/MM/yyyy HH:mm:ss.SSS"));
				// A non-null result from hasPermission marks the plate as allowed: state 2 with
				// discard code 1, attributed to the application name. Otherwise state 0 leaves it
				// pending revision.
				if (Shared.controllerDetections.hasPermission(detection, detectionState.vehicle.plate)!=null)
				{
					detectionState.state = 2;
					detectionState.discarded = new AccessEnforcement_Detection_State_Discarded();	
					detectionState.discarded.code = 1;
					detectionState.discarded.timestamp = System.currentTimeMillis();
					detectionState.discarded.user = Shared.getApplicationName();
					Shared.printcorrect(getName(), Shared.getMessage("Successful (allowed), plate")+" = "+detectionState.vehicle.plate+", "+Shared.getMessage("date")+" = "+formato.format(detection.timestamp));
				}
				else {
					detectionState.state = 0;
					detectionState.timestamp = System.currentTimeMillis();
					Shared.printcorrect(getName(), Shared.getMessage("Successful (revision pending), plate")+" = "+detectionState.vehicle.plate+", "+Shared.getMessage("date")+" = "+formato.format(detection.timestamp));
				}		
			}
			
			
			// The detection is stored in every case, discarded or not. A result of 0 is only
			// reported as already imported, and the method still returns true, so the zip is
			// deleted.
			int result = updateDatabaseDetection(information, detection);
			// Print result
			if (result==0) {
				SimpleDateFormat formato = new SimpleDateFormat(Shared.getMessage("dd/MM/yyyy HH:mm:ss.SSS"));
				Shared.printwarning(getName(), Shared.getMessage("Already imported, plate")+" = "+detectionState.vehicle.plate+", "+Shared.getMessage("date")+" = "+formato.format(detection.timestamp));
			}

			return true;
		}
		catch (Exception exception) {
			try {
				// Any exception, including a serial mismatch or a missing text field in
				// readInformation(), moves the zip to the error folder under its own name and
				// replaces any file of that name there.
				File fileerror = new File(information.storage.errorFolder+"/"+file.getName());
				fileerror.getParentFile().mkdirs();
				Files.move(file.toPath(), fileerror.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {}
			Shared.traceError(getName(), Shared.getMessage("Update"), file.getAbsolutePath(), exception);
			return false;
		}
		
	}
	
	/**
	 * Reads the text information of a detection (date, time, serial, plate and confidence).
	 * @param detection Detection to fill.
	 * @param file Zip file.
	 * @param data Text content.
	 * @throws Exception Error reading the information or serial number does not match.
	 */
	private void readInformation(AccessEnforcement_Detection detection, File file, String data) throws Exception {
		
		BufferedReader reader = null;		
		try {
			String fecha = null;
			String hora = null;
			String matricula = null;
			String serial = null;
			String confianza = null;

			String line;				
			reader = new BufferedReader(new StringReader(data));

			// Each tag is three characters plus one separator, so substring(4) keeps the value,
			// and the four-character "@102" needs substring(5). Example: "@08 1234ABC" gives plate
			// 1234ABC.
			while ((line = reader.readLine()) != null) {
				if (line.indexOf("@03") == 0) {
					fecha = line.substring(4,line.length());
				}else if (line.indexOf("@04") == 0) {
					// The time is appended to the date read from @03, so @03 must come before @04
					// in the text for the combined value to parse.
					hora = line.substring(4,line.length());
					fecha = fecha + " " + hora;
				}else if (line.indexOf("@06") == 0) {
					serial =line.substring(4,line.length());				
				}else if (line.indexOf("@08") == 0) {
					matricula = line.substring(4,line.length());
				}else if (line.indexOf("@102") == 0) {
					confianza = line.substring(5,line.length());
				}
			}
			
			
			// The combined value must match dd/MM/yyyy HH:mm:ss, so milliseconds are not read. A
			// missing date, plate, confidence or serial makes one of these calls throw.
			detection.timestamp = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(fecha)).getTime();
			AccessEnforcement_Detection_State detectionState = new AccessEnforcement_Detection_State();
			detectionState.vehicle = new AccessEnforcement_Detection_State_Vehicle();
			detectionState.vehicle.plate = matricula.toUpperCase();
			detectionState.vehicle.confidence = Float.parseFloat(confianza);
			// The state is added before the serial check, but a mismatch still throws, and the
			// whole zip goes to the error folder.
			detection.states.add(detectionState);
			AccessEnforcementInformation information = getAccessEnforcement().getDeviceInformation();
			if (!serial.equalsIgnoreCase(information.serial))
				throw new Exception(Shared.getMessage("Serial number does not match"));
			
			
		}
		finally {
			if (reader!=null)
				try {reader.close();} catch (Exception exception) {}			
		}	
	}

}
