/*
 * Parses the flat configuration JSON from the device into three sections, General, Audio and
 * Network, and writes them back in the same flat form. The constructor reads each scalar key
 * through ConfigCommands helpers, parses the "zone" and "outputs" arrays separately, and builds
 * the three section objects last. toJSON reverses this, reading from whatever section objects are
 * currently set, including ones replaced through the setters.
 */
package at.co.norlalor.hifidelio.HifidelioDevice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {

	private General general;
	private Audio audio;
	private Network network;

	/**
	 * Keys are read one by one into locals so each section object can be built at the end with all
	 * of its values. A malformed "zone" or "outputs" array is caught and logged, and the rest of
	 * the object is still parsed.
	 */
	public Config(JSONObject obj) {
		ArrayList<AudioOutput> audioOutput = new ArrayList<>();
		// Stays an empty array if "zone" is missing or not an array, so General always receives a
		// non-null array.
		String[] zone = {};

		boolean autoplaycd, automount, sharewr, lan, bluetooth;
		String db, musicshare, musicuser, musicpass, conv_music, conv_audiobook, conv_radioplay, hostname, description, myzone, lanmode, lanaddress, lanmask, langw, landns, wlan, wlanmode, essid, key, wpa, country, stessid, stkey;
		int channel;
		boolean devFirmware;

		
		autoplaycd = ConfigCommands.tryGetBooleanFromJSON(obj, "autoplaycd");
		automount = ConfigCommands.tryGetBooleanFromJSON(obj, "automount");
		sharewr = ConfigCommands.tryGetBooleanFromJSON(obj, "sharewr");
		lan = ConfigCommands.tryGetBooleanFromJSON(obj, "lan");
		bluetooth = ConfigCommands.tryGetBooleanFromJSON(obj, "bluetooth");

		db = ConfigCommands.tryGetStringFromJSON(obj, "db");
		musicshare = ConfigCommands.tryGetStringFromJSON(obj, "musicshare");
		musicuser = ConfigCommands.tryGetStringFromJSON(obj, "musicuser");
		musicpass = ConfigCommands.tryGetStringFromJSON(obj, "musicpass");

		conv_music = ConfigCommands.tryGetStringFromJSON(obj, "conv_music");
		conv_audiobook = ConfigCommands.tryGetStringFromJSON(obj, "conv_audiobook");
		conv_radioplay = ConfigCommands.tryGetStringFromJSON(obj, "conv_radioplay");

		devFirmware = ConfigCommands.tryGetBooleanFromJSON(obj, "dev_firmware");
		hostname = ConfigCommands.tryGetStringFromJSON(obj, "hostname");
		description = ConfigCommands.tryGetStringFromJSON(obj, "description");
		myzone = ConfigCommands.tryGetStringFromJSON(obj, "myzone");

		lanmode = ConfigCommands.tryGetStringFromJSON(obj, "lanmode");
		lanaddress = ConfigCommands.tryGetStringFromJSON(obj, "lanaddress");
		lanmask = ConfigCommands.tryGetStringFromJSON(obj, "lanmask");
		langw = ConfigCommands.tryGetStringFromJSON(obj, "langw");
		landns = ConfigCommands.tryGetStringFromJSON(obj, "landns");
		wlan = ConfigCommands.tryGetStringFromJSON(obj, "wlan");
		wlanmode = ConfigCommands.tryGetStringFromJSON(obj, "wlanmode");
		essid = ConfigCommands.tryGetStringFromJSON(obj, "essid");
		key = ConfigCommands.tryGetStringFromJSON(obj, "key");

		country = ConfigCommands.tryGetStringFromJSON(obj, "country");
		stessid = ConfigCommands.tryGetStringFromJSON(obj, "stessid");
		stkey = ConfigCommands.tryGetStringFromJSON(obj, "stkey");
		try {
			JSONArray arrZone = obj.getJSONArray("zone");
			// The array is sized up front. If reading an element throws, for example at index 2 of
			// 4, the slots from there onward stay null.
			zone = new String[arrZone.length()];
			for (int i = 0; i < arrZone.length(); i++) {
				zone[i] = arrZone.getString(i);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			JSONArray arrOutputs = obj.getJSONArray("outputs");
			// If an element fails partway through, the outputs parsed before it are kept and the
			// rest are skipped.
			audioOutput = new ArrayList<>();
			for (int i = 0; i < arrOutputs.length(); i++) {
				JSONObject arrObj = arrOutputs.getJSONObject(i);
				// Any "outputenabled" value other than 1 becomes disabled, so 0 and 2 both give
				// false.
				audioOutput.add(new AudioOutput(ConfigCommands.tryGetIntFromJSON(arrObj, "outputid"), ConfigCommands.tryGetStringFromJSON(
						arrObj, "outputname"), ConfigCommands.tryGetIntFromJSON(arrObj, "outputenabled") == 1));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		wpa = ConfigCommands.tryGetStringFromJSON(obj, "wpa");
		channel = ConfigCommands.tryGetIntFromJSON(obj, "channel");
		// Network receives lan, wlan, bluetooth and the station fields in this positional order,
		// which must match its constructor's parameter order.
		network = new Network(lan, lanmode, lanaddress, lanmask, langw, landns, wlan, bluetooth, wlanmode, essid, key, wpa, country, channel,
				stessid, stkey);
		general = new General(hostname, description, myzone, zone, devFirmware);
		audio = new Audio(autoplaycd, automount, sharewr, db, musicshare, musicuser, musicpass, audioOutput, conv_music, conv_audiobook,
				conv_radioplay);
	}

	public General getGeneral() {
		return general;
	}

	public void setGeneral(General general) {
		this.general = general;
	}

	public Audio getAudio() {
		return audio;
	}

	public void setAudio(Audio audio) {
		this.audio = audio;
	}

	public Network getNetwork() {
		return network;
	}

	public void setNetwork(Network network) {
		this.network = network;
	}

	/**
	 * Writes back the same keys the constructor reads, except "zone". general, audio
	 * and network must be non-null. If a put fails, the keys after it are missing from the
	 * returned object.
	 */
	public JSONObject toJSON() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("autoplaycd", audio.isAutoplaycd());
			jObj.put("automount", audio.isAutomount());
			// Unlike autoplaycd and automount, sharewr is written as the string "true" or "false"
			// rather than a JSON boolean. dev_firmware below is written the same way.
			jObj.put("sharewr", audio.isSharewr()+"");
			jObj.put("db", audio.getDb());
			jObj.put("musicshare", audio.getMusicshare());
			jObj.put("musicuser", audio.getMusicuser());
			jObj.put("musicpass", audio.getMusicpass());
			// Outputs use Audio's array format with 1 or 0 enabled flags, the same shape the
			// constructor parses.
			jObj.put("outputs", audio.outputsToJSONArray());
			jObj.put("conv_audiobook", audio.getConvAudiobook());
			jObj.put("conv_radioplay", audio.getConvRadioplay());
			jObj.put("conv_music", audio.getConvMusic());

			jObj.put("lan", network.isLan());
			jObj.put("lanmode", network.getLanmode());
			jObj.put("lanaddress", network.getLanaddress());
			jObj.put("lanmask", network.getLanmask());
			jObj.put("langw", network.getLangw());
			jObj.put("landns", network.getLandns());
			jObj.put("wlan", network.getWlan());
			jObj.put("bluetooth", network.isBluetooth());
			jObj.put("wlanmode", network.getWlanmode());
			jObj.put("essid", network.getEssid());
			jObj.put("key", network.getKey());
			jObj.put("wpa", network.getWpa());
			jObj.put("country", network.getCountry());
			// Written as a JSON number, matching the int read by the constructor.
			jObj.put("channel", network.getChannel());
			jObj.put("stessid", network.getStessid());
			jObj.put("stkey", network.getStkey());

			jObj.put("dev_firmware", general.isDevFirmware() ? "true" : "false");
			jObj.put("hostname", general.getHostname());
			jObj.put("description", general.getDescription());
			jObj.put("myzone", general.getMyzone());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jObj;
	}

}
