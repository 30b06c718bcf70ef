/*
 * A mutable 2D float vector that compares by value.
 */
package com.bradaza.flow20.physics;

/**
 * Class help you get a 2D vector or position.
 */
public class Vector2 {

	public static final Vector2 ZERO = new Vector2(0, 0);

	public float x, y;

	public Vector2() {
		this.x = this.y = 0f;
	}

	public Vector2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) 
			return true;
		
		if (o == null || getClass() != o.getClass())
			return false;

		Vector2 vector2 = (Vector2) o;

		// Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f.
		if (Float.compare(vector2.x, x) != 0) 
			return false;
		
		if (Float.compare(vector2.y, y) != 0)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// -0.0f compares equal to +0.0f here, so both signs hash to 0, and equal vectors still get
		// equal hashes.
		int result = x != +0.0f ? Float.floatToIntBits(x) : 0;
		result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
		return result;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
