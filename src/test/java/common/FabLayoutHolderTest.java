/*
 * Robolectric tests for FabLayoutHolder, which takes a different role depending on which
 * constructor builds it: it sizes an extended FAB against its parent, resolves transport backends
 * by name, supplies BackendRegistry objects, or wraps a window-insets listener. The two sizing
 * tests share the size holder over the fab field. JUnit makes a new test instance for each method,
 * so button fields set in one test don't carry into the next. Widths fall back to the fixed 99 of
 * the wrapping size when the button has no parent or the parent wraps its own content.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.WindowInsetsCompat;

import com.google.android.datatransport.cct.CctBackendFactory;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.internal.ViewUtils;

import fab.FabSize;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import provide.ValueProvider;
import transport.BackendContext;
import transport.BackendRegistry;

@RunWith(RobolectricTestRunner.class)
public class FabLayoutHolderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ExtendedFloatingActionButton fab = new ExtendedFloatingActionButton(app);
    /** The wrapping size that the holder defers to: 99 each way. */
    private final FabSize wrapping = new FabSize() {
        public int getPaddingEnd() { return 0; }
        public int getPaddingStart() { return 0; }
        public int getWidth() { return 99; }
        public ViewGroup.LayoutParams getLayoutParams() { return null; }
        public int getHeight() { return 99; }
    };
    private final FabLayoutHolder size = new FabLayoutHolder(fab, wrapping);

    @Test
    public void sizeFillsTheParentLessPaddingAndMargins() {
        fab.extendedPaddingStart = 12;
        fab.extendedPaddingEnd = 20;
        fab.originalHeight = -1;
        FrameLayout parent = new FrameLayout(app);
        parent.setPadding(16, 4, 16, 6);
        FrameLayout.LayoutParams margins = new FrameLayout.LayoutParams(10, 10);
        margins.setMargins(8, 1, 8, 2);
        parent.addView(fab, margins);
        parent.layout(0, 0, 400, 300);

        // Width is 400 less parent padding 16+16 less margins 8+8 = 352. Height is 300 less
        // padding 4+6 less margins 1+2 = 287, with originalHeight at -1. The paddings are the
        // button's own extended paddings, passed through unchanged.
        assertEquals(352, size.getWidth());
        assertEquals(287, size.getHeight());
        assertEquals(12, size.getPaddingStart());
        assertEquals(20, size.getPaddingEnd());

        // Once the parent's own layout params wrap content (-2), both dimensions come from the
        // wrapping size instead of the parent's bounds.
        parent.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        assertEquals(99, size.getWidth());
        assertEquals(99, size.getHeight());
    }

    @Test
    public void sizeWithoutParentAndByHeightField() {
        // With no parent, width and every non-positive originalHeight tried here (-1, 0, -2) give
        // the wrapping 99. Only a positive height is used as it stands.
        fab.originalHeight = -1;
        assertEquals(99, size.getWidth());
        assertEquals(99, size.getHeight());
        fab.originalHeight = 0;
        assertEquals(99, size.getHeight());
        // A height of 0 yields WRAP_CONTENT (-2) in the built layout params.
        assertEquals(-2, size.getLayoutParams().height);
        fab.originalHeight = -2;
        assertEquals(99, size.getHeight());
        fab.originalHeight = 56;
        assertEquals(56, size.getHeight());
        // A fixed positive height yields MATCH_PARENT (-1) width together with that height.
        ViewGroup.LayoutParams params = size.getLayoutParams();
        assertEquals(-1, params.width);
        assertEquals(56, params.height);
    }

    @Test
    public void backendsComeFromTheManifestOnce() {
        // Built from a Context and null, the holder looks backend factories up by name, and an
        // unknown name gives null rather than an error.
        FabLayoutHolder backends = new FabLayoutHolder(app, null);
        assertTrue(backends.getBackend("cct") instanceof CctBackendFactory);
        assertNull(backends.getBackend("unknown"));

        // With fallback cleared, target must already hold the single cct entry, and the lookup
        // still works from it alone.
        backends.fallback = null;
        assertEquals(Map.of("cct", CctBackendFactory.class.getName()), backends.target);
        assertTrue(backends.getBackend("cct") instanceof CctBackendFactory);
    }

    @Test
    public void supplierBuildsRegistryFromCurrentValues() {
        // The one-slot array lets the lambda return a context that is swapped in later, so each
        // get() reads the current value.
        BackendContext[] current = {new BackendContext() {}};
        FabLayoutHolder supplier = new FabLayoutHolder((ValueProvider) () -> app,
                (ValueProvider) () -> current[0]);
        // Each get() builds a new registry from the providers' values at call time, so the second
        // registry carries the replaced context.
        BackendRegistry first = (BackendRegistry) supplier.get();
        current[0] = new BackendContext() {};
        BackendRegistry second = (BackendRegistry) supplier.get();

        assertSame(current[0], second.backendContext);
        assertTrue(first.backendContext != second.backendContext);
        assertTrue(second.get("cct") instanceof CctBackendFactory);
    }

    @Test
    public void insetsListenerGetsAFreshPaddingCopyEachPass() {
        // Start 1 and bottom 4 are recorded in seen as 1*10+4 = 14.
        ViewUtils.RelativePadding initial = new ViewUtils.RelativePadding(1, 0, 0, 4);
        List<Integer> seen = new ArrayList<>();
        FabLayoutHolder holder = new FabLayoutHolder((ViewUtils.OnApplyWindowInsetsListener) (view, insets, padding) -> {
            seen.add(padding.start * 10 + padding.bottom);
            padding.start += 5;
            return insets;
        }, initial);
        View view = new View(app);
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder().build();

        assertSame(insets, holder.onApplyWindowInsets(view, insets));
        holder.onApplyWindowInsets(view, insets);
        // Both passes record 14, so the listener's start += 5 only changed a copy. A shared
        // padding object would give 14 and then 64, and initial.start stays 1.
        assertEquals(List.of(14, 14), seen);
        assertEquals(1, initial.start);
    }
}
