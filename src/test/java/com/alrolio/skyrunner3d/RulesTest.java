package com.alrolio.skyrunner3d;

import com.badlogic.gdx.math.Vector3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the jobs rest on that need no window: the track's layout and the time format. */
class RulesTest {
    @Test
    void trackLaysPlanksAPlankLengthApartWithAPillarEverySixteen() {
        Map map = new Map();
        Vector3 previous = new Vector3();
        for (int index = 1; index <= Racing.RACE_DIST; index++) {
            map.update();
            assertEquals(index, map.getPlankIndex());
            Vector3 plank = map.getPlankTransform().getTranslation(new Vector3());
            // Stepping along the noise curve keeps the chord within a few percent of a plank.
            if (index > 1) assertEquals(Map.dplank, plank.dst(previous), 0.2f, "plank " + index);
            assertTrue(plank.z < previous.z);
            assertEquals(index % 16 == 1, map.hasNewPillar(), "plank " + index);
            if (map.hasNewPillar())
                assertEquals(new Vector3(plank.x, plank.y - 0.125f, plank.z), map.getPillarPosition());
            previous.set(plank);
        }
    }

    @Test
    void raceTimeShowsAsMinutesSecondsAndMilliseconds() {
        assertEquals("00:00.000", Utils.milliseconds2String(0));
        assertEquals("01:23.456", Utils.milliseconds2String(83456));
        assertEquals("59:59.999", Utils.milliseconds2String(3599999));
    }
}
