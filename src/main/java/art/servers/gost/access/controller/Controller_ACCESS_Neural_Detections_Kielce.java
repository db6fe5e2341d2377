/*
 * Polls a neural unit for new detections and saves each one through the owning controller, with
 * one drain every minute. run calls update, which repeats readDetections until a batch is empty
 * and then pauses 100 ms. Each batch queries every lane from the time cursor to now and maps the
 * unit's records into detections with one state. It then fetches images for detections that lack
 * them and marks each pending or discarded. The cursor lastDetection persists between passes and
 * is seeded from the shared detections controller, while a scheduled task zeroes the detection
 * counter at each whole minute.
 */
package art.servers.gost.access.controller;

import art.library.interop.serialization.Serialization;
import art.library.interop.web.HttpsRequest;
import art.library.model.devices.gost.access.AccessEnforcement;
import art.library.model.devices.gost.access.AccessEnforcementInformation;
import art.library.model.devices.gost.access.information.AccessEnforcementInformation_Neural_Lane;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_Image;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State_Discarded;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_State_Vehicle;
import art.library.model.devices.lpr.erm.types.ErmDetection;
import art.servers.gost.access.Shared;
import art.servers.gost.access.configuration.Configuration;
import art.servers.gost.access.configuration.ConfigurationDetail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Same polling cycle as the base controller, with four differences. URLs include the configured
 * port. The unit returns ErmDetection records that are mapped here. One image is enough to keep a
 * detection. Image errors are swallowed silently.
 */
public class Controller_ACCESS_Neural_Detections_Kielce extends art.servers.controller.Controller {

    /**
     * Owning controller; it supplies the device model and performs the database write for each
     * detection.
     */
    private Controller_ACCESS_Neural_Kielce controller = null;
    private ConfigurationDetail detail = null;
    /**
     * Time cursor in epoch milliseconds; -1 until the first read loads it from the shared
     * detections controller.
     */
    private long lastDetection = -1;
    private ScheduledFuture scheduledFuture = null;
    private ScheduledExecutorService scheduledExecutorService = null;
    /**
     * Grows with each batch and is zeroed every minute by the statistics task.
     */
    private int counterDetections = 0;

    public Controller_ACCESS_Neural_Detections_Kielce(Controller_ACCESS_Neural_Kielce controller) {
        super();
        this.controller = controller;
        setName(Shared.getMessage("Controller detections") + " " + controller.getAccessEnforcement().information.name);
        detail = ((Configuration) Shared.configuration).detail;
    }

