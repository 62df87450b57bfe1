/*
 * Hosts the app's main screen: the contentLayout area holds the current list or settings fragment,
 * which the start methods swap in through goBackToMain and setContentWithoutStack, while
 * setContent pushes screens onto the back stack. The options menu adds a search view that routes
 * typed text to the current fragment's setSearchFilter, a switch for the album layout, and a
 * playlist-building flow. In that flow, picking or naming a playlist shows checkboxes, and
 * selectionDone sends the ticked items to the device object in PlayerFragment.hifidelio under
 * playlistName. Static fields such as mainActivity, ctx, title, resourceIcon, fragmentManager,
 * listener and dialog outlive single instances, so the static dialog helpers depend on onCreate
 * having set ctx. Lifecycle hooks change the device object's update interval and stop its updates
 * on destroy.
 */
package at.co.norlalor.hifidelio.Activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import at.co.norlalor.hifidelio.Fragments.AlbumsFragment;
import at.co.norlalor.hifidelio.Fragments.InterpretsAlbumsFragment;
import at.co.norlalor.hifidelio.Fragments.InterpretsFragment;
import at.co.norlalor.hifidelio.Fragments.MenuFragment;
import at.co.norlalor.hifidelio.Fragments.PlayerFragment;
import at.co.norlalor.hifidelio.Fragments.PlaylistsFragment;
import at.co.norlalor.hifidelio.Fragments.RadioFragment;
import at.co.norlalor.hifidelio.Fragments.SettingsFragment;
import at.co.norlalor.hifidelio.Fragments.SettingsGeneralFragment;
import at.co.norlalor.hifidelio.Fragments.SongsFragment;
import at.co.norlalor.hifidelio.HifidelioDevice.ConfigCommands;
import at.co.norlalor.hifidelio.HifidelioDevice.SongEntry;
import at.co.norlalor.hifidelio.PlayerAppWidget;
import at.co.norlalor.hifidelio.R;
import at.co.norlalor.hifidelio.HifidelioDevice.Hifidelio;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Registers itself as back-stack listener so the Up arrow follows the number of stacked screens.
 */
