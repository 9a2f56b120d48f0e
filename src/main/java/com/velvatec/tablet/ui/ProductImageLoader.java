/*
 * Loads a product's picture into an ImageView off the main thread. Each call clears the view, tags
 * it with a fresh token, and runs a lookup on a shared pool of four threads. The lookup walks an
 * ordered list of JSON fields on the product; each value is either an http(s) URL (relative ones
 * joined to `_base_url`) that is downloaded, or Base64 text that is decoded locally. Bitmaps go
 * into a shared in-memory LRU keyed by the resolved value, and large loads also keep downloaded
 * bytes in a disk cache limited by size and age. Large loads add two fallbacks: the product's web
 * image endpoint, then any thumbnail field.
 */
package com.velvatec.tablet.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.velvatec.tablet.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Carga imágenes de producto en segundo plano con caché en memoria y en disco, y correlación por vista.
 */
final class ProductImageLoader {
    private static final String TAG = "ProductImageLoader";
    /**
     * Byte budget for the disk cache, 80 MiB; trimDiskCache deletes the oldest .img files until
     * the total is at or below it.
     */
    private static final long DISK_CACHE_MAX_BYTES = 80L * 1024 * 1024;
    /**
     * Seven days in milliseconds; readDiskCache deletes an entry whose timestamp is older than
     * this.
     */
    private static final long DISK_CACHE_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;
    /**
     * Tried in this order for thumbnails, and the first field that yields a bitmap wins, so the
     * order sets which rendition is preferred.
     */
    private static final String[] THUMBNAIL_FIELDS = {
        "image_256", "image_128", "image_medium", "image_small", "image_data",
        "image_thumbnail_url", "image_256_url", "image_128_url", "image_url", "image_src",
        "image_512", "image_1024", "image_1920", "image_original", "image"
    };
    /**
     * Tried in order for the large view; only runs that start from this list use the disk cache
     * and the two fallbacks.
     */
    private static final String[] LARGE_FIELDS = {
        "image_1920_url", "image_large_url", "image_1920", "image_original"
    };
    /**
     * Shared by every load, so at most four downloads or decodes run at once and further requests
     * queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);
    /**
     * Results are handed back through this handler because only the UI thread may touch the
     * ImageView.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Serializes reads, writes and trimming of the disk cache across the pool threads.
     */
    private static final Object DISK_LOCK = new Object();
    /**
     * Capacity is in KiB because sizeOf returns kilobytes, so the cache holds about 32 MiB of
     * bitmaps.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(32 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Example: a 1400x1050 ARGB_8888 bitmap is 5,880,000 bytes and counts as 5742.
            return value.getByteCount() / 1024;
        }
    };

    private ProductImageLoader() {}

    static void load(ImageView view, JSONObject product) {
        load(view, product, THUMBNAIL_FIELDS, false, null);
    }

    static void loadLarge(ImageView view, JSONObject product) {
        load(view, product, LARGE_FIELDS, true, null);
    }

    /**
     * onLoaded runs on the main thread right after the bitmap is set, and only if the view still
     * belongs to this request.
     */
    static void loadLarge(ImageView view, JSONObject product, Consumer<Bitmap> onLoaded) {
        load(view, product, LARGE_FIELDS, true, onLoaded);
    }

