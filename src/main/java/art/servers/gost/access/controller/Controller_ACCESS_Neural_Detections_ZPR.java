/*
 * Polls a neural camera's HTTPS service for vehicle detections on every configured lane,
 * classifies each one and hands it to the owning ZPR controller to be written to the database. run
 * calls update once a minute, and update keeps calling readDetections while it reports new data.
 * Each pass asks for the window from just after the lastDetection cursor up to the current time
 * minus the configured waiting period. Detections without images first get overview and plate
 * images requested separately, and then the permission, plate-confidence and image-count checks
 * pick their state. counterDetections adds up processed detections and is zeroed every minute by a
 * scheduled task.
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
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_ZPR;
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

/**
 * The Class Controller_ACCESS_Neural_Detections_ZPR.
 */
public class Controller_ACCESS_Neural_Detections_ZPR extends art.servers.controller.Controller {
    
    /** Detection state: pending revision. */
    private static final int STATUS_PENDING = 0;
    
    /** Detection state: discarded. */
    private static final int STATUS_DISCARDED = 2;
    
    /** The configuration. */
    private static Configuration configuration = (Configuration) Shared.configuration;
    
    /** The controller. */
    private Controller_ACCESS_Neural_ZPR controller = null;
    
    /** The detail. */
    private ConfigurationDetail detail = null; 
    
    /** The last detection. */
    private long lastDetection = -1;
    
    /** The scheduled future. */
    private ScheduledFuture scheduledFuture = null;
    
    /** The scheduled executor service. */
    private ScheduledExecutorService scheduledExecutorService = null;
    
    /** The counter detections. */
    private int counterDetections = 0;    
                
    /**
     * Instantiates a new controller ACCES s neural detections.
     *
     * @param controller the controller
     */
    public Controller_ACCESS_Neural_Detections_ZPR(Controller_ACCESS_Neural_ZPR controller) {
        super();
        this.controller = controller;
        // The device name is appended so traces from several detection threads can be told apart.
        setName(Shared.getMessage("Controller detections ZPR") + " " + controller.getAccessEnforcement().information.name);
        // detail supplies the detections section whose enabled flag and plateConfidence threshold
        // drive the low-confidence discard in readDetections.
        this.detail = ((Configuration) Shared.configuration).detail;
    }        
                            
