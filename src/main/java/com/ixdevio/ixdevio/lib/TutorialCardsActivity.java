/*
 * Shows a fullscreen six-card tutorial in a ViewPager with a dot indicator. It is started through
 * its ActivityLauncher, whose intent carries the first-run flag that onCreate reads. In first-run
 * mode a sign-up and sign-in row replaces the card buttons, and a successful result from either
 * path opens CollectionsActivity and finishes. Otherwise the page-change listener swaps the
 * show-me-how, skip and get-started buttons by position. MyPagerAdapter builds each page from the
 * parallel cards and backgrounds arrays.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.util.LogIner;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialCardsActivity extends ActivityBasedIxdevioActivity implements LogIner.LogInerHandler {
    /**
     * Key under which ActivityLauncher stores the first-run flag and onCreate reads it back.
     */
    private final static String IS_FIRST_RUN_EXTRA = "01";
    private MyPagerAdapter adapter;
    private ViewPager myPager;
    private Button showMeHow;
    private Button skipTutorial;
    private Button getStarted;
    private LinearLayout firstRun;
    private Button signUp;
    private Button signIn;
    private TextView upOrIn;

    private boolean isFirstRun;

    /**
     * MyPagerAdapter reads card images and backgrounds at the same index, so the two arrays must
     * stay the same length; cards.length also sets the page count and the last page index.
     */
    int [] cards = {R.drawable.tutorial_screen_1_content,
            R.drawable.tutorial_screen_2_content,
            R.drawable.tutorial_screen_3_content,
            R.drawable.tutorial_screen_4_content,
            R.drawable.tutorial_screen_5_content,
            R.drawable.tutorial_screen_6_content
    };
    int [] backgrounds = {R.drawable.tutorial_screen_1_background,
            R.drawable.tutorial_background_dropshadow,
            R.drawable.tutorial_background_dropshadow,
            R.drawable.tutorial_background_dropshadow,
            R.drawable.tutorial_background_dropshadow,
            R.drawable.tutorial_background_dropshadow
    };



    /**
     * Updated by onPageSelected and used as the pager's start page; it is not written to the saved
     * state, so a recreated activity starts again at 0.
     */
    protected int cardIndex = 0;
    private boolean shouldShow = true;

    public static ActivityLauncher getLauncher(){
        return new ActivityLauncher();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        outState.putBoolean("firstOpen", false);
        outState.putBoolean("shouldShow", shouldShow);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before any setContentView, which happens later in
        // setupViews, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // The tour is shown before login and offers its own sign-in, so the base class must not
        // send the user to log in.
        checkLoggedIn = false;
        super.onCreate(savedInstanceState);
        // Only the presence of extras is checked; intents from ActivityLauncher always carry the
        // first-run extra, and a missing key still reads as false.
        if (getIntent().getExtras() == null){
            throw new IllegalArgumentException("Use the launcher Luke");
        }
        isFirstRun = getIntent().getBooleanExtra(IS_FIRST_RUN_EXTRA, false);
        setupViews(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            // 1 is the request code LogIner starts the login chooser with, and 100 the one used when
            // the sign-up button starts SignUpActivity_ixdevio. Only RESULT_OK moves on to
            // collections; any other result leaves the tutorial open.
            case 1:
            case 100: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        CollectionsActivity.getLauncher().launch(this);
                        finish();
                    }
                }
            }
        }
    }


    private void setupViews(Bundle savedInstanceState){
        if (savedInstanceState != null) {
            // Restores the flag written in onSaveInstanceState; on a fresh start it keeps its
            // initial true.
            shouldShow = savedInstanceState.getBoolean("shouldShow");
        }
        SetFullScreen();
        setContentView(R.layout.activity_tutorial_cards);
        adapter = new MyPagerAdapter();
        myPager = (ViewPager) findViewById(R.id.imagepager);
        myPager.setAdapter(adapter);
        myPager.setCurrentItem(cardIndex);
        CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.dots);
        circleIndicator.setViewPager(myPager);
        circleIndicator.setFillColor(getResources().getColor(R.color.ixdevio_red));
        circleIndicator.setRadius(7);
        showMeHow = (Button) findViewById(R.id.show_me_how);
        skipTutorial = (Button) findViewById(R.id.skip_tutorial);
        getStarted = (Button) findViewById(R.id.get_started);

        showMeHow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 1 is the second card; true animates the scroll, and the page change fires
                // onPageSelected, which updates the buttons.
                myPager.setCurrentItem(1, true);
            }
        });

        skipTutorial.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getStarted.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        firstRun = (LinearLayout) findViewById(R.id.first_run_layout);
        signUp = (Button) findViewById(R.id.sign_up_btn);
        signIn = (Button) findViewById(R.id.sign_in_btn);
        upOrIn = (TextView) findViewById(R.id.up_or_in);
        // The sign-up and sign-in row is made visible only here, and in this mode show-me-how and
        // skip start hidden.
        if (isFirstRun) {
            firstRun.setVisibility(View.VISIBLE);
            showMeHow.setVisibility(View.GONE);
            skipTutorial.setVisibility(View.GONE);
        }

        signUp.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TutorialCardsActivity.this, SignUpActivity_ixdevio.class);
                // Request code 100 is the one onActivityResult checks before moving on to
                // collections.
                startActivityForResult(intent, 100);
            }
        });

        signIn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // This activity is both the context and the LogInerHandler, so a successful login
                // arrives in loggedIn.
                new LogIner(TutorialCardsActivity.this, TutorialCardsActivity.this).logIn(false);
            }
        });

        // The listener goes on the indicator because setViewPager makes the indicator the pager's
        // own listener, and it passes page events on to this one.
        circleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                cardIndex = position;
                // In first-run mode only the up-or-in text changes, white on card 0 and black
                // elsewhere. Otherwise card 0 shows show-me-how and skip, the last card shows
                // get-started, and the others show none of the three; with six cards, position 5
                // equals cards.length - 1 and brings up get-started.
                if (isFirstRun){
                    if (position == 0) {
                        upOrIn.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        upOrIn.setTextColor(getResources().getColor(R.color.black));
                    }
                } else {
                    if (position == 0) {
                        showMeHow.setVisibility(View.VISIBLE);
                        skipTutorial.setVisibility(View.VISIBLE);
                        getStarted.setVisibility(View.GONE);
                    } else if (position == cards.length - 1){
                        showMeHow.setVisibility(View.GONE);
                        skipTutorial.setVisibility(View.GONE);
                        getStarted.setVisibility(View.VISIBLE);
                    } else {
                        showMeHow.setVisibility(View.GONE);
                        skipTutorial.setVisibility(View.GONE);
                        getStarted.setVisibility(View.GONE);
                    }
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    public void onResume(){
        super.onResume();
    }
    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    public void handleUserExit(){
        super.handleUserExit();
    }

    /**
     * Same outcome as RESULT_OK in onActivityResult: open collections and close the tutorial.
     */
    @Override
    public void loggedIn() {
        CollectionsActivity.getLauncher().launch(this);
        finish();
    }



    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return cards.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // The card is inflated without a parent and then added at index 0 of the container;
            // the returned view is the page's key, which isViewFromObject matches by identity and
            // destroyItem removes.
            View insertView = inflater.inflate(R.layout.view_tutorial_card, null, false);
            ImageView imageView = (ImageView) insertView.findViewById(R.id.image_view);
            imageView.setImageResource(cards[position]);
            ImageView background = (ImageView) insertView.findViewById(R.id.background_view);
            background.setBackgroundDrawable(getResources().getDrawable(backgrounds[position]));
            container.addView(insertView, 0);
            return insertView;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        @Override
        public Parcelable saveState() {
            // Returning null means the adapter adds nothing to the pager's saved state.
            return null;
        }
    }

    /**
     * Builds the intent that onCreate expects; the first-run flag defaults to false when
     * setIsFirstRun is not called.
     */
    public static class ActivityLauncher {
        private boolean isFirstRun = false;

        public ActivityLauncher setIsFirstRun(boolean value){
            isFirstRun = value;
            return this;
        }

        public Intent getIntent(){
            // Uses the application context, so the intent can be built without an activity; launch
            // starts it with plain startActivity, not for a result.
            Intent intent = new Intent(BaseApplication.getContext(), TutorialCardsActivity.class);
            intent.putExtra(IS_FIRST_RUN_EXTRA, isFirstRun);
            return intent;
        }

        public void launch(Activity launchingActivity){
            launchingActivity.startActivity(getIntent());
        }
    }
}
