package com.ibm.wstkme.generators;

import com.ibm.wstkme.wsdlwizard.wizards.StubWizardPage;

import java.util.List;

import org.apache.axis.utils.CLArgsParser;
import org.apache.axis.utils.CLOption;
import org.apache.axis.wsdl.WSDL2Java;

/**
 * Axis WSDL2Java run the way the stub wizard needs it: the arguments are
 * "-F <factory> [-p package] -o <dir> <wsdl>", doGenerate returns once the files are written and
 * throws instead of exiting the VM. The factory reads the target platform from
 * StubWizardPage.platform.
 */
public class WSDL2MEjava extends WSDL2Java {

    public WSDL2MEjava() {
        super();
    }

    /**
     * Parses the arguments and writes the files for the WSDL. Any failure is thrown.
     */
    public void doGenerate(String[] args) throws Exception {
        CLArgsParser argsParser = new CLArgsParser(args, options);
        if (argsParser.getErrorString() != null)
            throw new IllegalArgumentException(argsParser.getErrorString());

        List clOptions = argsParser.getArguments();
        for (int i = 0; i < clOptions.size(); i++)
            parseOption((CLOption) clOptions.get(i));

        // validateOptions would print the usage and exit the VM without a WSDL.
        if (wsdlURI == null)
            throw new IllegalArgumentException("no WSDL location given");
        validateOptions();

        parser.run(wsdlURI);
    }

    /**
     * Runs the generator from a command line; the platform bits of the wizard page (for example
     * 1 for WME, 0x41 for a threaded WME stub, 2 for WCE) come from the system property "platform".
     */
    public static void main(String[] args) {
        StubWizardPage.platform = Integer.decode(System.getProperty("platform", "1")).intValue();
        try {
            new WSDL2MEjava().doGenerate(args);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
