/*
 * Holds one artist's display data: image source, name, details, link, summary and song count. The
 * constructor sets every field, and the class has getters but no setters. getSongCountString
 * builds a localized count label through the static MainActivity.ctx, which must be set before it
 * is called.
 */
package at.co.norlalor.hifidelio.HifidelioDevice;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.R;

public class ArtistInfo {

	private String imageSrc, name, details, url, summary;
	private int songCount;
	

	public ArtistInfo(String imageSrc, String name, String details, String url, int songCount, String summary) {
		this.imageSrc = imageSrc;
		this.name = name;
		this.details = details;
		this.songCount = songCount;
		this.summary = summary;
		this.url = url;
	}

	public String getImageSrc() {
		return imageSrc;
	}

	public String getName() {
		return name;
	}

	public String getDetails() {
		return details;
	}

	public String getUrl() {
		return url;
	}

	public int getSongCount() {
		return songCount;
	}
	
	public String getSongCountString(){
		int resource = R.string.songs; 
		// Only a count of exactly 1 takes the singular resource. 0, 3 or a negative count keeps
		// the plural, so 3 gives "3 " followed by the plural string.
		if(songCount == 1){
			resource = R.string.song;
		}
		return String.valueOf(songCount) + " " + MainActivity.ctx.getResources().getString(resource);
	}

	public String getSummary() {
		return summary;
	}
	
	
}
