// Stand-in for the phone's camera under Robolectric, whose own shadow hands the JPEG callback an
// empty array: takePicture hands it the bytes of the picture in front of the lens, the image file
// that the start or a test puts there, and open fails while another app holds the camera.
// Registered in robolectric.properties.
package device;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    /**
     * The picture in front of the lens; with none, the JPEG is empty.
     */
    public static File lens;

    /**
     * Another app holds the camera: open fails, as a phone's does.
     */
    public static boolean busy;

    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open() {
        if (busy)
            throw new RuntimeException("Fail to connect to camera service");
        return ShadowCamera.open();
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        stopPreview();
        if (shutter != null)
            shutter.onShutter();
        // Unlike Android's Camera, which calls the raw callback, with null data when no buffer is
        // set, this never calls it.
        if (jpeg == null)
            return;
        try {
            jpeg.onPictureTaken(lens == null ? new byte[0] : Files.readAllBytes(lens.toPath()), camera);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
