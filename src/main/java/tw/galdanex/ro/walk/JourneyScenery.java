/*
 * Maps a route and its trip progress to one of nine scene names and asset keys, indexed as route
 * times three plus a stage. `after` works out which scene a session ends on when its steps may
 * finish the current trip and carry into later trips on a refreshed route.
 */
package tw.galdanex.ro.walk;

/** Nine scenery scenes, three per route; progress from 4800 on shows a route's third scene. */
public final class JourneyScenery{
    public static final String[]NAMES={"林緣草地","溪谷木橋","巨木營地","石板古道","遺跡石柱","古城祭壇","晴日郊道","河谷石橋","城門驛站"};
    public static final String[]ASSETS={"journey_forest_edge","journey_forest_bridge","journey_forest_camp","journey_ruins_road","journey_ruins_columns","journey_ruins_altar","journey_caravan_field","journey_caravan_bridge","journey_caravan_gate"};
    /**
     * Any index outside the nine entries falls back to scene 0.
     */
    public static int safe(int scene){return scene<0||scene>=NAMES.length?0:scene;}
    /**
     * The route is clamped to 0..2. The stage is 0 below 2200 steps, 1 from 2200 to 4799 and 2
     * from 4800. For example, route 1 with 3000 steps gives 1*3+1=4.
     */
    public static int at(int route,long progress){return Math.max(0,Math.min(2,route))*3+(progress<4800?(progress>=2200?1:0):2);}
    /**
     * A disabled model is treated as having no progress, so it shows the route's first scene.
     */
    public static int current(ExpeditionModel model){return at(model.route,model.enabled?model.progress:0);}
    /**
     * A stored end scene is used only if it is in 0..8; otherwise the result is the session
     * route's first scene.
     */
    public static int result(ExpeditionModel.Session session){return session.sceneEnd>=0&&session.sceneEnd<9?session.sceneEnd:at(session.route,0);}
    /**
     * `first` is the number of steps left in the starting trip. For example, a start at TRIP-100
     * with total 250 gives first=100 and position 150, so the result is scene stage 0 of the
     * refreshed route. If the total exactly ends a trip, position is 0 and the card shows the last
     * scene of the route just finished.
     */
    public static int after(int startRoute,long startProgress,int refreshedRoute,long total){long first=ExpeditionModel.TRIP-Math.max(0,Math.min(ExpeditionModel.TRIP-1,startProgress));if(total<first)return at(startRoute,Math.max(0,startProgress)+Math.max(0,total));long laterTotal=total-first;long position=laterTotal%ExpeditionModel.TRIP;if(position==0)return at(total==first?startRoute:refreshedRoute,ExpeditionModel.TRIP-1);return at(refreshedRoute,position);}
    private JourneyScenery(){}
}
