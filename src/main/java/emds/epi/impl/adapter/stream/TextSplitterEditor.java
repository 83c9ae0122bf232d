/*
 * Swing form for a TextSplitterConfig, with fields for the start mark, end mark, separator and
 * buffer length. Each initialize call creates a fresh builder and fields, fills them from the
 * config, and resets the panel so getComponent builds it again. storeChanges copies the field text
 * back into that config, parsing and clamping the buffer length. The marks are stored exactly as
 * typed, and storeChanges does not check their literal syntax.
 */
package emds.epi.impl.adapter.stream;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.StreamSplitterConfig;
import emds.util.LocalizedStringRepository;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The TextSplitterEditor is the GUI editor for the configuration of the TextSplitter StreamSplitter
 * component.
 *  
 */
public class TextSplitterEditor implements StreamSplitterDisplay {

    private TextSplitterConfig config;
    private DefaultFormBuilder builder;

    private JPanel panel;
    
    private JTextField msgStartField;
    private JTextField msgEndField;
    private JTextField separatorField;
    private JTextField bufferLengthField;
    
  
    public void initialize(ProcessScenario scenario, StreamSplitterConfig configuration) {
      
        config = (TextSplitterConfig) configuration;
        // Dropping the old panel makes getComponent build one from the new builder; otherwise it
        // would return the panel of the previous configuration.
        panel = null;

        FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
        builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();
       
        // optional message start mark
        msgStartField = new JTextField(20);
        msgStartField.setText(config.getMsgStart());
       
        // optional message end mark
        msgEndField = new JTextField(20);
        msgEndField.setText(config.getMsgEnd());
        
        // optional message separator
        separatorField = new JTextField(20);
        separatorField.setText(config.getMsgSeparator());
        
        // buffer length
        bufferLengthField = new JTextField(10);
        // The buffer length is shown as decimal text and parsed back in storeChanges.
        String strBufLen = Integer.toString(config.getBufferLength());
        bufferLengthField.setText(strBufLen);
        
        JLabel startLabel = new JLabel(LocalizedStringRepository.get("description.message_start"));
        startLabel.setToolTipText("Optional message start mark");
        builder.append(startLabel, msgStartField);
        
        JLabel endLabel = new JLabel(LocalizedStringRepository.get("description.message_end"));
        endLabel.setToolTipText("Optional message end mark");
        builder.append(endLabel, msgEndField);
        
        JLabel separatorLabel = new JLabel(LocalizedStringRepository.get("description.message_separator"));
        separatorLabel.setToolTipText("Optional message separator text");
        builder.append(separatorLabel, separatorField);
        
        builder.append(LocalizedStringRepository.get("description.buffer_length"), bufferLengthField);
      }
    
      public Component getComponent()
      {
        // Built once per initialize; later calls return the same panel.
        if (panel == null)
        {
          panel = builder.getPanel();
        }
          
        return panel;
      }
    
      public boolean hasChanged()
      {
        // Always returns true, whatever the user edited.
        return true;
      }
    
     
      public void storeChanges() throws EpiBaseException
      {
          // Examples: " 2048 " gives 2048 after trimming; "abc" or an empty field falls back to
          // 1024; "100" or a negative number is raised to 256.
          String strBufLen = bufferLengthField.getText().trim();
          int bufferLen = 1024;
          try {
              bufferLen = Integer.parseInt(strBufLen);
          }
          catch (NumberFormatException e) {
              // Ignore, take default value
          }
          // Minimum size of buffer is 256 Byte 
          if (bufferLen < 256)
              bufferLen = 256;
          
          String msgStart = msgStartField.getText();
          String msgEnd = msgEndField.getText();
          // Empty text is stored as an empty mark; TextSplitterConfig.validate passes only if at
          // least one of the three marks is non-empty.
          String separator =  separatorField.getText();
          
          config.setBufferLength(bufferLen);
          config.setMsgStart(msgStart);
          config.setMsgEnd(msgEnd);
          config.setMsgSeparator(separator);
      }
}
