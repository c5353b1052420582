/*
 * Loads one image into an ImageView off the main thread and is meant to be run as a Runnable. It
 * tries sources in a fixed order: the application object's in-memory bitmapCache, then a decoded
 * file in the app cache directory, then a download from the image server into that file followed
 * by a second decode. Every view update is posted to the application's uiHandler and applied only
 * if the weak reference still holds the view and the view's tag still equals this loader's tag.
 * The shared loadingImages list keeps two loaders from downloading the same name at once.
 */
package ru.meldetro.library;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import ru.meldetro.meldetro.Meldetro;

public class ImageLoader implements Runnable {
    private String fileName = "";
    private String tag = "";
    private Context context;
    /**
     * Last decoded bitmap, kept in a field so the posted UI runnables can read it after run has
     * returned.
     */
    private Bitmap image;
    /**
     * Held weakly so a pending load does not keep the view alive; get() may return null by the
     * time a posted update runs, and every update checks for that.
     */
    private WeakReference<ImageView> imageView;
    /**
     * Decode attempts in order. A later size is tried only after an OutOfMemoryError on the
     * previous one; an inSampleSize of 2 halves each dimension, so it needs about a quarter of the
     * memory.
     */
    private static final int[] sampleSizes = {1, 2, 4};

    /**
     * Tags the view at once, so any older loader still working on the same view finds a different
     * tag and drops its result.
     */
    public ImageLoader(Context context, ImageView imageView, String fileName) {
        this.context = context;

        // Tag, checked later so a reused view does not get a stale image
        Random r = new Random();
        // Each number is 0 to 999, giving for example "#00f1f40f872".
        tag = "#00f"+String.valueOf(r.nextInt(1000))+"f"+String.valueOf(r.nextInt(1000))+"f"+String.valueOf(r.nextInt(1000));
        imageView.setTag(tag);

        // Parameters
        this.imageView = new WeakReference<ImageView>(imageView);
        this.fileName = fileName;
    }

