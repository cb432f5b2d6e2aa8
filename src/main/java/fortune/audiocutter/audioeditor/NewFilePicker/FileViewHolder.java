/*
 * Keeps one audio row's views and position so FileAdapter can refill a recycled row without new
 * lookups.
 */
package fortune.audiocutter.audioeditor.NewFilePicker;

import android.widget.ImageView;
import android.widget.TextView;

class FileViewHolder
{
  ImageView thumbnail;
  TextView nameView;
  
 
  int position;
  TextView sizeView;
  TextView typeView;
  ImageView upIcon;
}
