/*
 * Shows the audio files loaded from the "VideoToAudio" folder as a list and offers per-file
 * actions through dialogs. onCreateView loads the list into songs, initAdapter binds it to
 * listView, and ItemClickListener handles taps. A tap stores selectedPosition, selectedPath and
 * selectedUri in fields, and the dialog buttons read them later when clicked. The actions are
 * share, use as a system sound, assign to a contact (finished in onActivityResult under request
 * code 22), delete one or all files, and play through SongService using the static PlayerState.
 * After a deletion the device playlist is reloaded, and if it is empty the player UI is reset, the
 * service is stopped and the player activities are closed.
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

public class VideoToAudioFragment extends Fragment {
    /**
     * Backing list of the adapter; onCreateView replaces it with the loaded list before
     * initAdapter runs, so the adapter wraps that loaded object and all removals must go through
     * this field.
     */
    public List<CutterAudio> songs = new ArrayList<>();
    ArrayAdapter<CutterAudio> adapter;
    ArrayList<CutterAudio> loadedSongs;
    public ListView listView;
    Uri selectedUri;
    private LayoutInflater inflater;
    private String selectedPath;
    private String fileExtension;
    /**
     * Index into songs of the last tapped row; the delete-one confirmation reads it later, so it
     * must still match the list when that button is pressed.
     */
    private int selectedPosition;
    /**
     * Starts at 2 and is replaced only when at least five songs load, in which case it becomes a
     * value from 3 to 5.
     */
    private int randomCount = 2;
    /**
     * Scratch reference to the row that getView is currently binding; it is overwritten on every
     * bound row.
     */
    private CutterAudio currentSong;

    Handler handler = new Handler();

    public Uri getFileUri(String packageName, File file) {
        Uri fileUri = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(getContext(), packageName + ".provider", file);
            } else {
                fileUri = Uri.fromFile(file);
            }
        } catch (NullPointerException ne) {
        }
        return fileUri;
    }

    /**
     * Handles a row tap by recording the selection and opening an options dialog whose buttons
     * each dismiss it and start their own action or a second dialog.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedPosition = position;
            try {
                // The list tap effect is only applied from Jelly Bean on and with a non-null view;
                // any failure in it is logged and does not stop the dialog from opening.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (view != null) {
                        ListActivity.listEffect(view);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            selectedPath = songs.get(selectedPosition).getPath();
            // The stored path is parsed into a Uri without a scheme; share and the contact result
            // later use its string form, which is the raw path again.
            selectedUri = Uri.parse(selectedPath);
            try {
                // A new dialog is built on every tap, so the listeners below capture the current
                // dialog instance and the selection fields set just above.
                final Dialog optionsDialog = new Dialog(
                        getActivity(), R.style.CustomStyle);
                optionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                optionsDialog.setContentView(R.layout.trimfile_custome_dialog);
                LinearLayout dialogShare = optionsDialog
                        .findViewById(R.id.trim_dialog_share);
                LinearLayout dialogUseas = optionsDialog
                        .findViewById(R.id.trim_dialog_useas);
                LinearLayout dialogDelete = optionsDialog
                        .findViewById(R.id.trim_dialog_delete);
                LinearLayout dialogPlayall = optionsDialog
                        .findViewById(R.id.trim_dialog_playall);
                LinearLayout deleteall = optionsDialog
                        .findViewById(R.id.trim_dialog_deleteall);
                LinearLayout dialogAssignToContact = optionsDialog
                        .findViewById(R.id.trim_dialog_contact);

                TextView list_dialog_title = optionsDialog.findViewById(R.id.list_dialog_title);

                // If the entry's title cannot be read, the header falls back on a fixed
                // placeholder text instead of aborting the dialog.
                try {
                    list_dialog_title.setText(songs.get(selectedPosition).getTitle());
                } catch (Exception e) {
                    list_dialog_title.setText("Unknown Titte");
                }
                dialogAssignToContact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Request code 22 must match the check in onActivityResult, where the
                        // picked contact gets the selected file as its ringtone.
                        startActivityForResult(new Intent(Intent.ACTION_PICK,
                                ContactsContract.Contacts.CONTENT_URI), 22);
                        optionsDialog.dismiss();
                    }
                });
                dialogPlayall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (optionsDialog != null) {
                            optionsDialog.dismiss();
                        }

                        // Reloads every song on the device into the shared playlist, then finds
                        // the tapped file by exact path match; if no entry matches,
                        // PlayerState.position keeps its previous value.
                        PlayerState.playlist = MediaUtils.loadSongs(getActivity());
                        for (int i = 0; i < PlayerState.playlist.size(); i++) {
                            if (selectedPath.equals(PlayerState.playlist.get(i).getPath().toString())) {
                                PlayerState.position = i;
                                break;
                            }
                        }
                        // These flags are set before the service is touched so that either
                        // playSong or a newly started service reads the updated state.
                        PlayerState.canPlay = false;
                        PlayerState.shuffleOn = false;
                        // A running service plays the track at position. Otherwise
                        // starting the service is left to begin playback from the PlayerState set
                        // above.
                        if (MediaUtils.isServiceRunning(SongService.class.getName(), getActivity())) {
                            try {
                                // Failures from the running service instance are swallowed, and
                                // the player screen below is still opened.
                                SongService.instance.playSong();
                            } catch (Exception e) {
                            }
                        } else {
                            getActivity().startService(new Intent(getActivity(), SongService.class));
                        }
                        startActivity(new Intent(getActivity(), AudioPlayerActivity.class));

                    }
                });
                dialogShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (optionsDialog != null) {
                            optionsDialog.dismiss();
                        }
                        // The File is built from the raw path stored in selectedUri, so getFileUri
                        // receives the on-disk file.
                        File file = new File(selectedUri.toString());
                        Intent intent = new Intent(Intent.ACTION_SEND).setType("audio/*");
                        intent.putExtra(Intent.EXTRA_STREAM, getFileUri(getActivity().getPackageName(), file));
                        startActivity(Intent.createChooser(intent, getString(R.string.share_to_text)));
                    }
                });
                dialogUseas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        optionsDialog.dismiss();
                        final Dialog useasDialog = new Dialog(
                                getActivity(), R.style.CustomStyle);
                        useasDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        useasDialog.setContentView(R.layout.useas_dialog);
                        LinearLayout ringtone = (LinearLayout) useasDialog
                                .findViewById(R.id.useas_ringtone);
                        LinearLayout notification = (LinearLayout) useasDialog
                                .findViewById(R.id.useas_notification);
                        LinearLayout alarmtone = (LinearLayout) useasDialog
                                .findViewById(R.id.useas_alarmtone);

                        // Each of the three buttons passes a different integer kind to
                        // AudioUtils.setAsSystemSound for the same selectedPath and shows the
                        // matching toast; only the ringtone branch catches exceptions, and in that
                        // branch no toast appears on failure.
                        alarmtone.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                useasDialog.dismiss();
                                AudioUtils.setAsSystemSound(selectedPath, 1,
                                        getActivity());
                                Toast.makeText(getActivity(), R.string.alarmtone_set_text,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                        ringtone.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                try {
                                    useasDialog.dismiss();
                                    AudioUtils.setAsSystemSound(selectedPath, 3,
                                            getActivity());
                                    Toast.makeText(getActivity(), R.string.ringtone_set_text,
                                            Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                }
                            }
                        });
                        notification.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                useasDialog.dismiss();
                                AudioUtils.setAsSystemSound(selectedPath, 2,
                                        getActivity());
                                Toast.makeText(getActivity(), R.string.notification_tone_set_text,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                        useasDialog.show();
                    }
                });
                deleteall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        optionsDialog.dismiss();
                        final Dialog dialog = new Dialog(
                                getActivity(), R.style.CustomStyle);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.fragment_delete_alert);

                        Button dialogCfOk = (Button) dialog
                                .findViewById(R.id.cf_ok);
                        Button dialogCfCancel = (Button) dialog
                                .findViewById(R.id.cf_cancel);
                        TextView delete_msg = dialog
                                .findViewById(R.id.delete_msg);
                        delete_msg.setText(R.string.delete_all_file_text);
                        dialogCfOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Deletes from disk and MediaStore only the entries whose
                                    // getSelected() is false, then clears the whole list, so
                                    // selected entries leave the view while their files are kept.
                                    int length = songs.size();
                                    for (int j = 0; j < length; j++) {
                                        if (!songs.get(j).getSelected())
                                            deleteSongFile(songs.get(j).getPath().toString());
                                    }
                                    songs.clear();
                                    adapter.notifyDataSetChanged();
                                    dialog.dismiss();
                                    try {
                                        // Once files are removed the shared playlist is rebuilt
                                        // from the device; an empty result hides the play button,
                                        // stops its animation, shows the pause button, stops
                                        // SongService and finishes any open player activity
                                        // through its static instance.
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
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Runs again outside the try so the list refreshes even when the
                                // delete loop threw partway through.
                                adapter.notifyDataSetChanged();
                            }
                        });
                        dialogCfCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                });


                dialogDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        optionsDialog.dismiss();
                        final Dialog dialog = new Dialog(
                                getActivity(), R.style.CustomStyle);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.fragment_delete_alert);

                        Button dialogCfCancel = (Button) dialog
                                .findViewById(R.id.cf_cancel);
                        Button dialogCfOk = (Button) dialog
                                .findViewById(R.id.cf_ok);

                        // The file is deleted and the playlist reloaded before the entry is
                        // removed at selectedPosition; the removal runs even if the reload threw,
                        // because that exception is caught and only logged.
                        dialogCfOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteSongFile(songs.get(selectedPosition).getPath().toString());
                                dialog.dismiss();
                                try {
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
                                // Removing by index shifts later rows down by one, so
                                // selectedPosition is valid only until the next tap sets it again.
                                songs.remove(selectedPosition);
                                adapter.notifyDataSetChanged();
                            }
                        });
                        dialogCfCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
                optionsDialog.show();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    void initAdapter() {
        // Rows whose entry is not selected are bound through a ViewHolder; selected entries return
        // the View stored in their own tag, ignoring convertView.
        adapter = new ArrayAdapter<CutterAudio>(getActivity(), R.layout.tab_songlist_adapter, songs) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View vi = convertView;
                if (songs.get(position).getSelected() == false) {
                    ViewHolder holder;
                    // A convertView is reused only if it is a LinearLayout; its tag then decides
                    // between reading the cached holder and inflating a fresh row that gets
                    // tagged.
                    if (vi != null && vi instanceof LinearLayout) {
                        if (vi.getTag() != null) {
                            // Recycle existing view
                            holder = (ViewHolder) vi.getTag();
                        } else {
                            holder = new ViewHolder();

                            inflater = (LayoutInflater) getActivity().getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE);
                            vi = inflater.inflate(R.layout.tab_songlist_adapter, parent, false);

                            holder.icon = (ImageView) vi.findViewById(R.id.icon);
                            holder.titleView = (TextView) vi.findViewById(R.id.videoname);
                            holder.typeView = (TextView) vi.findViewById(R.id.videostype);
                            holder.sizeView = (TextView) vi.findViewById(R.id.videosize);

                            // Cache the holder
                            vi.setTag(holder);
                            System.gc();
                        }
                    } else {
                        // Rows inflated in this branch are not tagged with their holder, so when
                        // such a view returns as convertView it takes the untagged path above and
                        // is inflated and tagged there.
                        holder = new ViewHolder();

                        inflater = (LayoutInflater) getActivity().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                        vi = inflater.inflate(R.layout.tab_songlist_adapter, parent, false);

                        holder.icon = (ImageView) vi.findViewById(R.id.icon);
                        holder.titleView = (TextView) vi.findViewById(R.id.videoname);
                        holder.typeView = (TextView) vi.findViewById(R.id.videostype);
                        holder.sizeView = (TextView) vi.findViewById(R.id.videosize);
                    }
                    currentSong = songs.get(position);
                    try {
                        // Album art is loaded by Picasso at 100x100 with the default song icon as
                        // placeholder; a non-numeric album id makes Long.valueOf throw, and the
                        // catch shows the default icon.
                        Picasso.with(getContext()).load(MediaUtils.getAlbumArtUri(getContext(), Long.valueOf(currentSong.getAlbumId()))).resize(100, 100).placeholder(R.drawable.list_song).into(holder.icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                        holder.icon.setImageResource(R.drawable.list_song);
                    }
                    holder.titleView.setText(currentSong.getTitle());
                    // The extension is the text after the last dot of the trimmed path, so
                    // "/music/a.mp3" gives "mp3"; with no dot lastIndexOf returns -1, and the
                    // substring starts at 0 and yields the whole path.
                    fileExtension = currentSong.getPath().trim().substring(currentSong.getPath().trim().lastIndexOf(".") + 1, currentSong.getPath().trim().length());

                    // The subtitle joins a fixed label, the duration formatted by
                    // servicestart.getTimeForTrackFormat, and the extension, separated by bars.
                    holder.typeView.setText("Video To Audio  |  " + servicestart.getTimeForTrackFormat(currentSong.getDuration()) + "  |  " + fileExtension);
                    holder.position = position;
                } else {
                    // Selected entries carry their own view
                    vi = (View) songs.get(position).getTag();
                }
                return vi;
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * Deletes the file, then the MediaStore audio row whose DATA column equals the same path; the
     * result of File.delete is not checked, so the MediaStore row is removed either way.
     */
    public void deleteSongFile(String fileToDeletePath) {
        File fileToDelete = new File(fileToDeletePath);
        fileToDelete.delete();
        getActivity().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{fileToDeletePath});
    }

    /**
     * Draws from 3 to 5 (nextInt(3) + 3) until the draw fits the list size; onCreateView calls
     * this only with at least five songs, so every draw fits and the loop runs once.
     */
    public int pickRandomCount() {
        int count;
        do {
            count = new Random().nextInt(3) + 3;
        } while (songs.size() < count);
        return count;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the contact-pick request started from the options dialog. A missing result
        // Intent or contact URI throws inside the try and shows the not-assigned toast.
        if (requestCode == 22 && resultCode == Activity.RESULT_OK) {
            try {
                AudioUtils.setAsContactRingtone(selectedUri.toString(), getActivity(),
                        data.getData());
                Toast.makeText(getActivity(), R.string.ringtone_assing_text, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.ringtone_not_assigned_text, Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Inflates the tab layout and loads the folder list; if loading throws, the exception is
        // swallowed and songs keeps what it held before.
        View rootView = inflater.inflate(R.layout.trimed, container,
                false);
        listView = (ListView) rootView.findViewById(R.id.trimfile_list);
        try {
            loadedSongs = CutterAudio.loadFromFolder(getActivity(), "VideoToAudio");
            // Clearing before reassignment only affects the old list object; songs then points at
            // the newly loaded list.
            songs.clear();
            songs = loadedSongs;
            // The null check guards the size test; pickRandomCount needs at least three songs to
            // end, and the five-song threshold meets that.
            if (!(songs == null) && songs.size() >= 5) {
                randomCount = pickRandomCount();
            }
        } catch (Exception e) {
        }
        this.inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Must run after listView is found and songs is assigned, because the adapter is created
        // over songs and attached to listView here.
        initAdapter();
        listView.setOnItemClickListener(new ItemClickListener());
        return rootView;
    }


    /**
     * These lifecycle overrides only delegate to the superclass; no state is saved or released in
     * them.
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
