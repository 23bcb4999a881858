/*
 * Robolectric tests of ReadTagWIFIActivity's commands against an Irt10Device server on the
 * loopback address. Before each test, four records are made, the device is started with model
 * IRT10-PRO, and the activity is launched with its port and joined to its WiFi; after each test
 * the device is closed. Each test taps buttons, types into fields and then waits for the state
 * text, a toast, a field or the report dialog, since answers arrive from background threads.
 * BrokenTester replaces the device with a server that answers wrongly, to check how each command
 * fails.
 */
package com.evtetia.simaad.IRT_App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standins.Irt10Device;
import tools.PublicMethods;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private Irt10Device device;
    private ReadTagWIFIActivity activity;

    @Before
    public void joinTheTester() throws Exception {
        List<byte[]> tests = new ArrayList<>();
        // Record n differs in each varying value; for n = 2 the show test expects a 2000 V set
        // voltage, 1998 V mean, 200MΩ, a run of 602 s shown as 00:10:02, DAR 1.22 from 122 and PI
        // 1.52 from 152.
        for (int n = 1; n <= 4; n++) {
            tests.add(Irt10Device.record("1403/02/1" + n, "10:4" + n + ":12", "Site " + n, "SN" + n, "IRT10",
                    n + "00M", 1000 * n, 999 * n, n, 100 * n, 120 + n, 150 + n, 30, 60, 600, 600 + n));
        }
        device = new Irt10Device("IRT10-PRO", tests);
        // launch puts the device's port into the preferences the activity reads.
        activity = App.launch(null, device.port()).get();
        App.join(activity);
    }

    @After
    public void stopTheTester() throws Exception {
        device.close();
    }

    private void click(int button) {
        activity.findViewById(button).performClick();
    }

    private void type(int field, String text) {
        EditText box = activity.findViewById(field);
        // Robolectric's getCurrentFocus reports only what it is told, so focus is set there as
        // well as on the box.
        box.requestFocus();
        shadowOf(activity).setCurrentFocus(box);
        box.setText(text);
    }

    private String text(int field) {
        return ((TextView) activity.findViewById(field)).getText().toString();
    }

    private void waitForToast(String text) {
        App.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Dialog reportDialog() {
        // Waits until a dialog exists and is showing, because the report dialog opens only after
        // the device answers.
        App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** A tester that takes each command and answers only these bytes, or hangs up when given none. */
    private static final class BrokenTester implements Closeable {
        /**
         * Port 0 takes any free port, with a backlog of 50, bound to loopback only; rejoin passes
         * getLocalPort to the app.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Each accepted link is added after its command is read, so a test can wait until the app
         * has sent one.
         */
        final List<Socket> commanded = new CopyOnWriteArrayList<>();

        BrokenTester(byte[] answer) throws IOException {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket link = server.accept();
                        new Thread(() -> {
                            try {
                                // One read of up to 64 bytes is taken as the whole command; an
                                // empty answer writes nothing and leaves the link open, so the app
                                // gets no reply, while null closes the link at once.
                                link.getInputStream().read(new byte[64]);
                                commanded.add(link);
                                if (answer == null) link.close();
                                else link.getOutputStream().write(answer);
                            } catch (IOException ended) {
                                // the app closed the link
                            }
                        }).start();
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            }).start();
        }

        @Override
        public void close() throws IOException {
            // Closing the server makes accept throw and ends the accept thread; links already
            // accepted are left as they are.
            server.close();
        }
    }

    private void rejoin(int port) {
        // Pointing the stored port at a new server and joining again makes the next command go
        // there.
        App.context().getSharedPreferences("com.evtetia.simaad", Context.MODE_PRIVATE).edit()
                .putString("sPort", String.valueOf(port)).commit();
        App.join(activity);
        // Clearing toasts keeps those from the join from matching the next wait.
        ShadowToast.reset();
    }

    private void waitForToastStarting(String start) {
        App.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(start));
    }

    private static String row(Dialog dialog, int position) {
        ListView list = dialog.findViewById(R.id.List);
        // Builds a fresh row with a null convertView, so the text does not depend on what the
        // dialog's list has laid out.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void readConnectsToTheTester() throws Exception {
        click(R.id.btn_ReadSocket);
        // The state text changes before the connection is made; the connected text and green color
        // come later from the background.
        assertEquals("Connecting to IRT10...", App.state(activity));
        App.waitFor(() -> App.state(activity).equals(activity.getString(R.string.StickReaderWifi_1)));
        assertEquals(Color.parseColor("#28943f"), ((TextView) activity.findViewById(R.id.TxtState)).getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myicon3).getVisibility());

        // With the device closed, the next connection attempt is refused, which the state text
        // reports.
        device.close();
        click(R.id.btn_ReadSocket);
        App.waitFor(() -> App.state(activity).startsWith("Connection error: "));
    }

    @Test
    public void closeDisconnects() {
        click(R.id.btn_CloseSocket);
        App.waitFor(() -> App.state(activity).equals(activity.getString(R.string.StickReaderWifi_3)));
        // Closing turns the state red and brings back the read button and the second icon.
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.TxtState)).getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_ReadSocket).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myicon2).getVisibility());
    }

    @Test
    public void deviceModelIsRead() {
        click(R.id.btnFNew);
        App.waitFor(() -> text(R.id.txtDeviceModel).equals("IRT10-PRO"));
    }

    @Test
    public void numberOfTestsIsRead() {
        click(R.id.btnNumberOfTest);
        App.waitFor(() -> text(R.id.txtNumberOfTest).equals("4"));
    }

    @Test
    public void showTestsListsThoseAskedFor() {
        click(R.id.btnShowTest);
        // With both range fields empty, the check fails before any socket work, so the toast is
        // there at once.
        assertEquals("Please enter Number", ShadowToast.getTextOfLatestToast());

        type(R.id.txtfromTestS, "2");
        type(R.id.txttoTestS, "3");
        click(R.id.btnShowTest);
        Dialog dialog = reportDialog();
        ListAdapter reports = ((ListView) dialog.findViewById(R.id.List)).getAdapter();
        // The range 2 to 3 is inclusive: two rows, numbered from 2.
        assertEquals(2, reports.getCount());
        String first = row(dialog, 0);
        for (String field : new String[]{"Test # 2\n", "Date: 1403/02/12\n", "Time: 10:42:12", "Site: Site 2\n",
                "Serial: SN2\n", "Device: IRT10\n", "Volt_set: 2000 V\n", "Volt_meen: 1998 V\n", "IR: 200MΩ\n",
                "Time Dur: 00:10:02\n", "DAR: 1.22 (t2/t1)\n", "PI: 1.52 (t3/t2)\n", "t1: 30 S\n", "t2: 60 S\n",
                "t3: 600 S"}) {
            assertTrue(field + " in " + first, first.contains(field));
        }
        assertTrue(row(dialog, 1).startsWith("Test # 3\nDate: 1403/02/13\n"));
    }

    @Test
    public void reportDialogSharesSavesAndCloses() {
        type(R.id.txtfromTestS, "1");
        type(R.id.txttoTestS, "2");
        click(R.id.btnShowTest);
        Dialog dialog = reportDialog();
        // Gives the dialog a second of looper time, then waits for the model, which heads the
        // shared text.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        App.waitFor(() -> text(R.id.txtDeviceModel).equals("IRT10-PRO"));

        dialog.findViewById(R.id.btnShareData).performClick();
        Intent chooser = App.nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        String report = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with a title line and the model read from the device, and holds
        // the sites of both reports.
        assertTrue(report, report.startsWith("Acme IRT_Report\nDevice Model:IRT10-PRO\n"));
        assertTrue(report.contains("Site: Site 1\n") && report.contains("Site: Site 2\n"));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The stream is attached to the Downloads URI with id 1, the one the app's insert is
        // expected to return, so the saved bytes can be compared with the shared text.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
        dialog.findViewById(R.id.btnSave).performClick();
        assertEquals(report, new String(saved.toByteArray(), StandardCharsets.UTF_8));
        ContentValues file = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The file name is the model, then the date with its slashes removed, then six digits,
        // e.g. IRT10-PRO_yyyyMMdd_123456.txt.
        String name = "IRT10-PRO_" + PublicMethods.getDateShamsi().replace("/", "") + "_";
        assertTrue(file.getAsString(MediaStore.MediaColumns.DISPLAY_NAME),
                file.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(name + "\\d{6}\\.txt"));
        assertEquals("Download/IRT10", file.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        dialog.findViewById(R.id.Accept).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void setClockSetsTheTestersClock() {
        click(R.id.btnSetRtc);
        waitForToast("RTC setup completed successfully");
        // The device's clock must be within 5 s of the test machine's time after the command.
        assertTrue(Math.abs(Duration.between(device.clock(), LocalDateTime.now()).getSeconds()) < 5);
    }

    @Test
    public void deleteRemovesTheTestsAfterConfirmation() {
        click(R.id.btnDeleteTest);
        assertEquals("Please enter Number", ShadowToast.getTextOfLatestToast());

        type(R.id.txtfromTestD, "1");
        type(R.id.txttoTestD, "2");
        click(R.id.btnDeleteTest);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Deleting runs only after the positive button of the confirmation.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Deletion completed successfully");
        // Deleting tests 1 to 2 of 4 leaves 2, confirmed both on the device and by asking the app
        // again.
        assertEquals(2, device.testCount());
        click(R.id.btnNumberOfTest);
        App.waitFor(() -> text(R.id.txtNumberOfTest).equals("2"));
    }

    @Test
    public void aTesterThatFailsToAnswerEndsTheCommandWithAnError() throws Exception {
        // The range is typed first so the show command passes its input check and reaches the
        // socket.
        type(R.id.txtfromTestS, "1");
        type(R.id.txttoTestS, "2");
        // An empty answer means the server reads each command and never replies.
        try (BrokenTester silent = new BrokenTester(new byte[0])) {
            rejoin(silent.server.getLocalPort());
            click(R.id.btnNumberOfTest);
            waitForToastStarting("Error - ");
            click(R.id.btnShowTest);
            // The show command reports a failure as "Read Socket Error - ", the other commands as
            // "Error - ".
            waitForToastStarting("Read Socket Error - ");
        }
        // A null answer closes the link right after the command.
        try (BrokenTester hangingUp = new BrokenTester(null)) {
            rejoin(hangingUp.server.getLocalPort());
            click(R.id.btnSetRtc);
            waitForToastStarting("Error - ");
        }
        // A short four-byte answer checks that a partial reply also ends in an error and opens no
        // dialog.
        try (BrokenTester halfAnswering = new BrokenTester(new byte[]{0x11, 0x12, 0x01, 0})) {
            rejoin(halfAnswering.server.getLocalPort());
            click(R.id.btnShowTest);
            waitForToastStarting("Read Socket Error - ");
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aSecondCommandWhileTheFirstWaitsKeepsItsOwnLink() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The default handler is JVM-wide, so crashes on the app's background threads are
        // collected here and the old handler is restored in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try (BrokenTester silent = new BrokenTester(new byte[0])) {
            rejoin(silent.server.getLocalPort());
            click(R.id.btnNumberOfTest);
            // Waits until the first command has reached the silent server before starting a second
            // one.
            App.waitFor(() -> silent.commanded.size() == 1);
            click(R.id.btn_ReadSocket);
            waitForToastStarting("Error - ");
            // The pause gives a crashing background thread time to report before the check.
            Thread.sleep(300);
            assertEquals(List.of(), crashes);
            // clientSocket is private and is read by reflection: the second command must not have
            // closed the socket the app holds.
            assertFalse(((Socket) ReflectionHelpers.getField(activity, "clientSocket")).isClosed());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void sampleReportShowsFiveRecords() {
        // The device holds only four records, yet this report has five rows, numbered up to 5.
        click(R.id.btn_test2);
        Dialog dialog = reportDialog();
        assertEquals(5, ((ListView) dialog.findViewById(R.id.List)).getAdapter().getCount());
        assertTrue(row(dialog, 4).startsWith("Test # 5\nDate: 1398/"));
    }
}
