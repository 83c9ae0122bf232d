package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.StreamSplitterConfig;

import java.awt.Component;

/**
 * Swing editor for the config of a stream splitter: initialize with the config, show
 * getComponent, and storeChanges writes the fields back into that config.
 */
public interface StreamSplitterDisplay
{
  void initialize(ProcessScenario scenario, StreamSplitterConfig configuration);

  Component getComponent();

  boolean hasChanged();

  void storeChanges() throws EpiBaseException;
}
