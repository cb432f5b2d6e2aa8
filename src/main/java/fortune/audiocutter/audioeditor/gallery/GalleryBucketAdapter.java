/*
 * Lists media folders (buckets) in the activity's shared RecyclerView. The activity's galleryType
 * string picks the column count, row layout, thumbnail size and placeholder image. Tapping a
 * folder queries MediaStore for that folder's files, newest first, and drops .flv files. It then
 * replaces the RecyclerView's adapter with a GalleryAdapter built from the result and shows the
 * folder name as the title. The class reads and writes activity fields (recyclerView, mediaCursor,
 * photoAdapter, selectedPaths, titleText), so the activity and its static instance must exist
 * before construction.
 */
package fortune.audiocutter.audioeditor.gallery;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import fortune.audiocutter.audioeditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryBucketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public static int defaultSpan = 2;
    /**
     * Overwritten by every constructor, so it always points to the most recently built adapter.
     */
    public static GalleryBucketAdapter instance;
    /**
     * Sized from the cursor's row count in loadSelectableItems and indexed by position in the
     * filtered list.
     */
    boolean[] selectedFlags;
    private int screenWidth;
    int selectedBucketId = 0;
    int lastPosition = 0;
    List<Object> items = new ArrayList<>();
    private Ig_GalleryActivityNew activity;
    private ArrayList<BucketItem> buckets;
    LayoutInflater inflater;
    int pendingCount = 0;
    private int singleViewType = 1;
    private int videoViewType = 2;
    /**
     * Incremented for each restored selection in loadSelectableItems; nothing in this class resets
     * it.
     */
    int selectedCount = 0;
    private boolean multiSelect;

    public GalleryBucketAdapter(Ig_GalleryActivityNew activity, int spans, ArrayList<BucketItem> buckets, boolean multiSelect)
    {
        // Runs before anything else, so Ig_GalleryActivityNew.instance must already be set or this
        // throws.
        Ig_GalleryActivityNew.instance.selectLimit=1;
        this.buckets = buckets;
        this.activity = activity;
        RecyclerView recyclerView;
        if(this.activity instanceof Ig_GalleryActivityNew) {
            GridLayoutManager layoutManager;
            // Column counts must match the thumbnail sizing in onBindViewHolder. The four grid
            // types use 2 columns and half-width cells, VideoPopups uses gridColumns, and every
            // other type is a 1-column list.
            if (this.activity.galleryType.equals("AddAudio") ||this.activity.galleryType.equals("VidSpeed") ||this.activity.galleryType.equals("VidMp3")  ||this.activity.galleryType.equals("PicsVideo"))
            {
                recyclerView = this.activity.recyclerView;
                layoutManager = new GridLayoutManager(this.activity, 2);
            }
            else if (this.activity.galleryType.equals("VideoPopups"))
            {
                recyclerView = this.activity.recyclerView;
                layoutManager = new GridLayoutManager(this.activity, this.activity.gridColumns);
            }
            else
            {
                recyclerView = this.activity.recyclerView;
                layoutManager = new GridLayoutManager(this.activity, 1);
            }
            recyclerView.setLayoutManager(layoutManager);
        }
        this.multiSelect = multiSelect;
        inflater = LayoutInflater.from(this.activity);
        instance = this;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position)
    {
        // Read again on every bind so the size helpers use the current width, for example after a
        // rotation.
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        final BucketViewHolder holder = (BucketViewHolder) viewHolder;
        // The click target is the thumbnail's parent, so every row layout must wrap the thumbnail
        // directly in a LinearLayout or this cast fails.
        final LinearLayout cellLayout = (LinearLayout) holder.thumbnail.getParent();

        try
        {
            // These three types get square cells half the screen wide, for example 540 px on a
            // 1080 px screen, which matches their two-column grid.
            if (activity.galleryType.equals("AddAudio") ||activity.galleryType.equals("VidSpeed") ||activity.galleryType.equals("VidMp3") )
            {
                applyHalfSize(holder);
                // If the bucket path is null, toString throws; the catch below then shows a toast
                // and returns before the name is set.
                Glide.with(activity).load(buckets.get(position).path.toString()).placeholder(R.drawable.ig_aa_error_video_thumbnail).error(R.drawable.ig_aa_error_video_thumbnail).into(holder.thumbnail);
            }
            else if (this.activity.galleryType.equals("PicsVideo"))
            {
                applyHalfSizeRow(holder);
                Glide.with(activity).load(buckets.get(position).path.toString()).placeholder(R.drawable.ig_pv_error_image_thumbnail).error(R.drawable.ig_pv_error_image_thumbnail).into(holder.thumbnail);
            }
            else
            {
                if (this.activity.galleryType.equals("VideoPopups"))
                {
                    applyColumnSize(holder);
                    Glide.with(activity).load(buckets.get(position).path.toString()).placeholder(R.drawable.ig_gallery_backgroundvideo).error(R.drawable.ig_gallery_backgroundvideo).into(holder.thumbnail);
                }
                else
                {
                    applyQuarterSize(holder);
                    Glide.with(activity).load(buckets.get(position).path.toString()).placeholder(R.drawable.ig_gallery_backgroundvideo).error(R.drawable.ig_gallery_backgroundvideo).into(holder.thumbnail);
                }
            }
            // The listener captures the position at bind time and looks up the bucket id from the
            // list when tapped.
            cellLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The folder name comes from the row's own TextView, which holds
                    // BucketItem.name (set below), and is used both as the query filter and as the
                    // title.
                    TextView nameView = (TextView) view.findViewById(R.id.nameTextViewFromMediaChooserBucketRowView);
                    GalleryBucketAdapter.this.queryBucket(nameView.getText().toString(), GalleryBucketAdapter.this.buckets.get(position).bucketId);
                    if(GalleryBucketAdapter.this.activity instanceof Ig_GalleryActivityNew)
                        GalleryBucketAdapter.this.activity.titleText.setText(nameView.getText().toString());
                    GalleryBucketAdapter.this.selectedBucketId = GalleryBucketAdapter.this.buckets.get(position).bucketId;
                    // The folder spinner is hidden only for the list and VideoPopups types.
                    if ((!GalleryBucketAdapter.this.activity.galleryType.equals("AddAudio"))&&(!GalleryBucketAdapter.this.activity.galleryType.equals("VidSpeed"))&&(!GalleryBucketAdapter.this.activity.galleryType.equals("VidMp3"))&&(!GalleryBucketAdapter.this.activity.galleryType.equals("PicsVideo")))
                        GalleryBucketAdapter.this.activity.folderSpinner.setVisibility(View.GONE);
                }
            });
            holder.nameText.setText(buckets.get(position).name);
            // PicsVideo rows have no path TextView, so binding stops here.
            if (activity.galleryType.equals("PicsVideo"))
            {
                if ((activity.galleryType.equals("AddAudio")))
                {
                }
                // the path text is not filled in for this layout
                return;
            }
        }
        catch (Exception e)
        {
            // Any failure while binding shows the exception text to the user and leaves the row
            // partly bound.
            Toast.makeText(activity, "exception==" + e, Toast.LENGTH_LONG).show();
            return;
        }
        try
        {
            // Only the list and VideoPopups layouts look up pathText, so without this guard the
            // other types would dereference null.
            if ((!activity.galleryType.equals("AddAudio"))&&(!activity.galleryType.equals("VidSpeed"))&&(!activity.galleryType.equals("VidMp3"))&&(!activity.galleryType.equals("PicsVideo")))
            {
                // Shows the folder that holds the sample file; for "/sdcard/Movies/clip.mp4" the
                // row shows "/sdcard/Movies".
                File bucketFile = new File(buckets.get(position).path);
                holder.pathText.setText(bucketFile.getParent());
            }
            return;
        }
            catch (Exception e){
                return;
        }
    }

    /**
     * Picks the video or image content URI from the activity's inputType and filters by both
     * folder name and folder id. PicsVideo builds selectable items with ids; every other type
     * builds path-only items. Any failure is only printed, and the folder list stays on screen.
     */
    private void queryBucket(String bucketTitle, int bucketId)
    {
        try
        {
            Uri contentUri;
            if (activity.inputType.equals("video"))
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            else
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // The cursor is stored on the activity and is not closed here. "_data" supplies the
            // file path and "_id" the media id; rows are sorted by datetaken, newest first.
            activity.mediaCursor = activity.getContentResolver().query(contentUri, new String[]{"_data", "_id"}, "bucket_display_name = ? And bucket_id = ?", new String[]{bucketTitle, String.valueOf(bucketId)}, "datetaken DESC");
            if (!activity.galleryType.equals("PicsVideo"))
            {
                loadPathItems(activity.mediaCursor, bucketTitle, bucketId);
                return;
            }
            loadSelectableItems(activity.mediaCursor, bucketTitle, bucketId);
            return;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private void loadSelectableItems(Cursor cursor, String bucketTitle, int bucketId)
    {
        if (activity.inputType.equals("video")) {
        }
        // With no rows nothing happens and the folder list stays shown.
        if (cursor.getCount() > 0) {
            ArrayList mediaList = new ArrayList();
            int j;
            for (int i = 0; i < cursor.getCount(); i++)
            {
                cursor.moveToPosition(i);
                j = cursor.getColumnIndex("_data");
                int k = cursor.getColumnIndex("_id");
                // Files ending in ".flv" are skipped, so the list can be shorter than the cursor.
                if (!cursor.getString(j).toString().endsWith(".flv"))
                {
                    mediaList.add(new MediaItem(cursor.getString(j).toString(), "" + cursor.getInt(k), false));
                }
            }
            // The flag array uses the cursor count, which is at least the filtered size, so
            // indexing by list position stays in range. For example, 10 rows with 2 .flv files
            // give 8 items and 10 flags, and the last 2 flags stay unused.
            selectedFlags = new boolean[cursor.getCount()];
            if (!(activity instanceof Ig_GalleryActivityNew)) return;

                for (j = 0; j < mediaList.size(); j++)
                {
                    // Earlier choices are restored by matching each item's path against the
                    // activity's selectedPaths.
                    if (activity.selectedPaths.contains(((MediaItem) mediaList.get(j)).path))
                    {
                        selectedFlags[j] = true;
                        selectedCount += 1;
                    }
                }
            // Replaces the folder adapter on the shared RecyclerView and passes this adapter, the
            // folder title and the folder id along.
            activity.photoAdapter = new GalleryAdapter(activity, 0, mediaList, false, this, bucketTitle, bucketId);
            activity.recyclerView.setAdapter(activity.photoAdapter);
        }
    }
    /**
     * Same filtering as loadSelectableItems, but items carry only a path and no selection is restored.
     */
    private void loadPathItems(Cursor cursor, String bucketTitle, int bucketId)
    {
        if (activity.inputType.equals("video")) {
        }
        if (cursor.getCount() > 0)
        {
            ArrayList<MediaItem> mediaList = new ArrayList<>();
            for (int i = 0; i < cursor.getCount(); i++)
            {
                cursor.moveToPosition(i);
                int j = cursor.getColumnIndex("_data");
                if (!cursor.getString(j).toString().endsWith(".flv"))
                {
                    mediaList.add(new MediaItem(cursor.getString(j).toString(), false));
                }
            }
            if (!(activity instanceof Ig_GalleryActivityNew)) return;
                activity.photoAdapter = new GalleryAdapter(activity, 0, mediaList, false, this, bucketTitle, bucketId);
                activity.recyclerView.setAdapter(activity.photoAdapter);
        }
    }
    /**
     * For a 2-column grid each side is a column width minus 30 px (1080 / 2 - 30 = 510); otherwise
     * it is an exact share (1080 / 3 = 360). gridColumns must not be 0.
     */
    private void applyColumnSize(BucketViewHolder holder)
    {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.thumbnail.getLayoutParams();
        if (activity.gridColumns == 2)
        {
            layoutParams.width = screenWidth / activity.gridColumns - 30;
            layoutParams.height = screenWidth / activity.gridColumns - 30;
        }
        else
        {
            layoutParams.width = screenWidth / activity.gridColumns;
            layoutParams.height = screenWidth / activity.gridColumns;
        }
        holder.thumbnail.setLayoutParams(layoutParams);
    }

    private void applyHalfSize(BucketViewHolder holder) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.thumbnail.getLayoutParams();
        layoutParams.width = screenWidth / 2;
        layoutParams.height = screenWidth / 2;
        holder.thumbnail.setLayoutParams(layoutParams);
    }
    /**
     * Used for the one-column list rows; 1080 px gives a 270 px square thumbnail.
     */
    private void applyQuarterSize(BucketViewHolder holder) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.thumbnail.getLayoutParams();
        layoutParams.width = screenWidth / 4;
        layoutParams.height = screenWidth / 4;
        holder.thumbnail.setLayoutParams(layoutParams);
    }
    /**
     * Same half-width square as applyHalfSize; it is the one called for PicsVideo.
     */
    private void applyHalfSizeRow(BucketViewHolder holder) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.thumbnail.getLayoutParams();
        layoutParams.width = screenWidth / 2;
        layoutParams.height = screenWidth / 2;
        holder.thumbnail.setLayoutParams(layoutParams);
    }

    @Override
    public long getItemId(int position)
    {
        return super.getItemId(position);
    }
    @Override
    public int getItemCount()
    {
        return buckets.size();
    }

    /**
     * Video buckets get type 2 and others type 1, but onCreateViewHolder ignores the view type and
     * picks a layout only from galleryType.
     */
    @Override
    public int getItemViewType(int position)
    {
        if (buckets.get(position).isVideo()) {
            return videoViewType;
        }
        else {
            return singleViewType;
        }
    }
    /**
     * AddAudio and VidSpeed share one grid layout, VidMp3 and PicsVideo share another, VideoPopups
     * uses the plain grid layout, and every other type uses the list layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        if (activity.galleryType.equals("AddAudio"))
            return createAudioHolder(viewGroup, viewType);
        if (activity.galleryType.equals("VidSpeed"))
            return createSpeedHolder(viewGroup, viewType);
        if (activity.galleryType.equals("VidMp3"))
            return createVideoMp3Holder(viewGroup, viewType);
        if (activity.galleryType.equals("PicsVideo"))
            return createPicsVideoHolder(viewGroup, viewType);
        if (activity.galleryType.equals("VideoPopups"))
            return createPopupHolder(viewGroup, viewType);
        return createListHolder(viewGroup, viewType);
    }
    private RecyclerView.ViewHolder createAudioHolder(ViewGroup viewGroup, int viewType)
    {
        return new BucketViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ig_aa_gallery_grid_bucket_adapter, viewGroup,false));
    }
    private RecyclerView.ViewHolder createSpeedHolder(ViewGroup viewGroup, int viewType)
    {
        return new BucketViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ig_aa_gallery_grid_bucket_adapter, viewGroup,false));
    }
    private RecyclerView.ViewHolder createVideoMp3Holder(ViewGroup viewGroup, int viewType)
    {
        return new BucketViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ig_vtm_gallery_grid_bucket_adapter, viewGroup,false));
    }
    private RecyclerView.ViewHolder createPicsVideoHolder(ViewGroup viewGroup, int viewType)
    {
        return new BucketViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ig_vtm_gallery_grid_bucket_adapter, viewGroup,false));
    }
    private RecyclerView.ViewHolder createPopupHolder(ViewGroup viewGroup, int viewType)
    {
        return new BucketViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ig_gallery_grid_bucket_adapter, viewGroup,false));
    }
    private RecyclerView.ViewHolder createListHolder(ViewGroup viewGroup, int viewType)
    {
        return new BucketViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ig_gallery_list_bucket_adapter, viewGroup,false));
    }

    /**
     * pathText is looked up only for the list and VideoPopups layouts. For the other types it stays
     * null.
     */
    public class BucketViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView nameText;
        TextView pathText;

        public BucketViewHolder(View vg)
        {
            super(vg);
            thumbnail = vg.findViewById(R.id.imageViewFromMediaChooserBucketRowView);
            nameText = vg.findViewById(R.id.nameTextViewFromMediaChooserBucketRowView);
            // This set of types must match the pathText guard in onBindViewHolder.
            if ((!activity.galleryType.equals("AddAudio")) && (!activity.galleryType.equals("VidSpeed")) && (!activity.galleryType.equals("VidMp3")) && (!activity.galleryType.equals("PicsVideo")))
                pathText = vg.findViewById(R.id.nameTextViewBucketPath);

        }
    }
}
