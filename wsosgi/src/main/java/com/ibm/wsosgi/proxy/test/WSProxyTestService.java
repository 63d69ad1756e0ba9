package com.ibm.wsosgi.proxy.test;

import java.util.Properties;

public interface WSProxyTestService {
	
	/**
	 * One entry per callable stub method. The name is passed back as the method argument of
	 * getTestInput and runTest.
	 */
	static class Test {
		public String name;
		public String htmlDescription;
		
		public Test(String n, String d) {
			name = n;
			htmlDescription = d;
		}
	}
	
	/**
	 * htmlResult is HTML and is meant to be embedded in a page as is.
	 */
	static class TestResult {
		public boolean success;
		public String htmlResult;
		
		public TestResult(boolean s, String r){
			success = s;
			htmlResult = r; 
		}
	}
	
	/**
	 * Gets an array of tests that can be run on the web service stub.
	 * Tests are returned with an HTML form of the test and a human-readable name
	 * @param wsStub the web service proxy that will be used to run the tests
	 * @return an array of tests as described above
	 */
	Test[] getTests(Object wsStub);
	
	/**
	 * Will generate an html form describing the input to the test
	 * @param method the test to be run
	 * @return an html document string representing the input to the test - does not include a form submit
	 */
	String getTestInput(Object wsStub, String method, Properties props);
	
	/**
	 * run test with given inputs.  The properties set should contain the 
	 * inputs to the test - specifically all fields defined earlier by the 
	 * getTestInput method.
	 * @param method the test to run with the given inputs
	 * @param props the input values for the test
	 * @return the results of the test
	 */
	TestResult runTest(Object wsStub, String method, Properties props);	
	
	
}
