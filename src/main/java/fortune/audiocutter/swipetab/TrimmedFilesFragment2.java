/*
 * Lists the audio files from the "Trimmed" folder and gives each row a dialog of actions: share,
 * set as a system sound or contact ringtone, play in the app's player, delete one file or delete
 * all. onCreateView loads the files into songs, builds the adapter through setupSongAdapter and
 * installs the row click listener. A tap stores the item's position, path and Uri in fields that
 * the nested dialog handlers and onActivityResult read later. Deletions go through deleteFile,
 * which removes both the file and its MediaStore row. They then reload the shared PlayerState
 * playlist and shut down playback when it is empty. Playback is handed to SongService through the
 * static PlayerState fields.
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

/**
 * Holds the trimmed-files list; its fields are shared between the adapter, the item click listener
 * and the dialog callbacks created inside that listener.
 */
public class TrimmedFilesFragment2 extends Fragment {

    /**
     * setupSongAdapter attaches the adapter here, so onCreateView must assign this view before
     * calling that method.
     */
    public ListView trimmedListView;
    /**
     * The delete handlers call notifyDataSetChanged on this adapter after they change songs.
     */
    ArrayAdapter<CutterAudio> songAdapter;
    /**
     * Result of CutterAudio.loadFromFolder; onCreateView assigns it to songs, so both names refer
     * to the same list.
     */
    ArrayList<CutterAudio> loadedSongs;
    /**
     * Backs the adapter and every click handler; handlers index into it by list position, so it
     * must stay in step with what the list view shows.
     */
    public List<CutterAudio> songs = new ArrayList<>();
    private LayoutInflater layoutInflater;
    /**
     * Scratch reference set for each row in getView; it only holds the last row bound.
     */
    private CutterAudio currentSong;
    /**
     * Extension of the last row bound, recomputed on every getView call.
     */
    private String fileExtension;
    /**
     * Path of the row tapped last; the dialog actions read it after the tap.
     */
    private String selectedPath;
    /**
     * Position of the row tapped last; the single delete uses it to pick the file and the list
     * entry.
     */
    private int selectedPosition;
    /**
     * Starts at 2 and is replaced by pickRandomValue only when at least five songs are loaded.
     */
    private int randomIndex = 2;
    /**
     * Uri of the row tapped last; onActivityResult reads it when the contact picker returns.
     */
    Uri selectedUri;

