package com.normezo.network.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An ImageView that shows an image from a URL. Images are loaded on a background thread and kept
 * in a memory cache shared by all views; the default image shows until the image has arrived.
 */
public class RemoteImageView extends ImageView {

    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private static final ExecutorService loader = Executors.newSingleThreadExecutor();

    private String url;
    private String shownUrl;
    private int defaultImageResId;

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDefaultImageResId(int defaultImage) {
        defaultImageResId = defaultImage;
    }

    public void setImageUrl(String url) {
        this.url = url;
        loadImageIfNecessary(false);
    }

    protected void loadImageIfNecessary(boolean isInLayoutPass) {
        final String current = url;
        if (TextUtils.isEmpty(current)) {
            shownUrl = null;
            if (defaultImageResId != 0) {
                setImageResource(defaultImageResId);
            }
            return;
        }
        if (current.equals(shownUrl)) {
            return;
        }
        final Bitmap cached = cache.get(current);
        if (cached != null) {
            shownUrl = current;
            setImageBitmap(cached);
            return;
        }
        if (defaultImageResId != 0) {
            setImageResource(defaultImageResId);
        }
        loader.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(current);
                if (bitmap != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (current.equals(url)) {
                                shownUrl = current;
                                setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        loadImageIfNecessary(true);
    }

    /** Loads an image into the cache ahead of use. */
    public static void prefetch(final String url) {
        if (!TextUtils.isEmpty(url) && cache.get(url) == null) {
            loader.submit(new Runnable() {
                @Override
                public void run() {
                    download(url);
                }
            });
        }
    }

    public static void clearCache() {
        cache.evictAll();
    }

    private static Bitmap download(String url) {
        Bitmap bitmap = cache.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            final InputStream in = conn.getInputStream();
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (bitmap != null) {
                cache.put(url, bitmap);
            }
            return bitmap;
        } catch (Throwable t) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
