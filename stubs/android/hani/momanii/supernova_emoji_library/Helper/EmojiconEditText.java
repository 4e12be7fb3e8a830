package hani.momanii.supernova_emoji_library.Helper;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Plain stand-in for SuperNova-Emoji's EmojiconEditText (published on JitPack only): an EditText
 * that shows emoji as the system draws them.
 */
public class EmojiconEditText extends androidx.appcompat.widget.AppCompatEditText {
    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
