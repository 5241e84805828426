/*
 * Exercises the app's content provider through the ContentResolver, using its one table at the
 * main path, which holds named integer flags. The first test walks through a query, an update, an
 * insert, a full listing and a delete. It starts from a notificationEnabled row that already
 * exists with flag 0. The second test checks that other paths and a duplicate name throw, and that
 * the existing row is left unchanged.
 */
package nl.priravan.kiwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KiwiContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri main = Uri.parse("content://nl.priravan.kiwi.KiwiContentProvider/main");

    /**
     * One row of values: the flag's name and its integer value.
     */
    private static ContentValues row(String name, int flag) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("flag", flag);
        return values;
    }

    /**
     * Returns the flag of the first row with that name, or -1 when no row matches.
     * try-with-resources closes the cursor.
     */
    private int flag(String name) {
        try (Cursor cursor = resolver.query(main, new String[]{"flag"}, "name = ?", new String[]{name}, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    // the flags table as the 112 app uses it
    @Test
    public void flagsTableThroughTheResolver() {
        assertEquals(0, flag("notificationEnabled"));
        assertEquals("vnd.android.cursor.dir/main", resolver.getType(main));

        assertEquals(1, resolver.update(main, row("notificationEnabled", 1), "name = ?", new String[]{"notificationEnabled"}));
        assertEquals(1, flag("notificationEnabled"));

        Uri added = resolver.insert(main, row("sosActive", 1));
        // The new row gets id 2 and the table then holds two rows, so the preset
        // notificationEnabled row is the only other one and comes first.
        assertEquals(2, ContentUris.parseId(added));
        try (Cursor all = resolver.query(main, null, null, null, null)) {
            assertEquals(2, all.getCount());
            all.moveToFirst();
            assertEquals("notificationEnabled", all.getString(all.getColumnIndexOrThrow("name")));
        }

        // The delete reports one row removed. A flag of -1 then means no row with that name is
        // left.
        assertEquals(1, resolver.delete(main, "name = ?", new String[]{"sosActive"}));
        assertEquals(-1, flag("sosActive"));
    }

    @Test
    public void unknownUrisAndDuplicateNamesAreRefused() {
        Uri other = Uri.parse("content://nl.priravan.kiwi.KiwiContentProvider/other");
        // Every call must throw. The first four use a path the provider doesn't serve, and the
        // last inserts a name that is already taken. Either IllegalArgumentException or
        // SQLException counts, as long as its message is not empty.
        Runnable[] calls = {
                () -> resolver.query(other, null, null, null, null),
                () -> resolver.update(other, row("x", 1), null, null),
                () -> resolver.delete(other, null, null),
                () -> resolver.getType(other),
                () -> resolver.insert(main, row("notificationEnabled", 1)),
        };
        for (Runnable call : calls) {
            try {
                call.run();
                fail();
            } catch (IllegalArgumentException | SQLException expected) {
                assertFalse(expected.getMessage().isEmpty());
            }
        }
        // Neither the refused update nor the duplicate insert changed the existing flag from 0.
        assertTrue(flag("notificationEnabled") == 0);
    }
}
