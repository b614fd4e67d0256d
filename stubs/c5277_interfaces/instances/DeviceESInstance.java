// Заглушка фреймворка шлюза.
package c5277_interfaces.instances;

import c5277_configuration.ConfigurationRecord;
import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.interfaces.Interface;
import java.util.HashMap;

/**
 * Базовый класс устройства, опрашиваемого шлюзом
 */
public abstract class DeviceESInstance {

    private final LogHandler logHandler;
    protected DeviceStorage storage;
    protected HashMap<Integer, String> params;
    protected String uid;
    protected String version;

    /**
     * @param _timeDelta Поправка времени (заглушкой не используется)
     */
    public DeviceESInstance(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        logHandler = _log;
        storage = _storage;
    }

    protected void log(ELogType _type, String _message) {
        logHandler.log(_type, _message);
    }

    protected void log(ELogType _type, Exception _ex) {
        logHandler.log(_type, _ex.toString());
    }

    protected void log(Exception _ex) {
        log(ELogType.ERR, _ex);
    }

    public abstract EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params);

    public abstract EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events);

    public abstract EProcResult exec(ECommandType _command, int _channelNum, byte[] _param);

    public abstract EProcResult info(DeviceInfo _info, boolean _uidAddressing);

    public abstract EProcResult getConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang);

    public abstract EProcResult setConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang);

    public abstract boolean touch();
}
