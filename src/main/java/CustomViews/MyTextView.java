/*
 * A plain TextView subclass whose one constructor only passes the context on.
 */
package CustomViews;

import android.content.Context;
import android.widget.TextView;

public class MyTextView extends TextView {

    public MyTextView(Context context) {
        super(context);
    }
}
