package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenarioReader;

import java.awt.Component;

/**
 * Swing editor for the config of a deserializer or serializer: initialize with the config, show
 * getComponent, and storeChanges writes the fields back into that config.
 */
public interface SerializationEditor
{
  void initialize(ProcessScenarioReader scenario, MessageSerializationConfig serializationConfig);

  Component getComponent();

  boolean hasChanged();

  void storeChanges() throws EpiBaseException;
}
