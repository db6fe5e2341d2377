/* Stand-in for the Xuggler video library (not on Maven Central): hands on to JCodec. */
package com.xuggle.mediatool;

import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IRational;
import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

public class ToolFactory {

    public static IMediaWriter makeWriter(String path) {
        return new JCodecWriter(path);
    }

    // Encodes the frames as H.264 (in an MP4 container, whatever the file's name) at the stream's
    // size and frame rate. JCodec places the frames one after another at that rate, so the
    // timestamps are not used: the caller gives one frame each 1/rate seconds.
    private static class JCodecWriter implements IMediaWriter {

        private final String path;
        private SeekableByteChannel channel;
        private AWTSequenceEncoder encoder;
        private int width;
        private int height;

        JCodecWriter(String path) {
            this.path = path;
        }

        public int addVideoStream(int inputIndex, int streamId, ICodec.ID codecId, IRational frameRate, int width, int height) {
            try {
                this.width = width;
                this.height = height;
                channel = NIOUtils.writableChannel(new File(path));
                encoder = new AWTSequenceEncoder(channel, Rational.R(frameRate.getNumerator(), frameRate.getDenominator()));
                return 0;
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        public void encodeVideo(int streamIndex, BufferedImage image, long timeStamp, TimeUnit timeUnit) {
            try {
                if (image.getWidth() != width || image.getHeight() != height) {
                    BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
                    Graphics2D graphics = scaled.createGraphics();
                    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    graphics.drawImage(image, 0, 0, width, height, null);
                    graphics.dispose();
                    image = scaled;
                }
                encoder.encodeImage(image);
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        public void close() {
            try {
                encoder.finish();
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            } finally {
                NIOUtils.closeQuietly(channel);
            }
        }
    }
}
