package com.ibm.pvcws.proxy.wsj2me;

/** Bean of the complex type Point of proxy-calc.wsdl. */
public class Point {
    private int x;
    private double y;
    public Point() { }
    public Point(int x, double y) { this.x = x; this.y = y; }
    public int getX() { return x; }
    public void setX(int x) { this.x = x; }
    public double getY() { return y; }
    public void setY(double y) { this.y = y; }
}
