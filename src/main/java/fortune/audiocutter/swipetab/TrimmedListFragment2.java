/*
 * Shows the audio files loaded from the "Mix" folder in a list, and tapping a row opens a dialog
 * of actions for that file: share, set as alarm, notification or ringtone, assign to a contact,
 * play all, delete it, or delete every listed file. onCreateView loads the files into items,
 * builds the adapter over that list and attaches the row click listener. The listener stores the
 * tapped row's index, path and Uri in fields that the dialog handlers and onActivityResult read
 * later. Playback and cleanup go through static state shared with other classes: PlayerState,
 * SongService.instance, MainActivity's buttons and the instances of the player screens.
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
import android.view.View.OnClickListener;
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
 * Fragment holding the list of mixed audio files; items is the single list that both the adapter
 * and the dialog handlers read and change.
 */
public class TrimmedListFragment2 extends Fragment {
    public ListView listView;
    /**
     * Backing list of the adapter. onCreateView replaces it with the loaded list before
     * setupAdapter runs, so the adapter and this field refer to the same list object.
     */
    public List<CutterAudio> items = new ArrayList<CutterAudio>();
    ArrayAdapter<CutterAudio> adapter;
    /**
     * List returned by CutterAudio.loadFromFolder; items is assigned this same reference.
     */
    ArrayList<CutterAudio> loadedSongs;
    private LayoutInflater inflater;
    /**
     * Selection written by the row click listener and read later by the dialog buttons and by
     * onActivityResult, so they always refer to the most recently tapped row.
     */
    private int selectedIndex;
    private String selectedPath;
    private String extension;
    Uri selectedUri;
    /**
     * Starts at 2 and is replaced by a random value from 3 to 5 only when the loaded list has five
     * or more entries.
     */
    private int sampleCount = 2;
    /**
     * Scratch field overwritten on every getView call with the item being drawn.
     */
    private CutterAudio currentItem;
    /**
     * On API 24 and above a content Uri is built through FileProvider with the authority
     * packagename + ".provider", which has to match a provider declared by the app; older versions
     * get a plain file Uri. A NullPointerException is swallowed and the method then returns null.
     */
    public Uri getShareUri(String packagename, File file) {
        Uri uri = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(getContext(), packagename + ".provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
        } catch (NullPointerException npe) {
        }
        return uri;
    }

