package at.co.norlalor.hifidelio.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.R;
import at.co.norlalor.hifidelio.database.radio.IRadioDataSource;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists stations from two parallel lists, where the name and URL at the same index belong
 * together. In favourites mode the list is reversed and adding is allowed. Otherwise a tapped
 * station is stored in the database.
 */
public class RadioSenderFragment extends Fragment {

    private MainActivity mainActivity;
    private String title;
    private boolean isFavourite;

    private ListView listViewSender;
    private IRadioDataSource iRadioDatasource;

    private ArrayList<String> sender;
    private ArrayList<String> urls;
    private ArrayAdapter<String> listAdapter;

    private Context context;

    /**
     * The framework recreates fragments through this constructor. Title and lists then come back
     * from the arguments in onActivityCreated.
     */
    public RadioSenderFragment() {
    }

    /**
     * The lists are kept as passed in, not copied. The reversal and inserts below therefore act on
     * the caller's lists, which must have equal length. The arguments hold the same lists.
     */
    public RadioSenderFragment(String title, ArrayList<String> sender, ArrayList<String> urls) {
        this.title = title;
        this.sender = sender;
        this.urls = urls;
        Bundle args = new Bundle();
        args.putString(RadioFragment.TITLE, title);
        args.putStringArrayList(RadioFragment.ITEMS, sender);
        args.putStringArrayList(RadioFragment.URLS, urls);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_radio_sender, container, false);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.radio_sender_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is cleared again outside favourites mode, so the add-favourite item only
        // appears there.
        if (!isFavourite) {
            menu.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.add_favourite:
                if (isFavourite) {
                    showAddFavouriteDialog();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // 'Fragment.setRetainInstance' must be set to 'true' to allow the Fragment to retain its instance across activity re-creations e.g. due to a device orientation change.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Recreated by the framework: title and lists come from the arguments.
        if (title == null) {
            title = getArguments().getString(RadioFragment.TITLE);
            sender = getArguments().getStringArrayList(RadioFragment.ITEMS);
            urls = getArguments().getStringArrayList(RadioFragment.URLS);
        }
        // Sind wir in den Favouriten?
        isFavourite = title.equals(getResources().getString(R.string.favourite_radios));
        context = getActivity();
        mainActivity = (MainActivity) getActivity();

        super.onCreate(savedInstanceState);

        // Closes the loading dialog that RadioFragment showed before fetching the list.
        mainActivity.dismissLoadingDialog();

        listViewSender = (ListView) getView().findViewById(R.id.listViewSender);
        mainActivity.setTitle(title);
        if (isFavourite)
            mainActivity.setIcon(R.drawable.ic_radio_action_favourite);

        if (isFavourite && !getArguments().getBoolean("reversed")) {
            // Both lists are reversed together so each name stays paired with its URL, and only
            // once: the mark is kept in the arguments with the lists, so a rebuilt view or a
            // recreated fragment keeps their order.
            getArguments().putBoolean("reversed", true);
            Collections.reverse(sender);
            Collections.reverse(urls);
        }

        listAdapter = new ArrayAdapter<String>(context, R.layout.simplerow, sender);

        // The data source is opened only for the click handler outside favourites, and closed with
        // the view. showAddFavouriteDialog opens its own.
        if (!isFavourite) {
            iRadioDatasource = new IRadioDataSource(getView().getContext());
            iRadioDatasource.open();
        }

        listViewSender.setAdapter(listAdapter);

        listViewSender.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long l) {
                PlayerFragment.hifidelio.addURL(urls.get(i));

                // Stations played from outside the favourites are stored in the database
                if (!isFavourite) {
                    // The data source is closed right after storing, because the click then
                    // navigates back to the main screen.
                    iRadioDatasource.createUniqueIRadio(sender.get(i), urls.get(i));
                    iRadioDatasource.close();
                }
                mainActivity.setTitle(getString(R.string.left_internetradio));
                mainActivity.getActionBar().setDisplayHomeAsUpEnabled(false);
                mainActivity.goBackToMain();
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (iRadioDatasource != null) {
            iRadioDatasource.close();
        }
        super.onDestroyView();
    }

    /**
     * Asks for a name and a link and stores them as a favourite. It also puts them at the top of
     * the visible list.
     */
    public void showAddFavouriteDialog () {
        iRadioDatasource = new IRadioDataSource(getView().getContext());
        iRadioDatasource.open();


        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(R.string.create_radio_sender);

        View view = View.inflate(context, R.layout.favourite_dialog, null);

        alert.setView(view);
        final EditText nameInput = (EditText) view.findViewById(R.id.editTextName);
        final EditText linkInput = (EditText) view.findViewById(R.id.editTextLink);

        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // User wants to SAVE
                String name = nameInput.getText().toString().trim();
                String link = linkInput.getText().toString().trim();
                iRadioDatasource.createUniqueIRadio(name, link);
                iRadioDatasource.close();

                // Inserting at index 0 keeps the new entry at the top and keeps both lists
                // aligned.
                sender.add(0, name);
                urls.add(0, link);
                listAdapter.notifyDataSetChanged();
            }

        });

        alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // User wants to CANCEL
                dialog.cancel();
            }
        });
        // Cancel, back and a touch outside all cancel the dialog; nothing is stored then.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                iRadioDatasource.close();
            }
        });
        Dialog d = alert.show();

        // Colour the dialog's title divider
        Resources res = context.getResources();
        int appColor = res.getColor(R.color.hifideliotheme_color);
        // The divider is looked up by name in the android package. When the dialog has no such
        // view the lookup yields null and the colouring is skipped.
        int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
        View titleDivider = d.findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(appColor);
        }
    }
}
