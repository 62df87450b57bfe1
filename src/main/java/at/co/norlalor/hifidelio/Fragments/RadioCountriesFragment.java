/*
 * Lists the region names of one radio category. A tap fetches that region's station list on a
 * worker thread and swaps the activity's content to a RadioSenderFragment. states and urls are
 * parallel lists, with the name at position i shown and the URL at position i fetched. The worker
 * stores the new fragment in senderList and posts an empty message. A Handler made on the main
 * thread then calls setContent, so the view change happens on the UI thread.
 */
package at.co.norlalor.hifidelio.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.HandleXMLSender;
import at.co.norlalor.hifidelio.R;

import java.util.ArrayList;

public class RadioCountriesFragment extends Fragment {

	private ListView listViewCountries;
	/**
	 * Must line up index for index with states, since a tap at position i reads both lists.
	 */
	private ArrayList<String> urls;
	private ArrayList<String> states;
	private String title;
	private MainActivity mainActivity;
	private Context context = null;
	private ArrayAdapter<String> listAdapter;
	/**
	 * Written by the worker thread and read by the handler after its message arrives.
	 */
	private RadioSenderFragment senderList = null;

	public RadioCountriesFragment(String category, ArrayList<String> states,
			ArrayList<String> urls) {
		title = category;
		this.states = states;
		this.urls = urls;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_radio_countries, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		setRetainInstance(true);
		setHasOptionsMenu(true);
		mainActivity = (MainActivity) getActivity();
		context = getActivity();
		// Closes any loading dialog still showing when this list appears.
		mainActivity.dismissLoadingDialog();
		super.onActivityCreated(savedInstanceState);
		listViewCountries = (ListView) getView().findViewById(
				R.id.listViewCountry);
		mainActivity.setTitle(title);
		mainActivity.setIcon(R.drawable.ic_action_radio);

		listAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, states);

		listViewCountries.setAdapter(listAdapter);

		// Created in onActivityCreated on the main thread, so handleMessage and setContent run on
		// the UI thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mainActivity.setContent(senderList);
				super.handleMessage(msg);
			}
		};

		listViewCountries
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int i, long l) {
						// When offline, nothing is fetched and only the no-connection dialog is
						// shown.
						if (mainActivity.isOnline()) {
							// The position is copied into a final local so the worker's Runnable
							// can read it.
							final int pos = i;
							mainActivity.showLoadingDialog();
							final Thread thread = new Thread(new Runnable() {
								public void run() {
									// Fetch the station list XML from the country's URL
									String url = urls.get(pos);
									HandleXMLSender handleXML = new HandleXMLSender(
											url);
									handleXML.fetchXML();
									// Spins until handleXML.inProgress is false, so names and URLs
									// are read only after the fetch ends.
									while (handleXML.inProgress)
										;

									// The tapped region's name, not the category title, becomes
									// the station list's title.
									String title = states.get(pos);
									senderList = new RadioSenderFragment(title,
											handleXML.getNames(),
											handleXML.getURLs());
									// Only the signal is sent; the handler reads the new fragment
									// from senderList.
									handler.sendEmptyMessage(0);
								}
							});
							thread.start();
							
						} else
							MainActivity.showNoConnectionDialog(context);
					}
				});

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.radio_sender_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

}
