/*
 * Polls a neural plate-reading unit for new detections, classifies each one and stores it through
 * the owning access controller. The run loop calls update once a minute, and update keeps calling
 * readDetections while batches come back non-empty. Each batch queries every configured lane over
 * HTTPS, from a time cursor up to now, and keeps only the detections inside the window. It then
 * advances the cursor, fetches missing images, marks each detection pending or discarded, and
 * saves it. The cursor lastDetection persists between passes and is first seeded from the shared
 * detections controller. A separate single-thread scheduler prints and resets the per-minute count
 * that readDetections adds to.
 */
package art.servers.gost.access.controller;

import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.interop.web.HttpsRequest;
import art.library.model.devices.gost.access.AccessEnforcement;
import art.library.model.devices.gost.access.AccessEnforcementInformation;
import art.library.model.devices.gost.access.information.AccessEnforcementInformation_Neural_Lane;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_Image;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State_Discarded;
import art.servers.gost.access.Shared;
import art.servers.gost.access.configuration.Configuration;
import art.servers.gost.access.configuration.ConfigurationDetail;
import art.servers.gost.access.utils.OSD;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Controller_ACCESS_Neural_Detections extends art.servers.controller.Controller {
	
    /**
     * Owning controller; it supplies the device model and performs the database write for each
     * processed detection.
     */
    private Controller_ACCESS_Neural controller = null;
    /**
     * Server-wide configuration detail, read once at construction; its detections section drives
     * the low-confidence discard.
     */
    private ConfigurationDetail detail = null;

    /**
     * Time cursor in epoch milliseconds, holding the newest detection timestamp already taken. -1
     * means not loaded yet, so the first read fetches it from the shared detections controller.
     */
    private long lastDetection = -1;
	
    /**
     * Handles for the per-minute statistics task; both are created in scheduleStatistics and
     * stopped when run ends.
     */
    private ScheduledFuture scheduledFuture = null;
    private ScheduledExecutorService scheduledExecutorService = null;
    /**
     * Atomic because the polling thread adds to it while the scheduler thread reads and clears it.
     */
    private AtomicInteger counterDetections = new AtomicInteger();

    public Controller_ACCESS_Neural_Detections(Controller_ACCESS_Neural controller) {
        super();
        this.controller = controller;
        // The thread name, built from the device name, prefixes every trace line this class
        // writes.
        setName(Shared.getMessage("Controller detections") + " " + controller.getAccessEnforcement().information.name);
        detail = ((Configuration) Shared.configuration).detail;
    }
	
    @Override
    public void run() {
        Shared.traceInformation(getName(), Shared.getMessage("Starting"));
        // Statistics are scheduled before the first poll, so counting starts with the first batch.
        scheduleStatistics();
        while (!isInterrupted() && !exit) {
            try {
            	System.out.println(getName() + " - 1.RUN");
                // While the server is disabled the pass is skipped but the minute sleep still
                // runs, so polling resumes within a minute of re-enabling.
                if (Shared.isServerEnabled()) {
                	System.out.println(getName() + " - 2.RUN");
                    update();
                	System.out.println(getName() + " - 3.RUN");
                }
            } catch (Exception exception) {
            	// Failures from update are printed and the loop carries on. The cursor only moves
            	// inside readDetections, so a failed pass is retried from the same point.
            	exception.printStackTrace();
            }

            try {
                // One minute between drains. An interruption during the sleep restores the
                // interrupted flag, which ends the loop at its next check.
                sleep(1 * 60 * 1000);
            } catch (Exception exception) {
                interrupt();
            }
        }
        // Stops the per-minute statistics task and its executor so they do not outlive this thread.
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledExecutorService.shutdown();
        }
        Shared.traceInformation(getName(), Shared.getMessage("Finished"));
    }
	
    /**
     * Tells other code how far this poller has read; it stays -1 until the first readDetections
     * runs.
     */
    public long getLastDetection() {
        return lastDetection;
    }

    private void update() throws Exception {
        // readDetections returns true only for a non-empty batch, so this drains the backlog in
        // lane-capped steps and stops at the first empty batch or failure.
        while (readDetections()) {
        }

    }

    private boolean readDetections() throws Exception {
        AccessEnforcement access = controller.getAccessEnforcement();
        AccessEnforcementInformation information = access.getDeviceInformation();

        List<AccessEnforcement_Detection> detections = new ArrayList<>();

        // Both patterns go through Shared.getMessage. The first only parses the fallback start
        // time; the second formats millisecond timestamps in log lines.
        SimpleDateFormat dateFormatter1 = new SimpleDateFormat(Shared.getMessage("dd/MM/yyyy HH:mm:ss"));
        SimpleDateFormat dateFormatter2 = new SimpleDateFormat(Shared.getMessage("dd/MM/yyyy HH:mm:ss.SSS"));

        try {

            // Works on a local copy, so the field is written once, after the batch has been
            // filtered.
            Long lastDetection = this.lastDetection;
            if (lastDetection < 0) {
                // On first use the last stored detection time comes from the shared detections
                // controller; 0 from it means none, and a fixed start time replaces it.
                lastDetection = Shared.controllerDetections.getLastDetection(access);
                if (lastDetection == 0) {
                    lastDetection = dateFormatter1.parse("08/04/2024 00:00:00").getTime();
                }
            }
            Calendar from = Calendar.getInstance();
            // One millisecond past the cursor. The request sends it to the second, so detections at
            // or before the cursor that come back again are skipped below.
            from.setTimeInMillis(lastDetection + 1);
            Calendar to = Calendar.getInstance();
            to.setTimeInMillis(System.currentTimeMillis());

            List<AccessEnforcement_Detection> detectionsCamera = new ArrayList<>();
            // Long.MAX_VALUE means no lane reached the cap, so no upper bound applies to the
            // batch.
            long newest = Long.MAX_VALUE;
            for (AccessEnforcementInformation_Neural_Lane lane : access.getDeviceInformation().neural.llane) {
	            // Each lane is queried separately, capped at 100 results per request. A lane that
	            // fills the cap may have more, so this batch ends at its newest detection and the
	            // next loop in update asks for the rest.
	            List<AccessEnforcement_Detection> detectionsCameraLane = readDetections(access, lane.number, from.getTimeInMillis(), to.getTimeInMillis());
	            if (detectionsCameraLane.size() > 0) {
	            	detectionsCamera.addAll(detectionsCameraLane);
	            }
	            // The last element is taken as the lane's newest, so results are expected oldest
	            // first. Example: lane 1 returns 100 ending at t=5000 and lane 2 returns 30 ending
	            // at t=7000. newest becomes 5000, and lane 2's detections after 5000 are left for
	            // the next loop, which starts at 5001.
	            if (detectionsCameraLane.size() >= 100) {
	            	newest = Math.min(newest, detectionsCameraLane.get(detectionsCameraLane.size() - 1).timestamp);
	            }
            }			
            
            for (AccessEnforcement_Detection detection : detectionsCamera) {
                // The upper bound drops detections later than a capped lane's last one; they
                // return in a later batch once the cursor reaches them.
                if (detection.timestamp < from.getTimeInMillis() || detection.timestamp > newest) {
                    continue;
                }
                // The cursor becomes the largest timestamp of the batch. It is computed before any
                // detection is processed.
                lastDetection = Math.max(lastDetection, detection.timestamp);
                detections.add(detection);
            }
            // Written before processing, so a failure in the loop below does not fetch these
            // detections again. A batch that only held repeats leaves the cursor unchanged.
            this.lastDetection = lastDetection;

            // An empty batch ends the drain loop in update.
            if (detections.size() <= 0) {
                return false;
            }

            for (AccessEnforcement_Detection detection : detections) {
                try {
                	if (detection.images == null || detection.images.size() == 0) {
                		// Images are fetched only when the unit's record came without any. A fetch
                		// failure is logged and the detection continues without images, which the
                		// next check treats as missing.
                		detection.images = getImagesDetectionUC(access, detection);    
                	}
                } catch (Exception exception) {
                    Shared.printstack(this.getName(), exception);
                }

                AccessEnforcement_Detection_State detectionState = detection.getLastState();
                
                // The checks run in this order and the first match wins: fewer than two images,
                // then a permission found for the plate, then low OCR confidence. A permitted
                // plate with low confidence is therefore recorded with code 1, not 3. State 2
                // marks a discard; state 0 leaves the detection for review.
                if (detection.images == null || detection.images.size() < 2) {
                    detectionState.state = 2;
                    detectionState.discarded = new AccessEnforcement_Detection_State_Discarded();                	
                    detectionState.discarded.code = 5;
                    detectionState.discarded.timestamp = System.currentTimeMillis();
                    // Only this discard gets a description looked up from its code; the other two
                    // discards record the application name as user instead.
                    detectionState.discarded.description = AccessEnforcement_Detection_State_Discarded.getDescription(detectionState.discarded.code);
                    
                    Shared.printerr(this.getName(), Shared.getMessage("Missing images, plate") + " = " + detectionState.vehicle.plate + ", " + Shared.getMessage("date") + " = " + dateFormatter2.format(detection.timestamp));
                }
                else if (Shared.controllerDetections.hasPermission(detection, detectionState.vehicle.plate) != null) {
                    detectionState.state = 2;
                    detectionState.discarded = new AccessEnforcement_Detection_State_Discarded();                	
                    detectionState.discarded.code = 1;
                    detectionState.discarded.timestamp = System.currentTimeMillis();
                    detectionState.discarded.user = Shared.getApplicationName();

                    Shared.printcorrect(this.getName(), Shared.getMessage("Successful (allowed), plate") + " = " + detectionState.vehicle.plate + ", " + Shared.getMessage("date") + " = " + dateFormatter2.format(detection.timestamp));
                }
                else if (detail.detections != null && detectionState.vehicle.confidence < detail.detections.plateConfidence && detail.detections.enabled) {
                    detectionState.state = 2;
                    detectionState.discarded = new AccessEnforcement_Detection_State_Discarded();                	
                    detectionState.discarded.code = 3;
                    detectionState.discarded.timestamp = System.currentTimeMillis();
                    detectionState.discarded.user = Shared.getApplicationName();
                    
                    Shared.printerr(this.getName(), Shared.getMessage("Low ocr confidence, plate") + " = " + detectionState.vehicle.plate + ", " + Shared.getMessage("confidence") + " = " + detectionState.vehicle.confidence + ", " + Shared.getMessage("date") + " = " + dateFormatter2.format(detection.timestamp));
                }
                else {
                    detectionState.state = 0;
                    detectionState.timestamp = System.currentTimeMillis();

                    Shared.printcorrect(this.getName(), Shared.getMessage("Successful (revision pending), plate") + " = " + detectionState.vehicle.plate + ", " + Shared.getMessage("date") + " = " + dateFormatter2.format(detection.timestamp));
                }

                // Each detection of the batch is saved, whether discarded or pending.
                controller.updateDatabaseDetection(information, detection);
            }

            // Added only after the whole batch is processed. A failure midway returns false and
            // adds nothing, even if some detections were already saved.
            this.counterDetections.addAndGet(detections.size());
            return true;
        } catch (Exception exception) {
            Shared.printstack(this.getName(), exception);
            // Any failure, including one from a lane query, returns false and stops the drain
            // until the next minute.
            return false;
        }
    }

    /**
     * Queries one lane. An error fails the whole read, so the cursor stays where it was and the
     * window is asked for again on the next pass.
     */
    private List<AccessEnforcement_Detection> readDetections(AccessEnforcement access, int lane, long from, long to) throws Exception {
        List<AccessEnforcement_Detection> detections = new ArrayList<>();

        try {
            AccessEnforcementInformation information = access.getDeviceInformation();

            // Request times are formatted to the second in the JVM default time zone and joined by
            // an encoded space.
            SimpleDateFormat dateFormatter1 = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat dateFormatter2 = new SimpleDateFormat("HH:mm:ss");

            String url = "https://" + information.neural.connection.address + "/art?operation=getDetections";
            url += "&from=" + dateFormatter1.format(from) + "%20" + dateFormatter2.format(from);
            url += "&to=" + dateFormatter1.format(to) + "%20" + dateFormatter2.format(to);
            url += "&lane=" + lane;
            // This limit matches the 100 cap that the caller checks to spot a full lane.
            url += "&limit=" + 100;
            
            String user = Shared.getText(information.neural.connection.user);
        	String password  = Shared.getText(information.neural.connection.password);
        	// If either credential is missing, a fixed pair replaces both.
        	if (user == null || password == null) {
        		user = "write";
            	password  = "PASSWORD_PLACEHOLDER";
        	}            
            // The credentials travel both in the token parameter and as arguments to the request
            // call.
            url+="&token=" + user + "," + password;
            
            // Logged without the token so credentials stay out of the trace
            Shared.println(getName(), "URL: " + url.substring(0, url.lastIndexOf("&token=")));
             
            // Empty request body, with timeout values of 30 and 60 seconds.
            byte[] response = HttpsRequest.requestBytes(url, user, password, new byte[0], 30 * 1000, 60 * 1000);
            // The response body is a serialized array already in the library's detection model.
            AccessEnforcement_Detection[] ucDetections = Serialization.deserialize(AccessEnforcement_Detection[].class, response);
            for (AccessEnforcement_Detection ucDetection : ucDetections) {
            	// Each detection is linked to this device's information before images are drawn
            	// on.
            	ucDetection.device = access.getDeviceInformation();
            	
                    if (ucDetection.images != null) {
                        for (AccessEnforcement_Detection_Image image : ucDetection.images) {
                	    	try {
								// Each image gets the device's OSD settings for its image name. A
								// failure on one image is printed, and the remaining images are
								// still processed.
								OSD.osd(ucDetection, image, access.getDeviceInformation().getOSD(image.name));
							} catch (Exception e) {
								e.printStackTrace();
							}
                        }
                    }
                detections.add(ucDetection);
            }
        } catch (Exception ex) {
        	throw ex;
        }
        return detections;
    }

    /**
     * Fetches the overview image, then the plate image, by the detection's incidence. Both are
     * stored as jpg holding the raw response bytes. An overview failure propagates before the
     * plate is requested.
     */
    private List<AccessEnforcement_Detection_Image> getImagesDetectionUC(AccessEnforcement camera, AccessEnforcement_Detection detection) throws Exception {

        List<AccessEnforcement_Detection_Image> accessDetectionImages = new ArrayList<>();

        try {
            byte[] response;
            String user;
            String password;

            {
                String urlOverview = "https://" + camera.getDeviceInformation().neural.connection.address + "/art?operation=getImage";
                urlOverview += "&incidence=" + detection.incidence;
                urlOverview += "&name=overview";
                
                user = Shared.getText(camera.getDeviceInformation().neural.connection.user);
            	password  = Shared.getText(camera.getDeviceInformation().neural.connection.password);
            	if (user == null || password == null) {
            		user = "write";
                	password  = "PASSWORD_PLACEHOLDER";
            	}

                urlOverview+="&token=" + user + "," + password;
                
                response = HttpsRequest.requestBytes(urlOverview, user, password, new byte[0], 30 * 1000, 60 * 1000);

                AccessEnforcement_Detection_Image imageOverview = new AccessEnforcement_Detection_Image();
                imageOverview.format = "jpg";
                imageOverview.name = "overview";
                imageOverview.data = response;
                accessDetectionImages.add(imageOverview);
            }

            {
            	String urlPlate = "https://" + camera.getDeviceInformation().neural.connection.address + "/art?operation=getImage";
            	urlPlate += "&incidence=" + detection.incidence;
            	urlPlate += "&name=plate";

            	// Reuses the credentials resolved in the overview block.
            	urlPlate+="&token=" + user + "," + password;            	
                response = HttpsRequest.requestBytes(urlPlate, user, password, new byte[0], 30 * 1000, 60 * 1000);

                AccessEnforcement_Detection_Image imagePlate = new AccessEnforcement_Detection_Image();
                imagePlate.format = "jpg";
                imagePlate.name = "plate";
                imagePlate.data = response;
                accessDetectionImages.add(imagePlate);
            }
            
        }  catch (SerializationException ex) {
            // A SerializationException that mentions NoSuchFileException returns the images
            // gathered so far, which may be none or just the overview. Any other failure
            // propagates to the caller.
            if (ex.getMessage().indexOf("NoSuchFileException") >= 0) {
                // Hay detecciones que no tienen imagenes
            } else {
                throw ex;
            }
        } catch (Exception ex) {
            throw ex;
        }
        return accessDetectionImages;
    }
    
    private synchronized void scheduleStatistics() {
        // Delay to the next whole minute of the epoch clock. At 45,300 ms into a minute it is
        // 60,000 - 45,300 = 14,700 ms, after which the task runs every 60 seconds.
        long delay = 60 * 1000 - System.currentTimeMillis() % (60 * 1000);
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(new java.lang.Runnable() {
        	public void run() {
                // Prints the count of the last minute and resets it in one step, so no update from
                // the polling thread is lost.
                Shared.println(getName(), Shared.getMessage("Total detections in last minute") + " = " + counterDetections.getAndSet(0));
            }
        }, delay, 60 * 1000, TimeUnit.MILLISECONDS);
    }

}
