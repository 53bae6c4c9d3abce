// Stand-in for Material's ExtendedFloatingActionButton under the shrunk field names the code uses:
// w and x are its padding start and end, E its height (-1 fills the parent, 0 and -2 wrap).
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.widget.Button;

public class ExtendedFloatingActionButton extends Button {
    public int w;
    public int x;
    public int E;

    public ExtendedFloatingActionButton(Context context) {
        super(context);
    }
}
