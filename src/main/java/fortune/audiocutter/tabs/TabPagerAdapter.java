package fortune.audiocutter.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import fortune.audiocutter.audioeditor.MainActivity;
import fortune.audiocutter.swipetab.RecordingsFragment;
import fortune.audiocutter.swipetab.SwapMainActivity;
import fortune.audiocutter.swipetab.TrimmedFilesFragment;
import fortune.audiocutter.swipetab.TrimmedFilesFragment2;
import fortune.audiocutter.swipetab.TrimmedListFragment;
import fortune.audiocutter.swipetab.TrimmedListFragment2;
import fortune.audiocutter.swipetab.TrimmedSongsFragment;
import fortune.audiocutter.swipetab.VideoToAudioFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {

    // the recordings tab is only shown when a sound recorder app is available
    private boolean hasRecordSoundApp;

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
        try {
            // Any failure of the check counts as no recorder, so the recordings tab is left out
            // instead of the adapter failing.
            hasRecordSoundApp = MainActivity.hasRecordSoundApp(SwapMainActivity.activityContext);
        } catch (Exception e) {
            hasRecordSoundApp = false;
        }

    }

    @Override
    public Fragment getItem(int index) {

        // Without a recorder the video tab takes index 5; with one, the recordings tab sits at 5
        // and video moves to 6. Both lists must stay in step with the counts returned by getCount().
        if (!hasRecordSoundApp) {
            switch (index) {
                case 0:
                    return new TrimmedFilesFragment2();
                case 1:
                    return new TrimmedFilesFragment();
                case 2:
                    return new TrimmedListFragment2();
                case 3:
                    return new TrimmedListFragment();

                case 4:
                    return new TrimmedSongsFragment();
                case 5:
                    return new VideoToAudioFragment();
            }
        }

        switch (index) {
            case 0:
                return new TrimmedFilesFragment2();
            case 1:
                return new TrimmedFilesFragment();
            case 2:
                return new TrimmedListFragment2();
            case 3:
                return new TrimmedListFragment();

            case 4:
                return new TrimmedSongsFragment();
            case 5:
                return new RecordingsFragment();
            case 6:
                return new VideoToAudioFragment();
        }

        // Only an index below 0 or above 6 reaches here.
        return null;
    }

    @Override
    public int getCount() {
        // get item count - equal to number of tabs

        if (hasRecordSoundApp) {
            return 7;
        } else {
            return 6;
        }

    }
}
