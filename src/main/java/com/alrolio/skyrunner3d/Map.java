/*
 * Builds a procedural track one plank per update call. Each step advances along -z by a distance
 * that keeps consecutive planks about dplank apart in 3D. Lateral x and height y come from fractal
 * noise seeded with random per-instance bases, and yaw and pitch come from the noise slopes. The
 * result is written into static scratch objects that every Map instance shares and that the
 * getters return directly, so a returned matrix or vector is overwritten by the next update. Each
 * time plankIndex % 16 == 1, it also records a pillar position just below the plank.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

public class Map {
	public final static float dplank = 1.7249999f;
	public final static int numPlanksPerPillar = 16;
	private static Quaternion plankRotation = new Quaternion();
	private static Matrix4 plankTransform = new Matrix4();
	private static Vector3 pillarPosition = new Vector3();
	
	/**
	 * T converts distance along z into noise input; each A scales one noise channel, and each B
	 * array holds per-octave offsets whose length sets the octave count.
	 */
	public static class MapData {
		float T;
		float[] Bx;
		float Ax;
		float[] By;
		float Ay;
		float[] Br;
		float Ar;
	}
	
	private int plankIndex = 0;
	private float zDistance = 0;
	private final MapData mapData = new MapData();
	
	public Map() {
		mapData.T = 139.72499f;
		mapData.Ax = mapData.T;
		mapData.Bx = new float[] {
				MathUtils.random(2048f),
				MathUtils.random(2048f),
				MathUtils.random(2048f),
				MathUtils.random(2048f)
		};
		
		mapData.Ay = 0.072f * mapData.T;
		mapData.By = new float[] {
				MathUtils.random(2048f),
				MathUtils.random(2048f),
				MathUtils.random(2048f),
				MathUtils.random(2048f)
		};
		
		mapData.Ar = 0.05f;
		mapData.Br = new float[] {
				MathUtils.random(2048f),
				MathUtils.random(2048f),
				MathUtils.random(2048f),
				MathUtils.random(2048f)
		};
	}
	
	public void reset() {
		// Only the walk position is rewound; the random bases stay, so the same track is replayed
		// after a reset.
		plankIndex = 0;
		zDistance = 0;
	}
	
	public void update() {
		plankIndex = plankIndex + 1;
		
		// The slope is sampled half a plank ahead, at the middle of the coming step.
		float tTmp = (zDistance + dplank / 2) / mapData.T;
		float kx = Noise.PerlinNoiseSlope(tTmp, mapData.Bx) * mapData.Ax / mapData.T;
		float ky = Noise.PerlinNoiseSlope(tTmp, mapData.By) * mapData.Ay / mapData.T;
		// Step along the curve so that consecutive planks stay dplank apart
		float dudp = 1.0f / (float)Math.sqrt(1.0 + kx * kx + ky * ky);
		// With no slope, dux = 1.725; with kx = 1 and ky = 0, dudp = 1/√2, so dux ≈ 1.22, and the
		// diagonal step is still about 1.725.
		float dux = dplank * dudp;
		
		zDistance += dux;
		float t = zDistance / mapData.T;
		float x = Noise.PerlinNoiseWithSlope(t, mapData.Bx) * mapData.Ax;
		// This reads the slope from the x noise call just above; the y call on the next line
		// overwrites the shared field, so the order of these lines must stay.
		float yaw = (float)Math.atan(-Noise.outPerlinNoiseSlope * mapData.Ax / mapData.T);
		float y = Noise.PerlinNoiseWithSlope(t, mapData.By) * mapData.Ay;
		float pitch = (float)Math.atan(Noise.outPerlinNoiseSlope * mapData.Ay / mapData.T * dudp);
		float z = -zDistance; 
		// Roll is a small bank angle: the noise is scaled by 0.05 before atan.
		float roll = (float)Math.atan(Noise.PerlinNoise(t, mapData.Br) * mapData.Ar);
		
		plankRotation.setEulerAnglesRad(yaw, pitch, roll);
		plankTransform.set(plankRotation);
		plankTransform.setTranslation(x, y, z);
		
		// plankIndex is incremented before this test, so pillars go under planks 1, 17, 33 and so
		// on.
		if (hasNewPillar()) {
			plankTransform.getTranslation(pillarPosition);
			pillarPosition.y -= 0.125f;
		}
	}
	
	public Matrix4 getPlankTransform() {
		return plankTransform;
	}
	
	public boolean hasNewPillar() {
		return plankIndex % numPlanksPerPillar == 1;
	}
	
	public Vector3 getPillarPosition() {
		return pillarPosition;
	}
	
	public int getPlankIndex() {
		return plankIndex;
	}
	
}
