/*
 * Adapter for the reorderable grid of chosen image segments. Each cell shows the segment's
 * thumbnail and a delete button that calls the activity's removeClip with the cell's position. The
 * cell at the activity's selectedIndex gets a blue background; every other cell gets grey.
 */
package fortune.audiocutter.audioeditor.gallery;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioeditor.dynamicgrid.DynamicGridAdapter;

import java.util.List;

public class GridSegmentAdapter extends DynamicGridAdapter {

	private ImageView segmentImage;
	int columns = 2;
	/**
	 * Static and replaced by each constructor, so getView reads the list given to the most
	 * recently built adapter.
	 */
	public static List<ImageSegment> segments;
	Ig_GalleryActivityNew activity;

	public GridSegmentAdapter(Ig_GalleryActivityNew segmentActivity,
			List<ImageSegment> segments, int columns) {
		super(segmentActivity, segments, columns);
		GridSegmentAdapter.segments = segments;
		activity = segmentActivity;
		this.columns = columns;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
        // A new cell is inflated on every call and convertView is ignored. With a null parent, the
        // layout params of the XML root are not applied.
        View itemView=LayoutInflater.from(getContext()).inflate(R.layout.ig_grid_segment_adapter, null);
		View layout;
		String color;
        if (position == activity.selectedIndex) {
            layout = itemView.findViewById(R.id.gridLayout);
            color = "#4fa2f2";
        } else {
            layout = itemView.findViewById(R.id.gridLayout);
            color = "#cccccc";
        }
        layout.setBackgroundColor(Color.parseColor(color));

		this.segmentImage = ((ImageView) itemView.findViewById(R.id.item_img));

		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) segmentImage.getLayoutParams();
        // One more column than the grid has sets the thumbnail side, which leaves room for
        // padding; with 1080 px and 2 columns each side is 360 px.
        layoutParams.width = (int) ((double) screenWidth / (columns + 1));
        layoutParams.height = (int) ((double) screenWidth / (columns + 1));

		segmentImage.setLayoutParams(layoutParams);

		ImageView deleteButton = itemView.findViewById(R.id.imDeleteSeg);


		// The position is kept as a string tag, but the listener uses the captured position.
		deleteButton.setTag(position + "");
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				GridSegmentAdapter.this.activity.removeClip(position);
			}
		});


		Glide.with(getContext()).load(segments.get(position).getPath()).placeholder(R.drawable.ig_gallery_backgroundvideo).error(R.drawable.ig_gallery_backgroundvideo).into(segmentImage);
		return itemView;
	}
}
