/*
 * Tests the OpenVPN authenticator device against a fresh temporary storage folder per test,
 * building each instance through Gateway.create with that folder, a uid and an optional
 * status-file path. Instances created one after another see each other's changes, so enabling, the
 * access list, the auth log and pending login attempts all persist through the folder. The shell
 * helper runs Gateway's shell command in a child JVM with the variables OpenVPN passes to a script
 * and returns its exit code. The remaining tests drive the device in-process through info, exec,
 * configuration calls, and touch followed by inquire.
 */
package root;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import c5277_configuration.ConfigurationRecord;
import c5277_configuration.TextfieldCR;
import c5277_interfaces.DeviceInfo;
import c5277_interfaces.enums.EActionEventType;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.ActionEvent;
import c5277_interfaces.events.Event;
import gateway.Gateway;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import ru.p5277.cip.bus5277.enums.ECRName;

class x0000x0005_openvpn_authenticatorTest {

    /**
     * Measure key of the enabled flag; with the stub's CNTR_PORT id of 1 it equals 0x1000001.
     */
    private static final int ENABLED = 0x1000000 | EMeasureType.CNTR_PORT.getId();
    /**
     * Status file in OpenVPN's version 1 layout with two clients, each also listed in the routing
     * table with a virtual address. The first line is the header that noheader.log leaves out.
     */
    private static final String STATUS = "OpenVPN CLIENT LIST\nUpdated,2026-12-17 23:04:53\n"
            + "Common Name,Real Address,Bytes Received,Bytes Sent,Connected Since\n"
            + "alice,127.0.0.1:39730,1048,2926,2026-12-17 23:04:49\nbob,127.0.0.1:39731,10,20,2026-12-17 23:04:50\n"
            + "ROUTING TABLE\nVirtual Address,Common Name,Real Address,Last Ref\n"
            + "10.8.0.2,alice,127.0.0.1:39730,2026-12-17 23:04:49\n10.8.0.3,bob,127.0.0.1:39731,2026-12-17 23:04:50\n"
            + "GLOBAL STATS\nMax bcast/mcast queue length,1\nEND\n";

    /**
     * JUnit makes a new directory for each test and removes it afterwards, so no state carries
     * over between tests.
     */
    @TempDir
    Path storage;

    /**
     * Запускает команду shell отдельным процессом с окружением, которое даёт OpenVPN
     */
    private int shell(String _uid, String _username, String _password) throws Exception {
        // Uses the test's own java binary and class path, so the child runs the same classes;
        // inheritIO sends its output to the test console.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "gateway.Gateway", "shell").inheritIO();
        // Drops any uid inherited from the runner's environment, so a null _uid really means the
        // variable is absent.
        pb.environment().remove("uid");
        if (null != _uid) pb.environment().put("uid", _uid);
        // Gateway.main reads its storage folder from here and otherwise falls back to a relative
        // "storage" folder.
        pb.environment().put("DEVICE_STORAGE", storage.toString());
        // The environment map throws NullPointerException on null values, so _username and
        // _password must not be null.
        pb.environment().put("username", _username);
        pb.environment().put("password", _password);
        pb.environment().put("untrusted_ip", "127.0.0.1");
        // Gateway.main passes shellExec's result to System.exit. The tests expect 0 for accepted,
        // 1 for rejected and 2 when the device is not enabled.
        return pb.start().waitFor();
    }

    private void enable(String _uid, String _pairs) {
        HashMap<Integer, ConfigurationRecord> records = new HashMap<>();
        records.put(0, new TextfieldCR(0, "", _pairs, null));
        assertEquals(EProcResult.OK, Gateway.create(storage, _uid, null).setConfiguration(records, true, ELang.EN));
        assertEquals(EProcResult.OK, Gateway.create(storage, _uid, null).exec(ECommandType.ENABLE, 0, null));
    }

    private EProcResult poll(String _file, HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        // Uses uid "office", resolving _file inside the storage folder; a null _file gives a null
        // status path.
        x0000x0005_openvpn_authenticator device = Gateway.create(storage, "office", null == _file ? null : storage.resolve(_file).toString());
        // Calls touch before inquire, in the same order as the poll command in Gateway.main.
        device.touch();
        return device.inquire(_measures, _events);
    }

    @Test
    void infoGivesUidAndVersion() {
        DeviceInfo info = new DeviceInfo();
        assertEquals(EProcResult.OK, Gateway.create(storage, "office", null).info(info, true));
        assertTrue(info.toString().contains("uid=office\n"), info.toString());
        assertTrue(info.toString().contains("version=0.1\n"), info.toString());
    }

