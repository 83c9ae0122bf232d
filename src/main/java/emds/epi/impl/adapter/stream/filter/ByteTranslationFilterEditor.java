/*
 * Builds and runs a Swing form that edits a TranslationConfig: a name, a description and a table
 * of byte replacements held in a MappingTableModel. The constructor creates every widget and
 * listener, and getComponent lays out the panel the first time it is asked for it. initialize
 * copies the config into the fields and the table model, and storeChanges writes them back. The
 * Add button proposes a byte code from the table and selection and passes it to a
 * ReplacementEditor, while Remove deletes the selected row.
 */
package emds.epi.impl.adapter.stream.filter;

import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.impl.adapter.stream.StreamFilterDisplay;
import emds.util.LocalizedStringRepository;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Editor for configuring a ByteTranslationFilter.
 */
public class ByteTranslationFilterEditor implements StreamFilterDisplay {
	private JPanel panel;
	private JTextField configName;
	private JTextField configDescription;
	private JTable mappingTable;
	/**
	 * Created at declaration so it already exists when createComponents builds the table on it.
	 */
	private MappingTableModel tableModel = new MappingTableModel();
	/**
	 * Taken from the table in createComponents and shared by the Add and Remove actions and the
	 * selection listener.
	 */
	private ListSelectionModel selectionModel;
	private JButton addButton;
	private JButton removeButton;
	private JPanel buttonStack;
	private ReplacementEditor replacementEditor;

	/**
	 * Construct an empty editor.
	 */
	public ByteTranslationFilterEditor() {
		// Widgets exist right after construction, so initialize can fill them before getComponent
		// has laid anything out.
		createComponents();
	}

	public Component getComponent() {
		// The panel stays null until the first call, and later calls return the same panel.
		if (panel == null) {
			layoutComponents();
		}
		return panel;
	}

	protected void layoutComponents() {
		// Columns are label, gap, growing field, gap and button column; rows are name, gap,
		// description, gap, a growing table row and a bottom row that holds the buttons.
		FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow, 4dlu, left:pref",
				"top:pref, 3dlu, top:pref, 3dlu, fill:pref:grow, bottom:pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.setDefaultDialogBorder();

		CellConstraints cc = new CellConstraints();
		builder.addLabel("Name", cc.xy(1, 1));
		// Spanning columns 3 to 5 lets the text fields reach across above the button column.
		builder.add(configName, cc.xyw(3, 1, 3));
		builder.addLabel("Description", cc.xy(1, 3));
		builder.add(configDescription, cc.xyw(3, 3, 3));

		JScrollPane mappingScrollPane = new JScrollPane(mappingTable);
		JViewport viewPort = mappingScrollPane.getViewport();
		int preferredWidth = mappingTable.getPreferredSize().width;
		// Fixing the viewport at the table's preferred width and 120 pixels high keeps the scroll
		// pane from growing to fit every row.
		viewPort.setPreferredSize(new Dimension(preferredWidth, 120));

		// The table covers rows 5 and 6, so the button stack placed in row 6 sits beside its lower
		// edge.
		builder.add(mappingScrollPane, cc.xywh(1, 5, 3, 2));
		builder.add(buttonStack, cc.xy(5, 6));

		panel = builder.getPanel();
	}

	private void createComponents() {
		configName = new JTextField(40);
		configDescription = new JTextField(40);

		addButton = new JButton(LocalizedStringRepository.get("container.add"));
		addButton.setActionCommand("Add");
		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Each branch below either sets this or returns without adding anything.
				int newByteCode = -1;
				int rowCount = tableModel.getRowCount();
				if (rowCount > 0) {
					// With single selection, this is the selected row or -1 when nothing is
					// selected.
					int rowIndex = selectionModel.getMaxSelectionIndex();
					if (rowIndex < 0) {
						// With no selection the proposal is one above the last row's byte, for
						// example last 65 gives 66, and 255 stops because 256 is no byte.
						ByteReplacement last = tableModel.getReplacement(rowCount - 1);
						int byteValue = last.getByteValue();
						if (byteValue >= 255) {
							return;
						}
						newByteCode = byteValue + 1;
					} else {
						// With a selection the proposal is one below the selected row's byte, for
						// example 66 gives 65, and 0 has no lower value.
						ByteReplacement current = tableModel.getReplacement(rowIndex);
						int byteValue = current.getByteValue();
						if (byteValue <= 0) {
							return;
						}
						newByteCode = byteValue - 1;
					}
				} else {
					newByteCode = 228;
				}
				// A null result means the dialog produced no replacement, and the table stays
				// unchanged.
				ByteReplacement repl = replacementEditor.editNewReplacement(panel, newByteCode);
				if (repl != null) {
					tableModel.addNewReplacement(repl);
				}
			}
		});
		removeButton = new JButton(LocalizedStringRepository.get("container.remove"));
		removeButton.setActionCommand("Remove");
		// Stays disabled until the selection listener sees a selected row, so Remove never runs
		// with index -1 from a fresh table.
		removeButton.setEnabled(false);
		removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				int index = selectionModel.getMaxSelectionIndex();
				tableModel.remove(index);
			}
		});
		ButtonStackBuilder buttonStackBuilder = new ButtonStackBuilder();
		buttonStackBuilder.addGridded(addButton);
		buttonStackBuilder.addRelatedGap();
		buttonStackBuilder.addGridded(removeButton);
		buttonStack = buttonStackBuilder.getPanel();

		mappingTable = new JTable(tableModel);
		selectionModel = mappingTable.getSelectionModel();
		selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		selectionModel.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events during a drag are skipped, and only the settled selection
				// toggles the button.
				if (e.getValueIsAdjusting()) {
					return;
				}
				int index = selectionModel.getMaxSelectionIndex();
				boolean selected = index >= 0;
				removeButton.setEnabled(selected);
			}
		});

		replacementEditor = new ReplacementEditor();

	}

	/** {@inheritDoc} */
	@Override
	public boolean hasChanged() {
		// Always reports a change, so any caller that checks this treats the editor as modified.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void initialize(ProcessScenario scenario, StreamStepConfig configuration) {
		// Any other StreamStepConfig subtype fails here with a ClassCastException.
		TranslationConfig config = (TranslationConfig) configuration;
		configName.setText(config.getName());
		configDescription.setText(config.getDescription());
		tableModel.init(config.getMappings());
	}

	/** {@inheritDoc} */
	@Override
	public void storeChanges(StreamStepConfig configuration) {
		TranslationConfig config = (TranslationConfig) configuration;
		config.setName(configName.getText());
		config.setDescription(configDescription.getText());
		// The table model's current mappings are set on the config as its mapping list.
		config.setMappings(tableModel.getMappings());
	}

}