    /**
     * Must be called on the main thread, since it changes the view before handing the work to the
     * pool.
     */
    private static void load(
        ImageView view,
        JSONObject product,
        String[] fields,
        boolean diskCache,
        Consumer<Bitmap> onLoaded
    ) {
        // Clearing first keeps a reused view from showing the previous product's image while this
        // one loads.
        view.setImageDrawable(null);
        // A new identity object per call; a later call on the same view replaces the tag, so this
        // request's result is then dropped.
        Object token = new Object();
        view.setTag(R.id.product_image_request, token);

        EXECUTOR.execute(() -> {
            Bitmap loaded = null;
            // Origen de la imagen mostrada, solo para los logs.
            String usedField = "";
            for (String field : fields) {
                if (loaded != null) {
                    break;
                }
                // clean turns null, blank, "null" and "false" into empty, so those fields are
                // skipped.
                String value = clean(product.optString(field, ""));
                if (value.isEmpty()) {
                    continue;
                }
                // Las rutas relativas (ej. "/web/image/...") se resuelven contra `_base_url`.
                if (value.startsWith("/")) {
                    String baseUrl = withoutTrailingSlash(clean(
                        product.optString("_base_url", "")
                    ));
                    value = baseUrl + value;
                }
                // The resolved value is the cache key, so the same picture reached as a URL and as
                // Base64 is cached twice.
                synchronized (CACHE) {
                    loaded = CACHE.get(value);
                }
                if (loaded == null) {
                    // Only the cache directory is needed from the context, so the application
                    // context is passed rather than the view's own.
                    loaded = decode(
                        view.getContext().getApplicationContext(),
                        value,
                        product,
                        diskCache
                    );
                    if (loaded != null) {
                        synchronized (CACHE) {
                            CACHE.put(value, loaded);
                        }
                    }
                }
                if (loaded != null) {
                    usedField = field;
                }
            }
            // Sin campo utilizable: se pide `image_1920` al endpoint web del producto.
            if (diskCache && loaded == null) {
                String baseUrl = withoutTrailingSlash(clean(
                    product.optString("_base_url", "")
                ));
                int productId = product.optInt("id");
                if (!baseUrl.isEmpty() && productId > 0) {
                    String unique = clean(product.optString("write_date", ""));
                    String suffix = unique.isEmpty()
                        ? ""
                        : "?unique=" + urlEncode(unique);
                    // Parallel arrays: webImageSources[i] is the log label for webImageUrls[i].
                    String[] webImageUrls = {
                        baseUrl + "/web/image/product.product/" + productId
                            + "/image_1920" + suffix
                    };
                    String[] webImageSources = {
                        "odoo-image-1920"
                    };
                    for (int i = 0; i < webImageUrls.length && loaded == null; i++) {
                        String sourceName = webImageSources[i];
                        String webImageUrl = webImageUrls[i];
                        synchronized (CACHE) {
                            loaded = CACHE.get(webImageUrl);
                        }
                        if (loaded == null) {
                            loaded = decode(
                                view.getContext().getApplicationContext(),
                                webImageUrl,
                                product,
                                true
                            );
                            if (loaded != null) {
                                synchronized (CACHE) {
                                    CACHE.put(webImageUrl, loaded);
                                }
                            }
                        }
                        if (loaded != null) {
                            usedField = sourceName;
                        }
                    }
                }
            }
            // Si no hay versión grande, se muestra en su defecto una miniatura disponible.
            if (diskCache && loaded == null) {
                for (String field : THUMBNAIL_FIELDS) {
                    String value = clean(product.optString(field, ""));
                    if (value.isEmpty()) {
                        continue;
                    }
                    if (value.startsWith("/")) {
                        String baseUrl = withoutTrailingSlash(clean(
                            product.optString("_base_url", "")
                        ));
                        value = baseUrl + value;
                    }
                    synchronized (CACHE) {
                        loaded = CACHE.get(value);
                    }
                    if (loaded == null) {
                        loaded = decode(
                            view.getContext().getApplicationContext(),
                            value,
                            product,
                            true
                        );
                        if (loaded != null) {
                            synchronized (CACHE) {
                                CACHE.put(value, loaded);
                            }
                        }
                    }
                    if (loaded != null) {
                        usedField = field + "-fallback";
                        break;
                    }
                }
            }
            // The bitmap is posted even if the view has been rebound meanwhile; the token check on
            // the main thread decides whether it is shown.
            if (loaded != null) {
                Bitmap bitmap = loaded;
                MAIN.post(() -> {
                    // Reference comparison: true only if no later load has retagged this view.
                    if (view.getTag(R.id.product_image_request) == token) {
                        view.setImageBitmap(bitmap);
                        if (onLoaded != null) {
                            onLoaded.accept(bitmap);
                        }
                    }
                });
                android.util.Log.d(TAG, "Imagen cargada vía " + usedField
                    + " para " + product.optString("name"));
            } else {
                android.util.Log.d(TAG, "Sin imagen disponible para "
                    + product.optString("name") + " (base=" +
                    clean(product.optString("_base_url", "")) + ")");
            }
        });
    }