    @Test
    void enabledFlagIsReportedByAnotherInstance() {
        HashMap<Integer, Object> measures = new HashMap<>();
        // ENABLE and DISABLE each go through a new instance, and the flag is read by yet another
        // one. The same measures map is reused, so the second check relies on poll overwriting the
        // key with 0.
        assertEquals(EProcResult.OK, Gateway.create(storage, "office", null).exec(ECommandType.ENABLE, 0, null));
        poll(null, measures, new HashMap<>());
        assertEquals(1, measures.get(ENABLED));
        assertEquals(EProcResult.OK, Gateway.create(storage, "office", null).exec(ECommandType.DISABLE, 0, null));
        poll(null, measures, new HashMap<>());
        assertEquals(0, measures.get(ENABLED));
    }

    @Test
    void accessListKeepsPairsFromCommasAndLinesAndDropsPartsWithoutPassword() {
        // "dave" has no colon and is expected to disappear. Pairs come from both the comma and the
        // newline separators.
        enable("office", "alice:pw1,bob:pw2\ncarol:pw3\ndave");
        HashMap<Integer, ConfigurationRecord> records = new HashMap<>();
        assertEquals(EProcResult.OK, Gateway.create(storage, "office", null).getConfiguration(records, true, ELang.EN));
        assertEquals(ECRName.AUTH_PAIRS.getText(ELang.EN), records.get(0).getName());
        // Compared as a set because the order of the stored pairs is not checked.
        assertEquals(Set.of("alice:pw1", "bob:pw2", "carol:pw3"), Set.of(records.get(0).getValue().split(",")));
    }

    @Test
    void shellAcceptsListedPasswordsOnlyWhileEnabledWithoutUid() throws Exception {
        assertEquals(2, shell(null, "alice", "pw1"));
        enable(null, "alice:pw1,bob:pw2");
        assertEquals(0, shell(null, "alice", "pw1"));
        assertEquals(1, shell(null, "bob", "wrong"));
        // An empty password is expected to be rejected like a wrong one.
        assertEquals(1, shell(null, "bob", ""));
        List<String> log = Files.readAllLines(storage.resolve("ovpn_authlog"));
        // One tab-separated line per shell call, ending in login, result and source address, four
        // calls in all.
        assertEquals(4, log.size());
        assertTrue(log.get(0).endsWith("\talice\tfalse\t127.0.0.1"), log.get(0));
        assertTrue(log.get(1).endsWith("\talice\ttrue\t127.0.0.1"), log.get(1));
        assertTrue(log.get(2).endsWith("\tbob\tfalse\t127.0.0.1"), log.get(2));
    }

    @Test
    void statusReportListsClientsWithVirtualAddressesAndRejectsBadFiles() throws Exception {
        Files.writeString(storage.resolve("status.log"), STATUS);
        Files.writeString(storage.resolve("noheader.log"), STATUS.substring(STATUS.indexOf('\n') + 1));
        HashMap<Integer, Object> measures = new HashMap<>();
        assertEquals(EProcResult.OK, poll("status.log", measures, new HashMap<>()));
        String report = (String) measures.get(EMeasureType.STATUS_REPORT.getId());
        // Each client appears as name[real address] received/sent, followed by its virtual
        // address, ", " and a newline.
        assertTrue(report.contains("alice[127.0.0.1:39730] 1048/2926 10.8.0.2, \n"), report);
        assertTrue(report.contains("bob[127.0.0.1:39731] 10/20 10.8.0.3, \n"), report);
        assertEquals(EProcResult.INVALID_DATA, poll("noheader.log", new HashMap<>(), new HashMap<>()));
        // A status file that does not exist gives FAULT, while a file without the header gives
        // INVALID_DATA.
        assertEquals(EProcResult.FAULT, poll("missing.log", new HashMap<>(), new HashMap<>()));
    }

    @Test
    void pollTurnsShellAttemptsIntoEventsOnce() throws Exception {
        enable("office", "alice:pw1");
        assertEquals(0, shell("office", "alice", "pw1"));
        // A login containing a space is not in the list and should come back as a rejected event
        // with its source address.
        assertEquals(1, shell("office", "Ivan Petrov", "pw1"));
        HashMap<Integer, Event> events = new HashMap<>();
        assertEquals(EProcResult.OK, poll(null, new HashMap<>(), events));
        HashMap<EActionEventType, HashMap<Integer, Object>> byType = new HashMap<>();
        // Keyed by event type, so the size check of 2 confirms that one granted and one rejected
        // event arrived.
        for (Event event : events.values()) byType.put(((ActionEvent) event).getType(), event.getMeasures());
        assertEquals(2, byType.size());
        assertEquals("alice", byType.get(EActionEventType.ACCESS_GRANTED).get(EMeasureType.LOGIN.getId()));
        assertEquals("Ivan Petrov", byType.get(EActionEventType.ACCESS_REJECTED).get(EMeasureType.LOGIN.getId()));
        assertEquals("127.0.0.1", byType.get(EActionEventType.ACCESS_REJECTED).get(EMeasureType.IP_ADDRESS.getId()));
        events.clear();
        // A second poll must yield no events, so each recorded attempt is reported once.
        poll(null, new HashMap<>(), events);
        assertTrue(events.isEmpty());
    }
}
