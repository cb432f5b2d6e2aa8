/*
 * Lists the audio files loaded from a "Recordings" folder in a ListView, each row showing album
 * art, title, duration and file extension. A tap stores the chosen row's position, path and Uri in
 * fields, then opens an action dialog. Its handlers read those fields to share the file, set it as
 * a system or contact ringtone, play it through SongService, or delete one or all files.
 * onCreateView must set listView before setupAdapter binds the adapter. Each delete reloads the
 * shared PlayerState.playlist and, when the library is empty, stops the song service and closes
 * the player screens.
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

public class RecordingsFragment extends Fragment {

    /**
     * Built in setupAdapter over recordingList. The delete handlers call notifyDataSetChanged on
     * it after changing that list.
     */
    ArrayAdapter<CutterAudio> adapter;
    /**
     * Uri.parse of the tapped item's path, so toString gives the plain path back. The share
     * handler reads it, and so does onActivityResult when the contact picker returns, so it always
     * refers to the last tapped row.
     */
    Uri selectedUri;
    /**
     * Result of CutterAudio.loadFromFolder; onCreateView then points recordingList at this same
     * list.
     */
    ArrayList<CutterAudio> recordings;
    public ListView listView;
    private String fileExtension;
    private LayoutInflater inflater;
    /**
     * Index of the tapped row, set in onItemClick and used by the single-delete handler to pick
     * and then remove the entry.
     */
    private int selectedPosition;
    /**
     * Item bound by the most recent getView call; it is overwritten for every row drawn.
     */
    private CutterAudio currentItem;
    private String selectedPath;
    /**
     * Starts at 2 and is replaced by pickRandomCount only when the loaded list holds at least five
     * items.
     */
    private int randomCount = 2;
    boolean loaded = true;
    /**
     * The list the adapter reads and the click handlers index into; removing or clearing entries
     * here changes what the ListView shows after notifyDataSetChanged.
     */
    public List<CutterAudio> recordingList = new ArrayList<>();
    Handler handler = new Handler();

    /**
     * On API 24 and above the Uri comes from FileProvider with the authority packageName +
     * ".provider"; older versions get a plain file Uri. A NullPointerException, such as from a
     * detached fragment with no context, makes it return null.
     */
    public Uri getFileUri(String packageName, File file) {
        Uri uri = null;
        try {
            uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(getContext(), packageName + ".provider", file) : Uri.fromFile(file);
        } catch (NullPointerException e) { }
        return uri;
    }

    /**
     * Needs listView already found, since the last step attaches the adapter to it; onCreateView
     * calls this after findViewById.
     */
    void setupAdapter() {
        adapter = new ArrayAdapter<CutterAudio>(getActivity(), R.layout.tab_songlist_adapter, recordingList) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                final ViewHolder holder;
                // Flagged items carry their own prebuilt view
                if (recordingList.get(position).getSelected()) {
                    // Above API 23 the cast runs inside a try. If it throws, a GC is requested and
                    // the same cast is retried on the next line outside any try, so a second
                    // failure propagates.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        try {
                            return (View) recordingList.get(position).getTag();
                        } catch (Exception e) {
                            System.gc();
                        }
                    }
                    return (View) recordingList.get(position).getTag();
                }

                // A convertView is reused only when it is a LinearLayout. If it already carries a
                // holder in its tag, that holder is reused; otherwise a new row is inflated and a
                // holder is attached.
                if (convertView != null && convertView instanceof LinearLayout) {

                    if (convertView.getTag() != null) {
                        holder = (ViewHolder) convertView.getTag();
                    } else {
                        holder = new ViewHolder();
                        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.tab_songlist_adapter, parent, false);
                        holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                        holder.titleView = (TextView) convertView.findViewById(R.id.videoname);
                        holder.typeView = (TextView) convertView.findViewById(R.id.videostype);
                        holder.sizeView = (TextView) convertView.findViewById(R.id.videosize);
                        convertView.setTag(holder);
                        System.gc();
                    }

                } else {
                    // Rows built in this branch get no tag. When one comes back as convertView,
                    // the branch above inflates a new row and attaches a holder at that point.
                    holder = new ViewHolder();
                    inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.tab_songlist_adapter, parent, false);
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    holder.titleView = (TextView) convertView.findViewById(R.id.videoname);
                    holder.typeView = (TextView) convertView.findViewById(R.id.videostype);
                    holder.sizeView = (TextView) convertView.findViewById(R.id.videosize);
                }

                currentItem = recordingList.get(position);
                try {
                    // A non-numeric album id makes Long.valueOf throw. The catch then shows the
                    // default list_song icon; otherwise Picasso loads the art at 100x100 with that
                    // same icon as placeholder.
                    Uri albumArtUri = MediaUtils.getAlbumArtUri(getContext(), Long.valueOf(currentItem.getAlbumId()));
                    Picasso.with(getContext()).load(albumArtUri).resize(100, 100).placeholder(R.drawable.list_song).into(holder.icon);
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.icon.setImageResource(R.drawable.list_song);
                }
                holder.titleView.setText(currentItem.getTitle());
                // Text after the last dot of the trimmed path, e.g. "/sdcard/Recordings/a.mp3"
                // gives "mp3". With no dot, lastIndexOf returns -1, so the start index is 0 and
                // the whole path is shown.
                fileExtension = currentItem.getPath().trim().substring(currentItem.getPath().trim().lastIndexOf(".") + 1, currentItem.getPath().trim().length());
                // The duration is passed through servicestart.getTimeForTrackFormat before joining
                // the label.
                holder.typeView.setText("Record  |  " + servicestart.getTimeForTrackFormat(currentItem.getDuration())+"  |  "+fileExtension);

                holder.position = position;
                return convertView;
            }
        };

        listView.setAdapter(adapter);
    }

    /**
     * Removes the file from disk, then deletes every MediaStore audio row whose DATA column equals
     * the same path, so the media library no longer lists it.
     */
    public void deleteFile(String path) {
        File f = new File(path);
        f.delete();
        getActivity().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
    }

    /**
     * nextInt(3) + 3 yields 3, 4 or 5, and the loop keeps drawing until the pick does not exceed
     * the list size. For example, with 4 items a draw of 5 is rejected and 3 or 4 is returned.
     * onCreateView calls this only for five or more items, so the first draw is always accepted.
     */
    public int pickRandomCount(){
        while(true){
            int tempRandomCount = new Random().nextInt(3) + 3;
            if(!(recordingList.size() < tempRandomCount)){
                return tempRandomCount;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 22 is handled; other codes get just the super call.
        switch (requestCode) {
            case 22:
                // A cancelled contact pick returns a result other than RESULT_OK and does nothing.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // Request code 22 matches the contact pick started from the dialog.
                        // data.getData() is the chosen contact, and selectedUri is the recording
                        // tapped before the picker opened. Any failure shows the not-assigned
                        // toast.
                        AudioUtils.setAsContactRingtone(selectedUri.toString(), getActivity(), data.getData());
                        Toast.makeText(getActivity(), R.string.ringtone_assing_text, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.ringtone_not_assigned_text, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.trimed, container, false);
        listView = (ListView) rootView.findViewById(R.id.trimfile_list);
        
        try {
            // Any exception in this block is swallowed, leaving recordingList as it was before and
            // randomCount at its default.
            recordings = CutterAudio.loadFromFolder(getActivity(), "Recordings");
            // Clears the list the field held until now, then swaps in the freshly loaded list so
            // the adapter built below reads it.
            recordingList.clear();
            recordingList = recordings;

            if(recordingList != null){
                // The threshold of five makes every possible pick (3 to 5) fit, so pickRandomCount
                // returns on its first draw.
                if(recordingList.size() >= 5)
                    randomCount = pickRandomCount();
            }
        } catch (Exception e) {
        }  
        // getView fetches the inflater again for each new row, so this value is replaced during
        // binding.
        this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setupAdapter();
        listView.setOnItemClickListener(new RecordingClickListener());
        return rootView;
    }

    /**
     * These lifecycle overrides only call through to the Fragment implementation.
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
     * Handles a row tap by saving the selection into the fragment's fields, then building the
     * action dialog whose buttons all work on that saved selection.
     */
    class RecordingClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> adapterView, final View view, int i, long l) {
            // Saved before any dialog opens, because the delete handler reads it later and by then
            // the click parameter is out of scope.
            selectedPosition = i;
                 try
                 {
                     // The tap effect runs only on API 16 and above with a non-null view; any
                     // failure is printed and the dialog still opens.
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && view != null) {
                         ListActivity.listEffect(view);
                     }
                 }
                 catch (Exception e)
                 {
                     e.printStackTrace();
                 }
            // The raw path feeds play-all matching and the use-as calls, while its parsed Uri
            // feeds share and the contact result.
            selectedPath = recordingList.get(selectedPosition).getPath();
            selectedUri = Uri.parse(selectedPath);
            
            try {
                // Any exception while building or showing this dialog is caught at the end, and
                // then no dialog appears.
                final Dialog trimDialog = new Dialog(getActivity(), R.style.CustomStyle);
                trimDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                trimDialog.setContentView(R.layout.trimfile_custome_dialog);

                LinearLayout share = (LinearLayout) trimDialog.findViewById(R.id.trim_dialog_share);
                LinearLayout useas = (LinearLayout) trimDialog.findViewById(R.id.trim_dialog_useas);
                LinearLayout delete = (LinearLayout) trimDialog.findViewById(R.id.trim_dialog_delete);
                LinearLayout playall = (LinearLayout) trimDialog.findViewById(R.id.trim_dialog_playall);
                LinearLayout deleteall = (LinearLayout) trimDialog.findViewById(R.id.trim_dialog_deleteall);
                LinearLayout contact = (LinearLayout) trimDialog.findViewById(R.id.trim_dialog_contact);
                TextView dialogTitle = (TextView) trimDialog.findViewById(R.id.list_dialog_title);
                // If reading the title throws, a fixed fallback label is shown instead.
                try {
                    dialogTitle.setText(recordingList.get(selectedPosition).getTitle());
                } catch (Exception e) {
                    dialogTitle.setText("Unknown Titte");
                }
                // Opens the system contact picker with request code 22; the chosen contact arrives
                // in onActivityResult, which pairs it with selectedUri.
                contact.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(intent, 22);
                        trimDialog.dismiss();
                    }
                });
                // Reloads the whole song library into PlayerState.playlist and sets
                // PlayerState.position to the entry whose path equals selectedPath. If no entry
                // matches or loading throws, position keeps its previous value. Playback is then
                // started with canPlay and shuffle turned off.
                playall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(trimDialog != null) {
                            trimDialog.dismiss();
                        }
                        try{
                            PlayerState.playlist = MediaUtils.loadSongs(getActivity());
                            for (int i = 0; i < PlayerState.playlist.size(); i++) {
                                if (selectedPath.equals(PlayerState.playlist.get(i).getPath().toString())) {
                                    PlayerState.position = i;
                                    break;
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        PlayerState.canPlay = false;
                        PlayerState.shuffleOn = false;
                        // A running service plays the track at position, while an idle
                        // one is started. In both cases the player screen then opens with the
                        // playlist set above.
                        if(MediaUtils.isServiceRunning(SongService.class.getName(),getActivity())){
                            try{
                                SongService.instance.playSong();
                            }catch (Exception e){

                            }
                        }else{
                            getActivity().startService(new Intent(getActivity(), SongService.class));
                        }
                        startActivity(new Intent(getActivity(), AudioPlayerActivity.class));
                    }
                });
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(trimDialog != null)
                            trimDialog.dismiss();
                        File audioFile =new File(RecordingsFragment.this.selectedUri.toString());
                        Intent share = new Intent(Intent.ACTION_SEND).setType("audio/*");
                        share.putExtra(Intent.EXTRA_STREAM, getFileUri(getActivity().getPackageName(), audioFile));
                        startActivity(Intent.createChooser(share, getString(R.string.share_to_text)));
                    }
                });
                // Swaps the action dialog for a second dialog with three targets. Each button
                // passes its own type code with selectedPath to AudioUtils.setAsSystemSound and
                // shows the matching toast. Only the ringtone button catches failures; the other
                // two let exceptions propagate.
                useas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        trimDialog.dismiss();
                        final Dialog dialog = new Dialog(getActivity(), R.style.CustomStyle);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.useas_dialog);
                        LinearLayout ringtone = (LinearLayout) dialog.findViewById(R.id.useas_ringtone);
                        LinearLayout notification = (LinearLayout) dialog.findViewById(R.id.useas_notification);
                        LinearLayout alarmtone = (LinearLayout) dialog.findViewById(R.id.useas_alarmtone);
                        alarmtone.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                AudioUtils.setAsSystemSound(selectedPath,
                                        1, getActivity());
                                Toast.makeText(getActivity(), R.string.alarmtone_set_text, Toast.LENGTH_LONG).show();
                            }
                        });
                        ringtone.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                try {
                                    dialog.dismiss();
                                    AudioUtils.setAsSystemSound(selectedPath,
                                            3, getActivity());
                                    Toast.makeText(getActivity(), R.string.ringtone_set_text, Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                }
                            }
                        });
                        notification.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                AudioUtils.setAsSystemSound(selectedPath,
                                        2, getActivity());
                                Toast.makeText(getActivity(), R.string.notification_tone_set_text, Toast.LENGTH_LONG).show();
                            }
                        });
                        dialog.show();
                    }
                });
                // After confirmation, deletes the file of every entry whose selected flag is
                // false, so flagged rows keep their files. It then clears the whole list, flagged
                // entries included.
                deleteall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        trimDialog.dismiss();
                        final Dialog dialog = new Dialog(getActivity(), R.style.CustomStyle);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.fragment_delete_alert);
                        final Button deleteButton = (Button) dialog.findViewById(R.id.cf_ok);
                        final Button cancel = (Button) dialog.findViewById(R.id.cf_cancel);
                        final TextView deleteMessage = (TextView) dialog.findViewById(R.id.delete_msg);

                        deleteMessage.setText(R.string.delete_all_file_text);
                        deleteButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try
                                {
                                    // The size is read once before the loop, and the loop only
                                    // deletes files without changing the list.
                                    int size = recordingList.size();
                                    for (int i = 0; i < size; i++) {
                                        if(!recordingList.get(i).getSelected()) {
                                            deleteFile(recordingList.get(i).getPath().toString());
                                        }
                                    }
                                    recordingList.clear();
                                    adapter.notifyDataSetChanged();
                                    dialog.dismiss();
                                    try{
                                        // The library is reloaded after deletion. If it is now
                                        // empty, the main screen's play button is hidden, its
                                        // animation stopped, the pause button shown, SongService
                                        // stopped, and any open player or player-list screen
                                        // finished.
                                        PlayerState.playlist = MediaUtils.loadSongs(RecordingsFragment.this.getContext());
                                        if(PlayerState.playlist.size() == 0){
                                            MainActivity.playButton.setVisibility(View.GONE);
                                            MainActivity.playAnimation.stop();
                                            MainActivity.pauseButton.setVisibility(View.VISIBLE);
                                            getActivity().stopService(new Intent(getActivity(), SongService.class));
                                            if(AudioPlayerActivity.instance != null) {
                                                AudioPlayerActivity.instance.finish();
                                            }
                                            if(AudioplayerList.instance != null){
                                                AudioplayerList.instance.finish();
                                            }
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                // Runs even when the block above threw part way, so the list
                                // redraws from whatever state recordingList reached.
                                adapter.notifyDataSetChanged();
                            }
                        });
                        cancel.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        {
                            dialog.show();
                        }
                    }
                });
                // Confirms, then deletes the file of the entry at selectedPosition and refreshes
                // the playlist the same way as delete-all. Only then does it drop the entry from
                // the list, because the path must be read before removal.
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        trimDialog.dismiss();
                        final Dialog dialog = new Dialog(getActivity(), R.style.CustomStyle);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.fragment_delete_alert);
                        final Button cancelButton = (Button) dialog.findViewById(R.id.cf_cancel);
                        final Button deleteButton = (Button) dialog.findViewById(R.id.cf_ok);
                        deleteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                deleteFile(recordingList.get(selectedPosition).getPath().toString());
                                dialog.dismiss();
                                try{
                                    PlayerState.playlist = MediaUtils.loadSongs(RecordingsFragment.this.getContext());
                                    if(PlayerState.playlist.size() == 0){
                                        MainActivity.playButton.setVisibility(View.GONE);
                                        MainActivity.playAnimation.stop();
                                        MainActivity.pauseButton.setVisibility(View.VISIBLE);
                                        getActivity().stopService(new Intent(getActivity(), SongService.class));
                                        if(AudioPlayerActivity.instance != null) {
                                            AudioPlayerActivity.instance.finish();
                                        }
                                        if(AudioplayerList.instance != null){
                                            AudioplayerList.instance.finish();
                                        }
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                // The int argument selects List.remove(int index), so the entry at
                                // that position is removed rather than a matching object.
                                recordingList.remove(selectedPosition);
                                adapter.notifyDataSetChanged();
                            }
                        });

                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v)
                            {
                                dialog.dismiss();
                            }
                        });
                        {
                            dialog.show();
                        }
                    }
                });
                // Shown only after every button has a listener attached.
                trimDialog.show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
