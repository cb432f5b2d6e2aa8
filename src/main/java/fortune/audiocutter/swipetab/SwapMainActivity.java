/*
 * Hosts a swipeable ViewPager whose pages come from TabPagerAdapter, and mirrors it with action
 * bar navigation tabs. onCreate styles the bar and fills it with a custom layout. It asks
 * MainActivity.hasRecordSoundApp whether a record tab belongs, then adds six or seven tabs in a
 * fixed order. Selecting a tab moves the pager to the same index, and swiping the pager selects
 * the matching tab through PageChangeListener, so tab positions and page positions must line up
 * one to one.
 */
package fortune.audiocutter.swipetab;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import fortune.audiocutter.tabs.TabPagerAdapter;
import fortune.audiocutter.audioeditor.AppPrefs;
import fortune.audiocutter.audioeditor.MainActivity;
import fortune.audiocutter.audioeditor.R;

import java.util.ArrayList;
import java.util.List;

public class SwapMainActivity extends FragmentActivity implements ActionBar.TabListener {
    /**
     * Assigned in onCreate before the record check uses it; being static, it holds the most
     * recently created instance for any class that reads it.
     */
    public static Context activityContext;
    private TabPagerAdapter tabAdapter;
    /**
     * Stays false unless the record-sound check returns true; it picks between the seven-tab and
     * six-tab layouts.
     */
    private boolean showRecordTab = false;
    private ViewPager viewPager;
    /**
     * Tab labels in pager order: the label at index i becomes tab i, which opens page i.
     */
    private List<String> tabTitles = new ArrayList<String>();
    /**
     * Kept as a field so PageChangeListener can select tabs after onCreate has returned.
     */
    private ActionBar actionBar;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swap_activity);

        activityContext = this;

        viewPager = (ViewPager) findViewById(R.id.pager);

        actionBar = getActionBar();
        tabAdapter = new TabPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(tabAdapter);

        actionBar.setHomeButtonEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#030576")));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));


        // This local shadows the field, but getActionBar returns the same bar, so tabs added
        // through it are the ones the page listener later selects.
        final ActionBar actionBar = getActionBar();
        //Setting Custome Action bar
        actionBar.setDisplayShowTitleEnabled(false);
        final View customNav = LayoutInflater.from(this).inflate(R.layout.custome_actionbar, null);
        actionBar.setCustomView(customNav);
        actionBar.setDisplayShowCustomEnabled(true);


        // Any exception from the check counts as no record app, so the shorter tab set is built.
        try {
            if (MainActivity.hasRecordSoundApp(activityContext)) {
                showRecordTab = true;
            }
        } catch (Exception e) {
            showRecordTab = false;
        }

        if (showRecordTab) {
            tabTitles.clear();

            tabTitles.add(getString(R.string.trimed_tab_text));
            tabTitles.add(getString(R.string.merged_tab_text));
            tabTitles.add(getString(R.string.mixed_tab_text));
            tabTitles.add(getString(R.string.convert_tab_text));
            tabTitles.add(getString(R.string.tag_tab_text));
            tabTitles.add(getString(R.string.record_tab_text));
            tabTitles.add(getString(R.string.main_activity_VideoToMp3_button));

            // Adding Tabs
            for (int i = 0; i < 7; i++) {
                // The loop bound 7 matches the seven titles above; the record tab sits at index 5,
                // before the video-to-MP3 tab at index 6.
                actionBar.addTab(
                        actionBar.newTab().setText(tabTitles.get(i))
                                .setTabListener(this));
            }
        } else {
            tabTitles.clear();
            tabTitles.add(getString(R.string.trimed_tab_text));
            tabTitles.add(getString(R.string.merged_tab_text));
            tabTitles.add(getString(R.string.mixed_tab_text));
            tabTitles.add(getString(R.string.convert_tab_text));
            tabTitles.add(getString(R.string.tag_tab_text));
            tabTitles.add(getString(R.string.main_activity_VideoToMp3_button));


            // Adding Tabs
            for (int i = 0; i < 6; i++) {
                // Without the record tab, the video-to-MP3 tab moves to index 5 and only six tabs
                // exist.
                actionBar.addTab(
                        actionBar.newTab().setText(tabTitles.get(i))
                                .setTabListener(this));
            }
        }

        // Writes the string "false" as the gallery path each time this activity is created.
        AppPrefs.getInstance(getApplicationContext()).setGalleryPath("false");

        /**
         * on swiping the viewpager make respective tab selected
         */
        viewPager.setOnPageChangeListener(new PageChangeListener());

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab,
                                FragmentTransaction fragmentTransaction) {

    }


    /**
     * The tab position is used directly as the pager index, so tapping the tab at index 3 shows
     * page 3.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // on tab selected
        // show respected fragment view
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Carries a swipe onto the tab bar so the highlighted tab matches the page now on
            // screen.
            actionBar.setSelectedNavigationItem(position);
        }
    }

}
