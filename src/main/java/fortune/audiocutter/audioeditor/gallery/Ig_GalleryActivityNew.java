/*
 * Shows the device's images or videos from MediaStore in a grid, with the layout and controls
 * chosen by the "galleryType" intent extra, the pick behaviour by "flag" and the media kind by
 * "inputType". loadGalleryItems groups rows into folder buckets, while queryMedia lists every file
 * flat; both share mediaCursor and close it after use. In the default layout the user can also
 * capture a photo or video. The capture result returns through onActivityResult, which either
 * opens the single item or appends it to clipList, the ordered list shown in a draggable grid. The
 * Done button passes clipList as one "###"-joined string to GalleryHelper, and the PicsVideo
 * layout instead joins selectedPaths with "#".
 */
package fortune.audiocutter.audioeditor.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioeditor.dynamicgrid.Ig_DynamicGridView;
import fortune.audiocutter.audioeditor.gallery.util.GalleryHelper;
import fortune.audiocutter.audioeditor.gallery.util.HorizontalSpacingDecoration;
import fortune.audiocutter.audioeditor.gallery.util.SettingsStore;
import fortune.audiocutter.audioeditor.gallery.util.VerticalSpacingDecoration;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * onCreate stores the running activity in the static instance, which dpToPx and several
 * GalleryHelper calls read, so those calls only work after onCreate has run.
 */
public class Ig_GalleryActivityNew extends Activity {
    public final int columnSpan = 2;
    public RecyclerView recyclerView;
    public Ig_DynamicGridView dynamicGrid;
    public TextView titleText;
    /**
     * Value of the "flag" extra; the code branches on "multy" (merge several clips), "single"
     * (open one item) and the empty string (no action).
     */
    public String selectionMode;
    /**
     * Public and reset to 2 in onCreate; handleBack finishes the activity only when it equals 1
     * and otherwise reloads the folder list.
     */
    public int selectLimit = 2;
    public Spinner folderSpinner;
    public ArrayList<String> selectedItems = new ArrayList<>();
    /**
     * Ordered clips for merging; addClip caps it at 10 entries, drag callbacks reorder it in
     * place, and removeClip deletes from it.
     */
    public ArrayList<ImageSegment> clipList = new ArrayList<>();
    /**
     * setupFolderList fills this with exactly two labels, and the spinner preselects the last one,
     * the folder label.
     */
    public List<String> folderNames = new ArrayList<>();
    AdPrefs config;
    RelativeLayout mainView;
    LinearLayout actionBar;
    Button expandButton;
    Button doneButton;
    public Button selectButton;
    public Button cameraButton;
    public GalleryAdapter videoAdapter;
    public RecyclerView.Adapter<RecyclerView.ViewHolder> photoAdapter;
    public GridSegmentAdapter clipAdapter;
    public DotSpinnerAdapter folderAdapter;
    /**
     * Shared by queryMedia and loadGalleryItems, each of which replaces it with a fresh query and
     * closes it before returning normally.
     */
    public Cursor mediaCursor;
    public TextView counterText;
    public TextView photoCountText;
    /**
     * Running sum in milliseconds of the readable durations of captured media; onActivityResult
     * adds to it and removeClip subtracts.
     */
    public long totalDuration = 0;
    public static Ig_GalleryActivityNew instance;
    /**
     * Short counter shown by updateSelectedCount with two-digit zero padding.
     */
    public short selectedCount = 0;
    public int gridColumns = 2;
    RelativeLayout bottomLayout;
    /**
     * Position of the highlighted clip in the dynamic grid; drag, click and removeClip keep it
     * inside clipList's bounds.
     */
    int selectedIndex = 0;
    public String galleryType;
    public File recordingFolder;
    /**
     * Capture target path and file Uri, set by each capture method before the camera starts;
     * onActivityResult reads outputUri back to get currentPath.
     */
    public String outputFilePath;
    public Uri outputUri;
    public String inputType;
    /**
     * 0 means the half view is at its normal height, 1 means it is 300 pixels taller.
     */
    int expandState = 0;
    public String currentPath;
    /**
     * Smaller side of the display in pixels; only initPhotoLayout sets it, and it is passed on
     * when selected photos are opened.
     */
    public int screenSize;
    SettingsStore helper;
    public ImageButton backButton;
    public List<String> selectedPaths = new ArrayList<>();
    public List<String> pendingPaths = new ArrayList<>();
    public List<Integer> selectedPositions = new ArrayList<>();
    public RelativeLayout halfView;

