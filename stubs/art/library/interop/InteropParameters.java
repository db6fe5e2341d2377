/* Stand-in for the maker's separate library (art.library): the parameters of a request (query values and body). */
package art.library.interop;

import java.util.LinkedHashMap;
import java.util.Map;

public class InteropParameters {

    public Map<String, Object> parameters = new LinkedHashMap<>();
    public byte[] bodyContent;

    public Object getParameterValue(String name) {
        return parameters.get(name);
    }

    public boolean hasParameter(String name) {
        return parameters.containsKey(name);
    }

    public void addParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public byte[] getBodyContent() {
        return bodyContent;
    }

    public void setBodyContent(byte[] bodyContent) {
        this.bodyContent = bodyContent;
    }
}