    public void run() {
        Shared.traceInformation(getName(), Shared.getMessage("Starting"));
        // Statistics are scheduled before the first poll.
        scheduleStatistics();
        while (!isInterrupted() && !exit) {
            // Exceptions from update are dropped without logging; readDetections already catches
            // and logs its own failures.
            try {
                // While the server is disabled the pass is skipped, but the minute sleep still
                // runs.
                if (Shared.isServerEnabled()) {
                    update();
                }
            } catch (Exception exception) {
            }

            try {
                // One minute between drains. An interruption restores the flag, and the loop then
                // exits.
                sleep(1 * 60 * 1000);
            } catch (Exception exception) {
                interrupt();
            }
        }
        // Stops the statistics task and its executor once the loop ends.
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledExecutorService.shutdown();
        }
        Shared.traceInformation(getName(), Shared.getMessage("Finished"));
    }

    /**
     * Tells other code how far this poller has read; -1 before the first read.
     */
    public long getLastDetection() {
        return lastDetection;
    }

    private void update() throws Exception {
        // Repeats while readDetections returns true, meaning a non-empty batch was processed.
        while (readDetections()) {
        }

        try {
            // A 100 ms pause after draining. An interruption here sets the flag, so the minute
            // sleep in run fails at once and run exits.
            sleep(100);
        } catch (Exception ex) {
            interrupt();
        }

    }

    private boolean readDetections() throws Exception {
        AccessEnforcement access = controller.getAccessEnforcement();
        AccessEnforcementInformation information = access.getDeviceInformation();

        List<AccessEnforcement_Detection> detections = new ArrayList<>();

        // The pattern goes through Shared.getMessage and is used only to parse the fallback start
        // time.
        SimpleDateFormat dateFormatter1 = new SimpleDateFormat(Shared.getMessage("dd/MM/yyyy HH:mm:ss"));
        SimpleDateFormat dateFormatter2 = new SimpleDateFormat(Shared.getMessage("dd/MM/yyyy HH:mm:ss.SSS"));

        try {

            Long lastDetection = this.lastDetection;
            if (lastDetection < 0) {
                // A stored value of 0 means no previous detection, so a fixed start time is used
                // instead.
                lastDetection = Shared.controllerDetections.getLastDetection(access);
                if (lastDetection == 0) {
                    lastDetection = dateFormatter1.parse("08/04/2024 00:00:00").getTime();
                }
            }
            Calendar from = Calendar.getInstance();
            // Starts 1 ms after the cursor. The request sends it to the second, so detections at or
            // before the cursor that come back again are skipped below.
            from.setTimeInMillis(lastDetection + 1);
            Calendar to = Calendar.getInstance();
            to.setTimeInMillis(System.currentTimeMillis());

            List<AccessEnforcement_Detection> detectionsCamera = new ArrayList<>();
            // Long.MAX_VALUE leaves the batch unbounded when no lane hits the cap.
            long newest = Long.MAX_VALUE;
            // One request per lane, each limited to 100 results. A lane that fills the limit ends
            // this batch at its newest detection, and the drain loop in update fetches the rest
            // after the cursor advances.
            for (AccessEnforcementInformation_Neural_Lane lane : access.getDeviceInformation().neural.llane) {
                List<AccessEnforcement_Detection> detectionsCameraLane
                        = readDetections(access, lane.number, from.getTimeInMillis(), to.getTimeInMillis());
                if (detectionsCameraLane.size() > 0) {
                    detectionsCamera.addAll(detectionsCameraLane);
                }
                // The last element is taken as the lane's newest, so results must be oldest first.
                // Example: lane 2 returns 100 ending at t=9000 and lane 1 returns 10 ending at
                // t=9500. newest becomes 9000, and lane 1's later detections wait for the next
                // loop from 9001.
                if (detectionsCameraLane.size() >= 100) {
                    newest = Math.min(newest, detectionsCameraLane.get(detectionsCameraLane.size() - 1).timestamp);
                }
            }

            for (AccessEnforcement_Detection detection : detectionsCamera) {
                // Besides repeats at or before the cursor, this also drops anything past a capped
                // lane's last detection.
                if (detection.timestamp < from.getTimeInMillis() || detection.timestamp > newest) {
                    continue;
                }
                // The cursor moves to the largest timestamp of the batch and is saved before
                // processing. A processing failure therefore does not refetch the same window.
                lastDetection = Math.max(lastDetection, detection.timestamp);
                detections.add(detection);
            }
            this.lastDetection = lastDetection;

            // An empty batch ends the drain loop in update.
            if (detections.size() <= 0) {
                return false;
            }

            for (AccessEnforcement_Detection detection : detections) {
                // A record without a plate can't be stored (the plate is part of the detection's
                // key), so it is passed over and the records after it are kept.
                if (detection.getLastState().vehicle.plate == null) {
                    continue;
                }
                try {
                    // Images are fetched only if the mapped record has none; any failure is
                    // ignored, and the detection keeps whatever list it had.
                    if (detection.images == null || detection.images.size() == 0) {
                        detection.images = getImagesDetectionUC(access, detection);
                    }
                } catch (Exception exception) {
                }

                AccessEnforcement_Detection_State detectionState = detection.getLastState();

                // Example: only the plate image succeeds, so the size is 1 and the detection stays
                // pending with state 0. With no image it is discarded with state 2 and code 5.
                if (detection.images == null || detection.images.size() < 1) {
                    detectionState.state = 2;
                    detectionState.discarded = new AccessEnforcement_Detection_State_Discarded();
                    detectionState.discarded.code = 5;
                    detectionState.discarded.timestamp = System.currentTimeMillis();
                    detectionState.discarded.description = AccessEnforcement_Detection_State_Discarded.getDescription(detectionState.discarded.code);
                } else {
                    detectionState.state = 0;
                    detectionState.timestamp = System.currentTimeMillis();
                }

                // Saved whether pending or discarded; only plate-less records skip this call.
                controller.updateDatabaseDetection(information, detection);
            }

            // Counts every detection of the batch, including those skipped for lacking a plate.
            this.counterDetections += detections.size();
            return true;
        } catch (Exception exception) {
            Shared.printstack(this.getName(), exception);
            // Any failure, including one from a lane request, returns false and ends the drain for
            // this minute.
            return false;
        }
    }

    /**
     * Reads one lane and maps each ErmDetection into a detection with a single initial state. A
     * failed request fails the whole read, so the cursor stays for the next pass.
     */
    private List<AccessEnforcement_Detection> readDetections(AccessEnforcement access, int lane, long from, long to) throws Exception {
        List<AccessEnforcement_Detection> detections = new ArrayList<>();

        try {
            AccessEnforcementInformation information = access.getDeviceInformation();

            // Times are sent to the second in the JVM default time zone, joined by an encoded
            // space.
            SimpleDateFormat dateFormatter1 = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat dateFormatter2 = new SimpleDateFormat("HH:mm:ss");

            // These URLs carry the configured port after the address.
            String url = "https://" + information.neural.connection.address + ":" + information.neural.connection.port + "/art?operation=getDetections";
            url += "&from=" + dateFormatter1.format(from) + "%20" + dateFormatter2.format(from);
            url += "&to=" + dateFormatter1.format(to) + "%20" + dateFormatter2.format(to);
            url += "&lane=" + lane;
            // Matches the 100 cap the caller uses to spot a full lane.
            url += "&limit=" + 100;

            String user = Shared.getText(information.neural.connection.user);
            String password = Shared.getText(information.neural.connection.password);
            // If either credential is missing, a fixed pair replaces both.
            if (user == null || password == null) {
                user = "write";
                password = "PASSWORD_PLACEHOLDER";
            }
            // Credentials go into the token parameter and are also passed to the request call.
            url += "&token=" + user + "," + password;

            byte[] response = HttpsRequest.requestBytes(url, user, password, new byte[0], 30 * 1000, 60 * 1000);
            // The body is read as an array of ErmDetection records, the unit's own format, which
            // are mapped below into the access model.
            ErmDetection[] ucDetections = Serialization.deserialize(ErmDetection[].class, response);
            for (ErmDetection ucDetection : ucDetections) {
                AccessEnforcement_Detection detection = new AccessEnforcement_Detection();
                detection.device = access.getDeviceInformation();
                // The unit's detection identifier becomes the incidence used later for image
                // lookups.
                detection.incidence = ucDetection.detection;
                detection.timestamp = ucDetection.timestamp;

                AccessEnforcement_Detection_State detectionState = new AccessEnforcement_Detection_State();
                // The state starts with the detection time. Processing later overwrites it with
                // the current time, but only for pending detections.
                detectionState.timestamp = ucDetection.timestamp;

                detectionState.vehicle = new AccessEnforcement_Detection_State_Vehicle();
                // Without a plate block, plate and confidence stay unset, and the processing loop
                // later passes such records over.
                if (ucDetection.plate != null) {
                    detectionState.vehicle.plate = ucDetection.plate.plate;
                    detectionState.vehicle.confidence = ucDetection.plate.confidence;
                }
                detectionState.vehicle.lane = ucDetection.lane;

                // Each mapped detection carries exactly this one state.
                detection.states.add(detectionState);

                detections.add(detection);
            }
        } catch (Exception ex) {
            throw ex;
        }
        return detections;
    }

    /**
     * Fetches the overview, then the plate image, by incidence. Each request has its own catch, so
     * either can fail alone and the list holds zero, one or two jpg images.
     */
    private List<AccessEnforcement_Detection_Image> getImagesDetectionUC(AccessEnforcement camera, AccessEnforcement_Detection detection) throws Exception {
        List<AccessEnforcement_Detection_Image> accessDetectionImages = new ArrayList<>();

        try {
            byte[] response;
            String user;
            String password;

            {
                String urlOverview = "https://" + camera.getDeviceInformation().neural.connection.address + ":" + camera.getDeviceInformation().neural.connection.port + "/art?operation=getImage";
                urlOverview += "&incidence=" + detection.incidence;
                urlOverview += "&name=overview";

                user = Shared.getText(camera.getDeviceInformation().neural.connection.user);
                password = Shared.getText(camera.getDeviceInformation().neural.connection.password);
                // If either credential is missing, a fixed pair replaces both.
                if (user == null || password == null) {
                    user = "write";
                    password = "PASSWORD_PLACEHOLDER";
                }

                urlOverview += "&token=" + user + "," + password;

                try {
                    response = HttpsRequest.requestBytes(urlOverview, user, password, new byte[0], 30 * 1000, 60 * 1000);

                    AccessEnforcement_Detection_Image imageOverview = new AccessEnforcement_Detection_Image();
                    imageOverview.format = "jpg";
                    imageOverview.name = "overview";
                    imageOverview.data = response;
                    accessDetectionImages.add(imageOverview);
                } catch (Exception ex) {
                }
            }

            {
                try {
                    String urlPlate = "https://" + camera.getDeviceInformation().neural.connection.address + ":" + camera.getDeviceInformation().neural.connection.port + "/art?operation=getImage";
                    urlPlate += "&incidence=" + detection.incidence;
                    urlPlate += "&name=plate";
                    // Reuses the credentials resolved in the overview block.
                    urlPlate += "&token=" + user + "," + password;

                    response = HttpsRequest.requestBytes(urlPlate, user, password, new byte[0], 30 * 1000, 60 * 1000);
                    AccessEnforcement_Detection_Image imagePlate = new AccessEnforcement_Detection_Image();
                    imagePlate.format = "jpg";
                    imagePlate.name = "plate";
                    imagePlate.data = response;
                    accessDetectionImages.add(imagePlate);
                } catch (Exception ex) {
                }

            }

        } catch (Exception ex) {
            // Only failures outside the two inner tries reach here, such as reading the connection
            // settings; they propagate to the caller.
            throw ex;
        }
        return accessDetectionImages;
    }

    private synchronized void scheduleStatistics() {
        // Delay to the next whole minute of the epoch clock. At 20,000 ms into a minute it is
        // 40,000 ms, after which the task repeats every 60 seconds.
        long delay = 60 * 1000 - System.currentTimeMillis() % (60 * 1000);
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // Zeroes the counter each minute without reporting its value.
                counterDetections = 0;
            }
        }, delay, 60 * 1000, TimeUnit.MILLISECONDS);
    }
}
