/*
 * Tests UpdateProvider through the application's ContentResolver. A three-byte file is written as
 * cache/updates/release.apk, and only the exact release.apk URI may be read, with its display
 * name, its size and the APK MIME type. Other URIs, a missing file, write access and insert,
 * update or delete all fail.
 */
package org.melterio.sitim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6: the manifest's UpdateProvider through the content resolver. */
@RunWith(RobolectricTestRunner.class)
public class UpdateProviderTest {
    /**
     * The one URI the provider serves; its authority must match the manifest's.
     */
    private static final Uri APK = Uri.parse("content://org.melterio.sitim.updates/release.apk");
    private final ContentResolver resolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    private byte[] cached() throws Exception {
        File updates = new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates");
        // The cache starts without an updates folder, so it is created before the file is written.
        updates.mkdirs();
        byte[] bytes = {1, 2, 3};
        Files.write(new File(updates, "release.apk").toPath(), bytes);
        return bytes;
    }

    @Test
    public void servesTheCachedApkWithNameAndSize() throws Exception {
        byte[] bytes = cached();
        try (InputStream apk = resolver.openInputStream(APK)) {
            assertArrayEquals(bytes, apk.readAllBytes());
        }
        try (Cursor row = resolver.query(APK, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Sitim-Messenger.apk",
                    row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE is the file's length, 3 bytes here.
            assertEquals(3, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(APK));
    }

    @Test
    public void refusesOtherUrisModesMissingFilesAndWrites() throws Exception {
        // This runs before cached(), so the file is missing and the query gives null.
        assertNull(resolver.query(APK, null, null, null, null));
        cached();
        for (String other : new String[] {"content://org.melterio.sitim.updates/other.apk",
                "content://org.melterio.sitim.updates/release.apk?x=1"}) {
            assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(other)));
            assertNull(resolver.query(Uri.parse(other), null, null, null, null));
        }
        // Opening for writing throws FileNotFoundException, so the file can only be read.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(APK));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.insert(APK, new ContentValues()));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.update(APK, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(APK, null, null));
    }
}
