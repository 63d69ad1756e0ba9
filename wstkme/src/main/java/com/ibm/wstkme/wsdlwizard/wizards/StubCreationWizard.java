package com.ibm.wstkme.wsdlwizard.wizards;

import com.ibm.wstkme.generators.WSDL2MEjava;
import com.ibm.wstkme.wsdlwizard.WSDLWizardPlugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.model.PluginModel;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.core.ClasspathEntry;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * New-wizard that runs the WSDL-to-Java generator into a workspace source folder, adds runtime
 * jars to the project classpath and opens the generated stub.
 */
public class StubCreationWizard extends Wizard implements INewWizard {
    public StubWizardPage page;
    private ISelection selection;

    /**
     * Static, so every instance and subclass shares one value; StubWizardPage keeps its own static
     * platform separately.
     */
    public static int platform;
    /**
     * Set by doFinish to the source folder's file-system location. The static manifest helpers
     * look for META-INF/MANIFEST.MF under it, so they only find it after a finish has run.
     */
    public static String projectPath;

    /**
     * Constructor for StubCreationWizard.
     */
    public StubCreationWizard() {
    	super();
        // Without this the container shows no progress bar for the forked operation started in
        // performFinish.
        setNeedsProgressMonitor(true);
    }

    /** The StubCreationWizard constructor includes a platform Parameter that specifies the character of the stub page.
     * 
     * @param myplatform
     */
    public StubCreationWizard(int myplatform) {
    	super();
    	setNeedsProgressMonitor(true);
    	platform = myplatform;
    }
    /**
     * Adding the page to the wizard.
     * 
     * @category wizard_method
     */

    public void addPages() {
        page = new StubWizardPage(selection);
        addPage(page);
    }

    /** Adding the page to the wizard and setting the platform and SOAP Engine
     * 
     */
    public void addPages(int platform) {
    	addPages();
    	// Assigned only after the page exists, so anything the page reads while being constructed
    	// sees the earlier value.
    	StubWizardPage.platform = platform;
    }

    
    /**
     * This method is called when 'Finish' button is pressed in the wizard. We
     * will create an operation and run it using wizard as execution context.
     * 
     * @category wizard_method
     */
    public boolean performFinish() {
        // Widget values are read here on the UI thread; the operation below runs forked and must
        // not touch the page.
        final String sourceFolder = page.getSourceText();
        final String packageName = page.getPackageText();
        final String wsdlLocation = page.getWsdlText();
        final int soapImpl = page.getSoapImplSelection();
        IRunnableWithProgress op = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException {
                try {
                    doFinish(sourceFolder, packageName, wsdlLocation, soapImpl, monitor);
                } catch (CoreException e) {
                    // run may only throw InvocationTargetException or InterruptedException, so the
                    // CoreException is wrapped; the catch below unwraps it for the dialog.
                    throw new InvocationTargetException(e);
                } finally {
                    monitor.done();
                }
            }
        };
        try {
            // Forked (true) and not cancelable (false).
            getContainer().run(true, false, op);
        } catch (InterruptedException e) {
            // Returning false keeps the wizard open.
            return false;
        } catch (InvocationTargetException e) {
            Throwable realException = e.getTargetException();
            MessageDialog.openError(getShell(), WizardsMessages.getString("StubCreationWizard.Shell_title_error"),
                    realException.getMessage());
            return false;
        }
        