    /**
     * Builds the list adapter with a custom getView and attaches it to listView, so listView must
     * already be set from the inflated layout. Items whose getSelected() is true are drawn from a
     * View stored in their tag; all others use the tab_songlist_adapter row layout.
     */
    void setupAdapter() {
        adapter = new ArrayAdapter<CutterAudio>(getActivity(),
                R.layout.tab_songlist_adapter, items) {
            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                View rowView;
                if (!items.get(index).getSelected()) {
                    ViewHolder holder;
                    // A recycled view is reused only if it is a LinearLayout; a null or any other
                    // view gets a freshly inflated row.
                    if (convertView == null || !(convertView instanceof LinearLayout)) {
                        holder = new ViewHolder();
                        inflater = (LayoutInflater) getActivity()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        rowView = inflater.inflate(R.layout.tab_songlist_adapter,
                                parent, false);
                        holder.icon = (ImageView) rowView
                                .findViewById(R.id.icon);
                        holder.titleView = (TextView) rowView
                                .findViewById(R.id.videoname);
                        holder.typeView = (TextView) rowView
                                .findViewById(R.id.videostype);
                        holder.sizeView = (TextView) rowView
                                .findViewById(R.id.videosize);

                    } else {
                        rowView = convertView;
                        // A reused row normally carries its ViewHolder in its tag; without one, a
                        // new row is inflated and the holder is stored on it for later reuse.
                        if (rowView.getTag() != null) {
                            holder = (ViewHolder) rowView.getTag();
                        } else {
                            holder = new ViewHolder();
                            inflater = (LayoutInflater) getActivity()
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            rowView = inflater.inflate(R.layout.tab_songlist_adapter,
                                    parent, false);
                            holder.icon = (ImageView) rowView
                                    .findViewById(R.id.icon);
                            holder.titleView = (TextView) rowView
                                    .findViewById(R.id.videoname);
                            holder.typeView = (TextView) rowView
                                    .findViewById(R.id.videostype);
                            holder.sizeView = (TextView) rowView
                                    .findViewById(R.id.videosize);
                            rowView.setTag(holder);
                            System.gc();
                        }
                    }
                    currentItem = items.get(index);

                    try {
                        // Album art is looked up by the item's album id and scaled to 100 by 100
                        // with the list_song placeholder; if building the request throws, the
                        // placeholder is set directly.
                        Picasso.with(getContext()).load(MediaUtils.getAlbumArtUri(getContext(), currentItem
                                .getAlbumId())).resize(100, 100).placeholder(R.drawable.list_song).into(holder.icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                        holder.icon.setImageResource(R.drawable.list_song);
                    }
                    holder.titleView.setText(currentItem
                            .getTitle());
                    // Takes the text after the last dot of the trimmed path, for example
                    // "/Mix/song.mp3" gives "mp3"; with no dot, lastIndexOf returns -1 and the
                    // whole trimmed path is used.
                    extension = currentItem.getPath().trim().substring(currentItem.getPath().trim().lastIndexOf(".") + 1, currentItem.getPath().trim().length());
                    // The second line reads "AudioMix | <duration> | <extension>", with the
                    // duration formatted by servicestart.getTimeForTrackFormat.
                    holder.typeView.setText("AudioMix  |  " + servicestart.getTimeForTrackFormat(currentItem.getDuration()) + "  |  " + extension);

                    holder.position = index;
                    return rowView;
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        // Both API branches return the same thing: the prebuilt View kept in the
                        // selected item's tag, with no inflation or binding.
                        return (View) items.get(index).getTag();
                    } else {
                        return (View) items.get(index).getTag();
                    }
                }
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * Removes the file from disk and then removes any MediaStore audio row whose DATA column
     * equals the same path. The result of File.delete is not checked, so the database row is
     * deleted even if the file delete fails.
     */
    public void deleteFile(final String path) {
        File file = new File(path);
        file.delete();

        getActivity().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

    }

    /**
     * Draws a value from 3 to 5 (nextInt(3) gives 0 to 2, plus 3) and draws again until it is no
     * greater than items.size(). Callers need at least three items for a draw to be accepted;
     * onCreateView calls this only with five or more, so the first draw always passes.
     */
    public int pickRandomCount() {
        int count;
        do {
            count = new Random().nextInt(3) + 3;
        } while (items.size() < count);
        return count;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 22 is the request code used by the contact picker below. data.getData() is the chosen
        // contact, and any failure shows the not-assigned toast.
        if (requestCode == 22 && resultCode == Activity.RESULT_OK) {
            try {
                // selectedUri was parsed from a plain file path, so toString() returns that path;
                // the contact Uri from the picker is passed along with it.
                AudioUtils.setAsContactRingtone(selectedUri.toString(), getActivity(), data.getData());
                Toast.makeText(getActivity(), R.string.ringtone_assing_text, Toast.LENGTH_SHORT).show();
            } catch (final Exception e) {
                Toast.makeText(getActivity(), R.string.ringtone_not_assigned_text, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Inflates the trimed layout, loads the "Mix" folder into items, then builds the adapter and
     * click listener. Any exception while loading is swallowed, and the adapter is then built over
     * whatever items holds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trimed, container, false);
        listView = (ListView) view.findViewById(R.id.trimfile_list);
        try {
            loadedSongs = CutterAudio.loadFromFolder(getActivity(), "Mix");
            // Empties the previous list before the field is pointed at the newly loaded one.
            items.clear();
            items = loadedSongs;
            if (items != null) {
                // The random sample count is picked only for lists of five or more, which also
                // meets pickRandomCount's precondition.
                if (items.size() >= 5) {
                    sampleCount = pickRandomCount();
                }
            }
        } catch (Exception e) {
        }
        this.inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must run after items is assigned, because the adapter keeps the list reference it is
        // constructed with.
        setupAdapter();
        listView.setOnItemClickListener(new TrimItemClickListener());
        return view;
    }

    /**
     * The lifecycle overrides below only delegate to the superclass.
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

    /**
     * Handles a row tap: it records the selection, plays the list effect on API 16 and above, then
     * builds and shows the options dialog. Every action dismisses that dialog before it does its
     * work.
     */
    class TrimItemClickListener implements
            android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view,
                                int position, long id) {
            selectedIndex = position;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (view != null) {
                        ListActivity.listEffect(view);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The path is read from items at the tapped position, and the Uri made from it is what
            // the share and contact actions use.
            selectedPath = items.get(selectedIndex).getPath();
            selectedUri = Uri.parse(selectedPath);
            try {
                final Dialog optionsDialog = new Dialog(getActivity(), R.style.CustomStyle);
                optionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                optionsDialog.setContentView(R.layout.trimfile_custome_dialog);
                LinearLayout share = (LinearLayout) optionsDialog
                        .findViewById(R.id.trim_dialog_share);
                LinearLayout useas = (LinearLayout) optionsDialog
                        .findViewById(R.id.trim_dialog_useas);
                LinearLayout delete = (LinearLayout) optionsDialog
                        .findViewById(R.id.trim_dialog_delete);
                LinearLayout playall = (LinearLayout) optionsDialog
                        .findViewById(R.id.trim_dialog_playall);
                LinearLayout deleteall = (LinearLayout) optionsDialog
                        .findViewById(R.id.trim_dialog_deleteall);
                LinearLayout contact = (LinearLayout) optionsDialog
                        .findViewById(R.id.trim_dialog_contact);
                TextView item_title = (TextView) optionsDialog
                        .findViewById(R.id.list_dialog_title);
                try {
                    item_title.setText(items.get(selectedIndex).getTitle());
                } catch (Exception e) {
                    // Fallback title shown when the item or its title cannot be read.
                    item_title.setText("Unknown Titte");
                }
                contact.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        // Starting the picker from the fragment sends its result to this
                        // fragment's onActivityResult, which matches on the same code 22.
                        startActivityForResult(intent, 22);
                        optionsDialog.dismiss();
                    }
                });
                playall.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (optionsDialog != null) {
                            optionsDialog.dismiss();
                        }
                        try {
                            // Replaces the shared playlist with all songs from
                            // MediaUtils.loadSongs and sets PlayerState.position to the first
                            // entry whose path equals selectedPath. For example, with paths [a, b,
                            // c] and b selected, position becomes 1. If no entry matches, position
                            // keeps its earlier value.
                            PlayerState.playlist = MediaUtils
                                    .loadSongs(getActivity());
                            for (int i = 0; i < PlayerState.playlist.size(); i++) {
                                if (selectedPath.equals(PlayerState.playlist
                                        .get(i).getPath().toString())) {
                                    PlayerState.position = i;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        // These flags are reset before the service plays or is started, so
                        // either route sees the new playlist state.
                        PlayerState.canPlay = false;
                        PlayerState.shuffleOn = false;
                        // A running service plays the track at position. Starting it is left to the
                        // case where it is not running. Failures in playSong are ignored.
                        if (MediaUtils.isServiceRunning(
                                SongService.class.getName(), getActivity())) {
                            try {
                                SongService.instance.playSong();

                            } catch (Exception e) {
                            }

                        } else {
                            getActivity().startService(
                                    new Intent(getActivity(),
                                            SongService.class));

                        }

                        // The player screen is opened whether the service was already running or
                        // has just been started.
                        startActivity(new Intent(getActivity(),
                                AudioPlayerActivity.class));
                    }
                });
                share.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (optionsDialog != null) {
                            optionsDialog.dismiss();
                        }
                        File file = new File(selectedUri.toString());
                        Intent intent = new Intent(Intent.ACTION_SEND).setType("audio/*");
                        intent.putExtra(Intent.EXTRA_STREAM, getShareUri(
                                getActivity().getPackageName(), file));
                        startActivity(Intent.createChooser(intent,
                                getString(R.string.share_to_text)));
                    }
                });
                // Replaces the options dialog with a second dialog of three system sound choices,
                // all applied to selectedPath.
                useas.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        optionsDialog.dismiss();
                        final Dialog dialog = new Dialog(getActivity(), R.style.CustomStyle);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.useas_dialog);
                        LinearLayout ringtone = (LinearLayout) dialog
                                .findViewById(R.id.useas_ringtone);
                        LinearLayout notification = (LinearLayout) dialog
                                .findViewById(R.id.useas_notification);
                        LinearLayout alarmtone = (LinearLayout) dialog
                                .findViewById(R.id.useas_alarmtone);
                        alarmtone.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Each choice passes its own integer to setAsSystemSound and shows
                                // the matching toast: 1 with the alarm tone text, 3 with the
                                // ringtone text, 2 with the notification tone text.
                                AudioUtils.setAsSystemSound(selectedPath,
                                        1,
                                        getActivity());
                                Toast.makeText(getActivity(),
                                        R.string.alarmtone_set_text,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                        ringtone.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only the ringtone choice catches exceptions; when one occurs, no
                                // toast is shown.
                                try {
                                    dialog.dismiss();
                                    AudioUtils.setAsSystemSound(selectedPath,
                                            3,
                                            getActivity());
                                    Toast.makeText(getActivity(),
                                            R.string.ringtone_set_text,
                                            Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                }
                            }
                        });
                        notification
                                .setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        AudioUtils
                                                .setAsSystemSound(
                                                        selectedPath,
                                                        2,
                                                        getActivity());
                                        Toast.makeText(
                                                getActivity(),
                                                R.string.notification_tone_set_text,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                        dialog.show();
                    }
                });
                // Shows dialog box for the confirmation of files deletion
                deleteall.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        optionsDialog.dismiss();

                        // Uses the same confirmation layout as the single delete but replaces its
                        // message with the delete-all text.
                        final Dialog dialog = new Dialog(getActivity(), R.style.CustomStyle);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.fragment_delete_alert);
                        Button okButton = (Button) dialog.findViewById(R.id.cf_ok);
                        Button cancel = (Button) dialog
                                .findViewById(R.id.cf_cancel);
                        TextView deleteMessage = (TextView) dialog
                                .findViewById(R.id.delete_msg);
                        deleteMessage.setText(R.string.delete_all_file_text);
                        okButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deletes all listed files, clears the list and
                                // stops playback if no songs remain
                                try {
                                    // Items whose getSelected() is true are skipped when files are
                                    // deleted, yet items.clear() below still removes them from the
                                    // list.
                                    int itemCount = items.size();

                                    for (int i = 0; i < itemCount; i++) {
                                        if (!items.get(i).getSelected()) {
                                            deleteFile(items.get(i)
                                                    .getPath().toString());
                                        }
                                    }
                                    items.clear();
                                    adapter.notifyDataSetChanged();
                                    dialog.dismiss();

                                    try {
                                        PlayerState.playlist = MediaUtils
                                                .loadSongs(getContext());
                                        // An empty reloaded playlist means nothing is left to
                                        // play: MainActivity's play button is hidden, its
                                        // animation stopped, the pause button shown, SongService
                                        // stopped, and any open player screens are finished.
                                        if (PlayerState.playlist.size() == 0) {

                                            MainActivity.playButton
                                                    .setVisibility(View.GONE);
                                            MainActivity.playAnimation
                                                    .stop();
                                            MainActivity.pauseButton
                                                    .setVisibility(View.VISIBLE);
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
                                // Refreshes the list again even when the block above threw, so the
                                // view matches whatever items now holds.
                                adapter.notifyDataSetChanged();
                            }
                        });
                        cancel.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });

                delete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        optionsDialog.dismiss();
                        // Confirmation dialog for the single file; the message comes from the
                        // layout's default text.
                        final Dialog dialog = new Dialog(getActivity(), R.style.CustomStyle);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.fragment_delete_alert);
                        Button cancel = (Button) dialog
                                .findViewById(R.id.cf_cancel);
                        Button okButton = (Button) dialog.findViewById(R.id.cf_ok);

                        okButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deletes the selected file, removes it from the
                                // list and stops playback if no songs remain
                                deleteFile(items
                                        .get(selectedIndex).getPath()
                                        .toString());
                                // The row is deleted by the index saved at tap time, so items must
                                // not change between the tap and this confirmation.
                                dialog.dismiss();
                                try {
                                    PlayerState.playlist = MediaUtils
                                            .loadSongs(getContext());
                                    // Same cleanup as delete-all when the reloaded playlist is
                                    // empty.
                                    if (PlayerState.playlist.size() == 0) {

                                        MainActivity.playButton
                                                .setVisibility(View.GONE);
                                        MainActivity.playAnimation.stop();
                                        MainActivity.pauseButton
                                                .setVisibility(View.VISIBLE);
                                        getActivity()
                                                .stopService(
                                                        new Intent(getActivity(),SongService.class));
                                        if (AudioPlayerActivity.instance != null) {
                                            AudioPlayerActivity.instance
                                                    .finish();
                                        }
                                        if (AudioplayerList.instance != null) {
                                            AudioplayerList.instance.finish();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The row is taken out of the list only after the file and media
                                // rows are deleted, then the adapter is told to redraw.
                                items.remove(selectedIndex);
                                adapter.notifyDataSetChanged();
                            }
                        });
                        cancel.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
                // Shows the options dialog; any exception while building it is printed and no
                // dialog is shown.
                optionsDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
