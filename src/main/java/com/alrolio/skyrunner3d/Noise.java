/*
 * Generates 1-D fractal value noise and its derivative. Integer lattice points get pseudo-random
 * values from an integer hash, blended with their neighbours, then interpolated with a quintic
 * fade curve. Octaves add up with amplitude halving and frequency doubling, and each octave is
 * shifted by its base entry. PerlinNoiseWithSlope returns the value and leaves the derivative in
 * the static outPerlinNoiseSlope, so a caller must read that field before the next such call
 * overwrites it.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.math.MathUtils;

public class Noise {
	public static float outPerlinNoiseSlope = 0;
	private static float outSmoothNoiseSlope = 0;
	
	public static float PerlinNoise(float x, float[] base) {
		float y = 0.0f;
		float w = 1;
		float a = 1.0f;
		// Each octave's amplitude halves, so with four bases the output is bounded by 1 + 0.5 +
		// 0.25 + 0.125 = 1.875.
		for (int i = 0; i < base.length; ++i) {
			y += smoothNoise((base[i] + x) * w) * a;
			a *= 0.5f;
			w *= 2;
		}
		return y;
	}
	
	public static float PerlinNoiseWithSlope(float x, float[] base) {
		float y = 0.0f;
		float slope = 0.0f;
		float w = 1;
		float a = 1.0f;
		for (int i = 0; i < base.length; ++i) {
			y += smoothNoiseWithSlope((base[i] + x) * w) * a;
			// Chain rule: the octave term a·f((b + x)·w) has derivative a·w·f'((b + x)·w).
			slope += a * w * outSmoothNoiseSlope;
			a *= 0.5f;
			w *= 2;
		}
		outPerlinNoiseSlope = slope;
		return y;
	}
	
	public static float PerlinNoiseSlope(float x, float[] base) {
		float slope = 0.0f;
		float w = 1;
		float a = 1.0f;
		for (int i = 0; i < base.length; ++i) {
			slope += a * w * smoothNoiseSlope((base[i] + x) * w);
			a *= 0.5f;
			w *= 2;
		}
		return slope;
	}
	
	private static float smoothNoise(float x) {
		int i = MathUtils.floor(x);
		float t = x - i;
		float t2 = t * t;
		// The fade is 6t⁵ − 15t⁴ + 10t³; its derivative 30t²(t − 1)² is zero at t = 0 and t = 1,
		// so the slope stays continuous across lattice points. At t = 0.5, lambda = 0.5 and
		// lambdaSlope = 1.875.
		float lambda = (6 * t2 - 15 * t + 10) * t2 * t;
		return (1 - lambda) * smoothRandom(i) + lambda * smoothRandom(i + 1);
	}
	
	private static float smoothNoiseWithSlope(float x) {
		int i = MathUtils.floor(x);
		float t = x - i;
		float t2 = t * t;
		float lambda = (6 * t2 - 15 * t + 10) * t2 * t;
		float lambdaSlope = 30 * t2 * (t2 - 2 * t + 1);
		
		float sri0 = smoothRandom(i);
		float sri1 = smoothRandom(i + 1);
		// Writes the shared static before returning, and PerlinNoiseWithSlope reads it right after
		// each call.
		outSmoothNoiseSlope = (sri1 - sri0) * lambdaSlope;
		return (1 - lambda) * sri0 + lambda * sri1;
	}
		
	private static float smoothNoiseSlope(float x) {
		int i = MathUtils.floor(x);
		float t = x - i;
		float t2 = t * t;
		float lambdaSlope = 30 * t2 * (t2 - 2 * t + 1);
		return (smoothRandom(i + 1) - smoothRandom(i)) * lambdaSlope;
	}
	
	private static float smoothRandom(int i) {
		// The weights 1/2, 1/4 and 1/4 add up to 1, so the result stays within the range of
		// random.
		return (1.0f / 2) * random(i) + (1.0f / 4) * (random(i - 1) + random(i + 1));
	}
	
	private static float random(int i) {
		i = (i << 13) ^ i;
		// The mask keeps a non-negative int below 2³¹; dividing by 2³⁰ gives a value in [0, 2), so
		// the result lies in (-1, 1].
		return (1.0f - ((i * (i * i * 15731 + 789221) + 1376312589) & 0x7fffffff)
			/ 1073741824.0f);
	}
}
