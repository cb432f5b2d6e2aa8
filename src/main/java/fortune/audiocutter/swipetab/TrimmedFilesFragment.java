/*
 * Shows the audio files loaded from the "Merged" folder in a list and, when one is tapped, opens a
 * dialog to share it, use it as a system sound or a contact ringtone, play it through the shared
 * player, or delete one or all files. onCreateView loads the list into songs and builds the
 * adapter. The item click listener stores the tapped entry in selectedPosition, selectedPath and
 * selectedUri, and the dialog callbacks and onActivityResult read those fields later. Playback
 * goes through the static PlayerState fields and SongService. Each deletion removes both the file
 * and its MediaStore row before the list and the player state are refreshed.
 */
package fortune.audiocutter.swipetab;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalia.ffmpeg.servicestart;
import com.squareup.picasso.Picasso;

import fortune.audiocutter.audioeditor.AudioUtils;
import fortune.audiocutter.audioeditor.CutterAudio;
import fortune.audiocutter.audioeditor.ListActivity;
import fortune.audiocutter.audioeditor.MainActivity;
import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioplayer.AudioPlayerActivity;
import fortune.audiocutter.audioplayer.AudioplayerList;
import fortune.audiocutter.audioplayer.service.SongService;
import fortune.audiocutter.audioplayer.util2.MediaUtils;
import fortune.audiocutter.audioplayer.util2.PlayerState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TrimmedFilesFragment extends Fragment {
    /**
     * Adapter built over songs in setupAdapter; the delete actions call notifyDataSetChanged on it
     * after changing songs.
     */
    ArrayAdapter<CutterAudio> adapter;
    public ListView listView;
    private LayoutInflater inflater;
    /**
     * Index into songs of the last tapped row; the single-delete confirmation removes this index
     * after the dialog closes.
     */
    private int selectedPosition;
    /**
     * Scratch value reused by getView for the row being bound; it holds no state between calls.
     */
    private CutterAudio currentSong;
    /**
     * File path of the last tapped item, read by play-all, use-as and the single delete.
     */
    private String selectedPath;
    /**
     * Parsed from selectedPath on each click; share turns its string back into a File, and
     * onActivityResult passes it on as the ringtone source.
     */
    Uri selectedUri;
    /**
     * List returned by CutterAudio.loadFromFolder for the "Merged" folder; onCreateView makes
     * songs point at the same list.
     */
    ArrayList<CutterAudio> mergedList;
    private String fileExtension;
    public List<CutterAudio> songs = new ArrayList<>();
    Handler handler = new Handler();
    /**
     * Starts at 2 and is replaced by pickRandomCount only when the loaded list has five or more
     * entries.
     */
    private int randomCount = 2;

    //To get file Uri from its file path
    public Uri getFileUri(String packagename, File file) {
        // Stays null if the try block throws a NullPointerException, so callers can receive null.
        Uri uri = null;
        try {
            // From Android N on, the Uri goes through FileProvider with the authority
            // "<package>.provider", which the manifest must declare; older versions use a plain
            // file Uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(getContext(), packagename + ".provider", file);
            } else {
                uri = Uri.fromFile(file);
            }

        } catch (NullPointerException e) {

        }
        return uri;

    }

    // To set apater In the list
    void setupAdapter() {
        // Rows use tab_songlist_adapter, and the adapter reads from the same songs list object
        // that the delete actions change.
        adapter = new ArrayAdapter<CutterAudio>(getActivity(), R.layout.tab_songlist_adapter, songs) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v;
                View v2;
                final ViewHolder holder;
                // Unselected items get a freshly bound row; selected items instead return the View
                // stored as the item's tag.
                if (false == songs.get(position).getSelected()) {

                    // A recycled view is reused only if it is a LinearLayout that already has a
                    // ViewHolder tag; otherwise a new row is inflated and given a holder.
                    if (convertView != null && convertView instanceof LinearLayout) {
                        if (convertView.getTag() != null) {
                            v = convertView;
                            holder = (ViewHolder) v.getTag();
                        } else {
                            holder = new ViewHolder();
                            inflater = (LayoutInflater) getActivity().getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE);
                            v = inflater.inflate(R.layout.tab_songlist_adapter, parent,
                                    false);
                            holder.icon = (ImageView) v.findViewById(R.id.icon);
                            holder.titleView = (TextView) v.findViewById(R.id.videoname);
                            holder.typeView = (TextView) v.findViewById(R.id.videostype);
                            holder.sizeView = (TextView) v.findViewById(R.id.videosize);
                            v.setTag(holder);
                            System.gc();
                        }

                    } else {
                        // With no recycled view, a new row is inflated and its child views are
                        // looked up, but the holder is not attached as the view's tag in this
                        // branch.
                        holder = new ViewHolder();

                        inflater = (LayoutInflater) getActivity().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                        v = inflater.inflate(R.layout.tab_songlist_adapter, parent,
                                false);
                        holder.icon = (ImageView) v.findViewById(R.id.icon);
                        holder.titleView = (TextView) v.findViewById(R.id.videoname);
                        holder.typeView = (TextView) v.findViewById(R.id.videostype);
                        holder.sizeView = (TextView) v.findViewById(R.id.videosize);
                    }

                    currentSong = songs.get(position);
                    try {
                        // Loads album art for the item's album id into a 100x100 icon, showing
                        // list_song while it loads; if the id cannot be parsed or the load call
                        // throws, the icon falls back to list_song.
                        Picasso.with(getContext()).load(MediaUtils.getAlbumArtUri(getContext(), Long.valueOf(currentSong.getAlbumId()))).resize(100, 100).placeholder(R.drawable.list_song).into(holder.icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                        holder.icon.setImageResource(R.drawable.list_song);
                    }
                    holder.titleView.setText(currentSong.getTitle());
                    // Takes the text after the last dot of the trimmed path, so
                    // "/sdcard/Merged/a.mp3" gives "mp3"; a path with no dot gives lastIndexOf -1,
                    // so the start index is 0 and the whole path is returned.
                    fileExtension = currentSong.getPath().trim().substring(currentSong.getPath().trim().lastIndexOf(".") + 1, currentSong.getPath().trim().length());
                    // The subtitle joins a fixed label, the duration formatted by
                    // servicestart.getTimeForTrackFormat and the extension, separated by "  |  ".
                    holder.typeView.setText("AudioMerge" + "  |  " + servicestart.getTimeForTrackFormat(currentSong.getDuration()) + "  |  " + fileExtension);
                    holder.position = position;
                    v2 = v;
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // Both version branches read the same stored tag, so a selected item must
                        // already carry a View as its tag or the cast fails.
                        v2 = (View) songs.get(position).getTag();
                    } else {
                        v2 = (View) songs.get(position).getTag();
                    }
                }
                return v2;
            }
        };
        listView.setAdapter(adapter);

    }

    //To delete file passed as Argument
    public void deleteFile(String path) {
        // Removes the file from disk, then deletes any MediaStore audio row whose DATA column
        // equals the same path, so the media library stops listing it; the result of File.delete
        // is not checked.
        File file = new File(path);
        file.delete();
        getActivity().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
    }


    // Returns a random number from 3 to 5 that does not exceed the list size

    public int pickRandomCount() {
        // Draws from nextInt(3) + 3, which gives 3, 4 or 5, and draws again until the value is no
        // larger than songs.size(). onCreateView calls it only when there are at least five songs,
        // so the first draw always fits.
        int randomNum;
        while (true) {
            randomNum = new Random().nextInt(3) + 3;
            if (songs.size() < randomNum) {
                continue;
            } else {
                break;
            }
        }
        return randomNum;
    }

    //On Assigning the current file as Ringtone to contact

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Request code 22 is the one the contact action uses when it opens the contact picker;
        // data.getData() is the picked contact's Uri.
        if ((reqCode == 22) && (resultCode == Activity.RESULT_OK)) {
            try {

                // The tapped file's Uri string and the chosen contact are passed to
                // AudioUtils.setAsContactRingtone; any exception, including a missing result
                // Intent, shows the failure toast.
                AudioUtils.setAsContactRingtone(selectedUri.toString(), getActivity(), data.getData());
                Toast.makeText(getActivity(), R.string.ringtone_assing_text, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.ringtone_not_assigned_text, Toast.LENGTH_SHORT).show();
            }

        }

    }

    //On Creating the fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trimed, container, false);

        listView = (ListView) view.findViewById(R.id.trimfile_list);

        try {
            // If loadFromFolder throws, the clear and the reassignment are skipped and songs keeps
            // its earlier contents.
            mergedList = CutterAudio.loadFromFolder(getActivity(), "Merged");
            // Empties the previous list object before songs is pointed at the newly loaded one.
            songs.clear();
            songs = mergedList;
            if (songs != null && songs.size() >= 5) {
                randomCount = pickRandomCount();
            }

        } catch (Exception e) {

        }
        // Sets the inflater field before setupAdapter so that rows can be inflated even before
        // getView sets it.
        this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setupAdapter();
        listView.setOnItemClickListener(new SongItemClickListener());
        return view;
    }

    //Perform These operations when List Item Is Clicked
    class SongItemClickListener implements android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            selectedPosition = position;
            try {
                // The row effect from ListActivity.listEffect runs only on Jelly Bean and above,
                // and any exception it throws is only logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (view != null)
                        ListActivity.listEffect(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // These fields must be set before the dialog opens, because its callbacks and
            // onActivityResult read them later.
            selectedPath = songs.get(selectedPosition).getPath();
            selectedUri = Uri.parse(selectedPath);

            try {
                final Dialog songDialog = new Dialog(getActivity(), R.style.CustomStyle);
                songDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                songDialog.setContentView(R.layout.trimfile_custome_dialog);
                LinearLayout song_share = (LinearLayout) songDialog.findViewById(R.id.trim_dialog_share);
                LinearLayout song_useas = (LinearLayout) songDialog.findViewById(R.id.trim_dialog_useas);
                LinearLayout song_delete = (LinearLayout) songDialog.findViewById(R.id.trim_dialog_delete);
                LinearLayout song_playall = (LinearLayout) songDialog.findViewById(R.id.trim_dialog_playall);
                LinearLayout song_deleteall = (LinearLayout) songDialog.findViewById(R.id.trim_dialog_deleteall);
                LinearLayout song_contact = (LinearLayout) songDialog.findViewById(R.id.trim_dialog_contact);
                TextView tv = (TextView) songDialog.findViewById(R.id.list_dialog_title);
                try {
                    // Falls back to a fixed placeholder title if reading the title throws.
                    tv.setText(songs.get(selectedPosition).getTitle());
                } catch (Exception e) {
                    tv.setText("Unknown Titte");
                }
                song_contact.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Opens the system contact picker; the result comes back in
                        // onActivityResult with request code 22.
                        Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(contactIntent, 22);
                        songDialog.dismiss();

                    }
                });

                song_playall.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (songDialog != null)
                            songDialog.dismiss();
                        try {
                            // Replaces the shared playlist with every song from
                            // MediaUtils.loadSongs and moves PlayerState.position to the first
                            // entry whose path matches. If there is no match, the previous
                            // position is kept.
                            PlayerState.playlist = MediaUtils.loadSongs(getActivity());

                            for (int i = 0; i < PlayerState.playlist.size(); i++) {

                                if (selectedPath.equals(PlayerState.playlist.get(i).getPath().toString())) {
                                    PlayerState.position = i;
                                    break;
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Clears both player flags before the service is told to play.
                        PlayerState.canPlay = false;
                        PlayerState.shuffleOn = false;
                        // A running service is told to play the current PlayerState entry
                        // directly; otherwise starting it is left to handle playback. The player
                        // screen opens in both cases.
                        if (MediaUtils.isServiceRunning(
                                SongService.class.getName(), getActivity())) {
                            try {
                                SongService.instance.playSong();
                            } catch (Exception e) {

                            }
                        } else {
                            getActivity().startService(new Intent(getActivity(), SongService.class));
                        }
                        startActivity(new Intent(getActivity(), AudioPlayerActivity.class));
                    }
                });

                song_share.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (songDialog != null)
                            songDialog.dismiss();
                        File file = new File(selectedUri.toString());
                        
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("audio/*");
                        share.putExtra(Intent.EXTRA_STREAM, getFileUri(getActivity().getPackageName(), file));
                        startActivity(Intent.createChooser(share, getString(R.string.share_to_text)));
                    }
                });

                song_useas.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        songDialog.dismiss();
                        // A second dialog with three rows; each row passes a different type code
                        // to AudioUtils.setAsSystemSound for the tapped path, then shows a
                        // matching toast.
                        final Dialog mydialog = new Dialog(getActivity(), R.style.CustomStyle);
                        mydialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        mydialog.setContentView(R.layout.useas_dialog);
                        LinearLayout ringtone = (LinearLayout) mydialog.findViewById(R.id.useas_ringtone);
                        LinearLayout notification = (LinearLayout) mydialog.findViewById(R.id.useas_notification);
                        LinearLayout alarm = (LinearLayout) mydialog.findViewById(R.id.useas_alarmtone);
                        alarm.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mydialog.dismiss();
                                AudioUtils.setAsSystemSound(selectedPath, 1, getActivity());
                                Toast.makeText(getActivity(), R.string.alarmtone_set_text, Toast.LENGTH_LONG).show();
                            }
                        });
                        ringtone.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    mydialog.dismiss();
                                    // Only this row catches exceptions, so a failure here shows no
                                    // toast; failures in the other two rows are not caught here.
                                    AudioUtils.setAsSystemSound(selectedPath, 3, getActivity());
                                    Toast.makeText(getActivity(), R.string.ringtone_set_text, Toast.LENGTH_LONG).show();
                                } catch (Exception e) {

                                }
                            }
                        });
                        notification.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mydialog.dismiss();
                                AudioUtils.setAsSystemSound(selectedPath, 2, getActivity());
                                Toast.makeText(getActivity(), R.string.notification_tone_set_text, Toast.LENGTH_LONG).show();
                            }
                        });


                        mydialog.show();


                    }
                });
                song_deleteall.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        songDialog.dismiss();
                        // Confirmation dialog; the same fragment_delete_alert layout is used by
                        // the single delete, with the message replaced here.
                        final Dialog mydialog = new Dialog(getActivity(), R.style.CustomStyle);
                        mydialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        mydialog.setContentView(R.layout.fragment_delete_alert);
                        Button cf_ok = (Button) mydialog.findViewById(R.id.cf_ok);
                        Button cf_cancel = (Button) mydialog.findViewById(R.id.cf_cancel);
                        TextView delete_msg = (TextView) mydialog.findViewById(R.id.delete_msg);
                        delete_msg.setText(R.string.delete_all_file_text);

                        cf_ok.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                try {
                                    // Deletes the files of all unselected items, but then clears
                                    // the whole list, including selected items whose files were
                                    // kept.
                                    int count = songs.size();
                                    for (int i = 0; i < count; i++) {
                                        if (false == songs.get(i).getSelected()) {
                                            deleteFile(songs.get(i).getPath().toString());
                                        }
                                    }
                                    songs.clear();
                                    adapter.notifyDataSetChanged();
                                    mydialog.dismiss();
                                    try {
                                        // to stop service
                                        PlayerState.playlist = MediaUtils.loadSongs(getContext());
                                        if (PlayerState.playlist.size() == 0) {
                                            /* to reset play and pause button */
                                            MainActivity.playButton.setVisibility(View.GONE);
                                            MainActivity.playAnimation.stop();
                                            MainActivity.pauseButton.setVisibility(View.VISIBLE);

                                            getActivity().stopService(new Intent(getActivity(), SongService.class));
                                            if (AudioPlayerActivity.instance != null)
                                                AudioPlayerActivity.instance.finish();
                                            if (AudioplayerList.instance != null)
                                                AudioplayerList.instance.finish();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Runs even when the block above throws, so the list shows
                                // whatever songs now contains.
                                adapter.notifyDataSetChanged();
                            }
                        });


                        cf_cancel.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mydialog.dismiss();

                            }
                        });
                        mydialog.show();


                    }
                });

                song_delete.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        songDialog.dismiss();
                        final Dialog mydialog = new Dialog(getActivity(), R.style.CustomStyle);
                        mydialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        mydialog.setContentView(R.layout.fragment_delete_alert);
                        Button cf_cancel = (Button) mydialog.findViewById(R.id.cf_cancel);
                        Button cf_ok = (Button) mydialog.findViewById(R.id.cf_ok);

                        cf_ok.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // Deletes the file at the index recorded on tap, then reloads the
                                // playlist and, if it is empty, stops playback and closes the
                                // player screens in the same way as delete-all.
                                deleteFile(songs.get(selectedPosition).getPath().toString());
                                mydialog.dismiss();
                                try {
                                    // to stop service
                                    PlayerState.playlist = MediaUtils.loadSongs(getContext());
                                    if (PlayerState.playlist.size() == 0) {
                                        /* to reset play and pause button */
                                        MainActivity.playButton.setVisibility(View.GONE);
                                        MainActivity.playAnimation.stop();
                                        MainActivity.pauseButton.setVisibility(View.VISIBLE);

                                        getActivity().stopService(new Intent(getActivity(), SongService.class));
                                        if (AudioPlayerActivity.instance != null)
                                            AudioPlayerActivity.instance.finish();
                                        if (AudioplayerList.instance != null)
                                            AudioplayerList.instance.finish();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The list entry is removed only after the file and MediaStore row
                                // are gone and the player state is refreshed; an exception thrown
                                // before this line skips the removal.
                                songs.remove(selectedPosition);
                                adapter.notifyDataSetChanged();
                            }
                        });


                        cf_cancel.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mydialog.dismiss();
                            }
                        });
                        mydialog.show();

                    }
                });
                // Shown after all six listeners are set; any exception while building the dialog
                // is logged and no dialog appears.
                songDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }


    /**
     * The lifecycle overrides below only call through to the superclass and keep no state of their
     * own.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

}
