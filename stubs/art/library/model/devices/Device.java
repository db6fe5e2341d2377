/* Stand-in for the maker's separate model library (art.library): the base of every device, with its information, status and alarms. */
package art.library.model.devices;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;

public abstract class Device {

    public DeviceInformation information;
    public DeviceStatus status;
    public DeviceAlarms alarms;

    public Device() {
        alarms = new DeviceAlarms();
    }

    public DeviceInformation getDeviceInformation() {
        return information;
    }

    public String getIdentifier() {
        return information.getIdentifier();
    }

    public DeviceStatus getDeviceStatus() {
        return status;
    }

    public DeviceAlarms getDeviceAlarms() {
        return alarms;
    }

    // Alarms are timestamps: raising keeps the time of an earlier raise, clearing sets 0
    public void setAlarm(String name, boolean on) {
        try {
            Field field = alarms.getClass().getField(name);
            long value = field.getLong(alarms);
            field.setLong(alarms, on ? (value > 0 ? value : System.currentTimeMillis()) : 0);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException(name, exception);
        }
    }

    // Raises the offline alarm, keeping the time it was first raised on the previous copy
    public void offline(Device previous) {
        if (previous.alarms.alarm_offline > 0)
            alarms.alarm_offline = previous.alarms.alarm_offline;
        else
            alarms.alarm_offline = System.currentTimeMillis();
    }

    public static String getDate(long timestamp) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(timestamp);
    }
}
