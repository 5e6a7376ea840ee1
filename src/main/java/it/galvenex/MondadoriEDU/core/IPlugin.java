package it.galvenex.MondadoriEDU.core;

/* 
 * This is the contract needed for an object to be treated as a plugin
 */
public interface IPlugin {
	
	/**
	 * The name of the plugin
	 */
	public String getName();
	
	/**
	 * The central method of communication to listen for messages from another plugin
	 */
	public Object processSignals(IPlugin sender, Signal sig);
			
}
