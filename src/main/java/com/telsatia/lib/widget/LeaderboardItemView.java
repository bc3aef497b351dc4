/*
 * Shows one leaderboard row for a player and can flip its photo frame in a repeating 3D loop.
 * setContents must run first: it looks up the child views and fills in ranks, names, score and
 * photo. Only after that may setHighlighted recolor the row for the player's own score or a new
 * high score. Each flip runs in two halves: flipPhoto turns the frame to 90 degrees, then
 * DisplaySecondView swaps which photo view is visible and turns it from 270 to 360.
 * RepeatAnimation then posts runnerFlippingViews on timerFlip, which swaps front and back and
 * starts the next flip. The flip state lives in shared fields rather than being passed between
 * these steps.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.animation.Rotate3dAnimation;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;

public class LeaderboardItemView extends RelativeLayout
{
    /**
     * Pause in milliseconds between the end of one flip and the start of the next; with mDuration
     * at 500 per half, a full cycle takes about 500 + 500 + 2000 = 3000 ms.
     */
    private static final long ROTATION_INTERVAL_LONG = 2000;
    private static final long ROTATION_INTERVAL_SHORT = 1000;
    
    /**
     * Score-type codes for setHighlighted: SCORE_PLAYER picks the user style,
     * SCORE_PLAYER_NEW_HIGH the new-score style, and SCORE_OTHER or any other value the plain
     * style.
     */
    public static final int SCORE_OTHER = 0;
    public static final int SCORE_PLAYER = 1;
    public static final int SCORE_PLAYER_NEW_HIGH = 2;
    
    /**
     * Shown after '#' when the global rank is not positive, giving '#--'.
     */
    private final static String STR_UNKNOWN_RANK = "--";
    
    private TextView mtvGameRank;
    private TextView mtvGlobalRank;
    private TextView mtvPlayerName;
    private TextView mtvNickName;
    private TextView mtvScore;
    private TextView mtvScoreTitle;
    private ImageView mivBackground;
    private ImageView mivNewScore;
    private Context mContext;
    
    private View mvFront;
    private View mvBack;
    private View mvCurrent;
    private ViewGroup mContainer;
    /**
     * Length of each half of the flip, in milliseconds.
     */
    private int mDuration = 500;
    /**
     * Pivot of both rotation halves; flipPhoto sets it from the container size and
     * DisplaySecondView reuses it for the second half.
     */
    private float mCenterX;
    private float mCenterY;
    /**
     * Views hidden and shown at the midpoint of the current flip; they are kept in fields because
     * the listener that swaps them runs later.
     */
    private View mFirstView;
    private View mSecondView;
    
    private RelativeLayout mFramePhoto;
    
    private AsyncImageView mivPhoto1;
    
    /**
     * Created in init; after each completed flip it schedules the next one.
     */
    private Handler timerFlip;
    
    private int mScoreType;
    
    public LeaderboardItemView(Context context)
    {
        super(context);
        
        mContext = context;
    }

    public LeaderboardItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        mContext = context;
    }

    public LeaderboardItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        mContext = context;
    }
    
    /**
     * Looks up child views by id, so it finds them only once the layout has been inflated into
     * this view. It runs on every setContents call and replaces the handler each time. The front
     * photo is iv_photo1, the same view that is later used as mivPhoto1.
     */
    private void init()
    {
        mtvGameRank = (TextView)findViewById(R.id.tv_rank_friend);
        mtvGlobalRank = (TextView)findViewById(R.id.tv_rank_global);
        mtvNickName = (TextView)findViewById(R.id.tv_nickname);
        mtvPlayerName = (TextView)findViewById(R.id.tv_playername);
        mtvScoreTitle = (TextView)findViewById(R.id.tv_score_title);
        mtvScore = (TextView)findViewById(R.id.tv_score);
        
        mivNewScore = (ImageView)findViewById(R.id.iv_new_score);
        mivBackground = (ImageView)findViewById(R.id.iv_leaderboard_item_background);
        
        mFramePhoto = (RelativeLayout) findViewById(R.id.grp_photo);
        
        mvFront = findViewById(R.id.iv_photo1);
        mvBack = findViewById(R.id.iv_photo2);
        mvCurrent = mvBack;
        
        mivPhoto1 = (AsyncImageView) findViewById(R.id.iv_photo1);
        
        timerFlip = new Handler();
    }
    
    /**
     * Fills the row from p using the score of the given type, and shows userGameRank as-is after
     * '#'. A missing Score leaves both rank and score at 0, which prints '#--' and the formatted
     * zero score.
     */
    public void setContents(Player p, int userGameRank, int scoreType)
    {
        init();
        
        YGApplication app = (YGApplication)mContext.getApplicationContext();
        app.getResources();
        
        long globalRank = 0;
        long score = 0;
        
        mScoreType = scoreType;
        
        // The game rank view is null-checked because a layout may omit it; the other text views
        // are assumed present.
        if (mtvGameRank != null)
            mtvGameRank.setText("#" + userGameRank);
        
        // Get the scores
        Score s = p.getScore(scoreType);
        
        if (s != null)
        {
            globalRank = s.getGlobalRank();
            score = s.getScore();
        }
        
        String strRank;
        
        // Example: global rank 12 shows '#12', while 0 or a negative rank shows '#--'.
        if (globalRank > 0)
            strRank = String.valueOf(globalRank);
        else
            strRank = STR_UNKNOWN_RANK;
        
        mtvGlobalRank.setText("#" + strRank);
        
        String nickName = p.getNickname();
        
        // An empty nickname falls back to the app player's own nickname when p has the same id;
        // otherwise it uses the generic other-player string.
        if ((nickName == null) || (nickName.length() == 0))
        {
            int id = p.getYoinkId();
            int myId = app.getPlayer().getYoinkId();
            
            if (id == myId)
                nickName = app.getPlayer().getNickname();
            else
                nickName = app.getString(R.string.general_other_player);
        }
        
        String firstName = p.getFirstName();
        String lastName = p.getLastName();
        StringBuilder fullName = new StringBuilder();
        
        // Formats as "(First L)", so "Ann" and "Smith" give "(Ann S)". If either name is null, or
        // the last name is empty, the text stays empty.
        if ((firstName != null) && (lastName != null) && (lastName.length() > 0))
            fullName.append("(" + p.getFirstName() + " " + p.getLastName().substring(0, 1) + ")");
        
        mtvNickName.setText(nickName);
        mtvPlayerName.setText(fullName.toString());
        
        String fmtScore = app.getForamattedScoreString(score);
        
        mtvScore.setText(fmtScore);
        
        String urlPhoto = p.getPhotoUrl1();
        
        // A non-empty photo URL is fetched asynchronously. Otherwise a built-in avatar is picked
        // by id: negative ids use the 'nom' avatars, id 0 uses avatar_none, and positive ids use
        // the default avatars. Gender code 2 selects the girl variant of either pair.
        if ((urlPhoto != null) && (urlPhoto.length() > 0))
        {
            mivPhoto1.fetch(urlPhoto, app);
        }
        else 
        {
            int yoinkId = p.getYoinkId();
            
            if (yoinkId < 0)
            {
                if (p.getGender() == 2)
                    mivPhoto1.setImageResource(R.drawable.avatar_girl_nom);
                else
                    mivPhoto1.setImageResource(R.drawable.avatar_boy_nom);
            }
            else if (yoinkId == 0)
            {
                mivPhoto1.setImageResource(R.drawable.avatar_none);
            }
            else if (p.getGender() == 2)
                mivPhoto1.setImageResource(R.drawable.avatar_girl_default);
            else
                mivPhoto1.setImageResource(R.drawable.avatar_boy_default);
        }
    }
    
    /**
     * Recolors the row and shows or hides the background and the new-score badge. It relies on
     * fields set by setContents, so calling it first would reach null views. Each case sets every
     * text color, so switching style leaves no color behind from the previous one.
     */
    public void setHighlighted(int scoreType)
    {
        switch (scoreType)
        {
            case SCORE_PLAYER:
                mivNewScore.setVisibility(View.GONE);
                mivBackground.setImageResource(R.drawable.leaderboard_bg_user_score);
                mivBackground.setVisibility(View.VISIBLE);
                
                if (mtvGameRank != null)
                    mtvGameRank.setTextColor(getResources().getColor(R.color.leaderboard_friend_ranking_highlighted));
                
                mtvGlobalRank.setTextColor(getResources().getColor(R.color.leaderboard_global_ranking_highlighted));
                mtvNickName.setTextColor(getResources().getColor(R.color.leaderboard_nickname_highlighted));
                mtvPlayerName.setTextColor(getResources().getColor(R.color.leaderboard_player_name_highlighted));
                mtvScoreTitle.setTextColor(getResources().getColor(R.color.leaderboard_score_title_highlighted));
                mtvScore.setTextColor(getResources().getColor(R.color.leaderboard_score_text_highlighted));
                
                break;
                
            case SCORE_PLAYER_NEW_HIGH:
                mivNewScore.setVisibility(View.VISIBLE);
                mivBackground.setImageResource(R.drawable.leaderboard_bg_new_score);
                mivBackground.setVisibility(View.VISIBLE);
                
                if (mtvGameRank != null)
                    mtvGameRank.setTextColor(getResources().getColor(R.color.leaderboard_friend_ranking_new_score));
                
                mtvGlobalRank.setTextColor(getResources().getColor(R.color.leaderboard_global_ranking_new_score));
                mtvNickName.setTextColor(getResources().getColor(R.color.leaderboard_nickname_new_score));
                mtvPlayerName.setTextColor(getResources().getColor(R.color.leaderboard_player_name_new_score));
                mtvScoreTitle.setTextColor(getResources().getColor(R.color.leaderboard_score_title_new_score));
                mtvScore.setTextColor(getResources().getColor(R.color.leaderboard_score_text_new_score));
                
                break;
                
            // SCORE_OTHER and any unknown type hide both images and restore the plain colors.
            default:
                mivNewScore.setVisibility(View.GONE);
                mivBackground.setVisibility(View.GONE);
                
                if (mtvGameRank != null)
                    mtvGameRank.setTextColor(getResources().getColor(R.color.leaderboard_friend_ranking));
                
                mtvGlobalRank.setTextColor(getResources().getColor(R.color.leaderboard_global_ranking));
                mtvNickName.setTextColor(getResources().getColor(R.color.leaderboard_nickname));
                mtvPlayerName.setTextColor(getResources().getColor(R.color.leaderboard_player_name));
                mtvScoreTitle.setTextColor(getResources().getColor(R.color.leaderboard_score_title));
                mtvScore.setTextColor(getResources().getColor(R.color.leaderboard_score_text));
                
                break;
        }
    }
    
    /**
     * Swapping the two fields before each flip alternates which photo view is hidden and which is
     * shown; after a run, the view now held in mvBack is the visible one.
     */
    private final Runnable runnerFlippingViews = new Runnable()
    {
        @Override
        public void run()
        {
            View tmpView = mvFront;
            mvFront = mvBack;
            mvBack = tmpView;
            flipPhoto(mFramePhoto, mvFront, mvBack);
        }
    };
    
    /**
     * Flips from mvBack to mvFront without swapping the fields, so the back view is hidden and the
     * front one shown.
     */
    private final Runnable runnerFlippingFromBackToFront = new Runnable()
    {
        @Override
        public void run()
        {
            flipPhoto(mFramePhoto, mvBack, mvFront);
        }
    };
    
    /**
     * First half of a flip: turns the container from 0 to 90 degrees, edge-on to the viewer, about
     * its center; for example, a 120 by 80 frame pivots at (60, 40). The arguments are stored so
     * that DisplaySecondView can finish the flip.
     */
    private void flipPhoto(final ViewGroup containerViewGroup, final View firstView, final View secondView)
    {
        //save parameters into attributes
        mContainer = containerViewGroup;
        this.mFirstView = firstView;
        this.mSecondView = secondView;

        //set the center
        mCenterX = mContainer.getWidth() / 2.0f;
        mCenterY = mContainer.getHeight() / 2.0f;

        Rotate3dAnimation animation = new Rotate3dAnimation(0, 90, mCenterX, mCenterY, 0.0f, true);
        animation.setDuration(mDuration);
        animation.setAnimationListener(new DisplaySecondView());
        mContainer.startAnimation(animation);
    }
    
    /**
     * When the second half ends, waits ROTATION_INTERVAL_LONG and then runs runnerFlippingViews,
     * so each finished flip schedules the next one.
     */
    private class RepeatAnimation implements Animation.AnimationListener 
    {
        @Override
        public void onAnimationStart(Animation animation) 
        { 
            // NOT USED
        }
 
        @Override
        public void onAnimationEnd(Animation animation) 
        {
            timerFlip.postDelayed(runnerFlippingViews, ROTATION_INTERVAL_LONG);
        }
 
        @Override
        public void onAnimationRepeat(Animation animation) 
        { 
            // NOT USED
        }
    }
    
    /**
     * Runs when the frame is edge-on at 90 degrees. The swap is posted to the container's queue
     * rather than done inside the animation callback. The frame then turns from 270 to 360
     * degrees, so the new photo ends facing the viewer, speeding up toward the end.
     */
    private class DisplaySecondView implements Animation.AnimationListener 
    {
        @Override
        public void onAnimationStart(Animation animation) 
        { 
            // NOT USED
        }
 
        @Override
        public void onAnimationEnd(Animation animation) 
        {
            mContainer.post(new Runnable() 
            {
                @Override
                public void run() 
                {
                    mFirstView.setVisibility(View.GONE);
                    mSecondView.setVisibility(View.VISIBLE);
                    
                    Rotate3dAnimation rot = new Rotate3dAnimation(270, 360, mCenterX, mCenterY,
                                                                  0.0f, false);
                    rot.setDuration(mDuration);
                    rot.setInterpolator(new AccelerateInterpolator());
                    rot.setAnimationListener(new RepeatAnimation());
                    mContainer.startAnimation(rot);
                }
            });
        }
 
        @Override
        public void onAnimationRepeat(Animation animation) 
        { 
            // NOT USED
        }
    }
}
