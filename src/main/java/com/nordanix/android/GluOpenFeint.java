/*
 * Connects the game's numeric event codes to OpenFeint's dashboard, leaderboards and achievements,
 * and receives OpenFeint's dashboard and login callbacks as its delegate. The constructor stores
 * itself in the static instance. initialize registers it with OpenFeint only when
 * Settings.OPENFEINT is set, and then sets the static initialized flag. Show-dashboard events read
 * that flag: before initialization they ask GameLet to initialize OpenFeint instead of opening the
 * dashboard. leaderboardEvent and achievementEvent turn an index into an ID from the
 * ModuleSettings arrays and submit only when GameLet.m_openFeintInitialized is set and a user is
 * logged in.
 */
package com.nordanix.android;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.resource.User;
import com.openfeint.api.ui.Dashboard;

public class GluOpenFeint extends OpenFeintDelegate
{
    /**
     * Event codes handled by handleEvent.
     */
    public static final int    GAMECENTER_EVENT_SHOW_DASH           = 1;
    public static final int    GAMECENTER_EVENT_DISPLAY_ACHIEVEMENTS   = 2;
    public static final int    GAMECENTER_EVENT_UNLOCK_ACHIEVEMENT     = 3;
    public static final int    GAMECENTER_EVENT_REPORT_SCORE            = 4;
    public static final int    GAMECENTER_EVENT_ACHIEVEMENT_PROGRESS   = 5;
    public static final int    GAMECENTER_EVENT_IS_SUPPORTED            = 6;

    // Event codes handled by communityEvent.
    public static final int COMMUNITY_EVENT_SHOW_DASH                 = 1;
    public static final int COMMUNITY_EVENT_DISPLAY_ACHIEVEMENTS    = 2;
    public static final int COMMUNITY_EVENT_DISPLAY_LEADERBOARDS    = 3;
    public static final int COMMUNITY_EVENT_IS_SUPPORTED            = 4;
    public static final int COMMUNITY_EVENT_GET_ACHIEVEMENT_USERNAME= 5;
    public static final int COMMUNITY_EVENT_GET_LEADERBOARD_USERNAME= 6;

    /**
     * Static, so every instance shares it; it is set only by initialize and nothing in this class
     * clears it.
     */
    private static boolean initialized = false;

    /**
     * One shared buffer that communityEvent returns for single-character results, so each call
     * overwrites the value a caller got from the previous call.
     */
    public char[] DUMMY_CA_RETURN = new char[1];

    private static final byte MAX_PROMPTS = 5;
    private static byte numPrompts = 0;
    /**
     * Holds whichever object was constructed most recently.
     */
    public static GluOpenFeint instance = null;

    public GluOpenFeint()
    {
        instance = this;
    }

    private boolean isEnabled()
    {
        return Settings.OPENFEINT;
    }

    public void initialize()
    {
        if ( isEnabled() )
        {
            OpenFeintSettings settings = new OpenFeintSettings("Eternity Warriors", "YOUR_OPENFEINT_PRODUCT_KEY",
                    "YOUR_OPENFEINT_PRODUCT_SECRET", "YOUR_OPENFEINT_APP_ID");
            OpenFeint.initialize(GameLet.instance, settings, this);
            initialized = true;
        }
    }

    /**
     * Returns 1 only for GAMECENTER_EVENT_IS_SUPPORTED while OpenFeint is enabled; every other
     * code, unknown ones included, returns 0 after its action, so the result reports support
     * rather than success. Example: handleEvent(4, 1, 500) submits a score of 500 to the first
     * leaderboard and returns 0.
     */
    public int handleEvent( int event, int param, int value )
    {
        boolean retVal = isEnabled();

        if ( !retVal )
        {
            return 0;
        }

        Debug.log( "DEPRECATED: OF handleEvent (" + event + ", " + param + ", " + value + ")" );
        retVal = false;

        switch(event)
        {
        case GAMECENTER_EVENT_SHOW_DASH:
            // Before initialization this call only requests initialization through GameLet and
            // does not open the dashboard.
            if ( !initialized )
            {
                GameLet.instance.handlerInitializeOpenFeint();
            }
            else
            {
                Dashboard.open();
            }
            break;
        case GAMECENTER_EVENT_DISPLAY_ACHIEVEMENTS:
            Dashboard.openAchievements();
            break;
        case GAMECENTER_EVENT_UNLOCK_ACHIEVEMENT:
            if(OpenFeint.isUserLoggedIn())
            {
                // An index outside OF_ACHIEVEMENT_IDS is ignored without a log, and the null
                // listener means the unlock result is not reported back.
                if(param > -1 && param < ModuleSettings.OF_ACHIEVEMENT_IDS.length ) new Achievement(ModuleSettings.OF_ACHIEVEMENT_IDS[param]).unlock(null);
            }
            break;
        case GAMECENTER_EVENT_REPORT_SCORE:
            // A param of 1 picks the first leaderboard and any other param picks the second.
            if(OpenFeint.isUserLoggedIn()) new Score(value).submitTo(new Leaderboard(param == 1 ? "838986" : "838996"), null);
            break;
        case GAMECENTER_EVENT_ACHIEVEMENT_PROGRESS:
            if(OpenFeint.isUserLoggedIn())
            {
                // Here value carries the progression, not a score.
                if(param > -1 && param < ModuleSettings.OF_ACHIEVEMENT_IDS.length ) new Achievement(ModuleSettings.OF_ACHIEVEMENT_IDS[param]).updateProgression(value, null);
            }
            break;
        case GAMECENTER_EVENT_IS_SUPPORTED:
            retVal = true;
            break;
        }

        if (retVal) {
            return 1;
        }
        return 0;
    }


