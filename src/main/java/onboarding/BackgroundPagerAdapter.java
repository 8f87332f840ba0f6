package onboarding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The onboarding pages: one full-screen background image per page, read from the asset path of that
 * page. A page's bitmap is freed when the pager drops the page, the rest by release().
 */
public class BackgroundPagerAdapter extends PagerAdapter {

    private static final String TAG = "BackgroundPagerAdapter";

    private final Context context;
    private final List<String> backgroundPaths;
    private final SparseArray<Bitmap> bitmaps = new SparseArray<>();

    public BackgroundPagerAdapter(Context context, List<String> backgroundPaths) {
        this.context = context;
        this.backgroundPaths = backgroundPaths;
    }

    @Override
    public int getCount() {
        return backgroundPaths.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final Bitmap bitmap = loadBitmap(backgroundPaths.get(position));
        if (bitmap != null) {
            bitmaps.put(position, bitmap);
            imageView.setImageBitmap(bitmap);
        }
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        final ImageView imageView = (ImageView) object;
        imageView.setImageDrawable(null);
        container.removeView(imageView);
        final Bitmap bitmap = bitmaps.get(position);
        if (bitmap != null) {
            bitmaps.remove(position);
            bitmap.recycle();
        }
    }

    /** Frees the bitmaps of the pages still shown; called when the screen is destroyed. */
    public void release() {
        for (int i = 0; i < bitmaps.size(); i++) {
            bitmaps.valueAt(i).recycle();
        }
        bitmaps.clear();
    }

    private Bitmap loadBitmap(String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.w(TAG, "onboarding background " + assetPath + " not found in the assets");
            return null;
        }
    }
}
