// Stand-in for Material's ExtendedFloatingActionButton, whose fields the code reads; in Material they
// are private. originalHeight: -1 fills the parent, 0 and -2 wrap.
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.widget.Button;

public class ExtendedFloatingActionButton extends Button {
    public int extendedPaddingStart;
    public int extendedPaddingEnd;
    public int originalHeight;

    public ExtendedFloatingActionButton(Context context) {
        super(context);
    }
}
