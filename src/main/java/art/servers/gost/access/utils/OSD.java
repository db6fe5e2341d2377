/*
 * Stamps a text banner onto a detection image. The encoded bytes are decoded with ImageIO, and a
 * black band across the top gets white text with the detection time, device location, model and
 * serial. The picture is then re-encoded in its own format into the same image object. With a null
 * osd, or on any exception, the image comes back unchanged.
 */
package art.servers.gost.access.utils;

import art.library.model.devices.gost.access.information.AccessEnforcementInformation_OSD;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_Image;
import art.servers.gost.access.Shared;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;

import javax.imageio.ImageIO;

public class OSD {

    /**
     * Returns the object it was given; on success only its data field is replaced.
     */
    public static AccessEnforcement_Detection_Image osd(AccessEnforcement_Detection detection, AccessEnforcement_Detection_Image image, AccessEnforcementInformation_OSD osd) {
        try {
            if (osd != null) {

                // The date pattern, like the s/n label below, goes through Shared.getMessage, so
                // the printed format is whatever that lookup returns for this key.
                SimpleDateFormat formato1 = new SimpleDateFormat(Shared.getMessage("dd/MM/yyyy HH:mm:ss"));

                ByteArrayInputStream bis = new ByteArrayInputStream(image.data);
                // ImageIO.read returns null for a format it cannot decode, so getGraphics then
                // throws and the catch leaves the image as it was.
                BufferedImage bufferedimage = ImageIO.read(bis);
                bis.close();

                Graphics2D g2 = (Graphics2D) bufferedimage.getGraphics();

                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR);
                g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

                String text = " " + formato1.format(detection.timestamp) + " - " + detection.device.location + " - " + detection.device.model + ", " + Shared.getMessage("s/n") + " " + detection.device.serial;

                g2.setFont(new Font(osd.font, osd.type, osd.size));

                Rectangle2D rectangle = g2.getFont().getStringBounds(text, g2.getFontRenderContext());

                g2.setColor(Color.black);
                // The band spans the full width and exactly the text's bounding height, so a
                // bounds height of 18 gives a band from row 0 to row 18.
                g2.fill(new Rectangle2D.Double(0, 0, bufferedimage.getWidth(), rectangle.getHeight()));
                g2.setColor(Color.white);
                // getStringBounds puts y at minus the ascent, so drawing at -y makes the text top
                // touch row 0; with y = -14 the baseline sits at row 14.
                g2.drawString(text, (float) rectangle.getX(), (float) -rectangle.getY());

                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // Replaces the original bytes only after a successful write; an exception before
                // this, or a format no writer takes, keeps the unmodified data.
                if (ImageIO.write(bufferedimage, image.format, bos))
                    image.data = bos.toByteArray();

                bos.close();

            }
        } catch (Exception e) {
            // Do nothing
        }

        return image;
    }

}
