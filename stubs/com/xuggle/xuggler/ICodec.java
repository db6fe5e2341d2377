/* Stand-in for the Xuggler video library (not on Maven Central): the codec identifiers used. */
package com.xuggle.xuggler;

public class ICodec {

    public enum ID { CODEC_ID_H264 }
}
