/*
 * Shows one folder's media files as a RecyclerView grid inside Ig_GalleryActivityNew, choosing the
 * grid width, row layout and thumbnail size from the activity's galleryType. Each bound row loads
 * its thumbnail with Glide and shows the file size from FileSizeFormatter. In the PicsVideo
 * gallery a tap toggles selection, and the adapter keeps the activity's selectedPaths,
 * pendingPaths and selectedCount in step with this folder's GalleryBucketAdapter counters. In the
 * other galleries a tap probes the file with MediaMetadataRetriever. If the file passes, it is
 * either added to the activity's clip list or opened in the editor through GalleryHelper,
 * depending on selectionMode.
 */
package fortune.audiocutter.audioeditor.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

import fortune.audiocutter.audioeditor.MainActivity;
import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioeditor.gallery.util.GalleryHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Starts at 2. For a non-empty list it is replaced by pickRandomSpan's random value, which is
     * between 1 and the list size and never above 3.
     */
    public int spanCount;
    private int screenWidth;
    /**
     * View-type codes returned by getItemViewType; onBindViewHolder only binds holders of the
     * normal type.
     */
    private int viewTypeSelected = 2;
    private int viewTypeNormal = 1;
    private Ig_GalleryActivityNew activity;
    private List<MediaItem> mediaItems;
    /**
     * Checked by onItemClick; addClip clears it while it works and sets it back in both of its
     * branches.
     */
    boolean clickEnabled;
    private boolean multiSelect;
    /**
     * Folder-list adapter whose selectedFlags array is indexed by this adapter's positions, so
     * both must describe the same item list.
     */
    GalleryBucketAdapter bucketAdapter;
    private String mediaKind;
    /**
     * This folder's index in the folder list; it is what gets added to or removed from
     * activity.selectedPositions as the folder becomes fully or no longer fully selected.
     */
    private int itemIndex;
    LayoutInflater inflater;
    int limitCount = 0;

    public GalleryAdapter(Ig_GalleryActivityNew activityMain, int spanCount, List<MediaItem> mediaList, boolean multiSelection, GalleryBucketAdapter bucketAdapter, String kind, int index) {
        this.spanCount = 2;
        this.mediaItems = null;
        this.bucketAdapter = null;
        this.mediaKind = null;
        this.itemIndex = 0;
        this.clickEnabled = true;
        this.limitCount = 0;
        this.mediaItems = mediaList;
        this.activity = activityMain;
        this.multiSelect = multiSelection;
        this.bucketAdapter = bucketAdapter;
        this.mediaKind = kind;
        this.itemIndex = index;
        // Inside a folder Back returns to the folder list (GalleryBucketAdapter sets 1 there).
        activity.selectLimit = 2;
        inflater = LayoutInflater.from(activity);
        // The column count must agree with the resize helper used in onBindViewHolder: two columns
        // for half-width items, three for third-width, otherwise activity.gridColumns, which must
        // be positive.
        if (activity.galleryType.equals("AddAudio") || activity.galleryType.equals("VidSpeed") || activity.galleryType.equals("VidMp3")) {
            activity.recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        } else if (activity.galleryType.equals("PicsVideo")) {
            activity.recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
        } else {
            activity.recyclerView.setLayoutManager(new GridLayoutManager(activity, activity.gridColumns));
        }
        // pickRandomSpan loops until it draws a span no larger than the list, so it is only called
        // when there is at least one item.
        if (this.mediaItems.size() >= 1) {
            this.spanCount = pickRandomSpan();
        }
        this.clickEnabled = true;
    }

    @Override
    public int getItemCount() {
        return this.mediaItems.size();
    }

    @Override
    public long getItemId(int i) {
        return super.getItemId(i);
    }

    private RecyclerView.ViewHolder createDefaultHolder(ViewGroup viewGroup, int i) {
        return new ItemHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ig_gallery_item_adapter, viewGroup, false));
    }

    private RecyclerView.ViewHolder createPicsVideoHolder(ViewGroup viewGroup, int i) {
        return new ItemHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ig_pv_gallery_item_adapter, viewGroup, false));
    }

    private RecyclerView.ViewHolder createVideoToMp3Holder(ViewGroup viewGroup, int i) {
        return new ItemHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ig_vtm_gallery_item_adapter, viewGroup, false));
    }

    private RecyclerView.ViewHolder createVideoSpeedHolder(ViewGroup viewGroup, int i) {
        return new ItemHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ig_aa_gallery_item_adapter, viewGroup, false));
    }

    private RecyclerView.ViewHolder createAudioHolder(ViewGroup viewGroup, int i) {
        return new ItemHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ig_aa_gallery_item_adapter, viewGroup, false));
    }

    /**
     * The views looked up depend on galleryType: the name text only for AddAudio and VidSpeed, the
     * checkbox only for PicsVideo, and the open button for every other type. onBindViewHolder
     * touches each view only under those same types.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView nameText;
        TextView sizeText;
        TextView openButton;
        CheckBox checkBox;

        public ItemHolder(View view) {
            super(view);

            this.thumbnail = (ImageView) view.findViewById(R.id.imageViewFromMediaChooserGridItemRowView);
            this.sizeText = (TextView) view.findViewById(R.id.size);
            if (activity.galleryType.equals("AddAudio") || activity.galleryType.equals("VidSpeed")) {
                this.nameText = (TextView) view.findViewById(R.id.txtName);
                this.openButton = (TextView) view.findViewById(R.id.btnopen);
            }
            if (activity.galleryType.equals("PicsVideo")) {
                this.checkBox = (CheckBox) view.findViewById(R.id.checkTextViewFromMediaChooserGridItemRowView);
            } else {
                this.openButton = (TextView) view.findViewById(R.id.btnopen);
            }
            // The adapter-wide screenWidth is set each time a holder is created, so it is ready
            // before the first bind uses it in the resize helpers.
            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        int viewType = viewHolder.getItemViewType();
        // Rows of the selected type are skipped entirely, with no thumbnail, size or listeners
        // set.
        if (viewType != this.viewTypeSelected) {
            final ItemHolder holder = (ItemHolder) viewHolder;
            // errorResId is replaced only in the default branch. AddAudio, VidSpeed, VidMp3 and
            // PicsVideo therefore all fall back to the video error thumbnail when Glide fails,
            // while PicsVideo shows its own image placeholder during loading.
            int errorResId = R.drawable.ig_aa_error_video_thumbnail;
            DrawableRequestBuilder typeRequest;
            if (activity.galleryType.equals("AddAudio") || activity.galleryType.equals("VidSpeed") || activity.galleryType.equals("VidMp3")) {
                resizeItemHalf(holder);
                typeRequest = Glide.with(activity).load(this.mediaItems.get(position).path.toString()).placeholder(errorResId);
            } else if (activity.galleryType.equals("PicsVideo")) {
                resizeItemThird(holder);
                typeRequest = Glide.with(activity).load(this.mediaItems.get(position).path.toString()).placeholder(R.drawable.ig_pv_error_image_thumbnail);
            } else {
                resizeItemGrid(holder);
                errorResId = R.drawable.ig_gallery_backgroundvideo;
                typeRequest = Glide.with(activity).load(this.mediaItems.get(position).path.toString()).placeholder(errorResId);
            }
            typeRequest.error(errorResId).into(holder.thumbnail);

            try {

                // File.length() returns 0 for a missing file, which formats as "0 Byte". The catch
                // covers exceptions thrown by the lookups and setters here, and writes "0 byte"
                // instead.
                File file = new File(mediaItems.get(position).path);
                holder.sizeText.setText(new FileSizeFormatter().formatSize(file.length()));
                if (activity.galleryType.equals("AddAudio") || activity.galleryType.equals("VidSpeed")) {
                    holder.nameText.setText(file.getName());
                    // For AddAudio and VidSpeed, the else branch below sets this listener again,
                    // replacing it; both versions call onItemClick.
                    holder.openButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemClick(view, position);
                        }
                    });
                }
            } catch (Exception e) {
                holder.sizeText.setText("0 byte");
            }
            if (activity.galleryType.equals("PicsVideo")) {
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleSelectionFromBox(position, view, holder);
                    }
                });
                holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleSelection(position, view, holder);
                    }
                });

                // The second setChecked overwrites the first, so a recycled holder always shows
                // whether activity.selectedPaths holds this path, not the item's own flag.
                holder.checkBox.setChecked(this.mediaItems.get(position).selected);
                if (activity.selectedPaths.contains(this.mediaItems.get(position).path)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }

            } else {
                holder.openButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemClick(view, position);
                    }
                });
                holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemClick(view, position);
                    }
                });

            }


        }
    }

    /**
     * Probes the file twice with MediaMetadataRetriever: once for the has-audio flag and once for
     * the duration in milliseconds. Any failure, including a missing duration that makes parseLong
     * throw, leaves duration at 0. Video input then needs at least 1000 ms and an audio track.
     * Image input is accepted without checks, and other inputType values do nothing.
     */
    private void onItemClick(View view, int position) {
        if (this.clickEnabled) {
            String path = this.mediaItems.get(position).path;
            long duration = 0;
            String isAudio = "";
            try {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(path);
                isAudio = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                mediaMetadataRetriever.release();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);
                duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                retriever.release();
                try {
                    // The duration is added to the activity's running total as soon as it is read,
                    // before the length and audio checks below.
                    activity.totalDuration += duration;
                } catch (Exception e) {
                }
            } catch (Exception e) {
                duration = 0;
            }
            if (activity.inputType.equals("video")) {
                // Example: a 900 ms clip, or one whose metadata could not be read, shows the
                // length warning. A 5000 ms clip whose has-audio value is "yes" is passed on.
                if (duration < 1000) {
                    showLengthWarning();
                } else {
                    if (isAudio != null && isAudio.equalsIgnoreCase("yes")) {
                        onMediaSelected(path, position);
                    } else {
                        Toast.makeText(MainActivity.instance, R.string.no_audio_txt, Toast.LENGTH_LONG).show();

                    }
                }
            } else if (activity.inputType.equals("image")) {
                onMediaSelected(path, position);
            }

        }

    }

    /**
     * selectionMode "multy" queues the path as a clip and "single" hands it straight to the
     * editor; any other mode ignores the tap.
     */
    private void onMediaSelected(String selectedItemPath, int position) {
        if (activity.selectionMode.equals("multy")) {
            this.addClip(selectedItemPath);
        } else if (activity.selectionMode.equals("single")) {
            GalleryHelper.openVideoEditor(selectedItemPath, position, activity);
        }
    }

    /**
     * Casts to LinearLayout params, so the thumbnail in these layouts must sit in a LinearLayout.
     * Example: a 1080-pixel-wide screen gives a 540 by 540 thumbnail.
     */
    private void resizeItemHalf(ItemHolder holder) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.thumbnail.getLayoutParams();
        params.width = screenWidth / 2;
        params.height = screenWidth / 2;
        holder.thumbnail.setLayoutParams(params);
    }

    /**
     * Example: a 1080-pixel-wide screen gives 360 by 360. The thumbnail's parent must be a
     * RelativeLayout for the cast to work.
     */
    private void resizeItemThird(ItemHolder holder) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
        params.width = screenWidth / 3;
        params.height = screenWidth / 3;
        holder.thumbnail.setLayoutParams(params);
    }

    /**
     * With two columns each side shrinks by 30 pixels, e.g. 1080 / 2 - 30 = 510. With four columns
     * it is 1080 / 4 = 270, with no margin.
     */
    private void resizeItemGrid(ItemHolder holder) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
        if (activity.gridColumns == 2) {
            params.width = screenWidth / activity.gridColumns - 30;
            params.height = (screenWidth / activity.gridColumns) - 30;
        } else {
            params.width = (screenWidth / activity.gridColumns);
            params.height = (screenWidth / activity.gridColumns);
        }
        holder.thumbnail.setLayoutParams(params);
    }

    /**
     * Flips one item's selection depending on whether its path is in activity.selectedPaths. It
     * then updates several shared records together: bucketAdapter.selectedFlags at this position,
     * the activity's selectedPaths and pendingPaths (path and label added or removed as a pair),
     * the activity's selectedCount, and the bucket's selectedCount. Keeping these in step is what
     * lets the folder list know when a whole folder is selected.
     */
    private void toggleSelection(final int position, View view, ItemHolder holder) {
        if (this.activity.selectedPaths.contains(this.mediaItems.get(position).path)) {
            holder.checkBox.setChecked(false);
            this.bucketAdapter.selectedFlags[position] = false;
            if (activity.selectedPaths.contains(mediaItems.get(position).path)) {
                int i = 0;
                while (i < activity.selectedPaths.size() && activity.selectedPaths.get(i) != mediaItems.get(position).path) {
                    i++;
                }
                this.activity.selectedCount--;
                this.activity.updateSelectedCount();
                this.activity.selectedPaths.remove(mediaItems.get(position).path);
                this.activity.pendingPaths.remove(mediaItems.get(position).label);
            }
            this.bucketAdapter.selectedCount--;


            // selectedPositions holds the indices of folders whose items are all selected. Passing
            // indexOf makes List.remove(int) drop the entry whose value equals itemIndex. Example:
            // when a fully selected 3-item folder drops to 2 selected, its index leaves the list.
            if (this.mediaItems.size() != this.bucketAdapter.selectedCount && this.activity.selectedPositions.contains(this.itemIndex)) {
                this.activity.selectedPositions.remove(this.activity.selectedPositions.indexOf(Integer.valueOf(this.itemIndex)));
            }

        } else {
            holder.checkBox.setChecked(true);
            this.bucketAdapter.selectedFlags[position] = true;
            if (!this.activity.selectedPaths.contains(this.mediaItems.get(position).path)) {
                holder.checkBox.setChecked(true);
                this.activity.selectedPaths.add(this.mediaItems.get(position).path);
                this.activity.pendingPaths.add(this.mediaItems.get(position).label);
                this.activity.selectedCount++;
                this.activity.updateSelectedCount();
            }
            if (this.mediaItems.size() == this.limitCount) {
                this.activity.selectedPositions.remove(this.activity.titleText);

            }
            this.bucketAdapter.selectedCount++;
            // Example: in a 3-item folder with 2 already selected, this tap raises the bucket
            // count to 3, matching the size, so itemIndex is added once.
            if (this.mediaItems.size() == this.bucketAdapter.selectedCount && !this.activity.selectedPositions.contains(this.itemIndex)) {
                this.activity.selectedPositions.add(Integer.valueOf(this.itemIndex));
            }
        }
    }


    /**
     * Same bookkeeping as toggleSelection, but for taps on the checkbox itself. It also sets the
     * tapped CheckBox directly, so the toggle the click already applied is replaced by the shared
     * selection state. It has no limitCount step.
     */
    private void toggleSelectionFromBox(final int position, View cbView, ItemHolder holder) {
        CheckBox checkBox = (CheckBox) cbView;
        if (this.activity.selectedPaths.contains(this.mediaItems.get(position).path)) {
            holder.checkBox.setChecked(false);
            this.bucketAdapter.selectedFlags[position] = false;
            if (activity.selectedPaths.contains(mediaItems.get(position).path)) {
                int i = 0;
                while (i < activity.selectedPaths.size() && activity.selectedPaths.get(i) != mediaItems.get(position).path) {
                    i++;
                }
                checkBox.setChecked(false);
                this.activity.selectedCount--;
                this.activity.updateSelectedCount();
                this.activity.selectedPaths.remove(mediaItems.get(position).path);
                this.activity.pendingPaths.remove(mediaItems.get(position).label);
            }
            this.bucketAdapter.selectedCount--;


            if (this.mediaItems.size() != this.bucketAdapter.selectedCount && this.activity.selectedPositions.contains(this.itemIndex)) {
                this.activity.selectedPositions.remove(this.activity.selectedPositions.indexOf(Integer.valueOf(this.itemIndex)));
            }

        } else {
            holder.checkBox.setChecked(true);
            this.bucketAdapter.selectedFlags[position] = true;
            if (!this.activity.selectedPaths.contains(this.mediaItems.get(position).path)) {
                checkBox.setChecked(true);
                this.activity.selectedPaths.add(this.mediaItems.get(position).path);
                this.activity.pendingPaths.add(this.mediaItems.get(position).label);
                this.activity.selectedCount++;
                this.activity.updateSelectedCount();

            }
            this.bucketAdapter.selectedCount++;
            if (this.mediaItems.size() == this.bucketAdapter.selectedCount && !this.activity.selectedPositions.contains(this.itemIndex)) {
                this.activity.selectedPositions.add(Integer.valueOf(this.itemIndex));
            }
        }
    }

    /**
     * Accepts at most 10 clips in activity.clipList. Each accepted path becomes an ImageSegment
     * keyed by the current time truncated to int. The grid adapter is then rebuilt over the clip
     * list, and the counter shows text such as " 4 Clip". At the cap, a toast shows the video or
     * image limit message chosen by inputType.
     */
    void addClip(String path) {
        this.clickEnabled = false;
        if (activity.clipList.size() < 10) {
            this.clickEnabled = true;
            activity.clipList.add(new ImageSegment(path, (int) System.currentTimeMillis()));

            activity.clipAdapter = null;
            if (activity.clipAdapter != null) {
                activity.dynamicGrid.setAdapter(activity.clipAdapter);
            } else {
                activity.clipAdapter = new GridSegmentAdapter(activity, activity.clipList, activity.getResources().getInteger(R.integer.ig_column_count_for_dynamicGrid));
                activity.dynamicGrid.setAdapter(activity.clipAdapter);
                activity.clipAdapter.notifyDataSetChanged();
            }
            activity.counterText.setText(" " + activity.clipList.size() + " Clip");
            activity.clipAdapter.notifyDataSetChanged();

        } else {
            this.clickEnabled = true;
            if (activity.inputType.equals("video")) {
                Toast.makeText(activity, activity.getResources().getString(R.string.ig_max_video_alert), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.ig_max_images_alert), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Items whose selected flag is true get type 2, which onBindViewHolder skips; all others get
     * type 1.
     */
    @Override
    public int getItemViewType(int position) {
        if (this.mediaItems.get(position).isSelected()) {
            return this.viewTypeSelected;
        }
        return this.viewTypeNormal;
    }

    /**
     * The row layout is chosen by galleryType. AddAudio and VidSpeed share the same layout, and
     * any unlisted type falls back to the default row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (activity.galleryType.equals("AddAudio")) {
            return createAudioHolder(viewGroup, i);
        }
        if (activity.galleryType.equals("VidSpeed")) {
            return createVideoSpeedHolder(viewGroup, i);
        }
        if (activity.galleryType.equals("VidMp3")) {
            return createVideoToMp3Holder(viewGroup, i);
        }
        if (activity.galleryType.equals("PicsVideo")) {
            return createPicsVideoHolder(viewGroup, i);
        }

        return createDefaultHolder(viewGroup, i);


    }

    /**
     * Not cancelable, so Back does not close it; only the OK button, through
     * DialogDismissListener, dismisses it.
     */
    public void showLengthWarning() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(R.string.info_txt);
        alertDialogBuilder
                .setMessage(R.string.video_should_more_txt)
                .setCancelable(false)
                .setPositiveButton(R.string.ok_button_text, new DialogDismissListener());
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    class DialogDismissListener implements DialogInterface.OnClickListener {
        DialogDismissListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    List<Object> items = new ArrayList();
    int count = 0;

    /**
     * Draws 1, 2 or 3 and retries until the draw does not exceed the item count. Example: with 2
     * items, a draw of 3 is rejected, so the result is 1 or 2. With no items it would never
     * return, which is why the constructor checks the size first.
     */
    public int pickRandomSpan() {
        while (true) {
            int span = new Random().nextInt(3) + 1;
            if (this.mediaItems.size() >= span) {
                return span;
            }
        }
    }
}
