/*
 * Shows one album as a flippable card inside a cover-flow pager. init copies an album row's fields
 * from a cursor and registers the card's song adapter in adapterMap; then onCreateView inflates
 * the card, and fill binds the text, cover, buttons and checkbox. Tapping the centred card flips
 * it to its song list, tints a header with the cover's average colour and starts a song loader;
 * tapping any other card scrolls the pager to it. The static instances, currentList and
 * needsFlipBack fields let one card turn the others back, and init must run before the view is
 * created because fill reads the fields init sets.
 */
package at.co.norlalor.hifidelio;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.PlayerFragment;

import java.io.File;
import java.util.ArrayList;

public class CoverFlowItem extends Fragment{
    /**
     * Static and replaced by the list passed to each init call, so every card reads and writes
     * whichever list was handed over last.
     */
    private static ArrayList<Long> selectedAlbums = new ArrayList<Long>();
    /**
     * Starts with no cursor, so the song list stays empty until a cursor is swapped in; init
     * publishes this adapter in adapterMap under the album id so other code can reach it.
     */
    private CursorAdapterAlbumSong adapter = new CursorAdapterAlbumSong(MainActivity.ctx, null);
    /**
     * Keyed by album id; init adds entries and nothing in this class removes them.
     */
    public static LongSparseArray<CursorAdapterAlbumSong> adapterMap = new LongSparseArray<>();

    private boolean flipped = false;

    /**
     * The card most recently flipped open; flipOthersBack leaves this one showing its songs.
     */
    private static CoverFlowItem currentList = null;

    /**
     * Every constructed card, added in the constructor and removed in onDestroy. flipAllBack and
     * flipOthersBack iterate over this list.
     */
    private static ArrayList<CoverFlowItem> instances = new ArrayList<>();
    /**
     * Set whenever a card flips and cleared by flipAllBack, so repeated flipAllBack calls skip the
     * loop until another flip happens.
     */
    private static boolean needsFlipBack = false;

    /**
     * Only read here: a tap flips this card only when this holds the card's own root view.
     */
    public static View currentView = null;

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

    public CoverFlowItem(LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks)
    {
        this.loaderCallbacks = loaderCallbacks;
        instances.add(this);
    }

    public static class GroupViewHolder {
        TextView title;
        TextView subtitle;
        TextView titleSmall;
        TextView songCount;
        ImageButton play;
        ImageButton add;
        ImageView albumImage;
        ImageView albumImageSmall;
        ListView songList;
        CheckBox check;
        LinearLayout layout;
    }

    /**
     * fill runs again on resume so the checkbox visibility and selection reflect changes made
     * while the card was off screen.
     */
    @Override
    public void onResume() {
        fill();
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        group = (ViewGroup)inflater.inflate(R.layout.album_cover_flow_group, container, false);
        this.container = container;
        holder = new GroupViewHolder();
        holder.play = (ImageButton) group.findViewById(R.id.imageButtonPlay);
        holder.add = (ImageButton) group.findViewById(R.id.imageButtonAdd);
        flipper = (ViewFlipper) group.findViewById(R.id.flipper);
        holder.albumImage = (ImageView) group.findViewById(R.id.imageViewAlbum);
        holder.titleSmall = (TextView) group.findViewById(R.id.album_title_small);
        holder.albumImageSmall = (ImageView) group.findViewById(R.id.imageViewAlbumSmall);
        holder.songList = (ListView) flipper.findViewById(R.id.song_list);
        holder.songList.setAdapter(adapter);
        holder.layout = (LinearLayout) group.findViewById(R.id.wrappingLayout);
        holder.check = (CheckBox)group.findViewById(R.id.checkBox_album);

        holder.title = (TextView) group.findViewById(R.id.album_title);
        holder.subtitle = (TextView) group.findViewById(R.id.album_interpret);
        holder.songCount = (TextView) group.findViewById(R.id.album_number_of_songs);
        fill();
        return group;
    }

