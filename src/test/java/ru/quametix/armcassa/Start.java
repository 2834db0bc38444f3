package ru.quametix.armcassa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches FullScrMain as the launcher would, does the host's part and prints what
 * the screen shows: the logo, then the password dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Host.prepare();
        ActivityController<FullScrMain> c = Robolectric.buildActivity(FullScrMain.class).setup();
        System.out.println("Экран:\n" + Host.texts(c.get().findViewById(R.id.fullscreen_content)));
        Host.idle(6000);
        System.out.println("Диалог:\n" + Host.texts(Host.dialog()));
    }
}
