// Заглушка фреймворка шлюза.
package c5277_interfaces;

/**
 * Сведения об устройстве
 */
public class DeviceInfo {

    private static final String[] NAMES = {"uid", "name", "address", "type", "vendor", "model", "serial", "version", "started", "flag1", "flag2"};
    private Object[] values = new Object[NAMES.length];

    public void set(String _uid, String _name, int _address, int _type, String _vendor, String _model, String _serial,
            String _version, long _started, boolean _flag1, boolean _flag2) {
        values = new Object[]{_uid, _name, _address, _type, _vendor, _model, _serial, _version, _started, _flag1, _flag2};
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < NAMES.length; i++) sb.append(NAMES[i]).append("=").append(values[i]).append("\n");
        return sb.toString();
    }
}
