/*
 * Talks to a Hifidelio device through HTTP POST requests to its cconf.php endpoint, each picking a
 * command with the com query parameter and mostly answered with JSON. Public request methods start
 * one background thread per call, store the parsed result in a field (conf, the shared static
 * system, firmwareVersion) and notify a Handler with a message code, after which callers read the
 * field through its getter. Firmware updating chains blocking private requests on a single thread:
 * version, start, poll status, install, poll again, reboot and wait. The static try-get helpers
 * turn absent or unconvertible JSON values into 0, false or empty strings.
 */
package at.co.norlalor.hifidelio.HifidelioDevice;

import android.os.Handler;
import android.util.Log;

import at.co.norlalor.hifidelio.Fragments.PlayerFragment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigCommands {
	/**
	 * Static, so one System result is shared by every instance and each successful requestSystem
	 * overwrites it; null until the first successful reply.
	 */
	private static System system = null;
	/**
	 * Failure text for the last firmware attempt, written by the install thread before
	 * FIRMWARE_INSTALL_FAILED is sent; static, so shared across instances.
	 */
	public static String message = "";
	/**
	 * Latest status from getFirmwareStatus, or "Waiting for reboot" just before rebooting; the
	 * polling loops stop on "Done", "Failed" or "false".
	 */
	public static String firmwareStatus = "";
	private String address, firmwareInstalled = "",
			firmwareVersion = "", firmwareStatusException = "", firmware = "";
	/**
	 * Only requestSystem reports through this handler; the other request methods take their own
	 * handler argument.
	 */
	private Handler handler;
	private Config conf;
	
	public ConfigCommands(Handler handler, String address) {
		this.handler = handler;
		this.address = address;
	}

	public void requestFirmwareVersion(final Handler handler) {
		// FIRMWARE_VERSION_RECEIVED is sent whether or not the request succeeded, so after a
		// failure getFirmwareVersion still returns the empty or earlier value.
		Thread firmwareVersionRequest = new Thread(new Runnable() {
			public void run() {
				waitForFirmwareVersion();
				handler.sendEmptyMessage(Hifidelio.FIRMWARE_VERSION_RECEIVED);
			}
		});
		firmwareVersionRequest.start();
	}
	
	public String getFirmwareVersion() {
		return firmwareVersion;
	}
	
	/**
	 * Sends HTTP POST request to Hifidelio to get the config
	 * @param handler the handler to receive info on the request
	 */
	public void requestConfig(final Handler handler) {
		Thread configRequest = new Thread(new Runnable() {
			public void run() {
				DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
				// The handler used below is the method's parameter, which shadows the field.
				HttpPost httppost = new HttpPost(address+"cconf.php?com=getConfig&format=json&lang=1");
				httppost.setHeader("Content-type", "application/json");

				InputStream inputStream = null;
				String response = "";

				try {
					HttpResponse httpResponse = httpclient.execute(httppost);
					HttpEntity entity = httpResponse.getEntity();
					inputStream = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
							"UTF-8"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}

					response = sb.toString();

					JSONObject confJSON = new JSONObject(response);
					// conf is replaced only after the whole reply has parsed; on any failure the
					// error is just logged, no message is sent, and conf keeps its previous value
					// (null if none ever arrived).
					conf = new Config(confJSON);

					handler.sendEmptyMessage(Hifidelio.CONFIG_RECEIVED);
				} catch (Exception e) {
					Log.e("ERR", String.valueOf(e.getMessage()));
				} finally {
					try {
						if (inputStream != null)
							inputStream.close();
					} catch (Exception e) {
					}
				}
			}
		});
		configRequest.start();
	}
	
	/**
	 * get the config
	 * @return the config, or null if none is available
	 */
	public Config getConfig() {
		return conf;
	}
	
	/**
	 * Sends HTTP POST request to Hifidelio to set the config
	 * @param config the config to set
	 */
	public void setConfig(final Config config) {
		Thread setConfigRequest = new Thread(new Runnable() {
			public void run() {
				// Runs on the worker thread, so a null config fails there and nothing is posted.
				JSONObject jObj = config.toJSON();
				
				DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
				HttpPost httppost = new HttpPost(address+"cconf.php?com=setConfig");
				httppost.setHeader("content-type", "application/json");
				StringEntity se = null;
				try {
					se = new StringEntity(jObj.toString());
				} catch (UnsupportedEncodingException e) {}

				httppost.setEntity(se);

				InputStream inputStream = null;
				String response = "";

				try {
					HttpResponse httpResponse = httpclient.execute(httppost);
					HttpEntity entity = httpResponse.getEntity();
					inputStream = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}

					// The reply is read to the end and discarded; no handler is notified on
					// success or failure.
					response = sb.toString();
				} catch (Exception e) {
					Log.e("ERROR", "no config");
				} finally {
					try {
						if (inputStream != null)
							inputStream.close();
					} catch (Exception e) {}
				}
			}
		});
		setConfigRequest.start();
	}
	
	/**
	 * Gets the Firmware and installs it
	 * @param handler The handler to receive info from the request
	 */
	public void getAndInstallFirmware(final Handler handler) {
		
		new Thread(new Runnable() {
			public void run() {
				// If the version request fails, 26 is sent and nothing else is requested.
				if(waitForFirmwareVersion()) {
					if(!getFirmware()) {
						message = "Error starting update!";
						handler.sendEmptyMessage(Hifidelio.FIRMWARE_INSTALL_FAILED);
					} else {
						// Polls every 900 ms, sending DIALOG_MESSAGE per round so the receiver can
						// show firmwareStatus; e.g. replies "Loading", "Loading", "Done" give two
						// messages and then leave the loop. A failed status request also ends it,
						// leaving the last status in place.
						while(getFirmwareStatus() && !firmwareStatus.equals("false") && !firmwareStatus.equals("Done") && !firmwareStatus.equals("Failed")) {
							handler.sendEmptyMessage(Hifidelio.DIALOG_MESSAGE);
							try {
								Thread.sleep(900);
							} catch (InterruptedException e) {
							}
						}
						
						// Any end state except "Failed", including "false" or a failed status
						// request, continues to the install step.
						if(firmwareStatus.equals("Failed")) { 
							message = firmwareStatusException; 
							// With an empty cause the final text becomes "Failed: Error loading
							// Firmware!".
							if(message.equals("")) message = "Error loading Firmware!";
							// Prefixed with the status, "Failed", as the status log shows it.
							message = firmwareStatus +": "+message;
							handler.sendEmptyMessage(Hifidelio.FIRMWARE_INSTALL_FAILED);
						} else {
							// Succeeds whenever the reply parses; its status goes to
							// firmwareInstalled and the following poll decides the outcome.
							if(!getFirmwareInstalled()) {
								message = "Unable getting Firmware installed!";
								handler.sendEmptyMessage(Hifidelio.FIRMWARE_INSTALL_FAILED);
							} else {
								while(getFirmwareStatus() && !firmwareStatus.equals("Done") && !firmwareStatus.equals("false") && !firmwareStatus.equals("Failed")) {
									handler.sendEmptyMessage(Hifidelio.DIALOG_MESSAGE);
									try {
										Thread.sleep(900);
									} catch (InterruptedException e) {
									}
								}
								
								// Anything other than "Done" is a failure here; the message is the
								// device's cause, or the default text when the cause is empty.
								if(!firmwareStatus.equals("Done")) {
									message = firmwareStatusException; 
									if(message.equals("")) message = "Error installing Firmware!";
									handler.sendEmptyMessage(Hifidelio.FIRMWARE_INSTALL_FAILED);
								} else {
									// Overwrites the device status so the next DIALOG_MESSAGE
									// shows the reboot wait.
									firmwareStatus = "Waiting for reboot";
									handler.sendEmptyMessage(Hifidelio.DIALOG_MESSAGE);
									PlayerFragment.hifidelio.reboot();
									// Blocks this thread until the device has gone away and come
									// back, so success is reported only after the restart.
									waitForReboot();
									handler.sendEmptyMessage(Hifidelio.FIRMWARE_INSTALL_SUCCESS);
								}
								
							}
						}
					}
				} else {
					message = "Unable getting Firmware version!";
					handler.sendEmptyMessage(Hifidelio.FIRMWARE_INSTALL_FAILED);
				}
			}
		}).start();
	}
	
	/**
	 * Queries availability repeatedly without pausing and returns only after the device has been
	 * seen unavailable once and then available; e.g. checks of up, down, down, up return on the
	 * last one.
	 */
	private void waitForReboot() {
		boolean powerOff = false;
		while(!powerOff || !hifidelioAvailable()) {
			if(!hifidelioAvailable()) powerOff = true;
		}
	}
	
	private boolean hifidelioAvailable() {
		return Hifidelio.isAvailable(address);
	}
	
	/**
	 * Asks the device to start fetching firmware; true only when the reply's "started" value is
	 * the string "true", false on any network or parse error.
	 */
	private boolean getFirmware() {
		Log.d("FIRMWARE", "getFirmware");
		DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
		HttpPost httppost = new HttpPost(address+"cconf.php?com=getFirmware&format=json&lang=1");
		httppost.setHeader("Content-type", "application/json");

		InputStream inputStream = null;
		String response = "";

		try {
			HttpResponse httpResponse = httpclient.execute(httppost);
			HttpEntity entity = httpResponse.getEntity();
			inputStream = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
					"UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			response = sb.toString();

			JSONObject data = new JSONObject(response);
			firmware = tryGetStringFromJSON(data, "started");
			return firmware.equals("true");
			
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) {
			}
		}						
	}
	
	/**
	 * Stores the reply's "status" and "cause" in the shared fields and returns true; on any
	 * network or parse error returns false and both keep their previous values.
	 */
	private boolean getFirmwareStatus() {
		Log.d("FIRMWARE", "getFirmwareStatus");
		DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
		HttpPost httppost = new HttpPost(address+"cconf.php?com=getFirmwareStatus&format=json&lang=1");
		httppost.setHeader("Content-type", "application/json");

		InputStream inputStream = null;
		String response = "";

		try {
			HttpResponse httpResponse = httpclient.execute(httppost);
			HttpEntity entity = httpResponse.getEntity();
			inputStream = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
					"UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			response = sb.toString();

			JSONObject data = new JSONObject(response);
			firmwareStatus = tryGetStringFromJSON(data, "status");
			firmwareStatusException = tryGetStringFromJSON(data, "cause");
			
			// Logs "Failed: cause" when a cause is given, otherwise just the status.
			String log = (firmwareStatusException.length() > 0)?firmwareStatus + ": " + firmwareStatusException:firmwareStatus;
			Log.d("FIRMWARE", log);
			return true;
			
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) {
			}
		}						
	}
	
	/**
	 * Returns true whenever the reply parses, whatever the returned status; false on any network
	 * or parse error.
	 */
	private boolean getFirmwareInstalled() {
		Log.d("FIRMWARE", "getFirmwareInstalled");
		DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
		HttpPost httppost = new HttpPost(address+"cconf.php?com=getFirmwareInstalled&format=json&lang=1");
		httppost.setHeader("Content-type", "application/json");

		InputStream inputStream = null;
		String response = "";

		try {
			HttpResponse httpResponse = httpclient.execute(httppost);
			HttpEntity entity = httpResponse.getEntity();
			inputStream = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
					"UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			response = sb.toString();

			JSONObject data = new JSONObject(response);
			firmwareInstalled = tryGetStringFromJSON(data, "status");
			
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) {
			}
		}						
		return true;
	}
	
	/**
	 * Sends HTTP POST request to Hifidelio to get the firmware version
	 * @return  true if it gets a response
	 */
	public boolean waitForFirmwareVersion() {
		Log.d("FIRMWARE", "getFirmwareVersion");
		DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
		HttpPost httppost = new HttpPost(address+"cconf.php?com=getFirmwareVersion&format=json&lang=1");
		httppost.setHeader("Content-type", "application/json");

		InputStream inputStream = null;
		String response = "";

		try {
			HttpResponse httpResponse = httpclient.execute(httppost);
			HttpEntity entity = httpResponse.getEntity();
			inputStream = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
					"UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			response = sb.toString();

			JSONObject data = new JSONObject(response);
			firmwareVersion = tryGetStringFromJSON(data, "version");
			
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) {
			}
		}						
		return true;
	}
	
	
	/**
	 * Sends HTTP POST request to Hifidelio to get the system. The system is then available from getSystem()
	 */
	public void requestSystem() {
		Thread systemRequest = new Thread(new Runnable() {
			public void run() {
				DefaultHttpClient httpclient = new DefaultHttpClient(
						new BasicHttpParams());
				HttpPost httppost = new HttpPost(address
						+ "cconf.php?com=getSystem&format=json&lang=1");
				httppost.setHeader("Content-type", "application/json");

				InputStream inputStream = null;
				String response = "";

				try {
					HttpResponse httpResponse = httpclient.execute(httppost);
					HttpEntity entity = httpResponse.getEntity();
					inputStream = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(inputStream, "UTF-8"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}

					response = sb.toString();

					// Drops any text before the first '{'; a reply with no '{' gives indexOf -1,
					// substring throws, and the catch below sends NO_SYSTEM.
					response = response.substring(response.indexOf('{'));
					JSONObject sysJSON = new JSONObject(response);

					double temp_cpu = tryGetDoubleFromJSON(sysJSON, "temp_cpu");
					double temp_brd = tryGetDoubleFromJSON(sysJSON, "temp_brd");
					int hardware_type = tryGetIntFromJSON(sysJSON,
							"hardware_type");
					String version = tryGetStringFromJSON(sysJSON, "version");
					String version_new = tryGetStringFromJSON(sysJSON,
							"version_new");
					String ip = tryGetStringFromJSON(sysJSON, "ip");
					long disk_free = tryGetLongFromJSON(sysJSON, "disk_free");
					long disk_music = tryGetLongFromJSON(sysJSON, "disk_music");
					long disk_system = tryGetLongFromJSON(sysJSON, "disk_system");
					long disk_data = tryGetLongFromJSON(sysJSON, "disk_data");
					String serialnumber = tryGetStringFromJSON(sysJSON, "serialnumber");

					int artists = tryGetIntFromJSON(sysJSON, "artists");
					int albums = tryGetIntFromJSON(sysJSON, "albums");
					int songs = tryGetIntFromJSON(sysJSON, "songs");
					int uptime = tryGetIntFromJSON(sysJSON, "uptime");
					int playtime = tryGetIntFromJSON(sysJSON, "playtime");
					int db_playtime = tryGetIntFromJSON(sysJSON, "db_playtime");
					long db_update = tryGetLongFromJSON(sysJSON, "db_update");
					
					// Fields absent from the reply arrive here as 0, 0.0 or "" from the try-get
					// helpers.
					system = new System(temp_cpu, temp_brd, hardware_type,
							version, version_new, ip, disk_free, disk_music,
							disk_system, disk_data, serialnumber, artists,
							albums, songs, uptime, playtime, db_playtime,
							db_update);

					handler.sendEmptyMessage(Hifidelio.SYSTEM_RECEIVED);
				} catch (Exception e) {
					Log.e("ERROR", String.valueOf(e.getMessage()));
					// Any failure leaves system at its previous value.
					handler.sendEmptyMessage(Hifidelio.NO_SYSTEM);
				} finally {
					try {
						if (inputStream != null)
							inputStream.close();
					} catch (Exception e) {
					}
				}
			}
		});
		systemRequest.start();
	}

	/**
	 * Get the system info
	 * @return System the system object
	 */
	public System getSystem() {
		return system;
	}

	public void setAudio(String[] audioConfigs) {}
	
	/**
	 * Gets an int out of a JSONObject
	 * @param obj the JSONObject
	 * @param name the identifier
	 * @return the int value, or 0
	 */
	public static int tryGetIntFromJSON(JSONObject obj, String name) {
		// A missing or non-numeric key gives 0, which callers cannot tell from a real 0.
		int i = 0;
		try {
			i = obj.getInt(name);
		} catch (JSONException e) {
		}
		return i;
	}

	/**
	 * Gets a double out of a JSONObject
	 * @param obj the JSONObject
	 * @param name the identifier
	 * @return the double value, or 0.0
	 */
	public static double tryGetDoubleFromJSON(JSONObject obj, String name) {
		double d = 0.0;
		try {
			d = obj.getDouble(name);
		} catch (JSONException e) {
		}
		return d;
	}

	/**
	 * Gets a long out of a JSONObject
	 * @param obj the JSONObject
	 * @param name the identifier
	 * @return the long value, or 0
	 */
	public static long tryGetLongFromJSON(JSONObject obj, String name) {
		long l = 0;
		try {
			l = obj.getLong(name);
		} catch (JSONException e) {
		}
		return l;
	}

	/**
	 * Gets a String out of a JSONObject, removes backslashes
	 * @param obj the JSONObject
	 * @param name the identifier
	 * @return the String value, or ""
	 */
	public static String tryGetStringFromJSON(JSONObject obj, String name) {
		String s = "";
		try {
			// The Java literal is the regex \\, which matches one backslash, so every backslash is
			// removed: a\b becomes ab. A missing key leaves s empty.
			s = obj.getString(name).replaceAll("\\\\", "");
		} catch (JSONException e) {
		}
		return s;
	}

	/**
	 * Gets a Boolean out of a JSONObject
	 * @param obj the JSONObject
	 * @param name the identifier
	 * @return the Boolean value, or false
	 */
	public static Boolean tryGetBooleanFromJSON(JSONObject obj, String name) {
		// Always returns a non-null Boolean, false when the key is missing or not a boolean.
		Boolean b;
		try {
			b = obj.getBoolean(name);
		} catch (JSONException e) {
			b = false;
		}
		return b;
	}
}
