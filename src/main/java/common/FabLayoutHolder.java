/*
 * Shared holder whose two untyped fields, target and fallback, are read as different types
 * depending on the method called. As a FabSize, target is an ExtendedFloatingActionButton and
 * fallback another FabSize used when the parent cannot give a size. getBackend reads fallback as a
 * Context and caches a name map in target. get() reads both fields as ValueProviders and builds a
 * BackendRegistry. onApplyWindowInsets reads target as the stored RelativePadding and fallback as
 * the listener to call. Every method casts its fields, so an instance must be built with the pair
 * its caller will use, or a ClassCastException follows.
 */
package common;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Rect;
import android.os.BaseBundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.datatransport.cct.CctBackendFactory;
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.internal.ViewUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import fab.FabSize;
import inject.Factory;
import provide.ValueProvider;
import supply.Supplier;
import transport.BackendContext;
import transport.BackendRegistry;

public final class FabLayoutHolder implements Factory, Supplier, FabSize, OnApplyWindowInsetsListener {

    public Object target;
    public Object fallback;

    /**
     * kind 7 starts both fields as Rects, kind 5 sets fallback to "" and target to an ArrayList,
     * kind 6 sets only target to a HashMap, and any other kind leaves both null.
     */
    public FabLayoutHolder(int kind) {
        switch (kind) {
            case 7:
                this.target = new Rect();
                this.fallback = new Rect();
                break;
            case 5:
                this.fallback = "";
                this.target = new ArrayList<>();
                break;
            case 6:
                this.target = new HashMap<>();
                // getBackend treats any non-null target as its finished map, so an instance made
                // with kind 6 looks names up in this empty map.
                break;
            default:
                break;
        }
    }

    /**
     * A call with a View as first argument resolves to this more specific overload, which puts the
     * View in target.
     */
    public FabLayoutHolder(View target, Object fallback) {
        this.target = target;
        this.fallback = fallback;
    }

    /**
     * The argument order is the reverse of the overload above: the first argument becomes
     * fallback.
     */
    public FabLayoutHolder(Object fallback, Object target) {
        this.fallback = fallback;
        this.target = target;
    }

    public FabLayoutHolder() {}

    @Override
    public final int getPaddingEnd() {
        // Returns the button's stored extended end padding directly.
        return ((ExtendedFloatingActionButton) this.target).extendedPaddingEnd;
    }

    @Override
    public final int getPaddingStart() {
        return ((ExtendedFloatingActionButton) this.target).extendedPaddingStart;
    }

    @Override
    public final int getWidth() {
        // Defers to the fallback FabSize when there is no parent view or the parent wraps its
        // content. In that case the parent's width depends on this button.
        if (!(((ExtendedFloatingActionButton) this.target).getParent() instanceof View)) {
            return ((FabSize) this.fallback).getWidth();
        }

        View view = (View) ((ExtendedFloatingActionButton) this.target).getParent();
        ViewGroup.LayoutParams parentLp = view.getLayoutParams();
        if (parentLp != null && parentLp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            return ((FabSize) this.fallback).getWidth();
        }

        // Example: a parent 400 wide with padding 16 and 16, and button margins 8 and 8, gives 400
        // - 16 - 32 = 352.
        int leftPadding = view.getPaddingLeft();
        int rightPadding = view.getPaddingRight();
        int horizontalInsets = leftPadding + rightPadding;

        int margins = 0;
        // Margins count only when the button's layout params carry them; otherwise they add
        // nothing.
        if (((ExtendedFloatingActionButton) this.target).getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ((ExtendedFloatingActionButton) this.target).getLayoutParams();
            if (lp != null) {
                margins = lp.leftMargin + lp.rightMargin;
            }
        }

        return view.getWidth() - margins - horizontalInsets;
    }

    @Override
    public final ViewGroup.LayoutParams getLayoutParams() {
        int height;
        // Width is always MATCH_PARENT. Height is originalHeight, except that 0 becomes
        // WRAP_CONTENT.
        if (((ExtendedFloatingActionButton) this.target).originalHeight == 0) {
            // With width fixed at MATCH_PARENT, an originalHeight of 0 becomes WRAP_CONTENT.
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            height = ((ExtendedFloatingActionButton) this.target).originalHeight;
        }
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }

