// Stand-in for Material's internal insets listener under its shrunk name: it gets the view's
// initial padding as a Q_2 with each insets pass.
package com.google.android.material.internal;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

public interface P_2 {
    WindowInsetsCompat a(View view, WindowInsetsCompat insets, Q_2 initialPadding);
}
