/*
 * Builds the wizard page that collects a source folder, package and WSDL location for client stub
 * generation, plus optional generation check boxes. The static platform field carries a bitmask:
 * its low four bits pick one target (masked with PLATFORM_MASK), and higher bits request the
 * option boxes or record generation choices. The constructor reads it to set the title,
 * createControl reads it to decide which check boxes to build, and getSoapImplSelection rewrites
 * it from the boxes. Field values and box states are kept in the plugin's dialog settings, so they
 * are restored the next time the page opens. Every text edit runs dialogChanged, which saves the
 * text and decides whether the page is complete.
 */
package com.ibm.wstkme.wsdlwizard.wizards;

import com.ibm.wstkme.wsdlwizard.WSDLWizardPlugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;
import org.eclipse.ui.help.WorkbenchHelp;

public class StubWizardPage extends WizardPage {

	private Text sourceFolderField = null;
	private Text packageField = null;
	private Text wsdlLocationField = null;
	private Text usernameField = null;
	private Text passwordField = null;
	private Button sessionMaintainButton = null;
	private Button jsr172FullButton = null;
	private Button jsr172L0Button = null;
	private Button kSoapButton = null; 
	private Button sampleAppButton = null;
	private Button mthreadStubButton = null;
	private Button mGenMinButton = null;

	/**
	 * Held from the constructor argument; no other code shown here reads it.
	 */
	private ISelection selection = null;
	
	/**
	 * Values 1, 2, 4 and 8 are single bits inside PLATFORM_MASK (0x0F), so one target can be
	 * masked out of a combined value. INVALID is what getSoapImplSelection returns when no target
	 * bit matches.
	 */
	public static final int INVALID = 0;
	public static final int JSR172_WME = 1;
	public static final int JSR172_WCE = 2;
	public static final int JSR172_SMF = 4;
	public static final int KSOAP = 8;
	public static final int PLATFORM_MASK = 0x0F;
	
	/**
	 * These flags sit above PLATFORM_MASK, so they combine with a target without changing its low
	 * bits.
	 */
	public static final int GEN_SAMPLE_APP = 0x10;
	public static final int DISPLAY_APP_OPTION = 0x20;
	public static final int GEN_THREADED_STUB = 0x40;
	public static final int GEN_MINIMUM_CLASSES = 0x80;
	
	/**
	 * Static and shared by every page instance. The shown wizard subclasses assign it in their
	 * constructors, for example KSOAP | DISPLAY_APP_OPTION, which is 0x28.
	 */
	public static int platform = INVALID;
	
