/*
 * Checks FourierTransform magnitudes and SensorData backoff against hand-computed numbers.
 */
package nmas.chess;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** FourierTransform.computeMagnitudes and SensorData.increaseBackoff. */
public class SpectrumAndBackoffTest {

    @Test
    public void magnitudesOfPaddedConstantAndSine() {
        // Five samples give eight magnitudes, so input is zero-padded to the next power of two.
        assertEquals(8, FourierTransform.computeMagnitudes(new double[5]).length);

        double[] constant = FourierTransform.computeMagnitudes(new double[]{3, 3, 3, 3, 3, 3, 3, 3});
        // Eight samples of 3 sum to 24 in bin 0; the expected values divide each raw sum by 16384,
        // and a constant leaves every other bin zero.
        assertEquals(8 * 3 / 16384.0, constant[0], 1e-12);
        for (int bin = 1; bin < 8; bin++)
            assertEquals(0, constant[bin], 1e-12);

        // Three cycles over 16 samples put a sum of 16/2 = 8 into bin 3 and its mirror bin 16 − 3
        // = 13.
        double[] sine = new double[16];
        for (int i = 0; i < 16; i++)
            sine[i] = Math.sin(2 * Math.PI * 3 * i / 16);
        double[] magnitudes = FourierTransform.computeMagnitudes(sine);
        for (int bin = 0; bin < 16; bin++)
            assertEquals(bin == 3 || bin == 13 ? 8 / 16384.0 : 0, magnitudes[bin], 1e-12);
    }

    @Test
    public void backoffDoublesForFirstAttemptsThenStays() {
        SensorData sensor = new SensorData();
        // From 30000, each call doubles the delay until 480000 on the fourth attempt, after which
        // it stays there while attempts keeps counting.
        long[] delays = {60000, 120000, 240000, 480000, 480000, 480000};
        assertEquals(30000, sensor.getRetryDelay());
        for (int attempt = 1; attempt <= delays.length; attempt++) {
            sensor.increaseBackoff();
            assertEquals(delays[attempt - 1], sensor.getRetryDelay());
            assertEquals(attempt, sensor.getAttempts());
        }
    }
}
