// Stands in for mediarouter-v7's MediaRouteSelector (not served): the control categories that a
// media router callback asks for.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {

    private final List<String> mCategories;

    private MediaRouteSelector(List<String> categories) {
        mCategories = categories;
    }

    /**
     * A route matches when it offers one of the categories asked for. A route category also
     * covers its narrower forms, "category/qualifier", as the cast category covers each receiver
     * application.
     */
    boolean matchesRoute(MediaRouter.RouteInfo route) {
        for (String wanted : mCategories) {
            for (String offered : route.mCategories) {
                if (wanted.equals(offered) || wanted.startsWith(offered + "/")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final class Builder {

        private final List<String> mCategories = new ArrayList<String>();

        public Builder addControlCategory(String category) {
            mCategories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<String>(mCategories));
        }
    }
}
