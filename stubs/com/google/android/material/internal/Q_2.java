// Stand-in for Material's internal relative padding under its shrunk name: start, top, end, bottom.
package com.google.android.material.internal;

public class Q_2 {
    public int a;
    public int b;
    public int c;
    public int d;
}
