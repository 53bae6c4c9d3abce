package fab;

import android.view.ViewGroup;

/**
 * The size an extended floating action button takes, with the padding at its two ends.
 */
public interface FabSize {
    int getPaddingEnd();
    int getPaddingStart();
    int getWidth();
    ViewGroup.LayoutParams getLayoutParams();
    int getHeight();
}
