package emds.epi.impl.adapter.stream;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.server.landscape.entries.FileEnvironmentEntry;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEncodingBox;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JSecurityComboBox;
import emds.util.swing.JStringComboBox;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The editor to configure the external archive step.
 *
 */
public class ExternalArchiveEditor implements StreamFilterDisplay {
	private DefaultFormBuilder builder;
	private JPanel panel;
	private JTextField configName;
	private JTextField configDescription;
	private JTextField subdirectory;
	private JTextField filename;
	private JTextField headerLine;
	private JTextField trailerLine;
	private JEncodingBox separatorEncoding;
	private JEnvironmentPanel<FileEnvironmentEntry> baseDirectory;
	private JSecurityComboBox userCredentials;
	private JStringComboBox modeComboBox;
	private JStringComboBox modeCacheBox;

	/**
	 * The values for the mode combo box. The order must fit to JStringComboBox.getBooleanVal(), where false is
	 * create/overwrite and true is append.
	 */
	static final String[] MODE_VALUES={"Create/Overwrite","Append if exist"};
	
	/**
	 * The values for the cache combo box. The order must fit to JStringComboBox.getBooleanVal(), where false is write
	 * through and true is write on close.
	 */
	static final String[] MODE_CACHE={"Write through", "Write on close"};
	
	/** initialize the editor */
	public ExternalArchiveEditor() {
		// Two columns: labels right-aligned, a 4dlu gap, then the field, which takes the extra
		// width. Rows are added by the builder as components are appended.
		FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
		builder = new DefaultFormBuilder(layout);
		builder.setDefaultDialogBorder();
		
		// The fields must exist before layoutComponents hands them to the builder, so this order
		// must stay.
		createComponents();
		layoutComponents();
	}
	
	/**
	 * Rows appear in the order of the append calls, each separator starting a new section; moving
	 * a call moves its row on the form.
	 */
	protected void layoutComponents() {
		builder.appendSeparator(LocalizedStringRepository.get("description.name"));
		builder.append(LocalizedStringRepository.get("description.name"), configName);
		builder.append(LocalizedStringRepository.get("description.description"), configDescription);

		builder.appendSeparator(LocalizedStringRepository.get("description.operation"));
		builder.append(LocalizedStringRepository.get("description.mode"), modeComboBox);
		builder.append(LocalizedStringRepository.get("description.cache"), modeCacheBox);
		
		builder.appendSeparator(LocalizedStringRepository.get("description.directory"));
		
		builder.append(LocalizedStringRepository.get("description.base_directory"), baseDirectory);
		builder.append(LocalizedStringRepository.get("description.authentication"), userCredentials);
		builder.append(LocalizedStringRepository.get("description.subdirectory"), subdirectory);
		builder.append(LocalizedStringRepository.get("description.filename"), filename);

		builder.appendSeparator(LocalizedStringRepository.get("description.separator"));
		builder.append(LocalizedStringRepository.get("description.encoding"), separatorEncoding);
		builder.append(LocalizedStringRepository.get("description.header"), headerLine);
		builder.append(LocalizedStringRepository.get("description.trailer"), trailerLine);
	}
	
	private void createComponents(){
		configName = new JTextField(40);
		configDescription = new JTextField(40);

		baseDirectory = new JEnvironmentPanel<FileEnvironmentEntry>(FileEnvironmentEntry.class);
		userCredentials = new JSecurityComboBox(CredentialType.TECHNICAL_LOGIN);
		// The index order of MODE_VALUES decides the stored flag: "Create/Overwrite" is false and
		// "Append if exist" is true.
		modeComboBox = new JStringComboBox(MODE_VALUES);
		modeCacheBox = new JStringComboBox(MODE_CACHE);
		
		subdirectory = new JTextField(40);
		filename = new JTextField(40);
		
		headerLine = new JTextField(40);
		separatorEncoding = new JEncodingBox();
		trailerLine = new JTextField(40);
	}
	
	/**
	 * The component to draw
	 */
	public Component getComponent() {
		// The panel is taken from the builder only once and the same instance is returned on every
		// later call.
		if (panel == null) {
			panel = builder.getPanel();
		}
		return panel;
	}

	/**
	 * reports true if the configuration has to be saved. Because the component has no element that is
	 * initialized outside this class, it will always report false.
	 */
	public boolean hasChanged() {
		// Always false, so changes made in the fields are never reported as pending here.
		return false;
	}

	/**
	 * Initialised the component with the configuration to be edited.
	 * @param scenario is the scenario that the configuration belongs to (important for context specific references
	 * to managed connections.
	 * @param configurartion is the configuration to be edited.
	 */
	public void initialize(ProcessScenario scenario, StreamStepConfig configurartion) {
		// Both selectors get the scenario before any reference is selected in them below.
		baseDirectory.initialize(scenario);
		userCredentials.initialize(scenario, LocalizedStringRepository.get("description.lt;not_usedgt;"));
		// The configuration must be an ExternalArchiveConfig; any other StreamStepConfig fails
		// this cast with a ClassCastException.
		ExternalArchiveConfig externalConfig = (ExternalArchiveConfig) configurartion;
		configName.setText(externalConfig.getName());
		configDescription.setText(externalConfig.getDescription());
		baseDirectory.selectByReference(externalConfig.getBaseDirectory());
		userCredentials.selectByReference(externalConfig.getDirectoryUser());
		// true selects "Append if exist" and false selects "Create/Overwrite"; write-on-exit maps
		// to the cache box the same way.
		modeComboBox.selectByBoolean(externalConfig.isModeAppend());
		subdirectory.setText(externalConfig.getRelativeDirectory());
		filename.setText(externalConfig.getFilenamePattern());
		headerLine.setText(externalConfig.getHeaderLine());
		trailerLine.setText(externalConfig.getTrailerLine());
		modeCacheBox.selectByBoolean(externalConfig.isWriteOnExit());
		separatorEncoding.setSelectedItem(externalConfig.getSeparatorEncoding());
	}

	/**
	 * Store changes back to the configuration. Note that the passed object is not necessarily the same that is used to initialize 
	 * the editor.
	 * @param configurartion is the configuration to store the current data into.
	 */
	public void storeChanges(StreamStepConfig configurartion) throws EpiBaseException {
		// Every field is written, because the target may be a different object from the one passed
		// to initialize.
		ExternalArchiveConfig externalConfig = (ExternalArchiveConfig) configurartion;
		externalConfig.setName(configName.getText());
		externalConfig.setDescription(configDescription.getText());
		externalConfig.setBaseDirectory(baseDirectory.getSelectedReference());
		externalConfig.setDirectoryUser(userCredentials.getSelectedReference());
		externalConfig.setModeAppend(modeComboBox.getBooleanVal());
		externalConfig.setRelativeDirectory(subdirectory.getText());
		externalConfig.setFilenamePattern(filename.getText());
		externalConfig.setHeaderLine(headerLine.getText());
		externalConfig.setTrailerLine(trailerLine.getText());
		externalConfig.setSeparatorEncoding((String)separatorEncoding.getSelectedItem());
		externalConfig.setWriteOnExit(modeCacheBox.getBooleanVal());
	}
}
