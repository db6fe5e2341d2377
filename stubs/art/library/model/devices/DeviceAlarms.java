/* Stand-in for the maker's separate model library (art.library): the alarms of a device, each the time it was raised (0 = off). */
package art.library.model.devices;

public class DeviceAlarms {

    public long alarm_offline;
    public long alarm_invalid;
    public long alarma_clock;
    public long alarm_camera_video;

    public void clear() {
        alarm_offline = 0;
        alarm_invalid = 0;
        alarma_clock = 0;
        alarm_camera_video = 0;
    }
}
