/*
 * Supervises one neural camera access device. A thread started by the platform polls the camera's
 * HTTPS status endpoint at the device's polling interval and records online, offline and camera
 * alarms in the shared model. Detections are left to a Controller_ACCESS_Neural_Detections_Kielce
 * thread that run starts once after initialise. Each update works on a serialized clone, and
 * changes reach the model through Shared.model.updateDevice with the live device and the clone.
 * The loop ends when exit is set or the device is no longer in the model.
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
 * The Class Controller_ACCESS_Neural_Kielce.
 */
public class Controller_ACCESS_Neural_Kielce extends Controller_ACCESS {
    
    /** The controller detections. */
    private Controller_ACCESS_Neural_Detections_Kielce controllerDetections = null;
        
    /** The last request timestamp. */
    private long lastRequestTimestamp = -1;
    
    /** The configuration. */
    private ConfigurationDetail configuration = null;    
    
    /** The last online. */
    protected long lastOnline = 0;
    
    /** The first time. */
    protected boolean firstTime = true;        
    
    /**
     * Instantiates a new controller access neural Kielce.
     *
     * @param access the access
     * @param database the database
     */
    public Controller_ACCESS_Neural_Kielce(AccessEnforcement access, DatabasePoolConnection database) {
        super(access, database);        
        this.configuration = ((Configuration) Shared.configuration).detail;
        setName(Shared.getMessage("Controller access") + " " + access.information.name);
    }
    
    /**
     * Gets the access enforcement.
     *
     * @return the access enforcement
     */
    public AccessEnforcement getAccessEnforcement() {
        // The device held by the base controller is returned cast to AccessEnforcement.
        return (AccessEnforcement) getDevice();
    }
    
    /* (non-Javadoc)
     * @see art.servers.controller.Controller#run()
     */
    public void run() {
        Shared.traceInformation(getName(), Shared.getMessage("Starting"));   
        initialise();
        // The detections thread receives this controller and is started once, before the status
        // loop begins.
        controllerDetections = new Controller_ACCESS_Neural_Detections_Kielce(this);
        controllerDetections.start();
        while (!isInterrupted() && !exit) {
            try {
                if (Shared.isServerEnabled()) {       
                    update();
                }
            } catch (Exception exception) {                    
            }
            try {
                // The loop ticks every second; how often the camera is actually asked is decided
                // by the polling check in update.
                sleep(1000);
            } catch (Exception exception) {                    
                interrupt();
            }            
            // Removing the device from the model ends this loop at the next tick.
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
            // Ensures a status object exists, so alarm handling and cloning have one to work on.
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
        // Alarm changes are made on this clone and only published through updateDevice.
        AccessEnforcement accessclone = (AccessEnforcement) Serialization.clone(access);
        try {
            createStatus(accessclone);                
            // With polling 10 a request goes out once at least 10000 ms have passed; the initial
            // -1 makes the first tick always poll.
            if (System.currentTimeMillis() - lastRequestTimestamp >= accessclone.getDeviceInformation().polling * 1000L) {
                // The timestamp is taken before the request, so a failed request also waits a full
                // interval before the next try.
                lastRequestTimestamp = System.currentTimeMillis();                
                updateStatus(accessclone);
                online(accessclone); 
            }
        } catch (Exception exception) {    
            if ((access.alarms.alarm_offline > 0) || (firstTime)) {
                firstTime = false;
            }
            // Any failure in the status request or in online marks the device offline.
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
        // firstTime is cleared on the first successful poll or when an offline alarm was active.
        if ((accessclone.alarms.alarm_offline > 0) || (firstTime)) {
            firstTime = false;
        }
        lastOnline = System.currentTimeMillis();            
        // A successful poll clears both the offline and invalid alarms before the model is
        // updated.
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
        // Status URL with the connection's address and explicit port.
        String url = "https://" + information.neural.connection.address + ":" + information.neural.connection.port + "/art?operation=getStatus";
        String user = Shared.getText(information.neural.connection.user);    
        String password = Shared.getText(information.neural.connection.password);
        // Default credentials when none are configured
        if ((user == null) || (password == null)) {
            user = "write";
            password = "PASSWORD_PLACEHOLDER";
        }
        url = url + "&token=" + user + "," + password;
        byte[] response = HttpsRequest.requestBytes(url, user, password, new byte[0], 30000, 60000);
        // An unreadable response throws here and update then reports the device offline.
        NeuralStatus neuralStatus = Serialization.deserialize(NeuralStatus.class, response);
        // The camera's clock and video alarms are copied onto the device's own alarms.
        accessclone.setAlarm("alarma_clock", neuralStatus.alarms.alarm_ntp);
        accessclone.setAlarm("alarm_camera_video", neuralStatus.alarms.alarm_vid);
    }            
}
