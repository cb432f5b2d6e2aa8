/*
 * Lists the audio files that CutterAudio.loadFromFolder returns for the "Format Conversion"
 * folder, and opens an options dialog when a row is tapped. onCreateView loads the list into
 * songs, and setupSongAdapter then binds each row to album art, title, duration and file
 * extension. A row click stores selectedIndex, selectedPath and selectedUri. Each dialog action
 * and onActivityResult read those fields later to share the file, set it as a system sound, assign
 * it to a contact, play it through SongService, or delete one or all files. After a delete, the
 * shared PlayerState playlist is reloaded, and the player screens are closed when that playlist
 * comes back empty.
 */
package fortune.audiocutter.swipetab;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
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

public class TrimmedListFragment extends Fragment {
    public ListView songListView;
    ArrayAdapter<CutterAudio> songAdapter;
    /**
     * Set on each row click from the item's path; the share action and onActivityResult read it
     * after the dialog that set it is gone.
     */
    Uri selectedUri;
    ArrayList<CutterAudio> loadedSongs;
    private LayoutInflater inflater;
    private CutterAudio currentSong;
    /**
     * Index into songs of the last tapped row; the single-delete action removes the element at
     * this index.
     */
    private int selectedIndex;
    private String selectedPath;
    private String fileExtension;
    /**
     * Starts at 2 and is replaced by pickRandomCount only when at least five songs load.
     */
    private int displayCount = 2;
    /**
     * Backing list of the adapter; onCreateView points it at the loaded list before
     * setupSongAdapter runs, so the adapter wraps that list object.
     */
    public List<CutterAudio> songs = new ArrayList<CutterAudio>();

    /**
     * From Android N onward, builds a content URI through FileProvider with the authority
     * "<package>.provider"; earlier versions wrap the path in a file URI. A NullPointerException
     * raised during this is swallowed, and null is returned and placed in the share intent.
     */
    public Uri getShareUri(String packageName, File file) {
        Uri uri = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(getContext(), packageName + ".provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
        } catch (NullPointerException e) {
        }
        return uri;
    }

    void setupSongAdapter() {
        // getView reads songs directly by position, so rows always reflect the list object the
        // adapter was given.
        songAdapter = new ArrayAdapter<CutterAudio>(getActivity(), R.layout.tab_songlist_adapter, songs) {
            public View getView(final int position, View convertView,
                                ViewGroup parent) {
                View rowView;
                final ViewHolder viewHolder;

                //Items flagged as selected supply their own prebuilt view
                if (!songs.get(position).getSelected()) {
                    // A recycled view is reused only when it is a LinearLayout carrying a
                    // ViewHolder tag; a null or any other view leads to a fresh inflate and new
                    // holder lookups.
                    if (convertView == null || !(convertView instanceof LinearLayout)) {
                        viewHolder = new ViewHolder();
                        inflater = (LayoutInflater) getActivity()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        rowView = inflater.inflate(R.layout.
                                tab_songlist_adapter, parent, false);
                        viewHolder.icon = (ImageView) rowView.findViewById(R.id.icon);
                        viewHolder.titleView = (TextView) rowView.findViewById(R.id.videoname);
                        viewHolder.typeView = (TextView) rowView.findViewById(R.id.videostype);
                        viewHolder.sizeView = (TextView) rowView.findViewById(R.id.videosize);
                    } else {
                        if (convertView.getTag() != null) {
                            rowView = convertView;
                            viewHolder = (ViewHolder) convertView.getTag();

                        } else {
                            viewHolder = new ViewHolder();
                            inflater = (LayoutInflater) getActivity()
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            rowView = inflater.inflate(R.layout.
                                    tab_songlist_adapter, parent, false);
                            viewHolder.icon = (ImageView) rowView.findViewById(R.id.icon);
                            viewHolder.titleView = (TextView) rowView.findViewById(R.id.videoname);
                            viewHolder.typeView = (TextView) rowView.findViewById(R.id.videostype);
                            viewHolder.sizeView = (TextView) rowView.findViewById(R.id.videosize);
                            rowView.setTag(viewHolder);
                            System.gc();
                        }

                    }
                    // currentSong is a shared field overwritten by every getView call, so it is
                    // valid only within this call.
                    currentSong = songs.get(position);

                    try {

                        // The album id is parsed with Long.valueOf; a non-numeric id throws, and
                        // the catch sets the default list icon. The placeholder shows while the
                        // 100 by 100 art loads.
                        Picasso.with(getContext())
                                .load(MediaUtils.getAlbumArtUri(getContext(), Long.valueOf(currentSong.getAlbumId()))).resize(100, 100)
                                .placeholder(R.drawable.list_song)
                                .into(viewHolder.icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                        viewHolder.icon.setImageResource(R.drawable.list_song);
                    }

                    viewHolder.titleView.setText(currentSong.getTitle());

                    // The extension is everything after the last dot of the trimmed path, so
                    // "/music/a.b.mp3" gives "mp3". A path with no dot gives lastIndexOf -1, the
                    // substring starts at 0, and the whole path is shown.
                    fileExtension = songs.get(position)
                            .getPath().trim().substring(songs.get(position).getPath().trim().lastIndexOf(".") + 1, songs.get(position).getPath().trim().length());
                    // The second line joins a fixed label, the duration formatted by
                    // servicestart.getTimeForTrackFormat and the extension, separated by vertical
                    // bars.
                    viewHolder.typeView.setText("AudioConvert" + "  |  " + servicestart.getTimeForTrackFormat(currentSong.getDuration()) + "  |  " + fileExtension);

                    viewHolder.position = position;
                } else {
                    // Selected items keep a ready view in their tag; it is returned as is, with no
                    // binding.
                    rowView = (View) songs.get(position).getTag();
                }
                return rowView;
            }

        };

        songListView.setAdapter(songAdapter);
    }

    /**
     * method for deleting audio file
     */
    public void deleteSongFile(String path) {
        // Deletes the file from disk, then deletes the MediaStore row whose DATA column equals the
        // same path so the media library stops listing it. The result of File.delete is not
        // checked, so the MediaStore row is removed even when the file delete fails.
        File audioFile = new File(path);
        audioFile.delete();
        getActivity().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{path});

    }

