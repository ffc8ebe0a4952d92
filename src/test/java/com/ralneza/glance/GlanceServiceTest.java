/*
 * Tests how GlanceService starts. setUp resets the service's static state by reflection, as a new
 * process would have it. It also points the glance-mode node at a file in a temporary folder, so
 * any write can be checked by reading that file. createdListener and newProcess are static, so
 * NotificationTest reuses them. The tests check which boot broadcast starts the service, and that
 * registering the listener and writing the node happen once per process.
 */
package com.ralneza.glance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ralneza.glance.notification.NotificationListener;
import com.ralneza.glance.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlanceServiceTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The file that Utils writes as the glance-mode node during each test.
     */
    private File mNode;

    /** The listener that GlanceService made and registered, as the system holds it. */
    static NotificationListener createdListener() throws Exception {
        // Reads the private static field by reflection; it stays null until a GlanceService is
        // created.
        Field field = GlanceService.class.getDeclaredField("sNotificationListener");
        field.setAccessible(true);
        return (NotificationListener) field.get(null);
    }

    /** A new process: nothing registered or written yet. */
    static void newProcess() throws Exception {
        Field field = GlanceService.class.getDeclaredField("sNotificationListener");
        field.setAccessible(true);
        field.set(null, null);
        // Clearing the flag lets the next created service or dream write the node again.
        GlanceService.sHasWriteGlanceSettings = false;
    }

    @Before
    public void setUp() throws Exception {
        newProcess();
        mNode = new File(mFolder.getRoot(), "glance_mode");
        Utils.sGlanceModeNode = mNode.getPath();
    }

    @Test
    public void lockedBootCompletedStartsGlanceService() {
        // From N on, the later BOOT_COMPLETED starts nothing.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // A null next started service means that BOOT_COMPLETED started nothing.
        assertNull(shadowOf(mApp).getNextStartedService());

        mApp.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(GlanceService.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceRegistersListenerAndWritesKernelNodeOncePerProcess() throws Exception {
        Robolectric.buildService(GlanceService.class).create();
        NotificationListener listener = createdListener();
        assertNotNull(listener);
        assertEquals("1", ScreensaverTest.read(mNode.getPath()));

        // FileWriter creates the file on each write, so once it is deleted, its existing again
        // would reveal a second write.
        mNode.delete();
        Robolectric.buildService(GlanceService.class).create();
        // The same instance shows that the second service reused the static listener and did not
        // register a new one.
        assertSame(listener, createdListener());
        assertFalse(mNode.exists());

        // The dream shares the flag, so it writes nothing either.
        Robolectric.buildService(Screensaver.class).create();
        assertFalse(mNode.exists());
    }
}
