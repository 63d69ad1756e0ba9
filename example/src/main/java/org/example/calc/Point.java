/*
 * Holds two int coordinates, both 0 until set; the no-argument constructor and the setters let
 * callers fill a Point field by field.
 */
package org.example.calc;

/**
 * The complex type Point of calc.wsdl.
 */
public class Point {

	private int x;

	private int y;

	public Point() {
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
}
