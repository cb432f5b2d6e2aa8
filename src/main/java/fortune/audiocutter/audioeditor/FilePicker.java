/*
 * Lets the user browse device folders and pick an audio file, then returns its absolute path to
 * the calling activity as the "file_path" extra with RESULT_OK. The start folder comes from the
 * static rootDir, the path saved in AppPrefs or an intent extra. The allowed extensions depend on
 * ListActivity.activityMode unless the intent supplies its own list. loadFiles lists currentDir
 * through ExtensionFilter, sorts the result with FileComparator and refreshes FileListAdapter.
 * Opening a folder or going back a level saves the new folder in AppPrefs and reloads the list.
 * Each file row also has an icon that opens a dialog to pick, inspect, share or delete that file.
 */
package fortune.audiocutter.audioeditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePicker extends Activity {
    /**
     * Folder whose contents are listed; item clicks, the back button and the "file_path" intent
     * extra all replace it, and loadFiles reads it.
     */
    protected File currentDir;
    protected FileListAdapter adapter;
    /**
     * Set by loadFiles to the same list object as allFiles, so a ListView position or a row icon's
     * tag indexes straight into it.
     */
    protected ArrayList<File> visibleFiles;
    protected boolean showHidden = false;
    /**
     * Backing list of FileListAdapter; loadFiles clears and refills it in place so the adapter
     * keeps the same reference.
     */
    protected ArrayList<File> allFiles;
    /**
     * Suffixes accepted by ExtensionFilter, chosen per mode in onCreate; null or empty lets every
     * file through.
     */
    protected String[] allowedExtensions;
    private View lineUp;
    private View lineDown;
    private Button backButton;
    private Button scanButton;
    /**
     * Persists the last browsed folder, so the next launch can reopen where the user left off.
     */
    private AppPrefs pathStore;
    private TextView dirLabel;
    private TextView noFileText;
    /**
     * Static, so its value outlives this activity instance and decides the start folder on the
     * next onCreate in the same process.
     */
    private static String rootDir = "/";
    private ListView fileList;
    /**
     * API level read once; 24 and above switches to the /storage-based navigation in onCreate,
     * BackClickListener and ItemClickListener.
     */
    private int sdkVersion = Build.VERSION.SDK_INT;


    /**
     * Builds the per-file option dialog for the row whose icon was tapped; the icon's tag holds
     * the adapter position written in getView, which maps to visibleFiles.
     */
    void showOptionDialog(View alertIcon) {
        final int position;
        position = (Integer) alertIcon.getTag();
        final String filePath = visibleFiles.get(position).getAbsolutePath();
        final Dialog dialog = new Dialog(FilePicker.this, R.style.CustomStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.input_dialog_option);
        final LinearLayout cut = (LinearLayout) dialog.findViewById(R.id.list_dialog_edit);
        final LinearLayout details = (LinearLayout) dialog.findViewById(R.id.list_dialog_detail_info);
        final LinearLayout share = (LinearLayout) dialog.findViewById(R.id.list_dialog_share);
        final LinearLayout delete = (LinearLayout) dialog.findViewById(R.id.list_dialog_delete);


        //Icon, option name and title of the dialog
        ImageView dialogImage = (ImageView) dialog.findViewById(R.id.list_option_icon);
        TextView dialogItemName = (TextView) dialog.findViewById(R.id.list_option_name);
        TextView titleName = (TextView) dialog.findViewById(R.id.list_dialog_title);
        try {

            // Reads the embedded title tag; any failure to open the file falls through to the
            // catch and shows the fallback title instead.
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(filePath);
            titleName.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) != null ? "" + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) : "Unknown Titte");
            mmr.release();
        } catch (Exception e) {
            titleName.setText("Unknown Titte");
        }

        //Sets the icon image and textview icon name
        if (ListActivity.activityMode.equals("trim")) {
            // The mode string chooses the icon and label of the main action; a mode matching none
            // of these five leaves the layout's defaults.
            dialogImage.setImageResource(R.drawable.d_trim);
            dialogItemName.setText(R.string.main_activity_trim_button);
        } else if (ListActivity.activityMode.equals("add")) {
            dialogImage.setImageResource(R.drawable.d_merge);
            dialogItemName.setText(R.string.add_audio_button_text);
        } else if (ListActivity.activityMode.equals("convertformate")) {
            dialogImage.setImageResource(R.drawable.d_convert);
            dialogItemName.setText(R.string.main_activity_convert_button);
        } else if (ListActivity.activityMode.equals("metadata")) {
            dialogImage.setImageResource(R.drawable.d_tag);
            dialogItemName.setText(R.string.main_activity_tag_button);
        } else if (ListActivity.activityMode.equals("mixing")) {
            dialogImage.setImageResource(R.drawable.d_mix);
            dialogItemName.setText(R.string.main_activity_mix_button);
        }


        try {
            // Choosing the main action returns the file to the caller exactly like a list tap, but
            // without the duration and MIME checks of ItemClickListener.
            cut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    Intent intent = new Intent();
                    intent.putExtra("file_path", filePath);
                    setResult(RESULT_OK, intent);
                    finish();

                }
            });

            // Dismisses first so the details dialog does not stack on top of this one.
            details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    showDetailDialog(filePath, position);
                }
            });


            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    File share = new File(filePath);

                    Intent sendIntent = new Intent(Intent.ACTION_SEND).setType("audio/*");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(share));
                    startActivity(Intent.createChooser(sendIntent, "Share to"));

                }
            });

            // In mixing and add modes, a file already chosen for the current job cannot be
            // deleted; the check may return early with a toast before the confirm dialog.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                    String matchPath = filePath;
                    // Known aliases of primary storage; stripping them lets the same file match
                    // whichever root prefix the stored song paths use.
                    String[] storageRoots = {"/storage/emulated/legacy/", "/storage/emulated/0/", "/storage/sdcard0/", "/sdcard/"};

                    // Example: "/storage/emulated/0/Music/a.mp3" becomes "/Music/a.mp3", which
                    // then matches by contains() against a selected song stored as
                    // "/sdcard/Music/a.mp3".
                    if (ListActivity.activityMode.equals("mixing")) {
                        for (int i = 0; i < storageRoots.length; i++) {
                            if (filePath.contains(storageRoots[i])) {
                                matchPath = matchPath.replace(storageRoots[i], "/");
                            }
                        }
                        // Either mix slot holding this file blocks the delete; a null slot is
                        // skipped.
                        if ((ListActivity.firstSong != null && ListActivity.firstSong.getPath().contains(matchPath))
                                || (ListActivity.secondSong != null && ListActivity.secondSong.getPath().contains(matchPath))) {
                            Toast.makeText(FilePicker.this, R.string.slect_mix_after_delete_alert, Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else if (ListActivity.activityMode.equals("add")) {
                        for (int i = 0; i < storageRoots.length; i++) {
                            if (filePath.contains(storageRoots[i])) {
                                matchPath = matchPath.replace(storageRoots[i], "/");
                            }
                        }
                        // Any song already queued in AudioUtils.songs for merging blocks the
                        // delete in the same way.
                        for (int i = 0; i < AudioUtils.songs.size(); i++) {
                            if (AudioUtils.songs.get(i).getPath().contains(matchPath)) {
                                Toast.makeText(FilePicker.this, R.string.slect_merge_after_delete_alert, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }
                    showDeleteDialog(filePath);
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation; on OK the file is removed through AudioUtils and the listing is
     * rebuilt so the deleted row disappears.
     */
    void showDeleteDialog(final String path) {

        final Dialog dialog = new Dialog(FilePicker.this, R.style.CustomStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_delete_alert);

        final Button cancel = (Button) dialog.findViewById(R.id.cf_cancel);
        final Button ok = (Button) dialog.findViewById(R.id.cf_ok);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioUtils.deleteFile(FilePicker.this, path);
                // Reload before dismissing so the adapter no longer holds the deleted File.
                loadFiles();
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Fills the details dialog with title, extension, size and full path; clickPosition is not
     * read here.
     */
    void showDetailDialog(String path, int clickPosition) {
        File file = new File(path);
        final Dialog dialog = new Dialog(FilePicker.this, R.style.CustomStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_detail);
        dialog.show();
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_file_title);
        TextView dialogType = (TextView) dialog.findViewById(R.id.dialog_file_type);
        TextView dialogSize = (TextView) dialog.findViewById(R.id.dialog_file_size);
        TextView dialogPath = (TextView) dialog.findViewById(R.id.dialog_file_path);
        // Takes everything after the last dot, e.g. "/x/song.mp3" gives "mp3"; with no dot,
        // lastIndexOf returns -1 and the whole trimmed path is shown.
        String fileType = path.trim().substring(path.trim().lastIndexOf(".") + 1, path.trim().length());
        try {

            final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            // Title lookup can throw for unreadable files; the catch keeps the dialog usable with
            // a fallback title.
            mmr.setDataSource(path);
            String titleName = (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) != null ? "Title: " + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) : "Title: Unknown Titte");
            dialogTitle.setText(titleName);
        } catch (Exception e) {
            dialogTitle.setText("Title: Unknown Titte");
        }

        // Size text is formatted by AudioUtils from the File built at the top of this method.
        dialogSize.setText("Size: " + AudioUtils.formatFileSize(file));
        dialogType.setText("Type: " + fileType);
        dialogPath.setText("Path: " + path);
    }


    /**
     * Ends the picker without setting a result, so the caller gets the default canceled result.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_list_activity);
        fileList = (ListView) findViewById(R.id.file_listview);
        backButton = (Button) findViewById(R.id.back_from_file);
        scanButton = (Button) findViewById(R.id.scan_file);
        pathStore = AppPrefs.getInstance(this);
        dirLabel = (TextView) findViewById(R.id.show_dir);
        noFileText = (TextView) findViewById(R.id.show_nofile);
        lineUp = findViewById(R.id.line_up);
        lineDown = findViewById(R.id.line_down);


        // On API 24+ the first launch in a process starts at "/storage". Later launches see
        // rootDir already changed from "/", so they fall to the saved AppPrefs path, as every
        // launch below API 24 does.
        if (sdkVersion >= 24 && rootDir.equals("/")) {
            rootDir = "/storage";
        } else {
            rootDir = pathStore.getFilePath();
        }

        // Only the metadata mode narrows the list to mp3; the other modes share the same set of
        // audio suffixes in varying order.
        if (ListActivity.activityMode.equals("trim")) {
            allowedExtensions = new String[]{"mp3", "m4a", "aac", "3gp", "amr", "3gpp", "wav"};
            if (!rootDir.equals("/")) {

                dirLabel.setText(rootDir);
                dirLabel.setVisibility(View.VISIBLE);
            } else {
                dirLabel.setVisibility(View.GONE);
            }
        } else if (ListActivity.activityMode.equals("add")) {
            allowedExtensions = new String[]{"mp3", "m4a", "aac", "3gp", "amr", "wav", "3gpp"};
            if (!rootDir.equals("/")) {
                dirLabel.setText(rootDir);
                dirLabel.setVisibility(View.VISIBLE);
            } else {
                dirLabel.setVisibility(View.GONE);
            }
        } else if (ListActivity.activityMode.equals("convertformate")) {
            allowedExtensions = new String[]{"mp3", "m4a", "aac", "3gp", "amr", "wav", "3gpp"};
            if (!rootDir.equals("/")) {
                dirLabel.setText(rootDir);
                dirLabel.setVisibility(View.VISIBLE);
            } else {
                dirLabel.setVisibility(View.GONE);
            }
        } else if (ListActivity.activityMode.equals("metadata")) {
            allowedExtensions = new String[]{"mp3"};
            if (!rootDir.equals("/")) {

                dirLabel.setText(rootDir);
                dirLabel.setVisibility(View.VISIBLE);
            } else {
                dirLabel.setVisibility(View.GONE);
            }
        } else if (ListActivity.activityMode.equals("mixing")) {
            allowedExtensions = new String[]{"mp3", "m4a", "aac", "3gp", "amr", "wav", "3gpp"};
            if (!rootDir.equals("/")) {
                dirLabel.setText(rootDir);
                dirLabel.setVisibility(View.VISIBLE);
            } else {
                dirLabel.setVisibility(View.GONE);
            }
        }
        // The adapter is bound to the empty list here; nothing is listed until onResume calls
        // loadFiles.
        currentDir = new File(rootDir);
        allFiles = new ArrayList<File>();
        adapter = new FileListAdapter(this, allFiles);
        fileList.setAdapter(adapter);
        // Intent extras override the defaults above: a start folder, a hidden-file flag and an
        // explicit extension list that replaces the mode-based one.
        if (getIntent().hasExtra("file_path")) currentDir = new File(getIntent().getStringExtra("file_path"));
        if (getIntent().hasExtra("show_hidden_files")) showHidden = getIntent().getBooleanExtra("show_hidden_files", false);
        if (getIntent().hasExtra("accepted_file_extensions")) {
            ArrayList<String> collection = getIntent().getStringArrayListExtra("accepted_file_extensions");
            allowedExtensions = collection.toArray(new String[collection.size()]);
        }

        fileList.setOnItemClickListener(new ItemClickListener());
        // buttonEffect is cosmetic, so any exception from it is ignored and the listener is still
        // attached.
        try {
            if (backButton != null) MergeActivity.buttonEffect(backButton);
        } catch (Exception in) {
        }
        backButton.setOnClickListener(new BackClickListener());

        try {
            if (scanButton != null) MergeActivity.buttonEffect(scanButton);
        } catch (Exception in) {
        }
        scanButton.setOnClickListener(new ScanClickListener());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Listing on every resume refreshes the view after returning from share or other activities,
     * and produces the first listing after onCreate.
     */
    @Override
    protected void onResume() {
        loadFiles();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Rebuilds the listing of currentDir and toggles the empty-state views; callers must set
     * currentDir first.
     */
    protected void loadFiles() {
        allFiles.clear();

        // listFiles returns null when currentDir is not a readable folder, which leaves the list
        // empty and shows the "no file" text.
        File[] files = currentDir.listFiles(new ExtensionFilter(allowedExtensions));
        if (files != null && files.length > 0) {
            for (File f : files) {
                // Hidden entries are dropped unless the show_hidden_files extra turned them on.
                if (f.isHidden() && !showHidden) continue;
                allFiles.add(f);
            }

            Collections.sort(allFiles, new FileComparator());
        }
        // Aliasing rather than copying keeps click positions and the adapter's list in step.
        visibleFiles = allFiles;

        // The bottom divider shows only with the empty message; the top divider is always hidden.
        if (allFiles.size() > 0) {
            noFileText.setVisibility(View.GONE);
            lineDown.setVisibility(View.GONE);
        } else {
            noFileText.setVisibility(View.VISIBLE);
            lineDown.setVisibility(View.VISIBLE);
        }
        lineUp.setVisibility(View.GONE);


        adapter.notifyDataSetChanged();
    }

    /**
     * Renders each entry with a folder or file icon and, for files only, the options icon that
     * opens showOptionDialog.
     */
    private class FileListAdapter extends ArrayAdapter<File> {

        private List<File> items;

        public FileListAdapter(Context context, List<File> items) {
            super(context, R.layout.file_list_item, android.R.id.text1, items);
            this.items = items;
        }

        /**
         * Uses a view holder stored in the row's tag so recycled rows skip inflation and
         * findViewById.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            ItemViewHolder holder;

            if (convertView == null) {
                holder = new ItemViewHolder();
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.file_list_item, parent, false);
                holder.upView = (ImageView) row.findViewById(R.id.up);
                holder.iconView = (ImageView) row.findViewById(R.id.file_picker_image);
                holder.titleView = (TextView) row.findViewById(R.id.file_picker_text);
                row.setTag(holder);
                // The click listener is attached once per inflated row; the position it acts on
                // comes from the tag refreshed below.
                holder.upView.setOnClickListener(new OptionClickListener());
            } else {
                row = convertView;
                holder = (ItemViewHolder) convertView.getTag();
            }
            // A recycled row still carries its old position tag, so it must be overwritten on
            // every bind.
            holder.upView.setTag(position);
            File item = items.get(position);

            holder.titleView.setSingleLine(true);
            holder.titleView.setText(item.getName());
            // Folders have no options, so their icon is hidden; tapping the row navigates instead.
            if (item.isFile()) {
                holder.iconView.setImageResource(R.drawable.song_file);
                if (holder.upView != null) holder.upView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setImageResource(R.drawable.song_folder);
                if (holder.upView != null) holder.upView.setVisibility(View.GONE);
            }
            return row;
        }

        class OptionClickListener implements View.OnClickListener {
            @Override
            public void onClick(View alertIcon) {
                showOptionDialog(alertIcon);
            }
        }
    }

    /**
     * Lets through all folders so the user can keep browsing, and files whose names end with one
     * of the given suffixes.
     */
    private class ExtensionFilter implements FilenameFilter {
        private String[] extensions;

        public ExtensionFilter(String[] extensions) {
            super();
            this.extensions = extensions;
        }

        public boolean accept(File dir, String name) {
            if (new File(dir, name).isDirectory()) {
                return true;
            }
            // Matching is a plain case-sensitive suffix test: "a.mp3" passes "mp3", "A.MP3" does
            // not.
            if (extensions != null && extensions.length > 0) {
                for (String ext : extensions) {
                    if (name.endsWith(ext)) {
                        return true;
                    }
                }
                return false;
            }
            // No extension list means no filtering.
            return true;
        }
    }

    /**
     * Orders folders before files, then by name ignoring case, e.g. folder "Zed" precedes "a.mp3",
     * and "A.mp3" precedes "b.mp3".
     */
    private class FileComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareFiles((File) o1, (File) o2);
        }

        public int compareFiles(File f1, File f2) {
            // Same reference short-circuits to equal before touching the file system.
            if (f1 == f2) return 0;
            if (f1.isDirectory() && f2.isFile()) return -1;
            if (f1.isFile() && f2.isDirectory()) return 1;
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    }


    /**
     * Rescans currentDir without moving, picking up files added since the last listing.
     */
    class ScanClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            loadFiles();
        }
    }

    /**
     * Moves the listing up one level, or closes the picker when there is no parent.
     */
    class BackClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if (currentDir.getParentFile() != null) {
                // Below API 24 the user can climb all the way to "/", where the folder label is
                // hidden.
                if (sdkVersion < 24) {
                    currentDir = currentDir.getParentFile();
                    loadFiles();
                    pathStore.setFilePath(currentDir.toString());
                    if (currentDir.toString().equals("/")) {
                        dirLabel.setVisibility(View.GONE);
                    } else {
                        dirLabel.setVisibility(View.VISIBLE);
                        dirLabel.setText(currentDir.toString());
                    }
                } else {// Android Version 7 and above
                    // On API 24+ "/storage" is the top level: going above it saves "/storage" for
                    // next time and closes the picker instead of showing "/".
                    currentDir = currentDir.getParentFile();
                    if (!currentDir.toString().equals("/")) {
                        // Example: from "/storage/emulated/0" the parent "/storage/emulated" is
                        // skipped and the list jumps to "/storage".
                        if (currentDir.toString().equals("/storage/emulated")) {
                            currentDir = new File("/storage");
                            loadFiles();
                            pathStore.setFilePath(currentDir.toString());
                            if (currentDir.toString().equals("/")) {
                                dirLabel.setVisibility(View.GONE);
                            } else {
                                dirLabel.setVisibility(View.VISIBLE);
                                dirLabel.setText(currentDir.toString());
                            }
                        } else {
                            loadFiles();
                            pathStore.setFilePath(currentDir.toString());
                            if (currentDir.toString().equals("/")) {
                                dirLabel.setVisibility(View.GONE);
                            } else {
                                dirLabel.setVisibility(View.VISIBLE);
                                dirLabel.setText(currentDir.toString());
                            }
                        }
                    } else {
                        pathStore.setFilePath("/storage");
                        finish();
                    }
                }
            } else finish();
        }
    }

    /**
     * Tapping a folder navigates into it; tapping a file validates it as playable audio and
     * returns it to the caller.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String f = visibleFiles.get(position).toString();
            File file;

            if (sdkVersion < 24) {// Below Android version 7
                file = visibleFiles.get(position);
            } else {//Android version 7 and above
                // On API 24+ the "/storage/emulated" entry is redirected to the primary external
                // storage folder.
                if (f.equals("/storage/emulated")) {
                    file = Environment.getExternalStorageDirectory();
                } else {
                    file = visibleFiles.get(position);
                }
            }

            if (file.isFile()) {
                Intent intent = new Intent();
                try {

                    String filePath = file.getAbsolutePath();
                    // A muted start and stop is how the duration is read; create returning null or
                    // any later failure ends in the catch with the corrupted-file toast.
                    MediaPlayer player = MediaPlayer.create(FilePicker.this, Uri.parse(filePath));
                    player.setVolume(0, 0);
                    player.start();
                    long duration = player.getDuration();
                    player.stop();
                    player.release();
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(file.toString());
                    // Files of 500 ms or less, or whose MIME type lacks "audio", are rejected as
                    // corrupted; a null MIME type throws and takes the same path.
                    if (duration > 500 && retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE).contains("audio")) {
                        if (ListActivity.activityMode.equals("trim")) {

                            // Trim mode re-checks the extension after the last dot against its own
                            // list before returning the path.
                            String filetype = filePath.trim().substring(filePath.trim().lastIndexOf(".") + 1, filePath.trim().length());
                            if (filetype.equals("3gpp") || filetype.equals("3gp") || filetype.equals("mp3") || filetype.equals("aac") || filetype.equals("amr") || filetype.equals("m4a") || filetype.equals("wav")) {
                                intent.putExtra("file_path", file.getAbsolutePath());
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                Toast.makeText(FilePicker.this, R.string.msg_when_audioformat_not_support, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else if (ListActivity.activityMode.equals("add")) {
                            intent.putExtra("file_path", file.getAbsolutePath());
                            setResult(RESULT_OK, intent);
                            finish();
                        } else if (ListActivity.activityMode.equals("convertformate")) {
                            intent.putExtra("file_path", file.getAbsolutePath());
                            setResult(RESULT_OK, intent);
                            finish();
                        } else if (ListActivity.activityMode.equals("metadata")) {
                            intent.putExtra("file_path", file.getAbsolutePath());
                            setResult(RESULT_OK, intent);
                            finish();
                        } else if (ListActivity.activityMode.equals("mixing")) {
                            intent.putExtra("file_path", file.getAbsolutePath());
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } else {
                        // The retriever is released after either outcome on this path; finish only
                        // takes effect once this handler returns.
                        Toast.makeText(FilePicker.this, R.string.crrupted_file_msg, Toast.LENGTH_LONG).show();
                    }
                    retriever.release();


                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(FilePicker.this, R.string.crrupted_file_msg, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                // A folder becomes the new currentDir and is saved, so the next launch can reopen
                // it.
                currentDir = file;
                pathStore.setFilePath(currentDir.toString());
                if (currentDir.toString().equals("/")) {
                    dirLabel.setVisibility(View.GONE);
                } else {
                    dirLabel.setVisibility(View.VISIBLE);
                    dirLabel.setText(currentDir.toString());
                }
                loadFiles();
            }
        }
    }
}
