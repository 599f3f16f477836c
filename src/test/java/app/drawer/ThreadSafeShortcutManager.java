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
 * map screen reads them, so a read could fail midway. Set for every test in robolectric.properties.
 */
@Implements(ShortcutManager.class)
public class ThreadSafeShortcutManager extends ShadowShortcutManager {
    @Implementation
    protected synchronized boolean addDynamicShortcuts(List<ShortcutInfo> shortcuts) {
        return super.addDynamicShortcuts(shortcuts);
    }

    @Implementation
    protected synchronized List<ShortcutInfo> getDynamicShortcuts() {
        return super.getDynamicShortcuts();
    }

    @Implementation
    protected synchronized void removeDynamicShortcuts(List<String> ids) {
        super.removeDynamicShortcuts(ids);
    }
}
