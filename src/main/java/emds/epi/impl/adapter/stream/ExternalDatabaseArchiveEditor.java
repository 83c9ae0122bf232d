package emds.epi.impl.adapter.stream;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEnvironmentPanel;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Creates a new display to configure the archiving filter for a
 * stream processing.
 */
public class ExternalDatabaseArchiveEditor implements StreamFilterDisplay {

	private DefaultFormBuilder builder;
	private JPanel panel;
	private JEnvironmentPanel<DatabaseEnvironmentEntry> extDatabase;
	private JTextField configName;
	private JTextField configDescription;
	private JTextField propertyA;
	private JTextField propertyB;
	private JTextField propertyC;

	/**
	 * Creates a new dialog to show information about the external archiving
	 * configuration.
	 */
	public ExternalDatabaseArchiveEditor() {
		// Three columns: right-aligned labels, a 4dlu gap, then fields that take all spare width.
		// There are no row specs because DefaultFormBuilder appends a row for each append call.
		FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
		builder = new DefaultFormBuilder(layout);
		builder.setDefaultDialogBorder();
		// Components must exist before layoutComponents adds them; in the reverse order the form
		// would receive null fields.
		createComponents();
		layoutComponents();
	}

	/**
	 * Creates the Swing layout with the
	 * by Jgoodies Forms facility.
	 */
	protected void layoutComponents() {
		// Rows appear in the order appended: name and description, then the database, then the
		// three properties.
		builder.appendSeparator(LocalizedStringRepository.get("description.name"));
		builder.append(LocalizedStringRepository.get("description.name"), configName);
		builder.append(LocalizedStringRepository.get("description.description"), configDescription);
		builder.appendSeparator(LocalizedStringRepository.get("description.database"));
		builder.append(LocalizedStringRepository.get("description.database"), extDatabase);
		builder.appendSeparator(LocalizedStringRepository.get("description.properties"));
		// The property fields hold patterns the logger parses for each archive entry:
		// ctrl:counter, dt: followed by a date format, msg:ID or msg: plus a property name. Any
		// other text is resolved as a location path.
		builder.append(LocalizedStringRepository.get("description.property_(1)"), propertyA);
		builder.append(LocalizedStringRepository.get("description.property_(2)"), propertyB);
		builder.append(LocalizedStringRepository.get("description.property_(3)"), propertyC);
	}

	/**
	 * Creates the dialog components.
	 */
	private void createComponents() {
		configName = new JTextField(40);
		configDescription = new JTextField(40);
		// Offers only database environment entries; the selection is stored as a reference.
		extDatabase = new JEnvironmentPanel<DatabaseEnvironmentEntry>(DatabaseEnvironmentEntry.class);
		propertyA = new JTextField(40);
		propertyB = new JTextField(40);
		propertyC = new JTextField(40);
	}

	/**
	 * Returns the dialog component.
	 */
	@Override
	public Component getComponent() {
		// The panel is taken from the builder once, and the same instance is returned on every
		// later call.
		if (panel == null) {
			panel = builder.getPanel();
		}
		return panel;
	}

	/**
	 * Returns "true" when the user has changed any of
	 * the information in this dialog.
	 */
	@Override
	public boolean hasChanged() {
		return false;
	}

	/**
	 * Initializes the dialog with the given data.
	 */
	@Override
	public void initialize(ProcessScenario scenario, StreamStepConfig configuration) {
		// Prepare the lists for selectable items.
		extDatabase.initialize(scenario);
		// Now fill the available fields.
		ExternalDatabaseArchiveConfig externalConfig = (ExternalDatabaseArchiveConfig) configuration;
		configName.setText(externalConfig.getName());
		configDescription.setText(externalConfig.getDescription());
		// Runs only after extDatabase.initialize(scenario), so the stored reference can be found
		// among the loaded choices.
		extDatabase.selectByReference(externalConfig.getArchiveDatabase());
		propertyA.setText(externalConfig.getProperty1());
		propertyB.setText(externalConfig.getProperty2());
		propertyC.setText(externalConfig.getProperty3());
	}

	/**
	 * Stores the changed data back into the configuration object.
	 */
	@Override
	public void storeChanges(StreamStepConfig configuration) throws EpiBaseException {
		// Same cast as in initialize; a config of another type fails here before any field is
		// written.
		ExternalDatabaseArchiveConfig externalConfig = (ExternalDatabaseArchiveConfig) configuration;
		externalConfig.setName(configName.getText());
		externalConfig.setDescription(configDescription.getText());
		externalConfig.setArchiveDatabase(extDatabase.getSelectedReference());
		// Text is stored as typed, empty strings included. The logger treats an empty pattern like
		// a missing one and writes NULL for that column.
		externalConfig.setProperty1(propertyA.getText());
		externalConfig.setProperty2(propertyB.getText());
		externalConfig.setProperty3(propertyC.getText());
	}
}
