/*
 * Gives row views one call, loadImage, that passes the url and the view to Universal Image Loader
 * with options built once per adapter. The options show the subclass's default resource as the
 * stub, as the image for an empty url and as the image on failure. Images are cached both in
 * memory and on disc.
 */
package tv.renvalio.android.widget;

import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * An adapter whose rows show images loaded by url. While loading, and when the url is empty or
 * fails, the image is the subclass's default resource.
 */
public abstract class ImageAdapter extends BaseAdapter {

  private DisplayImageOptions displayImageOptions;

  /**
   * The drawable or raw resource shown in place of an image not loaded (yet).
   */
  public abstract int getDefaultImageResource();

  public void loadImage(String url, ImageView imageView) {
    ImageLoader.getInstance().displayImage(url, imageView, getDisplayImageOptions());
  }

  private DisplayImageOptions getDisplayImageOptions() {
    // Built lazily on first use, so getDefaultImageResource is read once and later changes to it
    // are not seen.
    if (displayImageOptions == null) {
      int defaultImage = getDefaultImageResource();
      displayImageOptions = new DisplayImageOptions.Builder()
          .showStubImage(defaultImage)
          .showImageForEmptyUri(defaultImage)
          .showImageOnFail(defaultImage)
          .cacheInMemory()
          .cacheOnDisc()
          .build();
    }
    return displayImageOptions;
  }

}
