/*
 * Sends player, queue, playlist, library and disk commands to one device over HTTP and turns its
 * JSON replies into app state. Every public member starts a new thread: single commands go through
 * command, and multi-step ones call request in order on their own thread. request builds the query
 * for post, which does the blocking POST and the parsing. Results return either as Hifidelio
 * message codes on a handler or as Runnables on the main looper that refill the caller's lists and
 * adapters. artistInfo and diskUsage keep the last replies for the getters read after those
 * messages.
 */
package at.co.norlalor.hifidelio.HifidelioDevice;

import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.SubMenu;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.PlayerFragment;
import at.co.norlalor.hifidelio.ListAdapterPlaylist;
import at.co.norlalor.hifidelio.ListAdapterPlaylists;
import at.co.norlalor.hifidelio.R;
import at.co.norlalor.hifidelio.database.songs.DatabaseContentProvider;
import at.co.norlalor.hifidelio.database.songs.SongDataSource;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Player, queue, playlist, library and disk commands. Each is a POST to
 * address + "ccom.php?com=<command>", with its values URL-encoded as "&arg1=argument=<value>" and
 * "&arg2=argument=<value>". Every member runs on its own new thread; a member made of several
 * commands sends them in order on that thread. Results reach handlers as Hifidelio's message codes.
 */
public class PlayerCommands {

	/**
	 * Base URL prefix of the device; every query string is appended to it as it is.
	 */
	private String address;
	/**
	 * Receives only URL_ADDED; artist, disk and database messages go to the handler passed to each
	 * of those calls.
	 */
	private Handler handler;
	/**
	 * Lists, adapters and menus are only touched on the UI thread, through this handler.
	 */
	private Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * volatile because it is set on the calling thread, cleared on the handler's thread and read
	 * from any; it keeps two database syncs from overlapping.
	 */
	private volatile boolean updating = false;
	/**
	 * Written by the request thread and read through getArtistInfo after ARTIST_INFO_RECEIVED.
	 */
	private ArtistInfo artistInfo = null;
	/**
	 * Starts as four zeros; tryGetDiskUsage replaces the whole array instead of writing into it,
	 * so a reader never sees a half-filled one.
	 */
	private int[] diskUsage = new int[4];

	/**
	 * address must end with the path separator, because "ccom.php?..." is appended directly.
	 */
	public PlayerCommands(String address, Handler handler) {
		this.address = address;
		this.handler = handler;
	}

	public void play() {
		command("play");
	}

	public void play(int pos) {
		// pos is a queue position, sent as decimal text in arg1.
		command("play", String.valueOf(pos));
	}

	public void pause() {
		command("pause");
	}

	public void next() {
		command("next");
	}

	public void prev() {
		command("prev");
	}

	public void volume(int volume) {
		command("volume", String.valueOf(volume));
	}

	public void repeat(boolean repeat) {
		// Booleans go out as "1" or "0"; random and consume follow the same rule.
		command("repeat", repeat ? "1" : "0");
	}

	public void random(boolean random) {
		command("random", random ? "1" : "0");
	}

	public void consume(boolean consume) {
		command("consume", consume ? "1" : "0");
	}

	public void delete(int pos) {
		command("delete", String.valueOf(pos));
	}

	public void eject() {
		command("eject");
	}

	public void addSongToQueue(String file) {
		// file is a device file path; request URL-encodes it.
		command("add", file);
	}

	public void rmPlaylist(String name) {
		command("rm", name);
	}

	public void playSingleTitle(final String file) {
		// Runs playFiles on its own thread because several requests are sent in a row; one file
		// gives clear, add and then play 0.
		new Thread(new Runnable() {
			public void run() {
				playFiles(new String[] { file }, 0);
			}
		}).start();
	}

	public void playTitles(final String[] files, final int pos) {
		new Thread(new Runnable() {
			public void run() {
				playFiles(files, pos);
			}
		}).start();
	}

	/**
	 * albumId is an id of the local album table; its songs are read from the local library.
	 */
	public void playTitles(final long albumId, final int pos) {
		new Thread(new Runnable() {
			public void run() {
				// The album's files are read from the local library on this background thread,
				// before the queue is touched.
				playFiles(PlayerFragment.hifidelio.getSongFilesFromAlbum(albumId), pos);
			}
		}).start();
	}

	public void addAlbum(final long albumId) {
		new Thread(new Runnable() {
			public void run() {
				// Appends in order without clearing the queue; a failed add returns null and the
				// loop goes on with the next file.
				for (String file : PlayerFragment.hifidelio.getSongFilesFromAlbum(albumId)) {
					request("add", file);
				}
			}
		}).start();
	}

