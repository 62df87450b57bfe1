/*
 * Shows the device's now-playing state: title, subtitle, elapsed and remaining time, a progress
 * bar, volume, and the play, shuffle, repeat and consume buttons. onActivityCreated stores the
 * views in static fields. That lets the static updateState, called with each HifidelioState,
 * redraw them without an instance, so it must run after onActivityCreated. updateState keeps the
 * last title, subtitle and duration, and redraws texts and requests a cover only when one of them
 * changes. A volume of -1 marks the first update, which also binds the volume and toggle
 * listeners. Tapping the cover button opens a popup listing the play queue, and the static helpers
 * format millisecond counts as clock strings.
 */
package at.co.norlalor.hifidelio.Fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import at.co.norlalor.hifidelio.HifidelioDevice.Hifidelio;
import at.co.norlalor.hifidelio.HifidelioDevice.HifidelioState;
import at.co.norlalor.hifidelio.HifidelioDevice.SongEntry;
import at.co.norlalor.hifidelio.ListAdapterQueue;
import at.co.norlalor.hifidelio.PlayerAppWidget;
import at.co.norlalor.hifidelio.R;

import java.util.ArrayList;

public class PlayerFragment extends Fragment implements OnClickListener {

	private static TextView currentlyPlayingTitle;
	private static TextView currentlyPlayingSubtitle;
	private static TextView currentlyPlayingActualTime;
	private static TextView currentlyPlayingDuration;
	private static ProgressBar progressBar;
	private static SeekBar seekBarVolume;
	private static ImageButton imgButtonShuffle;
	private static ImageButton imgButtonRepeat;
	private static ImageButton imgButtonConsume;
	private static ImageButton imgButtonPlay;
	private static ImageView albumCover;
	public static Bitmap coverBitmap;
	/**
	 * Mirrors the last play state seen; updateState flips it and swaps the play or pause icon when
	 * the device reports otherwise.
	 */
	public static boolean isPlaying = false;
	/**
	 * Set by requestDbUpdate and cleared in updateState once hifidelio.hasSystemData() returns
	 * true.
	 */
	private static boolean dbUpdate = true;
	/**
	 * The title, subtitle and duration last drawn; their "" and -1 starting values make the first
	 * updateState redraw everything.
	 */
	private static String title = "";
	private static String subtitle = "";
	private static int duration = -1;
	/**
	 * -1 means the first update has not run yet; afterwards it holds the seek bar position,
	 * written on each change and sent to the device when the finger lifts.
	 */
	private static int volume = -1;
	public static boolean isRepeat;
	public static boolean isShuffle;
	public static boolean isConsume;
	public static Hifidelio hifidelio;
	/**
	 * Fallback texts loaded in onActivityCreated; updateState uses them for an empty title or a
	 * too-short subtitle.
	 */
	public static String untitled;
	public static String unknownName;

