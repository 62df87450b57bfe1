/*
 * Holds the device's audio settings: CD and mount flags, share credentials, conversion settings
 * and the list of audio outputs. Config fills it from the parsed device JSON and reads it back in
 * Config.toJSON. outputsToJSONArray turns the output list into the "outputs" array format that
 * Config's constructor parses, writing the enabled flag as 1 or 0. Setters only change this object
 * in memory; nothing here sends them to the device.
 */
package at.co.norlalor.hifidelio.HifidelioDevice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Audio {

	/**
	 * These flags are written back by Config.toJSON under the keys "autoplaycd", "automount" and
	 * "sharewr".
	 */
	private boolean autoplaycd, automount, sharewr;

	private String db, musicshare, musicuser, musicpass,

	convMusic, convAudiobook, convRadioplay;

	/**
	 * The constructor and setAudioOutputs store the caller's list reference as is. Changes the
	 * caller makes to that list later show up here and in outputsToJSONArray.
	 */
	private ArrayList<AudioOutput> audioOutputs;
	

	public Audio(boolean autoplaycd, boolean automount, boolean sharewr,
			String db, String musicshare, String musicuser, String musicpass,
			ArrayList<AudioOutput> audioOutputs, String convMusic,
			String convAudiobook, String convRadioplay) {
		super();
		this.autoplaycd = autoplaycd;
		this.automount = automount;
		this.sharewr = sharewr;
		this.db = db;
		this.musicshare = musicshare;
		this.musicuser = musicuser;
		this.musicpass = musicpass;
		this.audioOutputs = audioOutputs;
		this.convMusic = convMusic;
		this.convAudiobook = convAudiobook;
		this.convRadioplay = convRadioplay;		
	}

	public void setAutoplaycd(boolean autoplaycd) {
		this.autoplaycd = autoplaycd;
	}
	
	public void setAutomount(boolean automount) {
		this.automount = automount;
	}

	public void setSharewr(boolean sharewr) {
		this.sharewr = sharewr;
	}

	public void setDb(String db) {
		this.db = db;
	}

	public void setMusicshare(String musicshare) {
		this.musicshare = musicshare;
	}

	public void setMusicuser(String musicuser) {
		this.musicuser = musicuser;
	}

	public void setMusicpass(String musicpass) {
		this.musicpass = musicpass;
	}

	public void setAudioOutputs(ArrayList<AudioOutput> audioOutputs) {
		this.audioOutputs = audioOutputs;
	}

	public void setConvMusic(String convMusic) {
		this.convMusic = convMusic;
	}

	public void setConvAudiobook(String convAudiobook) {
		this.convAudiobook = convAudiobook;
	}

	public void setConvRadioplay(String convRadioplay) {
		this.convRadioplay = convRadioplay;
	}

	public boolean isAutoplaycd() {
		return autoplaycd;
	}
	
	public boolean isAutomount() {
		return automount;
	}

	public boolean isSharewr() {
		return sharewr;
	}

	public String getDb() {
		return db;
	}

	public String getMusicshare() {
		return musicshare;
	}

	public String getMusicuser() {
		return musicuser;
	}

	public String getMusicpass() {
		return musicpass;
	}

	public ArrayList<AudioOutput> getAudioOutputs() {
		return audioOutputs;
	}

	public String getConvMusic() {
		return convMusic;
	}

	public String getConvAudiobook() {
		return convAudiobook;
	}

	public String getConvRadioplay() {
		return convRadioplay;
	}
	
	/**
	 * Builds one object per output, in list order, with keys "outputid", "outputname" and
	 * "outputenabled". An enabled output gives 1, otherwise 0, which matches Config's check of
	 * outputenabled == 1. An empty list gives an empty array, and a null list throws at the loop.
	 */
	public JSONArray outputsToJSONArray(){
		JSONArray jArr = new JSONArray();
		for (AudioOutput out : audioOutputs) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("outputid", out.getOutputId());
				obj.put("outputname", out.getOutputName());
				if (out.isOutputEnabled()) {
					obj.put("outputenabled", 1);
				} else {
					obj.put("outputenabled", 0);
				}
				// The object is added only after all three puts succeed. If a put throws, the
				// catch below drops that output and the loop continues with the next one.
				jArr.put(obj);
			} catch (JSONException e) {
			}
		}
		return jArr;
	}

}
