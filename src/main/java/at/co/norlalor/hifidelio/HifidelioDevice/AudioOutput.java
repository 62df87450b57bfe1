/*
 * Holds one audio output: its numeric id, display name and enabled flag. Config creates these from
 * the "outputs" JSON array, and Audio.outputsToJSONArray serializes them back.
 */
package at.co.norlalor.hifidelio.HifidelioDevice;

public class AudioOutput {

	private int outputId;
	private String outputName;
	/**
	 * Serialized as 1 when true and 0 when false, and parsed back by comparing against 1.
	 */
	private boolean outputEnabled;
	
	public AudioOutput(int outputId, String outputName, boolean outputEnabled) {
		super();
		this.outputId = outputId;
		this.outputName = outputName;
		this.outputEnabled = outputEnabled;
	}

	public int getOutputId() {
		return outputId;
	}

	public String getOutputName() {
		return outputName;
	}

	public boolean isOutputEnabled() {
		return outputEnabled;
	}
	
	public void setOutputId(int outputId) {
		this.outputId = outputId;
	}

	public void setOutputName(String outputName) {
		this.outputName = outputName;
	}

	public void setOutputEnabled(boolean outputEnabled) {
		this.outputEnabled = outputEnabled;
	}	
}