    /**
     * picks a random count from 3 to 5 that does not exceed the list size
     * return : random count
     */
    public int pickRandomCount() {
        int count;
        do {
            // nextInt(3) + 3 yields 3, 4 or 5, and the loop draws again while the count exceeds
            // the list size. onCreateView calls this only with at least five songs, so the first
            // draw always ends the loop.
            count = new Random().nextInt(3) + 3;
        } while (songs.size() < count);

        return count;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 22 matches the contact picker started from the assign-to-contact option. Failures,
        // including null data, show the not-assigned toast.
        if (requestCode == 22 && resultCode == Activity.RESULT_OK) {
            // The stored URI comes from the last row click, and the chosen contact's URI comes
            // from data.getData().
            try {
                AudioUtils.setAsContactRingtone(selectedUri.toString(), getActivity(), data.getData());
                Toast.makeText(getActivity(), R.string.ringtone_assing_text, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.ringtone_not_assigned_text, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the list screen: it inflates the layout, loads the songs, builds the adapter, and
     * wires row clicks to the options dialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trimed, container, false);
        songListView = (ListView) view.findViewById(R.id.trimfile_list);

        // A failure while loading leaves songs and displayCount as they were, and the adapter is
        // still built over that list.
        try {
            loadedSongs = CutterAudio.loadFromFolder(getActivity(), "Format Conversion");
            // The old list object is emptied before the field is repointed to the newly loaded
            // list. If loading returns null, songs becomes null and the size check below is
            // skipped.
            songs.clear();
            songs = loadedSongs;
            if (songs != null && songs.size() >= 5) {
                displayCount = pickRandomCount();
            }
        } catch (Exception e) {
        }

        this.inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setupSongAdapter();

        // Row clicks go to SongItemClickListener, which builds the options dialog for the tapped
        // row.
        songListView.setOnItemClickListener(new SongItemClickListener());

        return view;
    }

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

    /**
     * Each click records the row's index, path and URI in fields before any dialog action can run,
     * so every action below works on the row last tapped.
     */
    class SongItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parentAdapter, View v,
                                int position, long id) {
            selectedIndex = position;
            try {
                // listEffect runs only on Jelly Bean or later with a non-null row view; its
                // exceptions are logged and the dialog still opens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && v != null) {
                    ListActivity.listEffect(v);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Display custome dialog for contact,share,use as,delete etc...
            selectedPath = songs.get(selectedIndex).getPath();
            // Uri.parse of a plain file path keeps the string intact, so toString later returns
            // the same path, and share turns it back into a File.
            selectedUri = Uri.parse(selectedPath);
            try {
                // Any exception while building the dialog is caught at the end and logged; the
                // dialog appears only if every step before show succeeds.
                final Dialog infoDialog = new Dialog(getActivity(), R.style.CustomStyle);
                infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                infoDialog.setContentView(R.layout.trimfile_custome_dialog);

                LinearLayout share = (LinearLayout) infoDialog.findViewById(R.id.trim_dialog_share);
                LinearLayout useas = (LinearLayout) infoDialog.findViewById(R.id.trim_dialog_useas);
                LinearLayout delete = (LinearLayout) infoDialog.findViewById(R.id.trim_dialog_delete);
                LinearLayout playall = (LinearLayout) infoDialog.findViewById(R.id.trim_dialog_playall);
                LinearLayout deleteall = (LinearLayout) infoDialog.findViewById(R.id.trim_dialog_deleteall);
                LinearLayout assigntocontact = (LinearLayout) infoDialog.findViewById(R.id.trim_dialog_contact);

                TextView title = (TextView) infoDialog.findViewById(R.id.list_dialog_title);
                // A failure reading the title shows a fixed fallback text instead of aborting the
                // dialog.
                try {
                    title.setText(songs.get(selectedIndex).getTitle());

                } catch (Exception e) {
                    title.setText("Unknown Titte");
                }

                // Launches the system contact picker for a result and closes the options dialog at
                // once; onActivityResult handles the chosen contact.
                assigntocontact.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(contactIntent, 22);
                        infoDialog.dismiss();


                    }
                });

                playall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (infoDialog != null)
                            infoDialog.dismiss();
                        try {
                            // The playlist is the whole library from MediaUtils.loadSongs, not
                            // just this folder. The loop sets PlayerState.position to the first
                            // entry whose path equals selectedPath and leaves the previous
                            // position when none matches.
                            PlayerState.playlist = MediaUtils.loadSongs(getActivity());
                            for (int j = 0; j < PlayerState.playlist.size(); j++) {
                                if (selectedPath.equals(PlayerState.playlist.get(j).getPath().toString())) {
                                    PlayerState.position = j;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Both shared player flags are cleared before playback is started or
                        // resumed below.
                        PlayerState.canPlay = false;
                        PlayerState.shuffleOn = false;

                        // A running service is told to play at once, and errors from playSong are
                        // ignored; otherwise the service is started. The player screen opens in
                        // both cases.
                        if (MediaUtils.isServiceRunning(SongService.class.getName(), getActivity())) {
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
                //share file through share dialog
                share.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (infoDialog != null)
                            infoDialog.dismiss();

                        // selectedUri's string is the stored file path, so this File points at the
                        // tapped item.
                        File file = new File(selectedUri.toString());
                        Intent intent = new Intent(Intent.ACTION_SEND).setType("audio/*");
                        intent.putExtra(Intent.EXTRA_STREAM, getShareUri(getActivity().getPackageName(), file));
                        startActivity(Intent.createChooser(intent, getString(R.string.share_to_text)));
                    }
                });
                // a dialog for difft. options for file to use it as ringtone, notification and alarm tone
                useas.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {


                        infoDialog.dismiss();
                        // Opens a second dialog; each of its three buttons passes its own type
                        // code to AudioUtils.setAsSystemSound for selectedPath and shows its own
                        // toast.
                        final Dialog dialog = new Dialog(getActivity(), R.style.CustomStyle);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.useas_dialog);

                        LinearLayout ringtone = (LinearLayout) dialog.findViewById(R.id.useas_ringtone);
                        LinearLayout notification = (LinearLayout) dialog.findViewById(R.id.useas_notification);
                        LinearLayout alarm = (LinearLayout) dialog.findViewById(R.id.useas_alarmtone);
                        alarm.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                                AudioUtils.setAsSystemSound(selectedPath, 1, getActivity());
                                Toast.makeText(getActivity(), R.string.alarmtone_set_text, Toast.LENGTH_LONG).show();
                            }
                        });
                        ringtone.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Only the ringtone button catches exceptions; there a failure
                                // skips the toast without any message.
                                try {
                                    dialog.dismiss();

                                    AudioUtils.setAsSystemSound(selectedPath, 3, getActivity());
                                    Toast.makeText(getActivity(), R.string.ringtone_set_text, Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                }
                            }
                        });
                        notification.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();

                                AudioUtils.setAsSystemSound(selectedPath, 2, getActivity());
                                Toast.makeText(getActivity(), R.string.notification_tone_set_text, Toast.LENGTH_LONG).show();
                            }
                        });


                        dialog.show();
                    }
                });

                //delete all audio files in the list
                deleteall.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        infoDialog.dismiss();

                        // The confirmation reuses fragment_delete_alert, with its message replaced
                        // by delete_all_file_text.
                        final Dialog dialog = new Dialog(getActivity(), R.style.CustomStyle);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.fragment_delete_alert);
                        Button delete = (Button) dialog.findViewById(R.id.cf_ok);
                        Button no = (Button) dialog.findViewById(R.id.cf_cancel);
                        TextView delete_msg = (TextView) dialog.findViewById(R.id.delete_msg);
                        delete_msg.setText(R.string.delete_all_file_text);

                        delete.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                try {
                                    // The size is read once before the loop. Items flagged
                                    // selected keep their files, but songs.clear still drops them
                                    // from the list.
                                    int size = songs.size();
                                    for (int i = 0; i < size; i++) {
                                        if (!songs.get(i).getSelected()) {
                                            deleteSongFile(songs.get(i).getPath().toString());
                                        }

                                    }
                                    songs.clear();
                                    songAdapter.notifyDataSetChanged();
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    songAdapter.notifyDataSetChanged();
                                    return;
                                }

                                try {
                                    // The whole library is reloaded; when it is empty, the main
                                    // screen's play controls are swapped, SongService is stopped,
                                    // and any open player screens are finished.
                                    PlayerState.playlist = MediaUtils.loadSongs(getContext());


                                    if (PlayerState.playlist.size() == 0) {
                                        MainActivity.playButton.setVisibility(View.GONE);
                                        MainActivity.playAnimation.stop();
                                        MainActivity.pauseButton.setVisibility(View.VISIBLE);
                                        getActivity().stopService(new Intent(getActivity(), SongService.class));

                                        if (AudioPlayerActivity.instance != null) {
                                            AudioPlayerActivity.instance.finish();
                                        }
                                        if (AudioplayerList.instance != null) {
                                            AudioplayerList.instance.finish();
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                // Refreshes again so the list shows its cleared state after the
                                // playlist check.
                                songAdapter.notifyDataSetChanged();
                            }
                        });

                        no.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();

                    }
                });

                //Delete selected audio file
                delete.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        infoDialog.dismiss();

                        // Single-file delete uses the same confirmation layout but keeps the
                        // layout's own message.
                        final Dialog dialog = new Dialog(getActivity(), R.style.CustomStyle);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.fragment_delete_alert);
                        Button no = (Button) dialog.findViewById(R.id.cf_cancel);
                        Button delete = (Button) dialog.findViewById(R.id.cf_ok);

                        delete.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The file and its MediaStore row go first; selectedIndex is still
                                // the one from the click that opened this dialog.
                                deleteSongFile(songs.get(selectedIndex).getPath().toString());
                                dialog.dismiss();
                                try {
                                    // Reloads the whole library to see whether anything is left to
                                    // play, and winds down the player the same way as delete-all
                                    // when nothing remains.
                                    PlayerState.playlist = MediaUtils.loadSongs(getContext());

                                    if (PlayerState.playlist.size() == 0) {
                                        MainActivity.playButton.setVisibility(View.GONE);
                                        MainActivity.playAnimation.stop();
                                        MainActivity.pauseButton.setVisibility(View.VISIBLE);
                                        getActivity().stopService(new Intent(getActivity(), SongService.class));

                                        if (AudioPlayerActivity.instance != null) {
                                            AudioPlayerActivity.instance.finish();
                                        }

                                        if (AudioplayerList.instance != null) {
                                            AudioplayerList.instance.finish();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Removal by int index drops the element at that position, so
                                // deleting row 2 shifts the later rows up by one before the list
                                // refreshes.
                                songs.remove(selectedIndex);
                                songAdapter.notifyDataSetChanged();
                            }
                        });
                        no.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });

                infoDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
