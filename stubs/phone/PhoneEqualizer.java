/*
 * Fixes five bands and a ±1500 mB range; a real Equalizer reports what the device's audio engine
 * offers.
 */
package phone;

import android.media.audiofx.Equalizer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * Stand-in for the phone's equalizer engine: five bands, -1500..1500 mB, levels kept per
 * instance. Named in robolectric.properties.
 */
@Implements(Equalizer.class)
public class PhoneEqualizer extends ShadowEqualizer {
    static final int[] FREQ = { 60000, 230000, 910000, 3600000, 14000000 }; // milliHertz
    final short[] levels = new short[FREQ.length];

    @Implementation protected short getNumberOfBands() { return (short) FREQ.length; }
    @Implementation protected short[] getBandLevelRange() { return new short[]{ -1500, 1500 }; }
    @Implementation protected int getCenterFreq(short band) { return FREQ[band]; }
    @Implementation protected short getBandLevel(short band) { return levels[band]; }
    @Implementation protected void setBandLevel(short band, short level) { levels[band] = level; }
}