    // Looks up a backend factory by name; on first use builds the name-to-class cache in target
    public final CctBackendFactory getBackend(String backName) {
        // The map is built once and kept in target. A failed build caches an empty map, so later
        // calls never retry and always return null.
        if (this.target == null) {
            // build cache
            Context applicationContext = (Context) this.fallback;
            BaseBundle backends;
            try {
                PackageManager pm = applicationContext.getPackageManager();
                if (pm == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.");
                    backends = null;
                } else {
                    ComponentName component = new ComponentName(
                            applicationContext,
                            TransportBackendDiscovery.class
                    );
                    // Reads the meta-data declared on the TransportBackendDiscovery service
                    // component; NameNotFoundException is thrown if that component is not
                    // declared.
                    ServiceInfo serviceInfo = pm.getServiceInfo(component, PackageManager.GET_META_DATA);
                    if (serviceInfo == null) {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.");
                        backends = null;
                    } else {
                        backends = serviceInfo.metaData;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("BackendRegistry", "Application info not found.");
                backends = null;
            }

            Map<String, String> discovered;
            if (backends == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.");
                discovered = Collections.emptyMap();
            } else {
                discovered = new HashMap<>();
                for (String key : backends.keySet()) {
                    Object value = backends.get(key);
                    // Only String values under keys starting with "backend:" count. For example,
                    // "backend:x" with value "p, ,q," maps "p" and "q" to "x". Empty parts are
                    // dropped, and with duplicate entries the last key iterated wins.
                    if (value instanceof String && key.startsWith("backend:")) {
                        String[] classNames = ((String) value).split(",", -1);
                        for (String className : classNames) {
                            String trimmed = className.trim();
                            if (!trimmed.isEmpty()) {
                                discovered.put(trimmed, key.substring("backend:".length()));
                            }
                        }
                    }
                }
            }
            this.target = discovered;
        }

        // The value mapped to backName is the class name passed to Class.forName below; an unknown
        // backName returns null.
        String name = (String) ((Map<?, ?>) this.target).get(backName);
        if (name == null) {
            return null;
        }

        // Needs a no-argument constructor. Each of the five caught reflection failures is logged
        // and ends in the null return below.
        try {
            return (CctBackendFactory)
                    Class.forName(name)
                            .asSubclass(CctBackendFactory.class)
                            .getDeclaredConstructor()
                            .newInstance();
        } catch (ClassNotFoundException e) {
            Log.w("BackendRegistry", "Class " + name + " is not found.", e);
        } catch (IllegalAccessException e) {
            Log.w("BackendRegistry", "Could not instantiate " + name + ".", e);
        } catch (InstantiationException e) {
            Log.w("BackendRegistry", "Could not instantiate " + name + ".", e);
        } catch (NoSuchMethodException e) {
            Log.w("BackendRegistry", "Could not instantiate " + name, e);
        } catch (InvocationTargetException e) {
            Log.w("BackendRegistry", "Could not instantiate " + name, e);
        }
        return null;
    }

    @Override
    public final Object get() {
        // The providers are read on every call, so each get() builds a new BackendRegistry rather
        // than reusing one.
        Context context = (Context) ((ValueProvider) this.fallback).get();
        Object backendContext = ((ValueProvider) this.target).get();
        return new BackendRegistry(
                context,
                (BackendContext) backendContext
        );
    }


    @Override
    public final int getHeight() {
        // When originalHeight is MATCH_PARENT, the parent's inner height is computed the same way
        // as in getWidth. A missing parent, or one that wraps its content, defers to fallback.
        if (((ExtendedFloatingActionButton) this.target).originalHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
            if (!(((ExtendedFloatingActionButton) this.target).getParent() instanceof View)) {
                return ((FabSize) this.fallback).getHeight();
            }

            View view = (View) ((ExtendedFloatingActionButton) this.target).getParent();
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams != null && layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                return ((FabSize) this.fallback).getHeight();
            }

            int topPadding = view.getPaddingTop();
            int bottomPadding = view.getPaddingBottom();
            int verticalInsets = topPadding + bottomPadding;

            int margins = 0;
            if (((ExtendedFloatingActionButton) this.target).getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ((ExtendedFloatingActionButton) this.target)
                        .getLayoutParams();
                if (lp != null) {
                    margins = lp.topMargin + lp.bottomMargin;
                }
            }

            // Example: a parent 800 tall with padding 24 and 24, and button margins 16 and 16,
            // gives 800 - 48 - 32 = 720.
            return view.getHeight() - margins - verticalInsets;
        }

        // Any originalHeight other than 0 and WRAP_CONTENT is returned as the height; those two
        // defer to fallback.
        if (((ExtendedFloatingActionButton) this.target).originalHeight != 0
                && ((ExtendedFloatingActionButton) this.target).originalHeight != ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Example: an originalHeight of 120 returns 120. MATCH_PARENT never reaches this
            // point, because it is handled above.
            return ((ExtendedFloatingActionButton) this.target).originalHeight;
        }

        return ((FabSize) this.fallback).getHeight();
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        ViewUtils.OnApplyWindowInsetsListener listener = (ViewUtils.OnApplyWindowInsetsListener) this.fallback;
        ViewUtils.RelativePadding initialPadding = (ViewUtils.RelativePadding) this.target;

        // The listener receives a fresh copy of the stored padding on each dispatch, so its
        // changes never alter the initial padding kept in target.
        return listener.onApplyWindowInsets(view, insets, new ViewUtils.RelativePadding(initialPadding));
    }
}