    /**
     * Username requests return a newly built native char array holding the name. Every other code
     * returns the shared one-character buffer, which holds 1 for IS_SUPPORTED and 0 otherwise.
     * paramBA is never read.
     */
    public char[] communityEvent(int event, int iParam, byte[] paramBA )
    {
        char ret = 0;
        switch(event){
        case COMMUNITY_EVENT_IS_SUPPORTED:
            ret = 1;        // supported
            break;
        case COMMUNITY_EVENT_SHOW_DASH:
            if ( !initialized )
            {
                GameLet.instance.handlerInitializeOpenFeint();
            }
            else
            {
                Dashboard.open();
            }
            break;
        case COMMUNITY_EVENT_DISPLAY_ACHIEVEMENTS:
                Dashboard.openAchievements();
            break;
        case COMMUNITY_EVENT_DISPLAY_LEADERBOARDS:
            Dashboard.openLeaderboard(ModuleSettings.OF_LEADERBOARD_IDS[iParam]);
            break;
        case COMMUNITY_EVENT_GET_ACHIEVEMENT_USERNAME:
        case COMMUNITY_EVENT_GET_LEADERBOARD_USERNAME:
            // Both username codes share this branch, and "Player" is returned whenever no user is
            // logged in.
            if( OpenFeint.isUserLoggedIn() )
                return GluUtil.stringToNativeCharArray(OpenFeint.getCurrentUser().name);
            else
            {
                Debug.log("WARNING: Requested username when they're not logged in. Using default.");
                return GluUtil.stringToNativeCharArray("Player");
            }
        }

        DUMMY_CA_RETURN[0] = ret;
        return DUMMY_CA_RETURN;
    }

    /**
     * A non-zero fScore takes precedence over lScore and is truncated by the cast. Example:
     * lScore=1200 and fScore=0 submits 1200, while fScore=37.9 submits 37. A resulting score of 0
     * is never submitted. The method returns 0 in every case.
     */
    public int leaderboardEvent(int leaderboardId, long lScore, float fScore)
    {
        if ( !GameLet.m_openFeintInitialized || !OpenFeint.isUserLoggedIn() ) return 0;
        if(leaderboardId >= 0 && leaderboardId < ModuleSettings.OF_LEADERBOARD_IDS.length)
        {
            Debug.log("Leaderboard event: " + ModuleSettings.OF_LEADERBOARD_IDS[leaderboardId] + " lScore=" + lScore + " fScore=" + fScore);
            long scoreToUse = lScore;

            if (fScore != 0.0f)
            {
                scoreToUse = (long) fScore;
            }

            if (scoreToUse != 0) new Score(scoreToUse).submitTo(new Leaderboard(ModuleSettings.OF_LEADERBOARD_IDS[leaderboardId]), null);
        }
        else
        {
            System.out.println( "INVALID LEADERBOARD: " + leaderboardId );
        }
        return 0;
    }

    /**
     * With goalValue non-zero, progression is currentValue/goalValue as a percentage: 3 of 4 gives
     * 75.0, which is reported without unlocking, while 4 of 4 gives 100.0, which forces an unlock.
     * With goalValue 0, currentValue is used directly as the percentage. Results above 100 or at
     * most 0 (for example 5 of 4, which is 125) skip the progress update, leaving only the
     * unlocked flag to decide. A currentValue of 0 skips progress entirely.
     */
    public int achievementEvent(int achievementId, int unlocked, int currentValue, int goalValue)
    {
        if ( !GameLet.m_openFeintInitialized || !OpenFeint.isUserLoggedIn() ) return 0;
        if(achievementId >= 0 && achievementId < ModuleSettings.OF_ACHIEVEMENT_IDS.length)
        {
            Debug.log("Achievement event: " + ModuleSettings.OF_ACHIEVEMENT_IDS[achievementId] + " unlocked=" + unlocked + " currentValue=" + currentValue + " goalValue=" + goalValue);
            Achievement a = new Achievement(ModuleSettings.OF_ACHIEVEMENT_IDS[achievementId]);
            if (currentValue != 0)
            {
                final float progression = goalValue == 0 ? currentValue : (((float) currentValue) / (float) goalValue) * 100.0f;
                final boolean progressValid = progression <= 100.0f && progression > 0;

                if (progressValid)
                {
                    a.updateProgression(progression, null);
                    // This is exact float equality, so the unlock is forced only when the division
                    // lands on exactly 100.0, as it does when currentValue equals goalValue.
                    if (progression == 100.0f)
                    {
                        unlocked = 1;
                    }
                }
            }

            if (unlocked != 0) a.unlock(null);
        }
        else
        {
            System.out.println( "INVALID ACHIEVEMENT: " + achievementId );
        }
        return 0;
    }

    @Override
    public void onDashboardDisappear()
    {
        Debug.log("dashboard dismissed");
    }
    
    @Override
    public void userLoggedIn(CurrentUser user)
    {
        Debug.log("OF: User logged in...");
        // Besides the log line, each login is recorded as an analytics event.
        GluFlurry.logEvent("EVENT_OPENFEINT_LOGIN");
    }

    @Override
    public void userLoggedOut(User olduser)
    {
        Debug.log("OF: User logged out...");
        GluFlurry.logEvent("EVENT_OPENFEINT_EXPLICIT_USER_LOGOUT");
    }
}
