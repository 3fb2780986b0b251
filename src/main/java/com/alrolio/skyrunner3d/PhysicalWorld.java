/*
 * Wraps a Bullet discrete dynamics world and acts as the factory for the game's rigid bodies: fire
 * balls, ice balls sized by level, kinematic and dynamic planks, and detector volumes. The
 * constructor must run first, since it initialises Bullet and builds the shapes and construction
 * infos that the create methods turn into bodies. Each body goes into a collision group whose mask
 * decides what it may hit. update advances the simulation and then turns each contact manifold
 * whose two objects both carry userData into a pair of Entity.onCollide calls, and dispose frees
 * the native objects in dependency order.
 */
package com.alrolio.skyrunner3d;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.Bullet;
import com.badlogic.gdx.physics.bullet.collision.Collision;
import com.badlogic.gdx.physics.bullet.collision.btBoxShape;
import com.badlogic.gdx.physics.bullet.collision.btBroadphaseInterface;
import com.badlogic.gdx.physics.bullet.collision.btCollisionConfiguration;
import com.badlogic.gdx.physics.bullet.collision.btCollisionDispatcher;
import com.badlogic.gdx.physics.bullet.collision.btCollisionObject;
import com.badlogic.gdx.physics.bullet.collision.btCollisionShape;
import com.badlogic.gdx.physics.bullet.collision.btDbvtBroadphase;
import com.badlogic.gdx.physics.bullet.collision.btDefaultCollisionConfiguration;
import com.badlogic.gdx.physics.bullet.collision.btPersistentManifold;
import com.badlogic.gdx.physics.bullet.collision.btSphereShape;
import com.badlogic.gdx.physics.bullet.dynamics.btConstraintSolver;
import com.badlogic.gdx.physics.bullet.dynamics.btDiscreteDynamicsWorld;
import com.badlogic.gdx.physics.bullet.dynamics.btDynamicsWorld;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody.btRigidBodyConstructionInfo;
import com.badlogic.gdx.physics.bullet.dynamics.btSequentialImpulseConstraintSolver;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

/**
 * Owns every native Bullet object it creates and frees them in dispose, except ice ball bodies,
 * which IceBall removes and frees; construction infos and shapes are shared by all bodies of the
 * same kind.
 */
public class PhysicalWorld implements Disposable{

	/**
	 * A translation to (0, 1000, 1000), far from the play area; it is one shared static instance,
	 * so changing it changes it for every user.
	 */
	public static final Matrix4 farMatrix = new Matrix4().setTranslation(0, 1000, 1000);
	/**
	 * Scratch vector for half extents, gravity and inertia, shared by all instances, so
	 * constructor and createIceBall calls must not run concurrently.
	 */
	private static final Vector3 tempVector = new Vector3();
	
	/**
	 * Group bits are distinct powers of two, so masks can combine them with OR.
	 */
	private static final short GROUP_FIRE_BALL = 1;
	private static final short GROUP_ICE_BALL = 2;
	private static final short GROUP_DETECTOR = 8;
	private static final short GROUP_PLANK = 4;
	/**
	 * Bullet lets a pair collide only when each body's group is in the other's mask, so planks
	 * never hit planks, detectors react only to fire balls, and ice balls pass through detectors.
	 */
	private static final short COLLIDE_MASK_FIRE_BALL =  GROUP_DETECTOR | GROUP_ICE_BALL | GROUP_PLANK | GROUP_FIRE_BALL;
	private static final short COLLIDE_MASK_ICE_BALL =  GROUP_PLANK | GROUP_ICE_BALL | GROUP_FIRE_BALL;
	private static final short COLLIDE_MASK_PLANK = GROUP_ICE_BALL | GROUP_FIRE_BALL;
	private static final short COLLIDE_MASK_DETECTOR = GROUP_FIRE_BALL;
	
	public static final float gravity = 9.8f;
	/**
	 * stepSimulation runs at most 5 substeps of 1/60 s, so any frame delta above maxTimeStep
	 * (5/60, about 0.083 s) is not fully simulated and the world falls behind real time for that
	 * frame.
	 */
	public static final int maxSubSteps = 5;
	public static final float fixedTimeStep = (1f / 60f);
	public static final float maxTimeStep = fixedTimeStep * maxSubSteps;
	
	/**
	 * Every shape created here, including one per ice ball level, kept so dispose can free them
	 * after the infos and bodies that use them.
	 */
	private Array<btCollisionShape> shapes = new Array<btCollisionShape>();
	btRigidBodyConstructionInfo fireBallBodyInfo;
	btRigidBodyConstructionInfo staticPlankBodyInfo;
	btRigidBodyConstructionInfo dynamicPlankBodyInfo;
	
