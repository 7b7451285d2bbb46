package com.seltarix.icm.csdlxy;

import android.content.ComponentName;

import com.seltarix.icm.csdlxy.activity.ScanQRcodeActivity;
import com.seltarix.icm.push.DeviceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/** The phone's part for the QR jobs, for the console and the tests: the push service the system runs, and the camera's preview. */
public class PhonePush {

    /** The system creates the push service, so that MainActivity's bindService gets its binder and messages are fetched. */
    public static ServiceController<DeviceService> startService() {
        ServiceController<DeviceService> service = Robolectric.buildService(DeviceService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DeviceService.class), service.get().onBind(null));
        return service;
    }

    /** The camera sees the picture FILE (console: camera FILE): its preview frame goes to the scanner; true when a code is read. */
    public static boolean camera(File file) throws Exception {
        BufferedImage image = ImageIO.read(file);
        int w = image.getWidth();
        int h = image.getHeight();
        byte[] y = new byte[w * h];
        for (int i = 0; i < y.length; i++) {
            int rgb = image.getRGB(i % w, i / w);
            y[i] = (byte) ((((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000);
        }
        return ScanQRcodeActivity.onPreviewFrame(y, w, h);
    }
}
