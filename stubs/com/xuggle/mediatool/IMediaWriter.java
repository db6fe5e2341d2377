/* Stand-in for the Xuggler video library (not on Maven Central): a writer of a video file. */
package com.xuggle.mediatool;

import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IRational;

import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

public interface IMediaWriter {

    int addVideoStream(int inputIndex, int streamId, ICodec.ID codecId, IRational frameRate, int width, int height);

    void encodeVideo(int streamIndex, BufferedImage image, long timeStamp, TimeUnit timeUnit);

    void close();
}