	/**
	 * Construction infos indexed by ice ball level; createIceBall grows this list on demand, and
	 * it shrinks only in dispose.
	 */
	private Array<btRigidBodyConstructionInfo> iceBallBodyInfo = new Array<btRigidBodyConstructionInfo>(true, 16);
	btRigidBodyConstructionInfo detectorBodyInfo;
	/**
	 * Bodies that dispose removes from the world and frees.
	 */
	private Array<btRigidBody> bodies = new Array<btRigidBody>();
	private btCollisionConfiguration collisionConfiguration;
	private btCollisionDispatcher dispatcher;
	private btBroadphaseInterface broadphase;
	private btConstraintSolver solver;
	final btDynamicsWorld collisionWorld;

	public PhysicalWorld(){
		// Bullet's native library has to be loaded before any bt object is constructed.
		Bullet.init();
		collisionConfiguration = new btDefaultCollisionConfiguration();
		dispatcher = new btCollisionDispatcher(collisionConfiguration);
		broadphase = new btDbvtBroadphase();
		solver = new btSequentialImpulseConstraintSolver();
		// The world keeps using the dispatcher, broadphase, solver and configuration, so they are
		// held in fields and freed only after it.
		collisionWorld = new btDiscreteDynamicsWorld(dispatcher, broadphase, solver, collisionConfiguration);

		collisionWorld.setGravity(tempVector.set(0, -gravity, 0));	
		
		btSphereShape sphereShape;
		btBoxShape plankShape;

		sphereShape = new btSphereShape(FireBall.R);
		shapes.add(sphereShape);
		// calculateLocalInertia writes the sphere's inertia into tempVector, which then becomes
		// the inertia argument of the info.
		sphereShape.calculateLocalInertia(FireBall.mass, tempVector);
		fireBallBodyInfo = new btRigidBody.btRigidBodyConstructionInfo(FireBall.mass, null, sphereShape, tempVector);
		fireBallBodyInfo.setLinearDamping(FireBall.linearDamping);

		tempVector.set(PhysicalPlank.dx / 2, PhysicalPlank.dy / 2, PhysicalPlank.dz / 2);
		plankShape = new btBoxShape(tempVector);
		shapes.add(plankShape);
		// Mass 0 with zero inertia makes Bullet treat bodies from this info as static;
		// createStaticPlankBody adds the kinematic flag on top.
		staticPlankBodyInfo = new btRigidBody.btRigidBodyConstructionInfo(0f, null, plankShape, Vector3.Zero);

		// The dynamic plank gets its own box with the same half extents, plus real mass and
		// inertia, so gravity and impacts move it.
		tempVector.set(PhysicalPlank.dx / 2, PhysicalPlank.dy / 2, PhysicalPlank.dz / 2);
		plankShape = new btBoxShape(tempVector);
		shapes.add(plankShape);
		plankShape.calculateLocalInertia(PhysicalPlank.mass, tempVector);
		dynamicPlankBodyInfo = new btRigidBody.btRigidBodyConstructionInfo(PhysicalPlank.mass, null, plankShape, tempVector);

		tempVector.set(Detector.dx / 2, Detector.dy / 2, Detector.dz / 2);
		plankShape = new btBoxShape(tempVector);
		shapes.add(plankShape);
		// Detectors are massless boxes; createDetectorBody switches off contact response so they
		// only report overlaps.
		detectorBodyInfo = new btRigidBody.btRigidBodyConstructionInfo(0f, null, plankShape, Vector3.Zero);

	}

	public btRigidBody createFireBall(){
		btRigidBody ballBody = new btRigidBody(fireBallBodyInfo);
		// With deactivation disabled, Bullet never puts the ball to sleep, even when it comes to
		// rest.
		ballBody.forceActivationState(Collision.DISABLE_DEACTIVATION);
		bodies.add(ballBody);
		collisionWorld.addRigidBody(ballBody, GROUP_FIRE_BALL, COLLIDE_MASK_FIRE_BALL);
		return ballBody;
	}

