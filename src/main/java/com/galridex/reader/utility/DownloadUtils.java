/*
 * Keeps a per-user record of live-class downloads and manages the files behind it. The record is
 * one JSON string held by SessionUtility, mapping keys of the form "courseId-itemId" to objects
 * with "download_id", "status" and, once set, "recording_id". The query methods parse that string
 * on every call, and the mutators read it, change it and save the whole string back. Downloaded
 * files live under getBasePath()/userId/courseId; downloadZipFile fills that folder and records
 * the base path that getBasePath later prefers. Storage-size helpers and a device-id file under
 * external storage complete the class.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.content.ContextCompat;

import com.galridex.applicationlevel.ApplicationLevel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;


import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadUtils {
    private static final String INSTALLATION = ".INSTALLATION";


    /**
     * Turns an older per-course coursetoc.json into entries of the shared download record: every
     * key whose value is "downloaded" is stored as DOWNLOADED with download id -1. The file is
     * deleted only after the loop finishes, so the conversion happens once; if an exception stops
     * it midway, the file stays and the next call rewrites the same entries.
     */
    public static void migrateOldDownload(Context context, String courseId) {
        // Same layout that deleteItemOnFileSystem uses: base path, then user id, then course id.
        String filePath = DownloadUtils.getBasePath(context) + "/" + ApplicationLevel.getInstance().getUserId_2() +"/"+ courseId;
        File file = new File(filePath);
        if (file.exists()) {
            File jsonFile = new File(file,"coursetoc.json");
            if(jsonFile.exists()){
                try {
                    byte[] baa;
                    try (InputStream is = new FileInputStream(jsonFile)) {
                        baa = IOUtils.toByteArray(is);
                    }
                    String jsonString = new String(baa, StandardCharsets.UTF_8);
                    JSONObject json = new JSONObject(jsonString);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = json.getString(key);
                        if(value.equals("downloaded")){
                            DownloadUtils.updateLiveClassDownloadJson(SessionUtility.getInstance(context), courseId, key, "DOWNLOADED", -1);
                        }
                    }
                    //got all the items which were downloaded previously
                    jsonFile.delete();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }


    /**
     * Returns the stored status string of one item, or "NONE" when the record is empty, has no
     * such key, or cannot be parsed, including when the entry lacks "status".
     */
    public static String getCourseItemDownloadStatus(SessionUtility sessionUtility, String courseId, String itemId){
        String download_json_string = sessionUtility.getLiveClassDownloadJson();

        //empty
        if(download_json_string.isEmpty())
            return "NONE";

        try {
            JSONObject download_json_object = new JSONObject(download_json_string);
            // Keys join course and item with a hyphen, e.g. course "c9" and item "42" give
            // "c9-42"; every method here must build keys the same way.
            String course_item_key = courseId + "-" + itemId;
            //item has been added to json
            if(download_json_object.has(course_item_key)){
                JSONObject course_item_json = download_json_object.getJSONObject(course_item_key);
                String status = course_item_json.getString("status");
                return status;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "NONE";
    }


    /**
     * Returns true once three or more entries are in any in-progress state: downloading,
     * processing, queued or paused. For example, two DOWNLOADING entries and one QUEUED entry
     * reach the count of 3 on the third and return true. An unparsable record gives false.
     */
    public static boolean checkConcurrentDownloadLimit(SessionUtility sessionUtility){
        String download_json_string = sessionUtility.getLiveClassDownloadJson();
        //empty
        if(download_json_string.isEmpty())
            return false;
        try {
            JSONObject download_json_object = new JSONObject(download_json_string);
            Iterator i = download_json_object.keys();
            int download_count = 0;
            while(i.hasNext()){
                String key = (String)i.next();
                JSONObject course_item_json = download_json_object.getJSONObject(key);
                String status = course_item_json.getString("status");
                //activedownload or queued
                if(status.equals("DOWNLOADING") || status.equals("PROCESSING") || status.equals("QUEUED") || status.equals("PAUSED")){
                    download_count++;
                    // Returns as soon as the count reaches 3, so the rest of the record is not
                    // read.
                    if(download_count >= 3)
                        return true;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Counts every entry whatever its status, so deleted or failed items that are still in the
     * record are counted too; returns 0 on an empty or unparsable record.
     */
    public static int getDownloadedItemCount(SessionUtility sessionUtility){
        String download_json_string = sessionUtility.getLiveClassDownloadJson();
        //empty
        if(download_json_string.isEmpty())
            return 0;
        try {
            JSONObject download_json_object = new JSONObject(download_json_string);
            Iterator i = download_json_object.keys();
            int download_count = 0;
            while(i.hasNext()){
                i.next();
                download_count++;
            }
            return download_count;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 0;
    }


    /**
     * Only DOWNLOADING and PROCESSING count here; queued or paused entries alone give false.
     */
    public static boolean hasActiveDownloads(SessionUtility sessionUtility){
        String download_json_string = sessionUtility.getLiveClassDownloadJson();
        //empty
        if(download_json_string.isEmpty())
            return false;
        try {
            JSONObject download_json_object = new JSONObject(download_json_string);
            Iterator i = download_json_object.keys();
            while(i.hasNext()){
                String key = (String)i.next();
                JSONObject course_item_json = download_json_object.getJSONObject(key);
                String status = course_item_json.getString("status");
                //active download
                if(status.equals("DOWNLOADING") || status.equals("PROCESSING")){
                    return true;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Returns -1 when the record is empty, the key is absent, or "download_id" is missing or not
     * an int. Entries added by migrateOldDownload also hold -1.
     */
    public static int getCourseItemDownloadId(SessionUtility sessionUtility, String courseId, String itemId) {
        String download_json_string = sessionUtility.getLiveClassDownloadJson();

        //empty
        if(download_json_string.isEmpty())
            return -1;

        try {
            JSONObject download_json_object = new JSONObject(download_json_string);
            String course_item_key = courseId + "-" + itemId;
            //item has been added to json
            if(download_json_object.has(course_item_key)){
                JSONObject course_item_json = download_json_object.getJSONObject(course_item_key);
                int download_id = course_item_json.getInt("download_id");
                return download_id;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Creates the entry if needed and always overwrites its "download_id" and "status". Other
     * fields of an existing entry, such as "recording_id", are kept because the existing object is
     * reused.
     */
    public static void updateLiveClassDownloadJson(SessionUtility sessionUtility, String courseId, String itemId, String status, int downloadId) {
        String download_json_string = sessionUtility.getLiveClassDownloadJson();

        try {
            JSONObject download_json_object;

            //empty
            if(download_json_string.isEmpty()){
                //create new jsonobject
                download_json_object = new JSONObject();
            }
            //json object available
            else
                download_json_object = new JSONObject(download_json_string);

            String course_item_key = courseId + "-" + itemId;
            JSONObject course_item_json;

            //item has not been added to json
            if(!download_json_object.has(course_item_key)){
                course_item_json = new JSONObject();

            }
            else {
                //already present in json then get it
                course_item_json = download_json_object.getJSONObject(course_item_key);
            }
            //update the put
            course_item_json.put("download_id", downloadId);
            course_item_json.put("status", status);
            // The whole record is written back on every call, so the last writer wins if two
            // callers update it at the same time.
            download_json_object.put(course_item_key, course_item_json);

            //save it
            sessionUtility.saveLiveClassDownloadJson(download_json_object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Insert-only: writes the entry only when the key is absent. An existing entry keeps its
     * status and id, and nothing is saved in that case.
     */
    public static void syncLiveClassDownloadJson(SessionUtility sessionUtility, String courseId, String itemId, String status, int downloadId){
        String download_json_string = sessionUtility.getLiveClassDownloadJson();

        try {
            JSONObject download_json_object;

            //empty
            if(download_json_string.isEmpty()){
                //create new jsonobject
                download_json_object = new JSONObject();
            }
            //json object available
            else
                download_json_object = new JSONObject(download_json_string);

            String course_item_key = courseId + "-" + itemId;

            //item has not been added to json
            if(!download_json_object.has(course_item_key)){
                JSONObject course_item_json = new JSONObject();
                //so put in json
                course_item_json.put("download_id", downloadId);
                course_item_json.put("status", status);
                download_json_object.put(course_item_key, course_item_json);

                //save it
                sessionUtility.saveLiveClassDownloadJson(download_json_object.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public static void updateRecordingIdInDownloadJson(SessionUtility sessionUtility, String courseId, String itemId, String recordingId){
        String download_json_string = sessionUtility.getLiveClassDownloadJson();

        try {
            JSONObject download_json_object;

            //empty
            if(download_json_string.isEmpty()){
                //create new jsonobject
                download_json_object = new JSONObject();
            }
            //json object available
            else
                download_json_object = new JSONObject(download_json_string);

            // Only existing entries get a recording id; for an absent key nothing is saved, so an
            // empty record stays empty.
            String course_item_key = courseId + "-" + itemId;

            //item has been added to json
            if(download_json_object.has(course_item_key)){
                //got the item
                JSONObject course_item_json = download_json_object.getJSONObject(course_item_key);
                //put in json
                course_item_json.put("recording_id", recordingId);
                download_json_object.put(course_item_key, course_item_json);

                //save it
                sessionUtility.saveLiveClassDownloadJson(download_json_object.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Removes one entry and re-saves the record even if the key was absent.
     */
    public static void removeItemFromLiveClassDownloadJson(SessionUtility sessionUtility, String courseId, String itemId) {
        String download_json_string = sessionUtility.getLiveClassDownloadJson();

        //empty
        if(download_json_string.isEmpty())
            return;

        try {
            JSONObject download_json_object = new JSONObject(download_json_string);
            String course_item_key = courseId + "-" + itemId;
            //item has been added to json
            if(download_json_object.has(course_item_key)){
                //remove it
                download_json_object.remove(course_item_key);
            }

            //finally if no keys then keep it empty
            Iterator i = download_json_object.keys();
            // An emptied record is saved as "" rather than "{}", so the isEmpty() shortcuts in the
            // readers above apply again.
            if(!i.hasNext())
                sessionUtility.saveLiveClassDownloadJson("");
            else
                sessionUtility.saveLiveClassDownloadJson(download_json_object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Removes an item's files from the course folder: a subdirectory named exactly itemId is
     * deleted recursively, and otherwise any file named itemId followed by a dot is deleted. For
     * item "42", "42.pdf" matches and "421.pdf" does not.
     */
    public static void deleteItemOnFileSystem(String courseId, String itemId, Context context){

        // Without this guard an empty itemId would make the prefix only ".", which would match
        // every dotted name in the folder.
        if(courseId == null || courseId.isEmpty() || itemId == null || itemId.isEmpty())
            return;

        ApplicationLevel app = ApplicationLevel.getInstance();
        String folder_path = DownloadUtils.getBasePath(context) + "/" + app.getUserId_2() + "/" + courseId;

        File course_dir = new File(folder_path);
        // A missing course folder means there is nothing to delete.
        if (!course_dir.isDirectory()) {

            return;
        }
        //files in the folder
        File[] files = course_dir.listFiles();

        for (File file : files) {

            //special case for multicam - delete folder level from file system
            if(file.isDirectory() && file.getName().equals(itemId)) {
                try {
                    FileUtils.deleteDirectory(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else{
                //non multicam - delete the item's own files ("<itemId>.json", "<itemId>.pdf") from filesystem
                if(file.getName().startsWith(itemId + "."))
                file.delete();
            }
        }
    }

    /**
     * Prefers the base path that downloadZipFile saved; falls back to the computed storage root
     * when none was saved.
     */
    public static String getBasePath(Context context) {
        String basePath = SessionUtility.getInstance(context).getDownloadedBooksBasePath("");
        return basePath == null || basePath.isEmpty() ? getRootDirPath(context): basePath;
    }

    /**
     * Uses the first app-specific external files directory when external storage is mounted,
     * otherwise internal files storage. The subfolder is Environment.DIRECTORY_DOWNLOADS
     * ("Download"), or ".Download" when the session's new-download-path flag is set.
     */
    private static String getRootDirPath(Context context){
        File rootPath=null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            File[] fileList = ContextCompat.getExternalFilesDirs(context.getApplicationContext(), null);
            rootPath = fileList[0];
        }
        else
        {
            rootPath = context.getApplicationContext().getFilesDir();
        }
        String downloadPath = Environment.DIRECTORY_DOWNLOADS;
        if(SessionUtility.getInstance(context).isNewDownloadPath())
            downloadPath = ".Download";
        return rootPath.getAbsolutePath()+ File.separator+downloadPath;
    }

    /**
     * Downloads a zip to downloadedFilePath, extracts it into that file's folder, deletes the zip,
     * and returns the JSON that CourseDecryptManager, built with key and that folder, gives for
     * servicePath. Any failure is printed and yields null.
     */
    public static String downloadZipFile(
            Context context,String contentUrl, String downloadedFilePath, String key, String servicePath) {
        InputStream ins = null;
        HttpURLConnection con = null;
        String result = null;
        try {
            con = (HttpURLConnection) new URL(contentUrl).openConnection();
            // Only the connect timeout is 5000 ms; reading uses the connection's default.
            con.setConnectTimeout(5000);
            con.setRequestMethod("GET");
            con.setRequestProperty("Accept-Charset", "UTF-8");

            con.connect();
            ins = con.getInputStream();

            File zipFile = null;
            ZipFile zip = null;
            try {
                zipFile = new File(downloadedFilePath);
                // Creates the zip's parent folders before writing, because FileOutputStream does
                // not create them.
                String parentPath = downloadedFilePath.substring(0,downloadedFilePath.lastIndexOf("/"));
                File f = new File(parentPath);
                if(!f.exists()) {
                    f.mkdirs();
                }
                copyInputStreamToFile(ins, zipFile);
                zip = new ZipFile(zipFile);

                String unzipLocation = downloadedFilePath.substring(0, downloadedFilePath.lastIndexOf('/'));
                File unzipLocationFile = new File(unzipLocation);

                // Strips two more path levels to get the base path. For
                // "/root/Download/u1/c9/book.zip", the unzip folder is "/root/Download/u1/c9" and
                // the saved base is "/root/Download", matching the base/userId/courseId layout
                // used above.
                String sdcardPath = unzipLocation.substring(0, unzipLocation.lastIndexOf('/'));
                sdcardPath = sdcardPath.substring(0, sdcardPath.lastIndexOf('/'));
                // Saved before extraction, so the base path is updated even if unzipping or
                // decryption then fails.
                SessionUtility.getInstance(context).setDownloadedBooksBasePath(sdcardPath, "");

                Enumeration<? extends ZipEntry> e = zip.entries();
                while (e.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) e.nextElement();
                    unzipEntry(zip, entry, unzipLocationFile, unzipLocation);
                }
                // The archive is removed once its entries are on disk; only the extracted files
                // remain.
                zipFile.delete();
                result = CourseDecryptManager.getInstance(key, downloadedFilePath.substring(0,downloadedFilePath.lastIndexOf('/'))).getJsonById(servicePath);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (zip != null) {
                    try {
                        zip.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (con != null)
                con.disconnect();
        }
        // Null unless the download, extraction and getJsonById all completed.
        return result;
    }

    /**
     * Copies with a 1 KB buffer and closes only the output; the caller owns and closes the input
     * stream.
     */
    private static void copyInputStreamToFile(InputStream in, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[1024];
            for (int len; (len = in.read(buf)) != -1; ) {
                out.write(buf, 0, len);
            }
        }
    }


    /**
     * Writes one zip entry under outputDir and throws SecurityException if the entry's canonical
     * path does not start with canonicalPath plus a separator, so names such as "../x" cannot land
     * outside the target folder.
     */
    public static void unzipEntry(ZipFile zipfile, ZipEntry entry,
                                  File outputDir, String canonicalPath) throws IOException, SecurityException {

        if (entry.isDirectory()) {
            File newDir = new File(outputDir, entry.getName());
            // A separator is appended to the directory path so that an entry resolving to the
            // target folder itself still passes the prefix test.
            if (!(newDir.getCanonicalPath() + File.separator).startsWith(canonicalPath + File.separator)) {
                throw new SecurityException("security exception while unzipping");
            }
            createDir(newDir);
            return;
        }

        File outputFile = new File(outputDir, entry.getName());

        if (!outputFile.getCanonicalPath().startsWith(canonicalPath + File.separator)) {
            throw new SecurityException("security exception while unzipping");
        }
        // Parent folders are created because zips need not contain explicit directory entries.
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        InputStream inputStream = zipfile.getInputStream(entry);
        BufferedInputStream inputStr = new BufferedInputStream(inputStream);
        BufferedOutputStream outputStr = new BufferedOutputStream(
                new FileOutputStream(outputFile));
        Utility.CopyStream(inputStr, outputStr);
        outputStr.close();
        inputStr.close();
    }

    /**
     * Does nothing for an existing path; otherwise creates it with its parents and throws
     * RuntimeException if that fails.
     */
    private static void createDir(File dir) {
        if (dir.exists()) {
            return;
        }
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }

    /**
     * @return Number of bytes available on External storage
     */
    public static long getAvailableBytes() {
        if (externalMemoryAvailable()) {
            long availableSpace;
            File path = Environment.getExternalStorageDirectory();

            StatFs stat = new StatFs(path.getPath());
            // Free space is block size times available blocks, e.g. 4096 × 1,000,000 =
            // 4,096,000,000 bytes; the result is 0 when storage is not mounted.
            availableSpace = (stat.getBlockSizeLong()
                    * stat.getAvailableBlocksLong());

            return availableSpace;
        }
        return 0;
    }

    /**
     * @return Formatted size available on External storage
     */
    public static String getAvailableExternalMemorySize() {
        // Same calculation as getAvailableBytes, passed through formatSize; the result is "" when
        // storage is not mounted.
        if (externalMemoryAvailable()) {
            long availableSpace = 0;
            long blockSize, availableBlocks;
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
            availableSpace = (blockSize * availableBlocks);

            return formatSize(availableSpace);
        }
        return "";
    }

    /**
     * @return True if external storage is available. False otherwise.
     */
    public static boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * @param size
     * @return Formatted and Comma separated String containing size with Unit
     * appended in the end
     */
    public static String formatSize(long size) {
        String suffix = null;

        // Each step divides by 1024 with integer division. For 5,368,709,120 bytes the steps give
        // 5,242,880 KB, then 5120 MB, then 5 GB, so the result is "5 GB".
        if (size >= 1024) {
            suffix = " KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = " MB";
                size /= 1024;
            }
            if (size >= 1024) {
                suffix = " GB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Inserts commas every three digits from the right. For 1023 bytes the offset starts at 1
        // and gives "1,023", which has no unit suffix.
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) {
            resultBuffer.append(suffix);
        }

        return resultBuffer.toString();
    }

    /**
     * Writes the ID file only when the ".INSTALLATION" folder did not exist and was just created,
     * so an existing ID is never overwritten.
     */
    public static void writeDeviceIdFile(String device_id) throws IOException {
        if (externalMemoryAvailable()) {
            File installationDirectory = new File(Environment.getExternalStorageDirectory(), INSTALLATION);
            if (!installationDirectory.exists()) {
                if (installationDirectory.mkdir()) {
                    File installation = new File(installationDirectory, "ID");
                    FileOutputStream out = new FileOutputStream(installation);
                    out.write(device_id.getBytes());
                    out.close();
                }
            }
        }
    }

    /**
     * Returns "" when no ID file exists.
     */
    public static String readInstallationFile() throws IOException {
        String id = "";
        File installation = new File(Environment.getExternalStorageDirectory(), INSTALLATION + "/ID");
        if (installation.exists()) {
            RandomAccessFile f = new RandomAccessFile(installation, "r");
            // The whole file is read at once; its length is cast to int to size the buffer.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            id = new String(bytes);
        }
        return id;
    }


}
