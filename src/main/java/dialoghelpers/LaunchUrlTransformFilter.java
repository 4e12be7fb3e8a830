package dialoghelpers;

import android.text.util.Linkify;

import java.util.regex.Matcher;

/** Makes the matched word link to a fixed address. */
public final class LaunchUrlTransformFilter implements Linkify.TransformFilter {

    public final String url;

    public LaunchUrlTransformFilter(String url) {
        this.url = url;
    }

    @Override
    public String transformUrl(Matcher match, String text) {
        return url;
    }
}
