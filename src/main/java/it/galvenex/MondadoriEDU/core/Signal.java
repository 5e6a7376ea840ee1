/*
 * Message passed through SignalCenter: an integer resource id, a description used for logging, and
 * a payload whose shape each receiver defines.
 */
package it.galvenex.MondadoriEDU.core;

public class Signal {
	private Integer ID;
	private String description;
	private Object data;

	public Signal(Integer id, String Description, Object Data) {
		this.ID = id;
		this.description = Description;
		this.data = Data;
	}

	public Signal(Integer id, Object Data) {
		this.ID = id;
		// The two-argument form uses the resource string for the id as the description.
		this.description = MondadoriHelpers.getString(id);
		this.data = Data;
	}

	public Integer getID() {
		return this.ID;
	}

	public String getDescription() {
		return this.description;
	}

	public Object getData() {
		return this.data;
	}
}
