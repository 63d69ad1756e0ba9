/*
 * Implements Calc with plain arithmetic and no fields, so one instance can serve every call.
 */
package org.example.calc.impl;

import org.example.calc.Calc;
import org.example.calc.Point;

public class CalcImpl implements Calc {

	public int add(int a, int b) {
		return a + b;
	}

	public String greet(String name) {
		return "Hello, " + name + "!";
	}

	public int[] range(int n) {
		// Math.max turns a negative n into an empty array; range(3) gives {1, 2, 3}.
		int[] result = new int[Math.max(n, 0)];
		for (int i = 0; i < result.length; i++) {
			result[i] = i + 1;
		}
		return result;
	}

	public Point move(Point p, int dx, int dy) {
		// Returns a new Point and leaves p unchanged.
		return new Point(p.getX() + dx, p.getY() + dy);
	}
}