	/**
	 * True when the last state carried a non-empty name; passed to requestCover.
	 */
	public static boolean isRadio = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_player, container, false);
	}

	/**
	 * Restarts player updates on the current device, and does nothing when none is set.
	 */
	public static void startNewHifidelio() {
		if (hifidelio != null)
			hifidelio.startUpdatePlayer();
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		// Reset so that the next state reporting "play" swaps the fresh button to the pause icon.
		isPlaying = false;
		setRetainInstance(true);
		untitled = getResources().getString(android.R.string.untitled);
		unknownName = getResources().getString(android.R.string.unknownName);
		currentlyPlayingTitle = (TextView) getActivity().findViewById(
				R.id.txt_currently_playing);
		currentlyPlayingSubtitle = (TextView) getActivity().findViewById(
				R.id.txt_subtitle);
		currentlyPlayingActualTime = (TextView) getActivity().findViewById(
				R.id.txt_currently_playing_actual_time);
		currentlyPlayingDuration = (TextView) getActivity().findViewById(
				R.id.txt_currently_playing_duration);
		progressBar = (ProgressBar) getActivity().findViewById(
				R.id.progressBarTime);
		seekBarVolume = (SeekBar) getActivity().findViewById(
				R.id.seekBarVolume);
		imgButtonShuffle = (ImageButton) getActivity().findViewById(
				R.id.btn_shuffle);
		imgButtonRepeat = (ImageButton) getActivity().findViewById(
				R.id.btn_repeat);
		imgButtonConsume = (ImageButton) getActivity().findViewById(
				R.id.btn_consume);
		imgButtonPlay = (ImageButton) getActivity().findViewById(
				R.id.btnPlayWidget);
		albumCover = (ImageView) getActivity()
				.findViewById(R.id.imageViewWidget);

		// Clearing the caches and volume makes the first updateState after recreation redraw all
		// views and rebind the listeners on the new ones, even if the device state is unchanged.
		title = "";
		subtitle = "";
		duration = -1;
		if (hifidelio != null)
			hifidelio.startUpdatePlayer();
		volume = -1;
		ImageButton imageButtonCover = (ImageButton) getView().findViewById(
				R.id.imageButtonWidget);

		imageButtonCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is placed width + 10 px right of the button and 3 px below its top,
				// e.g. a 48 px button at (20, 100) gives x = 78, y = 103.
				int[] screenLocation = new int[2];
				v.findViewById(R.id.imageButtonWidget).getLocationOnScreen(
						screenLocation);

				Rect location = new Rect();
				location.left = screenLocation[0];
				location.top = screenLocation[1];

				location.left += (v.findViewById(R.id.imageButtonWidget)
						.getWidth() + 10);
				location.bottom = location.top + 3;

				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.actual_queue_popup,
						(ViewGroup) v.findViewById(R.id.topPanel));
				// A fixed 300 x 370 px popup, focusable so it takes input while shown.
				final PopupWindow popup = new PopupWindow(layout, 300, 370, true);

				ListView queueView = (ListView) popup.getContentView()
						.findViewById(R.id.listView_actual_queque);

				// Starts empty; the list and its adapter are both handed to hifidelio.setPlayqueue
				// before the adapter is attached, so hifidelio must not be null here.
				ArrayList<SongEntry> playlist = new ArrayList<SongEntry>();

				ListAdapterQueue adapter = new ListAdapterQueue(
						getActivity().getApplicationContext(),
						R.layout.popup_actual_queue_listitem,
						R.id.textView_actualQueQue_text, playlist);
				hifidelio.setPlayqueue(playlist, adapter);
				queueView.setAdapter(adapter);

				// START | TOP makes x and y offsets from the top-left corner of the screen.
				popup.showAtLocation(v, Gravity.START | Gravity.TOP,
						location.left, location.bottom);

				ImageButton closeQueue = (ImageButton) popup.getContentView()
						.findViewById(R.id.imageButtonClose_actual_Queque);
				closeQueue.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						popup.dismiss();
					}
				});
			}
		});

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public static void requestDbUpdate() {
		dbUpdate = true;
	}

	/**
	 * Needs onActivityCreated to have run and hifidelio to be set, since every field it writes to
	 * is a view or device reference set elsewhere.
	 */
	public static void updateState(final HifidelioState hifidelioState) {

		// The state gives the track length in seconds; e.g. 245 becomes 245000 ms, used as the
		// progress bar maximum.
		int newDuration = hifidelioState.getTime() * 1000;

		String newTitle;
		String newSubTitle;

		// A non-empty name is treated as a radio stream: the name becomes the subtitle instead of
		// album and artist.
		if (hifidelioState.getName().length() > 0) {
			// Radio
			newTitle = hifidelioState.getTitle();
			newSubTitle = hifidelioState.getName();
			isRadio = true;
		} else {
			newTitle = hifidelioState.getTitle();
			// With album and artist both empty this is " - ", which trims to "-", length 1, so the
			// check below replaces it with unknownName.
			newSubTitle = hifidelioState.getAlbum() + " - "
					+ hifidelioState.getArtist();
			isRadio = false;
		}

		if (newTitle.length() < 1)
			newTitle = untitled;
		if (newSubTitle.trim().length() < 2)
			newSubTitle = unknownName;

		// The regex \\ matches one backslash, so "a\b" becomes "ab".
		newTitle = newTitle.replaceAll("\\\\", "");
		newSubTitle = newSubTitle.replaceAll("\\\\", "");

		// Texts, widget, progress maximum and cover request are refreshed only when title,
		// subtitle or duration changes, not on every state update.
		if (!(newTitle.equals(title) && newSubTitle.equals(subtitle) && duration == newDuration)) {
			title = newTitle;
			subtitle = newSubTitle;
			duration = newDuration;

			currentlyPlayingTitle.setText(title);
			currentlyPlayingSubtitle.setText(subtitle);
			PlayerAppWidget.setTexts(title, subtitle);
			progressBar.setMax(duration);

			hifidelio.requestCover(albumCover,isRadio);
		}

		currentlyPlayingActualTime.setText(formatToSimpleTimeString(hifidelioState
				.getElapsed()));
		// Remaining time uses threshold 0: 245000 ms minus 60.5 s elapsed gives 184500, which is
		// "3:04" and shows as "-3:04"; at zero or less the result is "--:--", which already starts
		// with "-" and is left unchanged.
		String timestring = formatToSimpleTimeString(duration
				- (int) (hifidelioState.getElapsed() * 1000), 0);
		if (!timestring.startsWith("-")) {
			timestring = "-" + timestring;
		}
		currentlyPlayingDuration
				.setText(timestring);
		// Progress is in milliseconds, the same unit as the maximum set from duration.
		progressBar.setProgress((int) (hifidelioState.getElapsed() * 1000));
		// The secondary progress shows the volume the device reports, while the primary progress
		// is the user's setting.
		seekBarVolume.setSecondaryProgress(hifidelioState.getVolume());

		// The widget is refreshed only when the play state actually changes.
		if (isPlaying != hifidelioState.getState().equals("play")) {
			isPlaying = !isPlaying;
			imgButtonPlay
					.setImageResource(isPlaying ? R.drawable.ic_action_pause
							: R.drawable.ic_action_play);
			PlayerAppWidget.updateAll();
		}

		// Only a value of 1 counts as on; any other value means off, as for repeat and consume
		// below.
		if (isShuffle != (hifidelioState.getRandom() == 1)) {
			isShuffle = !isShuffle;
			imgButtonShuffle
					.setImageResource(isShuffle ? R.drawable.ic_action_shuffle_enabled
							: R.drawable.ic_action_shuffle_disabled);
		}

		if (isRepeat != (hifidelioState.getRepeat() == 1)) {
			isRepeat = !isRepeat;
			imgButtonRepeat
					.setImageResource(isRepeat ? R.drawable.ic_action_repeat_enabled
							: R.drawable.ic_action_repeat_disabled);
		}

		if (isConsume != (hifidelioState.getConsume() == 1)) {
			isConsume = !isConsume;
			imgButtonConsume
					.setImageResource(isConsume ? R.drawable.ic_action_dropout_enabled
							: R.drawable.ic_action_dropout_disabled);
		}

		if (dbUpdate && hifidelio.hasSystemData())
			dbUpdate = false;

		// First update only: the slider takes the device volume before its listener is set, and
		// the toggle flags and icons are then set outright.
		if (volume == -1) {
			volume = hifidelioState.getVolume();

			seekBarVolume.setProgress(volume);
			seekBarVolume
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							hifidelio.setVolume(volume);
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							volume = progress;
						}
					});

			isShuffle = hifidelioState.getRandom() == 1;
			isRepeat = hifidelioState.getRepeat() == 1;
			isConsume = hifidelioState.getConsume() == 1;

			imgButtonShuffle
					.setImageResource((isShuffle ? R.drawable.ic_action_shuffle_enabled
							: R.drawable.ic_action_shuffle_disabled));
			// The toggle listeners are bound only here, once per view set, because volume stays at
			// -1 only until this block runs.
			imgButtonShuffle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PlayerFragment.toggleShuffle();
				}
			});

			imgButtonRepeat
					.setImageResource(isRepeat ? R.drawable.ic_action_repeat_enabled
							: R.drawable.ic_action_repeat_disabled);
			imgButtonRepeat.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PlayerFragment.toggleRepeat();
				}
			});

			imgButtonConsume
					.setImageResource(isConsume ? R.drawable.ic_action_dropout_enabled
							: R.drawable.ic_action_dropout_disabled);
			imgButtonConsume.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PlayerFragment.toggleConsume();
				}
			});
		}
	}

	/**
	 * Flips the flag, sends it to the device and redraws the icon at once; a later updateState
	 * corrects it if the device reports another value.
	 */
	public static void toggleRepeat() {
		isRepeat = !isRepeat;
		hifidelio.setRepeat(isRepeat);
		imgButtonRepeat
				.setImageResource(isRepeat ? R.drawable.ic_action_repeat_enabled
						: R.drawable.ic_action_repeat_disabled);
	}

	public static void toggleShuffle() {
		isShuffle = !isShuffle;
		hifidelio.setShuffle(isShuffle);
		imgButtonShuffle
				.setImageResource(isShuffle ? R.drawable.ic_action_shuffle_enabled
						: R.drawable.ic_action_shuffle_disabled);
	}

	public static void toggleConsume() {
		isConsume = !isConsume;
		hifidelio.setConsume(isConsume);
		imgButtonConsume
				.setImageResource(isConsume ? R.drawable.ic_action_dropout_enabled
						: R.drawable.ic_action_dropout_disabled);
	}

	/**
	 * Like toggleConsume, but sets a given value instead of flipping.
	 */
	public static void setConsume(boolean state) {
		isConsume = state;
		hifidelio.setConsume(isConsume);
		imgButtonConsume
				.setImageResource(isConsume ? R.drawable.ic_action_dropout_enabled
						: R.drawable.ic_action_dropout_disabled);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Negative input gives "--:--.---"; minutes do not roll into hours, so 125250 gives "2:05.250"
	 * and 3600000 gives "60:00.000".
	 */
	@SuppressLint("DefaultLocale")
	public static String formatToTimeString(int milliseconds) {
		if (milliseconds < 0)
			return "--:--.---";

		final int millis = milliseconds % 1000;
		final int totalSeconds = milliseconds / 1000;
		final int s = totalSeconds % 60;
		final int m = totalSeconds / 60;

		return String.format("%d:%02d.%03d", m, s, millis);
	}

	public static String formatToTimeString(double seconds) {
		// The cast truncates, e.g. 1.9999 s becomes 1999 ms.
		return formatToTimeString((int) (seconds * 1000));
	}

	/**
	 * The default threshold of -1 lets 0 print as "0:00" while negative values give "--:--".
	 */
	public static String formatToSimpleTimeString(int milliseconds) {
		return formatToSimpleTimeString(milliseconds, -1);
	}

	/**
	 * Any value at or below threshold gives "--:--". The default threshold of -1 lets 0 show as "0:00".
	 * Seconds are truncated, e.g. 59999 gives "0:59".
	 */
	@SuppressLint("DefaultLocale")
	public static String formatToSimpleTimeString(int milliseconds, int threshold) {
		if (milliseconds <= threshold)
			return "--:--";

		final int totalSeconds = milliseconds / 1000;
		final int s = totalSeconds % 60;
		final int m = totalSeconds / 60;

		return String.format("%d:%02d", m, s);
	}

	public static String formatToSimpleTimeString(double seconds) {
		// Converts seconds to whole milliseconds by truncation before formatting.
		return formatToSimpleTimeString((int) (seconds * 1000));
	}

}
