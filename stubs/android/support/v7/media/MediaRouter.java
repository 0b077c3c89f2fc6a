// Stands in for mediarouter-v7's MediaRouter (not served): one router per application whose routes
// are the default route (this phone) and the devices that a try or test switches on (addRoute).
// A callback hears of the routes that its selector matches: those added or removed, and route
// selection. Routes that are already there when it is added are not told again (getRoutes lists them).
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class MediaRouter {

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    private static final Map<Context, MediaRouter> sRouters = new WeakHashMap<Context, MediaRouter>();

    private final RouteInfo mDefaultRoute = new RouteInfo("DEFAULT_ROUTE", "Phone", new Bundle());
    private final List<RouteInfo> mRoutes = new ArrayList<RouteInfo>();
    private final Map<Callback, MediaRouteSelector> mCallbacks = new LinkedHashMap<Callback, MediaRouteSelector>();
    private RouteInfo mSelectedRoute = mDefaultRoute;

    public static synchronized MediaRouter getInstance(Context context) {
        Context app = context.getApplicationContext();
        MediaRouter router = sRouters.get(app);
        if (router == null) {
            router = new MediaRouter();
            sRouters.put(app, router);
        }
        return router;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback) {
        addCallback(selector, callback, 0);
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        mCallbacks.put(callback, selector);
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    /** The routes known now: the default route and the devices that are on. */
    public List<RouteInfo> getRoutes() {
        List<RouteInfo> routes = new ArrayList<RouteInfo>();
        routes.add(mDefaultRoute);
        routes.addAll(mRoutes);
        return routes;
    }

    public void selectRoute(RouteInfo route) {
        if (route == mSelectedRoute) {
            return;
        }
        RouteInfo old = mSelectedRoute;
        mSelectedRoute = route;
        for (Map.Entry<Callback, MediaRouteSelector> e : callbacks()) {
            if (e.getValue().matchesRoute(old)) {
                e.getKey().onRouteUnselected(this, old);
            }
        }
        for (Map.Entry<Callback, MediaRouteSelector> e : callbacks()) {
            if (e.getValue().matchesRoute(route)) {
                e.getKey().onRouteSelected(this, route);
            }
        }
    }

    /** A device comes on: its route is told to the callbacks that it matches. */
    public void addRoute(RouteInfo route) {
        mRoutes.add(route);
        for (Map.Entry<Callback, MediaRouteSelector> e : callbacks()) {
            if (e.getValue().matchesRoute(route)) {
                e.getKey().onRouteAdded(this, route);
            }
        }
    }

    /** A device goes off: it is unselected first if it was selected. */
    public void removeRoute(RouteInfo route) {
        if (route == mSelectedRoute) {
            selectRoute(mDefaultRoute);
        }
        mRoutes.remove(route);
        for (Map.Entry<Callback, MediaRouteSelector> e : callbacks()) {
            if (e.getValue().matchesRoute(route)) {
                e.getKey().onRouteRemoved(this, route);
            }
        }
    }

    // A copy, so that a callback may add or remove callbacks while it is told.
    private List<Map.Entry<Callback, MediaRouteSelector>> callbacks() {
        return new ArrayList<Map.Entry<Callback, MediaRouteSelector>>(mCallbacks.entrySet());
    }

    public static class RouteInfo {

        private final String mId;
        private final String mName;
        private final Bundle mExtras;
        final List<String> mCategories;

        public RouteInfo(String id, String name, Bundle extras, String... controlCategories) {
            mId = id;
            mName = name;
            mExtras = extras;
            mCategories = Arrays.asList(controlCategories);
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector.matchesRoute(this);
        }
    }

    public static abstract class Callback {

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }
}
