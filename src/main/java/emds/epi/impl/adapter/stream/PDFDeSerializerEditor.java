/*
 * Swing form for the two PDF deserializer options: initialize copies the config flags into two
 * check boxes, getComponent lays them out on its first call, and storeChanges writes the box
 * states back into the config passed to initialize. Each check box carries its own localized text
 * and spans the full row instead of sitting beside a label.
 */
package emds.epi.impl.adapter.stream;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.util.LocalizedStringRepository;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class PDFDeSerializerEditor implements SerializationEditor {
	
	private PDFDeSerializerConfig config;
	private DefaultFormBuilder builder;
	private JPanel panel;
	private JCheckBox oneElementPerPage;
	private JCheckBox adjustCharactersToXML;
		
	public PDFDeSerializerEditor() {
		// build default layout for dialog
		FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
		this.builder = new DefaultFormBuilder(layout);
		this.builder.setDefaultDialogBorder();		
		createComponents();
	}

	/**
	 * These helpers append to the shared builder, so they only take effect when called before
	 * getComponent builds the panel.
	 */
	public final void appendSeparator(String name) {
		this.builder.appendSeparator(name);
	}
	
	public void appendComponent(String name, Component component) {
		this.builder.append(name, component);
	}
	
	public void appendComponent(Component component) {
		// A span of 3 covers every column of the layout: label, gap and field.
		this.builder.append(component, 3);
	}
		
	public void createComponents() {
		this.oneElementPerPage = new JCheckBox(LocalizedStringRepository.get("container.create_one_element_per_page"));
		this.adjustCharactersToXML = new JCheckBox(LocalizedStringRepository.get("container.ensure_valid_XML_Characters"));
	}
		
	protected void layoutComponents() {
		this.appendComponent(this.oneElementPerPage);
		this.appendComponent(this.adjustCharactersToXML);
	}
	
	
	public Component getComponent() {
		if (this.panel == null) {
			layoutComponents();
			this.panel = this.builder.getPanel();
		}
		return this.panel;
	}
	
	@Override
	public boolean hasChanged() {
		return true;
	}

	public void initialize(ProcessScenarioReader scenario, MessageSerializationConfig config) {
		this.config = (PDFDeSerializerConfig) config;
		this.oneElementPerPage.setSelected(this.config.isCreateOneElementPerPage());
		this.adjustCharactersToXML.setSelected(this.config.isAdjustToXML10Characters());
	}

	@Override
	public void storeChanges() throws EpiBaseException {
		// initialize must have run first, because the config field is set only there.
		this.config.setCreateOneElementPerPage(this.oneElementPerPage.isSelected());
		this.config.setAdjustToXML10Characters(this.adjustCharactersToXML.isSelected());
	}
}
