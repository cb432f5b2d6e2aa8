package fortune.audiocutter.audioplayer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The player's album-art pager. PlayerPagerAdapter tags each page "ENCHANTED_VIEWPAGER_POSITION"
 * plus its position.
 */
public class EnchantedViewPager extends ViewPager {

    public EnchantedViewPager(Context context) {
        super(context);
    }

    public EnchantedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