        return true;

    }

    /**
     * The worker method. It will find the container, run the stub generator,
     * update the classpath and open the generated files in editors.
     * 
     * @category wizard_method
     */

    private void doFinish(String sourceFolder, String packageName, String wsdlLocation, int soapImpl,
            IProgressMonitor monitor) throws CoreException {
        // create a container to refer to the specified project/source location
        final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IPath workspacePath = root.getLocation();
        
        IResource resource = root.findMember(new Path(sourceFolder));
        
        if (resource == null) {
            String[] args = new String[] { sourceFolder };
            throwCoreException(WizardsMessages.getString("StubCreationWizard.Source_folder_does_not_exist", args));
        }
        
        if (!resource.exists() || !(resource instanceof IContainer)) {
            String[] args = new String[] { sourceFolder };
            throwCoreException(WizardsMessages.getString("StubCreationWizard.Container_does_not_exist", args));
        }
        
        IPath sourcePathIPath = resource.getLocation();
        
        final String sourcePath = sourcePathIPath.toString();
        String projectPathString = new StringBuffer().append(workspacePath.toString()).append(sourceFolder).toString(); // workspace location joined with the source folder, not used further
        // Records the absolute source folder location for the static manifest helpers, including
        // the addManifestImportPkg call further down.
        projectPath = sourcePath;              
        String pluginDir = getPluginDir();
        
        // now create the wsdl2java command
        Vector command = new Vector();
        command.add("-F");
        // The low four bits pick the SOAP engine: 1, 2 and 4 use the JSR-172 generator factory, 8
        // uses kSOAP; any other value aborts before anything is generated.
        switch (soapImpl & StubWizardPage.PLATFORM_MASK) { // SOAP ENGINE
        case StubWizardPage.JSR172_WME:
            command.add("com.ibm.wstkme.generators.Jsr172GeneratorFactory");
            break;
        case StubWizardPage.JSR172_WCE:
            command.add("com.ibm.wstkme.generators.Jsr172GeneratorFactory");
            break;
        case StubWizardPage.JSR172_SMF:
            command.add("com.ibm.wstkme.generators.Jsr172GeneratorFactory");
            break;
        case StubWizardPage.KSOAP:
            command.add("com.ibm.wstkme.generators.KSoapGeneratorFactory");
            break;
        default:
            throwCoreException(WizardsMessages.getString("StubCreationWizard.Internal_Error_0001")
                    + WizardsMessages.getString("StubCreationWizard.Invalid_Platformn._12"));
        }
        // The package option is passed only for a non-blank name, and trimmed.
        if ((packageName != null) && (packageName.trim().length() != 0)) {
            command.add("-p");
            command.add(packageName.trim());
        }
        command.add("-o");
        command.add(sourcePath);
        // The WSDL location goes last, after the options, e.g. -F <factory> -p a.b -o /ws/proj/src
        // <wsdl>.
        command.add(wsdlLocation);

        try {
            String[] args = new String[command.size()];
            command.copyInto(args);
            
            WSDL2MEjava wsdl2java = new WSDL2MEjava();
            wsdl2java.doGenerate(args);
            
        } catch (Exception e) {
        	System.out.println(e.toString());
            throwCoreException(e.toString(), e);

        }
        // if we get this far then there were no exceptions running the datatype
        // writing
        // process , so we are ready to open the stub as an IFile.

        // read the generator output from the StubWriterFile property and parse
        // it to find the name of the stub

        String output = (String) System.getProperties().get("StubWriterFile");
        if (output == null)
            throwCoreException(WizardsMessages.getString("StubCreationWizard.error_generating_files"));

        // Only the first StubWriter tags are used; e.g. "a.b.Foo" becomes "a/b/Foo" on Unix.
        String fileName = getFilenameFromGenerator(output);

        IContainer container = (IContainer) resource;
        IProject project = container.getProject();

        IJavaModel javaModel = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
        IJavaProject javaProject = javaModel.getJavaProject(project.getName());

        // Update classpaths
        // An SMF engine in a non-PSP project also gets the javax.xml.rpc
        // manifest import
        boolean isSMF = ((soapImpl & StubWizardPage.PLATFORM_MASK) == StubWizardPage.JSR172_SMF);
        boolean isPSPProject = project.hasNature("com.ibm.etools.PSP.PSPNature");
        // The manifest import and WCE jar apply only to engine 4 outside PSP projects; a PSP
        // project with engine 4 matches no branch and gets no jar.
        if (isSMF & !isPSPProject) {

            // Reads the manifest under the source folder rather than the project root; a missing
            // or non-bundle manifest is printed and does not stop the finish.
            addManifestImportPkg("javax.xml.rpc");

            addJarToJavaProject(javaProject, pluginDir + "WebServicesWCE.jar");
        } else if ((soapImpl & StubWizardPage.PLATFORM_MASK) == StubWizardPage.KSOAP) {
            addJarToJavaProject(javaProject, pluginDir + "ksoap.jar");
            // Both the jar and the .cod file are added as library entries.
            addJarToJavaProject(javaProject, pluginDir + "ksoap.cod");

        } else if ((soapImpl & StubWizardPage.PLATFORM_MASK) == StubWizardPage.JSR172_WME) {
            addJarToJavaProject(javaProject, pluginDir + "WebServicesWME.jar");
        } else if ((soapImpl & StubWizardPage.PLATFORM_MASK) == StubWizardPage.JSR172_WCE) {
            addJarToJavaProject(javaProject, pluginDir + "WebServicesWCE.jar");
        }

        // fileName already carries the package path relative to the source folder, so "a/b/Foo"
        // opens a/b/FooStub.java in the container.
        final IFile stubFile = container.getFile(new Path(fileName + "Stub.java"));
        monitor.setTaskName(WizardsMessages.getString("StubCreationWizard.Opening_stub_file_for_editing"));
        // Editors must be opened on the UI thread, so this is queued from the forked operation and
        // runs later; an editor that fails to open is ignored.
        getShell().getDisplay().asyncExec(new Runnable() {
            public void run() {
                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                try {
                    IDE.openEditor(page, stubFile);
                } catch (PartInitException e) {
                }
            }
        });
        monitor.worked(1);

        // bit 0x10 requests a generated midlet
        if ((soapImpl & StubWizardPage.GEN_SAMPLE_APP) == StubWizardPage.GEN_SAMPLE_APP) {
            final IFile midletFile = container.getFile(new Path(fileName + "Midlet.java"));
            monitor.setTaskName(WizardsMessages.getString("StubCreationWizard.Opening_midlet_file_for_editing"));
            getShell().getDisplay().asyncExec(new Runnable() {
                public void run() {
                    IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                    try {
                        IDE.openEditor(page, midletFile);
                    } catch (PartInitException e) {
                    }
                }
            });

        }
        // refresh the workspace so the new .java files show up
        root.refreshLocal(IResource.DEPTH_INFINITE, monitor);
        monitor.worked(1);
    }

    /**
     * Appends location as a library entry unless a raw entry's path, with its separators turned
     * into the platform one, equals it exactly, in which case the classpath is left unchanged.
     * location is compared as given, so it should use platform separators as getPluginDir returns.
     */
    protected void addJarToJavaProject(IJavaProject javaProject, String location) throws JavaModelException {
        IClasspathEntry[] entries = javaProject.getRawClasspath();
        IClasspathEntry[] newEntries = new IClasspathEntry[entries.length + 1];
        IClasspathEntry entry = null;
        for (int i = 0; i < entries.length; i++) {
            entry = entries[i];
            String path = entry.getPath().toString();
            path = path.replace('/', File.separatorChar);
            path = path.replace('\\', File.separatorChar);

            // if it is already in the classpath, do not add it.
            if (location.equals(path))
                return;
            newEntries[i] = entry;
        }
        // we get here by reconstructing the classpaths, and appending the entry
        // on the end (binary content, library entry).
        IClasspathEntry newEntry = JavaCore.newLibraryEntry(new Path(
                location), null, null, false);
        newEntries[entries.length] = newEntry;
        javaProject.setRawClasspath(newEntries, null);

    }

    /**
     * Extracts the dotted name between the StubWriter tags and turns it into a relative path, e.g.
     * "<StubWriter>file=a.b.FooStub.java</StubWriter>" gives "a/b/Foo" ("a\b\Foo" on Windows).
     */
    protected String getFilenameFromGenerator(String output) throws CoreException {
        String frontTag = "<StubWriter>file=";
        String endTag = "Stub.java</StubWriter>";
        int start = output.indexOf(frontTag);
        int end = output.indexOf(endTag);
        // we should have found both start and end tags, in this order
        if (start == -1 || end < start)
            throwCoreException(WizardsMessages.getString("StubCreationWizard.Unable_to_process_WSDL_Source"));
        start += frontTag.length();
        String result = output.substring(start, end);
        result = result.replace('.', File.separatorChar);
        return result;
    }

    /**
     * Return the path to the plugin directory (Hightail it to where the JARs
     * are).
     * 
     * @category helper_method
     */
    protected static String getPluginDir() {
        IPluginDescriptor descriptor = WSDLWizardPlugin.getDefault().getDescriptor();
        String result = descriptor.getInstallURL().getPath();
        try { result = FileLocator.toFileURL(descriptor.getInstallURL()).getPath(); } catch (java.io.IOException e) { }
        // When the descriptor is also a PluginModel, its location replaces the install URL path.
        if (descriptor instanceof PluginModel)
            result = ((PluginModel) descriptor).getLocation();
        // some platforms add "file" protocol.
        if (result.startsWith("file:"))
            result = result.substring("file:".length());
        result = result.replace('/', File.separatorChar);
        result = result.replace('\\', File.separatorChar);
        if (!result.endsWith(File.separator)) {
            result = result + File.separator;
        }
        return result;
    }

    /**
     * Throw a CoreException with the given message string.
     * 
     * @category helper_method
     */
    private void throwCoreException(String message) throws CoreException {
        // IStatus.OK is the status code here, not the severity, which stays ERROR.
        IStatus status = new Status(IStatus.ERROR, WizardsMessages.getString("StubCreationWizard.wsdlwizard"), IStatus.OK, message, null);
        throw new CoreException(status);
    }

    private void throwCoreException(String message, Throwable t) throws CoreException {
        IStatus status = new Status(IStatus.ERROR, WizardsMessages.getString("StubCreationWizard.wsdlwizard"), IStatus.OK, message, t);
        throw new CoreException(status);
    }

    /**
     * We will accept the selection in the workbench to see if we can initialize
     * from it.
     * 
     * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
     * @category wizard_method
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.selection = selection;
    }

    /** Add Bundle-based manifest attributes
     * 
     * @param package_name
     * 
     */
    
    public static int addManifestExportClass(String package_name) {
        
        // addAttribute adds Export-Package when it is missing, mergeAttributeValues adds
        // package_name to an existing list. Every failure, such as a missing manifest, is
        // printed and swallowed, and the result is always 1.
        try { 
            
            //Add Bundle-based manifest attributes
            BundleManifestWrapper smfManifest = new BundleManifestWrapper(projectPath);                          
            smfManifest.addAttribute("Export-Package", package_name);
            smfManifest.mergeAttributeValues("Export-Package", Collections.singletonList(package_name));
            smfManifest.save();      
        } catch (Throwable t) {
            t.printStackTrace(System.err);
        }
        return 1;
    }

    /**
     * Merges into the existing Export-Package list instead of replacing it; failures are printed
     * and swallowed and the result is always 1.
     */
    public static int addManifestExportClass(List package_name_list) {
        
        try {
            
            //Add Bundle-based manifest attributes
            BundleManifestWrapper smfManifest = new BundleManifestWrapper(projectPath);
            smfManifest.mergeAttributeValues("Export-Package", package_name_list);
            smfManifest.save();         
        } catch (Throwable t) {
            t.printStackTrace(System.err);
        }
        return 1;
    }

    /**
     * Same effect as addManifestExportClass(String): package_name is added to Export-Package.
     */
    public static int addManifestExportType(String package_name) {
        
        
        try {
            
            //Add Bundle-based manifest attributes
            BundleManifestWrapper smfManifest = new BundleManifestWrapper(projectPath);
            smfManifest.addAttribute("Export-Package", package_name);
            smfManifest.mergeAttributeValues("Export-Package", Collections.singletonList(package_name));
            smfManifest.save();
         } catch (Throwable t) {
            t.printStackTrace(System.err);
        }
         
        return 1;
    }

    /**
     * Same effect as addManifestExportClass(List): merges into the existing Export-Package list.
     */
    public static int addManifestExportType(List package_name_list) {
        
        try {
            
            //Add Bundle-based manifest attributes
            BundleManifestWrapper smfManifest = new BundleManifestWrapper(projectPath);
            smfManifest.mergeAttributeValues("Export-Package", package_name_list);
            smfManifest.save();
            
            
        } catch (Throwable t) {
            t.printStackTrace(System.err);
        }
        return 1;
    }
    /**
     * Adds this package to Import-Package, keeping the earlier imports; failures are printed and
     * swallowed.
     */
    public static int addManifestImportPkg(String package_name) {
        
        try {
            
            //Add Bundle-based manifest attributes
            BundleManifestWrapper smfManifest = new BundleManifestWrapper(projectPath);
            smfManifest.addAttribute("Import-Package", package_name);
            smfManifest.mergeAttributeValues("Import-Package", Collections.singletonList(package_name));
            smfManifest.save();
            
        } catch (Throwable t) {
            t.printStackTrace(System.err);
        }
        return 1;
    }
    
        
    }