    /**
     * Rebinds the views from the fields set in init and replaces every listener, so it can safely
     * run more than once on the same views.
     */
    private void fill()
    {
        holder.title.setText(album);
        holder.subtitle.setText(interpret);
        imageLoader.displayImage(directory, interpret, album, holder.albumImage);

        // Captured here because getSongCursor uses it, so a card must have been filled before its
        // first flip.
        loaderManager = getLoaderManager();
        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerFragment.hifidelio.playAlbum(albumId, 0);
            }
        });

        holder.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerFragment.hifidelio.addAlbum(albumId);
            }
        });

        holder.layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Tapping the centred card flips it to the song side; tapping a side card only
                // asks the pager to move to it.
                CustomViewPager pager = (CustomViewPager) container;
                if(currentView == group) {
                    flipper.setInAnimation(getActivity(), R.animator.card_flip_right_out);
                    flipper.setOutAnimation(getActivity(), R.animator.card_flip_left_in);
                    holder.albumImageSmall.setImageDrawable(holder.albumImage.getDrawable());
                    // Assumes the image loader put a BitmapDrawable into the large cover, which is
                    // copied into the small one first.
                    int color = getImageColor(((BitmapDrawable) holder.albumImageSmall.getDrawable()).getBitmap());
                    LinearLayout coloredLayout = (LinearLayout) group.findViewById(R.id.linearLayoutColored);
                    coloredLayout.setBackgroundColor(color);

                    // The mean of the three channels picks the title colour. For example, a header
                    // of (200, 180, 40) averages 140, below 160, so the title turns white.
                    int avg = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;

                    if (avg < 160)
                        holder.titleSmall.setTextColor(Color.WHITE);
                    else
                        holder.titleSmall.setTextColor(Color.BLACK);

                    holder.titleSmall.setText(album);
                    flipper.showNext();
                    // Asks the loader to fetch this album's songs; the result arrives through
                    // loaderCallbacks, not through the return value.
                    getSongCursor(groupPos, groupId);
                    currentList = CoverFlowItem.this;
                    flipped = true;
                    needsFlipBack = true;
                    // Runs after currentList is set to this card, so every other open card turns
                    // back and this one stays open.
                    flipOthersBack();
                }
                else
                    pager.setCurrentItem(((CoverFlowAdapter) pager.getAdapter()).getItemPosition(CoverFlowItem.this));
            }
        });

        // The old listener is removed first so that setChecked below does not add to or remove
        // from the shared selection.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setVisibility(checkboxVisibility);
        if (checkboxVisibility == View.VISIBLE) {
            holder.check.setChecked(selectedAlbums.contains(albumId));
            holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // The contains check keeps an album id from entering the list twice.
                        if (!selectedAlbums.contains(albumId))
                            selectedAlbums.add(albumId);
                    } else {
                        // The boxed album id is removed by value, and only while the box is
                        // clickable.
                        if (buttonView.isClickable())
                            selectedAlbums.remove(albumId);
                    }
                }
            });
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the per-channel mean over every pixel, with white for a null or zero-height image.
     * For example, two pixels (255, 0, 0) and (0, 0, 255) give (127, 0, 127) after integer
     * division.
     */
    public static int getImageColor(Bitmap image) {

        if (image == null || image.getHeight() < 1)
            return Color.WHITE;

        int redColors = 0;
        int greenColors = 0;
        int blueColors = 0;

        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int c = image.getPixel(x, y);

                redColors += Color.red(c);
                greenColors += Color.green(c);
                blueColors += Color.blue(c);
            }
        }

        int pixelCount = image.getHeight() * image.getWidth();

        int red = redColors / pixelCount;
        int green = greenColors / pixelCount;
        int blue = blueColors / pixelCount;

        return Color.rgb(red, green, blue);
    }

    public static void flipAllBack()
    {
        if (needsFlipBack) {
            needsFlipBack = false;
            for (CoverFlowItem flip : instances) {
                if (flip.flipped)
                    flip.flipBack();
            }
        }
    }

    /**
     * Unlike flipAllBack, this ignores needsFlipBack and spares currentList.
     */
    public static void flipOthersBack()
    {
        for (CoverFlowItem flip : instances) {
            if (flip.flipped && flip != currentList)
                flip.flipBack();
        }
    }

    /**
     * Uses the fast animations and the shared MainActivity context, then showPrevious returns the
     * flipper to the cover face.
     */
    public void flipBack() {
        if (flipped) {
            flipped = false;
            flipper.setInAnimation(MainActivity.ctx, R.animator.card_flip_right_out_fast);
            flipper.setOutAnimation(MainActivity.ctx, R.animator.card_flip_left_in_fast);
            flipper.showPrevious();

        }
    }

    @Override
    public void onDestroy() {
        // Dropping the card from instances keeps the flip loops from touching destroyed cards.
        instances.remove(this);
        super.onDestroy();
    }

    @Override
    protected void finalize() throws Throwable {
        holder.albumImage.setImageBitmap(null);
        instances.remove(this);
        super.finalize();
    }

    /**
     * Returns null when no card has registered that album id through init.
     */
    public static CursorAdapterAlbumSong getChildAdapter(long groupId)
    {
        return adapterMap.get(groupId);
    }

    /**
     * Loader id is groupId + 2, the same scheme as CursorAdapterAlbum.getChildrenCursor, so group
     * 7 uses loader 9. The loader is started when it is absent or reset and restarted otherwise,
     * so a second flip reloads it with the new bundle. The method returns null on every path.
     */
    protected Cursor getSongCursor(int groupPos, int groupId) {

        Bundle b = new Bundle();

        b.putInt("groupPos", groupPos);
        b.putInt("groupId", groupId);

        Loader<Cursor> l = loaderManager.getLoader(groupId + 2);

        if (l == null || l.isReset())
            loaderManager.initLoader(groupId + 2, b, loaderCallbacks);
        else
            loaderManager.restartLoader(groupId + 2, b, loaderCallbacks);

        return null;
    }

    public GroupViewHolder getHolder() {
        return holder;
    }

    /**
     * The cursor must sit on an album row, with column 0 as the id, 1 as the artist and 2 as the
     * album title. Column 0 is read both as the long albumId and as the int groupId used for the
     * loader id.
     */
    public void init(CachedFileImageLoader loader, int vis, ArrayList<Long> selectedAlbums, Cursor cursor)
    {
        ContextWrapper cw = new ContextWrapper(MainActivity.ctx);
        imageLoader = loader;
        directory = cw.getDir("cover", Context.MODE_PRIVATE);
        interpret = cursor.getString(1);
        album = cursor.getString(2);
        albumId = cursor.getLong(0);
        groupPos = cursor.getPosition();
        groupId = cursor.getInt(0);
        checkboxVisibility = vis;
        CoverFlowItem.selectedAlbums = selectedAlbums;
        imageFile = directory;
        adapterMap.put(albumId, adapter);
    }

    private ViewFlipper flipper;

    private ViewGroup container;

    private GroupViewHolder holder;

    private LoaderManager loaderManager;

    private ViewGroup group;

    String interpret;
    String album;

    long albumId;

    CachedFileImageLoader imageLoader;

    int checkboxVisibility;

    private int groupPos;
    private int groupId;

    private File directory;
    File imageFile;
}
