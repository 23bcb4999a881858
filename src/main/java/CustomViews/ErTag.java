package CustomViews;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The ear-tag input: digits only; a whole tag has 15 of them.
 */
public class ErTag extends EditText {

    public ErTag(Context context) {
        this(context, null);
    }

    public ErTag(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setEms(10);
    }

    public String GetErTag() {
        return getText().toString().trim();
    }
}
