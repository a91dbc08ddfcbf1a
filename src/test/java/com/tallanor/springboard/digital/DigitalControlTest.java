package com.tallanor.springboard.digital;

import static java.util.Arrays.asList;

import android_serialport_api.SerialPortController;

import com.tallanor.springboard.Recorder;
import com.tallanor.springboard.control.Coil_info;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The price display through DigitalControl against the display stand-in, which keeps what each slot shows. */
@RunWith(RobolectricTestRunner.class)
public class DigitalControlTest {
    @Test
    public void showsThePricesOnTheSlotsAsked() {
        SerialPortController display = SerialPortController.getInstance();
        DigitalControl.getInstance().restartThread();
        // its looper starts on its own thread
        Recorder.pump(Duration.ofSeconds(2));

        DigitalControl.getInstance().showPrice(5, "2.50");
        // Waits until slot 5 shows the price. Wrong text fails after 200 s of looper time.
        Recorder.pumpUntil(() -> "2.50".equals(display.getDisplayText(5)));

        DigitalControl.getInstance().updateCoilInfos(asList(new Coil_info(6, "1.2"), new Coil_info(7, "3")), null);
        // Both slots must show their prices in one check. The text is shown as given, "3" and not
        // "3.00".
        Recorder.pumpUntil(() -> "1.2".equals(display.getDisplayText(6)) && "3".equals(display.getDisplayText(7)));
    }
}
