/*
 * Encodes the rectangle with javax.imageio, always reading the data as NV21, including for YUY2
 * images, which the platform encoder reads in their own layout.
 */
package stubs;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for the phone's JPEG encoder behind YuvImage.compressToJpeg, which Robolectric leaves
 * out (it writes nothing there): encodes the NV21 frame's rectangle with javax.imageio.
 */
@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {
    @RealObject
    private YuvImage mYuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] data = mYuvImage.getYuvData();
        int[] strides = mYuvImage.getStrides();
        int chromaStart = mYuvImage.getHeight() * strides[0];
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = data[y * strides[0] + x] & 0xff;
                int chroma = chromaStart + (y / 2) * strides[1] + (x & ~1);
                int v = (data[chroma] & 0xff) - 128;
                int u = (data[chroma + 1] & 0xff) - 128;
                int red = clamp(luma + 1.402 * v);
                int green = clamp(luma - 0.344 * u - 0.714 * v);
                int blue = clamp(luma + 1.772 * u);
                image.setRGB(x - rectangle.left, y - rectangle.top, (red << 16) | (green << 8) | blue);
            }
        }

        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream output = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(output);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
