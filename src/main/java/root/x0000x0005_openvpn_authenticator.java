/*
 * Checks OpenVPN logins against a stored access list and reports the server's state as a monitored
 * device. When run from the shell, shellExec reads the login from environment variables and
 * decides the result from the enabled flag and the access list. Under a storage-based pseudo-lock
 * it appends one line to an auth log. The periodic touch drains that log under the same lock into
 * a queue of access events, and inquire hands the queue over together with the enabled state and a
 * report parsed from the OpenVPN status file. All storage keys share the uid prefix: _enabled,
 * _accesslist, _authlog and _authlock. exec toggles _enabled, the configuration methods read and
 * write _accesslist, and init must run first because it sets uid and params.
 */
package root;

import c5277_configuration.ConfigurationRecord;
import c5277_configuration.TextfieldCR;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EActionEventType;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.ActionEvent;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceESInstance;
import c5277_interfaces.instances.Executable;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;

import ru.p5277.cip.bus5277.enums.ECRName;

public class x0000x0005_openvpn_authenticator extends DeviceESInstance implements Executable {

    private SimpleDateFormat sdf1 = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US); // Mon Mar 07 17:54:17 2016
    /**
     * Shared by RoutingRow, StatRow and the Updated-header check in inquire, e.g. 2016-03-07
     * 12:03:26.
     */
    private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 2016-03-07 12:03:26

    /**
     * One auth log line, written by shellExec and read back by touch: epoch seconds, common name,
     * "true"/"false" and client IP, separated by tabs.
     */
    class AuthRow { // Строка журнала входов

        private long timestamp;
        private String commonName;
        private boolean success;
        private String ipAddr;

        public AuthRow(String _raw) throws ParseException {
            String[] parts = _raw.split("\t");
            timestamp = Long.parseLong(parts[0]);
            commonName = parts[1];
            success = "true".equals(parts[2]);
            if (4 == parts.length) ipAddr = parts[3];
        }

        /**
         * Timestamp is the current time in whole seconds, not milliseconds.
         */
        public AuthRow(String _commonName, boolean _success, String _ipAddr) {
            commonName = _commonName;
            success = _success;
            timestamp = System.currentTimeMillis() / 1000;
            ipAddr = _ipAddr;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getCommonName() {
            return commonName;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getIPAddr() {
            return ipAddr;
        }

        @Override
        public String toString() {
            // Control characters (tab and newline among them) and line or paragraph separators in
            // the name become "_", so a name cannot split the tab fields or the line. A null name
            // or IP is written as the text "null", and the constructor that parses the line reads
            // it back as that text. The trailing newline keeps appended rows one per line.
            return Long.toString(timestamp) + "\t" + String.valueOf(commonName).replaceAll("[\\p{Cc}\\p{Zl}\\p{Zp}]", "_") + "\t" + (success ? "true" : "false") + "\t" + ipAddr + "\n";
        }

    }

    /**
     * One row of the status file's ROUTING TABLE section: virtual address, common name, real
     * address, last reference time.
     */
    class RoutingRow {

        private String virtualAddr;
        private String commonName;
        private String realAddr;
        private Date lastRef;

        public RoutingRow(String _raw) throws ParseException {
            String[] parts = _raw.split(",");
            virtualAddr = parts[0];
            commonName = parts[1];
            realAddr = parts[2];
            // A date not in sdf2 format throws ParseException, which makes inquire return FAULT.
            lastRef = sdf2.parse(parts[3]);
        }

        public String getRealAddr() {
            return realAddr;
        }

        public String getVirtualAddr() {
            return virtualAddr;
        }
    }

    /**
     * One row of the CLIENT LIST section: common name, real address, bytes received, bytes sent,
     * connected since.
     */
    class StatRow {

        private String commonName;
        private String realAddr;
        private long bytesRecv;
        private long bytesSent;
        private Date connSince;

        /**
         * Filled by inquire with the routing rows whose real address matches this client's.
         */
        private LinkedList<RoutingRow> routingTable = new LinkedList<>();

        public StatRow(String _raw) throws ParseException {
            String[] parts = _raw.split(",");
            commonName = parts[0];
            realAddr = parts[1];
            bytesRecv = Long.parseLong(parts[2]);
            bytesSent = Long.parseLong(parts[3]);
            connSince = sdf2.parse(parts[4]);
        }

        public String getRealAddr() {
            return realAddr;
        }

        private void addRoutingRow(RoutingRow _row) {
            routingTable.add(_row);
        }

        @Override
        public String toString() {
            StringBuilder table = new StringBuilder();
            for (RoutingRow row : routingTable) table.append(row.getVirtualAddr()).append(", ");
            return Utils.Timestamp2Str(connSince.getTime()) + ": " + commonName + "[" + realAddr + "] "
                    + Long.toString(bytesRecv) + "/" + Long.toString(bytesSent) + " " + table.toString();
        }
    }

    private long startTimestamp = System.currentTimeMillis();
    /**
     * Minimum gap between two touch runs that drain the log.
     */
    private long TOUCH_PERIOD = 1000; // Период вызова touch, мс
    /**
     * Zero, so the first touch call always runs.
     */
    private long touchTimestamp = 0;
    /**
     * Filled by touch and emptied by inquire.
     */
    private LinkedBlockingQueue<ActionEvent> eventsQueue = new LinkedBlockingQueue<>();

    /**
     * Конструктор
     *
     * @param _log
     * @param _storage
     * @param _timeDelta
     */
    public x0000x0005_openvpn_authenticator(LogHandler _log, DeviceStorage _storage, long _timeDelta) {
        super(_log, _storage, _timeDelta);
        version = "0.1";
    }

    /**
     * Обрабатывает команду аутентификации.
     *
     * @param _args Параметры командной строки
     * @return 0 - аутентификация пройдена
     */
    @Override
    public int shellExec(String[] _args) {
        // Return codes: 0 accepted, 1 rejected by credentials (also for a blank username or
        // password), 2 module not enabled.
        int result = 1; // 1 - регистрация отклонена
        String envUId = System.getenv("uid");
        // Same default and filename conversion as init, so the shell process and the device
        // instance use the same storage keys.
        if (null == envUId || envUId.trim().isEmpty()) envUId = "ovpn";
        else envUId = Utils.String2Filename(envUId);
        String envUsername = System.getenv("username");
        String envPassword = System.getenv("password");
        String envIPAddr = System.getenv("untrusted_ip");
        // Only the exact value "1" enables; a missing variable counts as disabled. The 100 ms
        // sleep is applied before the rejection.
        if (!"1".equals(storage.readVar(envUId + "_enabled"))) {
            try {
                Thread.sleep(100);
            } catch (Exception e) { /**/ }
            result = 2;
        } else if (null != envUsername && !envUsername.trim().isEmpty() && null != envPassword && !envPassword.trim().isEmpty()) {
            // The access list is parsed on every call; for a duplicated username the later pair
            // wins.
            HashMap<String, String> acl = str2Acl(envUId, storage.readVar(envUId + "_accesslist"));
            String password = acl.get(envUsername);
            // An unknown username gives a null password, so equals is false and the result stays
            // 1.
            if (envPassword.equals(password)) result = 0; // все вышеприведенные условия выявили отсутствие нарушений, так что аутентификация прошла успешно
        }
        // Реализуем псевдо-блокировку
        boolean lockTimeout = true;
        // Waits up to 30 × 100 ms, about 3 s, for the lock variable to be absent.
        for (int i = 0; i < 30; i++) {
            if (null == storage.readVar(envUId + "_authlock")) {
                lockTimeout = false;
                break;
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) { /**/ }
        }
        // On timeout only a warning is logged; the row is still appended and the lock key is still
        // removed below.
        if (!lockTimeout) storage.writeVar(envUId + "_authlock", "locked");
        else log(ELogType.WRN, "Lock wait timeout for " + envUId);
        // A login that lacks username or IP variables is logged with those fields as "null".
        storage.appendVar(envUId + "_authlog", new AuthRow(envUsername, (0 == result), envIPAddr).toString());
        // Removing the lock key lets waiting shellExec or touch calls see it absent.
        storage.extract(envUId + "_authlock");
        return result;
    }

    /**
     * Обеспечивает инициализацию модуля
     *
     * @param _parentGateway Шлюз-владелец
     * @param _iface Интерфейс
     * @param _params Параметры устройства
     * @return Результат обработки
     */
    @Override
    public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params) {
        // Kept for inquire, which reads the status-file PATH from it.
        params = _params;
        String uid_ = _params.get(EParamType.UID.getId());
        if (null == uid_ || uid_.trim().isEmpty()) uid = "ovpn";
        else uid = Utils.String2Filename(uid_); // Идентификатор используется для формирования имен файлов
        return EProcResult.OK;
    }

    @Override
    public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        int eventId = 0;
        while (!eventsQueue.isEmpty()) _events.put(eventId++, eventsQueue.poll()); // Пополняем исходящий список событий
        // Reports 1 while the enabled flag is "1", otherwise 0.
        _measures.put(0x1000000 | EMeasureType.CNTR_PORT.getId(), ("1".equals(storage.readVar(uid + "_enabled")) ? 1 : 0));
        // Without a PATH only the events and the enabled state are reported, and the result is OK.
        String statuslogPath = params.get(EParamType.PATH.getId());
        LinkedList<String> fileContent = new LinkedList<>();
        if (null != statuslogPath && !statuslogPath.trim().isEmpty()) {
            try (BufferedReader br = new BufferedReader(new FileReader(statuslogPath))) {
                for (String line; (line = br.readLine()) != null;) {
                    // Lines are trimmed and blank lines dropped, so the header checks below see
                    // bare text.
                    if (!line.trim().isEmpty()) fileContent.add(line.trim());
                }
            } catch (Exception ex) {
                log(ELogType.ERR, ex);
                return EProcResult.FAULT;
            }
            try {
                // Начинаем разборку полученного статус-файла
                Iterator<String> it = fileContent.iterator();
                if (it.hasNext()) {
                    // Expected layout: "OpenVPN CLIENT LIST", "Updated,<date>", a "Common
                    // Name,..." header, client rows, "ROUTING TABLE", a "Virtual Address,..."
                    // header, routing rows, "GLOBAL STATS". Matches ignore case.
                    if (!it.next().equalsIgnoreCase("openvpn client list")) {
                        log(ELogType.ERR, "Start header absent");
                        return EProcResult.INVALID_DATA;
                    }
                } else {
                    log(ELogType.ERR, "Start header absent");
                    return EProcResult.INVALID_DATA;
                }
                if (!it.hasNext()) {
                    log(ELogType.ERR, "Start header absent");
                    return EProcResult.INVALID_DATA;
                }
                String updatedStr = it.next();
                if (!updatedStr.trim().toLowerCase().startsWith("updated,")) {
                    log(ELogType.ERR, "Updated header absent");
                    return EProcResult.INVALID_DATA;
                }
                // The parsed date is discarded; this only makes a malformed date fail with FAULT.
                sdf2.parse(updatedStr.split(",")[1]); // Проверка формата даты обновления
                HashMap<String, StatRow> statRows = new HashMap<>();
                // Skips any lines up to and including the client column header.
                while (it.hasNext()) {
                    if (it.next().toLowerCase().startsWith("common name,")) break;
                }
                while (it.hasNext()) {
                    String raw = it.next();
                    if (raw.equalsIgnoreCase("routing table")) break;
                    StatRow statRow = new StatRow(raw);
                    // Keyed by real address, so a repeated address replaces the earlier client.
                    statRows.put(statRow.getRealAddr(), statRow);
                }
                while (it.hasNext()) {
                    if (it.next().toLowerCase().startsWith("virtual address,")) break;
                }
                while (it.hasNext()) {
                    String raw = it.next();
                    if (raw.equalsIgnoreCase("global stats")) break;
                    RoutingRow routingRow = new RoutingRow(raw);
                    StatRow statRow = statRows.get(routingRow.getRealAddr());
                    // Routing rows whose real address matches no client are dropped.
                    if (null != statRow) statRow.addRoutingRow(routingRow);
                }
                StringBuilder sb = new StringBuilder();
                for (StatRow row : statRows.values()) {
                    sb.append(row.toString()).append("\n");
                }
                // Clients appear in HashMap order, one per line.
                _measures.put(EMeasureType.STATUS_REPORT.getId(), sb.toString());
            } catch (Exception ex) {
                log(ELogType.ERR, ex);
                return EProcResult.FAULT;
            }
        }
        return EProcResult.OK;
    }

    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        // Any other command leaves storage unchanged and still returns OK.
        if (ECommandType.ENABLE == _command) storage.writeVar(uid + "_enabled", "1");
        if (ECommandType.DISABLE == _command) storage.writeVar(uid + "_enabled", "0");
        return EProcResult.OK;
    }

    /**
     * Предоставляет информацию об устройстве
     *
     * @param _info Ссылка на получаемый объект
     * @return Результат обработки
     */
    @Override
    public EProcResult info(DeviceInfo _info, boolean _uidAddressing) {
        _info.set(uid, "", 0, 5, "", "", "", version, startTimestamp / 1000, false, false);
        return EProcResult.OK;
    }

    /**
     * Предоставляет информацию о конфигурации
     *
     * @param _records Ссылка на список записей
     * @param _uidAddressing Привязка к ЭУ TRUE, влад-порт FALSE
     * @param _lang Код языка
     * @return Результат обработки
     */
    @Override
    public EProcResult getConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {
        EProcResult result;
        try {
            // A single text field, record 0, holding the stored access list as is.
            _records.put(0, new TextfieldCR(0, ECRName.AUTH_PAIRS.getText(_lang), storage.readVar(uid + "_accesslist"), null));
            result = EProcResult.OK;
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }

    /**
     * Обеспечивает установку параметров конфигурации
     *
     * @param _records Список записей
     * @param _uidAddressing Привязка к ЭУ TRUE, влад-порт FALSE
     * @param _lang Код языка
     * @return Результат обработки
     */
    @Override
    public EProcResult setConfiguration(HashMap<Integer, ConfigurationRecord> _records, boolean _uidAddressing, ELang _lang) {
        EProcResult result = EProcResult.OK;
        try {
            // The text is parsed and written back, so pairs without exactly one colon are dropped.
            // For example "a:1,b:2\nc:3" is stored as "a:1,b:2,c:3," in hash order. A missing
            // record 0 throws and gives FAULT.
            HashMap<String, String> acl = str2Acl(uid, _records.get(0).getValue());
            storage.writeVar(uid + "_accesslist", acl2String(acl));
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }

    @Override
    public boolean touch() {
        // Calls within TOUCH_PERIOD return false without draining, even if events are queued.
        if (System.currentTimeMillis() - touchTimestamp < TOUCH_PERIOD) return false;
        if (null != uid) {
            try {
                boolean lockTimeout = true;
                for (int i = 0; i < 30; i++) {
                    if (null == storage.readVar(uid + "_authlock")) {
                        lockTimeout = false;
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) { /**/ }
                }
                if (!lockTimeout) storage.writeVar(uid + "_authlock", "locked");
                else log(ELogType.WRN, "Lock wait timeout for " + uid);
                int eventRecordId = 0;
                AuthRow row;
                // Taking the whole log clears it, so each login row becomes an event only once.
                String authLogData = storage.extract(uid + "_authlog");
                if (null != authLogData && !authLogData.trim().isEmpty()) {
                    try (Scanner scan = new Scanner(authLogData)) {
                        while (scan.hasNextLine()) {
                            String line = scan.nextLine();
                            // A line that cannot be parsed is logged and skipped; the remaining
                            // lines are still processed.
                            if (!line.trim().isEmpty()) try {
                                row = new AuthRow(line.trim());
                                // Event ids restart at 0 on each drain and the event time is taken
                                // from the row.
                                ActionEvent event = new ActionEvent(eventRecordId++, row.getTimestamp(), row.isSuccess() ? EActionEventType.ACCESS_GRANTED : EActionEventType.ACCESS_REJECTED, false);
                                // DATETIME is in milliseconds, while the row holds seconds.
                                event.getMeasures().put(EMeasureType.DATETIME.getId(), row.getTimestamp() * 1000);
                                event.getMeasures().put(EMeasureType.LOGIN.getId(), row.getCommonName());
                                event.getMeasures().put(EMeasureType.IP_ADDRESS.getId(), row.getIPAddr());
                                eventsQueue.add(event);
                            } catch (Exception ex) {
                                log(ELogType.ERR, ex);
                            }
                        }
                    } catch (Exception ex) {
                        log(ELogType.ERR, ex);
                    }
                }
                storage.extract(uid + "_authlock");
            } catch (Exception ex) {
                log(ex);
            }
        }
        // The period is measured from the end of this run, so time spent waiting for the lock does
        // not shorten the next gap.
        touchTimestamp = System.currentTimeMillis();
        // True while any events are still waiting for inquire.
        return !eventsQueue.isEmpty();
    }

    /**
     * Parses lines of comma-separated user:password pairs into a map. A pair with no colon or with
     * more than one colon is ignored, and a later duplicate user overrides an earlier one. For
     * example "u1:p1,u2:p2" gives {u1=p1, u2=p2}, while "u3:a:b" is skipped. Null input gives an
     * empty map.
     */
    HashMap<String, String> str2Acl(String _uid, String _raw) {
        HashMap<String, String> result = new HashMap<>();
        if (null != _raw) {
            try (Scanner scan = new Scanner(_raw)) {
                while (scan.hasNextLine()) {
                    String line = scan.nextLine();
                    String[] parts = line.split(",");
                    for (String part : parts) {
                        String[] parts2 = part.split(":");
                        if (2 == parts2.length) result.put(parts2[0], parts2[1]);
                    }
                }
            } catch (Exception ex) {
                log(ELogType.ERR, ex);
            }

        }
        return result;
    }

    /**
     * Writes every pair on one line with a trailing comma; str2Acl reads this back because split
     * drops the empty last field.
     */
    String acl2String(HashMap<String, String> _acl) {
        StringBuilder sb = new StringBuilder();
        for (String username : _acl.keySet()) {
            sb.append(username).append(":").append(_acl.get(username)).append(",");
        }
        return sb.toString();
    }

}
