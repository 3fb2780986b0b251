/*
 * Pairs a Bullet rigid body with a render node to form one plank, driven by a state machine. A
 * player contact turns a NORMAL plank BURNING; after fireEndurance seconds it becomes BROKEN; once
 * it falls below minActiveHeight it becomes INACTIVE. PROTECTED returns to NORMAL after one
 * second. activate places and shows a plank, and deactivate hides it and parks the body. Static
 * fields record the highest burning and broken indices across all planks, and resetBurningState
 * clears them.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.collision.Collision;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody;

public class PhysicalPlank implements Entity {
	public static final int STATE_INACTIVE = -1;
	public static final int STATE_NORMAL = 0;
	public static final int STATE_BURNING = 1;
	public static final int STATE_BROKEN = 2;
	public static final int STATE_PROTECTED = 3;
	
	public final static int TYPE_DYNAMIC = 0;
	public final static int TYPE_STATIC = 1;
	
	protected int state = STATE_NORMAL;
	private float stateDuration = -1;
	
	final static float mass = 0.90f;
	final static float dx = 3.5f;
	final static float dy = .25f;
	final static float dz = 1.5f;
	final static float fireEndurance = 1.3235294f;
	final static float minActiveHeight = -500f;
	final static float maxBurnFactor = 0.6f;
	/**
	 * These statics outlive any single plank or race, so resetBurningState must run before a new
	 * run.
	 */
	private static int lastBurningIndex = -1;
	private static int lastBrokenIndex = -1;
	private static PhysicalPlank lastBurningPlank = null;

	private int index = -1;
	private WoodScene.Node node = Singleton.plankScene.createNode();
	private btRigidBody physicalBody;
	
	public PhysicalPlank(int type) {
		if (type == TYPE_DYNAMIC)
			physicalBody = Singleton.physicalWorld.createDynamicPlankBody();
		else
			physicalBody = Singleton.physicalWorld.createStaticPlankBody();
		// userData links the Bullet body back to this plank.
		physicalBody.userData = this;
	}
	
	public void update(float deltaTime) {
		if (state != STATE_NORMAL) {
			if (state == STATE_BURNING) {
				stateDuration += deltaTime;
				// burnFactor rises linearly from 0 to 0.6 over about 1.32 s; at 0.66 s it is about
				// 0.3.
				node.burnFactor = maxBurnFactor * stateDuration / fireEndurance;
				if (stateDuration >= fireEndurance) {
					state = STATE_BROKEN;
					if (index > lastBrokenIndex)
						lastBrokenIndex = index;
				}
			} else if (state == STATE_BROKEN) {
				// Only broken planks copy their transform from the physics body; in every other
				// state the drawn plank keeps its activation transform.
				physicalBody.getWorldTransform(node.transform);
				if (node.transform.val[Matrix4.M13] < minActiveHeight) {
					deactivate();
				}
			} else if (state == STATE_PROTECTED) {
				stateDuration += deltaTime;
				if (stateDuration > 1.0f) {
					state = STATE_NORMAL;
					stateDuration = -1;
				}
			}
		}
	}
	
	public void activate(Matrix4 transform, int theState, int theIndex) {
		index = theIndex;
		state = theState;
		// Burning and protected planks restart their timer at 0. A plank activated already broken
		// keeps its previous stateDuration but is shown fully burnt.
		if (theState == STATE_BURNING || theState == STATE_PROTECTED) {
			stateDuration = 0;
			node.burnFactor = -0.001f;
		} else if (theState == STATE_BROKEN) {
			node.burnFactor = maxBurnFactor;
		} else {
			stateDuration = -1;
			node.burnFactor = -0.001f;
		}
		physicalBody.setWorldTransform(transform);
		// Zeroing both velocities stops a reused body from keeping motion from its last use.
		physicalBody.setLinearVelocity(Vector3.Zero);
		physicalBody.setAngularVelocity(Vector3.Zero);
		node.transform.set(transform);
		node.isVisiable = true;
		// Bullet will not put this body to sleep while it is active; deactivate switches it to
		// DISABLE_SIMULATION and moves it to farMatrix.
		physicalBody.forceActivationState(Collision.DISABLE_DEACTIVATION);
	}
	
	public void deactivate() {
		state = STATE_INACTIVE;
		node.isVisiable = false;
		physicalBody.setWorldTransform(PhysicalWorld.farMatrix);
		physicalBody.forceActivationState(Collision.DISABLE_SIMULATION);
	}
	
	public Matrix4 getTransform() {
		return node.transform;
	}
	
	public float getY() {
		return node.transform.val[Matrix4.M13];
	}

	public btRigidBody getPhysicalBody() {
		return physicalBody;
	}
	
	public int getState() {
		return state;
	}
	
	@Override
	public void onCollide(Entity other) {
		
	}
	
	@Override
	public void onCollideByPlayer(FireBall player) {
		// The rolling flag is set on every contact, whatever the plank's state.
		player.setIsRollingOnPlank(true);
		// Only NORMAL planks catch fire, so a PROTECTED plank cannot ignite until its second has
		// passed.
		if (state == STATE_NORMAL) {
			state = STATE_BURNING;
			stateDuration = 0;
			// lastBurningPlank is only replaced by a plank with a higher index, so it tracks the
			// furthest plank set alight.
			if (index > lastBurningIndex) {
				lastBurningIndex = index;
				lastBurningPlank = this;
			}
		}
	}
	
	public int getIndex() {
		return index;
	}
	
	public static int getLastBurningIndex() {
		return lastBurningIndex;
	}
	
	public static PhysicalPlank getLastBurningPlank() {
		return lastBurningPlank;
	}
	
	public static int getLastBrokenIndex() {
		return lastBrokenIndex;
	}
	
	public static void resetBurningState() {
		lastBurningIndex = -1;
		lastBrokenIndex = -1;
		lastBurningPlank = null;
	}

}
