/*
 * Robolectric tests of the flutter_cgm plug-in against a simulated CgmSensor installed in the test
 * activity. Each test calls plug-in methods through Host, then checks two things: the calls the
 * plug-in made into Dart, recorded in dart.received, and the requests the sensor saw, by their
 * first byte. bind, reconnect and pull wrap the shared step sequences, each naming the Dart method
 * expected as its answer. Sensor settings such as selfTest, noCurrent, corruptNext and measure set
 * up the data and failure cases.
 */
package com.bralarex.flutter_cgm;

import static example.FlutterCgmExample.MAC;
import static example.FlutterCgmExample.liveReading;
import static example.FlutterCgmExample.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import example.FlutterCgmExample;
import example.Host;
import ist.com.sdk.ProtocolTools;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import stubs.flutter_cgm.CgmSensor;

public class FlutterCgmPluginTest extends Host {
    /**
     * A fresh sensor in range is made for each test before the plug-in is attached.
     */
    CgmSensor sensor;

    @Before
    public void sensorAndPlugin() {
        sensor = FlutterCgmExample.sensorInRange(activity);
        attach(new FlutterCgmPlugin());
    }

    /** Every call into Dart of a flutter_cgm method, in order: its arguments. */
    List<Object> got(String method) {
        // Locked on dart.received because calls may be recorded from another thread while the list
        // is being filtered.
        synchronized (dart.received) {
            return dart.received.stream().filter(e -> e.getKey().equals("flutter_cgm/" + method))
                    .map(Map.Entry::getValue).collect(Collectors.toList());
        }
    }

    /** The first byte of each request the sensor received. */
    String requests() {
        // For example, a full bind gives "HCTWS", one letter per request in the order sent.
        return sensor.received.stream().map(r -> String.valueOf((char) r[0])).collect(Collectors.joining());
    }

    void bind() {
        call("flutter_cgm", "scanDevice", null);
        send(this, "bindDevice", null, "BindDevice");
    }

    void reconnect() {
        call("flutter_cgm", "deviceVerify", MAC);
        send(this, "reconnectDevice", null, "ReconnectDevice");
    }

    /**
     * maxGSId -1 asks for every record. Passing an earlier extra_data continues from that state,
     * and the last PullGluCoseFromDevice payload is returned.
     */
    Map<?, ?> pull(int maxGSId, Object extraData) {
        send(this, "pullGluCoseFromDevice", map("maxGSId", maxGSId, "last_cgm_data", map("extra_data", extraData)), "PullGluCoseEnd");
        return (Map<?, ?>) lastReceived("flutter_cgm/PullGluCoseFromDevice");
    }

    @Test
    public void versionComesFromTheAlgorithmLibrary() {
        assertEquals("算法版本号 SDKVersion{SDKVersion='1.0.2', AlgorithmVersion='stand-in 1.0'}",
                call("flutter_cgm", "getPlatformVersion", null).value);
    }

