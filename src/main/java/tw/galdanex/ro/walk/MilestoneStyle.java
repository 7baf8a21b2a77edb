/*
 * Tracks when the daily 10,000-step milestone highlight should play. It plays once on the first
 * qualifying call for a day not already seen, then replays every 20 seconds while the goal stays
 * met and steps are enabled. Callers use `delay` to schedule the next `start` call and `phase` to
 * drive a 1.5-second animation.
 */
package tw.galdanex.ro.walk;

public final class MilestoneStyle{
    public static final long GOAL=10000,INTERVAL=20000,DURATION=1500;
    public static final int HOME_GOLD=0xFFF3CF73,CARD_HIGHLIGHT=0xFFF7BB35,CARD_GOLD=0xFFE99A16;
    /**
     * `consumed` is the last day whose first playback was reported. `started` and `next` are -1
     * while no animation is running or scheduled.
     */
    private String consumed="",activeDay="";private boolean visible;private long started=-1,next=-1;
    public static boolean achieved(long steps){return steps>=GOAL;}
    /** Returns true exactly once for a freshly consumed milestone day. */
    public boolean start(String day,long todaySteps,long now,boolean stepsEnabled,String seenDay){
        if(!achieved(todaySteps)||!stepsEnabled){pause();return false;}
        // A change of day clears the timing, so a new day begins a fresh 20-second cycle.
        if(!day.equals(activeDay)){pause();activeDay=day;}
        if(!visible){visible=true;next=now+INTERVAL;}
        boolean fresh=!day.equals(seenDay)&&!day.equals(consumed);
        if(fresh){consumed=day;started=now;next=now+INTERVAL;return true;}
        // For a day already seen or consumed, the animation restarts only once its interval has
        // passed, and the call still returns false.
        if(now>=next){started=now;next=now+INTERVAL;}return false;
    }
    public void pause(){visible=false;started=-1;next=-1;}
    /**
     * Returns -1 when hidden; otherwise returns the milliseconds until the next replay, at least
     * 1, so a timer never fires at zero or a negative delay.
     */
    public long delay(long now){return!visible||next<0?-1:Math.max(1,next-now);}
    /**
     * Progress runs 0..1 over DURATION, so a start at 1000 and now=1750 gives 0.5. It reports 1
     * (finished) when nothing has started.
     */
    public float phase(long now){return started<0?1f:Math.min(1f,Math.max(0,(now-started)/(float)DURATION));}
}
