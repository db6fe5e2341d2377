/*
 * Polls a configured folder of VPV detections, turns each record file into a detection saved to
 * the database, and then moves that detection's files out of the source tree. run calls update
 * about once per second until it is interrupted, exit is set or the device disappears from the
 * model. update marks a cloned device online, walks every date folder's REG records and builds
 * each detection through getDetection, which reads two plate images and encodes the AMB and AMB2
 * JPEG frames into AVI clips. moveFiles then relocates the record, log and frame files to the
 * processed folder, or to the error folder when building or inserting failed.
 */
package art.servers.gost.access.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.gost.access.AccessEnforcement;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_Image;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State_Vehicle;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_VPV;
import art.servers.gost.access.Shared;
import art.servers.gost.access.types.DatabasePoolConnection;

import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IRational;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class Controller_ACCESS_VPV extends Controller_ACCESS {

	/**
	 * Frames per second for the encoded clips; encodeVideoFile spaces frames 1000 ms apart to
	 * match, so five JPEGs give a five second clip.
	 */
	private static final int VIDEO_FRAME_RATE = 1;
	/**
	 * Subpaths appended to each date folder: REG holds one text record per detection, LOG one log
	 * per detection, and each FOTO subfolder holds one folder per detection number.
	 */
	private static final String REG_DIR = "/REG";
	private static final String LOG_DIR = "/LOG";
	private static final String AMB_DIR = "/FOTO/AMB";
	private static final String AMB2_DIR = "/FOTO/AMB2";
	private static final String LPR_DIR = "/FOTO/LPR";

	/*
	 * Controller
	 */
	
	public Controller_ACCESS_VPV(AccessEnforcement access, DatabasePoolConnection database) {
		super(access, database);
		
		// Specify the controller name.
		setName(Shared.getMessage("Controller VPV") + " " + access.information.name);
	}
	
	/*
	 * Get access enforcement
	 */
	public AccessEnforcement getAccessEnforcement(){
		return (AccessEnforcement) getDevice();
	}

	/*
	 * Run
	 */

	@Override
	public void run() {
		Shared.traceInformation(getName(), Shared.getMessage("Starting"));

		// Initialise the controller.
		initialise();

		// A failed sleep interrupts the thread, so the loop ends at the next check instead of
		// polling again.
		while ((!isInterrupted()) && (!exit)) {
			// Update.
			try {
				if (Shared.isServerEnabled()) {
					update();
				}
			} catch (Exception exception) {
				// Errors from a pass are only printed, so polling continues with the next pass.
				exception.printStackTrace();
			}
			
			// Keep the specified polling time.
			try{sleep(1000);} catch (Exception exception){interrupt();}

			// Check if the device has been removed.
			if (Shared.model.existsDevice(getAccessEnforcement().getIdentifier()) == false){
				Shared.traceInformation(getName(), Shared.getMessage("Device no longer exists"));
				exit = true;
			}
		}
		
		Shared.traceInformation(getName(), Shared.getMessage("Finishing"));
	}

	/**
	 * Clears both alarms and sets status 1 on the copy, then hands the current device and the copy
	 * to the model; update does this at the start of every pass, even when no records are found.
	 */
	private void online(final AccessEnforcement clon) throws Exception {
		clon.setAlarm("alarm_offline", false);
		clon.setAlarm("alarm_invalid", false);
		clon.getDeviceStatus().status = 1;
		Shared.model.updateDevice(getAccessEnforcement(), clon);
	}

	private void update() throws Exception {
		// Works on a serialized copy so the model receives the unchanged device and the changed
		// one as a pair.
		AccessEnforcement clon = (AccessEnforcement) Serialization.clone(getAccessEnforcement());
		online(clon);

		// Scan user defined detection path for new entries
		File detectionsPath = new File(clon.getDeviceInformation().vpv.path);
		// listFiles returns null when the path is missing or is not a directory, and the pass then
		// ends without scanning.
		if (detectionsPath.listFiles() == null) return;
		// Scan all the folders in the detection path
		for (File detectionDateDir : detectionsPath.listFiles()) {
			File regFileDir = new File(detectionDateDir.getPath() + REG_DIR);
			File ambFileDir = new File(detectionDateDir.getPath() + AMB_DIR);
			File amb2FileDir = new File(detectionDateDir.getPath() + AMB2_DIR);
			File lprFileDir = new File(detectionDateDir.getPath() + LPR_DIR);
			// Date folders without a REG subfolder are skipped.
			if (regFileDir.listFiles() == null) continue;
			for (File regFile : regFileDir.listFiles() ){
				if (!regFile.exists()) continue;
				// Reading text files
				String reg = Files.readAllLines(regFile.toPath()).get(0);

				// Getting detection
				String[] regCSV = reg.split(",");
				// The processed folder is the default destination; only a failure inside the try
				// switches it to the error folder. A REG file that cannot be read or has no first
				// line throws before this point and ends the whole pass.
				String folder = clon.getDeviceInformation().storage.processedFolder;
				try {
					AccessEnforcement_Detection detection = getDetection(regCSV, lprFileDir, ambFileDir, amb2FileDir);

					// Insert into database
					updateDatabaseDetection(getAccessEnforcement().getDeviceInformation(),detection);
				} catch (Exception exception) {
					// A detection that fails goes to the error folder, and the next one is read.
					Shared.traceError(getName(), Shared.getMessage("Update"), regFile.getAbsolutePath(), exception);
					folder = clon.getDeviceInformation().storage.errorFolder;
				}

				// Move all files of detection to another folder
				moveFiles(detectionDateDir, regCSV[0], folder);
			}
		}
	}

	public AccessEnforcement_Detection getDetection(final String[] regCSV, final File lprFileDir, final File ambFileDir,
			final File amb2FileDir) throws IOException{
		// Getting the VPV information
		String number = regCSV[0];
		// Fields are read by position: 0 number, 1 plate, 2 and 3 exit date and time, 4 exit plate
		// image name, 5 and 6 entry date and time, 7 entry plate image name; a record with fewer
		// than eight fields throws, sending it to the error folder.
		String plate = regCSV[1];
		String exitDate = regCSV[2];
		String exitTime = regCSV[3];
		String exitImagePathLPR = regCSV[4];
		String entryDate = regCSV[5];
		String entryTime = regCSV[6];
		String entryImagePathLPR = regCSV[7];

		// Get path of the image and video files
		String exitImagePath = lprFileDir.getPath() + "/" + number + "/" + exitImagePathLPR;
		String entryImagePath = lprFileDir.getPath() + "/" + number + "/" + entryImagePathLPR;
		// Frames sit in a folder named by the detection number, for example AMB/123 for detection
		// 123.
		File[] imageFilesAMB =  new File(ambFileDir.getPath() + "/" + number).listFiles();
		File[] imageFilesAMB2 =  new File(amb2FileDir.getPath() + "/" + number).listFiles();

		// Detection information
		AccessEnforcement_Detection detection = new AccessEnforcement_Detection();
		detection.device = getAccessEnforcement().getDeviceInformation();

		// The detection, its state and the VPV entry timestamp all use the entry date and time;
		// the exit time is kept only in the VPV exit timestamp.
		detection.timestamp = getEpochDatetime(entryDate, entryTime);

		// Detection state
		AccessEnforcement_Detection_State detectionState = new AccessEnforcement_Detection_State();
		detectionState.timestamp = getEpochDatetime(entryDate, entryTime);
		detectionState.vehicle = new AccessEnforcement_Detection_State_Vehicle();
		detectionState.vehicle.plate = plate.toUpperCase();
		// The record carries no score, so confidence is fixed at 100.
		detectionState.vehicle.confidence = 100.0f;

		// Adding detection state to detection
		detection.states.add(detectionState);

		detection.vpv = new AccessEnforcement_Detection_VPV();
		// The first configured identifier is taken as entry and the second as exit, so the array
		// needs at least two entries.
		detection.vpv.entryIdentifier = getAccessEnforcement().getDeviceInformation().vpv.vpvs[0];
		detection.vpv.exitIdentifier = getAccessEnforcement().getDeviceInformation().vpv.vpvs[1];
		
		// Both locations take the single device location.
		detection.vpv.entryLocation = getAccessEnforcement().getDeviceInformation().location;
		detection.vpv.exitLocation = getAccessEnforcement().getDeviceInformation().location;

		detection.vpv.entryTimestamp = getEpochDatetime(entryDate, entryTime);
		detection.vpv.exitTimestamp = getEpochDatetime(exitDate, exitTime);

		AccessEnforcement_Detection_Image imageEntryLPR = new AccessEnforcement_Detection_Image();
		imageEntryLPR.format = "jpg";
		imageEntryLPR.data = Files.readAllBytes(new File(entryImagePath).toPath());
		imageEntryLPR.name = Shared.getMessage("Plate entry");

		AccessEnforcement_Detection_Image imageExitLPR = new AccessEnforcement_Detection_Image();
		imageExitLPR.format = "jpg";
		imageExitLPR.data = Files.readAllBytes(new File(exitImagePath).toPath());
		imageExitLPR.name = Shared.getMessage("Plate exit");

		AccessEnforcement_Detection_Image videoAMB = new AccessEnforcement_Detection_Image();
		videoAMB.format = "avi";
		videoAMB.data = encodeVideoFile(imageFilesAMB);
		videoAMB.name = Shared.getMessage("Video entry");

		AccessEnforcement_Detection_Image videoAMB2 = new AccessEnforcement_Detection_Image();
		videoAMB2.format = "avi";
		videoAMB2.data = encodeVideoFile(imageFilesAMB2);
		videoAMB2.name = Shared.getMessage("Video exit");

		// Adding images and videos to list
		detection.images.add(imageEntryLPR);
		detection.images.add(imageExitLPR);
		// Stored order is entry plate, exit plate, entry clip, exit clip.
		detection.images.add(videoAMB);
		detection.images.add(videoAMB2);

		return detection;
	}

	private byte[] encodeVideoFile(final File[] imageFiles) throws IOException {		
		// The temporary clip is written beside the frames, so imageFiles must hold at least one
		// file and that folder must be writable.
		String outputFile = imageFiles[0].getParent() +"/temp.avi";
		IMediaWriter writer = ToolFactory.makeWriter(outputFile);

		IRational rationalFrameRate = IRational.make(VIDEO_FRAME_RATE, 1);
		// Stream 0 is H.264 at 1280 by 720.
		writer.addVideoStream(0, 0, ICodec.ID.CODEC_ID_H264, rationalFrameRate, 1280, 720);

		// Counts frames already encoded and sets each frame's time.
		int index = 0;

		// Filter out wrong image files
		final File[] filteredImageFiles = Stream.of(imageFiles)
				.filter(file -> file.getPath().endsWith(".jpg"))
				.sorted()
				.toArray(size -> new File[size]);

		// Only names ending in .jpg are kept, sorted by path, so frame order follows the file
		// names.
		try {
			for (File imgFile : filteredImageFiles) {
				BufferedImage image = null;
				try {
					image = ImageIO.read(imgFile);
				}catch (IOException e) {
					// An unreadable frame ends encoding; frames already written remain in the
					// clip.
					break;
				}

				// One frame per second.
				long timeStamp = (index) * 1000;
				// Frame n is stamped at n times 1000 ms, for example the third frame at 2000 ms.
				writer.encodeVideo(0, image, timeStamp, TimeUnit.MILLISECONDS);
				index++;
			}
		} finally {
			// Release all resources held onto by the writer, even when a frame fails.
			writer.close();
		}

		// Get encoded file data and delete the file
		byte[] data = Files.readAllBytes(new File(outputFile).toPath());
		// Deleting the temporary file lets the next clip reuse the same name.
		Files.delete(new File(outputFile).toPath());

		return data;
	}

	private static long getEpochDatetime(final String date, final String time) {
		// The optional groups accept one to three fraction digits, so a time such as 14:30:05.7,
		// 14:30:05.75 or 14:30:05.750 parses.
		LocalDateTime localDateTime = LocalDateTime.parse(date + " " + time,
				DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss.[SSS][SS][S]"));
		// The local time is read in the server's default zone before conversion to epoch
		// milliseconds.
		return localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private String getProcessedDetectionsPath(final String sourcePath, final String folder) {
		// Backslashes are turned into forward slashes first, so the configured source path must
		// use forward slashes to match and be replaced by the processed or error folder.
		return sourcePath.replace("\\", "/")
				.replace(getAccessEnforcement().getDeviceInformation().vpv.path, folder);
	}

	private void moveToProcessed(final File file, final String folder) {
		try {
			// The destination mirrors the source path with the VPV root replaced, so
			// root/D1/REG/12.txt becomes folder/D1/REG/12.txt.
			File destinationFile = new File(getProcessedDetectionsPath(file.getPath(), folder));
			// Make sure directory exists
			if (!Files.exists(destinationFile.getParentFile().toPath())) {
				Files.createDirectories(destinationFile.getParentFile().toPath());
			}
			// Existing files are overwritten, and any failure is swallowed so one file that cannot
			// be moved does not stop the others.
			Files.move(file.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}catch(Exception e) {
			// Error moving file, do nothing
		}
	}

	private void moveFiles(final File detectionDate, final String csv, final String folder) throws IOException {
		String parentDir = detectionDate.getPath();
		// Callers pass the number field itself, so splitting returns it unchanged.
		String detectionNumber = csv.split(",")[0];

		// A record is named number.txt and its log lognumber.log, for example 12.txt and
		// log12.log.
		File regFile = new File(parentDir + REG_DIR + "/" + detectionNumber + ".txt");
		File logFile = new File(parentDir + LOG_DIR + "/" + "log" + detectionNumber + ".log");
		File ambDir = new File(parentDir + AMB_DIR + "/" + detectionNumber);
		File amb2Dir = new File(parentDir + AMB2_DIR + "/" + detectionNumber);
		File lprDir = new File(parentDir + LPR_DIR + "/" +  detectionNumber);

		moveToProcessed(regFile, folder);
		moveToProcessed(logFile, folder);

		// Files inside each number folder are moved one by one; the emptied number folders
		// themselves stay in the source tree.
		Stream.of(ambDir.listFiles()).forEach(file -> moveToProcessed(file, folder));
		Stream.of(amb2Dir.listFiles()).forEach(file -> moveToProcessed(file, folder));
		Stream.of(lprDir.listFiles()).forEach(file -> moveToProcessed(file, folder));
	}

}
