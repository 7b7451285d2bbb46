package com.seltarix.icm.csdlxy;

import android.content.ComponentName;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.seltarix.icm.push.DeviceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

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

    /** The camera sees the picture FILE (console: camera FILE): the next preview frame (NV21) of the camera the app opened. */
    public static void camera(File file) throws Exception {
        Camera camera = PhoneCamera.opened;
        if (camera == null || shadowOf(camera).isReleased() || !shadowOf(camera).isPreviewing()) {
            throw new IllegalStateException("no camera preview is on");
        }
        BufferedImage image = ImageIO.read(file);
        int w = image.getWidth();
        int h = image.getHeight();
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < w * h; i++) {
            int rgb = image.getRGB(i % w, i / w);
            frame[i] = (byte) ((((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000);
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(w, h);
        camera.setParameters(parameters);
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** Robolectric's camera, remembering the one the app opened last. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        public static Camera opened;

        @Implementation
        protected static Camera open() {
            return opened = ShadowCamera.open();
        }
    }

    /** A SurfaceView gets its surface when it is attached to the shown window, as on the phone. */
    @Implements(SurfaceView.class)
    public static class PhoneSurface extends ShadowSurfaceView {

        @Implementation
        protected void onAttachedToWindow() {
            for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(getFakeSurfaceHolder().getCallbacks())) {
                c.surfaceCreated(getFakeSurfaceHolder());
            }
        }
    }
}
