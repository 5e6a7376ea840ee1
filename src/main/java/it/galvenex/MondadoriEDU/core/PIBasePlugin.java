/*
 * Base plugin that names itself by its runtime class and registers itself with the shared signal
 * center.
 */
package it.galvenex.MondadoriEDU.core;

public abstract class PIBasePlugin implements IPlugin {

  @Override
  public String getName() {
	return this.getClass().getName();
  }

  public void registerAsPlugin() {
	SignalCenter.getInstance().registerPlugin(this);
  }

}
