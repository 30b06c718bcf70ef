/*
 * Simulates circular particles in 2D. Each particle is pulled by a spring toward its anchor,
 * pushed apart from the others by pairwise repulsion and slowed by friction. Build it with one
 * size per particle, then call step() once per frame to advance one fixed tick. Read positions
 * back with getPosition(), which converts internal units to display units through unitScale.
 */
package com.bradaza.flow20.physics;

import org.apache.commons.lang3.RandomUtils;

public class ParticleSystem {

	// Particle info arrays
	private Particle[] particles;
	
	// Speed of simulation
	private float speed = 1.0F;
	
	// Constants
	private float stiffness;
	private float repulsion;
	
	// Time
	private double lastTime = -1;
	
	// Display scale
	private float unitScale;
	
	// Number of particles
	private int count;

	//The zoom sets the display scale; particle sizes are given in display units
	public ParticleSystem(int initialZoom, float... particleSize) {
		
		// Internal units are display units divided by unitScale. For example, zoom 720 gives 2, so
		// a size of 40 becomes radius 20, and an internal position of 100 is reported as 200.
		unitScale = initialZoom / 360f;
		
		initParticles(particleSize);
		
	}

	public void step() {
		double time = System.currentTimeMillis() / 1000.0D;
		
		// The first call only records the time. Later calls each advance exactly 1/60 s, whatever
		// time has really passed.
		if (lastTime >= 0) {
			
			float deltaTime = 1/60f;

			// Particles move in array order, so later particles measure repulsion against
			// positions already updated in this step.
			for (int i = 0; i < particles.length; i++) {
				Particle p1 = particles[i];
				for (int j = 0; j < particles.length; j++) {
					if (j != i) {
						Particle p2 = particles[j];
						float distance = p1.gapTo(p2);
						float repulsionResult = repulsion * speed / distance;
						float manhattanDistance = Math.max(1, Math.abs(p1.position.x - p2.position.x) + Math.abs(p1.position.y - p2.position.y));
						
						// Repulsion falls with the edge-to-edge gap and is spread along the offset
						// divided by its Manhattan length. For example, repulsion 5000 and gap 50
						// give 100, and offset (30, 40) has length 70, giving a force of about
						// (42.9, 57.1).
						float x = ((p1.position.x - p2.position.x) * repulsionResult) / manhattanDistance;
						float y = ((p1.position.y - p2.position.y) * repulsionResult) / manhattanDistance;
						
						p1.force.x += x;
						p1.force.y += y;
					}
				}

				// The mass factor cancels in the division below, so spring acceleration ignores
				// mass, while repulsion and friction are divided by mass 0.01.
				float forceAx = -stiffness * p1.mass * (p1.position.x - (p1.anchorA.x + p1.anchorB.x));
				float forceAy = -stiffness * p1.mass * (p1.position.y - (p1.anchorA.y + p1.anchorB.y));
				
				float friction = -0.75f;
				float forceFx = friction * p1.velocity.x;
				float forceFy = friction * p1.velocity.y;
				
				// Velocity is updated first, and the new velocity then moves the position.
				// Friction alone takes v to -0.25v each tick.
				p1.velocity.x += deltaTime * (forceAx + forceFx + p1.force.x) / p1.mass;
				p1.velocity.y += deltaTime * (forceAy + forceFy + p1.force.y) / p1.mass;
				
				p1.position.x += deltaTime * p1.velocity.x;
				p1.position.y += deltaTime * p1.velocity.y;

				p1.prevForce.x = p1.force.x;
				p1.prevForce.y = p1.force.y;
				p1.force.x = 0.0f;
				p1.force.y = 0.0f;
				
				}
			
			
		}
		
		lastTime = time;
	}

	public void setStiffness(float force) {
		stiffness = 250 * force;
	}

	public void setParticleScale(int i, float scale) {
		Particle particle = particles[i];
		// Scaling always starts from baseRadius, so repeated calls do not compound.
		particle.radius = particle.baseRadius * scale;
	}
	
	public void setAnchor(int i, float x, float y) {
		Particle particle = particles[i];
		particle.anchorA.x = x;
		particle.anchorA.y = y;
	}
	
	//Writes the scaled position of particle i into pos
	public void getPosition(int i, Vector2 pos) {
		pos.x = unitScale * particles[i].position.x;
		pos.y = unitScale * particles[i].position.y;
	}

	//Creates one particle per size and places each at a random angle on a circle
	public void initParticles(float[] size) {
		
		count = size.length;
		
		particles = new Particle[count];

		for (int i = 0; i < count; i++) {
			Particle particle = particles[i] = new Particle(size[i] / unitScale);
			
			double angle = RandomUtils.nextFloat(0, (float) (2 * Math.PI));
			// Each particle starts 720 internal units from the origin, at a random angle.
			particle.position.x = (float) (Math.cos(angle) * 2 * 360f);
			particle.position.y = (float) (Math.sin(angle) * 2 * 360f);
		}
		
		// These assignments reset any earlier setStiffness or setRepulsion values.
		stiffness = 250f;
		repulsion = 5000f;

	}

	public void setRepulsion(float force) {
		repulsion = 5000f * force;
	}

	private static class Particle {
		Vector2 prevForce = new Vector2(0, 0);
		Vector2 position = new Vector2(0, 0);
		Vector2 velocity = new Vector2(0, 0);
		Vector2 force =  new Vector2(0, 0);

		Vector2 anchorA = new Vector2(0, 0);
		Vector2 anchorB = new Vector2(0, 0);

		float radius;
		float baseRadius;
		float mass;

		Particle(float radius) {
			this.radius = radius;
			this.baseRadius = radius;
			this.mass = 0.01f;
		}
		
		/**
		 * The gap is measured between edges and clamped to at least 1, so overlapping particles
		 * get the strongest repulsion and no division by zero occurs.
		 */
		float gapTo(Particle other) {
			return Math.max(1, (float) Math.hypot(position.x - other.position.x,
					position.y - other.position.y) - radius - other.radius);
		}

		@Override
		public String toString() {
			return String.format("P(%2.3f, %2.3f) V(%2.3f, %2.3f)", position.x,
					position.y, velocity.x, velocity.y);
		}
	}
}
