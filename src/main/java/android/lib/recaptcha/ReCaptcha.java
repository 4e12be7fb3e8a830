/*
 * An ImageView subclass whose two constructors pass context, XML attributes and the default style
 * straight to ImageView. It also holds a map of extra string options, created empty.
 */
package android.lib.recaptcha;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

public class ReCaptcha extends ImageView {
    
    public ReCaptcha(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    

    public ReCaptcha(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private Map<String, String> additionalOptions = new HashMap<>();
}