    /**
     * Adds one vertical and one horizontal spacing decoration with the given pixel sizes;
     * RecyclerView keeps every decoration added, so a second call would stack more spacing.
     */
    private void addDecorations(int vertical, int horizontal, Ig_GalleryActivityNew ctx) {
        recyclerView.addItemDecoration(new VerticalSpacingDecoration(vertical));
        recyclerView.addItemDecoration(new HorizontalSpacingDecoration(horizontal));
    }

    /**
     * Turns every cursor row into a MediaItem using the DATA column, which holds the file path,
     * and binds a new GalleryAdapter to the grid. An empty cursor leaves the current adapter in
     * place and shows a "no videos" or "no images" toast instead.
     */
    private void loadCursorItems(Cursor cursor, String value, int defaultSpan) {
        inputType.equals("video");
        if (cursor.getCount() > 0) {
            ArrayList<MediaItem> items = new ArrayList<>();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // The suffix test is case-sensitive, so "clip.flv" is skipped but "CLIP.FLV" is
                // kept.
                if (!cursor.getString(columnIndex).endsWith(".flv")) {
                    MediaItem item = new MediaItem(cursor.getString(columnIndex), false);
                    items.add(item);
                }
            }
            // The bucket adapter's static instance, the album argument and the span value are all
            // handed on, so the file grid is tied to whatever bucket adapter exists at that
            // moment.
            videoAdapter = new GalleryAdapter(this, 0, items, false, GalleryBucketAdapter.instance, value, defaultSpan);
            recyclerView.setAdapter(videoAdapter);
        } else if (inputType.equals("video")) {
            Toast.makeText(this, getResources().getString(R.string.ig_no_video_toast), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.ig_no_images_toast), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Flat query across all of external storage for the current media kind, newest first by
     * DATE_TAKEN. Any exception, including one from a null cursor, is printed and swallowed, so
     * the grid simply stays as it was.
     */
    private void queryMedia(String albumId, int defaultSpan) {
        try {
            Uri uri;
            if (this.inputType.equals("video")) {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            mediaCursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            loadCursorItems(mediaCursor, albumId, defaultSpan);
            mediaCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a colour filter to the view's background on touch down and removes it on touch up,
     * then redraws. Returning false keeps the event unconsumed, so the view's normal click
     * handling still runs. The view must have a background, or getBackground() returns null.
     */
    public static void buttonEffect(View button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(Color.parseColor("#880f0f10"), PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                    default:
                        return false;
                }
                return false;
            }
        });
    }

    /**
     * On click, joins every selected path with a trailing "#", so ["a.jpg","b.jpg"] becomes
     * "a.jpg#b.jpg#". It stops with a toast when nothing is selected. Any exception while opening
     * is routed to GalleryHelper.onSelectionFailed.
     */
    private void setupSelectButton() {
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String joinedPaths = "";
                int count = 0;
                try {
                    for (int i = 0; i < selectedPaths.size(); i++) {
                        count++;
                        String path = selectedPaths.get(i);
                        joinedPaths = joinedPaths + path + "#";
                    }
                    if (count == 0) {
                        Toast.makeText(getApplicationContext(), "Please select at least one image", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    GalleryHelper.openSelectedPhotos(joinedPaths, selectedPaths, screenSize, Ig_GalleryActivityNew.this);
                } catch (Exception exception) {
                    GalleryHelper.onSelectionFailed(Ig_GalleryActivityNew.this);
                }
            }
        });
        // Runs once during setup, not on click, so the counter starts from whatever count
        // GalleryHelper already holds.
        selectedCount += GalleryHelper.getSelectionCount();
        updateSelectedCount();
    }