    @Test
    public void scanReportsTheSensorAndStops() {
        call("flutter_cgm", "scanDevice", null);
        // An unbound sensor gets "is not Bound", and the check below shows that no scan is left
        // running.
        assertEquals(List.of("is not Bound"), got("DeviceVerify"));
        assertTrue(org.robolectric.Shadows.shadowOf(activity.getSystemService(android.bluetooth.BluetoothManager.class)
                .getAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void deviceVerifyScansForTheGivenAddress() {
        CgmSensor other = new CgmSensor("C0:11:22:33:44:66", "CGM-4466").install(activity);
        other.setBound(true);
        call("flutter_cgm", "deviceVerify", MAC);
        // The second sensor is bound, so the two answers show that each call checked its own
        // address.
        call("flutter_cgm", "deviceVerify", other.address);
        assertEquals(List.of("is not Bound", "is Bound"), got("DeviceVerify"));
    }

    @Test
    public void anAdvertisingEntryOfAnotherTypeIsSkipped() {
        CgmSensor other = new CgmSensor("C0:11:22:33:44:66", "CGM-4466", new byte[] {3, 3, (byte) 0xF0, (byte) 0xFF}).install(activity);
        call("flutter_cgm", "deviceVerify", other.address); // its service list (fff0) comes before its name
        // Still found and answered, which shows the name is reached past the extra advertising
        // entry.
        assertEquals(List.of("is not Bound"), got("DeviceVerify"));
    }

    @Test
    public void bindRunsTheWholeSequence() {
        bind();
        assertEquals(List.of("Succeed"), got("BindDevice"));
        // One request per bind step with H first; a bound sensor later reconnects with H alone.
        assertEquals("HCTWS", requests());
        assertTrue(sensor.isBound());
    }

    @Test
    public void reconnectToABoundSensorHandshakesOnly() {
        sensor.setBound(true);
        reconnect();
        assertEquals(List.of("is Bound"), got("DeviceVerify"));
        assertEquals(List.of("Succeed"), got("ReconnectDevice"));
        assertEquals("H", requests());
    }

    @Test
    public void liveReadingsGoThroughTheAlgorithm() {
        bind();
        send(this, "receiveGluCoseFromDevice", null, null);
        liveReading(this, sensor);
        Map<?, ?> first = (Map<?, ?>) lastReceived("flutter_cgm/ReceiveGluCoseFromDevice");
        assertEquals("0", first.get("code")); // the first reading, with no history held, gets a value
        assertTrue(Float.parseFloat((String) first.get("value")) > 2);
        assertTrue(got("Error").isEmpty());
        liveReading(this, sensor);
        Map<?, ?> second = (Map<?, ?>) lastReceived("flutter_cgm/ReceiveGluCoseFromDevice");
        // The second reading carries annotation 1 and an IwsCount of 2, and both readings are also
        // reported as UnEnteredGlu.
        assertEquals("1", second.get("annotation"));
        assertEquals("2", ((Map<?, ?>) second.get("extra_data")).get("IwsCount"));
        assertEquals(2, got("UnEnteredGlu").size());
    }

    @Test
    public void aLiveReadingPastTheHistoryHeldGetsAValue() {
        bind();
        sensor.measure(1); // reading 0 stays on the sensor: the plug-in holds no history
        send(this, "receiveGluCoseFromDevice", null, null);
        liveReading(this, sensor);
        Map<?, ?> reading = (Map<?, ?>) lastReceived("flutter_cgm/ReceiveGluCoseFromDevice");
        assertEquals("1", reading.get("annotation"));
        assertEquals("0", reading.get("code"));
    }

    @Test
    public void pullSendsEachRecordThenTheEnd() {
        bind();
        sensor.measure(3);
        Map<?, ?> last = pull(-1, null);
        // Pulled records arrive one call each, annotated with their index, before the end reply.
        assertEquals(List.of("0", "1", "2"), got("PullGluCoseFromDevice").stream()
                .map(m -> ((Map<?, ?>) m).get("annotation")).collect(Collectors.toList()));
        assertEquals("3", ((Map<?, ?>) last.get("extra_data")).get("IwsCount"));
        assertEquals(List.of("Succeed"), got("PullGluCoseEnd"));
    }

    @Test
    public void anEnteredReferenceCalibratesTheNextReading() {
        bind();
        sensor.measure(2);
        pull(-1, null);
        send(this, "receiveGluCoseFromDevice", null, null);
        // The reference is accepted at once, but it is applied to the next live reading: BGCheckID
        // names reading 2, and the reading reports code correct with the entered value 7.0.
        send(this, "enterGluCose", map("inputBg", 7), "BGCheck");
        assertEquals(List.of("Succeed"), got("BGCheck"));
        liveReading(this, sensor);
        assertEquals(List.of(2), got("BGCheckID"));
        Map<?, ?> reading = (Map<?, ?>) lastReceived("flutter_cgm/ReceiveGluCoseFromDevice");
        assertEquals("correct", reading.get("code"));
        assertEquals("7.0", reading.get("value"));
        sensor.measure(2);
        Map<?, ?> pulled = pull(2, reading.get("extra_data")); // the reference group is not appended again
        assertEquals("4", ((Map<?, ?>) pulled.get("extra_data")).get("BGInformationCount"));
    }

    @Test
    public void aRejectedReferenceIsNotKept() {
        bind();
        send(this, "receiveGluCoseFromDevice", null, null);
        send(this, "enterGluCose", map("inputBg", 7), "BGCheck");
        // With no current, the reference fails with code 103; clearing noCurrent lets the next
        // reading apply it, and the count of 4 matches one accepted reference, as in
        // anEnteredReferenceCalibratesTheNextReading.
        sensor.noCurrent = true;
        liveReading(this, sensor);
        assertEquals(List.of("校准失败103"), got("BGCheckID"));
        sensor.noCurrent = false;
        liveReading(this, sensor); // the same reference, tried again
        Map<?, ?> reading = (Map<?, ?>) lastReceived("flutter_cgm/ReceiveGluCoseFromDevice");
        assertEquals("4", ((Map<?, ?>) reading.get("extra_data")).get("BGInformationCount"));
    }

    @Test
    public void unbindClosesTheLink() {
        bind();
        send(this, "unbindDevice", null, "UnbindDevice");
        assertEquals(List.of("Succeed"), got("UnbindDevice"));
        assertFalse(sensor.isBound());
        assertTrue(sensor.linkClosed());
    }

    @Test
    public void disconnectAnswersAndTheDroppedLinkIsReported() {
        bind();
        // disconnect answers true at once, and the dropped link is reported later as an Error, so
        // the looper is pumped before checking.
        assertEquals(true, call("flutter_cgm", "disconnect", null).value);
        pump(100);
        assertEquals(List.of("设备已断开连接"), got("Error"));
    }

    @Test
    public void versionReplyReadsItsDigits() {
        ProtocolTools tools = new ProtocolTools();
        assertEquals(ProtocolTools.TransmitterVersion.Version.VERSION_1,
                tools.transmitterVersion_response(tools.transmitterVersion_response(new byte[] {3, 2, 0, 1, 8, 6, 41})));
    }

    @Test
    public void badChecksumFailsTheBind() {
        // Corrupts the next S reply, so bind fails at the start-initialization step, answers
        // Failed and closes the link.
        sensor.corruptNext('S');
        bind();
        assertEquals(List.of("Start initialization response is invalid"), got("Error"));
        assertEquals(List.of("Failed"), got("BindDevice"));
        assertTrue(sensor.linkClosed());
    }

    @Test
    public void selfTestCode1WarnsAndGoesOn() {
        // Self-test code 1 only warns, and the bind still succeeds.
        sensor.selfTest = 1;
        bind();
        assertEquals(List.of("Test battery low！"), got("Error"));
        assertEquals(List.of("Succeed"), got("BindDevice"));
    }

    @Test
    public void selfTestCode2Closes() {
        // Code 2 stops the bind after the C request, so bindDevice's answer is the Error call, and
        // T, W and S are never sent.
        sensor.selfTest = 2;
        call("flutter_cgm", "scanDevice", null);
        send(this, "bindDevice", null, "Error");
        assertEquals(List.of("Hardware self test temperature sensor failure!"), got("Error"));
        assertTrue(sensor.linkClosed());
        assertEquals("HC", requests());
        assertFalse(sensor.isBound());
    }

    @Test
    public void invalidHandshakeOnReconnectFails() {
        sensor.setBound(true);
        sensor.corruptNext('H');
        reconnect();
        assertEquals(List.of("Failed"), got("ReconnectDevice"));
        assertEquals(List.of("Handshake response is invalid"), got("Error"));
        assertTrue(sensor.linkClosed());
    }

    @Test
    public void endMarkerEndsAPull() {
        bind();
        sensor.measure(2);
        Map<?, ?> last = pull(-1, null);
        pull(1, last.get("extra_data"));
        // Pumping gives time for any resend, which the request string below rules out.
        pump(2000);
        assertEquals(2, got("PullGluCoseFromDevice").size());
        assertEquals(List.of("Succeed", "Succeed"), got("PullGluCoseEnd"));
        assertEquals("HCTWSUUUU", requests()); // records 0, 1, the end; then 2: the end at once, no resend
    }

    @Test
    public void recordDated2000Unbinds() {
        sensor.setBound(true); // its clock was never set: it dates its readings 2000-01-01
        sensor.measure(1);
        reconnect();
        // The pull must end with UnbindDevice instead of PullGluCoseEnd, and no record reaches
        // Dart.
        send(this, "pullGluCoseFromDevice", map("maxGSId", -1, "last_cgm_data", map("extra_data", null)), "UnbindDevice");
        assertEquals(List.of("Succeed"), got("UnbindDevice"));
        assertTrue(got("PullGluCoseFromDevice").isEmpty());
        assertFalse(sensor.isBound());
    }
}
