package com.ibm.pvcws.proxy.wsj2me;

import javax.xml.rpc.holders.IntHolder;

/** Port interface of proxy-calc.wsdl (port type Calc in namespace http://wsj2me.proxy.pvcws.ibm.com). */
public interface Calc {
    int sub(int b, int a);
    int sum(int[] values);
    Point move(Point p, int dx);
    Point[] mirror(Point[] pts);
    int scale(IntHolder v, int f);
    Double[] halve(Double[] values);
    Double invert(Double x);
    void log(int a, int b);
}
