package app.drawer;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowShortcutManager;

/**
 * The launcher's shortcuts, safe to use from any thread as on a device. Robolectric's shadow keeps
 * them in plain maps, and ShortcutPublisher adds a shortcut from the icon loader's thread while the
 * map screen reads them, so a read could fail midway. The maps are shared by every manager (each
 * context has its own), so one lock serves all. Set for every test in robolectric.properties.
 */
@Implements(ShortcutManager.class)
public class ThreadSafeShortcutManager extends ShadowShortcutManager {
    private static final Object LOCK = new Object();

    @Implementation
    protected boolean addDynamicShortcuts(List<ShortcutInfo> shortcuts) {
        synchronized (LOCK) {
            return super.addDynamicShortcuts(shortcuts);
        }
    }

    @Implementation
    protected List<ShortcutInfo> getDynamicShortcuts() {
        synchronized (LOCK) {
            return super.getDynamicShortcuts();
        }
    }

    @Implementation
    protected void removeDynamicShortcuts(List<String> ids) {
        synchronized (LOCK) {
            super.removeDynamicShortcuts(ids);
        }
    }
}
