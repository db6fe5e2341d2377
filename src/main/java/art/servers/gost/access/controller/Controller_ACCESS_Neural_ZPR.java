/*
 * Supervises one neural camera in ZPR mode. A thread polls the camera's HTTPS status endpoint at
 * the device's polling interval and records online, offline and camera alarms in the shared model.
 * Detections are fetched by a Controller_ACCESS_Neural_Detections_ZPR thread that run starts once
 * after initialise and that calls back into this controller. Status changes are made on a
 * serialized clone and published through Shared.model.updateDevice. The loop stops when exit is
 * set or the device leaves the model.
 */
package art.servers.gost.access.controller;

import art.library.interop.serialization.Serialization;
import art.library.interop.web.HttpsRequest;
import art.library.model.devices.gost.access.AccessEnforcement;
import art.library.model.devices.gost.access.AccessEnforcementInformation;
import art.library.model.devices.gost.access.AccessEnforcementStatus;
import art.servers.gost.access.Shared;
import art.servers.gost.access.configuration.Configuration;
import art.servers.gost.access.configuration.ConfigurationDetail;
import art.servers.gost.access.types.DatabasePoolConnection;
import art.servers.gost.access.types.neural.NeuralStatus;

/**
 * The Class Controller_ACCESS_Neural_ZPR.
 */
public class Controller_ACCESS_Neural_ZPR extends Controller_ACCESS {
    
    /** The controller detections. */
    private Controller_ACCESS_Neural_Detections_ZPR controllerDetections = null;
        
    /** The last request timestamp. */
    private long lastRequestTimestamp = -1;
    
    /** The configuration. */
    private ConfigurationDetail configuration = null;    
    
    /** The last online. */
    protected long lastOnline = 0;
    
    /** The first time. */
    protected boolean firstTime = true;        
    
    /**
     * Instantiates a new controller access neural ZPR.
     *
     * @param access the access
     * @param database the database
     */
    public Controller_ACCESS_Neural_ZPR(AccessEnforcement access, DatabasePoolConnection database) {
        super(access, database);        
        this.configuration = ((Configuration) Shared.configuration).detail;
        setName(Shared.getMessage("Controller ZPR") + " " + access.information.name);
    }
    
    /**
     * Gets the access enforcement.
     *
     * @return the access enforcement
     */
    public AccessEnforcement getAccessEnforcement() {
        // The detections thread calls this to reach the current device and its connection
        // settings.
        return (AccessEnforcement) getDevice();
    }
    
    /* (non-Javadoc)
     * @see art.servers.controller.Controller#run()
     */
    public void run() {
        Shared.traceInformation(getName(), Shared.getMessage("Starting"));   
        initialise();
        // The detections thread gets this controller as its owner and is started once, before
        // polling begins.
        controllerDetections = new Controller_ACCESS_Neural_Detections_ZPR(this);
        controllerDetections.start();
        while (!isInterrupted() && !exit) {
            try {
                if (Shared.isServerEnabled()) {       
                    update();
                }
            } catch (Exception exception) {                    
            }
            try {
                // One-second tick; the real request rate comes from the polling check in update.
                sleep(1000);
            } catch (Exception exception) {                    
                interrupt();
            }            
            // Once the device is gone from the model, exit ends the loop at this tick.
            if (!Shared.model.existsDevice(getAccessEnforcement().getIdentifier())) {
                Shared.traceInformation(getName(), Shared.getMessage("Device no longer exists"));
                exit = true;
            }
        }
        Shared.traceInformation(getName(), Shared.getMessage("Finishing"));
    }        
    
    /**
     * Creates the status.
     *
     * @param accessclone the accessclone
     */
    private void createStatus(AccessEnforcement accessclone) {
        try {
            // A device without status gets a new one, with exceptions ignored.
            if (accessclone.getDeviceStatus() == null) {
                accessclone.status = new AccessEnforcementStatus();
            }
        } catch (Exception exception) {
        }
    }
    
    /**
     * Update.
     *
     * @throws Exception the exception
     */
    private void update() throws Exception {
        AccessEnforcement access = getAccessEnforcement();
        createStatus(access);
        // The live device is cloned so alarms are set on the copy until updateDevice applies them.
        AccessEnforcement accessclone = (AccessEnforcement) Serialization.clone(access);
        try {
            createStatus(accessclone);                
            // Polling is in seconds; with polling 5, a request is sent once 5000 ms have passed
            // since the last one, and the starting -1 makes the first tick poll.
            if (System.currentTimeMillis() - lastRequestTimestamp >= accessclone.getDeviceInformation().polling * 1000L) {
                // Set before the request, so failures are retried only after a full polling
                // interval.
                lastRequestTimestamp = System.currentTimeMillis();                
                updateStatus(accessclone);
                online(accessclone); 
            }
        } catch (Exception exception) {    
            if ((access.alarms.alarm_offline > 0) || (firstTime)) {
                firstTime = false;
            }
            // Any exception from the status request or from online leads here and marks the device
            // offline.
            offline(accessclone);
        }                  
    }    
    
    /**
     * Offline.
     *
     * @param accessclone the accessclone
     * @throws Exception the exception
     */
    protected void offline(AccessEnforcement accessclone) throws Exception {
        AccessEnforcement access = getAccessEnforcement();
        accessclone.offline(access);
        Shared.model.updateDevice(access, accessclone);            
    }
    
    /**
     * Online.
     *
     * @param accessclone the accessclone
     * @throws Exception the exception
     */
    protected void online(AccessEnforcement accessclone) throws Exception {
        AccessEnforcement access = getAccessEnforcement();
        if ((accessclone.alarms.alarm_offline > 0) || (firstTime)) {
            firstTime = false;
        }
        // lastOnline records the time of the last successful poll.
        lastOnline = System.currentTimeMillis();            
        // Clears the offline and invalid alarms on every successful poll.
        accessclone.setAlarm("alarm_offline", false);
        accessclone.setAlarm("alarm_invalid", false);   
        Shared.model.updateDevice(access, accessclone);            
    }       
    
    /**
     * Update status.
     *
     * @param accessclone the accessclone
     * @throws Exception the exception
     */
    private void updateStatus(AccessEnforcement accessclone) throws Exception {
        AccessEnforcementInformation information = accessclone.getDeviceInformation();
        // This status URL carries no explicit port, unlike the Kielce controller's.
        String url = "https://" + information.neural.connection.address + "/art?operation=getStatus";
        String user = Shared.getText(information.neural.connection.user);    
        String password = Shared.getText(information.neural.connection.password);
        // Default credentials when none are configured
        if ((user == null) || (password == null)) {
            user = "write";
            password = "PASSWORD_PLACEHOLDER";
        }
        url = url + "&token=" + user + "," + password;
        byte[] response = HttpsRequest.requestBytes(url, user, password, new byte[0], 30000, 60000);
        // A response that cannot be deserialized throws, and update then marks the device offline.
        NeuralStatus neuralStatus = Serialization.deserialize(NeuralStatus.class, response);
        // The camera's clock and video alarm flags become device alarms on the clone.
        accessclone.setAlarm("alarma_clock", neuralStatus.alarms.alarm_ntp);
        accessclone.setAlarm("alarm_camera_video", neuralStatus.alarms.alarm_vid);
    }            
}
