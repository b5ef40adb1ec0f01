// Stand-in for androidx.viewbinding (the view-binding runtime), which the registry does not serve.
package androidx.viewbinding;

import android.view.View;

/** A generated binding: the root view of the layout it binds. */
public interface ViewBinding {
    View getRoot();
}
