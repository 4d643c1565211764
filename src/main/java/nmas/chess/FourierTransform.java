/*
 * Zero-pads a signal to a power-of-two length, runs a forward FFT with standard normalization and
 * returns each bin's magnitude divided by a fixed constant, written back into the padded array.
 */
package nmas.chess;

import java.util.Arrays;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

public class FourierTransform {

    public static double[] computeMagnitudes(double[] input) {
        // Compute fourier transformation and calculate magnitudes to be presented in a graph.
        int length = input.length, fftLength;
        // Finds the smallest power of two not below the length: 5 samples stop at i=3 giving 8, 8
        // samples give 8, and an empty array gives 1.
        for (int i = 0; ; i++) {
            if (Math.pow(2, i) == length) {
                fftLength = (int) Math.pow(2, i);
                break;
            }
            if (Math.pow(2, i) > length) {
                fftLength = (int) Math.pow(2, i);
                System.out.println("POWOFTWO " + fftLength);
                System.out.println("FFTLENGTH " + fftLength);
                break;
            }
        }
        // Commons Math only transforms power-of-two lengths, so the copy pads with zeros; the
        // result has fftLength entries, not the input's count.
        input = Arrays.copyOf(input, fftLength);
        FastFourierTransformer fastFourierTransformer = new FastFourierTransformer(DftNormalization.STANDARD);
        Complex[] transformResults = fastFourierTransformer.transform(input, TransformType.FORWARD);

        for(int i = 0; i < transformResults.length; i++) {
            // Get real and imaginary parts
            double fftReal = transformResults[i].getReal();
            double fftImaginary = transformResults[i].getImaginary();
            // Compute square root of the sums to compute the magnitude
            input[i] = Math.sqrt(fftReal * fftReal + fftImaginary * fftImaginary) / 16384;
        }
        return input;
    }

}
