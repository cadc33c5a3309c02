import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The drawing tests' host: MicroEmulator's headless device (images, graphics, fonts) and the
 * game's canvas, which reads the built resources and texts, prepared as at the game's start; then
 * a blank image to draw on.
 */
final class DrawDevice {
    static final int WHITE = 0xffffff;

    static synchronized void start() throws Exception {
        // The device is built once per JVM. Later starts only reset the canvas's controller and
        // prepare again.
        if (DeviceFactory.getDevice() == null) {
            Headless headless = new Headless();
            // Headless keeps its emulator in a private field, so reflection is used to start it
            // with these arguments.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            List<String> args = new ArrayList<String>();
            args.add("--rms");
            // In-memory record stores, so drawing tests write no files.
            args.add("memory");
            ((Common) field.get(headless)).initParams(args,
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        MainGameCanvas.setController(null);
        DCmDollars.prepare();
    }

    /** A white image whose graphics the game's graphics context draws on. */
    static Image canvas(int width, int height) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(WHITE);
        g.fillRect(0, 0, width, height);
        // From here the game's graphics context draws on this image, until the next canvas.
        MainGameCanvas.getGraphicsContext().begin(g);
        return image;
    }

    /** The colour of one pixel. */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops alpha so pixels compare with WHITE.
        return rgb[0] & 0xffffff;
    }

    private DrawDevice() {
    }
}
