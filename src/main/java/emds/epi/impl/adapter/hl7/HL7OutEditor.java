/*
 * Builds a Swing form for editing an HL7OutConfig and moves values between the form and that
 * config. The constructor creates the form builder and all controls, and getComponent lays them
 * out on its first call and then keeps returning the same panel. initialize must run before
 * storeChanges, since it supplies the config and scenario id that storeChanges writes to and
 * validates with. Modes are compared by identity against the MODE_ constants, so the combo boxes
 * must hold those same String objects.
 */
package emds.epi.impl.adapter.hl7;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.impl.adapter.stream.SerializationEditor;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEncodingBox;
import emds.util.swing.JStringComboBox;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class HL7OutEditor implements SerializationEditor {

  private HL7OutConfig config;
  
  private DefaultFormBuilder builder;
  
  private JPanel panel;

  /**
   * Holds MODE_DYNAMIC, MODE_STRICT and MODE_LAX at indexes 0, 1 and 2; setEnabledTypePattern1
   * relies on index 0 being dynamic.
   */
  private JComboBox parseMode;
  
  private JCheckBox checkSegmentOrderBox;
  
  private JTextField typePattern1, typePattern2;
  
  private JEncodingBox encodingBox;
  
  private JFormattedTextField nameLength;
  
  /**
   * typeLookupMode1's index equals the primary lookup mode; typeLookupMode2 has an extra first
   * entry, so its index is the alternate mode plus one.
   */
  private JStringComboBox checkNameChars, checkNameLen, typeLookupMode1, typeLookupMode2;
  
  /**
   * Set in initialize and passed to the type lookup factory when storeChanges validates the
   * patterns.
   */
  private String scenarioIdentifier;
  
  private JCheckBox ignoreFormattingBox, ignoreLocalEscapesBox, ignoreHexSequencesBox, ignoreDelimitersIfPossible;
  
  /**
   * The labels are fetched once when the class loads; the same objects are later compared with ==
   * against combo selections.
   */
  static final String
  
  MODE_DYNAMIC  = LocalizedStringRepository.get("description.dynamic_(create_message_structure_dynamically)"),
  MODE_STRICT   = LocalizedStringRepository.get("description.type_(use_internal_message_type_for_serialization)"),
  MODE_LAX      = LocalizedStringRepository.get("description.lax_(use_internal_message_type_when_possible)"),
  
  MODE_NAMELEN_DEFAULT = LocalizedStringRepository.get("description.default(length_of_segmentname_=_3_)"),
  MODE_NAMELEN_CHECK   = LocalizedStringRepository.get("description.user_definied_limit_for_segment_name_length"),
  
  MODE_NAMECHAR_DISABLED = LocalizedStringRepository.get("description.disabled"),
  MODE_NAMECHAR_CHECK    = LocalizedStringRepository.get("description.allow_z-segments_without_length_restriction"),
  
  MODE_LOOKUP_NN = LocalizedStringRepository.get("description.MODE_MESSAGE_TYPE_LOOKUP_NN"),
  MODE_LOOKUP_0  = LocalizedStringRepository.get("description.MODE_MESSAGE_TYPE_LOOKUP_0"),
  MODE_LOOKUP_1  = LocalizedStringRepository.get("description.MODE_MESSAGE_TYPE_LOOKUP_1"),
  MODE_LOOKUP_2  = LocalizedStringRepository.get("description.MODE_MESSAGE_TYPE_LOOKUP_2");
  
  
  /**
   * Label column right-aligned, a 4dlu gap, then a growing field column; rows are added one by one
   * as components are appended.
   */
  public HL7OutEditor() {
    //Creating the layout
    FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", "");

    //Creating the layout-builder
    this.builder = new DefaultFormBuilder(layout);
    this.builder.setDefaultDialogBorder();
    
    // Controls exist from here on, but they are placed in the form only when getComponent first
    // runs.
    this.createComponents();
  }
  
  /**
   * Appends a separator component to the panel.
   * 
   * @param title the title to show.
   */
  public final void appendSeparator(final String title) {
    this.builder.appendSeparator(title);
  }
  
  /**
   * Appends an component to the panel.
   * 
   * @param title the of content included.
   * @param component the component to use.
   */
  public void appendComponent(final String title, final Component component) {
    this.builder.append(title, component);
  }
  
  /**
   * Appends an component to the panel.
   * 
   * @param component the component to use.
   */
  public void appendComponent(final Component component) {
    // Spans three columns so the component covers the label, gap and field columns.
    this.builder.append(component, 3);
  }
  
  /**
   * Creates the components and registers their listeners.
   */
  public void createComponents()
  {
    NumberFormat numberFormat = NumberFormat.getIntegerInstance(); 
    this.parseMode      = new JComboBox(new String[] {MODE_DYNAMIC, MODE_STRICT, MODE_LAX});
    this.checkSegmentOrderBox = new JCheckBox();
    this.typePattern1   = new JTextField(20);
    this.typePattern1.setToolTipText(LocalizedStringRepository.get("description.pattern_for_message_type"));
    this.typePattern2   = new JTextField(20);
    this.typePattern2.setToolTipText(LocalizedStringRepository.get("description.pattern_for_message_type"));
    this.encodingBox    = new JEncodingBox();
    this.nameLength     = new JFormattedTextField(numberFormat);
    this.checkNameChars = new JStringComboBox(new String[] { MODE_NAMECHAR_DISABLED, MODE_NAMECHAR_CHECK });
    this.checkNameLen   = new JStringComboBox(new String[] { MODE_NAMELEN_DEFAULT, MODE_NAMELEN_CHECK });
    this.typeLookupMode1 = new JStringComboBox(new String[] { MODE_LOOKUP_0, MODE_LOOKUP_1, MODE_LOOKUP_2 });
    this.typeLookupMode2 = new JStringComboBox(new String[] { MODE_LOOKUP_NN, MODE_LOOKUP_0, MODE_LOOKUP_1, MODE_LOOKUP_2 });
    
    // The alternate pattern is editable only when an entry other than the first (the NN mode) is
    // selected.
    this.typeLookupMode2.addItemListener(new ItemListener() {
      public void itemStateChanged(final ItemEvent event) {
        if (event.getStateChange() == ItemEvent.SELECTED) 
          typePattern2.setEditable(typeLookupMode2.getSelectedIndex() > 0);
      }
    });
    
    // Keeps the limit field usable only while the length check yields true.
    this.checkNameLen.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent arg0) {
        nameLength.setEnabled(checkNameLen.getBooleanVal());
      }
    });
    
    this.ignoreFormattingBox = new JCheckBox(LocalizedStringRepository.get("serializer.like_formatting_example"));
    this.ignoreLocalEscapesBox = new JCheckBox(LocalizedStringRepository.get("serializer.content_between_escZ_and_esc"));
    this.ignoreHexSequencesBox = new JCheckBox(LocalizedStringRepository.get("serializer.content_between_escX_and_esc"));
    this.ignoreDelimitersIfPossible = new JCheckBox(LocalizedStringRepository.get("serializer.delimiters_in_simplefields"));
    
    // onParseModeChanged runs only on selection, while the primary pattern's enabled state is also
    // updated on deselection events.
    this.parseMode.addItemListener(new ItemListener() {
      public void itemStateChanged(final ItemEvent event) {
        if (event.getStateChange() == ItemEvent.SELECTED) 
          onParseModeChanged();
        setEnabledTypePattern1(parseMode.getSelectedIndex());
      }
    });
  }
  
  private void onParseModeChanged() {
    Object selectedMode = this.parseMode.getSelectedItem(); 
    // Identity compare: the delimiter box is usable only in strict mode, and the segment order box
    // in every mode but dynamic.
    this.ignoreDelimitersIfPossible.setEnabled(selectedMode == MODE_STRICT);
    this.checkSegmentOrderBox.setEnabled(selectedMode != MODE_DYNAMIC);
  }
  
  /** Defines the default layout used for the editor. */
  protected void layoutComponents()
  {
    // The order of these calls is the row order of the form; each separator opens a section.
    this.appendSeparator(LocalizedStringRepository.get("serializer.settings"));
    this.appendComponent(LocalizedStringRepository.get("description.mode"), this.parseMode);
    this.appendComponent(LocalizedStringRepository.get("description.check_segment_order"), this.checkSegmentOrderBox);
    this.appendComponent(LocalizedStringRepository.get("description.encoding"), this.encodingBox);
    
    this.appendSeparator(LocalizedStringRepository.get("description.messagetype.primary"));
    this.appendComponent(LocalizedStringRepository.get("description.messagetype.lookupmode"), this.typeLookupMode1);
    this.appendComponent(LocalizedStringRepository.get("description.type_lookup"), this.typePattern1);
    
    this.appendSeparator(LocalizedStringRepository.get("description.messagetype.alternative"));
    this.appendComponent(LocalizedStringRepository.get("description.messagetype.lookupmode"), this.typeLookupMode2);
    this.appendComponent(LocalizedStringRepository.get("description.type_lookup"), this.typePattern2);
    
    this.appendSeparator(LocalizedStringRepository.get("description.segmentname-identification"));
    this.appendComponent(LocalizedStringRepository.get("description.length"), this.checkNameLen);
    this.appendComponent(LocalizedStringRepository.get("description.limit"), this.nameLength);
    this.appendComponent(LocalizedStringRepository.get("description.characters"), this.checkNameChars);
    
    this.appendSeparator(LocalizedStringRepository.get("serializer.sequences_to_ignore_(dont_escape_the_escape_symbol)"));
    
    this.appendComponent(LocalizedStringRepository.get("serializer.formatting_sequences"), this.ignoreFormattingBox);
    this.appendComponent(LocalizedStringRepository.get("serializer.locally_defined_escape"), this.ignoreLocalEscapesBox);
    this.appendComponent(LocalizedStringRepository.get("serializer.hexadecimal_data"), this.ignoreHexSequencesBox);
    this.appendComponent(LocalizedStringRepository.get("serializer.delimiter"), this.ignoreDelimitersIfPossible);
  }
  
  public Component getComponent() {
    // Layout runs once; running layoutComponents again would append a second copy of every row to
    // the builder.
    if (this.panel == null) {
      this.layoutComponents();
      this.panel = this.builder.getPanel();
    }
    return this.panel;
  }
  
  public boolean hasChanged() {
    return true;
  }
  
  public Object getMode() {
    // Dynamic is checked first, so a config with both dynamic and lax set shows as dynamic.
    if (this.config.isDynamic())
      return MODE_DYNAMIC;
    else if (this.config.isLax())
      return MODE_LAX;
    return MODE_STRICT;
  }
  
  public void setEnabledTypePattern1(final int parsModeSelectedIndex){
    // Index 0 is dynamic mode, in which the primary type pattern is disabled.
    if(parsModeSelectedIndex==0)
      this.typePattern1.setEnabled(false);
    else 
      this.typePattern1.setEnabled(true);
  }

  public void initialize(final ProcessScenarioReader scenario, final MessageSerializationConfig serializationConfig) {
    this.config = (HL7OutConfig) serializationConfig;
    this.scenarioIdentifier = scenario.getUnqiueID();
    this.parseMode.setSelectedItem(this.getMode());
    // Applied directly because setSelectedItem fires no item event when the mode is already
    // selected.
    this.setEnabledTypePattern1(this.parseMode.getSelectedIndex());
    this.onParseModeChanged();
    this.checkSegmentOrderBox.setSelected(this.config.isCheckSegmentOrder());
    this.typePattern1.setText(this.config.getMessageTypePattern());
    // The stored mode is used as an index; a value outside 0 to 2 makes setSelectedIndex throw
    // IllegalArgumentException.
    this.typeLookupMode1.setSelectedIndex(this.config.getPimaryMessageLookupMode());
    this.typePattern2.setText(this.config.getAlternateMessageTypePattern());
    // Example: no alternate pattern gives -1, so index 0 is selected and the pattern field is
    // read-only; mode 2 with a pattern gives index 3.
    int typeLookupModeIndex = this.config.getAlternateMessageLookupMode() + 1; 
    this.typeLookupMode2.setSelectedIndex(typeLookupModeIndex);
    this.typePattern2.setEditable(typeLookupModeIndex > 0);
    this.encodingBox.setSelectedItem(this.config.getEncoding());
    this.checkNameLen.selectByBoolean(this.config.isCheckNameLen());
    this.checkNameChars.selectByBoolean(this.config.isCheckNameChars());
    this.nameLength.setValue(this.config.getMaxSegmentNameLen());
    this.nameLength.setEnabled(this.config.isCheckNameLen());
    List<String> toIgnore = this.config.getSequencesToIgnore();
    // Only the marker entries are checked: "H" for the formatting group, "Z*" and "X*" for the
    // other two boxes.
    this.ignoreFormattingBox.setSelected(toIgnore.contains("H"));
    this.ignoreLocalEscapesBox.setSelected(toIgnore.contains("Z*"));
    this.ignoreHexSequencesBox.setSelected(toIgnore.contains("X*"));
    this.ignoreDelimitersIfPossible.setSelected(this.config.isWriteDelimitersWithoutEscaping());
  }
  
  /**
   * If the lookup factory throws, nothing below runs and the config keeps all its previous values.
   */
  public void storeChanges() throws EpiBaseException {
    
    // validates the edited patterns before they are stored
    MessageTypeLookupFactory.createTypeLookupFromConfiguration(this.scenarioIdentifier,
                                                               this.typeLookupMode1.getSelectedIndex(),
                                                               this.typePattern1.getText(),
                                                               this.typeLookupMode2.getSelectedIndex() - 1,
                                                               this.typePattern2.getText());
    
    // Identity compare; strict mode leaves both dynamic and lax false.
    this.config.setDynamic(this.parseMode.getSelectedItem() == MODE_DYNAMIC);
    this.config.setLax(this.parseMode.getSelectedItem() == MODE_LAX);
    this.config.setCheckSegmentOrder(this.checkSegmentOrderBox.isSelected());
    
    this.config.setMessageTypePattern(this.typePattern1.getText());
    this.config.setPimaryMessageLookupMode(this.typeLookupMode1.getSelectedIndex());
    this.config.setAlternateMessageTypePattern(this.typePattern2.getText());
    // Reverses the +1 from initialize, so the first entry is stored as -1.
    this.config.setAlternateMessageLookupMode(this.typeLookupMode2.getSelectedIndex() - 1);
    
    this.config.setEncoding((String) this.encodingBox.getSelectedItem());
    
    this.config.setCheckNameChars(this.checkNameChars.getBooleanVal());
    this.config.setCheckNameLen(this.checkNameLen.getBooleanVal());
    
    // The integer NumberFormat yields a Number, whose intValue is stored; entering 4 stores 4.
    Number value = (Number) this.nameLength.getValue();
    this.config.setMaxSegmentNameLen(value.intValue());
    
    // Built afresh on each store, so unticked boxes drop their entries; with nothing ticked an
    // empty list is stored rather than null.
    List<String> sequencesToIgnore = new ArrayList<String>();
    if (this.ignoreFormattingBox.isSelected())
      sequencesToIgnore.addAll(Arrays.asList(new String[] { "H", "N", ".ce", ".fi", ".nf", ".sp*", ".in*", ".ti*", ".sk*" }));
    if (this.ignoreLocalEscapesBox.isSelected())
      sequencesToIgnore.add("Z*");
    if (this.ignoreHexSequencesBox.isSelected())
      sequencesToIgnore.add("X*");
    // Written whatever the mode, even though the box is only enabled in strict mode.
    this.config.setWriteDelimitersWithoutEscaping(this.ignoreDelimitersIfPossible.isSelected());
    this.config.setSequencesToIgnore(sequencesToIgnore);
  }
  
}
