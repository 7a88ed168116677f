/*
 * Checks the warnings a stored vehicle raises when its tire sensor advertises a bad reading: the
 * alarm dialog, ringtone and vibration, an SMS to each number and an e-mail. It also checks that a
 * second alarm on the same day repeats only the dialog. The mail goes to a GreenMail SMTP server
 * on a free local port, which GmailSender uses because each test sets mail.smtp.host and
 * mail.smtp.port and clears them afterwards. Robolectric's shadows record the SMS, vibrator and
 * media players. messageRules calls App's send methods directly to cover the cases that send
 * nothing.
 */
package com.galmetix.tpms;

import static com.galmetix.tpms.Fixtures.store;
import static com.galmetix.tpms.Fixtures.stored;
import static com.galmetix.tpms.Fixtures.vehicle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.galmetix.tpms.entity.VehicleInfo;
import com.galmetix.tpms.global.App;
import com.galmetix.tpms.host.Host;
import com.galmetix.tpms.host.TpmsSensor;
import com.galmetix.tpms.ui.MainUI_TPMS;
import com.galmetix.tpms.util.DataOperator_TPMS;
import com.galmetix.tpms.util.GmailSender;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.time.Duration;
import javax.mail.AuthenticationFailedException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * Stored as the vehicle's first sensor address, so readings advertised under it belong to tire
     * 1.
     */
    private static final String SENSOR = "AA:BB:CC:DD:EE:01";

    private GreenMail smtp;

    @Before
    public void startSmtpServer() {
        // The server's one login matches the mailbox account and password that watchedCar stores,
        // so authentication succeeds unless a test changes them.
        smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
                .withConfiguration(GreenMailConfiguration.aConfig().withUser("owner@example.com", "owner@example.com", "secret"));
        smtp.start();
        // Every MediaPlayer created from here on is collected, which lets ringing check whether
        // any of them is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
    }

    @After
    public void stopSmtpServer() {
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
        smtp.stop();
    }

    /**
     * Stores a four-wheel vehicle and returns the stored copy with its id. It has a goal pressure
     * on tire 1, sound and vibration on, two phone numbers, a mail account and recipient, and
     * SENSOR on tire 1.
     */
    private static VehicleInfo watchedCar() {
        VehicleInfo car = vehicle("Car", App.VEHICLE_TYPE_4_WHEELS, App.PRESSURE_UNIT_PSI, App.TEMPERATURE_UNIT_C);
        car.setGoal_pressure_tire_1("32");
        car.setWarning_audio(1);
        car.setWarning_vibration(1);
        car.setMobile_number_1("5550101");
        car.setMobile_number_2("5550102");
        car.setMailbox_account("owner@example.com");
        car.setMailbox_pwd("secret");
        car.setMailbox_addr_1("fleet@example.com");
        car.setVehicle_mac_1(SENSOR);
        return store(car);
    }

    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    /** The media players made since the test began: the ringtone plays through one. */
    private final List<MediaPlayer> players = new ArrayList<>();

    private boolean ringing() {
        return players.stream().anyMatch(MediaPlayer::isPlaying);
    }

    private static boolean vibrating() {
        return shadowOf((Vibrator) App.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /** The alarm dialog, an SMS to each number and the e-mail, each with the warning text. */
    private void assertWarned(String warning) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(warning, shadowOf(dialog).getMessage().toString());
        App app = App.getApplication();
        String text = app.getString(R.string.warning_title) + "(Car)" + warning;
        // The shadow keeps only the last text sent, so the second number is checked here and the
        // first through the pending intent made for it.
        assertEquals("5550102", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(text, sms().getLastSentTextMessageParams().getText());
        // FLAG_NO_CREATE returns null unless a broadcast PendingIntent with that action already
        // exists, so a non-null result shows the send to the first number was set up.
        assertNotNull("a message went to the first number too", PendingIntent.getBroadcast(app, 0,
                new Intent("SMS_SENT_To_5550101"), PendingIntent.FLAG_NO_CREATE));

        // The e-mail is sent from a started service, so nothing reaches the server until the
        // started services run.
        Host.runStartedServices();
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        // The mail's subject is the warning title alone and its body leaves the title out, while
        // the SMS text joins the title, the bracketed vehicle name and the warning.
        assertEquals(app.getString(R.string.warning_title), mail.getSubject());
        assertEquals("fleet@example.com", mail.getAllRecipients()[0].toString());
        assertEquals("(Car)" + warning, GreenMailUtil.getBody(mail));
    }

    @Test
    public void pressureAlarmWarnsOnceADay() throws Exception {
        VehicleInfo car = watchedCar();
        MainUI_TPMS screen = Host.launch().get();
        TpmsSensor sensor = new TpmsSensor(SENSOR, 1, 400, 25, 100);
        sensor.advertise();
        Host.idle();

        // This reading gives the pressure-too-high warning, and today's date is stored as the
        // row's SMS sent date.
        assertWarned(screen.getString(R.string.warning_pressure_too_high));
        assertTrue(vibrating());
        assertTrue(ringing());
        assertEquals(DataOperator_TPMS.getCurrentDate(), stored(car.getId()).getSms_warning_sent_date());

        // The dialog's negative button silences both the vibration and the ringtone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(vibrating());
        assertFalse(ringing());

        // The next alarm cycle, the same day: the dialog again, no messages.
        sms().clearLastSentTextMessageParams();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        sensor.advertise();
        Host.idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(sms().getLastSentTextMessageParams());
        // No service was started either, so no e-mail went out.
        assertNull(shadowOf(App.getApplication()).peekNextStartedService());
    }

    @Test
    public void lowBatteryAlarm() throws Exception {
        watchedCar();
        MainUI_TPMS screen = Host.launch().get();
        // A different reading from the same sensor gives the battery-low warning. Tire 1's battery
        // icon then shows battery_20 with an animation attached.
        new TpmsSensor(SENSOR, 1, 320, 25, 40).advertise();
        Host.idle();

        assertWarned(screen.getString(R.string.warning_battery_low));
        ImageView battery = screen.findViewById(R.id.imgView_battery_1);
        assertEquals(R.drawable.battery_20, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertNotNull("the battery icon flashes", battery.getAnimation());
    }

    @Test
    public void messageRules() throws Exception {
        Host.launch();
        App app = App.getApplication();
        VehicleInfo car = vehicle("Car", App.VEHICLE_TYPE_4_WHEELS, App.PRESSURE_UNIT_PSI, App.TEMPERATURE_UNIT_C);
        // The send methods read the current vehicle, so this unsaved one is set directly instead
        // of being stored.
        App.gCurrent_vehicle_info = car;

        // Numbers of 3 characters and addresses under 5 are skipped.
        car.setMobile_number_1("555");
        car.setMailbox_account("owner@example.com");
        car.setMailbox_pwd("secret");
        car.setMailbox_addr_1("a@b");
        assertFalse(App.sendSmsWarning(App.WARNING_TYPE_PRESSURE_LOW));
        assertNull(sms().getLastSentTextMessageParams());
        // A three-character recipient fails first, then a three-character account with a valid
        // recipient fails too, and neither starts a service.
        assertFalse(App.sendEmailWarning(App.WARNING_TYPE_PRESSURE_LOW));
        car.setMailbox_account("o@b");
        car.setMailbox_addr_1("fleet@example.com");
        assertFalse(App.sendEmailWarning(App.WARNING_TYPE_PRESSURE_LOW));
        assertNull(shadowOf(app).peekNextStartedService());

        // The body names the vehicle and the warning; other types name the vehicle alone.
        car.setMailbox_account("owner@example.com");
        int[] types = {App.WARNING_TYPE_PRESSURE_HIGH, App.WARNING_TYPE_PRESSURE_LOW,
                App.WARNING_TYPE_BATTERY_LOW, App.WARNING_TYPE_TPMS_NOT_FOUND};
        String[] bodies = {app.getString(R.string.warning_pressure_too_high), app.getString(R.string.warning_pressure_too_low),
                app.getString(R.string.warning_battery_low), ""};
        for (int i = 0; i < types.length; i++) {
            assertTrue(App.sendEmailWarning(types[i]));
            Host.runStartedServices();
            // Each send starts its own service and adds one mail, so after send i the server holds
            // i + 1 messages.
            assertTrue(smtp.waitForIncomingEmail(5000, i + 1));
            assertEquals("(Car)" + bodies[i], GreenMailUtil.getBody(smtp.getReceivedMessages()[i]));
        }

        // A login that the server refuses fails the send.
        try {
            // GmailSender is called directly with a wrong password; the server refuses the login,
            // and Transport.send throws AuthenticationFailedException.
            new GmailSender("owner@example.com", "wrong").sendMail("s", "b", "owner@example.com", "fleet@example.com");
            fail("sent with a refused login");
        } catch (AuthenticationFailedException expected) {
        }

        // No network, no SIM: a toast each, nothing sent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(App.sendEmailWarning(App.WARNING_TYPE_PRESSURE_LOW));
        assertEquals(app.getString(R.string.toast_no_internet_connection), ShadowToast.getTextOfLatestToast());
        car.setMobile_number_1("5550101");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(App.sendSmsWarning(App.WARNING_TYPE_PRESSURE_LOW));
        assertEquals(app.getString(R.string.toast_pls_insert_simcard), ShadowToast.getTextOfLatestToast());
        assertNull(sms().getLastSentTextMessageParams());
    }
}
