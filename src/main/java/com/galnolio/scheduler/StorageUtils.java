/*
 * Saves and loads single Java-serialized objects, either in the app's private file storage or in a
 * fixed folder under external storage. It also checks for files and builds their paths in that
 * folder. The public wrappers choose the location and delegate to readObjectFrom and
 * writeObjectTo. Those two catch every exception, log it, and report failure as null or false.
 * External reads go through ScheduleListInputStream, which limits the classes it will resolve.
 */
package com.galnolio.scheduler;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class StorageUtils {

    /**
     * The classes a schedules list is made of, beside its calendars, time zones and primitive
     * arrays.
     */
    private static final List<Class<?>> SCHEDULE_CLASSES = Arrays.<Class<?>>asList(
            ArrayList.class, ScheduleInstance.class, Integer.class, Number.class);

    /**
     * Reads a file from shared storage, which other apps can replace, refusing any class that a
     * schedules list does not hold.
     */
    private static class ScheduleListInputStream extends ObjectInputStream {

        ScheduleListInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // The class is loaded first and then checked. It passes if it is listed in
            // SCHEDULE_CLASSES, is a Calendar or TimeZone subclass, or is an array of a primitive
            // type. For example, GregorianCalendar passes through isAssignableFrom, but a subclass
            // of ArrayList fails because contains matches exact classes. A refused class throws
            // InvalidClassException, which readObjectFrom catches, so the read returns null.
            Class<?> type = super.resolveClass(desc);
            if (SCHEDULE_CLASSES.contains(type) || Calendar.class.isAssignableFrom(type)
                    || TimeZone.class.isAssignableFrom(type) || (type.isArray() && type.getComponentType().isPrimitive()))
                return type;
            throw new InvalidClassException(desc.getName(), "Not part of a schedules list");
        }
    }

    public static Object readObject(Context context, String relFilePath) {
        return readObjectFrom(context, relFilePath, true, null, null);
    }

    private static Object readObjectFrom(Context context, String relFilePath, boolean localStorage, File extPathHead, String extPathBody) {

        // Stays null unless readObject completes. Callers therefore see null for a missing file, a
        // null external root or any read failure.
        Object object = null;

        ObjectInputStream objectIn = null;
        FileInputStream fileIn = null;

        try {

            Utils.logDebug("Getting Saved Data");

            if (localStorage)
                fileIn = context.openFileInput(relFilePath);
            else if (extPathHead != null) {
                File relPath = new File(extPathHead, extPathBody);
                File fullPath = new File(relPath, relFilePath);
                // A missing external file returns null before any stream opens. The finally block
                // still runs but finds nothing to close.
                if (!fullPath.exists()) return null;
                fileIn = new FileInputStream(fullPath);
            } else return null;

            objectIn = localStorage ? new ObjectInputStream(fileIn) : new ScheduleListInputStream(fileIn);
            object = objectIn.readObject();

        } catch (Exception e) {
            Utils.logError("Error during Reading File", e);
        } finally {
            try {
                // The streams are closed in the reverse order of opening: the object stream first,
                // then the file stream under it.
                if (objectIn != null) objectIn.close();
                if (fileIn != null) fileIn.close();
            } catch (Exception e) {
                Utils.logError("Error during closing File", e);
            }
        }

        return object;

    }

    public static boolean writeObject(Context context, String relFilePath, Object saveData) {
        return writeObjectTo(context, relFilePath, saveData, true, null, null);
    }

    private static boolean writeObjectTo(Context context, String relFilePath, Object saveData, boolean localStorage, File extPathHead, String extPathBody) {

        boolean fileSaved = false;

        ObjectOutputStream objectOut = null;
        FileOutputStream fileOut = null;

        try {

            Utils.logDebug("Saving Data");

            if (localStorage)
                fileOut = context.openFileOutput(relFilePath, Context.MODE_PRIVATE);
            else if (extPathHead != null) {
                File relPath = new File(extPathHead, extPathBody);
                // mkdirs creates the external folder on the first write, and its result is not
                // checked. If the folder still does not exist, the FileOutputStream constructor
                // throws, which is caught and returns false.
                relPath.mkdirs();
                File fullPath = new File(relPath, relFilePath);
                fileOut = new FileOutputStream(fullPath);
            } else return fileSaved;

            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(saveData);
            // Flushed before fileSaved is set, so a failure while writing buffered bytes still
            // happens inside the try and yields false.
            objectOut.flush();

            fileSaved = true;

        } catch (Exception e) {
            Utils.logError("Error during Saving File", e);
        } finally {
            try {
                if (objectOut != null) objectOut.close();
                if (fileOut != null) fileOut.close();
            } catch (Exception e) {
                Utils.logError("Error during closing File", e);
            }
        }

        return fileSaved;

    }

    public static boolean fileExists(File extPathHead, String extPathBody, String relFilePath) {
        boolean fileExists = false;
        // A null head gives false without touching the file system. Callers here take the head
        // from Environment.getExternalStorageDirectory.
        if (extPathHead == null) return false;
        File pathPart1 = new File(extPathHead, extPathBody);
        File fullPath = new File(pathPart1, relFilePath);
        if (fullPath.exists()) fileExists = true;
        return fileExists;
    }

    public static boolean existsOnExternal(String relFilePath) {
        // existsOnExternal, readExternalObject, getExternalFilePath and writeExternalObject all
        // pass the same root and subfolder, so they agree on where a file lives.
        return fileExists(Environment.getExternalStorageDirectory(), "Galnolio/MuteScheduler", relFilePath);
    }

    public static Object readExternalObject(Context context, String relFilePath) {
        return readObjectFrom(context, relFilePath, false, Environment.getExternalStorageDirectory(), "Galnolio/MuteScheduler");
    }

    public static String getFilePath(File extPathHead, String extPathBody, String relFilePath) {
        String filePath = "";
        if (extPathHead == null) return filePath;
        File pathPart1 = new File(extPathHead, extPathBody);
        File fullPath = new File(pathPart1, relFilePath);
        // The returned string begins with a newline. With head /sdcard, body a/b and file x, it is
        // a newline followed by /sdcard/a/b/x. A null head returns the empty string instead.
        filePath = "\n" + fullPath.getPath();
        return filePath;
    }

    public static String getExternalFilePath(String relFilePath) {
        return getFilePath(Environment.getExternalStorageDirectory(), "Galnolio/MuteScheduler", relFilePath);
    }

    public static boolean writeExternalObject(Context context, String relFilePath, Object saveData) {
        return writeObjectTo(context, relFilePath, saveData, false, Environment.getExternalStorageDirectory(), "Galnolio/MuteScheduler");
    }

}
