/*
 * Loads typefaces by name from the app's bundled fonts/ assets, falling back to a .ttf file in a
 * cache folder that is downloaded on first use. Loaded typefaces go into a static table shared by
 * all instances, so each name is created only once per process. getFontPath uses the same cache
 * folder to fetch a font file by URL and return its path.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.StrictMode;

import com.galridex.reader.network.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class FontsUtil {

    /**
     * Shared by all instances and used as the lock in get().
     */
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();
    /**
     * A "specialtechno" folder on external storage when mounted, else the app cache directory;
     * created if missing.
     */
    private final File cacheDir;

    public FontsUtil(Context context)
    {
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            cacheDir = new File(Environment.getExternalStorageDirectory(),"specialtechno");
        else
            cacheDir =context.getCacheDir();
        if(!cacheDir.exists())
            cacheDir.mkdirs();
    }

    /**
     * Swallows any read or write error and closes neither stream.
     */
    public void CopyStream(InputStream is, OutputStream os)
    {
        final int buffer_size=1024;
        try
        {
            byte[] bytes=new byte[buffer_size];
            for(;;)
            {
                int count=is.read(bytes, 0, buffer_size);
                if(count==-1)
                    break;
                os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){}
    }

    private static void copyToFile(InputStream is, File file) throws IOException {
        try (InputStream in = is; OutputStream os = new FileOutputStream(file)) {
            byte[] bytes = new byte[1024];
            int count;
            while ((count = in.read(bytes)) != -1)
                os.write(bytes, 0, count);
        } catch (IOException ex) {
            // A partial file is deleted so later file.exists() checks cannot treat a truncated
            // download as a cached font.
            file.delete();
            throw ex;
        }
    }

    public Typeface get(Context context, String name) {
        String ttf = String.format("fonts/%s.ttf", name);
        // Allows disk and network work on the calling thread. The policy stays set on that thread
        // after this call returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Lookups, file reads and downloads all run under the cache lock, so a slow download
        // blocks other callers of get().
        synchronized (cache) {
            if (!cache.containsKey(name)) {
                Typeface t = null;

                try {
                    t = Typeface.createFromAsset(context.getAssets(), ttf);
                } catch (Exception e) {
                    // not bundled: use the cached copy or download it
                    String fname=String.format("%s.ttf",name);
                    File file = new File(cacheDir, fname);
                    InputStream is=null;

                    // If neither the asset nor the download yields a font, t stays null and
                    // nothing is cached, so the next call tries again.
                    if(file.exists())
                        t = Typeface.createFromFile(file);
                    else {
                    // A stand-in server named by ApiClient's root setting serves the fonts too.
                    String url = String.format(System.getProperty(ApiClient.API_ROOT_SETTING) == null
                            ? "https://static.reader.example/font/%s.ttf" : ApiClient.getApiRoot() + "font/%s.ttf", name);
                        // The font URL uses a fixed host when the ApiClient root system property
                        // is unset, otherwise the API root plus "font/<name>.ttf".
                        try {
                            is = ApiClient.doGetInputStream(new URL(url));
                            copyToFile(is, file);
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                        } catch (IOException e1) {

                            e1.printStackTrace();
                        }

                        try {
                            t = Typeface.createFromFile(new File(cacheDir, fname));
                        } catch (Exception e1) {

                        }
                    }
                }

                if (t != null)
                    cache.put(name, t);
            }
            // Returns null when no typeface could be loaded.
            return cache.get(name);
        }
    }

    /**
     * Downloads only when the file is absent, and returns the path even if the download failed and
     * no file exists.
     */
    public String getFontPath(String fname, String url) {
        fname=String.format("%s",fname);
        File file=new File(cacheDir,fname);
        if(!file.exists()) {
            InputStream is = null;
            try {
                is = ApiClient.doGetInputStream(new URL(url));
                copyToFile(is, file);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();

            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return file.getAbsolutePath();
    }
}
