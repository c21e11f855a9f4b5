/*
 * Checks that an AudioCacheMap of capacity 1 deletes a file when its item's path is replaced, and
 * again when a second item pushes the first one out. The listener records each deleted path with
 * its success flag appended, so the expected list is first+true, second+true.
 */
package com.mivorio.dev665279.app798772;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void deletesTheReplacedFileAndTheFileOfTheItemPastCapacity() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(1, (uri, path, success) -> deleted.add(path + success));
        String a = "http://localhost/a.mp3";
        String b = "http://localhost/b.mp3";
        String first = map.createFilePath(a);
        new File(first).getParentFile().mkdirs();
        assertTrue(new File(first).createNewFile());
        map.setItemPath(a, first);
        String second = map.createFilePath(a);
        assertTrue(new File(second).createNewFile());
        map.setItemPath(a, second);
        assertEquals(second, map.getFilePath(a));

        // With capacity 1, adding b evicts a, whose current file is second.
        map.setItemPath(b, map.createFilePath(b));
        assertFalse(map.hasItem(a));
        assertEquals(Arrays.asList(first + true, second + true), deleted);
        assertFalse(new File(first).exists() || new File(second).exists());
    }
}