    /**
     * Uses the external cache dir when storage is mounted and, on Android M and later, both
     * storage permissions are granted; otherwise it uses the internal cache dir. The six listed
     * folder prefixes are flattened, so "flag/ru.png" becomes "<cacheDir>/flag_ru.png", while
     * other slashes stay as they are. If any call here throws, cacheDir stays empty and the path
     * becomes the separator followed by the name.
     */
    private static File getCacheFile(Context context, String fileName) {
        String cacheDir = "";
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    cacheDir = context.getCacheDir().getAbsolutePath();
                } else {
                    cacheDir = context.getExternalCacheDir().getAbsolutePath();
                }
            } else {
                cacheDir = context.getCacheDir().getAbsolutePath();
            }
        } catch (Exception e) {
        }
        return (new File(cacheDir + File.separator + fileName.replace("splashscreen/", "splashscreen_").replace("flag/", "flag_").replace("logo/", "logo_").replace("bonuses/", "bonuses_").replace("paysystems/", "paysystems_").replace("messages/", "messages_")));
    }

    /**
     * Applies the same directory choice and name flattening as getCacheFile but returns a String.
     * The two must agree, because one is used to write and delete the file and the other to decode
     * it.
     */
    private static String getCachePath(Context context, String fileName) {
        String cacheDir = "";
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    cacheDir = context.getCacheDir().getAbsolutePath();
                } else {
                    cacheDir = context.getExternalCacheDir().getAbsolutePath();
                }
            } else {
                cacheDir = context.getCacheDir().getAbsolutePath();
            }
        } catch (Exception e) {
        }
        return (cacheDir + File.separator + fileName.replace("splashscreen/", "splashscreen_").replace("flag/", "flag_").replace("logo/", "logo_").replace("bonuses/", "bonuses_").replace("paysystems/", "paysystems_").replace("messages/", "messages_"));
    }

    public void run() {
        // retry starts true so the first size is tried, and it is cleared before each attempt and
        // set again only by the OutOfMemoryError handler. An OOM at size 1 moves on to size 2,
        // while any other exception ends this loop and falls through to the download.
        Boolean retry = true;
        for (int sampleSize : sampleSizes) {
            if (retry) {
                retry = false;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    options.inDither = false;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    // Scratch buffer of 32000 bytes that the decoder uses while reading the file.
                    options.inTempStorage = new byte[32 * 1000];
                    // The memory cache holds only full-size bitmaps, so it is consulted only on
                    // the first attempt.
                    if (sampleSize == 1) {
                        image = ((Meldetro) context.getApplicationContext()).bitmapCache.get(fileName);
                        // A cached bitmap with zero width or height counts as a miss and falls
                        // through to the file decode.
                        if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
                            ((Meldetro) context.getApplicationContext()).uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ImageView imgView = imageView.get();
                                    if (imgView != null && imgView.getTag().equals(tag)) {
                                        imgView.setImageBitmap(image);
                                        imgView.setBackgroundColor(Color.TRANSPARENT);
                                    }
                                }
                            });
                            return;
                        }
                    }
                    // A missing or unreadable file makes decodeFile return null, which takes the
                    // else branch below.
                    image = BitmapFactory.decodeFile(getCachePath(context, fileName), options);
                    if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
                        // Only full-resolution bitmaps go into the memory cache, so a down-sampled
                        // one is never later served as if it were full size.
                        if (sampleSize == 1) {
                            ((Meldetro) context.getApplicationContext()).bitmapCache.put(fileName, image);
                        }
                        ((Meldetro) context.getApplicationContext()).uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageView imgView = imageView.get();
                                if (imgView != null && imgView.getTag().equals(tag)) {
                                    imgView.setImageBitmap(image);
                                    imgView.setBackgroundColor(Color.TRANSPARENT);
                                }
                            }
                        });
                        return;
                    } else {
                        // Removes a file that did not decode, so a corrupt or truncated file is
                        // fetched again instead of being reused.
                        getCacheFile(context, fileName).delete();
                    }

                } catch (OutOfMemoryError oom) {
                    // Requests a collection before the next, smaller sample size is tried; after
                    // an OOM at size 4 the loop ends.
                    System.gc();
                    retry = true;
                } catch (Exception e) {
                }
            }
        }
        // A name in loadingImages is being downloaded by another loader, so it is not downloaded again
        // here; the view is cleared at the end instead.
        Boolean isLoading = false;
        try {
            if (((Meldetro) context.getApplicationContext()).loadingImages.indexOf(fileName) != -1) {
                isLoading = true;
            }
        } catch (Exception e) {}
        if (!isLoading) {
            try {
                ((Meldetro) context.getApplicationContext()).loadingImages.add(fileName);

                // The base comes from the "meldetro.server" system property when it is set,
                // otherwise from the built-in host. The server path keeps the original slashes, so
                // "logo/a.png" is requested as ".../static/images/logo/a.png" but stored as
                // "logo_a.png".
                URL url = new URL((System.getProperty("meldetro.server") != null ? System.getProperty("meldetro.server") : "https://app.fuelapp.example") + "/static/images/" + fileName);
                URLConnection connection = url.openConnection();
                connection.connect();

                InputStream input = new BufferedInputStream(connection.getInputStream());
                // Overwrites any earlier file of the same name.
                OutputStream output = new FileOutputStream(getCacheFile(context, fileName));

                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // Deletes a partly written file so the decode pass below cannot read a truncated
                // image.
                getCacheFile(context, fileName).delete();
            }
            ((Meldetro) context.getApplicationContext()).loadingImages.remove(fileName);

            // Second decode pass with the same retry rules. The memory cache is skipped because
            // the file was just fetched.
            retry = true;
            for (int sampleSize : sampleSizes) {
                if (retry) {
                    retry = false;
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = sampleSize;
                        options.inDither = false;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        options.inTempStorage = new byte[32 * 1000];

                        image = BitmapFactory.decodeFile(getCachePath(context, fileName), options);
                        if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
                            if (sampleSize == 1) {
                                ((Meldetro) context.getApplicationContext()).bitmapCache.put(fileName, image);
                            }
                            ((Meldetro) context.getApplicationContext()).uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ImageView imgView = imageView.get();
                                    if (imgView != null && imgView.getTag().equals(tag)) {
                                        imgView.setImageBitmap(image);
                                        imgView.setBackgroundColor(Color.TRANSPARENT);
                                    }
                                }
                            });
                            return;
                        } else {
                            // Deleting the file makes the next loader for this name download it
                            // again.
                            getCacheFile(context, fileName).delete();
                        }
                    } catch (OutOfMemoryError oom) {
                        System.gc();
                        retry = true;
                    } catch (Exception e) {
                    }
                }
            }
        }
        ((Meldetro) context.getApplicationContext()).uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageView imgView = imageView.get();
                if (imgView != null && imgView.getTag().equals(tag)) {
                    imgView.setImageBitmap(null);
                    imgView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        });
    }
}
