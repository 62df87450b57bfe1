/*
 * Keeps the home-screen player widget in step with the app through static state: cover bitmap,
 * title, subtitle and play button icon. setTexts, setBitmap and clear update that state and then
 * call updateAll, which sends ACTION_APPWIDGET_UPDATE for every placed widget id. The superclass
 * passes that update to onUpdate, which rebuilds each widget in updateAppWidget. The next, prev
 * and play buttons send broadcasts with those action strings back to this class. onReceive turns
 * them into calls on MainActivity and PlayerFragment, but only while PlayerFragment.hifidelio is
 * set. updateAll needs MainActivity.ctx to be set.
 */
package at.co.norlalor.hifidelio;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import at.co.norlalor.hifidelio.Activities.LaunchActivity;
import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.PlayerFragment;

/**
 * Implementation of App Widget functionality.
 */
public class PlayerAppWidget extends AppWidgetProvider {

	/**
	 * Null means no cover, and updateAppWidget then shows the radio icon or the no-cover image
	 * instead.
	 */
	private static Bitmap bitmap = null;
	private static String title = "";
	private static String subtitle = "";
	/**
	 * -1 marks that no icon has been chosen yet; updateAppWidget sets it before checking it.
	 */
	private static int playerResource = -1;
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.player_app_widget);

        Intent intent = new Intent(context, LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the widget body starts LaunchActivity as a launcher entry in a new task.
        PendingIntent launchPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widget, launchPendingIntent);
        
        if(bitmap != null) {
        	views.setImageViewBitmap(R.id.imageViewCoverWidget, bitmap);
        } else if(PlayerFragment.isRadio) {

        	views.setImageViewResource(R.id.imageViewCoverWidget, R.drawable.ic_radio);
        } else{
        	views.setImageViewResource(R.id.imageViewCoverWidget, R.drawable.no_cover);
        }
        
        if(PlayerFragment.isPlaying) {
        	views.setImageViewResource(R.id.widgetButtonPlay,  R.drawable.ic_action_pause);
        } else {
        	views.setImageViewResource(R.id.widgetButtonPlay,  R.drawable.ic_action_play);
        }
        
        // An empty title or subtitle leaves the text the view already shows.
        if(title.length() > 0) {
        	views.setTextViewText(R.id.widgetTitle,  ""+title);
        }
        if(subtitle.length() > 0) {
        	views.setTextViewText(R.id.widgetSubtitle,  ""+subtitle);
        }
        // Without a device the button handlers are cleared, so taps on them do nothing.
        if(PlayerFragment.hifidelio != null) {
	       views.setOnClickPendingIntent(R.id.widgetButtonNext, getPendingSelfIntent(context, "next"));
	       views.setOnClickPendingIntent(R.id.widgetButtonPrev, getPendingSelfIntent(context, "prev"));
	       views.setOnClickPendingIntent(R.id.widgetButtonPlay, getPendingSelfIntent(context, "play"));
        } else {

		    views.setOnClickPendingIntent(R.id.widgetButtonNext, null);
		    views.setOnClickPendingIntent(R.id.widgetButtonPrev, null);   
		    views.setOnClickPendingIntent(R.id.widgetButtonPlay, null);
        }
         
        // The icon is worked out from isPlaying on every update, so it overrides the value
        // onReceive stored before calling updateAll.
        if(PlayerFragment.isPlaying) {
        	playerResource = R.drawable.ic_action_pause;
        } else {
        	playerResource =  R.drawable.ic_action_play;
        }
        
        if(playerResource >= 0) {
        	views.setImageViewResource(R.id.widgetButtonPlay, playerResource);
        }


        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    	if(PlayerFragment.hifidelio != null) {
    	
	        if(intent.getAction().equals("next")) {
	        	MainActivity.nextSong(null);
	        } else if(intent.getAction().equals("prev")) {
	        	MainActivity.previousSong(null);
	        }
	        else if(intent.getAction().equals("play")) {
	        	// The flag is flipped first. If playback was on, it is now false, so the device
	        	// pauses; otherwise the device plays.
	        	PlayerFragment.isPlaying = !PlayerFragment.isPlaying;
	        	if(!PlayerFragment.isPlaying){
	        		playerResource = R.drawable.ic_action_pause;
	        		PlayerFragment.hifidelio.pause();
	        	}
	        	else{
	        		playerResource = R.drawable.ic_action_play;
	        		PlayerFragment.hifidelio.play();
	        	}
	        	updateAll();
	        }
    	}
        
        // The superclass handles the standard widget broadcasts, including the update that
        // updateAll sends, and forwards it to onUpdate.
        super.onReceive(context, intent);
    }
    
    
    public static void clear()
    {
    	setTexts(PlayerFragment.untitled, PlayerFragment.unknownName);
    	setBitmap(null);
    }
    
    public static void setTexts(String str_title, String str_subtitle) {
    	title = str_title;
    	subtitle = str_subtitle;
    	updateAll();
    }
    
    public static void setBitmap(Bitmap b) {
    	
    	if(b == null) {
    		bitmap = null;
    		
    	}
    	else
    	{
    		// Scales the cover to 128x128 with filtering to keep the bitmap sent to the widget's
    		// RemoteViews small.
    		bitmap = Bitmap.createScaledBitmap(b, 128, 128, true);	                 
    	}
    	updateAll();
    }
    
    protected static PendingIntent getPendingSelfIntent(Context context, String action) {
        // An intent to the broadcast receiver
        Intent intent = new Intent(context, PlayerAppWidget.class);
 
        intent.setAction(action);
 
        // return the pending intent
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
    
    public static void updateAll()
    {
        AppWidgetManager man = AppWidgetManager.getInstance(MainActivity.ctx);
        int[] ids = man.getAppWidgetIds(new ComponentName(MainActivity.ctx, PlayerAppWidget.class));

        Intent intent = new Intent(MainActivity.ctx, PlayerAppWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Carries the ids of every placed instance, so onUpdate redraws all of them.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        MainActivity.ctx.sendBroadcast(intent);
    }
}