	/**
	 * Constructor for StubWizardPage
	 */
	public StubWizardPage(ISelection selection) {
		super("StubWizardPage");
		String stubClientTitle = "";
		
		// Only the target bits decide the title. With 0x28, 0x28 & 0x0F = 8 gives "kSoap". If no
		// case matches, the title prefix stays empty.
		switch(platform & PLATFORM_MASK) {
		case JSR172_WME:
			stubClientTitle = "J2ME";
			break;
		case JSR172_WCE:
			stubClientTitle = "WCE";
			break;
		case KSOAP:
			stubClientTitle = "kSoap";
			break;
		case JSR172_SMF:
			stubClientTitle = "SMF";
			break;
		}
		
		setTitle(stubClientTitle + WizardsMessages.getString("StubWizardPage.Web_Service_Client_Stub_Generator")); //$NON-NLS-1$
		String[] args = {stubClientTitle};
		// The target name fills the first placeholder of the description message.
		setDescription(WizardsMessages.getString("StubWizardPage.This_wizard_creates_a_new", args)); //$NON-NLS-1$
		
		try {
			// If the key is missing, getString returns the key wrapped in '!' characters. That
			// value has no protocol, so new URL throws, the empty catch swallows it, and the page
			// shows no image.
			setImageDescriptor(ImageDescriptor.createFromURL(new URL(WizardsMessages.getString("StubWizardPage_icon")))); //$NON-NLS-1$
		} catch (java.net.MalformedURLException mue) {
		}
		this.selection = selection;
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		// The content of this page will be contained by this
		// mainContainer, which will have one column.
		GridLayout mainLayout = new GridLayout();
		mainLayout.numColumns = 1;
		mainLayout.verticalSpacing = 18;
		Composite mainContainer = new Composite(parent, SWT.NULL);
		mainContainer.setLayout(mainLayout);

		// This container will hold the Source Folder, Package
		// and WSDL location fields.
		GridLayout topLayout = new GridLayout();
		topLayout.numColumns = 2;
		topLayout.verticalSpacing = 9;
		Composite topContainer = new Composite(mainContainer, SWT.NULL);
		topContainer.setLayout(topLayout);
		topContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// it will hold the Source Folder text field and browse button.
		Label label = new Label(topContainer, SWT.NULL);
		// The label is a fixed literal with an '&' mnemonic; the other labels come from the
		// message bundle.
		label.setText("&Source Folder:"); //$NON-NLS-1$
		GridLayout sourceFieldLayout = new GridLayout();
		sourceFieldLayout.numColumns = 2;
		sourceFieldLayout.verticalSpacing = 0;
		sourceFieldLayout.marginHeight = 0;
		sourceFieldLayout.marginWidth = 0;
		// The nested two-column composite has no margins, so the text field and Browse button
		// together fill the right-hand cell of the outer two-column grid.
		Composite sourceField = new Composite(topContainer, SWT.NULL);
		sourceField.setLayout(sourceFieldLayout);
		sourceField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sourceFolderField = new Text(sourceField, SWT.BORDER | SWT.SINGLE);
		sourceFolderField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sourceFolderField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		Button button = new Button(sourceField, SWT.PUSH);
		button.setText(WizardsMessages.getString("StubWizardPage.Btn_Browse")); //$NON-NLS-1$
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleBrowse();
			}
		});
		
		// Package field.
		label = new Label(topContainer, SWT.NULL);
		label.setText(WizardsMessages.getString("StubWizardPage.Btn_Package")); //$NON-NLS-1$
		packageField = new Text(topContainer, SWT.BORDER | SWT.SINGLE);
		packageField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		packageField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		
		// WSDL location field.
		label = new Label(topContainer, SWT.NULL);
		label.setText(WizardsMessages.getString("StubWizardPage.Btn_WSDL_Location")); //$NON-NLS-1$
		wsdlLocationField = new Text(topContainer, SWT.BORDER | SWT.SINGLE);
		wsdlLocationField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		wsdlLocationField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		
		// Attaches the help context ids to the fields so context help shows the matching topic.
		WorkbenchHelp.setHelp(sourceFolderField, StubWizardPageHelpContextIds.SOURCE_FOLDER_FIELD);
		WorkbenchHelp.setHelp(packageField, StubWizardPageHelpContextIds.PACKAGE_FIELD);
		WorkbenchHelp.setHelp(wsdlLocationField, StubWizardPageHelpContextIds.WSDL_LOCATION_FIELD);

		GridLayout bottomLayout = new GridLayout();
		bottomLayout.numColumns = 1;
		bottomLayout.verticalSpacing = 14;
		Group bottomGroup = new Group(mainContainer, SWT.SHADOW_ETCHED_IN);
		bottomGroup.setLayout(bottomLayout);
		bottomGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bottomGroup.setText(WizardsMessages.getString("StubWizardPage.Grp_title_Application_Options")); //$NON-NLS-1$	
		WorkbenchHelp.setHelp(bottomGroup, StubWizardPageHelpContextIds.APPL_GEN_SELECTION);
		
		// Restore the check box selections from the dialog settings.
		IDialogSettings settings = WSDLWizardPlugin.getDefault().getDialogSettings();	
		// The check-box group is filled only when the DISPLAY_APP_OPTION bit (0x20) is set.
		// Otherwise the box fields stay null, and getSoapImplSelection skips them on the same
		// test.
		if ((platform & DISPLAY_APP_OPTION) == DISPLAY_APP_OPTION) {
			
			sampleAppButton = new Button(bottomGroup, SWT.CHECK);
			sampleAppButton.setEnabled(true);
			sampleAppButton.setVisible(true);
			sampleAppButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			
			 // kSOAP targets get only the sample-application box. The threaded-stub and
			 // minimum-classes boxes are built only for the other targets.
			 if((platform & PLATFORM_MASK) != KSOAP) {
		           mthreadStubButton = new Button(bottomGroup, SWT.CHECK);
		           mthreadStubButton.setEnabled(true);
				   mthreadStubButton.setVisible(true);
				   mthreadStubButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				   mthreadStubButton.setText(WizardsMessages.getString("StubWizardPage.Btn_Multi-threaded_Stub"));
		          
		           // getBoolean yields false when the key has never been stored, so on first use
		           // the box starts unchecked and no flag is added.
		           if (settings.getBoolean("mthreadStubSelect")) {
						mthreadStubButton.setSelection(settings.getBoolean("mthreadStubSelect"));  
						platform |= GEN_THREADED_STUB;
					}
		           
		           mGenMinButton = new Button(bottomGroup, SWT.CHECK);
		           mGenMinButton.setEnabled(true);
		           mGenMinButton.setVisible(true);
				   mGenMinButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				   mGenMinButton.setText(WizardsMessages.getString("StubWizardPage.Generate_Minimum_Classes"));
				   // The box starts checked on screen. The GEN_MINIMUM_CLASSES bit is added only
				   // when the stored setting is true, but getSoapImplSelection later rebuilds all
				   // flags from the box states anyway.
				   mGenMinButton.setSelection(true);
				   
				   if (settings.getBoolean("genMinimumClasses")) {
					mGenMinButton.setSelection(settings.getBoolean("genMinimumClasses"));
					platform |= GEN_MINIMUM_CLASSES;
				}
		   }
			
			
			// sampleAppButton is always created inside this block, so it is non-null here for
			// every target.
			if (settings.getBoolean("sampleAppSelect")) {
				sampleAppButton.setSelection(settings.getBoolean("sampleAppSelect"));
				platform |= GEN_SAMPLE_APP;
			}
			// KSOAP and JSR172_WME share the midlet label. If the target bits match no case, the
			// box has no text.
			switch(platform & PLATFORM_MASK) {
			case JSR172_WME:
				sampleAppButton.setText(WizardsMessages.getString("StubWizardPage.Btn_Generate_Midlet")); //$NON-NLS-1$
				break;
			case JSR172_WCE:
				sampleAppButton.setText(WizardsMessages.getString("StubWizardPage.Btn_Generate_Sample_WCE_Application")); //$NON-NLS-1$
				break;
			case JSR172_SMF:
				sampleAppButton.setText(WizardsMessages.getString("StubWizardPage.Btn_Generate_Sample_SMF_Application")); //$NON-NLS-1$
				break;
			case KSOAP:
				sampleAppButton.setText(WizardsMessages.getString("StubWizardPage.Btn_Generate_Midlet")); //$NON-NLS-1$
		        break;
			}
				
				
		}
		
		
		// Restoring the stored text fires the modify listeners, and the explicit dialogChanged
		// then validates even when nothing changed. setControl comes last, after the whole tree is
		// built.
		initialize();
		dialogChanged();
		setControl(mainContainer);
	}

	/**
	 * Fills the text fields with the values stored in the dialog settings.
	 */
	private void initialize() {

		IDialogSettings settings = WSDLWizardPlugin.getDefault().getDialogSettings();	
		
		// A missing setting becomes "" because the fields must be given a non-null string.
		String tmp = settings.get("sourceText");
		sourceFolderField.setText(tmp == null ? "" : tmp);
		tmp = settings.get("packageText");
		packageField.setText(tmp == null ? "" : tmp);
		tmp = settings.get("wsdlText");
		wsdlLocationField.setText(tmp == null ? "" : tmp);			
	}

	/**
	 * Uses the standard container selection dialog to
	 * choose the new value for the container field.
	 */
	final void handleBrowse() {
		// The dialog lists workspace containers. The false argument stops new containers from
		// being created in it.
		ContainerSelectionDialog dialog = new ContainerSelectionDialog(
			getShell(),
			ResourcesPlugin.getWorkspace().getRoot(),
			false,
			WizardsMessages.getString("StubWizardPage.Dialog_Select_a_source_directory")); //$NON-NLS-1$
		// On Cancel, or an empty result, the source folder field is left unchanged.
		if (dialog.open() != ContainerSelectionDialog.OK) {
			return;
		}

		Object[] result = dialog.getResult();
		if (result.length < 1) {
			return;
		}
		Object obj = result[0];
		if (obj instanceof IContainer) {
			IContainer container = (IContainer) obj;
			// The full workspace path, such as "/proj/src", is written into the field. This fires
			// dialogChanged through its modify listener.
			sourceFolderField.setText(container.getFullPath().toString());
		} else {
			sourceFolderField.setText(obj.toString());
		}
	}

	/**
	 * Stores the field values and validates them.
	 */
	private void dialogChanged() {
		String sourceString = getSourceText();
		String packageString = getPackageText();
		String wsdlString = getWsdlText();

		// Get dialog settings; store values each time any field is modified.
		IDialogSettings settings = WSDLWizardPlugin.getDefault().getDialogSettings();	
		// Only non-empty values are saved, so clearing a field keeps the last non-empty value
		// stored for the next session.
		if (sourceString.length() > 0)
			settings.put("sourceText", sourceString);
		if (packageString.length() > 0)
			settings.put("packageText", packageString);
		if (wsdlString.length() > 0)
			settings.put("wsdlText", wsdlString);
		
		
		// Checks run in order and only the first failure is shown. An empty package passes, while
		// "com.foo." or ".com" fails the period test.
		if (sourceString.length() == 0) {
			updateStatus(WizardsMessages.getString("StubWizardPage.Source_Folder_must_be_specified")); //$NON-NLS-1$
			return;
		}
		else if (packageString.startsWith(".") || packageString.endsWith(".")) {
			updateStatus(WizardsMessages.getString("StubWizardPage.Package_cannot_start_or_end_with_period_29")); //$NON-NLS-1$
			return;
		}	
		else if (wsdlString.length() == 0) {
			updateStatus(WizardsMessages.getString("StubWizardPage.WSDL_Location_must_be_specified_30")); //$NON-NLS-1$
			return;
		}
		// all is well, no errors to report
		updateStatus(null);
	}

	/**
	 * A null message clears the error and marks the page complete. Any other message blocks
	 * Finish.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	/**
	 * These getters read the widgets, so they work only after createControl has built them.
	 */
	public String getSourceText() {
		return sourceFolderField.getText();
	}
	
	public String getPackageText() {
		return packageField.getText();
	}

	public String getWsdlText() {
		return wsdlLocationField.getText();
	}

	/**
	 * Reads usernameField; no code shown here assigns that field.
	 */
	public String getUsernameText() {
		return usernameField.getText();
	}
	
	public String getPasswordText() {
		return passwordField.getText();
	}
	
	public boolean getSessionMaintain() {
		return sessionMaintainButton.getSelection();
	}

	/**
	 * Saves the box states to the dialog settings and rebuilds the platform mask from them. For
	 * example, KSOAP with the sample box checked gives 0x10 | 0x08 = 0x18.
	 */
	public int getSoapImplSelection() {
		// Store the check box selections in the dialog settings.
				IDialogSettings settings = WSDLWizardPlugin.getDefault().getDialogSettings();
		           int platform_value = 0;
				
				// this.platform is the static field. The DISPLAY_APP_OPTION bit is tested here but
				// never copied into platform_value, so after this call the field no longer carries
				// 0x20.
				if ((this.platform & DISPLAY_APP_OPTION) == DISPLAY_APP_OPTION) {
					settings.put("sampleAppSelect", sampleAppButton.getSelection());
					
					if(sampleAppButton.getSelection())
					platform_value = GEN_SAMPLE_APP;
					
					if ((this.platform & PLATFORM_MASK) != KSOAP) {
						settings.put("mthreadStubSelect", mthreadStubButton.getSelection());
						settings.put("genMinimumClasses", mGenMinButton.getSelection());
						
						if(mthreadStubButton.getSelection())
						 platform_value |= GEN_THREADED_STUB;
						
						if(mGenMinButton.getSelection())
						 platform_value |= GEN_MINIMUM_CLASSES;
					}
				}
				
				// Adds the target bit to the flags. When the low bits match no target, INVALID is
				// returned and the field is left unchanged.
				switch (platform & PLATFORM_MASK) {
				case JSR172_WME:
					platform_value |= JSR172_WME;
					break;
				case JSR172_WCE:
					platform_value |= JSR172_WCE;
					break;
				case JSR172_SMF:
					platform_value |= JSR172_SMF;
					break;
				case KSOAP:
					platform_value |= KSOAP;
					break;
				default:
					return INVALID;
				}
				
				this.platform = platform_value;
				// After the assignment, platform equals platform_value, so the new mask is both
				// stored and returned.
				return platform;
	}

}
