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
 * This class extends the superclass {@link Controller_ACCESS} and implements the control of the access enforcement device of type Neural. 
 */
public class Controller_ACCESS_Neural extends Controller_ACCESS {

	/**
	 * Controller of detections and plates for the current device.
	 */
	private Controller_ACCESS_Neural_Detections controllerDetections = null;
	/**
	 * Last timestamp of last request to update information.
	 */
	private long lastRequestTimestamp = -1;
	/**
	 * Configuration.
	 */
	private ConfigurationDetail configuration = null;
	protected long lastOnline = 0;
	protected boolean firstTime = true;

	/**
	 * Constructor.
	 * @param access Access enforcement.
	 * @param database Database.
	 */
	public Controller_ACCESS_Neural(AccessEnforcement access, DatabasePoolConnection database) {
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

		Shared.traceInformation(getName(), Shared.getMessage("Starting"));

		// Initialise
		initialise();

		// Prepare
		controllerDetections = new Controller_ACCESS_Neural_Detections(this);
		controllerDetections.start();
		
		// Iterate
		while (!isInterrupted() && !exit) {
			try {
				if(Shared.isServerEnabled())
					update();
			}
			catch (Exception exception) {}

			// Wait
			try {sleep(1000);} catch (Exception exception) {interrupt();}

			// Check if device is created (does not exists then finishes)
			if(!Shared.model.existsDevice(getAccessEnforcement().getIdentifier())) {
				Shared.traceInformation(getName(), Shared.getMessage("Device no longer exists"));
				exit = true;
			}			
		}

		Shared.println(getName(), "Finished");	
		Shared.traceInformation(getName(), Shared.getMessage("Finishing"));
	}

	private void createStatus(AccessEnforcement accessclone) {
		try {
			if (accessclone.getDeviceStatus()==null)
				accessclone.status = new AccessEnforcementStatus();
		}
		catch (Exception exception) {
			Shared.printstack(getName(), exception);
		}		
	}

	/**
	 * Updates information from the device.
	 * @throws Exception Error when updating the device.
	 */
	private void update() throws Exception {		
		// Get access enforcement and clon
		AccessEnforcement access = getAccessEnforcement();
		// The status is created on the live object and on the clone, so setAlarm on the clone
		// always has a status to write to.
		createStatus(access);
		AccessEnforcement accessclone = (AccessEnforcement) Serialization.clone(access);
		try {
			createStatus(accessclone);
			// Update
			if (System.currentTimeMillis()-lastRequestTimestamp>=(accessclone.getDeviceInformation().polling*1000L)) {
				// The timestamp is set before the request, so a failed request also waits a full
				// period before the next try.
				lastRequestTimestamp = System.currentTimeMillis();
				updateStatus(accessclone);			
				online(accessclone);
			}
		}
		catch (Exception exception) {
			exception.printStackTrace();
			// The stack is printed only when the device is already offline or on the first
			// failure. firstTime is cleared by whichever of online or offline runs first.
			if (access.alarms.alarm_offline>0 || firstTime) {
				firstTime = false;
				Shared.printstack(getName(), exception);
			}
			// Any failure in updateStatus or online marks the clone offline and stores it.
			offline(accessclone);
		}
	}

	/**
	 * Sets status of access to offline.
	 * @param accessclone Access enforcement to update.
	 * @throws Exception Error when updating the device.
	 */
	protected void offline(AccessEnforcement accessclone) throws Exception {		
		// Get access enforcement
		AccessEnforcement access = getAccessEnforcement();
		accessclone.offline(access);
		Shared.model.updateDevice(access, accessclone);
	}

	/**
	 * Sets status of access to online and updates the device.
	 * @param accessclone Access enforcement to update.
	 * @throws Exception Error when updating the device.
	 */
	protected void online(AccessEnforcement accessclone) throws Exception {
		// Get access enforcement
		AccessEnforcement access = getAccessEnforcement();
		if (accessclone.alarms.alarm_offline>0 || firstTime) {
			firstTime = false;
			Shared.println(getName(), Shared.getMessage("Access online"));
		}
		lastOnline = System.currentTimeMillis();
		accessclone.setAlarm("alarm_offline", false);
		accessclone.setAlarm("alarm_invalid", false);
		Shared.model.updateDevice(access, accessclone);
	}

	/**
	 * Updates status information from the device.
	 * @param accessclone Access enforcement to update.
	 * @throws Exception Error when updating the device.
	 */
	private void updateStatus(AccessEnforcement accessclone) throws Exception {

		AccessEnforcementInformation information = accessclone.getDeviceInformation();

		// Connect
		String url = "https://"+information.neural.connection.address+"/art?operation=getStatus";
		String user = Shared.getText(information.neural.connection.user);
		String password = Shared.getText(information.neural.connection.password);
		// The fallback credentials are used only when either configured value is missing.
		if (user==null || password==null) {
			user = "write";
			password = "PASSWORD_PLACEHOLDER";
		}
		url += "&token="+user+","+password;
		// Credentials in the token are not printed
		System.out.println(getName()+ " - "+url.substring(0, url.indexOf("&token=")));
		// Sends an empty body with 30000 and 60000 ms timeouts. Any exception goes to the offline
		// path in update.
		byte[] response = HttpsRequest.requestBytes(url, user, password, new byte[] {}, 30000, 60000);

		// Deserialise
		NeuralStatus neuralStatus = Serialization.deserialize(NeuralStatus.class, response);

		// Update alarms
		accessclone.setAlarm("alarma_clock", neuralStatus.alarms.alarm_ntp);
		accessclone.setAlarm("alarm_camera_video", neuralStatus.alarms.alarm_vid);
	}

}
