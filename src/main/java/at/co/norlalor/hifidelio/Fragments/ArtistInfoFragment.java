/*
 * Shows one artist's name, image, details, song count and an HTML summary with clickable links,
 * plus a button that opens that artist's album list. The info is requested from
 * PlayerFragment.hifidelio with a Handler. When ARTIST_INFO_RECEIVED arrives, the handler reads
 * the result from hifidelio, fills the widgets and dismisses the activity's loading dialog. The
 * artist name survives recreation through the "artist" key of the saved state.
 */
package at.co.norlalor.hifidelio.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.CachedFileImageLoader;
import at.co.norlalor.hifidelio.HifidelioDevice.ArtistInfo;
import at.co.norlalor.hifidelio.R;
import at.co.norlalor.hifidelio.HifidelioDevice.Hifidelio;

public class ArtistInfoFragment extends Fragment
{

	private String artist = "";
	private TextView title;
	private TextView subtitle;
	private TextView songCount;
	private ImageView image;
	private Button album;
	private TextView summary;
	/**
	 * Null until the handler has stored a result. After that, a retained instance skips the
	 * request and sends the message itself.
	 */
	private ArtistInfo artistInfo = null;
	private MainActivity main;

	/**
	 * The framework recreates fragments through this constructor. artist then comes back from the
	 * saved state, and main is set in onActivityCreated.
	 */
	public ArtistInfoFragment()
	{
	}

	/**
	 * Sets the activity title straight away, before any view exists.
	 */
	public ArtistInfoFragment(MainActivity main, String artist)
	{
		this.artist = artist;
		this.main = main;
		main.setTitle(artist);
		this.artistInfo = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("artist", artist);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_artist_info, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Retained, so artist and artistInfo survive a configuration change.
		setRetainInstance(true);
		if (savedInstanceState != null)
			this.artist = savedInstanceState.getString("artist");

        // set MainActivity's icon; the retained instance outlives the activity it was made for
        main = (MainActivity) getActivity();
        main.setIcon(R.drawable.ic_action_interpret);

		// get widgets
		this.image = (ImageView) getView().findViewById(R.id.imageViewArtist);
		this.title = (TextView) getView().findViewById(R.id.TextViewArtistName);
		this.subtitle = (TextView) getView().findViewById(R.id.textViewArtistDetails);
		this.songCount = (TextView) getView().findViewById(R.id.textViewArtistSongCount);
		this.summary = (TextView) getView().findViewById(R.id.textViewArtistText);
		// Without a LinkMovementMethod, links in the HTML summary would not react to taps.
		this.summary.setMovementMethod(LinkMovementMethod.getInstance());
		this.album = (Button) getView().findViewById(R.id.buttonAlbum);

		// message 25 signals that the artist info is available
		Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == Hifidelio.ARTIST_INFO_RECEIVED)
				{
					// get the data
					CachedFileImageLoader loader = new CachedFileImageLoader(getActivity());
					// The result is read from the shared hifidelio object, not from the message.
					artistInfo = PlayerFragment.hifidelio.getArtistInfo();

					// stop loading progress
					main.dismissLoadingDialog();

					// set title
					title.setText(artist);

					// set button up
					album.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Opens the album list of this artist through InterpretsFragment's
							// static helper.
							InterpretsFragment.inflateAlbumLayout(artist);
						}
					});

					// With no info, only the title and the album button are set, and the other
					// widgets keep their layout defaults.
					if (artistInfo != null)
					{
						// set image
						loader.displayArtistImage(artistInfo.getImageSrc(), artist, image);

						// set texts
						subtitle.setText(artistInfo.getDetails());
						songCount.setText(artistInfo.getSongCountString());
						summary.setText(Html.fromHtml(artistInfo.getSummary()));
					}
				}
				// Every message, handled or not, is also passed to the base Handler.
				super.handleMessage(msg);
			}
		};

		// check for artist info data
		if (this.artistInfo == null)
		{
			// not loaded yet, do it now
			PlayerFragment.hifidelio.requestArtistInfo(this.artist, handler);
		} else
		{
			// Reuses the same fill path. The handler reads getArtistInfo again, so artistInfo is
			// overwritten with hifidelio's current value.
			handler.sendEmptyMessage(Hifidelio.ARTIST_INFO_RECEIVED);
		}
	}
}
