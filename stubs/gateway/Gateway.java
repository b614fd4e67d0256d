// Заглушка шлюза: создаёт устройство, как это делает шлюз, и выполняет одну команду.
package gateway;

import c5277_configuration.ConfigurationRecord;
import c5277_configuration.TextfieldCR;
import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.events.ActionEvent;
import c5277_interfaces.events.Event;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import root.x0000x0005_openvpn_authenticator;
import ru.p5277.cip.bus5277.enums.ECRName;

public class Gateway {

    /**
     * Создаёт и инициализирует устройство
     *
     * @param _storage Папка хранилища
     * @param _uid Идентификатор (переменная окружения uid)
     * @param _path Путь к статус-файлу OpenVPN
     */
    public static x0000x0005_openvpn_authenticator create(Path _storage, String _uid, String _path) {
        x0000x0005_openvpn_authenticator device = new x0000x0005_openvpn_authenticator(new LogHandler(), new DeviceStorage(_storage), 0);
        HashMap<Integer, String> params = new HashMap<>();
        params.put(EParamType.UID.getId(), _uid);
        params.put(EParamType.PATH.getId(), _path);
        device.init(null, null, params);
        return device;
    }

    public static void main(String[] _args) {
        String storage = System.getenv("DEVICE_STORAGE");
        String command = 0 < _args.length ? _args[0] : "";
        String arg = 1 < _args.length ? _args[1] : null;
        x0000x0005_openvpn_authenticator device = create(Path.of(null == storage ? "storage" : storage), System.getenv("uid"),
                "poll".equals(command) ? arg : null);
        HashMap<Integer, ConfigurationRecord> records = new HashMap<>();
        switch (command) {
            case "shell" -> System.exit(device.shellExec(Arrays.copyOfRange(_args, 1, _args.length)));
            case "info" -> {
                DeviceInfo info = new DeviceInfo();
                System.out.println(device.info(info, true));
                System.out.print(info);
            }
            case "enable" -> System.out.println(device.exec(ECommandType.ENABLE, 0, null));
            case "disable" -> System.out.println(device.exec(ECommandType.DISABLE, 0, null));
            case "get-acl" -> {
                System.out.println(device.getConfiguration(records, true, ELang.EN));
                System.out.println(records.get(0).getName() + ": " + records.get(0).getValue());
            }
            case "set-acl" -> {
                records.put(0, new TextfieldCR(0, ECRName.AUTH_PAIRS.getText(ELang.EN), arg, null));
                System.out.println(device.setConfiguration(records, true, ELang.EN));
            }
            case "poll" -> {
                HashMap<Integer, Object> measures = new HashMap<>();
                HashMap<Integer, Event> events = new HashMap<>();
                device.touch();
                System.out.println(device.inquire(measures, events));
                measures.forEach((key, value) -> System.out.println("measure 0x" + Integer.toHexString(key) + ": " + value));
                for (Event event : events.values()) {
                    System.out.println("event " + ((ActionEvent) event).getType() + ": " + event.getMeasures());
                }
            }
            default -> {
                System.err.println("Usage: info | enable | disable | get-acl | set-acl PAIRS | shell | poll [STATUS_FILE]");
                System.exit(2);
            }
        }
    }
}