    /**
     * Turns a field value into a bitmap, returning null on any failure because the outer catch
     * takes every Throwable. http(s) values go through the disk cache when allowed, and anything
     * else is treated as Base64, optionally as a data URI.
     */
    private static Bitmap decode(
        Context context,
        String value,
        JSONObject product,
        boolean allowDiskCache
    ) {
        try {
            byte[] bytes;
            if (value.startsWith("http://") || value.startsWith("https://")) {
                if (allowDiskCache) {
                    bytes = readDiskCache(context, value);
                    // A disk hit skips the network entirely; the stored bytes are decoded as if
                    // freshly downloaded.
                    if (bytes != null) {
                        return decodeBytes(bytes);
                    }
                }
                HttpURLConnection connection =
                    (HttpURLConnection) new URL(value).openConnection();
                // Connect and per-read limits in milliseconds; a timeout throws and ends in a null
                // result.
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(12_000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty(
                    "Accept",
                    "image/*, application/octet-stream"
                );
                // Reutiliza la cookie de sesión del producto, si la hay, solo hacia el propio
                // servidor: mismo esquema, host y puerto que `_base_url`.
                String sessionCookie = clean(product.optString("_session_cookie", ""));
                String baseUrl = clean(product.optString("_base_url", ""));
                URL url = connection.getURL();
                // new URL throws on a malformed base, which the outer catch turns into null.
                URL base = baseUrl.isEmpty() ? null : new URL(baseUrl);
                if (!sessionCookie.isEmpty() && base != null
                    && url.getProtocol().equalsIgnoreCase(base.getProtocol())
                    && url.getAuthority().equalsIgnoreCase(base.getAuthority())) {
                    connection.setRequestProperty("Cookie", sessionCookie);
                }
                // getResponseCode sends the request; after redirects are followed, any status
                // outside 200–299 yields null.
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    android.util.Log.w(TAG, "Imagen HTTP " + status + " para " + value);
                    connection.disconnect();
                    return null;
                }
                // Una respuesta de texto indica que no se recibió una imagen.
                String contentType = connection.getContentType();
                String normalizedType = contentType == null
                    ? ""
                    : contentType.toLowerCase(java.util.Locale.ROOT);
                if (normalizedType.contains("text/html")
                    || normalizedType.contains("application/json")
                    || normalizedType.contains("text/plain")) {
                    android.util.Log.w(TAG,
                        "Imagen devolvió " + contentType
                            + " (¿requiere autenticación?) para " + value);
                    connection.disconnect();
                    return null;
                }
                // The connection is closed whether reading succeeds or throws; a throw skips the
                // disk write and returns null.
                try (InputStream input = connection.getInputStream()) {
                    bytes = readAll(input);
                } finally {
                    connection.disconnect();
                }
                // The raw downloaded bytes are stored, not the bitmap, so every disk hit decodes
                // again.
                if (allowDiskCache) {
                    writeDiskCache(context, value, bytes);
                }
            } else {
                // For a data URI such as "data:image/png;base64,<data>" only the text after the
                // first comma is decoded.
                String base64 = value.contains(",")
                    ? value.substring(value.indexOf(',') + 1)
                    : value;
                try {
                    bytes = Base64.decode(base64, Base64.DEFAULT);
                } catch (IllegalArgumentException ignored) {
                    android.util.Log.w(TAG, "Base64 inválido para " + value);
                    return null;
                }
            }
            return decodeBytes(bytes);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Decodes in two passes, first reading only the size so the real decode can be scaled down.
     */
    private static Bitmap decodeBytes(byte[] bytes) {
        try {
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            // Bytes that are not a decodable image leave the width or height non-positive, which
            // gives null.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }

            // Submuestrea hasta que el lado mayor no supere 1400 px.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            int largestSide = Math.max(bounds.outWidth, bounds.outHeight);
            // Doubles the sample size while the longest side still exceeds 1400. Example: for 4000
            // px, 4000/2 = 2000 is too large and 4000/4 = 1000 fits, so the image is decoded at
            // about 1000 px.
            while (largestSide / options.inSampleSize > 1400) {
                options.inSampleSize *= 2;
            }
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // EXIF is read from the original bytes because the decoded bitmap carries no
            // orientation.
            return applyExifOrientation(bytes, bitmap);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the bitmap rotated or mirrored to match the EXIF orientation tag; a missing tag or
     * normal orientation returns the input, and any error keeps the unrotated bitmap.
     */
    private static Bitmap applyExifOrientation(byte[] bytes, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try (java.io.ByteArrayInputStream input = new java.io.ByteArrayInputStream(bytes)) {
            int orientation = new android.media.ExifInterface(input).getAttributeInt(
                android.media.ExifInterface.TAG_ORIENTATION,
                android.media.ExifInterface.ORIENTATION_NORMAL
            );
            Matrix matrix = new Matrix();
            // Each flip case rotates first and then mirrors horizontally with postScale.
            switch (orientation) {
                case android.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case android.media.ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case android.media.ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case android.media.ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case android.media.ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case android.media.ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                case android.media.ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90);
                    break;
                default:
                    return bitmap;
            }
            // filter true smooths pixels when the matrix resamples.
            Bitmap oriented = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                matrix,
                true
            );
            // createBitmap can return the same object for an identity matrix; only a distinct
            // original is recycled, so the caller never receives a recycled bitmap.
            if (oriented != bitmap) {
                bitmap.recycle();
            }
            return oriented;
        } catch (Throwable ignored) {
            return bitmap;
        }
    }

    /**
     * Returns null on a miss, on an expired entry or on a read error, and the last two also delete
     * the file.
     */
    private static byte[] readDiskCache(Context context, String url) {
        synchronized (DISK_LOCK) {
            File file = cacheFile(context, url);
            if (!file.isFile()) {
                return null;
            }
            // Age counts from lastModified, which each read refreshes, so an entry expires after
            // seven days without use.
            if (System.currentTimeMillis() - file.lastModified()
                > DISK_CACHE_MAX_AGE_MS) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                return null;
            }
            try (FileInputStream input = new FileInputStream(file)) {
                byte[] bytes = readAll(input);
                // Tratamiento sencillo de LRU: la última visita renueva la fecha.
                //noinspection ResultOfMethodCallIgnored
                file.setLastModified(System.currentTimeMillis());
                return bytes;
            } catch (Exception ignored) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                return null;
            }
        }
    }