	/**
	 * Example: with infos cached for levels 0 and 1 and level 3 requested, the loop builds levels
	 * 2 and 3 and leaves info pointing at level 3; a later request for level 2 only reads the
	 * cache. Radius, mass and damping all come from the level through IceBall's formulas.
	 */
	public btRigidBody createIceBall(int level){
		btRigidBodyConstructionInfo info = null;
		if (level < iceBallBodyInfo.size) {
			info = iceBallBodyInfo.get(level);
		} else {
			// Build and cache construction infos for every missing level up to the requested one
			btSphereShape sphereShape;
			float r;
			float mass;
			float mu;
			for (int l = iceBallBodyInfo.size; l <= level; ++l) {
				r = IceBall.level2R(l);
				mass = IceBall.r2Mass(r);
				sphereShape = new btSphereShape(r);
				shapes.add(sphereShape);
				sphereShape.calculateLocalInertia(mass, tempVector);
				info = new btRigidBody.btRigidBodyConstructionInfo(mass, null, sphereShape, tempVector);
				mu = IceBall.r2Mu(r);
				info.setLinearDamping(mu2LinearDamping(mu));
				iceBallBodyInfo.add(info);
			}
		}

		btRigidBody body = new btRigidBody(info);
		body.forceActivationState(Collision.DISABLE_DEACTIVATION);
		collisionWorld.addRigidBody(body, GROUP_ICE_BALL, COLLIDE_MASK_ICE_BALL);
		return body;
	}

	public btRigidBody createStaticPlankBody(){
		btRigidBody body = new btRigidBody(staticPlankBodyInfo);
		// The kinematic flag lets the plank be moved by setting its transform, while other bodies
		// still collide with it as with an immovable object.
		body.setCollisionFlags(body.getCollisionFlags() | btCollisionObject.CollisionFlags.CF_KINEMATIC_OBJECT);
		bodies.add(body);
		collisionWorld.addRigidBody(body, GROUP_PLANK, COLLIDE_MASK_PLANK);
		return body;
	}

	public btRigidBody createDynamicPlankBody(){
		btRigidBody body = new btRigidBody(dynamicPlankBodyInfo);
		bodies.add(body);
		collisionWorld.addRigidBody(body, GROUP_PLANK, COLLIDE_MASK_PLANK);
		return body;
	}

	public btRigidBody createDetectorBody(){
		btRigidBody body = new btRigidBody(detectorBodyInfo);
		// Without contact response, fire balls pass through the detector, but the overlap still
		// yields a manifold that update reports through onCollide.
		body.setCollisionFlags(body.getCollisionFlags() | btCollisionObject.CollisionFlags.CF_NO_CONTACT_RESPONSE);
		bodies.add(body);
		collisionWorld.addRigidBody(body, GROUP_DETECTOR, COLLIDE_MASK_DETECTOR);
		return body;
	}


	public void update(float delta){
		// Bullet adds delta to its own time accumulator and runs only whole 1/60 s substeps,
		// carrying the remainder over to later calls.
		collisionWorld.stepSimulation(delta, maxSubSteps, fixedTimeStep);

		// Manifolds are read after stepping, so they reflect this step's contacts; a pair that
		// stays in contact is reported again on every update.
		int numManifolds = dispatcher.getNumManifolds();
		for(int i = 0; i < numManifolds; ++i) {
            btPersistentManifold manifold = dispatcher.getManifoldByIndexInternal(i);
		    btCollisionObject objA = manifold.getBody0();
		    btCollisionObject objB = manifold.getBody1();
			// Bodies without userData are skipped; any userData that is not an Entity would fail
			// the casts below.
			if (objA.userData != null && objB.userData != null) {
				Entity a = (Entity) objA.userData;
				Entity b = (Entity) objB.userData;
				// Both sides are notified, so each entity sees the other once per manifold per
				// update.
				a.onCollide(b);
				b.onCollide(a);
			}
        }
	}

	public void dispose() {
		// Each body leaves the world before it is freed, so the world never points at a freed
		// body.
		for(btRigidBody body : bodies) {
			collisionWorld.removeRigidBody(body);
			body.dispose();
		}
		bodies.clear();
		// Infos are freed before the shapes they reference, and the world before the solver,
		// broadphase, dispatcher and configuration it was built on.
		for(btRigidBodyConstructionInfo info : iceBallBodyInfo) info.dispose();
		iceBallBodyInfo.clear();
		detectorBodyInfo.dispose();
		dynamicPlankBodyInfo.dispose();
		staticPlankBodyInfo.dispose();
		fireBallBodyInfo.dispose();
		for(btCollisionShape shape : shapes) shape.dispose();
		shapes.clear();
		collisionWorld.dispose();
		solver.dispose();
		broadphase.dispose();
		dispatcher.dispose();
		collisionConfiguration.dispose();
	}

	/**
	 * Maps mu to a damping fraction in [0, 1) for mu >= 0: mu = 0 gives 0, mu = 1 gives about
	 * 0.632, and large mu approaches 1.
	 */
	public static float mu2LinearDamping(float mu){
		return 1f - (float)Math.exp(-mu);
	}

}
