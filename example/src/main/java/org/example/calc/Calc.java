package org.example.calc;

/**
 * The example service. Its WSDL (calc.wsdl) names the port type Calc in the namespace
 * http://calc.example.org/, so proxies made from that WSDL implement this interface.
 */
public interface Calc {

	public int add(int a, int b);

	public String greet(String name);

	/** @return 1, 2, ..., n */
	public int[] range(int n);

	public Point move(Point p, int dx, int dy);
}