public class MainActivity extends Activity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Set to the newest instance in onCreate, giving other classes static access to the live
     * activity.
     */
    public static MainActivity mainActivity = null;

	/**
	 * Set to this activity in onCreate; showUpdateDialog and showSuccessDialog build their dialogs
	 * on it, so they need an activity that has already been created.
	 */
	public static Context ctx = null;

    /**
     * Static so that a recreated instance, for example after rotation, reapplies the last title
     * and icon in onCreate; -1 means no icon has been chosen.
     */
    private static String title = "";
    private static int resourceIcon = -1;
	/**
	 * Ids of zero or below are ignored, leaving both the stored and the shown icon as they were; a
	 * positive id is applied now and remembered for the next onCreate.
	 */
	public void setIcon(int resourceIcon) {
        if (resourceIcon > 0) {
            MainActivity.resourceIcon = resourceIcon;
            getActionBar().setIcon(resourceIcon);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Kept as a String copy for onCreate to reapply; a null title becomes the text "null"
        // through the string concatenation.
        MainActivity.title = "" + title;
        super.setTitle(title);
    }

	/**
	 * Captured in onCreate and used by the search listener, setCheckBox, selectAll and
	 * selectionDone to find the fragment currently in contentLayout.
	 */
	private static FragmentManager fragmentManager = null;

    /**
     * albums is reused across navigation because startAlbums and onCreate create it only when it
     * is null; songs and interprets are only refreshed from the current fragment by the search and
     * selection code.
     */
    private AlbumsFragment albums;
    private InterpretsFragment interprets;
    private SongsFragment songs;
    private PlaylistsFragment playlists;
    /**
     * Static so a new instance can find the listener registered before it, remove it from this
     * activity's fragment manager, and then register itself.
     */
    private static FragmentManager.OnBackStackChangedListener listener = null;

    private boolean databaseIsLoading = false;
    public Context context = this;
    private RadioFragment radio = null;

	private boolean playerPlayClicked = false;

	/**
	 * Target playlist for selectionDone, set either from the new-playlist dialog or from the title
	 * of a chosen submenu entry.
	 */
	private String playlistName = new String();

    private ImageButton playerPlay;
    ProgressBar progressBar;
    SeekBar seekBar;

	//MENU
	private MenuItem viewSelection;
	/**
	 * True when onCreate opened the albums screen, so the first onCreateOptionsMenu, which runs
	 * before viewSelection exists, still shows the view switch.
	 */
	private boolean albumsel = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every branch breaks out to the superclass call at the end, whose result is returned.
        switch (item.getItemId()) {
            case R.id.action_add:
                break;
            case R.id.listView:
                // The switch icon mirrors the chosen album layout; if the albums screen was never
                // opened, albums is null and only the icon changes.
                viewSelection.setIcon(R.drawable.ic_action_list);
                if (albums != null)
                    albums.setAlbumView(AlbumsFragment.LIST);
                break;
            case R.id.gridView:
                viewSelection.setIcon(R.drawable.ic_action_grid);
                if (albums != null)
                    albums.setAlbumView(AlbumsFragment.GRID);
                break;

            case R.id.add:
                // Rebuilds the add-to-playlist submenu each time it is opened. The create-new
                // entry is saved, the submenu is cleared, and that entry is re-added with its
                // original group, id and order before the device object fills in the rest.
                SubMenu submenuAdd = item.getSubMenu();
                if (submenuAdd != null) {
                    MenuItem add = submenuAdd.findItem(R.id.create_new);
                    submenuAdd.clear();
                    submenuAdd.add(add.getGroupId(), add.getItemId(), add.getOrder(), add.getTitle());
                    PlayerFragment.hifidelio.getPlaylistsSubmenu(submenuAdd);
                }
                break;

            case R.id.create_new:
                // Asks for a new playlist name. OK stores the name and replaces the action bar
                // with the selection bar, while Cancel or dismissing the dialog hides the
                // checkboxes again.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setCancelable(true);
                final EditText input = new EditText(this);
                builder.setView(input);

                builder.setTitle(R.string.action_bar_new_playlist);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Checkboxes appear only after a name is confirmed, and the typed text is
                        // taken as it is, with no check for an empty name.
                        setCheckBox(true);
                        playlistName = "" + input.getText();
                        ActionBar action = getActionBar();
                        // The custom view carries the Select all and Done buttons wired to
                        // selectAll and selectionDone. Showing it with DISPLAY_SHOW_CUSTOM hides
                        // the title until selectionDone restores the home and title options.
                        action.setCustomView(R.layout.actionview_add);
                        action.getCustomView().findViewById(R.id.button_select_all).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectAll();
							}
                        });
                        action.getCustomView().findViewById(R.id.imageButton_selection_done).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectionDone();
							}
                        });
                        action.setDisplayOptions(
                                ActionBar.DISPLAY_SHOW_CUSTOM
                                        | ActionBar.DISPLAY_SHOW_HOME
                        );
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setCheckBox(false);
					}
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        setCheckBox(false);
					}
                });

                // Tints the platform's dialog title divider with the app color; the divider is
                // looked up by name in the android package, and the step is skipped when no such
                // view is found.
                Dialog d = builder.show();
                Resources res = context.getResources();
                int appColor = res.getColor(R.color.hifideliotheme_color);
                int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
                View titleDivider = d.findViewById(titleDividerId);
                if (titleDivider != null) {
                    titleDivider.setBackgroundColor(appColor);
                }
                break;


            default:
                // Any other item in the submenu_add group names an existing playlist: its title
                // becomes playlistName, and the same selection bar as for a new playlist is shown,
                // with no dialog.
                if (item.getGroupId() == R.id.submenu_add) {
                    setCheckBox(true);
                    playlistName = "" + item.getTitle();
                    final ActionBar action = getActionBar();
                    action.setCustomView(R.layout.actionview_add);
                    action.getCustomView().findViewById(R.id.button_select_all).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectAll();
						}
                    });
                    action.getCustomView().findViewById(R.id.imageButton_selection_done).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectionDone();
						}
                    });
                    action.setDisplayOptions(
                            ActionBar.DISPLAY_SHOW_CUSTOM
                                    | ActionBar.DISPLAY_SHOW_HOME
                    );
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Id of the bottom back-stack entry, recorded by goBackToMain.
     */
    public int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

		// ctx and mainActivity point at the newest instance; showUpdateDialog, called at the end
		// of this method, builds on ctx.
		ctx = context;

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_main);

        mainActivity = this;

        // Reapplies the title and icon kept from an earlier instance; super.setTitle is used so
        // the stored copy is not rewritten.
        super.setTitle(title);
        if (resourceIcon > 0)
            getActionBar().setIcon(resourceIcon);

        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        loadingLayout = (FrameLayout) findViewById(R.id.loadingLayout);

        playerPlay = (ImageButton) findViewById(R.id.btnPlayWidget);

        fragmentManager = getFragmentManager();

        //If no fragment is shown yet, open the configured start screen
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The start screen from the list_start_with preference is opened only when contentLayout
        // has no fragment yet, because after recreation the fragment manager has already restored
        // the previous one.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = fragmentManager.findFragmentById(R.id.contentLayout);
        String startWith = prefs.getString("list_start_with", "");

        if (fragment == null) {
            // The preference is compared with entries of settings_start_with_items: index 1 opens
            // albums (menu position 0), index 2 opens interprets (position 2), and any other value
            // opens songs (position 1).
            if (startWith.equals(getResources().getStringArray(R.array.settings_start_with_items)[1])) {
                if (albums == null)
                    albums = new AlbumsFragment();
                albumsel = true;

                fragment =  albums;
                MenuFragment.selectedPosition = 0;
            } else if (startWith.equals(getResources().getStringArray(R.array.settings_start_with_items)[2])) {
                fragment = new InterpretsFragment();
                MenuFragment.selectedPosition = 2;
            } else {
                fragment = new SongsFragment();
                MenuFragment.selectedPosition = 1;
            }

            // No addToBackStack here, so the start screen is the root and Back from it leaves the
            // activity.
            fragmentTransaction.replace(R.id.contentLayout, fragment);
            fragmentTransaction.commit();
        }

        // Removes the listener kept from a previous instance before registering this one, so the
        // static field always names the latest registration.
        if (listener != null) {
            this.getFragmentManager().removeOnBackStackChangedListener(listener);
        }
        listener = this;
        this.getFragmentManager().addOnBackStackChangedListener(listener);

        // Sets the Up arrow once now; later back-stack changes reach it through
        // onBackStackChanged.
        shouldDisplayHomeUp();

        //SET THEME COLOR
		int glowDrawableId = context.getResources().getIdentifier("overscroll_glow", "drawable", "android");
		int edgeDrawableId = context.getResources().getIdentifier("overscroll_edge", "drawable", "android");
        // Recolors the platform's overscroll glow and edge drawables to action_bar_color, but only
        // when both can be found by name; otherwise nothing changes.
        if (glowDrawableId > 0 && edgeDrawableId > 0) {
            Drawable androidEdge = context.getResources().getDrawable(edgeDrawableId);
            Drawable androidGlow = context.getResources().getDrawable(glowDrawableId);
            androidGlow.setColorFilter(getResources().getColor(
                    R.color.action_bar_color), PorterDuff.Mode.SRC_IN);
            androidEdge.setColorFilter(getResources().getColor(
                    R.color.action_bar_color), PorterDuff.Mode.SRC_IN);
        }

		// Checks firmware compatibility at startup: if the device object reports a system whose
		// version is not compatible with REQUIRED_VERSION, the update dialog is shown; a null
		// system skips the check.
		at.co.norlalor.hifidelio.HifidelioDevice.System system = PlayerFragment.hifidelio.getSystem();
        if (system != null && !PlayerFragment.hifidelio.isCompatible(Hifidelio.REQUIRED_VERSION, system.getVersion())) {
            showUpdateDialog(Hifidelio.REQUIRED_VERSION, system.getVersion());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any orientation other than landscape switches the albums screen out of the flow view
        // into the list view and sets the switch icon to match.
        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            if (albums != null && AlbumsFragment.actualView == AlbumsFragment.FLOW) {
                albums.setAlbumView(AlbumsFragment.LIST);
				viewSelection.setIcon(R.drawable.ic_action_list);
			}
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.startup_menu, menu);

		boolean visible = false;

        // The view switch stays visible across menu rebuilds if it was visible before; on the
        // first build, while viewSelection is still null, it is visible only when onCreate opened
        // albums.
        if ((viewSelection != null && viewSelection.isVisible())  || (albumsel && viewSelection == null)) {
            visible = true;
        }
        // From here on, viewSelection refers to the item in the newly inflated menu.
        viewSelection = menu.findItem(R.id.view);
        viewSelection.setVisible(visible);

        // Applies the same portrait rule as onConfigurationChanged at the time the menu is built.
        if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            if (albums != null && AlbumsFragment.actualView == AlbumsFragment.FLOW) {
                albums.setAlbumView(AlbumsFragment.LIST);
				viewSelection.setIcon(R.drawable.ic_action_list);
			}
        }

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.search);
        // Links the search view to this activity's searchable configuration through SearchManager.
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));


        try {
            // Reads the search view's private close button by reflection to give it the app's list
            // selector background; if the field is missing or cannot be accessed, the exception is
            // swallowed and the default look stays.
            Field searchField = SearchView.class.getDeclaredField("mCloseButton");
            searchField.setAccessible(true);
            ImageView closeBtn = (ImageView) searchField.get(searchView);
            closeBtn.setBackground(getResources().getDrawable(R.drawable.hifideliotheme_list_selector_holo_light));
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
        }

        // Each change of text filters whatever fragment is in contentLayout at that moment, so the
        // filter follows the screen the user is on.
        SearchView.OnQueryTextListener textListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {

				final Fragment fragment = fragmentManager.findFragmentById(R.id.contentLayout);
                if (newText != null && fragment != null) {
                    // Fragments are told apart by the class name in their toString. The albums
                    // test must exclude InterpretsAlbumsFragment because that name contains
                    // AlbumsFragment; without the exclusion, that fragment would be cast to
                    // AlbumsFragment.
                    if (fragment.toString().contains("AlbumsFragment") && !fragment.toString().contains("InterpretsAlbumsFragment")) {
                        albums = ((AlbumsFragment) fragment);
                        ((AlbumsFragment) fragment).setSearchFilter(newText);
                    } else if (fragment.toString().contains("SongsFragment")) {
                        songs = ((SongsFragment) fragment);
                        ((SongsFragment) fragment).setSearchFilter(newText);
                    } else if (fragment.toString().contains("InterpretsAlbumsFragment")) {
                        ((InterpretsAlbumsFragment) fragment).setSearchFilter(newText);
                    } else if (fragment.toString().contains("InterpretsFragment")) {
                        interprets = ((InterpretsFragment) fragment);
                        ((InterpretsFragment) fragment).setSearchFilter(newText);
                    }
                } else {
                    // A null text or an empty content area shows an error toast instead of
                    // filtering.
                    Toast.makeText(ctx, "ERROR FRAGMENT NULL!!!", Toast.LENGTH_SHORT).show();
                }

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Returning false leaves submit handling to the SearchView itself.
                return false;
            }
        };

        searchView.setOnQueryTextListener(textListener);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean queryTextFocused) {
                // Losing focus collapses the search field and clears the query text.
                if(!queryTextFocused) {
                    searchMenuItem.collapseActionView();
                    searchView.setQuery("", false);
                }
            }
        });

        // Finds the platform search plate and its text field through android ids to apply the
        // app's edit-text background and white text and hint; each step is skipped when its view
        // is not found.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        if (searchPlate!=null) {
            searchPlate.setBackgroundResource(R.drawable.hifideliotheme_edit_text_holo_light);
            int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView searchText = (TextView) searchPlate.findViewById(searchTextId);
            if (searchText!=null) {
                searchText.setTextColor(Color.WHITE);
                searchText.setHintTextColor(Color.WHITE);
            }
        }

        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        return super.onPrepareOptionsMenu(m);
    }

    /**
     * Shows or hides the selection checkboxes on the current list fragment, using the same
     * toString class-name tests as the search listener. A fragment of any other class is left
     * untouched, and an empty content area shows an error toast.
     */
    public void setCheckBox(boolean visibility) {

		Fragment fragment = fragmentManager.findFragmentById(R.id.contentLayout);
        if (fragment != null) {
            if (fragment.toString().contains("AlbumsFragment") && !fragment.toString().contains("InterpretsAlbumsFragment")) {
                albums = ((AlbumsFragment) fragment);
                ((AlbumsFragment) fragment).setCheckbox(visibility);
            } else if (fragment.toString().contains("SongsFragment")) {
                ((SongsFragment) fragment).setCheckbox(visibility);
            } else if (fragment.toString().contains("InterpretsAlbumsFragment")) {
                ((InterpretsAlbumsFragment) fragment).setCheckbox(visibility);
            } else if (fragment.toString().contains("InterpretsFragment")) {
                ((InterpretsFragment) fragment).setCheckbox(visibility);
            }
        } else {
            Toast.makeText(ctx, "ERROR FRAGMENT NULL!!!", Toast.LENGTH_SHORT).show();
        }
    }


    public void updateAdapter() {

    }

    private MenuItem searchMenuItem;
    private SearchView searchView;


    private ShareActionProvider mShareActionProvider;


    /**
     * Builds a send intent typed for any image.
     */
    private Intent getDefaultIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        return intent;
    }

    @Override
    protected void onResume() {
        // Returning to the foreground restores the content area and the device object's default
        // update interval, undoing onPause.
        dismissLoadingDialog();
        PlayerFragment.hifidelio.setDefaultUpdateTime();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Sets the device object's update interval to 5000 while the activity is in the
        // background; onResume restores the default.
        PlayerFragment.hifidelio.setUpdateTime(5000);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // When the activity goes away, clears the radio flag, stops the device object's updates
        // and calls PlayerAppWidget.clear.
        PlayerFragment.isRadio = false;
        PlayerFragment.hifidelio.stopUpdate();
        PlayerAppWidget.clear();
        super.onDestroy();
    }

    /**
     * Returns true only when an active network exists and is connected; with no active network,
     * getActiveNetworkInfo returns null and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Pushes a fragment onto the back stack so Back or Up returns to the previous one. Search and
     * the view switch are dereferenced, so onCreateOptionsMenu must have run first.
     */
    public void setContent(Fragment content) {
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME| ActionBar.DISPLAY_SHOW_TITLE);
        searchMenuItem.collapseActionView();
		viewSelection.setVisible(false);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.contentLayout, content);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Works like setContent but adds no back-stack entry, so the fragment becomes the root screen;
     * the start methods call it after goBackToMain has emptied the stack.
     */
    public void setContentWithoutStack(Fragment content) {
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME| ActionBar.DISPLAY_SHOW_TITLE);
        searchMenuItem.collapseActionView();
		viewSelection.setVisible(false);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.contentLayout, content);
        transaction.commit();
    }

    /**
     * Empties the back stack by popping inclusively to its bottom entry; with entries 7, 8 and 9
     * it pops to id 7 and all three go, and an empty stack is left alone. The pop is queued, so a
     * replace committed right after it runs after the pop.
     */
    public void goBackToMain() {
		FragmentManager fm = getFragmentManager();
        if (fm != null && fm.getBackStackEntryCount() > 0) {
            id = fm.getBackStackEntryAt(0).getId();
            fm.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Each loading method shows one of these two layouts and hides the other.
     */
    private LinearLayout contentLayout;
    private FrameLayout loadingLayout;

    /**
     * Replaces the content area with the loading layout; onResume switches back through
     * dismissLoadingDialog.
     */
    public void showLoadingDialog() {
        synchronized("accessibility") {
            contentLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    public void dismissLoadingDialog() {
        synchronized("accessibility") {
            contentLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each start method clears the back stack, then makes a fresh fragment the root screen.
     */
    public void startSettings() {
        goBackToMain();
        SettingsFragment settings = new SettingsFragment();
        setContentWithoutStack(settings);
    }

    public void startSongs() {
        goBackToMain();
        SongsFragment songs = new SongsFragment();
        setContentWithoutStack(songs);
    }

    public void startRadio() {
        goBackToMain();
        radio = new RadioFragment();
        setContentWithoutStack(radio);
    }

    /**
     * Reuses the single albums fragment so its layout survives screen changes, and shows the view
     * switch again after setContentWithoutStack has hidden it.
     */
    public void startAlbums() {
        goBackToMain();
        if (albums == null)
            albums = new AlbumsFragment();
        setContentWithoutStack(albums);
        viewSelection.setVisible(true);
    }

    public void startInterprets() {
        goBackToMain();
        InterpretsFragment interprets = new InterpretsFragment();
        setContentWithoutStack(interprets);
    }

    public void startPlaylists() {
        goBackToMain();
        // Passes this activity into the playlists fragment and keeps a reference to the new
        // instance.
        playlists = new PlaylistsFragment(this);
        setContentWithoutStack(playlists);
    }

    public void findDevicesInNetwork(View view) {

    }

    /**
     * Forwards to the radio fragment created by startRadio; radio stays null until startRadio has
     * run in this instance.
     */
    public void openFavourites(View view) {
		radio.openFavourites(view);
	}

	private static ArrayList<SongEntry> queueList = new ArrayList<>();
    public static int dbUpdate = 0;

    /**
     * Builds on the static ctx, so onCreate must have run first. The update button downloads and
     * installs firmware while a progress dialog tracks it.
     */
    public static void showUpdateDialog(final String newFirmware, final String version) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setCancelable(true);
        builder.setMessage(R.string.incompatible_version);
        builder.setTitle(R.string.incompatible_version_title);



        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ctx.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        // Receives the install messages sent back by getAndInstallFirmware. Failure or success
        // dismisses the progress dialog and shows the outcome with ConfigCommands.message, while
        // DIALOG_MESSAGE copies ConfigCommands.firmwareStatus into it. Created with no looper
        // argument, it binds to the calling thread's looper, so the method needs a looper thread
        // such as the main thread.
        Handler handler = new Handler() {
            @Override
            //The messages sent by the running firmware installation are received here.
            public void handleMessage(Message msg)
            {
                switch(msg.what)
                {
                    case Hifidelio.FIRMWARE_INSTALL_FAILED: dialog.dismiss();SettingsGeneralFragment.showInstallationSuccess(ctx, false, ConfigCommands.message);break;
                    case Hifidelio.FIRMWARE_INSTALL_SUCCESS: dialog.dismiss();SettingsGeneralFragment.showInstallationSuccess(ctx, true, ConfigCommands.message); break;
                    case Hifidelio.DIALOG_MESSAGE: dialog.setMessage(ConfigCommands.firmwareStatus); break;

                }
                super.handleMessage(msg);
            }
        };

        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // The progress dialog is stored in the static field before the install starts so
                // the handler can update and dismiss it; its text names the current version and
                // the target version.
                dialog = ProgressDialog.show(ctx, ctx.getString(R.string.update_hifidelio), "Start updating from Version " + version + " to " + newFirmware);

                Resources res = ctx.getResources();

                int appColor = res.getColor(R.color.hifideliotheme_color);
                int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
                View titleDivider = dialog.findViewById(titleDividerId);
                if (titleDivider != null) {
                    titleDivider.setBackgroundColor(appColor);
                }

                dialog.show();

                // Results arrive through the handler on the thread that created it.
                PlayerFragment.hifidelio.getAndInstallFirmware(handler);
            }
        });


        // Applies the same title divider tint used by the other dialogs.
        Dialog d = builder.show();
        Resources res = ctx.getResources();

        int appColor = res.getColor(R.color.hifideliotheme_color);
        int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
        View titleDivider = d.findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(appColor);
        }
    }

    /**
     * Unlike the other static dialogs, this one builds on the passed context, so it works before
     * onCreate has set ctx; Settings opens the system Wi-Fi screen, and Cancel or dismissing the
     * dialog just closes it.
     */
    public static void showNoConnectionDialog(Context context) {
		final Context ctx = context;
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setCancelable(true);
        builder.setMessage(R.string.no_connection);
        builder.setTitle(R.string.no_connection_title);

        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ctx.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

            }
        });

        Dialog d = builder.show();

        Resources res = context.getResources();

        int appColor = res.getColor(R.color.hifideliotheme_color);
        int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
        View titleDivider = d.findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(appColor);
        }
    }

    /**
     * Toggles playback based on PlayerFragment.isPlaying and sets the pressed button's icon at
     * once, without waiting for a state update; a null view only toggles playback.
     */
    public static void playerPlayClicked(View view) {
        int resource;
        // The icon follows the state this click switches to, as updateState shows it: play once
        // paused, pause once playing.
        if (PlayerFragment.isPlaying) {
            resource = R.drawable.ic_action_play;
            PlayerFragment.hifidelio.pause();
        } else {
            resource =  R.drawable.ic_action_pause;
            PlayerFragment.hifidelio.play();
        }
        if (view != null) {
            ((ImageButton) view).setImageResource(resource);
        }
    }
    /**
     * Both forward straight to the device object and do not use the view argument.
     */
    public static void nextSong(View v) {
        PlayerFragment.hifidelio.nextSong();
    }
    public static void previousSong(View v) {
        PlayerFragment.hifidelio.previousSong();
    }
    @SuppressWarnings("UnusedParameters")
    public void btn_imageButtonWidget_clicked(View view) {

    }

    @Override
    public void onBackStackChanged() {
        shouldDisplayHomeUp();
    }

    public void shouldDisplayHomeUp(){
        //Enable Up button only if there are entries in the back stack
        boolean canback = getFragmentManager().getBackStackEntryCount()>0;
        this.getActionBar().setDisplayHomeAsUpEnabled(canback);
    }

    /**
     * Up pops one back-stack entry and reports the event as handled; shouldDisplayHomeUp enables
     * the arrow only while the stack has entries.
     */
    @Override
    public boolean onNavigateUp() {
        getFragmentManager().popBackStack();
        return true;
    }

    public int getSelectedFragment() {
        return 0;
    }

    /**
     * Ticks every item in the current fragment, using the toString class-name tests from
     * setCheckBox in a different order; since InterpretsAlbumsFragment contains neither
     * InterpretsFragment nor SongsFragment, the order does not change which branch runs.
     */
    public void selectAll() {
		final Fragment fragment = fragmentManager.findFragmentById(R.id.contentLayout);

        if (fragment.toString().contains("AlbumsFragment") && !fragment.toString().contains("InterpretsAlbumsFragment")) {
            albums= ((AlbumsFragment) fragment);
            albums.selectAll();
        } else if (fragment.toString().contains("InterpretsFragment")) {
            interprets = ((InterpretsFragment) fragment);
            interprets.selectAll();
        } else if (fragment.toString().contains("SongsFragment")) {
            songs = ((SongsFragment) fragment);
            songs.selectAll();
        }else if (fragment.toString().contains("InterpretsAlbumsFragment")) {
            InterpretsAlbumsFragment interpretsAlbumsFragment = ((InterpretsAlbumsFragment) fragment);
            interpretsAlbumsFragment.selectAll();
        }
    }

    /**
     * Sends the ticked items of the current fragment to the device object under playlistName:
     * album ids, artists or songs depending on the screen, with InterpretsAlbumsFragment going
     * through addAlbumsToList as well. It then hides the checkboxes and restores the title in
     * place of the selection bar.
     */
    public void selectionDone() {
		final Fragment fragment = fragmentManager.findFragmentById(R.id.contentLayout);

        if (fragment.toString().contains("AlbumsFragment") && !fragment.toString().contains("InterpretsAlbumsFragment")) {
            albums = ((AlbumsFragment) fragment);
            PlayerFragment.hifidelio.addAlbumsToList(playlistName, albums.getSelectedAlbumIds());
            ((AlbumsFragment) fragment).setCheckbox(false);
        } else if (fragment.toString().contains("InterpretsFragment")) {
            interprets = ((InterpretsFragment) fragment);
            PlayerFragment.hifidelio.addArtistsToList(playlistName, interprets.getSelectedArtists());
            ((InterpretsFragment) fragment).setCheckbox(false);
        } else if (fragment.toString().contains("SongsFragment")) {
            songs = ((SongsFragment) fragment);
            PlayerFragment.hifidelio.addSongsToList(playlistName, ((SongsFragment) fragment).getSelectedSongs());
            ((SongsFragment) fragment).setCheckbox(false);
        } else if (fragment.toString().contains("InterpretsAlbumsFragment")) {
            InterpretsAlbumsFragment interpretsAlbumsFragment = ((InterpretsAlbumsFragment) fragment);
            PlayerFragment.hifidelio.addAlbumsToList(playlistName, interpretsAlbumsFragment.getSelectedInterpretsAlbums());
            interpretsAlbumsFragment.setCheckbox(false);
        }

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME| ActionBar.DISPLAY_SHOW_TITLE);
    }


    /**
     * Shows a one-button result dialog on ctx whose title and icon follow the flag; for example,
     * success false gives the failure title with the warning icon.
     */
    public static void showSuccessDialog(boolean success, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(ctx.getString(success ? R.string.success : R.string.failure));
        builder.setMessage(message);
        builder.setIcon(success ? R.drawable.ic_success : R.drawable.ic_alert_warning);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        Dialog d = builder.show();

        Resources res = ctx.getResources();

        int appColor = res.getColor(R.color.hifideliotheme_color);
        int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
        View titleDivider = d.findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(appColor);
        }
    }



	/**
	 * Progress dialog of the running firmware install; it is static because the update button
	 * listener sets it and the handler in showUpdateDialog updates and dismisses it.
	 */
	private static ProgressDialog dialog = null;
}