    /**
     * Toggles the half view between two heights by adding or removing 300 pixels of its layout
     * height, and swaps the button's arrow drawable. For example, 400 becomes 700 and then 400
     * again. The half view's parent must be a LinearLayout for the cast to succeed.
     */
    private void setupExpandButton() {
        expandButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LinearLayout.LayoutParams layoutParams = null;
                if (expandState == 0) {
                    expandState = 1;
                    expandButton.setBackgroundResource(R.drawable.ig_thumb_output_segment_bg_doun);
                    layoutParams = (LinearLayout.LayoutParams) halfView.getLayoutParams();
                    layoutParams.height = layoutParams.height + 300;
                } else {
                    expandState = 0;
                    expandButton.setBackgroundResource(R.drawable.ig_thumb_output_segment_bg_up);
                    layoutParams = (LinearLayout.LayoutParams) halfView.getLayoutParams();
                    layoutParams.height = layoutParams.height - 300;
                }
                halfView.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Creates the capture folder under the external storage root if needed, and names the file
     * with a resource prefix, the current epoch milliseconds and ".jpg" so that repeated captures
     * do not collide. It first aims the intent at the package from findCameraPackage. If starting
     * that throws, for example because no activity matches, it retries without a package so the
     * system picks any capture app. Request code 2 routes the result to onActivityResult.
     */
    private void startImageCapture() {
        recordingFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.ig_CamerarecordingsfolderName));
        if (!recordingFolder.exists()) {
            recordingFolder.mkdirs();
        }
        outputFilePath = recordingFolder.getAbsolutePath() + "/" + getResources().getString(R.string.ig_CamerarecordingsvideoOrImageName) + System.currentTimeMillis() + ".jpg";
        File outputFile = new File(outputFilePath);
        try {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            outputUri = Uri.fromFile(outputFile);
            i.setPackage(findCameraPackage());
            i.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            startActivityForResult(i, 2);
        } catch (Exception ex) {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            outputUri = Uri.fromFile(outputFile);
            i.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            startActivityForResult(i, 2);
        }
    }

    /**
     * Same flow as startImageCapture but for video, with an ".mp4" name and the video capture
     * action, sharing request code 2 and the outputUri field.
     */
    private void startVideoCapture() {
        recordingFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.ig_CamerarecordingsfolderName));
        if (!recordingFolder.exists()) {
            recordingFolder.mkdirs();
        }
        outputFilePath = recordingFolder.getAbsolutePath() + "/" + getResources().getString(R.string.ig_CamerarecordingsvideoOrImageName) + System.currentTimeMillis() + ".mp4";
        File outputFile = new File(outputFilePath);
        try {
            Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            outputUri = Uri.fromFile(outputFile);
            i.setPackage(findCameraPackage());
            i.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            startActivityForResult(i, 2);
        } catch (Exception ex) {
            Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            outputUri = Uri.fromFile(outputFile);
            i.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            startActivityForResult(i, 2);
        }
    }

    /**
     * In "multy" mode the clip strip is shown. Otherwise it is hidden and the bottom layout's
     * margins are zeroed so the grid fills the freed space. The first label depends on the media
     * kind, and the folder label is always added last so the spinner can preselect it by index.
     */
    private void setupFolderList() {
        if (selectionMode.equals("multy")) {
            halfView.setVisibility(View.VISIBLE);
        } else {
            halfView.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomLayout.getLayoutParams();
            params.bottomMargin = 0;
            params.setMargins(0, 0, 0, 0);
            bottomLayout.setLayoutParams(params);
        }
        if (inputType.equals("video")) {
            folderNames.add(getResources().getString(R.string.ig_VideogalleryString));
        } else {
            folderNames.add(getResources().getString(R.string.ig_ImagegalleryString));
        }
        folderNames.add(getResources().getString(R.string.ig_FolderString));
    }

    /**
     * Empties both selection lists, so every launch starts with no clips, whatever the field
     * initialisers held.
     */
    private void clearSelections() {
        selectedItems.clear();
        clipList.clear();
    }

    /**
     * Merging needs at least two clips. Paths are joined with a trailing "###", so two clips give
     * "/a.mp4###/b.mp4###". With fewer than two, a toast asks for more videos or images depending
     * on inputType.
     */
    private void setupDoneButton() {
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (clipList.size() >= 2) {
                    String concatenatedPaths = "";
                    titleText.setText(getResources().getString(R.string.ig_MergeVideo).toUpperCase());
                    int i = 0;
                    while (i < clipList.size()) {
                        concatenatedPaths += clipList.get(i).getPath() + "###";
                        i++;
                    }
                    GalleryHelper.openMergeClips(concatenatedPaths, Ig_GalleryActivityNew.instance);
                    return;
                }
                if (inputType.equals("video")) {
                    Toast.makeText(Ig_GalleryActivityNew.this, getResources().getString(R.string.ig_atleast_two_videos_toast), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(Ig_GalleryActivityNew.this, getResources().getString(R.string.ig_atleast_two_images_toast), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Binds clipList to the draggable grid. A long press starts a drag, each drag step reorders
     * clipList to match the visible order, and a drop stops the drag and rebinds the adapter so
     * the cells redraw from the new order.
     */
    private void setupDynamicGrid() {
        clipAdapter = new GridSegmentAdapter(this, clipList, getResources().getInteger(R.integer.ig_column_count_for_dynamicGrid));
        dynamicGrid.setAdapter(clipAdapter);
        dynamicGrid.setOnDropListener(new Ig_DynamicGridView.OnDropListener() {
            @Override
            public void onDrop() {
                // After a drop the adapter is recreated if it was cleared, then rebound and
                // notified, so the grid is redrawn from clipList rather than from the drag's
                // temporary layout.
                dynamicGrid.stopDrag();
                if (clipAdapter == null) {
                    clipAdapter = new GridSegmentAdapter(Ig_GalleryActivityNew.this, clipList, getResources().getInteger(R.integer.ig_column_count_for_dynamicGrid));
                }
                dynamicGrid.setAdapter(clipAdapter);
                clipAdapter.notifyDataSetChanged();
            }
        });
        dynamicGrid.setOnDragListener(new Ig_DynamicGridView.OnDragListener() {
            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {
                // Moves one element by adjacent swaps, shifting everything between the two
                // positions by one. For example, [A,B,C,D] with old 1 and new 3 becomes [A,C,B,D]
                // and then [A,C,D,B].
                if (oldPosition != newPosition) {
                    if (oldPosition < newPosition) {
                        for (int i = oldPosition; i < newPosition; i++) {
                            Collections.swap(clipList, i, i + 1);
                        }
                    } else if (oldPosition > newPosition) {
                        for (int i = oldPosition; i > newPosition; i--) {
                            Collections.swap(clipList, i, i - 1);
                        }
                    }
                }
                // The dragged clip becomes the highlighted one at its new position.
                selectedIndex = newPosition;
            }

            @Override
            public void onDragStarted(int position) {
            }
        });
        dynamicGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                dynamicGrid.startDrag(position);
                return true;
            }
        });
        dynamicGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A plain tap only moves the highlight and refreshes the cells.
                selectedIndex = i;
                clipAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Fills the spinner from folderNames and preselects the last entry, the folder label. A
     * selection whose text is not exactly "Folder" shows the flat file list. The folder entry
     * shows the bucket list and restores the title for the current mode.
     */
    private void setupSpinner() {
        folderAdapter = new DotSpinnerAdapter(this, folderNames, R.layout.ig_spinner_items);
        folderAdapter.setDropDownViewResource(R.layout.ig_speener_new_adapter);
        folderSpinner.setAdapter(folderAdapter);
        folderSpinner.setSelection(folderAdapter.getCount() - 1);
        folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The test uses the literal "Folder" rather than the resource label. If that
                // resource resolves to other text, the folder entry also takes the flat-list
                // branch.
                if (!folderNames.get(position).equals("Folder")) {
                    Ig_GalleryActivityNew.this.queryMedia("", 0);
                    return;
                }
                Ig_GalleryActivityNew.this.loadGalleryItems();
                folderSpinner.setVisibility(View.VISIBLE);
                if (selectionMode.equals("multy")) {
                    titleText.setText(getResources().getString(R.string.ig_GalleryTextMerge).toUpperCase());
                } else {
                    titleText.setText(getResources().getString(R.string.ig_GalleryText).toUpperCase());
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Returns the shorter display side, so both 1080x1920 and 1920x1080 give 1080, regardless of
     * orientation.
     */
    private int getScreenMinSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        if (width <= height) {
            return width;
        }
        return height;
    }

    /**
     * Reads bucket id, bucket name and path for every row, newest first, and keeps one BucketItem
     * per distinct value as decided by List.contains, which uses BucketItem's equals. A null or
     * empty cursor shows the "no media" toast. Otherwise a GalleryBucketAdapter replaces the
     * grid's adapter.
     */
    private void loadGalleryItems() {
        Uri uri;
        String[] projection = {MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA};
        if (inputType.equals("video")) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        mediaCursor = getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        ArrayList<BucketItem> list = new ArrayList<>();
        while (mediaCursor != null && mediaCursor.moveToNext()) {
            try {
                BucketItem item = new BucketItem(mediaCursor.getInt(0), mediaCursor.getString(1), mediaCursor.getString(2), false);
                if (!list.contains(item)) {
                    list.add(item);
                }
            } catch (Throwable t) {
                // When building an item throws, the cursor is closed at that point.
                if (mediaCursor != null) {
                    mediaCursor.close();
                }
            }
        }
        if (mediaCursor == null || mediaCursor.getCount() <= 0) {
            if (inputType.equals("video")) {
                Toast.makeText(this, getResources().getString(R.string.ig_no_video_toast), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getResources().getString(R.string.ig_no_images_toast), Toast.LENGTH_SHORT).show();
            }
        } else {
            photoAdapter = new GalleryBucketAdapter(this, 0, list, true);
            recyclerView.setAdapter(photoAdapter);
        }
        if (mediaCursor != null) {
            mediaCursor.close();
        }
    }

    /**
     * Adds the just-captured path as a new segment, with an id taken from the current time cast to
     * int, and rebuilds the grid adapter so it shows the new list. Both branches end in the same
     * state; the first only drops the old adapter reference before rebuilding. At 10 clips nothing
     * is added and a limit toast appears, for example " 10 Clip" stays as it is.
     */
    private void addClip() {
        if (clipList.size() < 10) {
            if (clipAdapter != null) {
                clipAdapter = null;
                clipList.add(new ImageSegment(currentPath, (int) System.currentTimeMillis()));
                clipAdapter = new GridSegmentAdapter(this, clipList, getResources().getInteger(R.integer.ig_column_count_for_dynamicGrid));
                dynamicGrid.setAdapter(clipAdapter);
                counterText.setText(" " + clipList.size() + " Clip");
                clipAdapter.notifyDataSetChanged();
            } else {
                clipList.add(new ImageSegment(currentPath, (int) System.currentTimeMillis()));
                clipAdapter = new GridSegmentAdapter(this, clipList, getResources().getInteger(R.integer.ig_column_count_for_dynamicGrid));
                dynamicGrid.setAdapter(clipAdapter);
                counterText.setText(" " + clipList.size() + " Clip");
                clipAdapter.notifyDataSetChanged();
            }
        } else if (inputType.equals("video")) {
            Toast.makeText(this, getResources().getString(R.string.ig_max_video_alert), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.ig_max_images_alert), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * "single" hands the captured file straight to GalleryHelper, "multy" appends it to the merge
     * strip, and the empty string or any other value does nothing.
     */
    private void handleCapturedMedia() {
        if (selectionMode.equals("single")) {
            GalleryHelper.openSingleItem(currentPath, instance);
        } else if (selectionMode.equals("multy")) {
            addClip();
        } else if (selectionMode.equals("")) {
        }
    }

    /**
     * Only this layout binds the merge-mode views: the half view, counter, camera, Done, expand
     * button, dynamic grid and spinner. The setup methods called after it in onCreate depend on
     * those fields being non-null. Its grid uses a single column, and the fullscreen flags are set
     * before setContentView.
     */
    private void initDefaultLayout() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ig_activity_gallery);
        mainView = findViewById(R.id.mainview);
        actionBar = findViewById(R.id.action_bar);
        config = AdPrefs.getInstance(this);
        gridColumns = getResources().getInteger(R.integer.ig_column_count_for_gridview);
        halfView = findViewById(R.id.halfview);
        counterText = findViewById(R.id.tv_videoCounter);
        cameraButton = findViewById(R.id.cameraBtn);
        doneButton = findViewById(R.id.doneBtn);
        bottomLayout = findViewById(R.id.relative1);
        expandButton = findViewById(R.id.btnViewSizeChange);
        recyclerView = findViewById(R.id.gridview12);
        dynamicGrid = findViewById(R.id.dynamic_grid);
        folderSpinner = findViewById(R.id.gallery_spinner);
        titleText = findViewById(R.id.txt);
        backButton = findViewById(R.id.btn);
        recyclerView.setLayoutManager(new GridLayoutManager(this.getApplicationContext(), 1));
        recyclerView.setHasFixedSize(true);
    }

    /**
     * Audio-gallery layout with a two-column grid and 1 dp spacing, converted to pixels by dpToPx.
     */
    private void initAudioLayout() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ig_aa_activity_gallery);
        config = AdPrefs.getInstance(this);
        gridColumns = getResources().getInteger(R.integer.ig_column_count_for_gridview);
        recyclerView = findViewById(R.id.gridview12);
        titleText = findViewById(R.id.txt);
        backButton = findViewById(R.id.btn);
        recyclerView.setLayoutManager(new GridLayoutManager(this.getApplicationContext(), 2));
        recyclerView.setHasFixedSize(true);
        addDecorations(dpToPx(1), dpToPx(1), this);
    }

    /**
     * Photo-selection layout that also binds the select button with its press tint and the
     * selected-count label. Display.getSize exists from API 13, which the version check guards, so
     * on older devices screenSize stays 0.
     */
    private void initPhotoLayout() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ig_pv_activity_gallery);
        config = AdPrefs.getInstance(this);
        gridColumns = getResources().getInteger(R.integer.ig_column_count_for_gridview);
        recyclerView = findViewById(R.id.gridview12);
        titleText = findViewById(R.id.txt);
        backButton = findViewById(R.id.btn);
        selectButton = findViewById(R.id.selectBtn);
        buttonEffect(selectButton);
        photoCountText = findViewById(R.id.photocounttext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenSize = getScreenMinSize();
        }
        recyclerView.setLayoutManager(new GridLayoutManager(this.getApplicationContext(), 2));
        recyclerView.setHasFixedSize(true);
        addDecorations(dpToPx(1), dpToPx(1), this);
    }

    /**
     * Same two-column grid with 1 dp spacing as the audio layout, on the "VidMp3" layout resource.
     */
    private void initVtmLayout() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ig_vtm_activity_gallery);
        config = AdPrefs.getInstance(this);
        gridColumns = getResources().getInteger(R.integer.ig_column_count_for_gridview);
        recyclerView = findViewById(R.id.gridview12);
        titleText = findViewById(R.id.txt);
        backButton = findViewById(R.id.btn);
        recyclerView.setLayoutManager(new GridLayoutManager(this.getApplicationContext(), 2));
        recyclerView.setHasFixedSize(true);
        addDecorations(dpToPx(1), dpToPx(1), this);
    }

    /**
     * "VidSpeed" layout, which differs from the other two-column layouts only in its 3 dp spacing.
     */
    private void initVsLayout() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ig_vs_activity_gallery);
        config = AdPrefs.getInstance(this);
        gridColumns = getResources().getInteger(R.integer.ig_column_count_for_gridview);
        recyclerView = findViewById(R.id.gridview12);
        titleText = findViewById(R.id.txt);
        backButton = findViewById(R.id.btn);
        recyclerView.setLayoutManager(new GridLayoutManager(this.getApplicationContext(), 2));
        recyclerView.setHasFixedSize(true);
        addDecorations(dpToPx(3), dpToPx(3), this);
    }

    /**
     * Starts video or image capture according to inputType; any other inputType makes the button
     * do nothing.
     */
    private void setupCameraButton() {
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (inputType.equals("video")) {
                    startVideoCapture();
                } else if (inputType.equals("image")) {
                    startImageCapture();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Scales dp by screen density and rounds to the nearest pixel: 3 dp at density 2.75 gives 8.25
     * + 0.5 = 8.75, which truncates to 8. It reads the static instance, so it needs onCreate to
     * have set it first.
     */
    public int dpToPx(int dp) {
        float density = instance.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any layout method runs, because those methods call dpToPx, which reads
        // instance.
        Ig_GalleryActivityNew.instance = this;
        helper = SettingsStore.getInstance(this);
        // Must come before setContentView, which each layout method calls next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        selectionMode = getIntent().getStringExtra("flag");
        inputType = getIntent().getStringExtra("inputType");
        galleryType = getIntent().getStringExtra("galleryType");
        // galleryType picks one of five layouts. Only the fallback branch wires the folder
        // spinner, camera capture and clip merging, and only "PicsVideo" wires photo selection and
        // first stores "image" through SettingsStore.
        if (galleryType.equals("AddAudio")) {
            initAudioLayout();
        } else if (galleryType.equals("VidSpeed")) {
            initVsLayout();
        } else if (galleryType.equals("VidMp3")) {
            initVtmLayout();
        } else if (galleryType.equals("PicsVideo")) {
            helper.setVideoPath("image");
            initPhotoLayout();
            setupSelectButton();
        } else {
            initDefaultLayout();
            setupFolderList();
            setupSpinner();
            setupDynamicGrid();
            setupCameraButton();
            setupExpandButton();
            setupDoneButton();
        }
        clearSelections();
        selectLimit = 2;
        // random value in 1..2
        GalleryBucketAdapter.defaultSpan = new Random().nextInt(3);
        if (GalleryBucketAdapter.defaultSpan <= 0) {
            GalleryBucketAdapter.defaultSpan = 1;
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });
        try {
            // Every layout starts on the folder list, and any failure while loading it is ignored,
            // leaving an empty grid.
            loadGalleryItems();
        } catch (Exception exception) {
        }
    }

    /**
     * Called by both the system back key and the on-screen back button. The four named layouts
     * first notify GalleryHelper with the config and limit. A limit of 1 clears the clips and
     * finishes the activity. Any other value returns to the folder list and resets the title,
     * using "Gallery" for the named layouts. For the default layout it re-shows the spinner on its
     * folder entry.
     */
    void handleBack() {
        if (galleryType.equals("AddAudio") || galleryType.equals("VidSpeed") || galleryType.equals("VidMp3") || galleryType.equals("PicsVideo")) {
            GalleryHelper.onGalleryBack(config, selectLimit);
        }
        if (selectLimit == 1) {
            clipList.clear();
            super.onBackPressed();
            return;
        }
        loadGalleryItems();
        if (selectionMode.equals("multy")) {
            titleText.setText(getResources().getString(R.string.ig_GalleryTextMerge).toUpperCase());
        } else {
            titleText.setText(getResources().getString(R.string.ig_GalleryText).toUpperCase());
        }
        if (galleryType.equals("AddAudio") || galleryType.equals("VidSpeed") || galleryType.equals("VidMp3") || galleryType.equals("PicsVideo")) {
            titleText.setText("Gallery");
        } else {
            folderSpinner.setVisibility(View.VISIBLE);
            folderSpinner.setSelection(folderAdapter.getCount() - 1);
        }
    }

    /**
     * Non-cancelable prompt used when a recording is under one second. "Yes" records again into a
     * fixed folder and file prefix rather than the resource names, without aiming at a specific
     * camera package, and uses request code 2 so the new result is checked again by
     * onActivityResult.
     */
    public void showRecordAgainDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Info");
        dialog.setMessage("Pl.Record another video. Video should be more than 1 second.");
        dialog.setCancelable(false);
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                recordingFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Videditor_CamCapture");
                if (!recordingFolder.exists()) {
                    recordingFolder.mkdirs();
                }
                outputFilePath = recordingFolder.getAbsolutePath() + "/" + "Vid_Cam" + System.currentTimeMillis() + ".mp4";
                File outputFile = new File(outputFilePath);
                Intent i2 = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                outputUri = Uri.fromFile(outputFile);
                i2.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                startActivityForResult(i2, 2);
                dialogInterface.cancel();
            }
        });
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = dialog.create();
        alert.setIcon(R.drawable.ig_info);
        alert.show();
    }

    /**
     * Removes the clip at the position, which must be within range because remove() runs before
     * the try. It subtracts the clip's duration when one can be read and rebuilds the grid. It
     * then moves the highlight so it stays on the same clip where possible: with 5 clips and index
     * 3 selected, removing 1 gives 2. Removing the selected clip resets the highlight to 0, as
     * does emptying the list.
     */
    public void removeClip(int position) {
        ImageSegment imageSegment = clipList.remove(position);
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(imageSegment.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            totalDuration -= Long.parseLong(duration);
        } catch (Exception e) {
            // no readable duration (e.g. an image clip)
        }
        clipAdapter = null;
        clipAdapter = new GridSegmentAdapter(this, clipList, getResources().getInteger(R.integer.ig_column_count_for_dynamicGrid));
        dynamicGrid.setAdapter(clipAdapter);
        counterText.setText(" " + clipList.size() + " Clip");
        clipAdapter.notifyDataSetChanged();
        if (selectedIndex <= clipList.size()) {
            if (position < selectedIndex) {
                selectedIndex--;
            } else if (position == selectedIndex) {
                selectedIndex = 0;
            }
            if (selectedIndex <= 0) {
                selectedIndex = 0;
            }
        } else {
            selectedIndex = 0;
        }
        if (selectedIndex >= clipList.size()) {
            selectedIndex = 0;
        }
    }

    /**
     * Scans installed apps for the first one with the system flag set whose label equals "Camera"
     * ignoring case. It returns "" when none matches, so a device whose camera app has a different
     * label falls through to that result.
     */
    public String findCameraPackage() {
        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> list = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (int i = 0; i < list.size(); i++) {
            if ((list.get(i).flags & ApplicationInfo.FLAG_SYSTEM) == 1 && list.get(i).loadLabel(packageManager).toString().equalsIgnoreCase("Camera")) {
                return list.get(i).packageName;
            }
        }
        return "";
    }

    /**
     * DecimalFormat("00") pads to at least two digits, so 7 shows as "07" and 123 as "123". Any
     * count above 50 also shows a slow-processing warning.
     */
    public void updateSelectedCount() {
        photoCountText.setText("Selected Photos : " + new DecimalFormat("00").format(this.selectedCount));
        if (this.selectedCount > 50) {
            Toast.makeText(this, "Selection of more than 50 photos, may cause slow processing. Depending on device there may be memory constraints.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles only request code 2, the camera capture used by all three capture paths. On success
     * the captured file's path becomes currentPath and its duration is read. Images have no
     * duration, so the lookup fails silently and durationMillis stays 0. Cancel and failure each
     * show a toast worded for video or photo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                if (resultCode == RESULT_OK) {
                    currentPath = outputUri.getPath().trim();
                    long durationMillis = 0;
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(currentPath);
                        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        durationMillis = Long.parseLong(duration);
                        totalDuration += durationMillis;
                    } catch (Exception exception) {
                    }
                    if (inputType.equals("video")) {
                        // A video shorter than one second, including one whose duration could not
                        // be read, is not added or opened; the user is asked to record again
                        // instead.
                        if (durationMillis < 1000) {
                            showRecordAgainDialog();
                            return;
                        }
                        handleCapturedMedia();
                        return;
                    } else if (inputType.equals("image")) {
                        handleCapturedMedia();
                        return;
                    } else {
                        return;
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    if (inputType.equals("video")) {
                        Toast.makeText(this, getResources().getString(R.string.ig_recording_cancle), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.ig_photo_cancle), Toast.LENGTH_SHORT).show();
                    }
                } else if (inputType.equals("video")) {
                    Toast.makeText(this, getResources().getString(R.string.ig_recording_failed), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.ig_photo_failed), Toast.LENGTH_SHORT).show();
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
