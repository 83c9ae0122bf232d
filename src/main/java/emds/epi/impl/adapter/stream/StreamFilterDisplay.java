package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.StreamStepConfig;

import java.awt.Component;

/**
 * Swing editor for the config of a stream filter step: initialize with the config, show
 * getComponent, and storeChanges writes the fields into the config it is given.
 */
public interface StreamFilterDisplay
{
  void initialize(ProcessScenario scenario, StreamStepConfig configuration);

  Component getComponent();

  boolean hasChanged();

  void storeChanges(StreamStepConfig configuration) throws EpiBaseException;
}
