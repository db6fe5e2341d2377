/* Stand-in for the maker's separate library (art.library): the answer of a request (value, mime and file name). */
package art.library.interop;

public class InteropResponse {

    public Object value;
    public String mime;
    public String name;
    public boolean flag;

    // Bytes go out as a binary file, anything else as JSON.
    public InteropResponse(Object value) {
        this(value, (value instanceof byte[]) ? "application/octet-stream" : "application/json", false);
    }

    public InteropResponse(Object value, boolean flag) {
        this(value, (value instanceof byte[]) ? "application/octet-stream" : "application/json", flag);
    }

    public InteropResponse(Object value, String mime, boolean flag) {
        this.value = value;
        this.mime = mime;
        this.flag = flag;
    }
}
