package com.telrivio.music_events.config;

import org.junit.jupiter.api.Test;

class ScratchTest extends ScreenTestBase {
    void dump(String title) {
        System.out.println("=== " + title + labels());
        mc.render(0, 0).strings.forEach(s -> System.out.println("   str '" + s.text() + "' " + s.x() + "," + s.y()));
    }
    @Test
    void au() throws Exception {
        click("Audios");
        click("Register Audio");
        dump("reg");
        click("Folder: [audios]");
        dump("folder");
        pick("tone");
        dump("picked");
        clickAway();
        dump("away");
    }
}