    private static void writeDiskCache(
        Context context,
        String url,
        byte[] bytes
    ) {
        // Empty downloads are not stored; decodeBytes would reject them anyway.
        if (bytes == null || bytes.length == 0) {
            return;
        }
        synchronized (DISK_LOCK) {
            File file = cacheFile(context, url);
            File folder = file.getParentFile();
            if (!folder.exists() && !folder.mkdirs()) {
                return;
            }
            // Writing to a .tmp file and then renaming means a write cut short leaves only a .tmp
            // file, which trimDiskCache does not count because it lists only .img files.
            File temporary = new File(folder, file.getName() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
                // If the rename fails the temporary file is removed and the entry is simply not
                // cached.
                if (!temporary.renameTo(file)) {
                    //noinspection ResultOfMethodCallIgnored
                    temporary.delete();
                }
                // Trimming runs after every write that did not throw, still under DISK_LOCK.
                trimDiskCache(folder);
            } catch (Exception ignored) {
                //noinspection ResultOfMethodCallIgnored
                temporary.delete();
            }
        }
    }

    /**
     * Hashing the URL gives a fixed-length file name that is valid whatever characters the URL
     * has.
     */
    private static File cacheFile(Context context, String url) {
        File folder = new File(context.getCacheDir(), "product-detail-images");
        return new File(folder, sha256(url) + ".img");
    }

    /**
     * Produces 64 lowercase hex characters; if SHA-256 is unavailable it falls back to the hex
     * String hash code.
     */
    private static String sha256(String value) {
        try {
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder(hash.length * 2);
            for (byte item : hash) {
                // %02x prints a negative byte as its unsigned value, so each byte always gives
                // exactly two digits.
                text.append(String.format(Locale.ROOT, "%02x", item));
            }
            return text.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(value.hashCode());
        }
    }

    /**
     * Sums the .img files only; when the total is over budget, it deletes from the oldest
     * lastModified on until it fits. Example: with 85 MiB in total and a 6 MiB oldest file, one
     * deletion leaves 79 MiB and the loop stops.
     */
    private static void trimDiskCache(File folder) {
        File[] files = folder.listFiles(file ->
            file.isFile() && file.getName().endsWith(".img")
        );
        // listFiles returns null when the folder does not exist or cannot be listed.
        if (files == null) {
            return;
        }
        long total = 0L;
        for (File file : files) {
            total += file.length();
        }
        if (total <= DISK_CACHE_MAX_BYTES) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (total <= DISK_CACHE_MAX_BYTES) {
                break;
            }
            total -= file.length();
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Reads to the end of the stream in 16 KiB chunks and returns the whole body as one array.
     */
    private static byte[] readAll(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = input.read(buffer)) >= 0) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * JSON optString renders a boolean false as "false" and a null as "null", so both are treated
     * as missing along with blanks.
     */
    private static String clean(String value) {
        if (value == null) {
            return "";
        }
        String clean = value.trim();
        return clean.equals("null") || clean.equals("false") ? "" : clean;
    }

    private static String withoutTrailingSlash(String value) {
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Form-encodes for use as a query value; for example "a b&c" becomes "a+b%26c".
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ignored) {
            return Integer.toHexString(value.hashCode());
        }
    }
}
