/*
 * Status answered by a neural camera's getStatus request: its clock (NTP) and video alarms, which
 * the neural controllers copy onto the device's own alarms.
 */
package art.servers.gost.access.types.neural;

public class NeuralStatus {

    public NeuralStatusAlarms alarms;

    public static class NeuralStatusAlarms {

        public boolean alarm_ntp;
        public boolean alarm_vid;
    }
}