	/**
	 * The last playlist addition started; the next one waits for it, so that songs reach a playlist
	 * in the order they were added (Hifidelio adds album by album).
	 */
	private Thread playlistAdd = null;

	/**
	 * The device creates the playlist when it does not exist yet.
	 */
	public void addSongsToList(final String playlist, final ArrayList<String> files) {
		// previous is read and playlistAdd replaced on the calling thread, so successive calls
		// from that thread form a chain in which each new thread joins the one before.
		final Thread previous = playlistAdd;
		playlistAdd = new Thread(new Runnable() {
			public void run() {
				try {
					// When interrupted, the wait ends early and the files are sent anyway.
					if (previous != null)
						previous.join();
				} catch (InterruptedException e) {
				}
				for (String file : files) {
					// The playlist goes out as arg1 and the file as arg2.
					request("playlistadd", playlist, file);
				}
			}
		});
		playlistAdd.start();
	}

	public void playPlaylist(final String name, final int pos) {
		new Thread(new Runnable() {
			public void run() {
				// Clearing before load makes pos index the loaded playlist alone; all three
				// requests are sent even if one fails.
				request("clear");
				request("load", name);
				request("play", String.valueOf(pos));
			}
		}).start();
	}

	/**
	 * Replaces the queue with the stream. URL_ADDED goes to the handler only when the device
	 * answers the add with status "ok"; Hifidelio then starts playback.
	 */
	public void addURL(final String url) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Hifidelio.addURL hands the url over URL-encoded, and request encodes every
					// value, so it is decoded here to go out encoded once.
					String plainUrl = URLDecoder.decode(url, "UTF-8");
					request("clear");
					JSONObject reply = request("add", plainUrl);
					// A failed add or any other status sends nothing, and any exception ends the
					// thread without a message.
					if (reply != null && ConfigCommands.tryGetStringFromJSON(reply, "status").equals("ok")) {
						handler.sendEmptyMessage(Hifidelio.URL_ADDED);
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * On the UI thread the caller's list is refilled (left as it was when the request failed), the
	 * adapter notified and the loading view dismissed.
	 */
	public void requestAllPlaylists(final ArrayList<String> playlists, final ListAdapterPlaylists adapter, final MainActivity main) {
		new Thread(new Runnable() {
			public void run() {
				// Only the finished result crosses to the UI thread; the blocking request stays
				// here.
				final ArrayList<String> names = readPlaylistNames();
				ui.post(new Runnable() {
					public void run() {
						if (names != null) {
							playlists.clear();
							playlists.addAll(names);
						}
						// Notified and dismissed even when the request failed, so the loading view
						// does not stay up.
						adapter.notifyDataSetChanged();
						main.dismissLoadingDialog();
					}
				});
			}
		}).start();
	}

	/**
	 * Adds one item per playlist to the group R.id.submenu_add, titled with the playlist's name;
	 * MainActivity takes the title as the playlist to add to.
	 */
	public void requestAllPlaylists(final SubMenu menu) {
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<String> names = readPlaylistNames();
				// On failure nothing is posted and the menu stays as it was.
				if (names != null) {
					ui.post(new Runnable() {
						public void run() {
							for (String name : names) {
								// All items get Menu.NONE as id, so the title is the only thing
								// that tells them apart.
								menu.add(R.id.submenu_add, Menu.NONE, Menu.NONE, name);
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Like requestAllPlaylists for the songs of one playlist. Entries carry no local album id.
	 */
	public void requestPlaylist(final String name, final ArrayList<SongEntry> songs, final ListAdapterPlaylist adapter, final MainActivity main) {
		new Thread(new Runnable() {
			public void run() {
				ArrayList<SongEntry> read = new ArrayList<SongEntry>();
				try {
					// A null reply makes this line throw, which the catch turns into a null result
					// just like a parse error.
					JSONArray array = request("playlist", name).getJSONArray("playlist");
					for (int i = 0; i < array.length(); i++) {
						read.add(toSongEntry(-1, array.getJSONObject(i)));
					}
				} catch (Exception e) {
					read = null;
				}
				final ArrayList<SongEntry> entries = read;
				ui.post(new Runnable() {
					public void run() {
						if (entries != null) {
							songs.clear();
							songs.addAll(entries);
						}
						adapter.notifyDataSetChanged();
						main.dismissLoadingDialog();
					}
				});
			}
		}).start();
	}

	/**
	 * ARTIST_INFO_RECEIVED is sent in any case; getArtistInfo is null when the request failed.
	 */
	public void requestArtistInfo(final String artist, final Handler handler) {
		new Thread(new Runnable() {
			public void run() {
				JSONObject reply = request("artistinfo", artist);
				if (reply == null) {
					artistInfo = null;
				} else {
					artistInfo = new ArtistInfo(ConfigCommands.tryGetStringFromJSON(reply, "image"),
							ConfigCommands.tryGetStringFromJSON(reply, "name"),
							ConfigCommands.tryGetStringFromJSON(reply, "details"),
							ConfigCommands.tryGetStringFromJSON(reply, "url"),
							ConfigCommands.tryGetIntFromJSON(reply, "songcount"),
							ConfigCommands.tryGetStringFromJSON(reply, "summary"));
				}
				// Sent after artistInfo is written, so the handler reads the new value or null.
				handler.sendEmptyMessage(Hifidelio.ARTIST_INFO_RECEIVED);
			}
		}).start();
	}

	public ArtistInfo getArtistInfo() {
		return artistInfo;
	}

	/**
	 * Reads the free, music, system and data sizes from the system reply and keeps them as shares
	 * of their total in thousandths (the sizes themselves can exceed int; PieChart draws only
	 * proportions). DISC_USAGE_INFO_RECEIVED is sent only when the sizes were read and their total
	 * is above 0, so the values stay drawable.
	 */
	public void tryGetDiskUsage(final Handler handler) {
		new Thread(new Runnable() {
			public void run() {
				// This goes to the config page, not ccom.php, so post is called directly with a
				// fixed query.
				JSONObject reply = post("cconf.php?com=getSystem&format=json&lang=1");
				if (reply == null) {
					return;
				}
				long[] sizes = { ConfigCommands.tryGetLongFromJSON(reply, "disk_free"),
						ConfigCommands.tryGetLongFromJSON(reply, "disk_music"),
						ConfigCommands.tryGetLongFromJSON(reply, "disk_system"),
						ConfigCommands.tryGetLongFromJSON(reply, "disk_data") };
				// The sum is kept as a double so that adding four large longs cannot overflow.
				double total = 0;
				for (long size : sizes) {
					total += size;
				}
				if (total <= 0) {
					return;
				}
				int[] values = new int[4];
				for (int i = 0; i < 4; i++) {
					// Example: sizes 500, 300, 150 and 50 give a total of 1000 and values 500,
					// 300, 150 and 50; sizes 1, 1, 1 and 0 give 333, 333, 333 and 0, so after
					// rounding the shares need not add up to exactly 1000.
					values[i] = (int) Math.round(sizes[i] * 1000 / total);
				}
				diskUsage = values;
				handler.sendEmptyMessage(Hifidelio.DISC_USAGE_INFO_RECEIVED);
			}
		}).start();
	}

	/**
	 * Free, music, system and data, in PieChart's slice order; all 0 before the first reply.
	 */
	public int[] getDiskUsageValues() {
		return diskUsage;
	}

	/**
	 * Replaces the local song and album tables with the device's library: every song is stored
	 * with the local id of its album (album plus album artist, the artist when the album artist is
	 * empty), the album being created when new. DATABASE_UPDATED goes to handler on success; on
	 * failure nothing is sent. isUpdating stays true until the handler has taken that message, so
	 * a status arriving in between starts no second sync. A call while a sync runs is dropped: it
	 * must not clear the tables that the running sync fills.
	 */
	public void updateDatabase(final SongDataSource database, final Handler handler) {
		if (updating) {
			return;
		}
		// Set before the thread starts, so a second call right after this one already sees it.
		updating = true;
		new Thread(new Runnable() {
			public void run() {
				try {
					// The library is fetched and parsed before anything is cleared, so a failed
					// request leaves the local tables as they were.
					JSONArray array = request("library").getJSONArray("songs");
					// The provider works on its static data source; it is pointed at this one.
					DatabaseContentProvider.updateDB(database);
					DatabaseContentProvider provider = new DatabaseContentProvider();
					database.clearAll();
					ArrayList<SongEntry> songs = new ArrayList<SongEntry>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject song = array.getJSONObject(i);
						String album = ConfigCommands.tryGetStringFromJSON(song, "album");
						String albumArtist = ConfigCommands.tryGetStringFromJSON(song, "albumartist");
						// Example: album "X" with an empty albumartist and artist "Y" is stored
						// under album X by Y.
						if (albumArtist.length() == 0) {
							albumArtist = ConfigCommands.tryGetStringFromJSON(song, "artist");
						}
						songs.add(toSongEntry(provider.getAlbumId(album, albumArtist, album), song));
					}
					// All songs are written in one call after every album id has been resolved.
					provider.addSongs(songs);
					handler.sendEmptyMessage(Hifidelio.DATABASE_UPDATED);
				} catch (Exception e) {
				}
				// Posted after success and failure alike, so updating always returns to false;
				// because it goes through the same handler queue, it runs after DATABASE_UPDATED.
				handler.post(new Runnable() {
					public void run() {
						updating = false;
						// The lists reload only now: the provider drops their sort while a sync runs.
						MainActivity.ctx.getContentResolver().notifyChange(DatabaseContentProvider.CONTENT_URI_SONG, null);
						MainActivity.ctx.getContentResolver().notifyChange(DatabaseContentProvider.CONTENT_URI_ALBUM, null);
						MainActivity.ctx.getContentResolver().notifyChange(DatabaseContentProvider.CONTENT_URI_ARTIST, null);
					}
				});
			}
		}).start();
	}

	public boolean isUpdating() {
		return updating;
	}

	/**
	 * Clears the queue, appends the files and plays the given queue position.
	 */
	private void playFiles(String[] files, int pos) {
		// Each request waits for the previous reply on this thread, so the device receives them in
		// order; a failed step does not stop the steps after it.
		request("clear");
		for (String file : files) {
			request("add", file);
		}
		request("play", String.valueOf(pos));
	}

	/**
	 * null when the request failed.
	 */
	private ArrayList<String> readPlaylistNames() {
		try {
			// A null reply throws here, and the catch returns null.
			JSONArray array = request("playlists").getJSONArray("playlists");
			ArrayList<String> names = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				names.add(array.getString(i));
			}
			return names;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A song object of the device's library or playlist replies.
	 */
	private static SongEntry toSongEntry(long albumId, JSONObject song) {
		return new SongEntry(albumId, ConfigCommands.tryGetStringFromJSON(song, "file"),
				ConfigCommands.tryGetIntFromJSON(song, "time"),
				ConfigCommands.tryGetStringFromJSON(song, "artist"),
				ConfigCommands.tryGetStringFromJSON(song, "albumartist"),
				ConfigCommands.tryGetStringFromJSON(song, "title"),
				ConfigCommands.tryGetStringFromJSON(song, "album"),
				ConfigCommands.tryGetStringFromJSON(song, "track"),
				ConfigCommands.tryGetStringFromJSON(song, "genre"));
	}

	/**
	 * Fire-and-forget: sends the command on a new thread and drops the reply.
	 */
	private void command(final String command, final String... values) {
		// The reply is dropped, so a failed command is reported nowhere.
		new Thread(new Runnable() {
			public void run() {
				request(command, values);
			}
		}).start();
	}

	/**
	 * Sends the command with its values (arg1, arg2, ...) URL-encoded, on the calling thread.
	 * @return the JSON reply, or null when the request failed
	 */
	private JSONObject request(String command, String... values) {
		// Example: command("volume", "40") gives "ccom.php?com=volume&arg1=argument=40", and
		// "play" with no values gives "ccom.php?com=play".
		String query = "ccom.php?com=" + command;
		try {
			for (int i = 0; i < values.length; i++) {
				// "argument=" is written as plain text; only the value after it is encoded, so
				// spaces or '&' in a value cannot split the query.
				query += "&arg" + (i + 1) + "=argument=" + URLEncoder.encode(values[i], "UTF-8");
			}
		} catch (Exception e) {
			return null;
		}
		return post(query);
	}

	/**
	 * POSTs address + query on the calling thread. Text before the first '{' is dropped, as
	 * ConfigCommands does for the system reply.
	 * @return the JSON reply, or null when the request or parsing failed
	 */
	private JSONObject post(String query) {
		DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
		HttpPost httppost = new HttpPost(address + query);
		// The POST carries no body; all data travels in the query string.
		httppost.setHeader("Content-type", "application/json");

		InputStream inputStream = null;
		try {
			HttpResponse httpResponse = httpclient.execute(httppost);
			inputStream = httpResponse.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// readLine strips the line ends, so they are added back before parsing.
				sb.append(line + "\n");
			}
			String response = sb.toString();
			// Without any '{', indexOf gives -1 and substring throws, which the catch turns into
			// null.
			return new JSONObject(response.substring(response.indexOf('{')));
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on success and failure alike; an error while closing is ignored.
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) {
			}
		}
	}
}
