/* Stand-in for the maker's separate library (art.library): JSON serialization with one Jackson ObjectMapper. */
package art.library.interop.serialization;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.File;
import java.util.Objects;

public class Serialization {

    // Public fields and explicit Jackson annotations make the JSON; getters are not properties,
    // and properties the class does not know are ignored.
    private static final ObjectMapper mapper = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(MapperFeature.AUTO_DETECT_GETTERS)
            .disable(MapperFeature.AUTO_DETECT_IS_GETTERS)
            .build();

    public static <T> T deserialize(Class<T> type, String json) throws SerializationException {
        try {
            return mapper.readValue(json, type);
        } catch (Exception e) {
            throw new SerializationException(e.getMessage(), e);
        }
    }

    public static <T> T deserialize(Class<T> type, byte[] json) throws SerializationException {
        try {
            return mapper.readValue(json, type);
        } catch (Exception e) {
            throw new SerializationException(e.getMessage(), e);
        }
    }

    public static <T> T deserialize(Class<T> type, File file) throws SerializationException {
        try {
            return mapper.readValue(file, type);
        } catch (Exception e) {
            throw new SerializationException(e.getMessage(), e);
        }
    }

    public static String toString(Object o) throws SerializationException {
        try {
            return mapper.writeValueAsString(o);
        } catch (Exception e) {
            throw new SerializationException(e.getMessage(), e);
        }
    }

    public static String toPrettyString(Object o) throws SerializationException {
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(o);
        } catch (Exception e) {
            throw new SerializationException(e.getMessage(), e);
        }
    }

    // A deep copy: the object written as JSON and read back into its own class.
    public static Object clone(Object o) {
        if (o == null) return null;
        try {
            return mapper.readValue(mapper.writeValueAsBytes(o), o.getClass());
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    // Two objects are equal when their JSON is.
    public static boolean equals(Object a, Object b) {
        return Objects.equals(mapper.valueToTree(a), mapper.valueToTree(b));
    }
}