    /* (non-Javadoc)
     * @see art.servers.controller.Controller#run()
     */
    public void run() {
        Shared.traceInformation(getName(), Shared.getMessage("Starting"));        
        // The reset task is scheduled before the loop, so counterDetections is zeroed at each
        // whole-minute boundary from the first pass on.
        scheduleStatistics();
        // Any exception from update is swallowed so a failed pass never ends the thread; only exit
        // or an interrupt leave the loop.
        while (!isInterrupted() && !exit) {
            try {
                if (Shared.isServerEnabled()) {
                    update();
                }
            } catch (Exception exception) {
            }
            try {
                // One batch cycle every 60 seconds; update itself drains everything available
                // before returning.
                sleep(60000);
            } catch (Exception exception) {
                interrupt();
            }
        }
        // Stops the periodic counter reset and its executor once the thread is leaving.
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledExecutorService.shutdown();
        }
        Shared.traceInformation(getName(), Shared.getMessage("Finished"));
    }    
                    
    /**
     * Gets the last detection.
     *
     * @return the last detection
     */
    public long getLastDetection() {
        // Holds -1 until the first readDetections pass sets it; after that it is the newest
        // detection timestamp seen, in milliseconds.
        return lastDetection;
    }
    
    /**
     * Update.
     *
     * @throws Exception the exception
     */
    private void update() throws Exception {
        // Keep reading while new detections are found
        while (readDetections()) {
        }
        // A short pause once readDetections returns false, meaning no new detections or a failed
        // pass.
        try {
            sleep(100);            
        } catch (Exception exception) {
            interrupt();
        }
    }        
    
    /**
     * Read detections.
     *
     * @return true, if successful
     * @throws Exception the exception
     */
    private boolean readDetections() throws Exception {
        AccessEnforcement access = controller.getAccessEnforcement();
        AccessEnforcementInformation information = access.getDeviceInformation();
        List<AccessEnforcement_Detection> detections = new ArrayList<>();
        // The pattern comes through Shared.getMessage, so the fixed fallback instant parsed below
        // depends on that lookup returning a matching pattern.
        SimpleDateFormat formato1 = new SimpleDateFormat(Shared.getMessage("dd/MM/yyyy HH:mm:ss"));
        try {
            // On the first pass the cursor comes from Shared.controllerDetections for this device,
            // and a stored value of zero falls back to a fixed starting instant.
            Long lastDetectionTimestamp = lastDetection;
            if (lastDetectionTimestamp < 0) {
                lastDetectionTimestamp = Shared.controllerDetections.getLastDetection(access);
                if (lastDetectionTimestamp == 0) {
                    lastDetectionTimestamp = formato1.parse("08/04/2024 00:00:00").getTime();
                }
            }
            Calendar from = Calendar.getInstance();
            // One millisecond past the cursor. The request sends it to the second, so detections at
            // or before the cursor that come back again are skipped below.
            from.setTimeInMillis(lastDetectionTimestamp+1);
            Calendar to = Calendar.getInstance();
            // The upper bound trails now by the waiting period, so recent detections are left for
            // a later pass.
            to.setTimeInMillis(getWaitPeriodTimestamp());
            List<AccessEnforcement_Detection> detectionsCamera = new ArrayList<>();                
            long newest = Long.MAX_VALUE;
            // Each lane is queried on its own, and each request is capped at 100 detections by
            // readDetections. A lane that fills the cap ends this batch at its newest detection.
            for (AccessEnforcementInformation_Neural_Lane lane : access.getDeviceInformation().neural.llane) {
                List<AccessEnforcement_Detection> detectionsCameraLane = readDetections(access, lane.number, from.getTimeInMillis(), to.getTimeInMillis());
                if (detectionsCameraLane.size() > 0) {
                    detectionsCamera.addAll(detectionsCameraLane);
                }
                if (detectionsCameraLane.size() >= 100) {
                    newest = Math.min(newest, detectionsCameraLane.get(detectionsCameraLane.size() - 1).timestamp);
                }
            }    
            for (AccessEnforcement_Detection detection : detectionsCamera) {
                if ((detection.timestamp < from.getTimeInMillis()) || (detection.timestamp > newest)) {
                    continue;
                }
                // The cursor moves to the newest timestamp of the batch; lanes returning up to 5000
                // and 4000 give a cursor of 5000.
                lastDetectionTimestamp = Math.max(lastDetectionTimestamp, detection.timestamp);
                detections.add(detection);
            }
            // The cursor is stored even when nothing came back, and returning false ends update's
            // drain loop.
            lastDetection = lastDetectionTimestamp;
            if (detections.size() <= 0) {
                return false;
            }
            for (AccessEnforcement_Detection detection : detections) {
                try {
                    // Images are requested only when the detection arrived without any, and a
                    // failure is ignored so the detection still gets a state below.
                    if (detection.images == null || detection.images.size() == 0) {
                        detection.images = getImagesDetectionUC(access, detection);
                    }
                } catch (Exception exceptionZPR) {
                }
                // A detection with no state history is checked against a fresh state object; its
                // vehicle field is read by the checks below.
                AccessEnforcement_Detection_State detectionState = detection.getLastState();
                if (detectionState == null) {
                    detectionState = new AccessEnforcement_Detection_State();
                }
                // Fewer than two images always ends in discard code 5, whatever the plate or
                // confidence.
                if (detection.images != null && detection.images.size() >= 2) {
                    // A non-null permission result for the plate discards the detection with code
                    // 1 and records the application as the user.
                    if (Shared.controllerDetections.hasPermission(detection, detectionState.vehicle.plate) != null) {
                        detectionState.state = STATUS_DISCARDED;
                        detectionState.discarded = new AccessEnforcement_Detection_State_Discarded();
                        detectionState.discarded.code = 1;
                        detectionState.discarded.timestamp = System.currentTimeMillis();
                        detectionState.discarded.user = Shared.getApplicationName();
                    } else if ((detail.detections != null) && 
                               (detectionState.vehicle.confidence < detail.detections.plateConfidence) &&
                               (detail.detections.enabled)) {
                        // Reached only when no permission matched; with the detections section
                        // present and enabled, a confidence of 60 against a threshold of 80 is
                        // discarded with code 3.
                        detectionState.state = STATUS_DISCARDED;
                        detectionState.discarded = new AccessEnforcement_Detection_State_Discarded();
                        detectionState.discarded.code = 3;
                        detectionState.discarded.timestamp = System.currentTimeMillis();
                        detectionState.discarded.user = Shared.getApplicationName();
                    } else {
                        // Detections left pending get ZPR entry data: device location as
                        // identifier, device name as entry location and the detection's own
                        // timestamp as entry time.
                        detectionState.state = STATUS_PENDING;
                        detectionState.timestamp = System.currentTimeMillis();
                        if (detection.zpr == null) {
                            detection.zpr = new AccessEnforcement_Detection_ZPR();
                        }
                        detection.zpr.entryIdentifier = controller.getAccessEnforcement().getDeviceInformation().location;
                        detection.zpr.entryLocation = controller.getAccessEnforcement().getDeviceInformation().name;
                        detection.zpr.entryTimestamp = detection.timestamp;
                    }
                } else {
                    detectionState.state = STATUS_DISCARDED;
                    detectionState.discarded = new AccessEnforcement_Detection_State_Discarded();
                    detectionState.discarded.code = 5;
                    detectionState.discarded.timestamp = System.currentTimeMillis();
                    // Unlike codes 1 and 3, this branch fills the description from the code and
                    // sets no user.
                    detectionState.discarded.description = AccessEnforcement_Detection_State_Discarded.getDescription(detectionState.discarded.code);
                }
                // Every detection is handed to the controller whatever its outcome, so discarded
                // ones are stored too.
                controller.updateDatabaseDetection(information, detection);
            }
            // The batch size is added to the running count, which the scheduled task zeroes each
            // minute.
            counterDetections = counterDetections + detections.size();
            return true;
        } catch (Exception exception) {
            Shared.printstack(getName(), exception);
        }
        // Reached only through the catch, so the pass reports no data even if the cursor already
        // moved.
        return false;            
    }
    
    /**
     * Read detections.
     *
     * @param access the access
     * @param lane the lane
     * @param from the from
     * @param to the to
     * @return the list
     * @throws Exception the exception
     */
    private List<AccessEnforcement_Detection> readDetections(AccessEnforcement access, int lane, long from, long to) throws Exception {
        List<AccessEnforcement_Detection> detections = new ArrayList<>();
        try {
            AccessEnforcementInformation information = access.getDeviceInformation();
            // Date and time are formatted separately and joined with %20, the URL-encoded space,
            // in the from and to parameters.
            SimpleDateFormat formato1 = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat formato2 = new SimpleDateFormat("HH:mm:ss");
            // The address is used with no explicit port in this request, while the image requests
            // add connection.port.
            String url = "https://" + information.neural.connection.address + "/art?operation=getDetections";
            url = url + "&from=" + formato1.format(from) + "%20" + formato2.format(from);
            url = url + "&to=" + formato1.format(to) + "%20" + formato2.format(to);
            url = url + "&lane=" + lane;
            // At most 100 detections per lane are asked for in one request.
            url = url + "&limit=100";
            String user = Shared.getText(information.neural.connection.user);    
            String password = Shared.getText(information.neural.connection.password);
            // Default credentials when none are configured
            if ((user == null) || (password == null)) {
                user = "write";
                password = "PASSWORD_PLACEHOLDER";
            }
            // Credentials go into the token query parameter and are also passed to requestBytes.
            url = url + "&token=" + user + "," + password;
            byte[] response = HttpsRequest.requestBytes(url, user, password, new byte[0], 30000, 60000);
            // The response body is deserialized as an array of detections; a failure here fails the
            // whole read, so the cursor stays for the next pass.
            AccessEnforcement_Detection[] ucDetections = Serialization.deserialize(AccessEnforcement_Detection[].class, response);
            for (AccessEnforcement_Detection ucDetection : ucDetections) {
                // Each detection is tied to this device's information so later steps know its
                // source.
                ucDetection.device = access.getDeviceInformation();
                if (ucDetection.images != null) {
                    for (AccessEnforcement_Detection_Image image : ucDetection.images) {
                        try {
                            // The overlay settings are looked up by image name; a failure on one
                            // image is skipped without affecting the others.
                            OSD.osd(ucDetection, image, access.getDeviceInformation().getOSD(image.name));
                        } catch (Exception exceptionOSD) {    
                        }
                    }
                }
                detections.add(ucDetection);
            }
        } catch (Exception exception) {
            // A failing lane fails the whole read, so no other lane moves the cursor past its
            // detections.
            throw exception;
        }
        return detections;
    }
    
    /**
     * Gets the images detection UC.
     *
     * @param access the access
     * @param detection the detection
     * @return the images detection UC
     * @throws Exception the exception
     */
    private List<AccessEnforcement_Detection_Image> getImagesDetectionUC(AccessEnforcement access, AccessEnforcement_Detection detection) throws Exception {
        List<AccessEnforcement_Detection_Image> accessDetectionImages = new ArrayList<>();
        try {
            // Builds the request for the overview image by incidence, with the connection's port
            // made explicit.
            String urlOverview = "https://" + access.getDeviceInformation().neural.connection.address + ":" + access.getDeviceInformation().neural.connection.port + "/art?operation=getImage";
            urlOverview = urlOverview + "&incidence=" + detection.incidence;
            urlOverview = urlOverview + "&name=" + "overview";
            String user = Shared.getText(access.getDeviceInformation().neural.connection.user);    
            String password = Shared.getText(access.getDeviceInformation().neural.connection.password);
            // Default credentials when none are configured
            if ((user == null) || (password == null)) {
                user = "write";
                password = "PASSWORD_PLACEHOLDER";
            }
            urlOverview = urlOverview + "&token=" + user + "," + password;      
            // The raw response bytes are stored directly as a jpg image.
            byte[] response = HttpsRequest.requestBytes(urlOverview, user, password, new byte[0], 30000, 60000);
            AccessEnforcement_Detection_Image imageOverview = new AccessEnforcement_Detection_Image();
            imageOverview.format = "jpg";
            imageOverview.name = "overview";
            imageOverview.data = response;
            accessDetectionImages.add(imageOverview);
            String urlPlate = "https://" + access.getDeviceInformation().neural.connection.address + ":" + access.getDeviceInformation().neural.connection.port + "/art?operation=getImage";
            urlPlate = urlPlate + "&incidence=" + detection.incidence;
            urlPlate = urlPlate + "&name=" + "plate";
            urlPlate = urlPlate + "&token=" + user + "," + password;
            // The plate image is a second sequential request, so a failure there leaves the
            // overview alone in the list.
            response = HttpsRequest.requestBytes(urlPlate, user, password, new byte[0], 30000, 60000);
            AccessEnforcement_Detection_Image imagePlate = new AccessEnforcement_Detection_Image();
            imagePlate.format = "jpg";
            imagePlate.name = "plate";
            imagePlate.data = response;
            accessDetectionImages.add(imagePlate);
        } catch (SerializationException exception) {
            // A missing image file on the device is ignored
            if (exception.getMessage().indexOf("NoSuchFileException") < 0) {
                throw exception;
            }
        } catch (Exception exception) {
            throw exception;
        }
        return accessDetectionImages;
    }        
    
    /**
     * Schedule statistics.
     */
    private synchronized void scheduleStatistics() {        
        // Delay to the next whole minute; at 15000 ms past a minute boundary the first reset fires
        // 45000 ms later, then every 60000 ms.
        long delay = 60000 - (System.currentTimeMillis() % 60000);
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(
                new Runnable() {
                    public void run() {
                        // Runs on the executor's own thread, separate from the detection loop.
                        counterDetections = 0;
                    }
                    }, delay, 60000, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Returns the upper bound of the detection window: now minus waitingPeriod hours, so a
     * waitingPeriod of 2 lies 7,200,000 ms before now; the 1000L makes that last multiplication
     * long.
     */
    private long getWaitPeriodTimestamp() {
        // Obtener el timestamp actual
        long currentTime = System.currentTimeMillis();
        
        // Calcular el periodo de espera en milisegundos
        long waitPeriod = configuration.detail.zprConfiguration.waitingPeriod * 60 * 60 * 1000L; // waitingPeriod en horas
        
        // Restar el periodo de espera al timestamp actual
        return currentTime - waitPeriod;
    }
}