    /**
     * On Android N and later, asks FileProvider for a content Uri under the authority packageName
     * plus ".provider", which must match a provider the app declares; earlier versions get a plain
     * file Uri. A NullPointerException, such as one from getContext returning null while the
     * fragment is detached, is swallowed and null is returned.
     */
    public Uri getFileUri(String packageName, File file) {
        Uri contentUri = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                contentUri = FileProvider.getUriForFile(getContext(), packageName + ".provider", file);
            else
                contentUri = Uri.fromFile(file);
        } catch (NullPointerException ne) {
        }
        return contentUri;
    }

    /**
     * Must run after trimmedListView and songs are set. The custom getView replaces ArrayAdapter's
     * default text binding.
     */
    void setupSongAdapter() {

        songAdapter = new ArrayAdapter<CutterAudio>(getActivity(),
                R.layout.tab_songlist_adapter,
                songs) {

            @Override
            public View getView(final int position, View convertView,
                                ViewGroup parent) {
                // Unselected rows are built from tab_songlist_adapter; selected rows skip this and
                // return the view stored in the item's tag.
                if (!songs.get(position).getSelected()) {


                    final ViewHolder holder;

                    // A recycled view that is missing or is not a LinearLayout can't be reused, so
                    // a fresh row is inflated and its child views looked up.
                    if ((convertView == null) || !(convertView instanceof LinearLayout)) {
                        holder = new ViewHolder();

                        layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = layoutInflater.inflate(
                                R.layout.tab_songlist_adapter, parent, false);
                        holder.icon = (ImageView) convertView
                                .findViewById(R.id.icon);
                        holder.titleView = (TextView) convertView
                                .findViewById(R.id.videoname);
                        holder.typeView = (TextView) convertView
                                .findViewById(R.id.videostype);
                        holder.sizeView = (TextView) convertView
                                .findViewById(R.id.videosize);

                    } else {
                        // A recycled LinearLayout that has a holder tag reuses the cached child
                        // views; without a tag the row is inflated again, and the new holder is
                        // stored as its tag so later recycling finds it.
                        if (convertView.getTag() != null)
                            holder = (ViewHolder) convertView.getTag();
                        else {
                            holder = new ViewHolder();

                            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = layoutInflater.inflate(
                                    R.layout.tab_songlist_adapter, parent, false);
                            holder.icon = (ImageView) convertView
                                    .findViewById(R.id.icon);
                            holder.titleView = (TextView) convertView
                                    .findViewById(R.id.videoname);
                            holder.typeView = (TextView) convertView
                                    .findViewById(R.id.videostype);
                            holder.sizeView = (TextView) convertView
                                    .findViewById(R.id.videosize);
                            convertView.setTag(holder);
                            System.gc();


                        }
                    }

                    currentSong = songs.get(position);

                    // Picasso loads the album art asynchronously and scales it to 100 by 100,
                    // showing the default song icon meanwhile; if building the request throws, the
                    // default icon is set directly.
                    try {
                        Picasso.with(getContext())
                                .load(MediaUtils
                                        .getAlbumArtUri
                                                (getContext(), currentSong.getAlbumId()))
                                .resize(100, 100)
                                .placeholder(R.drawable.list_song)
                                .into(holder.icon);

                    } catch (Exception e) {
                        e.printStackTrace();
                        holder.icon.setImageResource(R.drawable.list_song);
                    }
                    holder.titleView.setText(currentSong.getTitle());
                    // The extension is everything after the last dot of the trimmed path:
                    // "/music/Trimmed/clip.mp3" gives "mp3". With no dot, lastIndexOf returns -1,
                    // the start index becomes 0 and the whole path is shown.
                    fileExtension = currentSong.getPath().trim()
                            .substring(currentSong.getPath().trim().lastIndexOf(".") + 1,
                                    currentSong.getPath().trim().length());

                    // The second line reads "AudioTrim  |  ", the duration formatted by
                    // servicestart.getTimeForTrackFormat, "  |  ", then the extension.
                    holder.typeView.setText("AudioTrim  |  " + servicestart
                            .getTimeForTrackFormat(currentSong.getDuration()) +
                            "  |  " + fileExtension);
                    // Records which list position the holder currently shows.
                    holder.position = position;
                    return convertView;
                } else {
                    // Selected items carry their own prebuilt view
                    return (View) songs.get(position).getTag();
                }

            }


        };

        trimmedListView.setAdapter(songAdapter);
    }

    /**
     * The MediaStore row whose DATA column equals the path is removed so the media library no
     * longer lists the file. The row delete runs whether or not the file delete succeeded.
     */
    public void deleteFile(String path) {
        File file = new File(path);
        file.delete();

        getActivity().getContentResolver()
                .delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?",
                        new String[]{path});
    }

    /**
     * nextInt(3) yields 0, 1 or 2, and 0 is turned into 1, so the result is 1 or 2. Draws 0 and 1
     * both give 1, so 1 comes up twice as often as 2.
     */
    public int pickRandomValue() {
        Random random = new Random();
        int randomNo = random.nextInt(3);
        if (randomNo == 0) {
            randomNo = 1;
        }
        return randomNo;
    }

    /**
     * Handles the contact picker that the contact option starts with request code 22. On
     * RESULT_OK, the last tapped item's Uri and the chosen contact's Uri from data go to
     * AudioUtils.setAsContactRingtone. Any exception, including one from null data, shows the
     * failure toast instead. Other request codes and cancelled picks are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 22 && resultCode == Activity.RESULT_OK) {
            try {
                AudioUtils.setAsContactRingtone(selectedUri.toString(), getActivity(),
                        data.getData());
                Toast.makeText(getActivity(), R.string.ringtone_assing_text, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.ringtone_not_assigned_text, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Inflates the layout, loads the trimmed files, builds the adapter and sets the row click
     * listener from which every action dialog starts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trimed, container, false);
        trimmedListView = (ListView) view.findViewById(R.id.trimfile_list);
        try {
            // If loading throws, the exception is swallowed and the clear and the reassignment
            // below are skipped, so songs keeps its earlier contents.
            loadedSongs = CutterAudio.loadFromFolder(getActivity(), "Trimmed");
            songs.clear();
            songs = loadedSongs;
            // With fewer than five songs, randomIndex keeps its earlier value.
            if (songs != null && songs.size() >= 5) {
                randomIndex = pickRandomValue();
            }
        } catch (Exception e) {
        }
        layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            setupSongAdapter();
            // Each tap opens an action dialog for that row; all action handlers close over this
            // dialog and read the selected fields set below.
            trimmedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {

                    CutterAudio listItem = songs.get(position);
                    // Null entries and selected items, which display their own prebuilt view, get
                    // no dialog.
                    if (listItem != null && !listItem.getSelected()) {
                        selectedPosition = position;

                        final Dialog trimDialog;
                        LinearLayout trim_dialog_share;
                        LinearLayout trim_dialog_useas;
                        LinearLayout trim_dialog_delete;
                        LinearLayout trim_dialog_playall;
                        LinearLayout trim_dialog_deleteall;
                        LinearLayout trim_dialog_contact;
                        TextView dialogTitle;
                        // A visual effect on the tapped row is tried on Jelly Bean and later;
                        // failures are only logged, so the dialog still opens.
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                if (view != null) {
                                    ListActivity.listEffect(view);
                                }
                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                        selectedPath = listItem.getPath();
                        // The Uri is parsed from the raw path text, so its toString gives the path
                        // back; the share action and onActivityResult rely on that.
                        selectedUri = Uri.parse(selectedPath);

                        // Any exception while building the dialog or wiring its buttons is logged,
                        // and no dialog is shown because show comes last.
                        try {
                            trimDialog = new Dialog(getActivity(), R.style.CustomStyle);

                            trimDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            trimDialog.setContentView(R.layout.trimfile_custome_dialog);

                            trim_dialog_share = (LinearLayout) trimDialog.findViewById(R.id.trim_dialog_share);
                            trim_dialog_useas = (LinearLayout) trimDialog.findViewById(R.id.trim_dialog_useas);
                            trim_dialog_delete = (LinearLayout) trimDialog.findViewById(R.id.trim_dialog_delete);
                            trim_dialog_playall = (LinearLayout) trimDialog.findViewById(R.id.trim_dialog_playall);
                            trim_dialog_deleteall = (LinearLayout) trimDialog.findViewById(R.id.trim_dialog_deleteall);
                            trim_dialog_contact = (LinearLayout) trimDialog.findViewById(R.id.trim_dialog_contact);
                            dialogTitle = (TextView) trimDialog.findViewById(R.id.list_dialog_title);
                            // Falls back to a fixed title when reading or setting the title
                            // throws.
                            try {
                                dialogTitle.setText(listItem.getTitle());
                            } catch (Exception e) {
                                dialogTitle.setText("Unknown Titte");
                            }
                            // The contact option opens the system contact picker, whose result
                            // comes back through onActivityResult with request code 22. The dialog
                            // is dismissed whether or not starting the picker fails.
                            trim_dialog_contact.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    try {
                                        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                                        startActivityForResult(pickContactIntent, 22);
                                        trimDialog.dismiss();
                                    } catch (Exception e) {
                                        trimDialog.dismiss();


                                    }
                                }
                            });
                            // The play option rebuilds the shared playlist from
                            // MediaUtils.loadSongs and points PlayerState.position at the entry
                            // whose path matches the tapped file. If no entry matches, or the load
                            // throws, position keeps its previous value.
                            trim_dialog_playall.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if (trimDialog != null) {
                                        trimDialog.dismiss();
                                    }
                                    try {
                                        PlayerState.playlist = MediaUtils
                                                .loadSongs(getActivity());
                                        // Linear search by path in which the first match wins; a
                                        // tapped file at index 4 of the playlist sets position 4.
                                        for (int i = 0; i < PlayerState.playlist.size(); i++) {
                                            if (selectedPath.equals(PlayerState.playlist.get(i).getPath().toString())) {
                                                PlayerState.position = i;
                                                break;
                                            }
                                        }


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // These flags are reset before a running SongService plays
                                    // the track at position or the service is started, and the
                                    // player screen is then opened.
                                    PlayerState.canPlay = false;
                                    PlayerState.shuffleOn = false;
                                    // A running SongService is asked through its static instance
                                    // to play; otherwise the service is started.
                                    if (MediaUtils
                                            .isServiceRunning(SongService.class.getName(),
                                                    getActivity())) {
                                        try {
                                            // Failures while the running service starts the
                                            // track are ignored, so the player screen still
                                            // opens.
                                            SongService.instance
                                                    .playSong();
                                        } catch (Exception e) {
                                        }

                                    } else {
                                        getActivity().startService(new Intent(getActivity(),
                                                SongService.class));
                                    }

                                    // The player screen opens whichever branch ran above.
                                    Intent audioPlayerIntent = new Intent(getActivity(),
                                            AudioPlayerActivity.class);
                                    startActivity(audioPlayerIntent);

                                }
                            });

                            trim_dialog_share.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (trimDialog != null) {
                                        trimDialog.dismiss();
                                    }
                                    File fileShare = new File(selectedUri.toString());
                                    Intent share = new Intent(Intent.ACTION_SEND).setType("audio/*");
                                    share.putExtra(Intent.EXTRA_STREAM, getFileUri(getActivity().
                                            getPackageName(), fileShare));
                                    startActivity(Intent.createChooser(share, getString(R.string.share_to_text)));
                                }
                            });


                            // The use-as option replaces the action dialog with a second dialog of
                            // three choices. Each choice passes the stored path and its own type
                            // code to AudioUtils.setAsSystemSound and shows its matching toast.
                            trim_dialog_useas.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    trimDialog.dismiss();

                                    final Dialog dialog = new Dialog(getActivity(), R.style.CustomStyle);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.useas_dialog);
                                    LinearLayout useasRingtone = (LinearLayout) dialog.findViewById(R.id.useas_ringtone);
                                    LinearLayout useasNotification = (LinearLayout) dialog.findViewById(R.id.useas_notification);
                                    LinearLayout useasAlert = (LinearLayout) dialog.findViewById(R.id.useas_alarmtone);

                                    useasAlert.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                            // The dialog closes before the sound is set, and the
                                            // toast follows the call.
                                            dialog.dismiss();
                                            AudioUtils.setAsSystemSound(selectedPath,
                                                    1, getActivity());
                                            Toast.makeText(getActivity(),
                                                    R.string.alarmtone_set_text,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    useasRingtone.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                            // Exceptions from this choice are swallowed without
                                            // any message, after the dialog has already closed.
                                            try {
                                                dialog.dismiss();
                                                AudioUtils.setAsSystemSound(selectedPath,
                                                        3, getActivity());
                                                Toast.makeText(getActivity(),
                                                        R.string.ringtone_set_text,
                                                        Toast.LENGTH_LONG).show();
                                            } catch (Exception e) {

                                            }
                                        }
                                    });

                                    useasNotification
                                            .setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {


                                                    // Exceptions here are logged, and the toast shows
                                                    // only when setAsSystemSound returns normally.
                                                    try {
                                                        dialog.dismiss();
                                                        AudioUtils.setAsSystemSound(selectedPath,
                                                                2, getActivity());
                                                        Toast.makeText(getActivity(),
                                                                R.string.notification_tone_set_text,
                                                                Toast.LENGTH_LONG).show();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                    dialog.show();
                                }
                            });

                            // The delete-all option asks for confirmation in
                            // fragment_delete_alert, showing the delete-all message before any
                            // file is touched.
                            trim_dialog_deleteall.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    trimDialog.dismiss();

                                    final Dialog dialog = new Dialog(getActivity(), R.style.CustomStyle);

                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.fragment_delete_alert);
                                    Button yes = (Button) dialog.findViewById(R.id.cf_ok);
                                    Button no = (Button) dialog.findViewById(R.id.cf_cancel);
                                    TextView msg = (TextView) dialog.findViewById(R.id.delete_msg);
                                    msg.setText(R.string.delete_all_file_text);
                                    yes.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                int songCount = songs.size();
                                                // Only unselected items have their files deleted,
                                                // but songs is then cleared entirely, so selected
                                                // items leave the list too.
                                                for (int i = 0; i < songCount; i++) {
                                                    if (songs.get(i).getSelected() != true) {
                                                        deleteFile(songs.get(i).getPath().toString());
                                                    }
                                                }
                                                songs.clear();
                                                songAdapter.notifyDataSetChanged();
                                                dialog.dismiss();
                                                // The shared playlist is reloaded after deletion.
                                                // When it is empty, the main screen's play controls
                                                // are swapped, the service is stopped and any open
                                                // player screens are finished, so none keeps a
                                                // deleted file.
                                                PlayerState.playlist = MediaUtils.loadSongs(getContext());
                                                if (PlayerState.playlist.size() == 0) {
                                                    MainActivity.playButton.setVisibility(View.GONE);
                                                    MainActivity.playAnimation.stop();
                                                    MainActivity.pauseButton.setVisibility(View.VISIBLE);
                                                    getActivity().stopService(new Intent
                                                            (getActivity(), SongService.class));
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
                                            // Runs outside the try, so the list refreshes even
                                            // when a deletion or the playlist update threw.
                                            songAdapter.notifyDataSetChanged();
                                        }

                                    });

                                    no.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                            dialog.dismiss();
                                        }
                                    });

                                    dialog.show();
                                }
                            });

                            // The single delete uses the same confirmation layout but sets no
                            // message, so the message view keeps whatever the layout defines.
                            trim_dialog_delete.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    trimDialog.dismiss();

                                    final Dialog dialog = new Dialog(getActivity(), R.style.CustomStyle);

                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.fragment_delete_alert);
                                    Button no = (Button) dialog.findViewById(R.id.cf_cancel);
                                    Button yes = (Button) dialog.findViewById(R.id.cf_ok);
                                    yes.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                // Deletes the file at selectedPosition, the row
                                                // tapped last. songs must not have shifted since
                                                // that tap, or a different file would be hit.
                                                deleteFile(songs.get(selectedPosition).getPath().toString());
                                                dialog.dismiss();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            try {
                                                // Same playlist reload as delete-all: if the
                                                // playlist is empty, playback stops and player
                                                // screens finish, but the main screen controls are
                                                // left as they are.
                                                PlayerState.playlist = MediaUtils.loadSongs(getContext());
                                                if (PlayerState.playlist.size() == 0) {
                                                    getActivity().stopService(new Intent
                                                            (getActivity(), SongService.class));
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
                                            // The entry is removed after the deletion and the
                                            // reload, and even if they threw, so the row leaves
                                            // the list either way.
                                            songs.remove(selectedPosition);
                                            songAdapter.notifyDataSetChanged();
                                        }
                                    });

                                    no.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });

                                    dialog.show();
                                }
                            });


                            // Shown only after every button is wired.
                            trimDialog.show();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }

            });

        return view;
    }

    /**
     * These lifecycle overrides only forward to the superclass.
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
