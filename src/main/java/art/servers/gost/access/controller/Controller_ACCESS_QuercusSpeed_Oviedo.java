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
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class Controller_ACCESS_QuercusSpeed_Oviedo extends Controller_ACCESS {

	/* 
	 * Fields.
	 */
	
	private ConfigurationDetail configuration = null;
	
	
	
	/*
	 * Controller.
	 */
	
	public Controller_ACCESS_QuercusSpeed_Oviedo(AccessEnforcement access, DatabasePoolConnection database){		
		super(access, database);
		
		// Get configuration.
		configuration = ((Configuration) Shared.configuration).detail;
		
		// Specify the controller name.
		setName(Shared.getMessage("Controller access") + " " + access.information.name);
	}
	
	
	
	/*
	 * Get device.
	 */
	
	/**Gets the access control device.
	 * @return Access control device.*/
	public AccessEnforcement getAccessEnforcement(){
		return (AccessEnforcement) getDevice();
	}
	
	
	
	/*
	 * Run.
	 */
	
	@Override
	public void run() {
		Shared.traceInformation(getName(), Shared.getMessage("Starting"));
		
		// Initialise the controller.
		initialise();
		
		// Update the device to online.
		AccessEnforcement access = getAccessEnforcement(); 
		AccessEnforcement clon = (AccessEnforcement) Serialization.clone(access);
		clon.getDeviceStatus().status = 1;
		clon.getDeviceAlarms().clear();
		Shared.model.updateDevice(access, clon);
		
		while((!isInterrupted()) && (!exit)){
			// Store the current time.
			long lastTimestampUpdate = System.currentTimeMillis();
			
			// Update.
			try{
				if(Shared.isServerEnabled()){
					// Update.
					update();
				}
			}
			catch(Exception exception){
			}
			
			// Keep the specified polling time.
			AccessEnforcement current = getAccessEnforcement();
			// The wait is one polling period minus the time spent in this cycle. With polling = 5
			// and an update of 62 s, the result is 5000 - 62000 = -57000, so no sleep follows and
			// the next cycle starts at once.
			long timetowait = (current.getDeviceInformation().polling * 1000) - (System.currentTimeMillis() - lastTimestampUpdate);
			// Caps the wait at one full period when the clock has moved backwards and the elapsed
			// time is negative.
			timetowait = Math.min(timetowait, (current.getDeviceInformation().polling * 1000));
			
			if(timetowait > 0){
				try{sleep(timetowait);} catch (Exception exception){interrupt();}
			}
			
			// Check if the device has been removed.
			if (Shared.model.existsDevice(getAccessEnforcement().getIdentifier()) == false){
				Shared.traceInformation(getName(), Shared.getMessage("Device no longer exists"));
				exit = true;
			}
		}
		
		Shared.traceInformation(getName(), Shared.getMessage("Finishing"));
	}

	
	
	/*
	 * Update.
	 */
	
	private void update(){
		AccessEnforcement access = getAccessEnforcement();
		AccessEnforcementInformation information = access.getDeviceInformation();
		
		try{
			// Open the folder.
			File rootFolder = new File(information.oviedo.detectionsFolder);
			
			// Check if the folder exists.
			if(rootFolder.exists()){
				// Lists the folders before the one-minute pause, so folders that appear during the
				// pause wait for the next cycle. Those listed are assumed to have finished being
				// written by then.
				File[] folders = rootFolder.listFiles();
				
				// Wait time for the detection folder to be fully created and not updated.
				
				try {sleep(60 * 1000); } catch(Exception exception){interrupt(); return;}
				
				for (File folder : folders){
					// Process the folder.
					if (folder.getName().indexOf(information.oviedo.identifier) == 0){
						try{
							// Process detections.
							update(folder);
						}
						catch(Exception exception){
							// Do nothing.
						}
					}
				}
			}
		}
		catch(Exception exception){
			Shared.traceError(getName(), Shared.getMessage("Update"), exception);
		}
	}

	private void update(File folder){
		SimpleDateFormat formato1 = new SimpleDateFormat(Shared.getMessage("ddMMyyyyHHmmss"));
		SimpleDateFormat formato2 = new SimpleDateFormat(Shared.getMessage("dd/MM/yyyy HH:mm:ss.SSS")); 
		AccessEnforcement access = getAccessEnforcement();
		AccessEnforcementInformation information = access.getDeviceInformation();
		BufferedReader reader = null;
		int totalDetections = 0;
		int processedDetections = 0;
		
		try{
			// Get the files.
			File idx = getFile(folder, ".idx");
			File txt = getFile(folder, ".txt");
			
			// Open the file.
			reader = new BufferedReader(new FileReader(txt));
			
			// Read the first line.
			String line = reader.readLine();
			
			// Reading stops at the first blank line, so any detections after it in the file are
			// not imported.
			while((line != null) && (line.trim().length() > 0)){
				// Increment the counter.
				totalDetections = totalDetections + 1;
				
				// Split,
				String[] tokens = line.split("\\s+");
				
				try{
					// All the information should be available, process the line.
					
					// Get the information.
					int number = Integer.parseInt(tokens[0]);
					
					// Create the detection.
					AccessEnforcement_Detection detection = new AccessEnforcement_Detection();
					detection.states = new ArrayList<AccessEnforcement_Detection_State>();
					// The timestamp format comes from a message lookup under the key
					// "ddMMyyyyHHmmss", so a translated pattern changes how this token is parsed.
					detection.timestamp = formato1.parse(tokens[1]).getTime();
					detection.device = information;
					
					// Get the images and video.					
					updateImages(detection, idx, number);
					
					// Update detection state.
					AccessEnforcement_Detection_State detectionState = new AccessEnforcement_Detection_State();
					detectionState.vehicle = new AccessEnforcement_Detection_State_Vehicle();
					detectionState.vehicle.plate = tokens[2].toUpperCase();
					// Confidence is the lower of the two reading scores, so 87 and 92 give 87.
					detectionState.vehicle.confidence = Math.min(Integer.parseInt(tokens[3]), Integer.parseInt(tokens[4])); 
										
					// Check images.
					if((detection.images != null) && (detection.images.size() == information.oviedo.numberImages)){
						// Check permission.
						if(Shared.controllerDetections.hasPermission(detection, detectionState.vehicle.plate) != null){
							// The vehicle has permission to enter. Update state.
							detectionState.state = 2;
							detectionState.discarded = new AccessEnforcement_Detection_State_Discarded();
							detectionState.discarded.code = 1;
							detectionState.discarded.timestamp = System.currentTimeMillis();
							detectionState.discarded.user = Shared.getApplicationName();
							
							// Report.
							Shared.printcorrect(getName(), Shared.getMessage("Successful (allowed), plate") + " = " + detectionState.vehicle.plate + ", " + Shared.getMessage("date") + " = " + formato2.format(detection.timestamp));
						}
						else{
							// The vehicle does not have permission to enter. Update state.
							detectionState.state = 0;
							detectionState.timestamp = System.currentTimeMillis();
							
							// Report.
							Shared.printcorrect(getName(), Shared.getMessage("Successful (revision pending), plate") + " = " + detectionState.vehicle.plate + ", " + Shared.getMessage("date") + " = " + formato2.format(detection.timestamp));
						}
					}
					else{
						// There are missing images.
						detectionState.state = 2;
						detectionState.discarded = new AccessEnforcement_Detection_State_Discarded();
						detectionState.discarded.code = 5;
						detectionState.discarded.timestamp = System.currentTimeMillis();
						detectionState.discarded.description = AccessEnforcement_Detection_State_Discarded.getDescription(detectionState.discarded.code);
					}
					
					// Insert the state.					
					detection.states.add(detectionState);
					
					// Save the information into the database.
					if(updateDatabaseDetection(information, detection) == 0){
						// Report the error.
						Shared.printwarning(getName(), Shared.getMessage("Already imported, plate") + " = " + detectionState.vehicle.plate + ", " + Shared.getMessage("date") + " = " + formato2.format(detection.timestamp));
					}
					
					// Increment the counter.
					processedDetections = processedDetections + 1;
				}
				catch(NumberFormatException exception){
					// Report the error.
					Shared.printerr(getName(), Shared.getMessage("Line error") + " = " + txt.getAbsolutePath() + ", '" + line + "'");
					Shared.traceError(getName(), Shared.getMessage("Update"), folder.getAbsolutePath(), exception);
				}
				
				// Read the next line.
				line = reader.readLine();
			}
				
			// Close the file.
			reader.close();
			
			// The folder is deleted only when at least one line was read, even if every line
			// failed to parse. A folder whose text file is empty stays in place and is read again
			// on the next cycle.
			if(totalDetections > 0){
				// Inform.
				String message = folder.getAbsolutePath() + " : " + processedDetections + " " + Shared.getMessage("of") + " " + totalDetections;
				Shared.traceInformation(getName(), Shared.getMessage("Update"), message);
				
				// Delete the folder and files.
				if(reader != null){
					reader.close();
				}
				
				delete(folder);
			}
		}
		catch(Exception exception){
			try{
				// Close the file.
				if(reader != null){
					reader.close();
				}
				
				// Move files.
				File fileerror = new File(information.storage.errorFolder + "/" + folder.getName());
				
				// Create folder.
				fileerror.getParentFile().mkdirs();
				
				Files.move(folder.toPath(), fileerror.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch(Exception exception2){
				// Do nothing.
			}

			Shared.traceError(getName(), Shared.getMessage("Update"), folder.getAbsolutePath(), exception);
		}
		finally{
			try{
				// Close the file.
				if(reader != null){
					reader.close();
				}
			}
			catch(Exception exception){
				// Do nothing.
			}
		}
	}
	
	/**
	 * Collects every entry in the index file for the given detection number. A read failure is
	 * only traced, which leaves a partial or null image list for the caller's count check.
	 */
	private void updateImages(AccessEnforcement_Detection detection, File idx, int number){
		int currentOverview = 0;
		BufferedReader reader = null;
		AccessEnforcement access = (AccessEnforcement) getDevice();
		
		try{
			// Open the file.
			reader = new BufferedReader(new FileReader(idx));
			
			// Read the first line.
			String line = reader.readLine();
			
			while((line != null) && (line.trim().length() > 0)){				
				// Split.
				String[] tokens = line.split("\\s+");
				// Index columns are: image file number, detection number, position, image type.
				int detectionNumber = Integer.parseInt(tokens[1]);
				
				// Check if it is the same detection number.
				if(detectionNumber == number){
					int fileNumber = Integer.parseInt(tokens[0]);
					int position = Integer.parseInt(tokens[2]);
					int imageType = Integer.parseInt(tokens[3]);
					
					// Create the image.
					AccessEnforcement_Detection_Image image = new AccessEnforcement_Detection_Image();
					// Image files are named by their file number padded to seven digits, so 42
					// becomes 0000042.jpg in the index file's folder.
					image.data = Files.readAllBytes(new File(idx.getParentFile().getAbsolutePath() + "/" + String.format("%07d", fileNumber) + ".jpg").toPath());
					image.format = "jpg";
					
					// Set name and information.
					switch(imageType){
						case 1:
							// General.
							image.name = "overview " + ++currentOverview;
							OSD.osd(detection, image, access.getDeviceInformation().getOSD(image.name));
							break;
						case 2:
							// Plate.
							image.name = "plate";
							OSD.osd(detection, image, access.getDeviceInformation().getOSD(image.name));
							break;
						// Clips get no overlay. An unknown type still adds the image, with no name
						// set, and it counts toward the required number of images.
						case 3:
							// Clip (detection).
							image.name = "clip";
							break;
					}
					
					// Include the image.
					if(detection.images == null){
						detection.images = new ArrayList<AccessEnforcement_Detection_Image>();
					}
					
					detection.images.add(image);
				}
				
				// Read the next line.
				line = reader.readLine();
			}
		}
		catch(Exception exception){
			Shared.traceError(getName(), Shared.getMessage("Update images"), idx.getAbsolutePath(), exception);
		}
		finally{
			try{
				// Close.
				if(reader != null){
					reader.close();
				}
			}
			catch(Exception exception){
				// Do nothing.
			}
		}
	}
	
	/**
	 * Returns the first file whose lower-cased name ends with the extension. The order of listing
	 * decides which one wins when several match.
	 */
	private File getFile(File folder, String extension)throws Exception{
		for(File file : folder.listFiles()){
			if(file.getName().toLowerCase().endsWith(extension)){
				return file;
			}
		}
		
		throw new Exception(Shared.getMessage("File with extension does no exists") + " : " + extension);
	}

}
