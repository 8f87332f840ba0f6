/*
 * Serializable holder of a URL and optional string parameters, which IntentFactory combines into a
 * deep link.
 */
package transition;

import java.io.Serializable;
import java.util.Arrays;

public final class ShareTextPayload implements Serializable {


    private final String url;
    private String[] params;

    public ShareTextPayload(String url){
        this.url=url;
    }

    public final String[] getParams() {
        return params;
    }

    public final String getUrl() {
        return url;
    }

    public final void setParams(String[] params) {
        this.params = params;
    }

    @Override
    public String toString() {
        String result;
        // With params, the result is the url plus the array, for example "u , params = [a, b]".
        // Without params, a null url prints as <empty url>.
        if (this.params != null) {
            String paramsString = (Arrays.toString(this.params));
            result = this.url + " , params = " + paramsString;
        } else {
            result = this.url != null ? this.url : "<empty url>";
        }

        return result;
    }
}
