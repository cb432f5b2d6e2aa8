/*
 * Checks the song list screen against a service started on track 0 of three tones. Tapping a row
 * must play that track and move the row marker. The search box must filter by a case-insensitive
 * title, album or artist match. With a one-song list, Play must stay silent while Next shows a
 * toast. Each row() call builds a fresh view from the adapter, so visibility asserts show what the
 * adapter produces for the current state.
 */
package fortune.audiocutter.audioplayer;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioplayer.service.SongService;
import fortune.audiocutter.audioplayer.service.SongServiceTest;
import fortune.audiocutter.audioplayer.util2.PlayerState;

import static fortune.audiocutter.audioplayer.service.SongServiceTest.idle;
import static fortune.audiocutter.audioplayer.service.SongServiceTest.playing;
import static fortune.audiocutter.audioplayer.service.SongServiceTest.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerListTest {
    private AudioplayerList activity;
    private ListView list;

    @Before
    public void setUp() {
        SongServiceTest.startPlaylist(RuntimeEnvironment.getApplication(), 0);
        activity = Robolectric.buildActivity(AudioplayerList.class).setup().get();
        list = activity.findViewById(R.id.listViewMusic);
    }

    @After
    public void tearDown() {
        SongService.instance.onDestroy();
    }

    private View row(int i) {
        // A null convertView makes the adapter build a new row instead of reusing one.
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void tappingARowPlaysItAndMarksOnlyThatRow() {
        // The clicked view, position and id are all 2, so the handler sees the same row whichever
        // of them it reads.
        list.performItemClick(row(2), 2, 2);
        idle(0);
        assertEquals(2, PlayerState.position);
        assertEquals(track(2), playing());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.player_list_zif).getVisibility());
        // The other rows' marker must be INVISIBLE, not GONE, so those rows keep the marker's
        // space.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.player_list_zif).getVisibility());
    }

    @Test
    public void searchMatchesTitleAlbumOrArtistPrefix() {
        // Any AsyncTask the screen starts does its background work inline on the calling thread,
        // so idle(0) only has to deliver the posted results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.findViewById(R.id.player_searching_button).performClick();
        EditText edit = activity.findViewById(R.id.player_list_edittext);
        assertEquals(View.VISIBLE, edit.getVisibility());
        // "SONG1" finding song1 shows that the match ignores case.
        assertEquals("[song1]", search(edit, "SONG1"));
        assertEquals("[song2]", search(edit, "album2"));
        assertEquals("[song0]", search(edit, "Artist0"));
        // An empty query must bring back all rows: "[song0, song1, song2]" splits on commas into 3
        // pieces.
        assertEquals(3, search(edit, "").split(",").length);
    }

    private String search(EditText edit, String query) {
        edit.setText(query);
        idle(0);
        List<String> titles = new ArrayList<>();
        // The asserts depend on each adapter item's toString giving its title.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(String.valueOf(list.getAdapter().getItem(i)));
        return titles.toString();
    }

    @Test
    public void playWithOneSongShowsNoToastButNextDoes() {
        // Clearing indices 1 and 2 changes the shared playlist in place and leaves a single song.
        PlayerState.playlist.subList(1, 3).clear();
        activity.findViewById(R.id.btnPlay).performClick();
        assertNull(ShadowToast.getLatestToast());
        activity.findViewById(R.id.btnNext).performClick();
        assertEquals(activity.getString(R.string.one_song_in_list), ShadowToast.getTextOfLatestToast());
    }
}
