/*
 * Gives the readers of a downloaded course its decrypted JSON and images, plus the locations of
 * its PDF and HLS files, from either a plain directory or a storage-access tree. getInstance keeps
 * one shared instance and replaces it whenever the course id or folder differs, so a caller still
 * holding an older reference keeps reading the old course. Each read goes through decrypt, which
 * opens the file from whichever source is set, takes the IV off the front and wraps the rest in a
 * cipher stream. The key uses the user id held in ApplicationLevel when the call is made.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import androidx.documentfile.provider.DocumentFile;

import com.galridex.applicationlevel.ApplicationLevel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A downloaded course folder, packed by the backend for the signed-in user (a file path or a
 * storage-access tree). Layout: "<id>.json" for the course and each item, "images/<itemId>/<name>",
 * "<itemId>.pdf" (password-protected, not re-encrypted), "videos|audios/<id>/index.m3u8". JSON and
 * images are AES/CBC/PKCS5Padding, a 16-byte IV first, keyed by the first 16 bytes of
 * SHA-256("<courseId>:<userId>"). Values the backend sends for getVimeoTocken are Base64 of IV and
 * cipher text, keyed by SHA-256(":<userId>").
 */
public class CourseDecryptManager {

    /**
     * The single instance that both getInstance forms return and replace.
     */
    private static CourseDecryptManager sInstance;

    /**
     * Becomes the salt of the content key in decrypt.
     */
    private String mCourseId = "";
    private File mDir;
    /**
     * getInstance sets only one of mDir and mDocument on a new instance; a non-null mDocument
     * selects the tree path in every lookup.
     */
    private DocumentFile mDocument;
    /**
     * Used only to open tree files; null for an instance built from a path.
     */
    private Context mContext;

    public CourseDecryptManager() {
    }

    public static CourseDecryptManager getInstance(String courseId, String courseDirPath) {
        String path = courseDirPath.startsWith("file:") ? Uri.parse(courseDirPath).getPath() : courseDirPath;
        // An instance made by the tree form has mDir null, so it is always replaced here.
        if (sInstance == null || !courseId.equals(sInstance.mCourseId) || sInstance.mDir == null || !sInstance.mDir.getPath().equals(path)) {
            sInstance = new CourseDecryptManager();
            sInstance.mCourseId = courseId;
            sInstance.mDir = new File(path);
        }
        return sInstance;
    }

    public static CourseDecryptManager getInstance(Context context, String courseId, DocumentFile courseDir) {
        Uri uri = courseDir == null ? null : courseDir.getUri();
        // Sameness of the tree is judged by its URI; an instance made from a path has mDocument
        // null and is always replaced.
        if (sInstance == null || !courseId.equals(sInstance.mCourseId) || sInstance.mDocument == null || !sInstance.mDocument.getUri().equals(uri)) {
            sInstance = new CourseDecryptManager();
            sInstance.mCourseId = courseId;
            sInstance.mDocument = courseDir;
            // Keeps the application context, so the shared instance doesn't hold an activity.
            sInstance.mContext = context.getApplicationContext();
        }
        return sInstance;
    }

    public static void destroyInstance(Context context) {
        // The next getInstance builds a fresh instance; the context argument isn't used.
        sInstance = null;
    }

    /**
     * The course's contents when id is the course id, else the item's record.
     */
    public String getJsonById(String id) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // Closing the cipher stream also closes the file; an IV problem is rethrown as an
        // IOException so callers see only the declared types.
        try (InputStream in = decrypt(id + ".json")) {
            return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IOException(e);
        }
    }

    public WebResourceResponse getImageResponseByImageName(String url, String itemId, String imageName) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        // The WebView reads and closes the decrypting stream; the MIME type comes from the
        // requested URL and the encoding is left null.
        return new WebResourceResponse(Utility.getMimeType(url), null, decrypt("images/" + itemId + "/" + imageName));
    }

    public String getPdfPasswordById(String itemId) {
        // An unreadable record gives an empty object through itemJson, so the password comes back
        // as "".
        return itemJson(itemId).optString("p", "");
    }

    public boolean isAllowDownLoad(String itemId) {
        // Also false when the record can't be read.
        return itemJson(itemId).optBoolean("allowDownload", false);
    }

    public String getPdfFilePathById(String itemId) {
        // The tree form returns the document URI as text, or "" when the file is absent; the path
        // form returns the absolute path without checking that the file exists.
        if (mDocument != null) {
            DocumentFile file = find(itemId + ".pdf");
            return file == null ? "" : file.getUri().toString();
        }
        return new File(mDir, itemId + ".pdf").getAbsolutePath();
    }

    /**
     * The video's resource record (availability, type, ...).
     */
    public String getVideoMetaJsonById(String videoId) throws IOException, GeneralSecurityException, JSONException {
        // Throws JSONException when the record has no galridex:resource object.
        return new JSONObject(getJsonById(videoId)).getJSONObject("galridex:resource").toString();
    }

    public Uri getVideoIndexFilePath(String videoId) {
        return mediaIndex("videos/" + videoId + "/index.m3u8");
    }

    public Uri getAudioIndexFilePath(String audioId) {
        return mediaIndex("audios/" + audioId + "/index.m3u8");
    }

    /**
     * A value the backend sent encoded for this user; "" when it can't be read.
     */
    public String getVimeoTocken(String value) {
        try {
            // Bytes 0 to 15 of the decoded value are the IV and the rest is cipher text; bad
            // Base64, bad arguments and bad padding all come back as "".
            byte[] data = Base64.decode(value, Base64.DEFAULT);
            Cipher cipher = cipher("", Arrays.copyOfRange(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The tree form gives Uri.EMPTY when any path segment is missing; the path form gives a file
     * URI whether or not the file exists.
     */
    private Uri mediaIndex(String path) {
        if (mDocument != null) {
            DocumentFile file = find(path);
            return file == null ? Uri.EMPTY : file.getUri();
        }
        return Uri.fromFile(new File(mDir, path));
    }

    /**
     * Any read, key or parse failure gives an empty object, so callers fall back to their
     * defaults.
     */
    private JSONObject itemJson(String itemId) {
        try {
            return new JSONObject(getJsonById(itemId));
        } catch (IOException | GeneralSecurityException | JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    private DocumentFile find(String path) {
        DocumentFile file = mDocument;
        // Walks one segment at a time, e.g. "images/i1/a.png" looks up images, then i1, then
        // a.png; once a segment is missing, null carries through to the end.
        for (String name : path.split("/")) {
            file = file == null ? null : file.findFile(name);
        }
        return file;
    }

    private InputStream decrypt(String path) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        InputStream in;
        if (mDocument != null) {
            DocumentFile file = find(path);
            if (file == null) {
                // Throws the same exception type FileInputStream gives for a missing path, so both
                // sources fail alike.
                throw new FileNotFoundException(path);
            }
            in = mContext.getContentResolver().openInputStream(file.getUri());
        } else {
            in = new FileInputStream(new File(mDir, path));
        }
        // The IV is read off the stream so the CipherInputStream starts at the first cipher block.
        byte[] iv = new byte[16];
        try {
            // readFully throws EOFException when the file is shorter than 16 bytes.
            new DataInputStream(in).readFully(iv);
            return new CipherInputStream(in, cipher(mCourseId, iv));
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            in.close();
            throw e;
        }
    }

    private static Cipher cipher(String salt, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // Only the first 16 of the 32 digest bytes are used, which gives an AES-128 key.
        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest((salt + ":" + ApplicationLevel.getInstance().getUserId_2()).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
